/*
 * Blocking byte stream fed by a producer through enqueue and drained by a reader through read,
 * skip and the DataInputStream-backed helpers. Chunks wait in queue, whose monitor guards closed,
 * bufferedBytes and the queue, and carries every wait and notify. enqueue blocks once
 * bufferedBytes reaches maxBuffered, and nextChunk wakes it as data is consumed. A chunk with
 * marker 4 ends the stream, and one with marker 2 makes the read that takes it fail. close empties
 * the queue and wakes both sides, which then fail.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class QueueInputStream extends InputStream {
    private boolean closed = false;
    /**
     * Holds the chunk data being read, with bufferPos as the index of its next byte.
     */
    private ItemList2 queue = new ItemList2();
    private byte[] currentBuffer = null;
    private int bufferPos = 0;
    /**
     * Producer-side limit in bytes: enqueue waits while the queued total is at or above it.
     */
    private int maxBuffered = 20480;
    private int bufferedBytes = 0;
    private DataInputStream dataStream = null;
    /**
     * Counts bytes handed out by readNextByte, skipped ones included, until resetBytesRead.
     */
    public int bytesRead = 0;

    static {
        new StringBuffer(20);
    }

    /**
     * Waiters are woken so a blocked producer rechecks against the new limit.
     */
    public final void setMaxBuffered(int i) {
        if (this.maxBuffered != i) {
            this.maxBuffered = i;
            synchronized (this.queue) {
                this.queue.notifyAll();
            }
        }
    }

    /**
     * 100 while more data can still be read: the stream is open and the next chunk, if one is
     * queued yet, is not the end marker. 0 once the stream is closed or at its end marker.
     */
    public final int getStatus() {
        synchronized (this.queue) {
            if (this.closed) {
                return 0;
            }
            if (this.queue.size > 0 && ((ByteChunk) this.queue.get(0)).marker == 4) {
                return 0;
            }
            return 100;
        }
    }

    public final void resetBytesRead() {
        this.bytesRead = 0;
    }

    /**
     * Queued chunks are discarded under the lock, and any later read sees closed.
     */
    public final void close() {
        synchronized (this.queue) {
            this.closed = true;
            this.queue.clear();
            this.queue.notifyAll();
            this.bufferedBytes = 0;
        }
        this.dataStream = null;
    }

    /**
     * Drops data chunks from the front until one with marker 3 or 4, which stays, or until the
     * queue is empty. bufferedBytes shrinks with each chunk removed.
     */
    public final void clearQueue() {
        synchronized (this.queue) {
            int i = this.queue.size;
            while (i > 0) {
                ByteChunk byteChunk = (ByteChunk) this.queue.get(0);
                if (byteChunk.marker == 3 || byteChunk.marker == 4) {
                    break;
                }
                this.bufferedBytes -= byteChunk.length();
                this.queue.remove(0);
                i--;
            }
        }
    }

    public final void enqueue(ByteChunk byteChunk) throws IOException {
        if (byteChunk != null) {
            byte b = byteChunk.marker;
            // A null chunk, or an empty chunk with marker 1 or 3, is ignored.
            if (!((b == 1 || b == 3) && byteChunk.length() == 0)) {
                synchronized (this.queue) {
                    if (this.closed) {
                        throw new IOException();
                    } else {
                        // The chunk is queued before any wait, so a producer blocks only after
                        // handing over its data, and a marker 4 chunk never blocks. With limit
                        // 20480 and 18000 queued, a 4096-byte chunk makes 22096, and the producer
                        // waits until reads bring the total under 20480.
                        boolean z = byteChunk.marker != 4;
                        this.bufferedBytes += byteChunk.length();
                        this.queue.add(byteChunk);
                        this.queue.notifyAll();
                        while (this.bufferedBytes >= this.maxBuffered && z) {
                            try {
                                this.queue.wait();
                            } catch (Exception unused) {
                            }
                            if (this.closed) {
                                throw new IOException();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Waits for a chunk and fails if the stream is or becomes closed. Marker 4 closes the stream;
     * marker 2 fails this read but leaves the stream open; a chunk without data also fails.
     */
    private byte[] nextChunk() throws IOException {
        byte[] bArr;
        synchronized (this.queue) {
            while (this.queue.size <= 0) {
                if (this.closed) {
                    throw new IOException();
                }
                try {
                    this.queue.wait();
                } catch (Exception unused) {
                }
                if (this.closed) {
                    throw new IOException();
                }
            }
            ByteChunk byteChunk = (ByteChunk) this.queue.remove(0);
            if (byteChunk != null) {
                if (byteChunk.marker == 4) {
                    this.closed = true;
                    throw new IOException();
                } else if (byteChunk.marker == 2) {
                    throw new IOException();
                }
            }
            if (byteChunk == null || byteChunk.data == null) {
                throw new IOException();
            }
            // Producers are woken only once the total drops below the limit.
            this.bufferedBytes -= byteChunk.length();
            if (this.bufferedBytes < this.maxBuffered) {
                this.queue.notifyAll();
            }
            bArr = byteChunk.data;
        }
        return bArr;
    }

    /**
     * Fetches the next chunk only when the current one is used up. bytesRead rises before the byte
     * is returned.
     */
    private byte readNextByte() throws IOException {
        if (this.closed) {
            this.currentBuffer = null;
            throw new IOException();
        }
        byte[] bArr = this.currentBuffer;
        if (bArr == null || this.bufferPos >= bArr.length) {
            this.currentBuffer = nextChunk();
            this.bufferPos = 0;
        }
        this.bytesRead++;
        byte[] bArr2 = this.currentBuffer;
        int i = this.bufferPos;
        this.bufferPos = i + 1;
        return bArr2[i];
    }

    /**
     * Built once and reused; its reads go through this stream's read().
     */
    private DataInputStream getDataStream() {
        if (this.dataStream == null) {
            this.dataStream = new DataInputStream(this);
        }
        return this.dataStream;
    }

    /**
     * When read() returns -1, DataInputStream raises EOFException, and rethrow passes it on
     * without a throws clause.
     */
    public final byte readByte2() {
        try {
            return getDataStream().readByte();
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    public final int readUnsignedByte2() {
        try {
            return getDataStream().readUnsignedByte();
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    public final String readUTF2() {
        try {
            return getDataStream().readUTF();
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    public final short readShort2() {
        try {
            return getDataStream().readShort();
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    public final int readInt2() {
        try {
            return getDataStream().readInt();
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    public final int skipBytes(int i) {
        try {
            DataInputStream stream = getDataStream();
            int skipBytes = 0;
            // Repeats until i bytes are skipped in total; at the end of data, the IOException is
            // passed on through rethrow.
            while (skipBytes < i) {
                skipBytes += stream.skipBytes(i - skipBytes);
            }
            // skip() already counted every skipped byte in bytesRead.
            return i;
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    public final void readFully2(byte[] bArr, int i) {
        try {
            getDataStream().readFully(bArr, 0, i);
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    @Override // java.io.InputStream
    public final int read() {
        // Returns -1 both when closed and when readNextByte fails, so an end marker, an error
        // chunk or a close all look like end of stream here.
        if (this.closed) {
            return -1;
        }
        try {
            return readNextByte() & 255;
        } catch (IOException e) {
            return -1;
        }
    }

    @Override // java.io.InputStream
    public final long skip(long j) throws IOException {
        long j2 = 0;
        // Consumes bytes one at a time through readNextByte. It returns j only when every byte was
        // read, and otherwise throws IOException.
        while (j2 < j) {
            readNextByte();
            j2++;
        }
        return j;
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        // T is inferred as RuntimeException at each call site, so a checked Throwable leaves
        // without a throws clause. This method never returns, and the RuntimeException return type
        // only lets callers write throw rethrow(th).
        throw (T) th;
    }
}

/*
 * Decodes deflate-format data lazily: the read methods take bytes from outBuffer, and when it runs
 * low fillOutput decodes more blocks, using readBlockHeader for each block's codes and readBits
 * over the bitBuffer for input. Each decoded byte is also written to a 32 KiB ring window so
 * back-references can copy earlier output. A running CRC and byte count are checked against the
 * 8-byte trailer once the final block ends. setLimit must be called before reading, since
 * remaining starts at zero and fillBitBuffer never asks the source for more than remaining bytes.
 */
import java.io.IOException;
import java.io.InputStream;

/**
 * Inflates a compressed body that follows a header, reading no more than the set limit
 * from the source and checking the checksum and length trailer at the end.
 */
public final class LimitedInputStream extends InputStream {
    /**
     * Set when the source reports end of stream; fillBitBuffer then stops reading.
     */
    private boolean eof;
    /**
     * 0 expects a block header, 1 is inside a block, 2 has just finished the final block and must
     * read the trailer, 3 is done.
     */
    private byte state;
    private boolean checksumEnabled;
    /**
     * Result of the trailer check; fillOutput throws when it is false.
     */
    private boolean checksumMatched;
    /**
     * Running CRC of all output, updated through Utils.updateCrc with crcTable.
     */
    private int checksum;
    private int[] crcTable;
    /**
     * The constructor always sets 1, so the header is always skipped.
     */
    private int mode;
    /**
     * Bytes the source may still supply; stored-block reads and fillBitBuffer both stop at it and
     * count it down.
     */
    public int remaining;
    /**
     * Header length returned by Utils.skipHeader, taken off the limit by setLimit because it was
     * already read.
     */
    private int headerOffset;
    private boolean lastBlock;
    private int blockType;
    /**
     * Ring of the last 32768 output bytes; positions wrap with & 32767.
     */
    private byte[] window;
    private int windowPos;
    /**
     * Output length kept modulo 2^32 for comparison with the trailer's length field.
     */
    private long totalOut;
    /**
     * fillOutput keeps decoding only while more than 300 bytes are free, enough for one more match
     * of at most 258 bytes.
     */
    private byte[] outBuffer;
    /**
     * End of the valid bytes in outBuffer; outPos is the next byte to hand out and outStart the
     * first byte of this round's output, not yet in the CRC.
     */
    private int outCount;
    private int outStart;
    private int outPos;
    /**
     * Bytes of a stored block not yet copied to output.
     */
    private int storedLength;
    /**
     * [0] holds buffered input bits, least significant bit first; [1] is how many of them are
     * valid.
     */
    private long[] bitBuffer;
    private short[] literalTree;
    private short[] distanceTree;
    private byte[] readBuf;
    public InputStream source;

    public LimitedInputStream(InputStream in) throws IOException {
        this(in, 1, true);
    }

    /**
     * The header is skipped right here, so constructing the stream already reads from in.
     */
    private LimitedInputStream(InputStream in, int type, boolean checksum) throws IOException {
        this.crcTable = new int[256];
        this.window = new byte[32768];
        this.windowPos = 0;
        this.totalOut = 0;
        this.outCount = 0;
        this.outStart = 0;
        this.outPos = 0;
        this.bitBuffer = new long[2];
        this.readBuf = new byte[8];
        this.source = in;
        this.eof = false;
        this.state = (byte) 0;
        this.checksumEnabled = true;
        this.mode = 1;
        this.bitBuffer = new long[2];
        this.literalTree = new short[1152];
        this.distanceTree = new short[128];
        this.outBuffer = new byte[1324];
        if (this.mode == 1) {
            this.headerOffset = Utils.skipHeader(in);
        }
        this.checksum = 0;
    }

    /**
     * Example: a limit of 1000 with a 10-byte header leaves 990 bytes for body and trailer.
     */
    public final void setLimit(int limit) {
        this.remaining = limit;
        this.remaining -= this.headerOffset;
    }

    /**
     * Drops the decoding buffers, so the stream cannot be read again afterwards.
     */
    public final void close() throws IOException {
        this.source.close();
        this.bitBuffer = null;
        this.literalTree = null;
        this.distanceTree = null;
    }

    /**
     * Copies out of the ring, splitting at its end: start 32760 and length 20 take 8 bytes from
     * the end and 12 from the front.
     */
    private void copyFromWindow(int start, int length, byte[] dest, int destOffset) {
        if (start + length < this.window.length) {
            System.arraycopy(this.window, start, dest, destOffset, length);
            return;
        }
        System.arraycopy(this.window, start, dest, destOffset, this.window.length - start);
        System.arraycopy(this.window, 0, dest, (this.window.length - start) + destOffset, length - (this.window.length - start));
    }

    /**
     * Same wrap-around split as copyFromWindow, in the other direction.
     */
    private void copyToWindow(int start, int length, byte[] src, int srcOffset) {
        if (length + start < this.window.length) {
            System.arraycopy(src, srcOffset, this.window, start, length);
            return;
        }
        System.arraycopy(src, srcOffset, this.window, start, this.window.length - start);
        System.arraycopy(src, srcOffset + (this.window.length - start), this.window, 0, length - (this.window.length - start));
    }

    private void fillOutput() throws IOException {
        int sym;
        int i;
        int blockLen;
        int bytesRead;
        byte[] window = this.window;
        byte[] outBuf = this.outBuffer;
        // Unread bytes are moved to the front so the free space is all at the end.
        System.arraycopy(outBuf, this.outPos, outBuf, 0, this.outCount - this.outPos);
        this.outCount -= this.outPos;
        this.outPos = 0;
        this.outStart = this.outCount;
        if (this.storedLength == 0 && this.bitBuffer[1] < 15) {
            fillBitBuffer();
        }
        while (outBuf.length - this.outCount > 300 && (this.bitBuffer[1] > 0 || this.storedLength > 0) && this.state != (byte) 3) {
            if (this.state == (byte) 0) {
                readBlockHeader();
            }
            if (this.state == (byte) 1) {
                if (this.blockType == 0) {
                    if (this.storedLength > 0) {
                        // A stored block's bytes go straight from the source, limited by free
                        // space, by the bytes left in the block and by remaining.
                        blockLen = outBuf.length - this.outCount > this.storedLength ? this.storedLength : outBuf.length - this.outCount;
                        if (this.remaining < blockLen) {
                            blockLen = this.remaining;
                        }
                        bytesRead = this.source.read(outBuf, this.outCount, blockLen);
                        // A short source while stored data is still owed ends decoding with an
                        // error.
                        if (bytesRead <= 0) {
                            throw new IOException();
                        }
                        this.remaining -= bytesRead;
                        copyToWindow(this.windowPos, bytesRead, outBuf, this.outCount);
                        this.outCount += bytesRead;
                        this.windowPos = (this.windowPos + bytesRead) & 32767;
                        this.storedLength -= bytesRead;
                    } else {
                        // An emptied stored block either ends the stream or lets the next header
                        // be read.
                        if (this.lastBlock) {
                            this.state = (byte) 2;
                        } else {
                            this.state = (byte) 0;
                        }
                        if (this.bitBuffer[1] < 15) {
                            fillBitBuffer();
                        }
                    }
                } else {
                    if (this.bitBuffer[1] < 15) {
                        fillBitBuffer();
                    }
                    int sym2 = Utils.decodeSymbol(this.bitBuffer, this.literalTree);
                    // Symbols below 256 are literal bytes, 256 ends the block, and 257 to 285 are
                    // match lengths.
                    if (sym2 < 256) {
                        window[this.windowPos] = (byte) sym2;
                        this.windowPos = (this.windowPos + 1) & 32767;
                        outBuf[this.outCount] = (byte) sym2;
                        this.outCount++;
                    } else if (sym2 != 256) {
                        if (sym2 > 285) {
                            throw new IOException();
                        }
                        // lengthCodes and distanceCodes hold pairs of extra-bit count and base
                        // value for each code.
                        int blockLen2 = Utils.lengthCodes[(sym2 - 257) << 1];
                        int startPos = readBits((long) blockLen2) + Utils.lengthCodes[((sym2 - 257) << 1) + 1];
                        if (this.bitBuffer[1] < 15) {
                            fillBitBuffer();
                        }
                        sym = Utils.decodeSymbol(this.bitBuffer, this.distanceTree);
                        int blockLen3 = readBits((long) Utils.distanceCodes[sym << 1]) + Utils.distanceCodes[(sym << 1) + 1];
                        // Where the match starts in the ring, wrapped back past zero when needed.
                        int startPos2 = (this.windowPos - blockLen3) + (this.windowPos - blockLen3 < 0 ? window.length : 0);
                        // The match is copied in chunks of the distance so overlapping matches
                        // repeat their pattern: length 10 at distance 3 gives three 3-byte copies
                        // and a 1-byte tail.
                        blockLen2 = startPos / blockLen3;
                        sym = startPos - (blockLen3 * blockLen2);
                        i = 0;
                        while (i < blockLen2) {
                            copyFromWindow(startPos2, blockLen3, outBuf, this.outCount);
                            copyToWindow(this.windowPos, blockLen3, outBuf, this.outCount);
                            this.outCount += blockLen3;
                            this.windowPos = (this.windowPos + blockLen3) & 32767;
                            i++;
                        }
                        copyFromWindow(startPos2, sym, outBuf, this.outCount);
                        copyToWindow(this.windowPos, sym, outBuf, this.outCount);
                        this.outCount += sym;
                        this.windowPos = (this.windowPos + sym) & 32767;
                    } else if (this.lastBlock) {
                        this.state = (byte) 2;
                    } else {
                        this.state = (byte) 0;
                    }
                    if (this.bitBuffer[1] < 15) {
                        fillBitBuffer();
                    }
                }
            }
            // The trailer begins at a byte boundary and holds the CRC, then the output length,
            // each little-endian; output is counted and checksummed before the comparison.
            if (this.state == (byte) 2) {
                this.state = (byte) 3;
                this.totalOut = ((((long) this.outCount) - ((long) this.outStart)) + this.totalOut) & 0xffffffffL;
                if (this.checksumEnabled) {
                    this.checksum = Utils.updateCrc(this.crcTable, this.checksum, outBuf, this.outStart, this.outCount - this.outStart);
                }
                readBits(this.bitBuffer[1] & 7);
                sym = (((readBits(8) | (readBits(8) << 8)) | (readBits(8) << 16)) | (readBits(8) << 24));
                this.checksumMatched = ((((readBits(8) | (readBits(8) << 8)) | (readBits(8) << 16)) | (readBits(8) << 24)) == this.totalOut);
                if (this.checksumEnabled) {
                    this.checksumMatched &= this.checksum == sym;
                }
                if (!this.checksumMatched) {
                    throw new IOException();
                }
            }
        }
        // On a finished stream this round's output was already counted inside the loop.
        if (this.state != (byte) 3) {
            this.totalOut = ((((long) this.outCount) - ((long) this.outStart)) + this.totalOut) & 0xffffffffL;
            if (this.checksumEnabled) {
                this.checksum = Utils.updateCrc(this.crcTable, this.checksum, outBuf, this.outStart, this.outCount - this.outStart);
            }
        }
    }

    /**
     * Reads the final-block flag and the block type, then prepares the code trees or, for a stored
     * block, its length, and moves the state to 1.
     */
    private void readBlockHeader() throws IOException {
        int sym;
        int i;
        int repeat;
        int[] rvals = new int[30];
        int[] rcounts = new int[30];
        byte[] rLengths = new byte[30];
        int[] clevels = new int[286];
        int[] ccounts = new int[286];
        byte[] cLengths = new byte[286];
        this.lastBlock = readBits(1) == 1;
        this.blockType = readBits(2);
        // Type 3 is reserved and cannot be decoded.
        if (this.blockType == 3) {
            throw new RuntimeException();
        } else if (this.blockType == 1) {
            Utils.initFixedCodes(clevels, cLengths, rvals, rLengths);
            for (i = 0; i < 286; i++) {
                ccounts[i] = i;
            }
            for (int i3 = 0; i3 < 30; i3++) {
                rcounts[i3] = i3;
            }
            Utils.buildTree(clevels, cLengths, ccounts, this.literalTree);
            Utils.buildTree(rvals, rLengths, rcounts, this.distanceTree);
        } else if (this.blockType == 2) {
            // Counts of literal/length codes (257 + hlit), distance codes (hdist + 1) and
            // code-length codes (hclen + 4), checked against the 286 and 30 slot arrays.
            int hlit = readBits(5);
            int hdist = readBits(5);
            int hclen = readBits(4);
            if (hlit + 257 > cLengths.length || hdist + 1 > rLengths.length) {
                throw new IOException();
            }
            // Code-length code lengths arrive in this fixed order; the ones not sent stay zero.
            int[] cl_order = new int[]{16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};
            int[] cl_counts = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18};
            byte[] temp = new byte[19];
            int[] temp_counts = new int[19];
            for (i = 0; i < hclen + 4; i++) {
                temp[cl_order[i]] = (byte) readBits(3);
            }
            Utils.countLengths(temp_counts, temp);
            Utils.assignCodes(temp_counts, temp);
            short[] clTree = new short[76];
            Utils.buildTree(temp_counts, temp, cl_counts, clTree);
            for (i = 0; i < cLengths.length; i++) {
                cLengths[i] = (byte) 0;
            }
            for (i = 0; i < rLengths.length; i++) {
                rLengths[i] = (byte) 0;
            }
            i = 0;
            byte l = (byte) 0;
            // Literal/length and distance code lengths are decoded as one run-length-coded
            // sequence.
            while (i < (hlit + 257) + (hdist + 1)) {
                if (this.bitBuffer[1] < 15) {
                    fillBitBuffer();
                }
                sym = Utils.decodeSymbol(this.bitBuffer, clTree);
                repeat = sym;
                // 0 to 15 are lengths, 16 repeats the previous length 3 to 6 times, 17 gives 3 to
                // 10 zeros and 18 gives 11 to 138 zeros.
                if (sym < 16) {
                    l = (byte) sym;
                    repeat = 1;
                } else if (sym == 16) {
                    repeat = readBits(2) + 3;
                } else if (sym == 17) {
                    l = (byte) 0;
                    repeat = readBits(3) + 3;
                } else if (sym == 18) {
                    l = (byte) 0;
                    repeat = readBits(7) + 11;
                }
                // A run may not go past the declared number of lengths.
                if (i + repeat > (hlit + 257) + (hdist + 1)) {
                    throw new IOException();
                }
                for (int k = 0; k < repeat; k++) {
                    // The first hlit + 257 lengths are literal/length codes, the rest distance
                    // codes.
                    if (i < hlit + 257) {
                        cLengths[i] = l;
                    } else {
                        rLengths[i - (hlit + 257)] = l;
                    }
                    i++;
                }
            }
            Utils.countLengths(clevels, cLengths);
            for (i = 0; i < ccounts.length; i++) {
                ccounts[i] = i;
            }
            Utils.assignCodes(clevels, cLengths);
            Utils.buildTree(clevels, cLengths, ccounts, this.literalTree);
            for (i = 0; i < rvals.length; i++) {
                rcounts[i] = i;
            }
            Utils.countLengths(rvals, rLengths);
            Utils.assignCodes(rvals, rLengths);
            Utils.buildTree(rvals, rLengths, rcounts, this.distanceTree);
        } else {
            // Stored blocks start at a byte boundary; their length must be the ones' complement of
            // the following field, so both sum to 65535.
            readBits(this.bitBuffer[1] & 7);
            this.storedLength = readBits(8);
            this.storedLength |= readBits(8) << 8;
            if (this.bitBuffer[1] < 15) {
                fillBitBuffer();
            }
            sym = readBits(8) | (readBits(8) << 8);
            if (this.storedLength + sym != 65535) {
                throw new IOException();
            }
            // Bytes already in the bit buffer are copied out first; fillOutput reads the rest
            // straight from the source.
            while (this.bitBuffer[1] != 0 && this.storedLength > 0) {
                int value = readBits(8);
                this.window[this.windowPos] = (byte) value;
                this.windowPos = (this.windowPos + 1) & 32767;
                this.outBuffer[this.outCount] = (byte) value;
                this.outCount++;
                this.storedLength--;
            }
        }
        this.state = (byte) 1;
    }

    /**
     * Takes the low n bits: with 0b10110 buffered (5 bits), readBits(3) returns 0b110 = 6 and
     * leaves 0b10 with 2 bits.
     */
    private int readBits(long n) throws IOException {
        if (n == 0) {
            return 0;
        }
        if (this.bitBuffer[1] < n) {
            fillBitBuffer();
        }
        int out = (int) (this.bitBuffer[0] & ((1 << ((int) n)) - 1));
        this.bitBuffer[0] >>>= (int) n;
        this.bitBuffer[1] -= n;
        return out;
    }

    private void fillBitBuffer() throws IOException {
        if (!this.eof) {
            int j;
            // Reads up to 7 - bits/8 bytes so the 64-bit buffer cannot overflow: with 10 bits held
            // it reads 6 bytes, reaching 58.
            int toRead = (int) ((8 - (this.bitBuffer[1] / 8)) - 1);
            if (this.remaining - toRead < 0) {
                toRead = this.remaining;
            }
            int bytesRead = this.source.read(this.readBuf, 0, toRead);
            this.remaining -= bytesRead;
            if (bytesRead == -1) {
                this.eof = true;
            }
            for (j = 0; j < bytesRead; j++) {
                this.bitBuffer[0] &= ~(255L << ((int) this.bitBuffer[1]));
                // Java bytes are signed, so negatives get 256 added to become 0 to 255 before
                // shifting in.
                if (this.readBuf[j] < (byte) 0) {
                    this.bitBuffer[0] |= ((long) (this.readBuf[j] + 256)) << ((int) this.bitBuffer[1]);
                } else {
                    this.bitBuffer[0] |= ((long) this.readBuf[j]) << ((int) this.bitBuffer[1]);
                }
                this.bitBuffer[1] += 8;
            }
        }
    }

    /**
     * Decodes more once fewer than outBuffer.length - 300 bytes are unread, then returns how many
     * are unread.
     */
    public final int available() throws IOException {
        if (this.outCount - this.outPos < this.outBuffer.length - 300) {
            fillOutput();
        }
        return this.outCount - this.outPos;
    }

    /**
     * Reads into a 512-byte scratch buffer until n bytes are skipped or the data ends.
     */
    public final long skip(long n) throws IOException {
        long count = 0;
        byte[] temp = new byte[512];
        while (count < n) {
            long trans = n - count < ((long) temp.length) ? n - count : (long) temp.length;
            trans = (long) read(temp, 0, (int) trans);
            if (trans == -1) {
                break;
            }
            count += trans;
        }
        return count;
    }

    public final int read() throws IOException {
        if (this.outCount - this.outPos == 0) {
            fillOutput();
        }
        if (this.outCount - this.outPos == 0) {
            return -1;
        }
        // Converts the signed byte to 0 to 255 so only end of data returns -1.
        int res = ((this.outBuffer[this.outPos] + 256) & 255);
        this.outPos++;
        return res;
    }

    public final int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    public final int read(byte[] b, int off, int len) throws IOException {
        int outTransfer;
        if (this.outCount - this.outPos < this.outBuffer.length - 300) {
            fillOutput();
        }
        // available may decode again, so outAvail can exceed what the first refill produced.
        int outAvail = available();
        if (len > outAvail) {
            outTransfer = outAvail;
        } else {
            outTransfer = len;
        }
        System.arraycopy(this.outBuffer, this.outPos, b, off, outTransfer);
        this.outPos += outTransfer;
        // -1 is returned only when nothing was copied although bytes were asked for.
        if (outTransfer != 0 || len == 0) {
            return outTransfer;
        }
        return -1;
    }
}

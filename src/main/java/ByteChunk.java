/*
 * Holds a byte array with a one-byte marker, and reads a fixed number of bytes from a stream into
 * a new array.
 */
import java.io.IOException;
import java.io.InputStream;

public final class ByteChunk
{
	public ByteChunk (byte abyte0[], byte byte0)
    {
        marker = -1;
        data = abyte0;
        marker = byte0;
    }

    public final int length()
    {
        // A chunk with no array reports length zero.
        if (data == null)
            return 0;
        else
            return data.length;
    }

    public ByteChunk()
    {
    }

    // Reads up to size bytes, stopping early at the end of the stream.
    public static byte[] readFully(InputStream inputstream, int size)
        throws IOException
    {
        byte resource[] = new byte[size];
        int totalRead = 0;
        int actuallyRead;
        // The loop ends at end of stream or once size bytes are in, so any bytes not read stay
        // zero.
        while ((actuallyRead = inputstream.read(resource, totalRead, size - totalRead)) != -1
                && (totalRead += actuallyRead) < size)
        {
        }
        return resource;
    }

    byte data[];
    byte marker;
}

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads one entry of a resource pack held in a record. A pack is a ZIP archive; its entries are
 * stored (method 0) or deflated (method 8). A deflated entry is handed to LimitedInputStream, the
 * program's gzip inflater, wrapped in a gzip header and the entry's CRC-32 and size as trailer.
 */
public final class ArchiveReader {

    private static final int LOCAL_HEADER = 0x04034b50;
    private static final int CENTRAL_HEADER = 0x02014b50;
    private static final int END_OF_DIRECTORY = 0x06054b50;

    private ArchiveReader() {
    }

    /**
     * Opens the entry named path (a leading '/' is ignored) of the archive. Throws IOException
     * when the archive is damaged, has no such entry, or the entry uses another method.
     */
    public static InputStream openStream(byte[] archive, String path) throws IOException {
        if (archive == null || path == null) {
            throw new IOException();
        }
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        int end = findEndOfDirectory(archive);
        int count = u16(archive, end + 10);
        int pos = (int) u32(archive, end + 16);
        for (int i = 0; i < count; i++) {
            if (pos + 46 > archive.length || (int) u32(archive, pos) != CENTRAL_HEADER) {
                throw new IOException("bad directory");
            }
            int method = u16(archive, pos + 10);
            long crc = u32(archive, pos + 16);
            int compressed = (int) u32(archive, pos + 20);
            int size = (int) u32(archive, pos + 24);
            int nameLen = u16(archive, pos + 28);
            int extraLen = u16(archive, pos + 30);
            int commentLen = u16(archive, pos + 32);
            int local = (int) u32(archive, pos + 42);
            String name = utf8(archive, pos + 46, nameLen);
            if (name.equals(path)) {
                return openEntry(archive, local, method, crc, compressed, size);
            }
            pos += 46 + nameLen + extraLen + commentLen;
        }
        throw new IOException("no entry " + path);
    }

    private static InputStream openEntry(byte[] archive, int local, int method, long crc,
            int compressed, int size) throws IOException {
        if (local < 0 || local + 30 > archive.length || (int) u32(archive, local) != LOCAL_HEADER) {
            throw new IOException("bad entry");
        }
        int data = local + 30 + u16(archive, local + 26) + u16(archive, local + 28);
        if (compressed < 0 || data + compressed > archive.length) {
            throw new IOException("bad entry");
        }
        if (method == 0) {
            return new ByteArrayInputStream(archive, data, compressed);
        }
        if (method != 8) {
            throw new IOException("method " + method);
        }
        // gzip member: 10-byte header, the deflate data, CRC-32 and size (little endian).
        byte[] gz = new byte[10 + compressed + 8];
        gz[0] = (byte) 0x1f;
        gz[1] = (byte) 0x8b;
        gz[2] = 8;
        gz[9] = (byte) 0xff;
        System.arraycopy(archive, data, gz, 10, compressed);
        int t = 10 + compressed;
        for (int i = 0; i < 4; i++) {
            gz[t + i] = (byte) (crc >>> (8 * i));
            gz[t + 4 + i] = (byte) (size >>> (8 * i));
        }
        LimitedInputStream in = new LimitedInputStream(new ByteArrayInputStream(gz));
        in.setLimit(gz.length);
        return in;
    }

    private static int findEndOfDirectory(byte[] a) throws IOException {
        // The record is 22 bytes plus a comment of at most 65535 bytes, at the end.
        int min = Math.max(0, a.length - 22 - 65535);
        for (int i = a.length - 22; i >= min; i--) {
            if ((int) u32(a, i) == END_OF_DIRECTORY) {
                return i;
            }
        }
        throw new IOException("not an archive");
    }

    private static int u16(byte[] a, int off) {
        return (a[off] & 0xff) | ((a[off + 1] & 0xff) << 8);
    }

    private static long u32(byte[] a, int off) {
        return ((long) (a[off] & 0xff)) | ((long) (a[off + 1] & 0xff) << 8)
                | ((long) (a[off + 2] & 0xff) << 16) | ((long) (a[off + 3] & 0xff) << 24);
    }

    private static String utf8(byte[] a, int off, int len) {
        try {
            return new String(a, off, len, "UTF-8");
        } catch (Exception e) {
            return new String(a, off, len);
        }
    }
}

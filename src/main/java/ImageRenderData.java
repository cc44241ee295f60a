import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * The image of a page item: its holder (decoded image and encoded bytes, as the proxy or the
 * server sent them) and the URL it came from. saveTo writes the encoded bytes to a file through
 * JSR-75 (the "save image" job).
 */
public final class ImageRenderData {

    public ImageHolder source;
    public String url;

    public ImageRenderData(ImageHolder source, String url) {
        this.source = source;
        this.url = url;
    }

    /** The encoded image bytes (PNG/JPEG), or null. */
    public final byte[] getBytes() {
        return this.source == null ? null : this.source.imageData;
    }

    /**
     * Writes the image bytes to the file name in the directory dir (a file: URL or a path such as
     * "/root1/photos/"). An existing file is not overwritten. Returns true when the whole image was
     * written.
     */
    public final boolean saveTo(String name, String dir) {
        byte[] data = getBytes();
        if (data == null || data.length == 0 || name == null || name.length() == 0 || dir == null) {
            return false;
        }
        String path = dir;
        if (!path.startsWith("file://")) {
            if (!path.startsWith("/")) {
                path = "/" + path;
            }
            path = "file://" + path;
        }
        if (!path.endsWith("/")) {
            path = path + "/";
        }
        FileConnection fc = null;
        OutputStream out = null;
        try {
            fc = (FileConnection) Connector.open(path + name, Connector.READ_WRITE);
            if (fc.exists()) {
                return false;
            }
            fc.create();
            out = fc.openOutputStream();
            out.write(data);
            out.flush();
            return true;
        } catch (Exception e) {
            return false;
        } catch (OutOfMemoryError e) {
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                }
            }
            if (fc != null) {
                try {
                    fc.close();
                } catch (Exception e) {
                }
            }
        }
    }
}

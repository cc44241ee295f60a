/*
 * Keeps one shared instance that holds the upload settings (byte size limit, start directory and
 * accepted type) and starts a file browser form from them. It also switches the visible screen and
 * opens files read-only for reading. getInstance creates the instance on first use; the display
 * used by dispatch is fetched once, when the class loads.
 */
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class FileUploader {

    private static FileUploader instance = null;
    /**
     * Captured once at class load; dispatch sends every screen that is not a Display2 to it.
     */
    private static GameScreen display = GameScreen.getInstance();
    private ResultListener handler = null;
    /**
     * Held in bytes: setSizeLimit multiplies its kilobyte argument by 1024 and stores 0 for zero
     * or negative input.
     */
    long sizeLimit = 0;
    public String uploadPath = null;
    public String acceptType = null;

    // mark:信息
    public static FileUploader getInstance() {
        if (instance == null) {
            instance = new FileUploader();
        }
        return instance;
    }

    private FileUploader() {
    }

    /**
     * Display2 screens are cast to Navigator and shown through FormNavigator; any other Viewable
     * goes straight to the display.
     */
    public static synchronized void dispatch(final Viewable d) {
        if (d instanceof Display2) {
            FormNavigator.setCurrent((Navigator) d);
        } else {
            display.setCurrent(d);
        }
    }

    /**
     * Returns null for a null or empty path, or for a missing file, whose connection is closed
     * first. Failures show a message.
     */
    public static FileConnection openFile(final String path) {
        FileConnection fc = null;
        try {
            if (path == null || 0 == path.length()) {
                return null;
            }
            fc = (FileConnection) Connector.open("file://" + path, Connector.READ);
            if ((fc != null) && !fc.exists()) {
                Toast.showMessage("抱歉，无法读取数据！");
                Utils.closeConnection(fc);
                fc = null;
            }
            return fc;
        } catch (Throwable t) {
            // The same message covers every failure. The return value is null if open threw, but
            // it is the still-open connection if exists() threw.
            Toast.showMessage("抱歉，无法读取数据！");
        }
        return fc;
    }

    // mark:设置
    public final void setHandler(final ResultListener h) {
        handler = h;
    }

    public final ResultListener getHandler() {
        return handler;
    }

    public final void startUpload(final Navigator ds) {
        final FileBrowserForm fbf = new FileBrowserForm("文件上传");
        fbf.setReturnScreen(ds);
        String accept = this.acceptType;
        if (accept != null) {
            if (accept.equals("*/*")) {
                accept = null;
            } else {
                accept = Utils.extensionsForType(accept.trim().toLowerCase());
            }
        }
        fbf.setExtensionFilter(accept);
        fbf.pendingNavigate = false;
        fbf.pendingUpload = false;
        fbf.openDirectory(this.uploadPath);
    }

    public final void setSizeLimit(final short size) {
        if (size <= 0) {
            sizeLimit = 0;
        } else {
            // Kilobytes to bytes: 4 gives 4096. The largest short, 32767, gives 33553408, which
            // still fits in an int before widening to long.
            sizeLimit = size << 10;
        }
    }
}

/*
 * Wraps an already open InputStream as a read-only StreamConnection. openInputStream hands back
 * the wrapped stream. Once close has dropped that stream, openInputStream loads a class resource
 * from resourcePath instead and throws IOException if none is found. Both output openers return
 * null.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;

public final class InputStreamConnection implements StreamConnection {

    private InputStream inputStream;
    private String resourcePath = "";

    public InputStreamConnection(InputStream is) {
        inputStream = is;
    }

    public final void close() {
        if (inputStream != null)
            try {
                inputStream.close();
            } catch (Exception e) {
            } finally {
                 // The field is cleared even when close throws, so a later openInputStream loads
                 // the resource rather than returning a closed stream.
                 inputStream = null;
            }
    }

    public final DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream(openInputStream());
    }

    public final DataOutputStream openDataOutputStream() {
        return null;
    }

    /**
     * The null check and the lazy load happen under the instance lock, so concurrent openers get
     * the same loaded stream.
     */
    public final synchronized InputStream openInputStream() throws IOException {
        if (inputStream == null) {
            inputStream = getClass().getResourceAsStream(resourcePath);
            if (inputStream == null)
                throw new IOException();
        }
        return inputStream;
    }

    public final OutputStream openOutputStream() {
        return null;
    }
}

import java.io.IOException;

import javax.microedition.io.StreamConnection;

/**
 * A handler of a URL scheme of the program's own (such as zrms:), opening a connection for a URL
 * of that scheme.
 */
public abstract class ProtocolHandler {

    /** The scheme handled, without the colon. */
    protected String scheme;

    protected ProtocolHandler(String scheme) {
        this.scheme = scheme;
    }

    /** Opens the URL, which starts with the scheme and a colon. */
    public abstract StreamConnection openConnection(String url) throws IOException;
}

/**
 * Splits a URL into the parts that cookies and per-host keys need:
 * <pre>
 *   scheme://host[:port]/path?query#fragment
 * </pre>
 * host is the host name (lower case, no port), hostValue the host as sent in a Host header
 * (with the port when the URL names one), domain the name cookies are matched against, and path
 * the path without query and fragment ("/" when the URL has none). A URL without a scheme is read
 * as an http URL. A URL without a host throws IllegalArgumentException.
 */
public final class Cookies {

    public String scheme;
    public String host;
    public int port;
    public String hostValue;
    public String domain;
    public String path;
    public String query;

    public Cookies(String url) {
        if (url == null) {
            throw new IllegalArgumentException();
        }
        String rest = url.trim();
        int schemeEnd = rest.indexOf("://");
        if (schemeEnd != -1) {
            this.scheme = rest.substring(0, schemeEnd).toLowerCase();
            rest = rest.substring(schemeEnd + 3);
        } else {
            this.scheme = "http";
        }

        // The authority ends at the first '/', '?' or '#'.
        int end = rest.length();
        for (int i = 0; i < rest.length(); i++) {
            char c = rest.charAt(i);
            if (c == '/' || c == '?' || c == '#') {
                end = i;
                break;
            }
        }
        String authority = rest.substring(0, end);
        String tail = rest.substring(end);

        // Drop user info.
        int at = authority.lastIndexOf('@');
        if (at != -1) {
            authority = authority.substring(at + 1);
        }
        this.port = -1;
        String name = authority;
        int colon = authority.lastIndexOf(':');
        if (colon != -1 && authority.indexOf(']') < colon) {
            name = authority.substring(0, colon);
            String p = authority.substring(colon + 1);
            if (p.length() > 0) {
                try {
                    this.port = Integer.parseInt(p);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException();
                }
            }
        }
        if (name.length() == 0) {
            throw new IllegalArgumentException();
        }
        this.host = name.toLowerCase();
        this.domain = this.host;
        this.hostValue = this.port != -1 ? this.host + ":" + this.port : this.host;

        int hash = tail.indexOf('#');
        if (hash != -1) {
            tail = tail.substring(0, hash);
        }
        int q = tail.indexOf('?');
        if (q != -1) {
            this.query = tail.substring(q + 1);
            tail = tail.substring(0, q);
        }
        this.path = tail.length() == 0 ? "/" : tail;
    }

    public String toString() {
        return this.scheme + "://" + this.hostValue + this.path;
    }
}

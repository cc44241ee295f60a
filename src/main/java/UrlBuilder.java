/**
 * Builds URLs with query parameters, serialized lazily with caching.
 *
 * Output format is baseUrl followed by '?' and name=value pairs joined
 * with '&'. Values are escaped via {@link Util#urlEncode} before
 * serialization.  The result is cached until a new parameter is added.
 */
public final class UrlBuilder {

    /** Base URL (without parameters). */
    private String base;

    /** Always null. */
    private String tempUrl;

    /** Query parameters (key = name, value = value). */
    private AttributeMap params;

    /** Cached output, rebuilt only when {@link #dirty} is true. */
    private String url;

    /** Dirty flag -- set to true when parameters change, forces rebuild. */
    private boolean dirty = true;

    /**
     * Creates a UrlBuilder with the given base URL.
     *
     * @param baseUrl base URL without parameters (e.g. "http://example.com/path")
     * @param mode    unused parameter
     */
    public UrlBuilder(String baseUrl, byte mode) {
        // mode is ignored.
        this(baseUrl);
    }

    private UrlBuilder(String baseUrl) {
        this.base = baseUrl;
        this.tempUrl = null;
        this.params = new AttributeMap((byte) 0);
    }

    /**
     * Adds a String parameter.
     *
     * @param name parameter name
     * @param key  parameter value (String)
     * @return this builder, for chaining
     */
    public final UrlBuilder addParam(String name, String key) {
        putParam(name, key);
        return this;
    }

    /**
     * Adds an integer parameter.
     *
     * @param name  parameter name
     * @param value integer value
     * @return this builder, for chaining
     */
    public final UrlBuilder addParam(String name, int value) {
        putParam(name, new Integer(value));
        return this;
    }

    /**
     * Adds or replaces a parameter and marks the URL as dirty.
     *
     * @param key   parameter key/name
     * @param value parameter value (Object, converted via toString when serialized)
     */
    public final void putParam(Object key, Object value) {
        this.params.put(key, value);
        // Replacing a value with an equal one still forces a rebuild.
        this.dirty = true;
    }

    /**
     * Returns the serialized URL.  If any parameter changed since the
     * last call (dirty flag), rebuilds the string; otherwise returns
     * the cached result.
     *
     * @return full URL with base and all query parameters
     */
    public final String toString() {
        UrlBuilder self = this;
        if (self.dirty) {
            // sb - builds the full URL with base and parameters
            StringBuffer sb = new StringBuffer();
            // tb - builds the query string fragment
            StringBuffer tb = new StringBuffer();
            sb.append(self.base);
            // With no parameters the result is the bare base with no '?'.
            if (self.params.size > 0) {
                tb.append('?');
                Object[] keys = self.params.keys();
                for (int i = 0; i < keys.length; i++) {
                    Object key = keys[i];
                    Object value = self.params.get(key);
                    // Names are appended as they are, and only values pass through urlEncode.
                    // Pairs are joined in the order keys() returns them.
                    tb.append(key);
                    tb.append('=');
                    String encoded = Utils.urlEncode(value.toString());
                    tb.append(encoded);
                    // Append separator between parameters
                    if (i < keys.length - 1) {
                        tb.append('&');
                    }
                }
                sb.append(tb.toString());
                self.url = sb.toString();
            }
            self.url = sb.toString();
            // Cleared so that later calls return the cached string until putParam sets dirty
            // again.
            self.dirty = false;
        }
        return self.url;
    }
}

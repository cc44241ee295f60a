public interface ResultListener2 {
    /**
     * Callback receiving a URL, its response body and a redirect flag.
     */
    void onResponse(String url, String body, boolean isRedirect);
}

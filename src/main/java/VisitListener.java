public interface VisitListener {
    /**
     * Told of a page that was shown: its title, its address and the flag kept with its entry.
     */
    void onResponse(String title, String url, boolean isFolder);
}

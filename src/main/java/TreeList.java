/**
 * BookmarkTree under the name DownloadManagerPanel uses for its two lists ("正在下载" and
 * "已下载"), each one folder of task rows.
 */
public final class TreeList extends BookmarkTree {
    public TreeList() {
        super();
    }
}

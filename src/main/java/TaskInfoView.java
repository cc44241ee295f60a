import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One row of the download manager, also used by the task screen: the file name, then a status
 * line with the state's icon (DownloadManager.statusIcon) and text (DownloadManager.statusText),
 * the progress in per cent and bytes, and while downloading the speed (task.label) and the time
 * left (task.info) that DownloadThread measures; under it a progress bar for tasks that are not
 * finished. refresh() reads the task again; the observers call it on every task event.
 */
public final class TaskInfoView extends TextBlock {
    private static final int BAR_HEIGHT = 4;
    private static final int ROW_GAP = 2;
    private static final int BAR_BORDER = 0x808080;
    private static final int BAR_FILL = 0x3399ff;

    TaskInfo task;
    private Image icon;
    private String statusLine = "";
    // Per cent done, or -1 while the size is unknown.
    private int percent = -1;
    // Height of the name lines laid out by TextBlock, the rows below start after it.
    private int nameHeight;
    // Whether the last refresh showed the progress bar.
    private boolean barShown;

    public TaskInfoView(Attributes attributes) {
        // kind 3: the row takes the focus, like ImageField rows.
        super(null, "", 3, attributes);
    }

    /**
     * The row's place in the list that holds it (its folder), or -1 when it is in none.
     */
    public final int getIndex() {
        if (parent instanceof ItemList) {
            return ((ItemList) parent).indexOf(this);
        }
        return -1;
    }

    public final void setTask(TaskInfo task) {
        this.task = task;
        refresh();
    }

    public final void refresh() {
        TaskInfo t = task;
        if (t != null) {
            String name = t.title == null ? "" : t.title;
            if (!name.equals(getText())) {
                setText(name);
            }
            Image newIcon = DownloadManager.statusIcon(t.state);
            // A row whose icon changes height (or whose bar comes or goes) needs a new layout.
            boolean resize = (newIcon == null ? 0 : newIcon.getHeight()) != (icon == null ? 0 : icon.getHeight())
                    || showsBar() != barShown;
            icon = newIcon;
            percent = -1;
            if (t.bytesLoaded > 0L) {
                long done = t.state == 5 ? t.bytesLoaded : Math.min(t.startTime, t.bytesLoaded);
                percent = (int) (done * 100L / t.bytesLoaded);
            }
            statusLine = buildStatusLine(t, percent);
            barShown = showsBar();
            if (resize) {
                invalidate(false);
            }
        }
        dirty = true;
        super.refresh();
    }

    /**
     * For example "下载中 45% 225K/500K 12K/S 0:0:23", "已暂停 30% 150K/500K", "已下载 500K" or
     * "网络异常".
     */
    private static String buildStatusLine(TaskInfo t, int percent) {
        StringBuffer sb = new StringBuffer(DownloadManager.statusText(t.state));
        if (t.state == 5) {
            long size = t.bytesLoaded > 0L ? t.bytesLoaded : t.startTime;
            sb.append(' ').append(formatSize(size));
        } else if (t.state >= 0) {
            if (percent >= 0) {
                sb.append(' ').append(percent).append('%');
                sb.append(' ').append(formatSize(t.startTime)).append('/').append(formatSize(t.bytesLoaded));
            } else if (t.startTime > 0L) {
                sb.append(' ').append(formatSize(t.startTime));
            }
            if (t.state == 2) {
                if (t.label != null && t.label.length() > 0) {
                    sb.append(' ').append(t.label);
                }
                if (t.info != null && t.info.length() > 0) {
                    sb.append(' ').append(t.info);
                }
            }
        }
        return sb.toString();
    }

    /**
     * Bytes below 1 KB as "nB", below 1 MB as "nK", else as "n.nM".
     */
    static String formatSize(long bytes) {
        if (bytes < 1024L) {
            return bytes + "B";
        }
        if (bytes < 1048576L) {
            return (bytes / 1024L) + "K";
        }
        long tenths = bytes * 10L / 1048576L;
        return (tenths / 10L) + "." + (tenths % 10L) + "M";
    }

    private boolean showsBar() {
        return task != null && task.state != 5;
    }

    private int statusRowHeight() {
        int h = getFont().getHeight();
        if (icon != null && icon.getHeight() > h) {
            h = icon.getHeight();
        }
        return h;
    }

    protected void layout(int l, int w, int h) {
        super.layout(l, w, h);
        if (task == null) {
            return;
        }
        // The name lines come first, then the status row, then the bar; the row takes the whole
        // width it is given so that the bar can span it.
        nameHeight = contentHeight;
        int extra = ROW_GAP + statusRowHeight();
        if (showsBar()) {
            extra += ROW_GAP + BAR_HEIGHT;
        }
        contentHeight += extra;
        if (w > contentWidth && w < Integer.MAX_VALUE / 2) {
            contentWidth = w;
        }
    }

    public void paintContent(int x, int y, int clipLeft, int clipRight, Graphics2 g) {
        super.paintContent(x, y, clipLeft, clipRight, g);
        if (task == null) {
            return;
        }
        Font f = getFont();
        int rowY = y + nameHeight + ROW_GAP;
        int rowH = statusRowHeight();
        int textX = x;
        if (icon != null) {
            // 20 is TOP|LEFT.
            g.drawImage(icon, x, rowY + (rowH - icon.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            textX += icon.getWidth() + ROW_GAP;
        }
        g.setFont(f);
        g.setColor(textColor);
        g.drawString(statusLine, textX, rowY + (rowH - f.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        if (showsBar()) {
            int barY = rowY + rowH + ROW_GAP;
            int barW = contentWidth - 1;
            if (barW > 2) {
                g.setColor(BAR_BORDER);
                g.drawRect(x, barY, barW, BAR_HEIGHT - 1);
                if (percent > 0) {
                    g.setColor(BAR_FILL);
                    g.fillRect(x + 1, barY + 1, (barW - 1) * Math.min(percent, 100) / 100, BAR_HEIGHT - 2);
                }
            }
        }
    }
}

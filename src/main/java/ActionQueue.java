import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The render worker of a ReaderView: it takes the requests the view queues (ClipRects in
 * pending) one by one on its own thread, so painting the page buffer never blocks input. By
 * mode:
 * <ul>
 * <li>0: paint the rectangle (page coordinates) into the buffer;</li>
 * <li>2: scroll the view by (top, height) = (dx, dy) in count steps, moving the pixels that stay
 * in view and painting the strips that come in;</li>
 * <li>3: paint the whole view again;</li>
 * <li>5: paint the items a page load added since the last request;</li>
 * <li>6: run the cursor's (TilePlayer) settle tick after the scrolls queued before it.</li>
 * </ul>
 * The worker ends after a while without requests; ReaderView.queueDirty starts a new one.
 */
public final class ActionQueue implements Runnable {
    /** How long the worker waits for a request before it ends. */
    private static final long IDLE_TIME = 5000L;

    public final Vector pending = new Vector();
    public Thread worker;
    private final ReaderView view;

    public ActionQueue(ReaderView view) {
        this.view = view;
    }

    public final void run() {
        while (true) {
            ClipRect request;
            synchronized (this.pending) {
                if (this.pending.isEmpty()) {
                    try {
                        this.pending.wait(IDLE_TIME);
                    } catch (InterruptedException e) {
                    }
                }
                if (this.pending.isEmpty()) {
                    this.worker = null;
                    return;
                }
                request = (ClipRect) this.pending.elementAt(0);
                this.pending.removeElementAt(0);
            }
            try {
                this.handle(request);
            } catch (OutOfMemoryError e) {
                this.view.handleOutOfMemory();
                System.gc();
            } catch (Exception e) {
            }
        }
    }

    private void handle(ClipRect request) {
        ReaderView v = this.view;
        Graphics2 buffer = v.getBuffer();
        switch (request.mode) {
        case 0:
            if (buffer != null) {
                v.paintRegion(buffer, request.left, request.top, request.width, request.height);
            }
            break;
        case 2:
            this.scroll(request.top, request.height, request.count);
            break;
        case 3:
            v.repaintNow();
            break;
        case 5:
            if (v.paintIncremental()) {
                v.notifyViewChanged();
            }
            break;
        case 6:
            if (v.cursor != null) {
                v.cursor.tick();
            }
            break;
        default:
            break;
        }
    }

    /**
     * Scrolls by (dx, dy) page pixels in steps parts.
     */
    private void scroll(int dx, int dy, int steps) {
        if (steps < 1) {
            steps = 1;
        }
        for (int i = 1; i <= steps; i++) {
            int stepX = dx * i / steps - dx * (i - 1) / steps;
            int stepY = dy * i / steps - dy * (i - 1) / steps;
            if (!this.scrollBy(stepX, stepY)) {
                break;
            }
        }
        this.view.notifyViewChanged();
    }

    /**
     * Moves the view by (dx, dy), kept inside the page: the buffer pixels that stay in view are
     * copied to their new place and only the strips that come in are painted. False when the
     * view could not move.
     */
    private boolean scrollBy(int dx, int dy) {
        ReaderView v = this.view;
        Graphics2 buffer = v.getBuffer();
        Image image = v.getBufferImage();
        if (buffer == null || image == null) {
            return false;
        }
        int oldX = v.getLeftOffset();
        int oldY = v.getScrollY();
        int viewW = v.scaleToBuffer(v.getViewWidth());
        int viewH = v.scaleToBuffer(v.getViewHeight());
        int maxX = Math.max(0, v.getContentWidth() - viewW);
        int maxY = Math.max(0, v.getContentHeight() - viewH);
        int newX = Math.max(0, Math.min(maxX, oldX + dx));
        int newY = Math.max(0, Math.min(maxY, oldY + dy));
        dx = newX - oldX;
        dy = newY - oldY;
        if (dx == 0 && dy == 0) {
            return false;
        }
        int w = image.getWidth();
        int h = image.getHeight();
        int sdx = buffer.toScreen(dx);
        int sdy = buffer.toScreen(dy);
        boolean copied = Math.abs(sdx) < w && Math.abs(sdy) < h;
        if (copied) {
            v.copyRegion(Math.max(sdx, 0), Math.max(sdy, 0), w - Math.abs(sdx), h - Math.abs(sdy), Math.max(-sdx, 0),
                    Math.max(-sdy, 0));
        }
        v.setOffset((short) newX, newY);
        buffer.setOrigin(-newX, -newY, false);
        if (!copied) {
            v.paintRegion(buffer, newX, newY, viewW, viewH);
            return true;
        }
        if (dy > 0) {
            v.paintRegion(buffer, newX, newY + viewH - dy, viewW, dy);
        } else if (dy < 0) {
            v.paintRegion(buffer, newX, newY, viewW, -dy);
        }
        if (dx > 0) {
            v.paintRegion(buffer, newX + viewW - dx, newY, dx, viewH);
        } else if (dx < 0) {
            v.paintRegion(buffer, newX, newY, -dx, viewH);
        }
        return true;
    }
}

/**
 * Animates trailing dots on a loading message once per second until requestStop is called. The
 * constructor picks a mode from the canvas type: status text or browser page; for any other canvas
 * no text is read, so each tick skips ahead without a repaint. Each tick strips trailing dots and
 * compares the base with the previous one, and the dot count cycles from zero to three: "Loading"
 * becomes "Loading.", "Loading..", "Loading...", then "Loading" again. The stopped flag is read
 * and set under the thread's lock, so another thread can end the loop. Texts that start with one
 * fixed message are left as they are.
 */
public final class DotProgressThread extends Thread
{
	public DotProgressThread (BaseCanvas dCanvas)
    {
        dotCount = 0;
        mode = -1;
        target = dCanvas;
        if (target instanceof StatusText)
        {
            mode = 0;
        } else
        if (target instanceof BrowserPage)
        {
            mode = 1;
        }
        stopped = false;
    }

    private synchronized boolean isStopped()
    {
        return stopped;
    }

    public final synchronized void requestStop()
    {
        stopped = true;
    }

    public final void run()
    {
        String loadingItem = null;
        while (!isStopped()) {
            try {
                Thread.sleep(1000L);
            } catch (Exception ex) {}
            String windowText = null;
            if (mode == 0) {
                windowText = ((StatusText)target).getText();
            } else if (mode == 1) {
                windowText = ((BrowserPage)target).getLoadingText();
            }
            if (windowText == null || windowText.startsWith("无法下载资源，即将退出.")) {
                continue;
            }
            int dotIndex = windowText.length();
            while (dotIndex > 0 && windowText.charAt(dotIndex - 1) == '.') {
                dotIndex--;
            }
            // The base is the text before the trailing dots, so "Loading.." gives "Loading". A changed
            // base restarts at zero dots.
            String narrowText = windowText.substring(0, dotIndex);
            StringBuffer newText = new StringBuffer(narrowText);
            if (!narrowText.equals(loadingItem)) {
                loadingItem = narrowText;
                dotCount = 0;
            } else {
                dotCount = (dotCount + 1) % 4;
            }
            for (int i = 0; i < dotCount; i++) {
                newText.append(".");
            }
            if (mode == 0) {
                ((StatusText)target).setText(newText.toString());
            } else if (mode == 1) {
                ((BrowserPage)target).setLoadingText(newText.toString());
            }
            Display2.pendingRepaint = -1;
            BaseCanvas.requestRepaint();
        }
        Display2.pendingRepaint = -1;
    }

    private BaseCanvas target;
    private boolean stopped;
    private int mode;
    private int dotCount;
}

/**
 * Runs one share off the UI thread, for the share form (ShareManager.shareAsync). It sets the
 * share's title, type, target number and address in ShareManager, then either sends the share
 * text straight from the handset by SMS (directSms) or runs ShareManager.share, which asks the
 * server and may fall back to an SMS itself.
 */
final class ShareThread extends Thread {
    private final ShareManager owner;
    private final String title;
    private final String number;
    private final String url;
    private final int type;
    private final boolean directSms;

    /**
     * type: 1 recommends the browser, 2 shares a page (url and title), 3 shares a text (in url).
     */
    ShareThread(ShareManager owner, String title, String number, String url, int type,
            boolean directSms) {
        this.owner = owner;
        this.title = title;
        this.number = number;
        this.url = url;
        this.type = type;
        this.directSms = directSms;
    }

    public final void run() {
        ShareManager.setTitle(title);
        ShareManager.setShareType(type);
        ShareManager.targetMdn = number;
        ShareManager.shareUrl = url;
        if (directSms) {
            ShareManager.forwardSms(number, ShareManager.buildShareText());
        } else {
            owner.share(number);
        }
    }
}

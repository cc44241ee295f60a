/*
 * Sends a share request to the server and reports the outcome to the user. share runs on the
 * caller's thread: it arms a timeout, shows a progress screen, and posts an XML sendMessageReq
 * built from the static shareType, targetMdn, shareUrl and shareTitle. It then maps the parsed
 * resultCode to a message or falls back to sending a device SMS. A login redirect from the server
 * opens a browser page and blocks on lock until notifyWaiter is called. After that, the
 * parseResult set through parseResponseStream decides the outcome. Nearly all state is static, so
 * setShareType, setTitle and the target fields need setting before share runs.
 */
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Timer;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class ShareManager {

    /**
     * Chooses both the request body and the result handling: types 1, 2 and 3 build different
     * requests, and any other value posts only the XML declaration.
     */
    private static int shareType = 0;

    private static ShareManager instance = null;

    /**
     * A monitor and flag pairing waitForNotify with notifyWaiter; the flag keeps the waiter
     * looping through spurious wakeups.
     */
    private static Object lock = new Object();
    private static boolean notified = false;
    private RepaintThread progressScreen;
    private Timer timeoutTimer;

    /**
     * Result of the last sendRequest, which is also true when the request was skipped for lack of
     * a client id.
     */
    private static boolean sent = false;

    /**
     * Recipient number placed in targetMDN, and share data used in the request body and in the SMS
     * fallback text.
     */
    protected static String targetMdn;
    protected static String shareUrl;
    private static String shareTitle;

    /**
     * Filled by parseResponseStream during a login redirect and returned by sendRequest as that
     * request's outcome.
     */
    private static boolean parseResult;

    private static BrowserPage loginDialog;

    private static String redirectUrl;
    /**
     * ResultCode from the last parsed response, or 95278 when sendRequest skipped the request for
     * lack of a client id.
     */
    private static int resultCode;

    /**
     * Checked between network steps, so a cancelled share returns without showing any result.
     */
    private static boolean cancelled = false;

    /**
     * The flag is reset before waiting, so a notifyWaiter call that happened before this method is
     * not seen. Interrupts are swallowed and the loop keeps waiting.
     */
    private static void waitForNotify() {
        synchronized (lock) {
            notified = false;
            while (!notified) {
                try {
                    lock.wait();
                } catch (InterruptedException e) { }
            }
        }
    }

    public static void notifyWaiter() {
        synchronized (lock) {
            notified = true;
            lock.notifyAll();
        }
    }

    /**
     * Runs the whole share on the calling thread and blocks on network I/O. The timeout task is
     * scheduled for 30000 ms, which is 30 s. number is the destination used if the share falls
     * back to a device SMS.
     */
    public final void share(String number) {
        // Clears any cancel flag left over from an earlier share before the new attempt starts.
        setCancelled(false);
        timeoutTimer = new Timer();
        // Timer runs the task on its own thread after 30000 ms unless dismissProgress cancels the
        // timer first.
        timeoutTimer.schedule(new ShareTimeoutTask(this), 30000);
        progressScreen = new RepaintThread("分享发送中...", ShareDialog2.getInstance(), Utils
                .resources[185]);
        progressScreen.initLayout();
        progressScreen.addCommand(new Command2(" ", 8, 1));
        progressScreen.restart();
        FormNavigator.push(progressScreen);
        sent = false;
        sent = sendRequest();
        // A cancelled share leaves here without dismissing the progress screen or reporting
        // anything.
        if (isCancelled()) {
            return;
        }

        dismissProgress();
        // A failed request shows the failure result straight away, and a resultCode left over from
        // an earlier share is never read.
        if (sent == false) {
            ShareDialog2.getInstance();
            ShareDialog2.showShareResult(sent);
            return;
        }

        // Maps server codes to outcomes. Example: 1002 with shareType 3 texts buildShareText to
        // number, but with any other type it shows a message; 2001 always falls back to SMS. Code
        // 0 shows success only for type 1, and for other types nothing further is shown here.
        switch (resultCode) {
        case 0:
            if (shareType == 1) {
                ShareDialog2.getInstance();
                ShareDialog2.showMessage("分享成功");
                return;
            }
            break;
        case 1000:
            ShareDialog2.getInstance();
            ShareDialog2
                    .showMessage("抱歉，非注册用户无法使用该功能，请更改接入点为CMWAP或进入用户中心登录后使用");
            return;
        case 1001:
            ShareDialog2.getInstance();
            ShareDialog2.showMessage("发起用户非中国移动用户");
            return;
        case 1002:
            if (shareType == 3) {
                sendSms(number, buildShareText());
                return;
            }
            ShareDialog2.getInstance();
            ShareDialog2.showMessage("抱歉，您的好友不是中国移动用户暂时不支持该功能");
            return;
        case 2001:
            sendSms(number, buildShareText());
            return;
        case 2002:
            ShareDialog2.getInstance();
            ShareDialog2.showMessage("信息内容超长");
            return;
        // 95278 is the marker set by sendRequest when no client id exists.
        case 95278:
            Utils.showAlert("USERID错误", "USERID为空！", 1, false);
            return;
        default:
            ShareDialog2.getInstance();
            ShareDialog2.showMessage(new StringBuffer().append("ResultCode=")
                    .append(resultCode).toString());
            break;
        }
    }

    /**
     * Creates the instance lazily on first request and returns the same one afterwards.
     */
    public static ShareManager getInstance() {
        if (instance == null) {
            instance = new ShareManager();
        }
        return instance;
    }

    /**
     * Wraps s in a CDATA section so URL and title text go into the XML body without being read as
     * markup.
     */
    private static String wrapCdata(String s) {
        String s1 = "";
        try {
            s1 = new StringBuffer().append("<![CDATA[").append(s)
                    .append("]]>").toString();
        } catch (Exception e) {}
        return s1;
    }

    /**
     * Both accessors synchronize on the class, so a flag set from another thread is seen by the
     * thread running share.
     */
    private static synchronized boolean isCancelled() {
        return cancelled;
    }

    public static synchronized void setCancelled(boolean flag) {
        cancelled = flag;
    }

    /**
     * Returns true only when a response was parsed and carried a ResultCode, or when the request
     * was skipped for lack of a client id. Every other path, including exceptions, returns false.
     */
    private boolean sendRequest() {
        parseResult = false;
        String clientID = Utils.getCid();
        // && binds tighter than ||, so this reads as: a non-empty client id, or shareType 1
        // regardless of the id.
        if (clientID != null && clientID.length() != 0 || shareType == 1) {
            HttpConnection httpconnection = null;
            InputStream inputstream = null;
            int numTries = 0;
            String opt = "sendMessage";
            UrlBuilder ub = new UrlBuilder(new StringBuffer().append(ResourceLoader.baseUrl)
                    .append("m").toString(), (byte) 0);
            ub.addParam("uid", Utils.encode(Utils.getCid()));
            ub.addParam("tid", "-1");
            ub.addParam("pid", "-1");
            ub.addParam("l", Utils.wapMode ? "0" : "1");
            int fontSize;
            // Maps SettingsScreen.fontSize to the f parameter: 3 gives 2, 4 gives 1, and anything
            // else gives 0.
            if (SettingsScreen.fontSize == 3) {
                fontSize = 2;
            } else {
                if (SettingsScreen.fontSize == 4)
                    fontSize = 1;
                else
                    fontSize = 0;
            }
            ub.addParam("f", Utils.fontParam(fontSize));
            ub.addParam("s", ResourceLoader.getViewportSize());
            ub.addParam("sz", 25);
            ub.addParam("option", opt);
            ub.addParam("app_version", Utils.getAppVersion());

            String url = ub.toString();
            try {
                // Each pass closes the previous connection, opens a new one and posts the whole
                // body again.
                while (true) {
                    if (httpconnection != null)
                        httpconnection.close();
                    httpconnection = Utils.openConnection(url);
                    httpconnection.setRequestMethod("POST");
                    DataOutputStream dataoutputstream = httpconnection
                            .openDataOutputStream();
                    StringBuffer request = new StringBuffer();
                    request.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>").append(
                            '\n');
                    // Type 1 sends empty url and content, type 2 sends the URL and the title, and
                    // type 3 sends the URL as content; each of the three also sends both ids and
                    // targetMdn.
                    switch (shareType) {
                    case 1:
                        request.append("<sendMessageReq>").append('\n').append('\t').append(
                                "<clientID>").append(Utils.getCid()).append("</clientID>")
                                .append('\n').append('\t').append("<UID>").append(
                                        Utils.getUid()).append("</UID>").append('\n').append(
                                        '\t').append("<targetMDN>").append(targetMdn)
                                .append("</targetMDN>").append('\n').append('\t').append(
                                        "<url>").append("</url>").append('\n').append(
                                        '\t').append("<content>").append("</content>")
                                .append('\n').append('\t').append("<type>").append(1)
                                .append("</type>").append('\n').append('\t').append(
                                        "</sendMessageReq>").append('\n');
                        break;
                    case 2:
                        request.append("<sendMessageReq>").append('\n').append('\t').append(
                                "<clientID>").append(Utils.getCid()).append("</clientID>")
                                .append('\n').append('\t').append("<UID>").append(
                                        Utils.getUid()).append("</UID>").append('\n').append(
                                        '\t').append("<targetMDN>").append(targetMdn)
                                .append("</targetMDN>").append('\n').append('\t').append(
                                        "<url>").append(wrapCdata(shareUrl)).append(
                                        "</url>").append('\n').append('\t').append(
                                        "<content>").append(wrapCdata(shareTitle))
                                .append("</content>").append('\n').append('\t').append(
                                        "<type>").append(2).append("</type>").append(
                                        '\n').append('\t').append("</sendMessageReq>")
                                .append('\n');
                        break;
                    case 3:
                        request.append("<sendMessageReq>").append('\n').append('\t').append(
                                "<clientID>").append(Utils.getCid()).append("</clientID>")
                                .append('\n').append('\t').append("<UID>").append(
                                        Utils.getUid()).append("</UID>").append('\n').append(
                                        '\t').append("<targetMDN>").append(targetMdn)
                                .append("</targetMDN>").append('\n').append('\t').append(
                                        "<url>").append("</url>").append('\n').append(
                                        '\t').append("<content>").append(
                                        wrapCdata(shareUrl)).append("</content>")
                                .append('\n').append('\t').append("<type>").append(3)
                                .append("</type>").append('\n').append('\t').append(
                                        "</sendMessageReq>").append('\n');
                        break;
                    default:
                        break;
                    }
                    // Encoded as UTF-8 to match the encoding declared in the XML header.
                    byte body[] = request.toString().getBytes("UTF-8");
                    try {
                        if (body != null) {
                            dataoutputstream.write(body);
                        }
                    } finally {
                        // Closing the output stream in finally ends the request body before the
                        // response is read.
                        dataoutputstream.close();
                    }

                    // a WML page from the gateway means the request did not get through; retry
                    String contentType = httpconnection.getType();
                    // Example: WML on the first and second posts makes numTries 1 and then 2 and
                    // retries. WML on the third makes it 3, so the block below is skipped and
                    // false is returned.
                    if (contentType != null && contentType.indexOf("text/vnd.wap.wml") != -1) {
                        if (++numTries < 3)
                            continue;
                    }
                    if (numTries < 3) {
                        if (isCancelled())
                            return false;
                        int responseCode = httpconnection.getResponseCode();
                        // Any HTTP status of 400 or above fails at once.
                        if (responseCode >= 400)
                            return false;
                        // With no Status header, status defaults to 304 and the request counts as
                        // failed.
                        int status = httpconnection.getHeaderFieldInt("Status", 304);
                        if (responseCode == 304 || status == 304)
                            return false;
                        // the server asks for a login before sharing
                        if (status == 382) {
                            // dismissProgress cancels the timer and takes down the progress screen
                            // before the login page is pushed.
                            redirectUrl = httpconnection.getHeaderField("x-location");
                            dismissProgress();
                            BrowserPage2 browserpage2 = new BrowserPage2(
                                    Utils.resources[199]);
                            loginDialog = new BrowserPage(0, "分享登陆", Utils.resources[196]);
                            // The login page takes the screen currently on top as its state
                            // target; after dismissProgress that is whatever lay beneath the
                            // progress screen.
                            loginDialog.setState(4, (Display2) FormNavigator
                                    .getCurrent());
                            loginDialog.setCurrentPage(browserpage2);
                            loginDialog.initLayout();
                            loginDialog.addBaseItems();
                            loginDialog.add(browserpage2);
                            loginDialog.setCommandHandler(loginDialog);
                            browserpage2.owner = loginDialog;
                            FormNavigator.push(loginDialog);
                            browserpage2.navigateLink(redirectUrl);
                            try {
                                // Blocks this thread until notifyWaiter is called. parseResult
                                // must already be set through parseResponseStream, because it is
                                // returned as the outcome.
                                waitForNotify();
                                FormNavigator.pop();
                                if (loginDialog != null) {
                                    loginDialog.release();
                                    loginDialog = null;
                                }
                            } catch (Exception e) {
                            }
                            return parseResult;
                        }
                        // An empty body gives false. An unknown length (-1) still goes on to
                        // parsing.
                        if (httpconnection.getLength() == 0L)
                            return false;
                        if (isCancelled())
                            return false;
                        inputstream = httpconnection.openInputStream();
                        if (isCancelled()) {
                            return false;
                        }
                        // The result depends on whether the response contained a ResultCode
                        // element.
                        return parseResponse(inputstream, 1);
                    }
                    return false;
                }
            } catch (Exception exception) {
                // Any exception during the exchange yields false; finally still closes the stream
                // and the connection.
                if (isCancelled())
                    return false;
                return false;
            } finally {
                Utils.closeInput(inputstream);
                Utils.closeConnection(httpconnection);
            }
        }
        // Reached only when the client id is null or empty and shareType is not 1.
        resultCode = 95278;
        return true;
    }

    /**
     * Reads XML events until the parser reports event 1 and returns whether a ResultCode element
     * appeared. The skip condition reduces to examining only events of type 2.
     */
    private static boolean parseResponse(InputStream inputstream, int i)
            throws UnsupportedEncodingException {
        boolean found = false;
        XmlParser xmlparser;
        (xmlparser = new XmlParser()).setInput(new InputStreamReader(inputstream,
                "UTF-8"));
        String name, value;
        int type;
        while (xmlparser.nextEvent() != 1) {
            type = xmlparser.getEventType();
            if (!((type == 2 || type == 3)) || (type == 2) == false)
                continue;
            if ((name = xmlparser.getName()).equals("ResultCode")) {
                // A non-numeric ResultCode throws NumberFormatException out of this method, and
                // sendRequest turns that into false.
                resultCode = Integer.parseInt(xmlparser.getText());
                found = true;
            }
            if ((name = xmlparser.getName()).equals("remainTimes")) {
                // Example: remainTimes 3 shows the success toast with 3 shares left. A value of 0
                // or less warns that free messages are used up and a paid SMS will be sent.
                if (Integer.parseInt(value = xmlparser.getText()) > 0) {
                    Toast.resetHideDelay();
                    Toast.showMessage(new StringBuffer()
                            .append("分享成功,剩余分享次数：").append(value).toString());
                } else {
                    Toast.resetHideDelay();
                    Toast.showMessage("当日免费短信已用完,将通过收费短信发送");
                }
            }
        }
        return found;
    }

    /**
     * Sends text as a text message to number. Throwable is caught so that errors as well as
     * exceptions end in the failure message. Errors from close are ignored.
     */
    private static void sendSms(String number, String text) {
        boolean flag = false;
        String address = new StringBuffer().append("sms://").append(number).toString();
        MessageConnection messageconnection = null;
        try {
            messageconnection = (MessageConnection) Connector.open(address);
            TextMessage textmessage = (TextMessage) messageconnection
                    .newMessage("text");
            textmessage.setAddress(address);
            textmessage.setPayloadText(text);
            messageconnection.send(textmessage);
            flag = true;
        } catch (Throwable throwable) {
            ShareDialog2.getInstance();
            ShareDialog2.showMessage("发送短信失败");
        }
        // The connection is closed whether or not sending succeeded.
        if (messageconnection != null)
            try {
                messageconnection.close();
            } catch (IOException e) {
            }
        // Only success is reported here; failure was already shown in the catch.
        if (flag) {
            ShareDialog2.getInstance();
            ShareDialog2.showShareResult(flag);
        }
    }

    /**
     * The arguments reach ShareThread in a different order: title, number, url, type, directSms.
     */
    public final void shareAsync(String number, String url, String title,
            boolean directSms, int type) {
        ShareThread sharethread = new ShareThread(this, title, number, url, type,
                directSms);
        // start returns at once, and the share proceeds on the new thread.
        sharethread.start();
    }

    /**
     * Builds the SMS fallback text: type 2 includes the title and the URL, type 3 only the URL,
     * and any other type gives an empty string.
     */
    protected static String buildShareText() {
        String text = "";
        if (shareType == 2) {
            text = new StringBuffer().append("嗨，向你分享“").append(shareTitle)
                    .append(" ").append(shareUrl).append(
                            "”。若您已安装Soo浏览器，请登录用户中心频道“我的分享”查看；若您未安装Soo浏览器，请编辑短信LLQ到12345678下载安装。")
                    .toString();
        } else if (shareType == 3) {
            text = new StringBuffer().append("嗨，向你分享“").append(shareUrl).append(
                    "”。若您已安装Soo浏览器，请登录用户中心频道“我的分享”查看；若您未安装Soo浏览器，请编辑短信LLQ到12345678下载安装。")
                    .toString();
        }
        return text;
    }

    /**
     * Cancels and clears the timer, marks the progress screen finished, and pops the top screen
     * only if it is a RepaintThread. A second call therefore leaves non-progress screens in place.
     */
    public final void dismissProgress() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }

        if (progressScreen != null) {
            progressScreen.finished = true;
        }

        if (FormNavigator.getCurrent() instanceof RepaintThread) {
            FormNavigator.pop();
        }
    }

    /**
     * Lets the login flow hand back its response. A parse exception leaves parseResult false,
     * which sendRequest then returns.
     */
    public static void parseResponseStream(InputStream inputstream) {
        try {
            parseResult = false;
            parseResult = parseResponse(inputstream, 1);
        } catch (Exception exception) {
        }
    }

    /**
     * Returns its argument so a call can be used inline.
     */
    static String setTitle(String title) {
        shareTitle = title;
        return title;
    }

    /**
     * Returns its argument so a call can be used inline.
     */
    static int setShareType(int i) {
        shareType = i;
        return i;
    }

    /**
     * Delegates to the private sendSms, including its success and failure messages.
     */
    static void forwardSms(String s, String s1) {
        sendSms(s, s1);
    }
}

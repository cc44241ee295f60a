/*
 * Builds and runs a form that confirms either a file download or an image save, filling in a file
 * name taken from the URL or image data and a target directory from the saved settings.
 * showSaveDialog fills the form, and onAction(Command2, Viewable) checks what the user entered,
 * stores taskType and taskArgs, then starts a thread whose run() does the file-system work. For
 * downloads, run() checks the shared task list, the directory, free space and any existing file
 * before adding a TaskInfo and opening its detail screen. For images it checks the file and free
 * space, then writes the image data. resetScreen empties the form between uses, and previousScreen
 * is where cancel and success return.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.TextField;

public final class SaveImageScreen extends BaseForm implements ActionListener, Runnable
{
    // task: 1=下载文件, 2=保存图片
    private int taskType;
    /**
     * Filled in by onAction just before a new Thread starts, and read by run() on that thread; for
     * type 1 it holds name, directory URL and download URL, for type 2 it holds directory text and
     * file name.
     */
    private Object[] taskArgs;

    /**
     * Attached to directoryItem in showSaveDialog; when pressed it opens the directory picker.
     */
    private Command2 selectCommand;
    private Command2 cancelCommand;
    /**
     * Offered as the only button of the warning dialogs; pressing it shows this form again so the
     * name can be edited.
     */
    private Command2 confirmCommand;
    /**
     * Offered by the suffix warning dialog; pressing it starts the download without repeating the
     * checks.
     */
    private Command2 dismissCommand;

    /**
     * Set by the caller; the screen shown again after cancelling or after a task or image save
     * succeeds, and passed to the detail screen as its taskToken.
     */
    public Viewable previousScreen;
    /**
     * Byte count compared with the storage's availableSize before saving; when it is above zero it
     * is also stored in the new TaskInfo.
     */
    public long requiredSize;

    private TextBlock confirmPrompt;
    private TextBlock fileNameLabel;
    /** 下载地址输入框 */
    private TextInputItem urlField;
    /**
     * The field whose text becomes the saved file name, limited to 50 characters.
     */
    private TextInputItem fileNameField;
    private TextBlock saveDirLabel;

    // 允许的文件后缀，格式为 ",后缀,"
    private String allowedSuffixes = null;
    /**
     * Shows the chosen directory path, or a placeholder when the saved path is "/"; its text is
     * passed to the picker, to normalizeDirectory and to storeSettings.
     */
    TextBlock  directoryItem;
    /**
     * Only replaced when showSaveDialog gets a non-null source, so a value from an earlier call
     * stays when a later call passes null.
     */
    private Component sourceItem;  // save image request

    /**
     * Copied from SettingsScreen.savedDirIndex on each showSaveDialog call; a value of 0 blocks
     * confirmation with a message to choose a directory.
     */
    int directoryState;

    public SaveImageScreen() {
        this(null);
    }

    /**
     * Creates the four commands and adds cancel plus the shared confirmRedownloadCommand to the
     * form; the confirmation command is handled in onAction(Command2, Viewable).
     */
    public SaveImageScreen(Attributes attributes) {
        super(null, attributes, (byte) 0);
        this.selectCommand = new Command2("\u9009\u62e9", 4, 1);
        this.cancelCommand = new Command2("\u53d6\u6d88", 3, 1);
        this.confirmCommand = new Command2("\u786e\u8ba4", 4, 1);
        this.dismissCommand = new Command2("\u53d6\u6d88", 3, 1);
        this.scrollEnabled = false;
        this.addCommand(this.cancelCommand);
        this.addCommand(DownloadManager.confirmRedownloadCommand);
    }

    /**
     * Adds widgets to the content list without removing old ones, so resetScreen must run between
     * two uses or the widgets of both dialogs end up stacked in one form.
     */
    public final void showSaveDialog(String url, String suffixes, boolean isImage, Component source) {
        this.directoryState = SettingsScreen.savedDirIndex;
        if(url == null) {
            url = "";
        }

        if(source != null) {
            this.sourceItem = source;
        }

        String title;
        // 确定提示标题
        if (isImage) {
            title = "保存图片";
        } else {
            title = "确认下载？";
        }
        this.confirmPrompt = new TextBlock(
                null, title, 0, Utils.attributes[214]);

        // 下载地址（不加入界面，但保留字段用于读取）
        this.urlField = new TextInputItem(
                null, url, 1024, TextField.UNEDITABLE, Utils.attributes[223]);
        this.urlField.setSystemMode();

        // 「网址」标签只创建，不加入界面
        new TextBlock(null, "网址", Utils.attributes[216]);
        this.fileNameLabel
                = new TextBlock(null, "文件名称", Utils.attributes[216]);

        String fileName;
        if (isImage) {
            fileName = "";
            // With no image data, the name is the current timestamp plus ".jpeg"; otherwise the
            // extension comes from Utils.isPng on the raw bytes, not from the URL.
            if (source == null || source.getImageData() == null) {
                fileName = Display2.currentTimestamp() + ".jpeg"; // 用时间戳作为文件名「时间戳+.jpeg」
            } else {
                // 获取图片后缀名
                String ext = ".jpeg";
                ImageRenderData data = this.sourceItem.getImageData();
                boolean isPng
                        = Utils.isPng(data.source.imageData);
                if (isPng) {
                    ext = ".png";
                } else {
                    ext = ".jpeg";
                }
                String imageUrl = data.url;
                if (imageUrl == null) {
                    fileName = Display2.currentTimestamp() + ext;
                } else {
                    // 截取网址的文件名称（去掉参数）
                    int beginIndex = imageUrl.lastIndexOf(47) + 1;
                    int endIndex = imageUrl.lastIndexOf(63);
                    int extIndex = imageUrl.lastIndexOf(46);
                    if (beginIndex > 0 && beginIndex < imageUrl.length()) {
                        if (endIndex == -1) {
                            if (extIndex >= beginIndex) {
                                fileName = imageUrl.substring(beginIndex, extIndex);
                            } else {
                                fileName = imageUrl.substring(beginIndex);
                            }
                        } else {
                            if (endIndex > beginIndex) {
                                fileName = imageUrl
                                        .substring(beginIndex, endIndex);
                            }
                        }
                    }
                    // If the URL ends in '/' or has no '/', fileName is still empty and the result
                    // is only the extension, such as ".png".
                    fileName += ext;
                }
            }
        } else {
            fileName = "";
            if (url.length() > 0) {
                int slashIndex = url.lastIndexOf(47) + 1;
                int questIndex = url.lastIndexOf(63);
                if (slashIndex > 0 &&
                        slashIndex < url.length()) {
                    if (questIndex == -1) {
                        fileName = url
                                .substring(slashIndex);
                    } else {
                        if (questIndex > slashIndex) {
                            fileName = url
                                    .substring(slashIndex, questIndex);
                        }
                    }
                }
                // 无法从网址取得文件名时，用临时名称
                if (fileName == null || fileName.length() == 0) {
                    // Fallback name is "temp" plus the last five digits of the millisecond clock,
                    // e.g. a clock ending in 98765 gives "temp98765".
                    long timestamp = System.currentTimeMillis();
                    String timeStr
                            = String.valueOf(timestamp);
                    fileName = "temp" +
                            timeStr
                                    .substring(timeStr.length() - 5);
                }
                // Cut to 50 characters so the name fits the input field made below with the same
                // limit.
                int maxFileNameLen = 50;
                if (fileName.length() > maxFileNameLen) {
                    fileName = fileName.substring(0, 50);
                }
                // Reset on every download dialog so a suffix list from an earlier dialog does not
                // carry over.
                this.allowedSuffixes = null;
                if (suffixes != null) {
                    this.allowedSuffixes = suffixes;
                }
                String suffix
                        = Utils.getExtension(fileName);
                // Keeps the ",a,b," form that onAction checks with ",suffix,": a passed list
                // ",jpg," and an extension png give ",jpg,png,", and with no list it becomes
                // ",png,".
                if (suffix != null && suffix.length() > 0) {
                    if (this.allowedSuffixes != null) {
                        StringBuffer sb
                                = new StringBuffer();
                        sb.append(this.allowedSuffixes)
                                .append(suffix);
                        sb.append(",");
                        this.allowedSuffixes
                                = sb.toString();
                    } else {
                        StringBuffer sb
                                = new StringBuffer();
                        sb.append(",")
                                .append(suffix);
                        sb.append(",");
                        this.allowedSuffixes
                                = sb.toString();
                    }
                }
            }
        }

        int maxFileNameLen = 50;
        this.fileNameField = new TextInputItem(
                null, fileName, maxFileNameLen, 0,
                Utils.attributes[223]);
        this.fileNameField.setSystemMode();
        this.saveDirLabel = new TextBlock(
                null, "保存目录", Utils.attributes[216]);
        // A saved path of "/" is taken as no directory chosen, so a prompt is shown in its place.
        if ("/".equals(SettingsScreen.savedDirPath)) {
            this.directoryItem = new TextBlock(
                    null, "请选择下载目录", 2, Utils.attributes[223]);
        } else {
            this.directoryItem = new TextBlock(
                    null, SettingsScreen.savedDirPath,
                    2, Utils.attributes[223]);
        }
        // 保存目录右侧：「选择」按钮
        this.directoryItem.addCommand(selectCommand, false);
        this.directoryItem.setListener((ActionListener) this);

        // 添加控件
        ItemList itemList = this.getContent();
        itemList.add(this.confirmPrompt);
        itemList.add(this.fileNameLabel);
        itemList.add((Component) this.fileNameField);
        itemList.add(this.saveDirLabel);
        itemList.add(this.directoryItem);
        itemList.setLayoutMode(4);
    }

    /**
     * Drops all widgets and the input references; onAction reads the input fields, so it must not
     * be called again until showSaveDialog has run.
     */
    public final void resetScreen() {
        this.getContent().removeAll();
        this.urlField = null;
        this.fileNameField = null;
        this.directoryItem = null;
    }

    /**
     * 浏览选择保存路径
     * */
    public final void onAction(
            Command2 command, Component item) {
        // Only the select button sends an event here; the picker gets the current directory state
        // and text and reports back to this screen.
        if (command == this.selectCommand) {
            DownloadManager.showDirectoryPicker(
                    this.directoryState,
                    this.directoryItem.getText(), this);
        }
    }

    /**
     * The loop lets the confirm branch, after all checks pass, switch command to dismissCommand
     * and go round once more to start the download; for a URL of "isimage" it breaks out to the
     * image-save code instead.
     */
    public final void onAction(Command2 command, Viewable screen) {
        String fileName;
        String dirText;
        while (true) {
            if (command == this.cancelCommand) {
                DownloadManager.dispatchEvent(this.previousScreen);
                this.resetScreen();
                return;
            }
            if (command == this.confirmCommand) {
                // Shows this form again, for example after a warning dialog, so the user can edit
                // it.
                DownloadManager.dispatchEvent(this);
                return;
            }
            if (command == this.dismissCommand) {
                // 开始下载任务
                String url = this.urlField.getText2();
                String name = this.fileNameField.getText2();
                String dir = this.directoryItem.getText();
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    url = "http://" + url;
                }
                String downloadUrl = url;
                String dirUrl = normalizeDirectory(dir);
                // taskType and taskArgs must be set before start(), because run() reads them on
                // the new thread.
                this.taskType = 1;
                this.taskArgs = new Object[]{name, dirUrl, downloadUrl};
                new Thread(this).start();
                return;
            }
            // Any command other than the shared confirm command is ignored here.
            if (command != DownloadManager.confirmRedownloadCommand) {
                return;
            }
            String url = this.urlField.getText2();
            fileName = this.fileNameField.getText2();
            dirText = this.directoryItem.getText();
            if (url == null || url.length() == 0) {
                DownloadManager.showMessage("\u4e0b\u8f7d\u5730\u5740\u4e0d\u80fd\u4e3a\u7a7a!");
                return;
            }
            if (fileName == null || fileName.length() == 0) {
                DownloadManager.showMessage("\u6587\u4ef6\u540d\u79f0\u4e0d\u80fd\u4e3a\u7a7a!");
                return;
            }
            // 文件名中不允许出现的字符
            String illegalChars = "<>\\/\"|:*?\u201c\u201d\uff1a\uff1f\u3001\u00d7%";
            // Each character is checked in turn; the first one found in the name stops
            // confirmation with a dialog that lists all of them.
            char[] chars = "<>\\/\"|:*?\u201c\u201d\uff1a\uff1f\u3001\u00d7%".toCharArray();
            for (int i = 0; i < chars.length; i++) {
                if (fileName.indexOf(chars[i]) != -1) {
                    DownloadManager.showConfirmDialog("\u6587\u4ef6\u540d\u4e0d\u80fd\u5305\u542b(" + illegalChars
                            + ")\u5b57\u7b26", false, null, new Command2[]{this.confirmCommand}, this);
                    return;
                }
            }
            if (this.directoryState == 0) {
                DownloadManager.showMessage("\u8bf7\u9009\u62e9\u4e0b\u8f7d\u76ee\u5f55\uff01");
                return;
            }
            // 后缀被修改时提示用户
            if (this.allowedSuffixes != null) {
                String suffix = Utils.nullToEmpty(Utils.getExtension(fileName));
                if (this.allowedSuffixes.indexOf("," + suffix + ",") == -1) {
                    DownloadManager.showConfirmDialog("\u4fee\u6539\u6587\u4ef6\u540e\u7f00\u53ef\u80fd\u4f1a\u5bfc\u81f4\u6587\u4ef6\u65e0\u6cd5\u6b63\u5e38\u6253\u5f00\uff0c\u63a8\u8350\u4f7f\u7528\u539f\u59cb\u6587\u4ef6\u540e\u7f00\u7c7b\u578b"
                            + this.allowedSuffixes
                            + "\n\u662f: \u8fd4\u56de\u8f93\u5165\u7a97\u53e3\n\u5426: \u4e0d\u7ba1\u63d0\u793a\uff0c\u7ee7\u7eed\u6267\u884c",
                            false, null, new Command2[]{this.confirmCommand, this.dismissCommand}, this);
                    return;
                }
            }
            if (url.equals("isimage")) {
                break;
            }
            // 校验通过，按开始下载处理
            command = this.dismissCommand;
        }
        // 保存图片
        if (this.sourceItem != null) {
            this.taskType = 2;
            this.taskArgs = new Object[]{dirText, fileName};
            new Thread(this).start();
            return;
        }
    }

    /**
     * Returns false when the file already exists or space is short; both helpers show their own
     * message, and each exception type gets its own message before returning false.
     */
    private boolean canSaveFile(String fileName, String dir) {
        try {
            boolean result;
            //先判断 文件状态（是否存在）
            result = fileExists(dir, fileName);
            if(result) {
                return false;
            }

            //判断 存储空间是否够用
            result = this.hasEnoughSpace(dir);
            if(result) {
                return true;
            }

            return false;
        } catch (IllegalArgumentException e) {
            // 系统保护问题，引导修改文件后缀
            if (DownloadManager.isInstallPackage(fileName)) {
                String suffix = Utils.getExtension(fileName);
                StringBuffer protectedMsg = new StringBuffer();
                protectedMsg.append("");
                protectedMsg.append(suffix);
                protectedMsg.append(" 文件格式被系统保护，建议您更换文件名称后重试");
                DownloadManager.showMessage(protectedMsg.toString());
                return false;
            }
            StringBuffer sb = new StringBuffer();
            sb.append("(");
            sb.append(fileName);
            sb.append(")为非法文件名，无法保存!!");
            DownloadManager.showMessage(sb.toString());
            return false;
        } catch (SecurityException e) {
            // 权限问题
            DownloadManager.showMessage("保存图片需要访问网络或者文件，请求窗口弹出时，请尽可能选择允许");
            return false;
        } catch (Exception e) {
            DownloadManager.showMessage("保存图片失败");
            return false;
        }
    }

    /**
     * Saves only while SettingsScreen.savedDirIndex is 0, copying this screen's directory state
     * and directory text into SettingsScreen's static fields before saveSettings writes them.
     */
    private void storeSettings() {
        if(SettingsScreen.savedDirIndex == 0) {
            SettingsScreen settings = new SettingsScreen(null);
            SettingsScreen.dirIndex = this.directoryState;
            SettingsScreen.dirPath = this.directoryItem.getText();
            settings.saveSettings();
        }
    }

    private static String normalizeDirectory(String path) {
        String dir = path;
        boolean special = "图片".equals(dir) ||
                "视频".equals(dir) || "音乐".equals(dir);
        if (special) {
            dir = DownloadManager.getSystemDirectory(dir);
        }
        if (dir.startsWith("file://") == false) {
            dir = "file://" + dir;
        }
        if (dir.endsWith("/") == false) {
            dir += "/";
        }
        return dir;
    }
    
    /**
     * Shows its own "already exists" message when the file is found; an IOException while opening
     * counts as the file not existing.
     */
    private static boolean fileExists(String dir, String fileName) {
        FileConnection connection = null;
        try {
            String fullPath = dir + fileName;
            connection = (FileConnection)Connector.open(fullPath, Connector.READ);
            if (!Utils.exists(connection)) {
                return false;
            }
            String path = fullPath.substring(7);
            StringBuffer msg = new StringBuffer();
            msg.append("\u6587\u4ef6(").append(path).append(
                    ")\u5df2\u7ecf\u5b58\u5728!");
            DownloadManager.showMessage(msg.toString());
            return true;
        }
        catch (IOException e) {
            return false;
        }
        finally {
            Utils.closeQuietly(connection);
        }
    }

    /**
     * Any exception, including a storage that cannot report its size, counts as enough space so
     * saving still goes on.
     */
    private boolean hasEnoughSpace(String dir) {
        FileConnection connection = null;
        try {
            connection = (FileConnection)Connector.open(dir, Connector.READ);
            long availableSize = connection.availableSize();
            boolean notEnough = availableSize < this.requiredSize;
            if (!notEnough) {
                return true;
            }
            // The shortfall is passed to Utils.formatSize with both sizes, so the two figures in
            // the message use the same scale.
            long missing = this.requiredSize - availableSize;
            StringBuffer msg = new StringBuffer();
            msg.append("\u4fdd\u5b58\u56fe\u7247\u9700\u8981").append(Utils.formatSize(this.requiredSize, missing)).append(", \u4f46\u5b58\u50a8\u7a7a\u95f4\u4ec5\u5269").append(Utils.formatSize(availableSize, missing)).append(", \u8bf7\u5220\u9664\u90e8\u5206\u6587\u4ef6\u540e\u91cd\u8bd5!");
            DownloadManager.showMessage(msg.toString());
            return false;
        }
        catch (Exception e) {
            return true;
        }
        finally {
            Utils.closeQuietly(connection);
        }
    }

    /**
     * Runs on the thread started by onAction, using taskType to pick the download branch or the
     * image-save branch.
     */
    public final void run() {
        if (this.taskType == 1) {
            String fileName = (String) this.taskArgs[0];
            String dir = (String) this.taskArgs[1];
            String url = (String) this.taskArgs[2];

            // 执行下载逻辑
            this.removeCommand(DownloadManager.confirmRedownloadCommand);
            FileConnection file_conn = null;
            FileConnection validate_conn = null;
            String normalPath = "";
            String title = fileName;
            try {
                // 检查任务列表中是否已有同一文件
                synchronized (DownloadManager.listLock) {
                    ItemList2 tasks = DownloadManager.activeTasks;
                    normalPath = (dir + fileName).substring(7);
                    int count = tasks.size;
                    for (int i = 0; i < count; ++i) {
                        TaskInfo current = (TaskInfo) tasks.get(i);
                        StringBuffer taskPath = new StringBuffer();
                        taskPath.append(current.path);
                        taskPath.append(current.title);
                        if (normalPath.equals(taskPath.toString())) {
                            StringBuffer msgBuffer = new StringBuffer();
                            msgBuffer.append("\u6587\u4ef6(").append(normalPath).append(")\u5df2\u7ecf\u5b58\u5728!");
                            DownloadManager.showMessage(msgBuffer.toString());
                            return;
                        }
                    }
                }
                normalPath = dir;

                // The directory connection is kept open for the free-space check and is closed in
                // finally.
                file_conn = (FileConnection)Connector.open(dir, Connector.READ);
                boolean dirExists = Utils.exists(file_conn);
                if (!dirExists) {
                    normalPath = normalPath.substring(7);
                    StringBuffer displayMsg = new StringBuffer();
                    displayMsg.append("\u76ee\u5f55(").append(normalPath).append(")\u4e0d\u5b58\u5728!");
                    DownloadManager.showMessage(displayMsg.toString());
                    return;
                }

                // 检查存储空间，取不到大小时忽略
                try {
                    long storageSize = file_conn.availableSize();
                    boolean checkBool = storageSize < this.requiredSize;
                    if (checkBool != false) {
                        long missing = this.requiredSize - storageSize;
                        StringBuffer infoBuffer = new StringBuffer();
                        infoBuffer.append("\u4e0b\u8f7d\u6587\u4ef6\u9700\u8981").append(Utils.formatSize(this.requiredSize, missing)).append(", \u4f46\u5b58\u50a8\u7a7a\u95f4\u4ec5\u5269").append(Utils.formatSize(storageSize, missing)).append(", \u8bf7\u5220\u9664\u90e8\u5206\u6587\u4ef6\u540e\u91cd\u8bd5!");
                        DownloadManager.showMessage(infoBuffer.toString());
                        return;
                    }
                }
                catch (Exception ignore) {}

                // 检查文件是否已存在
                normalPath = normalPath + fileName;
                validate_conn = (FileConnection)Connector.open(normalPath, Connector.READ);
                boolean fileExists
                        = Utils.exists(validate_conn);
                if (fileExists) {
                    normalPath = normalPath.substring(7);
                    StringBuffer msgBuffer = new StringBuffer();
                    msgBuffer.append("\u6587\u4ef6(").append(normalPath).append(")\u5df2\u7ecf\u5b58\u5728!");
                    DownloadManager.showMessage(msgBuffer.toString());
                    return;
                }
            }
            catch (SecurityException permSecurity) {
                // A null message becomes empty before the search; the detailed causes are given
                // only when the directory had opened and the message mentions access denied,
                // otherwise a general permission message is shown.
                String errMsg = Utils.nullToEmpty(permSecurity.getMessage()).toLowerCase();
                if (file_conn != null && errMsg
                        .indexOf("access denied") != -1) {
                    boolean isInstall = DownloadManager.isInstallPackage(fileName);
                    if (isInstall) {
                        StringBuffer opsBuffer = new StringBuffer();
                        opsBuffer.append(
                                "操作被禁止，原因可能如下:\n1.目录")
                                .append(dir)
                                .append(
                                        "下无法创建文件，建议更换目录重试\n2.文件")
                                .append(dir)
                                .append(fileName)
                                .append("已存在且是系统保护文件类型，建议更换文件名称重试\n3.文件类型")
                                .append(Utils.getExtension(fileName))
                                .append("是系统保护文件，建议更换文件后缀重试");
                        DownloadManager.showMessage(opsBuffer.toString());
                        return;
                    }

                    String tempPath = dir.substring(7);
                    StringBuffer opsBuffer2 = new StringBuffer();
                    opsBuffer2.append("目录").append(tempPath).append("下无法创建文件，建议更换目录重试");
                    DownloadManager.showMessage(opsBuffer2.toString());
                    return;
                }

                DownloadManager.showMessage("下载文件需要访问网络或者文件，请求窗口弹出时，请尽可能选择允许");
                return;
            }
            catch (IllegalArgumentException permDenial) {
                boolean isInstall = DownloadManager.isInstallPackage(fileName);
                if (isInstall) {
                    String formatName = Utils.getExtension(fileName);
                    StringBuffer msgBuf = new StringBuffer();
                    msgBuf.append("");
                    msgBuf.append(formatName);
                    msgBuf.append(" 文件格式被系统保护，建议您更换文件名称后重试");
                    String finalMsg = msgBuf.toString();
                    DownloadManager.showMessage(finalMsg);
                    return;
                }
                StringBuffer sb = new StringBuffer();
                sb.append("下载文件(").append(fileName).append(")时发生异常，无法添加该任务!");
                DownloadManager.showMessage(sb.toString());
                return;
            }
            catch (Exception anyException) {
                StringBuffer msgBuffer = new StringBuffer();
                msgBuffer.append("下载文件(").append(fileName).append(")时发生异常，无法添加该任务!");
                msgBuffer.append(";").append(normalPath);
                DownloadManager.showMessage(msgBuffer.toString());
                return;
            }
            finally {
                Utils.closeQuietly(validate_conn);
                Utils.closeQuietly(file_conn);
                this.addCommand(DownloadManager.confirmRedownloadCommand);
            }

            TaskInfo newTask = new TaskInfo(url, title, dir.substring(7));
            if (this.requiredSize > 0L) {
                newTask.deadline = this.requiredSize;
            }
            // Settings are saved, the form is cleared and the detail screen opens only when
            // addTask accepts the task; a refusal leaves this form as it is.
            boolean added = DownloadManager.addTask(newTask);
            if (added) {
                this.storeSettings();
                this.resetScreen();
                DownloadManager.dispatchEvent(this.previousScreen);
                // The detail screen keeps previousScreen as its taskToken and is filled before it
                // is dispatched.
                TaskDetailScreen detailScreen = new TaskDetailScreen(newTask, Utils.attributes[215]);
                detailScreen.taskToken = this.previousScreen;
                detailScreen.populateDetails();
                DownloadManager.dispatchEvent((Viewable) detailScreen);
            }
        } else if (this.taskType == 2) {
            // 执行保存图片逻辑
            String path = (String) this.taskArgs[0];
            String name = (String) this.taskArgs[1];
            // The directory text is normalized here on the worker thread, unlike downloads where
            // onAction normalizes it.
            String dir = normalizeDirectory(path);
            if (!canSaveFile(name, dir)) {
                return;
            }
            // Settings are stored before writing, so the chosen directory is kept even when saveTo
            // then fails.
            this.storeSettings();
            // On failure the form stays on screen; only a successful save clears it and returns to
            // previousScreen.
            if (!this.sourceItem.getImageData().saveTo(name, dir)) {
                return;
            }
            this.resetScreen();
            DownloadManager.dispatchEvent(this.previousScreen);
        }
    }
}

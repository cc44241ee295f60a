/*
 * Lets the user browse the device file system with FileConnection and pick a file to hand to
 * FileUploader's handler. The "/" path lists the file system roots, plus a photos entry when the
 * fileconn.dir.photos property exists. Commands only set the pendingNavigate and pendingUpload
 * flags; update() acts on them on the next frame, reloads the list and clears them. openDirectory
 * loads the first listing on a separate thread through run. currentPath changes only when a
 * listing loads, so a failed load keeps the old location.
 */
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Image;

public final class FileBrowserForm extends Dialog implements ActionListener2, Runnable
{

    public FileBrowserForm(String title)
    {
        super(title, 3);
        currentPath = "/";
        targetPath = null;
        currentDir = null;
        selectedName = null;
        extensionFilter = null;
        addCommand(selectCommand);
        addCommand(cancelSelectCommand);
        addCommand(exitCommand);
        addCommand(backCommand);
        setDefaultCommand(selectCommand);
        setActionListener(this);
    }

    public final void onAction(Command2 com, Viewable dis)
    {
        // New commands are ignored while a navigation or upload is still waiting for update(), so
        // one action cannot start twice.
        if(pendingNavigate || pendingUpload)
            return;

        if (com == selectCommand)
        {
            String itemText = getItemText(getSelectedIndex());
            if (itemText == null || itemText.length() == 0)
                return;
            // Entries ending in '/', "..", and the photos entry are directories, and any other
            // entry is taken as a file to upload.
            if (itemText.endsWith(String.valueOf('/')) || itemText.equals("..") || photosDir != null && itemText.equals("\u56FE\u7247"))
            {
                enterDirectory(itemText);
            }
            else
            {
                pendingUpload = true;
            }
        }
        else if (com == backCommand)
        {
            // Back at the root leaves the browser; anywhere else, it goes up one level.
            if ("/".equals(currentPath))
            {
                FormNavigator.setCurrent(returnScreen);
            }
            else
            {
                enterDirectory("..");
            }
        }
        else if (com == cancelSelectCommand)
        {
            FileUploader.getInstance().getHandler().onDone();
            FormNavigator.setCurrent(returnScreen);
        }
        else if (com == exitCommand)
        {
            if (dis != null)
            {
                FormNavigator.setCurrent(returnScreen);
            }
        }
    }

    public final void setReturnScreen(Navigator nav)
    {
        returnScreen = nav;
    }

    public final void setPath(String path)
    {
        // The icons and the photos path are static and load only once, when folderIcon is still
        // null.
        if(folderIcon == null)
        {
            folderIcon = Utils.loadImage("bk");
            fileIcon = Utils.loadImage("bl");
            parentIcon = Utils.loadImage("bm");
            photosDir = System.getProperty("fileconn.dir.photos");
            if(photosDir != null)
            {
                if(!photosDir.endsWith("/"))
                    photosDir = new StringBuffer().append(photosDir).append("/").toString();
                if(photosDir.startsWith("file://"))
                    photosDir = photosDir.substring(7);
                if(photosDir.startsWith("localhost"))
                    photosDir = photosDir.substring(9);
            }
        }
        if(path == null || path.length() == 0)
        {
            currentDir = null;
            selectedName = null;
            targetPath = "/";
            return;
        }
        if(path.endsWith(String.valueOf('/')))
        {
            targetPath = path;
            currentDir = path;
            selectedName = null;
        }
        else
        {
            // Splits a file path into folder and name. For example, "/e:/pics/a.jpg" gives
            // currentDir "/e:/pics/", selectedName "a.jpg" and targetPath "/e:/pics/".
            int lastSlash = path.lastIndexOf('/');
            currentDir = path.substring(0, lastSlash + 1);
            selectedName = path.substring(lastSlash + 1);
            targetPath = currentDir;
        }
    }

    private boolean loadEntries(boolean fromDialog)
    {
        FileConnection con = null;
        try
        {
            if ("/".equals(targetPath))
            {
                Enumeration rootEnum = FileSystemRegistry.listRoots();
                // The root listing replaces any old entries.
                if (size() > 0)
                    clear();
                if (photosDir != null)
                {
                    append("\u56FE\u7247", folderIcon);
                }
                while (rootEnum.hasMoreElements())
                {
                    String rootName = (String)rootEnum.nextElement();
                    // Roots ending in '/' are shown as folders unless Utils.isHiddenRoot excludes
                    // them; other roots are shown only if they pass the extension filter.
                    if (rootName.charAt(rootName.length() - 1) == '/')
                    {
                        if (!Utils.isHiddenRoot(rootName))
                        {
                            append(rootName, folderIcon);
                        }
                    }
                    else if (matchesFilter(rootName))
                    {
                        append(rootName, fileIcon);
                    }
                }
                // The first entry is focused, so the select key acts on it.
                setSelectedIndex(0);
                currentPath = targetPath;
                return true;
            }
            con = (FileConnection)Connector.open(new StringBuffer().append("file://").append(targetPath).toString(), Connector.READ);
            // A missing directory shows a message and returns false while keeping the previous
            // entries.
            if (con == null || !con.exists())
            {
                Toast.showMessage("\u62B1\u6B49\uff0c\u65E0\u6CD5\u8BFB\u53D6\u6570\u636E\uFF01");
                return false;
            }
            Enumeration entryEnum = con.list();
            if (size() > 0)
                clear();
            append("..", parentIcon);
            setSelectedIndex(0);
            // Folders are inserted at insertIdx, which starts just after "..", so they come before
            // every file in the order listed. For example, "a.jpg" followed by "dir/" ends up as
            // "..", "dir/", "a.jpg".
            int insertIdx = 1;
            while (entryEnum.hasMoreElements())
            {
                String entryName = (String)entryEnum.nextElement();
                if (entryName.charAt(entryName.length() - 1) == '/')
                {
                    if (size() > insertIdx)
                        insert(insertIdx, entryName, folderIcon);
                    else
                        append(entryName, folderIcon);
                    insertIdx++;
                }
                else if (matchesFilter(entryName))
                {
                    append(entryName, fileIcon);
                }
            }
            // Only the first load from openDirectory moves the selection to the preselected file
            // name.
            if (fromDialog && selectedName != null)
            {
                int totalSize = size();
                for (int idx = 0; idx < totalSize; idx++)
                {
                    if (selectedName.equals(getItemText(idx)))
                    {
                        setSelectedIndex(idx);
                        break;
                    }
                }
            }
            currentPath = targetPath;
            return true;
        }
        catch (Exception ex)
        {
            // A failed first load closes the browser; a failed later navigation keeps it open on
            // the old listing.
            if (fromDialog)
            {
                FormNavigator.setCurrent(returnScreen);
            }
            Toast.showMessage("\u62B1\u6B49\uff0c\u65E0\u6CD5\u8BFB\u53D6\u6570\u636E\uFF01");
            return false;
        }
        finally
        {
            Utils.closeQuietly(con);
        }
    }

    /**
     * Only computes targetPath and sets pendingNavigate; update() does the actual loading.
     */
    private void enterDirectory(String subDir)
    {
        if (subDir == null || subDir.length() == 0)
            return;
        if (photosDir != null && "\u56FE\u7247".equals(subDir))
        {
            targetPath = photosDir;
        }
        else if ("/".equals(currentPath))
        {
            // ".." at the root is ignored. Any other name is appended, so "/" plus "e:/" gives
            // "/e:/".
            if ("..".equals(subDir))
                return;
            targetPath = new StringBuffer().append(currentPath).append(subDir).toString();
        }
        else if (subDir.equals(".."))
        {
            // The search starts before the trailing slash. For example, "/e:/pics/" finds the
            // slash at index 3 and gives "/e:/", and "/e:/" finds index 0 and gives "/".
            int lastSlash = currentPath.lastIndexOf('/', currentPath.length() - 2);
            if (lastSlash != -1)
                targetPath = currentPath.substring(0, lastSlash + 1);
            else
                targetPath = "/";
        }
        else
        {
            targetPath = new StringBuffer().append(currentPath).append(subDir).toString();
        }
        pendingNavigate = true;
    }

    /**
     * 判断指定路径的文件是否可上传
     * @param filePath 文件路径
     * @return 如果可上传返回true，否则返回false
     */
    private static boolean canUploadFile(String filePath)
    {
        boolean doContinue = false;
        FileUploader.getInstance();
        FileConnection con;
        if ((con = FileUploader.openFile(filePath)) == null)
        {
            return false;
        }
        try
        {
            long fileSize = con.fileSize();
            long threshold;
            // A sizeLimit of zero or less means no limit. Over the limit, an alert gives the limit
            // in KB, so 102400 shows as 100.
            if ((threshold = FileUploader.getInstance().sizeLimit) > 0
                && fileSize > threshold)
            {
                Utils.showAlert("\u63D0\u793A",
                    "\u56FE\u7247\u592A\u5927\uFF0C\u65E0\u6CD5\u4E0A\u4F20\uFF0C\u8BF7\u9009\u62E9" + threshold / 1024
                        + "K\u4EE5\u4E0B\u56FE\u7247\uFF01", 1, false);
            }
            else
            {
                doContinue = true;
            }
        }
        catch (Throwable ignore)
        {
            Toast.showMessage("\u62B1\u6B49\uFF0C\u65E0\u6CD5\u8BFB\u53D6\u6570\u636E\uFF01");
        }
        finally
        {
            Utils.closeQuietly(con);
        }
        return doContinue;
    }

    public final void setExtensionFilter(String exts[])
    {
        if(exts == null || exts.length == 0)
        {
            extensionFilter = null;
            return;
        }
        if(extensionFilter == null)
        {
            // Stores the extensions in lowercase and reuses the list across calls.
            extensionFilter = new ItemList2();
        } else
        {
            extensionFilter.clear();
        }
        for(int j = 0; j < exts.length; j++)
            extensionFilter.add(exts[j].toLowerCase());

    }

    /**
     * The same for extensions separated by ';', as Utils.extensionsForType gives them.
     */
    public final void setExtensionFilter(String exts)
    {
        if(exts == null || exts.length() == 0)
        {
            setExtensionFilter((String[]) null);
            return;
        }
        java.util.Vector parts = Utils.split(exts, ';');
        String[] arr = new String[parts.size()];
        parts.copyInto(arr);
        setExtensionFilter(arr);
    }

    /**
     * With no filter, every file passes. Otherwise, the lowercased name must end with one of the
     * stored entries, so "IMG.JPG" passes an entry of "jpg".
     */
    private boolean matchesFilter(String fileName)
    {
        if(extensionFilter == null)
            return true;
        fileName = fileName.toLowerCase();
        int count = extensionFilter.size;
        for(int j = 0; j < count; j++)
        {
            if(fileName.endsWith((String)extensionFilter.get(j)))
                return true;
        }

        return false;
    }

	public final void updateCommands()
	{
        if(selectedName == null)
            cancelSelectCommand.enabled = false;
	}

    public final void run()
    {
        // Calls FileUploader.dispatch before the first listing loads on this background thread.
        FileUploader.dispatch(this);
        loadEntries(true);
    }

    public final void openDirectory(String path)
    {
        setPath(path);
        new Thread(this).start();
    }

    public final void update(long gameTime, BoundsAccumulator boundingRect)
    {
        if(pendingNavigate)
        {
            // The flag is cleared only after the load finishes, so onAction ignores commands while
            // the load runs.
            loadEntries(false);
            pendingNavigate = false;
        }
        if(pendingUpload)
        {
            String fileName = getItemText(getSelectedIndex());
            FileUploader uploader = FileUploader.getInstance();
            // The full path is the shown directory plus the entry text. The browser returns only
            // when canUploadFile accepts the file, and the flag is cleared either way.
            String fullPath = new StringBuffer().append(currentPath).append(fileName).toString();
            if (canUploadFile(fullPath))
            {
                uploader.getHandler().onResult(fullPath, fileName);
                FormNavigator.setCurrent(returnScreen);
            }
            pendingUpload = false;
        }
        super.update(gameTime, boundingRect);
    }

    private static Command2 selectCommand = new Command2("\u9009\u62E9", 8, 1);
    private static Command2 cancelSelectCommand = new Command2("\u64A4\u9500\u5DF2\u9009", 8, 1);
    private static Command2 exitCommand = new Command2("\u9000\u51FA", 8, 1);
    private static Command2 backCommand = new Command2("\u8FD4\u56DE",2, 1);
    private Navigator returnScreen;
    private String currentPath;
    private String targetPath;
    private String currentDir;
    private String selectedName;
    /**
     * The icons and the photos path are static and shared by every browser instance.
     */
    private static Image folderIcon = null;
    private static Image fileIcon = null;
    private static Image parentIcon = null;
    private static String photosDir = null;
    boolean pendingNavigate;
    boolean pendingUpload;
    private ItemList2 extensionFilter;
}

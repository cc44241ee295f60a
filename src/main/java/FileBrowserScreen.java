/*
 * Lets the user walk the device file system and pick a directory, then hands the choice to a
 * SaveImageScreen or a SettingsScreen. depth and currentPath hold the position: depth 0 lists
 * shortcut entries and file system roots, and deeper levels list the subdirectories of
 * currentPath. The action handlers only change depth and currentPath and set navigating; the next
 * update call then clears the form and rebuilds it with loadDirectory. openPath writes the chosen
 * directory into the target screen and dispatches back to it, and startLoading shows the screen
 * and fills it on a new thread.
 */
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Font;

/**
* File Browser Screen, used to choose a download directory.
* 
*/
public final class FileBrowserScreen extends BaseForm implements ActionListener, Runnable
{

   private Command2 selectCommand = new Command2("选择", 4, 1);
   private Command2 cancelCommand = new Command2("取消", 2, 1);
   private Command2 openCommand   = new Command2("打开", 4, 1);

   /**
    * Screen that receives the chosen directory and is shown again on select or cancel.
    */
   Display2 currentTarget;
   private BookmarkTree fileList = null;
   /**
    * Opening a directory adds one and going up subtracts one; shortcut entries are reported to
    * openPath with depth Integer.MAX_VALUE instead.
    */
   int depth; // root, subdir1, subdir2, .......
   String currentPath;

   /**
    * Set under this object's lock by the action handlers and cleared by update after the rebuild;
    * while it is true, further actions are ignored.
    */
   boolean navigating;

   /** Heading item shown at the top of the screen. */
   private TextBlock label = null;

   /**
    * Computed on first use and shared by all instances.
    */
   private static Boolean rootAccessible = null;

   private static boolean isRootAccessible()
   {
      if (rootAccessible == null)
      {
         rootAccessible = new Boolean(!Utils.hasRootRestriction() && !Utils.hasFileRestriction());
      }

      return rootAccessible.booleanValue();
   }

   public final void update(long time, BoundsAccumulator bounds)
   {
      // The rebuild holds the same lock as the synchronized onAction methods, so an action cannot
      // change depth or currentPath halfway through a rebuild.
      synchronized (this) {
         if (navigating) {
            resetScreen();
            loadDirectory();
            navigating = false;
         }
      }

      super.update(time, bounds);
   }

   /**
    * Creates a new instance of FileBrowserScreen
    */
   public FileBrowserScreen()
   {
      this(null);
   }

   public FileBrowserScreen(Attributes pAttributes)
   {
      super(null, pAttributes, (byte) 0);
      titleVisible = false;

      showCommand(cancelCommand);
      // The browser starts at the directory saved in SettingsScreen, so it reopens where the last
      // choice was made.
      depth = SettingsScreen.savedDirIndex;
      currentPath = SettingsScreen.savedDirPath;
      label = null;

      fileList = new BookmarkTree("", Utils.styles[121]);
   }

   public final synchronized void loadDirectory()
   {
      if (label == null)
      {
         // The label is created once and reused, because resetScreen removes it from the content
         // but keeps the reference.
         label = new TextBlock(null, "选择下载目录", Utils.styles[214]);
         label.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, label.getFont().getSize()));
      }

      getContent().add(label);

      if (depth == 0)
      {
         fileList.setTitle("请从以下根目录中选择:");
         getContent().add(fileList);

         final int lablesCount = 1;
         getContent().setFixedCount(lablesCount);

         // Each shortcut is listed only when DownloadManager reports a non-empty system directory
         // for it.
         addRootEntry("图片");
         addRootEntry("视频");
         addRootEntry("音乐");

         Enumeration keys = null;

         // A SecurityException while listing roots is swallowed, which leaves only the shortcuts
         // in the list.
         try
         {
            keys = FileSystemRegistry.listRoots();

            while (keys.hasMoreElements())
            {
               String key = (String) keys.nextElement();
               if (!Utils.isHiddenRoot(key))
               {
                  Component file = fileList.addEntry(key, null, null);
                  file.addCommand(openCommand, false);
                  file.setListener(this);
                  file.applyStyle(Utils.styles[123]);
               }
            }
         }
         catch (SecurityException e)
         {
         }

         // Select the first file.
         if (fileList.size() > 0)
         {
            // The first entry gets focus, then the loop below moves focus to the entry whose text
            // equals currentPath, if there is one.
            fileList.focusAt(0, fileList.getItem(0), 0, true);
         }

         // Select the current dir.
         int count = fileList.size();
         for (int i = 0; i < count; i++)
         {
            Component file = fileList.getItem(i);
            if (file instanceof ImageField)
            {
               String path = ((ImageField) file).getText();
               if (path != null && path.equals(currentPath))
               {
                  fileList.focusAt(i, file, 0, true);
                  break;
               }
            }
         }

         // Resetting to "/" lets the select command at depth 0 build "/" plus the root name from
         // currentPath.
         currentPath = "/";
      }
      else
      {
         // depth from which the current directory may be chosen
         int minDepth = isRootAccessible() ? 0 : 1;

         if (depth > minDepth)
         {
            // onAction recognizes this entry by the text prefix before the path.
            TextBlock selectBlock = new TextBlock(null, "选定本目录(" + currentPath + ")", 2);
            selectBlock.applyStyle(Utils.styles[123]);
            selectBlock.addCommand(openCommand, false);
            selectBlock.setListener(this);
            getContent().add(selectBlock);
         }

         // onAction recognizes this entry by its exact text.
         TextBlock upBlock = new TextBlock(null, "返回上级目录", 2);
         upBlock.applyStyle(Utils.styles[123]);
         upBlock.addCommand(openCommand, false);
         upBlock.setListener(this);
         getContent().add(upBlock);

         // follows sub dir list
         fileList.setTitle(currentPath);
         getContent().add(fileList);

         Enumeration enumeration = null;
         FileConnection fc = null;

         try
         {
            fc = (FileConnection) Connector.open("file://" + currentPath);
            // The second argument also includes hidden entries.
            enumeration = fc.list("*", true);
         }
         catch (SecurityException e)
         {
         }
         catch (Exception e)
         {
         }
         finally
         {
            // Any failure leaves enumeration null, so the screen then shows only the up entry and,
            // where allowed, the choose-this-directory entry.
            Utils.closeQuietly(fc);
         }

         if (enumeration != null)
         {
            while (enumeration.hasMoreElements())
            {
               String key = (String) enumeration.nextElement();

               // FileConnection listings mark directories with a trailing "/", and only those
               // entries are listed.
               if (key.endsWith("/"))
               {
                  Component file = fileList.addEntry(key, null, null);
                  file.addCommand(openCommand, false);
                  file.setListener(this);
                  file.applyStyle(Utils.styles[123]);
               }
            }
         }
      }

      // The form's focus goes to its first entry; the root list keeps the entry focused above.
      getContent().setActive(true, false);

      int minDepth = isRootAccessible() ? 0 : 1;
      // At depth 0 without root access, minDepth is 1, so the select command stays hidden.
      if (depth >= minDepth)
      {
         showCommand(selectCommand);
      }
   }

   public final void resetScreen()
   {
      hideCommand(selectCommand);

      if (fileList != null)
      {
         fileList.removeAll();
      }
      // The list and the form content are both emptied, and loadDirectory adds everything back.
      getContent().removeAll();
   }

   public final synchronized void onAction(Command2 cmd, Viewable vd)
   {
      // Actions that arrive between a navigation request and the next update are dropped.
      if (navigating)
         return;

      if (cmd == selectCommand)
      {
         Component selected = getContent().selected;

         if (selected instanceof TextBlock)
         {
            // Selecting the up entry or the choose-this-directory entry acts the same as opening
            // it.
            onAction(openCommand, selected);
         }
         else if (fileList.focused)
         {
            selected = fileList.selected;

            if (selected instanceof ImageField)
            {
               ImageField imageField = (ImageField) selected;

               // The root level, so we need add sub path to the item.
               if (depth == 0)
               {
                  String name = imageField.getText();
                  if ("图片".equals(name) || "视频".equals(name) || "音乐".equals(name))
                  {
                     // A shortcut chosen at the root passes its name rather than a path.
                     openPath(Integer.MAX_VALUE, name);
                     return;
                  }
               }

               // A listed directory is chosen directly one level down; at depth 1 in "/E:/",
               // selecting "Music/" passes depth 2 and "/E:/Music/".
               openPath(depth + 1, currentPath + imageField.getText());
            }
         }
      }
      else if (cmd == cancelCommand)
      {
         // Cancelling from a SaveImageScreen dispatches its previous screen first and then the
         // target itself.
         if (currentTarget instanceof SaveImageScreen)
         {
            DownloadManager.dispatchEvent(((SaveImageScreen) currentTarget).previousScreen);
         }
         DownloadManager.dispatchEvent(currentTarget);
      }
   }

   public final synchronized void onAction(Command2 cmd, Component item)
   {
      if (navigating)
         return;

      if (cmd == openCommand)
      {
         if (item instanceof ImageField)
         {
            ImageField imageField = (ImageField) item;

            if (depth == 0)
            {
               String name = imageField.getText();

               if (!("图片".equals(name) || "视频".equals(name) || "音乐".equals(name)))
               {
                  // Opening a root such as "E:/" moves to depth 1 with path "/E:/".
                  currentPath = "/" + ((ImageField) item).getText();
                  depth++;
                  navigating = true;
               }
               else
               {
                  // Opening a shortcut ends the choice instead of going into it.
                  openPath(Integer.MAX_VALUE, name);
               }
            }
            else
            {
               // Dig for sub dir
               currentPath = currentPath + ((ImageField) item).getText();
               // Entry names end in "/", so after the append the path still ends in "/".
               depth++;
               navigating = true;
            }
         }
         else if (item instanceof TextBlock)
         {
            TextBlock blockItem = (TextBlock) item;

            if (blockItem.getText() == "返回上级目录")
            {
               depth--;

               // Rewind to parent.
               // 2 means search except the last char, eg: /b/c/ (Here 2 means start at 'c', not '/')
               if (depth > 0)
               {
                  // For "/E:/a/b/" (length 8), the search starts at index 6 and finds '/' at 5,
                  // which gives "/E:/a/".
                  int index = currentPath.lastIndexOf('/', currentPath.length() - 2);
                  if (index != -1) {
                     currentPath = currentPath.substring(0, index + 1);
                  }
               }
               else
               {
                  // At depth 0 the path is "/", and the next rebuild shows the root listing.
                  currentPath = "/";
               }
               navigating = true;
            }
            else if (blockItem.getText().startsWith("选定本目录"))
            {
               openPath(depth, currentPath);
            }
         }
      }
   }

   /**
    * A SaveImageScreen stores the depth and path and its previous screen is dispatched; a
    * SettingsScreen gets them through setDownloadDir. In every case the target is dispatched last.
    */
   private void openPath(int depth2, String path)
   {
      if (this.currentTarget instanceof SaveImageScreen)
      {
         SaveImageScreen saveImageScreen = (SaveImageScreen) this.currentTarget;

         saveImageScreen.directoryState = depth2;
         saveImageScreen.directoryItem.setText(path);
         DownloadManager.dispatchEvent(saveImageScreen.previousScreen);
      }
      else if (this.currentTarget instanceof SettingsScreen)
      {
         SettingsScreen settingsScreen = (SettingsScreen) this.currentTarget;
         settingsScreen.setDownloadDir(depth2, path);
      }

      DownloadManager.dispatchEvent(this.currentTarget);
   }

   private void addRootEntry(String rootEntry)
   {
      String dir = DownloadManager.getSystemDirectory(rootEntry);
      if (dir != null && dir.length() > 0)
      {
         Component file = fileList.addEntry(rootEntry, null, null);
         file.addCommand(openCommand, false);
         file.setListener(this);
         file.applyStyle(Utils.styles[123]);
      }
   }

   public final void run()
   {
      try
      {
         // The screen is shown before it is filled, and the directory then loads on this thread;
         // any exception is discarded.
         DownloadManager.dispatchEvent(this);

         loadDirectory();
      }
      catch (Exception e)
      {
      }
   }

   final void startLoading()
   {
      new Thread(this).start();
   }
}

/*
 * Shows nine rows. Rows 0 to 2 are fixed portal links; rows 3 to 8 are user slots stored in
 * NavStore's urls, titles and icons at index row - 3. update builds the rows once (mode 0 to 1).
 * Menu commands and row go commands then open, add, edit or delete slots, and updateButtonStates
 * enables the commands for the focused row. The move command enters mode 2: it snapshots the rows
 * and icons, and arrow keys swap the focused slot with its neighbour. Confirm then writes rows 3
 * to 8 back to NavStore, while cancel restores the snapshot.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class DrawerPage extends MainMenu implements ActionListener, ActionListener2 {

   private Command2 btnOpen;
   private Command2 btnOpenNewWindow;
   private Command2 btnAddSlot;
   private Command2 btnEdit;
   private Command2 btnDelete;
   private Command2 btnMove;
   private Command2 btnBack;
   private Command2 btnConfirm;
   private Command2 btnCancel;
   private Command2 btnMoveByArrows;
   // 0: slots not built yet, 1: browsing, 2: moving a slot
   byte mode;
   /**
    * Rows as they stood when a move began, restored on cancel; null outside a move.
    */
   private Component[] slots;
   /**
    * Row focused when the move began, reselected on cancel; -1 otherwise.
    */
   private int movingIndex;
   /**
    * Icon bytes of rows 3 to 8 at index row - 3. They are copied from NavStore.icons when a move
    * begins and swapped together with the rows.
    */
   private byte[][] slotImages;
   // The nine rows: the screen's list (mainList), as this class and NavStore call it.
   public final ItemList itemList = mainList;


   public final void onLoad() {
      super.onLoad();
      this.clearTabItems();
   }

   public final void release() {
      super.release();
      NavStore.getInstance().clearListener();
   }

   /**
    * Installs the browse menu and routes its commands to onAction(Command2, Viewable);
    * finishEditing calls this after removing the move commands.
    */
   private void clearTabItems() {
      this.addCommand(this.btnOpen);
      this.addCommand(this.btnOpenNewWindow);
      this.addCommand(this.btnAddSlot);
      this.addCommand(this.btnEdit);
      this.addCommand(this.btnDelete);
      this.addCommand(this.btnMove);
      this.addCommand(this.btnBack);
      this.setCommandListener((ActionListener2)this);
   }

   /**
    * Applies icon bytes to the row whose label equals label. If Image.createImage rejects the
    * bytes, the row shows the bj icon, but the raw bytes are still stored.
    */
   public final void setSlotImage(String label, byte[] imageData) {
      CommandItem slot;
      int i;
      String slotLabel;
      // The first pass works on the move snapshot and writes NavStore.icons. Only rows from 3 on
      // are searched, so the fixed links never match.
      for(i = 3; i < this.slots.length; ++i) {
         slot = (CommandItem)this.slots[i];
         slotLabel = slot.getLabel();
         if(slotLabel != null && slotLabel.equals(label)) {
            try {
               slot.setImage(Image.createImage(imageData, 0, imageData.length));
            }
            catch (Exception ioe) {
               slot.setImage(Utils.loadImage("bj"));
            }

            this.slots[i] = slot;
            NavStore.icons[i - 3] = imageData;
            break;
         }
      }

      // The second pass keeps slotImages in step with the row's current position in the live list.
      for(i = 3; i < this.itemList.size(); ++i) {
         slot = (CommandItem)this.itemList.getItem(i);
         slotLabel = slot.getLabel();
         if(slotLabel != null && slotLabel.equals(label)) {
            this.slotImages[i - 3] = imageData;
            break;
         }
      }

   }

   /**
    * Leaves move mode. On cancel with a snapshot, the list is rebuilt from it; otherwise rows 3 to
    * 8 as they now stand are written to NavStore. In both cases the browse menu, the state fields
    * and mode 1 are restored.
    */
   private void finishEditing(boolean cancel) {
      this.removeAllCommands();
      this.clearTabItems();
      if(cancel && this.slots != null) {
         this.itemList.removeAll();

         for(int i = 0; i < this.slots.length; ++i) {
            this.add(this.slots[i]);
         }

         this.itemList.setSelectedIndex(this.movingIndex);
      }
      else {
         Component[] items = this.itemList.getChildren();

         // setEntry takes the list row, while icons use row - 3; for example, row 5 writes
         // icons[2]. Saving happens in onAction's confirm branch after this returns.
         for(int i = 3; i < 9; ++i) {
            CommandItem item = (CommandItem)items[i];
            NavStore.setEntry(i, item.getText(), item.getLabel(), this.slotImages[i - 3]);
            NavStore.icons[i - 3] = this.slotImages[i - 3];
         }
      }

      this.slots = null;
      this.movingIndex = -1;
      this.slotImages = null;
      this.itemList.interactive = true;
      this.mode = 1;
   }

   /**
    * Rows are not built here; mode 0 makes the first update build them.
    */
   public DrawerPage(String title, Attributes attrs) {
      super(title, attrs, (byte)0);
      this.btnOpen = new Command2("打开", 8, 31);
      this.btnOpenNewWindow = new Command2("在新窗口打开", 8, 32);
      this.btnAddSlot = new Command2("添加抽屉", 8, 33);
      this.btnEdit = new Command2("编辑", 8, 34);
      this.btnDelete = new Command2("删除/C键", 8, 35);
      this.btnMove = new Command2("移动", 8, 36);
      this.btnBack = new Command2("返回", 2, 37);
      this.btnConfirm = new Command2("确认", 8, 38);
      this.btnCancel = new Command2("取消", 2, 39);
      this.btnMoveByArrows = new Command2("按方向键移动", 4, -1);
      this.mode = 0;
      this.slots = null;
      this.movingIndex = -1;
      this.onLoad();
   }

   /**
    * Puts a new row at index. imageUrl becomes the row text, title becomes its label, and resId
    * names the icon; a null label marks an empty slot.
    */
   public final void addSlot(String imageUrl, String title, String resId, int index) {
      CommandItem item;
      (item = new CommandItem(imageUrl, Utils.loadImage(resId), Utils.palette[254])).setLabel(title);
      item.setActionListener((ActionListener)this);
      this.itemList.setItem(index, item, (BookmarkData)null);
   }

   /**
    * A row without a label opens nothing, but the page is still released.
    */
   private void openSelected(boolean newMini) {
      if(newMini) {
         Utils.browser.openNewWindow();
      }

      CommandItem selected = (CommandItem)this.itemList.selectedItem;
      if(selected.getLabel() != null) {
         Utils.browser.open(0, selected.getLabel());
      }

      this.release();
   }

   public final void onAction(Command2 command, Viewable target) {
      if(command == this.btnOpen) {
         this.openSelected(false);
      }
      else if(command == this.btnOpenNewWindow) {
         this.openSelected(true);
      }
      else if(command == this.btnAddSlot) {
         NavStore.getInstance();
         // Add passes no entry, while edit passes the row's text and label; both hand this page
         // and the focused row index to NavStore.openLink.
         NavStore.openLink(SiteScreen.ADD_MODE, null, this.itemList.selectedIndex, this);
      }
      else if(command == this.btnEdit) {
         CommandItem slotItem = (CommandItem)this.itemList.selectedItem;
         String[] entry = new String[]{slotItem.getText(), slotItem.getLabel()};
         NavStore.getInstance();
         NavStore.openLink((byte)0, entry, this.itemList.selectedIndex, this);
      }
      else if(command == this.btnDelete) {
         // The row becomes an empty add row at once. The stored icon is cleared and the records
         // saved only when setEntry returns true, while the toast is shown in every case.
         this.addSlot("添加抽屉", null, "q", this.itemList.selectedIndex);
         if(NavStore.setEntry(this.itemList.selectedIndex, "添加抽屉", (String)null, (byte[])null)) {
            NavStore.icons[this.itemList.selectedIndex - 3] = null;
            NavStore.saveRecords();
         }

         Toast.showMessage("删除抽屉成功");
      }
      else if(command == this.btnMove) {
         this.removeAllCommands();
         this.addCommand(this.btnConfirm);
         this.addCommand(this.btnCancel);
         this.addCommand(this.btnMoveByArrows);
         // The list is made non-interactive while the snapshot is held, and the menu is swapped
         // for confirm, cancel and the arrows hint.
         this.slots = this.itemList.getChildren();
         this.movingIndex = this.itemList.selectedIndex;
         this.slotImages = new byte[NavStore.icons.length][];
         System.arraycopy(NavStore.icons, 0, this.slotImages, 0, this.slotImages.length);
         this.itemList.interactive = false;
         this.mode = 2;
      }
      else if(command != this.btnConfirm && command != this.btnMoveByArrows) {
         if(command == this.btnCancel) {
            this.finishEditing(true);
         }
         else if(command == this.btnBack) {
            FormNavigator.pop();
            this.release();
         }
      }
      else {
         this.finishEditing(false);
         NavStore.saveRecords();
         Toast.showMessage("移动抽屉成功");
      }

   }

   public final boolean handlePointerInChildren(int x, int y) {
      // In move mode the list gets pointer events first, with coordinates relative to its own
      // position.
      if(this.mode == 2 && this.itemList.handlePointer(x - this.itemList.x, y - this.itemList.y)) {
         return true;
      }
      else {
         return super.handlePointerInChildren(x, y);
      }
   }

   public final boolean handleKeyInChild(int keyCode, int gameAction) {
      // Key -8 deletes the focused row under the same conditions that enable btnDelete: the row
      // has a label and its index is above 2.
      if(keyCode == -8) {
         int modifiers = ((CommandItem) this.itemList.selectedItem).getLabel() != null?1:0;
         boolean isCtrl = this.itemList.selectedIndex > 2;
         if(modifiers != 0 && isCtrl) {
            this.onAction((Command2) this.btnDelete, (Viewable) this);
            return true;
         }
      }

      // The remap below gives orientation 0 the keys UP and DOWN for -3 and -4. Any other
      // orientation turns UP and DOWN into RIGHT and LEFT.
      final int UP = -1;
      final int DOWN = -2;
      final int LEFT = -3;
      final int RIGHT = -4;

      // Remap the direction keys to follow the screen orientation
      if (SettingsScreen.orientation == 0) {
         if (keyCode == -3) {
            keyCode = UP;
            gameAction = getGameAction(UP);
         }
         if (keyCode == -4) {
            keyCode = DOWN;
            gameAction = getGameAction(DOWN);
         }
      }
      else {
         if (keyCode == UP) {
            keyCode = RIGHT;
            gameAction = getGameAction(RIGHT);
         }
         if (keyCode == DOWN) {
            keyCode = LEFT;
            gameAction = getGameAction(LEFT);
         }
      }
      if(this.mode == 2) {
         int currentIndex = this.itemList.selectedIndex;
         int newIndex = -1;

         // Previous is UP in orientation 0 or RIGHT in orientation 1, and next is DOWN or LEFT.
         // Example: moving row 3 to previous gives 2, which is below 3, so the key is refused;
         // moving row 8 to next gives 9, which is refused too.
         if(((keyCode == UP || keyCode == DOWN) && SettingsScreen.orientation == 0) ||
            (keyCode == RIGHT || keyCode == LEFT) && SettingsScreen.orientation == 1) {
            if ((keyCode == UP && SettingsScreen.orientation == 0) || (keyCode == RIGHT && SettingsScreen.orientation == 1)) {
               if ((newIndex = currentIndex - 1) < 3) {
                  return false;
               }
            } else if (((keyCode == DOWN && SettingsScreen.orientation == 0) || (keyCode == LEFT && SettingsScreen.orientation == 1))
                  && ((newIndex = currentIndex + 1) > 8 || currentIndex < 3)) {
               return false;
            }

            // Swap the selected slot with its neighbour
            CommandItem selected = (CommandItem)this.itemList.selectedItem;
            CommandItem neighbour = (CommandItem)this.itemList.getItem(newIndex);
            // The icons are swapped with the rows so that finishEditing stores each icon with its
            // row.
            byte[] image = this.slotImages[newIndex - 3];
            this.slotImages[newIndex - 3] = this.slotImages[currentIndex - 3];
            this.slotImages[currentIndex - 3] = image;
            this.itemList.setItem(newIndex, selected, (BookmarkData)null);
            this.itemList.setItem(currentIndex, neighbour, (BookmarkData)null);
            this.itemList.setSelectedIndex(newIndex);
            return true;
         }

         // In move mode all other keys stop here; only -6 and -7 still reach the base handler.
         if(keyCode != -6 && keyCode != -7) {
            return false;
         }
      }

      return super.handleKeyInChild(keyCode, gameAction);
   }

   /**
    * Row go commands land here, and an empty row opens the add flow instead of a page.
    */
   public final void onAction(Command2 command, Component selected) {
      CommandItem startItem = (CommandItem) selected;

      // While a row is moved, its go command (the select key) opens nothing.
      if(command == CommandItem.goCommand && this.mode != 2) {
         if(startItem.getLabel() != null) {
            this.openSelected(false);
         } else {
            NavStore.getInstance();
            NavStore.openLink(SiteScreen.ADD_MODE, null, this.itemList.selectedIndex, this);
         }
      }
   }

   // The commands follow the row that takes the focus.
   protected void notifyListener(Component c) {
      if (c instanceof CommandItem) {
         this.updateButtonStates();
      }
      super.notifyListener(c);
   }

   // A row's go command is run by the select key; the menu keeps the page's own commands.
   protected void setCommands(ItemList2 commands, Component relatedComponent) {
      super.setCommands((ItemList2)null, relatedComponent);
   }

   /**
    * Open needs a filled row, and opening in a new window also needs fewer than 8 browser windows.
    * Add needs an empty row. Edit, delete and move need a filled row above index 2, so the fixed
    * links can only be opened.
    */
   public final void updateButtonStates() {
      CommandItem selectedItem = (CommandItem)this.itemList.selectedItem;
      boolean hasSelection = selectedItem.getLabel() != null;
      boolean isFirstItem = this.itemList.selectedIndex > 2;
      this.btnOpen.enabled = hasSelection;
      this.btnOpenNewWindow.enabled = hasSelection && Utils.browser.windows.size < 8;
      this.btnAddSlot.enabled = !hasSelection;
      this.btnEdit.enabled = hasSelection && isFirstItem;
      this.btnDelete.enabled = hasSelection && isFirstItem;
      this.btnMove.enabled = hasSelection && isFirstItem;
   }


   // Builds the slot list the first time the page is updated
   public final void update(long time, BoundsAccumulator bounds) {
      // Rows 0 to 2 take icons br, bs and bt and fixed URLs. A user slot with a non-empty stored
      // URL shows its title with the bj icon, unless its stored icon bytes decode. Other slots
      // become add rows with the q icon.
      if(this.mode == 0) {
         try {
            String[] iconKeys = new String[]{"br", "bs", "bt", "q", "bj"};
            String[] titles = new String[]{"用户中心", "资讯中心", "生活中心"};
            String[] urls = new String[]{"http://portal.example:8080/user/uindex", "http://portal.example:8080/news/nindex",
                    "http://portal.example:8080/life/lindex"};
            Hashtable images = Utils.loadImages(iconKeys);
            this.itemList.removeAll();

            for(int i = 0; i < 9; ++i) {
               CommandItem item;
               if(i < 3) {
                  (item = new CommandItem(titles[i], (Image)images.get(iconKeys[i]), Utils.palette[254])).setLabel(urls[i]);
               } else {
                  String url;
                  if((url = NavStore.urls[i - 3]) != null && url.length() > 0) {
                     (item = new CommandItem(NavStore.titles[i - 3], (Image)images.get("bj"), Utils.palette[254])).setLabel(NavStore.urls[i - 3]);
                     if(NavStore.icons[i - 3] != null && NavStore.icons[i - 3].length > 0) {
                        byte[] icon;
                        try {
                           item.setImage(Image.createImage(icon = NavStore.icons[i - 3], 0, icon.length));
                        }
                        catch (Exception ioe) {
                           // Undecodable bytes keep the default "bj" icon.
                        }
                     }
                  } else {
                     item = new CommandItem("添加抽屉", (Image)images.get("q"), Utils.palette[254]);
                  }
               }

               item.setActionListener((ActionListener)this);
               this.add(item);
            }

            NavStore.getInstance().setListener(this);
            // the first row takes the focus, so the commands have a row to act on
            this.itemList.setSelectedIndex(0);
         }
         catch (Exception e) {}

         // Set even after a swallowed failure, so a partly built list is not rebuilt.
         this.mode = 1;
         this.itemList.interactive = true;
      }

      super.update(time, bounds);
   }
}

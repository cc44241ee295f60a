/*
 * Shows a page whose body is one static CheckList holding a CheckItem for each entry of
 * Utils.getPageList, each carrying a Go command and this screen as listener. onLoad rebuilds that
 * list and selects the current search engine index. A pointer press on an item, handled in
 * handlePointerInParent, selects it and records lastHitIndex; the release in handlePointerEvent
 * runs onAction only if it lands on that same item. onAction URL-encodes pageText, prefixes it
 * with a formatted item count and writes the result into the current page. The list and
 * Utils.selectedIndex are static, so every instance shares them, and the static helpers need
 * sharedMenu to exist, which only onLoad creates.
 */
import javax.microedition.lcdui.Command;

public final class GoMenuScreen extends BrowserPage implements ActionListener
{
    public boolean highlighted = false;
    private Command2 goCommand;
    /**
     * Index of the item hit by the last press, or -1; handlePointerEvent resets it after every
     * release, so a release with no matching press never fires Go.
     */
    private int lastHitIndex = -1;
    /**
     * Created once by the first onLoad; its listener stays the instance that created it, while
     * later loads only refill its items.
     */
    public static CheckList sharedMenu;

    /** FormNavigator's current screen, under the name DownloadManager uses. */
    static Navigator getCurrent() {
        return FormNavigator.getCurrent();
    }

    /** FormNavigator.setCurrent, under the name DownloadManager uses. */
    static void setCurrent(Navigator screen) {
        FormNavigator.setCurrent(screen);
    }
    /**
     * Text sent by onAction; null or whitespace-only text is sent as an empty string.
     */
    public String pageText;

    public GoMenuScreen(String baseUrl, Attributes attrs)
    {
        super(2, baseUrl, attrs);
         initItems();
     }
    public final void onLoad()
    {
         super.onLoad();
         // A new command is made on each load, and every item added below carries it;
         // handlePointerEvent passes this same object to onAction.
         goCommand=new Command2("Go",Command.OK,8);
         if (GoMenuScreen.sharedMenu == null)
        {
           GoMenuScreen.sharedMenu = new CheckList(Utils.labels[249]);
           GoMenuScreen.sharedMenu.listener = this;
         }
         // The list is static and survives across loads, so it is emptied first; otherwise each
         // load would append a second copy of every page.
         GoMenuScreen.sharedMenu.removeAll();
          for (int idx = 0, pageCount = Utils.getPageList().size(); idx < pageCount;)
         {
           CheckItem item = new CheckItem(Utils.getPageTitle(idx), Utils.getPageUrl(idx), 1, Utils.labels[232]);
           item.setCommand(this.goCommand, false);
           item.setListener(this);
           GoMenuScreen.sharedMenu.addItem(item);
           idx++;
         }
         GoMenuScreen.updateItemStates();
         // The current engine index is applied three times: as the shared selection, as the ticked
         // item and as the list's selected index.
         Utils.selectedIndex = Utils.currentSearchEngineIndex();
         GoMenuScreen.sharedMenu.setSelected(Utils.currentSearchEngineIndex(), true);
         GoMenuScreen.sharedMenu.setSelectedIndex(Utils.currentSearchEngineIndex());
         // The page width is passed as both the preferred and the maximum width.
         GoMenuScreen.sharedMenu.layoutSize(this.getWidth(), this.getWidth(), this.getHeight());
         this.addComponent(GoMenuScreen.sharedMenu);

    }



    public final void setHighlighted(boolean flag)
      {
        this.highlighted = flag;
        this.clearTabItems();}






   /**
    * Returns 0 when the focused item consumed a select key, otherwise whatever the superclass
    * returns.
    */
   public final int handleKeyDown(int keyCode)
    {
        boolean selectKey = isSelectKey(keyCode, getKeyType(keyCode));
        // With no menu open and no load, the focused item (a link, or an engine ticked, which runs
        // Go) takes the key before the soft keys' Go does.
        if ((selectKey) && (activeMenu == null) && (!this.isSoftKeyActive()) && (this.getOverlay() == null) && (this.handleKeyInMain(keyCode, getKeyType(keyCode))))
         {
           return 0;
         }
         return super.handleKeyDown(keyCode);
       }



    /**
     * Counts a pointer inside the shared menu's bounds as handled even when no child took it;
     * coordinates are made menu-relative by subtracting the menu's x and y.
     */
    public final boolean handlePointerInChildren(int pointerX, int pointerY)
    {
         boolean flag = super.handlePointerInChildren(pointerX, pointerY);
         return GoMenuScreen.sharedMenu.contains(pointerX - GoMenuScreen.sharedMenu.x, pointerY - GoMenuScreen.sharedMenu.y) || flag;
       }


   /**
    * Press phase of a tap: selects the item under the pointer and remembers it so the matching
    * release can run Go.
    */
   public final boolean handlePointerInParent(int pointerX, int pointerY)
   {
          boolean flag = super.handlePointerInParent(pointerX, pointerY);
          // Returns true while locked, in search mode or in text mode, without touching the selection.
          if ((Utils.locked) || (BrowserPage2.searchMode) || (ReaderView.textMode))
          {
            return true;
          }
          // While busy the superclass result is returned and the selection is left unchanged.
          if (Utils.busy)
          {
            return flag;
          }
          else
          {
            if (!GoMenuScreen.sharedMenu.contains(pointerX - GoMenuScreen.sharedMenu.x, pointerY - GoMenuScreen.sharedMenu.y))
            {
              // A press outside the menu but inside the main list sets pageState to 0, after
              // saving the state being left in previousPageState.
              if (this.mainList.contains(pointerX - this.mainList.x, pointerY - this.mainList.y))
              {
                if (previousPageState != pageState)
                {
                  previousPageState = pageState;
                }
                pageState = 0;
              }
              return flag;
            }
            else
            {
              for (int idx = 0; idx < GoMenuScreen.sharedMenu.getCount(); idx++)
              {
                // An item is taken only when x lies strictly between 25 and width-25; on a
                // 240-pixel screen that is x from 26 to 214.
                if ((GoMenuScreen.sharedMenu.hitTest(pointerX - GoMenuScreen.sharedMenu.x, pointerY - GoMenuScreen.sharedMenu.y, GoMenuScreen.sharedMenu.getItem(idx))) && (pointerX > 25) && (pointerX < this.getWidth() - 25))
                {
                  if (previousPageState != pageState)
                  {
                    previousPageState = pageState;
                  }
                  pageState = -1;
                  Utils.browser.refreshPage();
                  GoMenuScreen.sharedMenu.setCursor(idx);
                  GoMenuScreen.sharedMenu.setSelected(idx, true);
                  // Recorded so the release in handlePointerEvent can check that it lands on the
                  // same item.
                  lastHitIndex = idx;
                  Utils.selectedIndex = idx;
                  return flag;
                }
              }
              // A press in a 25-pixel side margin selects no item and only copies the menu's
              // current selection; x exactly 25 or width-25 matches neither this test nor the item
              // test.
              if ((pointerX < 25) || (pointerX > this.getWidth() - 25))
              {
                if (previousPageState != pageState)
                {
                  previousPageState = pageState;
                }
                pageState = -1;
                Utils.browser.refreshPage();
                Utils.selectedIndex = GoMenuScreen.sharedMenu.selectedIndex;
              }
            }
          }
          return flag;
        }


    public final boolean handlePointerEvent(int pointerX, int pointerY)
    {
        boolean flag = super.handlePointerEvent(pointerX, pointerY);
        if ((Utils.locked) || (BrowserPage2.searchMode) || (ReaderView.textMode))
        {
            return true;
        }
        if (GoMenuScreen.sharedMenu.contains(pointerX - GoMenuScreen.sharedMenu.x, pointerY - GoMenuScreen.sharedMenu.y))
        {
            for (int idx = 0; idx < GoMenuScreen.sharedMenu.getCount(); idx++)
            {
                if ((GoMenuScreen.sharedMenu.hitTest(pointerX - GoMenuScreen.sharedMenu.x, pointerY - GoMenuScreen.sharedMenu.y, GoMenuScreen.sharedMenu.getItem(idx))) && (pointerX > 25) && (pointerX < this.getWidth() - 25))
                {
                    // Go fires only when press and release hit the same index, so dragging from
                    // one item to another does nothing.
                    if (this.lastHitIndex == idx)
                    {
                      this.onAction(this.goCommand, GoMenuScreen.sharedMenu.selectedItem);
                      break;
                    }
                }
            }
        }
        this.lastHitIndex = -1;
        return flag;
    }

    public final void onAction(Command2 cmd, Component item)
    {  String text=this.pageText;
       // An engine item chosen by key (CheckList) is the engine asked.
       if(item instanceof CheckItem)
       {   Utils.selectedIndex = GoMenuScreen.sharedMenu.indexOf(item);}
       // Null or blank text becomes the empty string before encoding.
       if(text==null || text.trim().length()==0)
       {   text="";}
       // If encoding throws, the text is used unencoded.
       try
       {   text = Utils.urlEncode(text, "utf-8");}
       catch (Throwable t)
       {}
       // The prefix comes from the menu's item count, not from the selected index.
       String target = Utils.formatIndex(GoMenuScreen.sharedMenu.getItemCount()) + text;
       // The page is marked dirty before its text is replaced.
       this.getCurrentPage().dirty = true;
       this.getCurrentPage().setText(target);
    }


   /**
    * Refreshes flagged items, then clears the cursor and detaches the selected item; the range
    * check keeps itemAt from being called with an index outside the list.
    */
   public static void stopRefreshTimer()
  {

    GoMenuScreen.updateItemStates();
    if ((Utils.selectedIndex >= 0) && (Utils.selectedIndex < GoMenuScreen.sharedMenu.getCount()))
    {
      GoMenuScreen.sharedMenu.setCursor(-1);
      GoMenuScreen.sharedMenu.itemAt(Utils.selectedIndex).detach(null);
    }

   }

      /**
       * Refreshes only the items flagged needsRelayout; sharedMenu must already have been created
       * by onLoad.
       */
      public static void updateItemStates()
      {
        for (int idx = 0; idx < GoMenuScreen.sharedMenu.getCount(); idx++)
        {
          if (GoMenuScreen.sharedMenu.itemAt(idx).needsRelayout)
            GoMenuScreen.sharedMenu.getItem(idx).refresh();
        }
      }

    public final void resetState()
    {
        // Keeps the previous shared index when the menu reports no selection (-1).
        Utils.selectedIndex = (GoMenuScreen.sharedMenu.selectedIndex == -1 ? Utils.selectedIndex : GoMenuScreen.sharedMenu.selectedIndex);
        this.setEditing(false);
        stopRefreshTimer();
        this.relayout();
    }
}

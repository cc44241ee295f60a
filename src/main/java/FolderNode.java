/*
 * A collapsible tree node: a header component on top and, when expanded, a nested ItemList
 * indented below it, with icons and header images taken from the shared BookmarkTree. Key and
 * pointer events go to the list while it is open and holds focus, and otherwise to the header.
 * Action-key releases, or header taps while open, toggle the state through setExpanded. The node's
 * focus rectangle is mirrored from whichever part is focused. focusAttributes remembers what the
 * header returned from onSelect, so it can be detached and reattached as focus moves between
 * header and list.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FolderNode extends Component {
   public final Component child;
   public final ItemList list;
   public boolean expanded;
   private int indentWidth;
   /**
    * What the header returned from its last onSelect; null until the header is first selected.
    */
   private Attributes focusAttributes;
   final BookmarkTree tree;
   /** The names other files use for the header (child) and the nested list (list). */
   public final Component header, label;
   public final ItemList children, childList, items, mainList;

   public FolderNode(BookmarkTree tree, Component child, Attributes attrs) {
      super((String)null, 0, 3, (Attributes)null);
      this.tree = tree;
      this.indentWidth = 10;
      this.child = child;
      this.child.parent = this;
      // The nested list starts empty, with no action listener of its own.
      this.list = new ItemList(false, (ActionListener)null);
      this.list.parent = this;
      this.header = this.label = child;
      this.children = this.childList = this.items = this.mainList = this.list;
   }

   /** A command of the focused entry of the open list (转到 of a history entry) reaches that entry. */
   public boolean handleCommand(Command2 cmd) {
      // && binds tighter than ||, so the list is tried only after the base class declines, and
      // only while the node is open.
      return super.handleCommand(cmd) || this.expanded && this.list.handleCommand(cmd);
   }

   /** clearFocusState under the name DownloadManagerPanel uses. */
   public final void focusHeader() {
      this.clearFocusState();
   }

   /** setSelection under the names ListEditScreen, DownloadManagerPanel and BookmarkManager use. */
   public final void select(int index) {
      this.setSelection(index);
   }

   public final void selectChild(int index) {
      this.setSelection(index);
   }

   /** expand under the names HistoryStore and NavigationPage use. */
   public final void layoutChildren() {
      this.expand();
   }

   public final void refreshMenu() {
      this.expand();
   }

   public final void tick(long time, BoundsAccumulator bounds) {
      super.tick(time, bounds);
      // Besides the node itself, only the part holding focus is ticked.
      if (this.child != null && this.child.focused) {
         this.child.tick(time, bounds);
      }

      if (this.list != null && this.list.focused) {
         this.list.tick(time, bounds);
      }

   }

   protected final void layout(int minWidth, int maxWidth, int maxHeight) {
      this.child.measure(minWidth, maxWidth, maxHeight);
      // The list sits indentWidth to the right of the header and innerGap below it, in this node's
      // coordinates.
      this.list.x = this.indentWidth;
      this.list.y = this.child.height + this.innerGap;
      int width = this.child.width;
      int iconW = 0;
      // Reserving room for the wider of the two icons keeps the width the same in both states;
      // e.g. header 100, icons 12 and 14, and gap 4 give 118.
      if (this.tree.expandedIcon != null) {
         iconW = this.tree.expandedIcon.getWidth();
      }

      if (this.tree.collapsedIcon != null && this.tree.collapsedIcon.getWidth() > iconW) {
         iconW = this.tree.collapsedIcon.getWidth();
      }

      if (iconW != 0) {
         width += iconW + this.gap;
      }

      if (!this.expanded) {
         this.contentWidth = width;
         this.contentHeight = this.child.height;
      } else {
         // The list is measured with min and max both set to the remaining width; e.g. maxWidth
         // 240 gives the list 230.
         int childMin = maxWidth - this.indentWidth;
         this.list.measure(childMin, childMin, maxHeight);
         this.contentWidth = Math.max(width, this.list.width + this.indentWidth);
         // Expanded height stacks header, gap and list, matching the list.y set above.
         this.contentHeight = this.child.height + this.innerGap + this.list.height;
      }

   }

   protected final void paintContent(int x, int y, int left, int right, Graphics2 g) {
      Image icon = null;
      if (this.expanded) {
         icon = this.tree.expandedIcon;
      } else {
         icon = this.tree.collapsedIcon;
      }

      // The icon is drawn after the header so it sits on top, vertically centered; e.g. a 20-pixel
      // header and a 12-pixel icon put it 4 pixels down.
      this.child.paint(x, y, left, right, g);
      if (icon != null) {
         int iconH = icon.getHeight();
         g.drawImage(icon, x, y + (this.child.height - iconH) / 2, Graphics.TOP | Graphics.LEFT);
      }

      if (this.expanded) {
         // The list is indented from left rather than from x, and its own x is passed as its left
         // edge.
         x = left + this.indentWidth;
         y += this.child.height + this.innerGap;
         this.list.paint(x, y, x, right, g);
      }

   }

   protected final boolean handleKeyPress(int keyCode, int actionCode) {
      boolean consumed = false;
      if (this.expanded) {
         // An open list that holds focus gets the key first; when it declines action code 1 or 2,
         // focus climbs back to the header.
         if (this.list.focused) {
            consumed = this.list.handleKeyPress(keyCode, actionCode);
            if (consumed) {
               this.updateFocusRect();
            } else if (actionCode == 1 || actionCode == 2) {
               this.clearFocusState();
               consumed = true;
            }
         } else if ((actionCode == 6 || actionCode == 5) && this.list.kind != 0) {
            if (this.focusAttributes != null) {
               this.child.detach(this.focusAttributes);
            }

            this.list.onSelect((Attributes)null, actionCode);
            this.updateFocusRect();
            consumed = true;
         }
      }

      // For keys nothing took, an action key is claimed when there is something to focus, so the
      // matching release can toggle the node in handleKeyRelease.
      if (!consumed) {
         this.clearHover();
         if (Display2.isActionKey(keyCode, actionCode)) {
            consumed = this.child.canFocus() || this.list.getItemCount() > 0;
            // While open, the focus rect is reset to the header's rows; when closed and non-empty,
            // its origin and height are zeroed.
            if (this.expanded) {
               this.focusX = 0;
               this.focusY = 0;
               this.focusHeight = this.child.height;
            } else if (this.list.getItemCount() > 0) {
               this.focusX = 0;
               this.focusY = 0;
               this.focusHeight = 0;
            }
         }
      }

      return consumed;
   }

   protected final boolean handleKeyRelease(int keyCode, int actionCode) {
      boolean consumed = false;
      // Releases go to the list only while it is open and focused, mirroring handleKeyPress.
      if (this.expanded && this.list.focused) {
         consumed = this.list.handleKeyRelease(keyCode, actionCode);
         if (consumed) {
            this.updateFocusRect();
         }
      }

      if (!consumed) {
         this.clearHover();
         if (Display2.isActionKey(keyCode, actionCode)) {
            // The header is deactivated before toggling. Its image is swapped only if it is an
            // ImageField and the tree has an image for the new state.
            this.child.deactivate();
            this.setExpanded(!this.expanded);
            if (!this.expanded && this.child instanceof ImageField && this.tree.collapsedImage != null) {
               ((ImageField)this.child).setImage(this.tree.collapsedImage);
            } else if (this.expanded && this.child instanceof ImageField && this.tree.expandedImage != null) {
               ((ImageField)this.child).setImage(this.tree.expandedImage);
            }

            consumed = true;
         }
      }

      return consumed;
   }

   public final void expand() {
      // Unlike the toggling paths, this only opens; on an already open node setExpanded(true)
      // changes nothing, so only the image swap and the deactivation repeat.
      if (this.child instanceof ImageField && this.tree.expandedImage != null) {
         ((ImageField)this.child).setImage(this.tree.expandedImage);
      }

      this.child.deactivate();
      this.setExpanded(true);
   }

   public final boolean onPointerPressed(int x, int y) {
      boolean consumed = false;
      if (this.expanded) {
         // Points are shifted into list coordinates by subtracting list.x and list.y.
         consumed = this.list.onPointerPressed(x - this.list.x, y - this.list.y);
         // A press inside the list's bounds is claimed even when no item takes it, so focus still
         // moves into the list.
         if (!consumed && this.list.containsPoint(x - this.list.x, y - this.list.y)) {
            consumed = true;
         }

         if (consumed) {
            this.child.detach(this.focusAttributes);
            this.list.focused = true;
         } else if (this.child.isInside(x, y)) {
            this.clearFocusState();
         } else {
            this.list.detach((Attributes)null);
            this.list.setSelectedIndex(-1);
         }
      }

      // Presses on a collapsed node, and presses the open node did not claim, fall through to the
      // base class.
      if (!consumed) {
         consumed = super.onPointerPressed(x, y);
      }

      return consumed;
   }

   public final boolean onPointerReleased(int x, int y) {
      boolean consumed = false;
      if (this.expanded) {
         consumed = this.list.onPointerReleased(x - this.list.x, y - this.list.y);
         // A release outside the list but on the header is offered to the header first; if the
         // header does not use it, the node toggles and swaps the header image as in
         // handleKeyRelease.
         if (!consumed && !this.list.containsPoint(x - this.list.x, y - this.list.y)) {
            if (this.child.isInside(x, y)) {
               consumed = this.child.onPointerReleased(x, y);
               if (this.list.focused) {
                  this.clearFocusState();
               }

               if (!consumed) {
                  this.setExpanded(!this.expanded);
                  if (!this.expanded && this.child instanceof ImageField && this.tree.collapsedImage != null) {
                     ((ImageField)this.child).setImage(this.tree.collapsedImage);
                  } else if (this.expanded && this.child instanceof ImageField && this.tree.expandedImage != null) {
                     ((ImageField)this.child).setImage(this.tree.expandedImage);
                  }
               }

               // Any release on the header is consumed here, whether the header used it or not.
               consumed = true;
            }
         } else {
            // Releases inside the list make sure the list is marked focused and reapply the
            // header's saved focus attributes.
            if (!this.list.focused) {
               this.list.focused = true;
            }

            if (this.focusAttributes != null) {
               this.child.attach(this.focusAttributes);
            }

            consumed = true;
         }
      }

      if (!consumed) {
         consumed = super.onPointerReleased(x, y);
      }

      return consumed;
   }

   public final Attributes onSelect(Attributes attrs, int actionCode) {
      this.focused = true;
      // Entering an open, non-empty list with action code 1 sends focus straight into the list;
      // the rect is the list's focus rect shifted by the list position and its inset.
      if (this.expanded && actionCode == 1 && this.list.size() != 0 && this.list.kind != 0) {
         this.list.onSelect((Attributes)null, actionCode);
         this.focusX = this.list.x + this.list.focusInsetX + this.list.focusX;
         this.focusY = this.list.y + this.list.focusInsetY + this.list.focusY;
         this.focusWidth = this.list.focusWidth;
         this.focusHeight = this.list.focusHeight;
         return this.child.defaultAttributes;
      } else {
         // Otherwise the header takes focus. Its rect starts at minus the inset and grows by the
         // inset on both sides.
         this.focusAttributes = this.child.onSelect((Attributes)null, actionCode);
         this.focusX = -this.focusInsetX;
         this.focusY = -this.focusInsetY;
         // E.g. inset 2 and a 100x20 header give the rect (-2, -2, 104, 24).
         this.focusWidth = this.child.width + 2 * this.focusInsetX;
         this.focusHeight = this.child.height + 2 * this.focusInsetY;
         return this.focusAttributes;
      }
   }

   protected final void detach(Attributes attrs) {
      this.focused = false;
      // Only the part that currently holds focus is detached.
      if (this.expanded && this.list.focused) {
         this.list.detach(attrs);
      } else {
         this.child.detach(attrs);
      }

   }

   public final void setSelection(int index) {
      if (this.focusAttributes != null) {
         this.child.detach(this.focusAttributes);
      }

      // setSelectedIndex runs after onSelect, so index overrides any selection change made in
      // onSelect.
      this.list.onSelect((Attributes)null, 6);
      this.list.setSelectedIndex(index);
   }

   public final void clearFocusState() {
      // Resets the focus rect to the header without changing this.focused.
      this.focusX = -this.focusInsetX;
      this.focusY = -this.focusInsetY;
      this.focusWidth = this.child.width + 2 * this.focusInsetX;
      this.focusHeight = this.child.height + 2 * this.focusInsetY;
      // If the list held focus, it loses that focus and its selection, and the header is selected
      // again with action code 1; otherwise only a leftover list selection is cleared.
      if (this.list.focused) {
         this.list.detach((Attributes)null);
         this.list.setSelectedIndex(-1);
         this.child.onSelect((Attributes)null, 1);
      } else if (this.list.selectedIndex != -1) {
         this.list.detach((Attributes)null);
         this.list.setSelectedIndex(-1);
      }

   }

   final void setExpanded(boolean expanded) {
      // This cleanup runs on every call with false, even on a node that is already closed, so
      // nested folders, list visibility and focus are reset each time.
      if (!expanded) {
         this.focusX = -9999;
         Component[] children = this.list.getChildren();

         // Collapse nested folders as well
         for(int i = 0; i < children.length; ++i) {
            Component child;
            if ((child = children[i]) instanceof FolderNode) {
               ((FolderNode)child).setExpanded(false);
            }
         }

         this.list.onHidden();
         this.clearFocusState();
      }

      // Layout and the show notification happen only on a real change, so repeating the current
      // state does not invalidate.
      if (expanded != this.expanded) {
         this.expanded = expanded;
         this.invalidate();
         if (expanded) {
            this.list.onShown();
         }
      }

   }

   protected final void onShown() {
      super.onShown();
      this.child.onShown();
      // The list is told it is shown only while open, in step with setExpanded calling onShown on
      // open and onHidden on close.
      if (this.expanded) {
         this.list.onShown();
      }

   }

   protected final void onHidden() {
      super.onHidden();
      this.child.onHidden();
      if (this.expanded) {
         this.list.onHidden();
      }

   }

   public final void setAttribute(String key, Object value) {
      super.setAttribute(key, value);
      // list is null only while the base constructor is still running, so this check matters if
      // that constructor reaches setAttribute or setLocation.
      if (this.list != null) {
         this.list.setAttribute(key, value);
      }

   }

   public final void setLocation(int x, int y) {
      super.setLocation(x, y);
      if (this.list != null) {
         this.list.setLocation(x, y);
      }

   }

   private void updateFocusRect() {
      // A list focusX of -9999 means the list has no focus rect, so the whole list area is used
      // instead.
      if (this.list.focusX != -9999) {
         this.focusX = this.list.x + this.list.focusInsetX + this.list.focusX;
         this.focusY = this.list.y + this.list.focusInsetY + this.list.focusY;
         this.focusWidth = this.list.focusWidth;
         this.focusHeight = this.list.focusHeight;
         // When the last item is selected, the rect is stretched to the node's bottom edge; e.g.
         // height 200 and focusY 170 give 30.
         if (this.list.selectedIndex == this.list.getItemCount() - 1) {
            this.focusHeight = this.height - this.focusY;
         }
      } else {
         this.focusX = this.list.x;
         this.focusY = this.list.y;
         this.focusWidth = this.list.width;
         this.focusHeight = this.list.height;
      }

   }
}

/*
 * Turns a binary page stream into positioned page items, and a second stream into image bytes for
 * those items. handleOpen first calls applyHeader, which reads the header and sets up the view's
 * font, size, title, location and cache entries. It then reads one opcode byte at a time and hands
 * it to readElement, which reads a length-prefixed record and builds a text run, box, picture,
 * link, form control, choice list or anchor, or updates the string table or holder image. Once
 * parsing stops, items that share an id are moved next to each other, with shiftElement
 * renumbering tile queues. handleClose then matches image records to ImageHolder objects by cache
 * id and marks their items dirty. The reader field is set only while one of these two methods
 * runs.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.TextField;

/**
 * Reads a binary page stream and fills a {@link BrowserPage2} with positioned
 * {@link Item} objects.  Each opcode in the stream is decoded by its own
 * {@code readX()} method; the layout is computed as a side effect of parsing.
 *
 * <p>Image data for the page is delivered later through {@code handleClose}.
 */
public final class PageLoader implements TickListener, EventHandler {

   /** The page view being populated. */
   BrowserPage2 view;

   /** The stream being read. */
   private QueueInputStream reader;

   /** Clip rectangle list read by {@link #onTimerTick}. */
   private ItemList2 elements = new ItemList2();

   /** String table read from opcodes 101 and 32, keyed by id. */
   private IntHashMap strings = null;

   /** Font selector passed to {@link #createFont}. */
   private int fontIndex = 0;

   /** Reset whenever a page is opened. */
   private boolean cancelled = false;

   /** Set when the document type is WAP. */
   private boolean wap = false;

   /** Minimum width and height, in pixels, checked by {@link #isSmallSize}. */
   private int smallLimit = 20;

   /**
    * Replaces {@code oldIdx} by {@code newIdx} in the queues of all tiles the
    * item covers.  Used after items have been moved in the items list.
    */
   private static void shiftElement(Item item, int oldIdx, int newIdx, TileList tileList) {
      // The tiles covered come from integer division of the item's top and bottom edges by
      // tileSize: y=250, height=120 and tileSize=100 give tiles 2 through 3. A negative y is
      // clamped to tile 0.
      int itemY = item.y;
      short itemH = item.height;
      int startTile = itemY / tileList.tileSize;
      int endTile = (itemY + itemH) / tileList.tileSize;
      int firstTile = Math.max(0, startTile);
      int lastTile = Math.max(0, endTile);
      Integer oldObj = new Integer(oldIdx);
      Integer replacement = new Integer(newIdx);
      for (int i = firstTile; i <= lastTile; i++) {
         ClipRect tile;
         int queuePos;
         // A tile whose queue does not list the old index is skipped. Where it does, the entry at
         // that position is overwritten in place, so the queue keeps its order.
         if ((queuePos = (tile = ((ClipRect) tileList.tiles.get(i))).queue.indexOf(oldObj)) != -1) {
            tile.queue.set(queuePos, replacement);
         }
      }
   }

   /**
    * Reads the page header, then reads elements until the stream fails, and
    * finally moves items of the same group next to each other.
    */
   public final void handleOpen(QueueInputStream reader, PageLoader2 info) {
      // A null stream returns before any state is touched.
      if (reader == null) {
         return;
      }
      // A missing or already cancelled request skips everything, including the finally that clears
      // reader.
      if (info != null && !info.isCancelled()) {
         this.reader = reader;
         // bytesRead counts from zero for this stream. Each record snapshots it as its start, and
         // skipBytes compares against that start.
         this.reader.resetBytesRead();
         this.cancelled = false;
         // wap is only ever set to true here and is not cleared in this class, so avoidScrolling
         // stays false on later loads by the same instance.
         if (info.docType != null && info.docType.toLowerCase().equals("wap")) {
            this.wap = true;
         }

         try {
            // When applyHeader returns false (wrong first byte, cancellation or a read failure),
            // both the element loop and the regrouping pass are skipped.
            if (this.applyHeader(info)) {
               if (!info.isCancelled()) {
                  long last = System.currentTimeMillis();
                  // The same rectangle, with -1 bounds and mode 5, is passed to every queueDirty
                  // call during this load.
                  ClipRect dirty = new ClipRect(-1, -1, -1, -1);
                  dirty.mode = 5;

                  try {
                     // The loop leaves normally only on cancellation. Otherwise it ends when a
                     // read throws, typically at the end of the stream, and the catch below treats
                     // that as the end of the page.
                     while (true) {
                        int op = this.reader.readUnsignedByte2();
                        Item element;
                        try {
                           // Each record needs 8192 bytes of headroom. On OutOfMemoryError a
                           // collection is requested and the error is rethrown, so it leaves
                           // handleOpen through the later rethrows while the finally still clears
                           // reader.
                           Utils.checkMemory(8192);
                           element = this.readElement(op);
                        } catch (OutOfMemoryError e) {
                           System.gc();
                           throw e;
                        }

                        // readElement returns null for records that only update state (string
                        // tables, holder images, skipped opcodes), so those add no item.
                        if (element != null) {
                           if (info.isCancelled()) {
                              break;
                           }

                           // view.lock is also taken by applyHeader, readStringTable and
                           // readLinkElement whenever they change the view.
                           synchronized (this.view.lock) {
                              this.view.addItem(element);
                           }
                        }

                        long now;
                        // Repaints are throttled to one every 500 ms and skipped while the view is
                        // stopped. For example, if records arrive at 0, 200 and 600 ms after last
                        // was set, only the one at 600 ms queues a repaint.
                        if (!this.view.stopped && (now = System.currentTimeMillis()) - last > 500L) {
                           if (info.isCancelled()) {
                              break;
                           }

                           last = now;
                           ((ReaderView) this.view.view).queueDirty(dirty);
                        }
                     }
                  } catch (OutOfMemoryError e) {
                     // OutOfMemoryError passes through unchanged. Any other exception ends
                     // reading, and whatever arrived so far is shown.
                     throw e;
                  } catch (Exception e) {
                     // reading stops at the first failure, also a stop (the closed stream): what
                     // has come is shown
                     this.view.scrollUp();
                     // The final repaint is requested only when view.view exists.
                     if (null != this.view.view) {
                        ((ReaderView) this.view.view).queueDirty(dirty);
                     }

                     System.gc();
                  }
               }

               if (info != null && !info.isCancelled()) {
                  ItemList2 itemsList = info.page.getItems();
                  Vector indexList = new Vector(3);
                  Vector newElemsList = new Vector(3);

                  // Each item with a non-zero kind and an id other than -1 starts a search for
                  // later items with the same id. An id of -1 never groups.
                  for (int i = 0; i < itemsList.size && !info.isCancelled(); i++) {
                     Item itemTemp = (Item) itemsList.get(i);
                     if (itemTemp.kind != 0 && itemTemp.id != -1) {
                        indexList.removeAllElements();
                        newElemsList.removeAllElements();
                        int j = i;

                        // scan ahead in steps of six items as long as items of the same group are found
                        while (true) {
                           // nextIsBracket records whether this six-item window found a match. If
                           // it did, the while loop scans the next six, so members separated by up
                           // to five other items keep the search going. With i=10 and a match at
                           // 13, items 14 to 19 are scanned next; if none match, the search ends.
                           int nextIsBracket = 0;
                           for (int step = 0; step < 6; step++) {
                              j++;
                              if (j >= itemsList.size) {
                                 break;
                              }

                              Item itemJ = (Item) itemsList.get(j);
                              if (itemJ.id == itemTemp.id) {
                                 // A same-id item directly after i ends the first window with
                                 // nothing recorded, so a group whose second member is already
                                 // adjacent is left as it is.
                                 if (j == i + 1) {
                                    break;
                                 }

                                 nextIsBracket = 1;
                                 indexList.addElement(new Integer(j));
                                 newElemsList.addElement(itemJ);
                              }
                           }

                           if (nextIsBracket == 0) {
                              if (!indexList.isEmpty()) {
                                 // lastBracketItem starts at the index of the last member found
                                 // and marks where displaced items are put.
                                 int insertedItems = newElemsList.size();
                                 int lastBracketItem = ((Integer) indexList.elementAt(insertedItems - 1)).intValue();
                                 int actionlinkInsertPos = i + 1;
                                 // The display lock is held so that the item list and the tile
                                 // queues change together.
                                 synchronized (info.page.getDisplay().getLock()) {
                                    // Walking back from just before the last member to i+1, each
                                    // item that is not a member is inserted at lastBracketItem,
                                    // its tile entries are renumbered from k, and the target moves
                                    // down by one.
                                    for (int k = lastBracketItem - 1; k > i; --k) {
                                       Item bracketItem = (Item) itemsList.get(k);
                                       if (!newElemsList.contains(bracketItem)) {
                                          itemsList.insert(lastBracketItem, bracketItem);
                                          PageLoader.shiftElement(bracketItem, k, lastBracketItem, info.page);
                                          --lastBracketItem;
                                       }
                                    }

                                    // Members are then inserted one after another from i+1, each
                                    // renumbered from its recorded index. With i=10 and members at
                                    // 13 and 15, they land at 11 and 12.
                                    for (int k = 0; k < insertedItems; ++k) {
                                       Item elem = (Item) newElemsList.elementAt(k);
                                       itemsList.insert(actionlinkInsertPos, elem);
                                       PageLoader.shiftElement(elem, ((Integer) indexList.elementAt(k)).intValue(),
                                             actionlinkInsertPos, info.page);
                                       actionlinkInsertPos++;
                                    }

                                    // The outer loop resumes after the last inserted member, so
                                    // members are not taken as new group heads. In the example
                                    // above, the next i is 13.
                                    i = actionlinkInsertPos - 1;
                                 }
                              }
                              break;
                           }
                        }
                     }
                  }
               }
            }
            return;
         } catch (OutOfMemoryError e) {
            throw e;
         } catch (Exception e) {
         } finally {
            // reader is cleared on every exit from the try, including errors.
            this.reader = null;
         }
      }
   }

    private boolean applyHeader(PageLoader2 info) {
        // subType defaults to 16, so if reading the first byte throws, the check below passes and
        // the header fields are still read.
        int subType = 16;

        try {
            if (false) {
                throw new IOException();
            }
            subType = this.reader.readUnsignedByte2();
        } catch (IOException ex) {
        }

        // Any first byte other than 16 rejects the stream.
        if (subType != 16) return false;

        try {
            if (false) {
                throw new IOException();
            }
            // The header fields come in a fixed order: a short, an int, three UTF strings, two
            // ints, then two UTF strings. Later, pageMode becomes pageWidth and pageState becomes
            // pageHeight.
            int headerLen = this.reader.readShort2();
            int dataLen = this.reader.readInt2();
            String docType = this.reader.readUTF2();
            String server = this.reader.readUTF2();
            String encoding = this.reader.readUTF2();
            int pageMode = this.reader.readInt2();
            int pageState = this.reader.readInt2();
            String title = this.reader.readUTF2();
            String finalUrl = this.reader.readUTF2();

            // A sub-window uses the requested URL instead of the title sent in the stream, which
            // also affects the https check and location below.
            if (this.view.subWindow) {
                title = info.url;
            }

            Cache.getInstance();
            // The cache entry is written before the cancellation check, so a load cancelled here
            // has already been stored.
            Cache.store(this.view, title, finalUrl, info.postData);

            if (info != null && info.isCancelled()) {
                return false;
            }

            // cacheMode doubles as the font index. createFont maps 3 and 4 to their own sizes and
            // every other value to 8.
            this.fontIndex = info.cacheMode;
            Font font = createFont(this.fontIndex, 0);
            this.view.setFont(font);
            this.view.pendingCount = (int) info.contentLength;

            this.view.holderImage = null;

            // A stopped view is handled like one without a display. It takes the shorter path,
            // which sets the fields and returns true without touching the menu, the secure flag,
            // the image cache or the string table.
            Display2 display = this.view.getDisplay();
            if (this.view.stopped) {
                display = null;
            }

            if (display == null) {
                synchronized (this.view.lock) {
                    // As in the display path, title gets finalUrl, while location and pageUrl get
                    // the possibly replaced title.
                    this.view.title = finalUrl;
                    this.view.location = title;
                    this.view.pageUrl = title;
                    this.view.pageHeight = pageState;
                    this.view.pageWidth = pageMode;
                    this.view.title = finalUrl;
                    boolean avoidScrolling = false;
                    // avoidScrolling is true only for a verbose request whose page is wider than
                    // the screen, and never for WAP. For example, pageMode 480 on a 240-pixel
                    // screen gives true.
                    if (info.verbose && pageMode > GameScreen.getScreenWidth()) {
                        avoidScrolling = true;
                    }
                    if (this.wap) {
                        avoidScrolling = false;
                    }
                    if (this.view.getLoadingIndicator() != null) {
                        this.view.getLoadingIndicator().complete();
                        Cache.getInstance();
                        Cache.syncCurrentEntry(this.view);
                    }

                    // A view without its own view gets a viewport sized to the screen, with the
                    // screen width passed for both width arguments.
                    if (this.view.view == null) {
                        this.view.setViewport(GameScreen.getScreenWidth(), GameScreen.getScreenWidth(),
                                GameScreen.getScreenHeight());
                    }
                    this.view.reset(avoidScrolling);
                    this.view.onLoaded();
                    return true;
                }
            }

            // The menu URL is updated only when skipMenu is off and a non-sub-window view is owned
            // by MainMenu.
            if (!Utils.skipMenu) {
                if (this.view != null && this.view.owner instanceof MainMenu && !this.view.subWindow) {
                    MainMenu menu = (MainMenu) this.view.owner;
                    menu.setPageUrl(finalUrl);
                }
            }

            // The secure flag follows whether title starts with "https". For sub-windows, title is
            // the requested URL.
            if (title != null && title.startsWith("https")) {
                display.secure = true;
            } else {
                display.secure = false;
            }

            // The cache store runs under the image cache's lock and only when both finalUrl and
            // display are present.
            synchronized (Utils.imageCache.getLock()) {
                if (finalUrl != null && display != null) {
                    this.view.title = finalUrl;
                    Utils.storeImage(Utils.imageCache.get(display), display, finalUrl, Utils.getVersion());
                }
            }

            // Cancellation is checked again after the cache writes, before the view is reset.
            if (info.isCancelled()) {
                return false;
            }

            // This block does the same title, location, size, reset and onLoaded steps as the
            // stopped-view path, then drops the string table and loads the layout.
            synchronized (this.view.lock) {
                this.view.handleBack(title);
                this.view.title = finalUrl;
                if (this.view.subWindow) {
                    this.view.location = info.url;
                } else {
                    this.view.location = title;
                }
                // a click: on the page (a form's submit) names it as its referer
                this.view.pageUrl = this.view.location;
                this.view.pageHeight = pageState;
                this.view.pageWidth = pageMode;
                boolean avoidScrolling = false;
                if (info.verbose && pageMode > GameScreen.getScreenWidth()) {
                    avoidScrolling = true;
                }
                if (this.wap) {
                    avoidScrolling = false;
                }
                if (this.view.getLoadingIndicator() != null) {
                    this.view.getLoadingIndicator().complete();
                }

                if (this.view.view == null) {
                    this.view.setViewport(GameScreen.getScreenWidth(), GameScreen.getScreenWidth(),
                            GameScreen.getScreenHeight());
                }
                this.view.reset(avoidScrolling);
                this.view.onLoaded();
                // clear() runs on the same map object that readStringTable gave to
                // view.imageCache, so a table from an earlier page is emptied there too. The next
                // table record then starts a new map.
                if (this.strings != null) {
                    this.strings.clear();
                    this.strings = null;
                }
                this.view.loadLayout();
            }
        } catch (IOException ex) {
            // An IOException while reading the header still reports the page as loaded before
            // returning false. Other exceptions just return false.
            this.view.onLoaded();
            return false;
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

   /** Skips whatever is left of a record of the given length that started at {@code start}. */
   private void skipBytes(int length, int start) {
      int remaining;
      // The remainder is the declared length minus the bytes consumed since start. With length 20,
      // start 100 and bytesRead 112, eight bytes are skipped. If the record was read in full or
      // beyond, nothing is skipped.
      if ((remaining = length - (this.reader.bytesRead - start)) > 0) {
         this.reader.skipBytes(remaining);
      }

   }

    private Item readStringTable(int opcode) {
        int len = 0;
        // Opcode 101 carries an int length and a short entry count. Opcode 32 carries a short
        // length and exactly one entry.
        if (opcode == 'e') { // 101
            len = this.reader.readInt2();
        } else {
            len = this.reader.readShort2();
        }
        int start = this.reader.bytesRead;
        int cnt = 1;
        if (opcode == 'e') { // 101
            // The count is masked to 0..65535.
            cnt = this.reader.readShort2() & '\uffff';
        }
        // The map is created for the first table, with its count as the size hint. Later tables
        // add to the same map until applyHeader drops it.
        if (this.strings == null) {
            this.strings = new IntHashMap(cnt, (byte) 0);
        }
        for (int idx = 0; idx < cnt; ++idx) {
            int key = this.reader.readInt2();
            String url = this.reader.readUTF2();
            this.strings.put(key, url);
        }
        // Bytes left in the record after the entries are skipped.
        this.skipBytes(len, start);
        // Captions and link targets are looked up in view.imageCache by int key, in
        // readLinkElement and in opcode 69.
        synchronized (this.view.lock) {
            this.view.imageCache = this.strings;
        }

        // A string table yields no item.
        return null;
    }

   private Item readInputElement() {
      // The layout is a short length, int id, byte type, short x, int y, short width, short
      // height, UTF value, then type-specific trailing fields.
      int length = this.reader.readShort2() & '\uffff';
      int start = this.reader.bytesRead;
      int id = this.reader.readInt2();
      int type = this.reader.readByte2() & 255;
      int x = this.reader.readShort2() & '\uffff';
      int y = this.reader.readInt2();
      int width = this.reader.readShort2() & '\uffff';
      int height = this.reader.readShort2() & '\uffff';
      String value = this.reader.readUTF2();
      int maxLength = 0;
      String uploadText = null;
      short uploadFlags = 0;
      // Types 0, 1 and 5 with at least three bytes left read a discarded byte and a max length.
      // Type 2 reads upload text and flags. For example, type 1 with length 30 and 28 bytes
      // consumed has only 2 left, so maxLength stays 0 and later becomes 255.
      if ((type != 0 && 1 != type && 5 != type) || 3 > length - (this.reader.bytesRead - start)) {
         if (2 == type) {
            uploadText = this.reader.readUTF2();
            uploadFlags = this.reader.readShort2();
         }
      } else {
         this.reader.readByte2();
         maxLength = this.reader.readShort2() & '\uffff';
      }

      this.skipBytes(length, start);
      Component component = null;
      int mode = 0;
      Attributes attrs = null;
      switch (type) {
      case 0:
      case 1:
      case 5:
      case 13: {
         // When saved form passwords are enabled, the first plain text field that appears after a
         // password field becomes the name field and gets the saved name at index 1.
         if (SettingsScreen.isFormPasswordEnabled() && type == 0 && this.view.passFieldId != -1 && this.view.nameFieldId == -1) {
            this.view.nameFieldId = id;
            if (this.view.savedCredentials != null) {
               value = this.view.savedCredentials[1];
            }
         }

         // A missing or zero max length becomes 255.
         if (maxLength <= 0) {
            maxLength = 255;
         }

         int constraints;
         // A password field records its id and gets the saved password at index 0. It then
         // searches the items already added, last first, for the nearest TextInputItem, takes its
         // id as the name field, fills in the saved name and measures it again.
         if (type == 1) {
            constraints = TextField.PASSWORD;
            if (SettingsScreen.isFormPasswordEnabled()) {
               this.view.passFieldId = id;
               if (this.view.savedCredentials != null) {
                  value = this.view.savedCredentials[0];
               }

               ItemList2 items = this.view.getItems();
               for (int k = items.size - 1; k >= 0; --k) {
                  Item item = (Item) items.get(k);
                  int group = item.id;
                  if (item.component != null && item.component instanceof TextInputItem) {
                     this.view.nameFieldId = group;
                     if (this.view.savedCredentials != null) {
                        ((TextInputItem) item.component).setText2(this.view.savedCredentials[1]);
                        item.component.changed = true;
                        // laid out again, as when it was made, so it shows the name
                        item.component.measure(this.view.pageWidth, this.view.pageWidth, this.view.pageHeight);
                     }
                     break;
                  }
               }
            }
         } else {
            constraints = 0;
         }

         TextInputItem input = new TextInputItem((String) null, value, maxLength, constraints | 131072);
         // a login filled in from the saved one is sent as if it had been typed
         input.changed = this.view.savedCredentials != null && (id == this.view.nameFieldId || id == this.view.passFieldId);
         input.focusable = true;
         attrs = new Attributes((byte) 0);
         // The font size setting maps 0 to 8, 1 to 0 and 2 to 16; any other value leaves 0.
         int fontSize = 0;
         if (SettingsScreen.fontSize == 0) {
            fontSize = 8;
         } else if (SettingsScreen.fontSize == 1) {
            fontSize = 0;
         } else if (SettingsScreen.fontSize == 2) {
            fontSize = 16;
         }

         attrs.font = Utils.createFont(0, 0, fontSize);
         // Attribute 150 depends on whether the field is shorter than two font lines. With a
         // 14-pixel font and height 20 (less than 28), QUALITY_LOW is chosen.
         if (height < attrs.font.getHeight() << 1) {
            attrs.set(150, Utils.QUALITY_LOW);
         } else {
            attrs.set(150, Utils.QUALITY_HIGH);
         }

         attrs.set(1, attrs);
         attrs.flags = 1024;
         mode = 3;
         component = input;
         break;
      }
      // Type 2 becomes a text block with an upload button, carrying the upload text and flags read
      // above and the page's select command.
      case 2: {
         TextBlock upload;
         (upload = new TextBlock((String) null, value)).hasUploadButton = true;
         upload.tertiaryText = uploadText;
         upload.flags = uploadFlags;
         attrs = new Attributes((byte) 0);
         attrs.set(1, attrs);
         attrs.set(32712, new AttrValue(1, false));
         attrs.set(-14, new Integer(0));
         attrs.set(-15, new Integer(8));
         attrs.set(150, Boolean.FALSE);
         attrs.set(253, Boolean.FALSE);
         attrs.flags = 49;
         attrs.font = Utils.createFont(0, 0, 8);
         mode = 3;
         upload.setCommand(BrowserPage2.SELECT_COMMAND);
         upload.setPage(this.view);
         component = upload;
         break;
      }
      // Types 3 and 15 are radio items, and 15 is marked selected. A value whose first character
      // is '1' sets checked. An empty value makes charAt throw, which readElement catches, so that
      // record yields no item.
      case 3:
      case 15: {
         CheckItem radio;
         (radio = new CheckItem((String) null, (String) null, 2, Utils.LABELS[252])).focusable = true;
         mode = 3;
         if (15 == type) {
            radio.markSelected();
         }

         if (value != null) {
            radio.checked = value.charAt(0) == '1';
         }

         attrs = ((Component) radio).getAttributes();
         attrs.set(1, attrs);
         attrs.set(32712, new AttrValue(0, false));
         component = radio;
         break;
      }
      // Types 4 and 16 are checkboxes and follow the same rules as the radio case, with 16 marked
      // selected.
      case 4:
      case 16: {
         CheckItem checkBox;
         (checkBox = new CheckItem((String) null, (String) null, 1, Utils.LABELS[250])).focusable = true;
         mode = 3;
         if (16 == type) {
            checkBox.markSelected();
         }

         if (value != null) {
            checkBox.checked = value.charAt(0) == '1';
         }

         attrs = ((Component) checkBox).getAttributes();
         attrs.set(1, attrs);
         attrs.set(32712, new AttrValue(0, false));
         component = checkBox;
         break;
      }
      // Types 6, 7 and 14 become a text block in mode 2 with the submit command, bound to the
      // render target.
      case 6:
      case 7:
      case 14: {
         TextBlock textArea = new TextBlock((String) null, value);
         mode = 2;
         attrs = new Attributes((byte) 0);
         attrs.set(1, attrs);
         attrs.set(32712, new AttrValue(1, false));
         attrs.set(-14, new Integer(0));
         attrs.set(-15, new Integer(8));
         attrs.flags = 51;
         attrs.font = createFont(this.fontIndex, 0);
         textArea.addCommand(BrowserPage2.SUBMIT_COMMAND, false);
         textArea.setPage(this.getRenderTarget());
         component = textArea;
         break;
      }
      // Any other type builds no component, so the method returns null after the record has been
      // skipped.
      default:
         break;
      }

      if (component != null) {
         component.x = x;
         component.y = y;
         component.elementId = id;
         if (attrs != null) {
            // The declared width and height are each stored under two attribute keys before
            // measuring.
            attrs.set(58, new AttrValue(width, false));
            attrs.set(144, new AttrValue(height, false));
            attrs.set(59, new AttrValue(width, false));
            attrs.set(145, new AttrValue(height, false));
            component.setAttributes(attrs);
         }

         component.parent = this.getRenderTarget();
         // The component is measured against at least its declared width. The item's size is then
         // taken from the measured component, so it can differ from the record's.
         int viewWidth = Math.max(this.view.pageWidth, width);
         component.measure(viewWidth, viewWidth, this.view.pageHeight);
         int componentWidth = component.width;
         int componentHeight = component.height;
         component.kind = mode;
         Item item;
         (item = new Item()).x = (short) x;
         item.y = y;
         item.width = (short) componentWidth;
         item.height = (short) componentHeight;
         item.component = component;
         item.kind = (byte) mode;
         item.id = id;
         return item;
      } else {
         return null;
      }
   }

   private Item readLinkElement() {
      // The layout is a short length, int id, int link key, short x, int y, short width, short
      // height, then an int caption key.
      int length = this.reader.readShort2() & '\uffff';
      int start = this.reader.bytesRead;
      int id = this.reader.readInt2();
      int linkKey = this.reader.readInt2();
      int x = this.reader.readShort2() & '\uffff';
      int y = this.reader.readInt2();
      int width = this.reader.readShort2() & '\uffff';
      int height = this.reader.readShort2() & '\uffff';
      int captionKey = this.reader.readInt2();
      this.skipBytes(length, start);
      String target;
      // A target found under linkKey that starts with "click:" or "client:", in any case, marks a
      // client link.
      boolean clientLink = (target = (String) this.view.imageCache.get(linkKey)) != null
            && (target.toLowerCase().startsWith("click:") || target.toLowerCase().startsWith("client:"));
      PictureItem picture;
      (picture = new PictureItem()).x = (short) x;
      picture.y = y;
      picture.width = (short) width;
      picture.height = (short) height;
      picture.kind = 0;
      picture.id = id;
      picture.caption = (String) this.view.imageCache.get(captionKey);
      // With a non-zero link key, the picture is added to the view right here. The ActionElement
      // returned below is added by handleOpen, so a linked picture gives two items.
      synchronized (this.view.lock) {
         this.view.layoutImage(picture);
         if (linkKey != 0) {
            this.view.addItem((Item) picture);
         }
      }

      // Without a link, the picture itself is returned. Its kind becomes 2 for a client link or
      // when isSmallSize holds.
      if (linkKey == 0) {
         if (clientLink || this.isSmallSize(width, height)) {
            picture.kind = 2;
         }

         return picture;
      } else {
         ActionElement action;
         (action = new ActionElement()).x = (short) x;
         action.y = y;
         action.width = (short) width;
         action.height = (short) height;
         // The action keeps kind 0 only when the link is not a client link and isSmallSize is
         // false.
         if (!clientLink && !this.isSmallSize(width, height)) {
            action.kind = 0;
         } else {
            action.kind = 2;
         }

         // The action's id is the link key, so handleOpen's regrouping gathers actions that share
         // a link key, though only those whose kind is not 0.
         action.id = linkKey;
         action.element = picture;
         return action;
      }
   }

   private Item readElement(int opcode) throws IOException {
      Item result = null;

      try {
         if (false) {
            throw new IOException();
         }

         // Opcode 64 is a text run: short length, short x, int y, short width, short height, style
         // byte, int color and UTF text.
         if (opcode == 64) {
            int length = this.reader.readShort2() & '\uffff';
            int start = this.reader.bytesRead;
            int x = this.reader.readShort2() & '\uffff';
            int y = this.reader.readInt2();
            int width = this.reader.readShort2() & '\uffff';
            int height = this.reader.readShort2() & '\uffff';
            int style = this.reader.readByte2() & 255;
            // The color is masked to its low 24 bits, so 0xFF336699 becomes 0x336699.
            int color = this.reader.readInt2() & 16777215;
            String text = this.reader.readUTF2();
            this.skipBytes(length, start);
            Font font = createFont(this.fontIndex, style);
            TextRun run = new TextRun();
            run.x = (short) x;
            run.y = y;
            run.width = (short) width;
            run.height = (short) height;
            run.setColor(color);
            run.font = font;
            run.kind = 0;
            run.chars = text.toCharArray();
            return run;
         }

         // Opcode 68 is a colored box. Its height is read as an int and then cast to short.
         if (opcode == 68) {
            int length = this.reader.readShort2() & '\uffff';
            int start = this.reader.bytesRead;
            int x = this.reader.readShort2() & '\uffff';
            int y = this.reader.readInt2();
            int width = this.reader.readShort2() & '\uffff';
            int height = this.reader.readInt2();
            int color = this.reader.readInt2() & 16777215;
            this.skipBytes(length, start);
            ItemPainter painter;
            (painter = new ItemPainter()).x = (short) x;
            painter.y = y;
            painter.width = (short) width;
            painter.height = (short) height;
            painter.setColor(color);
            painter.kind = 0;
            return painter;
         }

         // Opcode 69 is a picture with an id and a caption key.
         if (opcode == 69) {
            int length = this.reader.readShort2() & '\uffff';
            int start = this.reader.bytesRead;
            int id = this.reader.readInt2();
            int x = this.reader.readShort2() & '\uffff';
            int y = this.reader.readInt2();
            int width = this.reader.readShort2() & '\uffff';
            int height = this.reader.readShort2() & '\uffff';
            int captionKey = this.reader.readInt2();
            this.skipBytes(length, start);
            // x is read unsigned, so 0xFFFF cast to short is -1. Together with y == -1, that marks
            // the page-wide holder image, and no item is made.
            if ((short) x == -1 && y == -1) {
               this.view.holderImage = new ImageHolder(id);
               return null;
            }

            PictureItem picture;
            (picture = new PictureItem()).x = (short) x;
            picture.y = y;
            picture.width = (short) width;
            picture.height = (short) height;
            // Kind 2 is chosen when isSmallSize is true, otherwise kind 0.
            if (this.isSmallSize(width, height)) {
               picture.kind = 2;
            } else {
               picture.kind = 0;
            }

            picture.id = id;
            if (this.view.imageCache != null) {
               picture.caption = (String) this.view.imageCache.get(captionKey);
            }

            this.view.layoutImage(picture);
            return picture;
         }

         // Opcode 65 is link text, with a trailing int group id used as the item id. It is passed
         // to handleFocusLink before being returned.
         if (opcode == 65) {
            int length = this.reader.readShort2() & '\uffff';
            int start = this.reader.bytesRead;
            int x = this.reader.readShort2() & '\uffff';
            int y = this.reader.readInt2();
            int width = this.reader.readShort2() & '\uffff';
            int height = this.reader.readShort2() & '\uffff';
            int style = this.reader.readByte2() & 255;
            int color = this.reader.readInt2() & 16777215;
            String text = this.reader.readUTF2();
            int group = this.reader.readInt2();
            this.skipBytes(length, start);
            Font font = createFont(this.fontIndex, style);
            ItemFactory linkText;
            (linkText = new ItemFactory()).x = (short) x;
            linkText.y = y;
            linkText.width = (short) width;
            linkText.height = (short) height;
            linkText.setColor(color);
            linkText.kind = 1;
            linkText.chars = text.toCharArray();
            linkText.font = font;
            linkText.id = group;
            this.view.handleFocusLink(linkText);
            return linkText;
         }

         // Dispatch: 101 and 32 are string tables, 66 inputs, 67 and 73 choice lists, 70 linked
         // pictures, 71 anchors and 72 holder images. Anything else is skipped.
         if (opcode != 'e' && opcode != ' ') {
            if (opcode == 66) {
               result = this.readInputElement();
            } else if (opcode != 67 && opcode != 73) {
               if (opcode == 70) {
                  result = this.readLinkElement();
               } else if (opcode == 71) {
                  int length = this.reader.readShort2() & '\uffff';
                  int start = this.reader.bytesRead;
                  int id = this.reader.readInt2();
                  int x = this.reader.readShort2() & '\uffff';
                  int y = this.reader.readInt2();
                  this.skipBytes(length, start);
                  Item anchor;
                  (anchor = new Item((byte) 0)).id = id;
                  anchor.x = (short) x;
                  anchor.y = y;
                  result = anchor;
               } else if (opcode == 72) {
                  int length = this.reader.readShort2() & '\uffff';
                  int start = this.reader.bytesRead;
                  int id = this.reader.readInt2();
                  this.skipBytes(length, start);
                  this.view.holderImage = new ImageHolder(id);
               } else {
                  // Other opcodes of 100 and above carry an int length, and lower ones a short
                  // length. The short is not masked, so a value above 32767 reads as negative.
                  int skip = opcode >= '\u0064' ? this.reader.readInt2() : (int) this.reader.readShort2();
                  this.reader.skipBytes(skip);
               }
            } else {
               // Opcode 73 also carries an int option id before each option label; 67 carries
               // labels only.
               int choiceOpcode = opcode;
               int length = this.reader.readShort2() & '\uffff';
               int start = this.reader.bytesRead;
               int id = this.reader.readInt2();
               int x = this.reader.readShort2() & '\uffff';
               int y = this.reader.readInt2();
               int width = this.reader.readShort2() & '\uffff';
               int height = this.reader.readShort2() & '\uffff';
               int count = this.reader.readShort2() & '\uffff';
               CheckList choice;
               (choice = new CheckList((String) null, (String) null, 3, Utils.LABELS[201])).focusable = true;
               if (choiceOpcode == 73) {
                  if (count > 0) {
                     choice.optionIds = new int[count];
                  }
               }

               for (int k = 0; k < count; ++k) {
                  if (choiceOpcode == 73) {
                     int optionId = this.reader.readInt2();
                     if (choice.optionIds != null && k >= 0 && k < choice.optionIds.length) {
                        choice.optionIds[k] = optionId;
                     }
                  }

                  choice.addOption(this.reader.readUTF2(), Utils.LABELS[208]);
               }

               // After the options come a short selected index and a flags byte. The index is
               // applied only when it is below count; flags equal to 1 call toggle.
               int selected = this.reader.readShort2() & '\uffff';
               int flags = this.reader.readByte2() & 255;
               this.skipBytes(length, start);
               if (flags == 1) {
                  choice.toggle();
               }

               if (selected < count) {
                  choice.setSelected(selected, true);
               }

               choice.kind = 3;
               choice.x = x;
               choice.y = y;
               choice.elementId = id;
               Attributes attrs = ((Component) choice).getAttributes();
               attrs.set(1, attrs);
               attrs.set(58, new AttrValue(width, false));
               attrs.set(144, new AttrValue(height, false));
               attrs.set(59, new AttrValue(width, false));
               attrs.set(145, new AttrValue(height, false));
               choice.parent = this.getRenderTarget();
               // Unlike input elements, the list is measured at page width and not against its
               // declared width.
               choice.measure(this.view.pageWidth, this.view.pageWidth, this.view.pageHeight);
               Item item;
               (item = new Item()).x = (short) x;
               item.y = y;
               item.width = (short) choice.width;
               item.height = (short) choice.height;
               item.component = choice;
               item.kind = 3;
               item.id = id;
               return item;
            }
         } else {
            result = this.readStringTable(opcode);
         }
      } catch (IOException e) {
         throw e;
      } catch (Exception e) {
      }

      return result;
   }

   private BrowserPage2 getRenderTarget() {
      // Components are parented to the enclosing page when the view has a parentPage.
      return this.view.parentPage != null ? this.view.parentPage : this.view;
   }

   public final void handleClose(QueueInputStream reader, PageLoader2 info) {
      if (info != null && !info.isCancelled()) {
         this.reader = reader;
         // The first int is the byte length of the records that follow. If it cannot be read,
         // total stays 0 and the loop exits at once.
         int total = 0;
         short loadedCount = 0;

         try {
            if (false) {
               throw new IOException();
            }

            total = this.reader.readInt2();
         } catch (IOException e) {
         }

         // bytesRead is reset after the total is read, so the loop counts only record bytes.
         this.reader.resetBytesRead();
         ClipRect rect = new ClipRect(-1, -1, -1, -1);

         try {
            do {
               if (this.reader.bytesRead >= total) {
                  break;
               }

               // Each record is an int cache id, an int size, a flag byte, then size bytes of
               // data.
               int cacheId = this.reader.readInt2();
               int size = this.reader.readInt2();
               byte flag = this.reader.readByte2();
               ImageHolder holder;
               // The page-wide holder is matched first, and then an anchor holding that cache id.
               if (this.view.holderImage != null && this.view.holderImage.cacheId == cacheId) {
                  holder = this.view.holderImage;
               } else {
                  holder = this.view.findAnchor(cacheId);
               }

               byte[] data = null;
               // Data is read only for a matched holder with a positive size; otherwise it is
               // skipped. A matched holder with size 0 gets null imageData.
               if (holder != null && size > 0) {
                  holder.imageFlag = flag;

                  try {
                     // OutOfMemoryError propagates out of handleClose after the finally has run.
                     Utils.checkMemory(size);
                     data = new byte[size];
                  } catch (OutOfMemoryError e) {
                     throw e;
                  }

                  this.reader.readFully2(data, size);
               } else {
                  this.reader.skipBytes(size);
               }

               if (info.isCancelled()) {
                  break;
               }

               if (holder != null) {
                  holder.imageData = data;
                  ++loadedCount;

                  try {
                     // Each item index cached in the holder is marked dirty. Pictures switch to
                     // kind 0 when the flag is 1. A failure here stops this holder's list, but the
                     // next record is still read.
                     int count = holder.cache.size;

                     for (int idx = 0; idx < count; ++idx) {
                        int itemIndex = ((Integer) holder.cache.get(idx)).intValue();
                        Item item = (Item) this.view.items.get(itemIndex);
                        rect.setBounds(item.x, item.y, item.width, item.height);
                        this.view.addDirtyRect(rect);
                        if (item instanceof PictureItem && holder.imageFlag == 1) {
                           item.kind = 0;
                        }
                     }
                  } catch (Exception e) {
                  }

                  // For the page-wide image, when location has changed, the bytes are compared
                  // with the previous active image. If they are equal, the earlier URL's data id
                  // is reused and passed with that URL. For example, two pages with the same
                  // 3000-byte background share one id.
                  if (this.view.holderImage == holder) {
                     String cacheKey = ImageCache.normalizeUrl(this.view.location);
                     int dataId = -1;
                     if (this.view.activeImage != null && this.view.lastEnteredUrl != null
                           && !this.view.lastEnteredUrl.equals(cacheKey)) {
                        boolean sameData = false;
                        byte[] previous = this.view.activeImage.imageData;
                        byte[] current = holder.imageData;
                        int dataLength;
                        if (previous != null && current != null && (dataLength = previous.length) == current.length) {
                           sameData = true;

                           for (int idx = 0; idx < dataLength; ++idx) {
                              if (previous[idx] != current[idx]) {
                                 sameData = false;
                                 break;
                              }
                           }
                        }

                        if (sameData) {
                           dataId = ImageCache.getDataId(this.view.lastEnteredUrl);
                        }
                     }

                     ImageCache.cacheImage(this.view.location, holder.imageData, dataId,
                           dataId > 0 ? this.view.lastEnteredUrl : null);
                     // The normalized location and this holder become the reference for the next
                     // page's comparison.
                     this.view.lastEnteredUrl = cacheKey;
                     this.view.activeImage = holder;
                  }
               }

               if (info.isCancelled()) {
                  break;
               }

               // A loading indicator in state 3 also stops reading.
               if (this.view.getLoadingIndicator() != null && this.view.getLoadingIndicator().getState() == 3) {
                  break;
               }
            } while (this.reader.bytesRead < total);
         } catch (Exception e) {
         } finally {
            // view and reader are cleared on every exit. handleOpen does not set view itself, so
            // view must be assigned again before the next load.
            this.view.setScrollY(loadedCount);
            this.view.scrollUp();
            this.view = null;
            this.reader = null;
         }
      }
   }

   public final void onTimerTick(int value) {
      // Each tick removes the head of elements. When view has been cleared, that rectangle is
      // dropped.
      ClipRect rect = (ClipRect) this.elements.remove(0);
      if (this.view != null) {
         this.view.addDirtyRect(rect);
      }

   }

   public static Font createFont(int fontIdx, int styleByte) {
      int style = 0;
      // The style byte maps 1, 2 and 3 to themselves and 20 to 4; anything else gives 0. The index
      // maps 3 to 16, 4 to 0 and anything else to 8. For example, style 20 with index 3 calls
      // Utils.createFont(0, 4, 16).
      if (styleByte == 1) {
         style = 1;
      } else if (styleByte == 2) {
         style = 2;
      } else if (styleByte == 20) {
         style = 4;
      } else if (styleByte == 3) {
         style = 3;
      }
      if (fontIdx == 3) {
         fontIdx = 16;
      } else if (fontIdx == 4) {
         fontIdx = 0;
      } else {
         fontIdx = 8;
      }
      return Utils.createFont(0, style, fontIdx);
   }

   private boolean isSmallSize(int width, int height) {
      // Returns true only when both dimensions reach smallLimit: 20x20 is true and 19x100 is
      // false. Callers give such items kind 2.
      return width >= this.smallLimit && height >= this.smallLimit;
   }
}

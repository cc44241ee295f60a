/*
 * Hosts game screens on one full-screen MIDP canvas, acting as a singleton that switches between
 * custom BaseCanvas screens and native Displayables. setCurrent swaps the active screen, calling
 * enterScreen on the new one and exitScreen on the old, and passes native screens straight to the
 * Display. Device key, pointer, paint and size events go to the current BaseCanvas after
 * translation into its rotated frame: keys through mapKeyCode and getGameAction, points through
 * transformPoint, and painting through an off-screen buffer copied back with a rotation transform.
 * All state is static, so create must run before the static size and rotation helpers, which read
 * the instance.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends Canvas implements CommandListener {
   private static GameScreen instance;

   /**
    * The screen last passed to setCurrent, either a BaseCanvas or a native Displayable;
    * currentScreen is set only for BaseCanvas screens and receives the forwarded events.
    */
   private static Viewable current;
   protected static BaseCanvas currentScreen;
   private static Display display;
   /**
    * Rotation in degrees; the code handles 0, 90, 180 and 270.
    */
   private static int rotation;
   /**
    * Unrotated canvas size, filled lazily by getScreenWidth and getScreenHeight; applyRotation
    * restores the logical size from these.
    */
   private static int baseWidth;
   private static int baseHeight;
   /**
    * Off-screen image in the rotated frame; dropped on rotation change or low memory and rebuilt
    * on the next rotated paint.
    */
   private static Image rotationBuffer;
   /**
    * Logical size seen by screens, already swapped for 90 and 270 degrees; zero means not yet
    * known.
    */
   private static int sizeWidth;
   private static int sizeHeight;
   /**
    * In raw key mode, set on a screen switch so the release and repeats of a key still held from
    * the old screen are swallowed until a new press.
    */
   private static boolean ignoreKey;
   /**
    * Shared result of transformPoint; each call overwrites it, so callers copy the values out
    * straight away.
    */
   private static final GridCell pointerPoint = new GridCell();
   private static ActionListener2 listener;
   protected static int screenHeight;
   /**
    * Size reported while the canvas was hidden, applied by showNotify.
    */
   private static boolean pendingSize = false;
   private static int pendingWidth;
   private static int pendingHeight;
   /**
    * Size of the last BaseCanvas, saved when a native screen takes over, so setCurrent can push a
    * resize if it changed on return.
    */
   private static int lastDisplayWidth;
   private static int lastDisplayHeight;
   /**
    * Gate allowing one key at a time outside raw key mode: a press clears it and only the release
    * of lastKey reopens it.
    */
   private static boolean keyReady = true;
   private static boolean pointerDown = false;
   private static boolean dragging = false;
   private static boolean pointerUp = true;
   public static int lastKey = 0;

   private GameScreen() {
      // Read before full-screen mode is turned on, so this holds the height with the normal screen
      // decorations.
      screenHeight = super.getHeight();
      super.setFullScreenMode(true);
   }

   public static GameScreen create(MIDlet midlet) {
      // Only the first call builds the canvas; later calls return the same instance and ignore the
      // midlet.
      if (instance == null) {
         Display temp = Display.getDisplay(midlet);
         instance = new GameScreen();
         display = temp;
         Utils.screenManager = instance;
         instance.applyRotation(0);
      }

      return instance;
   }

   public static Viewable getCurrent() {
      return current;
   }

   public final synchronized void setCurrent(Viewable screen) {
      // Cancels any pending repaint request before the screen changes.
      Display2.pendingRepaint = -1;
      if (screen == current) {
         this.refresh();
      } else {
         // Returning from a native screen to a canvas whose size differs from the one saved when
         // the canvas was left, so the canvas is resized first.
         if (!(current instanceof BaseCanvas) && screen instanceof BaseCanvas && (lastDisplayWidth != screen.getWidth() || lastDisplayHeight != screen.getHeight())) {
            this.sizeChanged(lastDisplayWidth, lastDisplayHeight);
         }

         if (screen != null && screen instanceof BaseCanvas) {
            // Links a form to the screen it was opened from, only once, so reopening it later
            // keeps its first back target.
            if (screen instanceof BaseForm && current != screen) {
               BaseForm owner = (BaseForm)screen;
               if (owner.previous == null) {
                  owner.previous = current;
               }
            }

            BaseCanvas temp = (BaseCanvas)screen;
            // When the canvas is hidden, enterScreen and the size push are left to showNotify,
            // which runs once display.setCurrent below shows it.
            if (super.isShown()) {
               // A command handler installed by setCommandHandler belongs to the previous screen,
               // so it is dropped and full-screen mode restored.
               if (listener != null) {
                  listener = null;
                  super.setFullScreenMode(true);
               }

               if (temp != null) {
                  temp.enterScreen();
               }

               if (sizeWidth != 0) {
                  screen.sizeChanged(sizeWidth, sizeHeight);
               }
            }

            // The new screen is entered before the old one exits, and currentScreen is switched in
            // between so events already reach the new screen.
            BaseCanvas previous = currentScreen;
            currentScreen = temp;
            current = screen;
            if (previous != null) {
               previous.exitScreen();
            }

            // The saved screen survives only when it is the screen being shown or when the target
            // is a Display2.
            if (Utils.savedScreen != screen && !(screen instanceof Display2)) {
               Utils.savedScreen = null;
            }

            if (Utils.rawKeyMode) {
               ignoreKey = true;
            }

            if (!super.isShown()) {
               display.setCurrent(this);
            } else {
               this.refresh();
            }

         } else {
            // Non-canvas path; a null screen leaves current unchanged but is still passed to the
            // Display.
            if (screen != null) {
               if (current instanceof BaseCanvas) {
                  lastDisplayWidth = current.getWidth();
                  lastDisplayHeight = current.getHeight();
               }

               if (currentScreen != null) {
                  currentScreen.exitScreen();
                  currentScreen = null;
               }

               current = screen;
            }

            display.setCurrent((Displayable)screen);
         }
      }
   }

   /**
    * The key map string has two halves split by a carriage return; the position of the key code in
    * the first half picks the character at the same position in the second. Example: with halves
    * "ab" and "xy", key 98 is at index 1 and returns 121; with no map, no separator or no match
    * the result is -1.
    */
   public static int mapKeyChar(int nKeyCode) {
      String sKeyMapping = Utils.getKeyMapString();
      if (sKeyMapping == null) {
         return -1;
      } else {
         int nSplit = sKeyMapping.indexOf('\r');
         if (nSplit < 0) {
            return -1;
         } else {
            String sInputKeys = sKeyMapping.substring(0, nSplit);
            String sMappedKeys = sKeyMapping.substring(nSplit + 1);
            int mapping;
            return (mapping = sInputKeys.indexOf(nKeyCode)) == -1 ? -1 : sMappedKeys.charAt(mapping);
         }
      }
   }

   /**
    * Normalizes device key codes into the codes used by the screens: -1 to -4 for up, down, left
    * and right, -5 for fire or select, -6 and -7 for the left and right soft keys, -8 for clear,
    * and 0 for a few platform keys that isSoftKey treats as soft. Printable ASCII passes through
    * unchanged; otherwise the key name is tried, then the device game action, then fixed lists of
    * raw codes.
    */
   public static int mapKeyCode(int keyCode) {
      if (instance == null) {
         return keyCode;
      } else if (keyCode == 12288) {
         return 32;
      } else if (keyCode == 12290) {
         return 46;
      } else if (keyCode > 65281 && keyCode < 65374) {
         // full-width characters to their ASCII counterparts
         return keyCode - 65248;
      } else if (keyCode >= 32 && keyCode < '\u007f') {
         return keyCode;
      } else {
         String keyName = null;

         // getKeyName can throw for codes the device does not know; the name lookup is then
         // skipped.
         try {
            keyName = instance.getKeyName(keyCode);
         } catch (Exception e) {
         }

         if (keyName != null) {
            String nameKey = keyName.toLowerCase();
            if (Utils.getPlatformCode() == 3) {
               if (keyCode == -14) {
                  return -6;
               }

               if (keyCode == -13) {
                  return -7;
               }
            }

            if (nameKey.equals("sk2(left)")) {
               return -6;
            }

            if (nameKey.equals("sk1(right)")) {
               return -7;
            }

            if (Utils.getPlatformCode() == 5 && keyCode == -7) {
               return -6;
            }

            if (Utils.getPlatformCode() == 5 && keyCode == -6) {
               return -7;
            }

            if (keyCode == 105) {
               return -6;
            }

            if (nameKey.indexOf("soft") >= 0) {
               // A soft key name ending in 1 or starting with left is the left soft key; one
               // ending in 2 or 4 or starting with right is the right one; any other soft name
               // falls through to the later checks.
               if (nameKey.charAt(nameKey.length() - 1) != '1' && !nameKey.startsWith("left")) {
                  if (nameKey.charAt(nameKey.length() - 1) == '2' || nameKey.charAt(nameKey.length() - 1) == '4' || nameKey.startsWith("right")) {
                     return -7;
                  }
               } else {
                  return -6;
               }
            }

            if (nameKey.equals("clear") || nameKey.startsWith("back") || nameKey.equals("delete")) {
               return -8;
            }

            // Strips naming variants so that, for example, "navi-up" and "up arrow" both reach the
            // plain "up" comparison.
            if (nameKey.startsWith("navi-")) {
               nameKey = nameKey.substring("navi-".length());
            } else if (nameKey.endsWith(" arrow")) {
               nameKey = nameKey.substring(0, nameKey.length() - " arrow".length());
            }

            if (!nameKey.equals("select") && !nameKey.equals("ok") && !nameKey.equals("send") && !nameKey.equals("fire") && !nameKey.equals("start") && !nameKey.equals("enter")) {
               if (nameKey.equals("up")) {
                  return -1;
               } else if (nameKey.equals("down")) {
                  return -2;
               } else if (!nameKey.equals("left") && !nameKey.equals("sideup")) {
                  if (!nameKey.equals("right") && !nameKey.equals("sidedown")) {
                     if (Utils.getPlatformCode() == 7) {
                        int index;
                        // Maps letter keys to digit codes by position: "w" gives 49 and "c" gives
                        // 57; the lookup is a substring search, so a longer name found inside the
                        // string also matches.
                        if ((index = "wersdfzxc".indexOf(nameKey)) >= 0) {
                           return index + 49;
                        }

                        if (keyCode == 137) {
                           return 48;
                        }
                     }

                     if (!nameKey.equals("q") && !nameKey.equals("w")) {
                        if (!nameKey.equals("o") && !nameKey.equals("p")) {
                           if (nameKey.equals("escape")) {
                              return -5;
                           }
                        } else {
                           return -7;
                        }
                     } else {
                        return -6;
                     }
                  } else {
                     return -4;
                  }
               } else {
                  return -3;
               }
            } else {
               return -5;
            }
         }

         // No name matched, so the device's own game action is used; canvasGameAction avoids the
         // rotation remapping and the -1 to -5 shortcuts of the overridden getGameAction.
         int action = 0;

         try {
            action = instance.canvasGameAction(keyCode);
         } catch (Exception e) {
         }

         if (1 == action) {
            return -1;
         } else if (6 == action) {
            return -2;
         } else if (2 == action) {
            return -3;
         } else if (5 == action) {
            return -4;
         } else if (8 == action) {
            return -5;
         } else if (keyCode == -11 && Utils.getPlatformCode() == 0) {
            return 0;
         } else if (keyCode == -22 && Utils.getPlatformCode() == 2) {
            return 0;
         } else if (keyCode != -6 && keyCode != -21 && keyCode != 21 && keyCode != 65 && keyCode != 66 && keyCode != -202 && keyCode != 113 && keyCode != 57345) {
            if (keyCode != -7 && keyCode != -22 && keyCode != 22 && keyCode != 67 && keyCode != 68 && keyCode != 106 && keyCode != -203 && keyCode != 112 && keyCode != 57346) {
               if (keyCode != -5 && keyCode != -10 && keyCode != -20 && keyCode != 20 && keyCode != 23 && keyCode != -14 && keyCode != -26 && keyCode != -200 && keyCode != 13) {
                  return keyCode != -8 && keyCode != 8 && keyCode != -11 && keyCode != -16 && keyCode != -19 && keyCode != -204 ? keyCode : -8;
               } else {
                  return -5;
               }
            } else {
               return -7;
            }
         } else {
            return -6;
         }
      }
   }

   /**
    * The four direction actions never count as soft keys, even when the key code matches.
    */
   public static boolean isLeftSoft(int key, int action) {
      if (action != 2 && action != 5 && action != 1 && action != 6) {
         return key == -6;
      } else {
         return false;
      }
   }

   public static boolean isRightSoft(int key, int action) {
      if (action != 2 && action != 5 && action != 1 && action != 6) {
         return key == -7;
      } else {
         return false;
      }
   }

   public final boolean isSoftKey(int key, int action) {
      if (!isLeftSoft(key, action) && !isRightSoft(key, action)) {
         // Key 0 is produced by mapKeyCode for certain platform keys and counts as a soft key
         // here.
         boolean b = action != 2 && action != 5 && action != 1 && action != 6 && key == 0;
         return b;
      } else {
         return true;
      }
   }

   /**
    * Maps a key code to a MIDP game action in the rotated frame. Printable ASCII gives 0, so
    * letter and digit keys never move the focus; the normalized codes -1 to -5 map straight to UP,
    * DOWN, LEFT, RIGHT and FIRE; the soft keys skip the device lookup. Any other code asks the
    * device, and a failure yields 0.
    */
   public final int getGameAction(int keyCode) {
      if (keyCode >= 32 && keyCode < '\u007f') {
         return 0;
      } else {
         int gameAction = 0;
         if (-1 == keyCode) {
            gameAction = 1;
         } else if (-2 == keyCode) {
            gameAction = 6;
         } else if (-3 == keyCode) {
            gameAction = 2;
         } else if (-4 == keyCode) {
            gameAction = 5;
         } else if (-5 == keyCode) {
            gameAction = 8;
         }

         if (gameAction == 0 && keyCode != -6 && keyCode != -7) {
            try {
               gameAction = super.getGameAction(keyCode);
            } catch (Exception e) {
               gameAction = 0;
            }
         }

         if (gameAction == 8 && (isLeftSoft(keyCode, gameAction) || isRightSoft(keyCode, gameAction))) {
            gameAction = 0;
         }

         // directions follow the screen rotation
         if (rotation == 90) {
            switch(gameAction) {
            case 1:
               gameAction = 2;
               break;
            case 2:
               gameAction = 6;
               break;
            case 5:
               gameAction = 1;
               break;
            case 6:
               gameAction = 5;
            }
         } else if (rotation == 180) {
            switch(gameAction) {
            case 1:
               gameAction = 6;
               break;
            case 2:
               gameAction = 5;
               break;
            case 5:
               gameAction = 2;
               break;
            case 6:
               gameAction = 1;
            }
         } else if (rotation == 270) {
            switch(gameAction) {
            case 1:
               gameAction = 5;
               break;
            case 2:
               gameAction = 1;
               break;
            case 5:
               gameAction = 6;
               break;
            case 6:
               gameAction = 2;
            }
         }

         return gameAction;
      }
   }

   protected final void paint(Graphics g) {
      if (currentScreen != null) {
         Graphics targetGraphics = null;
         int clipX = 0;
         int clipY = 0;
         int transformedClipX = 0;
         int transformedClipY = 0;
         int regionWidth = 0;
         int regionHeight = 0;
         if (rotation != 0) {
            // Optionally forces a full relayout on every rotated paint.
            if (Utils.refreshOnRotatedPaint) {
               Display2.pendingRepaint = -1;
               if (currentScreen instanceof Display2) {
                  ((Display2)currentScreen).invalidateLayout();
               }
            }

            Image buffer;
            // Rebuilt when missing or when the logical width changed, for instance after a
            // rotation.
            if ((buffer = rotationBuffer) == null || buffer.getWidth() != getScreenWidth()) {
               rotationBuffer = buffer = Image.createImage(getScreenWidth(), getScreenHeight());
            }

            clipX = g.getClipX();
            clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            int targetHeight = baseHeight;
            int targetWidth = baseWidth;
            // map the device clip into the unrotated buffer
            if (rotation == 90) {
               transformedClipX = clipY;
               transformedClipY = targetWidth - (clipX + clipWidth);
               regionWidth = clipHeight;
               regionHeight = clipWidth;
            } else if (rotation == 180) {
               transformedClipX = targetWidth - (clipX + clipWidth);
               transformedClipY = targetHeight - (clipY + clipHeight);
               regionWidth = clipWidth;
               regionHeight = clipHeight;
            } else if (rotation == 270) {
               transformedClipX = targetHeight - (clipY + clipHeight);
               transformedClipY = clipX;
               regionWidth = clipHeight;
               regionHeight = clipWidth;
            }

            if (transformedClipY < 0) {
               transformedClipY = 0;
            }

            // Screens paint into the buffer in their own unrotated coordinates; only the clipped
            // region is drawn.
            targetGraphics = g;
            g = buffer.getGraphics();
            g.setClip(transformedClipX, transformedClipY, regionWidth, regionHeight);
         }

         // Without rotation the screen paints directly on the device graphics.
         currentScreen.paint(g);
         Image buffer;
         if (targetGraphics != null && (buffer = rotationBuffer) != null) {
            int transform;
            // Values follow the MIDP Sprite transform constants: 5, 3 and 6 rotate by 90, 180 and
            // 270 degrees.
            switch(rotation) {
            case 0:
               transform = 0;
               break;
            case 90:
               transform = 5;
               break;
            case 180:
               transform = 3;
               break;
            case 270:
               transform = 6;
               break;
            default:
               transform = 0;
            }

            // Copies the painted buffer region back, rotated, with its top-left corner at the
            // device clip origin.
            targetGraphics.drawRegion(buffer, transformedClipX, transformedClipY, regionWidth, regionHeight, transform, clipX, clipY, Graphics.TOP | Graphics.LEFT);
         }
      }

      // Under low memory the buffer is freed after every paint and recreated on the next rotated
      // paint.
      if (Utils.isLowMemory()) {
         rotationBuffer = null;
      }

   }

   public static GameScreen getInstance() {
      return instance;
   }

   public static void setFullScreen(boolean full) {
      instance.setFullScreenMode(true);
   }

   /**
    * Commands then arrive through commandAction and are forwarded to this handler; setCurrent of a
    * shown BaseCanvas removes it again.
    */
   public final void setCommandHandler(ActionListener2 listener) {
      GameScreen.listener = listener;
      super.setCommandListener(this);
   }

   protected final void hideNotify() {
      // Resets the key and pointer gates so a release lost while hidden cannot block input later.
      keyReady = true;
      dragging = false;
      pointerUp = true;
      if (currentScreen != null) {
         currentScreen.leaveScreen();
      }

   }

   protected final void showNotify() {
      keyReady = true;
      dragging = false;
      pointerUp = true;
      // Applies a size change that arrived while the canvas was hidden.
      if (pendingSize) {
         pendingSize = false;
         this.applySize(pendingWidth, pendingHeight, false);
      }

      if (screenHeight == 0) {
         screenHeight = super.getHeight();
      }

      super.setFullScreenMode(true);
      boolean startWorker = false;
      // The tick thread is created once, on the first show, and started only after the current
      // screen has entered and been sized.
      if (Utils.worker == null) {
         Utils.worker = new ScreenTickThread();
         startWorker = true;
      }

      // Called for the side effect of filling the cached logical and base sizes on first show.
      int screenWidth = getScreenWidth();
      screenWidth = getScreenHeight();
      if (currentScreen != null) {
         currentScreen.enterScreen();
         if (sizeWidth != 0) {
            currentScreen.sizeChanged(sizeWidth, sizeHeight);
         }
      }

      if (startWorker) {
         Utils.worker.start();
      }

   }

   protected final void keyPressed(int keyCode) {
      // Some device key codes on certain platforms are dropped before any other handling.
      if (Utils.getPlatformCode() != 3 || keyCode != -44 && keyCode != -43) {
         if (Utils.getPlatformCode() == 0) {
            if (keyCode == -55 || keyCode == -50) {
               return;
            }

            if (keyCode == -30 || keyCode == -31) {
               return;
            }
         }

         if (!Utils.rawKeyMode) {
            // A key press while a drag is still open closes the pointer gesture, so the keyboard
            // is not locked by a missing pointer release.
            if (dragging && !pointerUp) {
               pointerUp = true;
            }

            // Outside raw mode a press is forwarded only when no other key and no pointer press is
            // active; lastKey records which release reopens the gate.
            if (keyReady && pointerUp) {
               keyReady = false;
               lastKey = keyCode;
            } else {
               return;
            }
         } else {
            // In raw mode every press is forwarded and a new press ends the swallowing started by
            // setCurrent.
            ignoreKey = false;
         }

         if (currentScreen != null) {
            currentScreen.handleKeyPressed(keyCode);
         }

      }
   }

   protected final void keyRepeated(int keyCode) {
      if (currentScreen != null) {
         if (!Utils.rawKeyMode || !ignoreKey) {
            currentScreen.handleKeyRepeated(keyCode);
         }
      }
   }

   protected final void keyReleased(int keyCode) {
      if (Utils.rawKeyMode) {
         if (ignoreKey) {
            ignoreKey = false;
            return;
         }
      } else {
         // Releases of keys other than the one that opened the gate are dropped, keeping the gate
         // closed.
         if (lastKey != keyCode) {
            return;
         }

         keyReady = true;
      }

      // The gate has already been reopened above, so suppressing release events does not block
      // later presses.
      if (!Utils.suppressKeyRelease) {
         if (currentScreen != null) {
            currentScreen.handleKeyReleased(keyCode);
         }

      }
   }

   protected final void pointerPressed(int x, int y) {
      // Marks the pointer as down, which blocks key presses until release or a key arrives during
      // a drag.
      pointerUp = false;
      pointerDown = true;
      if (currentScreen != null) {
         GridCell gp = transformPoint(x, y);
         x = gp.column;
         y = gp.row;
         currentScreen.pointerPressed(x, y);
      }

   }

   protected final void pointerReleased(int x, int y) {
      pointerUp = true;
      // Forwards a release only after a matching press, so a release with no press first is
      // ignored.
      if (pointerDown) {
         pointerDown = false;
         if (currentScreen != null) {
            GridCell gp = transformPoint(x, y);
            x = gp.column;
            y = gp.row;
            currentScreen.handlePointerReleaseEvent(x, y);
         }

      }
   }

   protected final void pointerDragged(int x, int y) {
      // Marks a drag so a key press can end the pointer gesture early.
      dragging = true;
      if (currentScreen != null) {
         GridCell point = transformPoint(x, y);
         x = point.column;
         y = point.row;
         currentScreen.pointerDragged(x, y);
      }

   }

   // maps device pointer coordinates into the rotated screen; returns a shared instance
   private static GridCell transformPoint(int x, int y) {
      if (rotation != 0) {
         // The names are swapped: screenWidth holds the logical height. Example at 90 degrees with
         // logical size 320 by 240: device point (10, 50) becomes (50, 240 - 10 = 230).
         int screenWidth = sizeHeight;
         int screenHeight = sizeWidth;
         int convertedX = x;
         if (rotation == 90) {
            x = y;
            y = screenWidth - convertedX;
         } else if (rotation == 180) {
            x = screenHeight - x;
            y = screenWidth - y;
         } else if (rotation == 270) {
            x = screenHeight - y;
            y = convertedX;
         }
      }

      pointerPoint.column = x;
      pointerPoint.row = y;
      return pointerPoint;
   }

   public final void sizeChanged(int newWidth, int newHeight) {
      // While hidden the size is only stored; showNotify applies it when the canvas returns.
      if (!super.isShown()) {
         pendingSize = true;
         pendingWidth = newWidth;
         pendingHeight = newHeight;
      } else {
         this.applySize(newWidth, newHeight, false);
      }
   }

   /**
    * Device sizes arrive unrotated, so at 90 or 270 degrees width and height are swapped into the
    * logical frame; forceRotation marks values the caller already arranged, as applyRotation does.
    */
   private void applySize(int targetWidth, int targetHeight, boolean forceRotation) {
      int width = targetWidth;
      int height = targetHeight;
      if (!forceRotation && (rotation == 90 || rotation == 270)) {
         width = targetHeight;
         height = targetWidth;
      }

      sizeWidth = width;
      sizeHeight = height;
      if (currentScreen != null) {
         currentScreen.sizeChanged(width, height);
      }

      super.repaint();
   }

   /**
    * Lazily reads the canvas size when nothing is cached, keeping the unrotated value in
    * baseHeight and the logical one in sizeHeight; needs create to have run, because it reads the
    * instance.
    */
   public static int getScreenHeight() {
      int temp = sizeHeight;
      if (temp == 0 || baseHeight == 0) {
         sizeHeight = temp = instance.getHeight();
         baseHeight = temp;
         if (rotation == 90 || rotation == 270) {
            sizeHeight = temp = instance.getWidth();
         }
      }

      return temp;
   }

   public static int getScreenWidth() {
      int temp = sizeWidth;
      if (temp == 0 || baseWidth == 0) {
         sizeWidth = temp = instance.getWidth();
         baseWidth = temp;
         if (rotation == 90 || rotation == 270) {
            sizeWidth = temp = instance.getHeight();
         }
      }

      return temp;
   }

   public static void setRotation(int screenRotation) {
      instance.applyRotation(screenRotation);
   }

   public static int getRotation() {
      return rotation;
   }

   /**
    * A turn to the opposite angle, such as 0 to 180 or 90 to 270, keeps the logical size, so only
    * the buffer is dropped and a repaint requested; any other turn rebuilds the logical size from
    * the base size, once that size is known.
    */
   private void applyRotation(int screenRotation) {
      int currentRotation = rotation;
      if (screenRotation != currentRotation) {
         rotation = screenRotation;
         rotationBuffer = null;
         if (baseWidth > 0 && (currentRotation + 180) % 360 != screenRotation) {
            if (screenRotation != 90 && screenRotation != 270) {
               this.applySize(baseWidth, baseHeight, true);
            } else {
               this.applySize(baseHeight, baseWidth, true);
            }
         }

         if (super.isShown()) {
            super.repaint();
         }

      }
   }

   /**
    * Called from any thread. The emulator's event queue can throw when a request races with the
    * paint it is starting; that paint shows the change already, so the request is dropped.
    */
   public final void refresh() {
      try {
         super.repaint();
      } catch (NullPointerException e) {
      }
   }

   public final void commandAction(Command externalCommand, Displayable displayable) {
      // Only Command2 commands are handled; an installed handler takes priority over a Display2
      // screen's own command handling.
      if (externalCommand instanceof Command2) {
         if (listener != null) {
            listener.onAction((Command2)externalCommand, current);
         } else if (currentScreen instanceof Display2) {
            ((Display2)currentScreen).handleCommand((Command2)externalCommand);
         }
      }

   }

   // the unrotated game action as reported by the device
   private int canvasGameAction(int keyCode) {
      return super.getGameAction(keyCode);
   }
}

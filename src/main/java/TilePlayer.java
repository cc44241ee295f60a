/*
 * Moves a reading cursor over a ReaderView. Direction keys and dashes either shift the cursor
 * position or become scroll requests queued on the view. handleKeyPress and startDash set the
 * direction, moveRange, countdown and remainder, then start a java.util.Timer that runs TickTask
 * objects carrying a mode number. onTimerTick spends countdown as per-tick travel through
 * sendMoveRequest; stopAndSettle then ends the move and calls tick, which reselects the item under
 * the cursor and repaints what scrolled. setPosition copies the position into clipRect, while
 * other moves change only posX and posY. The offscreen image is created, painted and dropped under
 * a lock on clipRect.
 */
import java.util.Timer;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class TilePlayer implements TickListener {
    /**
     * Extra travel that moveByStep adds to each requested step. computeStep sets it from the
     * cursor's distance to the view centre, and tick and handleKeyPress reset it to 0.
     */
    private short stepSize;
    /**
     * Non-null while a timed move runs. handleKeyPress and startDash create it only when it is
     * null, and stopTimer cancels and clears it. Its null state tells handleKeyPress whether to
     * start a move or adjust the running one.
     */
    public Timer animTimer;
    public short posX;
    public int posY;
    /**
     * Set by key code -101 and cleared by any direction key; while it is set, tick pulls the
     * cursor back inside the visible rectangle.
     */
    private boolean tethered;
    public byte direction;
    /**
     * Raised by 4 each time a key starts a move and zeroed by key -101 and by startDash. A value
     * of at least 4 while the timer runs makes the next key push countdown straight to its
     * maximum.
     */
    private byte chargeLevel;
    /**
     * Travel per timer tick. In modes below 4, onTimerTick spends the value it finds and then
     * lowers it by 3, so steps shrink until it reaches 0 and the move stops; in other modes it
     * stays fixed.
     */
    private short countdown;
    /**
     * tick sets this before repainting and clears it afterwards. If the repaint throws, it stays
     * true, and the next tick skips the repaint and runs only the reset and tether checks.
     */
    private boolean updateParity;
    public ReaderView field;
    /**
     * Scroll offsets recorded when a key starts a timed move; tick compares the current offsets
     * with them to find the strip that needs repainting.
     */
    private short lastX;
    private int lastY;
    public ClipRect clipRect;
    public Image offscreenImage;
    private Graphics2 offscreenGraphics;
    public static Image arrowImage;
    public static Image trailImage;
    public static Image dotImage;
    /**
     * Horizontal step for a key press, measured from the default font in the constructor and
     * stored as a byte.
     */
    private byte glyphWidth;
    private byte fontHeight;
    private byte lineHeight;
    public boolean enabled;
    private boolean autoMoving;
    /**
     * Assigned only in the constructor, so handleKeyPress always takes its aiming branch instead
     * of calling tryStartMove.
     */
    private boolean autoAim;
    /**
     * Travel for the next key-driven step, in pixels; it is a byte, so any value above 127 wraps
     * negative.
     */
    private byte moveRange;
    /**
     * Leftover travel for a dash that the falling 3-pixel sequence cannot hit exactly; -1 means
     * none.
     */
    private int remainder;

    public TilePlayer() {
        offscreenGraphics = null;
        // Defaults of 10, which the font metrics below replace.
        glyphWidth = (byte) (10 & -1);
        fontHeight = (byte) (10 & -1);
        lineHeight = (byte) (10 & -1);
        enabled = true;
        autoMoving = false;
        offscreenImage = null;
        stepSize = 0;
        countdown = 0;
        updateParity = false;
        field = null;
        lastX = 0;
        lastY = 0;
        autoAim = true;
        moveRange = 5;
        clipRect = new ClipRect(0, 0, 0, 0);

        Font font = Utils.getFont(0, 0, 8);
        this.fontHeight = (byte) font.getHeight();
        this.lineHeight = this.fontHeight;
        // Twice the width of one wide glyph; the byte cast keeps only the low 8 bits.
        this.glyphWidth = (byte) (font.stringWidth("\u56fd") << 1);

        // The three images are static, so they load once and every instance shares them.
        if (arrowImage == null) {
            arrowImage = Utils.loadImage("de");
        }

        if (trailImage == null) {
            trailImage = Utils.loadImage("df");
        }

        if (dotImage == null) {
            dotImage = Utils.loadImage("dg");
        }
    }

    public final void enable(boolean value) {
        this.enabled = value;
    }

    /**
     * Also mirrors the position into clipRect's left and top. render uses that corner as its paint
     * origin, and hasRoomToMove reads it outside view mode 1.
     */
    public final void setPosition(short x, int y) {
        this.posX = x;
        this.posY = y;
        this.clipRect.left = this.posX;
        this.clipRect.top = this.posY;
    }

    /**
     * Moves the cursor to the view's centre point; nothing happens until a field is attached.
     */
    public final void snapToArena() {
        if (this.field != null) {
            this.setPosition(this.field.centerX(), this.field.centerY());
        }
    }

    /**
     * Puts the cursor just inside the top-left of the current view, 5 px right of and 3 px below
     * the scroll offsets.
     */
    public final void placeAtArenaEdge() {
        if (this.field != null) {
            short leftOffset = this.field.getLeftOffset();
            int topOffset = this.field.getTopOffset();
            int x = leftOffset + 5;
            int y = topOffset + 3;
            this.setPosition((short) x, y);
        }
    }

    // Directions: 0 up, 1 down, 2 left, 3 right.
    public final boolean handleKeyPress(int keyCode, boolean shiftHeld) {
        // Returns false without acting when there is no field or the field has no items, and for
        // any key code other than -101, 1, 6, 2 and 5. Otherwise the key becomes a direction and a
        // step size, and then starts a move, reverses out of one, or lengthens the running one.
        if (this.field != null && this.field.getItemCount() != 0) {
            byte prevDirection = this.direction;
            // Key -101 tethers the cursor and zeroes charge and range. countdown is kept while a
            // dash runs, because zeroing it would end the dash on its next tick.
            if (keyCode == -101) {
                if (!this.autoMoving) {
                    this.countdown = 0;
                }

                this.chargeLevel = 0;
                this.tethered = true;
                this.moveRange = 0;
                return true;
            }

            if (keyCode == 1) {
                this.direction = 0;
            } else if (keyCode == 6) {
                this.direction = 1;
            } else if (keyCode == 2) {
                this.direction = 2;
            } else {
                if (keyCode != 5) {
                    return false;
                }

                this.direction = 3;
            }

            // A plain key steps fontHeight vertically or glyphWidth horizontally. With shift held
            // and a move already running, only the countdown is raised to 50 in view modes above
            // 1, and the key is consumed.
            if (!shiftHeld) {
                if (this.direction != 2 && this.direction != 3) {
                    this.moveRange = this.fontHeight;
                } else {
                    this.moveRange = this.glyphWidth;
                }
            } else {
                int viewMode = this.field.getViewMode();
                if (this.animTimer != null) {
                    if (viewMode > 1) {
                        this.countdown = 50;
                    }

                    return true;
                }

                this.moveRange = 5;
            }

            // moveRange is a byte, so a width above 127 arrives negative; 124 is used instead.
            if (this.moveRange < 0) {
                this.moveRange = 124;
            }

            this.tethered = false;
            if (this.animTimer == null) {
                boolean canMove;
                if (this.autoAim) {
                    this.stepSize = 0;
                    byte dir = this.direction;
                    // In view modes up to 1 the step is aimed at page content. Other modes skip
                    // aiming and treat the move as allowed.
                    if (this.field.getViewMode() <= 1) {
                        short startX = this.posX;
                        int startY = this.posY;
                        // True when the cursor is within 50 px of the view edge it is heading for.
                        // Example: heading right with the view at left 0 and width 240 needs posX
                        // above 190.
                        boolean nearEdge = dir == 2 && startX < this.field.getLeftOffset() + 50
                                || dir == 3 && startX > this.field.getLeftOffset() + this.field.getViewWidth() - 50
                                || dir == 0 && startY < this.field.getTopOffset() + 50
                                || dir == 1 && startY > this.field.getTopOffset() + this.field.getViewHeight() - 50;
                        boolean hasRoom = this.hasRoomToMove(this.direction);
                        // Near the edge with room to scroll, it probes one step ahead. If the
                        // probe hits nothing, the view is refreshed.
                        if (nearEdge && hasRoom) {
                            int probeX = this.posX + (dir == 3 ? this.moveRange : (dir == 2 ? -this.moveRange : 0));
                            int probeY = this.posY + (dir == 1 ? this.moveRange : (dir == 0 ? -this.moveRange : 0));
                            ItemList2 hits = new ItemList2();
                            boolean hit = this.field.hitTest(probeX, probeY, probeX, probeY, this.glyphWidth, this.fontHeight, false, false, this.direction, hits);
                            Item hitItem = null;
                            if (hits.size > 0) {
                                hitItem = (Item) hits.itemAt(0);
                            }

                            if (hitItem == null) {
                                this.field.refreshIfIdle();
                            }

                            if (hit) {
                                byte savedRange = this.moveRange;
                                if ((this.direction == 0 || this.direction == 1) && hitItem != null && (hitItem instanceof TextRun || hitItem.height <= this.lineHeight + 5)) {
                                    // Snap the step so the cursor lands on the middle of the line
                                    int lineCenter = hitItem.y + hitItem.height / 2 + 4;
                                    // Example moving down: probeY 100 and an item at y 110 with
                                    // height 20 give lineCenter 124, so moveRange grows by 24.
                                    // Moving up, the sign of the gap is reversed.
                                    this.moveRange += this.direction == 0 ? -(lineCenter - probeY) : lineCenter - probeY;
                                }

                                // A correction that would leave the step at zero or below is
                                // dropped, and the original range is kept.
                                if (this.moveRange <= 0) {
                                    this.moveRange = savedRange;
                                }
                            }
                        } else {
                            // Away from the edge it scans a 40 px band ahead and moves the cursor
                            // 40 px vertically. It then aims at the first item hit or falls back
                            // to the current selection.
                            int scanX = dir == 2 ? this.posX - 40 : this.posX;
                            int scanY = dir == 0 ? this.posY - 40 : this.posY;
                            boolean vertical = dir == 0 || dir == 1;
                            Item targetItem = null;
                            ItemList2 hits = new ItemList2();
                            int probeX = scanX + (vertical ? -20 : 2);
                            int probeY = scanY + (vertical ? -2 : -5);
                            this.field.hitTest(this.posX, this.posY, probeX, probeY, 40, vertical ? 40 : 5, false, true, this.direction, hits);
                            // Vertical travel is applied here at once; horizontal travel is
                            // applied after moveRange is chosen below.
                            this.posY += dir == 1 ? 40 : (dir == 0 ? -40 : 0);
                            this.clampToBounds(true, (short) 0);
                            if (hits.size > 0) {
                                targetItem = (Item) hits.itemAt(0);
                            } else {
                                Item selected;
                                // With nothing hit, the view is refreshed if the point 40 px ahead
                                // has left the selected item.
                                if ((selected = this.field.firstItem()) != null) {
                                    int checkX = this.posX;
                                    if (dir == 2) {
                                        checkX -= 40;
                                    } else if (dir == 3) {
                                        checkX += 40;
                                    }

                                    if (!ReaderView.containsPoint(selected.x, selected.y, selected.width, selected.height, checkX, this.posY)) {
                                        this.field.refreshIfIdle();
                                    }
                                }
                            }

                            // A new target under 40 px tall, or any TextRun, pulls the cursor to 4
                            // px above its bottom edge.
                            if (targetItem != null && this.field.firstItem() != targetItem) {
                                short itemHeight = targetItem.height;
                                int lineY = targetItem.y + itemHeight - 4;
                                if (targetItem.height < 40 || targetItem instanceof TextRun) {
                                    this.posY = lineY;
                                }
                            }

                            // Vertical moves keep the cursor's column, but pull it 2 px inside the
                            // target when it lies beyond the target's left or right edge.
                            if (this.direction != 2 && this.direction != 3) {
                                short wrapX = this.posX;
                                if (targetItem != null) {
                                    if (this.posX < targetItem.x) {
                                        wrapX = (short) (targetItem.x + 2);
                                    } else if (this.posX > targetItem.x + targetItem.width) {
                                        wrapX = (short) (targetItem.x + targetItem.width - 2);
                                    }
                                }

                                if (wrapX != startX) {
                                    this.posX = wrapX;
                                }
                            } else if (targetItem != null) {
                                // The horizontal step is the gap to the target's edge less 1,
                                // capped at 40. Example: moving left from x 130 to a target at x
                                // 100 gives 29. No gap with no selection gives a step of 0.
                                int gap;
                                if (this.direction == 2) {
                                    gap = this.posX - targetItem.x - 1;
                                } else {
                                    gap = targetItem.x + targetItem.width - this.posX - 1;
                                }

                                if (gap <= 0 && this.field.firstItem() == null) {
                                    this.moveRange = 0;
                                } else if (gap < 40 && gap > 0) {
                                    this.moveRange = (byte) gap;
                                } else {
                                    this.moveRange = 40;
                                }
                            } else {
                                // With no target at all, the selection becomes the target and the
                                // step is the full 40 px.
                                targetItem = this.field.firstItem();
                                this.moveRange = 40;
                            }

                            // Without a target the position is clamped to the content; otherwise
                            // the selection moves to the new target.
                            this.posX += dir == 3 ? this.moveRange : (dir == 2 ? -this.moveRange : 0);
                            if (targetItem == null) {
                                this.clampToBounds(true, (short) 0);
                            } else if (this.field.firstItem() != targetItem) {
                                this.field.moveSelection(targetItem, this.field.firstItem());
                            }
                        }

                        // Only a move that began near the edge goes on to scroll the view below.
                        canMove = nearEdge;
                    } else {
                        canMove = true;
                    }
                } else {
                    // tryStartMove returns true when it handled the key by moving the cursor, so
                    // scrolling happens only on false.
                    canMove = !tryStartMove(this.direction);
                }

                // Scrolling also needs room in the chosen direction.
                if (canMove && hasRoomToMove(this.direction)) {
                    this.chargeLevel += 4;
                    Graphics2 gfx = this.field.getBuffer();
                    int viewMode = this.field.getViewMode();
                    if (this.animTimer == null) {
                        this.animTimer = new Timer();
                        if (viewMode <= 1) {
                            // Initial per-tick travel is the step just computed, or 21 with shift,
                            // in view modes up to 1, and 30 or 60 in other modes.
                            this.countdown = shiftHeld ? (short) 21 : (short) this.moveRange;
                        } else {
                            this.countdown = (short) (shiftHeld ? 60 : 30);
                        }

                        // tick later compares against these offsets to repaint only the newly
                        // exposed strip. Drawing stays off until that repaint turns it back on.
                        this.lastX = this.field.getLeftOffset();
                        this.lastY = this.field.getTopOffset();
                        gfx.drawEnabled = false;
                        if (this.field != null) {
                            this.field.handleOutOfMemory();
                        }

                        // A plain key scrolls once: mode 7 moves by the whole countdown and stops
                        // at once. Shift starts a task every 50 ms that moves by countdown each
                        // tick until there is no room left.
                        if (!shiftHeld) {
                            this.onTimerTick(7);
                        } else {
                            this.animTimer.scheduleAtFixedRate(new TickTask(this, 6), 0L, 50L);
                        }
                    } else {
                        if (viewMode <= 1) {
                            this.countdown = 21;
                        } else {
                            this.countdown = (short) (shiftHeld ? 60 : 30);
                        }

                        gfx.drawEnabled = false;
                    }
                }
            } else if (prevDirection == 1 && this.direction == 0 || prevDirection == 0 && this.direction == 1
                    || prevDirection == 2 && this.direction == 3 || prevDirection == 3 && this.direction == 2) {
                // Reversing direction stops the running move
                this.settle();
            } else {
                // For any other key during a move, a charged move jumps countdown to 60 or 120. A
                // repeated direction adds 20 or 30, up to 60 or 80. Example: countdown 50 in mode
                // 1 becomes min(70, 60) = 60.
                int viewMode = this.field.getViewMode();
                if (this.chargeLevel >= 4) {
                    this.countdown = (short) (viewMode <= 1 ? 60 : 120);
                } else if (prevDirection == this.direction) {
                    short increment = (short) (viewMode <= 1 ? 20 : 30);
                    this.countdown = (short) Math.min(this.countdown + increment, (short) (viewMode <= 1 ? 60 : 80));
                }
            }

            // Moving up at the very top reports false: in view mode 1 when the cursor is within 5
            // px of the top, otherwise when clipRect's top is 0. The state changes above have
            // already happened.
            if (this.direction == 0 && this.field.getTopOffset() == 0
                    && (this.posY <= 5 && this.field.getViewMode() == 1 || this.field.getViewMode() != 1 && this.clipRect.top == 0)) {
                return false;
            }

            return true;
        }

        return false;
    }

    /**
     * Starts a timed move of about distance pixels. It is ignored while another move runs or when
     * there is no room, and a distance of 0 or less only sets the direction. Without shift, travel
     * starts large and falls by 3 every 30 ms; with shift, distance/8 is moved every 60 ms until
     * there is no room.
     */
    public final void startDash(int distance, byte targetByte, boolean shiftHeld) {
        if (this.animTimer == null && this.hasRoomToMove(targetByte)) {
            this.direction = targetByte;
            if (distance <= 0) {
                return;
            }

            int tickMode = -1;
            if (!shiftHeld) {
                // Steps grow by 3 each tick; find the step count that covers the distance
                int total = 0;
                // A distance of 1 skips the loop below and keeps this default of 5.
                this.countdown = 5;
                this.remainder = -1;

                // Finds the first i where the sum 3+6+...+3i reaches distance. Exact hit, e.g. 18
                // = 3+6+9, gives countdown 9, and the ticks move 9, 6 and 3.
                for (int i = 1; i < distance; ++i) {
                    if ((total += i * 3) == distance) {
                        this.countdown = (short) (i * 3);
                        break;
                    }

                    // Overshoot, e.g. distance 10: the sum reaches 18 at i=3, so countdown starts
                    // at 6 and remainder is 10-9 = 1. The ticks move 6, then 1 once countdown
                    // drops to 0, then 3, for a total of 10.
                    if (total > distance) {
                        this.countdown = (short) (i * 3);
                        this.remainder = distance - (total - i * 3);
                        this.countdown -= 3;
                        break;
                    }
                }
            } else {
                this.countdown = (short) (distance / 8);
                tickMode = 6;
            }

            this.chargeLevel = 0;
            this.autoMoving = true;
            // computeStep adds a bias relative to the centre to later moveByStep calls; it is
            // skipped while the field is navigating.
            if (!this.field.isNavigating()) {
                this.computeStep(targetByte);
            }

            this.field.refreshIfIdle();
            this.animTimer = new Timer();
            // Task mode -1 takes the shrinking path in onTimerTick; mode 6 keeps countdown fixed.
            this.animTimer.scheduleAtFixedRate(new TickTask(this, tickMode), 0L, shiftHeld ? 60L : 30L);
        }
    }

    public final void onTimerTick(int mode) {
        try {
            // finalCount is read before the decrement, so each tick moves by the value countdown
            // held on entry.
            int finalCount = this.countdown;
            if (mode < 4) {
                this.countdown -= 3;
                // The leftover replaces the current step once countdown has fallen to it or below,
                // and the 3 is added back so the sequence resumes.
                if (this.remainder > 0 && this.remainder >= this.countdown) {
                    finalCount = this.remainder;
                    this.remainder = -1;
                    this.countdown += 3;
                }
            }

            // A step of 0 or less, or no room ahead, ends the move. Mode 7 ends it after one step,
            // and any exception also ends it. The view is notified in every case.
            if (finalCount > 0 && this.hasRoomToMove(this.direction)) {
                this.sendMoveRequest(this.direction, finalCount, 2);
                if (mode == 7) {
                    this.stopAndSettle();
                }
            } else {
                this.stopAndSettle();
            }
        } catch (Exception e) {
            this.stopAndSettle();
        }

        this.field.notifyViewChanged();
    }

    public final boolean sendMoveRequest(byte dir, int travel, int duration) {
        // Up and left travel become negative. The signed value goes into the second constructor
        // slot for horizontal moves or the fourth for vertical ones. The request carries mode 2
        // with duration as its count, and the result is always false.
        int signedTravel = dir != 2 && dir != 0 ? travel : -travel;
        int dx = dir != 2 && dir != 3 ? 0 : signedTravel;
        int dy = dir != 0 && dir != 1 ? 0 : signedTravel;
        ClipRect request = new ClipRect(0, dx, 0, dy);
        request.mode = 2;
        request.count = duration;
        this.field.queueDirty(request);
        return false;
    }

    /**
     * Pins value into rangeMin..rangeMax, testing the upper bound first.
     */
    private static int clamp(int value, int rangeMin, int rangeMax) {
        if (value > rangeMax) {
            return rangeMax;
        } else {
            return value < rangeMin ? rangeMin : value;
        }
    }

    /**
     * travel is negated only for direction 2 and travel2 only for direction 0, so any other codes
     * count as right or down. The count is fixed at 2, and the result is always false.
     */
    public final boolean sendPushRequest(byte dir, int travel, byte dir2, int travel2) {
        int dx;
        int dy;
        if (dir == 2) {
            dx = -travel;
        } else {
            dx = travel;
        }

        if (dir2 == 0) {
            dy = -travel2;
        } else {
            dy = travel2;
        }

        ClipRect request = new ClipRect(0, dx, 0, dy);
        request.mode = 2;
        request.count = 2;
        this.field.queueDirty(request);
        return false;
    }

    public final void moveByStep(byte direction, int travel) {
        // A negative stepSize from computeStep shortens the step.
        this.applyOffset(direction, travel + this.stepSize);
    }

    /**
     * Moves the cursor only and leaves clipRect untouched; unknown directions do nothing.
     */
    private void applyOffset(byte dir, int travel) {
        switch (dir) {
            case 0:
                this.posY -= travel;
                break;
            case 1:
                this.posY += travel;
                break;
            case 2:
                this.posX -= travel;
                break;
            case 3:
                this.posX += travel;
                break;
            default:
                break;
        }
    }

    public final void stopTimer() {
        // autoMoving is cleared even when no timer runs, so repeated calls do no harm.
        this.autoMoving = false;
        if (this.animTimer == null) {
            return;
        }

        this.animTimer.cancel();
        this.animTimer = null;
    }

    /**
     * Finishes a move. In view modes up to 1 it takes the first item in the scroll-in probe and
     * pulls the cursor 2 px inside it horizontally. It selects that item when it contains the
     * cursor and refreshes the view otherwise. Then it repaints what scrolled and, when tethered,
     * brings the cursor back into view.
     */
    public final void tick() {
        if (this.field.getViewMode() <= 1) {
            ClipRect scrolled = this.field.scrollIntoView(this.posX, this.posY, (short) this.glyphWidth, this.fontHeight, this.direction);
            Item hitResult = null;
            ItemList2 hitList = new ItemList2();
            this.field.hitTest(this.posX, this.posY, scrolled.left, scrolled.top, scrolled.width, scrolled.height, false, false, this.direction, hitList);
            if (hitList.size > 0) {
                hitResult = (Item) hitList.itemAt(0);
            }

            if (hitResult != null && this.field.firstItem() != hitResult) {
                if (this.posX < hitResult.x) {
                    this.posX = (short) (hitResult.x + 2);
                } else if (this.posX > hitResult.x + hitResult.width) {
                    this.posX = (short) (hitResult.x + hitResult.width - 2);
                }
            }

            if (hitResult != null && ReaderView.containsPoint(hitResult.x, hitResult.y, hitResult.width, hitResult.height, this.posX, this.posY)) {
                if (this.field.firstItem() != hitResult) {
                    this.field.moveSelection(hitResult, this.field.firstItem());
                }
            } else {
                this.field.refreshIfIdle();
            }

            this.field.notifyViewChanged();
        }

        // Reached only when an earlier repaint threw before clearing the flag. It skips the
        // repaint and, when tethered, clamps the cursor into view and looks for a target if
        // nothing is selected.
        if (this.updateParity) {
            this.updateParity = false;
            this.stepSize = 0;
            if (this.field.getViewMode() > 1) {
                return;
            }

            if (this.tethered) {
                if (!this.field.viewRect().contains(this.posX, this.posY)) {
                    this.clampToBounds(false, (short) 5);
                    this.field.flushDisplay();
                }

                if (this.field.firstItem() == null && this.findTarget()) {
                    this.field.flushDisplay();
                }
            }

            return;
        }

        this.updateParity = true;
        short left = this.field.getLeftOffset();
        int top = this.field.getTopOffset();
        Graphics2 buffer = this.field.getBuffer();
        short bufferWidth = (short) this.field.scaleToBuffer(this.field.getViewWidth());
        int bufferHeight = this.field.scaleToBuffer(this.field.getViewHeight());
        ClipRect dirty = null;
        // Example: lastX 0, left 30 and bufferWidth 240 with top unchanged repaint the strip at x
        // 240, 30 px wide. A move on both axes, or one at least the buffer's size, repaints the
        // whole view; no change repaints nothing.
        int deltaX = Math.abs(this.lastX - left);
        int deltaY = Math.abs(this.lastY - top);
        // Repaint only the strip that scrolled into view when possible
        if (deltaX < bufferWidth && deltaY < bufferHeight && (this.lastX == left || this.lastY == top)) {
            if (this.lastX < left) {
                dirty = new ClipRect(this.lastX + bufferWidth, this.lastY, deltaX, bufferHeight);
            } else if (this.lastX > left) {
                dirty = new ClipRect(left, this.lastY, deltaX, bufferHeight);
            }

            if (this.lastY < top) {
                dirty = new ClipRect(this.lastX, this.lastY + bufferHeight, bufferWidth, deltaY);
            } else if (this.lastY > top) {
                dirty = new ClipRect(this.lastX, top, bufferWidth, deltaY);
            }
        } else {
            dirty = new ClipRect(left, top, bufferWidth, bufferHeight);
        }

        // Turns drawing back on after handleKeyPress switched it off when the move began.
        buffer.drawEnabled = true;
        if (dirty != null) {
            this.field.paintRegion(buffer, dirty.left, dirty.top, dirty.width, dirty.height);
        }

        this.updateParity = false;
        this.stepSize = 0;
        if (this.field.getViewMode() > 1) {
            return;
        }

        try {
            // When tethered and the cursor has left the view, it is pulled 5 px inside the view
            // and the display is flushed.
            if (this.tethered && !this.field.viewRect().contains(this.posX, this.posY)) {
                this.clampToBounds(false, (short) 5);
                this.field.flushDisplay();
            }

            return;
        } catch (Exception e) {
            this.updateParity = false;
            this.stepSize = 0;
            if (this.field.getViewMode() > 1) {
                return;
            }

            try {
                if (this.tethered) {
                    if (!this.field.viewRect().contains(this.posX, this.posY)) {
                        this.clampToBounds(false, (short) 5);
                        this.field.flushDisplay();
                    }

                    if (this.field.firstItem() == null && this.findTarget()) {
                        this.field.flushDisplay();
                    }
                }

                return;
            } catch (Exception e1) {
                this.updateParity = false;
                this.stepSize = 0;
                if (this.field.getViewMode() > 1) {
                    return;
                }

                if (this.tethered) {
                    if (!this.field.viewRect().contains(this.posX, this.posY)) {
                        this.clampToBounds(false, (short) 5);
                        this.field.flushDisplay();
                    }

                    if (this.field.firstItem() == null && this.findTarget()) {
                        this.field.flushDisplay();
                    }
                }

                return;
            }
        }
    }

    /**
     * Stops the timer, then finishes the move at once with tick when the field's updater has
     * nothing pending. Otherwise it queues a mode 6 request behind the pending work. Nothing more
     * happens when disabled or while the field is navigating.
     */
    private void stopAndSettle() {
        this.stopTimer();
        if (!this.enabled) {
            return;
        }

        if (!this.field.isNavigating()) {
            ActionQueue q = this.field.updater;
            if (q == null || q.pending.isEmpty()) {
                this.tick();
                return;
            }

            ClipRect clipRect = new ClipRect(0, 0, 0, 0);
            clipRect.mode = 6;
            this.field.queueDirty(clipRect);
        }
    }

    /**
     * Stops the timer and finishes at once with tick, without checking navigation or pending work;
     * handleKeyPress uses it when a key reverses the running direction.
     */
    public final void settle() {
        this.stopTimer();
        if (!this.enabled) {
            return;
        }

        this.tick();
    }

    /**
     * Tries to answer a direction key by moving the cursor within the content instead of
     * scrolling. It returns true when the cursor moved and the display was flushed; false tells
     * handleKeyPress to scroll. Only view modes up to 1 with a field attached are handled.
     */
    public final boolean tryStartMove(byte targetByte) {
        if (this.field != null && this.field.getViewMode() <= 1) {
            Item selected = this.field.firstItem();
            this.direction = targetByte;
            // The cursor jumps to a target found near it. If ensureVisible reports false, the view
            // one 89 px jump ahead is tested against the selection, and the key scrolls instead
            // when the selection would still show there.
            if (this.findTarget()) {
                boolean keepsTarget = false;
                if (!this.field.ensureVisible(targetByte, this.posX, this.posY, false)) {
                    short newLeft = this.field.getLeftOffset();
                    int newTop = this.field.getTopOffset();
                    switch (targetByte) {
                        case 0:
                            newTop -= 89;
                            break;
                        case 1:
                            newTop += 89;
                            break;
                        case 2:
                            newLeft -= 89;
                            break;
                        case 3:
                            newLeft += 89;
                            break;
                        default:
                            break;
                    }

                    this.clampToBounds(true, (short) 5);
                    ClipRect nextView = new ClipRect(newLeft, newTop, this.field.scaleToBuffer(this.field.getViewWidth()), this.field.scaleToBuffer(this.field.getViewHeight()));
                    Item current = this.field.firstItem();
                    keepsTarget = this.hasRoomToMove(targetByte) && ReaderView.rectsIntersect(nextView.left, nextView.top, nextView.width, nextView.height, current.x, current.y, current.width, current.height);
                } else {
                    this.clampToBounds(true, (short) 5);
                }

                if (!keepsTarget) {
                    this.field.flushDisplay();
                    this.field.flushDisplay();
                }

                return !keepsTarget;
            }

            // With no target, it probes 84 px ahead. If there is room and nothing is in the probe,
            // the key scrolls, biased by computeStep unless ensureVisible already handled it.
            ClipRect probe = this.field.scrollIntoView(this.posX, this.posY, 84, 84, targetByte);
            boolean hasRoom;
            if ((hasRoom = this.hasRoomToMove(targetByte)) && !this.field.hitTestSimple(this.posX, this.posY, probe.left, probe.top, probe.width, probe.height, false, targetByte)) {
                if (!this.field.ensureVisible(targetByte, this.posX, this.posY, true)) {
                    short sampleLeft = this.posX;
                    int sampleTop = this.posY;
                    switch (targetByte) {
                        case 0:
                            sampleTop -= 84;
                            break;
                        case 1:
                            sampleTop += 84;
                            break;
                        case 2:
                            sampleLeft -= 84;
                            break;
                        case 3:
                            sampleLeft += 84;
                            break;
                        default:
                            break;
                    }

                    if (selected != null && !ReaderView.containsPoint(selected.x, selected.y, selected.width, selected.height, sampleLeft, sampleTop)) {
                        this.field.refreshIfIdle();
                    }

                    this.computeStep(targetByte);
                }

                return false;
            }

            // Otherwise the cursor steps 60 px and is clamped to the content, 5 px in.
            int savedY = this.posY;
            short savedX = this.posX;
            this.applyOffset(targetByte, 60);
            this.clampToBounds(true, (short) 5);
            if (selected != null && !ReaderView.containsPoint(selected.x, selected.y, selected.width, selected.height, this.posX, this.posY)) {
                this.field.refreshIfIdle();
            }

            // The view rectangle is shifted 5 px up and left and shrunk by 5 px. A cursor outside
            // it is clamped to the view, and the key scrolls; the old position is restored when
            // there is room to scroll.
            ClipRect clampedRect = this.field.viewRect();
            clampedRect.left -= 5;
            clampedRect.top -= 5;
            clampedRect.width -= 5;
            clampedRect.height -= 5;
            if (!clampedRect.contains(this.posX, this.posY)) {
                this.clampToBounds(false, (short) 5);
                this.computeStep(targetByte);
                if (hasRoom) {
                    this.posX = savedX;
                    this.posY = savedY;
                }

                return false;
            }

            this.field.flushDisplay();
            this.field.flushDisplay();
            return true;
        }

        return false;
    }

    /**
     * Probes 60 by 25 px ahead of the cursor. When the probe hits and a selection exists, it
     * centres the cursor in the probe after intersecting it with the selected item's bounds, and
     * returns true.
     */
    private boolean findTarget() {
        ClipRect probe = this.field.scrollIntoView(this.posX, this.posY, 60, 25, this.direction);
        Item target;
        if (this.field.hitTestSimple(this.posX, this.posY, probe.left, probe.top, probe.width, probe.height, true, this.direction)
                && (target = this.field.firstItem()) != null) {
            probe.intersect(target.x, target.y, target.width, target.height);
            this.posX = (short) (probe.left + probe.width / 2);
            this.posY = probe.top + probe.height / 2;
            return true;
        }

        return false;
    }

    /**
     * Sets stepSize to 1 plus the cursor's distance from the centre, counted in quarters of the
     * centre's offset from the view edge. It is negated when the cursor is already past the centre
     * in the direction of travel. Example: centreY 160, top 0 and posY 60 moving up give quarter
     * 40 and 100/40+1 = 3; the cursor is above the centre, so the result is -3.
     */
    private void computeStep(byte dir) {
        short centerX = this.field.centerX();
        short centerY = this.field.centerY();
        short quarterWidth = (short) (centerX - this.field.getLeftOffset() >> 2);
        short quarterHeight = (short) (centerY - this.field.getTopOffset() >> 2);
        short distanceX = (short) Math.abs(centerX - this.posX);
        short distanceY = (short) Math.abs(centerY - this.posY);
        this.stepSize = 0;
        switch (dir) {
            case 0:
                this.stepSize = (short) (distanceY / quarterHeight + 1);
                if (this.posY < centerY) {
                    this.stepSize = (short) (-this.stepSize);
                    return;
                }
                break;
            case 1:
                this.stepSize = (short) (distanceY / quarterHeight + 1);
                if (this.posY > centerY) {
                    this.stepSize = (short) (-this.stepSize);
                    return;
                }
                break;
            case 2:
                this.stepSize = (short) (distanceX / quarterWidth + 1);
                if (this.posX < centerX) {
                    this.stepSize = (short) (-this.stepSize);
                }
                break;
            case 3:
                this.stepSize = (short) (distanceX / quarterWidth + 1);
                if (this.posX > centerX) {
                    this.stepSize = (short) (-this.stepSize);
                    return;
                }
                break;
            default:
                return;
        }
    }

    /**
     * Clamps only the axis of the current direction, to the content or to the view rectangle,
     * inset by margin at the near edge and margin plus 4 at the far edge. Example: content width
     * 480 with margin 5 allows x from 5 to 471.
     */
    private void clampToBounds(boolean wholeContent, short margin) {
        short minX = margin;
        short maxX = (short) (this.field.getContentWidth() - 4 - margin);
        int minY = margin;
        int maxY = this.field.getContentHeight() - 4 - margin;
        if (!wholeContent) {
            ClipRect view = this.field.viewRect();
            minX = (short) (view.left + margin);
            maxX = (short) (view.getRight() - 4 - margin);
            minY = view.top + margin;
            maxY = view.getBottom() - 4 - margin;
        }

        if (this.direction == 2 || this.direction == 3) {
            this.posX = (short) clamp(this.posX, minX, maxX);
        }

        if (this.direction == 0 || this.direction == 1) {
            this.posY = clamp(this.posY, minY, maxY);
        }
    }

    /**
     * View mode 1 checks the scroll offsets; other modes check clipRect. Up and left need a top or
     * left other than 0, while down and right need the bottom or right edge short of the content
     * size. Unknown directions report room.
     */
    private boolean hasRoomToMove(byte dir) {
        int viewMode = this.field.getViewMode();
        short viewLeft = this.field.getLeftOffset();
        int viewTop = this.field.getTopOffset();
        switch (dir) {
            case 0:
                if ((viewMode != 1 ? this.clipRect.top : viewTop) != 0) {
                    return true;
                }
                return false;
            case 1:
                if ((viewMode != 1 ? this.clipRect.getBottom() : viewTop + this.field.scaleToBuffer(this.field.getViewHeight())) < this.field.getContentHeight()) {
                    return true;
                }
                return false;
            case 2:
                if ((viewMode != 1 ? this.clipRect.left : viewLeft) != 0) {
                    return true;
                }
                return false;
            case 3:
                if ((viewMode != 1 ? this.clipRect.getRight() : viewLeft + this.field.scaleToBuffer(this.field.getViewWidth())) < this.field.getContentWidth()) {
                    return true;
                }
                return false;
            default:
                return true;
        }
    }

    /**
     * True once the view's bottom, in buffer units, reaches the content height.
     */
    public final boolean isAtBottom() {
        int top = this.field.getTopOffset();
        return top + this.field.scaleToBuffer(this.field.getViewHeight()) >= this.field.getContentHeight();
    }

    /**
     * Creates the offscreen image only once, as wide as the screen and as tall as the field's top
     * margin; a margin of 0 or less creates nothing.
     */
    public final void createBuffer() {
        short bufferHeight = this.field.getTopMargin();
        if (this.offscreenImage == null && bufferHeight > 0) {
            this.offscreenImage = Image.createImage(GameScreen.getScreenWidth(), bufferHeight);
            this.offscreenGraphics = new Graphics2(this.offscreenImage.getGraphics());
        }
    }

    /**
     * The origin is shifted by minus clipRect's corner so that content at that corner lands at the
     * image's top-left. Holding the clipRect lock keeps releaseBuffer from dropping the image
     * during a paint.
     */
    public final void render() {
        synchronized (this.clipRect) {
            if (this.offscreenGraphics != null && this.offscreenImage != null) {
                this.offscreenGraphics.setOrigin(-this.clipRect.left, -this.clipRect.top, true);
                this.field.paintBuffered(this.offscreenGraphics, this.clipRect.left, this.clipRect.top, this.offscreenImage.getWidth(), this.offscreenImage.getHeight());
            }
        }
    }

    /**
     * Takes the same lock as render before dropping the image and its graphics.
     */
    public final void releaseBuffer() {
        synchronized (this.clipRect) {
            this.offscreenImage = null;
            this.offscreenGraphics = null;
        }
    }

    // The names ReaderView, BrowserPage2 and ShortcutHandler use for the members above.
    public final void stopMotion() {
        this.stopTimer();
    }

    public final void clear() {
        this.stopTimer();
    }

    public final void prepareZoom() {
        this.stopTimer();
    }

    public final void recenter() {
        this.snapToArena();
    }

    public final void activate() {
        this.enable(true);
    }

    public final void moveTo(short x, int y) {
        this.setPosition(x, y);
    }

    /**
     * setAlignment and setMode both only set the move direction.
     */
    public final void setAlignment(byte direction) {
        this.direction = direction;
    }

    public final void setMode(byte direction) {
        this.direction = direction;
    }

    public final boolean handleKey(int keyCode, boolean shiftHeld) {
        return this.handleKeyPress(keyCode, shiftHeld);
    }

    public final void fling(int distance, byte targetByte, boolean shiftHeld) {
        this.startDash(distance, targetByte, shiftHeld);
    }

    public final boolean scroll(byte dir, int travel, int duration) {
        return this.sendMoveRequest(dir, travel, duration);
    }

    public final boolean drag(byte dir, int travel, byte dir2, int travel2) {
        return this.sendPushRequest(dir, travel, dir2, travel2);
    }

    public final void buildPreview() {
        this.createBuffer();
    }

    public final void updatePreview() {
        this.render();
    }

    public final void releasePreview() {
        this.releaseBuffer();
    }
}

/*
 * A startup screen that paints a logo, a wrapped status message and a progress bar, all placed at
 * fixed fractions of the screen size. Entering it starts a background thread, only once. That
 * thread repeatedly asks the Stepper for the next progress value and repaints until the value
 * reaches 100, with a DotProgressThread running alongside. The message can be replaced through
 * setText at any time, and input events are ignored.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StatusText extends BaseCanvas implements Navigator, Runnable {
    private String text;
    private int textColor = 0xFFFFFF;
    private int backgroundColor = 0x156199;
    private Image iconImage;
    private Image logoImage;
    private int progressWidth = 0;
    private Stepper stepper;
    private boolean started;

    public final synchronized void setText(String text) {
        this.text = text;
    }

    public final synchronized String getText() {
        return this.text;
    }

    public StatusText(Stepper stepper) {
        this.stepper = stepper;
        try {
            // A missing or unreadable logo leaves logoImage null instead of failing construction.
            if (this.logoImage == null) {
                this.logoImage = Image.createImage("/cx");
            }
        } catch (Exception e) {
            this.logoImage = null;
        }
    }

    public final void paint(Graphics g) {
        Graphics2 g2 = new Graphics2(g);
        // The icon is loaded on first paint and kept; a failure only prints the stack trace, so a
        // later paint tries again.
        if (this.iconImage == null) {
            try {
                this.iconImage = Image.createImage("/cv");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        int h = this.getHeight();
        int w = this.getWidth();
        g2.setColor(this.backgroundColor);
        g2.fillRect(0, 0, w, h);
        // Positions are fractions of a reference size, with multiplication done before division so
        // integer math keeps precision; e.g. height 320 puts the logo bottom at 273.
        g2.drawImage(this.logoImage, w / 2, 205 * h / 240, Graphics.BOTTOM | Graphics.HCENTER);
        Font defaultFont;
        try {
            defaultFont = Utils.getFont(0, 0, 0);
        } catch (Exception e) {
            defaultFont = Font.getDefaultFont();
        }

        g2.graphics.setColor(204, 204, 204);
        g2.setFont(defaultFont);
        g2.drawString(" ", 120 * w / 240, 196 * h / 320, Graphics.TOP | Graphics.HCENTER);
        Font messageFont;
        try {
            messageFont = Utils.getFont(0, 0, 8);
        } catch (Exception e) {
            messageFont = Font.getDefaultFont();
        }

        if (this.text != null) {
            g2.setColor(this.textColor);
            g2.setFont(messageFont);
            // Lines wrap to the width less 10 pixels and are stacked one font height plus one
            // pixel apart, starting at 215/240 of the height.
            String[] lines = Utils.wrapText(this.text, messageFont, w - 10, w - 10);
            int y = h * 215 / 240;

            for (int i = 0; i < lines.length; ++i) {
                g2.drawString(lines[i], w / 2, y, Graphics.TOP | Graphics.HCENTER);
                y += messageFont.getHeight() + 1;
            }
        }

        // The bar track is six one-pixel rows from 7/48 to 41/48 of the width, e.g. 35 to 205 on a
        // 240-wide screen; the filled rows are then drawn over it from the same start.
        int progressY = h * 205 / 240;
        g2.setColor(0x3F91DA);
        g2.drawLine(w * 7 / 48, progressY + 0, w * 41 / 48, progressY + 0);
        g2.setColor(0x3684CC);
        g2.drawLine(w * 7 / 48, progressY + 1, w * 41 / 48, progressY + 1);
        g2.setColor(0x2464A4);
        g2.drawLine(w * 7 / 48, progressY + 2, w * 41 / 48, progressY + 2);
        g2.setColor(0x174A81);
        g2.drawLine(w * 7 / 48, progressY + 3, w * 41 / 48, progressY + 3);
        g2.setColor(0x0B3067);
        g2.drawLine(w * 7 / 48, progressY + 4, w * 41 / 48, progressY + 4);
        g2.setColor(0x002C60);
        g2.drawLine(w * 7 / 48, progressY + 5, w * 41 / 48, progressY + 5);
        g2.setColor(0x00A2DB);
        // The fill always extends at least one pixel past the track start, even at progress 0.
        g2.drawLine(w * 7 / 48, progressY + 0, w * 7 / 48 + 1 + this.progressWidth, progressY + 0);
        g2.setColor(0x019EE5);
        g2.drawLine(w * 7 / 48, progressY + 1, w * 7 / 48 + 1 + this.progressWidth, progressY + 1);
        g2.setColor(0x019FE6);
        g2.drawLine(w * 7 / 48, progressY + 2, w * 7 / 48 + 1 + this.progressWidth, progressY + 2);
        g2.setColor(0x00A1E1);
        g2.drawLine(w * 7 / 48, progressY + 3, w * 7 / 48 + 1 + this.progressWidth, progressY + 3);
        g2.setColor(0x00A1EA);
        g2.drawLine(w * 7 / 48, progressY + 4, w * 7 / 48 + 1 + this.progressWidth, progressY + 4);
        g2.setColor(0x029ED7);
        g2.drawLine(w * 7 / 48, progressY + 5, w * 7 / 48 + 1 + this.progressWidth, progressY + 5);
        // The icon rides at the end of the fill and is clipped to the right of the track start;
        // afterwards the clip is set to the area above the bar.
        g2.setClip(w * 7 / 48 + 1, progressY, w, progressY);
        g2.drawImage(this.iconImage, w * 7 / 48 + 3 + this.progressWidth, progressY + 3, Graphics.VCENTER | Graphics.RIGHT);
        g2.setClip(0, 0, w, progressY);
    }

    public final void run() {
        int progress = 0;
        DotProgressThread actions = null;

        do {
            try {
                if (actions == null) {
                    actions = new DotProgressThread(this);
                    actions.start();
                }

                // step receives the current value and returns the next one. An exception advances
                // the value by one, so failures alone still move progress toward 100.
                progress = this.stepper.step(progress);
            } catch (Exception e) {
                ++progress;
            }

            // 34/4800 equals (41 - 7)/48 divided by 100, so progress 100 fills the whole track;
            // e.g. width 240 and progress 50 give 85 pixels.
            this.progressWidth = 34 * this.getWidth() * progress / 4800;
            this.requestRepaint();
        } while (progress < 100);

        // The dot thread is stopped only after the loop ends, and then the Stepper is told to
        // finish.
        actions.requestStop();
        this.stepper.finish();
    }

    /**
     * Input is ignored while this screen shows.
     */
    public final void handleKeyPressed(int keyCode) {
    }

    public final void handleKeyRepeated(int keyCode) {
    }

    public final void handleKeyReleased(int keyCode) {
    }

    public final void handlePointerPressEvent(int x, int y) {
    }

    public final void handlePointerReleaseEvent(int x, int y) {
    }

    public final void handlePointerDragEvent(int x, int y) {
    }

    /**
     * Paint reads the current size each time, so a repaint is all a size change needs.
     */
    public final void sizeChanged(int w, int h) {
        this.requestRepaint();
    }

    /**
     * Reporting ready also enters the screen, which starts the progress thread on the first call.
     */
    public final boolean isReady() {
        this.onEnter();
        return true;
    }

    public final boolean isCancelled() {
        return true;
    }

    public final void onExit() {
    }

    public final void onEnter() {
        super.stopRepaint();
        // The started flag makes later calls only repeat stopRepaint, without starting a second
        // thread.
        if (!this.started) {
            this.started = true;
            (new Thread(this)).start();
        }
    }

    public final Viewable getDisplayable() {
        return this;
    }
}

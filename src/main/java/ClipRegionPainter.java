/*
 * Draws a translucent region made of one or more rectangles, outlined by their sides minus the
 * parts that lie inside other rectangles. Callers put ClipRect objects into rects. The first paint
 * derives the outline into edges, using clipEdge to cut each side against the other rectangles,
 * and later paints reuse those edges. paint then fills the rectangles' bounding box as one alpha
 * image cached in pixelBuffer, and strokes every edge with a grey halo and a coloured centre line.
 * clear resets rects, edges and the buffer together.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ClipRegionPainter {

    /**
     * ClipRect entries. paint copies them into an array on each call and returns at once when this
     * is empty.
     */
    public Vector rects = null;
    /**
     * Built by the first paint that has rectangles and reused afterwards. It is only rebuilt after
     * clear empties it, so rectangles added without clear keep the old outline.
     */
    public Vector edges = null;
    /**
     * When true, paint skips the translucent fill and draws only the outline.
     */
    public boolean fillDisabled = false;
    /**
     * Fill image kept between paints and dropped by clear.
     */
    private int[] pixelBuffer = null;

    public ClipRegionPainter() {
        this.rects = new Vector(3);
        this.edges = new Vector(12);
    }

    /**
     * Cuts one side of rectangle clipIndex against every other rectangle and stores the visible
     * pieces in edges. start and end are changed in place as the side is cut.
     */
    private void clipEdge(Vertex start, Vertex end, short clipIndex) {
        // Here isClipped is true for a horizontal side, meaning both ends share y.
        boolean isClipped = start.y == end.y;
        short endx = end.x;
        short endy = (short) end.y;
        boolean overlapFound = false;

        for (int i = 0; i < this.rects.size(); ++i) {
            if (i == clipIndex) {
                continue;
            }

            byte result = 0;
            byte intersects;
            ClipRect clipRect = (ClipRect) this.rects.elementAt(i);

            // Value 1 means the side's span overlaps the rectangle along its length and its fixed
            // coordinate lies strictly between the rectangle's opposite sides, so part of the side
            // runs through its interior.
            if (isClipped) {
                intersects = (byte) ((end.x < clipRect.left || start.x > clipRect.getRight()
                    || !(start.y > clipRect.top) || !(start.y < clipRect.getBottom())) ? 0 : 1);
            } else {
                intersects = (byte) ((end.y < clipRect.top || start.y > clipRect.getBottom()
                    || !(start.x > clipRect.left) || !(start.x < clipRect.getRight())) ? 0 : 1);
            }

            if (intersects == 0 && (
                (isClipped && start.y >= clipRect.top && start.y <= clipRect.getBottom())
                || (!isClipped && start.x >= clipRect.left && start.x <= clipRect.getRight()))) {
                intersects = 2;
            }

            // Example: a horizontal side from x 0 to 100 at y 50 meets a rectangle with left 40,
            // right 70, top 20 and bottom 80. It crosses, and start lies left of 40. If
            // contains(100, 50) is false, result is 4 and end.x becomes 40, so the piece from 0 to
            // 40 is kept. The piece from 70 to 100 is handled below.
            if (intersects == 1) {
                if (isClipped) {
                    if (start.x < clipRect.left) {
                        result = (byte) (clipRect.contains(end.x, end.y) ? 3 : 4);
                        end.x = clipRect.left;
                    } else if (start.x == clipRect.left) {
                        if (end.x > clipRect.getRight()) {
                            start.x = (short) clipRect.getRight();
                            result = 2;
                        } else {
                            result = 1;
                        }
                    } else if (end.x > clipRect.getRight()) {
                        start.x = (short) clipRect.getRight();
                        result = 2;
                    } else {
                        result = 1;
                    }
                } else if (start.y < clipRect.top) {
                    result = (byte) (clipRect.contains(end.x, end.y) ? 3 : 4);
                    end.y = clipRect.top;
                } else if (start.y == clipRect.top) {
                    if (end.y > clipRect.getBottom()) {
                        start.y = (short) clipRect.getBottom();
                        result = 2;
                    } else {
                        result = 1;
                    }
                } else if (end.y > clipRect.getBottom()) {
                    start.y = (short) clipRect.getBottom();
                    result = 2;
                } else {
                    result = 1;
                }
            }

            // Any cut drops stored pieces of the same orientation that share this start or end
            // point, so the shorter piece replaces one added for an earlier rectangle.
            if (result > 0) {
                // Remove overlapping edges
                for (int j = 0; j < this.edges.size(); ++j) {
                    Edge edge = (Edge) this.edges.elementAt(j);
                    if (edge.horizontal == isClipped && (edge.start.sameAs(start) || edge.end.sameAs(end))) {
                        this.edges.removeElementAt(j);
                        --j;
                    }
                }

                // Result 1 means the side lies wholly inside another rectangle.
                if (result <= 1) {
                    return;
                }

                this.edges.addElement(new Edge(start, end, isClipped));
                // Result 4 means the side passes through the rectangle. start and end are moved to
                // the remainder beyond the right or bottom side, with end restored from endx and
                // endy.
                if (result == 4) {
                    if (isClipped) {
                        start.x = (short) clipRect.getRight();
                        end.x = endx;
                    } else {
                        start.y = (short) clipRect.getBottom();
                        end.y = endy;
                    }
                    // That remainder is stored here only for the last rectangle; otherwise start
                    // and end carry it into the next iterations.
                    if (i == this.rects.size() - 1) {
                        this.edges.addElement(new Edge(start, end, isClipped));
                    }
                }
            } else if (!overlapFound) {
                // A rectangle that does not cut the side stores it unchanged, at most once per
                // call.
                overlapFound = true;
                this.edges.addElement(new Edge(start, end, isClipped));
            }
        }
    }

    /**
     * Builds edges if needed, fills, then draws the outline, all shifted by xoff and yoff. Here
     * isClipped only picks the darker fill and outline colours.
     */
    public final void paint(Graphics g, int xoff, int yoff, boolean isClipped) {
        if (this.rects.isEmpty()) {
            return;
        }

        ClipRect[] rects = new ClipRect[this.rects.size()];
        this.rects.copyInto(rects);

        if (this.edges.isEmpty()) {
            Vertex start = new Vertex();
            Vertex end = new Vertex();

            // A single rectangle has nothing to cut its sides, so its four sides become edges
            // directly.
            if (rects.length == 1) {
                ClipRect clipRect = rects[0];

                // Top edge
                start.x = clipRect.left;
                start.y = clipRect.top;
                end.x = (short) clipRect.getRight();
                end.y = clipRect.top;
                this.edges.addElement(new Edge(start, end, true));

                // Bottom edge
                start.x = clipRect.left;
                start.y = (short) clipRect.getBottom();
                end.x = (short) clipRect.getRight();
                end.y = (short) clipRect.getBottom();
                this.edges.addElement(new Edge(start, end, true));

                // Left edge
                start.x = clipRect.left;
                start.y = clipRect.top;
                end.x = clipRect.left;
                end.y = (short) clipRect.getBottom();
                this.edges.addElement(new Edge(start, end, false));

                // Right edge
                start.x = (short) clipRect.getRight();
                start.y = clipRect.top;
                end.x = (short) clipRect.getRight();
                end.y = (short) clipRect.getBottom();
                this.edges.addElement(new Edge(start, end, false));
            } else {
                // i is passed so that clipEdge never tests a rectangle against its own sides.
                for (short i = 0; i < rects.length; ++i) {
                    ClipRect clipRect = rects[i];

                    // Top edge
                    start.x = clipRect.left;
                    start.y = clipRect.top;
                    end.x = (short) clipRect.getRight();
                    end.y = clipRect.top;
                    this.clipEdge(start, end, i);

                    // Bottom edge
                    start.x = clipRect.left;
                    start.y = (short) clipRect.getBottom();
                    end.x = (short) clipRect.getRight();
                    end.y = (short) clipRect.getBottom();
                    this.clipEdge(start, end, i);

                    // Left edge
                    start.x = clipRect.left;
                    start.y = clipRect.top;
                    end.x = clipRect.left;
                    end.y = (short) clipRect.getBottom();
                    this.clipEdge(start, end, i);

                    // Right edge
                    start.x = (short) clipRect.getRight();
                    start.y = clipRect.top;
                    end.x = (short) clipRect.getRight();
                    end.y = (short) clipRect.getBottom();
                    this.clipEdge(start, end, i);
                }
            }
        }

        Edge[] edges = null;
        if (!this.edges.isEmpty()) {
            edges = new Edge[this.edges.size()];
            this.edges.copyInto(edges);
        }

        if (!this.fillDisabled) {
            // ARGB fill with alpha 0x50, that is 80 of 255, so the area stays see-through. It is drawn
            // as an image with alpha: drawRGB may write the pixels as they are (MicroEmulator does).
            int color = 0x50E7F8FF;
            if (isClipped) {
                color = 0x50072955;
            }

            try {
                ClipRect clipRect = rects[0];
                ClipRect bounds = new ClipRect(clipRect.left, clipRect.top, clipRect.width, clipRect.height);

                // Grow the bounding box over all rectangles
                for (int i = 1; i < rects.length; ++i) {
                    ClipRect clipRect2 = rects[i];

                    // Example: bounds with left 0, top 0, right 50 and bottom 40, plus a rectangle
                    // with left 30, top 20, right 80 and bottom 60, give a box at 0,0 with width
                    // 80 and height 60.
                    int minX = bounds.left >= clipRect2.left ? clipRect2.left : bounds.left;
                    int minY = bounds.top >= clipRect2.top ? clipRect2.top : bounds.top;
                    int maxX = bounds.getRight() <= clipRect2.getRight() ? clipRect2.getRight() : bounds.getRight();
                    int maxY = bounds.getBottom() <= clipRect2.getBottom() ? clipRect2.getBottom() : bounds.getBottom();

                    bounds.left = (short) minX;
                    bounds.top = minY;
                    bounds.width = (short) (maxX - minX);
                    bounds.height = (maxY - minY);
                }

                int[] pixelBuffer = this.pixelBuffer;
                // A buffer is built only when none is cached or its first pixel is not the current
                // colour, and only for boxes of at most 20000 pixels. The first pixel is the box's
                // top-left corner, so if that corner lies outside every rectangle, the buffer is
                // rebuilt on each paint.
                if ((pixelBuffer == null || pixelBuffer[0] != color) && bounds.width * bounds.height <= 20000) {
                    try {
                        pixelBuffer = new int[bounds.width * bounds.height];
                        this.pixelBuffer = pixelBuffer;
                    } catch (OutOfMemoryError e) {
                        pixelBuffer = new int[bounds.width * bounds.height];
                    }

                    // Only pixels inside a rectangle get the colour; the rest stay 0, which is
                    // fully transparent with alpha processing on.
                    for (int i = 0; i < rects.length; ++i) {
                        ClipRect rect = rects[i];
                        // Example: with a box width of 100, a rectangle 10 across and 5 down from
                        // the box corner starts at 5 * 100 + 10 = 510. After each row, pos skips
                        // 100 - rect.width to reach the next row.
                        int pos = (rect.top - bounds.top) * bounds.width + (rect.left - bounds.left);
                        for (int j = 0; j < rect.height; ++j) {
                            for (int k = 0; k < rect.width; ++k) {
                                pixelBuffer[pos++] = color;
                            }
                            pos += bounds.width - rect.width;
                        }
                    }
                }

                if (pixelBuffer != null) {
                    g.drawImage(Image.createRGBImage(pixelBuffer, bounds.width, bounds.height, true), xoff + bounds.left, yoff + bounds.top, Graphics.TOP | Graphics.LEFT);
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (edges != null) {
            // The first pass draws each edge in light grey one pixel to either side across its
            // direction. This leaves a band around the coloured line drawn in the second pass.
            g.setColor(0xCCCCCC);

            int i;
            Edge edge;
            short x1;
            short y1;
            short x2;
            short y2;
            boolean horizontal;
            for (i = 0; i < edges.length; ++i) {
                edge = edges[i];
                x1 = (short) (xoff + edge.start.x);
                y1 = (short) (yoff + edge.start.y);
                x2 = (short) (xoff + edge.end.x);
                y2 = (short) (yoff + edge.end.y);
                horizontal = (x1 != x2);
                g.drawLine(x1 + (horizontal ? 0 : 1), y1 + (horizontal ? 1 : 0),
                    x2 + (horizontal ? 0 : 1), y2 + (horizontal ? 1 : 0));
                g.drawLine(x1 - (horizontal ? 0 : 1), y1 - (horizontal ? 1 : 0),
                    x2 - (horizontal ? 0 : 1), y2 - (horizontal ? 1 : 0));
            }

            if (isClipped) {
                g.setColor(0x00002B64);
            } else {
                g.setColor(0x001769FB);
            }

            for (i = 0; i < edges.length; ++i) {
                edge = edges[i];
                x1 = (short) (xoff + edge.start.x);
                y1 = (short) (yoff + edge.start.y);
                x2 = (short) (xoff + edge.end.x);
                y2 = (short) (yoff + edge.end.y);
                g.drawLine(x1, y1, x2, y2);
            }
        }
    }

    /**
     * Empties rects and edges and drops the fill buffer, so the next paint rebuilds the outline
     * from the rectangles added afterwards.
     */
    public final void clear() {
        this.rects.removeAllElements();
        this.edges.removeAllElements();
        this.pixelBuffer = null;
    }
}

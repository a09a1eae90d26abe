import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scrolls wrapped text upward through a circular image of bufferLine rows, redrawing one row as
 * each line enters.
 */
public final class ScrollingTextBuffer {

    private PagedText local;
    private Image bufImg;
    private Graphics bufGraphics;
    private String text;
    private short[] line;
    private int totalline = 0;
    private int pos_x;
    private int pos_y;
    private int lineHeight;
    private int viewHeight;
    private int viewWidth;
    private int outputLine;
    private int bufferLine;
    private int bufferHeight;
    private int curBufferLine;
    private int dir;
    private boolean loop;
    private boolean highQuality;
    private int offset;
    private Image[] imgLine;
    private int cachedLine;

    public final void init(String ps, int x, int y, int spacing, int width, int height, PagedText font, boolean loopText, boolean quality) {
        text = ps;
        pos_x = x;
        pos_y = y;
        lineHeight = spacing;
        viewHeight = width;
        viewWidth = height;
        local = font;
        dir = 0;
        loop = loopText;
        highQuality = quality;
        line = local.wrapText(text, viewHeight, false);
        totalline = line[0];
        // Rounded to the nearest whole line: a 100-pixel view at 14 gives 7 lines, 8 buffer rows
        // and 112 pixels.
        outputLine = (viewWidth + lineHeight / 2) / lineHeight;
        // The spare row holds the line partly scrolled in at the edge.
        bufferLine = outputLine + 1;
        bufferHeight = bufferLine * lineHeight;
        reset();
        System.out.println((new StringBuffer()).append("Init circular buffer............ \nOutput line: ").append(outputLine).append("\nBuffer line: ").append(bufferLine).append("\nPos X: ").append(pos_x).append("\nPos Y:").append(pos_y).append("\nLine height: ").append(lineHeight).append("\nText line total: ").append(totalline).toString());
        // One buffer image, or with highQuality one image per row.
        if (!highQuality) {
            bufImg = Image.createImage(viewHeight, bufferHeight);
            bufGraphics = bufImg.getGraphics();
            bufGraphics.setColor(0);
            bufGraphics.fillRect(0, 0, viewHeight, bufferHeight);
        } else {
            imgLine = new Image[bufferLine];
            for (int k1 = 0; k1 < bufferLine; k1++) {
                lineProc(k1);
            }
        }
    }

    public final void scroll(int i) {
        offset += i;
        if (offset < 0) {
            if (loop) {
                offset = 0;
            } else {
                offset = 0;
            }
        } else if (offset > (totalline + outputLine) * lineHeight) {
            if (loop) {
                reset();
            } else {
                offset = (totalline + outputLine) * lineHeight;
            }
        }
        int j = offset / lineHeight;
        // Slot for line j; for example, offset 100 gives j 7 and slot 7 of 8.
        curBufferLine = j % bufferLine;
        // redraw the buffer slot that has just scrolled into view
        if (j > cachedLine) {
            if (j < totalline && j >= 0) {
                drawLine(j, curBufferLine);
            } else {
                lineProc(curBufferLine);
            }
        } else if (j < cachedLine) {
            if (j >= bufferLine - 1 && j <= totalline + bufferLine) {
                drawLine(j - bufferLine + 1, (curBufferLine + 1) % bufferLine);
            } else {
                lineProc((curBufferLine + 1) % bufferLine);
            }
        }
        // Only a change of j redraws, so each row is painted once per line crossing.
        cachedLine = j;
    }

    public final void paint(Graphics g) {
        int i = offset % lineHeight;
        g.setClip(pos_x, pos_y, viewHeight, viewWidth);
        if (!highQuality) {
            // Drawn twice, one buffer height apart, so rows wrapping past the buffer end follow on
            // seamlessly.
            g.drawImage(bufImg, pos_x, pos_y + viewWidth - curBufferLine * lineHeight - i, 0);
            g.drawImage(bufImg, pos_x, (pos_y + viewWidth) - bufferHeight - curBufferLine * lineHeight - i, 0);
        } else {
            for (int j = 0; j <= curBufferLine; j++) {
                if (imgLine[j] != null) {
                    g.drawImage(imgLine[j], pos_x, pos_y + viewWidth + (j - curBufferLine) * lineHeight - i, 0);
                }
            }
            for (int k = curBufferLine + 1; k < bufferLine; k++) {
                if (imgLine[k] != null) {
                    g.drawImage(imgLine[k], pos_x, (pos_y + viewWidth) - bufferHeight + (k - curBufferLine) * lineHeight - i, 0);
                }
            }
        }
    }

    private void drawLine(int i, int j) {
        // Clearing first keeps the previous line's glyphs out of the slot.
        lineProc(j);
        if (!highQuality) {
            local.drawText(bufGraphics, text, line, viewHeight / 2, j * lineHeight, i, 1, 17, -1);
        } else {
            Image image = null;
            Graphics graphics = null;
            image = Image.createImage(viewHeight, lineHeight);
            graphics = image.getGraphics();
            graphics.setColor(0);
            graphics.fillRect(0, 0, viewHeight, lineHeight);
            local.drawText(graphics, text, line, viewHeight / 2, lineHeight / 2, i, 1, 3, -1);
            int ai[] = new int[viewHeight * lineHeight];
            image.getRGB(ai, 0, viewHeight, 0, 0, viewHeight, lineHeight);
            for (int k = 0; k < ai.length; k++) {
                // Black pixels get alpha 0, so each line image overlays without its background.
                if ((ai[k] & 0xffffff) == 0) {
                    ai[k] = 0;
                }
            }

            imgLine[j] = Image.createRGBImage(ai, viewHeight, lineHeight, true);
        }
    }

    private void lineProc(int i) {
        if (!highQuality) {
            bufGraphics.setColor(0);
            bufGraphics.fillRect(0, i * lineHeight, viewHeight, lineHeight);
        } else {
            imgLine[i] = null;
        }
    }

    private void reset() {
        // This is null on the call from init, which builds the image afterwards.
        if (bufGraphics != null) {
            bufGraphics.setColor(0);
            bufGraphics.fillRect(0, 0, viewHeight, bufferHeight);
        }
        curBufferLine = 0;
        // The value -1 makes the first scroll at offset 0 draw line 0.
        cachedLine = -1;
        offset = 0;
    }
}

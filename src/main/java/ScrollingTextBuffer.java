/*
 * Scrolls wrapped text upward through a fixed window by using a few row slots as a circular
 * buffer. init wraps the text with PagedText and sizes the slots; scroll moves a pixel offset and
 * renders at most one newly exposed row per call into its slot; paint joins the slots in ring
 * order with a sub-row shift. Slots live either in one shared black image or, in high-quality
 * mode, as separate per-row images with a transparent background.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollingTextBuffer {

    private PagedText textFont;
    private Image bufImg;
    private Graphics bufGraphics;
    private String text;
    private short[] line;
    /**
     * Number of wrapped rows, read from the first element of the array wrapText returns.
     */
    private int totalline = 0;
    private int pos_x;
    private int pos_y;
    private int lineHeight;
    private int viewWidth;
    private int viewHeight;
    private int outputLine;
    private int bufferLine;
    private int bufferHeight;
    private int curBufferLine;
    private int dir;
    private boolean loop;
    private boolean highQuality;
    /**
     * Scroll distance in pixels: offset / lineHeight is the newest row index, and offset %
     * lineHeight is the shift within that row.
     */
    private int offset;
    private Image[] imgLine;
    /**
     * Row index from the last scroll call; reset sets it to -1 so the first scroll draws row 0.
     */
    private int cachedLine;

    public final void init(String value, int x, int y, int spacing, int width, int height, PagedText font, boolean loopText, boolean quality) {
        text = value;
        pos_x = x;
        pos_y = y;
        lineHeight = spacing;
        viewWidth = width;
        viewHeight = height;
        textFont = font;
        dir = 0;
        loop = loopText;
        highQuality = quality;
        line = textFont.wrapText(text, viewWidth, false);
        totalline = line[0];
        // Visible rows rounded to nearest: height 100 and spacing 30 give (100 + 15) / 30 = 3
        // rows, then 4 slots and a 120-pixel buffer, the extra slot holding the partly scrolled
        // row.
        outputLine = (viewHeight + lineHeight / 2) / lineHeight;
        bufferLine = outputLine + 1;
        bufferHeight = bufferLine * lineHeight;
        // On first init the buffer image does not exist yet, which is why reset checks bufGraphics
        // for null.
        reset();
        System.out.println((new StringBuffer()).append("Init circular buffer............ \nOutput line: ").append(outputLine).append("\nBuffer line: ").append(bufferLine).append("\nPos X: ").append(pos_x).append("\nPos Y:").append(pos_y).append("\nLine height: ").append(lineHeight).append("\nText line total: ").append(totalline).toString());
        // One buffer image, or with highQuality one image per row.
        if (!highQuality) {
            bufImg = Image.createImage(viewWidth, bufferHeight);
            bufGraphics = bufImg.getGraphics();
            bufGraphics.setColor(0);
            bufGraphics.fillRect(0, 0, viewWidth, bufferHeight);
        } else {
            imgLine = new Image[bufferLine];
            for (int slot = 0; slot < bufferLine; slot++) {
                clearSlot(slot);
            }
        }
    }

    public final void scroll(int step) {
        offset += step;
        if (offset < 0) {
            offset = 0;
        } else if (offset > (totalline + outputLine) * lineHeight) {
            if (loop) {
                reset();
            } else {
                offset = (totalline + outputLine) * lineHeight;
            }
        }
        int j = offset / lineHeight;
        curBufferLine = j % bufferLine;
        // redraw the buffer slot that has just scrolled into view
        if (j > cachedLine) {
            if (j < totalline && j >= 0) {
                drawLine(j, curBufferLine);
            } else {
                clearSlot(curBufferLine);
            }
        } else if (j < cachedLine) {
            if (j >= bufferLine - 1 && j <= totalline + bufferLine) {
                drawLine(j - bufferLine + 1, (curBufferLine + 1) % bufferLine);
            } else {
                clearSlot((curBufferLine + 1) % bufferLine);
            }
        }
        cachedLine = j;
    }

    public final void paint(Graphics g) {
        int i = offset % lineHeight;
        g.setClip(pos_x, pos_y, viewWidth, viewHeight);
        if (!highQuality) {
            // Slot curBufferLine sits at the bottom of the view, raised by i; the second copy, one
            // buffer height higher, shows the later slots above. With slot 2 current, spacing 30,
            // height 100 and i 10, slots 3, 0, 1, 2 start at y+0, +30, +60, +90.
            g.drawImage(bufImg, pos_x, pos_y + viewHeight - curBufferLine * lineHeight - i, 0);
            g.drawImage(bufImg, pos_x, (pos_y + viewHeight) - bufferHeight - curBufferLine * lineHeight - i, 0);
        } else {
            for (int j = 0; j <= curBufferLine; j++) {
                if (imgLine[j] != null) {
                    g.drawImage(imgLine[j], pos_x, pos_y + viewHeight + (j - curBufferLine) * lineHeight - i, 0);
                }
            }
            for (int k = curBufferLine + 1; k < bufferLine; k++) {
                if (imgLine[k] != null) {
                    g.drawImage(imgLine[k], pos_x, (pos_y + viewHeight) - bufferHeight + (k - curBufferLine) * lineHeight - i, 0);
                }
            }
        }
    }

    private void drawLine(int lineIndex, int slot) {
        clearSlot(slot);
        if (!highQuality) {
            textFont.drawText(bufGraphics, text, line, viewWidth / 2, slot * lineHeight, lineIndex, 1, Graphics.TOP | Graphics.HCENTER, -1);
        } else {
            Image image = Image.createImage(viewWidth, lineHeight);
            Graphics graphics = image.getGraphics();
            graphics.setColor(0);
            graphics.fillRect(0, 0, viewWidth, lineHeight);
            textFont.drawText(graphics, text, line, viewWidth / 2, lineHeight / 2, lineIndex, 1, Graphics.HCENTER | Graphics.VCENTER, -1);
            int pixels[] = new int[viewWidth * lineHeight];
            image.getRGB(pixels, 0, viewWidth, 0, 0, viewWidth, lineHeight);
            for (int index = 0; index < pixels.length; index++) {
                // Pixels whose RGB is zero become fully zero, so the black fill turns transparent
                // in the RGB image.
                if ((pixels[index] & 0xffffff) == 0) {
                    pixels[index] = 0;
                }
            }

            imgLine[slot] = Image.createRGBImage(pixels, viewWidth, lineHeight, true);
        }
    }

    private void clearSlot(int slot) {
        if (!highQuality) {
            bufGraphics.setColor(0);
            bufGraphics.fillRect(0, slot * lineHeight, viewWidth, lineHeight);
        } else {
            imgLine[slot] = null;
        }
    }

    private void reset() {
        if (bufGraphics != null) {
            bufGraphics.setColor(0);
            bufGraphics.fillRect(0, 0, viewWidth, bufferHeight);
        }
        curBufferLine = 0;
        cachedLine = -1;
        offset = 0;
    }
}

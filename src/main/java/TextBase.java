import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite sheet and bitmap font: image modules, frames of placed modules with collision boxes,
 * animations of frames, and text drawn with the modules as glyphs. PagedText is the class in use.
 *
 * Layout read by load (i8/u8 one byte, i16 two bytes and i32 four bytes little-endian, signed):
 *   i8 pivotX, i8 pivotY      mirror axis: a flipped part or box at x of width w goes to 2*pivotX-x-w
 *                             (0,0 for actor sheets; half the tile size for tiles, 5,5 for 10x10, so they flip in place)
 *   i16 M, M x {i16 sx, i16 sy, u8 w, u8 h}            modules: rectangles of the image
 *   i16 F, F x u8 parts of each frame,
 *          then all parts in frame order x {i16 module, i16 dx, i16 dy, u8 flags},
 *          F x u8 boxes of each frame,
 *          then all boxes in frame order x {i16 x, i16 y, u8 w, u8 h}   (box 0 main, box 1 alt)
 *   i16 A, A x u8 aframes of each animation,
 *          then all aframes x {i16 frame, u8 delay (0 holds), i16 dx, i16 dy, u8 flags}
 *   u8 lineHeight, u8 lineSpacing, i8 charSpacing, u8 highlight palette,
 *   i16 C, C x {i16 char, i16 module}                  glyphs; C is 0 for a sheet that is no font
 *   u8 P, P x {i32 length, PNG}                        one image per palette, same layout each
 * Flags bit 0 mirrors in x, bit 1 in y. Text between '{' and '}' uses the highlight palette;
 * the braces are never drawn, so the font must not map them. Load flag 2 decodes every
 * palette's image at once; otherwise each is decoded when first drawn.
 */
abstract class TextBase {
    static int wrapWidth = 124;
    static int pageLines;
    static int pageStartLine;
    static int lineCount;
    static short[][] slotKeys;
    static TextBase[][] slotValues;
    private static final int[] TRANSFORMS = {0, 2, 1, 3};

    byte[] charWidths;
    byte[] charHeights;
    private byte[] data;
    private int pos;
    private int pivotX;
    private int pivotY;
    private short[] modX, modY;
    private short[] partStart, partModule, partX, partY;
    private byte[] partFlags;
    private short[] boxStart, boxX, boxY;
    private byte[] boxW, boxH;
    private short[] animStart, afFrame, afX, afY;
    private byte[] afDelay, afFlags;
    private int lineHeight, lineSpacing, charSpacing, hlPalette;
    private short[] mapChar, mapModule;
    private int[] pngOff, pngLen;
    private Image[] images;
    private int palette;

    static void initPool(int n) {
        slotKeys = new short[n][];
        slotValues = new TextBase[n][];
    }

    static void releaseBlock(int slot, int mode) {
        slotKeys[slot] = null;
        slotValues[slot] = null;
    }

    abstract void accumulateOffset(int[] metrics, int anim, int aframe, int box, int flags);

    private int u8() {
        return data[pos++] & 255;
    }

    private int i16() {
        return (short) (u8() | u8() << 8);
    }

    // reads n counts and returns their running sums, so entries of item i run from s[i] to s[i+1]
    private short[] starts(int n) {
        short[] s = new short[n + 1];
        for (int i = 0; i < n; i++) {
            s[i + 1] = (short) (s[i] + u8());
        }
        return s;
    }

    void load(byte[] bytes, int offset, byte flags) {
        data = bytes;
        pos = offset;
        pivotX = (byte) u8();
        pivotY = (byte) u8();
        int n = i16();
        modX = new short[n];
        modY = new short[n];
        charWidths = new byte[n];
        charHeights = new byte[n];
        for (int i = 0; i < n; i++) {
            modX[i] = (short) i16();
            modY[i] = (short) i16();
            charWidths[i] = (byte) u8();
            charHeights[i] = (byte) u8();
        }
        n = i16();
        partStart = starts(n);
        int total = partStart[n];
        partModule = new short[total];
        partX = new short[total];
        partY = new short[total];
        partFlags = new byte[total];
        for (int i = 0; i < total; i++) {
            partModule[i] = (short) i16();
            partX[i] = (short) i16();
            partY[i] = (short) i16();
            partFlags[i] = (byte) u8();
        }
        boxStart = starts(n);
        total = boxStart[n];
        boxX = new short[total];
        boxY = new short[total];
        boxW = new byte[total];
        boxH = new byte[total];
        for (int i = 0; i < total; i++) {
            boxX[i] = (short) i16();
            boxY[i] = (short) i16();
            boxW[i] = (byte) u8();
            boxH[i] = (byte) u8();
        }
        n = i16();
        animStart = starts(n);
        total = animStart[n];
        afFrame = new short[total];
        afDelay = new byte[total];
        afX = new short[total];
        afY = new short[total];
        afFlags = new byte[total];
        for (int i = 0; i < total; i++) {
            afFrame[i] = (short) i16();
            afDelay[i] = (byte) u8();
            afX[i] = (short) i16();
            afY[i] = (short) i16();
            afFlags[i] = (byte) u8();
        }
        lineHeight = u8();
        lineSpacing = u8();
        charSpacing = (byte) u8();
        hlPalette = u8();
        n = i16();
        mapChar = new short[n];
        mapModule = new short[n];
        for (int i = 0; i < n; i++) {
            mapChar[i] = (short) i16();
            mapModule[i] = (short) i16();
        }
        n = u8();
        pngOff = new int[n];
        pngLen = new int[n];
        images = new Image[n];
        for (int i = 0; i < n; i++) {
            pngLen[i] = i16() & 0xFFFF | i16() << 16;
            pngOff[i] = pos;
            pos += pngLen[i];
            if ((flags & 2) != 0) {
                image(i);
            }
        }
        palette = 0;
    }

    private Image image(int p) {
        if (images == null || p < 0 || p >= images.length) {
            return null;
        }
        if (images[p] == null) {
            images[p] = Image.createImage(data, pngOff[p], pngLen[p]);
        }
        return images[p];
    }

    void release() {
        images = null;
        data = null;
        partStart = null;
        animStart = null;
    }

    // drops the image of palette p; it is decoded again when next drawn
    void release(int p, int unused) {
        if (images != null && p >= 0 && p < images.length) {
            images[p] = null;
        }
    }

    void loadSlot(int p) {
        image(p);
    }

    // A negative value keeps the current palette, one past the last selects palette 0.
    void setPalette(int p) {
        if (p >= 0) {
            palette = images == null || p >= images.length ? 0 : p;
        }
    }

    int getPalette() {
        return palette;
    }

    // index of an animation frame in the aframe tables, or -1
    private int aframe(int anim, int aframe) {
        if (animStart == null || anim < 0 || anim >= animStart.length - 1 || aframe < 0
                || aframe >= animStart[anim + 1] - animStart[anim]) {
            return -1;
        }
        return animStart[anim] + aframe;
    }

    // An unknown animation has one frame, so a wait for its end finishes at once.
    int frameCount(int anim) {
        if (animStart == null || anim < 0 || anim >= animStart.length - 1) {
            return 1;
        }
        return animStart[anim + 1] - animStart[anim];
    }

    int frameDelay(int anim, int aframe) {
        int i = aframe(anim, aframe);
        return i < 0 ? 0 : afDelay[i] & 255;
    }

    int mirrorFlags(int anim, int aframe) {
        int i = aframe(anim, aframe);
        return i < 0 ? 0 : afFlags[i] & 3;
    }

    int offsetX(int anim, int aframe) {
        int i = aframe(anim, aframe);
        return i < 0 ? 0 : afX[i];
    }

    int offsetY(int anim, int aframe) {
        int i = aframe(anim, aframe);
        return i < 0 ? 0 : afY[i];
    }

    private static int mirror(int v, int size, int flip, int pivot) {
        return flip != 0 ? 2 * pivot - v - size : v;
    }

    // Box -1 stands for the drawn extent: the union of the frame's module rectangles.
    void layout(int anim, int aframe, int box, int[] out, int flags, boolean unused) {
        int i = aframe(anim, aframe);
        placeChars(i < 0 ? -1 : afFrame[i], box, out, flags ^ mirrorFlags(anim, aframe));
    }

    // Sets out to {x, y, w, h} of box `box` of `frame`, or {0, 0, 0, 0} when there is none.
    void placeChars(int frame, int box, int[] out, int flags) {
        out[0] = out[1] = out[2] = out[3] = 0;
        if (partStart == null || frame < 0 || frame >= partStart.length - 1) {
            return;
        }
        if (box >= 0) {
            int i = boxStart[frame] + box;
            if (i < boxStart[frame + 1]) {
                out[2] = boxW[i] & 255;
                out[3] = boxH[i] & 255;
                out[0] = mirror(boxX[i], out[2], flags & 1, pivotX);
                out[1] = mirror(boxY[i], out[3], flags & 2, pivotY);
            }
            return;
        }
        for (int i = partStart[frame]; i < partStart[frame + 1]; i++) {
            int m = partModule[i];
            int w = charWidths[m] & 255;
            int h = charHeights[m] & 255;
            int x = mirror(partX[i], w, flags & 1, pivotX);
            int y = mirror(partY[i], h, flags & 2, pivotY);
            if (i > partStart[frame]) {
                w = Math.max(x + w, out[0] + out[2]) - (x = Math.min(x, out[0]));
                h = Math.max(y + h, out[1] + out[3]) - (y = Math.min(y, out[1]));
            }
            out[0] = x;
            out[1] = y;
            out[2] = w;
            out[3] = h;
        }
    }

    // The drawn extent of an animation frame as left, top, right, bottom, placed at (x, y).
    void accumulateBox(int[] out, int anim, int aframe, int x, int y, int flags) {
        accumulateOffset(out, anim, aframe, -1, flags);
        out[0] += x;
        out[2] += x;
        out[1] += y;
        out[3] += y;
    }

    void drawSprite(Graphics g, int module, int x, int y, int flags) {
        Image img = image(palette);
        if (g != null && img != null && module >= 0 && module < modX.length && charWidths[module] != 0
                && charHeights[module] != 0) {
            g.drawRegion(img, modX[module], modY[module], charWidths[module] & 255, charHeights[module] & 255,
                    TRANSFORMS[flags & 3], x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    // Draws a frame at (x - ox, y - oy), mirrored by flags.
    void drawFrame(Graphics g, int frame, int x, int y, int flags, int ox, int oy) {
        if (partStart == null || frame < 0 || frame >= partStart.length - 1) {
            return;
        }
        for (int i = partStart[frame]; i < partStart[frame + 1]; i++) {
            int m = partModule[i];
            drawSprite(g, m, x - ox + mirror(partX[i], charWidths[m] & 255, flags & 1, pivotX),
                    y - oy + mirror(partY[i], charHeights[m] & 255, flags & 2, pivotY), flags ^ partFlags[i]);
        }
    }

    // Draws an animation frame; its offset flips with the flags, as in accumulateOffset.
    void drawFrame(Graphics g, int anim, int aframe, int x, int y, int flags, int ox, int oy) {
        int i = aframe(anim, aframe);
        if (i >= 0) {
            int f = flags ^ afFlags[i];
            drawFrame(g, afFrame[i], x + ((f & 1) != 0 ? -afX[i] : afX[i]), y + ((f & 2) != 0 ? -afY[i] : afY[i]), f,
                    ox, oy);
        }
    }

    int lineHeight() {
        return lineHeight;
    }

    int lineSpacing() {
        return lineSpacing;
    }

    // module of a character, or -1
    private int glyph(char c) {
        for (int i = 0; mapChar != null && i < mapChar.length; i++) {
            if (mapChar[i] == (short) c) {
                return mapModule[i];
            }
        }
        return -1;
    }

    // width of a character with the spacing after it; unmapped characters and braces have none
    private int advance(char c) {
        int m = glyph(c);
        return m < 0 ? 0 : (charWidths[m] & 255) + charSpacing;
    }

    private int width(String s, int from, int to) {
        int w = 0;
        for (int i = from; i < to; i++) {
            w += advance(s.charAt(i));
        }
        return w - charSpacing;
    }

    /**
     * Breaks s into lines at most width pixels wide, at the last space that fits, or mid-word when
     * a word is too long; '\n' breaks unless it ends s. Returns {line count n, start of line 1, ..., start
     * of line n-1, s.length()}.
     */
    short[] wrapText(String s, int width, boolean unused) {
        short[] r = new short[s.length() + 2];
        int n = 1;
        int start = 0;
        int space = -1;
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            w += advance(c);
            if (c == '\n') {
                if (i + 1 < s.length()) {
                    r[n++] = (short) (start = i + 1);
                }
                w = 0;
            } else if (c == ' ') {
                space = i;
            } else if (i > start && w - charSpacing > width) {
                r[n++] = (short) (start = space > start ? space + 1 : i);
                w = width(s, start, i + 1) + charSpacing;
            }
        }
        r[0] = (short) n;
        r[n] = (short) s.length();
        return r;
    }

    // the longest start of s that fits in width pixels
    String fitText(String s, int width) {
        int i = 0;
        int w = 0;
        while (i < s.length() && (w += advance(s.charAt(i))) - charSpacing <= width) {
            i++;
        }
        return s.substring(0, i);
    }

    void drawText(Graphics g, String s, int x, int y, int anchor, int start, int end) {
        drawText(g, s.substring(start, end), new short[] {1, (short) (end - start)}, x, y, 0, 1, anchor, -1);
    }

    void drawString(Graphics g, String s, int x, int y, int anchor) {
        drawText(g, s, new short[] {1, (short) s.length()}, x, y, 0, 1, anchor, -1);
    }

    // top of a block of lines drawn at y with the vertical bits of anchor (none means TOP)
    private int blockTop(int y, int lines, int anchor) {
        int h = lines * (lineHeight + lineSpacing) - lineSpacing;
        return (anchor & Graphics.VCENTER) != 0 ? y - h / 2 : (anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0 ? y - h : y;
    }

    /**
     * Draws lines first to first+lines-1 of s, split by breaks from wrapText, each aligned at x by
     * the horizontal bits of anchor (none means LEFT); end, unless -1, is where drawing stops.
     */
    void drawText(Graphics g, String s, short[] breaks, int x, int y, int first, int lines, int anchor, int end) {
        if (g == null) {
            return;
        }
        int outer = palette;
        y = blockTop(y, lines, anchor);
        for (int k = first; k < first + lines && k < breaks[0]; k++) {
            int from = k == 0 ? 0 : breaks[k];
            int to = end >= 0 && breaks[k + 1] > end ? end : breaks[k + 1];
            while (to > from && (s.charAt(to - 1) == ' ' || s.charAt(to - 1) == '\n')) {
                to--;
            }
            int w = width(s, from, to);
            int cx = (anchor & Graphics.HCENTER) != 0 ? x - w / 2 : (anchor & Graphics.RIGHT) != 0 ? x - w : x;
            for (int i = from; i < to; i++) {
                char c = s.charAt(i);
                if (c == '{' || c == '}') {
                    palette = c == '{' ? hlPalette : outer;
                }
                int m = glyph(c);
                if (m >= 0) {
                    drawSprite(g, m, cx, y, 0);
                    cx += (charWidths[m] & 255) + charSpacing;
                }
            }
            y += lineHeight + lineSpacing;
        }
        palette = outer;
    }

    /**
     * Draws s wrapped at wrapWidth; when pageLines is set, only that many lines from
     * pageStartLine. Sets lineCount to the number of lines of the whole text and returns the
     * bottom of the drawn block. With g null it only measures.
     */
    int drawWrapped(Graphics g, String s, int x, int y, int anchor) {
        short[] breaks = wrapText(s, wrapWidth, false);
        lineCount = breaks[0];
        int first = pageLines > 0 ? pageStartLine : 0;
        int lines = pageLines > 0 ? Math.max(0, Math.min(pageLines, lineCount - first)) : lineCount;
        drawText(g, s, breaks, x, y, first, lines, anchor, -1);
        return blockTop(y, lines, anchor) + lines * (lineHeight + lineSpacing);
    }
}

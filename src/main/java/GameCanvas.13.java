/*
 * Static drawing helpers for a MIDP Canvas: they clip, scale, colour-key and blend ARGB pixel
 * arrays and paint colour gradients, then send the pixels to drawRgbTransformed in blocks sized to
 * a shared scratch buffer. Shared static state decides what they do: flags gates transformTexture,
 * which draws only while bit 0x2000 is set, and settings row 13 supplies the scale and alpha.
 * keyTable and the Sprite buffers supply the pixels. Several helpers work with the axes swapped
 * through the mirrored clip and line helpers. Calls to setFlag and clearBlendFlag therefore decide
 * whether later transformTexture calls draw anything.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * All state lives in static fields, so every helper reads and writes the same flags, settings and
 * buffers.
 */
public final class GameCanvas extends Canvas implements Display2, Renderable, Updatable, Input, Runnable, KeyMap {

  /**
   * Destination for tileTexture, which takes no Graphics argument, so it must be set before
   * tileTexture runs.
   */
  public static Graphics canvasGraphics = null;

  public static int score;

  /**
   * Pixel source for drawTiledRegion, passed with offset 0 and a scan length of ch or 16.
   */
  private static int[] keyTable;

  /**
   * Bit set changed by setFlag and clearBlendFlag; transformTexture draws only while bit 0x2000 is
   * set.
   */
  static int flags;

  /**
   * Draw settings; row 13 holds the alpha mode, the scale shared by both axes
   * (100 = use the per-axis values), the alpha level and the x and y scale.
   */
  static int[][] settings;

  public static int[] colorTable;

  /**
   * Set by transformTexture to the size being drawn; it is swapped with targetHeight when
   * transform bit 2 swaps the axes.
   */
  static int targetWidth;

  static int targetHeight;

  /**
   * Holds the transparent argument of the last transformTexture call.
   */
  static boolean blend;

  /**
   * Collects each of bits 0-4 passed to setFlag, even after a later group clear drops them from flags.
   */
  private static int dirtyMask;

  public static boolean isNewGame;

  private static Actor2 cursorMenuC;

  public static boolean showPlayerPosition;

  private static byte[] data;

  /**
   * Running total increased by addElapsed.
   */
  private static int elapsed;

  private static long startTime;

  /**
   * Fills the region, limited to the current clip, with keyTable pixels,
   * drawn in blocks of at most 16x16.
   *
   * @param g graphics context
   * @param x region x
   * @param y region y
   * @param w region width
   * @param h region height
   */
  public static void drawTiledRegion(Graphics g, int x, int y, int w, int h) {
    // The clip is read with its axes swapped: clipY bounds the x range and the mirrored clip left
    // bounds the y range, matching the setClipMirrored call that restores it.
    int clipY1 = g.getClipY();
    int clipX1 = mirroredClipLeft(g);
    int clipH = g.getClipHeight();
    int clipW = g.getClipWidth();
    // Intersect the region with the clip; for example, region x 0..30 against clip 10..20 gives x1
    // 10, x2 20 and cw 10.
    int x1 = x > clipY1 ? x : clipY1;
    int y1 = y > clipX1 ? y : clipX1;
    int x2 = (x + w < clipY1 + clipH) ? (x + w) : (clipY1 + clipH);
    int y2 = (y + h < clipX1 + clipW) ? (y + h) : (clipX1 + clipW);
    int cw = x2 - x1;
    int ch = y2 - y1;
    // When the region and the clip do not overlap, nothing is drawn and the clip is left
    // untouched.
    if (cw <= 0 || ch <= 0) {
      return;
    }
    // Narrow the clip so the 16x16 blocks cannot paint past the region; the last call puts the
    // saved clip back.
    setClipMirrored(g, x1, y1, cw, ch);
    // x and y swap roles for the pixel blit
    int top = Sprite.screenWidth - y1 - ch;
    // Under 256 pixels (15x15 = 225) one blit covers the region. A 20x20 region (400) is tiled in
    // 16-pixel steps, and the clip cuts off the blocks that overrun its edge.
    if (ch * cw < 256) {
      drawRgbTransformed(g, keyTable, 0, ch, top, x1, ch, cw, true, true, 0, -1, false);
    } else {
      for (int cy = top; cy < top + ch; cy += 16) {
        for (int cx = x1; cx < x1 + cw; cx += 16) {
          drawRgbTransformed(g, keyTable, 0, 16, cy, cx, 16, 16, true, true, 0, -1, false);
        }
      }
    }
    setClipMirrored(g, clipY1, clipX1, clipH, clipW);
  }

  /**
   * Draws a block of pixels. The offset argument is not used; 0 is passed on.
   *
   * @param graphics     destination graphics
   * @param pixels       source pixel array
   * @param offset       ignored
   * @param scanLength   row stride in pixels
   * @param x            destination x coordinate
   * @param y            destination y coordinate
   * @param width        copy width
   * @param height       copy height
   * @param processAlpha whether the alpha channel is used
   */
  private static final void blitArray(Graphics graphics, int[] pixels, int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha) {
    drawRgbTransformed(graphics, pixels, 0, scanLength, x, y, width, height, processAlpha, true, 0, -1, false);
  }

  /**
   * Sets a flag bit. Setting a bit of the 0x9ff group first clears the rest of that group;
   * bits 0-4 are also recorded in the dirty mask.
   *
   * @param bit     flag bit index to set
   * @param ignored not used
   */
  static final void setFlag(int bit, boolean ignored) {
    // The group is cleared before the bit is set, so setting bit 3 (8, inside 0x9ff) leaves only
    // bit 3 of the group. Bit 13 (0x2000) lies outside both masks and simply stays set.
    if ((1 << bit & 0x9ff) != 0) {
      flags &= ~0x9ff;
    }
    flags |= 1 << bit;
    // Bits 0-4 (mask 31) are also kept in dirtyMask, which no group clear touches.
    if ((1 << bit & 31) != 0) {
      dirtyMask |= 1 << bit;
    }
  }

  /**
   * Clears the blend flag (0x2000); the arguments are not used.
   */
  static final void clearBlendFlag(int bit, boolean ignored) {
    // After this call transformTexture draws nothing until setFlag(13, ...) sets the bit again.
    flags &= ~0x2000;
  }

  /**
   * Adds to the elapsed counter.
   *
   * @param amount value to add
   */
  static final void addElapsed(int amount) {
    elapsed += amount;
  }

  static final void onEvent(int type, int key, int param) {
  }

  static void paintOverlay(Graphics graphics) {
  }

  /**
   * Returns the horizontal scale percentage: the shared scale settings[13][1],
   * or settings[13][3] when the shared scale is 100.
   */
  static final int getScaleX() {
    // For example, a shared scale of 150 applies to both axes, while a shared 100 with
    // settings[13][3] = 50 gives 50.
    return settings[13][1] != 100 ? settings[13][1] : settings[13][3];
  }

  /**
   * Returns the vertical scale percentage: the shared scale settings[13][1],
   * or settings[13][4] when the shared scale is 100.
   */
  static final int getScaleY() {
    return settings[13][1] != 100 ? settings[13][1] : settings[13][4];
  }

  /**
   * Sets the shared, horizontal and vertical scale (settings[13][1], [3], [4]) to one value.
   *
   * @param value new scale percentage
   */
  static final void setSettings(int value) {
    // A value other than 100 then acts through the shared slot; a value of 100 makes both getters
    // fall through to per-axis slots that also hold 100.
    settings[13][1] = settings[13][3] = settings[13][4] = value;
  }

  /**
   * Draws pixels at (x, y), scaled by the percentages in settings[13] and
   * optionally transformed and flipped. Pixels are alpha-modulated, colour-keyed
   * (0xff00ff becomes transparent) or given a fixed alpha, clipped to the screen
   * and blitted in blocks of rows. Always returns null.
   *
   * @param graphics     destination graphics context
   * @param pixels       source pixel array
   * @param x            destination x on screen
   * @param y            destination y on screen
   * @param width        source width
   * @param height       source height
   * @param transform    transform flags; bit 0 flips, bit 2 swaps width and height
   * @param transparent  colour-key 0xff00ff as transparent
   * @param alphaChannel use the source alpha channel unless settings[13][0] decides
   */
  static final int[] transformTexture(Graphics graphics, int[] pixels, int x, int y, int width, int height, int transform, boolean transparent, boolean alphaChannel) {
    // blend, targetWidth and targetHeight are updated even when nothing ends up drawn.
    blend = transparent;
    targetWidth = width;
    targetHeight = height;
    // When any bit of mask 22016 is set, the pixels are pre-transformed, with width and height
    // swapped for transform bit 2 so that later sampling uses the transformed layout.
    if ((flags & 22016) != 0) {
      if ((transform & 4) != 0) {
        targetWidth = height;
        targetHeight = width;
        width = targetWidth;
        height = targetHeight;
      }
      pixels = Sprite.transformPixels(pixels, width, height, transform, null);
    }
    // buffer is the scratch array that every blit below fills; its length sets how many
    // destination rows fit in one blit.
    int[] buffer = Sprite.resizePixels(pixels, width, height);
    // All drawing happens inside this branch; without flag 0x2000 the method returns having drawn
    // nothing.
    if ((flags & 8192) != 0) {
      int mode = settings[13][0];
      // Mode 1 forces the fixed-alpha path, mode 2 forces source alpha, and any other value
      // follows alphaChannel.
      boolean useAlpha = mode == 1 ? false : mode == 2 ? true : alphaChannel;
      int scaleX = getScaleX();
      int scaleY = getScaleY();
      int alpha = settings[13][2];
      int pos = 0;
      // Transform bits other than the flip go to transformPixels, and a lone bit 0 is applied by
      // reversing the column step while sampling. With bit 2 set, the flip is handed to
      // transformPixels as well, and transform is zeroed so the flip is not applied twice.
      int extra = transform & ~1;
      if ((transform & 4) != 0) {
        extra = transform;
        transform = 0;
      }
      if (extra != 0) {
        if ((extra & 4) != 0) {
          targetWidth = height;
          targetHeight = width;
          width = targetWidth;
          height = targetHeight;
        }
        pixels = Sprite.transformPixels(pixels, width, height, extra, null);
        buffer = Sprite.resizePixels(pixels, width, height);
      }
      // Rounds up: width 7 at 150% is 1050 / 100 = 10, plus 1 for the remainder, giving 11.
      int scaledW = width * scaleX / 100 + ((width * scaleX % 100 != 0) ? 1 : 0);
      int scaledH = height * scaleY / 100 + ((height * scaleY % 100 != 0) ? 1 : 0);
      if (scaledW <= 0 || scaledH <= 0) {
        return null;
      }
      // 24.8 fixed-point source steps per destination pixel
      int stepX = (width << 8) / scaledW;
      // For width 7 and scaledW 11, stepX = 1792 / 11 = 162, about 0.63 source pixels per
      // destination pixel.
      int stepY = (height << 8) / scaledH;
      int screenW = Sprite.screenWidth;
      int screenH = Sprite.screenHeight;
      // fullW keeps the unclipped width, so a flipped image still samples from its mirrored edge
      // after clipping.
      int fullW = scaledW;
      int startCol = 0;
      int endCol = scaledW;
      int startRow = 0;
      // Off-screen left or top: the output shrinks and sampling starts at the first visible column
      // or row; for example, x = -3 drops 3 columns and sets startCol to 3.
      if (x < 0) {
        scaledW += x;
        if (scaledW <= 0) {
          return null;
        }
        startCol = -x;
        x = 0;
      }
      if (y < 0) {
        scaledH += y;
        if (scaledH <= 0) {
          return null;
        }
        startRow = -y;
        y = 0;
      }
      // A right or bottom overhang only shortens the output; endCol marks the end of the visible
      // columns for the bottom-up path.
      if (x + scaledW > screenW) {
        scaledW = screenW - x;
        if (scaledW <= 0) {
          return null;
        }
        endCol = startCol + scaledW;
      }
      if (y + scaledH > screenH) {
        scaledH = screenH - y;
        if (scaledH <= 0) {
          return null;
        }
      }
      // If one destination row is wider than the scratch buffer, nothing is drawn.
      int rowsPerBlit = buffer.length / scaledW;
      if (rowsPerBlit <= 0) {
        return null;
      }
      int rowsLeft = rowsPerBlit;
      int blitY = y;
      // A negative alpha copies pixels unchanged; transparent is passed as processAlpha, and no
      // keying or fixed alpha is applied.
      if (alpha < 0) {
        // rows are filled from the bottom up, each block is blitted as it completes
        int blockSize = rowsPerBlit * scaledW;
        int colStart;
        int colStep;
        // out counts down, so each row is written from its last column back. Starting at endCol -
        // 1 and stepping back keeps the normal order, while starting at the mirrored edge and
        // stepping forward flips the row.
        if ((transform & 1) != 0) {
          colStart = (fullW - endCol) * stepX;
          colStep = stepX;
        } else {
          colStart = (endCol - 1) * stepX;
          colStep = -stepX;
        }
        // The bottom block takes the leftover rows so that all others are full. For scaledH 10 and
        // rowsPerBlit 4 this gives 2 rows at y+8, then 4 at y+4 and 4 at y; the last block ends
        // exactly at row 0, so no trailing blit is needed.
        int pending = scaledH - scaledH / rowsPerBlit * rowsPerBlit;
        if (pending == 0) {
          pending = rowsPerBlit;
        }
        int blockRows = pending;
        int out = pending * scaledW;
        int blockY = y + scaledH - pending;
        int row = scaledH;
        // srcY is decremented before use, so the first row sampled is startRow + scaledH - 1.
        int srcY = (scaledH + startRow) * stepY;
        while (--row >= 0) {
          srcY -= stepY;
          // The row base is shifted up 8 bits, so the whole index stays in 24.8 form and each
          // pixel needs only one shift.
          int srcPos = ((srcY >> 8) * width << 8) + colStart;
          int col = endCol;
          while (--col >= startCol) {
            out--;
            buffer[out] = pixels[srcPos >> 8];
            srcPos += colStep;
          }
          if (--pending == 0) {
            blitArray(graphics, buffer, 0, scaledW, x, blockY, scaledW, blockRows, transparent);
            blockRows = rowsPerBlit;
            blockY -= rowsPerBlit;
            pending = rowsPerBlit;
            // Later blocks refill the whole buffer from its end.
            out = blockSize;
          }
        }
      } else {
        int colStart;
        int colStep;
        // In the top-down paths, a flip starts at the mirror of startCol and steps backwards.
        if ((transform & 1) != 0) {
          colStart = (fullW - startCol - 1) * stepX;
          colStep = -stepX;
        } else {
          colStart = startCol * stepX;
          colStep = stepX;
        }
        if (!useAlpha && !transparent) {
          // The source alpha byte is replaced: alpha 128 puts 0x80 on every pixel.
          int alphaBits = (alpha & 0xFF) << 24;
          int row = 0;
          int srcY = startRow * stepY;
          while (row < scaledH) {
            int rowBase = (srcY >> 8) * width;
            int col = 0;
            int srcX = colStart;
            while (col < scaledW) {
              buffer[pos++] = alphaBits | pixels[rowBase + (srcX >> 8)] & 0xFFFFFF;
              col++;
              srcX += colStep;
            }
            // Each full block of rowsPerBlit rows is blitted, and the buffer is reused from index
            // 0.
            if (--rowsLeft == 0) {
              blitArray(graphics, buffer, 0, scaledW, x, blitY, scaledW, rowsPerBlit, true);
              blitY += rowsPerBlit;
              rowsLeft = rowsPerBlit;
              pos = 0;
            }
            row++;
            srcY += stepY;
          }
        } else if (!useAlpha && transparent) {
          int alphaBits = (alpha & 0xFF) << 24;
          int row = 0;
          int srcY = startRow * stepY;
          while (row < scaledH) {
            int rowBase = (srcY >> 8) * width;
            int col = 0;
            int srcX = colStart;
            while (col < scaledW) {
              int rgb = pixels[rowBase + (srcX >> 8)] & 0xFFFFFF;
              // 16711935 is 0xff00ff; pixels of that colour become 0, fully transparent.
              if (rgb != 16711935) {
                buffer[pos++] = alphaBits | rgb;
              } else {
                buffer[pos++] = 0;
              }
              col++;
              srcX += colStep;
            }
            if (--rowsLeft == 0) {
              blitArray(graphics, buffer, 0, scaledW, x, blitY, scaledW, rowsPerBlit, true);
              blitY += rowsPerBlit;
              rowsLeft = rowsPerBlit;
              pos = 0;
            }
            row++;
            srcY += stepY;
          }
        } else {
          int row = 0;
          int srcY = startRow * stepY;
          while (row < scaledH) {
            int rowBase = (srcY >> 8) * width;
            int col = 0;
            int srcX = colStart;
            while (col < scaledW) {
              int index = rowBase + (srcX >> 8);
              // Source alpha is scaled by alpha / 256: source 255 with alpha 128 gives 127, and
              // even alpha 255 gives only 254.
              int pixelAlpha = (pixels[index] >>> 24) * alpha >> 8 & 0xFF & 0xFF;
              buffer[pos++] = pixelAlpha << 24 | pixels[index] & 0xFFFFFF;
              col++;
              srcX += colStep;
            }
            if (--rowsLeft == 0) {
              blitArray(graphics, buffer, 0, scaledW, x, blitY, scaledW, rowsPerBlit, true);
              blitY += rowsPerBlit;
              rowsLeft = rowsPerBlit;
              pos = 0;
            }
            row++;
            srcY += stepY;
          }
        }
        // Flushes the rows of an unfinished block; for scaledH 10 and rowsPerBlit 4 the blits are
        // 4, 4 and then these last 2.
        if (rowsLeft != rowsPerBlit) {
          blitArray(graphics, buffer, 0, scaledW, x, blitY, scaledW, rowsPerBlit - rowsLeft, true);
        }
      }
      return null;
    }
    return null;
  }

  /**
   * Fills a rectangular area with a linear RGB gradient drawn line by line.
   *
   * @param graphics  destination graphics context
   * @param x         rectangle x
   * @param y         rectangle y
   * @param w         rectangle width
   * @param h         rectangle height
   * @param colorA    start RGB color
   * @param colorB    end RGB color
   * @param direction 4, 8, 16 or 32: colorA starts at the right, left, bottom or top edge
   */
  public static void fillGradientRect(Graphics graphics, int x, int y, int w, int h, int colorA, int colorB, int direction) {
    int colorRStart = colorA >> 16 & 255;
    int colorGStart = colorA >> 8 & 255;
    int colorBStart = colorA & 255;
    int colorREnd = colorB >> 16 & 255;
    int colorGEnd = colorB >> 8 & 255;
    int colorBEnd = colorB & 255;
    int rd = colorREnd - colorRStart;
    int gd = colorGEnd - colorGStart;
    int bd = colorBEnd - colorBStart;
    int x2 = x + w - 1;
    int y2 = y + h - 1;
    // Channels are kept in 16.16 fixed point so that fractional steps add up across lines. Only
    // directions 4, 8, 16 and 32 draw; any other value leaves the area untouched.
    int cr = colorRStart << 16;
    int cg = colorGStart << 16;
    int cb = colorBStart << 16;
    int rS, gS, bS;
    if (direction == 4) {
      // span is w - 1, so a width of 1 throws ArithmeticException. Red 0 to 255 over 256 columns
      // gives rS 65536, one level per line. Truncation can stop one level short: a difference of
      // 100 over span 3 steps by 2184533 and ends at 99.
      int span = x2 - x;
      rS = (rd << 16) / span;
      gS = (gd << 16) / span;
      bS = (bd << 16) / span;
      // Starting at x2 and walking left puts colorA on the right edge.
      for (int px = x2; px >= x; px--) {
        int blue = cb >> 16;
        int green = cg >> 16;
        int red = cr >> 16;
        graphics.setColor(red << 16 | green << 8 | blue);
        drawLineMirrored(graphics, px, y, px, y2);
        cr += rS;
        cg += gS;
        cb += bS;
      }
    } else if (direction == 8) {
      int span = x2 - x;
      rS = (rd << 16) / span;
      gS = (gd << 16) / span;
      bS = (bd << 16) / span;
      for (int px = x; px <= x2; px++) {
        int blue = cb >> 16;
        int green = cg >> 16;
        int red = cr >> 16;
        graphics.setColor(red << 16 | green << 8 | blue);
        drawLineMirrored(graphics, px, y, px, y2);
        cr += rS;
        cg += gS;
        cb += bS;
      }
    } else if (direction == 16) {
      // The vertical variants divide by h - 1 and draw horizontal lines instead.
      int span = y2 - y;
      rS = (rd << 16) / span;
      gS = (gd << 16) / span;
      bS = (bd << 16) / span;
      for (int py = y2; py >= y; py--) {
        int blue = cb >> 16;
        int green = cg >> 16;
        int red = cr >> 16;
        graphics.setColor(red << 16 | green << 8 | blue);
        drawLineMirrored(graphics, x, py, x2, py);
        cr += rS;
        cg += gS;
        cb += bS;
      }
    } else if (direction == 32) {
      int span = y2 - y;
      rS = (rd << 16) / span;
      gS = (gd << 16) / span;
      bS = (bd << 16) / span;
      for (int py = y; py <= y2; py++) {
        int blue = cb >> 16;
        int green = cg >> 16;
        int red = cr >> 16;
        graphics.setColor(red << 16 | green << 8 | blue);
        drawLineMirrored(graphics, x, py, x2, py);
        cr += rS;
        cg += gS;
        cb += bS;
      }
    }

  }

  /**
   * Fills the shared pixel buffer with an ARGB gradient and draws it onto
   * canvasGraphics in strips as large as the buffer allows.
   *
   * @param x         destination x
   * @param y         destination y
   * @param w         area width
   * @param h         area height
   * @param colorA    start ARGB color
   * @param colorB    end ARGB color
   * @param direction 4, 8, 16 or 32; 4 and 16 swap the two colors
   */
  private static void tileTexture(int x, int y, int w, int h, int colorA, int colorB, int direction) {
    int txW = w;
    int txH = h;

    // For 16 and 32 the gradient runs along the height, so the texture is transposed: txW counts
    // gradient steps and txH the extent across them.
    if (direction == 16 || direction == 32) {
      txW = h;
      txH = w;
    }

    // Swapping the colours lets 4 and 16 use the same fill order as 8 and 32 with the gradient
    // reversed.
    if (direction == 4 || direction == 16) {
      int tmp = colorA;
      colorA = colorB;
      colorB = tmp;
    }

    // rows is how many lines of txW pixels the shared buffer can hold, capped at txH.
    int[] pixels = Sprite.pixelsOf((int[]) null);
    int rows = txH < pixels.length / txW ? txH : pixels.length / txW;
    int startA = colorA >>> 24;
    int startR = colorA >> 16 & 255;
    int startG = colorA >> 8 & 255;
    int startB = colorA & 255;
    int endA = colorB >>> 24;
    int endR = colorB >> 16 & 255;
    int endG = colorB >> 8 & 255;
    int endB = colorB & 255;
    // Steps are divided by txW - 1 so that the last step lands on colorB; a txW of 1 therefore
    // divides by zero.
    txW--;
    int da = (endA - startA << 16) / txW;
    int dr = (endR - startR << 16) / txW;
    int dg = (endG - startG << 16) / txW;
    int db = (endB - startB << 16) / txW;
    txW++;
    int hA = startA << 16;
    int hR = startR << 16;
    int hG = startG << 16;
    int hB = startB << 16;
    int writeStep;
    int columnWrapStep;

    // horizontal gradients are written column by column
    if (direction != 4 && direction != 8) {
      // For 16 and 32, each step fills rows consecutive entries, giving one buffer line per screen
      // row.
      writeStep = 1;
      columnWrapStep = 0;
    } else {
      // For 4 and 8, each step writes down a column with stride w, and columnWrapStep moves back to the top
      // one column right. For w 10 and rows 3, three writes advance pixelIndex by 30 and columnWrapStep -29 leaves
      // it at the next column.
      writeStep = w;
      columnWrapStep = 1 - rows * w;
    }

    int pixelIndex = 0;

    for (int step = 0; step < txW; step++) {
      int count = rows;

      while (--count >= 0) {
        pixels[pixelIndex] = colorA;
        pixelIndex += writeStep;
      }

      hA += da;
      hR += dr;
      hG += dg;
      hB += db;
      // Packs the integer parts of the 16.16 channels into ARGB: alpha moves from bits 16-23 up to
      // 24-31, red is already in place, and green and blue shift down.
      colorA = hA << 8 & 0xFF000000 | hR & 0xFF0000 | hG >> 8 & 0xFF00 | hB >> 16 & 0xFF;
      pixelIndex += columnWrapStep;
    }

    // 16 and 32 reuse the same buffer for each strip of rows columns, stepping x. Values other
    // than 4, 8, 16 and 32 fill the buffer but draw nothing.
    if (direction != 4 && direction != 8) {
      if (direction == 16 || direction == 32) {
        for (; txH > 0; txH -= rows) {
          int strip = rows < txH ? rows : txH;
          drawRgbTransformed(canvasGraphics, pixels, 0, rows, x, y, strip, h, true, true, 0, -1, true);
          x += rows;
        }
      }
    } else {
      // 4 and 8 draw strips of up to rows lines each, stepping y and reusing the same gradient
      // rows.
      for (; txH > 0; txH -= rows) {
        int strip = rows < txH ? rows : txH;
        drawRgbTransformed(canvasGraphics, pixels, 0, w, x, y, w, strip, true, true, 0, -1, true);
        y += rows;
      }
    }
  }

  /**
   * Forwards directly to Canvas.addCommand.
   */
  public final void addCommand(Command c) {
    super.addCommand(c);
  }

}

/*
 * Provides the static support layer of a canvas game: pack-file loading, fixed-point math, drawing
 * on a screen rotated by 90 degrees, little-endian buffer codecs, a string table, placeholder
 * formatting and single-record persistence. A pack is opened by openPack or loadPack, which reads
 * its table of entry offsets. seekEntry then maps an entry to a numbered part file and skips
 * forward to it, readEntry copies the entry's bytes across parts, and loadObject hands them to
 * readObject to decode into nested primitive arrays. packStream, packName, packPart, streamPos and
 * entryOffsets are shared by all these calls. So openPack must come before any entry read, and
 * every read moves the one shared position.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * All members shown are static, so every caller shares one pack cursor, one string table, one
 * record store handle and one fill buffer; any call that moves the pack stream affects every later
 * read.
 */
public final class GameCanvas extends Canvas implements Display2, Renderable, Updatable, Input, Runnable, KeyMap {
    public static int mode;
    private static int[] valueTable;
    private static int[] indexTable;
    private static String currentName;
    public static int[] values;
    private static Surface currentSurface;
    private static Animation currentAnimation;
    private static Animation[] animations;
    private static boolean[] flags;
    private static byte[] byteData;
    private static byte[][] stageSoundKeep;
    public static boolean enabled;
    private static String[] texts;
    public static String message;
    public static int posX;
    private static byte[][][] levelData;
    public static short[] shortData;
    public static int posY;
    public static int posZ;
    public static Entity[][] entityGrid;
    private static int[][] intGrid;
    private static Image[] images;
    public static int counter;
    /**
     * Used by drawRect and fillRoundRect in place of Surface.screenWidth, so those two map
     * coordinates like the other rotated helpers only when the screen width is 240.
     */
    static int fixedWidth = 240;
    /**
     * Output of intersectSegments, written only when it returns 1; otherwise the earlier values
     * stay in place.
     */
    static int intersectX;
    static int intersectY;
    /**
     * Must hold at least 256 entries, because every branch of sqrt indexes it with a value below
     * 256.
     */
    private static int[] sqrtTable;
    /**
     * Fixed-point multiplier with 8 fractional bits used by scale, so 256 stands for 1.0.
     */
    private static final int scaleFactor = 384;
    /**
     * Open stream on the current pack part; null when no pack is open or opening failed.
     * beginEntry shares it with readStream.
     */
    private static InputStream packStream;
    private static boolean markSupported;
    private static String packName;
    /**
     * Index of the part packStream reads: 0 for the base file, N for the file with the suffix
     * ".N".
     */
    private static int packPart;
    /**
     * Byte count of part 0 as reported by available() when it was opened; seekEntry treats every
     * part as this size when it turns an absolute offset into a part and a local offset.
     */
    private static int partSize;
    /**
     * Absolute start offsets of entries across all parts; seekEntry reads index+1 as the end of an
     * entry, so the last slot only marks where the final entry ends.
     */
    private static int[] entryOffsets;
    private static String requestedName;
    private static InputStream readStream;
    /**
     * Chooses where openSource reads from: 1 for classpath resources, 3 for memoryData; any other
     * value makes openSource return null.
     */
    private static int sourceType;
    private static byte[] memoryData;
    private static int memoryOffset;
    /**
     * Position within the current part that packStream has reached; seekEntry uses it to choose
     * between skipping forward and reopening the part.
     */
    private static int streamPos;
    private static short entryCount;
    /**
     * Header byte of the last entry sought, with 127 removed when entryExtended is set.
     */
    static int entryHeader;
    private static boolean entryExtended;
    /**
     * Raw UTF-8 bytes of each string, loaded once by loadStrings and decoded again on each
     * getString call.
     */
    private static byte[][] stringTable;
    /**
     * Running count of the bytes readCounted obtained; nothing in this class resets it.
     */
    private static int bytesRead;
    private static RecordStore recordStore;
    /**
     * Color the fill buffer currently holds. It starts at 0 with no buffer, so the first
     * setFillColor call always fills.
     */
    private static int fillValue;
    private static int[] fillBuffer;

    // Integer square root from a lookup table, scaled by the magnitude of the input.
    static int sqrt(int value) {
        // Each branch shifts the input right by an even amount 2k so that the index lands in
        // 64..255 (64..127 in the top branch, 0..255 in the last). It then shifts the table value
        // by k minus 4, so table entries carry four extra bits of precision. Example: 20000 takes
        // the 16384 branch, the index is 20000 >> 8 = 78, and the entry is returned unshifted
        // because k is 4.
        if (value >= 65536) {
            if (value >= 16777216) {
                if (value >= 268435456) {
                    if (value >= 1073741824) {
                        return sqrtTable[value >> 24] << 8;
                    }
                    return sqrtTable[value >> 22] << 7;
                }
                if (value >= 67108864) {
                    return sqrtTable[value >> 20] << 6;
                }
                return sqrtTable[value >> 18] << 5;
            }
            if (value >= 1048576) {
                if (value >= 4194304) {
                    return sqrtTable[value >> 16] << 4;
                }
                return sqrtTable[value >> 14] << 3;
            }
            if (value >= 262144) {
                return sqrtTable[value >> 12] << 2;
            }
            return sqrtTable[value >> 10] << 1;
        }
        if (value >= 256) {
            if (value >= 4096) {
                if (value >= 16384) {
                    return sqrtTable[value >> 8];
                }
                return sqrtTable[value >> 6] >> 1;
            }
            if (value >= 1024) {
                return sqrtTable[value >> 4] >> 2;
            }
            return sqrtTable[value >> 2] >> 3;
        }
        if (value >= 0) {
            return sqrtTable[value] >> 4;
        }
        // Negative input yields 0.
        return 0;
    }

    // Intersects segment (x1,y1)-(x2,y2) with segment (x3,y3)-(x4,y4).
    // Returns 1 and stores the point in intersectX/intersectY, 0 if none, -1 if parallel.
    static int intersectSegments(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        // Differences are widened to long so that the cross products below do not overflow int.
        long dx1 = x2 - x1;
        // The second segment's direction runs from its end to its start, and the sign tests and
        // formulas below rely on that.
        long dx2 = x3 - x4;
        int minX1;
        int maxX1;
        if (dx1 < 0L) {
            minX1 = x2;
            maxX1 = x1;
        } else {
            maxX1 = x2;
            minX1 = x1;
        }
        // Quick rejection: if the x ranges of the two segments do not overlap, they cannot meet.
        // The branch only orders x3 and x4 by the sign of dx2.
        if (dx2 > 0L) {
            if (maxX1 < x4 || x3 < minX1) {
                return 0;
            }
        } else if (maxX1 < x3 || x4 < minX1) {
            return 0;
        }
        long dy1 = y2 - y1;
        long dy2 = y3 - y4;
        int minY1;
        int maxY1;
        if (dy1 < 0L) {
            minY1 = y2;
            maxY1 = y1;
        } else {
            maxY1 = y2;
            minY1 = y1;
        }
        // Same rejection test on the y ranges.
        if (dy2 > 0L) {
            if (maxY1 < y4 || y3 < minY1) {
                return 0;
            }
        } else if (maxY1 < y3 || y4 < minY1) {
            return 0;
        }
        // numeratorA/denominator is the parameter of the crossing along the first segment and
        // numeratorB/denominator the one along the second. Both must lie in 0..1. This is tested
        // without dividing, by comparing against the denominator with the comparisons flipped when
        // it is negative.
        long ox = x1 - x3;
        long oy = y1 - y3;
        long numeratorA = dy2 * ox - dx2 * oy;
        long denominator = dy1 * dx2 - dx1 * dy2;
        if (denominator > 0L) {
            if (numeratorA < 0L || numeratorA > denominator) {
                return 0;
            }
        } else if (numeratorA > 0L || numeratorA < denominator) {
            return 0;
        }
        long numeratorB = dx1 * oy - dy1 * ox;
        if (denominator > 0L) {
            if (numeratorB < 0L || numeratorB > denominator) {
                return 0;
            }
        } else if (numeratorB > 0L || numeratorB < denominator) {
            return 0;
        }
        // With a zero denominator the checks above let through only numerators of exactly zero, so
        // -1 means collinear segments whose boxes overlap; parallel segments on separate lines
        // have already returned 0.
        if (denominator == 0L) {
            return -1;
        }
        // Adding half the denominator with the quotient's sign makes the division round half away
        // from zero: productX 7 over denominator 2 gives (7+1)/2 = 4, and -7 over 2 gives (-7-1)/2
        // = -4.
        long productX = numeratorA * dx1;
        intersectX = (int) (x1 + (productX + ((productX ^ denominator) >= 0L ? denominator >> 1 : -denominator >> 1)) / denominator);
        long productY = numeratorA * dy1;
        long roundY = (productY ^ denominator) >= 0L ? denominator >> 1 : -denominator >> 1;
        intersectY = (int) (y1 + (productY + roundY) / denominator);
        return 1;
    }

    static final int scale(int value) {
        // Rounds to nearest by adding half of 256 before the shift; with scaleFactor 384, the
        // value 100 becomes (38400 + 128) >> 8 = 150.
        return (int) ((long) value * scaleFactor + 128 >> 8);
    }

    private static void openPack(String name) {
        // Returns at once when the same pack is already open, keeping its stream and current
        // position.
        if (packStream != null && name != null && name.compareTo(packName) == 0) {
            return;
        }
        // Pack files are always read from classpath resources here.
        sourceType = 1;
        openPackPart(name, 0, null, 0);
    }

    // Opens a pack file or one of its continuation parts ("name.N"); part 0 carries the entry table.
    private static InputStream openPackPart(String name, int part, byte[] data, int offset) {
        requestedName = name;
        memoryData = null;
        memoryOffset = 0;
        // If the same pack is open at another part, that stream is closed but the entry table is
        // kept; a different pack drops the table entirely through resetPack.
        if (packStream != null) {
            if (name != null && name.compareTo(packName) == 0) {
                if (packPart == part) {
                    return packStream;
                }
                closePack();
            } else {
                resetPack();
            }
        }
        if (packStream == null) {
            try {
                // Continuation parts are named by appending a dot and the part number, while
                // packName keeps the base name.
                if (part > 0) {
                    name = new StringBuffer().append(name).append(".").append(part).toString();
                }
                // openSource may return null. Any failure here, including that one, is swallowed
                // and leaves packStream null for the caller.
                InputStream stream = openSource(name);
                packPart = part;
                markSupported = stream.markSupported();
                if (part == 0) {
                    packName = name;
                    partSize = stream.available();
                    // Part 0 begins with a little-endian 16-bit entry count, followed by that many
                    // little-endian 32-bit offsets.
                    int count = (stream.read() & 0xff) + ((stream.read() & 0xff) << 8);
                    entryCount = (short) count;
                    stream.available();
                    entryOffsets = new int[count];
                    for (int index = 0; index < count; index++) {
                        int entryOffset = (stream.read() & 0xff) + ((stream.read() & 0xff) << 8)
                                + ((stream.read() & 0xff) << 16) + ((stream.read() & 0xff) << 24);
                        entryOffsets[index] = entryOffset;
                    }
                    // After the table the stream sits just behind it, and streamPos records that
                    // position as the first entry's offset, so the first entry must begin right
                    // after the table.
                    streamPos = entryOffsets[0];
                } else {
                    // Later parts start at local position 0.
                    streamPos = 0;
                }
                packStream = stream;
            } catch (Throwable e) {}
        }
        return packStream;
    }

    private static void closePack() {
        try {
            if (packStream != null) {
                try {
                    packStream.close();
                } catch (Throwable e) {}
                packStream = null;
                readStream = null;
            }
            return;
        } catch (Throwable e) {
            return;
        }
    }

    private static void resetPack() {
        closePack();
        packName = null;
        entryOffsets = null;
    }

    // Positions the pack stream after the header byte of the given entry and returns the entry's data length.
    private static int seekEntry(int index) {
        // The length leaves out the one header byte that each entry starts with.
        int position = entryOffsets[index];
        int length = entryOffsets[index + 1] - position - 1;
        int part = 0;
        try {
            // Turns the absolute offset into a part number and a local offset; with partSize 1000,
            // offset 2500 becomes part 2 at local offset 500.
            while (position >= partSize) {
                position -= partSize;
                part++;
            }
            InputStream stream;
            (stream = openPackPart(packName, part, null, 0)).available();
            // Streams only skip forward, so a target behind the current position forces the part
            // to be closed and reopened from its start.
            if (streamPos > position) {
                closePack();
                stream = openPackPart(packName, part, null, 0);
            }
            stream.skip(position - streamPos);
            // A header of 127 or more marks the entry as extended and keeps the remainder; 130
            // gives entryHeader 3 with entryExtended true.
            int header = (byte) stream.read() & 0xff;
            entryHeader = header;
            if (header >= 127) {
                entryHeader -= 127;
                entryExtended = true;
            } else {
                entryExtended = false;
            }
            // streamPos now points just past the header, where the entry's data begins.
            streamPos = position + 1;
        } catch (Throwable e) {}
        // Failures are swallowed, and the computed length is still returned.
        return length;
    }

    private static byte[] readEntry(String name, int index, boolean unused) {
        byte[] result = null;
        openPack(name);
        try {
            int remaining = seekEntry(index);
            InputStream stream;
            // Each read is capped by what the current part reports as available, so a read never
            // runs past the end of a part.
            int available = (stream = packStream).available();
            int position = 0;
            result = new byte[remaining];
            while (remaining > 0) {
                int count = readSafe(stream, result, position, Math.min(remaining, available));
                position += count;
                streamPos += count;
                // The loop ends once the whole entry is in the buffer or a read fails.
                if ((remaining -= count) == 0 || count == -1) {
                    return result;
                }
                // Once this part is used up, the entry continues in the next part of the pack.
                if ((available -= count) == 0) {
                    available = (stream = openPackPart(name, packPart + 1, null, 0)).available();
                }
            }
        } catch (Throwable e) {}
        // After an exception the partly filled buffer is returned, or null if it was never
        // allocated.
        return result;
    }

    /**
     * Read errors are reported as -1, the same value InputStream returns at end of stream.
     */
    private static int readSafe(InputStream stream, byte[] buffer, int offset, int length) {
        try {
            return stream.read(buffer, offset, length);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Must be called before readPackEntry, which reads from whichever pack is currently named.
     */
    static final void loadPack(String name) {
        openPack(name);
    }

    private static InputStream openSource(String name) {
        InputStream stream = null;
        // The in-memory source reads memoryData from memoryOffset through to its end.
        if (sourceType == 3) {
            stream = new ByteArrayInputStream(memoryData, memoryOffset, memoryData.length - memoryOffset);
        } else if (sourceType != 2 && sourceType == 1) {
            // Class.getResourceAsStream on String resolves a name without a leading slash relative
            // to String's package, so only names with a leading slash are looked up from the
            // classpath root.
            stream = "".getClass().getResourceAsStream(name);
        }
        return stream;
    }

    private static void releasePack() {
        // Forgets the open stream and the entry table. The in-memory buffer is released too when
        // it was the source, and a garbage collection is requested to reclaim the memory.
        resetPack();
        if (sourceType == 3) {
            memoryData = null;
        }
        System.gc();
    }

    private static int beginEntry(int index) {
        // Leaves readStream on the pack stream so that readByte, readInt and readBytes continue
        // from the entry's data. The returned length is clamped to what the current part still
        // holds, so these reads stay inside one part.
        int length = seekEntry(index);
        int available = 0;
        readStream = packStream;
        try {
            available = packStream.available();
        } catch (Throwable e) {}
        if (length > available) {
            length = available;
        }
        return length;
    }

    static final byte[] readPackEntry(int index) {
        // Relies on packName, which a prior openPack or loadPack sets.
        return readEntry(packName, index, false);
    }

    private static int readByte() {
        // Returns 0 if the read throws and -1 at end of stream; streamPos advances in both cases.
        int value = 0;
        try {
            value = readStream.read();
        } catch (Exception e) {}
        streamPos++;
        return value;
    }

    private static int readInt() {
        // Java evaluates operands left to right, so the first byte read becomes the lowest byte:
        // bytes 01 02 03 04 give 0x04030201.
        return readByte() & 0xff | (readByte() & 0xff) << 8 | ((readByte() & 0xff) << 16 | (readByte() & 0xff) << 24);
    }

    private static int readBytes(byte[] buffer, int offset, int length) {
        int position = offset;
        int remaining = length;
        try {
            // Loops because a single read may return fewer bytes than asked for; it stops early at
            // end of stream.
            while (remaining > 0) {
                int read = readStream.read(buffer, position, remaining);
                if (read < 0) {
                    break;
                }
                remaining -= read;
                position += read;
            }
        } catch (Exception e) {}
        // Reports and counts the requested length even when fewer bytes arrived.
        streamPos += length;
        return length;
    }

    private static Object loadObject(int index) {
        // Loads the whole entry into memory first, so readObject decodes from a byte array rather
        // than from the shared pack stream.
        return readObject(new ByteArrayInputStream(readPackEntry(index)));
    }

    private static void loadStrings(String name) {
        // The table is loaded only once; later calls keep the first table whatever name they pass.
        if (stringTable == null) {
            // readStream and streamPos are switched to the string file and restored afterwards,
            // so a pack read in progress through readByte is not redirected nor its position moved.
            InputStream previous = readStream;
            int previousPos = streamPos;
            readStream = openSource(name);
            int count;
            // The format is a one-byte count, then for each string a one-byte length followed by
            // that many bytes, so no string can exceed 255 bytes.
            stringTable = new byte[count = readByte()][];
            for (int index = 0; index < count; index++) {
                int length = readByte();
                stringTable[index] = new byte[length];
                readBytes(stringTable[index], 0, length);
            }
            try {
                readStream.close();
            } catch (Exception e) {}
            readStream = previous;
            streamPos = previousPos;
        }
    }

    static String getString(int index) {
        // Indices past the table give an empty string, as does a decoding failure; loadStrings
        // must have run first.
        if (index >= stringTable.length) {
            return "";
        }
        try {
            return new String(stringTable[index], "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    // Drawing helpers below work in coordinates rotated by 90 degrees relative to the device screen.
    static final int getRotatedClipX(Graphics graphics) {
        // The logical x axis runs down the device y axis, and the logical y axis runs right to
        // left from Surface.screenWidth.
        return graphics.getClipY();
    }

    static final int getRotatedClipY(Graphics graphics) {
        // The logical clip starts at the device clip's right edge, measured back from the screen
        // width.
        return Surface.screenWidth - graphics.getClipX() - graphics.getClipWidth();
    }

    static final int getRotatedClipWidth(Graphics graphics) {
        return graphics.getClipHeight();
    }

    static final int getRotatedClipHeight(Graphics graphics) {
        return graphics.getClipWidth();
    }

    static final void clipRect(Graphics graphics, int x, int y, int width, int height) {
        // Maps a logical rectangle to the device and swaps its width and height; with screenWidth
        // 240, logical x 10, y 20, width 30, height 40 becomes device x 240-20-40 = 180, y 10,
        // width 40, height 30.
        graphics.clipRect(Surface.screenWidth - y - height, x, height, width);
    }

    static final void setClip(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(Surface.screenWidth - y - height, x, height, width);
    }

    static final void drawLine(Graphics graphics, int x1, int y1, int x2, int y2) {
        // A line point has no extent, so it maps to screenWidth - y - 1, which puts logical y 0 on
        // the last pixel column.
        graphics.drawLine(Surface.screenWidth - y1 - 1, x1, Surface.screenWidth - y2 - 1, x2);
    }

    static final void fillRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.fillRect(Surface.screenWidth - y - height, x, height, width);
    }

    static final void drawRect(Graphics graphics, int x, int y, int width, int height) {
        // Uses fixedWidth rather than Surface.screenWidth, so it agrees with fillRect only when
        // the screen is 240 wide.
        graphics.drawRect(fixedWidth - y - height, x, height, width);
    }

    static final void fillRoundRect(Graphics graphics, int x, int y, int width, int height, int arcWidth, int arcHeight) {
        // Uses fixedWidth for the mapping, like drawRect.
        graphics.fillRoundRect(fixedWidth - y - height, x, height, width, arcHeight, arcWidth);
    }

    static final void fillArc(Graphics graphics, int x, int y, int width, int height, int startAngle, int arcAngle) {
        int left = Surface.screenWidth - y - height;
        // Angles turn by 90 degrees to follow the rotated axes; width and height are swapped as in
        // fillRect.
        startAngle -= 90;
        graphics.fillArc(left, x, height, width, startAngle, arcAngle);
    }

    static final void drawArc(Graphics graphics, int x, int y, int width, int height, int startAngle, int arcAngle) {
        int left = Surface.screenWidth - y - height;
        startAngle -= 90;
        graphics.drawArc(left, x, height, width, startAngle, arcAngle);
    }

    static final void drawImage(Graphics graphics, Image image, int x, int y, int anchor, boolean flag) {
        try {
            // Draws unrotated at the given device position with the TOP|LEFT anchor (20), whatever
            // anchor and flag are passed; drawing errors are swallowed.
            graphics.drawImage(image, x, y, 20);
            return;
        } catch (Exception e) {
            return;
        }
    }

    static final void fillTriangle(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3) {
        // Vertices map as in fillRect, without the -1 that drawLine uses.
        graphics.fillTriangle(Surface.screenWidth - y1, x1, Surface.screenWidth - y2, x2, Surface.screenWidth - y3, x3);
    }

    static final void drawRGB(Graphics graphics, int[] rgb, int offset, int scanLength, int x, int y, int width, int height,
            boolean processAlpha, boolean ignoredFlag, int transform, int ignoredValue, boolean rotate) {
        // Rotating toggles transform bit 4: if it is set, it is cleared and bits 2 and 1 are
        // flipped; otherwise it is set. When bit 4 was already set, the rectangle's extent along
        // the logical y axis is width, so drawHeight takes it for the position mapping.
        if (rotate) {
            int drawHeight = height;
            if ((transform & 4) != 0) {
                drawHeight = width;
                int swapped = transform & ~4;
                if ((swapped & 2) != 0) {
                    swapped = swapped & ~2;
                } else {
                    swapped = swapped | 2;
                }
                if ((swapped & 1) != 0) {
                    transform = swapped & ~1;
                } else {
                    transform = swapped | 1;
                }
            } else {
                transform |= 4;
            }
            int oldX = x;
            // Same position mapping as fillRect: device x is measured back from the screen width,
            // and device y is logical x.
            x = Surface.screenWidth - y - drawHeight;
            y = oldX;
        }
        if (transform != 0) {
            int savedWidth = 0;
            // With bit 4 set, the pixels are transformed with width and height swapped, the old
            // scanLength becomes the new height, and the result is drawn with its rows packed at
            // the new width. Example: rotating with transform 0 a 30 by 40 buffer whose scanLength
            // is 30 draws an image 40 wide and 30 high with scanLength 40.
            if ((transform & 4) != 0) {
                savedWidth = width;
                width = height;
                height = scanLength;
                scanLength = width;
            }
            rgb = Surface.transformRgb(rgb, width, height, transform, null);
            if ((transform & 4) != 0) {
                height = savedWidth;
            }
        }
        graphics.drawRGB(rgb, offset, scanLength, x, y, width, height, processAlpha);
    }

    public static final void getRGB(Image image, int[] rgb, int offset, int scanLength, int x, int y, int width, int height) {
        // Reads straight from the image with no rotation, unlike the drawing helpers.
        image.getRGB(rgb, offset, scanLength, x, y, width, height);
    }

    static int writeByte(byte[] buffer, int position, byte value) {
        buffer[position++] = value;
        return position;
    }

    /**
     * Each writer stores little-endian and returns the position after the last byte written, so
     * calls can be chained; writeShort(buf, 0, 0x1234) stores 0x34 then 0x12 and returns 2.
     */
    static int writeShort(byte[] buffer, int position, short value) {
        buffer[position++] = (byte) value;
        buffer[position++] = (byte) (value >>> 8);
        return position;
    }

    static int writeInt(byte[] buffer, int position, int value) {
        buffer[position++] = (byte) value;
        buffer[position++] = (byte) (value >>> 8);
        buffer[position++] = (byte) (value >>> 16);
        buffer[position++] = (byte) (value >>> 24);
        return position;
    }

    static byte getByte(byte[] buffer, int position) {
        return buffer[position];
    }

    static short getShort(byte[] buffer, int position) {
        // Reads back what writeShort stored; the short cast sign-extends, so bytes FF FF give -1.
        return (short) (buffer[position++] & 0xff | (buffer[position] & 0xff) << 8);
    }

    static int getInt(byte[] buffer, int position) {
        // Mirror of writeInt, with the first byte as the lowest.
        return buffer[position++] & 0xff | (buffer[position++] & 0xff) << 8 | (buffer[position++] & 0xff) << 16
                | (buffer[position] & 0xff) << 24;
    }

    // Reads a serialized array: the header byte holds the element width (high nibble),
    // a wide-length flag (bit 3) and the element type (bits 0-2); nested arrays recurse.
    private static Object readObject(InputStream stream) {
        Object result = null;
        try {
            // Example: header 0x1A has width 1, bit 3 set so a two-byte length follows, and type
            // 2, which gives an int array whose elements are each read as signed 16-bit values.
            int header = readCounted(stream);
            int width = header >> 4;
            int type = header & 7;
            int length;
            if ((header & 8) != 0) {
                length = readCountedShort(stream);
            } else {
                length = readCounted(stream);
            }
            switch (type) {
                case 0:
                    {
                        byte[] bytes = new byte[length];
                        for (int index = 0; index < length; index++) {
                            bytes[index] = (byte) readCounted(stream);
                        }
                        result = bytes;
                        break;
                    }
                case 1:
                    {
                        short[] shorts = new short[length];
                        // At width 0 each short is stored as one signed byte; at any other width
                        // it takes two little-endian bytes.
                        if (width == 0) {
                            for (int index = 0; index < length; index++) {
                                shorts[index] = (byte) readCounted(stream);
                            }
                        } else {
                            for (int index = 0; index < length; index++) {
                                shorts[index] = (short) readCountedShort(stream);
                            }
                        }
                        result = shorts;
                        break;
                    }
                case 2:
                    {
                        int[] ints = new int[length];
                        // Int elements take one signed byte at width 0, two at width 1 and four at
                        // any larger width.
                        if (width == 0) {
                            for (int index = 0; index < length; index++) {
                                ints[index] = (byte) readCounted(stream);
                            }
                        } else if (width == 1) {
                            for (int index = 0; index < length; index++) {
                                ints[index] = (short) readCountedShort(stream);
                            }
                        } else {
                            for (int index = 0; index < length; index++) {
                                ints[index] = readCounted(stream) & 0xff | (readCounted(stream) & 0xff) << 8
                                        | ((readCounted(stream) & 0xff) << 16 | (readCounted(stream) & 0xff) << 24);
                            }
                        }
                        result = ints;
                        break;
                    }
                // Types 3 to 7 are arrays of arrays. type & 3 picks the element kind (0 byte, 1
                // short, 2 or 3 int), and width 2 makes the children one-dimensional, any other
                // width two-dimensional.
                default:
                    {
                        Object[] children;
                        switch (type & 3) {
                            case 0:
                                {
                                    if (width == 2) {
                                        children = new byte[length][];
                                        break;
                                    }
                                    children = new byte[length][][];
                                    break;
                                }
                            case 1:
                                {
                                    if (width == 2) {
                                        children = new short[length][];
                                        break;
                                    }
                                    children = new short[length][][];
                                    break;
                                }
                            default:
                                {
                                    if (width == 2) {
                                        children = new int[length][];
                                        break;
                                    }
                                    children = new int[length][][];
                                    break;
                                }
                        }
                        // Each child carries its own header and length; a child that fails decodes
                        // as null while the parent keeps reading.
                        for (int index = 0; index < length; index++) {
                            children[index] = readObject(stream);
                        }
                        result = children;
                        break;
                    }
            }
        } catch (Exception e) {}
        return result;
    }

    private static int readCounted(InputStream stream) throws IOException {
        // End of stream returns -1 and is not counted.
        int read;
        if ((read = stream.read()) >= 0) {
            bytesRead++;
        }
        return read;
    }

    private static int readCountedShort(InputStream stream) throws IOException {
        // Gives a little-endian 16-bit value in 0..65535; readObject casts it to short where it
        // needs a signed value.
        return readCounted(stream) & 0xff | (readCounted(stream) & 0xff) << 8;
    }

    private static String getLanguageCode(int language) {
        // Indices 0 to 16 map to two-letter codes; any other value gives null.
        switch (language) {
            case 0:
                return "EN";
            case 1:
                return "DE";
            case 2:
                return "FR";
            case 3:
                return "IT";
            case 4:
                return "ES";
            case 5:
                return "BR";
            case 6:
                return "PT";
            case 7:
                return "JP";
            case 8:
                return "CN";
            case 9:
                return "KR";
            case 10:
                return "RU";
            case 11:
                return "TR";
            case 12:
                return "PL";
            case 13:
                return "CZ";
            case 14:
                return "NL";
            case 15:
                return "TH";
            case 16:
                return "VI";
            default:
                return null;
        }
    }

    // Replaces "%s0".."%s9" placeholders with the matching arguments.
    private static String format(String text, String[] args) {
        String result = "";
        // Character 37 is '%'; text without it is returned unchanged.
        if (text.indexOf(37) < 0) {
            return text;
        }
        int start = 0;
        int position = 0;
        do {
            // A '%' in the last position cannot start a placeholder, so everything from start
            // onwards is copied as is and the loop ends.
            if ((position = text.indexOf(37, position)) >= 0 && position != text.length() - 1) {
                if (text.charAt(position + 1) == 's') {
                    int argIndex = -1;
                    if (position + 2 < text.length()) {
                        // 48 is '0', so the following character becomes a digit value; anything
                        // else falls outside 0..9, and the '%' is kept literally.
                        argIndex = text.charAt(position + 2) - 48;
                    }
                    if (argIndex >= 0 && argIndex <= 9) {
                        // Copies the text since the last placeholder, then the argument, and
                        // resumes after the three placeholder characters. Example: "A %s1 B %s0"
                        // with {"x","y"} gives "A y B x". args needs an entry for each digit used.
                        String prefix = new StringBuffer().append(result).append(text.substring(start, position)).toString();
                        result = new StringBuffer().append(prefix).append(args[argIndex]).toString();
                        position = start = position + 3;
                    } else {
                        position++;
                    }
                } else {
                    position++;
                }
            } else {
                result = new StringBuffer().append(result).append(text.substring(start)).toString();
                position = -1;
            }
        } while (position >= 0);
        return result;
    }

    private static void closeRecordStore() {
        // Does nothing when no store is open; close errors are ignored, and the handle is always
        // cleared.
        if (recordStore == null) {
            return;
        }
        try {
            recordStore.closeRecordStore();
        } catch (RecordStoreException e) {}
        recordStore = null;
    }

    private static void openRecordStore(String name) throws RecordStoreException {
        // Creates the store if it does not exist.
        recordStore = RecordStore.openRecordStore(name, true);
    }

    private static byte[] loadRecord(String name) {
        return readRecord(name);
    }

    private static byte[] readRecord(String name) {
        byte[] data = null;
        try {
            openRecordStore(name);
            // Each store holds a single record with ID 1. An empty store yields null, and the
            // store is closed on every path.
            if (recordStore.getNumRecords() > 0) {
                data = recordStore.getRecord(1);
            }
        } catch (RecordStoreException e) {
            data = null;
        }
        closeRecordStore();
        return data;
    }

    private static void saveRecord(String name, byte[] data) {
        int length = data.length;
        try {
            openRecordStore(name);
            // Overwrites record 1 when it exists; otherwise adds the first record, which RMS
            // numbers 1 in a new store, so readRecord finds it. Errors are ignored, and the store
            // is always closed.
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, data, 0, length);
            } else {
                recordStore.addRecord(data, 0, length);
            }
        } catch (RecordStoreException e) {}
        closeRecordStore();
    }

    public static void setFillColor(int color) {
        // Refills only when the color changes or no buffer exists yet; the buffer always has 256
        // entries.
        if (color != fillValue || fillBuffer == null) {
            fillValue = color;
            if (fillBuffer == null) {
                fillBuffer = new int[256];
            }
            int index = 256;
            while (index > 0) {
                index--;
                fillBuffer[index] = color;
            }
        }
    }
}

/*
 * Serializes actors into a shared save buffer, keeps a table of fixed six-byte records, and loads,
 * caches and replays per-level lists of draw commands on a Graphics. saveEntity appends at the
 * running bufferPos, so successive calls pack actors back to back, and writeRecord appends at
 * recordCount until clearRecords zeroes the table. Draw commands are parsed once per level from a
 * resource block into drawCommandStaging and then copied into drawCommands, which executeCommands
 * walks. clearLevelCaches must run first because it allocates the 40-slot arrays that
 * loadLevelCommands indexes, and canvasGraphics must be set before executeCommands runs.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Every member shown is static, so the save position, record count and command caches are shared
 * by all instances rather than held per canvas.
 */
public final class GameCanvas extends Canvas implements Display2, Renderable, Updatable, Input, Runnable, KeyMap
{
    public static int score;
    
    public static int currentState;
    
    static int cursorX;
    
    public static int frameCounter;
    
    /**
     * Destination of saveEntity; it is never bounds-checked, so it must be large enough for every
     * actor written since bufferPos was last set.
     */
    public static byte[] saveBuffer;
    
    /**
     * Next free byte in saveBuffer; saveEntity only ever advances it and never resets it.
     */
    private static int bufferPos;
    /**
     * Packed six-byte records written by writeRecord, record n starting at byte n * 6.
     */
    private static byte[] mapTable;
    /**
     * Number of records in mapTable, which also gives the offset of the next one.
     */
    private static int recordCount;
    
    public static int[] colorTable;
    
    /**
     * Per-level command lists that executeCommands draws, indexed by level and then command; each
     * inner array is a copy of the matching staging entry.
     */
    static short[][][] drawCommands;
    
    /**
     * Parsed commands kept per level, so a later load of the same level can rebuild drawCommands
     * without reading the resource again.
     */
    private static short[][][] drawCommandStaging;
    
    static Sprite[] layerSprites;
    
    private static short[][] backgroundTiles;
    
    private static short[][] foregroundTiles;
    
    private static Actor2[] sprites;
    
    private static boolean compactMode;
    
    private static boolean[] buttonStates;
    
    private static byte[][][] levelData;
    
    public static int cameraY;
    
    private static int[][] colorMaps;
    
    private static byte[][] extraKeyRows;
    
    private static byte[][] keyTable;
    
    public static Sprite[] widgets;
    
    /**
     * Target of every draw call in executeCommands; it starts null and has to be assigned before
     * commands run.
     */
    public static Graphics canvasGraphics = null;

    /**
     * Skips the player, actors with a negative type index and actors carrying either of the two
     * flags checked here. Because no length or tag is written, a reader must apply the same type
     * flags in the same order to parse the bytes back.
     */
    public static void saveEntity(Actor actor)
    {
        if ((actor.hasFlag(8192)) || (actor.hasFlag(2097152)) || actor == Actor.player || actor.typeIndex < 0)
        {
            return;
        }
        
        // The actor type's flags select which fields are written
        short flags;
        
        // The flag bits are tested in a fixed order, not in bit order (0x2, 0x10, 0x4, 0x8, 0x40,
        // 0x20, 0x80), and that order is the byte layout. With every bit set and no params an
        // actor takes 4 + 8 + 8 + 8 + 12 + 1 = 41 bytes.
        if (((flags = KeyMap.actorFlags[actor.typeIndex]) & 0x2) != 0)
        {
            // Positions are cut to 16 bits, so a value beyond the short range wraps.
            writeShort(saveBuffer, bufferPos, (short) actor.x);
            bufferPos += 2;
            writeShort(saveBuffer, bufferPos, (short) actor.y);
            bufferPos += 2;
        }
        
        if ((flags & 0x10) != 0)
        {
            writeInt(saveBuffer, bufferPos, actor.worldX);
            bufferPos += 4;
            writeInt(saveBuffer, bufferPos, actor.worldY);
            bufferPos += 4;
        }
        
        if ((flags & 0x4) != 0)
        {
            // Shifting right by 8 drops the low byte before storing, so velX 0x1280 is saved as
            // 0x12; the fractional part is lost.
            writeShort(saveBuffer, bufferPos, (short) (actor.velX >> 8));
            bufferPos += 2;
            writeShort(saveBuffer, bufferPos, (short) (actor.velY >> 8));
            bufferPos += 2;
            writeShort(saveBuffer, bufferPos, (short) (actor.prevX >> 8));
            bufferPos += 2;
            writeShort(saveBuffer, bufferPos, (short) (actor.prevY >> 8));
            bufferPos += 2;
        }
        
        if ((flags & 0x8) != 0)
        {
            // Each param takes 4 bytes, but the count is not saved, so the reader has to know
            // params.length for this actor type; null params write nothing.
            if (actor.params != null)
            {
                for (int i = 0; i < actor.params.length; i++)
                {
                    writeInt(saveBuffer, bufferPos, actor.params[i]);
                    bufferPos += 4;
                }
            }
        }
        
        if ((flags & 0x40) != 0)
        {
            // Direction, state index and timer take 2 + 2 + 4 = 8 bytes, and actor.state must be
            // non-null here or the index read throws.
            writeShort(saveBuffer, bufferPos, (short) actor.getDirection());
            bufferPos += 2;
            Actor2 actorState;
            writeShort(saveBuffer, bufferPos, (short) (actorState = actor.state).index);
            bufferPos += 2;
            writeInt(saveBuffer, bufferPos, actor.timer);
            bufferPos += 4;
        }
        
        if ((flags & 0x20) != 0)
        {
            // Only the upper 16 bits of life are kept, e.g. 0x00030000 is stored as 3.
            writeShort(saveBuffer, bufferPos, (short) (actor.life >> 16));
            bufferPos += 2;
            writeShort(saveBuffer, bufferPos, (short) actor.energy);
            bufferPos += 2;
            // width and height are narrowed to short before being written as 4-byte ints, so each
            // still takes 4 bytes.
            writeInt(saveBuffer, bufferPos, (short) actor.width);
            bufferPos += 4;
            writeInt(saveBuffer, bufferPos, (short) actor.height);
            bufferPos += 4;
        }
        
        if ((flags & 0x80) != 0)
        {
            // A single byte, 1 for visible and 0 otherwise.
            saveBuffer[bufferPos++] = (byte) (actor.isVisible() ? 1 : 0);
        }
    }
    
    static void clearRecords()
    {
        // Zeroes the whole table, not just the recordCount * 6 bytes in use, so stale records
        // cannot be read back.
        for (int i = 0; i < mapTable.length; i++)
        {
            mapTable[i] = (byte) 0;
        }
        
        recordCount = 0;
    }
    
    /**
     * Record layout is a 2-byte id followed by a 4-byte value, 6 bytes in all. There is no
     * capacity check, so mapTable must hold at least (recordCount + 1) * 6 bytes or arraycopy
     * throws.
     */
    public static void writeRecord(Actor actor)
    {
        byte[] bytes = new byte[6];
        writeShort(bytes, 0, (short) actor.id);
        // worldX is narrowed to short before being written as a 4-byte int.
        writeInt(bytes, 2, (short) actor.worldX);
        // recordCount is read for the offset and then incremented, so the first record lands at
        // byte 0 and the next one at byte 6.
        System.arraycopy(bytes, 0, mapTable, recordCount++ * 6, 6);
    }
    
    private static void clearLevelCaches()
    {
        // Fixes the level range at 0 to 39 for loadLevelCommands, copyCommands and
        // executeCommands, and drops any parsed commands, so the next load re-reads the resource.
        drawCommands = new short[40][][];
        drawCommandStaging = new short[40][][];
        
        for (int i = 0; i < 40; i++)
        {
            drawCommands[i] = null;
            drawCommandStaging[i] = null;
        }
        
        // Five slots to match the 0 to 4 range that releaseLayers loops over.
        layerSprites = new Sprite[5];
        
        for (int i = 0; i < 5; i++)
        {
            layerSprites[i] = null;
        }
        
        backgroundTiles = null;
        foregroundTiles = null;
        sprites = null;
        compactMode = false;
    }
    
    /**
     * Slot 1 is left untouched, and slot 2 keeps its sprite but still has its extra key row
     * released.
     */
    private static void releaseLayers()
    {
        sprites = null;
        
        for (int i = 0; i < 5; i++)
        {
            if (i == 1)
            {
                continue;
            }

            if (i != 2)
            {
                layerSprites[i] = null;
            }
            
            byte row;
            
            // findKeyRow returns -1 when the slot has no extra row; the release index is placed
            // after the keyTable entries, so row 0 maps to keyTable.length.
            if ((row = findKeyRow(extraKeyRows, (byte) i)) != -1)
            {
                Sprite.releaseSprite(row + keyTable.length);
            }
        }
        
        if (widgets[28] != null)
        {
            widgets[28] = null;
        }
    }
    
    /**
     * Returns the cached list when the level was parsed before; copyCommands then replaces every
     * drawCommands entry with a fresh copy of the staging data, which undoes any change made to
     * the drawn copies.
     */
    private static void loadLevelCommands(int level, boolean cheat)
    {
        if (drawCommands[level] != null)
        {
            copyCommands(level);
            return;
        }
        
        openResource("/8");
        // The block for this level is expected to contain only whole commands; a truncated
        // trailing command would make the second pass read past the end.
        byte[] bytes = readBlock(level);
        
        int commandCount = 0;
        int payloadBytes;
        
        // Each command is an 8-byte header followed by a payload whose size depends on its type
        for (int pos = 0; pos < bytes.length; pos += 8 + payloadBytes)
        {
            commandCount++;
            int type = bytes[pos] & 255;
            
            switch (type)
            {
                case 201:
                    // Payload sizes here are bytes in the file; commandPayloadSize gives the
                    // shorts kept in memory, which differ because 2-byte fields become one short.
                    payloadBytes = 9;
                    break;
                case 202:
                    payloadBytes = 10;
                    break;
                case 203:
                    payloadBytes = 14;
                    break;
                case 204:
                    payloadBytes = 15;
                    break;
                case 205:
                    payloadBytes = 18;
                    break;
                case 206:
                    payloadBytes = 12;
                    break;
                case 207:
                    payloadBytes = 13;
                    break;
                case 208:
                    payloadBytes = 1;
                    break;
                case 209:
                    payloadBytes = 14;
                    break;
                default:
                    payloadBytes = 0;
            }
        }
        
        int pos = 0;
        // Both arrays get the same outer length so copyCommands can fill drawCommands slot for
        // slot.
        drawCommandStaging[level] = new short[commandCount][];
        drawCommands[level] = new short[commandCount][];
        
        for (int command = 0; command < commandCount; command++)
        {
            int type = bytes[pos] & 255;
            // Every entry holds the 5 header shorts followed by the payload shorts, e.g. 5 + 7 =
            // 12 for type 201.
            drawCommandStaging[level][command] = new short[5 + commandPayloadSize(type)];
            short[] array = drawCommandStaging[level][command];
            
            switch (type)
            {
                case 201:
                    pos = readCommandHeader(bytes, pos, array);
                    array[5] = readShort(bytes, pos);
                    pos += 2;
                    array[6] = readShort(bytes, pos);
                    pos += 2;
                    // Single-byte fields are masked with 255 so they read as 0 to 255 instead of
                    // negative.
                    array[7] = (short) (bytes[pos++] & 255);
                    array[8] = (short) (bytes[pos++] & 255);
                    array[9] = (short) (bytes[pos++] & 255);
                    array[10] = (short) (bytes[pos++] & 255);
                    array[11] = (short) (bytes[pos++] & 255);
                    break;
                case 202:
                    pos = readCommandHeader(bytes, pos, array);
                    array[5] = readShort(bytes, pos);
                    pos += 2;
                    array[6] = readShort(bytes, pos);
                    pos += 2;
                    array[7] = (short) (bytes[pos++] & 255);
                    array[8] = (short) (bytes[pos++] & 255);
                    array[9] = (short) (bytes[pos++] & 255);
                    array[10] = (short) (bytes[pos++] & 255);
                    array[11] = (short) (bytes[pos++] & 255);
                    array[12] = (short) (bytes[pos++] & 255);
                    break;
                case 203:
                    pos = readCommandHeader(bytes, pos, array);
                    array[5] = readShort(bytes, pos);
                    pos += 2;
                    array[6] = readShort(bytes, pos);
                    pos += 2;
                    array[7] = (short) (bytes[pos++] & 255);
                    array[8] = (short) (bytes[pos++] & 255);
                    array[9] = (short) (bytes[pos++] & 255);
                    array[10] = (short) (bytes[pos++] & 255);
                    array[11] = (short) (bytes[pos++] & 255);
                    array[12] = (short) (bytes[pos++] & 255);
                    array[13] = (short) (bytes[pos++] & 255);
                    array[14] = (short) (bytes[pos++] & 255);
                    array[15] = (short) (bytes[pos++] & 255);
                    array[16] = (short) (bytes[pos++] & 255);
                    break;
                case 204:
                    pos = readCommandHeader(bytes, pos, array);
                    array[5] = readShort(bytes, pos);
                    pos += 2;
                    array[6] = readShort(bytes, pos);
                    pos += 2;
                    array[7] = (short) (bytes[pos++] & 255);
                    array[8] = (short) (bytes[pos++] & 255);
                    array[9] = (short) (bytes[pos++] & 255);
                    array[10] = (short) (bytes[pos++] & 255);
                    array[11] = (short) (bytes[pos++] & 255);
                    array[12] = readShort(bytes, pos);
                    pos += 2;
                    array[13] = readShort(bytes, pos);
                    pos += 2;
                    array[14] = readShort(bytes, pos);
                    pos += 2;
                    break;
                case 205:
                    pos = readCommandHeader(bytes, pos, array);
                    array[5] = (short) (bytes[pos++] & 255);
                    array[6] = (short) (bytes[pos++] & 255);
                    array[7] = (short) (bytes[pos++] & 255);
                    array[8] = (short) (bytes[pos++] & 255);
                    array[9] = (short) (bytes[pos++] & 255);
                    array[10] = (short) (bytes[pos++] & 255);
                    array[11] = (short) (bytes[pos++] & 255);
                    array[12] = (short) (bytes[pos++] & 255);
                    array[13] = readShort(bytes, pos);
                    pos += 2;
                    array[14] = readShort(bytes, pos);
                    pos += 2;
                    array[15] = readShort(bytes, pos);
                    pos += 2;
                    array[16] = readShort(bytes, pos);
                    pos += 2;
                    // Slot 17 is set to -1 rather than read, and the two file bytes at this point
                    // are skipped, which keeps the 18-byte file payload in step.
                    array[17] = -1;
                    pos += 2;
                    break;
                case 206:
                    pos = readCommandHeader(bytes, pos, array);
                    array[5] = (short) (bytes[pos++] & 255);
                    array[6] = readShort(bytes, pos);
                    pos += 2;
                    array[7] = readShort(bytes, pos);
                    pos += 2;
                    array[8] = (short) (bytes[pos++] & 255);
                    array[9] = (short) (bytes[pos++] & 255);
                    array[10] = (short) (bytes[pos++] & 255);
                    array[11] = (short) (bytes[pos++] & 255);
                    array[12] = (short) (bytes[pos++] & 255);
                    array[13] = (short) (bytes[pos++] & 255);
                    array[14] = (short) (bytes[pos++] & 255);
                    break;
                case 207:
                    // Signed bytes
                    pos = readCommandHeader(bytes, pos, array);
                    // Without the mask these keep their sign, so each stores -128 to 127.
                    array[5] = bytes[pos++];
                    array[6] = bytes[pos++];
                    array[7] = bytes[pos++];
                    array[8] = bytes[pos++];
                    array[9] = bytes[pos++];
                    array[10] = bytes[pos++];
                    array[11] = bytes[pos++];
                    array[12] = bytes[pos++];
                    array[13] = bytes[pos++];
                    array[14] = bytes[pos++];
                    array[15] = bytes[pos++];
                    array[16] = bytes[pos++];
                    array[17] = bytes[pos++];
                    break;
                case 208:
                    pos = readCommandHeader(bytes, pos, array);
                    array[5] = (short) (bytes[pos++] & 255);
                    break;
                case 209:
                    pos = readCommandHeader(bytes, pos, array);
                    array[5] = readShort(bytes, pos);
                    pos += 2;
                    array[6] = readShort(bytes, pos);
                    pos += 2;
                    array[7] = readShort(bytes, pos);
                    pos += 2;
                    array[8] = readShort(bytes, pos);
                    pos += 2;
                    array[9] = (short) (bytes[pos++] & 255);
                    array[10] = (short) (bytes[pos++] & 255);
                    array[11] = (short) (bytes[pos++] & 255);
                    array[12] = (short) (bytes[pos++] & 255);
                    array[13] = (short) (bytes[pos++] & 255);
                    array[14] = (short) (bytes[pos++] & 255);
                    break;
                // An unknown type has no payload; its 8-byte header is skipped and its entry stays
                // as five zero shorts.
                default:
                    pos += 8;
                    break;
            }
        }
        
        // The copy runs before releaseResources, and later calls for this level take the early
        // return at the top.
        copyCommands(level);
        releaseResources();
    }
    
    /**
     * Rebuilds each drawCommands entry as a new array of the same length as its staging entry, so
     * the drawn arrays never share storage with drawCommandStaging. The length comes from the type
     * in slot 0, so it matches the size chosen at parse time.
     */
    private static void copyCommands(int level)
    {
        for (int command = drawCommandStaging[level].length - 1;
            command >= 0; command--)
        {
            int length = 5 + commandPayloadSize(drawCommandStaging[level][command][0]);
            drawCommands[level][command] = new short[length];
            
            for (int index = length - 1; index >= 0; index--)
            {
                drawCommands[level][command][index] =
                    drawCommandStaging[level][command][index];
            }
        }
    }
    
    /**
     * Header is 8 file bytes into array slots 0 to 4: an unsigned type byte, three 2-byte fields
     * and one unsigned byte. It returns the position of the first payload byte, and callers must
     * pass it on to their payload reads.
     */
    private static int readCommandHeader(byte[] bytes, int pos, short[] array)
    {
        int index = 0;
        array[index++] = (short) (bytes[pos++] & 255);
        array[index++] = readShort(bytes, pos);
        pos += 2;
        array[index++] = readShort(bytes, pos);
        pos += 2;
        array[index++] = readShort(bytes, pos);
        pos += 2;
        array[index++] = (short) (bytes[pos++] & 255);
        
        return pos;
    }
    
    /**
     * Number of shorts after the 5 header slots for each type; 0 for unknown types, so an unknown
     * command still gets a 5-short array.
     */
    private static int commandPayloadSize(int commandType)
    {
        int size;
        
        switch (commandType)
        {
            case 201:
                size = 7;
                break;
            case 202:
                size = 8;
                break;
            case 203:
                size = 12;
                break;
            case 204:
                size = 10;
                break;
            case 205:
                size = 13;
                break;
            case 206:
                size = 10;
                break;
            case 207:
                size = 13;
                break;
            case 208:
                size = 1;
                break;
            case 209:
                size = 10;
                break;
            default:
                size = 0;
        }
        
        return size;
    }
    
    /**
     * Draws one level's commands in list order, so later commands paint over earlier ones; null
     * entries and types 203, 204 and 207 draw nothing here.
     */
    private static void executeCommands(int level)
    {
        for (int cmd = 0; cmd < drawCommands[level].length; cmd++)
        {
            if (drawCommands[level][cmd] != null)
            {
                short[] command = drawCommands[level][cmd];
                
                switch (command[0])
                {
                    case 201:
                    {
                        short x = command[2];
                        short y = command[3];
                        short width = command[5];
                        short height = command[6];
                        // Slots 7 to 9 hold red, green and blue, e.g. 255, 128, 0 gives 0xFF8000.
                        int color = (command[7] & 255) << 16 | (command[8] & 255) << 8 | command[9] & 255;
                        canvasGraphics.setColor(color);
                        drawMirroredRect(canvasGraphics, x, y, width, height);
                        break;
                    }
                    case 202:
                    {
                        short x = command[2];
                        short y = command[3];
                        short width = command[5];
                        short height = command[6];
                        int alpha = command[7] & 255;
                        // Slot 7 is alpha, placed in the top byte ahead of the red, green and blue
                        // slots 8 to 10.
                        int color = alpha << 24 | (command[8] & 255) << 16 | (command[9] & 255) << 8 | command[10] & 255;
                        
                        // Alpha 0 draws nothing, alpha 255 takes the plain fill path, and anything
                        // in between goes through the key table and a tiled draw.
                        if (alpha == 0)
                        {
                            break;
                        }
                        
                        if (alpha == 255)
                        {
                            canvasGraphics.setColor(color);
                            fillMirroredRect(canvasGraphics, x, y, width, height);
                        }
                        else
                        {
                            initKeyTable(color);
                            drawTiledRegion(canvasGraphics, x, y, width, height);
                        }
                        
                        break;
                    }
                    case 205:
                        // The whole command array is passed with zero offsets.
                        drawRecord(command, 0, 0);
                        break;
                    case 206:
                        flushDrawState();
                        break;
                    case 208:
                        flushDrawState();
                        break;
                    case 209:
                    {
                        short x = command[2];
                        short y = command[3];
                        short width = command[5];
                        short height = command[6];
                        // Slots 7 and 8 are the start and arc angles, with alpha and red, green
                        // and blue moved along to slots 9 to 12.
                        short startAngle = command[7];
                        short arcAngle = command[8];
                        int alpha = command[9] & 255;
                        int color = alpha << 24 | (command[10] & 255) << 16 | (command[11] & 255) << 8 | command[12] & 255;
                        
                        if (alpha == 0)
                        {
                            break;
                        }
                        
                        if (alpha == 255)
                        {
                            canvasGraphics.setColor(color);
                            fillMirroredArc(canvasGraphics, x, y, width, height, startAngle, arcAngle);
                        }
                        else
                        {
                            // Graphics cannot blend an arc, so partial alpha fills it in its
                            // plain colour.
                            canvasGraphics.setColor(color);
                            fillMirroredArc(canvasGraphics, x, y, width, height, startAngle, arcAngle);
                        }
                        
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }
}

/*
 * Runs the whole game from one full-screen canvas. A thread in run() repaints about every 66 ms,
 * and each paint() call performs one step of the screen numbered by state: it reads the keys,
 * updates and draws. setState moves between screens and starts or stops tunes. Nearly all data is
 * static and shared with the game objects (Actor), Platform and the MIDlet: camera, object table,
 * map, key masks, text tables and the 200-byte save block. Resources come from packed files read
 * forward through one stream by openPack, seekEntry and readEntry, so only one pack is open at a
 * time. Progress is kept in two record stores, and key events gather into bitmasks that paint
 * turns into per-frame presses at its end.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Only one instance is made, and its state is static, so the paint thread, the run thread and the
 * Actor code calling the static helpers all work on the same fields.
 */
public final class GameState extends FullCanvas implements Scene, Runnable
{
    /**
     * Glyph sheet used for every text on screen; loaded from pack "/1" on the first splash frame
     * and kept for the whole run.
     */
    private static PagedText font;
    /**
     * Blinking marker image drawn beside item 50 of the top-level list; it is created while
     * newSeen is 0 and dropped when the extras screen opens or a level starts loading.
     */
    private static Image newIcon = null;
    /**
     * Level tile sheet from pack "/7", chosen through levelTilesets[level]; drawTiles draws from
     * it and unloadLevel releases it.
     */
    private static PagedText tileSprite;
    /**
     * Eleven sheet slots: 1 and 2 hold menu and HUD frames loaded by the title and state 40, and 3
     * to 10 hold a level's sheets, loaded by loadLevelStep, read through getLayer and released by
     * unloadLevel; openExtras frees 0 to 2.
     */
    static PagedText[] sprites;
    private static Graphics graphics;
    /**
     * Screen number that paint switches on. setState also resets frame and sets dirty; the places
     * that assign it directly keep frame and the buffer as they are.
     */
    static int state;
    private static int prevState;
    private static boolean musicPending;
    /**
     * Paints since the last setState. The splash, title, loading and stats screens run their timed
     * steps off this count, so resetting it restarts their schedules.
     */
    private static int frame;
    /**
     * Start times of this and the previous pass of run, used to add play time to stats[2] and to
     * spot a stall of more than 3 s.
     */
    private static long lastTime;
    private static long prevTime;
    /**
     * While set, run skips repaint. hideNotify and pause set it; showNotify and resume clear it.
     */
    private static boolean paused;
    private static Sound soundPlayer;
    /**
     * Fifteen tone entries from pack "/8". Indices 0 to 3 are tunes that playSound does not cut
     * off, and 4 to 14 are effects gated by effectsEnabled.
     */
    private static byte[][] soundData;
    /**
     * Master switch: with it off, playSound and stopSound return at once.
     */
    private static boolean soundOn;
    /**
     * Index last started, or -1; playSound compares it to avoid restarting the same sound or
     * interrupting a tune.
     */
    private static int currentSound = -1;
    /**
     * Cursor row of sound menu 7: 0 for item 63, 1 for item 64, 2 for item 29. It is set by those
     * items, by the pause toggle and by the first sound prompt.
     */
    private static int soundOption = 0;
    /**
     * soundOption as it was at the start of the current menu frame; the pause-menu toggle reads it
     * to restore the earlier choice.
     */
    private static int prevSoundOption = -1;
    private static boolean musicEnabled = false;
    private static boolean effectsEnabled = true;
    /**
     * Top-left map pixel of the 128-px view, moved each play frame by updateCamera.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Position the camera eases toward. updateCamera recomputes it on each call, except on an axis
     * locked by the follow link.
     */
    public static int targetX;
    public static int targetY;
    /**
     * Last per-frame camera move: half the remaining distance, limited by clampStep.
     */
    private static int stepX;
    private static int stepY;
    /**
     * Optional clamp edges in map pixels, set by objects. A value of 0 means no clamp, and a
     * camera snap resets all four to 0.
     */
    public static int leftBound;
    public static int rightBound;
    public static int boundTop;
    public static int boundBottom;
    /**
     * Limit on the horizontal step. It is 9 while the focus keeps one direction and rises by one,
     * up to 18, on a frame where the direction changes.
     */
    private static int cameraSpeed;
    private static int lastDirection;
    public static int[] viewBounds = new int[4];
    /**
     * Mode bits for updateCamera. FOLLOW is the plain per-frame call. SNAP jumps straight to the
     * target and picks the focus again. NO_SMOOTH keeps horizontal tracking even while the focus
     * stands still.
     */
    public static int CAM_FOLLOW = 1;
    public static int CAM_SNAP = 2;
    public static int CAM_NO_SMOOTH = 4;
    /**
     * Actor the camera centres on: playerSprite or altPlayer, picked on each snap.
     */
    public static Actor focusObject;
    /**
     * Set by attachCamera. Its linkId decides whether the target is offset from the focus on one
     * axis, on both, or not at all.
     */
    public static Actor followTarget;
    /**
     * Stays 0 until drawConfirm or state 19 has placed the default cursor of the current yes/no
     * screen. Each way out of a confirm sets it back to 0, so the next confirm starts at its
     * default again.
     */
    private static int confirmInit;
    /**
     * True while a yes/no choice is on screen. handleMenu then reads only the confirm and back
     * keys, and the menu states draw the confirm instead of the list.
     */
    private static boolean confirming;
    /**
     * Set by moveCursor and by any key press at frame end; the menu screen rebuilds its buffer
     * only while it is set.
     */
    private static boolean redrawMenu;
    /**
     * Page 0, 1 or 2 of the records screen; each page shows five saved shorts.
     */
    private static int recordsPage = 0;
    /**
     * textPage counts from 0. textPageCount is worked out by updateText from the line count of its
     * last draw.
     */
    static int textPage;
    static int textPageCount;
    /**
     * Pack-0 string drawn above a text screen, or 0 for none.
     */
    private static int titleId;
    /**
     * Pack-0 string that updateText shows. State 100 steps it from 1 to 5 for the ending, and 53
     * is used before the extras screen.
     */
    static int textId;
    /**
     * When set, each page holds one line less so the "n / m" counter fits below the text.
     */
    private static boolean paged;
    /**
     * Saved byte 24. A value of 0 means item 50 of the top-level list still shows the blinking
     * marker.
     */
    private static byte newSeen;
    /**
     * Makes openExtras write newSeen to the save store only on its first call in a run.
     */
    private static boolean newMarked = false;
    /**
     * Cursor hint read the next time the top-level menu checks the save: after the extras screen
     * the cursor lands on index 4.
     */
    private static boolean fromExtras = false;
    /**
     * Pause-menu row that opened the current confirm: 1 restart, 4 quit to the menu, 5 exit. These
     * match items 20, 8 and 16 of menus[2].
     */
    private static int pauseSelection;
    /**
     * Lets the help screen of state 5 return to the pause menu instead of the top-level list.
     */
    private static boolean fromPauseMenu = false;
    /**
     * Per-level counters. Index 0 is drawn in the HUD, 1 counts restarts, and 2 holds play time in
     * milliseconds added by run. Indices 0 to 2 appear on the level-end screen.
     */
    public static int[] stats = new int[5];
    /**
     * Set when the last level is cleared. It changes which key leaves the credits screen and is
     * cleared on the next return to the menu.
     */
    private static boolean gameFinished = false;
    /**
     * Latches the loader's single true result so the start prompt stays up on later frames, when
     * loadLevelStep returns false again.
     */
    private static boolean levelReady = false;
    /**
     * Index into Actor.maxEnergy. It is saved at byte 8 and in the progress record.
     */
    static byte difficulty;
    /**
     * Row of menus on screen: 1 and 4 are the top-level lists, 2 the pause list, 3 level select, 5
     * difficulty, 6 and 7 sub-lists pushed from the top level, and 0 the two-entry yes/no list.
     */
    private static int menuId = 1;
    /**
     * Cursor row in the current list; moveCursor keeps it in 0..count-1 and does not wrap past
     * either end.
     */
    static int menuIndex;
    /**
     * First row drawn in the five-row window of menus 1 and 4.
     */
    private static int menuScroll = 0;
    /**
     * Each entry is a pack-0 string index. The same number is the item's action code in
     * handleMenu, so a list's order sets both its text and its behaviour. Menu 3 uses only its
     * first entry, as the label prefix for each level.
     */
    private static short[][] menus = {{22, 23}, {10, 9, 12, 62, 50, 16}, {19, 20, 30, 14, 8, 16}, {18},
            {11, 9, 12, 62, 50, 16}, {44, 45, 46}, {30, 14, 15, 65}, {63, 64, 29}};
    /**
     * Y of the first menu row, chosen per menu by the menu screen: 29 for level select, 38 for
     * sub-lists with a heading, 50 otherwise.
     */
    private static int menuY;
    /**
     * Forces the menu screen to repaint its portrait or panel, not only the list rows.
     */
    private static boolean redrawBackground = true;
    /**
     * Makes the next menu redraw read the progress record, choose menu 1 or 4 and set the starting
     * cursor. It is cleared after one read.
     */
    private static boolean checkSave = true;
    /**
     * Limits reading the difficulty from the progress record to the first menu check of a run.
     */
    private static boolean loadDifficulty = true;
    /**
     * Screen row for the blinking marker, chosen so the marker stays beside item 4 as the list
     * scrolls.
     */
    private static int newIconRow;
    private static int prevMenu;
    /**
     * Four-deep stack of state, menu and cursor. pushMenu saves them before a sub-list opens and
     * popMenu restores them; stackTop is -1 when the stack is empty.
     */
    private static int[] stackStates = new int[4];
    private static int[] stackMenus = new int[4];
    private static int[] stackIndices = new int[4];
    private static int stackTop = -1;
    /**
     * Set when leaving the difficulty list with the back key, so the next menu check puts the
     * cursor back on the entry that opened it.
     */
    private static boolean fromDifficulty = false;
    private static Image splashImage;
    /**
     * Taken from the HAS-BLOOD application property at startup; it is true only when the property
     * is "0".
     */
    public static boolean noBlood;
    /**
     * Menu background sheet from pack "/2". It is loaded on demand and dropped before a level or
     * the extras screen to free memory.
     */
    private static PagedText portrait;
    /**
     * Set once the start key is pressed on the title; the title then runs its load schedule.
     */
    private static boolean started = false;
    /**
     * fadeLevel moves toward fadeTarget by up to 10 per frame in updateFade. During play it is the
     * height of the bands drawn at the top and bottom, so 128 covers the whole screen.
     */
    public static int fadeTarget;
    public static int fadeLevel;
    /**
     * Countdown shown as a bar during play. timerValue is the bar width in pixels, and timerTicks
     * counts the frames between decrements.
     */
    public static boolean timerActive = false;
    public static int timerValue;
    private static int timerTicks = 0;
    /**
     * pendingMessage is the raw level text of the current box; messageText is the string drawn,
     * with the speaker prefix added.
     */
    private static String pendingMessage;
    private static String messageText;
    /**
     * messageId is the next level-text index, or -1. messageCount is the lines left in a sequence,
     * or -1 for a single line. messageState is 0 with no box, and counts frames while a box is up.
     */
    public static int messageId;
    public static int messageCount;
    public static int messageState;
    /**
     * -1 when off. drawWorld counts it up from 0 and blinks string 66 until it reaches 24.
     */
    static int bannerTimer = -1;
    public static int spareInt = 0;
    public static int spareCount = 0;
    public static int spareParam = 0;
    public static int spareOffset = 0;
    public static int spareIndex = -1;
    public static int spareLimit = 0;
    public static boolean spareFlag = false;
    public static boolean spareSwitch = false;
    public static boolean spareToggle = false;
    /**
     * Tile sheet entry of pack "/7" for each level from 0 to 4.
     */
    static byte[] levelTilesets = {2, 1, 1, 0, 1};
    /**
     * Set by setState and by input handlers. Screens that draw into the back buffer rebuild it
     * only while this is set, and otherwise just copy it each frame.
     */
    static boolean dirty = true;
    /**
     * Holds the paint Graphics while graphics points at the back buffer; each screen points
     * graphics back at it before copying the buffer out.
     */
    private static Graphics screenGraphics = null;
    /**
     * A 170×170 image shared by the menu screens and by play, where it is the wrapping tile cache
     * of the view.
     */
    private static Image backBuffer;
    private static Graphics backGraphics;
    /**
     * Makes the next drawWorld draw every visible tile, not only the newly exposed edges.
     */
    private static boolean fullRedraw;
    /**
     * Tile columns and rows the back buffer held after the last drawWorld, used to find what a
     * scroll exposes.
     */
    private static int tileLeft;
    private static int tileTop;
    private static int tileRight;
    private static int tileBottom;
    /**
     * The kind-0 object of the level. It is kept out of objects and is handled first by
     * updateObjects and findSpriteById.
     */
    public static Actor playerSprite;
    /**
     * The first kind-12 object, or the player itself when mainPlayerActive is false; the camera
     * and restartLevel use it in that case.
     */
    public static Actor altPlayer;
    /**
     * False only on level 1, set by loadLevelStep.
     */
    public static boolean mainPlayerActive = true;
    public static int maxObjects = 100;
    /**
     * Level objects. Removed entries become null and their indices go to freeSlots, so loops skip
     * nulls and objectCount is a high-water mark, not a live count.
     */
    public static Actor[] objects = new Actor[100];
    public static int objectCount;
    /**
     * Per-frame draw list built by drawWorld and kept sorted by depth; only its first poolCount
     * entries are valid.
     */
    public static Actor[] items = new Actor[maxObjects];
    public static int poolCount;
    private static int[] freeSlots = new int[maxObjects];
    private static int freeCount = 0;
    /**
     * Fourteen bytes per save slot: state, phase, x and y as shorts, actionTimer and flags as
     * ints, all little-endian. restartLevel rebuilds objects from it.
     */
    public static byte[] objectStates = new byte[maxObjects * 14];
    /**
     * One byte per save slot; removeSprite sets it to -1 for an object taken out during play.
     */
    public static byte[] objectFlags = new byte[maxObjects];
    /**
     * Current level, from 0 to 4; drawLevelStats steps it to 5 when the last level is cleared, and
     * it is then set back to 0 before the ending.
     */
    static int level;
    /**
     * From 1 to 5; saved at byte 13 as the value minus one.
     */
    private static int unlockedLevels;
    /**
     * Saved byte 15. With it at 1, the top-level list is menu 4.
     */
    public static int completedFlag;
    /**
     * Raw object records of the level, read at load and kept so restarts can rebuild the objects.
     */
    private static byte[] objectData;
    /**
     * Resource pack for each level holding its maps and object records.
     */
    private static String[] levelPacks = {"/4", "/4", "/4", "/5", "/5", "/5"};
    public static boolean altSpriteLoad = false;
    /**
     * Map size in 10-px tiles, read from the map entry header, and the same size in pixels for
     * camera clamping.
     */
    static int mapWidth;
    private static int mapHeight;
    private static int mapPixelWidth;
    private static int mapPixelHeight;
    /**
     * One byte per cell, row by row: 255 is empty, the low 7 bits pick the tile frame and bit 7
     * flips it.
     */
    private static byte[] tileMap;
    /**
     * Cell values read by getTile and written by setTile; -1 entries are set to 0 at load.
     */
    private static byte[] collisionMap;
    /**
     * Load flags for each sheet slot from 0 to 10, passed to PagedText.load.
     */
    private static byte[] spriteFlags;
    private static byte[] tilesetFlags;
    /**
     * Pack-0 texts, decoded once at startup. Level texts stay as bytes in textData and are decoded
     * on each call.
     */
    private static String[] strings;
    private static byte[][] textData;
    private static short[][] textOffsets;
    /**
     * Reader state of the one open pack: its name, the stream, the byte position in the current
     * chunk file, the entry count, the first entry index of each chunk, and the offset table of
     * the current chunk.
     */
    private static String packName;
    private static InputStream packStream;
    private static int streamPos;
    private static short entryCount;
    private static int[] chunkOffsets;
    private static short chunkCount;
    private static short[] chunkStarts;
    private static int currentChunk;
    private static byte[] skipBuffer;
    /**
     * Set when a drawn top-level row reads as string 50 or 60.
     */
    static boolean extraMenuShown;
    /**
     * Other top-level lists: menusFull adds item 60, and menusBasic drops items 50 and 60.
     * drawMenu installs one of them from the Platform state.
     */
    private static short[][] menusFull;
    private static short[][] menusBasic;
    /**
     * The 200-byte save block, kept in record 1 of the save store. Offsets used here: 8
     * difficulty, 13 unlocked levels minus one, 14 checkpoint marker (short), 15 completed flag,
     * 17 and 19 player x and y, 21 facing, 24 newSeen, 28 score, 30 time in seconds, and 32 to 61
     * the records shown by handleRecords.
     */
    static byte[] saveData;
    /**
     * Value written into the progress record. handleRecords also uses it for its running total,
     * and syncSave adds one on each store.
     */
    private static int progress;
    private static RecordStore recordStore;
    /**
     * keysNew gathers bits from keyPressed between frames. At the end of paint it becomes
     * keysPressed, so a press counts for exactly one frame.
     */
    private static int keysPressed;
    private static int keysNew;
    /**
     * keysHeld follows presses and releases at once; keysDown is keysHeld as copied at the end of
     * the last frame.
     */
    private static int keysHeld;
    private static int keysDown;
    static int changeCounter;
    private static int keysReleased;
    /**
     * Frames since the last key press.
     */
    static int idleFrames;
    /**
     * lastKeyCode is the key now down, or -9999; prevKeyCode is the last key pressed at all.
     */
    private static int lastKeyCode;
    private static int prevKeyCode;
    /**
     * Lets resetConfirmCursor set the confirm cursor only once; showNotify sets it back to 0.
     */
    static int notifyCounter;
    private static Random random = new Random();
    /**
     * The screen size LayoutConstants reads; this build draws a 128×128 screen.
     */
    public static int screenWidth = 128;
    public static int screenHeight = 128;
    // FpsCounter draws its readout only while this is set.
    public static boolean fpsVisible = false;
    /**
     * Canvas-owned state the game objects read and write. The object registers itself as
     * doorActor (the aim marker) or exitActor (the kind-6 actor enemies engage); the others are
     * set by objects or by nobody in this build and stay null.
     */
    public static Actor doorActor;
    public static Actor exitActor;
    public static Actor enemySprite;
    public static Actor dialogSprite;
    public static Actor goalActor;
    public static Actor thrownActor;
    // 30 while an enemy engages or chases the player, 0 otherwise.
    public static int bonus;
    public static int cursorX;
    public static int cursorY;
    public static int cursorY2;
    public static int bombCount;
    /**
     * Each kind-23 object adds its rectangle at zoneRects[zoneCount]; clearObjects starts the list
     * again for the next level.
     */
    public static int[][] zoneRects = new int[maxObjects][];
    public static int zoneCount;
    /**
     * The player's full energy: a new player starts with it and pickups refill up to it. Set from
     * the difficulty before the level's objects are built.
     */
    public static int barMax;
    public static int ammo;
    public static int ammoCount;
    public static int maxCharge;
    public static int warpTarget;
    public static int timerTotal;
    public static int timeLimit;
    public static long startTime;
    public static long lastTickTime;
    public static String statusText;
    public static int statusTimer;
    // Set switches the player to its alternate set of states: the second character of level 1.
    public static boolean hudVisible;
    public static boolean canContinue;
    public static boolean inGameState;
    public static boolean chasing;
    public static boolean fadeOut;
    public static boolean isHeldEngaged;
    public static boolean debugMode;
    // One-shot flags: objects set a bit once, and a hint shows while its bit is set.
    private static int hintFlags;
    // PagedText's six-line pages of a long text, and the sub-screen of state 21.
    static String[] pages = new String[32];
    static boolean pagingActive;
    static int subMode;

    static {
        // One load flag for each sheet slot from 0 to 10, and one for each tileset.
        spriteFlags = new byte[]{1, 1, 2, 1, 2, 1, 1, 1, 1, 1, 2};
        tilesetFlags = new byte[]{2, 2, 2, 2};
        strings = null;
        textData = new byte[6][];
        textOffsets = new short[6][];
        extraMenuShown = false;
        menusFull = new short[][]{{22, 23}, {10, 9, 12, 62, 50, 60, 16}, {19, 20, 30, 14, 8, 16}, {18},
                {11, 9, 12, 62, 50, 60, 16}, {44, 45, 46}, {30, 14, 15, 65}, {63, 64, 29}};
        menusBasic = new short[][]{{22, 23}, {10, 9, 12, 62, 16}, {19, 20, 30, 14, 8, 16}, {18}, {11, 9, 12, 62, 16},
                {44, 45, 46}, {30, 14, 15, 65}, {63, 64, 29}};
        // A fresh block is all zeros, which means one unlocked level, no checkpoint and the marker
        // still shown.
        saveData = new byte[200];
        // -9999 stands for no key down, so the first keyPressed does not send a release for it.
        lastKeyCode = -9999;
        prevKeyCode = -9999;
    }

    /**
     * Starts at splash state 18 with the tone data loaded and saveData read from the save store,
     * or left zeroed when that store has no record.
     */
    GameState() {
        paused = false;
        state = 18;
        prevState = -1;
        frame = 0;
        loadSounds();
        syncSave(false);
    }

    /**
     * When the canvas is hidden during active play, with no message box and a settled fade, play
     * switches to the pause menu; sound is stopped in every case.
     */
    protected final void hideNotify() {
        paused = true;
        stopSound();
        if (state == 8 && messageState <= 0 && fadeTarget == fadeLevel) {
            menuIndex = 0;
            setState(14);
        }
        resetConfirmCursor();
    }

    /**
     * Clears keys so a press made while the canvas was hidden is not read, and puts the cursor
     * back on the first pause or sound-prompt row.
     */
    protected final void showNotify() {
        paused = false;
        if (state == 14 && !confirming) {
            menuIndex = 0;
        }
        if (state == 19) {
            menuIndex = 0;
        }
        clearKeys();
        // States 20, 9 and 0 run load steps keyed on frame, so resetting it there would repeat or
        // skip those steps; other screens restart their frame counts.
        if (state != 20 && state != 9 && state != 0) {
            frame = 0;
        }
        notifyCounter = 0;
    }

    /**
     * Each call runs one step of the current screen and then moves the key masks on by one frame.
     * An exception anywhere ends the frame without the rest of the step.
     */
    public final void paint(Graphics g) {
        try {
            graphics = g;
            Actor.graphics = g;
            // Incremented first, so the first paint after setState sees frame 1.
            frame++;
            // A tune asked for elsewhere starts only on the title or a menu screen, which keeps it
            // from being cut by the load that sets it.
            if (musicPending && (state == 20 || state == 2)) {
                playSound(0);
                musicPending = false;
            }
            switch (state) {
                case 0:
                case 18:
                    // The first paint of state 18 loads the logo, reads the property and moves to
                    // state 0. The picture is drawn into the back buffer once and only copied on
                    // later frames.
                    if (dirty) {
                        beginBuffer();
                        if (state == 18) {
                            splashImage = Image.createImage("/logo.png");
                            String hasBlood = GloftTINT.instance.getAppProperty("HAS-BLOOD");
                            if (hasBlood != null && hasBlood.equals("0")) {
                                noBlood = true;
                            }
                            else {
                                noBlood = false;
                            }
                            setState(0);
                            frame = 0;
                        }
                        graphics.setClip(0, 0, 128, 128);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 128, 128);
                        graphics.drawImage(splashImage, 64, 64, Graphics.VCENTER | Graphics.HCENTER);
                        dirty = false;
                        graphics = screenGraphics;
                    }
                    graphics.setClip(0, 0, 128, 128);
                    graphics.drawImage(backBuffer, 0, 0, 0);
                    if (state == 0) {
                        // Frame 1 loads the font and all pack-0 strings and starts Platform.
                        // getString(0, n) works only after loadText(0) here.
                        if (frame == 1) {
                            sprites = new PagedText[11];
                            openPack("/1");
                            font = loadSprite(0, (byte) 1);
                            closePack();
                            loadText(0);
                            Platform.init(GloftTINT.instance, GloftTINT.engine);
                        }
                        else if (frame == 25) {
                            splashImage = null;
                            splashImage = Image.createImage("/paramount.png");
                            beginBuffer();
                            graphics.setClip(0, 0, 128, 128);
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 128, 128);
                            graphics.drawImage(splashImage, 64, 64, Graphics.VCENTER | Graphics.HCENTER);
                            graphics = screenGraphics;
                        }
                        else if (frame < 50) {
                            graphics.setClip(0, 0, 128, 128);
                            graphics.drawImage(backBuffer, 0, 0, 0);
                        }
                        else if (frame == 50) {
                            beginBuffer();
                            graphics.setClip(0, 0, 128, 128);
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 128, 128);
                            font.setPalette(2);
                            font.drawWrapped(graphics, getString(0, 6), 64, 45, Graphics.HCENTER);
                            graphics = screenGraphics;
                        }
                        else if (frame < 75) {
                            graphics.setClip(0, 0, 128, 128);
                            graphics.drawImage(backBuffer, 0, 0, 0);
                        }
                        else if (frame == 75) {
                            frame = 0;
                            splashImage = null;
                            setState(19);
                        }
                    }
                    break;
                // The menu states: while no confirm is up, the cursor is moved and the item's
                // action is run before drawing, so a chosen item can change state in this same
                // frame.
                case 2:
                case 23:
                    fromPauseMenu = false;
                    // Taken before handleMenu so the sound toggle can see the option as it stood
                    // before this frame.
                    prevSoundOption = soundOption;
                    if (!confirming) {
                        // The level list has one row per unlocked level, not the length of its
                        // menus row.
                        moveCursor(menuId == 3 ? unlockedLevels : menus[menuId].length);
                        handleMenu(menuId);
                        // When handleMenu has just moved to a text, records or loading screen, the
                        // menu is not drawn over it.
                        if (state != 5 && state != 6 && state != 4 && state != 22 && state != 3) {
                            font.setPalette(2);
                            beginBuffer();
                            if (redrawMenu) {
                                if (redrawBackground) {
                                    if (portrait == null) {
                                        loadPortrait();
                                    }
                                    if (newIcon == null && newSeen == 0) {
                                        try {
                                            newIcon = Image.createImage("/new.png");
                                        }
                                        catch (IOException ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                    graphics.setClip(0, 0, 128, 128);
                                    graphics.setColor(3305092);
                                    graphics.fillRect(0, 0, 128, 128);
                                    portrait.drawFrame(graphics, 1, 9, 0, 0, 0, 0);
                                    if (menuId == 1 || menuId == 4) {
                                        drawSoftKeys(null, getString(0, 47));
                                    }
                                    redrawBackground = false;
                                }
                                if (menuId != 1 && 4 != menuId) {
                                    graphics.setClip(0, 0, 128, 128);
                                    graphics.setColor(3305092);
                                    graphics.fillRect(0, 0, 128, 128);
                                    drawPanel(graphics, 2, 114);
                                }
                                if (menuId == 3) {
                                    font.drawWrapped(graphics, getString(0, 12), 64, 9, Graphics.HCENTER);
                                    menuY = 29;
                                }
                                else if (menuId == 5) {
                                    menuY = 38;
                                    font.drawWrapped(graphics, getString(0, 48), 64, 9, Graphics.HCENTER);
                                }
                                else if (menuId == 6) {
                                    menuY = 38;
                                    font.drawWrapped(graphics, getString(0, 62), 64, 9, Graphics.HCENTER);
                                }
                                else if (menuId == 7) {
                                    menuY = 38;
                                    font.drawWrapped(graphics, getString(0, 30), 64, 9, Graphics.HCENTER);
                                }
                                else {
                                    menuY = 50;
                                }
                                // After a return to the menu, the progress record decides the
                                // list: a saved progress of 3 or more shows menu 4. The cursor
                                // then starts on the entry that was left.
                                if (checkSave && menuId == 1) {
                                    try {
                                        // the progress record is "progress,difficulty"
                                        RecordStore store = RecordStore.openRecordStore("/savetotal.sav", true);
                                        int numRecords = store.getNumRecords();
                                        if (numRecords != 0) {
                                            // Only the last record is read; it holds
                                            // "progress,difficulty".
                                            byte[] record = store.getRecord(numRecords);
                                            String text = new String(record, 0, record.length);
                                            int comma = text.indexOf(",");
                                            int savedProgress = Integer.parseInt(text.substring(0, comma));
                                            if (loadDifficulty) {
                                                // An empty difficulty part, as written by a reset
                                                // ("0,"), keeps the current difficulty.
                                                if (!text.substring(comma + 1).equals("")) {
                                                    difficulty = Byte.parseByte(text.substring(comma + 1));
                                                }
                                                loadDifficulty = false;
                                            }
                                            if (savedProgress >= 3) {
                                                menuId = 4;
                                            }
                                        }
                                        store.closeRecordStore();
                                    }
                                    catch (Exception ex) {}
                                    if (menuId == 1) {
                                        menuIndex = 0;
                                        if (fromDifficulty) {
                                            menuIndex = 1;
                                        }
                                        if (fromExtras) {
                                            menuIndex = 4;
                                        }
                                    }
                                    else if (menuId == 4) {
                                        menuIndex = 1;
                                        if (fromDifficulty) {
                                            menuIndex = 2;
                                        }
                                        if (fromExtras) {
                                            menuIndex = 4;
                                        }
                                    }
                                    fromDifficulty = false;
                                    fromExtras = false;
                                    checkSave = false;
                                }
                                drawMenu(menuId, 64, menuY);
                                if (menuId == 1 || menuId == 4) {
                                    // Frame 8 is drawn at the top while the cursor is below the
                                    // first row, and frame 7 at the bottom while it is above the
                                    // last row.
                                    if (menuIndex > 0) {
                                        sprites[1].drawFrame(graphics, 8, 0, 64, 43, 0, 0, 0);
                                    }
                                    if (menuIndex < menus[1].length - 1) {
                                        sprites[1].drawFrame(graphics, 7, 0, 64, 120, 0, 0, 0);
                                    }
                                }
                                redrawMenu = false;
                            }
                            dirty = false;
                            graphics = screenGraphics;
                            graphics.setClip(0, 0, 128, 128);
                            if (backBuffer != null) {
                                graphics.drawImage(backBuffer, 0, 0, 0);
                            }
                            // Blinks the marker for 4 frames of every 8 while the extras item has
                            // not been opened and no confirm is up.
                            if ((menuId == 1 || menuId == 4) && menuIndex <= 6 && Platform.isEnabled() && newSeen == 0 && !confirming
                                    && frame % 8 < 4) {
                                if (menuIndex == 5) {
                                    newIconRow = 3;
                                }
                                else if (menuIndex == 6) {
                                    newIconRow = 2;
                                }
                                else {
                                    newIconRow = 4;
                                }
                                // Example: menuIndex 5 scrolls the list by one, so item 4 sits on
                                // row 3 and the marker goes at y = 13 × 4 + 37 = 89, which is the
                                // list y of 50 plus 3 rows of 13.
                                graphics.setClip(106, 13 * (newIconRow + 1) + 22 + 15, 21, 10);
                                graphics.drawImage(newIcon, 106, 13 * (newIconRow + 1) + 22 + 15, 0);
                            }
                        }
                        break;
                    }
                    // The confirm of the exit item: row 0 ends the MIDlet, and row 1 closes the
                    // confirm with the cursor left on the last row, where the exit item is.
                    try {
                        drawConfirm();
                        // The mask combines the bits of keys -6, -5 and NUM5 from keyMask, so any
                        // of the three confirms.
                        if (isKeyPressed(196640)) {
                            playSound(10);
                            if (menuIndex == 1) {
                                pauseSelection = 0;
                                confirmInit = 0;
                                state = 2;
                                if (menuId == 1) {
                                    menuIndex = menus[1].length - 1;
                                }
                                else if (menuId == 4) {
                                    menuIndex = menus[4].length - 1;
                                }
                                confirming = false;
                                redrawBackground = true;
                            }
                            else if (menuIndex == 0) {
                                GloftTINT.instance.destroyApp(true);
                            }
                        }
                        break;
                    }
                    catch (Exception ex) {
                        break;
                    }
                case 3:
                    setState(2);
                    break;
                case 4:
                    handleRecords();
                    break;
                case 5:
                    {
                        // Key -7 alone leaves the help text, back to the pause menu if that is
                        // where it came from.
                        if (isKeyPressed(262144)) {
                            playSound(11);
                            redrawBackground = true;
                            textPage = 0;
                            if (fromPauseMenu) {
                                setState(14);
                                break;
                            }
                            setState(2);
                            break;
                        }
                        // Help is text 38 under title 14, paged so the counter shows; updateText
                        // turns pages with the keys of masks 4112 and 8256.
                        titleId = 14;
                        textId = 38;
                        paged = true;
                        updateText();
                        break;
                    }
                case 6:
                    {
                        // Before the game is finished only key -7 leaves the credits; after it,
                        // only a confirm key does.
                        if (!gameFinished && isKeyPressed(262144) || gameFinished && isKeyPressed(196640)) {
                            playSound(11);
                            textPage = 0;
                            redrawBackground = true;
                            // Once the game is finished and Platform is enabled, the credits lead
                            // to text 53 and then the extras screen.
                            if (isKeyPressed(196640) && gameFinished) {
                                if (Platform.isEnabled()) {
                                    textId = 53;
                                    setState(100);
                                    break;
                                }
                                gameFinished = false;
                            }
                            setState(2);
                            break;
                        }
                        titleId = 0;
                        textId = 34;
                        paged = true;
                        updateText();
                        font.setPalette(2);
                        if (!gameFinished) {
                            drawSoftKeys(getString(0, 25), null);
                            break;
                        }
                        drawSoftKeys(null, getString(0, 24));
                        break;
                    }
                case 7:
                    {
                        // The extras screen is drawn by Platform, which gets its own key numbers.
                        stopSound();
                        Platform.paint(graphics);
                        int key = 0;
                        // Each mask pairs a number key with a code from keyMask; Platform receives
                        // 21 to 26 or 32, or 0 when none of these keys is pressed.
                        if (isKeyPressed(16388)) {
                            key = 21;
                        }
                        else if (isKeyPressed(33024)) {
                            key = 32;
                        }
                        else if (isKeyPressed(4112)) {
                            key = 23;
                        }
                        else if (isKeyPressed(8256)) {
                            key = 24;
                        }
                        else if (isKeyPressed(262144)) {
                            key = 26;
                        }
                        else if (isKeyPressed(196640)) {
                            key = 25;
                        }
                        // When Platform reports it is done, state 40 reloads the menu sheets, and
                        // the cursor goes back to item 4.
                        if (Platform.handleKey(key)) {
                            redrawBackground = true;
                            checkSave = true;
                            setState(40);
                            fromExtras = true;
                        }
                        break;
                    }
                case 8:
                    // Objects and the timer advance only while no message box or banner is up; the
                    // world is still drawn either way.
                    if (messageState <= 0 && bannerTimer < 0) {
                        updateObjects();
                        if (timerActive) {
                            timerTicks++;
                            // A timer that starts at 48 plays tune 1 on its second tick.
                            if (timerValue == 48 && timerTicks == 2) {
                                playSound(1);
                            }
                            // The bar loses 4 px every 51 frames. From 48 that is 12 steps, 612
                            // frames, about 40 s at 66 ms a frame; at zero the player gets action
                            // 22.
                            if (timerTicks > 50) {
                                timerTicks = 0;
                                timerValue -= 4;
                            }
                            if (timerValue <= 0) {
                                timerActive = false;
                                playerSprite.setAction(22);
                            }
                        }
                    }
                    drawWorld();
                    // Key -6 opens the pause menu only when no box is up and the fade has
                    // finished.
                    if (messageState <= 0 && isKeyPressed(131072) && fadeTarget == fadeLevel) {
                        menuIndex = 0;
                        setState(14);
                    }
                    // The camera moves after drawing, so this frame shows where the camera stood
                    // at its start.
                    updateCamera(CAM_FOLLOW);
                    break;
                case 9:
                    {
                        // loadLevelStep does one load step per frame. The screen shows the level's
                        // name (string 0 of its text pack) and a bar of frame out of 21.
                        boolean loaded = loadLevelStep();
                        fadeTarget = 64;
                        fadeLevel = 64;
                        updateFade();
                        font.setPalette(2);
                        font.drawWrapped(graphics, getString(1 + level, 0), 64, 10, Graphics.TOP | Graphics.HCENTER);
                        if (!levelReady) {
                            font.drawString(graphics, getString(0, 32), 126, 118, Graphics.TOP | Graphics.RIGHT);
                        }
                        drawProgress(frame, 21);
                        drawSoftKeys(null, null);
                        if (loaded) {
                            levelReady = true;
                        }
                        if (levelReady) {
                            if (frame % 5 < 3) {
                                font.setPalette(2);
                                font.drawString(graphics, getString(0, 17), 64, 114, Graphics.TOP | Graphics.HCENTER);
                            }
                            // Starting clears the checkpoint marker at byte 14, so a restart
                            // before any checkpoint uses the level's first layout and zeroed
                            // stats.
                            if (isKeyPressed(65568)) {
                                levelReady = false;
                                writeShort(saveData, 14, (short) 0);
                                resetCamera();
                                clearMessage();
                                resetStats();
                                // The view starts fully covered and opens over about 13 frames of
                                // 10 px.
                                fadeLevel = 128;
                                fadeTarget = 0;
                                setState(8);
                            }
                        }
                        System.gc();
                        break;
                    }
                // Confirm of restart or quit: row 1 unloads the level and returns to the menu, and
                // row 0 restarts the level.
                case 12:
                case 13:
                    drawConfirm();
                    if (isKeyPressed(196640)) {
                        if (menuIndex == 1) {
                            checkSave = true;
                            redrawBackground = true;
                            unloadLevel();
                            pauseSelection = 0;
                            confirmInit = 0;
                            confirming = false;
                            setState(2);
                            menuId = completedFlag == 1 ? 4 : 1;
                        }
                        else if (menuIndex == 0) {
                            restartLevel();
                            confirmInit = 0;
                            pauseSelection = 0;
                        }
                    }
                    break;
                case 14:
                    if (!confirming) {
                        // Remembers which pause row opened a confirm, so the branch below knows
                        // what a yes means.
                        pauseSelection = menuIndex;
                        fromPauseMenu = true;
                        if (frame == 1) {
                            setClip(0, 0, 128, 128);
                            // draw the world once as a frozen background
                            messageState = 1;
                            drawWorld();
                            messageState = 0;
                        }
                        graphics.setClip(0, 0, 128, 128);
                        graphics.setColor(3305092);
                        graphics.fillRect(0, 0, 128, 128);
                        drawPanel(graphics, 13, 101);
                        font.setPalette(2);
                        drawMenu(2, 64, 26);
                        moveCursor(menus[2].length);
                        handleMenu(2);
                        drawSoftKeys(null, getString(0, 47));
                        break;
                    }
                    try {
                        drawConfirm();
                        // Restart confirm: row 0 clears the Actor engage and cutscene flags and
                        // restarts the level, and row 1 goes back to the pause list.
                        if (pauseSelection == 1 && isKeyPressed(196640)) {
                            playSound(10);
                            if (menuIndex == 1) {
                                state = 14;
                                confirmInit = 0;
                                confirming = false;
                            }
                            else if (menuIndex == 0) {
                                Actor.engaged = false;
                                Actor.cutscene = false;
                                timerActive = false;
                                restartLevel();
                                confirmInit = 0;
                                confirming = false;
                            }
                        }
                        // Quit confirm: row 0 unloads the level and returns to the menu, and row 1
                        // goes back to the pause list on row 4.
                        if (pauseSelection == 4 && isKeyPressed(196640)) {
                            playSound(10);
                            if (menuIndex == 1) {
                                state = 14;
                                menuIndex = 4;
                                confirmInit = 0;
                                confirming = false;
                            }
                            else if (menuIndex == 0) {
                                redrawBackground = true;
                                checkSave = true;
                                unloadLevel();
                                fromPauseMenu = false;
                                timerActive = false;
                                setState(2);
                                pauseSelection = 0;
                                confirmInit = 0;
                                confirming = false;
                            }
                        }
                        // Exit confirm from pause: row 0 ends the MIDlet, and row 1 goes back on
                        // row 5.
                        if (pauseSelection == 5 && isKeyPressed(196640)) {
                            playSound(10);
                            if (menuIndex == 1) {
                                state = 14;
                                menuIndex = 5;
                                confirmInit = 0;
                                confirming = false;
                            }
                            else if (menuIndex == 0) {
                                GloftTINT.instance.destroyApp(true);
                            }
                        }
                        break;
                    }
                    catch (Exception ex) {
                        break;
                    }
                case 15:
                    drawLevelStats();
                    break;
                // First sound prompt. Row 0 turns sound on with effects only and asks for the
                // title tune, and row 1 turns all sound off. Either way the title comes next.
                case 19:
                    confirming = true;
                    if (dirty) {
                        beginBuffer();
                        splashImage = null;
                        graphics.setClip(0, 0, 128, 128);
                        graphics.setColor(3305092);
                        graphics.fillRect(0, 0, 128, 128);
                        drawPanel(graphics, 21, 85);
                        PagedText.wrapWidth = 110;
                        font.setPalette(2);
                        font.drawWrapped(graphics, getString(0, 27), 64, 28, Graphics.HCENTER);
                        PagedText.wrapWidth = 124;
                        // The default cursor is set only once, so later frames keep the player's
                        // choice.
                        if (confirmInit == 0) {
                            menuIndex = 0;
                            confirmInit++;
                        }
                        dirty = false;
                        graphics = screenGraphics;
                    }
                    graphics.setClip(0, 0, 128, 128);
                    graphics.drawImage(backBuffer, 0, 0, 0);
                    drawMenu(0, 64, 54);
                    moveCursor(menus[0].length);
                    if (isKeyPressed(196640)) {
                        if (menuIndex == 1) {
                            soundOn = false;
                            musicEnabled = false;
                            effectsEnabled = false;
                            soundOption = 2;
                            setState(20);
                            confirmInit = 0;
                        }
                        else if (menuIndex == 0) {
                            soundOn = true;
                            musicEnabled = false;
                            effectsEnabled = true;
                            soundOption = 1;
                            setState(20);
                            musicPending = true;
                            confirmInit = 0;
                        }
                        confirming = false;
                    }
                    drawSoftKeys(null, getString(0, 47));
                    frame = 0;
                    break;
                // Title screen. Once the start key is pressed it loads over about 20 frames: at
                // frame 5 it opens pack "/1" and loads sheet 1 (the pack stays open across
                // frames), at 18 it reads the save, and after 19 it loads sheet 2, closes the pack
                // and shows the menu.
                case 20:
                    if (dirty) {
                        beginBuffer();
                        clearScreen();
                        if (portrait == null) {
                            loadPortrait();
                        }
                        graphics.setColor(3305092);
                        graphics.fillRect(0, 0, 128, 128);
                        portrait.drawFrame(graphics, 0, 0, 0, 0, 0, 0);
                        dirty = false;
                        graphics = screenGraphics;
                    }
                    graphics.setClip(0, 0, 128, 128);
                    graphics.drawImage(backBuffer, 0, 0, 0);
                    font.setPalette(2);
                    if (!started) {
                        if (frame % 5 < 3) {
                            font.setPalette(2);
                            font.drawString(graphics, getString(0, 17), 64, 100, Graphics.TOP | Graphics.HCENTER);
                        }
                        // Mask 65568 is keys -5 and NUM5; the prompt tune is stopped before
                        // loading starts.
                        if (isKeyPressed(65568)) {
                            musicPending = false;
                            if (soundOn) {
                                stopSound();
                            }
                            started = true;
                            frame = 0;
                        }
                    }
                    else {
                        if (frame > 0) {
                            drawProgress(frame, 20);
                        }
                        if (frame != 19) {
                            if (frame == 5) {
                                openPack("/1");
                                sprites[1] = loadSprite(1, spriteFlags[1]);
                            }
                            else if (frame == 18) {
                                syncSave(false);
                                // Byte 13 holds the unlocked levels minus one, so a fresh block
                                // gives 1 and shows menu 1.
                                unlockedLevels = saveData[13] + 1;
                                completedFlag = saveData[15];
                                if (completedFlag == 0 && unlockedLevels == 1) {
                                    menuId = 1;
                                }
                                else {
                                    menuId = 4;
                                }
                                difficulty = saveData[8];
                                newSeen = saveData[24];
                                if (newSeen == 0 && newIcon == null) {
                                    newIcon = Image.createImage("/new.png");
                                }
                            }
                            else if (frame > 19) {
                                sprites[2] = loadSprite(2, spriteFlags[2]);
                                closePack();
                                musicPending = true;
                                setState(2);
                            }
                        }
                        System.gc();
                    }
                    drawSoftKeys(null, null);
                    break;
                case 21:
                    // A text page an object asked for through showMessage; play goes on once its
                    // pages have turned.
                    titleId = 0;
                    paged = false;
                    if (updateText()) {
                        textPage = 0;
                        setState(8);
                    }
                    break;
                case 28:
                    {
                        // A warp puts the player at the object warpTarget names and snaps the
                        // camera.
                        Actor target = findSpriteById(warpTarget);
                        if (target != null) {
                            playerSprite.posX2 = target.posX2;
                            playerSprite.posY2 = target.posY2;
                        }
                        resetCamera();
                        setState(8);
                        break;
                    }
                // Text 0 shows after a difficulty is chosen. updateText returns true when its
                // pages wrap back to 0, and the level then starts loading.
                case 22:
                    titleId = 0;
                    textId = 0;
                    paged = false;
                    if (updateText()) {
                        textPage = 0;
                        setState(9);
                    }
                    font.setPalette(2);
                    drawSoftKeys(null, getString(0, 24));
                    break;
                // Confirm of wiping progress. Row 1 returns to the list it came from. Row 0 clears
                // unlocked levels and completion in the save block and record, then shows the
                // difficulty list, or the list of menu 6 when that is where it came from.
                case 30:
                    confirming = true;
                    drawConfirm();
                    if (isKeyPressed(196640)) {
                        playSound(10);
                        confirming = false;
                        if (menuIndex == 1) {
                            pauseSelection = 0;
                            confirmInit = 0;
                            if (menuId != 6) {
                                // Drops the entry handleMenu pushed, without restoring it, because
                                // the list to show is prevMenu.
                                stackTop--;
                                menuId = prevMenu;
                                prevState = 30;
                                state = 2;
                                menuIndex = 1;
                            }
                            else {
                                popMenu();
                            }
                            redrawBackground = true;
                        }
                        else if (menuIndex == 0) {
                            if (menuId == 6) {
                                popMenu();
                            }
                            unlockedLevels = 1;
                            completedFlag = 0;
                            writeByte(saveData, 13, 0);
                            writeByte(saveData, 15, 0);
                            syncSave(true);
                            frame = 0;
                            textPage = 0;
                            level = 0;
                            progress = 0;
                            try {
                                RecordStore store = RecordStore.openRecordStore("/savetotal.sav", true);
                                int numRecords = store.getNumRecords();
                                // The progress record becomes "0,", so the next menu check leaves
                                // the difficulty as it is.
                                byte[] bytes = (progress + ",").getBytes();
                                if (numRecords <= 0) {
                                    store.addRecord(bytes, 0, bytes.length);
                                }
                                else {
                                    store.setRecord(numRecords, bytes, 0, bytes.length);
                                }
                                store.closeRecordStore();
                            }
                            catch (Exception ex) {}
                            pauseSelection = 0;
                            confirmInit = 0;
                            if (menuId != 6) {
                                menuId = 5;
                            }
                            else {
                                menuId = 6;
                                menuIndex = 0;
                            }
                            state = 2;
                            prevState = 30;
                        }
                    }
                    break;
                // Rebuilds the menu assets after the extras screen freed them. It runs the same
                // bar as the title, with the portrait at frame 5 and sheet 1 at frame 10.
                case 40:
                    graphics.setClip(0, 0, 128, 128);
                    graphics.setColor(3305092);
                    graphics.fillRect(0, 0, 128, 128);
                    if (frame > 0) {
                        drawProgress(frame, 20);
                    }
                    if (frame == 5) {
                        loadPortrait();
                    }
                    else if (frame == 10) {
                        openPack("/1");
                        sprites[1] = loadSprite(1, spriteFlags[1]);
                    }
                    else if (frame > 19) {
                        sprites[2] = loadSprite(2, spriteFlags[2]);
                        closePack();
                        musicPending = true;
                        menuIndex = 4;
                        setState(2);
                    }
                    System.gc();
                    drawSoftKeys(null, null);
                    break;
                // Ending texts 1 to 5 each advance on a confirm, then the credits follow. Text 53
                // leads into the extras screen.
                case 100:
                    titleId = 0;
                    paged = false;
                    timerActive = false;
                    if (textId == 1) {
                        if (updateText()) {
                            textId = 2;
                        }
                    }
                    else if (textId == 2) {
                        if (updateText()) {
                            textId = 3;
                        }
                    }
                    else if (textId == 3) {
                        if (updateText()) {
                            textId = 4;
                        }
                    }
                    else if (textId == 4) {
                        if (updateText()) {
                            textId = 5;
                        }
                    }
                    else if (textId == 5) {
                        if (updateText()) {
                            redrawBackground = true;
                            redrawMenu = true;
                            setState(6);
                        }
                    }
                    else if (textId == 53 && updateText()) {
                        setState(7);
                        openExtras();
                    }
                    if (Platform.isEnabled() && textId == 53) {
                        drawSoftKeys(null, getString(0, 22));
                        break;
                    }
                    drawSoftKeys(null, getString(0, 24));
                    break;
                default:
                    break;
            }
            graphics = null;
            // End of frame: a press keeps menus redrawing and resets the idle count, then new
            // presses become this frame's presses for the next paint.
            if (keysPressed != 0) {
                redrawMenu = true;
                idleFrames = 0;
            }
            idleFrames++;
            // changeCounter counts the frames the same key set stays down; a change sets it to -1,
            // and the increment brings it to 0.
            if (keysDown != keysHeld) {
                changeCounter = -1;
            }
            if (keysDown != 0) {
                changeCounter++;
            }
            // keysDown takes this frame's held set, so isHeld sees it one frame late.
            keysDown = keysHeld;
            keysPressed = keysNew;
            keysNew = 0;
            keysReleased = 0;
        }
        catch (Exception ex) {}
    }

    /**
     * Every change sets dirty and frame 0 and records the old state in prevState. The checks below
     * read the old state before it is replaced.
     */
    public static void setState(int newState) {
        dirty = true;
        // Entering the extras screen records state 2 as the one left, picks the top-level list
        // with the cursor on item 4, and frees the back buffer and portrait for Platform.
        if (newState == 7) {
            state = 2;
            menuId = completedFlag == 1 ? 4 : 1;
            menuIndex = 4;
            backGraphics = null;
            backBuffer = null;
            if (portrait != null) {
                portrait.release();
                portrait = null;
                System.gc();
            }
        }
        // Loading, pause, the quit confirm and extras stop any playing sound.
        if (newState == 9 || newState == 14 || newState == 12 || newState == 7) {
            stopSound();
        }
        if (newState == 15) {
            stopSound();
            playSound(3);
        }
        else if (newState == 2 && state == 7) {
            musicPending = true;
            menuId = completedFlag == 1 ? 4 : 1;
            if (gameFinished) {
                gameFinished = false;
            }
        }
        else if (newState == 2 && state != 6 && state != 5 && state != 4 && state != 20) {
            musicPending = true;
            if (unlockedLevels == 1 && completedFlag == 0) {
                menuId = 1;
            }
            else {
                menuId = 4;
            }
            if (gameFinished) {
                gameFinished = false;
            }
        }
        else if (newState == 8 && state == 9) {
            if (musicEnabled) {
                if (level != 0 && level != 3) {
                    playSound(1);
                }
                else {
                    playSound(2);
                }
            }
            else if (effectsEnabled) {
                playSound(2);
            }
        }
        frame = 0;
        prevState = state;
        state = newState;
    }

    /**
     * Game loop: a pass lasts at least 66 ms, and the loop ends when something sets state 11. The
     * Sound is released and the MIDlet destroyed after it.
     */
    public final void run() {
        while (state != 11) {
            prevTime = lastTime;
            lastTime = System.currentTimeMillis();
            // Adds real elapsed time to stats[2] only during play with no box, skipping the first
            // pass after a state change.
            if (state == 8 && frame > 0 && lastTime > prevTime && messageState <= 0) {
                stats[2] = (int) (stats[2] + (lastTime - prevTime));
            }
            // A pass longer than 3 s is treated like the canvas being hidden and shown again, so
            // play drops to the pause menu.
            if (lastTime - prevTime > 3000L) {
                hideNotify();
                showNotify();
            }
            if (!paused) {
                repaint();
            }
            // Waits out the rest of the 66 ms; the second test ends the wait if the clock runs
            // backwards.
            while (System.currentTimeMillis() - lastTime < 66L && System.currentTimeMillis() >= lastTime) {
                Thread.yield();
            }
            // A link asked for by Platform ends the loop: state 11 is set before the request, so
            // the MIDlet is destroyed once the request returns.
            if (Platform.pendingUrl != null) {
                setState(11);
                try {
                    String url = Platform.pendingUrl;
                    Platform.pendingUrl = null;
                    GloftTINT.instance.platformRequest(url);
                }
                catch (Exception ex) {}
            }
        }
        // The one Sound object is kept across pauses and level loads, and released only here.
        try {
            soundPlayer.release();
        }
        catch (Exception ex) {}
        GloftTINT.instance.destroyApp(true);
    }

    public static void resume() {
        if (paused) {
            paused = false;
        }
    }

    public static void pause() {
        paused = true;
    }

    private static void setClip(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    /**
     * Reads all 15 entries while "/8" is open, then builds the one Sound object from entry 0. On
     * any failure soundPlayer stays null, and every later call catches the resulting exception.
     */
    private static void loadSounds() {
        try {
            openPack("/8");
            soundData = new byte[15][];
            for (int i = 0; i < 15; i++) {
                soundData[i] = readEntry(i);
            }
            closePack();
            soundPlayer = new Sound(soundData[0], Sound.FORMAT_TONE);
            soundPlayer.setGain(120);
        }
        catch (Exception ex) {}
    }

    public static void playSound(int index) {
        if (!soundOn) {
            return;
        }
        // With effects off, only the tunes 0 to 3 still play.
        if (!effectsEnabled && index >= 4 && index < 15) {
            return;
        }
        try {
            if (soundPlayer.getState() == Sound.SOUND_PLAYING) {
                // a playing tune (0..3) is not interrupted
                if (currentSound == index || currentSound >= 0 && currentSound <= 3) {
                    return;
                }
                soundPlayer.stop();
            }
            // The same Sound object is loaded with new tone data for each sound instead of a new
            // one being made.
            soundPlayer.init(soundData[index], Sound.FORMAT_TONE);
            soundPlayer.play(1);
            currentSound = index;
        }
        catch (Exception ex) {}
    }

    /**
     * Stops whatever plays but leaves currentSound set, so a later call of the same index is not
     * taken as a repeat unless it is still playing.
     */
    static void stopSound() {
        if (!soundOn) {
            return;
        }
        try {
            if (soundPlayer.getState() == Sound.SOUND_PLAYING) {
                soundPlayer.stop();
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Zeroes the camera, then snaps it onto the player, so a warp or restart shows the player at
     * once with no easing.
     */
    private static void resetCamera() {
        cameraY = 0;
        cameraX = 0;
        targetY = 0;
        targetX = 0;
        stepY = 0;
        stepX = 0;
        cameraSpeed = 0;
        updateCamera(CAM_SNAP);
    }

    public static void updateCamera(int mode) {
        // A snap picks the active player as focus, refreshes its bounds, and drops any attacker
        // framing and follow link.
        if ((mode & CAM_SNAP) != 0) {
            if (mainPlayerActive) {
                playerSprite.computeBounds();
                focusObject = playerSprite;
            }
            else {
                altPlayer.computeBounds();
                focusObject = altPlayer;
            }
            Actor.attacker = null;
            followTarget = null;
        }
        boolean lockX = false;
        boolean lockY = false;
        boolean forceTrack;
        // In these player states, and states 5 and 6 of the second character, the camera keeps
        // tracking horizontally even while the focus stands still.
        if (mainPlayerActive) {
            forceTrack = focusObject == playerSprite && (focusObject.state == 28 || focusObject.state == 30 || focusObject.state == 61
                    || focusObject.state == 62 || focusObject.state == 63 || focusObject.state == 64 || focusObject.state == 65
                    || focusObject.state == 66 || focusObject.state == 67 || focusObject.state == 73 || focusObject.state == 75);
        }
        else {
            forceTrack = focusObject == altPlayer && (focusObject.state == 6 || focusObject.state == 5);
        }
        if (followTarget != null) {
            switch (followTarget.linkId) {
                // Link 0 offsets the target from the focus by the gap between the follow object's
                // altBounds corner and its position, on both axes, and locks both.
                case 0:
                    targetX = focusObject.posX2 - (followTarget.altBounds[2] - followTarget.posX2);
                    targetY = focusObject.posY2 - (followTarget.altBounds[3] - followTarget.posY2);
                    forceTrack = true;
                    lockY = true;
                    lockX = true;
                    break;
                // Link 2 does this per axis: an offset of 1 locks the axis at its current target,
                // more than 1 sets and locks it, and 0 or less leaves it free.
                case 2:
                    {
                        int offsetX = followTarget.altBounds[2] - followTarget.posX2;
                        int offsetY = followTarget.altBounds[3] - followTarget.posY2;
                        if (offsetX == 1) {
                            lockX = true;
                        }
                        else if (offsetX > 1) {
                            targetX = focusObject.posX2 - offsetX;
                            lockX = true;
                        }
                        if (offsetY == 1) {
                            lockY = true;
                            break;
                        }
                        if (offsetY > 1) {
                            targetY = focusObject.posY2 - offsetY;
                            lockY = true;
                        }
                        break;
                    }
                default:
                    break;
            }
        }
        // With an attacker within 64 px the view centres between the two. In states 28, 30 and 16
        // the player is centred. Otherwise the focus sits 32 px from the left when facing right,
        // or 96 px when facing left, leaving more view ahead of it.
        if (!lockX) {
            targetX = Actor.attacker != null
                    && (Math.abs(Actor.attacker.posX2 - focusObject.posX2) < 64 || Actor.attacker == null)
                    ? (Actor.attacker.posX2 + focusObject.posX2) / 2 - 64
                    : mainPlayerActive && focusObject == playerSprite
                            && (focusObject.state == 28 || focusObject.state == 30 || focusObject.state == 16) ? focusObject.posX2 - 64
                    : focusObject.facingLeft ? focusObject.posX2 - 96 : focusObject.posX2 - 32;
        }
        if (!lockY) {
            // Outside a chase or snap, the vertical target follows only in the listed states,
            // putting the focus at mid-screen; otherwise it keeps its last value and only the
            // margin rule below moves it.
            if (!Actor.chasing && (mode & CAM_SNAP) == 0) {
                if (mainPlayerActive && (focusObject.state == 13 || focusObject.state == 14 || focusObject.state == 61
                        || focusObject.state == 62 || focusObject.state == 63 || focusObject.state == 64 || focusObject.state == 65
                        || focusObject.state == 66 || focusObject.state == 67 || focusObject.state == 32)) {
                    targetY = focusObject.posY2 - 64;
                }
            }
            else {
                // In a chase or on a snap the focus goes 98 px below the top, 30 px above the
                // bottom edge.
                targetY = focusObject.posY2 - 98;
            }
            // Keeps the focus bounds at least 16 px inside the top and bottom. With bounds top 200
            // and target 190, 200 < 206, so the target becomes 184.
            if (focusObject.bounds[1] < targetY + 16) {
                targetY = focusObject.bounds[1] - 16;
            }
            else if (focusObject.bounds[3] > targetY + 128 - 16) {
                targetY = focusObject.bounds[3] + 16 - 128;
            }
        }
        if (lastDirection != focusObject.direction) {
            if (cameraSpeed < 18) {
                cameraSpeed++;
            }
        }
        else {
            cameraSpeed = 9;
        }
        lastDirection = focusObject.direction;
        if ((mode & CAM_SNAP) != 0) {
            cameraX = targetX;
            cameraY = targetY;
            stepX = 0;
            stepY = 0;
            boundBottom = 0;
            rightBound = 0;
            boundTop = 0;
            leftBound = 0;
        }
        else {
            // With the focus standing still and nothing forcing tracking, the camera stops moving
            // sideways, so it does not drift after the player halts.
            if (focusObject.velX == 0 && (mode & CAM_NO_SMOOTH) == 0 && Actor.attacker == null && !forceTrack) {
                stepX = 0;
            }
            else {
                stepX = clampStep(targetX - cameraX, cameraSpeed);
            }
            // Vertical easing always uses the full limit of 18.
            stepY = clampStep(targetY - cameraY, 18);
            cameraX += stepX;
            cameraY += stepY;
        }
        // Clamps to the map: a map 300 px wide keeps cameraX within 0 to 172.
        if (cameraX < 0) {
            cameraX = 0;
        }
        else if (cameraX > mapPixelWidth - 128) {
            cameraX = mapPixelWidth - 128;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
        else if (cameraY > mapPixelHeight - 128) {
            cameraY = mapPixelHeight - 128;
        }
        // Object-set edges apply after the map clamp, so they can hold the view inside a smaller
        // room.
        if (leftBound > 0 && cameraX < leftBound) {
            cameraX = leftBound;
        }
        else if (rightBound > 0 && cameraX > rightBound - 128) {
            cameraX = rightBound - 128;
        }
        if (boundTop > 0 && cameraY < boundTop) {
            cameraY = boundTop;
        }
        else if (boundBottom > 0 && cameraY > boundBottom - 128) {
            cameraY = boundBottom - 128;
        }
        // viewBounds holds the left, top, right and bottom of the visible 128-px square in map
        // pixels.
        viewBounds[0] = cameraX;
        viewBounds[1] = cameraY;
        viewBounds[2] = cameraX + 128;
        viewBounds[3] = cameraY + 128;
    }

    // half of the distance, limited to +/- max
    private static int clampStep(int distance, int max) {
        // Example: distance 50 with max 9 gives 25, then 9; distance -7 gives -3, since division
        // rounds toward zero, so a 1-px gap leaves a step of 0.
        int step;
        if ((step = distance / 2) > max) {
            step = max;
        }
        else if (step < -max) {
            step = -max;
        }
        return step;
    }

    /**
     * While set, updateCamera frames the view by this actor's link settings; a snap or
     * detachCamera clears it.
     */
    public static void attachCamera(Actor target) {
        followTarget = target;
    }

    public static void detachCamera() {
        followTarget = null;
    }

    /**
     * Draws into the bottom 13 px. The pause menu clears that strip first because its list does
     * not repaint it.
     */
    private static void drawSoftKeys(String rightLabel, String leftLabel) {
        graphics.setClip(0, 115, 128, 13);
        if (state == 14) {
            graphics.setColor(3305092);
            graphics.fillRect(0, 113, 128, 15);
        }
        font.setPalette(2);
        if (leftLabel != null) {
            font.drawString(graphics, leftLabel, 1, 126, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (rightLabel != null) {
            font.drawString(graphics, rightLabel, 127, 126, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * Draws frame 5 of sheet 1 at the bottom left whenever that sheet is loaded; in play it is
     * skipped while a message box is up.
     */
    private static void drawHint() {
        if (sprites[1] != null) {
            graphics.setClip(0, 0, 128, 128);
            sprites[1].drawFrame(graphics, 5, 0, 4, 124, 0, 0, 0);
        }
    }

    /**
     * Yes/no screen shared by the confirm states. The default cursor is row 1 except in state 12,
     * which starts on row 0, and it is placed only once per confirm.
     */
    private static void drawConfirm() {
        if (state != 12) {
            if (confirmInit == 0) {
                menuIndex = 1;
                confirmInit++;
            }
        }
        else if (confirmInit == 0) {
            menuIndex = 0;
            confirmInit++;
        }
        // The question is string 21, or 33 in state 12, or 54 in state 30. String 54 gets a taller
        // panel and its rows start lower, at y 76 instead of 54.
        int question = 21;
        if (state == 12) {
            question = 33;
        }
        if (state == 30) {
            question = 54;
        }
        beginBuffer();
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(3305092);
        graphics.fillRect(0, 0, 128, 128);
        if (state == 30) {
            drawPanel(graphics, 21, 88);
        }
        else {
            drawPanel(graphics, 21, 85);
        }
        PagedText.wrapWidth = 110;
        font.setPalette(2);
        font.drawWrapped(graphics, getString(0, question), 64, 28, Graphics.HCENTER);
        PagedText.wrapWidth = 124;
        graphics = screenGraphics;
        graphics.setClip(0, 0, 128, 128);
        graphics.drawImage(backBuffer, 0, 0, 0);
        drawMenu(0, 64, 28 + (question == 54 ? 48 : 26));
        moveCursor(menus[0].length);
        drawSoftKeys(null, getString(0, 47));
        frame = 0;
    }

    /**
     * Records screen. It shows five saved shorts of the current page with their sum, and keys
     * -3/NUM4 and -4/NUM6 turn the page.
     */
    private static void handleRecords() {
        titleId = 13;
        paged = false;
        if (dirty) {
            beginBuffer();
            graphics.setClip(0, 0, 128, 128);
            clearScreen();
            font.drawString(graphics, getString(0, 13), 64, 5, Graphics.TOP | Graphics.HCENTER);
            font.drawString(graphics, "{<<  }" + getString(0, 44 + recordsPage) + "{  >>}", 64, 15, Graphics.TOP | Graphics.HCENTER);
            progress = 0;
            for (int i = 0; i < 5; i++) {
                font.drawString(graphics, getMenuLabel(3, 0) + " " + (i + 1) + ":", 12, 25 + i * 10, Graphics.TOP | Graphics.LEFT);
                // Page p reads shorts at 32 + 10p + 2i, so page 2, row 4 reads bytes 60 and 61.
                font.drawString(graphics, readShort(saveData, 32 + recordsPage * 10 + (i << 1)) + "}", 116, 25 + i * 10, Graphics.TOP | Graphics.RIGHT);
                progress += readShort(saveData, 32 + recordsPage * 10 + (i << 1));
            }
            font.drawString(graphics, getString(0, 31) + " : {" + progress + "}", 12, 100, Graphics.TOP | Graphics.LEFT);
            graphics = screenGraphics;
            graphics.setClip(0, 0, 128, 128);
            graphics.drawImage(backBuffer, 0, 0, 0);
        }
        drawSoftKeys(getString(0, 25), null);
        if (isKeyPressed(262144)) {
            textPage = 0;
            redrawBackground = true;
            setState(2);
        }
        else if (isKeyPressed(8256)) {
            // Pages wrap both ways among 0, 1 and 2; only a page turn falls through to set dirty
            // and redraw.
            recordsPage = (recordsPage + 1) % 3;
        }
        else {
            if (!isKeyPressed(4112)) {
                return;
            }
            if (--recordsPage < 0) {
                recordsPage = 2;
            }
        }
        dirty = true;
    }

    /**
     * Draws textId centred on the current page, turns pages on input, and returns true when the
     * caller should move on. The page count comes from the line count the last draw measured.
     */
    private static boolean updateText() {
        String text = getString(0, textId);
        // The credits text holds "X.X.X", which is replaced by the MIDlet-Version property.
        if (state == 6) {
            int versionAt = text.indexOf("X.X.X");
            text = text.substring(0, versionAt) + GloftTINT.instance.getAppProperty("MIDlet-Version") + text.substring(versionAt + 5);
        }
        // State 21 turns a page every 42 frames on its own. Help and credits page with the keys of
        // masks 4112 and 8256, and other text screens page with a confirm key.
        if (state == 21 && frame % 42 == 0 || state != 21 && state != 6 && state != 5 && isKeyPressed(196640)
                || (state == 6 || state == 5) && (isKeyPressed(4112) || isKeyPressed(8256))) {
            // Forward-only screens wrap to page 0 after the last. Help and credits step both ways
            // and wrap at either end.
            if (state != 6 && state != 5) {
                textPage = (textPage + 1) % textPageCount;
            }
            else {
                if (isKeyPressed(4112) && --textPage < 0) {
                    textPage = textPageCount - 1;
                }
                if (isKeyPressed(8256) && ++textPage >= textPageCount) {
                    textPage = 0;
                }
            }
            frame = 0;
            dirty = true;
            // States 21 and 22 finish when the pages wrap to 0, and state 100 finishes on any
            // turn, so each ending text is one page.
            if ((state == 21 || state == 22) && textPage == 0 || state == 100) {
                return true;
            }
            // Clears keys so the same press is not read again later in this frame.
            clearKeys();
        }
        if (dirty) {
            beginBuffer();
            clearScreen();
            font.setPalette(2);
            if (titleId > 0) {
                font.drawString(graphics, getString(0, titleId), 64, 4, Graphics.TOP | Graphics.HCENTER);
            }
            // PagedText draws only lines from pageStartLine for pageLines lines. Both are reset to
            // 0 after the draw so other text is not clipped.
            PagedText.pageLines = 9;
            if (paged) {
                PagedText.pageLines--;
            }
            PagedText.pageStartLine = textPage * PagedText.pageLines;
            if (state == 100) {
                font.drawWrapped(graphics, text, 64, 64, Graphics.VCENTER | Graphics.HCENTER);
            }
            else {
                font.drawWrapped(graphics, text, 64, 64, Graphics.VCENTER | Graphics.HCENTER);
            }
            // Example: 20 wrapped lines at 8 a page give (20 - 1) / 8 + 1 = 3 pages.
            textPageCount = (PagedText.lineCount - 1) / PagedText.pageLines + 1;
            PagedText.pageLines = 0;
            PagedText.pageStartLine = 0;
            font.setPalette(2);
            if (paged && state != 100) {
                font.drawWrapped(graphics, (textPage + 1) + " / " + textPageCount, 64, 116, Graphics.BOTTOM | Graphics.HCENTER);
            }
            if (state == 5) {
                drawSoftKeys(getString(0, 25), null);
            }
            if (state == 5 || state == 6) {
                sprites[1].drawFrame(graphics, 12, 44, 120, 0, 0, 0);
                sprites[1].drawFrame(graphics, 11, 79, 120, 0, 0, 0);
            }
            dirty = false;
            graphics = screenGraphics;
        }
        graphics.setClip(0, 0, 128, 128);
        graphics.drawImage(backBuffer, 0, 0, 0);
        return false;
    }

    /**
     * Frees sheets 0 to 2 before the extras screen, marks item 50 as opened in the save once per
     * run, and hands over to Platform with string 32.
     */
    private static void openExtras() {
        for (int i = 2; i >= 0; i--) {
            if (sprites[i] != null) {
                sprites[i].release();
                sprites[i] = null;
            }
        }
        System.gc();
        if (!newMarked) {
            newSeen = 1;
            newMarked = true;
            writeByte(saveData, 24, newSeen);
            syncSave(true);
            newIcon = null;
        }
        Platform.showScreen(getString(0, 32));
    }

    // inserts the object sorted by depth
    private static void addVisible(Actor gameObject) {
        // An equal depth goes before the items already present, so of several objects with one
        // depth, the one added last draws first.
        int i;
        for (i = 0; i < poolCount && items[i].depth < gameObject.depth; i++) {}
        for (int j = poolCount; j > i; j--) {
            items[j] = items[j - 1];
        }
        items[i] = gameObject;
        poolCount++;
    }

    /**
     * Runs the player, then its carrier and target, then each object that is not flagged 0x100 and
     * is either near the view without flag 0x20 or flagged 0x10.
     */
    private static void updateObjects() {
        playerSprite.runFrame();
        if (playerSprite.carrier != null) {
            playerSprite.carrier.runFrame();
        }
        if (playerSprite.target != null) {
            playerSprite.target.runFrame();
        }
        // baseSpeed here is the distance band drawWorld stored on the previous frame, so objects
        // two or more screens away stop updating.
        for (int i = 0; i < objectCount; i++) {
            if (objects[i] != null && (objects[i].flags & 0x100) == 0
                    && (objects[i].baseSpeed < 3 && (objects[i].flags & 0x20) == 0 || (objects[i].flags & 0x10) != 0)) {
                objects[i].runFrame();
                // objects[i] is tested again because runFrame can remove the object from the
                // table.
                if (objects[i] != null && objects[i].carrier != null) {
                    objects[i].carrier.runFrame();
                }
                if (objects[i] != null && objects[i].target != null) {
                    objects[i].target.runFrame();
                }
            }
        }
    }

    private static void drawWorld() {
        int scrollX = cameraX * (mapWidth - 17) / (mapWidth - 17);
        int scrollY = cameraY * (mapHeight - 17) / (mapHeight - 17);
        // Integer division rounds toward zero, so a negative scroll is shifted by a tile first:
        // scrollY -3 becomes -13 and gives top tile -1 instead of 0. The shift is undone after the
        // tile bounds are taken.
        if (scrollY < 0) {
            scrollY -= 10;
        }
        int left;
        int clipLeft = left = scrollX / 10;
        int right;
        // These are the tile columns the 128-px view covers; a scroll of 100 gives columns 10 to
        // 22.
        int clipRight = right = (scrollX + 128 - 1) / 10;
        int top = scrollY / 10;
        int bottom = (scrollY + 128 - 1) / 10;
        if (scrollY < 0) {
            scrollY += 10;
        }
        // Only left and top are clamped to the map; right and bottom can run past the last tile
        // when the view edge does.
        if (left < 0) {
            left = 0;
            clipLeft = 0;
        }
        else if (left > mapWidth - 1) {
            left = mapWidth - 1;
        }
        if (top < 0) {
            top = 0;
        }
        else if (top > mapHeight - 1) {
            top = mapHeight - 1;
        }
        // only the newly exposed tile columns and rows are drawn into the wrapping back buffer
        if (!fullRedraw && (left != tileLeft || right != tileRight)) {
            // When the new column range overlaps the old, only the columns on the side exposed are
            // drawn. clipLeft or clipRight then keeps the row fill below from drawing those
            // columns again.
            if (right >= tileLeft && left <= tileRight) {
                if (left < tileLeft) {
                    clipLeft = tileLeft;
                    drawTiles(left, top, tileLeft - 1, bottom);
                }
                else if (right > tileRight) {
                    // Example: old columns 10 to 22, new 11 to 23: column 23 is drawn, and the row
                    // fill is limited to columns 11 to 22.
                    clipRight = tileRight;
                    drawTiles(tileRight + 1, top, right, bottom);
                }
            }
            else {
                // A jump past the old range, as after a snap, redraws every visible tile.
                fullRedraw = true;
            }
        }
        if (!fullRedraw && (top != tileTop || bottom != tileBottom)) {
            if (bottom >= tileTop && top <= tileBottom) {
                if (top < tileTop) {
                    drawTiles(clipLeft, top, clipRight, tileTop - 1);
                }
                else if (bottom > tileBottom) {
                    drawTiles(clipLeft, tileBottom + 1, clipRight, bottom);
                }
            }
            else {
                fullRedraw = true;
            }
        }
        if (fullRedraw) {
            fullRedraw = false;
            drawTiles(left, top, right, bottom);
        }
        tileLeft = left;
        tileTop = top;
        tileRight = right;
        tileBottom = bottom;
        if (scrollY < 0) {
            // The buffer wraps every 170 px (17 tiles of 10 px), so each source position is the
            // scroll modulo 170, kept non-negative.
            scrollY = scrollY % 170 + 170;
        }
        int srcX = scrollX % 170;
        int srcY = scrollY % 170;
        int endX = (scrollX + 128) % 170;
        int endY = (scrollY + 128) % 170;
        // When the view's end lies past its start on an axis, the view does not cross the buffer
        // edge there and one blit is enough; otherwise it is split. scrollX 100 gives source 100
        // and end 58, so 70 px come from 100–169 and 58 px from 0–57.
        if (endX > srcX) {
            if (endY > srcY) {
                blitRegion(srcX, srcY, 128, 128, 0, 0);
            }
            else {
                blitRegion(srcX, srcY, 128, 128 - endY, 0, 0);
                blitRegion(srcX, 0, 128, endY, 0, 128 - endY);
            }
        }
        else if (endY > srcY) {
            blitRegion(srcX, srcY, 128 - endX, 128, 0, 0);
            blitRegion(0, srcY, endX, 128, 128 - endX, 0);
        }
        else {
            blitRegion(srcX, srcY, 128 - endX, 128 - endY, 0, 0);
            blitRegion(srcX, 0, 128 - endX, endY, 0, 128 - endY);
            blitRegion(0, srcY, endX, 128 - endY, 128 - endX, 0);
            blitRegion(0, 0, endX, endY, 128 - endX, 128 - endY);
        }
        setClip(0, 0, 128, 128);
        // The draw list is rebuilt each frame from objects near the view that collide with the
        // player or carry flag 0x10 or 0x100.
        poolCount = 0;
        for (int i = 0; i < objectCount; i++) {
            if (objects[i] != null) {
                Actor gameObject = objects[i];
                int dx = gameObject.posX2 - (cameraX + 64);
                int dy = gameObject.posY2 - (cameraY + 64);
                if (dx < 0) {
                    dx = -dx;
                }
                if (dy < 0) {
                    dy = -dy;
                }
                // Distance band from the view centre: an object 150 px across and 20 px down gives
                // 150/64 + 20/64 = 2 + 0 = 2, so it still counts as near.
                gameObject.baseSpeed = dx / 64 + dy / 64;
                if (gameObject.baseSpeed < 3 && (gameObject.collidesWithPlayer() || (gameObject.flags & 0x10) != 0 || (gameObject.flags & 0x100) != 0)) {
                    addVisible(gameObject);
                }
            }
        }
        // Flag 0x80 keeps the player out of the draw list.
        if ((playerSprite.flags & 0x80) == 0) {
            addVisible(playerSprite);
        }
        // Objects draw in depth order; an object's target is drawn right after it when it collides
        // with the player and lacks flag 0x80.
        for (int i = 0; i < poolCount; i++) {
            Actor gameObject = items[i];
            gameObject.render();
            if (gameObject.target != null && gameObject.target.collidesWithPlayer() && (gameObject.target.flags & 0x80) == 0) {
                gameObject.target.render();
            }
        }
        for (int i = 0; i < poolCount; i++) {
            Actor gameObject = items[i];
            graphics.setClip(0, 0, 128, 128);
            // A kind-1 object in state 13 gets a 40-px bar across the top whose fill is health2 ×
            // 40 / maxHealth, so half health fills 20 px.
            if (gameObject.kind == 1 && gameObject.state == 13) {
                graphics.setColor(8355711);
                graphics.fillRect(40, 40, 40, 2);
                graphics.setColor(16777215);
                graphics.drawRect(39, 39, 41, 3);
                graphics.setColor(55296);
                graphics.fillRect(40, 40, gameObject.health2 * 40 / gameObject.maxHealth, 2);
            }
            else if (gameObject.kind == 0 && gameObject.state == 56) {
                int[] position = gameObject.hitBounds;
                graphics.setColor(16777215);
                graphics.drawRect(position[0] - cameraX, position[1] - cameraY - 20, 22, 2);
                graphics.setColor(16711680);
                graphics.fillRect(position[0] - cameraX + 1, position[1] - cameraY - 19, 0, 1);
            }
        }
        // The HUD splits the full energy into units: a sixth of Actor.maxEnergy, or an eighth on
        // difficulty 0, which shows one more icon at x 67.
        int energyUnit;
        if (difficulty != 0) {
            energyUnit = Actor.maxEnergy[difficulty] / 6;
        }
        else {
            energyUnit = Actor.maxEnergy[difficulty] / 8;
        }
        graphics.setClip(0, 0, 128, 20);
        sprites[5].drawFrame(graphics, 2, 97, 6, 0, 0, 0);
        font.setPalette(2);
        font.drawString(graphics, stats[0] + "", 112, 8, 0);
        if (mainPlayerActive) {
            sprites[1].drawFrame(graphics, 2, 0, 0, 0, 0, 0);
        }
        else {
            sprites[1].drawFrame(graphics, 3, 0, 0, 0, 0, 0);
        }
        if (difficulty == 0) {
            sprites[1].drawFrame(graphics, 0, 0, 0, 0, 0, 0, 0);
        }
        else {
            sprites[1].drawFrame(graphics, 1, 0, 0, 0, 0, 0, 0);
        }
        int energy = Actor.ammo[1];
        // Overlay frames are drawn only at or below 7 units on difficulty 0, or 5 units otherwise;
        // above that, base frame 0 or 1 is shown unchanged.
        if ((energy <= energyUnit * 7 || difficulty != 0) && (difficulty == 0 || energy <= energyUnit * 5)) {
            if (difficulty == 0 && energy > energyUnit * 6) {
                sprites[1].drawFrame(graphics, 10, 67, 6, 0, 0, 0);
            }
            else if (difficulty == 0 && energy > energyUnit * 5) {
                sprites[1].drawFrame(graphics, 9, 67, 6, 0, 0, 0);
            }
            else if (energy > energyUnit << 2) {
                // Each lower band adds frames 9 and 10 further left at x 52, 37 and 22, one band
                // per unit. Example with a unit of 10: energy 35 is above 3 units but not 4, so
                // frame 9 goes at 52.
                sprites[1].drawFrame(graphics, 10, 52, 6, 0, 0, 0);
                if (difficulty == 0) {
                    sprites[1].drawFrame(graphics, 9, 67, 6, 0, 0, 0);
                }
            }
            else if (energy > energyUnit * 3) {
                sprites[1].drawFrame(graphics, 9, 52, 6, 0, 0, 0);
                if (difficulty == 0) {
                    sprites[1].drawFrame(graphics, 9, 67, 6, 0, 0, 0);
                }
            }
            else if (energy > energyUnit << 1) {
                sprites[1].drawFrame(graphics, 10, 37, 6, 0, 0, 0);
                sprites[1].drawFrame(graphics, 9, 52, 6, 0, 0, 0);
                if (difficulty == 0) {
                    sprites[1].drawFrame(graphics, 9, 67, 6, 0, 0, 0);
                }
            }
            else if (energy > energyUnit) {
                sprites[1].drawFrame(graphics, 9, 37, 6, 0, 0, 0);
                sprites[1].drawFrame(graphics, 9, 52, 6, 0, 0, 0);
                if (difficulty == 0) {
                    sprites[1].drawFrame(graphics, 9, 67, 6, 0, 0, 0);
                }
            }
            else if (energy > 0) {
                sprites[1].drawFrame(graphics, 10, 22, 6, 0, 0, 0);
                sprites[1].drawFrame(graphics, 9, 37, 6, 0, 0, 0);
                sprites[1].drawFrame(graphics, 9, 52, 6, 0, 0, 0);
                if (difficulty == 0) {
                    sprites[1].drawFrame(graphics, 9, 67, 6, 0, 0, 0);
                }
            }
            else if (energy <= 0) {
                if (difficulty != 0) {
                    sprites[1].drawFrame(graphics, 3, 0, 0, 0, 0, 0, 0);
                }
                else {
                    sprites[1].drawFrame(graphics, 2, 0, 0, 0, 0, 0, 0);
                }
            }
        }
        if (messageState <= 0) {
            drawHint();
        }
        updateFade();
        // The banner blinks on for 4 of every 8 frames. It is drawn twice, one pixel apart in two
        // palettes, and ends when the count reaches 24.
        if (bannerTimer >= 0) {
            if (++bannerTimer % 8 < 4) {
                int palette = font.getPalette();
                font.setPalette(0);
                font.drawString(graphics, getString(0, 66), 64, 30, Graphics.VCENTER | Graphics.HCENTER);
                font.setPalette(2);
                font.drawString(graphics, getString(0, 66), 65, 31, Graphics.VCENTER | Graphics.HCENTER);
                font.setPalette(palette);
            }
            if (bannerTimer >= 24) {
                bannerTimer = -1;
            }
        }
        // While a box is up the rest of the HUD step is skipped. messageState counts frames from
        // 1, and a confirm is accepted only once it passes 2, so the press that opened the box
        // does not also close it.
        if (messageState > 0) {
            if (messageCount >= 0) {
                messageState++;
                if (pendingMessage == null) {
                    // In a sequence each line is loaded once and then messageId and messageCount
                    // move on. Example with count 2: the first line loads and the count drops to
                    // 1; a confirm loads the second and it drops to 0; the next confirm ends the
                    // box.
                    pendingMessage = getString(1 + level, messageId);
                    messageText = null;
                    // the first character selects the speaker's name
                    if (pendingMessage.charAt(0) == '1') {
                        messageText = "{" + getString(0, 43) + "}" + pendingMessage.substring(1);
                    }
                    else if (pendingMessage.charAt(0) == '2') {
                        messageText = "{" + getString(0, 42) + "}" + pendingMessage.substring(1);
                    }
                    else if (pendingMessage.charAt(0) == '3') {
                        messageText = "{" + getString(0, 59) + "}" + pendingMessage.substring(1);
                    }
                    else {
                        messageText = "{" + getString(0, 43) + "}" + pendingMessage.substring(1);
                    }
                    messageId++;
                    messageCount--;
                }
            }
            else if (messageId >= 0) {
                messageText = getString(1 + level, messageId);
            }
            if (messageText != null) {
                // Drawing with a null Graphics only measures, giving the height of the box to fill
                // before the text is drawn.
                int height = font.drawWrapped(null, messageText, 3, 4, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(3305092);
                graphics.fillRect(0, 0, 128, height + 2);
                graphics.setColor(16777215);
                graphics.drawRect(0, 0, 127, height + 1);
                font.drawWrapped(graphics, messageText, 3, 4, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(0, 121, 128, 7);
                graphics.setColor(3305092);
                graphics.fillRect(0, 121, 128, 7);
                drawSoftKeys(null, getString(0, 24));
            }
            if (messageCount >= 0) {
                if (messageState > 2 && isKeyPressed(196640)) {
                    playSound(9);
                    messageState = 1;
                    pendingMessage = null;
                    if (messageCount == 0) {
                        messageState = 0;
                        messageId = -1;
                        fadeTarget = 0;
                        messageCount = -1;
                        messageText = null;
                        clearKeys();
                        return;
                    }
                }
            }
            else if (messageId >= 0 && isKeyPressed(196640)) {
                playSound(9);
                messageState = 0;
                messageId = -1;
                messageText = null;
                clearKeys();
            }
            return;
        }
        // The timer bar is 49 px wide, so a value of 48 fills it.
        if (timerActive) {
            graphics.setColor(16711680);
            graphics.drawRect(75, 18, 49, 4);
            graphics.setColor(16777215);
            graphics.fillRect(76, 19, timerValue, 3);
        }
    }

    public static void incrementCounter(int index) {
        stats[index]++;
    }

    private static void resetStats() {
        for (int i = 0; i < stats.length; i++) {
            stats[i] = 0;
        }
    }

    /**
     * Level-end screen. Its three lines appear one by one on frames 1, 3 and 5, and at frame 6 the
     * level is unloaded and progress saved. From frame 7 on a confirm moves on.
     */
    private static void drawLevelStats() {
        if ((dirty || frame % 2 == 0) && frame <= 6) {
            beginBuffer();
            graphics.setClip(0, 0, 128, 128);
            clearScreen();
            font.setPalette(2);
            font.drawString(graphics, getString(0, 40), 64, 5, Graphics.TOP | Graphics.HCENTER);
            for (int i = 0; i < 3; i++) {
                if (frame > i << 1) {
                    font.drawString(graphics, getString(0, i + 35), 12, 25 + i * 15, Graphics.TOP | Graphics.LEFT);
                    int value = stats[i];
                    if (i == 2) {
                        // play time in milliseconds shown as m:ss
                        int seconds = value / 1000;
                        // Example: 65 000 ms gives 65 s, shown as "1:" plus "0" plus "5", or 1:05.
                        String text = seconds / 60 + ":";
                        int rest;
                        if ((rest = seconds % 60) < 10) {
                            text = text + "0";
                        }
                        font.drawString(graphics, text + rest, 116, 25 + i * 15, Graphics.TOP | Graphics.RIGHT);
                    }
                    else {
                        String text = "" + value;
                        font.drawString(graphics, text, 116, 25 + i * 15, Graphics.TOP | Graphics.RIGHT);
                    }
                }
            }
            drawSoftKeys(null, null);
            dirty = false;
            graphics = screenGraphics;
        }
        graphics.setClip(0, 0, 128, 128);
        graphics.drawImage(backBuffer, 0, 0, 0);
        if (frame == 6) {
            unloadLevel();
            level++;
            // Clearing level n unlocks n + 1, up to 5.
            if (unlockedLevels <= level) {
                unlockedLevels = level + 1;
            }
            if (unlockedLevels > 5) {
                unlockedLevels = 5;
            }
            if (level != 5) {
                if (unlockedLevels < 5) {
                    try {
                        // A progress of 3 is written once any level after the first is cleared,
                        // which makes the next menu check show menu 4. An earlier 3 is kept when
                        // level 0 is replayed.
                        if (level > 0) {
                            progress = 3;
                        }
                        recordStore = RecordStore.openRecordStore("/savetotal.sav", true);
                        int numRecords = recordStore.getNumRecords();
                        if (numRecords > 0) {
                            byte[] record = recordStore.getRecord(numRecords);
                            String text = new String(record, 0, record.length);
                            int comma = text.indexOf(",");
                            if (Integer.parseInt(text.substring(0, comma)) >= 3 && level == 0) {
                                progress = 3;
                            }
                        }
                        byte[] bytes = (progress + "," + difficulty).getBytes();
                        if (numRecords <= 0) {
                            recordStore.addRecord(bytes, 0, bytes.length);
                        }
                        else {
                            recordStore.setRecord(numRecords, bytes, 0, bytes.length);
                        }
                        recordStore.closeRecordStore();
                        recordStore = null;
                    }
                    catch (Exception ex) {}
                }
            }
            else {
                // After the last level the progress record goes back to 0, menu 4 is chosen and
                // gameFinished is set for the ending and credits.
                progress = 0;
                try {
                    RecordStore store = RecordStore.openRecordStore("/savetotal.sav", true);
                    int numRecords = store.getNumRecords();
                    byte[] bytes = (progress + "," + difficulty).getBytes();
                    if (numRecords <= 0) {
                        store.addRecord(bytes, 0, bytes.length);
                    }
                    else {
                        store.setRecord(numRecords, bytes, 0, bytes.length);
                    }
                    menuId = 4;
                    gameFinished = true;
                    store.closeRecordStore();
                }
                catch (Exception ex) {}
            }
            // The new unlock count is stored in the save block and written with syncSave.
            writeByte(saveData, 13, unlockedLevels - 1);
            syncSave(true);
        }
        if (frame > 6) {
            drawSoftKeys(null, getString(0, 24));
            if (isKeyPressed(196640)) {
                // Before level 5 the next level loads. After the last one, level goes back to 0
                // and the ending texts start at 1.
                if (level < 5) {
                    setState(9);
                    return;
                }
                level = 0;
                menuIndex = 0;
                textId = 1;
                setState(100);
            }
        }
    }

    /**
     * Draws a 100-px bar: value 10 of 20 fills 50 px, and any value from total - 1 up counts as
     * full.
     */
    private static void drawProgress(int value, int total) {
        if (value >= total - 1) {
            value = total;
        }
        graphics.setClip(14, 104, 100, 24);
        graphics.setColor(4737096);
        graphics.fillRect(14, 104, 100, 4);
        if (value > 0) {
            graphics.setColor(7644855);
            graphics.fillRect(14, 104, value * 100 / total, 4);
        }
    }

    /**
     * Saves the current screen and cursor before a sub-list opens; the stack has room for four
     * entries.
     */
    private static void pushMenu() {
        stackTop++;
        stackStates[stackTop] = state;
        stackMenus[stackTop] = menuId;
        stackIndices[stackTop] = menuIndex;
        menuIndex = 0;
    }

    private static void popMenu() {
        state = stackStates[stackTop];
        // After the wipe confirm of state 30 the top-level list comes back as menu 1, since the
        // progress is gone.
        if (prevState == 30) {
            menuId = 1;
        }
        else {
            menuId = stackMenus[stackTop];
        }
        menuIndex = stackIndices[stackTop];
        stackTop--;
    }

    /**
     * Runs the action of the highlighted item. The loop repeats only for items 9 and 65, which set
     * confirming and are then handled as confirmed in the same call.
     */
    private static void handleMenu(int menu) {
        while (true) {
            // With a confirm up, the back key cancels it and a confirm key runs the item's
            // confirmed action.
            if (confirming) {
                if (isKeyPressed(262144)) {
                    playSound(11);
                    dirty = true;
                    confirming = false;
                    frame = 0;
                    return;
                }
                if (isKeyPressed(196640)) {
                    playSound(10);
                    dirty = true;
                    confirming = false;
                    // Item 16 sets state 11, which ends run's loop and the MIDlet.
                    if (menus[menu][menuIndex] == 16) {
                        state = 11;
                        return;
                    }
                    if (menus[menu][menuIndex] == 20) {
                        restartLevel();
                        Actor.engaged = false;
                        Actor.cutscene = false;
                        return;
                    }
                    // Item 8 unloads the level and returns to the menu without saving.
                    if (menus[menu][menuIndex] == 8) {
                        menuIndex = 0;
                        unloadLevel();
                        fromPauseMenu = false;
                        setState(2);
                        return;
                    }
                    // Item 65 opens the wipe confirm of state 30 with menu 6 recorded, so the
                    // confirm returns to that list.
                    if (menus[menu][menuIndex] == 65) {
                        pushMenu();
                        prevState = 2;
                        prevMenu = menu;
                        state = 30;
                        menuId = 6;
                        return;
                    }
                    // Item 9 from menu 4, or with every level unlocked, asks through state 30
                    // before wiping. From menu 1 there is nothing to lose, so progress is reset at
                    // once and the difficulty list opens.
                    if (menus[menu][menuIndex] == 9) {
                        pushMenu();
                        prevMenu = menu;
                        if (menu == 4 || unlockedLevels == 5) {
                            prevState = 2;
                            state = 30;
                            return;
                        }
                        if (prevMenu == 1) {
                            unlockedLevels = 1;
                            completedFlag = 0;
                            writeByte(saveData, 13, 0);
                            writeByte(saveData, 15, 0);
                            syncSave(true);
                            frame = 0;
                            textPage = 0;
                            level = 0;
                            menuId = 5;
                            return;
                        }
                    }
                }
                return;
            }
            // The back key leaves a sub-list. Leaving level select or difficulty returns to the
            // top-level list on the row that opened it.
            if (isKeyPressed(262144)) {
                playSound(11);
                dirty = true;
                if (menu == 3 || menu == 5) {
                    popMenu();
                    if (menu == 5) {
                        redrawBackground = true;
                        menuId = completedFlag == 1 ? 4 : 1;
                        fromDifficulty = true;
                        menuIndex = 1;
                    }
                    else {
                        redrawBackground = true;
                        menuId = completedFlag == 1 ? 4 : 1;
                        menuIndex = 2;
                    }
                }
                if (menu == 6) {
                    popMenu();
                    redrawBackground = true;
                    menuId = completedFlag == 1 ? 4 : 1;
                    return;
                }
                if (menu == 7) {
                    popMenu();
                    menuId = 6;
                    return;
                }
                return;
            }
            if (!isKeyPressed(196640)) {
                return;
            }
            playSound(10);
            dirty = true;
            // Choosing a level frees the portrait, clears the checkpoint and starts loading the
            // chosen level.
            if (menu == 3) {
                portrait = null;
                System.gc();
                level = menuIndex;
                writeShort(saveData, 14, (short) 0);
                popMenu();
                menuId = 3;
                setState(9);
                return;
            }
            // The chosen row is the difficulty, and intro text 0 follows before loading.
            if (menu == 5) {
                difficulty = (byte) menuIndex;
                portrait = null;
                popMenu();
                setState(22);
                menuId = 5;
                return;
            }
            switch (menus[menu][menuIndex]) {
                case 8:
                    confirming = true;
                    return;
                case 9:
                case 65:
                    // ask for confirmation and handle it right away
                    confirming = true;
                    continue;
                // Item 10 starts loading with difficulty 1, keeping the current level.
                case 10:
                    portrait = null;
                    prevState = 2;
                    difficulty = 1;
                    setState(9);
                    return;
                // Item 11 continues from the highest unlocked level.
                case 11:
                    portrait = null;
                    if ((level = unlockedLevels - 1) < 0) {
                        level = 0;
                    }
                    setState(9);
                    return;
                case 12:
                    pushMenu();
                    menuIndex = 0;
                    menuId = 3;
                    return;
                case 13:
                    setState(4);
                    return;
                case 14:
                    setState(5);
                    return;
                case 15:
                    setState(6);
                    return;
                case 16:
                    confirming = true;
                    return;
                // Item 19 resumes play from the pause menu and starts the level's tune.
                case 19:
                    stopSound();
                    setState(8);
                    if (musicEnabled) {
                        if (level != 0 && level != 3) {
                            playSound(1);
                            return;
                        }
                        playSound(2);
                        return;
                    }
                    if (effectsEnabled) {
                        playSound(2);
                        return;
                    }
                    break;
                case 20:
                    confirming = true;
                    return;
                // Item 29 turns all sound off and returns to menu 6.
                case 29:
                    if (soundOn) {
                        stopSound();
                    }
                    soundOn = false;
                    musicEnabled = false;
                    effectsEnabled = false;
                    soundOption = 2;
                    popMenu();
                    menuId = 6;
                    return;
                // Outside the pause list, item 30 opens sound menu 7 on the current option. In the
                // pause list it toggles sound: turning it on restores option 0 when it was 0
                // before, or option 1 otherwise, and plays a sound to confirm.
                case 30:
                    if (menu != 2) {
                        pushMenu();
                        menuIndex = soundOption;
                        menuId = 7;
                        return;
                    }
                    frame = 0;
                    if (soundOn) {
                        stopSound();
                    }
                    soundOn = !soundOn;
                    if (soundOn) {
                        if (prevSoundOption != 2 && prevSoundOption != 1) {
                            if (prevSoundOption == 0) {
                                soundOption = 0;
                            }
                        }
                        else {
                            soundOption = 1;
                        }
                        playSound(soundOption == 1 ? 10 : 3);
                        return;
                    }
                    soundOption = 2;
                    return;
                // Item 50 opens the extras screen only while Platform is enabled.
                case 50:
                    if (Platform.isEnabled()) {
                        setState(7);
                        openExtras();
                    }
                    break;
                case 60:
                    stopSound();
                    Platform.openLink();
                    return;
                case 62:
                    pushMenu();
                    menuIndex = 0;
                    menuId = 6;
                    return;
                // Items 63 and 64 pick music only or effects only, play a sample and return to
                // menu 6.
                case 63:
                    soundOption = 0;
                    soundOn = true;
                    musicEnabled = true;
                    effectsEnabled = false;
                    playSound(0);
                    popMenu();
                    menuId = 6;
                    return;
                case 64:
                    soundOption = 1;
                    soundOn = true;
                    musicEnabled = false;
                    effectsEnabled = true;
                    playSound(10);
                    popMenu();
                    menuId = 6;
                    return;
                default:
                    break;
            }
            return;
        }
    }

    /**
     * Fills a 120-px-wide panel from y with the outer colour, then the inside inset by 4 px with
     * the background colour.
     */
    private static void drawPanel(Graphics g, int y, int height) {
        g.setClip(4, y, 120, height + 1);
        g.setColor(16777215);
        g.fillRect(4, y, 120, height + 1);
        g.setColor(3305092);
        g.fillRect(8, y + 4, 112, height - 8);
    }

    private static void loadPortrait() {
        try {
            openPack("/2");
            portrait = loadSprite(0, (byte) 1);
            closePack();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void clearScreen() {
        graphics.setClip(0, 0, 128, 128);
        if (state != 21 && state != 9) {
            graphics.setColor(3305092);
            graphics.fillRect(0, 0, 128, 128);
            return;
        }
        graphics.setColor(3305092);
        graphics.fillRect(0, 0, 128, 128);
    }

    /**
     * Moves the fade by 10 a frame, snapping once within 10. In play it covers the top and bottom
     * fadeLevel rows; on other screens any fade above 0 clears the whole screen.
     */
    private static void updateFade() {
        if (fadeTarget != fadeLevel) {
            int delta;
            if ((delta = fadeTarget - fadeLevel) > -10 && delta < 10) {
                fadeLevel = fadeTarget;
            }
            else {
                fadeLevel += delta > 0 ? 10 : -10;
            }
        }
        graphics.setClip(0, 0, 128, 128);
        if (fadeLevel > 0) {
            if (state == 8) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, fadeLevel);
                graphics.fillRect(0, 128 - fadeLevel, 128, fadeLevel);
                return;
            }
            clearScreen();
        }
    }

    /**
     * Texts of pack 0 show as a page of their own in state 21, and the caller switches to it when
     * true is returned. Level texts show in the play message box: count lines from id, or the
     * single line id when count is negative.
     */
    public static boolean showMessage(int kind, int pack, int id, int count) {
        if (pack == 0) {
            textId = id;
            return true;
        }
        messageId = id;
        messageCount = count;
        messageState = 1;
        return false;
    }

    /**
     * Leaves messageState as it is; the callers set it or run no box.
     */
    private static void clearMessage() {
        messageId = -1;
        messageCount = -1;
        pendingMessage = null;
        messageText = null;
    }

    /**
     * The 170-px square holds 17×17 tiles of 10 px, more than the 128-px view so a partly
     * scrolled tile fits. Other screens draw into it too, so fullRedraw makes the next drawWorld
     * repaint every tile.
     */
    private static void ensureBackBuffer() {
        if (state == 7) {
            return;
        }
        if (backBuffer == null) {
            backBuffer = Image.createImage(170, 170);
        }
        if (backGraphics == null) {
            backGraphics = backBuffer.getGraphics();
        }
        fullRedraw = true;
    }

    // redirects drawing into the back buffer, remembering the screen graphics
    private static void beginBuffer() {
        ensureBackBuffer();
        // The extras screen gets no buffer, so drawing there goes straight to the screen.
        if (state == 7) {
            screenGraphics = graphics;
            return;
        }
        screenGraphics = graphics;
        graphics = backGraphics;
    }

    /**
     * Draws map tiles into the 17×17 wrapping grid of the back buffer: column 20 lands in grid
     * column 3, at x 30.
     */
    private static void drawTiles(int left, int top, int right, int bottom) {
        // Menus leave their own clip on the buffer.
        backGraphics.setClip(0, 0, 170, 170);
        for (int col = left; col <= right; col++) {
            int wrapCol = col % 17;
            for (int row = top; row <= bottom; row++) {
                int wrapRow = row % 17;
                int index = col + row * mapWidth;
                // Byte 0x85 draws frame 5 flipped; 255 leaves the cell as it was.
                if ((tileMap[index] & 0xff) != 255) {
                    int flags = 0;
                    int tile = tileMap[index] & 0x7f;
                    if ((tileMap[index] & 0x80) != 0) {
                        flags = 1;
                    }
                    tileSprite.drawFrame(backGraphics, tile, wrapCol * 10, wrapRow * 10, flags, 0, 0);
                }
            }
        }
    }

    /**
     * Clips to the destination rectangle and places the whole buffer so that its point (srcX,
     * srcY) falls on (dstX, dstY).
     */
    private static void blitRegion(int srcX, int srcY, int width, int height, int dstX, int dstY) {
        setClip(dstX, dstY, width, height);
        graphics.drawImage(backBuffer, dstX - srcX, dstY - srcY, 0);
    }

    /**
     * Marks the object's save slot, held in its health field, as removed, unlinks it and queues
     * its index for reuse. An object not in the table is ignored.
     */
    public static void removeSprite(Actor gameObject) {
        if (gameObject == null) {
            return;
        }
        for (int i = 0; i < objectCount; i++) {
            if (objects[i] == gameObject) {
                if (gameObject.health != -1) {
                    objectFlags[gameObject.health] = -1;
                }
                objects[i].clearLinks();
                objects[i] = null;
                freeSlots[freeCount++] = i;
                return;
            }
        }
    }

    /**
     * Adds an object made during play; like loadObjects it reuses freed slots first, and the object
     * has no save slot.
     */
    public static void addActor(Actor gameObject) {
        gameObject.health = -1;
        if (freeCount > 0) {
            objects[freeSlots[--freeCount]] = gameObject;
        }
        else if (objectCount < maxObjects) {
            objects[objectCount++] = gameObject;
        }
    }

    /**
     * Matches on the damage field, checking the player before the table; the first match wins.
     */
    public static Actor findSpriteById(int id) {
        if (playerSprite != null && playerSprite.damage == id) {
            return playerSprite;
        }
        for (int i = 0; i < objectCount; i++) {
            if (objects[i] != null && objects[i].damage == id) {
                return objects[i];
            }
        }
        return null;
    }

    /**
     * Example: slot 3 uses bytes 42 to 55 of objectStates.
     */
    public static void saveObjectState(Actor gameObject, int slot) {
        objectStates[slot * 14] = (byte) gameObject.state;
        objectStates[slot * 14 + 1] = (byte) gameObject.phase;
        writeShort(objectStates, slot * 14 + 2, (short) gameObject.posX2);
        writeShort(objectStates, slot * 14 + 4, (short) gameObject.posY2);
        writeInt(objectStates, slot * 14 + 6, gameObject.actionTimer);
        writeInt(objectStates, slot * 14 + 10, gameObject.flags);
    }

    /**
     * Builds objects from the level records: each record is a count byte followed by that many
     * little-endian shorts passed to the Actor constructor. With restore set, saved states replace
     * the built ones.
     */
    private static void loadObjects(boolean restore) {
        short[] params = new short[20];
        int pos = 0;
        int saveSlot = 0;
        while (pos < objectData.length) {
            byte count = objectData[pos++];
            for (int i = 0; i < count; i++) {
                // The high byte is sign-extended, so bytes 0xFF 0xFF give 255 - 256 = -1.
                params[i] = (short) ((objectData[pos++] & 0xff) + (objectData[pos++] << 8));
            }
            Actor gameObject = new Actor(params);
            // Every object other than the player takes the next save slot in record order. A
            // skipped object still takes its slot, so later slots stay aligned with their records.
            if (gameObject.kind != 0) {
                gameObject.health = saveSlot++;
                if (!restore) {
                    saveObjectState(gameObject, saveSlot - 1);
                    for (int i = 0; i < maxObjects; i++) {
                        objectFlags[i] = 0;
                    }
                }
                else {
                    // a removed object is not created again
                    if (objectStates[(saveSlot - 1) * 14] == -1) {
                        continue;
                    }
                    int slot = saveSlot - 1;
                    // made again, so the next checkpoint does not mark it removed
                    objectFlags[slot] = 0;
                    gameObject.state = objectStates[slot * 14];
                    gameObject.phase = objectStates[slot * 14 + 1];
                    gameObject.posX2 = readShort(objectStates, slot * 14 + 2);
                    gameObject.posY2 = readShort(objectStates, slot * 14 + 4);
                    gameObject.actionTimer = readInt(objectStates, slot * 14 + 6);
                    gameObject.flags = readInt(objectStates, slot * 14 + 10);
                }
            }
            if (gameObject.kind == 0) {
                if (playerSprite == null) {
                    playerSprite = gameObject;
                }
                if (!mainPlayerActive) {
                    altPlayer = playerSprite;
                }
                continue;
            }
            if (gameObject.kind == 12 && altPlayer == null) {
                altPlayer = gameObject;
            }
            gameObject.health = -1;
            if (freeCount > 0) {
                objects[freeSlots[--freeCount]] = gameObject;
            }
            else if (objectCount < maxObjects) {
                objects[objectCount++] = gameObject;
            }
            objects[objectCount - 1].health = saveSlot - 1;
        }
    }

    /**
     * Resets the Actor statics and drops every object, link and zone, so the next loadObjects
     * starts from an empty table.
     */
    private static void clearObjects() {
        Actor.resetStatics();
        for (int i = 0; i < objectCount; i++) {
            if (objects[i] != null) {
                objects[i].clearLinks();
                objects[i] = null;
            }
        }
        objectCount = 0;
        freeCount = 0;
        zoneCount = 0;
        playerSprite = null;
        altPlayer = null;
        followTarget = null;
    }

    // loads one part of the level per frame, true when done
    private static boolean loadLevelStep() {
        try {
            // Step schedule: frame 1 loads the level text, 2 saves the difficulty and prepares the
            // buffer, 4 reads the maps, 5 and 6 load the tileset, 9 reads the object records, 10
            // to 19 load sheets, and 20 builds the objects and returns true.
            if (frame == 3) {
                return false;
            }
            if (frame == 2) {
                writeByte(saveData, 8, difficulty);
                stopSound();
                ensureBackBuffer();
                return false;
            }
            if (frame == 1) {
                newIcon = null;
                loadText(1 + level);
                return false;
            }
            // mapSet is level % 3, so levels 0 and 3 share map set 0. Entry 3·mapSet holds the
            // objects, +1 the collision map and +2 the tile map.
            if (frame == 4) {
                if (level != 2 && level != 5) {
                    openPack(levelPacks[level]);
                }
                else {
                    openPack(levelPacks[level]);
                }
                int mapSet;
                if (level == 6) {
                    mapSet = 3;
                }
                else {
                    mapSet = level % 3;
                }
                // Maps already loaded are kept; unloadLevel clears them between levels.
                if (collisionMap == null) {
                    collisionMap = readMap(1 + mapSet * 3);
                }
                if (tileMap == null) {
                    tileMap = readMap(2 + mapSet * 3);
                }
                mapPixelWidth = mapWidth * 10;
                mapPixelHeight = mapHeight * 10;
                closePack();
                for (int i = 0; i < collisionMap.length; i++) {
                    if (collisionMap[i] == -1) {
                        collisionMap[i] = 0;
                    }
                }
                return false;
            }
            if (frame < 9) {
                int step = frame - 5;
                byte tileset = levelTilesets[level];
                if (step == 0) {
                    openPack("/7");
                    tileSprite = loadSprite(tileset, tilesetFlags[tileset]);
                }
                else if (step == 1) {
                    closePack();
                }
                System.gc();
                return false;
            }
            if (frame == 9) {
                if (level == 1) {
                    mainPlayerActive = false;
                }
                else {
                    mainPlayerActive = true;
                }
                // The game objects play the second character as the player in its other guise.
                hudVisible = !mainPlayerActive;
                openPack(levelPacks[level]);
                int mapSet;
                if (level == 6) {
                    mapSet = 3;
                }
                else {
                    mapSet = level % 3;
                }
                objectData = readEntry(mapSet * 3);
                closePack();
                return false;
            }
            if (frame == 10) {
                openPack("/3");
                return false;
            }
            // Frames 11 to 18 load sheets 0 to 7 of pack "/3" into slots 3 to 10. Sheet 7 is
            // loaded only on level 1, and altSpriteLoad is set only while sheet 1 loads.
            if (frame < 19) {
                int index = frame - 11;
                int slot = index + 3;
                if (index == 1) {
                    altSpriteLoad = true;
                }
                else {
                    altSpriteLoad = false;
                }
                if (level != 1 && index == 7) {
                    return false;
                }
                sprites[slot] = loadSprite(index, spriteFlags[slot]);
                return false;
            }
            if (frame == 19) {
                closePack();
                return false;
            }
            if (frame != 20) {
                return false;
            }
            // The level counts as ready only once its objects exist, on this frame.
            Actor.resetStatics();
            barMax = Actor.maxEnergy[difficulty];
            loadObjects(false);
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }

    /**
     * Frees everything loadLevelStep made: objects, messages, sheets 3 to 10, maps, the tileset
     * and the level text.
     */
    private static void unloadLevel() {
        clearObjects();
        clearMessage();
        for (int i = 10; i >= 3; i--) {
            if (sprites[i] != null) {
                sprites[i].release();
                sprites[i] = null;
            }
        }
        objectData = null;
        tileSprite.release();
        tileSprite = null;
        collisionMap = null;
        tileMap = null;
        System.gc();
        releaseText(1 + level);
        bannerTimer = -1;
        System.gc();
    }

    private static void restartLevel() {
        stopSound();
        clearObjects();
        System.gc();
        // Objects are rebuilt from their saved states, skipping removed ones, and the restart is
        // counted in stats[1].
        loadObjects(true);
        incrementCounter(1);
        // A nonzero checkpoint marker puts the active player at the saved place and facing, with
        // the saved score and time in seconds; with none, the stats start at zero.
        if (readShort(saveData, 14) != 0) {
            if (mainPlayerActive) {
                playerSprite.posX2 = readShort(saveData, 17);
                playerSprite.posY2 = readShort(saveData, 19);
                playerSprite.facingLeft = readShort(saveData, 21) == 1;
            }
            else {
                altPlayer.posX2 = readShort(saveData, 17);
                altPlayer.posY2 = readShort(saveData, 19);
                altPlayer.facingLeft = readShort(saveData, 21) == 1;
            }
            stats[0] = readShort(saveData, 28);
            stats[2] = readShort(saveData, 30) * 1000;
        }
        else {
            resetStats();
        }
        resetCamera();
        clearMessage();
        fadeLevel = 128;
        fadeTarget = 0;
        setState(8);
        if (musicEnabled) {
            if (level != 0 && level != 3) {
                playSound(1);
                return;
            }
            playSound(2);
            return;
        }
        if (effectsEnabled) {
            playSound(2);
        }
    }

    /**
     * A map entry starts with width and height bytes; a 30×13 map has an entry length of 392 and
     * gives 390 cell bytes.
     */
    private static byte[] readMap(int index) throws IOException {
        int length = seekEntry(index);
        mapWidth = readByte() & 0xff;
        mapHeight = readByte() & 0xff;
        byte[] data = new byte[length - 2];
        readFully(data, 0, data.length);
        return data;
    }

    /**
     * Cells outside the map read as 20.
     */
    public static int getTile(int x, int y) {
        if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
            if (y < 0) {
                return 0;
            }
            return collisionMap[x + y * mapWidth];
        }
        return 20;
    }

    public static void setTile(int x, int y, int value) {
        // Writes outside the map are ignored.
        if (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight) {
            collisionMap[x + y * mapWidth] = (byte) value;
        }
    }

    private static PagedText loadSprite(int index, byte flags) throws IOException {
        PagedText sprite = new PagedText();
        sprite.load(readEntry(index), 0, flags);
        System.gc();
        return sprite;
    }

    // The game objects number their sheets 0..25; this build holds them in slots 3..10.
    private static final byte[] layerSlots = {3, 7, 7, 6, 6, 7, 7, 7, 6, 7, 4, 4, 4, 5, 5, 9, 8, 8, 8, 8, 6, 9, 9, 9, 9, 9};

    public static PagedText getLayer(int index) {
        return sprites[layerSlots[index]];
    }

    // text packs: entry count, offset table, then UTF-8 strings
    private static void loadText(int index) throws IOException {
        openPack("/6");
        textData[index] = readEntry(index);
        closePack();
        byte[] data = textData[index];
        // Example: a count of 2 with ends 5 and 9 gives base 12; string 0 is bytes 12 to 16 and
        // string 1 bytes 17 to 20.
        int count = (data[3] & 0xff) << 24 | (data[2] & 0xff) << 16 | (data[1] & 0xff) << 8 | data[0] & 0xff;
        textOffsets[index] = new short[count + 1];
        int pos = 4;
        // The stored ints are end positions measured from the first string byte, so entry i spans
        // textOffsets[i] up to textOffsets[i + 1].
        int base = 4 + (count << 2);
        textOffsets[index][0] = (short) base;
        for (int i = 0; i < count; i++) {
            textOffsets[index][i + 1] = (short) (base
                    + ((data[pos + 3] & 0xff) << 24 | (data[pos + 2] & 0xff) << 16 | (data[pos + 1] & 0xff) << 8 | data[pos] & 0xff));
            pos += 4;
        }
        // Pack 0 is decoded into strings once and its bytes dropped. A zero-length entry stays
        // null in strings.
        if (index == 0) {
            strings = null;
            strings = new String[textOffsets[index].length - 1];
            for (int i = 0; i < textOffsets[index].length - 1; i++) {
                int length;
                if ((length = (textOffsets[index][i + 1] & 0xffff) - (textOffsets[index][i] & 0xffff)) != 0) {
                    strings[i] = new String(textData[index], textOffsets[index][i], length, "UTF-8");
                }
            }
            releaseText(0);
        }
    }

    private static void releaseText(int index) {
        textData[index] = null;
        textOffsets[index] = null;
    }

    /**
     * Level strings are decoded from bytes on every call; an empty or failing entry gives "".
     */
    static String getString(int pack, int index) {
        if (pack == 0) {
            return strings[index];
        }
        if (index >= 0 && index < textOffsets[pack].length) {
            int length;
            if ((length = (textOffsets[pack][index + 1] & 0xffff) - (textOffsets[pack][index] & 0xffff)) == 0) {
                return "";
            }
            try {
                return new String(textData[pack], textOffsets[pack][index], length, "UTF-8");
            }
            catch (Exception ex) {
                return "";
            }
        }
        return "";
    }

    /**
     * Writers store values low byte first and return the offset after the last byte written.
     */
    static int writeByte(byte[] array, int offset, int value) {
        array[offset++] = (byte) value;
        return offset;
    }

    static int writeShort(byte[] array, int offset, short value) {
        array[offset++] = (byte) value;
        array[offset++] = (byte) (value >>> 8);
        return offset;
    }

    private static int writeInt(byte[] array, int offset, int value) {
        array[offset++] = (byte) value;
        array[offset++] = (byte) (value >>> 8);
        array[offset++] = (byte) (value >>> 16);
        array[offset++] = (byte) (value >> 24);
        return offset;
    }

    /**
     * The result is sign-extended through short, so bytes 0xFF 0xFF read as -1.
     */
    private static short readShort(byte[] array, int offset) {
        return (short) (array[offset++] & 0xff | (array[offset] & 0xff) << 8);
    }

    static int readByte(byte[] array, int offset) {
        return array[offset];
    }

    /**
     * Reads four bytes low byte first, matching writeInt.
     */
    private static int readInt(byte[] array, int offset) {
        return array[offset++] & 0xff | (array[offset++] & 0xff) << 8 | (array[offset++] & 0xff) << 16 | (array[offset] & 0xff) << 24;
    }

    /**
     * Sine of an angle in degrees, times 256; any angle is accepted.
     */
    public static int sin(int degrees) {
        // Example: sin(30) = 128 and sin(-30) = -128, since the remainder keeps the sign and
        // rounding adds 0.5 before the floor.
        return (int) Math.floor(Math.sin(Math.toRadians(degrees % 360)) * 256 + 0.5);
    }

    /**
     * Example: cos(0) = sin(90) = 256.
     */
    public static int cos(int degrees) {
        return sin(degrees % 360 + 90);
    }

    /**
     * Length of (dx, dy) as the longer side plus 3/8 of the shorter, within about 7% of the true
     * length; 0 only when both are 0.
     */
    public static int approxHypot(int dx, int dy) {
        // Example: (3, 4) gives 4 + (9 >> 3) = 5.
        dx = Math.abs(dx);
        dy = Math.abs(dy);
        if (dx > dy) {
            return dx + (dy * 3 >> 3);
        }
        return dy + (dx * 3 >> 3);
    }

    /**
     * One of 8 directions, clockwise from 0 = right with y pointing down; tan 22.5° is taken as
     * 106/256.
     */
    public static int getDirection(int dx, int dy) {
        // Example: (10, 3) counts as straight right because 3 × 256 = 768 ≤ 10 × 106 = 1060; (10,
        // 10) falls through to 1, down-right.
        int absDx = Math.abs(dx);
        int absDy = Math.abs(dy);
        if (absDy * 256 <= absDx * 106) {
            return dx < 0 ? 4 : 0;
        }
        if (absDx * 256 <= absDy * 106) {
            return dy < 0 ? 6 : 2;
        }
        if (dx > 0) {
            return dy > 0 ? 1 : 7;
        }
        return dy > 0 ? 3 : 5;
    }

    /**
     * A value from min up to but not including max; equal bounds give max.
     */
    public static int randomRange(int min, int max) {
        if (max == min) {
            return max;
        }
        // Example: (2, 5) takes the absolute remainder 0 to 2 of nextInt modulo 3, giving 2 to 4.
        return min + Math.abs(random.nextInt() % (max - min));
    }

    /**
     * Reading the pack header leaves the stream just past it, at the first chunk's offset table.
     * Asking for the pack already named does nothing, even after closePack, and seekEntry reopens
     * the stream when needed.
     */
    private static void openPack(String name) throws IOException {
        if (packName != null && name.compareTo(packName) == 0) {
            return;
        }
        if (packStream != null) {
            closePack();
        }
        packName = name;
        // Chunk 0 is the resource itself; chunk n lives in the resource named with "." and n
        // added.
        packStream = name.getClass().getResourceAsStream(packName);
        entryCount = (short) readUnsignedShort();
        chunkStarts = new short[chunkCount = (short) readUnsignedShort()];
        for (int i = 0; i < chunkCount; i++) {
            chunkStarts[i] = (short) readUnsignedShort();
        }
        currentChunk = 0;
        readChunkTable();
    }

    /**
     * Reads one more offset than the chunk has entries, so each entry's length is the gap to the
     * next offset.
     */
    private static void readChunkTable() throws IOException {
        int entries;
        if (currentChunk == chunkCount - 1) {
            entries = entryCount - chunkStarts[currentChunk];
        }
        else {
            entries = chunkStarts[currentChunk + 1] - chunkStarts[currentChunk];
        }
        chunkOffsets = new int[entries + 1];
        for (int i = 0; i < entries + 1; i++) {
            chunkOffsets[i] = readByte() & 0xff | (readByte() & 0xff) << 8 | ((readByte() & 0xff) << 16 | (readByte() & 0xff) << 24);
        }
    }

    /**
     * The stream can only move forward, so closing it and starting again from position 0 is how
     * seekEntry goes backward.
     */
    private static void closePack() throws IOException {
        if (packStream != null) {
            packStream.close();
            packStream = null;
        }
        // Only the stream and the position are reset; packName, the chunk starts and the offset
        // table are kept for seekEntry, which reopens the stream.
        streamPos = 0;
        System.gc();
    }

    // positions the stream at an entry and returns its length
    private static int seekEntry(int index) throws IOException {
        int chunk;
        // Picks the last chunk whose first entry index is not above index.
        for (chunk = chunkCount - 1; chunk >= 0 && chunkStarts[chunk] > index; chunk--) {}
        // Switching chunk reopens the file. For chunk 0 the header is read again so the stream
        // stands at its offset table.
        if (currentChunk != chunk) {
            currentChunk = chunk;
            closePack();
            if (currentChunk == 0) {
                packStream = packName.getClass().getResourceAsStream(packName);
                readUnsignedShort();
                readUnsignedShort();
                for (int i = 0; i < chunkCount; i++) {
                    readUnsignedShort();
                }
            }
            else {
                packStream = packName.getClass().getResourceAsStream(packName + "." + currentChunk);
            }
            readChunkTable();
        }
        else if (packStream == null) {
            if (currentChunk == 0) {
                packStream = packName.getClass().getResourceAsStream(packName);
            }
            else {
                packStream = packName.getClass().getResourceAsStream(packName + "." + currentChunk);
            }
        }
        // Offsets are byte positions from the start of the chunk file.
        int local = index - chunkStarts[currentChunk];
        int offset = chunkOffsets[local];
        int length = chunkOffsets[local + 1] - chunkOffsets[local] - 1;
        // A target behind the stream reopens the file and skips from its start; one ahead skips
        // only the gap.
        if (streamPos != offset) {
            if (streamPos > offset) {
                closePack();
                if (currentChunk == 0) {
                    packStream = packName.getClass().getResourceAsStream(packName);
                }
                else {
                    packStream = packName.getClass().getResourceAsStream(packName + "." + currentChunk);
                }
            }
            else {
                offset -= streamPos;
            }
            skip(offset);
        }
        // Each entry starts with one byte that is read and dropped, which is why the length is the
        // offset gap minus one.
        readByte();
        return length;
    }

    private static byte[] readEntry(int index) throws IOException {
        byte[] data = new byte[seekEntry(index)];
        readFully(data, 0, data.length);
        return data;
    }

    /**
     * Skips by reading into a 256-byte scratch array: 600 bytes take reads of 256, 256 and 88.
     */
    private static void skip(int count) throws IOException {
        if (count == 0) {
            return;
        }
        if (skipBuffer == null) {
            skipBuffer = new byte[256];
        }
        for (; count > 256; count -= 256) {
            readFully(skipBuffer, 0, 256);
        }
        if (count > 0) {
            readFully(skipBuffer, 0, count);
        }
    }

    /**
     * Returns -1 at the end of the stream without advancing streamPos.
     */
    private static int readByte() throws IOException {
        int read;
        if ((read = packStream.read()) >= 0) {
            streamPos++;
        }
        return read;
    }

    private static int readUnsignedShort() throws IOException {
        return readByte() & 0xff | (readByte() & 0xff) << 8;
    }

    /**
     * Loops until length bytes have been read, since one read can return fewer.
     */
    private static int readFully(byte[] array, int offset, int length) throws IOException {
        int pos = 0;
        int remaining = length;
        while (remaining > 0) {
            int read = packStream.read(array, pos, remaining);
            remaining -= read;
            pos += read;
        }
        streamPos += length;
        return length;
    }

    private static String getMenuLabel(int menu, int index) {
        return strings[menus[menu][index]];
    }

    /**
     * Draws a list at y with 13-px rows, highlighting menuIndex. Level select, sub-lists, the
     * top-level lists and the yes/no and pause lists each have their own layout.
     */
    private static void drawMenu(int menu, int x, int y) {
        // Level select shows one row per unlocked level, labelled with the prefix and numbers from
        // 1.
        if (menu == 3) {
            if (unlockedLevels >= 5) {
                unlockedLevels = 5;
            }
            for (int i = 0; i < unlockedLevels; i++) {
                String label = getMenuLabel(menu, 0) + (i + 1);
                if (menuIndex == i) {
                    font.setPalette(1);
                    graphics.setColor(16444348);
                }
                else {
                    font.setPalette(2);
                    graphics.setColor(3305092);
                }
                graphics.setClip(0, 0, 128, 128);
                graphics.fillRect(9, y - 2, 110, 13);
                font.drawString(graphics, label, 64, y + 1, Graphics.TOP | Graphics.HCENTER);
                y += 13;
            }
            drawSoftKeys(getString(0, 25), getString(0, 47));
            return;
        }
        if (menu != 0 && menu != 2) {
            if (menu != 1 && menu != 4) {
                for (int i = 0; i < menus[menu].length; i++) {
                    // In menu 6, item 65 is hidden while there is no progress to wipe, and the
                    // rows close up.
                    if ((menu != 1 && menu != 4 || Platform.isEnabled() || menus[menu][i] != 50)
                            && (menu != 6 || menus[menu][i] != 65 || unlockedLevels != 1 || completedFlag != 0)) {
                        String label = getMenuLabel(menu, i);
                        if (menu != 1 && menu != 4 || !Platform.isEnabled() || menus[menu][i] != 50) {
                            font.setPalette(2);
                        }
                        else {
                            font.setPalette(1);
                        }
                        if (menuIndex == i) {
                            font.setPalette(1);
                            graphics.setColor(16444348);
                        }
                        else {
                            font.setPalette(2);
                            graphics.setColor(3305092);
                        }
                        graphics.setClip(0, 0, 128, 128);
                        graphics.fillRect(9, y - 2, 110, 13);
                        font.drawString(graphics, label, 64, y + 1, Graphics.TOP | Graphics.HCENTER);
                        y += 13;
                    }
                }
                if (!confirming) {
                    if (menu == 5 || menu == 6 || menu == 7) {
                        drawSoftKeys(getString(0, 25), getString(0, 47));
                        return;
                    }
                    drawHint();
                }
            }
            else {
                // The Platform state picks which top-level list is used; with Platform enabled but
                // not extended, the list set up at start stays.
                if (!Platform.isEnabled()) {
                    menus = menusBasic;
                }
                if (Platform.isEnabled() && Platform.isExtended()) {
                    menus = menusFull;
                }
                // Shows five rows at a time. Cursor 6 scrolls by 2, so rows 2 to 6 are drawn.
                if (menuIndex >= 4) {
                    menuScroll = menuIndex - 4;
                }
                else {
                    menuScroll = 0;
                }
                graphics.setColor(3305092);
                graphics.setClip(0, y - 8, 128, 128 - y);
                graphics.fillRect(0, y - 8, 128, 128 - y);
                if (portrait == null) {
                    loadPortrait();
                }
                portrait.drawFrame(graphics, 1, 9, 0, 0, 0, 0);
                drawSoftKeys(null, getString(0, 47));
                int end = menuScroll + 4 + 1;
                for (int i = menuScroll; i < end; i++) {
                    String label;
                    // The sound item gets string 28 or 29 after a colon, depending on soundOn.
                    if ((label = getMenuLabel(menu, i)).equals(getString(0, 30))) {
                        if (soundOn) {
                            label = label + ":" + getString(0, 28);
                        }
                        else {
                            label = label + ":" + getString(0, 29);
                        }
                    }
                    if (menuIndex == i) {
                        font.setPalette(1);
                        graphics.setColor(16444348);
                        graphics.setClip(0, y - 2, 128, 13);
                        graphics.fillRect(0, y - 2, 128, 13);
                    }
                    else {
                        font.setPalette(2);
                        graphics.setClip(0, y - 2, 128, 13);
                    }
                    if (label.equals(getString(0, 50)) || label.equals(getString(0, 60))) {
                        extraMenuShown = true;
                    }
                    font.drawString(graphics, label, 64, y + 1, Graphics.TOP | Graphics.HCENTER);
                    y += 13;
                }
            }
        }
        else {
            // The yes/no and pause lists show all rows; inside state 30 they sit 3 px lower.
            for (int i = 0; i < menus[menu].length; i++) {
                String label;
                if ((label = getMenuLabel(menu, i)).equals(getString(0, 30))) {
                    if (soundOn) {
                        label = label + ":" + getString(0, 28);
                    }
                    else {
                        label = label + ":" + getString(0, 29);
                    }
                }
                if (menuIndex == i) {
                    font.setPalette(1);
                    graphics.setColor(16444348);
                }
                else {
                    font.setPalette(2);
                    graphics.setColor(3305092);
                }
                graphics.setClip(0, 0, 128, 128);
                // The yes/no list needs the rows a fixed distance below the question, so only its
                // background bar follows the wipe screen's shift.
                if (menu == 0) {
                    if (state == 30) {
                        graphics.fillRect(9, y + 1, 110, 13);
                    }
                    else {
                        graphics.fillRect(9, y - 2, 110, 13);
                    }
                }
                else {
                    graphics.fillRect(9, y - 2, 110, 13);
                }
                if (state == 30) {
                    font.drawString(graphics, label, 64, y + 4, Graphics.TOP | Graphics.HCENTER);
                }
                else {
                    font.drawString(graphics, label, 64, y + 2, Graphics.TOP | Graphics.HCENTER);
                }
                y += 13;
            }
        }
    }

    /**
     * Moves the cursor with keys -1/NUM2 and -2/NUM8, stopping at both ends and skipping hidden
     * items by one more step. Any move plays sound 9 and marks the menu for redraw.
     */
    private static void moveCursor(int count) {
        if (count <= 0) {
            return;
        }
        if (isKeyPressed(16388)) {
            if (menuIndex == 0) {
                return;
            }
            // Adding count - 1 and taking the remainder steps up: with 6 rows, cursor 3 gives 8 %
            // 6 = 2.
            menuIndex += count - 1;
            playSound(9);
            dirty = true;
            redrawMenu = true;
            // skip entries that are hidden
            if ((menuId == 1 || menuId == 4) && !Platform.isEnabled() && menus[menuId][menuIndex %= count] == 50) {
                menuIndex += count - 1;
            }
            if (menuId == 6 && menus[menuId][menuIndex %= count] == 65 && unlockedLevels == 1 && completedFlag == 0) {
                menuIndex += count - 1;
            }
        }
        else if (isKeyPressed(33024)) {
            if (menuIndex > count - 2) {
                return;
            }
            menuIndex++;
            playSound(9);
            dirty = true;
            redrawMenu = true;
            if ((menuId == 1 || menuId == 4) && !Platform.isEnabled() && menus[menuId][menuIndex %= count] == 50) {
                menuIndex++;
            }
            if (menuId == 6 && menus[menuId][menuIndex %= count] == 65 && unlockedLevels == 1 && completedFlag == 0) {
                menuIndex++;
            }
        }
        menuIndex %= count;
    }

    // writes the save data when store is true, reads it otherwise
    public static void syncSave(boolean store) {
        // Reads record 1 into saveData or writes it. Reading with no record leaves saveData as it
        // is, and the first write adds the record.
        try {
            RecordStore saveStore = RecordStore.openRecordStore("/tintin.sav", true);
            if (saveStore.getNumRecords() <= 0) {
                if (!store) {
                    saveStore.closeRecordStore();
                    return;
                }
                saveStore.addRecord(saveData, 0, 200);
            }
            else if (store) {
                saveStore.setRecord(1, saveData, 0, 200);
            }
            else {
                saveStore.getRecord(1, saveData, 0);
            }
            saveStore.closeRecordStore();
            if (store) {
                progress++;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Maps a key code to one bit: number keys 0 to 9 get bits 0 to 9, pound and star 10 and 11,
     * and codes -1 to -7 bits 14, 15, 12, 13, 16, 17 and 18. The masks used elsewhere join these:
     * 196640 is -6, -5 and NUM5.
     */
    private static int keyMask(int keyCode) {
        switch (keyCode) {
            case -7:
                return 262144;
            case -6:
                return 131072;
            case -5:
                return 65536;
            case -4:
                return 8192;
            case -3:
                return 4096;
            case -2:
                return 32768;
            case -1:
                return 16384;
            case KEY_POUND:
                return 1024;
            case KEY_STAR:
                return 2048;
            case KEY_NUM0:
                return 1;
            case KEY_NUM1:
                return 2;
            case KEY_NUM2:
                return 4;
            case KEY_NUM3:
                return 8;
            case KEY_NUM4:
                return 16;
            case KEY_NUM5:
                return 32;
            case KEY_NUM6:
                return 64;
            case KEY_NUM7:
                return 128;
            case KEY_NUM8:
                return 256;
            case KEY_NUM9:
                return 512;
            default:
                return 0;
        }
    }

    /**
     * One key counts at a time: a new key first sends a release for the one still down, and a
     * change of key clears the held sets.
     */
    protected final void keyPressed(int keyCode) {
        if (lastKeyCode != keyCode && lastKeyCode != -9999) {
            keyReleased(lastKeyCode);
        }
        lastKeyCode = keyCode;
        if (prevKeyCode != keyCode) {
            if (keysHeld != 0) {
                keysHeld = 0;
            }
            if (keysDown != 0) {
                keysDown = 0;
            }
        }
        prevKeyCode = keyCode;
        // The bit joins the held sets at once, and keysNew for the end-of-frame rollover.
        keysNew |= keyMask(keyCode);
        keysDown |= keysNew;
        keysHeld |= keysNew;
    }

    /**
     * Release bits last until paint clears them at frame end; held bits drop at once.
     */
    protected final void keyReleased(int keyCode) {
        if (keyCode == lastKeyCode) {
            lastKeyCode = -9999;
        }
        keysReleased |= keyMask(keyCode);
        keysHeld &= ~keysReleased;
    }

    /**
     * Reads the held set as copied at the last frame end.
     */
    public static boolean isHeld(int mask) {
        if ((keysDown & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * True only on the frame after the press arrived.
     */
    public static boolean isKeyPressed(int mask) {
        if ((keysPressed & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * The game objects' key test: true on the frame a key arrives and for as long as it stays
     * down, so a held key keeps walking.
     */
    public static boolean isPressedThisFrame(int mask) {
        return ((keysPressed | keysHeld) & mask) != 0;
    }

    /**
     * True once the same key set has stayed down for 4 frames or more.
     */
    public static boolean isHeldLong(int mask) {
        return (keysDown & mask) != 0 && changeCounter >= 4;
    }

    /**
     * A release counts until the end of the frame it arrived in.
     */
    public static boolean isReleased(int mask) {
        return (keysReleased & mask) != 0;
    }

    /**
     * Reads the keys held right now, without the one-frame lag of isHeld.
     */
    public static boolean isComboPressed(int mask) {
        return (keysHeld & mask) != 0;
    }

    public static boolean isReleaseClear(int bit) {
        return (hintFlags & bit) == 0;
    }

    public static void setReleaseFlag(int bit) {
        hintFlags |= bit;
    }

    public static boolean hasFlag(int bit) {
        return (hintFlags & bit) != 0;
    }

    public static void clearFlag(int bit) {
        hintFlags &= ~bit;
    }

    /**
     * Drops all key state, so a key still down must be pressed again to count.
     */
    public static void clearKeys() {
        keysHeld = 0;
        keysDown = 0;
        keysPressed = 0;
        keysNew = 0;
        keysReleased = 0;
    }

    /**
     * Puts the cursor of a pending confirm on its default row, once until showNotify resets the
     * counter: row 0 in state 12, row 1 elsewhere.
     */
    public static void resetConfirmCursor() {
        if (state != 12) {
            if (confirming && notifyCounter == 0) {
                menuIndex = 1;
                notifyCounter++;
            }
        }
        else if (notifyCounter == 0) {
            menuIndex = 0;
            notifyCounter++;
        }
    }
}

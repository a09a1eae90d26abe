/*
 * Holds the game's shared state as static fields of one Canvas subclass and gives them starting
 * values once, when the class is first initialized. Most fields are counters, flags and lookup
 * tables. Fields with initializers on their declarations get those values first, because Java runs
 * static initializers in textual order; the static block then sets defaults, -1 markers and
 * fixed-size tables, several of which are parallel arrays of equal length. Screen changes go
 * through requestScreen, which only records the target and raises screenChangePending, leaving the
 * switch to whatever code reads that flag. Apart from lastFrameTime, all state is static and so is
 * shared by every GameCanvas object, including the one held in instance.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Extending the MIDP Canvas lets the platform deliver paint and key events to this class, and
 * implementing Runnable lets an instance serve as the body of a thread.
 */
public final class GameCanvas extends Canvas implements Display2, Renderable, Updatable, Input, Runnable, KeyMap {
    public static int currentState;
    public static int screen;
    /**
     * nextScreen and screenChangePending together form one request. requestScreen writes both, and
     * nothing shown here clears the flag.
     */
    private static int nextScreen;
    public static boolean screenChangePending;
    private static boolean firstFrame;
    private static int screenTime;
    private static int screenFrames;
    private static int lastTick;
    private static int frameCount;
    private static int savedMenuY;
    private static int savedMenuX;
    private static boolean dirty;
    private static boolean dataLoaded;
    private static int[] positions;
    private static int[] menuItemsA;
    private static int[] menuItemsB;
    private static int[] levelOrder;
    private static int[] levelsEasy;
    private static int[] dataBuffer;
    private static String[] labels;
    /**
     * difficultyTable, defaultDelays, trackTime, magicLimit and the turn constants are blank
     * finals. The static block must assign each exactly once, and an array reference among them
     * can never be replaced, although its elements can still be changed.
     */
    final static int[] difficultyTable;
    private static byte[] tempBytes;
    private static byte[] commonStoreBuffer;
    private static int[] stateFlags;
    private static int lastSoundIndex;
    private static int pageIndex;
    private static int scrollOffset;
    private static int pageCount;
    private static boolean inputLocked;
    private static boolean dialogOpen;
    private static boolean stepRepeats;
    private static int subTicks;
    private static int pendingRequestCount;
    private static int scrollPos;
    private static boolean requestsDone;
    private static int textScrollY;
    private static int lastIndex;
    static int cursorX;
    static int cursorY;
    private static byte[] cellFlags;
    private static short[] shortTable;
    private static int[] widgetRowMarks;
    private static byte[] partFlags;
    private static int[] menuCursors;
    private static int[] menuSelections;
    private static int[] menuLayout;
    private static int[] menuColors;
    private static int[] introLayout;
    private static int[] levelsBase;
    private static int[] listEntries;
    private static int[] levelsAlt;
    private static int[] savedSelections;
    private static int[] currentList;
    public static int[] hudValues;
    public static int selectedIndex;
    public static int listWindowStart;
    private static int columns;
    private static int listWindowSize;
    private static int nextMode;
    private static int pendingSubAction;
    private static int keyRepeat;
    public static boolean musicOn;
    private static boolean needsRedraw;
    private static int stage;
    private static int lastSceneState;
    private static String lastPath;
    public static int frameCounter;
    private static boolean titleFlag;
    private static int titleWidth;
    public static String[] strings;
    private static String[] altTexts;
    private static int clipY;
    private static int clipX;
    private static int clipHeight;
    private static int clipWidth;
    public static byte[] saveBuffer;
    private static int bufferPos;
    private static byte[] stringTable;
    private static int recordCount;
    public static int[] colorTable;
    private static int difficulty2;
    public static int difficulty;
    public static boolean hasGameData;
    private static byte[] musicData;
    public static int cursorRow;
    public static int cursorColumn;
    public static int lastLevel;
    public static boolean isNewGame;
    public static boolean debugMode;
    static short[][][] sceneMaps;
    private static short[][][] mapTiles;
    static Sprite[] spriteSet;
    private static Sprite currentSprite;
    private static Sprite bufferSprite;
    private static Actor2 cursorMenuA;
    private static Actor2 cursorMenuB;
    private static Actor2 cursorMenuC;
    private static short[][] collisionMap;
    static int[][] hitBoxes;
    private static short[][] foregroundTiles;
    private static Actor2[] sprites;
    private static int phase;
    private static int phaseTimer;
    private static int sceneFlags;
    private static int focusSlot;
    private static int currentLayer;
    private static int currentRow;
    private static int rowStart;
    private static int colStart;
    private static int frameCountB;
    private static boolean compactMode;
    private static int animState;
    private static boolean inMenu;
    private static boolean hasPendingLoad;
    private static boolean actionTriggered;
    private static boolean dismissing;
    public static int chapter;
    private static boolean[] buttonStates;
    private static int[] soundPriorities;
    private static String[] soundFileNames;
    private static boolean flagH;
    private static boolean bonusCollected;
    private static boolean flagJ;
    private static boolean flagK;
    private static boolean loadPending;
    private static int pendingKey;
    private static int messageIndex;
    private static int messageOffset;
    private static int pendingSubmode;
    private static byte[] soundUnloaded;
    private static byte[][] stageSoundKeep;
    private static int[] alwaysLoadedSounds;
    public static int listStart;
    public static boolean fastMode;
    public static boolean debugMode2;
    public static int forcedType;
    private static int[] defaultTypes;
    private static int[] bonusCode;
    private static int[] cheatCode;
    private static boolean cheatActive;
    private static int cheatIndex;
    private static int bonusIndex;
    public static boolean showPlayerPosition;
    public static boolean invertX;
    public static boolean fullscreen;
    private static int[] itemIndices;
    private static int panelY;
    private static int panelHeight;
    private static int panelTarget;
    private static int panelPhase;
    private static int[] cursorRect;
    private static int subState;
    public static boolean gameOver;
    private static boolean inMenu2;
    public static int gameMode;
    private static int savedState;
    private static int tickCounter;
    private static String[] dialogLines;
    private static int[] dialogSpeakers;
    private static int[] dialogFlags;
    private static int[] dialogPositions;
    private static int[] dialogOffsets;
    private static int dialogIndex;
    private static int dialogEnd;
    private static final int[] defaultDelays;
    public static String currentText;
    private static int menuIndex;
    private static int[] menuKeys;
    private static int musicMode;
    public static int mapPixelWidth;
    public static int colOffset;
    public static int tileSize;
    public static int frameSkip;
    public static int scrollTargetY;
    public static int dragOffset;
    public static int screenY;
    public static int tapCount;
    public static int mapBorderX;
    public static int mapBorderY;
    private static int scratchX;
    private static int scratchY;
    private static byte[] data;
    private static int[] slotTimes;
    private static int visitedCount;
    private static byte[] tileIndices;
    private static byte[] scriptBytes;
    private static byte[][][] sceneScripts;
    private static short[] sceneIds;
    public static short[] sceneStates;
    private static int[][] scriptPositions;
    private static boolean hasPendingJump;
    public static boolean isCutscene;
    private static int pendingLevel;
    public static int currentItem;
    public static boolean autoFire;
    public static int comboCount;
    private static int transitionOffset;
    static boolean hasSaveLoaded;
    private static boolean keepState;
    private static int[][] actionTable;
    private static int activeEffectIndex;
    private static int cacheSize;
    private static int maxActors;
    private static int cacheHead;
    private static int[] actorIds;
    public static Actor[][] actorsByScene;
    private static int[][] colorMaps;
    private static int[] actorCounts;
    private static short[] activeSlots;
    private static short[] pendingSlots;
    private static byte[][] extraKeyRows;
    private static byte[][] keyTable;
    private static int exitCode;
    private static boolean showingOverlay;
    private static Image[] images;
    public static Sprite[] layerSprites;
    private static String versionText;
    private static int menuCursorX;
    private static int menuCursorY;
    private static short[] titleLayout;
    private static boolean redrawNeeded;
    private static boolean iconDrawn;
    private static boolean endingSeen;
    private static boolean blinkB;
    private static int frameTicks;
    private static int fpsValue;
    private static long fpsStart;
    public static int panSpeedY;
    private static InputHandler menuRenderer;
    public static boolean inputReady;
    public static int pendingX;
    public static int pendingY;
    public static int pendingFlag;
    private static int pendingLevel2;
    private static char[][] labelChars;
    private static int labelCount;
    private static Actor cameraTarget;
    private static Actor2 soundManager;
    private static boolean stepping;
    public static int messageTimer;
    public static String messageText;
    public static boolean messageShown;
    public static String textToDraw;
    public static int bannerTimer;
    public static int bannerY;
    /**
     * All three Graphics references start null, so each needs an assignment before anything draws
     * through it. A Graphics that MIDP passes to paint is valid only for the length of that call.
     */
    public static Graphics canvasGraphics = null;
    private static Graphics activeGraphics = null;
    private static Graphics paintGraphics = null;
    static boolean suspended;
    static int threadState;
    private static long now;
    private static long lastPaintTime;
    private static boolean needsPaint;
    /**
     * The default size is 400 by 240 pixels. Because these fields are not final, the values can be
     * replaced at run time.
     */
    static int screenWidth = 400;
    static int screenHeight = 240;
    private static Display display;
    private static boolean paintLocked;
    private static MIDlet midlet;
    private static int frameDelay = 100;
    /**
     * lastFrameTime is the only instance field. Every other field is static, so two GameCanvas
     * objects would share all state except this one timestamp.
     */
    private long lastFrameTime;
    private static int lastKeyCode = -1;
    private static Image cachedImage = null;
    /**
     * cachedImage and offscreenGraphics start null. renderEnabled starts true, so rendering stays
     * on until some code turns it off.
     */
    private static Graphics offscreenGraphics = null;
    private static boolean renderEnabled = true;
    static int deltaTime;
    private static long lastTick2;
    private static int totalTime;
    private static int frameNumber;
    /**
     * As a static field, instance is null until code assigns a GameCanvas to it, and there is only
     * one slot for all canvases.
     */
    static GameCanvas instance;
    private static byte[] keyPrevState;
    private static byte[] keyState;
    private static int clearTime = -9999;
    private static int shakeTime;
    private static Hashtable keyMapDown;
    private static Hashtable softKeyMap;
    private static int keyCount = 25;
    private static int keyTableSize = 256;
    private static Random random;
    static int intersectX;
    static int intersectY;
    private static int[] sineTable;
    private static int[] cosTable;
    static final int turnScale;
    static final int quarterTurn;
    static final int halfTurn;
    static final int threeQuarterTurn;
    static final int fullTurn;
    private static int magicCount;
    private static final int magicLimit;
    private static InputStream currentStream;
    private static boolean bufferReady;
    private static String currentName;
    private static int chunkIndex;
    private static int chunkSize;
    private static int[] chunkOffsets;
    private static String lastName;
    private static InputStream dataStream;
    private static int sourceType;
    private static byte[] sourceBytes;
    private static int sourceOffset;
    private static int readPosition;
    private static short recordCount2;
    static int deltaX;
    private static boolean isCompressed;
    private static byte[][] savedData;
    private static long frameStartTime;
    private static int bytesRead;
    private static RecordStore recordStore;
    private static int keySeed;
    private static int[] slotStates;
    private static boolean skipFrame;
    final static boolean trackTime;
    private static boolean muted;
    static int stateCounter;
    static int[][] settings;
    static boolean blend;
    static int targetWidth;
    static int targetHeight;
    private static Image backBufferImage;
    private static Graphics backBufferGraphics;
    static Image screenImage;
    private static int bufferOriginX;
    private static int bufferOriginY;
    private static int bufferClipX;
    private static int bufferClipY;
    private static int bufferClipWidth;
    private static int bufferClipHeight;
    private static int bufferMode;

    static {
        // Angles use 256 units per full turn.
        turnScale = 256;
        // With turnScale 256 the derived values are 90*256/360 = 64, 180*256/360 = 128,
        // 270*256/360 = 192 and 360*256/360 = 256. Each product is formed before the division, so
        // integer division loses nothing; written as 90/360*turnScale, the result would be 0.
        quarterTurn = 90 * turnScale / 360;
        halfTurn = 180 * turnScale / 360;
        threeQuarterTurn = 270 * turnScale / 360;
        fullTurn = 360 * turnScale / 360;
        magicCount = 804;
        magicLimit = 182;
        // sqrt's table: entry i is the square root of i with four fractional bits, 16 * sqrt(i).
        sqrtTable = new int[256];
        for (int i = 0; i < 256; i++) {
            sqrtTable[i] = (int) (16 * Math.sqrt(i));
        }
        bytesRead = 0;
        skipFrame = false;
        trackTime = true;
        muted = false;
        stateCounter = 0;
        settings = null;
        backBufferImage = null;
        backBufferGraphics = null;
        screenImage = null;
        bufferOriginX = 0;
        bufferOriginY = 0;
        // Here and in the later -1 assignments (cursorX, focusSlot, chapter, pendingKey, listStart
        // and others), -1 sits below the 0-and-up range of array indices, so a field still at -1
        // can't be confused with a real index.
        savedMenuY = -1;
        savedMenuX = -1;
        dirty = false;
        dataLoaded = false;
        positions = null;
        menuItemsA = new int[]{30, 1, 31, 32, 0};
        menuItemsB = new int[]{35, 38, 37, 33, 36, 52, 40, 7, 41, 0, 39, 141, 34, 0};
        levelOrder = new int[]{91, 90, 55, 52, 49, 50, 0, 2, 46, 42, 0, 45, 57, 6, 53, 140, 0, 51, 47, 48, 0};
        levelsEasy = new int[]{20, 22, 24, 21, 58, 56, 57, 49, 50, 0, 2, 46, 42, 0, 45, 6, 53, 140, 0, 51, 47, 48, 0};
        dataBuffer = new int[]{20, 58, 40, 7, 41, 0, 91, 23, 22, 21};
        labels = new String[]{"/11", "/12", "/13", "/14", "/15", "/16", "/17", "/18", "/19"};
        difficultyTable = new int[]{0, 0, 1, 5, 3, 3, 0, 2, 1, 3};
        // This literal is fifty zero bytes, the same contents as new byte[50].
        tempBytes = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        commonStoreBuffer = new byte[]{25, 0, 1, 2, -1, 25, 0, 1, 2, -1, 53, 3, 4, -1, -1, 58, 10, -1, -1, -1, 53, 5, 6, -1, -1, 53,
                5, 6, -1, -1, 69, 7, 8, -1, -1, 69, 7, 8, -1, -1, 53, 3, 4, -1, -1};
        lastIndex = -1;
        cursorX = -1;
        cursorY = -1;
        // widgetRowMarks (74), musicData (54) and colorTable (3) are created zero-filled at fixed
        // sizes. Any index outside those lengths throws ArrayIndexOutOfBoundsException.
        widgetRowMarks = new int[74];
        menuCursors = new int[]{233, 76, 63, 77, 80};
        menuSelections = new int[]{64, 65, 66, 67, 68, 69, 70, 71, 72};
        menuLayout = new int[]{112, 31, 84, 113, 62, 88};
        menuColors = new int[]{6, 7};
        introLayout = new int[]{49, 50, 51};
        levelsBase = new int[]{36, 37};
        int[] spareMenuColors = {6, 7};
        listEntries = new int[]{31, 102};
        levelsAlt = new int[]{325, 326, 327};
        // savedSelections gets 14 int slots and hudValues gets 20, all starting at 0.
        savedSelections = new int[14];
        hudValues = new int[20];
        keyRepeat = 0;
        strings = null;
        altTexts = null;
        clipY = 0;
        clipX = 0;
        clipHeight = 0;
        clipWidth = 0;
        bufferPos = 92;
        stringTable = null;
        colorTable = new int[3];
        difficulty2 = 1;
        difficulty = 0;
        hasGameData = false;
        musicData = new byte[54];
        cursorRow = 0;
        cursorColumn = 0;
        lastLevel = 0;
        isNewGame = false;
        debugMode = false;
        sceneMaps = null;
        mapTiles = null;
        spriteSet = null;
        currentSprite = null;
        bufferSprite = null;
        cursorMenuA = null;
        cursorMenuB = null;
        cursorMenuC = null;
        collisionMap = null;
        hitBoxes = null;
        foregroundTiles = null;
        sprites = null;
        focusSlot = -1;
        currentLayer = -1;
        currentRow = -1;
        rowStart = -1;
        colStart = -1;
        frameCountB = -1;
        compactMode = false;
        animState = 0;
        inMenu = false;
        hasPendingLoad = false;
        actionTriggered = false;
        dismissing = false;
        chapter = -1;
        // buttonStates has 44 entries, the same count as soundPriorities and soundFileNames, so
        // one index in the range 0 to 43 is valid for all three.
        buttonStates = new boolean[]{false, false, false, false, false, false, false, false, false, false, false, true, true,
                true, true, true, true, false, false, false, false, false, true, true, false, true, true, false, false,
                false, false, false, true, true, false, true, false, false, false, false, false, false, false, false};
        // The 44 priorities run parallel to soundFileNames by index. The seven SOUND_M_ names at 0
        // to 6 and the five SOUND_M_INTRO names at 36 to 40 get 1, and every SOUND_SFX name gets
        // 2. Changing the sound list therefore means changing these arrays together so their
        // positions stay aligned.
        soundPriorities = new int[]{1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2,
                2, 2, 2, 2, 1, 1, 1, 1, 1, 2, 2, 2};
        // Each name is padded with trailing whitespace. The COIN and SWORD_HIT entries have tab
        // characters inside that padding, so their raw lengths differ from the rest, and no entry
        // equals its bare name without trimming.
        soundFileNames = new String[]{"SOUND_M_TITLE                             ", "SOUND_M_WIN                               ",
                "SOUND_M_LEVEL_NIGHT                       ", "SOUND_M_LEVEL_DAY                         ",
                "SOUND_M_LEVEL_SPEED                       ", "SOUND_M_RUN                               ",
                "SOUND_M_BOSS                              ", "SOUND_SFX_MENU_BROWSE                     ",
                "SOUND_SFX_MENU_CONFIRM                    ", "SOUND_SFX_MENU_BACK                       ",
                "SOUND_SFX_JUMP                            ", "SOUND_SFX_LAND                            ",
                "SOUND_SFX_HURT                            ", "SOUND_SFX_PUNCH_SMALL                     ",
                "SOUND_SFX_PUNCH_STUN                      ", "SOUND_SFX_PUNCH_MISS                      ",
                "SOUND_SFX_PUNCH_CLOSE_WINDOW              ", "SOUND_SFX_BEHIND_HIT                      ",
                "SOUND_SFX_PLATE_DOOR_OPEN                 ", "SOUND_SFX_CRUSH_GROUND                    ",
                "SOUND_SFX_FALL_IN_STRAW                   ", "SOUND_SFX_SLIDE_ROPE                      ",
                "SOUND_SFX_SNOWY_BARK                      ", "SOUND_SFX_SNOWY_HURT                      ",
                "SOUND_SFX_PUSH_BOX                        ", "SOUND_SFX_SINGLE_GUN_SHOT                 ",
                "SOUND_SFX_MULTIPLE_GUN_SHOTS              ", "SOUND_SFX_BARREL_HIT                      ",
                "SOUND_SFX_BREAK_POT                       ", "SOUND_SFX_CANNON_SHOT                     ",
                "SOUND_SFX_EXPLOSION                       ", "SOUND_SFX_SEAPLANE_HURT                   ",
                "SOUND_SFX_COIN                \t\t\t   ", "SOUND_SFX_MOTORCYCLE_CRASH                ",
                "SOUND_SFX_MOTORCYCLE_SPEEDUP              ", "SOUND_SFX_HEART                           ",
                "SOUND_M_INTRO_LEVEL_DAY                   ", "SOUND_M_INTRO_LEVEL_NIGHT                 ",
                "SOUND_M_INTRO_LEVEL_SPEED                 ", "SOUND_M_INTRO_RUN                         ",
                "SOUND_M_INTRO_BOSS                        ", "SOUND_SFX_SWORD_HIT \t\t\t\t\t   ",
                "SOUND_SFX_SWORD_STUN                      ", "SOUND_SFX_SLIDE_DOWN                      "};
        loadPending = false;
        pendingKey = -1;
        messageIndex = -1;
        pendingSubmode = -1;
        // stageSoundKeep is nine rows of 44 zero bytes, and 44 equals the number of sound entries
        // above.
        stageSoundKeep = new byte[9][44];
        // Every value here lies within 0 to 43, the index range of soundFileNames.
        alwaysLoadedSounds = new int[]{0, 1, 9, 7, 8};
        listStart = -1;
        fastMode = false;
        debugMode2 = false;
        forcedType = -1;
        defaultTypes = new int[]{0, 0, 4, 14, 12, 12, 0, 6, 0};
        // bonusCode holds twelve values and cheatCode holds one. cheatActive starts false, and
        // cheatIndex and bonusIndex keep the default value of 0.
        bonusCode = new int[]{8, 14, 13, 14, 9, 9, 8, 10, 12, 7, 7, 9};
        cheatCode = new int[]{16};
        cheatActive = false;
        itemIndices = new int[]{277, 299, 300, 302, 305, 307, 310, 312, 314};
        panelY = 0;
        panelHeight = 80;
        panelTarget = 40;
        panelPhase = 0;
        cursorRect = new int[4];
        subState = 0;
        gameOver = false;
        inMenu2 = false;
        gameMode = 0;
        savedState = -1;
        tickCounter = 0;
        // dialogLines, dialogSpeakers, dialogFlags and defaultDelays all have 15 slots, so one
        // index can address all four. Every delay starts at 1000, and every line starts null until
        // it is filled.
        dialogLines = new String[15];
        dialogSpeakers = new int[15];
        dialogFlags = new int[15];
        dialogPositions = new int[2];
        dialogOffsets = new int[2];
        int[] spareItemIndices = {292, 295, 296};
        defaultDelays = new int[]{1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000};
        currentText = "";
        // menuKeys holds thirteen consecutive values, 328 through 340.
        menuKeys = new int[]{328, 329, 330, 331, 332, 333, 334, 335, 336, 337, 338, 339, 340};
        musicMode = 0;
        visitedCount = 0;
        hasSaveLoaded = true;
        keepState = true;
        // actionTable is created as 20 rows of 9 ints, all zero.
        actionTable = new int[20][9];
        activeEffectIndex = -1;
        // cacheSize (16) and maxActors (32) must be set before the arrays below because those
        // arrays are sized from them. actorIds and actorCounts get 16 slots, while actorsByScene
        // and colorMaps get 16 by 32. If these statements were reordered, the arrays would be
        // sized from fields still at 0 and would come out empty.
        cacheSize = 16;
        maxActors = 32;
        cacheHead = 0;
        actorIds = new int[cacheSize];
        // Only the outer array of 16 and the inner arrays of 32 are created, so all 512 Actor
        // references start null.
        actorsByScene = new Actor[cacheSize][maxActors];
        colorMaps = new int[cacheSize][maxActors];
        actorCounts = new int[cacheSize];
        // activeSlots, pendingSlots and extraKeyRows start as zero-length arrays rather than null.
        // A loop over them runs no times, and reading length gives 0 without a null check.
        activeSlots = new short[0];
        pendingSlots = new short[0];
        extraKeyRows = new byte[0][];
        keyTable = new byte[][]{{8, 125}, {75, 40}, {76, 30}, {77, 20}, {55, 70}};
        inputReady = false;
        pendingX = -1;
        pendingY = -1;
        pendingFlag = 0;
        pendingLevel2 = -1;
        // This line assigns labelChars and takes its length in one expression, so labelCount is
        // 13, and adding or removing a label keeps the count in step.
        labelCount = (labelChars = new char[][]{"total".toCharArray(), "updt".toCharArray(), "pnt".toCharArray(),
                "prept".toCharArray(), "aiUpd".toCharArray(), "HeroUpd".toCharArray(), "HeroPnt".toCharArray(),
                "aerPnt".toCharArray(), "lockUpd".toCharArray(), "tilePnt".toCharArray(), "preUpd".toCharArray(),
                "tmp".toCharArray(), "tmp2".toCharArray()}).length;
        char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        cameraTarget = null;
        stepping = false;
        messageTimer = 0;
        messageText = null;
        messageShown = false;
        textToDraw = null;
        bannerTimer = 0;
        bannerY = -86065491;
    }

    /**
     * The method only records the request: nextScreen takes argNext and screenChangePending is
     * raised, but the screen itself does not change here. A second call made before the flag is
     * handled overwrites nextScreen, so the last request wins. No range check is applied to
     * argNext.
     */
    public static void requestScreen(int argNext) {
        nextScreen = argNext;
        screenChangePending = true;
    }

}

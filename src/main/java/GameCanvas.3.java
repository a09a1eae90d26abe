/*
 * Loads and releases game resources as a table-driven sequence of numbered steps, and also draws
 * the menu highlight elements. runStateStep reads the step id at activeOrder[pageIndex], runs that
 * step, then moves pageIndex forward unless the step keeps stepRepeats set because it has more
 * work. Once pageIndex reaches pageCount it sets dialogOpen, and resumePendingState then switches
 * state or waits for a key. Sprites are built through createWidget, which checks slot masks,
 * script indexes and per-stage cache tables. Per-sprite load and unload requests are queued in
 * cellFlags and shortTable by setSpriteState and carried out by processSprite, with all state held
 * in shared static fields.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Display2, Renderable, Updatable, Input, Runnable, KeyMap {
    public static int score;
    public static int currentState;
    public static boolean paused;
    /**
     * Written by saveMenuState and read by drawMenuHighlights: -1 skips the element, -2 only sets
     * a colour, and any other value draws or hides the HUD element.
     */
    private static int savedMenuY;
    private static int savedMenuX;
    private static boolean dirty;
    private static int[] soundStarts;
    private static int[] menuItemsA;
    private static int[] menuItemsB;
    private static int[] levelOrder;
    private static int[] levelsEasy;
    private static int[] dataBuffer;
    private static String[] labels;
    static final int[] difficultyTable;
    private static byte[] tempBytes;
    private static byte[] commonStoreBuffer;
    /**
     * The step list now running; other code compares it by identity with levelOrder, levelsEasy
     * and dataBuffer to pick behaviour.
     */
    private static int[] activeOrder;
    private static int lastSoundIndex;
    /**
     * Index of the current step in activeOrder; runStateStep advances it only when the step did
     * not leave stepRepeats set.
     */
    private static int pageIndex;
    private static int pageCount;
    private static boolean inputLocked;
    /**
     * Set once pageIndex passes pageCount, meaning every step of activeOrder has run.
     */
    private static boolean dialogOpen;
    /**
     * True while a multi-call step (140 or 141) still has requests left, so the same step runs
     * again on the next call instead of advancing.
     */
    private static boolean stepRepeats;
    private static int waitCount;
    /**
     * Number of pending requests counted when a multi-call step begins.
     */
    private static int pendingRequestCount;
    private static int scrollPos;
    private static boolean requestsDone;
    /**
     * Key of the cursor sprite loaded in step 53, built as sprite id plus palette shift times 256;
     * -1 means none is cached.
     */
    private static int loadedKey;
    static int cursorX;
    static int cursorY;
    /**
     * Per-sprite request bits: 1 asks for a load, 2 for an unload, 4 marks busy, and 0x08, 0x10
     * and 0x20 carry the createWidget options.
     */
    private static byte[] cellFlags;
    /**
     * Per-sprite palette mask that goes with the pending request in cellFlags; 0xFFFF on an unload
     * frees the whole sprite.
     */
    private static short[] shortTable;
    private static int[] widgetRowMarks;
    private static int[] menuCursors;
    private static int[] menuSelections;
    private static int[] menuLayout;
    private static int[] menuColors;
    public static int[] hudValues;
    public static boolean musicOn;
    public static String[] strings;
    private static String[] altTexts;
    public static byte[] saveBuffer;
    public static int[] colorTable;
    private static int difficulty2;
    public static boolean hasGameData;
    public static int lastLevel;
    public static boolean debugMode;
    static Sprite[] layerSprites;
    private static Sprite menuSprite;
    private static Sprite levelData2;
    private static Actor2 cursorMenuA;
    private static Actor2 cursorMenuB;
    private static Actor2 cursorMenuC;
    private static int phase;
    private static int phaseTimer;
    private static boolean[] buttonStates;
    private static boolean bonusCollected;
    private static boolean flagJ;
    private static boolean flagK;
    private static int pendingSubmode;
    private static byte[] soundUnloaded;
    private static byte[][] stageSoundKeep;
    public static int forcedType;
    private static int panelPhase;
    private static boolean inMenu2;
    public static int mapPixelWidth;
    public static int tileSize;
    public static int tileCount;
    public static int scrollTargetY;
    public static int screenY;
    public static int tapCount;
    private static byte[] data;
    private static byte[] scriptBytes;
    public static int cameraY;
    private static short[] slotMaskA;
    private static short[] slotMaskB;
    private static byte[][] scriptData;
    private static byte[][] scriptNames;
    private static int exitCode;
    private static Image[] images;
    /**
     * Sprite slots indexed by id; ids 0 to 73 are managed through the cellFlags request queue, and
     * higher ids are set directly by steps.
     */
    public static Sprite[] widgets;
    public static int currentStage;
    private static InputHandler hud;
    private static Actor2 soundManager;
    public static Graphics canvasGraphics = null;
    static int screenWidth = 400;
    static int screenHeight = 240;
    static GameCanvas instance;
    private static int[] sineTable;
    private static int[] scaleTable;
    /**
     * Guards step 52 so its one-time setup runs only once across sequences.
     */
    private static boolean setupDone;
    static int flags;
    static int[][] settings;
    private static int dirtyMask;
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;
    private static int elapsed;

    /**
     * Stores the two menu positions that drawMenuHighlights reads on its next call; the dirty flag
     * is stored unchanged.
     */
    private static void saveMenuState(int menuX, int menuY, boolean dirtyFlag) {
        savedMenuY = menuY;
        savedMenuX = menuX;
        dirty = dirtyFlag;
    }

    /**
     * Returns at once while widget 76 is not loaded, and resets its palette to 0 before the HUD
     * elements 12 and 13 are drawn or hidden from the stored positions.
     */
    private static void drawMenuHighlights() {
        if (widgets == null || widgets[76] == null) return;

        widgets[76].setPalette(0);

        if (savedMenuY != -1) {
            if (savedMenuY == -2) {
                canvasGraphics.setColor(16711937);
            } else {
                if (savedMenuY == 4) {
                    hud.setAnimation(12, 22);
                }

                // Element 12 is hidden only when all three hold: music is off, phaseTimer is not
                // 1000, and phase is 0 or 2; for example, with music off and phaseTimer at 1000 it
                // is still drawn.
                if (!musicOn && phaseTimer != 100 * 10 && (phase == 0 || phase == 2)) {
                    hud.hide(12);
                } else {
                    hud.update(12);
                    hud.paint(canvasGraphics, 12);
                }
            }
        }

        if (savedMenuX != -1) {
            if (savedMenuX == -2) {
                canvasGraphics.setColor(16711937);
            } else {
                // Positions 2 and 5 pick different animations for element 13; other positions keep
                // whatever animation was set before.
                if (savedMenuX == 2) {
                    hud.setAnimation(13, 20);
                } else if (savedMenuX == 5) {
                    hud.setAnimation(13, 18);
                }

                // The same visibility rule as for element 12, written as its negation, so both
                // elements show and hide together.
                if (musicOn || phaseTimer == 100 * 10 || phase != 0 && phase != 2) {
                    hud.update(13);
                    hud.paint(canvasGraphics, 13);
                } else {
                    hud.hide(13);
                }
            }
        }
    }

    /**
     * The HUD and command set 9 are drawn first so the full-screen fill from Entity.fillAlphaRect
     * lies over them.
     */
    private void drawFadeOverlay() {
        drawHud();
        executeCommands(9);
        canvasGraphics.setColor(-1);
        Entity.fillAlphaRect(canvasGraphics, 0, 0, Display2.SCREEN_WIDTH, Display2.SCREEN_HEIGHT, -1895825408);
    }

    /**
     * Acts only after a sequence has finished with input locked; returns false otherwise. It
     * returns true even while it is still waiting for a key.
     */
    private static boolean resumePendingState() {
        if (inputLocked && dialogOpen) {
            // Sequences other than levelOrder and levelsEasy switch at once to the state stored in
            // lastSoundIndex, which is then cleared to -1.
            if (activeOrder != levelOrder && activeOrder != levelsEasy) {
                setState(lastSoundIndex);
                inputLocked = false;
                lastSoundIndex = -1;
                return true;
            } else {
                int key;
                // For level sequences the switch to state 16 waits until key 5 or 11 is pressed;
                // until then nothing is reset.
                if ((key = getPressedKey()) == 5 || key == 11) {
                    setState(16);
                    resetInput();
                    inputLocked = false;
                    lastSoundIndex = -1;
                    scrollPos = 0;
                    panelPhase = 0;
                }

                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Runs exactly one step per call. Any exception from a step is printed and swallowed, so the
     * sequence still advances past a failing step.
     */
    private static void runStateStep() {
        try {
            int stateId = activeOrder[pageIndex];
            // Cleared on every step so that no earlier submode carries into this one.
            pendingSubmode = -1;
            switch (stateId) {
                case 0:
                    releaseResources();
                    break;
                case 1:
                    openResource("/21");
                    break;
                case 2:
                    openResource(labels[currentStage]);
                    break;
                case 6:
                    openResource("/6");
                    break;
                case 7:
                    openResource("/7");
                    break;
                case 8:
                    openResource("/20");
                    break;
                case 20:
                    resetSpriteFlags();
                    processAllSprites();
                    soundManager = null;
                    break;
                case 21:
                    Actor2.stopSound(0);
                    Actor2.stopSound(4);
                    releaseWidgets();
                    data = null;
                    break;
                case 22:
                    Entity.freeResources();
                    break;
                case 23:
                    // Drops the cursor sprites built by step 53 and resets loadedKey, so the next
                    // step 53 always creates them again.
                    widgets[cursorX] = null;
                    widgets[65] = null;
                    widgets[53] = null;
                    widgets[71] = null;
                    widgets[72] = null;
                    widgets[73] = null;
                    loadedKey = -1;
                    System.gc();
                    break;
                case 24:
                    releaseLevelData();
                    break;
                case 30:
                    strings = readStringTable("/" + getLanguageCode(exitCode), 1);
                    break;
                case 31:
                    // The three slot sprites are created here, and step 32 applies a colour table
                    // to them, so 31 must come before 32 in the order.
                    widgets[75] = createSlotSprite(3, 75, 7, false, false);
                    widgets[76] = createSlotSprite(0, 76, 7, false, false);
                    widgets[77] = createSlotSprite(1, 77, 7, false, false);
                    break;
                case 32:
                    short[] shorts = (short[]) readObject(2);
                    widgets[75].applyColorTable(shorts);
                    widgets[76].applyColorTable(shorts);
                    widgets[77].applyColorTable(shorts);
                    break;
                case 33:
                    releaseResources();
                    if (widgets[80] != null) {
                        widgets[80].releaseData(true);
                        widgets[80] = null;
                    }
                    break;
                case 34:
                    openResource("/4");
                    // Block 0 is read while resource /4 is open, and the screen setup runs only
                    // after the image exists and the resource is released.
                    byte[] imageBytes = readBlock(0);
                    images[1] = Image.createImage(imageBytes, 0, imageBytes.length);
                    releaseResources();
                    ScreenSetup.init(GloftTINT.instance, instance, screenWidth, screenHeight);
                    break;
                case 36:
                    lastSoundIndex = 5;
                    lastSoundIndex = 3;
                    break;
                case 37:
                    openResource("/1");
                    // Both tables are read before the resource is released, and
                    // Entity.initLookupTables comes after them.
                    sineTable = (int[]) readObject(1);
                    scaleTable = (int[]) readObject(0);
                    releaseResources();
                    Entity.initLookupTables();
                    Entity.resetPool();
                    break;
                case 38:
                    byte[] bytes;
                    // The saved record is used only when it exists, is at least 15 bytes long and
                    // starts with 1; otherwise defaults are set up.
                    if ((bytes = readRecordData("TT_COMMON")) != null && bytes.length >= 15 && bytes[0] == 1) {
                        exitCode = bytes[1];
                        flagK = bytes[4] == 1;
                        hasGameData = bytes[11] > 0;
                        colorTable[0] = bytes[7];
                        colorTable[1] = bytes[8];
                        colorTable[2] = bytes[9];
                        difficulty2 = bytes[10];
                        debugMode = bytes[14] > 0;
                        try {

                            // A failure while setting the saved volume is ignored, so the settings
                            // already read stay in place.
                            Actor2.setVolume(bytes[3]);

                        } catch (Exception ignored) {
                        }
                    } else {
                        initDefaultSettings();
                    }
                    break;
                case 39:
                    loadStringTable("/0");
                    Actor2.initSounds(45);
                    Actor2.setVolume(100);
                    createScene();
                    initTitleRun();
                    loadCursorData();
                    break;
                case 40:
                    openResource("/6");
                    menuSprite = createSprite(0, 1, true, true);
                    widgets[28] = createSprite(28, 1, true, true);
                    levelData2 = createSprite(32, 1, true, true);
                    releaseResources();
                    // The actors are built only after their sprites exist, and the resource is
                    // released in between.
                    cursorMenuC = new Actor2(levelData2, 0, 180);
                    cursorMenuA = new Actor2(menuSprite, 0, 210);
                    cursorMenuB = new Actor2(widgets[28], 30, 210);
                    // After the menu items are set up, all twelve items 0 to 11 are enabled.
                    initMenuItems();
                    setMenuItemEnabled(0, true);
                    setMenuItemEnabled(1, true);
                    setMenuItemEnabled(2, true);
                    setMenuItemEnabled(4, true);
                    setMenuItemEnabled(3, true);
                    setMenuItemEnabled(5, true);
                    setMenuItemEnabled(6, true);
                    setMenuItemEnabled(7, true);
                    setMenuItemEnabled(8, true);

                    setMenuItemEnabled(9, true);
                    setMenuItemEnabled(10, true);
                    setMenuItemEnabled(11, true);
                    break;
                case 41:
                    layerSprites[0] = createSprite(0, 1, true, true);
                    layerSprites[1] = createSprite(1, 1, true, false);
                    layerSprites[2] = createSprite(2, 1, true, true);
                    break;
                case 42:
                    int stageCopy = currentStage;
                    // No resource is opened here, so the blocks come from the one an earlier step
                    // left open. The script bytes are kept for loadTileTable in step 47.
                    byte[] scriptBlock = readBlock(1);
                    byte[] sequenceBlock = readBlock(0);
                    scriptBytes = scriptBlock;
                    resetLevelState();
                    parseSequenceData(sequenceBlock);
                    // Alternate texts use table stageCopy + 2 of the language file; for stage 0
                    // that is table 2.
                    altTexts = readStringTable("/" + getLanguageCode(exitCode), stageCopy + 2);
                    break;
                case 45:
                    initLevel();
                    break;
                case 46:
                    initLevelObjects();
                    break;
                case 47:
                    // One parameter array is shared by every spawn in this step.
                    int[] ints = new int[]{-10, 0, 0, 0xffffffff, 768, 0};
                    Entity.spawn(506, ints);
                    // A difficultyTable value of 5 spawns a fixed set; otherwise spawns follow the
                    // stage's five-entry row in commonStoreBuffer, where -1 means absent. For
                    // stage 2 that row is entries 10 to 14.
                    if (difficultyTable[currentStage] == 5) {
                        Entity.spawn(507, ints);
                        scrollTargetY = 0;
                        tapCount = 0x8F;
                        Entity.spawn(501, ints);
                    } else {
                        if (commonStoreBuffer[currentStage * 5] != -1) {
                            Entity.spawn(501, ints);
                        }
                        if (commonStoreBuffer[currentStage * 5 + 1] != -1) {
                            Entity.spawn(502, ints);
                        }

                        if (commonStoreBuffer[currentStage * 5 + 4] != -1) {
                            Entity.spawn(505, ints);
                        }

                        if (commonStoreBuffer[currentStage * 5 + 3] != -1) {
                            Entity.spawn(504, ints);
                        }
                    }
                    Entity.spawn(500, ints);
                    // Value 2 spawns the special entity in follow mode and value 5 in boss mode;
                    // any other value clears both modes.
                    if (difficultyTable[currentStage] == 2) {
                        Entity.special = Entity.spawn(520, ints);
                        Entity.followMode = true;
                        Entity.bossMode = false;
                    } else if (difficultyTable[currentStage] == 5) {
                        Entity.special = Entity.spawn(520, ints);
                        Entity.bossMode = true;
                        Entity.followMode = false;
                    } else {
                        Entity.followMode = false;
                        Entity.bossMode = false;
                    }
                    // Uses the script bytes from step 42, so step 42 must have run earlier in the
                    // sequence.
                    loadTileTable(scriptBytes);
                    break;
                case 48:
                    cursorMenuB.setSprite(widgets[28]);
                    break;
                case 49:
                    openResource("/9");
                    break;
                case 50:
                    if (difficultyTable[currentStage] == 5) {
                        widgets[81] = createSlotSprite(commonStoreBuffer[currentStage * 5 + 1], 81, 1, true, true);
                    } else {
                        if (commonStoreBuffer[currentStage * 5] != -1) {
                            // The palette mask is 1 shifted by the stage's tempBytes entry; for an
                            // entry of 2 the mask is 4, and palette 2 is then selected.
                            widgets[81] = createSlotSprite(commonStoreBuffer[currentStage * 5 + 1], 81,
                                                           1 << tempBytes[currentStage * 5 + 1], true, true);
                            widgets[81].setPalette(tempBytes[currentStage * 5 + 1]);
                        }
                        if (commonStoreBuffer[currentStage * 5 + 4] != -1) {
                            widgets[84] = createSlotSprite(commonStoreBuffer[currentStage * 5 + 4], 84, 1, true, true);
                        }
                    }
                    break;
                case 51:
                    soundManager = new Actor2(widgets[16], 0, 0);
                    widgets[16].getFrameRect(Entity.rectBuffer, 23, 0, 0, 0, 0);
                    // Index of the last frame of animation 12; for an animation with 5 frames this
                    // is 4.
                    int lastFrame = widgets[16].getAnimFrameCount(12) - 1;
                    widgets[16].getAnimFrameRect(Entity.rectBuffer, 12, lastFrame, 0, 0, 0);
                    break;
                case 52:
                    // The setupDone guard makes this block run once, even if step 52 appears in
                    // several sequences.
                    if (!setupDone) {
                        flags = 0;
                        elapsed = 0;
                        clipX = 0;
                        clipY = 0;
                        clipW = screenWidth;
                        clipH = screenHeight;
                        settings = new int[16][];

                        settings[13] = new int[5];
                        int slot = 13;
                        switch (slot) {
                            case 13:
                                settings[slot][1] = 100;
                                settings[slot][2] = 0xffffffff;
                                settings[slot][0] = 0xffffffff;
                                settings[slot][3] = 100;
                                settings[slot][4] = 100;
                                break;
                            default:
                                break;
                        }

                        dirtyMask = 0;
                        setupDone = true;
                        Sprite.setMode(Sprite.defaultMode);
                    }
                    break;
                case 53:
                    // Value 5 uses fixed sprite ids 58 and 65 plus 53 and 71 to 73; other stages
                    // take the id and palette shift from the first entry of their row.
                    if (difficultyTable[currentStage] == 5) {
                        cursorX = 58;
                        widgets[cursorX] = createSprite(cursorX, 1, true, true);
                        widgets[cursorX].setPalette(0);

                        cursorY = 65;
                        widgets[cursorY] = createSprite(cursorY, 1, true, true);
                        widgets[cursorY].setPalette(0);
                        widgets[53] = createSprite(53, 1, true, true);
                        widgets[71] = createSprite(71, 1, true, true);
                        widgets[72] = createSprite(72, 1, true, true);
                        widgets[73] = createSprite(73, 1, true, true);
                    } else {
                        byte shift = tempBytes[currentStage * 5];
                        cursorX = commonStoreBuffer[currentStage * 5];
                        // reuse the sprite when the same id and palette are already loaded
                        boolean same = loadedKey != -1 && widgets[cursorX] != null
                                && loadedKey == cursorX + (shift << 8);
                        if (!same) {
                            widgets[cursorX] = createSprite(cursorX, 1 << shift, true, true);
                            widgets[cursorX].setPalette(shift);
                            loadedKey = cursorX + (shift << 8);
                        }

                        int[] frameRect = new int[4];
                        widgets[cursorX].getFrameRect(frameRect, 0, 0, 0, 0, 0);
                        // tileSize takes the third value of frame 0's rectangle.
                        tileSize = frameRect[2];

                        // Stages with value 3 or 1 also need widget 17.
                        if (difficultyTable[currentStage] == 3 || difficultyTable[currentStage] == 1) {
                            widgets[17] = createSprite(17, 1, true, true);

                            widgets[17].setPalette(0);
                        }
                    }
                    break;
                case 54:
                    // The palette is loaded only when widget 8 already exists; otherwise this step
                    // does nothing.
                    if (widgets[8] != null) {
                        byte[] paletteBytes = readBlock(1);
                        widgets[8].loadPalette(0, paletteBytes);
                    }
                    break;
                case 56:
                    Entity.removeAll();
                    saveBuffer = null;
                    break;
                case 57:
                    stageCopy = currentStage;
                    try {
                        openResource("/2");
                        // soundUnloaded holds 1 for a sound that is not loaded and 0 once it is
                        // loaded; step 58 sets it back to 1 on unload.
                        for (int soundId = 0; soundId < 44; ++soundId) {
                            if (isSoundAllowed(stageCopy, soundId) && soundUnloaded[soundId] == 1) {
                                // With flagJ set and no bonus, only ids 3 and 4 are loaded.
                                if (flagJ && !bonusCollected && !isAlwaysLoaded(soundId) &&
                                    (soundId == 3 || soundId == 4)) {
                                    loadSounds(soundId);
                                    soundUnloaded[soundId] = 0;
                                }

                                // The first condition reduces to flagJ being false. In that case
                                // ids in the sound range or from 36 to 40 are loaded, unless they
                                // are always loaded anyway.
                                if ((bonusCollected && !flagJ || !flagJ && !bonusCollected) &&
                                    !isAlwaysLoaded(soundId) &&
                                    (isSoundInRange(soundId) || soundId >= 36 && soundId <= 40)) {
                                    loadSounds(soundId);
                                    soundUnloaded[soundId] = 0;
                                }
                            }
                        }
                        releaseResources();
                    } catch (Exception ignored) {
                    }
                    break;
                case 58: //unload common sounds
                    // Common sounds are unloaded only when this is the dataBuffer sequence and
                    // lastSoundIndex is 6.
                    if (lastSoundIndex == 6 && activeOrder == dataBuffer) {
                        try {
                            for (int soundId = 0; soundId < 44; ++soundId) {
                                if (!isAlwaysLoaded(soundId) && soundUnloaded[soundId] == 0) {
                                    new StringBuffer().append("unload sound id =").append(soundId);
                                    Actor2.unloadSound(soundId);
                                    soundUnloaded[soundId] = 1;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (activeOrder == levelsEasy) {
                        unloadUnusedSounds(currentStage);
                    }
                    break;
                case 90:
                    releaseMenuData();
                    break;
                case 91:
                    menuSprite = null;
                    cursorMenuA = null;
                    cursorMenuC = null;
                    Entity.removeAll();
                    scriptBytes = null;
                    releaseLevelData();
                    break;
                case 140:
                    // The first call counts the marked sprites; later calls skip the count and
                    // keep processing.
                    if (!stepRepeats) {
                        stepRepeats = true;
                        pendingRequestCount = countMarked();
                        new StringBuffer().append("[0/").append(pendingRequestCount).append("] - EXECUTE SPRITE REQUESTS");
                    }

                    // Stays true while marked sprites remain, so this step repeats on the next
                    // call. The frame-range caching below runs on every call for whichever widgets
                    // exist.
                    stepRepeats = processSpriteRequests();
                    if (widgets[19] != null) {
                        widgets[19].cacheFrameRange(0, 26, 27);
                    }
                    if (widgets[16] != null) {
                        widgets[16].cacheFrameRange(0, 30, 31);
                    }
                    if (widgets[11] != null) {
                        widgets[11].cacheFrameRange(0, 1, 1);
                        widgets[11].cacheFrameRange(0, 50, 51);
                    }

                    if (widgets[40] != null) {
                        widgets[40].cacheFrameRange(0, 48, 48);
                        widgets[40].cacheFrameRange(0, 55, 55);
                    }
                    if (widgets[47] != null) {
                        widgets[47].cacheFrameRange(0, 0, 6);
                    }
                    requestsDone = !stepRepeats;
                    break;

                case 141:
                    if (!stepRepeats) {
                        stepRepeats = true;
                        pendingRequestCount = countPartFlags();
                        new StringBuffer().append("[0/").append(pendingRequestCount).append("] - EXECUTE SOUND REQUESTS");
                    }

                    // Same repeat pattern as step 140; processPartRequests tells whether more requests
                    // remain.
                    stepRepeats = processPartRequests();
                    requestsDone = !stepRepeats;
                    break;
                default:
                    break;
            }
        } catch (Exception sequencedIndex) {
            sequencedIndex.printStackTrace();
        }

        // After the last step has run, pageIndex stops advancing. A step that keeps stepRepeats set
        // is counted in waitCount instead of advancing.
        if (!dialogOpen) {
            if (stepRepeats) {
                ++waitCount;
            } else {
                ++pageIndex;
                waitCount = 0;
                if (pageIndex >= pageCount) {
                    dialogOpen = true;
                }
            }
        }

    }

    /**
     * Uses idx as both data id and slot id, with no palette change, and always passes true for
     * justDisabled.
     */
    private static Sprite createSprite(int idx, int slotFlag, boolean flag, boolean interruptible) {
        return createFlaggedSprite(idx, slotFlag, 0, 0, true, interruptible, false);
    }

    /**
     * The data id and slot id can differ, so a widget slot such as 81 can hold another sprite's
     * data.
     */
    private static Sprite createSlotSprite(int widgetID, int spriteID, int slotFlag, boolean setActive,
                                           boolean enableAnim) {
        return createWidget(widgetID, spriteID, slotFlag, 0, 0, setActive, enableAnim, false);
    }

    private static Sprite createFlaggedSprite(int id, int paletteMask, int paletteOp, int paletteArg,
                                              boolean justDisabled, boolean canInterrupt, boolean canSkip) {
        return createWidget(id, id, paletteMask, 0, 0, justDisabled, canInterrupt, canSkip);
    }

    /**
     * Builds a sprite from block dataId. It decides whether to cache images for each palette in
     * paletteMask and free the raw data, or to keep the raw data, and binds a script index when
     * the slot has one.
     */
    private static Sprite createWidget(int dataId, int slotId, int paletteMask, int paletteOp, int paletteArg,
                                       boolean justDisabled, boolean canInterrupt, boolean canSkip) {
        byte slot;
        int i;
        int j;
        // A slot with a script index, or whose stage bit is set in slotMaskA during step 41 or in
        // slotMaskB otherwise, keeps its raw data and gets no cached images.
        if (findScriptIndex(slot = (byte) slotId) != -1 ? true
                : activeOrder != null && activeOrder[pageIndex] == 41 ? hasSlotFlag(slotMaskA, slot)
                : hasSlotFlag(slotMaskB, slot)) {
            i = 0;
            j = 0;
        } else {
            i = 1;
            j = 1;
        }
        Sprite sprite;
        (sprite = new Sprite()).load(readBlock(dataId), 0);
        if (canSkip) {
            sprite.enableCache(true);
        }

        if (activeOrder != dataBuffer) {
            int moduleEntry = -1;
            // A matching row holds slot, stage, an entry value, then pairs of first and last
            // index. For a row of length 7 the pair loop covers indices 3 to 6, and each last
            // index gets +1 to make the range end exclusive.
            for (int row = 0; row < Display2.MODULE_CACHE_TABLE.length; row++) {
                if (Display2.MODULE_CACHE_TABLE[row][0] == slotId && Display2.MODULE_CACHE_TABLE[row][0] == slotId
                        && currentStage == Display2.MODULE_CACHE_TABLE[row][1]) {
                    // rows hold pairs of first and last module to cache for this stage
                    for (int pair = 1; pair < Display2.MODULE_CACHE_TABLE[row].length / 2; pair++) {
                        sprite.cacheModules(0, Display2.MODULE_CACHE_TABLE[row][(pair << 1) + 1],
                                            Display2.MODULE_CACHE_TABLE[row][(pair << 1) + 2] + 1, -1);
                    }
                    moduleEntry = Display2.MODULE_CACHE_TABLE[row][2];
                    break;
                }
            }

            int frameEntry = -1;
            for (int row = 0; row < Display2.FRAME_CACHE_TABLE.length; row++) {
                if (Display2.FRAME_CACHE_TABLE[row][0] == slotId
                        && currentStage == Display2.FRAME_CACHE_TABLE[row][1]) {
                    for (int pair = 1; pair < Display2.FRAME_CACHE_TABLE[row].length / 2; pair++) {
                        sprite.cacheFrames(0, Display2.FRAME_CACHE_TABLE[row][(pair << 1) + 1],
                                           Display2.FRAME_CACHE_TABLE[row][(pair << 1) + 2] + 1, -1);
                    }
                    frameEntry = Display2.FRAME_CACHE_TABLE[row][2];
                    break;
                }
            }

            // A matching stage row turns off per-palette image caching. The raw data is released
            // here unless a matched row's entry value is 0.
            if (moduleEntry != -1 || frameEntry != -1) {
                i = 0;
                if (moduleEntry != 0 && frameEntry != 0) {
                    sprite.releaseData(true);
                }
            }

        }

        // Walks the set bits of paletteMask up to the sprite's palette count; a mask of 5 handles
        // palettes 0 and 2.
        for (int typeFlag = 0; paletteMask >> typeFlag != 0 && typeFlag < sprite.paletteCount; ++typeFlag) {
            if ((paletteMask >> typeFlag & 1) != 0) {
                if (paletteOp != 0) {
                    if (paletteOp == 1) {
                        sprite.remapPalette(typeFlag, paletteArg);
                    } else if (paletteOp == 2) {
                        sprite.generatePalette(typeFlag);
                    }
                }

                if (i != 0) {
                    sprite.cacheImages(typeFlag, 0, -1, -1);
                }
            }
        }

        // Raw data is freed here only when images were cached and the slot needs no raw data kept.
        if (i != 0 && j != 0) {
            sprite.releaseData(true);
        }
        byte index;
        if ((index = findScriptIndex((byte) slotId)) != -1) {
            byte entry;
            // During step 41 the index is past the end of scriptNames, so it is shifted down into
            // scriptData.
            if (activeOrder[pageIndex] == 41) {
                entry = scriptData[index - scriptNames.length][1];
            } else {
                entry = scriptNames[index][1];
            }
            Sprite.bindIndex(index, entry);
            sprite.useIndex(index);
        }

        return sprite;
    }

    /**
     * Clears widget slots 81, 84 and 85 and unbinds any script indexes for ids 81 to 85 before
     * asking for garbage collection.
     */
    private static void releaseWidgets() {
        widgets[81] = null;
        widgets[84] = null;
        widgets[85] = null;
        for (byte id = 81; id <= 85; id++) {
            byte index;
            if ((index = findScriptEntry(scriptNames, id)) != -1) {
                Sprite.unbindIndex(index);
            }
        }
        System.gc();
    }

    /**
     * The array holds pairs of slot id and stage bitmask, and only the first pair with a matching
     * id is checked. At stage 3 the tested bit is 8.
     */
    private static boolean hasSlotFlag(short[] array, int slotId) {
        for (int i = 0; i < array.length / 2; i++) {
            if (array[i << 1] == slotId) {
                if ((array[(i << 1) + 1] & 1 << currentStage) != 0) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Handles unload and busy requests in one pass but stops after the first load request, so one
     * sprite is built per call. Returns true while marked ids remain.
     */
    private static boolean processSpriteRequests() {
        int id;

        boolean done = (id = findNextMarked(0)) == -1;

        while (!done) {
            boolean stop = !processSprite(id);
            id = findNextMarked(id + 1);
            done = stop || id == -1;
        }

        return id >= 0;
    }

    /**
     * Each search starts again from the same id, so the loop depends on processSprite clearing
     * that id's request bits.
     */
    private static void processAllSprites() {
        int id;
        for (id = findNextMarked(0); id != -1; id = findNextMarked(id)) {
            processSprite(id);
        }
    }

    /**
     * Returns false after a load request and true after an unload or busy request;
     * processSpriteRequests uses this to stop after one load.
     */
    private static boolean processSprite(int id) {
        new StringBuffer().append("..............sprId: ").append(id);
        boolean busy = false;
        if ((cellFlags[id] & 1) != 0) {
            // setSpriteState queues a load for an existing widget only when it lacks a requested
            // palette or option, so it is built again with the palettes it already has as well.
            if (widgets[id] != null) {
                shortTable[id] |= getSlotMask(id);
                widgets[id].free();
                widgets[id] = null;
            }
            // Option bits are read before the low request bits are cleared; the options stay in
            // cellFlags.
            boolean justDisabled = (cellFlags[id] & 0x08) != 0;
            boolean canInterrupt = (cellFlags[id] & 0x10) != 0;
            boolean canSkip = (cellFlags[id] & 0x20) != 0;
            widgets[id] = createWidget(id, id, shortTable[id], 0, 0, justDisabled,
                                       canInterrupt, canSkip);
            cellFlags[id] &= ~0x07;
        } else if ((cellFlags[id] & 2) != 0) {
            byte index;
            if ((index = findScriptEntry(scriptNames, (byte) id)) != -1) {
                Sprite.unbindIndex(index);
            }

            // A full mask frees the whole sprite and clears all its flags. Otherwise only palettes
            // that are both loaded and requested lose their cache: loaded 0b0110 and requested
            // 0b0011 free palette 1.
            if ((shortTable[id] & 0xFFFF) == 0xFFFF) {
                widgets[id].free();
                widgets[id] = null;
                cellFlags[id] = 0;
            } else {
                int loadedMask = getSlotMask(id);

                for (int i = 0; i < 16; ++i) {
                    if ((loadedMask & shortTable[id] & 1 << i) != 0) {
                        widgets[id].freeCache(i, -1);
                    }
                }

                cellFlags[id] &= ~0x02;
            }

            shortTable[id] = 0;
            busy = true;
        } else if ((cellFlags[id] & 4) != 0) {
            busy = true;
        }
        return busy;
    }

    /**
     * Queues a full unload for every id below 74 whose flags have neither bit 0x04 nor bit 0x40
     * set.
     */
    private static void resetSpriteFlags() {
        for (int id = 0; id < 74; ++id) {
            if ((cellFlags[id] & 68) == 0) {
                setSpriteState(id, 0xFFFF, 1, 0);
            }
        }

    }

    /**
     * opType 0 requests a load, 1 an unload, and 2 marks busy; the request bit written is 1
     * shifted by opType, OR the option flags.
     */
    private static void setSpriteState(int id, int slotMask, int opType, int flags) {
        if (opType == 0) {
            // A load is skipped when the widget exists and already has every requested palette and
            // option flag.
            boolean missingSlots = (~getSlotMask(id) & slotMask) != 0;
            boolean missingFlags = (~(cellFlags[id] & ~0x07) & flags) != 0;
            if (widgets[id] != null && !missingSlots && !missingFlags) {
                return;
            }
        } else if (opType == 1) {
            // An unload cancels any pending load, and returns without queuing anything when no
            // widget exists.
            if ((cellFlags[id] & 1) != 0) {
                cellFlags[id] = 0;
            }

            if (widgets[id] == null) {
                return;
            }
        }

        // For an unload with flags 0 this writes 2, and the mask in shortTable says which palettes
        // to free.
        cellFlags[id] = (byte) (1 << opType | flags);
        shortTable[id] = (short) slotMask;
    }
}

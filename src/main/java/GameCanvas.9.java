/*
 * Holds all game state in static fields and runs each screen through a handler that takes an
 * operation code: 0 runs once on entry, 1 reads input and updates, 2 draws into the shared
 * canvasGraphics, 3 runs before the screen unloads, and 4/5 switch an overlay or dialog off and
 * on. Tick handlers read a key code and play a sound. They then either call setScreen directly or
 * set nextMode and lastSoundIndex and start an exit transition with activateSlot, phase 2 and
 * phaseTimer 1000. Several draw handlers repaint only while needsRedraw or forceRedraw is set.
 * buildMapLayers loads the tile layers and the cell grid that getTile and setTile index, while
 * loadTileTable and parseSequenceData unpack binary records into actor properties and per-sequence
 * byte arrays.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Display2, Renderable, Updatable, Input, Runnable, KeyMap {
    /**
     * Read by the help screen to choose whether Back goes to screen 6 or 12, and copied into
     * lastSoundIndex by the main menu's back key.
     */
    public static int currentState;
    public static int pendingState;
    private static boolean running;
    /**
     * Drives blinking: the loading prompt is drawn while frameTick % 20 < 10, that is 10 of every
     * 20 ticks.
     */
    private static int frameTick;
    private static boolean stepRepeats;
    private static boolean dialogOpen;
    private static int[] levelOrder;
    private static String[] labels;
    static int[] difficultyTable;
    /**
     * Read in groups of five per stage: entry stage*5 gates the base tile layer and entry
     * stage*5+4 gates layer 4, with -1 meaning absent; stage 3 reads entries 15 and 19.
     */
    private static byte[] commonStoreBuffer;
    private static int[] activeOrder;
    private static int lastSoundIndex;
    private static int scrollOffset;
    private static boolean cursorVisible;
    private static boolean keysLocked;
    private static boolean redrawAll;
    private static boolean pausedByUser;
    static int cursorX;
    static int cursorY;
    private static int[] introLayout;
    private static int[] listEntries;
    private static int[] levelsAlt;
    /**
     * The main menu stores its selection in slot 0 and the options screen in slot 3 when they
     * finalize.
     */
    private static int[] savedSelections;
    /**
     * Entries are compared only after masking with 0xFFFFFFF, so the top four bits never affect
     * the id checks against values such as 49..51 or 103.
     */
    public static int[] hudValues;
    public static int selectedIndex;
    public static int listWindowStart;
    private static int nextMode;
    private static int pendingSubAction;
    private static boolean hintVisible;
    public static String[] strings;
    /**
     * Allocated once by loadTileTable, sized from the summed per-record sizes.
     */
    public static byte[] saveBuffer;
    private static byte[] mapTable;
    public static int[] stats;
    public static int difficulty;
    public static int cursorRow;
    public static int cursorColumn;
    static Widget[] sprites;
    private static MapRenderer cursorMenuB;
    private static int phase;
    private static int phaseTimer;
    private static int animState;
    private static boolean inMenu;
    private static boolean menuActive;
    private static boolean actionTriggered;
    private static boolean dismissing;
    private static boolean[] buttonStates;
    private static boolean sfxEnabled;
    private static boolean bonusCollected;
    private static boolean vibroEnabled;
    private static boolean loadPending;
    public static boolean debugMode;
    public static boolean fullscreen;
    public static String loadingText;
    private static int menuIndex;
    /**
     * Indexed by menuIndex % 13; each entry is then reduced modulo 1024 and used as an index into
     * strings.
     */
    private static int[] helpPages;
    private static int musicMode;
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    public static int viewX;
    public static int viewY;
    public static int viewMode;
    /**
     * Copied from MapRenderer.layerInfo[4][5] and [6] when the stage has a layer 4; mapBorderX is
     * zeroed when it has none.
     */
    public static int mapBorderX;
    public static int mapBorderY;
    private static int mapCols;
    private static int mapRows;
    /**
     * Map cells in row-major order, mapCols * mapRows bytes, with every -1 byte replaced by 0 at
     * load time.
     */
    private static byte[] data;
    /**
     * Scratch list of tile ids already drawn while a layer is built; it is set back to null after
     * each build.
     */
    private static int[] visitedTiles;
    private static int visitedCount;
    private static byte[] tileIndices;
    /**
     * Per group and sequence: the raw sequence bytes followed by two bytes holding the
     * command-list offset, low byte first.
     */
    private static byte[][][] levelData;
    private static short[] sequenceIds;
    public static short[] offsets;
    /**
     * The same command-list offset as levelData's trailing two bytes, kept as an int for direct
     * lookup.
     */
    private static int[][] sequenceOffsets;
    public static boolean initialized;
    private static boolean showingOverlay;
    public static Widget[] widgets;
    private static String currentText;
    private static int menuCursorX;
    private static int menuCursorY;
    private static short[] titleLayout;
    private static boolean needsRedraw;
    private static boolean endingSeen;
    public static int currentStage;
    private static SoftKeyBar menuRenderer;
    private static int pendingLevel2;
    /**
     * Shared Graphics that every draw handler renders into.
     */
    public static Graphics canvasGraphics = null;
    private static boolean forceRedraw;
    /**
     * Default screen size of 400 x 240; several handlers centre text at screenWidth >> 1, which is
     * 200 here.
     */
    static int screenWidth = 400;
    static int screenHeight = 240;
    private static MIDlet midlet;
    static int elapsedTime;

    //========================================= LOADING SCREEN =========================================
    private void handleLoadingScreen(int pending) {
        // Case 1 handles input, case 2 draws the text panel, and cases 4 and 5 clear and set
        // showingOverlay.
        int state = pending;

        switch (state) {
            case 1:
                int key;
                // Keys 5 and 11 leave for screen 16.
                if ((key = readKey()) == 5 || key == 11) {
                    playSound(0, 9, false);
                    setScreen(16);
                }
                // Key 18, or a forced redraw while no overlay is showing, goes to screen 12;
                // setting showingOverlay first keeps a lasting forceRedraw from taking this branch
                // again on later ticks.
                if (key == 18 || (forceRedraw && !showingOverlay)) {
                    playSound(0, 9, false);
                    showingOverlay = true;
                    setScreen(12);
                }
                Actors.updateActors(0);
                break;
            case 2: // drawing stuff

                drawHud();

                Widget overlay = widgets[16];

                Graphics g = canvasGraphics;
                Widget panel = overlay;

                //Overlay for texts
                panel.drawPanel(g, 15, 35, 200, 0, 0, 0);

                widgets[76].reset(0);
                widgets[76].drawText(canvasGraphics, strings[284], 200, 65, 3);

                // measureText lays the loading text out for a 200-pixel width, and drawWrapped
                // draws that layout at x 200, y 120, the horizontal centre of the default
                // 400-pixel screen.
                short[] layout = widgets[75].measureText(loadingText, 200, false);
                widgets[75].drawWrapped(canvasGraphics, loadingText, layout, 200, 120,
                        0, 6, 3, -1);

                // Blinking prompt
                if (frameTick % 20 < 10) {
                    widgets[76].drawText(canvasGraphics, strings[223], screenWidth >> 1, 210, 3);
                }
                break;
            case 4:
                showingOverlay = false;
                break;
            case 5:
                showingOverlay = true;
                break;
        }
    }

    //========================================= MAIN MENU =========================================
    private void handleMainMenu(int pending) {
        // Case 0 builds the list and resets the panel, case 1 turns confirm or back into an exit
        // transition, case 2 draws, and case 3 saves the selection.
        int op = pending, key;
        switch (op) {

            /**
             * Executed once, init
             */
            case 0:
                // Loads list 12 from introLayout, resets stage tiles and slot colours, and sets
                // animState to 3 before any input is read.
                loadList(12, introLayout, 9);
                setSoftKeys(2, 0, false);
                menuCursorX = 1;
                menuCursorY = 0;
                needsRedraw = true;
                showPanel();
                buildMenuLayout(0, 8, 0, 3, 0, 3);
                resetSlotColors(8, 0);
                resetPhase();
                animState = 3;
                hintVisible = false;
                break;
            case 1: // Ticking
                key = readKey();
                // Confirm keys 18, 5 and 11 count only when inMenu is set and animState is not 2,
                // or when menuActive is false; && binds tighter than ||, so the first two are
                // tested together.
                if ((inMenu && animState != 2 || !menuActive) && (key == 18 || key == 5 || key == 11)) {
                    actionTriggered = true;
                    playSound(0, 8, false);
                    animState = 1;

                    // The masked id of the selected entry picks the difficulty: 49 gives 0, 50
                    // gives 1 and 51 gives 2, while any other id leaves difficulty unchanged.
                    if ((hudValues[selectedIndex] & 0xFFFFFFF) == 49) {
                        difficulty = 0;
                    } else if ((hudValues[selectedIndex] & 0xFFFFFFF) == 50) {
                        difficulty = 1;
                    } else if ((hudValues[selectedIndex] & 0xFFFFFFF) == 51) {
                        difficulty = 2;
                    }

                    // nextMode is 1 at this point, so the test below always takes the activateSlot
                    // branch.
                    nextMode = 1;
                    lastSoundIndex = 16;
                    activeOrder = levelOrder;
                    // A positive pendingLevel2 replaces currentStage before the transition starts;
                    // zero or a negative value keeps the current stage.
                    if (pendingLevel2 > 0) {
                        currentStage = pendingLevel2;
                    }
                    if (nextMode == 2) {
                        phase = 3;
                    } else {
                        activateSlot();
                        phase = 2;
                        // Phase 2 with phaseTimer 1000 is the same exit setup used by every
                        // animated confirm or back path in these screens.
                        phaseTimer = 1000;
                    }
                } else if ((inMenu && animState != 2 || !menuActive) && key == 19) {
                    actionTriggered = true;
                    animState = 1;
                    playSound(0, 9, false);
                    nextMode = 4;
                    lastSoundIndex = currentState;
                    if (pendingLevel2 > 0) {
                        currentStage = pendingLevel2;
                    }
                    if (nextMode == 2) {
                        phase = 3;
                    } else {
                        activateSlot();
                        phase = 2;
                        phaseTimer = 1000;
                    }
                }
                // These three updates run every tick whether or not a key was pressed.
                tickMenuTransition();
                needsRedraw = true;
                updateSlots();
                break;
            case 2: // Draw

                drawFrame();
                // The title string is drawn after executeCommands, so it appears on top of the
                // queued drawing.
                executeCommands(2);

                widgets[76].reset(0);
                widgets[76].drawText(canvasGraphics, strings[48], Display2.CENTER_X, 25, 3);

                break;
            case 3: // Finalizing (before unloading)
                // Keeps the highlighted entry in savedSelections[0] before the screen unloads.
                savedSelections[0] = selectedIndex;
                break;
        }
    }

    //========================================= HELP SCREEN =========================================
    private static void handleHelpScreen(int pending) {
        int op = pending, key;
        switch (op) {
            case 0: // Executed once, init
                setSoftKeys(2, -1, false);
                menuCursorX = 1;
                menuCursorY = 0;
                menuIndex = 0;
                break;
            case 1: // Ticking
                // Keys 3 and 10 page back; keys 4 and 12 page forward.
                if ((key = readKey()) == 3 || key == 10) {
                    playSound(0, 7, false);
                    menuIndex--;
                }
                if (key == 4 || key == 12) {
                    playSound(0, 7, false);
                    menuIndex++;
                }
                // Wraps below zero: from -1, Math.abs(-1 + 13) gives 12, the last of 13 pages.
                // Forward paging is never reduced here, because the draw step uses menuIndex % 13.
                if (menuIndex < 0) {
                    menuIndex = Math.abs(menuIndex + 13);
                }
                // Back returns to screen 6 when currentState is 6 and to screen 12 otherwise.
                if (key == 19) {
                    playSound(0, 9, false);
                    if (currentState == 6) {
                        setScreen(6);
                    } else {
                        setScreen(12);
                    }
                }
                break;
            case 2: // Draw
                // Page text is rebuilt every frame: helpPages maps the page to a string index, and
                // formatMessage then fills in the MIDlet-Version application property.
                int strIndex = helpPages[menuIndex % 13];
                currentText = strings[strIndex % 1024];
                currentText = formatMessage(currentText, new String[]{midlet.getAppProperty("MIDlet-Version")});
                titleLayout = widgets[75].measureText(currentText, screenWidth - 5, false);

                fillMirroredRect(canvasGraphics, 0, 0, screenWidth, screenHeight);
                setClipMirrored(canvasGraphics, 0, 0, screenWidth, screenHeight);

                widgets[76].reset(0);
                widgets[76].drawText(canvasGraphics, strings[84], Display2.TITLE_X, 20, 3);

                widgets[75].drawWrapped(canvasGraphics, currentText, titleLayout, screenWidth >> 1, 100,
                        0, 999, 3, -1);

                // Page counter
                widgets[75].reset(0);
                // Shows a 1-based page number: menuIndex 0 prints 1, and menuIndex 12 gives 13 %
                // 13 = 0, which prints 13, so the label runs 1..13 of 13.
                widgets[75].drawText(canvasGraphics, (((menuIndex + 1) % 13 == 0) ? 13 : (menuIndex + 1) % 13) + " / " + "" + 13,
                        Display2.SCREEN_WIDTH >> 1, 212, 3);
                menuRenderer.drawMenu(canvasGraphics, 4);
                menuRenderer.drawMenu(canvasGraphics, 6);

                break;
        }
    }

//========================================= SPLASH_SCREEN2 =========================================

    private static void handleSplashScreen(int pending) {

        switch (pending) {
            case 0: // Executed once, init
                // The handler goes to screen 5 on either soft key, with flags set according to
                // which key was pressed.
                setSoftKeys(7, 6, false);
                menuCursorX = 1;
                menuCursorY = 0;
                phase = 1;
                break;
            case 1:// Ticking
                int key;
                // Key 18 sets sfxEnabled and bonusCollected, and key 19 clears both; both keys
                // clear vibroEnabled before moving on.
                if ((key = readKey()) == 18) {
                    sfxEnabled = true;
                    vibroEnabled = false;
                    bonusCollected = true;
                    setScreen(5);
                }
                if (key == 19) {
                    sfxEnabled = false;
                    vibroEnabled = false;
                    bonusCollected = false;
                    setScreen(5);
                }
                break;
            case 2:
                fillMirroredRect(canvasGraphics, 0, 0, screenWidth, screenHeight);
                // scrollOffset drops by 2 each frame and jumps back to height + 130 once it falls
                // below -(height + 130), using the height measured by setText just above.
                scrollOffset -= 2;
                widgets[76].setText(strings[30], null);
                if (scrollOffset < -Widget.lastTextHeight - 130) {
                    scrollOffset = Widget.lastTextHeight + 130;
                }
                widgets[76].drawText(canvasGraphics, strings[30], screenWidth >> 1, (screenHeight >> 1) + scrollOffset, 3);
                setClipMirrored(canvasGraphics, 0, 0, screenWidth, screenHeight);
                break;

        }
    }
    //========================================= OPTIONS SCREEN =========================================

    private void handleOptionsScreen(int pending) {
        int op = pending, key;

        switch (op) {
            case 0: // Executed once, init
                // Loads list 3, removes entry 102 and resets the panel, as the main menu init
                // does.
                loadList(3, listEntries, 9);
                removeListItem(102, true);
                setSoftKeys(2, -1, false);
                buildMenuLayout(0, 8, 0, 3, 0, 3);
                resetSlotColors(8, 0);
                resetPhase();
                showPanel();
                animState = 3;
                menuCursorX = 1;
                menuCursorY = 0;
                needsRedraw = true;

                // Makes the toggle entries match the flags: the pair 316/317 follows sfxEnabled
                // and the pair 318/319 follows vibroEnabled, and whichever id doesn't match is
                // replaced.
                if (!sfxEnabled) {
                    replaceListItem(316, 317);
                }
                else{
                    replaceListItem(317, 316);
                }
                if (!vibroEnabled) {
                    replaceListItem(318, 319);
                }
                else{
                    replaceListItem(319, 318);
                }

                break;

            case 3: // Finalizing (before unloading)
                // Keeps the options selection in savedSelections[3].
                savedSelections[3] = selectedIndex;
                break;
            case 1: // Ticking


                moveListSelection();

                key = readKey();

                // On confirm, entry 0 and the entry whose id is 103 both exit with nextMode 4 and
                // lastSoundIndex 15, and 103 also sets pendingSubAction 2. Other entries only play
                // the sound and request a redraw, and this path never calls activateSlot.
                if (animState != 2 && (key == 18 || key == 5 || key == 11)) {
                    inMenu = false;
                    animState = 1;
                    playSound(0, 8, false);
                    if (selectedIndex == 0) {
                        nextMode = 4;
                        lastSoundIndex = 15;
                    } else if ((hudValues[selectedIndex] & 0xFFFFFFF) == 103) {
                        nextMode = 4;
                        lastSoundIndex = 15;
                        pendingSubAction = 2;
                    }
                    needsRedraw = true;

                } else if (animState != 2 && key == 19) {
                    inMenu = false;
                    animState = 1;
                    playSound(0, 9, false);
                    nextMode = 4;
                    lastSoundIndex = 12;
                    activateSlot();
                    phase = 2;
                    phaseTimer = 1000;
                }

                tickMenuTransition();
                // advanceTransition and actor updates run every tick, including ticks with no
                // input.
                advanceTransition(true);
                Actors.updateActors(0);
                break;
            case 2: // Draw

                // Repaints only when flagged and clears needsRedraw afterwards, so later frames
                // skip drawing until a tick sets the flag again.
                if (needsRedraw || forceRedraw) {
                    flushCommands();

                    widgets[76].drawText(canvasGraphics, strings[83],
                        20, Input.HEADER_HEIGHT + 10 + 3, 6);


                    executeCommands(8);

                    // While dismissing, the cursor renderer restores its clip and advances by
                    // elapsedTime on each repaint.
                    if (dismissing) {
                        cursorMenuB.restoreClip();
                        cursorMenuB.update(elapsedTime);
                    }

                    setClipMirrored(canvasGraphics, 0, 0, screenWidth, screenHeight);
                    needsRedraw = false;
                }
                break;
        }
    }
    //========================================= LEVEL SELECT SCREEN =========================================

    private void handleLevelSelect(int pending) {
        int op = pending, key;
        switch (op) {
            case 0: // Executed once, init
                loadList(13, levelsAlt, 9);
                selectedIndex = (vibroEnabled == true ? (sfxEnabled == true ? 0 : 1) : (sfxEnabled == true ? 2 : 3));
                removeListItem(325, true);
                replaceListItem(326, 36);

                // musicMode becomes 0 when vibroEnabled is false and either musicMode was not 1 or
                // bonusCollected is set, and 1 otherwise. For example, with vibroEnabled false,
                // musicMode 1 and bonusCollected false, it stays 1.
                musicMode = (!vibroEnabled && (musicMode != 1 || bonusCollected) ? 0 : 1);
                selectedIndex = (!bonusCollected && !vibroEnabled ? 1 : 0);
                setSoftKeys(2, -1, false);
                buildMenuLayout(0, 2, 0, 3, 0, 3);
                resetSlotColors(2, 0);
                resetPhase();
                showPanel();
                animState = 3;
                menuCursorX = 1;
                menuCursorY = 0;
                needsRedraw = true;
                // The starting selection is 1 when neither bonusCollected nor vibroEnabled is set,
                // and 0 otherwise.
                selectedIndex = (!bonusCollected && !vibroEnabled ? 1 : 0);
                break;
            case 1: // Ticking

                moveListSelection();

                key = readKey();
                if (animState != 2 && (key == 5 || key == 18 || key == 11)) {
                    inMenu = false;
                    animState = 1;
                    // Entry 0 turns a flag on according to musicMode: 0 sets bonusCollected with
                    // sound 8, and 1 sets vibroEnabled with sound 1. Entry 1 stops the music and
                    // clears both flags.
                    if (selectedIndex == 0) {
                        if (musicMode == 0) {
                            bonusCollected = true;
                            playSound(0, 8, false);
                        } else if (musicMode == 1) {
                            vibroEnabled = true;
                            playSound(0, 1, false);
                        }
                    } else if (selectedIndex == 1) {
                        stopMusic();
                        bonusCollected = false;
                        vibroEnabled = false;
                    }

                    // Every confirm exits with nextMode 4 and lastSoundIndex 12, whichever entry
                    // was chosen.
                    nextMode = 4;
                    lastSoundIndex = 12;
                } else if (animState != 2 && key == 19) {
                    inMenu = false;
                    animState = 1;
                    playSound(0, 9, false);
                    nextMode = 4;
                    lastSoundIndex = 12;
                    activateSlot();
                    phase = 2;
                    phaseTimer = 1000;
                }

                tickMenuTransition();
                advanceTransition(true);
                Actors.updateActors(0);
                break;
            case 2: // Draw

                if (needsRedraw || forceRedraw) {
                    flushCommands();


                    widgets[76].reset(0);
                    widgets[76].drawText(canvasGraphics, strings[31], Display2.CENTER_X, 25, 3);


                    // pendingSubAction 1 repeats strings[31] below the header and 4 draws
                    // strings[32]; other values, including the 2 set by the options screen, add
                    // nothing.
                    switch (pendingSubAction) {
                        case 1:
                            widgets[76].drawText(canvasGraphics, strings[31], screenWidth >> 1, Input.HEADER_HEIGHT + 10, 3);
                            break;
                        case 4:
                            widgets[76].drawText(canvasGraphics, strings[32], screenWidth >> 1, Input.HEADER_HEIGHT + 10, 3);
                            break;
                        default:
                            break;
                    }

                    executeCommands(2);

                    setClipMirrored(canvasGraphics, 0, 0, screenWidth, screenHeight);
                    needsRedraw = false;
                }
                break;
        }
    }


    //========================================= NOT YET SCREEN =========================================
    private void handleMessageScreen(int pending) {
        int op = pending;
        int key;

        switch (op) {
            case 0:
                setSoftKeys(-1, 1, false);
                currentText = strings[264];
                titleLayout = widgets[76].measureText(currentText, screenWidth - 20, false);
                needsRedraw = true;
                break;
            case 1:
                // Reads with getButton instead of readKey; any confirm key moves to screen 27.
                if ((key = getButton()) == 18 || key == 5 || key == 11) {
                    setScreen(27);
                    playSound(0, 8, false);
                }
                break;
            case 2:
                if (needsRedraw || forceRedraw) {
                    // A forced redraw also sets needsRedraw, so this screen keeps repainting after
                    // forceRedraw clears.
                    if (forceRedraw) {
                        needsRedraw = true;
                    }

                    // Clears the whole screen to black before drawing the wrapped message centred.
                    canvasGraphics.setColor(0);
                    fillMirroredRect(canvasGraphics, 0, 0, Display2.SCREEN_WIDTH, Display2.SCREEN_HEIGHT);

                    widgets[76].reset(0);
                    widgets[76].drawWrapped(canvasGraphics, currentText, titleLayout, Display2.CENTER_X, Display2.CENTER_Y,
                            0, -1, 3, -1);
                }
                break;
        }
    }

    //========================================= DIALOG SCREEN =========================================
    private static void handleDialogScreen(int pending) {
        int op = pending, action;
        boolean moved;
        switch (op) {
            case 0: // Executed once, init
                setSoftKeys(-1, -1, false);
                stopMusic();
                // When endingSeen is set, it is cleared and the dialog emptied; otherwise the
                // dialog opens with strings[38].
                if (endingSeen) {
                    endingSeen = false;
                    DialogBox.clear();
                } else {
                    DialogBox.show(strings[38], 0);
                }
                break;
            case 1: // Ticking
                int key = readKey();
                action = 0;
                // Maps key codes to dialog actions: 1/8 give 21, 2/14 give 32, 3/10 give 23, 4/12
                // give 24, 5/11/18 give 25 and 19 gives 26; any other key gives 0.
                switch (key) {
                    case 1:
                    case 8:
                        action = 21;
                        break;
                    case 2:
                    case 14:
                        action = 32;
                        break;
                    case 3:
                    case 10:
                        action = 23;
                        break;
                    case 4:
                    case 12:
                        action = 24;
                        break;
                    case 5:
                    case 11:
                    case 18:
                        action = 25;
                        break;
                    case 19:
                        action = 26;
                        break;
                    default:
                        break;
                }
                // canPlay is called every tick, with 0 when no mapped key was read, and a true
                // result moves to screen 6.
                moved = DialogBox.canPlay(action);
                if (moved) {
                    setScreen(6);
                }
                break;
            case 2: // Draw
                DialogBox.draw(canvasGraphics);
                break;
            case 4:
                DialogBox.setActive(false);
                break;
            case 5:
                DialogBox.setActive(true);
                break;
        }
    }

//========================================= MAP LAYERS =========================================

    private static void buildMapLayers() {
        // Rebuilds the map for currentStage on a grid of 20 x 20-pixel cells: it reads tile
        // indices, sets up layer 0 and optionally layer 4, and then loads the grid size and cell
        // data.
        MapRenderer.initGrid(screenWidth, screenHeight, 20, 20);

        if (tileIndices != null) {
            tileIndices = null;
        }

        tileIndices = readBlock(2);

        // Stages whose difficultyTable entry is 5 always get layer 0; other stages get it only
        // when commonStoreBuffer[stage*5] is not -1, and may also get layer 4.
        if (difficultyTable[currentStage] == 5) {
            MapRenderer.setupLayer(0, readBlock(4), tileIndices, null, widgets[81], true, 16, 0, 0);
            resetVisited();
            // Draws each distinct tile id once into widgets[81]: 0xFF is skipped, and visitedTiles
            // records ids already drawn. The remaining ids are 0..254, so at most 255 distinct ids
            // fit the list from resetVisited.
            for (int i = 0; i < tileIndices.length; i++) {
                int tile;
                if ((tile = tileIndices[i] & 0xFF) != 0xFF) {
                    if (isVisited(tile)) {
                        continue;
                    }

                    visitedTiles[visitedCount++] = tile;
                    widgets[81].drawTile(0, tile, -1);
                }
            }
            widgets[81].setVisible(true);
            // Drops the scratch list, so resetVisited must run before isVisited is used again.
            visitedTiles = null;
        } else {
            if (commonStoreBuffer[currentStage * 5] != -1) {

                MapRenderer.setupLayer(0, readBlock(4), tileIndices, null, widgets[81], true, 16, 0, 0);
                resetVisited();

                for (int i = 0; i < tileIndices.length; i++) {
                    int tile;
                    if ((tile = tileIndices[i] & 0xFF) != 0xFF) {
                        if (isVisited(tile)) {
                            continue;
                        }

                        visitedTiles[visitedCount++] = tile;
                        widgets[81].drawTile(0, tile, -1);
                    }
                }
                widgets[81].setVisible(true);
                visitedTiles = null;
            }

            if (commonStoreBuffer[currentStage * 5 + 4] != -1) {

                // Layer 4 is built from blocks 13, 11 and 12 into widgets[84]; its layerInfo
                // entries 5 and 6 then give the map border.
                MapRenderer.setupLayer(4, readBlock(13), readBlock(11),
                    readBlock(12), widgets[84],
                    false, 16, 1, 1);

                mapBorderX = MapRenderer.layerInfo[4][5];
                mapBorderY = MapRenderer.layerInfo[4][6];
            } else {
                mapBorderX = 0;
            }
        }

        byte[] mapHeader;
        // Block 10 starts with two shorts, the column count at offset 0 and the row count at
        // offset 2; pixel size is cells times 20, so 40 x 12 cells give 800 x 240.
        mapCols = readShort(mapHeader = readBlock(10), 0);
        mapRows = readShort(mapHeader, 2);
        mapPixelWidth = mapCols * 20;
        mapPixelHeight = mapRows * 20;
        
        // Cell data is read after the dimensions; getTile indexes it as col + row * mapCols.
        data = readBlock(8);

        // Empty cells (-1) are stored as 0
        for (int i = 0; i < data.length; i++) {
            if (data[i] == -1) {
                data[i] = 0;
            }
        }
    }

    /**
     * Coordinates outside the grid return 20 instead of throwing; inside it, with mapCols 40, cell
     * (3,2) reads data[83].
     */
    public static int getTile(int col, int row) {
        if (col < 0 || row < 0 || col >= mapCols || row >= mapRows) {
            return 20;
        }
        return data[col + row * mapCols];
    }

    /**
     * Ignores negative coordinates and any index past the end of data; the stored value is cut to
     * a byte.
     */
    public static void setTile(int col, int row, int value) {
        int index;
        if ((index = col + row * mapCols) >= data.length || col < 0 || row < 0) {
            return;
        }
        data[index] = (byte) value;
    }

    /**
     * Allocates a fresh 255-slot list filled with -1 and sets its count to zero.
     */
    private static void resetVisited() {
        visitedCount = 0;
        visitedTiles = new int[255];
        for (int i = 0; i < 255; i++) {
            visitedTiles[i] = -1;
        }
    }

    /**
     * Only the first visitedCount slots are searched, so the -1 fill never matches.
     */
    private static boolean isVisited(int tile) {
        for (int i = 0; i < visitedCount; i++) {
            if (visitedTiles[i] == tile) {
                return true;
            }
        }
        return false;
    }

//========================================= TILE TABLE =========================================

    private static void loadTileTable(byte[] buffer) {
        // Reads records until the buffer ends: a byte id, three shorts, a count byte and then
        // count shorts. Each record becomes an int array passed to Actors.setActorProps, and a
        // per-id size taken from KeyMap.flags is added to a base of 92 to size saveBuffer.
        int idx = 0;
        int totalSize = 92;

        while (idx < buffer.length) {
            int tileId = buffer[idx++] & 0xFF;
            // The first short is masked to an unsigned value, while the next two keep their sign.
            int param1 = readShort(buffer, idx) & 0xFFFF;
            idx += 2;
            short param2 = readShort(buffer, idx);
            idx += 2;
            short param3 = readShort(buffer, idx);
            idx += 2;

            int propertyCount = buffer[idx++] & 0xFF;
            // The array holds three fixed values plus the properties and is never shorter than 6:
            // a count of 1 gives 4, raised to 6 with zero padding, and a count of 5 gives 8.
            int arraySize = propertyCount + 3;
            int minSize = 6;

            if (arraySize < minSize) {
                arraySize = minSize;
            }

            int[] properties = new int[arraySize];
            properties[0] = param1;
            properties[1] = param2;
            properties[2] = param3;

            for (int j = 3; j < propertyCount + 3; j++) {
                properties[j] = readShort(buffer, idx);
                idx += 2;
            }

            Actors.setActorProps(tileId, properties);

            int tileSize = 0;
            // Flags set for this id add fixed amounts; for example flags 0x12 (bits 2 and 0x10)
            // give 4 + 8 = 12.
            int flags = KeyMap.flags[tileId];

            // Calculate tile size based on flags
            if ((flags & 2) != 0) tileSize += 4;
            if ((flags & 0x10) != 0) tileSize += 8;
            if ((flags & 0x20) != 0) tileSize += 12;
            if ((flags & 4) != 0) tileSize += 8;

            // Flag 8 adds 4 bytes per unit of property 17, and only when that property is
            // positive; a value of 3 adds 12.
            if ((flags & 8) != 0 && Actors.getProp(tileId, 17) > 0) {
                tileSize += Actors.getProp(tileId, 17) << 2;
            }

            if ((flags & 0x40) != 0) tileSize += 8;
            if ((flags & 0x80) != 0) tileSize += 1;

            totalSize += tileSize;
        }

        // A fixed property set for id 533 is registered after every record from the buffer.
        Actors.setActorProps(533,
            new int[]{-10, 0, 0, -1, 768, 0});

        Actors.resetActors(0);

        // Allocated only when null, so its size comes from the first call that reaches here.
        if (saveBuffer == null) {
            saveBuffer = new byte[totalSize];
        }

        if (mapTable == null) {
            mapTable = new byte[0];
        }
    }

    public static void setInitialized() {
        initialized = true;
    }
//========================================= SEQUENCES =========================================


    private static void parseSequenceData(byte[] sequenceData) {
        // Data layout: a group count byte; per group a little-endian id, a sequence count byte and
        // two skipped bytes; per sequence a type byte, one skipped byte, two more when the type is
        // 2 or 3, a command count, then commands. Each command has 2 bytes, an action count and
        // actions, each a code byte plus its payload.
        if (sequenceData == null) {
            return;
        }
        // Index 0 holds the group count, so parsing starts at 1.
        int i = 0;
        i++;
        short groupCount;
        levelData = new byte[groupCount = (short) sequenceData[0]][][];
        sequenceIds = new short[groupCount];
        sequenceOffsets = new int[groupCount][];

        for (int groupIndex = 0; groupIndex < groupCount; groupIndex++) {
            sequenceIds[groupIndex] =
                (short) ((sequenceData[i] & 0xFF) + ((sequenceData[i + 1] & 0xFF) << 8));
            i += 2;
            byte sequenceCount = sequenceData[i++];
            i += 2;

            levelData[groupIndex] = new byte[sequenceCount][];
            sequenceOffsets[groupIndex] = new int[sequenceCount];

            for (int sequenceIndex = 0; sequenceIndex < sequenceCount; sequenceIndex++) {
                int offsetStart = i;
                byte type = sequenceData[i++];
                i++;
                switch (type) {
                    case 2:
                        i += 2;
                        break;
                    case 3:
                        i += 2;
                        break;
                    default:
                        break;
                }
                // The command list starts right after this count; its distance from the sequence
                // start is what gets stored.
                short commandTotal = (short) ((sequenceData[i] & 0xFF) + ((sequenceData[i + 1] & 0xFF) << 8));
                i += 2;
                int subCmdOffset = i;

                // Skip over the commands to find where this sequence ends
                for (int commandIndex = 0; commandIndex < commandTotal; commandIndex++) {
                    i += 2;
                    byte actionMax = sequenceData[i++];
                    for (int a = 0; a < actionMax; a++) {
                        byte action;
                        // Codes from 100 up take their payload length from commandPayloadSize;
                        // lower codes use the fixed sizes below, and codes not listed carry no
                        // payload.
                        if ((action = sequenceData[i++]) >= 100) {
                            i += commandPayloadSize(action);
                        } else {
                            switch (action) {
                                case 11:
                                case 12:
                                case 21:
                                case 31:
                                case 41:
                                    i += 2;
                                    i += 2;
                                    break;
                                case 22:
                                    i += 2;
                                    break;
                                case 23:
                                case 24:
                                case 43:
                                case 44:
                                    i += 4;
                                    break;
                                case 25:
                                    i += 2;
                                    break;
                                case 32:
                                case 42:
                                    i++;
                                    break;
                                case 34:
                                case 35:
                                case 36:
                                    // Codes 34..36 skip ((action - 34) % 3 + 1) << 1 bytes plus 2,
                                    // because + binds tighter than <<: 34 skips 4, 35 skips 6 and
                                    // 36 skips 8.
                                    i += ((action - 34) % 3 + 1 << 1) + 2;
                                    break;
                                case 37:
                                case 38:
                                case 39:
                                    // Codes 37..39 skip the same shifted amount without the extra
                                    // 2: 37 gives (3 % 3 + 1) << 1 = 2, 38 gives 4 and 39 gives 6.
                                    i += (action - 34) % 3 + 1 << 1;
                                    break;
                                case 99:
                                    i += 8;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
                // Raw sequence bytes, followed by the command list offset (little endian)
                int length = i - offsetStart;
                // For a 30-byte span whose commands start 6 bytes in, the copy is 32 bytes long,
                // with byte 30 holding 6 and byte 31 holding 0.
                levelData[groupIndex][sequenceIndex] = new byte[length + 2];
                sequenceOffsets[groupIndex][sequenceIndex] = subCmdOffset - offsetStart;
                System.arraycopy(sequenceData, offsetStart, levelData[groupIndex][sequenceIndex], 0, length);
                levelData[groupIndex][sequenceIndex][length] = (byte) sequenceOffsets[groupIndex][sequenceIndex];
                levelData[groupIndex][sequenceIndex][length + 1] = (byte) (sequenceOffsets[groupIndex][sequenceIndex] >> 8);
            }
        }

        // One offset slot per group is allocated before resetStage runs.
        offsets = new short[groupCount];
        resetStage();
    }

}

/*
 * Drives timed scene scripts. levelData holds one byte script per channel for each scene, offsets
 * holds each scene's tick counter, and sequenceOffsets holds each channel's read position.
 * switchLevel starts a scene at tick 0. Each updateScripts call then advances every running scene
 * by one tick and decodes the record at each channel's position, which moves the camera or actors,
 * plays sound, opens dialog or fills the twenty-row actionTable. When every channel of a scene is
 * exhausted, unloadScene releases the actors recorded for it, clears its actions and may chain
 * into pendingLevel. All state is static and shared.
 */
import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Display2, Renderable, Updatable, Input, Runnable, KeyMap {
    public static int score;
    static int cursorY;
    private static byte[] partFlags;
    public static boolean musicOn;
    private static byte[] mapTable;
    public static int[] colorTable;
    public static boolean debugMode;
    static short[][][] drawCommands;
    private static Sprite menuSprite;
    private static short[][] backgroundTiles;
    private static boolean musicLocked;
    private static boolean loadPending;
    /**
     * Set from the first parameter of command 102 when that value is at most 6. Cleared to -1 when
     * a scene ends unless it is 5 or 6, and by command 103 while musicLocked is set.
     */
    private static int pendingSubmode;
    public static boolean fastMode;
    public static boolean fullscreen;
    public static boolean gameOver;
    /**
     * Filled by command 105 with one entry per loaded line, with dialogSpeakers and dialogFlags at
     * the same index; dialogEnd counts the lines and dialogIndex restarts at 0.
     */
    private static String[] dialogLines;
    private static int[] dialogSpeakers;
    private static int[] dialogFlags;
    /**
     * Two entries each in dialogPositions and dialogOffsets, zeroed whenever command 105 loads a
     * new dialog.
     */
    private static int[] dialogPositions;
    private static int[] dialogOffsets;
    private static int dialogIndex;
    private static int dialogEnd;
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    public static int dragOffset;
    public static int screenY;
    public static int tapCount;
    /**
     * Indexed [scene][channel]. Each byte script is a run of records, and its last two bytes are
     * read as the channel's starting position.
     */
    private static byte[][][] levelData;
    /**
     * Script ids per scene index, searched by findSequence; its length sets how many scenes
     * updateScripts walks.
     */
    private static short[] sequenceIds;
    /**
     * Per-scene tick counter: zero or more means running at that tick, -1 means idle, and -2 means
     * stopped by unloadScene, which stays that way when keepState is set.
     */
    public static short[] offsets;
    /**
     * Read position per [scene][channel]. A channel is exhausted once its position reaches
     * script.length - 2, where the trailing two bytes begin.
     */
    private static int[][] sequenceOffsets;
    private static boolean hasPendingJump;
    public static boolean dialogOpened;
    /**
     * Scene to start when the running one finishes. -1 means none, zero or more is a scene index,
     * and -2 means cancelled because switchLevel started a different scene; in that case the next
     * command 101 resets it to -1 instead of queuing.
     */
    private static int pendingLevel;
    public static int currentItem;
    public static boolean initialized;
    public static int comboCount;
    static boolean isSceneChanging;
    /**
     * Copied from switchLevel's keep argument. When true, unloadScene leaves the finished scene at
     * -2 with its read positions at the end.
     */
    private static boolean keepState;
    /**
     * Twenty rows of at least nine ints, filled by command 107. Column 0 is -1 for a free row,
     * column 1 is a type where 2 means chain to the scene whose id is in column 0, and column 8 is
     * the owning scene index.
     */
    private static int[][] actionTable;
    /**
     * Scene index queued when a 107 row has -1 as its fourth parameter; while this is above 0,
     * clearActionEntries leaves the table alone.
     */
    private static int queuedScreen;
    private static int cacheSize;
    private static int maxActors;
    /**
     * Maps cache slots to scene indexes, with -1 for a free slot. unloadScene treats the first
     * slot holding a scene as the owner of its entries in actorsByScene, colorMaps and
     * actorCounts.
     */
    private static int[] actorIds;
    public static Actor[][] actorsByScene;
    /**
     * Per slot, the channel index each recorded actor came from, parallel to actorsByScene;
     * unloadScene passes these to unlinkActor.
     */
    private static int[][] colorMaps;
    /**
     * Number of used entries per slot; updateScripts never raises it above maxActors.
     */
    private static int[] actorCounts;
    public static int currentStage;

    /**
     * Puts every loaded scene back to idle. It clears any chain request, sets all tick counters to
     * -1, rewinds each channel to the position stored in its script's trailing bytes, drops the
     * queued screen and frees all twenty action rows.
     */
    private static void resetLevelState() {
        hasPendingJump = false;
        pendingLevel = -1;
        if (offsets != null) {
            for (int i = 0; i < offsets.length; i++) {
                offsets[i] = -1;
            }
        }
        // Guarded only by sequenceIds, yet it indexes levelData and sequenceOffsets, so the three
        // must be loaded together with matching scene counts.
        if (sequenceIds != null) {
            for (int i = 0; i < sequenceIds.length; i++) {
                byte[][] scripts = levelData[i];
                for (int j = 0; j < scripts.length; j++) {
                    byte[] script = scripts[j];
                    // the last two bytes of a script hold its start offset
                    sequenceOffsets[i][j] = (script[script.length - 2] & 255) + ((script[script.length - 1] & 255) << 8);
                }
            }
        }
        queuedScreen = -1;
        // Only columns 0 and 8 are cleared. A row counts as free when column 0 is -1, and command
        // 107 overwrites the other columns when it fills the row.
        for (int i = 0; i < 20; i++) {
            actionTable[i][0] = -1;
            actionTable[i][8] = -1;
        }
    }

    /**
     * After this, resetLevelState skips its loops, but findSequence, switchLevel and updateScripts
     * dereference these arrays and throw NullPointerException until new data is loaded.
     */
    private static void clearLevelData() {
        levelData = null;
        sequenceIds = null;
        offsets = null;
        sequenceOffsets = null;
    }

    /**
     * Starts a scene without the scene-change screen or a combo reset, and with keepState set so
     * the scene stays stopped once it finishes.
     */
    public static void enterLevel(int index) {
        switchLevel(index, false, false, true);
    }

    /**
     * Starts scene index at tick 0, so the next updateScripts call runs its first records; a
     * negative index is ignored. sceneChanging picks screen 5 over -1 and is kept for
     * updateScripts, and either flag resets comboCount to 15.
     */
    public static void switchLevel(int index, boolean sceneChanging, boolean resetCombo, boolean keep) {
        if (index < 0) {
            return;
        }
        if (Actor.screenScale != 256) {
            Actor.screenScale = 256;
        }
        Actor.coins = 0;
        isSceneChanging = sceneChanging;
        keepState = keep;
        if (initialized) {
            Actor.cameraActor.refresh();
        }
        if (sceneChanging || resetCombo) {
            comboCount = 15;
        }
        offsets[index] = 0;
        // Switching to a scene other than the queued chain target marks the chain cancelled with
        // -2, which command 101 and the chain check in updateScripts then treat as no chain.
        if (pendingLevel >= 0 && index != pendingLevel) {
            pendingLevel = -2;
        }
        if (isSceneChanging) {
            setScreen(5, -2, false);
        } else {
            setScreen(-1, -2, false);
        }
        currentItem = index;
    }

    /**
     * Stops scene index after its scripts end. It marks the scene -2, zeroes comboCount once no
     * scene is running, clears the scene's action rows (possibly queuing a chain) and unlinks its
     * recorded actors. It then frees its cache slots, rewinds it unless keepState is set, and
     * recentres the view when Actor.hasTarget is set.
     */
    public static void unloadScene(int index) {
        fastMode = false;
        // Stays 1 only if no tick counter is still zero or above after this scene's counter is set
        // to -2.
        int allStopped = 1;
        offsets[index] = -2;
        for (int i = 0; i < offsets.length; i++) {
            if (offsets[i] >= 0) {
                allStopped = 0;
            }
        }
        if (allStopped != 0) {
            comboCount = 0;
        }
        // restore is true, so a type-2 action row owned by this scene sets pendingLevel for
        // updateScripts to chain into.
        clearActionEntries(index, true);
        int scene = index;
        int slot = -1;
        for (int i = 0; i < cacheSize; i++) {
            if (actorIds[i] == scene) {
                slot = i;
                break;
            }
        }
        if (slot != -1) {
            // Unlinks from the last entry down. The loop ends only if unlinkActor lowers
            // actorCounts[slot], and the count is then forced to 0.
            while (actorCounts[slot] > 0) {
                unlinkActor(colorMaps[slot][actorCounts[slot] - 1], slot);
            }
            actorCounts[slot] = 0;
        }
        // Frees every slot mapped to this scene, not just the first one found above.
        for (int i = 0; i < cacheSize; i++) {
            if (actorIds[i] == index) {
                actorIds[i] = -1;
            }
        }
        // Without keepState the scene goes back to idle (-1) with each channel rewound to its
        // stored start, so switchLevel can run it again from the beginning.
        if (!keepState) {
            int sceneIndex = index;
            offsets[sceneIndex] = -1;
            byte[][] scripts = levelData[sceneIndex];
            for (int j = 0; j < scripts.length; j++) {
                byte[] script = scripts[j];
                sequenceOffsets[sceneIndex][j] = (script[script.length - 2] & 255) + ((script[script.length - 1] & 255) << 8);
            }
        }
        setScreen(-1, -2, false);
        currentItem = -1;
        Actor.applyPhase(1);
        // Moves the view to the camera actor, offset left by a third of Display2.tileSize and up
        // by Display2.margin.
        if (Actor.hasTarget) {
            Actor.canvas.moveTo(Actor.cameraActor.x - Display2.tileSize / 3, Actor.cameraActor.y - Display2.margin);
        }
    }

    /**
     * Linear search that returns the scene index whose id matches, or -1; with duplicate ids the
     * lowest index wins.
     */
    public static int findSequence(int id) {
        for (int i = 0; i < sequenceIds.length; i++) {
            if (sequenceIds[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Reports whether any scene is running. When none is, including when offsets is null, it also
     * clears initialized as a side effect.
     */
    private static boolean hasActiveScenes() {
        if (offsets != null) {
            for (int i = 0; i < offsets.length; i++) {
                if (offsets[i] >= 0) {
                    return true;
                }
            }
        }
        initialized = false;
        return false;
    }

    /**
     * Advances every running scene by one tick. For each channel it binds the channel actor and
     * decodes the single record at the channel's read position: a two-byte start step, a one-byte
     * command count, then that many commands. After applying them it either moves the position
     * past the record or leaves it so the record is decoded again next tick. Finished scenes are
     * unloaded and may chain into pendingLevel.
     */
    private static void updateScripts() {
        if (isSceneChanging) {
            setScreen(5, -2, false);
        }
        // Per-tick camera steps are zeroed on each call and set again only by a camera channel
        // with an active keyframe below.
        Actor.comboCount = 0;
        Actor.panSpeedY = 0;
        // While a scene change is in progress and flag 19 is set, dialogOpened is raised. That
        // blocks command 105 dialogs and the chain at scene end, and makes command 102 skip sound
        // ids above 6.
        if (isSceneChanging && hasFlag(19)) {
            dialogOpened = true;
            openDialog();
        }
        for (int sceneIndex = 0; sceneIndex < sequenceIds.length; sceneIndex++) {
            if (offsets[sceneIndex] >= 0) {
                int allDone = 1;
                byte[][] scripts = levelData[sceneIndex];
                // Post-increment: tick is the value before the step, so the first call after
                // switchLevel processes tick 0 and leaves the counter at 1.
                short tick = offsets[sceneIndex]++;
                for (int cmdIndex = 0; cmdIndex < scripts.length; cmdIndex++) {
                    Actor actor = null;
                    byte[] script = scripts[cmdIndex];
                    // An exhausted channel only unlinks its actor from the scene slot and decodes
                    // nothing.
                    if (sequenceOffsets[sceneIndex][cmdIndex] >= script.length - 2) {
                        unlinkActor(cmdIndex, findSlot(sceneIndex));
                    } else {
                        byte cmdType;
                        // Type 2 and 3 channels bind the actor whose id is in bytes 2 and 3; if no
                        // such actor exists, the channel is skipped for this tick and its position
                        // does not move. Other channel types leave actor null.
                        switch (cmdType = script[0]) {
                            case 2:
                            case 3: {
                                if ((actor = Actor.findActor((script[2] & 255) + ((script[3] & 255) << 8))) != null) {
                                    break;
                                }
                                continue;
                            }
                        }
                        actorFound:
                        {
                            // A bound actor is activated and given speed 65536 every tick. It is
                            // recorded once in its scene's slot together with this channel index
                            // so unloadScene can unlink it; once maxActors entries are used,
                            // further actors are not recorded.
                            if (actor != null) {
                                actor.setActive(true);
                                actor.setSpeed(65536);
                                int slotIndex = findSlot(sceneIndex);
                                int pos = cmdIndex;
                                Actor found = actor;
                                for (int k = 0; k < actorCounts[slotIndex]; k++) {
                                    if (actorsByScene[slotIndex][k] == found) {
                                        break actorFound;
                                    }
                                }
                                if (actorCounts[slotIndex] < maxActors) {
                                    colorMaps[slotIndex][actorCounts[slotIndex]] = pos;
                                    actorsByScene[slotIndex][actorCounts[slotIndex]++] = found;
                                }
                            }
                        }
                        // Example: bytes 05 00 02 at the read position mean start step 5 followed
                        // by two commands. Start steps are little-endian signed shorts.
                        int pos = sequenceOffsets[sceneIndex][cmdIndex];
                        int targetX = 0;
                        int targetY = 0;
                        short lastStep = -1;
                        short startStep = (short) ((script[pos] & 255) + ((script[pos + 1] & 255) << 8));
                        pos += 2;
                        byte cmdCount = script[pos++];
                        for (int k = 0; k < cmdCount; k++) {
                            byte op;
                            // Codes 100 and above are event commands. Their length comes from
                            // commandLength, and the read position jumps by that length whether or
                            // not the event fires, so parsing inside a case never moves pos.
                            if ((op = script[pos++]) >= 100) {
                                // event commands fire only on their start tick
                                int savedPos = pos;
                                int p = pos;
                                byte[] scriptCopy = script;
                                int len = commandLength(op);
                                if (tick == startStep) {
                                    switch (op) {
                                        // 101 queues the scene whose id is the parameter as the
                                        // chain target, or resets a cancelled (-2) chain to -1
                                        // instead; an unknown id leaves -1.
                                        case 101: {
                                            short p1 = (short) ((scriptCopy[p] & 255) + ((scriptCopy[p + 1] & 255) << 8));
                                            if (pendingLevel != -2) {
                                                pendingLevel = findSequence(p1);
                                            } else
                                                pendingLevel = -1;
                                            break;
                                        }
                                        // 102 takes a sound id and a second value. Ids up to 6 are
                                        // stored as pendingSubmode and, when not negative, played
                                        // with p2 == 0 as playSound's third argument. Ids above 6
                                        // are played with false unless a dialog is open, and -1
                                        // stops music unless musicLocked is set.
                                        case 102: {
                                            short p1 = (short) ((scriptCopy[p] & 255) + ((scriptCopy[p + 1] & 255) << 8));
                                            p += 2;
                                            short p2 = (short) ((scriptCopy[p] & 255) + ((scriptCopy[p + 1] & 255) << 8));
                                            if (p1 <= 6) {
                                                pendingSubmode = p1;
                                            }
                                            if (p1 < 0) {
                                                if (p1 == -1) {
                                                    if (!musicLocked) {
                                                        stopMusic();
                                                    } else if (p1 == -2) {
                                                        if (!musicLocked) {
                                                            stopMusic();
                                                        }
                                                    }
                                                }
                                            } else if (p1 > 6) {
                                                if (!dialogOpened) {
                                                    playSound(0, p1, false);
                                                }
                                            } else
                                                playSound(0, p1, p2 == 0);
                                            break;
                                        }
                                        // 103 stops music in every case; under musicLocked it also
                                        // drops pendingSubmode to -1.
                                        case 103:
                                            if (musicLocked) {
                                                pendingSubmode = -1;
                                            }
                                            stopMusic();
                                            break;
                                        // 105 skips its first parameter, then reads the first and
                                        // last text line. Every case except stage 2 with both
                                        // lines equal to 7 marks a scene change.
                                        case 105: {
                                            p += 2;
                                            short firstLine = (short) ((scriptCopy[p] & 255) + ((scriptCopy[p + 1] & 255) << 8));
                                            p += 2;
                                            short lastLine = (short) ((scriptCopy[p] & 255) + ((scriptCopy[p + 1] & 255) << 8));
                                            if (currentStage != 2 || firstLine != 7 || lastLine != 7) {
                                                isSceneChanging = true;
                                            }
                                            // Dialog loads only when none is open. Lines come from
                                            // text row 2 + currentStage, and a start line of -1
                                            // loads nothing.
                                            if (!dialogOpened) {
                                                int textRow = 2 + currentStage;
                                                short endLine = lastLine;
                                                short startLine = firstLine;
                                                boolean ok;
                                                if (startLine == -1) {
                                                    ok = false;
                                                } else {
                                                    if (endLine < startLine) {
                                                        endLine = startLine;
                                                    }
                                                    dialogEnd = endLine - startLine + 1;
                                                    for (int n = 0; n < dialogEnd; n++) {
                                                        // Each text starts with two digit characters: for
                                                        // "10 Hi" the speaker is 1, the flag is 0 and the
                                                        // trimmed line is "Hi".
                                                        String text = getText(textRow, startLine + n);
                                                        dialogSpeakers[n] = text.charAt(0) - '0';
                                                        dialogFlags[n] = text.charAt(1) - '0';
                                                        dialogLines[n] = text.substring(2, text.length()).trim();
                                                    }
                                                    dialogIndex = 0;
                                                    for (int n = 0; n < 2; n++) {
                                                        dialogOffsets[n] = 0;
                                                        dialogPositions[n] = 0;
                                                    }
                                                    ok = true;
                                                }
                                                if (ok) {
                                                    enterScreen(17);
                                                }
                                            }
                                            break;
                                        }
                                        // 106 sets a path from four short parameters on the
                                        // channel's own actor, passing that actor again as the
                                        // last argument; actor is non-null only on type 2
                                        // and 3 channels.
                                        case 106: {
                                            short p1 = (short) ((scriptCopy[p] & 255) + ((scriptCopy[p + 1] & 255) << 8));
                                            p += 2;
                                            short p2 = (short) ((scriptCopy[p] & 255) + ((scriptCopy[p + 1] & 255) << 8));
                                            p += 2;
                                            short p3 = (short) ((scriptCopy[p] & 255) + ((scriptCopy[p + 1] & 255) << 8));
                                            p += 2;
                                            actor.setPath(p1, p2, p3, (short) ((scriptCopy[p] & 255) + ((scriptCopy[p + 1] & 255) << 8)), actor);
                                            break;
                                        }
                                        // 107 reads two shorts, an int, a short and three ints,
                                        // with ints as little-endian 32-bit values, into the first
                                        // free action row. If all twenty rows are taken, the event
                                        // is dropped.
                                        case 107: {
                                            fastMode = true;
                                            short p1 = (short) ((scriptCopy[p] & 255) + ((scriptCopy[p + 1] & 255) << 8));
                                            p += 2;
                                            short p2 = (short) ((scriptCopy[p] & 255) + ((scriptCopy[p + 1] & 255) << 8));
                                            p += 2;
                                            int n1 = (scriptCopy[p] & 255) + ((scriptCopy[p + 1] & 255) << 8)
                                                    + ((scriptCopy[p + 2] & 255) << 16) + ((scriptCopy[p + 3] & 255) << 24);
                                            p += 4;
                                            short p3 = (short) ((scriptCopy[p] & 255) + ((scriptCopy[p + 1] & 255) << 8));
                                            p += 2;
                                            int n2 = (scriptCopy[p] & 255) + ((scriptCopy[p + 1] & 255) << 8)
                                                    + ((scriptCopy[p + 2] & 255) << 16) + ((scriptCopy[p + 3] & 255) << 24);
                                            p += 4;
                                            int n3 = (scriptCopy[p] & 255) + ((scriptCopy[p + 1] & 255) << 8)
                                                    + ((scriptCopy[p + 2] & 255) << 16) + ((scriptCopy[p + 3] & 255) << 24);
                                            p += 4;
                                            int n4 = (scriptCopy[p] & 255) + ((scriptCopy[p + 1] & 255) << 8)
                                                    + ((scriptCopy[p + 2] & 255) << 16) + ((scriptCopy[p + 3] & 255) << 24);
                                            int i = 0;
                                            while (i < 20) {
                                                if (actionTable[i][0] == -1) {
                                                    actionTable[i][0] = p1;
                                                    actionTable[i][1] = p2;
                                                    actionTable[i][2] = n1;
                                                    // A column 2 value equal to 11 modulo 32 (int shifts
                                                    // use only the low five bits, so 1 << 11 is 2048) is
                                                    // replaced by the result of randomRange(0, 9).
                                                    if (1 << actionTable[i][2] == 2048) {
                                                        actionTable[i][2] = randomRange(0, 9);
                                                    }
                                                    actionTable[i][3] = p3;
                                                    actionTable[i][4] = n2;
                                                    actionTable[i][5] = n3;
                                                    actionTable[i][6] = n4;
                                                    // Column 7 captures Actor.tileLayer at the moment
                                                    // the event fires, and column 8 holds the owning
                                                    // scene, which clearActionEntries matches on.
                                                    actionTable[i][7] = Actor.tileLayer;
                                                    actionTable[i][8] = sceneIndex;
                                                    if (p3 == -1) {
                                                        queuedScreen = sceneIndex;
                                                    }
                                                    break;
                                                }
                                                i++;
                                            }
                                            break;
                                        }
                                        // 108 and 113 raise fastMode and 109 lowers it; 107 raises
                                        // it too and unloadScene lowers it.
                                        case 108: {
                                            fastMode = true;
                                            break;
                                        }
                                        case 109: {
                                            fastMode = false;
                                            break;
                                        }
                                        // 110 creates an actor at (Actor.lastScreen,
                                        // Actor.scrollY) and grows its params to ten entries, with
                                        // the four parameters in entries 6 to 9 (the last a single
                                        // unsigned byte). It then links the actor with id p1 as
                                        // its only child; the copy assumes params has at most ten
                                        // entries.
                                        case 110: {
                                            short p1 = (short) ((scriptCopy[p] & 255) + ((scriptCopy[p + 1] & 255) << 8));
                                            p += 2;
                                            short p2 = (short) ((scriptCopy[p] & 255) + ((scriptCopy[p + 1] & 255) << 8));
                                            p += 2;
                                            short p3 = (short) ((scriptCopy[p] & 255) + ((scriptCopy[p + 1] & 255) << 8));
                                            p += 2;
                                            short p4 = (short) ((scriptCopy[p] & 255) + ((scriptCopy[p + 1] & 255) << 8));
                                            p += 2;
                                            int n1 = scriptCopy[p] & 255;
                                            Actor created = Actor.createActor(-8, Actor.lastScreen, Actor.scrollY);
                                            int[] values = new int[10];
                                            System.arraycopy(created.params, 0, values, 0, created.params.length);
                                            values[6] = p2;
                                            values[7] = p3;
                                            values[8] = p4;
                                            values[9] = n1;
                                            created.params = values;
                                            created.children = new Actor[1];
                                            created.children[0] = Actor.findActor(p1);
                                            break;
                                        }
                                        // 111 removes the actor with the given positive id; zero,
                                        // negative or unknown ids do nothing.
                                        case 111: {
                                            short p1 = (short) ((scriptCopy[p] & 255) + ((scriptCopy[p + 1] & 255) << 8));
                                            Actor kid = null;
                                            if (p1 > 0) {
                                                kid = Actor.findActor(p1);
                                            }
                                            if (kid != null) {
                                                kid.remove();
                                            }
                                            break;
                                        }
                                        // 112 works like 106 but is aimed at another actor by id,
                                        // with the channel actor passed as the last argument.
                                        case 112: {
                                            short p1 = (short) ((scriptCopy[p] & 255) + ((scriptCopy[p + 1] & 255) << 8));
                                            p += 2;
                                            short p2 = (short) ((scriptCopy[p] & 255) + ((scriptCopy[p + 1] & 255) << 8));
                                            p += 2;
                                            short p3 = (short) ((scriptCopy[p] & 255) + ((scriptCopy[p + 1] & 255) << 8));
                                            p += 2;
                                            short p4 = (short) ((scriptCopy[p] & 255) + ((scriptCopy[p + 1] & 255) << 8));
                                            p += 2;
                                            short p5 = (short) ((scriptCopy[p] & 255) + ((scriptCopy[p + 1] & 255) << 8));
                                            Actor kid = null;
                                            if (p1 > 0) {
                                                kid = Actor.findActor(p1);
                                            }
                                            if (kid != null) {
                                                kid.setPath(p2, p3, p4, p5, actor);
                                            }
                                            break;
                                        }
                                        case 113: {
                                            fastMode = true;
                                            break;
                                        }
                                    }
                                }
                                pos = savedPos + len;
                                continue;
                            }
                            switch (op) {
                                // Position keyframes read x and y every tick, but they become the
                                // target, with lastStep set, only while tick has not passed
                                // startStep; that target drives the easing after the command loop.
                                case 11:
                                case 12:
                                case 21:
                                case 31:
                                case 41: {
                                    short x = (short) ((script[pos] & 255) + ((script[pos + 1] & 255) << 8));
                                    pos += 2;
                                    short y = (short) ((script[pos] & 255) + ((script[pos + 1] & 255) << 8));
                                    pos += 2;
                                    if (tick <= startStep) {
                                        targetX = x;
                                        targetY = y;
                                        // For 21, a negative coordinate keeps the actor's current
                                        // value on that axis.
                                        if (op == 21) {
                                            if (x < 0) {
                                                targetX = actor.x;
                                            }
                                            if (y < 0) {
                                                targetY = actor.y;
                                            }
                                        }
                                        // For 12, the coordinates are shifted by Display2.offsetX
                                        // and Display2.offsetY.
                                        if (op == 12) {
                                            targetX -= Display2.offsetX;
                                            targetY -= Display2.offsetY;
                                        }
                                        // 11 and 12 also set the view directly, clamped to the
                                        // map: with mapPixelWidth 480 and viewWidth 240, a target
                                        // x of 300 becomes 240 and -10 becomes 0.
                                        if (op == 11 || op == 12) {
                                            if (tick == startStep) {
                                                Actor.resetMotion();
                                            }
                                            if (targetX < 0) {
                                                targetX = 0;
                                            } else if (targetX > mapPixelWidth - Display2.viewWidth) {
                                                targetX = mapPixelWidth - Display2.viewWidth;
                                            }
                                            if (targetY < 0) {
                                                targetY = 0;
                                            } else if (targetY > mapPixelHeight - Display2.viewHeight) {
                                                targetY = mapPixelHeight - Display2.viewHeight;
                                            }
                                            if (Actor.canvas != null) {
                                                Actor.canvas.setX(targetX);
                                                Actor.canvas.setY(targetY);
                                            }
                                        }
                                        lastStep = startStep;
                                    }
                                    // A type 3 channel whose first record is at step 0 places its
                                    // actor at the coordinates on tick 0 instead of easing.
                                    if (cmdType == 3 && tick == 0 && startStep == 0) {
                                        actor.setPosition(x, y);
                                        actor.refresh();
                                    }
                                    continue;
                                }
                                // Animation changes apply from the start step on. 22 reads a
                                // two-byte selector and 32 and 42 read one byte; a negative value
                                // is lifted by 256, so byte -56 gives 200.
                                case 22:
                                case 32:
                                case 42: {
                                    if (startStep <= tick) {
                                        int selector = script[pos];
                                        if (op == 22) {
                                            selector = (short) ((script[pos] & 255) + ((script[pos + 1] & 255) << 8));
                                        }
                                        if (selector < 0) {
                                            selector += 256;
                                        }
                                        actor.setAnimation(selector);
                                    }
                                    if (op == 22) {
                                        pos += 2;
                                        continue;
                                    }
                                    pos++;
                                    continue;
                                }
                                // Speed (23, 43) and angle (24, 44) take a four-byte little-endian
                                // value and apply from the start step on; the position always
                                // advances by four.
                                case 23:
                                case 43: {
                                    if (startStep <= tick) {
                                        actor.setSpeed((script[pos] & 255) + ((script[pos + 1] & 255) << 8)
                                                + ((script[pos + 2] & 255) << 16) + ((script[pos + 3] & 255) << 24));
                                    }
                                    pos += 4;
                                    continue;
                                }
                                case 24:
                                case 44: {
                                    if (startStep <= tick) {
                                        actor.setAngle((script[pos] & 255) + ((script[pos + 1] & 255) << 8)
                                                + ((script[pos + 2] & 255) << 16) + ((script[pos + 3] & 255) << 24));
                                    }
                                    pos += 4;
                                    continue;
                                }
                                // 25 and 34 to 39 carry parameters that are only skipped here.
                                case 25: {
                                    pos += 2;
                                    continue;
                                }
                                // 34 to 36 skip two extra bytes, then all six skip (op - 34) % 3 +
                                // 1 shorts: 35 skips 2 + 4 = 6 bytes, 37 skips 2 and 39 skips 6.
                                case 34:
                                case 35:
                                case 36:
                                    pos += 2;
                                case 37:
                                case 38:
                                case 39: {
                                    int nextPos;
                                    if ((nextPos = (op - 34) % 3 + 1) >= 1) {
                                        pos += 2;
                                    }
                                    if (nextPos >= 2) {
                                        pos += 2;
                                    }
                                    if (nextPos >= 3) {
                                        pos += 2;
                                    }
                                    continue;
                                }
                                // 99 moves the actor with id x using the other three values, only
                                // on the start tick; the eight bytes are consumed on every tick.
                                case 99: {
                                    short x = (short) ((script[pos] & 255) + ((script[pos + 1] & 255) << 8));
                                    pos += 2;
                                    short y = (short) ((script[pos] & 255) + ((script[pos + 1] & 255) << 8));
                                    pos += 2;
                                    short z = (short) ((script[pos] & 255) + ((script[pos + 1] & 255) << 8));
                                    pos += 2;
                                    short w = (short) ((script[pos] & 255) + ((script[pos + 1] & 255) << 8));
                                    pos += 2;
                                    Actor moved = Actor.findActor(x);
                                    if (tick == startStep) {
                                        Actor.moveActor(moved, y, z, w);
                                    }
                                    continue;
                                }
                            }
                        }
                        // Once tick reaches startStep, the position moves past this record. Before
                        // that it stays, so the same record and its target are decoded again next
                        // tick.
                        if (startStep == tick) {
                            sequenceOffsets[sceneIndex][cmdIndex] = pos;
                        } else if (startStep < tick) {
                            sequenceOffsets[sceneIndex][cmdIndex] = pos;
                        }
                        // Any channel with a record left keeps the scene running.
                        if (sequenceOffsets[sceneIndex][cmdIndex] < script.length - 2) {
                            allDone = 0;
                        }
                        // Eases toward the target by 1/(ticks left + 1): an actor at x 0 heading
                        // to 30 with lastStep 2 moves to 10 on tick 0, 20 on tick 1 and 30 on tick
                        // 2. On the last tick the divisor is 1, so integer division still lands
                        // exactly on the target.
                        if (lastStep >= 0) {
                            // Type 1 channels pan the camera instead, keeping the per-tick step in
                            // Actor.comboCount and Actor.panSpeedY.
                            if (cmdType == 1) {
                                Actor.comboCount = (targetX - Actor.lastScreen) / (lastStep - tick + 1);
                                Actor.lastScreen += Actor.comboCount;
                                Actor.panSpeedY = (targetY - Actor.scrollY) / (lastStep - tick + 1);
                                Actor.scrollY += Actor.panSpeedY;
                                Actor.setCamera(Actor.lastScreen, Actor.scrollY, 0, 3);
                            } else if (actor != null) {
                                actor.setPosition(actor.x + (targetX - actor.x) / (lastStep - tick + 1), actor.y + (targetY - actor.y) / (lastStep - tick + 1));
                            }
                        }
                    }
                }
                // pendingSubmode survives the end of a scene only as 5 or 6.
                if (allDone != 0) {
                    if (pendingSubmode != 6 && pendingSubmode != 5) {
                        pendingSubmode = -1;
                    }
                    // comboCount is saved because unloadScene zeroes it when no scene is left
                    // running; a chained scene gets it back if it was non-zero.
                    int savedCombo = comboCount;
                    unloadScene(sceneIndex);
                    // A chain queued by command 101 or by a type-2 action row starts here unless a
                    // dialog is open.
                    if (pendingLevel >= 0 && !dialogOpened) {
                        switchLevel(pendingLevel, false, false, true);
                        if (savedCombo != 0) {
                            comboCount = savedCombo;
                        }
                        // Rewinds the channels of the scene that just finished, not those of the
                        // chained one.
                        byte[][] scriptsAgain = levelData[sceneIndex];
                        for (int j = 0; j < scriptsAgain.length; j++) {
                            byte[] scriptAgain = scriptsAgain[j];
                            sequenceOffsets[sceneIndex][j] = (scriptAgain[scriptAgain.length - 2] & 255) + ((scriptAgain[scriptAgain.length - 1] & 255) << 8);
                        }
                        pendingLevel = -1;
                    }
                }
                // Runs for every scene that was running when this pass reached it, whether it
                // finished or not.
                finishScene(sceneIndex);
            }
        }
    }

    /**
     * Frees the action rows owned by scene index, but only while queuedScreen is 0 or below. With
     * restore, a row of type 2 queues the scene whose id is in column 0 as pendingLevel. A result
     * of 0 or -1 becomes -1, so scene 0 is never chained this way, and when several rows match the
     * last one wins.
     */
    private static void clearActionEntries(int index, boolean restore) {
        if (queuedScreen <= 0) {
            for (int i = 0; i < 20; i++) {
                if (actionTable[i][8] == index) {
                    if (actionTable[i][1] == 2 && restore) {
                        pendingLevel = findSequence(actionTable[i][0]);
                        if (pendingLevel <= 0) {
                            pendingLevel = -1;
                        }
                    }
                    actionTable[i][0] = -1;
                    actionTable[i][8] = -1;
                }
            }
        }
    }
}

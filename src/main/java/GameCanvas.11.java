/*
 * Runs a full-screen MIDP canvas game on its own thread: run() repaints about every frameDelay
 * milliseconds, and paint() does each frame's work. That work is snapshotting keys, computing
 * deltaTime, switching screens, passing numbered messages to handleMessage, updating and drawing.
 * Platform key events are mapped through two Hashtables into slots of keyState, whose signed
 * counters are copied to keyPrevState each frame so every query sees one stable snapshot. All
 * state is static and shared: threadState going negative ends the loop and destroys the MIDlet,
 * suspended and paintLocked gate painting, and startGameThread must run after construction so the
 * key arrays and Random exist. Helpers handle timed action rows, a round-robin cache of per-scene
 * actor lists, key-table lookups and table-based sine math.
 */
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Display2, Renderable, Updatable, Input, Runnable, KeyMap
{
    public static int lastScreen;
    /**
     * The active screen id; paint() moves nextScreen into it only when screenChangePending is set,
     * and keeps the previous id in lastScreen.
     */
    public static int screen;
    private static int nextScreen;
    public static boolean screenChangePending;
    private static boolean firstFrame;
    private static int frameCount;
    private static int screenFrames;
    private static int screenTime;
    private static int savedMenuY;
    private static int savedMenuX;
    private static boolean savedMenuFlag;
    private static boolean viewFlag;
    private static int[] stateValues;
    private static String[] texts;
    static final int[] fixedValues;
    private static byte[] byteData;
    private static int[] stateFlags;
    private static int stateIndex;
    static int counter;
    public static boolean isPaused;
    private static int stage;
    private static boolean singlePlayer;
    private static String[] labels;
    public static byte[] sharedBytes;
    public static int[] intValues;
    public static boolean optionFlag;
    public static boolean statusFlag;
    public static boolean actionFlag;
    private static short[][][] shapeData;
    private static Sprite currentSprite;
    private static Actor2 actor2;
    private static short[][] shortTable;
    private static boolean gameOver;
    private static int activeState;
    private static int currentState;
    private static int queuedState;
    public static boolean extraFlag;
    public static boolean modeFlag;
    private static boolean inputForced;
    public static boolean readyFlag;
    public static boolean toggleFlag;
    public static int primaryValue;
    public static int secondaryValue;
    private static int jumpTargetScene;
    public static int currentItem;
    public static boolean skipMode;
    public static int comboCount;
    /**
     * Twenty rows of nine ints read by processActionGroup: column 0 is the jump target (-1 marks
     * an unused row), 1 the row type, 2 an effect id that also selects the event bit, 3 a duration
     * in Actor ticks (-1 for no limit), 4 a mode, 5 and 6 x and y offsets, 7 the start tick and 8
     * the group number.
     */
    private static int[][] actionTable;
    private static int activeEffectIndex;
    /**
     * cacheSize slots, each pairing an id in actorIds with a row of actorsByScene and
     * actorScriptIndex that holds actorCounts entries, at most maxActors; cacheHead is the next
     * slot to overwrite.
     */
    private static int cacheSize;
    private static int maxActors;
    private static int cacheHead;
    private static int[] actorIds;
    public static Actor[][] actorsByScene;
    private static int[][] actorScriptIndex;
    private static int[] actorCounts;
    private static byte[][] extraKeyRows;
    private static byte[][] keyTable;
    public static Sprite[] sprites;
    private static boolean drawEnabled;
    private static boolean showFps;
    private static int frameTicks;
    private static int fpsValue;
    private static long fpsStart;
    private static MenuRenderer menuRenderer;
    public static boolean inputEnabled;
    private static Actor cameraTarget;
    public static Graphics screenGraphics = null;
    private static Graphics bufferGraphics = null;
    private static Graphics paintGraphics = null;
    static boolean suspended;
    /**
     * -1 before the thread starts and to stop it; run() loops while it is zero or more, and
     * paint() sets it to -1 on any exception, which ends the game.
     */
    static int threadState;
    private static long now;
    private static long lastPaintTime;
    private static boolean needsPaint;
    static int screenWidth = 400;
    static int screenHeight = 240;
    private static Display display;
    /**
     * Set from construction until run() starts and during each paint(), so paint() returns early
     * before the key arrays exist and cannot re-enter itself.
     */
    private static boolean paintLocked;
    private static MIDlet midlet;
    private static int frameDelay = 100;
    private long lastFrameTime;
    static int deltaTime;
    private static long lastTick;
    private static int totalTime;
    private static int frameNumber;
    static GameCanvas instance;
    /**
     * Signed per-slot counters: 0 is idle, a positive value counts frames held (capped at 126), a
     * negative value is a release carrying the negated count. keyPrevState is the copy taken at
     * the start of each paint() and is what the query methods read.
     */
    private static byte[] keyPrevState;
    private static byte[] keyState;
    /**
     * While positive, paint() clears input every frame and counts this down by deltaTime;
     * Integer.MAX_VALUE is never counted down.
     */
    private static int shakeTime;
    private static Hashtable keyMapDown;
    private static Hashtable softKeyMap;
    /**
     * Length of both key arrays; every mapped slot, the highest being 24, must stay below it.
     */
    private static int keyCount = 25;
    private static Random random;
    private static int[] sineTable;
    /**
     * sineValue's quadrant folding relies on halfTurn, threeQuarterTurn and fullTurn being two,
     * three and four times quarterTurn, and reads sineTable at indexes 0 to quarterTurn.
     */
    static final int quarterTurn;
    static final int halfTurn;
    static final int threeQuarterTurn;
    static final int fullTurn;
    private static byte[][] tileData;
    
    /**
     * Scans actionTable for live rows of the given group and runs each row's effect or timer,
     * stopping at the first row that triggers. That row then sets jumpTargetScene, switches its
     * group off and, in Actor mode 1, skips queued items of the same group. Because the loop
     * breaks with row still pointing at the triggering row, the code after it reads that row's
     * columns.
     */
    private static void processActionGroup(final int group) {
        boolean triggered = false;
        int row;
        for (row = 0; row < 20; ++row) {
            if (GameCanvas.actionTable[row][8] == group && GameCanvas.actionTable[row][0] != -1) {
                // A row is active while fewer than column 3 ticks have passed since its start tick
                // in column 7, or always when column 3 is -1; with a start of 100 and a duration
                // of 30 it is active at tick 129 and inactive from tick 130.
                final boolean active = Actor.tick - GameCanvas.actionTable[row][7] < GameCanvas.actionTable[row][3] || GameCanvas.actionTable[row][3] == -1;
                final int mode = GameCanvas.actionTable[row][4];
                switch (GameCanvas.actionTable[row][1]) {
                    // Effect row: the effect is created on the start tick, updated on later active
                    // ticks, and cancelled once the time has run out.
                    case 0: {
                        final Actor player = Actor.player;
                        if (active) {
                            if (GameCanvas.actionTable[row][7] == Actor.tick) {
                                int duration;
                                if ((duration = GameCanvas.actionTable[row][3]) == -1) {
                                    duration = -1;
                                }
                                // Modes 0, 3 and 4 create an effect from column 2, any other mode
                                // clears the player's effect. With a partner the effect is placed
                                // 40 pixels above the partner, and mode 3 then moves it to the
                                // player's position plus the offsets in columns 5 and 6.
                                if (mode != 0 && 3 != mode && 4 != mode) {
                                    player.setEffect(null);
                                }
                                else {
                                    player.setEffect(player.createEffect(GameCanvas.actionTable[row][2], duration));
                                    if (Actor.hasPartner()) {
                                        player.getEffect().setPosition(Actor.partner.x, Actor.partner.positions[1] - 40);
                                    }
                                    if (3 == mode) {
                                        player.getEffect().setPosition(player.x + GameCanvas.actionTable[row][5], player.y + GameCanvas.actionTable[row][6]);
                                    }
                                }
                            }
                            else {
                                // In skip mode the running effect is stopped before this tick's
                                // update.
                                if (GameCanvas.skipMode && player.getEffect() != null) {
                                    player.getEffect().stop();
                                }
                                player.updateEffect();
                                // Mode 4 reattaches the effect and keeps it 40 pixels above the
                                // player's positions[1] on every tick.
                                if (4 == mode) {
                                    player.attachEffect();
                                    player.getEffect().setPosition(player.x, player.positions[1] - 40);
                                }
                            }
                            // The tested mask is 1 shifted by column 2, so an effect id of 3 tests
                            // mask 8; when that event fires the row triggers and any effect is
                            // finished.
                            if (Actor.testEvent(1 << GameCanvas.actionTable[row][2], false)) {
                                triggered = true;
                                if (player.getEffect() != null) {
                                    player.finishEffect();
                                }
                            }
                            break;
                        }
                        if (player.getEffect() != null) {
                            player.cancelEffect();
                        }
                        break;
                    }
                    // Timer row: it triggers only once its duration has run out, so a row with
                    // duration -1 never triggers here.
                    case 2:
                        if (!active) {
                            triggered = true;
                        }
                        break;
                    default:
                        break;
                }
            }
            if (triggered) {
                break;
            }
        }
        if (triggered) {
            // The target scene comes from resolveJumpScene on column 0; a result of zero or less
            // is stored as -1.
            if ((GameCanvas.jumpTargetScene = resolveJumpScene(GameCanvas.actionTable[row][0])) <= 0) {
                GameCanvas.jumpTargetScene = -1;
            }
            setGroupEnabled(GameCanvas.actionTable[row][8], false);
            if (GameCanvas.activeEffectIndex > 0) {
                GameCanvas.activeEffectIndex = -1;
            }
            if (Actor.checkMode(1)) {
                // Removes queued items while the current one belongs to this group, stopping at
                // the first that does not or when none remain.
                while (hasMoreActions()) {
                    if (GameCanvas.currentItem != group) {
                        break;
                    }
                    skipCurrentItem();
                }
            }
        }
    }
    
    private static int renderableValue(final int id) {
        return valueTable[id - 100];
    }
    
    /**
     * Returns the slot already holding actorId, otherwise writes the id into the slot at cacheHead
     * and advances it round-robin; with cacheSize 4 and cacheHead 3, a miss returns slot 3 and
     * wraps cacheHead to 0.
     */
    private static int findOrAddActorSlot(final int actorId) {
        for (int i = 0; i < GameCanvas.cacheSize; ++i) {
            if (GameCanvas.actorIds[i] == actorId) {
                return i;
            }
        }
        // Not cached yet: take the next slot in round-robin order.
        GameCanvas.actorIds[GameCanvas.cacheHead] = actorId;
        final int slot = GameCanvas.cacheHead;
        if (++GameCanvas.cacheHead == GameCanvas.cacheSize) {
            GameCanvas.cacheHead = 0;
        }
        return slot;
    }
    
    /**
     * Marks every slot as holding id -1 with an empty list and restarts the round-robin at slot 0.
     */
    public static void clearActorCaches() {
        for (int i = 0; i < GameCanvas.cacheSize; ++i) {
            GameCanvas.actorIds[i] = -1;
            GameCanvas.actorCounts[i] = 0;
        }
        GameCanvas.cacheHead = 0;
    }
    
    /**
     * Removes the first entry in the slot's list whose script index matches, after flagging the
     * actor and restoring its position and state, then closes the gap so the list stays packed in
     * actorCounts entries. Nothing happens when no entry matches.
     */
    private static void removeActorFromScene(final int scriptIndex, final int slot) {
        for (int i = 0; i < GameCanvas.actorCounts[slot]; ++i) {
            if (GameCanvas.actorScriptIndex[slot][i] == scriptIndex) {
                GameCanvas.actorsByScene[slot][i].setFlags(65536);
                if (GameCanvas.actorsByScene[slot][i] == Actor.isBlocking) {
                    Actor.releaseBlocking();
                }
                final Actor actor;
                // When screenY differs from this constant the actor is moved to the values stored
                // in it; otherwise only a player in state 65536 or 131072 is lifted, reset and set
                // to state 65536.
                if ((actor = GameCanvas.actorsByScene[slot][i]).screenY != -86065491) {
                    final boolean wasFlagged = actor.hasFlag(4194304);
                    // screenY packs two values: the high and the low 16 bits.
                    actor.moveTo(actor.getLayer(), actor.screenY >>> 16, actor.screenY & 0xFFFF);
                    // For the player, a set 4194304 flag means it is lifted by its height, reset
                    // and stepped back one animation frame; a state of 65536 or 131072 is then
                    // forced to 65536 with argument 0.
                    if (actor == Actor.player) {
                        if (wasFlagged) {
                            actor.setDirection(-1);
                            actor.setY(actor.y - actor.getHeight());
                            actor.reset();
                            actor.currentImage.setFrame(actor.currentImage.getFrame() - 1);
                        }
                        actor.refresh();
                        if (Actor.player.state == 65536 || Actor.player.state == 131072) {
                            actor.setState(65536, 0);
                        }
                    }
                }
                else if (actor == Actor.player && (Actor.player.state == 65536 || Actor.player.state == 131072)) {
                    actor.setDirection(-1);
                    actor.setY(actor.y - actor.getHeight());
                    actor.reset();
                    actor.setState(65536, 0);
                }
                // Removing the player drops any running combo.
                if (actor == Actor.player && GameCanvas.comboCount > 0) {
                    GameCanvas.comboCount = 0;
                }
                if (Actor.hasPartner() && actor == Actor.partner) {
                    Actor.partner.reset();
                }
                // Shifts later entries down one place; at index maxActors - 1 there is no next
                // entry to copy, so that cell is cleared instead of reading past the array.
                for (int j = i; j < GameCanvas.actorCounts[slot]; ++j) {
                    if (j == GameCanvas.maxActors - 1) {
                        GameCanvas.actorsByScene[slot][j] = null;
                        GameCanvas.actorScriptIndex[slot][j] = 0;
                        break;
                    }
                    GameCanvas.actorsByScene[slot][j] = GameCanvas.actorsByScene[slot][j + 1];
                    GameCanvas.actorScriptIndex[slot][j] = GameCanvas.actorScriptIndex[slot][j + 1];
                }
                --GameCanvas.actorCounts[slot];
                // Clears the old last position after the count drops, so no reference stays beyond
                // actorCounts.
                GameCanvas.actorsByScene[slot][GameCanvas.actorCounts[slot]] = null;
                break;
            }
        }
    }
    
    /**
     * Linear search on the first byte of each row; returns -1 when no row matches.
     */
    private static byte findKeyIndex(final byte[][] rows, final byte key) {
        for (byte index = 0; index < rows.length; ++index) {
            if (rows[index][0] == key) {
                return index;
            }
        }
        return -1;
    }
    
    /**
     * Indexes one combined space with keyTable rows first. When the current state flag is 41, only
     * extraKeyRows is searched and the result is offset by keyTable.length, so with 10 keyTable
     * rows a match in extra row 2 gives 12. That combined size is what the constructor passes to
     * Sprite.initCache.
     */
    private static byte keyIndexOf(final byte key) {
        if (GameCanvas.stateFlags != null && GameCanvas.stateFlags[GameCanvas.stateIndex] == 41) {
            if (findKeyIndex(extraKeyRows, key) != -1) {
                return (byte)(findKeyIndex(extraKeyRows, key) + keyTable.length);
            }
            return -1;
        }
        else {
            return findKeyIndex(keyTable, key);
        }
    }
    
    /**
     * Stores the shared instance, MIDlet and Display, builds both key maps and starts on screen 1
     * with no pending change; threadState -1 and paintLocked true keep paint() idle until
     * startGameThread and run() take over. keyTable and extraKeyRows must already be set, because
     * their lengths are read here.
     */
    GameCanvas(final Object midletObject, final Object displayObject) {
        GameCanvas.instance = this;
        GameCanvas.threadState = -1;
        GameCanvas.paintLocked = true;
        GameCanvas.midlet = (MIDlet)midletObject;
        GameCanvas.display = (Display)displayObject;
        this.enterFullScreen();
        GameCanvas.softKeyMap = new Hashtable();
        (GameCanvas.keyMapDown = new Hashtable()).put(new Integer(48), new Integer(6));
        GameCanvas.keyMapDown.put(new Integer(49), new Integer(7));
        GameCanvas.keyMapDown.put(new Integer(50), new Integer(1));
        GameCanvas.keyMapDown.put(new Integer(51), new Integer(9));
        GameCanvas.keyMapDown.put(new Integer(52), new Integer(3));
        GameCanvas.keyMapDown.put(new Integer(53), new Integer(5));
        GameCanvas.keyMapDown.put(new Integer(54), new Integer(4));
        GameCanvas.keyMapDown.put(new Integer(55), new Integer(13));
        GameCanvas.keyMapDown.put(new Integer(56), new Integer(2));
        GameCanvas.keyMapDown.put(new Integer(57), new Integer(15));
        GameCanvas.keyMapDown.put(new Integer(35), new Integer(17));
        GameCanvas.keyMapDown.put(new Integer(42), new Integer(16));
        GameCanvas.keyMapDown.put(new Integer(-6), new Integer(18));
        GameCanvas.keyMapDown.put(new Integer(-7), new Integer(19));
        GameCanvas.keyMapDown.put(new Integer(-8), new Integer(24));
        // softKeyMap is consulted only when keyMapDown has no entry for the code.
        GameCanvas.softKeyMap.put(new Integer(-5), new Integer(5));
        GameCanvas.softKeyMap.put(new Integer(-1), new Integer(1));
        GameCanvas.softKeyMap.put(new Integer(-2), new Integer(2));
        GameCanvas.softKeyMap.put(new Integer(-3), new Integer(3));
        GameCanvas.softKeyMap.put(new Integer(-4), new Integer(4));
        GameCanvas.lastTick = System.currentTimeMillis();
        this.lastFrameTime = GameCanvas.lastTick;
        Sprite.initCache(GameCanvas.keyTable.length + GameCanvas.extraKeyRows.length);
        // These replace the slots set above for '2', '4', '6', '8' and '5', so those keys end up
        // in slots 8, 10, 12, 14 and 11.
        putKeyMapping(false, 50, 8);
        putKeyMapping(false, 52, 10);
        putKeyMapping(false, 54, 12);
        putKeyMapping(false, 56, 14);
        putKeyMapping(false, 53, 11);
        GameCanvas.menuRenderer = MenuRenderer.create(this);
        GameCanvas.screen = 1;
        GameCanvas.lastScreen = -1;
        GameCanvas.nextScreen = -1;
        GameCanvas.screenChangePending = false;
        GameCanvas.firstFrame = true;
        GameCanvas.screenFrames = 0;
        GameCanvas.screenTime = 0;
    }
    
    /**
     * Only an idle or released slot changes: a pending release is discarded and the count starts
     * at 1, so repeat events while the key is held do nothing; paint() advances the count each
     * frame.
     */
    protected final void keyPressed(final int keyCode) {
        if (GameCanvas.inputEnabled || GameCanvas.inputForced) {
            final byte mapKeyCode = mapKeyCode(keyCode);
            if (GameCanvas.keyState != null && GameCanvas.keyState[mapKeyCode] <= 0) {
                if (GameCanvas.keyState[mapKeyCode] < 0) {
                    GameCanvas.keyState[mapKeyCode] = 0;
                }
                // The cap keeps the counter within a byte.
                if (GameCanvas.keyState[mapKeyCode] < 126) {
                    ++GameCanvas.keyState[mapKeyCode];
                }
            }
        }
    }
    
    /**
     * Negating the held count marks a release, so a key held 5 frames becomes -5; paint() shows it
     * for one frame and then sets it to 0.
     */
    protected final void keyReleased(final int keyCode) {
        if (GameCanvas.inputEnabled || GameCanvas.inputForced) {
            final byte mapKeyCode = mapKeyCode(keyCode);
            if (GameCanvas.keyState != null && GameCanvas.keyState[mapKeyCode] > 0) {
                GameCanvas.keyState[mapKeyCode] = (byte)(-GameCanvas.keyState[mapKeyCode]);
            }
        }
    }
    
    public final void hideNotify() {
        // Suspension runs before message 5 so timing and sound state are already frozen when it is
        // handled.
        suspendGame();
        this.handleMessage(5);
    }
    
    public final void showNotify() {
        // Resuming first resets the clocks and keys before message 4 is handled.
        this.resumeGame();
        this.handleMessage(4);
    }
    
    // Smooths a 64-wide buffer row by row: each cell averages four neighbours and fades by one step.
    static void buildNoiseTable() {
        for (int i = 8064; i < 8192; ++i) {
            ((byte[]) null)[i] = (byte)(127 * (GameCanvas.random.nextInt() & 0x1));
        }
        int rowStart = 0;
        int outStart = 0;
        for (int row = 0; row < 126; ++row) {
            final int nextRow = rowStart + 64;
            final int belowRow = nextRow + 64;
            for (int col = 0; col < 1; ++col) {
                int value;
                if ((value = (((byte[]) null)[nextRow + col] + ((byte[]) null)[nextRow + (col - 1 & 0x3F)]
                        + ((byte[]) null)[nextRow + (col + 1 & 0x3F)] + ((byte[]) null)[belowRow + col]) >> 2) > 0) {
                    --value;
                }
                ((byte[]) null)[rowStart + col] = (byte) value;
                ((int[]) null)[outStart + col] = ((int[]) null)[value];
            }
            for (int col = 1; col < 63; ++col) {
                int index = nextRow + col - 1;
                int sum = ((byte[]) null)[index++];
                sum += ((byte[]) null)[index++];
                sum += ((byte[]) null)[index];
                sum += ((byte[]) null)[belowRow + col];
                int value;
                if ((value = sum >> 2) > 0) {
                    --value;
                }
                ((byte[]) null)[rowStart + col] = (byte) value;
                ((int[]) null)[outStart + col] = ((int[]) null)[value];
            }
            for (int col = 63; col < 64; ++col) {
                int value;
                if ((value = (((byte[]) null)[nextRow + col] + ((byte[]) null)[nextRow + (col - 1 & 0x3F)]
                        + ((byte[]) null)[nextRow + (col + 1 & 0x3F)] + ((byte[]) null)[belowRow + col]) >> 2) > 0) {
                    --value;
                }
                ((byte[]) null)[rowStart + col] = (byte) value;
                ((int[]) null)[outStart + col] = ((int[]) null)[value];
            }
            outStart += 64;
            for (int copy = 1; copy < 2; ++copy) {
                System.arraycopy(null, outStart - 64, null, outStart, 64);
                outStart += 64;
            }
            rowStart += 64;
        }
    }
    
    /**
     * Saves the clip, clips to width by height at the origin, draws 64-pixel columns across the
     * 400-pixel width and restores the clip. The first column starts at minus the camera x modulo
     * 64, so a camera x of 70 starts at -6, then 58, 122 and so on, scrolling the band with the
     * camera.
     */
    static void drawBand(final int x, final int y, final int width, final int height, final int flags) {
        final int clipX = GameCanvas.screenGraphics.getClipX();
        final int clipY = GameCanvas.screenGraphics.getClipY();
        final int clipWidth = GameCanvas.screenGraphics.getClipWidth();
        final int clipHeight = GameCanvas.screenGraphics.getClipHeight();
        setClip(GameCanvas.screenGraphics, 0, 0, width, height);
        for (int tileX = -(Actor.camera.positions[0] & 0x3F); tileX < 400; tileX += 64) {
            drawImageRegion(GameCanvas.screenGraphics, null, 0, 64, tileX, height + 0 - 256 + 4, 64, 256, true, true, 0, -1, true);
        }
        setClip(GameCanvas.screenGraphics, clipX, clipY, clipWidth, clipHeight);
    }
    
    public static void setCameraTarget(final Actor target) {
        GameCanvas.cameraTarget = target;
    }
    
    /**
     * Acts once per suspension, guarded by suspended. activeState becomes the queued state when
     * one is set (0 or more), otherwise the current state; if isSoundPlaying reports true for it
     * gameOver is set, and otherwise a current state of 1 drops to -1. All Actor2 objects are then
     * paused.
     */
    public static void suspendGame() {
        if (!GameCanvas.suspended) {
            GameCanvas.suspended = true;
            if (GameCanvas.queuedState >= 0) {
                GameCanvas.activeState = GameCanvas.queuedState;
            }
            else {
                GameCanvas.activeState = GameCanvas.currentState;
            }
            if (!isSoundPlaying(GameCanvas.activeState)) {
                if (GameCanvas.currentState == 1) {
                    GameCanvas.currentState = -1;
                }
            }
            else {
                GameCanvas.gameOver = true;
            }
            Actor2.pauseAll();
        }
    }
    
    /**
     * Does nothing while a thread already runs (threadState 0 or more). Allocates fresh key
     * arrays, seeds the shared Random from the clock and starts run() on a new thread; until then
     * keyState is null and key events are ignored.
     */
    protected final void startGameThread() {
        if (GameCanvas.threadState >= 0) {
            return;
        }
        GameCanvas.screenWidth = 400;
        GameCanvas.screenHeight = 240;
        GameCanvas.keyPrevState = new byte[GameCanvas.keyCount];
        GameCanvas.keyState = new byte[GameCanvas.keyCount];
        final long currentTimeMillis = System.currentTimeMillis();
        if (GameCanvas.random == null) {
            GameCanvas.random = new Random(currentTimeMillis);
        }
        else {
            GameCanvas.random.setSeed(currentTimeMillis);
        }
        GameCanvas.threadState = 0;
        new Thread(this).start();
    }
    
    /**
     * Restarts the clocks at the current time so the next deltaTime excludes the suspended period,
     * and clears keys so presses from before the suspension are not seen. A repaint is requested
     * only when no paint is in progress.
     */
    protected final void resumeGame() {
        if (GameCanvas.suspended) {
            GameCanvas.now = System.currentTimeMillis();
            GameCanvas.lastTick = GameCanvas.now;
            this.lastFrameTime = GameCanvas.now;
            GameCanvas.suspended = false;
            this.enterFullScreen();
            GameCanvas.needsPaint = true;
            if (!GameCanvas.paintLocked) {
                this.repaint();
            }
            clearKeyStates();
        }
    }
    
    public final void sizeChanged(final int width, final int height) {
    }
    
    private void enterFullScreen() {
        this.setFullScreenMode(true);
        if (GameCanvas.display != null && GameCanvas.display.getCurrent() != this) {
            GameCanvas.display.setCurrent(this);
        }
    }
    
    /**
     * Loops until threadState goes negative: each pass paints synchronously through repaint and
     * serviceRepaints, then sleeps out the rest of frameDelay. When the loop ends, or an exception
     * escapes, it drops the key and tile arrays and calls notifyDestroyed, ending the MIDlet.
     */
    public final void run() {
        try {
            this.enterFullScreen();
            GameCanvas.paintLocked = false;
            while (GameCanvas.threadState >= 0) {
                if (!GameCanvas.suspended) {
                    this.repaint();
                    this.serviceRepaints();
                    GameCanvas.needsPaint = false;
                    final long currentTimeMillis = System.currentTimeMillis();
                    // Math.min stops a clock that stepped backwards from making the elapsed time
                    // negative.
                    this.lastFrameTime = Math.min(this.lastFrameTime, currentTimeMillis);
                    // Sleeps frameDelay minus the time spent painting, at least 1 ms; with 100 ms
                    // and a 30 ms paint it sleeps 70 ms.
                    Thread.sleep(Math.max(1L, GameCanvas.frameDelay - (currentTimeMillis - this.lastFrameTime)));
                    this.lastFrameTime = System.currentTimeMillis();
                }
                else {
                    this.lastFrameTime = Math.min(this.lastFrameTime, System.currentTimeMillis());
                    // While suspended it only polls once a millisecond.
                    Thread.sleep(1L);
                }
            }
        }
        catch (Exception ex) {
            GameCanvas.threadState = -1;
        }
        GameCanvas.keyPrevState = null;
        GameCanvas.keyState = null;
        GameCanvas.tileData = null;
        System.gc();
        GameCanvas.midlet.notifyDestroyed();
    }
    
    /**
     * Does one whole game frame under paintLocked. Keys are snapshotted first so all handlers see
     * the same input, then deltaTime is computed, then a pending screen change and first-frame
     * setup run before update (message 1) and draw (message 2). Any exception sets threadState to
     * -1, which stops run().
     */
    public final void paint(final Graphics graphics) {
        GameCanvas.paintGraphics = graphics;
        final long previousPaintTime = GameCanvas.lastPaintTime;
        final long elapsed = System.currentTimeMillis() - previousPaintTime;
        GameCanvas.lastPaintTime = System.currentTimeMillis();
        // A gap of over two seconds between paints is handled like an interruption: a suspend and
        // resume cycle resets the clocks and clears input. The first paint has no previous one.
        if (elapsed > 2000 && previousPaintTime != 0L) {
            suspendGame();
            this.resumeGame();
        }
        if (GameCanvas.suspended || GameCanvas.paintLocked) {
            return;
        }
        GameCanvas.paintLocked = true;
        // Copies each counter to keyPrevState, then advances it: a release becomes 0 and a press
        // counts up. A key pressed between frames is seen once as 1, then as 2, 3 and so on while
        // held, and after release as its negative count for exactly one frame.
        for (int i = 0; i < GameCanvas.keyCount; ++i) {
            GameCanvas.keyPrevState[i] = GameCanvas.keyState[i];
            if (GameCanvas.keyState[i] != 0) {
                if (GameCanvas.keyState[i] < 0) {
                    GameCanvas.keyState[i] = 0;
                }
                else if (GameCanvas.keyState[i] < 126) {
                    ++GameCanvas.keyState[i];
                    // Keys from index 18 on are turned into a release right after being counted.
                    if (i >= 18) {
                        GameCanvas.keyState[i] = (byte)(-GameCanvas.keyState[i]);
                    }
                }
            }
        }
        // Uses the previous frame's deltaTime, since the new one is computed below.
        if (GameCanvas.shakeTime > 0) {
            if (GameCanvas.shakeTime != Integer.MAX_VALUE) {
                GameCanvas.shakeTime -= GameCanvas.deltaTime;
            }
            clearKeyStates();
        }
        // Elapsed time is clamped to 0 to 1000 ms, so a clock step backwards or a long stall
        // cannot produce a negative or huge step.
        GameCanvas.deltaTime = (int)((GameCanvas.now = System.currentTimeMillis()) - GameCanvas.lastTick);
        if (GameCanvas.deltaTime < 0) {
            GameCanvas.deltaTime = 0;
        }
        if (GameCanvas.deltaTime > 1000) {
            GameCanvas.deltaTime = 1000;
        }
        GameCanvas.lastTick = GameCanvas.now;
        GameCanvas.totalTime += GameCanvas.deltaTime;
        ++GameCanvas.frameNumber;
        try {
            GameCanvas.bufferGraphics = graphics;
            GameCanvas.screenGraphics = graphics;
            // The old screen gets message 3 before screen changes; firstFrame then gives the new
            // screen message 0 in the same frame, with its frame and time counters reset to 0.
            if (GameCanvas.screenChangePending) {
                this.handleMessage(3);
                GameCanvas.screenChangePending = false;
                GameCanvas.firstFrame = true;
                GameCanvas.lastScreen = GameCanvas.screen;
                GameCanvas.screen = GameCanvas.nextScreen;
                GameCanvas.nextScreen = -1;
            }
            if (GameCanvas.firstFrame) {
                GameCanvas.firstFrame = false;
                GameCanvas.screenFrames = 0;
                GameCanvas.screenTime = 0;
                this.handleMessage(0);
            }
            if (GameCanvas.menuRenderer != null) {
                GameCanvas.menuRenderer.update();
            }
            // While paused only handleInput runs, plus Actor.updateScene on screen 12, in place of
            // message 1.
            if (GameCanvas.isPaused) {
                handleInput();
                if (12 == GameCanvas.screen) {
                    Actor.updateScene(0);
                }
            }
            else {
                this.handleMessage(1);
            }
            ++GameCanvas.frameCount;
            ++GameCanvas.screenFrames;
            GameCanvas.screenTime += GameCanvas.deltaTime;
            Actor2.updateAll();
            if (!GameCanvas.isPaused) {
                this.handleMessage(2);
                if (GameCanvas.screen != 22) {
                    renderCurrentScreen();
                }
                else {
                    GameCanvas.screenGraphics.setColor(16711937);
                }
            }
            else if (GameCanvas.drawEnabled || GameCanvas.needsPaint) {
                this.handleMessage(2);
                if (GameCanvas.screen != 19 && GameCanvas.screen != 23) {
                    paintCurrentView();
                    final int savedMenuY = GameCanvas.savedMenuY;
                    final int savedMenuX = GameCanvas.savedMenuX;
                    final boolean savedMenuFlag = GameCanvas.savedMenuFlag;
                    if (GameCanvas.stage == 1) {
                        if (GameCanvas.singlePlayer) {
                            setMenuState(2, 0, true);
                        }
                        else {
                            setMenuState(7, 6, false);
                        }
                    }
                    else {
                        setMenuState(-1, 1, true);
                    }
                    renderCurrentScreen();
                    setMenuState(savedMenuX, savedMenuY, savedMenuFlag);
                }
                GameCanvas.drawEnabled = false;
            }
            Actor.actionBlocked = false;
            // FPS is frames counted over a window of just over a second, scaled to one second: 25
            // frames in 1250 ms gives 20. The overlay is drawn only when sprites[75] has a buffer.
            if (GameCanvas.showFps) {
                ++GameCanvas.frameTicks;
                final long currentTimeMillis;
                if ((currentTimeMillis = System.currentTimeMillis()) - GameCanvas.fpsStart > 1000L) {
                    GameCanvas.fpsValue = 1000 * GameCanvas.frameTicks / (int)(currentTimeMillis - GameCanvas.fpsStart);
                    GameCanvas.frameTicks = 0;
                    GameCanvas.fpsStart = currentTimeMillis;
                }
                if (GameCanvas.sprites != null && GameCanvas.sprites[75] != null && GameCanvas.sprites[75].buffer != null) {
                    setClip(GameCanvas.screenGraphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    GameCanvas.screenGraphics.setColor(-16777216);
                    fillMirroredRect(GameCanvas.screenGraphics, 0, 0, GameCanvas.screenWidth / 3, 20);
                    GameCanvas.sprites[75].setPalette(1);
                    GameCanvas.sprites[75].drawString(GameCanvas.screenGraphics, new StringBuffer().append("FPS = ").append(GameCanvas.fpsValue).toString(), 5, 5, 20);
                }
            }
        }
        catch (Exception ex) {
            GameCanvas.threadState = -1;
        }
        // Released even after an exception, so the next paint can run.
        GameCanvas.paintLocked = false;
        GameCanvas.paintGraphics = null;
    }
    
    /**
     * Replaces any existing mapping for keyCode in keyMapDown with action.
     */
    private static void putKeyMapping(final boolean flag, final int keyCode, final int action) {
        final Integer key = new Integer(keyCode);
        final Hashtable keyMapDown;
        Integer previous;
        if ((previous = (Integer)(keyMapDown = GameCanvas.keyMapDown).get(key)) != null) {
            keyMapDown.remove(key);
        }
        keyMapDown.put(key, new Integer(action));
    }
    
    /**
     * Codes missing from both maps, and all codes before the maps exist, fall into slot 0.
     */
    private static byte mapKeyCode(final int keyCode) {
        final Integer key = new Integer(keyCode);
        if (GameCanvas.keyMapDown == null) {
            return 0;
        }
        final Integer mapped;
        if ((mapped = (Integer)GameCanvas.keyMapDown.get(key)) != null) {
            return mapped.byteValue();
        }
        final Integer softMapped;
        if ((softMapped = (Integer)GameCanvas.softKeyMap.get(key)) != null) {
            return softMapped.byteValue();
        }
        return 0;
    }
    
    /**
     * Zeroes both the live counters and the snapshot, so a key held across this call counts only
     * after it is pressed again.
     */
    public static void clearKeyStates() {
        if (GameCanvas.keyPrevState != null && GameCanvas.keyState != null) {
            for (int i = 0; i < GameCanvas.keyCount; ++i) {
                GameCanvas.keyPrevState[i] = (GameCanvas.keyState[i] = 0);
            }
        }
    }
    
    /**
     * True for any positive snapshot value, including the first frame, when isJustPressed is also
     * true.
     */
    public static boolean isKeyHeld(final int key) {
        return GameCanvas.keyPrevState[key] > 0;
    }
    
    /**
     * Scans from the highest slot down, so when several keys are newly pressed the largest slot
     * index wins; -1 when none is.
     */
    public static int findJustPressed() {
        int key = GameCanvas.keyCount;
        while (--key >= 0) {
            if (GameCanvas.keyPrevState[key] == 1) {
                return key;
            }
        }
        return -1;
    }
    
    /**
     * Same downward scan, for a slot whose snapshot value is a release.
     */
    private static int findJustReleased() {
        int key = GameCanvas.keyCount;
        while (--key >= 0) {
            if (GameCanvas.keyPrevState[key] < 0) {
                return key;
            }
        }
        return -1;
    }
    
    public static boolean isJustPressed(final int key) {
        return GameCanvas.keyPrevState[key] == 1;
    }
    
    public static boolean isJustReleased(final int key) {
        return GameCanvas.keyPrevState[key] < 0;
    }
    
    /**
     * Returns min plus the absolute value of nextInt modulo the span, giving a value in [min,
     * max): with min 3, max 7 and a draw of 10 the result is 3 + 10 % 4 = 5. Equal bounds return
     * max.
     */
    static int randomRange(final int min, final int max) {
        if (max != min) {
            int value;
            if ((value = GameCanvas.random.nextInt()) < 0) {
                value = -value;
            }
            return min + value % (max - min);
        }
        return max;
    }
    
    // Sine lookup using a table that covers one quarter turn.
    static int sineValue(final int angle) {
        int value = angle;
        if (value < 0) {
            value = -value;
        }
        final int index;
        // The masked index stays within one turn only when fullTurn is a power of two. Each
        // quadrant is folded onto the quarter table, so an index of halfTurn + 10 lands in the
        // third branch and returns -sineTable[10].
        if ((index = (value & GameCanvas.fullTurn - 1)) <= GameCanvas.quarterTurn) {
            return GameCanvas.sineTable[index];
        }
        if (index < GameCanvas.halfTurn) {
            return -GameCanvas.sineTable[GameCanvas.halfTurn - index];
        }
        if (index <= GameCanvas.threeQuarterTurn) {
            return -GameCanvas.sineTable[index - GameCanvas.halfTurn];
        }
        return GameCanvas.sineTable[GameCanvas.fullTurn - index];
    }
    
    /**
     * Returns sineValue(quarterTurn - angle) divided by sineValue(angle) and scaled by 256, so the
     * result carries 8 fractional bits; a zero sine returns Integer.MAX_VALUE instead of dividing
     * by zero.
     */
    static int tangentRatio(final int angle) {
        final int sine;
        if ((sine = sineValue(angle)) == 0) {
            return Integer.MAX_VALUE;
        }
        return (sineValue(GameCanvas.quarterTurn - angle) << 8) / sine;
    }
}

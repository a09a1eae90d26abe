/*
 * Runs the game's main canvas: it draws each frame and the in-game HUD (status widgets, sliding
 * message bar, letterbox bars, banner, key overlay), advances game state once per tick, and
 * manages up to 44 sound ids. Load state lives in soundUnloaded, where 0 means loaded and 1 means not
 * loaded. Blocks are read from resource "/2", handed to Actor2, and later unloaded according to
 * the per-row tables in stageSoundKeep. updateGame reads keys, matches them against the bonusCode and
 * cheatCode sequences, steps frames, and on its first idle tick switches to queuedScreen and
 * enters pendingLevel. All state is static, so every method works on one shared game instance, and
 * touch events go to the InputHandler in hud.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Display2, Renderable, Updatable, Input, Runnable, KeyMap
{
    public static int chapter;
    public static int currentState;
    private static int frameTick;
    private static boolean blinkA;
    private static int[] menuItemsA;
    private static int[] menuItemsB;
    private static int[] widgetRowMarks;
    static final int[] difficultyTable;
    private static int[] activeOrder;
    private static int lastSoundIndex;
    static int cursorY;
    private static byte[] cellFlags;
    private static short[] shortTable;
    private static int[] soundStarts;
    public static int[] levelData2;
    private static int nextMode;
    public static boolean musicOn;
    public static String[] strings;
    public static byte[] saveBuffer;
    public static int[] colorTable;
    public static int difficulty;
    private static byte[] musicData;
    public static int cursorRow;
    public static int colOffset;
    public static int tapCount;
    public static boolean debugMode;
    static Sprite[] layerSprites;
    private static int phase;
    public static int score;
    private static boolean[] buttonStates;
    private static int[] soundPriorities;
    private static String[] soundFileNames;
    private static boolean bonusCollected;
    private static boolean flagJ;
    private static boolean inMenu2;
    /**
     * Per sound id, 0 when Actor2 holds the sound and 1 when it does not; playSound refuses any id
     * marked 1.
     */
    private static byte[] soundUnloaded;
    /**
     * Nine rows of 44 entries, indexed by the row passed to unloadUnusedSounds and then by sound
     * id; a 1 keeps a loaded id and a 0 lets it be unloaded.
     */
    private static byte[][] stageSoundKeep;
    /**
     * Ids that reloadSounds loads and unloadUnusedSounds never drops.
     */
    private static int[] alwaysLoadedSounds;
    public static boolean debugMode2;
    public static int forcedType;
    private static int[] defaultTypes;
    private static int[] bonusCode;
    private static int[] cheatCode;
    private static boolean cheatActive;
    /**
     * Position reached so far in cheatCode; any other non-idle key resets it to 0.
     */
    private static int cheatIndex;
    /**
     * Position reached so far in bonusCode, reset the same way as cheatIndex.
     */
    private static int bonusIndex;
    public static boolean showPlayerPosition;
    public static boolean invertX;
    public static boolean fullscreen;
    private static boolean inputLocked;
    public static int cursorColumn;
    public static int mapPixelWidth;
    public static int levelCounter;
    public static boolean dialogOpened;
    private static int pendingLevel;
    public static boolean initialized;
    public static int cameraY;
    /**
     * Current letterbox bar height, eased towards cameraY by drawHud at most 10 per frame.
     */
    private static int transitionOffset;
    private static int queuedScreen;
    public static Sprite[] widgets;
    private static boolean dirty;
    private static boolean blinkB;
    public static int currentStage;
    private static InputHandler hud;
    private static Actor activeWorld;
    private static Actor2 soundManager;
    /**
     * Counts down by animTick while the message bar shows: above 3300 it slides in, from 300 to
     * 3300 it stays still, and below 300 it slides out.
     */
    public static int messageTimer;
    public static String messageText;
    public static boolean messageShown;
    public static String textToDraw;
    public static int bannerTimer;
    /**
     * Holds a fixed sentinel value while the banner is inactive; otherwise it grows by 7 per frame
     * and only decides when the banner ends.
     */
    public static int bannerY;
    public static Graphics canvasGraphics = null;
    static int screenWidth = 400;
    static int screenHeight = 240;
    /**
     * Time step of the current frame, used to run down messageTimer and bannerTimer and to advance
     * cursorRow.
     */
    static int animTick;
    static int currentFlags;

    private static void drawFrame() {
        // Clears the screenWidth by screenHeight area, renders content 11, and in state 6 overlays
        // two frames of layerSprites[0] before the full-display fill on top.
        GameCanvas.canvasGraphics.setColor(0);
        GameCanvas_fillMirroredRect(GameCanvas.canvasGraphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameCanvas_renderContent(11);
        if (GameCanvas.currentState == 6) {
            GameCanvas.layerSprites[0].paint(GameCanvas.canvasGraphics, 10, 0, 0, 0, 0, 0);
            GameCanvas.layerSprites[0].paint(GameCanvas.canvasGraphics, 11, 0, 0, 0, 0, 0);
        }
        Actor.fillRect(0, 0, Display2.displayWidth, Display2.displayHeight, -1895825408);
    }

    private static void tickMenuTransition() {
        // Only on ticks where tickPhase reports true does this mark the frame dirty and, in phase
        // 3, start the transition using nextMode, lastSoundIndex and activeOrder.
        if (tickPhase(GameCanvas.animTick)) {
            GameCanvas.dirty = true;
            if (GameCanvas.phase == 3) {
                startTransition(GameCanvas.nextMode, GameCanvas.lastSoundIndex, GameCanvas.activeOrder);
            }
        }
    }

    // Draws a small arrow centred near x = 70: modes 0 and 1 point up or down, other modes left or right.
    private static void drawPointerArrow(final int n, final int n2, int n3, final int n4) {
        // Modes 0 and 1 draw six horizontal lines from 65..75 down to 70..70, narrowing by one
        // pixel per side each step; the row moves up for mode 0 and down for mode 1, so they form
        // an upward or downward triangle from row n2.
        if (n3 == 0 || n3 == 1) {
            int n5 = 65;
            int n6 = 75;
            int n7 = n2;
            while (n5 <= n6) {
                GameCanvas_drawMirroredLine(GameCanvas.canvasGraphics, n5, n7, n6, n7);
                ++n5;
                --n6;
                n7 += ((n3 == 0) ? -1 : 1);
            }
        }
        else {
            // Other modes draw vertical lines at a moving x, starting from n2-5..n2+5 and
            // shrinking to a point; x moves left for mode 2 and right otherwise.
            int n8 = 70;
            int n9 = n2 - 5;
            int n10 = n2 + 5;
            while (n9 <= n10) {
                GameCanvas_drawMirroredLine(GameCanvas.canvasGraphics, n8, n9, n8, n10);
                ++n9;
                --n10;
                n8 += ((n3 == 2) ? -1 : 1);
            }
        }
    }

    private static void loadSoundTable() {
        // Reserves 44 slots in Actor2 and marks every id as not loaded, so each later loadSounds
        // call actually loads its block; the string table "/0" is read even if allocation throws.
        try {
            Actor2.allocate(44);
            GameCanvas.soundUnloaded = new byte[44];
            for (int i = 0; i < 44; ++i) {
                GameCanvas.soundUnloaded[i] = 1;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        loadStringTable("/0");
    }

    private static void loadSounds(final int requestedId) {
        // The single id is wrapped in an array so the loop can handle a list; each call opens "/2"
        // itself and releases it at the end.
        final int[] array = { requestedId };
        openResource("/2");
        for (int i = 0; i < array.length; ++i) {
            final int soundId = array[i];
            final byte[] soundBlock = readBlock(soundId);
            // Already-loaded ids (0) are skipped, so calling this twice for the same id loads it
            // only once.
            if (GameCanvas.soundUnloaded[soundId] != 0) {
                // blocks shorter than 20 bytes are treated as missing
                if (soundBlock.length < 20) {
                    GameCanvas.soundUnloaded[soundId] = 1;
                }
                else {
                    // The id is marked loaded before Actor2.load runs, and the load receives
                    // currentFlags and that id's buttonStates entry.
                    GameCanvas.soundUnloaded[soundId] = 0;
                    try {
                        Actor2.load(soundBlock, GameCanvas.currentFlags, soundId, GameCanvas.buttonStates[soundId]);
                        new StringBuffer().append("SSSSS- loadSounds: ").append(soundId).append(": ").append(GameCanvas.soundFileNames[soundId]);
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        releaseResources();
    }

    private static boolean isSoundReady(final int n) {
        try {
            // Reports whether channel 0 holds a sound; any exception counts as not ready.
            return Actor2.isLoaded(0);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    private static void playSound(final int n, final int soundId, final boolean loop) {
        // An id of -1 or one marked not loaded in soundUnloaded is ignored.
        if ((soundId == -1) || GameCanvas.soundUnloaded[soundId] == 1) {
            return;
        }
        // Ids 7 to 43 play only once bonusCollected is set, and ids 0 to 6 also need flagJ when
        // bonusCollected is clear; for example, id 3 plays with flagJ true and bonusCollected
        // false.
        if (!GameCanvas.bonusCollected && isSoundInRange(soundId)) {
            return;
        }
        if (!GameCanvas.bonusCollected && !GameCanvas.flagJ) {
            return;
        }
        new StringBuffer().append("SSSSS- Play Sound id: ").append(soundId).append(" loop: ").append(loop).append(" channel: ").append(0).append(": ").append(GameCanvas.soundFileNames[soundId]);
        new StringBuffer().append("priority_list[id]:").append(GameCanvas.soundPriorities[soundId]);
        // Plays on channel 0; the third argument is 0 for looping and 1 otherwise, followed by the
        // fixed value 100 and the id's priority.
        Actor2.play(0, soundId, loop ? 0 : 1, 100, GameCanvas.soundPriorities[soundId]);
    }

    private static boolean isSoundPlaying(final int soundId) {
        // Negative ids, or any id while flagJ is clear, count as not playing.
        if (soundId < 0) {
            return false;
        }
        try {
            if (!GameCanvas.flagJ) {
                return false;
            }
            // Offsets are stored three per id, so soundId compares the channel position against
            // offsets[soundId*3].
            if (Actor2.isLoaded(0) && Actor2.getPosition(0) == SoundData.offsets[soundId * 3]) {
                return true;
            }
            return false;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public static void playSoundLooped(final int soundId) {
        playSound(0, soundId, false);
    }

    public static void playSoundOneShot(final int soundId) {
        playSound(0, soundId, false);
    }

    private static void playSoundEx(final int soundId, final boolean loop) {
        playSound(0, soundId, loop);
    }

    private static void updateMusic() {
        // With flagJ set and no bonus, stages 0, 1, 2, 6 and 8 loop id 3 and every other stage
        // loops id 4; both ids pass playSound's range check because they are below 7.
        if (GameCanvas.flagJ && !GameCanvas.bonusCollected) {
            if (GameCanvas.currentStage == 0 || GameCanvas.currentStage == 1 || GameCanvas.currentStage == 2 || GameCanvas.currentStage == 6 || GameCanvas.currentStage == 8) {
                playSound(0, 3, true);
            }
            else {
                playSound(0, 4, true);
            }
        }
        // The one-shot stage sounds below play only when bonusCollected is set and flagJ is clear;
        // when both are set, neither branch plays anything.
        if (GameCanvas.flagJ || !GameCanvas.bonusCollected) {
            return;
        }
        // Stage mapping: 2, 6 and 8 give id 36, stages 0 and 1 give 37, stages 3 and 7 give 38,
        // and every other stage gives 39.
        if (GameCanvas.currentStage == 2 || GameCanvas.currentStage == 6 || GameCanvas.currentStage == 8) {
            playSound(0, 36, false);
        }
        else if (GameCanvas.currentStage == 0 || GameCanvas.currentStage == 1) {
            playSound(0, 37, false);
        }
        else if (GameCanvas.currentStage == 3 || GameCanvas.currentStage == 7) {
            playSound(0, 38, false);
        }
        else {
            playSound(0, 39, false);
        }
    }

    private static void stopMusic() {
        // Stops all channels only when channel 0 reports a loaded sound.
        if (isSoundReady(0)) {
            Actor2.stopAll();
        }
    }

    private static boolean isSoundInRange(final int soundId) {
        // Covers ids 7 to 43; the upper end matches the 44 sound slots.
        return soundId >= 7 && soundId < 44;
    }

    private static void initStageSoundKeep() {
        // Marks every id in all nine rows as kept, then clears chosen ids per row; for example,
        // row 0 clears 36, 38, 39, 40, 23, 33, 29, 30 and 31, while row 7 still keeps 33 and 40.
        for (int i = 0; i < 9; ++i) {
            for (int j = 0; j < 44; ++j) {
                GameCanvas.stageSoundKeep[i][j] = 1;
            }
        }
        GameCanvas.stageSoundKeep[0][36] = 0;
        GameCanvas.stageSoundKeep[0][38] = 0;
        GameCanvas.stageSoundKeep[0][39] = 0;
        GameCanvas.stageSoundKeep[0][40] = 0;
        GameCanvas.stageSoundKeep[0][23] = 0;
        GameCanvas.stageSoundKeep[0][33] = 0;
        GameCanvas.stageSoundKeep[0][29] = 0;
        GameCanvas.stageSoundKeep[0][30] = 0;
        GameCanvas.stageSoundKeep[0][31] = 0;
        GameCanvas.stageSoundKeep[1][36] = 0;
        GameCanvas.stageSoundKeep[1][38] = 0;
        GameCanvas.stageSoundKeep[1][39] = 0;
        GameCanvas.stageSoundKeep[1][40] = 0;
        GameCanvas.stageSoundKeep[1][29] = 0;
        GameCanvas.stageSoundKeep[1][30] = 0;
        GameCanvas.stageSoundKeep[1][33] = 0;
        GameCanvas.stageSoundKeep[2][37] = 0;
        GameCanvas.stageSoundKeep[2][38] = 0;
        GameCanvas.stageSoundKeep[2][39] = 0;
        GameCanvas.stageSoundKeep[2][40] = 0;
        GameCanvas.stageSoundKeep[2][33] = 0;
        GameCanvas.stageSoundKeep[3][36] = 0;
        GameCanvas.stageSoundKeep[3][37] = 0;
        GameCanvas.stageSoundKeep[3][39] = 0;
        GameCanvas.stageSoundKeep[3][40] = 0;
        GameCanvas.stageSoundKeep[3][33] = 0;
        GameCanvas.stageSoundKeep[4][36] = 0;
        GameCanvas.stageSoundKeep[4][37] = 0;
        GameCanvas.stageSoundKeep[4][38] = 0;
        GameCanvas.stageSoundKeep[4][33] = 0;
        GameCanvas.stageSoundKeep[5][36] = 0;
        GameCanvas.stageSoundKeep[5][37] = 0;
        GameCanvas.stageSoundKeep[5][38] = 0;
        GameCanvas.stageSoundKeep[5][40] = 0;
        GameCanvas.stageSoundKeep[5][33] = 0;
        GameCanvas.stageSoundKeep[6][37] = 0;
        GameCanvas.stageSoundKeep[6][38] = 0;
        GameCanvas.stageSoundKeep[6][39] = 0;
        GameCanvas.stageSoundKeep[6][40] = 0;
        GameCanvas.stageSoundKeep[6][33] = 0;
        GameCanvas.stageSoundKeep[7][36] = 0;
        GameCanvas.stageSoundKeep[7][37] = 0;
        GameCanvas.stageSoundKeep[7][39] = 0;
        GameCanvas.stageSoundKeep[8][37] = 0;
        GameCanvas.stageSoundKeep[8][38] = 0;
        GameCanvas.stageSoundKeep[8][39] = 0;
        GameCanvas.stageSoundKeep[8][33] = 0;
    }

    private static boolean isSoundAllowed(final int stage, final int soundId) {
        // True only for a table value of 1, which unloadUnusedSounds reads as keep.
        return GameCanvas.stageSoundKeep[stage][soundId] == 1;
    }

    private static boolean isAlwaysLoaded(final int soundId) {
        // Linear scan over the short alwaysLoadedSounds list.
        for (int i = 0; i < GameCanvas.alwaysLoadedSounds.length; ++i) {
            if (soundId == GameCanvas.alwaysLoadedSounds[i]) {
                return true;
            }
        }
        return false;
    }

    private static void reloadSounds() {
        try {
            // Loads every always-loaded id and then marks it loaded in soundUnloaded; any exception
            // is swallowed, so later ids may stay unloaded.
            openResource("/2");
            for (int i = 0; i < GameCanvas.alwaysLoadedSounds.length; ++i) {
                loadSounds(GameCanvas.alwaysLoadedSounds[i]);
                GameCanvas.soundUnloaded[GameCanvas.alwaysLoadedSounds[i]] = 0;
            }
            releaseResources();
        }
        catch (Exception ex) {}
    }

    private static void unloadUnusedSounds(final int stage) {
        try {
            // An id is unloaded only when it is not always loaded, is currently loaded, and the
            // stage's row has a 0 for it; it is then marked 1 so it can be loaded again later.
            for (int i = 0; i < 44; ++i) {
                if (!isAlwaysLoaded(i) && GameCanvas.soundUnloaded[i] == 0 && !isSoundAllowed(stage, i)) {
                    new StringBuffer().append("unload sound id =").append(i);
                    Actor2.unload(i);
                    GameCanvas.soundUnloaded[i] = 1;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void drawHud() {
        // Resets the clip to the full screen before any HUD drawing, and Actor.beginFrame starts
        // the frame.
        GameCanvas_drawClipped(GameCanvas.canvasGraphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        Actor.beginFrame();
        // activeWorld is consumed once: it gets act(14, -1, -1) only when neither bit 32 nor bit
        // 4096 is set, and it is cleared either way.
        if (GameCanvas.activeWorld != null) {
            if (!GameCanvas.activeWorld.hasBits(32) && !GameCanvas.activeWorld.hasBits(4096)) {
                GameCanvas.activeWorld.act(14, -1, -1);
                GameCanvas.activeWorld = null;
            }
            else {
                GameCanvas.activeWorld = null;
            }
        }

        // Status widgets draw only when no wrapped message is pending and the letterbox is closed;
        // because messageShown is cleared further down, they are skipped during the frame that
        // shows the message.
        if (!GameCanvas.messageShown && GameCanvas.cameraY <= 0) {
            GameCanvas.soundManager.flush();
            // Frame choice: 9 by default, 4 when paired, 8 in fastMode, and 21 when the stage's
            // difficultyTable entry is 3; later tests win, so a paired fastMode stage of type 3
            // uses 21.
            int n = 9;
            if (Actor.isPaired()) {
                n = 4;
            }
            if (Actor.fastMode) {
                n = 8;
            }
            if (GameCanvas.difficultyTable[GameCanvas.currentStage] == 3) {
                n = 21;
            }
            GameCanvas.widgets[15].paint(GameCanvas.canvasGraphics, n, 0, 0, 0, 0, 0, 0);
            // Gauge: frame 17 at (230,10), then a 20-wide bar whose height is 20*stats[7]/90
            // (stats[7] = 45 gives 10), then frame 18 on top.
            if (GameCanvas.difficultyTable[GameCanvas.currentStage] == 3 && Actor.player.testBits(2097152)) {
                GameCanvas.widgets[15].paint(GameCanvas.canvasGraphics, 17, 0, 230, 10, 0, 0, 0);
                GameCanvas_drawClipped(GameCanvas.canvasGraphics, 230, 12, 20, 20 * Actor.player.stats[7] / 90);
                GameCanvas.widgets[15].paint(GameCanvas.canvasGraphics, 18, 0, 230, 10, 0, 0, 0);
            }
            int n9;
            // The paired partner's power is doubled before dividing by 64; power 96 gives level 3
            // when paired and level 1 when solo, and a level of 0 draws nothing.
            if (Actor.isPaired()) {
                n9 = (Actor.partner.getPower() << 1) / 64;
            }
            else {
                n9 = Actor.player.getPower() / 64;
            }
            if (n9 > 0) {
                GameCanvas_drawClipped(GameCanvas.canvasGraphics, 0, 0, Display2.displayWidth, Display2.displayHeight);
                if (GameCanvas.difficulty == 0) {
                    GameCanvas.widgets[16].paint(GameCanvas.canvasGraphics, 40, n9, 0, 0, 0, 0, 0);
                }
                else {
                    GameCanvas.widgets[16].paint(GameCanvas.canvasGraphics, 23, n9, 0, 0, 0, 0, 0);
                }
            }
            GameCanvas_drawClipped(GameCanvas.canvasGraphics, 0, 0, Display2.displayWidth, Display2.displayHeight);
            // stats[1] is printed as text with widget 75 at (214,20).
            GameCanvas.widgets[75].drawText(GameCanvas.canvasGraphics, new StringBuffer().append("").append(Actor.player.stats[1]).toString(), 214, 20, 3);
            Actor.player.act(14, -1, -1);
        }
        // The bar needs a positive timer and non-null text, and is hidden while the player's
        // facing is 13.
        if (GameCanvas.messageTimer > 0 && GameCanvas.messageText != null && Actor.player.facing != 13) {
            try {
                GameCanvas.widgets[76].setText(GameCanvas.messageText, null);
                // The text slides horizontally by up to one line height plus 10 pixels.
                final int slideDistance = 10 + Sprite.lineHeight;
                if (GameCanvas.messageTimer >= 3300) {
                    // sliding in
                    GameCanvas_tileTexture(0, 210, Display2.displayWidth, Display2.barHeight, 0, -16777216, 32);
                    // For example, with lineHeight 14 and a timer of 3450, the offset is
                    // -(24*150/300) = -12, so a timer starting at 3600 slides in over its first
                    // 300 units.
                    final int slideOffset = -(slideDistance * (GameCanvas.messageTimer - 3300) / 300);
                    GameCanvas.widgets[76].drawText(GameCanvas.canvasGraphics, GameCanvas.messageText, 20 + slideOffset, 220, 0);
                    GameCanvas.canvasGraphics.setColor(16777215);
                    final int underlineWidth = 20 + Sprite.lineHeight + 10;
                    GameCanvas_fillMirroredRect(GameCanvas.canvasGraphics, slideOffset, 235, underlineWidth, 2);
                }
                else if (GameCanvas.messageTimer >= 300) {
                    GameCanvas_tileTexture(0, 210, Display2.displayWidth, Display2.barHeight, 0, -16777216, 32);
                    GameCanvas.widgets[76].drawText(GameCanvas.canvasGraphics, GameCanvas.messageText, 20, 220, 0);
                    GameCanvas.canvasGraphics.setColor(16777215);
                    final int underlineWidth = 20 + Sprite.lineHeight + 10;
                    GameCanvas_fillMirroredRect(GameCanvas.canvasGraphics, 0, 235, underlineWidth, 2);
                }
                else {
                    // sliding out
                    GameCanvas_tileTexture(0, 210 + Display2.barHeight * (300 - GameCanvas.messageTimer) / 300, Display2.displayWidth, Display2.barHeight, 0, -16777216, 32);
                    final int slideOffset = -slideDistance * (300 - GameCanvas.messageTimer) / 300;
                    GameCanvas.widgets[76].drawText(GameCanvas.canvasGraphics, GameCanvas.messageText, 20 + slideOffset, 220, 0);
                    GameCanvas.canvasGraphics.setColor(16777215);
                    final int underlineWidth = 20 + Sprite.lineHeight + 10;
                    GameCanvas_fillMirroredRect(GameCanvas.canvasGraphics, slideOffset, 235, underlineWidth, 2);
                }
                // The timer is decremented only after drawing, so the last frame drawn is the one
                // where the timer is still positive.
                GameCanvas.messageTimer -= GameCanvas.animTick;
            }
            catch (Exception ex) {}
        }

        if (GameCanvas.messageShown) {
            // One-shot: the flag is cleared first, then textToDraw is wrapped to width 220 and
            // drawn from (10,10) over a 110-pixel band.
            GameCanvas.messageShown = false;
            try {
                final Sprite textSprite;
                final short[] wrapText = (textSprite = GameCanvas.widgets[76]).wrapText(GameCanvas.textToDraw, 220, true);
                GameCanvas_tileTexture(0, 0, Display2.displayWidth, 110, -16777216, 0, 32);
                textSprite.drawWrapped(GameCanvas.canvasGraphics, GameCanvas.textToDraw, wrapText, 10, 10, 0, 999, 20, -1);
            }
            catch (Exception ex) {}
        }

        if (GameCanvas.cameraY > 0) {
            // the letterbox bars move towards cameraY by at most 10 per frame
            if (GameCanvas.cameraY != GameCanvas.transitionOffset) {
                final int barGap = GameCanvas.cameraY - GameCanvas.transitionOffset;
                if (barGap > -10 && barGap < 10) {
                    GameCanvas.transitionOffset = GameCanvas.cameraY;
                }
                else {
                    GameCanvas.transitionOffset += ((barGap > 0) ? 10 : -10);
                }
            }
            GameCanvas_drawClipped(GameCanvas.canvasGraphics, 0, 0, Display2.displayWidth, Display2.displayHeight);
            // The top bar is transitionOffset tall and the bottom bar ends at barBottom; one-pixel
            // edge lines in a second colour are drawn only while the bars cover at most half the
            // display height.
            if (GameCanvas.transitionOffset > 0) {
                GameCanvas.canvasGraphics.setColor(-16777216);
                GameCanvas_fillMirroredRect(GameCanvas.canvasGraphics, 0, 0, Display2.barWidth, GameCanvas.transitionOffset);
                GameCanvas_fillMirroredRect(GameCanvas.canvasGraphics, 0, Display2.barBottom - GameCanvas.transitionOffset, Display2.barWidth, GameCanvas.transitionOffset);
                if (GameCanvas.transitionOffset <= Display2.displayHeight >> 1) {
                    GameCanvas.canvasGraphics.setColor(-7555667);
                    GameCanvas_fillMirroredRect(GameCanvas.canvasGraphics, 0, GameCanvas.transitionOffset, Display2.barWidth, 1);
                    GameCanvas_fillMirroredRect(GameCanvas.canvasGraphics, 0, Display2.barBottom - GameCanvas.transitionOffset, Display2.barWidth, 1);
                }
            }
        }
        // The banner text strings[234] is skipped every fifth frameTick, so it blinks; it stops
        // once bannerY passes displayWidth or the timer runs out, and state 12 cuts it off at
        // once.
        if (GameCanvas.bannerY != -86065491 && GameCanvas.bannerTimer > 0) {
            if (GameCanvas.frameTick % 5 != 0) {
                GameCanvas.widgets[76].setDelay(0);
                GameCanvas.widgets[76].drawText(GameCanvas.canvasGraphics, GameCanvas.strings[234], Display2.textX, 40, 17);
            }
            if ((GameCanvas.bannerY += 7) >= Display2.displayWidth) {
                GameCanvas.bannerY = -86065491;
            }
            GameCanvas.bannerTimer -= GameCanvas.animTick;
            if (GameCanvas.currentState == 12) {
                GameCanvas.bannerTimer = 0;
            }
        }
        // showPlayerPosition shows the player's position in a small box at (0,30).
        if (GameCanvas.showPlayerPosition) {
            GameCanvas.canvasGraphics.setColor(0);
            GameCanvas_fillMirroredRect(GameCanvas.canvasGraphics, 0, 30, 60, 30);
            GameCanvas.canvasGraphics.setColor(16711680);
            GameCanvas.canvasGraphics.drawString(new StringBuffer().append(Actor.player.posX).append(",").append(Actor.player.posY).toString(), 0, 30, 0);
        }
        if (InputHandler.active) {
            // Digit keys use the MIDP codes 48 to 57; when no key is queued, key 56 in the listed
            // player states, the -999 code, and 55 to 57 while paired are all shown as 48.
            int key = InputHandler.getKey();
            if (Actor.queuedKey == -1) {
                if (Actor.player.stateBits == 65536 && (Actor.player.facing == 0 || Actor.player.facing == 2 || Actor.player.facing == 8) && (!Actor.hasFlag(8192) || Actor.hasFlag(16384)) && Actor.lastKey != 24 && key == 56) {
                    key = 48;
                }
                if (key == -999 || (Actor.isPaired() && (key == 55 || key == 56 || key == 57))) {
                    key = 48;
                }
            }
            if (key != -1) {
                // The frame is key+20-49, so key 49 shows frame 20 and key 48 shows frame 19, the
                // same frame as no key.
                GameCanvas.widgets[66].paint(GameCanvas.canvasGraphics, key + 20 - 49, 60, InputHandler.keyY, 0, 0, 0);
            }
            else {
                GameCanvas.widgets[66].paint(GameCanvas.canvasGraphics, 19, 60, InputHandler.keyY, 0, 0, 0);
            }
        }
        // Buttons 5 and 0 need Actor.menuOpen as well as visibility; button 12 needs visibility
        // only.
        if (hud.isVisible(5) && Actor.menuOpen) {
            hud.drawButton(GameCanvas.canvasGraphics, 5);
        }
        if (hud.isVisible(0) && Actor.menuOpen) {
            hud.drawButton(GameCanvas.canvasGraphics, 0);
        }
        if (hud.isVisible(12)) {
            hud.drawButton(GameCanvas.canvasGraphics, 12);
        }
    }

    private void updateGame() {
        Actor.pollInput();
        // checkBonusCode reads keys itself, so it runs before the cheat checks below read the key
        // again.
        checkBonusCode();
        final int key = readKey();
        // While cheatActive is set, key 17 toggles blinkB, invertX and fullscreen together.
        if (GameCanvas.cheatActive && key == 17) {
            GameCanvas.blinkB = !GameCanvas.blinkB;
            GameCanvas.invertX = !GameCanvas.invertX;
            GameCanvas.fullscreen = !GameCanvas.fullscreen;
        }
        // Matching key 17 here also advances or resets cheatIndex; completing cheatCode toggles
        // showPlayerPosition. No key (-1) keeps the progress.
        if (GameCanvas.cheatActive && key == GameCanvas.cheatCode[GameCanvas.cheatIndex]) {
            if (++GameCanvas.cheatIndex == GameCanvas.cheatCode.length) {
                GameCanvas.cheatIndex = 0;
                GameCanvas.showPlayerPosition = !GameCanvas.showPlayerPosition;
            }
        }
        else if (key != -1) {
            GameCanvas.cheatIndex = 0;
        }
        ++Actor.tickCount;
        // While shouldStep allows it the game steps; otherwise the first idle tick with a queued
        // screen does the one-time setup.
        if (shouldStep()) {
            stepFrame();
        }
        else if (!GameCanvas.initialized && GameCanvas.queuedScreen > 0) {
            GameCanvas.initialized = true;
            switchScreen(GameCanvas.queuedScreen);
            // pendingLevel is reset to -1 after entering, so the level is entered only once.
            if (GameCanvas.pendingLevel >= 0) {
                enterLevel(GameCanvas.pendingLevel, false, false, true);
                GameCanvas.pendingLevel = -1;
            }
        }
        // showPlayerPosition forces the initialized path, so the pre-init sound below never plays while it is
        // set.
        if (GameCanvas.showPlayerPosition) {
            GameCanvas.initialized = true;
            Actor.setState(0);
        }
        // Before initialization, Actor.prepare runs and the soundManager plays 39 for difficulty 0
        // or 22 otherwise, advancing by animTick each tick.
        if (!GameCanvas.initialized) {
            Actor.prepare();
            if (GameCanvas.difficulty == 0) {
                GameCanvas.soundManager.play(39, -1);
            }
            else {
                GameCanvas.soundManager.play(22, -1);
            }
            GameCanvas.soundManager.update(GameCanvas.animTick);
        }
        else {
            Actor.setState(0);
            Actor.endFrame();
        }
        if (GameCanvas.dialogOpened) {
            // An opened dialog drains all pending steps within this one tick, and the flag is
            // cleared even if shouldStep stops first.
            while (shouldStep() && GameCanvas.dialogOpened) {
                stepFrame();
            }
            GameCanvas.dialogOpened = false;
        }
        GameCanvas.cursorRow += GameCanvas.animTick;
    }

    public final void pointerPressed(final int x, final int y) {
        // Each touch event is forwarded to hud with the raw coordinates, and hud.update then
        // applies it.
        GameCanvas.hud.onPress(x, y);
        if (GameCanvas.hud != null) {
            GameCanvas.hud.update();
        }
    }

    public final void pointerReleased(final int x, final int y) {
        GameCanvas.hud.onRelease(x, y);
        if (GameCanvas.hud != null) {
            GameCanvas.hud.update();
        }
    }

    public final void pointerDragged(final int x, final int y) {
        GameCanvas.hud.onDrag(x, y);
        if (GameCanvas.hud != null) {
            GameCanvas.hud.update();
        }
    }

    public static int getStageType() {
        // Stage 2 can be overridden through forcedType; -1 means no override, and currentStage
        // must index defaultTypes.
        if (GameCanvas.currentStage == 2 && GameCanvas.forcedType != -1) {
            return GameCanvas.forcedType;
        }
        return GameCanvas.defaultTypes[GameCanvas.currentStage];
    }

    // Advances through the key sequence in bonusCode; returns true once it is complete.
    private static boolean checkBonusCode() {
        final int keys;
        // A wrong non-idle key restarts the sequence; no key (-1) leaves the progress unchanged.
        if ((keys = readKey()) == GameCanvas.bonusCode[GameCanvas.bonusIndex]) {
            if (++GameCanvas.bonusIndex == GameCanvas.bonusCode.length) {
                GameCanvas.bonusIndex = 0;
                // Completing the sequence sets nextMode to 2, shows strings[107], sets
                // colorTable[0] to 9, toggles cheatActive and sets musicOn.
                GameCanvas.nextMode = 2;
                setTitleText(GameCanvas.strings[107]);
                GameCanvas.colorTable[0] = 9;
                GameCanvas.cheatActive = !GameCanvas.cheatActive;
                GameCanvas.musicOn = true;
                return true;
            }
        }
        else if (keys != -1) {
            GameCanvas.bonusIndex = 0;
        }
        // Once musicOn is set, handleInput runs on every call except the one that completes the
        // sequence, which returns early.
        if (GameCanvas.musicOn) {
            handleInput();
        }
        return false;
    }

    private static void drawLine(final int x1, final int y1, final int x2, final int y2) {
        // Thin wrapper so drawCircle draws its lines through the mirrored drawing helper.
        GameCanvas_drawMirroredLine(GameCanvas.canvasGraphics, x1, y1, x2, y2);
    }

    // Fills everything outside a circle of the given radius centred at (centerX, 120) with color.
    private static void drawCircle(final int centerX, final int n2, final int radius, final int color) {
        // The circle is traced one quadrant at a time starting from (0,-r); each step picks a
        // vertical, horizontal or diagonal move by the smallest absolute error of the ellipse
        // equation, where both radii equal radius.
        final int[] scratch = Actor.scratch;
        final int radiusX = radius;
        final int radiusY = radius;
        int dx = 0;
        int dy = -radiusX;
        int lastY = -1;
        int count = 1;
        do {
            final int px = dx + radiusY;
            final int py = dy + radiusX;
            // Only one point per distinct row is kept, packed as |px| << 16 | |py| from
            // scratch[1]; scratch[0] later holds the count.
            if (lastY != py) {
                scratch[count++] = (Math.abs(px) << 16 | Math.abs(py));
                lastY = py;
            }
            final int abs = Math.abs(radiusX * radiusX * dx * dx + radiusY * radiusY * (dy + 1) * (dy + 1) - radiusX * radiusX * radiusY * radiusY);
            final int diagonalError = Math.abs(radiusX * radiusX * (dx - 1) * (dx - 1) + radiusY * radiusY * (dy + 1) * (dy + 1) - radiusX * radiusX * radiusY * radiusY);
            final int horizontalError = Math.abs(radiusX * radiusX * (dx - 1) * (dx - 1) + radiusY * radiusY * dy * dy - radiusX * radiusX * radiusY * radiusY);
            // abs is the error for (dx, dy+1), diagonalError for (dx-1, dy+1) and horizontalError for (dx-1, dy); a
            // diagonal step results when diagonalError is both no worse than abs and no worse than horizontalError.
            if (diagonalError <= abs) {
                if (diagonalError > horizontalError) {
                    --dx;
                    continue;
                }
                ++dy;
            }
            else if (abs <= horizontalError) {
                ++dy;
                continue;
            }
            --dx;
        } while (dx >= -radiusY && dy <= 0);
        scratch[0] = (count - 1);
        final int pointCount = scratch[0];
        // Solid bands above row 120-radius and below row 120+radius are filled first; the vertical centre
        // is always row 120.
        if (120 - radius > 0) {
            Actor.fillRect(0, 0, Display2.displayWidth, 120 - radius, color);
        }
        if (Display2.displayHeight - (radius + 120) > 0) {
            Actor.fillRect(0, radius + 120, Display2.displayWidth, Display2.displayHeight - (radius + 120), color);
        }
        int i = 1;
        while (i <= pointCount) {
            // The first stored point has px = radius and py = 0, giving row 120+radius and its mirror
            // 120-radius, where both lines meet at x = centerX; the last point gives row 120 with the gap
            // widest, from centerX-radius to centerX+radius.
            final int x = (scratch[i] >> 16);
            final int y = -(scratch[i] & 0xFFFF);
            final int leftEnd = centerX - radius + x;
            final int rightStart = centerX + radius - x;
            drawLine(0, y + 120 + radius, leftEnd, y + 120 + radius);
            drawLine(rightStart, y + 120 + radius, Display2.displayWidth, y + 120 + radius);
            // The middle row maps to itself, so it is drawn only once.
            if (y + 120 + radius != 120 - y - radius) {
                drawLine(0, 120 - y - radius, leftEnd, 120 - y - radius);
                drawLine(rightStart, 120 - y - radius, Display2.displayWidth, 120 - y - radius);
            }
            ++i;
        }
    }
}

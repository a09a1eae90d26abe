/*
 * Drives play from a cleared save with a fresh game in each test. It covers starting level 0
 * directly, the new-game, continue and level-select routes, walking and jumping, finishing a
 * level, dying and retrying, the pause menu choices, exiting, and pausing the MIDlet itself.
 * Progress is set up by having a separate game write byte 13 of the save before the game under
 * test starts. Positions are read from the player sprite's public posX2 and posY2 fields.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

/** The jobs that lead into play and happen in it, driven by keys. */
class PlayJobsTest {

    private GameDriver game;

    @BeforeEach
    void freshSave() {
        GameDriver.clearSave();
    }

    @AfterEach
    void stop() throws Exception {
        if (game != null) {
            game.stop();
        }
    }

    /** A save with the first levels unlocked, written by the game itself. */
    private void unlockLevels(int count) throws Exception {
        // An idle game writes the save and is then stopped, so the next game reads it at start.
        // Byte 13 holds the index of the highest unlocked level, so a count of 3 stores 2.
        game = GameDriver.startIdle();
        ((byte[]) game.get("saveData"))[13] = (byte) (count - 1);
        game.call("syncSave", true);
        game.stop();
    }

    private int playerX() throws Exception {
        Object player = game.get("playerSprite");
        return player.getClass().getField("posX2").getInt(player);
    }

    @Test
    void playStartsLevelZero() throws Exception {
        game = GameDriver.startPlaying();
        game.screenshot("play-level0");
        assertEquals(0, game.getInt("level"));
        // Starting play directly gives difficulty 1, while the new-game route ends with difficulty
        // 2 after entry 46.
        assertEquals(1, game.getInt("difficulty"));
    }

    @Test
    void newGameGoesThroughDifficultyAndIntroToPlay() throws Exception {
        game = GameDriver.start();
        game.toMainMenu(true);
        game.choose(9);
        assertEquals(5, game.getInt("menuId"), "difficulty menu");
        game.choose(46);
        game.waitState(22, 2000);
        game.screenshot("intro");
        // The intro, state 22, gets up to ten SELECT presses, and the loop stops as soon as the
        // state changes.
        for (int i = 0; i < 10 && game.state() == 22; i++) {
            game.press(GameDriver.SELECT);
        }
        game.loadAndPlay();
        assertEquals(2, game.getInt("difficulty"));
        assertEquals(0, game.getInt("level"));
    }

    @Test
    void continueStartsTheLastUnlockedLevel() throws Exception {
        // With byte 13 set to 2, the main menu is menu 4, and its entry 11 continues at level 2.
        unlockLevels(3);
        game = GameDriver.start();
        game.toMainMenu(true);
        assertEquals(4, game.getInt("menuId"));
        game.choose(11);
        game.loadAndPlay();
        assertEquals(2, game.getInt("level"));
    }

    @Test
    void levelSelectStartsTheChosenLevel() throws Exception {
        unlockLevels(2);
        game = GameDriver.start();
        game.toMainMenu(true);
        game.choose(12);
        assertEquals(3, game.getInt("menuId"));
        // In the level menu, menu 3, DOWN moves the choice from level 0 to level 1.
        game.press(GameDriver.DOWN);
        game.press(GameDriver.SELECT);
        game.loadAndPlay();
        assertEquals(1, game.getInt("level"));
        assertTrue(game.get("altPlayer") != null, "level 1 brings the second player");
    }

    @Test
    void thePlayerWalksAndJumps() throws Exception {
        game = GameDriver.startPlaying();
        Object player = game.get("playerSprite");
        java.lang.reflect.Field y = player.getClass().getField("posY2");
        int startX = playerX();
        int groundY = y.getInt(player);
        game.hold(GameDriver.RIGHT, 10);
        assertTrue(playerX() > startX + 20, "walks right");
        game.frames(5);
        int topY = groundY;
        game.press(GameDriver.UP);
        // A smaller y is higher on screen. Sampling every 30 ms for about 0.6 s keeps the highest
        // point, which must be more than 20 pixels above the ground.
        for (int i = 0; i < 20; i++) {
            topY = Math.min(topY, y.getInt(player));
            Thread.sleep(30);
        }
        assertTrue(topY < groundY - 20, "jumps up");
        game.frames(10);
        // Ten frames later the player must be back at exactly the starting ground y.
        assertEquals(groundY, y.getInt(player), "lands on the ground");
        game.screenshot("walked-and-jumped");
    }

    @Test
    void finishingALevelShowsItsStatisticsUnlocksAndSavesTheNext() throws Exception {
        game = GameDriver.startPlaying();
        Object player = game.get("playerSprite");
        player.getClass().getField("posX2").setInt(player, 330); // past the enemy, short of the goal
        // Holding RIGHT from x 330 must reach state 15, the level statistics, within 5 s.
        game.holdUntil(GameDriver.RIGHT, 15, 5000);
        game.waitState(15, 1000);
        game.frames(10);
        game.screenshot("level-complete");
        // Finishing level 0 makes two levels unlocked, and SELECT on the statistics loads level 1.
        assertEquals(2, game.getInt("unlockedLevels"));
        game.press(GameDriver.SELECT);
        game.loadAndPlay();
        assertEquals(1, game.getInt("level"));
        // A fresh start must find byte 13 set to 1 by the game, offer menu 4 and continue at level
        // 1.
        game.stop();
        game = GameDriver.start();
        game.toMainMenu(true);
        assertEquals(1, ((byte[]) game.get("saveData"))[13], "the save holds the unlocked level");
        assertEquals(4, game.getInt("menuId"), "a new start offers to continue");
        game.choose(11);
        game.loadAndPlay();
        assertEquals(1, game.getInt("level"));
    }

    @Test
    void thePlayersDeathAsksToRetryAndYesRestartsTheLevel() throws Exception {
        game = GameDriver.startPlaying();
        int startX = playerX();
        game.holdUntil(GameDriver.RIGHT, 12, 20000); // into the enemy until the energy is gone
        game.waitState(12, 1000);
        game.frames(3);
        game.screenshot("retry");
        // SELECT on the retry question, state 12, answers Yes. Play, state 8, then resumes with
        // the player back at the level's start x.
        game.press(GameDriver.SELECT);
        game.waitState(8, 3000);
        assertEquals(startX, playerX());
        Object player = game.get("playerSprite");
        // ammo is a static array, so it is read with a null target, and its index 1 must be
        // refilled to barMax.
        assertEquals(game.getInt("barMax"), ((int[]) player.getClass().getField("ammo").get(null))[1], "full energy");
    }

    @Test
    void pauseMenuResumesRestartsAndLeavesForTheMainMenu() throws Throwable {
        game = GameDriver.startPlaying();
        game.press(GameDriver.SOFT_LEFT);
        game.waitState(14, 2000);
        game.screenshot("pause");
        Object sound = game.get("soundPlayer");
        // Once the game is paused, the sound object's getState must not return 3.
        assertTrue((int) GameDriver.invoke(sound, "getState") != 3, "pausing stops the sound and keeps it for later");
        // Entry 19 resumes play. Entry 20, confirmed with UP and SELECT, puts the player back at
        // the x recorded after resuming. Entry 8, confirmed the same way, leaves for the main
        // menu, state 2.
        game.choose(19);
        game.waitState(8, 2000);
        int startX = playerX();
        game.hold(GameDriver.RIGHT, 10);
        assertTrue(playerX() > startX + 20, "the player walked");
        game.press(GameDriver.SOFT_LEFT);
        game.waitState(14, 2000);
        game.choose(20);
        game.press(GameDriver.UP);
        game.press(GameDriver.SELECT);
        game.waitState(8, 5000);
        assertEquals(startX, playerX(), "the level starts over");
        game.frames(15);
        game.press(GameDriver.SOFT_LEFT);
        game.waitState(14, 2000);
        game.choose(8);
        game.press(GameDriver.UP);
        game.press(GameDriver.SELECT);
        game.waitState(2, 3000);
    }

    @Test
    void exitFromPauseEndsTheMidlet() throws Exception {
        game = GameDriver.startPlaying();
        game.press(GameDriver.SOFT_LEFT);
        game.waitState(14, 2000);
        // Entry 16 in the pause menu, confirmed with UP and SELECT, reaches state 11 and destroys
        // the MIDlet, so the field is cleared for the after-each step.
        game.choose(16);
        game.press(GameDriver.UP);
        game.press(GameDriver.SELECT);
        game.waitState(11, 2000);
        game.frames(3);
        assertNull(MIDletBridge.getMIDletContext(game.midlet));
        game = null;
    }

    @Test
    void pausingTheMidletInPlayOpensThePauseMenuAndResumeGoesOn() throws Exception {
        game = GameDriver.startPlaying();
        // Calling the platform's pauseApp directly must set paused, and startApp must clear it
        // again.
        MIDletBridge.getMIDletAccess(game.midlet).pauseApp();
        game.frames(3);
        assertTrue(game.getBool("paused"));
        MIDletBridge.getMIDletAccess(game.midlet).startApp();
        game.frames(3);
        assertTrue(!game.getBool("paused"));
    }
}

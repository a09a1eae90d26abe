/*
 * Runs the menu flows end to end from a cleared save, starting a fresh game in each test and
 * pressing keys until the expected state or menu appears. The flows are the start sequence, the
 * sound question, the options and sound menus, help paging, the about screen, resetting progress,
 * exiting, and the optional more-games link. After each test the game is stopped, unless the test
 * set the field to null because the MIDlet has already ended or was stopped within the test.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

/** The jobs a player reaches from the start and the main menu, driven by keys. */
class MenuJobsTest {

    private GameDriver game;

    @BeforeEach
    void freshSave() {
        // Every test begins with no stored save, so the main menu is menu 1 unless the test writes
        // progress itself.
        GameDriver.clearSave();
    }

    @AfterEach
    void stop() throws Exception {
        if (game != null) {
            game.stop();
        }
    }

    @Test
    void startReachesMainMenuThroughLogoSplashSoundQuestionAndTitle() throws Exception {
        game = GameDriver.start();
        // State 0 must appear within 3 s and state 19, the sound question, within 15 s. SELECT
        // there answers Yes and leads to the title, state 20.
        game.waitState(0, 3000);
        game.waitState(19, 15000);
        game.press(GameDriver.SELECT);
        game.waitState(20, 3000);
        game.screenshot("title");
        // Key '5' leaves the title for state 2, the main menu.
        game.press('5');
        game.waitState(2, 5000);
        game.frames(3);
        game.screenshot("main-menu");
        assertEquals(1, game.getInt("menuId"));
        assertTrue(game.getBool("soundOn"), "Yes to the sound question turns sound on");
    }

    @Test
    void noToTheSoundQuestionTurnsSoundOff() throws Exception {
        game = GameDriver.start();
        game.toMainMenu(false);
        assertFalse(game.getBool("soundOn"));
    }

    @Test
    void optionsChooseMusicEffectsOrOff() throws Exception {
        game = GameDriver.start();
        game.toMainMenu(true);
        // Entry 62 opens menu 6, and entry 30 from there opens menu 7. Entries 63 and 64 each
        // enable one of music or effects and disable the other, and entry 29 turns sound off and
        // returns to menu 6.
        game.choose(62);
        assertEquals(6, game.getInt("menuId"));
        game.choose(30);
        assertEquals(7, game.getInt("menuId"));
        game.choose(63);
        assertTrue(game.getBool("musicEnabled"));
        assertFalse(game.getBool("effectsEnabled"));
        game.choose(30);
        game.choose(64);
        assertTrue(game.getBool("effectsEnabled"));
        assertFalse(game.getBool("musicEnabled"));
        game.choose(30);
        game.choose(29);
        assertFalse(game.getBool("soundOn"));
        assertEquals(6, game.getInt("menuId"));
    }

    @Test
    void helpPagesTurnAndBackReturnsToTheMenu() throws Exception {
        game = GameDriver.start();
        game.toMainMenu(true);
        game.choose(62);
        game.choose(14);
        game.waitState(5, 2000);
        game.frames(3);
        game.screenshot("help");
        assertTrue(game.getInt("textPageCount") > 1, "help has several pages");
        // From page 0, RIGHT goes to page 1. Two LEFT presses then go to page 0 and wrap round to
        // the last page.
        game.press(GameDriver.RIGHT);
        assertEquals(1, game.getInt("textPage"));
        game.press(GameDriver.LEFT);
        game.press(GameDriver.LEFT);
        assertEquals(game.getInt("textPageCount") - 1, game.getInt("textPage"), "pages wrap");
        // SOFT_RIGHT leaves help and returns to state 2.
        game.press(GameDriver.SOFT_RIGHT);
        game.waitState(2, 2000);
    }

    @Test
    void aboutShowsTheMidletVersion() throws Exception {
        int[][] shown = new int[2][];
        String[] versions = {"1.0.0", "9.8.7"};
        for (int i = 0; i < 2; i++) {
            // Each run starts with a different MIDlet-Version attribute and keeps the raw screen
            // pixels of the about screen (entry 15 under entry 62), so a difference between the
            // two captures shows that the version is drawn.
            game = GameDriver.start("MIDlet-Version: " + versions[i]);
            game.toMainMenu(true);
            game.choose(62);
            game.choose(15);
            game.waitState(6, 2000);
            game.frames(3);
            game.screenshot("about-" + versions[i]);
            shown[i] = game.screen();
            game.stop();
        }
        // Both games were already stopped inside the loop, so clearing the field keeps the
        // after-each step from stopping one again.
        game = null;
        assertFalse(java.util.Arrays.equals(shown[0], shown[1]), "the about screen shows the version");
    }

    @Test
    void resetProgressClearsTheSaveAfterItsQuestion() throws Exception {
        game = GameDriver.start();
        game.toMainMenu(true);
        ((byte[]) game.get("saveData"))[13] = 2;
        game.call("syncSave", true);
        game.stop();
        game = GameDriver.start();
        game.toMainMenu(true);
        assertEquals(4, game.getInt("menuId"), "progress shows the continue menu");
        game.choose(62);
        game.choose(65);
        game.waitState(30, 2000);
        // In the question, state 30, UP selects Yes before SELECT confirms. The next fresh start
        // shows that the zeroed byte 13 was written to the save.
        game.press(GameDriver.UP);
        game.press(GameDriver.SELECT);
        game.frames(3);
        game.stop();
        game = GameDriver.start();
        game.toMainMenu(true);
        assertEquals(0, ((byte[]) game.get("saveData"))[13]);
        assertEquals(1, game.getInt("menuId"));
    }

    @Test
    void exitFromTheMainMenuAsksThenEndsTheMidlet() throws Exception {
        game = GameDriver.start();
        game.toMainMenu(true);
        game.choose(16);
        assertTrue(game.getBool("confirming"));
        game.press(GameDriver.UP);
        game.press(GameDriver.SELECT);
        game.waitState(11, 2000);
        game.frames(3);
        assertNull(MIDletBridge.getMIDletContext(game.midlet), "the MIDlet is destroyed");
        // The MIDlet is destroyed, so there is nothing left for the after-each step to stop.
        game = null;
    }

    @Test
    void moreGamesShowsAndRequestsItsLinkOnlyWhenNamed() throws Exception {
        game = GameDriver.start();
        game.toMainMenu(true);
        short[] menu = ((short[][]) game.get("menus"))[1];
        // Without a MORE-GAMES-URL attribute, main menu 1 must hold neither entry 50 nor entry 60.
        for (short entry : menu) {
            assertTrue(entry != 50 && entry != 60, "no more-games entry without a link");
        }
        game.stop();
        game = GameDriver.start("MORE-GAMES-URL: http://localhost/more");
        game.toMainMenu(true);
        game.choose(50);
        game.waitState(7, 2000);
        game.frames(3);
        game.screenshot("more-games");
        // SELECT on the more-games screen, state 7, must pass the attribute's URL to the request
        // the driver captures, after which the MIDlet ends.
        game.press(GameDriver.SELECT);
        game.waitState(11, 2000);
        assertEquals("http://localhost/more", GameDriver.requestedUrl);
        game.frames(3);
        assertNull(MIDletBridge.getMIDletContext(game.midlet), "the game ends after the request");
        game = null;
    }
}

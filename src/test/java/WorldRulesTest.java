/*
 * Runs in a fixed order on one game put straight into level 0 from a cleared save, with each test
 * leaving the game where the next one expects it. The tests cover the collision map read through
 * getTile, the player landing and walking into the left wall, the camera clamped to the map, and
 * restarts with and without a written checkpoint. The class's own start hides the inherited one,
 * so the shared game is playing rather than idle.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Level 0 as loaded by Play: its collision map, the player on it, the camera bounds and the checkpoint restart. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WorldRulesTest extends OneGameTest {

    @BeforeAll
    static void start() throws Exception {
        GameDriver.clearSave();
        game = GameDriver.startPlaying();
    }

    /**
     * Reads a public actor field as an int, with booleans as 1 or 0.
     */
    private static int field(Object actor, String name) throws Exception {
        Object value = actor.getClass().getField(name).get(actor);
        return value instanceof Boolean ? (Boolean) value ? 1 : 0 : ((Number) value).intValue();
    }

    private static Object player() throws Exception {
        return game.get("playerSprite");
    }

    @Test
    @Order(1)
    void tilesComeFromTheCollisionMapRowByRowAndOutsideIsSolid() throws Throwable {
        byte[] map = GameDriver.rawEntry("4", 1);
        // The entry holds the width and height in its first two bytes, then one byte per tile row
        // by row, so tile (x,y) sits at 2 + x + y * w.
        int w = map[0], h = map[1];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                assertEquals((int) map[2 + x + y * w], game.call("getTile", x, y), x + "," + y);
            }
        }
        // One step outside each edge, and the far corner, must all read as 20.
        for (int[] out : new int[][] {{-1, 0}, {w, 0}, {0, -1}, {0, h}, {w, h}}) {
            assertEquals(20, game.call("getTile", out[0], out[1]));
        }
    }

    @Test
    @Order(2)
    void thePlayerLandsOnTheGroundRowAndTheWallStopsHim() throws Exception {
        // Thirty frames let the player fall and land; y / 10 + 1 is 12 for any y from 110 to 119.
        game.frames(30);
        int y = field(player(), "posY2");
        assertEquals(12, y / 10 + 1, "feet in the row above the ground (row 12), at y " + y);
        game.hold(GameDriver.LEFT, 80);
        int x = field(player(), "posX2");
        assertTrue(x >= 16 && x < 22, "walks up to the wall in column 0 and stops with his 12-px body beside it, at x " + x);
        assertEquals(y, field(player(), "posY2"), "still on the ground");
    }

    @Test
    @Order(3)
    void theCameraStaysInsideTheMap() throws Throwable {
        game.press(GameDriver.SOFT_LEFT);
        game.waitState(14, 2000);
        Object player = player();
        int snap = game.getInt("CAM_SNAP");
        // Each row gives x, y and facing left, then the expected camera x and y. The far right and
        // bottom give 272 and 32, and the top left gives 0 and 0.
        for (int[] at : new int[][] {{395, 155, 0, 272, 32}, {5, 10, 1, 0, 0}}) {
            player.getClass().getField("posX2").set(player, at[0]);
            player.getClass().getField("posY2").set(player, at[1]);
            player.getClass().getField("facingLeft").set(player, at[2] == 1);
            // updateCamera is called with the CAM_SNAP value read from the game itself.
            game.call("updateCamera", snap);
            assertEquals(at[3], game.getInt("cameraX"), "camera x with the player at " + at[0]);
            assertEquals(at[4], game.getInt("cameraY"), "camera y with the player at " + at[1]);
        }
    }

    private static void restart() throws Exception {
        // Up to ten SOFT_LEFT presses reach the pause menu, and none are sent if it is still open
        // from the previous test.
        for (int i = 0; i < 10 && game.state() != 14; i++) {
            game.press(GameDriver.SOFT_LEFT); // taken once the fade-in is over
        }
        game.press(GameDriver.DOWN); // pause menu: Resume, Restart level, ...
        assertEquals(1, game.getInt("menuIndex"));
        game.press(GameDriver.SELECT);
        game.press(GameDriver.UP); // Yes to "are you sure?"
        game.press(GameDriver.SELECT);
        game.waitState(8, 5000);
    }

    @Test
    @Order(4)
    void aRestartReturnsToTheCheckpointWithItsStatsAndWithoutRemovedObjects() throws Exception {
        byte[] save = (byte[]) game.get("saveData");
        byte[] objectStates = (byte[]) game.get("objectStates");
        int[] stats = (int[]) game.get("stats");
        int restarts = stats[1];
        // as a checkpoint object writes it: marker, x, y, facing left, stats[0], seconds played
        int[][] shorts = {{14, 1}, {17, 200}, {19, 119}, {21, 1}, {28, 3}, {30, 7}};
        // Each value is stored as two little-endian bytes at its offset. For example, 200 becomes
        // 200 and 0 at offsets 17 and 18, and the marker 1 goes at offset 14.
        for (int[] s : shorts) {
            save[s[0]] = (byte) s[1];
            save[s[0] + 1] = (byte) (s[1] >> 8);
        }
        byte enemyState = objectStates[0];
        objectStates[0] = -1; // the enemy, first object after the player, was removed
        restart();
        Object player = player();
        assertEquals(200, field(player, "posX2"));
        assertEquals(119, field(player, "posY2"));
        assertEquals(1, field(player, "facingLeft"));
        assertEquals(3, stats[0]);
        // stats[2] is compared after dividing by 1000, so the 7 written as seconds must come back
        // as 7 whole seconds.
        assertEquals(7, stats[2] / 1000);
        // The restart counter still rises by one when restarting from the checkpoint.
        assertEquals(restarts + 1, stats[1]);
        Object[] objects = (Object[]) game.get("objects");
        int pickups = 0;
        for (int i = 0; i < game.getInt("objectCount"); i++) {
            // Kind 9 must be absent because its state was marked -1, and exactly one kind 15 must
            // be present.
            int kind = objects[i] == null ? -1 : field(objects[i], "kind");
            assertTrue(kind != 9, "the removed enemy stays away");
            pickups += kind == 15 ? 1 : 0;
        }
        assertEquals(1, pickups, "the pickup comes back");
        // without the marker, the level starts over from the object list
        save[14] = 0;
        // With the enemy's saved state put back, the restart must place the player at x 20 and
        // leave both stats[0] and stats[1] at zero.
        objectStates[0] = enemyState;
        restart();
        assertEquals(20, field(player(), "posX2"));
        assertEquals(0, stats[0] + stats[1]);
    }
}

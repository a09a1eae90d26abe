import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Single Actor rules on level 0 as loaded by Play, with the game paused so only the test moves the actors. */
class ActorRulesTest extends OneGameTest {

    @BeforeAll
    static void start() throws Exception {
        GameDriver.clearSave();
        game = GameDriver.startPlaying();
        game.press(GameDriver.SOFT_LEFT);
        game.waitState(14, 2000);
    }

    private static int field(Object actor, String name) throws Exception {
        java.lang.reflect.Field f = actor.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return ((Number) f.get(actor)).intValue();
    }

    /** An actor made from a level record (kind, id, x, y, _, action, flags, then the kind's entries), at the player. */
    private static Object actor(int... record) throws Exception {
        Object player = game.get("playerSprite");
        short[] r = new short[16];
        for (int i = 0; i < record.length; i++) {
            r[i] = (short) record[i];
        }
        r[2] = (short) field(player, "posX2");
        r[3] = (short) field(player, "posY2");
        java.lang.reflect.Constructor<?> c = player.getClass().getDeclaredConstructor(short[].class);
        c.setAccessible(true);
        return c.newInstance((Object) r);
    }

    @Test
    void aPickupOrBreakableWhoseLinkedObjectIsGoneStillReactsToThePlayer() throws Throwable {
        Object pickup = actor(4, 50, 0, 0, 0, 43, 0, 999); // linked to an id no object has
        GameDriver.invoke(pickup, "updateState2");
        assertEquals(44, field(pickup, "state"), "taken");
        Object player = game.get("playerSprite");
        int playerState = field(player, "state");
        GameDriver.invoke(player, "setActionMapped", 62); // a strike, with a box in altBounds
        GameDriver.invoke(player, "computeBounds");
        Object breakable = actor(3, 51, 0, 0, 0, 94, 0, 0, 0, 999); // kind 3 takes its link from entry 9
        try {
            GameDriver.invoke(breakable, "updateState");
        } finally {
            GameDriver.invoke(player, "setActionMapped", playerState);
            GameDriver.invoke(player, "computeBounds");
        }
        assertEquals(99, field(breakable, "state"), "hit by the player in state 62");
    }

    @Test
    void anOrbitingObjectWithoutItsCentreStaysWhereItIs() throws Throwable {
        for (int link : new int[] {-1, 999}) {
            Object hook = actor(17, 52, 0, 0, 0, 28, 0, 0, 0, link);
            int x = field(hook, "posX2"), y = field(hook, "posY2");
            GameDriver.invoke(hook, "updateGround");
            assertEquals(x, field(hook, "posX2"));
            assertEquals(y, field(hook, "posY2"));
        }
    }
}

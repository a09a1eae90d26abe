import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Constructor;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Single Actor methods run on blank game objects (made as spawnActor makes them) or on objects made from level
 * records, in level 0 as Play loads it, with the game held in the pause menu so no frame moves them meanwhile.
 * A sheet with no animations counts every animation as done.
 */
class ActorRulesTest extends OneGameTest {

    private static Object player;

    @BeforeAll
    static void start() throws Exception {
        GameDriver.clearSave();
        game = GameDriver.startPlaying();
        game.press(GameDriver.SOFT_LEFT);
        game.waitState(14, 2000);
        player = game.get("playerSprite");
    }

    /** The level's own player back in place, as some cases put a blank one there. */
    @BeforeEach
    void levelPlayer() throws Exception {
        game.set("playerSprite", player);
    }

    private static Object actor(int kind, int state, int... bounds) throws Throwable {
        Object a = make("Actor");
        set(a, "kind", kind);
        set(a, "state", state);
        set(a, "bounds", bounds.length == 0 ? null : bounds);
        set(a, "altBounds", bounds.length == 0 ? null : bounds.clone());
        return a;
    }

    /** The player far from everything, and the given actors as the pool. */
    private static void scene(Object... pool) throws Throwable {
        game.set("playerSprite", actor(0, 0, 900, 900, 910, 910));
        Object[] items = (Object[]) game.get("items");
        System.arraycopy(pool, 0, items, 0, pool.length);
        game.set("poolCount", pool.length);
    }

    /** An actor made from a level record (kind, id, x, y, _, action, flags, then the kind's entries), at the player. */
    private static Object fromRecord(int... record) throws Throwable {
        short[] r = new short[16];
        for (int i = 0; i < record.length; i++) {
            r[i] = (short) record[i];
        }
        r[2] = (short) (int) get(player, "posX2");
        r[3] = (short) (int) get(player, "posY2");
        Constructor<?> c = type("Actor").getDeclaredConstructor(short[].class);
        c.setAccessible(true);
        return MethodHandles.lookup().unreflectConstructor(c).invoke(r);
    }

    @Test
    void aShortLineDrawsItsOneCopyOnScreen() throws Throwable {
        Object sheet = sheet("3", 2, 2);
        game.set("cameraX", 0);
        game.set("cameraY", 0);
        Image image = Image.createImage(48, 40);
        Method draw = type("Actor").getDeclaredMethod("drawAlongLine", Graphics.class, type("PagedText"), int.class, int.class, int.class, int.class, int.class);
        draw.setAccessible(true);
        MethodHandles.lookup().unreflect(draw).invoke(image.getGraphics(), sheet, 350, 19 << 8, 30 << 8, 20 << 8, 30 << 8);
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 20, 20, 1, 1);
        assertEquals(0xE08020, rgb[0] & 0xFFFFFF, "the body of frame 350 at the end point (20, 30)");
    }

    @Test
    void removedOrCarrierlessObjectsEndTheirFrameWithoutACrash() throws Throwable {
        scene();
        for (int state = 22; state <= 23; state++) {
            GameDriver.invoke(actor(13, state), "update"); // removed earlier this frame: no boxes
        }
        // the player in 177 loses his carrier: he drops, and the leap off runs without one
        Object player = actor(0, 177);
        set(player, "animation", make("PagedText"));
        type("Actor").getField("ammo").set(null, new int[] {0, 1, 0}); // not out of ammo
        GameDriver.invoke(player, "updatePlayer");
        assertEquals(35, get(player, "state"), "leaves as from state 90");
    }

    @Test
    void aCarrierWithNoWidthHoldsTheRiderAtItsTop() throws Throwable {
        Object carrier = actor(3, 0, 100, 50, 100, 90);
        set(carrier, "posX2", 100);
        Object rider = actor(0, 0, 0, 0, 10, 10);
        set(rider, "carrier", carrier);
        set(rider, "posX2", 100);
        GameDriver.invoke(rider, "stepOnPlatform");
        assertEquals(100, get(rider, "posX2"));
        assertEquals(50, get(rider, "posY2"));
    }

    @Test
    void stateSixtyThreeKeepsTheTargetOfAnOverlappingItemInStateTwentyThree() throws Throwable {
        Object held = actor(3, 23, 0, 0, 20, 20), far = actor(3, 0, 500, 500, 520, 520);
        set(held, "target", actor(0, 0));
        set(far, "target", actor(0, 0));
        scene(held, far);
        GameDriver.invoke(actor(21, 63, 0, 0, 30, 30), "updateState");
        assertNotNull(get(held, "target"), "an overlapping item in state 23 keeps what it holds");
        assertNull(get(far, "target"), "one out of reach lets go");
        assertEquals(0x10, (int) get(held, "flags") & 0x10);
    }

    @Test
    void aHitIsKeptWhenALaterKindFourObjectDoesNotReact() throws Throwable {
        Object pickup = actor(15, 2, 0, 0, 20, 20), idle = actor(4, 0, 0, 0, 20, 20);
        scene(pickup, idle);
        assertEquals(true, GameDriver.invoke(actor(13, 14, 0, 0, 30, 30), "attackNearby"));
        assertEquals(3, get(pickup, "state"));
        assertEquals(0, get(idle, "state"));
    }

    @Test
    void aTriggerIgnoresAPlayerWithFlagsTwoBitThirtyTwo() throws Throwable {
        scene();
        Object blankPlayer = game.get("playerSprite"); // the one scene() put in place
        set(blankPlayer, "flags2", 0x20);
        System.arraycopy(new int[] {0, 0, 128, 128}, 0, (int[]) game.get("viewBounds"), 0, 4); // the view
        Object trigger = actor(2, 0, 0, 0, 20, 20);
        set(trigger, "linkId", 0);
        GameDriver.invoke(trigger, "checkPickups");
        assertNull(game.get("followTarget"));
    }

    @Test
    void aPickupOrBreakableWhoseLinkedObjectIsGoneStillReactsToThePlayer() throws Throwable {
        Object pickup = fromRecord(4, 50, 0, 0, 0, 43, 0, 999); // linked to an id no object has
        GameDriver.invoke(pickup, "updateState2");
        assertEquals(44, get(pickup, "state"), "taken");
        Object energy = fromRecord(15, 53, 0, 0, 0, 20, 0, 999);
        GameDriver.invoke(energy, "updateState3");
        assertEquals(21, get(energy, "state"), "energy taken");
        Object playerState = get(player, "state");
        GameDriver.invoke(player, "setActionMapped", 62); // a strike, with a box in altBounds
        GameDriver.invoke(player, "computeBounds");
        Object breakable = fromRecord(3, 51, 0, 0, 0, 94, 0, 0, 0, 999); // kind 3 takes its link from entry 9
        try {
            GameDriver.invoke(breakable, "updateState");
        } finally {
            GameDriver.invoke(player, "setActionMapped", playerState);
            GameDriver.invoke(player, "computeBounds");
        }
        assertEquals(99, get(breakable, "state"), "hit by the player in state 62");
    }

    @Test
    void anOrbitingObjectWithoutItsCentreStaysWhereItIs() throws Throwable {
        for (int link : new int[] {-1, 999}) {
            Object hook = fromRecord(17, 52, 0, 0, 0, 28, 0, 0, 0, link);
            Object x = get(hook, "posX2"), y = get(hook, "posY2");
            GameDriver.invoke(hook, "updateGround");
            assertEquals(x, get(hook, "posX2"));
            assertEquals(y, get(hook, "posY2"));
        }
    }
}

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/**
 * Rule tests that share one game for the whole class: by default idle at the sound question. The helpers reach the
 * MIDlet's own classes and objects.
 */
abstract class OneGameTest {

    static GameDriver game;

    @BeforeAll
    static void start() throws Exception {
        game = GameDriver.startIdle();
    }

    @AfterAll
    static void stop() throws Exception {
        game.stop();
    }

    static Class<?> type(String name) throws Exception {
        return Class.forName(name, true, game.midlet.getClass().getClassLoader());
    }

    /** A new object of the MIDlet's class, through a method handle (see GameDriver.invoke). */
    static Object make(String name) throws Throwable {
        Constructor<?> c = type(name).getDeclaredConstructor();
        c.setAccessible(true);
        return MethodHandles.lookup().unreflectConstructor(c).invoke();
    }

    /** A sprite sheet loaded as TextBase.load reads it from entry `entry` of pack `pack`. */
    static Object sheet(String pack, int entry, int flags) throws Throwable {
        Object sheet = make("PagedText");
        GameDriver.invoke(sheet, "load", GameDriver.rawEntry(pack, entry), 0, (byte) flags);
        return sheet;
    }

    private static Field field(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target, value);
    }

    static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target);
    }
}

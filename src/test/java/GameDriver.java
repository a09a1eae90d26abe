import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs GloftTINT inside MicroEmulator in the test JVM, with no window: the MIDlet's classes come from
 * target/classes through MicroEmulator's MIDlet class loader (as on the phone, so the packs load), a new
 * loader for every start. The game's static state is read and keys are pressed from outside.
 */
final class GameDriver {

    static final int SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    private static Common common;
    private static final NoUiDisplayComponent DISPLAY = new NoUiDisplayComponent();
    /** The last URL the game handed to platformRequest. */
    static volatile String requestedUrl;

    final MIDlet midlet;
    final Class<?> game;

    private GameDriver(MIDlet midlet) throws Exception {
        this.midlet = midlet;
        this.game = Class.forName("GameState", true, midlet.getClass().getClassLoader());
    }

    private static synchronized void boot() {
        if (common != null) {
            return;
        }
        EmulatorContext context = new EmulatorContext() {
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return DISPLAY;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public java.io.InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                requestedUrl = url;
                return false;
            }
        };
        common = new Common(context);
    }

    /** A fresh save: the record stores of earlier starts are dropped. */
    static void clearSave() {
        boot();
        common.setRecordStoreManager(new MemoryRecordStoreManager());
    }

    /** Starts the MIDlet; extra app properties are given as "Name: value" lines. */
    static GameDriver start(String... properties) throws Exception {
        boot();
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        StringBuilder text = new StringBuilder("HAS-BLOOD: 1\n");
        for (String p : properties) {
            text.append(p).append('\n');
        }
        if (text.indexOf("MIDlet-Version:") < 0) {
            text.append("MIDlet-Version: 1.0.0\n");
        }
        try (FileOutputStream out = new FileOutputStream(jad)) {
            out.write(text.toString().getBytes("UTF-8"));
        }
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        List<String> params = new ArrayList<String>(Arrays.asList("--rms", "memory", "--quiet",
                "--appclasspath", new File("target/classes").getAbsolutePath(), "GloftTINT",
                "--propertiesjad", jad.getAbsolutePath()));
        if (common.getRecordStoreManager() != null) {
            MemoryRecordStoreManager kept = (MemoryRecordStoreManager) common.getRecordStoreManager();
            common.initParams(params, new DeviceEntry("128", null, "device128/device.xml", true, false), J2SEDevice.class);
            common.setRecordStoreManager(kept);
        } else {
            common.initParams(params, new DeviceEntry("128", null, "device128/device.xml", true, false), J2SEDevice.class);
        }
        requestedUrl = null;
        common.initMIDlet(true);
        for (int i = 0; i < 100; i++) {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            if (m != null && m != before && m.getClass().getName().equals("GloftTINT")) {
                return new GameDriver(m);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("GloftTINT did not start");
    }

    /** Ends the game loop and the MIDlet, as the phone does when it closes an application. */
    void stop() throws Exception {
        MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
        if (access != null) {
            access.destroyApp(true);
        }
        // the game loop ends on its next pass, and calls destroyApp once more on its way out
        Thread.sleep(300);
    }

    Object get(String field) throws Exception {
        Field f = game.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    int getInt(String field) throws Exception {
        return ((Number) get(field)).intValue();
    }

    boolean getBool(String field) throws Exception {
        return (Boolean) get(field);
    }

    void set(String field, Object value) throws Exception {
        Field f = game.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Calls a static method of GameState by name and argument count; its exceptions come through as they are. */
    Object call(String method, Object... args) throws Exception {
        try {
            return invoke(game, null, method, args);
        } catch (Exception | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    int state() throws Exception {
        return getInt("state");
    }

    /** Waits until the game is in the given state. */
    void waitState(int expected, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (state() != expected) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + state() + ", expected " + expected);
            }
            Thread.sleep(20);
        }
    }

    void frames(int count) throws Exception {
        Thread.sleep(70L * count);
    }

    /** A key pressed and released, as a player taps it; the game sees it on its next frames. */
    void press(int keyCode) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(keyCode);
        frames(2);
        display.keyReleased(keyCode);
        frames(2);
    }

    /** A key held down for some frames. */
    void hold(int keyCode, int frameCount) throws Exception {
        holdUntil(keyCode, -1, 70L * frameCount);
    }

    /** A key held down until the game reaches the given state (or the time is up). */
    void holdUntil(int keyCode, int expected, long millis) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(keyCode);
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end && state() != expected) {
            Thread.sleep(10);
        }
        display.keyReleased(keyCode);
        frames(2);
    }

    /** A fresh save and a started game, idle at the sound question (the font and the strings loaded). */
    static GameDriver startIdle() throws Exception {
        clearSave();
        GameDriver game = start();
        game.waitState(19, 15000);
        return game;
    }

    /** A started game taken from the main menu's Play into level 0. */
    static GameDriver startPlaying() throws Exception {
        GameDriver game = start();
        game.toMainMenu(true);
        game.choose(10);
        game.loadAndPlay();
        return game;
    }

    /** Level loading (state 9) until its "press 5" is taken, then into play past the fade-in. */
    void loadAndPlay() throws Exception {
        waitState(9, 5000);
        for (int i = 0; i < 40 && state() == 9; i++) {
            press('5'); // taken once the level has loaded
        }
        waitState(8, 3000);
        frames(15); // the fade-in from black ends before the pause key is taken
    }

    /** From the start to the main menu: logo, splash, the sound question (answered), title. */
    void toMainMenu(boolean soundOn) throws Exception {
        waitState(19, 15000);
        frames(3);
        if (!soundOn) {
            press(DOWN);
        }
        press(SELECT);
        waitState(20, 3000);
        for (int i = 0; i < 20 && !getBool("started"); i++) {
            press('5'); // taken once the title shows its prompt
        }
        waitState(2, 5000);
        frames(3);
    }

    /** Moves the cursor of the current menu to the entry with the given string id and selects it. */
    void choose(int entryId) throws Exception {
        for (int i = 0; i < 12; i++) {
            // the pause menu (state 14) is menu 2 whatever menuId says
            short[] menu = ((short[][]) get("menus"))[state() == 14 ? 2 : getInt("menuId")];
            int at = getInt("menuIndex") % menu.length;
            int wanted = -1;
            for (int j = 0; j < menu.length; j++) {
                wanted = menu[j] == entryId ? j : wanted;
            }
            if (wanted < 0) {
                break;
            }
            if (wanted == at) {
                press(SELECT);
                return;
            }
            press(wanted < at ? UP : DOWN);
        }
        throw new AssertionError("no entry " + entryId + " in menu " + getInt("menuId"));
    }

    /** The pixels the screen shows now. */
    int[] screen() {
        BufferedImage image = (BufferedImage) ((J2SEMutableImage) DISPLAY.getDisplayImage()).getImage();
        return image.getRGB(0, 0, 128, 128, null, 0, 128);
    }

    /** Writes what the screen shows now to target/screens/NAME.png (for a person to look at). */
    void screenshot(String name) throws Exception {
        J2SEMutableImage screen = (J2SEMutableImage) DISPLAY.getDisplayImage();
        if (screen != null) {
            File dir = new File("target/screens");
            dir.mkdirs();
            ImageIO.write((BufferedImage) screen.getImage(), "png", new File(dir, name + ".png"));
        }
    }

    /*
     * Through a method handle: after 15 calls core reflection defines an accessor class in the MIDlet
     * class loader, which refuses it (IllegalAccessError).
     */
    /** Calls an instance method of a game object by name and argument count, looking in its superclasses too. */
    static Object invoke(Object target, String method, Object... args) throws Throwable {
        return invoke(target.getClass(), target, method, args);
    }

    private static Object invoke(Class<?> type, Object target, String method, Object... args) throws Throwable {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    java.lang.invoke.MethodHandle h = java.lang.invoke.MethodHandles.lookup().unreflect(m);
                    return (target == null ? h : h.bindTo(target)).invokeWithArguments(args);
                }
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** Entry i of pack file NAME as its header says: from one byte past offset[i] up to offset[i+1]. */
    static byte[] rawEntry(String name, int i) throws Exception {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(java.nio.file.Files.readAllBytes(new File("target/classes", name).toPath()))
                .order(java.nio.ByteOrder.LITTLE_ENDIAN);
        int table = 4 + 2 * b.getShort(2);
        return Arrays.copyOfRange(b.array(), b.getInt(table + 4 * i) + 1, b.getInt(table + 4 * i + 4));
    }
}

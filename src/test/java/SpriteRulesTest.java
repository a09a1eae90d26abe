/*
 * Checks sprite sheets loaded from the game's packs through the shared idle game's class loader.
 * It covers frame and box geometry with horizontal and vertical mirroring about the pivot,
 * animation frame counts and delays, and drawing a mirrored frame into an image. It also covers
 * text wrapping and fitting with the game font, and the clip and scroll limits of a scrolling text
 * buffer.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.Test;

/**
 * Sprite sheets as TextBase loads them from the game's packs (object sheet: frame 350 is a 12x20 body at (-6,-20)
 * and a 10x6 strike at (6,-16), boxes the same; every animation has two 3-tick frames), and text wrapping.
 */
class SpriteRulesTest extends OneGameTest {

    /**
     * placeChars fills out with the x, y, width and height of one box of a frame, or of all its
     * parts for box -1, after the mirror flags are applied.
     */
    private static int[] box(Object sheet, int frame, int box, int flags) throws Throwable {
        int[] out = new int[4];
        GameDriver.invoke(sheet, "placeChars", frame, box, out, flags);
        return out;
    }

    @Test
    void framesAndBoxesAreReadAndMirrorAboutThePivot() throws Throwable {
        Object actor = sheet("3", 0, 1);
        // Flag 1 mirrors x, so the strike (6,-16,10,6) lands at -(6 + 10) = -16. Flag 2 mirrors y,
        // so it lands at -(-16 + 6) = 10.
        assertArrayEquals(new int[] {6, -16, 10, 6}, box(actor, 350, 1, 0));
        assertArrayEquals(new int[] {-16, -16, 10, 6}, box(actor, 350, 1, 1));
        assertArrayEquals(new int[] {6, 10, 10, 6}, box(actor, 350, 1, 2));
        // Box -1 is the union of the body (-6,-20,12,20) and the strike. x from -6 to 16 gives
        // width 22, and y from -20 to 0 gives height 20. Mirrored, x runs from -16 to 6.
        assertArrayEquals(new int[] {-6, -20, 22, 20}, box(actor, 350, -1, 0), "box -1: all parts");
        assertArrayEquals(new int[] {-16, -20, 22, 20}, box(actor, 350, -1, 1));
        assertArrayEquals(new int[4], box(actor, 350, 2, 0), "no third box");
        int[] edges = new int[4];
        // accumulateOffset gives the same strike as left, top, right and bottom edges: 6 + 10 = 16
        // and -16 + 6 = -10.
        GameDriver.invoke(actor, "accumulateOffset", edges, 59, 1, 1, 0);
        assertArrayEquals(new int[] {6, -16, 16, -10}, edges, "attack animation 59, frame 1, box 1 as edges");
        assertEquals(2, GameDriver.invoke(actor, "frameCount", 59));
        assertEquals(3, GameDriver.invoke(actor, "frameDelay", 59, 1));
        // a tile (pivot 5,5) mirrored both ways stays in place
        assertArrayEquals(new int[] {0, 0, 10, 10}, box(sheet("7", 0, 2), 1, -1, 3));
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    void aFrameIsDrawnFromItsImageWhereItsPartsAreMirroredInPlace() throws Throwable {
        // With the pivot at (20,30), the body covers x 14 to 25 and y 10 to 29, so (20,20) is body
        // in both directions. The strike covers y 14 to 19, and x 26 to 35 unmirrored or x 4 to 13
        // mirrored.
        Object actor = sheet("3", 2, 2);
        for (int flags = 0; flags < 2; flags++) {
            Image image = Image.createImage(48, 40);
            GameDriver.invoke(actor, "drawFrame", image.getGraphics(), 350, 20, 30, flags, 0, 0);
            assertEquals(0xE08020, pixel(image, 20, 20), "body");
            // A new mutable image starts white, so the strike's colour appears on one side and
            // white on the other.
            assertEquals(flags == 0 ? 0xFF4040 : 0xFFFFFF, pixel(image, 30, 16), "strike on the right");
            assertEquals(flags == 1 ? 0xFF4040 : 0xFFFFFF, pixel(image, 8, 16), "strike on the left");
        }
    }

    @Test
    void textWrapsAtTheLastSpaceThatFitsAndAtNewlines() throws Throwable {
        Object font = game.get("font");
        String help = (String) game.call("getString", 0, 38);
        // r[0] is the line count, and r[k + 1] is the end index of line k, which is also where
        // line k + 1 starts.
        short[] r = (short[]) GameDriver.invoke(font, "wrapText", help, 121, false);
        for (int k = 0; k < r[0]; k++) {
            int from = k == 0 ? 0 : r[k], to = r[k + 1];
            // The width of the line without its trailing space must fit within 121.
            assertTrue((int) GameDriver.invoke(font, "width", help, from, help.substring(0, to).trim().length()) <= 121, "line " + k);
            if (k < r[0] - 1) {
                // Every line except the last ends just after a space, and adding the next word
                // would push it past 121.
                int next = help.indexOf(' ', to);
                assertEquals(' ', help.charAt(to - 1), "line " + k + " ends at a space");
                assertTrue((int) GameDriver.invoke(font, "width", help, from, next < 0 ? help.length() : next) > 121, "line " + k + " takes every word that fits");
            }
        }
        String word = "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx";
        r = (short[]) GameDriver.invoke(font, "wrapText", word, 121, false);
        // A word wider than 121 with no space is cut at the last character that still fits.
        assertTrue(r[0] > 1 && (int) GameDriver.invoke(font, "width", word, 0, r[1]) <= 121, "a long word is cut where it stops fitting");
        assertTrue((int) GameDriver.invoke(font, "width", word, 0, r[1] + 1) > 121);
        // 'ab\ncd' gives two lines, the first ending at 3, just after the newline, and the second
        // at 5.
        assertArrayEquals(new short[] {2, 3, 5}, java.util.Arrays.copyOf((short[]) GameDriver.invoke(font, "wrapText", "ab\ncd", 121, false), 3));
        assertEquals((short) 1, ((short[]) GameDriver.invoke(font, "wrapText", "ab\n", 121, false))[0], "a closing newline opens no line");
        // fitText keeps the longest prefix that is no wider than 50.
        String fit = (String) GameDriver.invoke(font, "fitText", word, 50);
        assertTrue((int) GameDriver.invoke(font, "width", word, 0, fit.length()) <= 50);
        assertTrue((int) GameDriver.invoke(font, "width", word, 0, fit.length() + 1) > 50);
    }

    @Test
    void scrollingTextTakesItsPlaceSpacingAndLoopFromInit() throws Throwable {
        for (boolean loop : new boolean[] {false, true}) {
            Object buffer = make("ScrollingTextBuffer");
            // The arguments place the view at (10,20) with a line step of 12 and a size of 60 by
            // 40, and paint must clip to exactly that view.
            GameDriver.invoke(buffer, "init", "ab cd", 10, 20, 12, 60, 40, game.get("font"), loop, false);
            Graphics g = Image.createImage(128, 128).getGraphics();
            GameDriver.invoke(buffer, "paint", g);
            assertArrayEquals(new int[] {10, 20, 60, 40}, new int[] {g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()});
            // past the end: one line of text and three rows of view at 12 pixels stop at 48, or start over
            GameDriver.invoke(buffer, "scroll", 1000);
            assertEquals(loop ? 0 : 48, get(buffer, "offset"));
        }
    }
}

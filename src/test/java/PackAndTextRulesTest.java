import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** The pack reader, the text tables and the paging of long texts, on the game's own packs (game idle at the sound question). */
class PackAndTextRulesTest extends OneGameTest {

    @Test
    void entriesAreReadAtTheirOffsetsGoingForwardAndBack() throws Exception {
        // as a level loads: its two maps going forward, then its object list going back
        game.call("openPack", "/4");
        for (int i : new int[] {4, 5, 3, 4}) {
            assertArrayEquals(GameDriver.rawEntry("4", i), (byte[]) game.call("readEntry", i), "entry " + i);
        }
        // a pack closed and opened again under the same name, as "/1" between two menu loads
        game.call("closePack");
        game.call("openPack", "/4");
        assertArrayEquals(GameDriver.rawEntry("4", 5), (byte[]) game.call("readEntry", 5));
    }

    @Test
    void aMissingOrTruncatedPackFailsAndTheNextPackStillReads() throws Exception {
        assertThrows(Exception.class, () -> game.call("openPack", "/missing"));
        File cut = new File("target/classes/cut");
        byte[] whole = Files.readAllBytes(new File("target/classes/6").toPath());
        Files.write(cut.toPath(), Arrays.copyOf(whole, 200));
        try {
            game.call("openPack", "/cut");
            assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertThrows(Exception.class, () -> game.call("readEntry", 0)));
        } finally {
            cut.delete();
        }
        game.call("openPack", "/5");
        assertArrayEquals(GameDriver.rawEntry("5", 2), (byte[]) game.call("readEntry", 2));
    }

    /** Strings as the text format says: u32 count, count u32 end offsets after the table, UTF-8 bytes. */
    private static String[] decode(byte[] entry) throws Exception {
        ByteBuffer b = ByteBuffer.wrap(entry).order(ByteOrder.LITTLE_ENDIAN);
        int count = b.getInt(0);
        int base = 4 + 4 * count;
        String[] out = new String[count];
        for (int i = 0, start = base, end; i < count; i++, start = end) {
            end = base + b.getInt(4 + 4 * i);
            out[i] = new String(entry, start, end - start, "UTF-8");
        }
        return out;
    }

    @Test
    void textStringsAreTheBytesTheirOffsetTableNames() throws Throwable {
        String[] ui = decode(GameDriver.rawEntry("6", 0));
        for (int i = 0; i < ui.length; i++) {
            assertEquals(ui[i].isEmpty() ? null : ui[i], game.call("getString", 0, i), "string " + i);
        }
        game.call("openPack", "/1"); // as in the game, another pack comes between two openings of "/6"
        game.call("loadText", 2);
        String[] level = decode(GameDriver.rawEntry("6", 2));
        for (int i = 0; i < level.length; i++) {
            assertEquals(level[i], game.call("getString", 2, i), "level text " + i);
        }
    }

    @Test
    void longTextsAreSplitIntoPagesOfSixLines() throws Throwable {
        Object font = game.get("font");
        String help = (String) game.call("getString", 0, 38);
        int lines = ((short[]) GameDriver.invoke(font, "wrapText", help, 121, false))[0];
        game.set("pagingActive", false);
        GameDriver.invoke(font, "measureHeight", help);
        int pages = game.getInt("textPageCount");
        assertEquals((lines + 5) / 6, pages);
        assertTrue(pages > 1 && game.getBool("pagingActive"));
        String[] page = (String[]) game.get("pages");
        StringBuilder joined = new StringBuilder();
        for (int p = 0; p < pages; p++) {
            int pageLines = ((short[]) GameDriver.invoke(font, "wrapText", page[p], 121, false))[0];
            assertEquals(p < pages - 1 ? 6 : lines - 6 * (pages - 1), pageLines, "lines on page " + p);
            joined.append(page[p]);
        }
        assertEquals(help, joined.toString());
        // the height follows the page shown: line step 10 for the font
        game.set("textPage", pages - 1);
        assertEquals(Math.max(24, (lines - 6 * (pages - 1)) * 10 + 5), GameDriver.invoke(font, "measureHeight", help));
        assertEquals(24, GameDriver.invoke(font, "measureHeight", "Yes"));
        assertEquals(0, game.getInt("textPageCount"));
        // the retry question (state 12) is drawn 116 wide, so a line that fits 121 takes two there
        String wide = (String) GameDriver.invoke(font, "fitText", "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx", 121);
        game.set("paused", true);
        game.set("state", 12);
        try {
            assertEquals(25, GameDriver.invoke(font, "measureHeight", wide));
        } finally {
            game.set("state", 19);
            game.set("paused", false);
        }
    }
}

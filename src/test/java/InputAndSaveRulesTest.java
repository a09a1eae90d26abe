/*
 * Checks, on one shared game idle at the sound question, that each of 19 key codes owns its own
 * bit and any other code owns none. It also checks that a held key reads as pressed for one frame
 * only and as held until it is released or another key is pressed. Finally it checks that the save
 * is one 200-byte record, written whole, counted as progress on each write and read back whole.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Key masks and their timing, and the save record, with the game idle at the sound question. */
class InputAndSaveRulesTest extends OneGameTest {

    @Test
    void everyKeyHasItsOwnBitAndOtherKeysNone() throws Throwable {
        // Bit n belongs to codes[n]. Codes 48 to 57 are the digit characters '0' to '9', 35 is '#'
        // and 42 is '*', so '1' (49) owns bit 1, which is mask 2.
        int[] codes = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 35, 42, -3, -4, -1, -2, -5, -6, -7};
        for (int bit = 0; bit < codes.length; bit++) {
            assertEquals(1 << bit, game.call("keyMask", codes[bit]), "key " + codes[bit]);
        }
        // Codes outside the list, including zero and large negatives, give an empty mask.
        for (int other : new int[] {0, 65, -8, -9999}) {
            assertEquals(0, game.call("keyMask", other));
        }
    }

    @Test
    void aHeldKeyIsPressedForOneFrameAndHeldUntilReleasedOrAnotherKeyIsPressed() throws Throwable {
        DisplayAccess display = MIDletBridge.getMIDletAccess(game.midlet).getDisplayAccess();
        display.keyPressed('1');
        long first = 0, last = 0;
        // Polls every 3 ms for 700 ms and records the first and last times that mask 2, the bit of
        // '1', reads as pressed.
        for (long end = System.currentTimeMillis() + 700; System.currentTimeMillis() < end; Thread.sleep(3)) {
            if ((Boolean) game.call("isKeyPressed", 2)) {
                last = System.currentTimeMillis();
                first = first == 0 ? last : first;
            }
        }
        assertTrue(first > 0, "the press is seen");
        assertTrue(last - first < 130, "seen as pressed for one frame only, not " + (last - first) + " ms");
        assertEquals(2, game.getInt("keysDown"), "still held");
        // '3' owns bit 3, mask 8, so keysDown must become 8 rather than 2 | 8 = 10.
        display.keyPressed('3');
        game.frames(3);
        assertEquals(8, game.getInt("keysDown"), "a second key releases the first");
        display.keyReleased('3');
        display.keyReleased('1');
        game.frames(3);
        assertEquals(0, game.getInt("keysDown"));
    }

    @Test
    void theSaveIsOneRecordOf200BytesReadBackWhole() throws Exception {
        byte[] save = (byte[]) game.get("saveData");
        save[8] = 2;
        game.call("syncSave", false);
        assertEquals(2, save[8], "with no record yet, reading keeps what is held");
        int progress = game.getInt("progress");
        // The first write creates the record. The second write, made after the array is refilled,
        // must replace that record rather than add another.
        game.call("syncSave", true);
        for (int i = 0; i < 200; i++) {
            // Because 7 shares no factor with 256, i * 7 wraps past 127 into negative bytes but
            // still gives each of the 200 positions a different value.
            save[i] = (byte) (i * 7);
        }
        game.call("syncSave", true);
        assertEquals(progress + 2, game.getInt("progress"), "a write counts as progress");
        RecordStore store = RecordStore.openRecordStore("/tintin.sav", false);
        assertEquals(1, store.getNumRecords(), "the second write replaces the first");
        assertArrayEquals(save.clone(), store.getRecord(1));
        store.closeRecordStore();
        byte[] written = save.clone();
        // Zeroing the array first means the read-back comparison shows that the read fills all 200
        // bytes from the record.
        java.util.Arrays.fill(save, (byte) 0);
        game.call("syncSave", false);
        assertArrayEquals(written, save);
        assertEquals(progress + 2, game.getInt("progress"), "a read is no progress");
    }
}

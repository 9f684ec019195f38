/*
 * Checks that a record written during one run is read back by the next canvas, keeping settings
 * made in between. Game.toSoundSetup(false, ...) is a first start and toSoundSetup(true, ...) a
 * second start on the store the first left.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Progress in the record store fighter98: saveGame / loadGame. */
public class SaveLoadTest {
    @After
    public void stop() {
        Emu.stop();
    }

    @Test
    public void savedModeAndKeyBindingsAreLoadedByTheNextCanvas() {
        Object canvas = Game.toSoundSetup(false, null);
        Emu.tap(Emu.FIRE, 30, 100);
        Emu.waitFor("intro", 10000, () -> Game.screen() == 26);
        // Pressing FIRE during the intro moves on to the main menu; the 60 s timeout still allows
        // the intro to play out.
        Emu.tap(Emu.FIRE, 30, 300);
        Emu.waitFor("main menu", 60000, () -> Game.screen() == 2);
        Emu.tap(Emu.RIGHT, 30, 300); // entry 1: key settings
        Emu.tap(Emu.FIRE, 30, 300);
        Emu.waitFor("key settings", 10000, () -> Game.screen() == 31);
        Emu.sleep(500);
        Emu.tap(Emu.FIRE, 30, 300); // skill 0
        Emu.tap('9', 30, 300); // key 9
        // Defaults are {0,7,8,9}: skill 0 holds key 0, and key 9 belongs to skill 3, so choosing 9
        // for skill 0 gives skill 3 key 0, making {9,7,8,0}.
        Emu.tap(Emu.FIRE, 30, 300); // confirm: skill 0 and key 9 swap
        assertArrayEquals(new byte[] {9, 7, 8, 0}, Emu.<byte[]>get(canvas, "skillKeyBindings"));
        Emu.call(canvas, "applyUnlock", -1); // what the trial script's h-1 runs: mode 1, saved
        Object next = Game.toSoundSetup(true, null);
        assertEquals(1, (byte) Emu.<Byte>get(next, "mode"));
        // The swap was in memory when applyUnlock saved, so the new canvas reads it back
        // unchanged.
        assertArrayEquals(new byte[] {9, 7, 8, 0}, Emu.<byte[]>get(next, "skillKeyBindings"));
    }

    @Test
    public void secondStartOnTheDefaultRecordKeepsTheDefaults() {
        Game.toSoundSetup(false, null); // creates the default record
        Object canvas = Game.toSoundSetup(true, null);
        // A second load of the default record must leave every default in place.
        assertEquals(0, (byte) Emu.<Byte>get(canvas, "mode"));
        assertEquals(false, Emu.get(canvas, "drawSwitch"));
        assertArrayEquals(new byte[] {0, 7, 8, 9}, Emu.<byte[]>get(canvas, "skillKeyBindings"));
        assertTrue(Emu.<Boolean>get(canvas, "showLogo"));
    }
}

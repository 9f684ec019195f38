/*
 * Opens main menu entries by cursor position and checks the help page, the volume page and the
 * exit page.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Main menu pages (issue 5): help, volume settings, exit. */
public class MenuPagesTest {
    @After
    public void stop() {
        Emu.stop();
    }

    /** Starts the game, reaches the main menu and opens entry (the cursor starts at 0). */
    static void open(int entry, int page) {
        // A MIDlet that is already running is reused, so the second open in the help test
        // continues from the main menu.
        if (Emu.midlet() == null)
            Game.toMainMenu(false, null);
        // Entry 3 opens volume page 5, entry 4 opens help page 7, and entry 6 opens the exit page
        // 43.
        for (int i = 0; i < entry; i++)
            Emu.tap(Emu.RIGHT, 30, 150);
        Emu.tap(Emu.FIRE, 30, 100);
        Emu.waitFor("page " + page, 10000, () -> Game.screen() == page);
    }

    @Test
    public void helpOpensAndRightSoftKeyReturnsThenExitEndsTheMidlet() {
        open(4, 7);
        assertTrue(Emu.<String[]>get(Emu.current(), "infoTextLines").length > 1);
        Emu.tap(Emu.SOFT_RIGHT, 30, 100);
        Emu.waitFor("back to the main menu", 5000, () -> Game.screen() == 2);
        open(6, 43);
        Emu.tap(Emu.FIRE, 30, 100);
        // FIRE on the exit page ends the MIDlet, which destroyed() reports once its context is
        // gone.
        Emu.waitFor("MIDlet ended", 5000, Emu::destroyed);
    }

    @Test
    public void volumeStepsByTenAndReturns() {
        open(3, 5);
        Object canvas = Emu.current();
        Emu.tap(Emu.RIGHT, 30, 150);
        Emu.tap(Emu.RIGHT, 30, 150);
        Emu.tap(Emu.LEFT, 30, 150);
        // The net move of one step right is expected to leave the level at 10.
        assertEquals(10, (int) Emu.<Integer>get(canvas, "volumeLevel"));
        Emu.tap(Emu.SOFT_RIGHT, 30, 100);
        Emu.waitFor("back to the main menu", 5000, () -> Game.screen() == 2);
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;

/** Pause (screen 9) and in-game menu (screen 10) during a free battle. */
public class PauseMenuTest {
    @After
    public void stop() {
        Emu.stop();
    }

    /** x, HP and round timer of both fighters. */
    static String snapshot(Object canvas) {
        // The opponent is read through the player's opponentNode, so both fighters come from the
        // same battle.
        Object p = Emu.get(canvas, "playerFighter"), e = Emu.get(p, "opponentNode");
        return Emu.get(p, "worldX") + "," + Emu.get(p, "hitPoints") + "," + Emu.get(e, "worldX") + ","
                + Emu.get(e, "hitPoints") + "," + Emu.get(canvas, "roundTimeLeft");
    }

    @Test
    public void pauseFreezesTheBattleAndTheRightSoftKeyResumesIt() {
        // Saved state of a user past the trial (mode 2) whose activation (slot 35) was bought:
        // only then does a free battle run past the round banner without page 35.
        Object canvas = FreeBattleTest.toBattle(() -> {
            Game.record("fighter98", (byte) 0, (byte) 2, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 0, (byte) 7, (byte) 8, (byte) 9);
            Game.record("TieQ_start", (byte) 1);
        });
        Object player = Emu.get(canvas, "playerFighter");
        Game.enter(Emu.SOFT_RIGHT, 9);
        Emu.sleep(200); // a battle frame under way when the key came may still finish
        String paused = snapshot(canvas);
        // The shop cursor still moves while paused, but the snapshot must not change, so menu
        // input never advances the battle.
        Emu.tap(Emu.DOWN, 30, 1000);
        assertEquals("second shop line", 1, (int) Emu.<Integer>get(canvas, "menuCursor"));
        assertEquals(paused, snapshot(canvas));
        Game.enter(Emu.SOFT_RIGHT, 3);
        // Resuming keeps the same fighter object rather than starting a new battle.
        assertSame(player, Emu.get(canvas, "playerFighter"));

        Display display = Display.getDisplay(Emu.midlet());
        // Showing another Displayable pauses the battle without a key press, and the test waits
        // for screen 9 before showing the canvas again.
        display.setCurrent(new Form("other"));
        Emu.waitFor("plain pause", 5000, () -> Game.screen() == 9);
        display.setCurrent((Displayable) canvas);
        paused = snapshot(canvas);
        // Showing the canvas again must not resume by itself: after a second the snapshot is still
        // unchanged.
        Emu.sleep(1000);
        assertEquals(paused, snapshot(canvas));
        Game.enter(Emu.SOFT_RIGHT, 3);
        assertSame(player, Emu.get(canvas, "playerFighter"));
    }

    @Test
    public void inGameMenuResumesOpensTheVolumeScreenAndLeavesToTheMainMenu() {
        Object canvas = FreeBattleTest.toBattle(null);
        Game.enter(Emu.SOFT_LEFT, 10);
        Game.enter(Emu.SOFT_RIGHT, 3);
        Game.enter(Emu.SOFT_LEFT, 10);
        // The second menu entry opens the volume screen (5), and FIRE there returns to the menu.
        Emu.tap(Emu.DOWN, 30, 100);
        Game.enter(Emu.FIRE, 5);
        Game.enter(Emu.FIRE, 10);
        // UP selects the entry that leaves to the main menu, and the battle must have stopped.
        Emu.tap(Emu.UP, 30, 100);
        Game.enter(Emu.FIRE, 2);
        assertFalse(Emu.<Boolean>get(canvas, "battleRunning"));
        // Opens screen 28, as the first main menu entry does in TutorialDemoTest.
        Game.enter(Emu.FIRE, 28);
    }
}

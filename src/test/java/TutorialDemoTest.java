import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Tutorial (28 → 27, script "teach") and demo (29, script "movie") with its pause (9). */
public class TutorialDemoTest {
    @After
    public void stop() {
        Emu.stop();
    }

    /** Starts the game and opens main menu entry n. */
    static Object openMenuEntry(int n) {
        Game.toMainMenu(false, null);
        Emu.sleep(300);
        // Entry n is reached with n RIGHT taps from entry 0.
        for (int i = 0; i < n; i++)
            Emu.tap(Emu.RIGHT, 30, 150);
        Emu.tap(Emu.FIRE, 30, 300);
        // Returns the displayed canvas so tests can read its fields.
        return Emu.current();
    }

    @Test
    public void tutorialFirstHintMovesOnWithTheKeyItAsksFor() {
        Object canvas = openMenuEntry(0);
        Emu.waitFor("tutorial prompt", 5000, () -> Game.screen() == 28);
        Emu.tap(Emu.FIRE, 30, 100);
        Emu.waitFor("tutorial", 20000, () -> Game.screen() == 27);
        Emu.sleep(500);
        assertEquals(0, (int) Emu.<Integer>get(canvas, "tutorialStep"));
        // The first hint asks for UP (jump); the player jumps and the next hint (OK) shows.
        Emu.tap(Emu.UP, 60, 0);
        Emu.waitFor("second hint", 3000, () -> Emu.<Integer>get(canvas, "tutorialStep") == 1);
        Object player = Emu.get(canvas, "playerFighter");
        // The high byte of stateId is checked: 1 shows the player is in the jump the first hint
        // asked for.
        assertEquals(1, Emu.<Short>get(player, "stateId") >> 8);
        assertEquals(27, Game.screen());
    }

    @Test
    public void demoPausesResumesAndLeavesToTheMainMenu() {
        Object canvas = openMenuEntry(2);
        Emu.waitFor("demo", 20000, () -> Game.screen() == 29);
        // keys are ignored until the round banner ends
        Emu.waitFor("round start", 20000, () -> Emu.<Boolean>get(canvas, "battleRunning"));
        // the caption scrolls left from its start
        assertTrue(Emu.<Integer>get(canvas, "textScrollOffset") < 0);
        Emu.tap(Emu.SOFT_RIGHT, 30, 300);
        assertEquals(9, Game.screen());
        // The pause records the demo screen, so the next SOFT_RIGHT returns to 29.
        assertEquals(29, (int) Emu.<Integer>get(canvas, "screenBeforePause"));
        Emu.tap(Emu.SOFT_RIGHT, 30, 300);
        assertEquals(29, Game.screen());
        Emu.tap(Emu.SOFT_RIGHT, 30, 300);
        assertEquals(9, Game.screen());
        // SOFT_LEFT on the demo's pause leaves to the main menu.
        Emu.tap(Emu.SOFT_LEFT, 30, 0);
        Emu.waitFor("main menu", 20000, () -> Game.screen() == 2);
    }
}

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** Key settings (issue 11): rebind a skill on screen 31, then fire it in a free battle. */
public class KeySettingsTest {
    @After
    public void stop() {
        Emu.stop();
    }

    /** Taps key until the game shows screen (menus animate in before they take keys). */
    static void tapUntil(int key, int screen) {
        // At most 40 taps of 330 ms each; the assert reports a screen never reached.
        for (int i = 0; i < 40 && Game.screen() != screen; i++)
            Emu.tap(key, 30, 300);
        assertEquals(screen, Game.screen());
    }

    @Test
    public void reboundKeyFiresTheSkillInBattle() {
        Game.toMainMenu(false, null);
        // One step right on the main menu, to the entry that opens screen 31.
        Emu.tap(Emu.RIGHT, 30, 150);
        tapUntil(Emu.FIRE, 31);
        Object canvas = Emu.current();
        Emu.tap(Emu.RIGHT, 30, 150); // 必杀一, bound to 7
        Emu.tap(Emu.FIRE, 30, 150);
        // Key code 57, the '9' button.
        Emu.tap('9', 30, 150);
        Emu.tap(Emu.FIRE, 30, 150);
        // The expected binding table after 9 is bound to the second entry.
        assertArrayEquals(new byte[] {0, 9, 8, 7}, Emu.<byte[]>get(canvas, "skillKeyBindings"));
        Emu.tap(Emu.FIRE, 30, 150);
        tapUntil(Emu.SOFT_RIGHT, 2);
        // tutorial prompt 28, declined → mode select 22 (free battle) → fighters → battle 3
        tapUntil(Emu.FIRE, 28);
        tapUntil(Emu.SOFT_RIGHT, 22);
        tapUntil(Emu.FIRE, 3);
        Object player = Emu.get(canvas, "playerFighter");
        Emu.waitFor("player in control", 20000,
                () -> Emu.<Short>get(player, "stateId") == 0 && !Emu.<Boolean>get(player, "updatesSuspended"));
        // Set after the round starts, so it is not reset by the round setup.
        Emu.set(player, "powerLevel", 1); // one power level, the cost of a special
        // Held while waiting and released only after the state is seen.
        Emu.press('9');
        // the move is short with the placeholder animation: catch its state while it lasts
        Emu.waitFor("key 9 fires 必杀一 (state 513)", 2000, () -> Emu.<Short>get(player, "stateId") == 513);
        Emu.release('9');
    }
}

/*
 * Drives a fresh start from the sound setup through the intro to the main menu, checking the
 * volume the arrow keys leave.
 */
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** Start-up: splash, sound setup (screen 1), intro (26), main menu (2). */
public class StartupTest {
    @After
    public void stop() {
        Emu.stop();
    }

    @Test
    public void splashSoundSetupAndIntroReachTheMainMenu() {
        Object canvas = Game.toSoundSetup(false, null);
        Emu.tap(Emu.RIGHT, 30, 200);
        Emu.tap(Emu.RIGHT, 30, 200);
        Emu.tap(Emu.LEFT, 30, 200);
        // Two RIGHT presses and one LEFT are a net single step up, ending at 10.
        assertEquals(10, (int) Emu.<Integer>get(canvas, "volumeLevel"));
        Emu.tap(Emu.FIRE, 30, 100);
        Emu.waitFor("intro", 10000, () -> Game.screen() == 26);
        // No key is pressed here, so the intro runs out by itself.
        Emu.waitFor("main menu", 60000, () -> Game.screen() == 2);
    }
}

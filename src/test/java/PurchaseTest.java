import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;

/** Purchase pages and the billing stand-ins (PayCheck, GameScreen) through JMIDlet. */
public class PurchaseTest {
    @After
    public void stop() {
        Emu.stop();
    }

    /**
     * Taps once, then allows up to 30 seconds for slow transitions to reach the state.
     */
    private static void tapUntil(int key, int state) {
        Emu.tap(key, 30, 300);
        Emu.waitFor("screen " + state, 30000, () -> Game.screen() == state);
    }

    @Test
    public void jmidletUnpaidShowsTheBillingScreenAndExits() {
        Emu.start("JMIDlet");
        // With PayCheck.paid left false, JMIDlet shows the GameScreen form and never the game
        // canvas.
        Emu.waitFor("GameScreen's form, no GameCanvas", 5000, () -> Emu.current() instanceof Form);
        Emu.tap(Emu.SOFT_LEFT, 30, 300); // Exit
        assertTrue(Emu.destroyed());
    }

    @Test
    public void invincibilityPageFromThePauseShopFailsBackIntoTheBattle() {
        // The activation slot bought, as only the billing service would record it.
        Object canvas = Game.toSoundSetup(false, () -> Game.record("TieQ_start", (byte) 1));
        Emu.set(canvas, "mode", (byte) 2); // trial over
        tapUntil(Emu.FIRE, 26);
        tapUntil(Emu.FIRE, 2);
        tapUntil(Emu.FIRE, 28);
        tapUntil(Emu.SOFT_RIGHT, 22);
        // Each pause lets the screen finish before the next key.
        Emu.sleep(1500);
        tapUntil(Emu.FIRE, 34); // entry 1: free battle
        Emu.sleep(1500);
        tapUntil(Emu.FIRE, 23);
        Emu.sleep(1500);
        tapUntil(Emu.FIRE, 24);
        Emu.sleep(1500);
        tapUntil(Emu.FIRE, 3);
        // Keys count in battle only after inputLocked clears at round start.
        Emu.waitFor("round start", 20000, () -> !Emu.<Boolean>get(canvas, "inputLocked"));
        tapUntil(Emu.SOFT_RIGHT, 9); // pause shop
        tapUntil(Emu.FIRE, 38); // 1: invincibility
        tapUntil(Emu.SOFT_RIGHT, 9); // back leaves without buying
        tapUntil(Emu.FIRE, 38);
        Emu.tap(Emu.SOFT_LEFT, 30, 0); // OK: sending
        Emu.waitFor("sending", 2000, () -> Emu.<Byte>get(canvas, "phase") > 1);
        // PayCheck answers unpaid here, so the purchase ends on failure page 41 rather than
        // granting invincibility.
        Emu.waitFor("failure page", 5000, () -> Game.screen() == 41);
        tapUntil(Emu.FIRE, 3);
        assertEquals(0, (byte) Emu.<Byte>get(canvas, "difficulty")); // not invincible
    }
}

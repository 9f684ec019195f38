/*
 * Starts Fighter with purchase records written in advance, walks the menus with fixed taps, and
 * fights with the loser's HP held at 1. The tests then check the screens and dialog lines that
 * follow. The last test runs a hand-built script directly through stepScript.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Challenge mode (issue 9) and story mode (issue 8), behind the purchase check. */
public class ModeTest {
    @After
    public void stop() {
        Emu.stop();
    }

    /**
     * Waits up to 60 s for screen s, then waits 800 ms for its intro animation before FIRE is
     * taken.
     */
    static void ok(int s) {
        Emu.waitFor("screen " + s, 60000, () -> Game.screen() == s);
        Emu.sleep(800);
        Emu.tap(Emu.FIRE, 30, 300);
    }

    /** Writes the bought slots as the billing service would, starts and picks a mode. */
    static Object mode(int entry, String... bought) {
        // The records are written in beforeStart, so the fresh in-memory store already holds them
        // when the MIDlet is constructed. Each bought slot gets one record of the single byte 2.
        Emu.start("Fighter", false, () -> {
            for (String slot : bought)
                Game.record(slot, (byte) 2);
        });
        ok(1);
        ok(2);
        Emu.sleep(500);
        Emu.tap(Emu.SOFT_RIGHT, 30, 1500); // tutorial prompt 28 -> mode select 22
        // Entry 0 taps UP; any other entry, such as 2, taps DOWN.
        Emu.tap(entry == 0 ? Emu.UP : Emu.DOWN, 30, 300);
        Emu.tap(Emu.FIRE, 30, 300);
        return Emu.current();
    }

    /** Fights until the screen changes or a dialog opens, the loser's HP held at 1. */
    static void fight(Object c, boolean win) {
        Emu.waitFor("round start", 60000, () -> Emu.<Boolean>get(c, "battleRunning"));
        Object me = Emu.get(c, "playerFighter"), en = Emu.get(me, "opponentNode");
        // While the battle runs, the winning case resets the enemy's HP to 1 whenever it rises
        // above 1.
        Emu.set(win ? en : me, "hitPoints", 1);
        // The loop stops after 600 taps, when the screen leaves 3, or when a dialog opens.
        for (int i = 0; i < 600 && Game.screen() == 3 && !Emu.<Boolean>get(c, "dialogVisible"); i++) {
            if (win && Emu.<Boolean>get(c, "battleRunning") && Emu.<Integer>get(en, "hitPoints") > 1)
                Emu.set(en, "hitPoints", 1);
            int dx = Emu.<Integer>get(en, "worldX") - Emu.<Integer>get(me, "worldX");
            // When winning, the player walks toward the enemy while they are more than 50 pixels
            // apart and attacks otherwise: dx=80 gives RIGHT, dx=-20 gives FIRE. When losing, the
            // player only walks right and never attacks.
            Emu.tap(dx > 50 || !win ? Emu.RIGHT : dx < -50 ? Emu.LEFT : Emu.FIRE, 30, 70);
        }
    }

    static String dialog(Object c) {
        Emu.waitFor("dialog", 20000, () -> Emu.get(c, "dialogLines") != null);
        // Returns the first entry of the elements array of the dialogLines object.
        return (String) Emu.<Object[]>get(Emu.get(c, "dialogLines"), "elements")[0];
    }

    @Test
    public void challengeWonShowsSuccessAndNextBriefing() {
        Object c = mode(2, "TieQ_start");
        ok(34);
        ok(30);
        fight(c, true);
        // A won challenge shows 33, raises challengeLevel to 1, and then shows the next briefing
        // 30.
        ok(33);
        assertEquals(1, (int) Emu.<Integer>get(c, "challengeLevel"));
        Emu.waitFor("30", 5000, () -> Game.screen() == 30);
        assertTrue(Emu.<String[]>get(c, "infoTextLines")[0].contains("20"));
    }

    @Test
    public void challengeLostShowsFailureThenMainMenu() {
        Object c = mode(2, "TieQ_start");
        ok(34);
        ok(30);
        fight(c, false);
        ok(32);
        Emu.waitFor("menu", 5000, () -> Game.screen() == 2);
    }

    @Test
    public void storyWonFightLeadsToTheNextOpponent() {
        Object c = mode(0, "TieQ_start", "TieQ_jqmode");
        ok(34);
        ok(25);
        // Six dialog lines are read, with the fight after the third. The check startsWith("")
        // passes for every line not listed.
        for (int i = 0; i < 6; i++) {
            String line = dialog(c);
            assertTrue(line, line.startsWith(i == 0 ? "Kyo: Kim," : i == 3 ? "Kim: You are strong" : ""));
            Emu.tap(Emu.FIRE, 30, 300);
            if (i == 2)
                fight(c, true);
        }
        assertTrue(dialog(c).startsWith("Kyo: Ryo,"));
        // The next opponent has actorType 6.
        assertEquals(6, (int) Emu.<Integer>get(Emu.get(Emu.get(c, "playerFighter"), "opponentNode"), "actorType"));
    }

    @Test
    public void storyStaysClosedUnpaid() {
        Object c = mode(0);
        // While unpaid, the warning is shown and later reads as the string "null", with the game
        // staying on 22.
        assertEquals("模式未开启", Emu.get(c, "modeMenuWarning"));
        Emu.waitFor("tip gone", 5000, () -> "null".equals(Emu.get(c, "modeMenuWarning")));
        assertEquals(22, Game.screen());
        // With only TieQ_start bought, story mode leads to screen 36; SOFT_LEFT then gives 41, and
        // after that 22 again.
        mode(0, "TieQ_start"); // activation only: the story purchase fails under the stand-in
        Emu.waitFor("36", 5000, () -> Game.screen() == 36);
        Emu.tap(Emu.SOFT_LEFT, 30, 300);
        ok(41);
        Emu.waitFor("22", 5000, () -> Game.screen() == 22);
    }

    @Test
    public void aScriptLoopRepeatsItsBodyUntilTheLimitThenGoesOn() {
        Object canvas = Game.toMainMenu(false, null);
        Class<?> gc = Emu.cls("GameCanvas");
        Object script = Emu.get(gc, "currentScript");
        // Each line's first character minus '0' becomes the command number, and the rest is split
        // at commas. So "4i,0" becomes ["4", "i", "0"], '<' gives 12 and '=' gives 13. The
        // expected trace is: i starts at 0, the loop adds 1 until i<3 fails at 3, and i*10 then
        // leaves 30.
        for (String line : new String[] {"4i,0", "<i<3", "7i+1", "=", "7i*10"}) {
            Object command = Emu.call(gc, "splitArgs", line.substring(1), ",");
            Emu.call(command, "addFirst", String.valueOf(line.charAt(0) - '0'));
            Emu.call(script, "add", command);
        }
        // The script starts at command 0 in state 3 and is stepped until it leaves that state.
        Emu.set(gc, "scriptCommandIndex", 0);
        Emu.set(gc, "scriptState", 3);
        while (Emu.<Integer>get(gc, "scriptState") == 3)
            Emu.call(canvas, "stepScript");
        assertEquals(30, (int) Emu.<Integer>call(gc, "variableValue", "i"));
    }
}

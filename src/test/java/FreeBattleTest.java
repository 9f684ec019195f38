/*
 * Drives the Fighter MIDlet in the emulator through its menus into a free battle, then reads and
 * changes the live canvas and fighter objects by reflection. Each test builds a fresh MIDlet
 * through toBattle, and the @After method destroys it so the next test starts over.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Free battle: mode select 22, AI level 34, fighter 23, opponent 24, battle 3 (first play: script tryws). */
public class FreeBattleTest {
    /**
     * Runs even after a failed test, so the game threads of one test do not run on into the next.
     */
    @After
    public void stop() {
        Emu.stop();
    }

    /**
     * Main menu → tutorial prompt → mode select → free → AI level 2 → terry → athean → battle after
     * the banner; setup runs before the MIDlet is built (may be null).
     */
    static Object toBattle(Runnable setup) {
        // setup is handed on so that it runs before the MIDlet is constructed.
        Game.toMainMenu(false, setup);
        // Each enter waits for the screen number it names: main menu 2, then 28, 22, 34, 23, 24
        // and the battle 3.
        Game.enter(Emu.FIRE, 28);
        Game.enter(Emu.SOFT_RIGHT, 22);
        Game.enter(Emu.FIRE, 34);
        // A single RIGHT on screen 34 picks the level that the first test checks as 2.
        Emu.tap(Emu.RIGHT, 30, 100);
        Game.enter(Emu.FIRE, 23);
        Emu.tap(Emu.RIGHT, 30, 100);
        Game.enter(Emu.FIRE, 24);
        // Two RIGHT taps on screen 24 choose the opponent that the first test checks as "athean".
        Emu.tap(Emu.RIGHT, 30, 100);
        Emu.tap(Emu.RIGHT, 30, 100);
        Game.enter(Emu.FIRE, 3);
        Object canvas = Emu.current();
        // battleRunning turns true once the banner is over. waitFor polls every 10 ms for up to 20
        // s.
        Emu.waitFor("round start", 20000, () -> Emu.<Boolean>get(canvas, "battleRunning"));
        return canvas;
    }

    @Test
    public void modeSelectLeadsToABattleOfTheChosenFightersAtTheChosenLevel() {
        Object canvas = toBattle(null);
        Object player = Emu.get(canvas, "playerFighter");
        Object enemy = Emu.get(player, "opponentNode");
        assertEquals("terry", Emu.get(canvas, "charName"));
        assertEquals("athean", Emu.get(canvas, "charAlias"));
        assertEquals(0, (int) Emu.<Integer>get(player, "actorType"));
        assertEquals(3, (int) Emu.<Integer>get(enemy, "actorType"));
        assertEquals(2, (int) Emu.<Byte>get(canvas, "aiDifficulty"));
        assertFalse("AI on after the banner", Emu.<Boolean>get(enemy, "updatesSuspended"));
        // Holding RIGHT for 300 ms must change worldX. Only a change is checked, not its
        // direction.
        int x = Emu.get(player, "worldX");
        Emu.tap(Emu.RIGHT, 300, 100);
        assertTrue("the player walks", Emu.<Integer>get(player, "worldX") != x);
    }

    @Test
    public void aKnockOutEndsTheTrialBattleOnTheActivationPage() {
        Object canvas = toBattle(null);
        Object player = Emu.get(canvas, "playerFighter");
        Object enemy = Emu.get(player, "opponentNode");
        // At 1 HP, any hit that lands ends the fight. The loop walks toward the enemy while the
        // two are more than 40 pixels apart, then taps FIRE, and gives up after 40 s. The
        // assertion below tells a timeout apart from a KO.
        Emu.set(enemy, "hitPoints", 1);
        long end = System.currentTimeMillis() + 40000;
        while (Emu.<Integer>get(enemy, "hitPoints") > 0 && System.currentTimeMillis() < end) {
            int dx = Emu.<Integer>get(enemy, "worldX") - Emu.<Integer>get(player, "worldX");
            if (Math.abs(dx) > 40)
                Emu.tap(dx > 0 ? Emu.RIGHT : Emu.LEFT, 100, 20);
            Emu.tap(Emu.FIRE, 30, 100);
        }
        assertTrue("KO", Emu.<Integer>get(enemy, "hitPoints") <= 0);
        // After the KO comes the activation page 35; SOFT_LEFT leads to 41 and FIRE to the main
        // menu 2.
        Emu.waitFor("activation page", 20000, () -> Game.screen() == 35);
        Game.enter(Emu.SOFT_LEFT, 41);
        Game.enter(Emu.FIRE, 2);
        assertEquals("trial over", 2, (int) Emu.<Byte>get(canvas, "mode"));
    }

    @Test
    public void aWeakHitOnThePlayerTakesNothingAndNeverHeals() {
        Object canvas = toBattle(null);
        Object player = Emu.get(canvas, "playerFighter");
        Object enemy = Emu.get(player, "opponentNode");
        // The enemy's updates are suspended and the AI difficulty is 0, so only the direct
        // applyHitDamage call can change hit points. The single skill -1 with damage 10 sets up
        // the weak hit.
        Emu.set(enemy, "updatesSuspended", true);
        Emu.set(canvas, "aiDifficulty", (byte) 0);
        Emu.set(enemy, "skillIds", new int[] {-1});
        Emu.set(enemy, "skillDamage", new int[] {10});
        int hp = Emu.get(player, "hitPoints");
        Emu.call(canvas, "applyHitDamage", player, enemy);
        assertEquals(hp, (int) Emu.<Integer>get(player, "hitPoints"));
    }

    @Test
    public void anOverlappedOpponentStepping2IsPushedAndAJumpSeesAHigherTileAhead() {
        Object canvas = toBattle(null);
        // hideNotify is called by hand to halt the battle frames, so that only the test's own step
        // call moves the fighters.
        Emu.call(canvas, "hideNotify");
        Emu.sleep(200); // a battle frame under way may still finish
        Object player = Emu.get(canvas, "playerFighter");
        Object enemy = Emu.get(player, "opponentNode");
        int x = Emu.get(player, "worldX"), y = Emu.get(player, "groundLineY");
        // The enemy is set to state 2 with direction flags 2 and no speed, one pixel to the right
        // of the player, so the two overlap.
        Emu.set(enemy, "stateId", (short) 2);
        Emu.call(enemy, "setDirectionFlags", 2);
        Emu.set(enemy, "velocityX", 0);
        Emu.set(enemy, "worldX", x + 1);
        Emu.<int[]>get(player, "animationState")[1] = 0;
        Emu.call(canvas, "stepFighterState", player);
        assertEquals(4, (int) Emu.<Integer>get(enemy, "velocityX"));

        // The grid is indexed [row][column] with 16-pixel tiles. For x=100 and y=200, this marks
        // row 11, column 7: the tile 20 pixels above the ground line and 20 pixels ahead.
        Emu.<short[][]>get(canvas, "collisionGrid")[(y - 20) >> 4][(x + 20) >> 4] = 1;
        Emu.set(player, "velocityX", 20);
        Emu.set(player, "groundLineSpeed", -20);
        // Only the upper 16 bits of the result are checked.
        assertEquals(0x20, Emu.<Integer>call(canvas, "collisionDirection", player) >> 16);
    }
}

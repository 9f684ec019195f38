import javax.microedition.rms.RecordStore;

/** Helpers the game tests share. */
final class Game {
    /** The screen shown: GameCanvas.gameState. */
    static int screen() {
        // gameState is static and read from the class in the current MIDlet loader, so this works
        // only after a start.
        return Emu.<Integer>get(Emu.cls("GameCanvas"), "gameState");
    }

    /** Starts Fighter (beforeStart may be null) and returns the canvas at the sound setup (1). */
    static Object toSoundSetup(boolean keepStore, Runnable beforeStart) {
        Emu.start("Fighter", keepStore, beforeStart);
        Emu.waitFor("sound setup", 20000, () -> screen() == 1);
        return Emu.current();
    }

    /** As toSoundSetup, then FIRE on the sound setup; returns the canvas at the main menu (2). */
    static Object toMainMenu(boolean keepStore, Runnable beforeStart) {
        Object canvas = toSoundSetup(keepStore, beforeStart);
        // FIRE on the sound setup screen.
        Emu.tap(Emu.FIRE, 30, 100);
        // Up to 60 s, longer than a single screen change.
        Emu.waitFor("main menu", 60000, () -> screen() == 2);
        return canvas;
    }

    /** Waits a moment for the screen's intro animation, presses key, waits for screen next. */
    static void enter(int key, int next) {
        // Keys pressed during the intro animation are lost, hence the pause.
        Emu.sleep(300);
        Emu.tap(key, 30, 100);
        Emu.waitFor("screen " + next, 20000, () -> screen() == next);
    }

    /** Adds a record of data to the record store (created if missing), as the billing service would. */
    static void record(String store, byte... data) {
        try {
            // When called from beforeStart, the record is in the store before the game is
            // constructed.
            RecordStore rs = RecordStore.openRecordStore(store, true);
            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}

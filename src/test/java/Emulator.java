import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GloftGRT2 in MicroEmulator's headless host, as the host starts it, presses keys through
 * the host's display and reads the game's own state and its saved record back.
 */
final class Emulator {
    /**
     * The negative codes are this host's codes for the arrows, fire and soft keys. Digits, star
     * and hash go as their character codes.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int STAR = 42, HASH = 35;

    /**
     * Loaded through the MIDlet's class loader and set again on every start, so reads made after a
     * restart see the new class and its statics.
     */
    private static Class<?> game;

    private Emulator() {
    }

    /** Starts the MIDlet; the record store lives in files under user.home, so it outlives a restart. */
    static void start() {
        // Remembering the previous MIDlet makes a restart wait for the new instance, not the
        // destroyed one still registered.
        Object previous = MIDletBridge.getCurrentMIDlet();
        // "--rms file" keeps the records on disk across restarts; the manifest supplies the
        // suite's properties, such as MIDlet-Version.
        Headless.main(new String[] {"--rms", "file", "--propertiesjad", "target/classes/META-INF/MANIFEST.MF", "GloftGRT2"});
        // the host hands over to the new MIDlet on its own thread
        while (MIDletBridge.getCurrentMIDlet() == previous
                || !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GloftGRT2")) {
            sleep(50);
        }
        try {
            game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("GameCanvas");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Static fields are read with no receiver; instance fields are read from the current
     * displayable, which must be the game canvas.
     */
    static Object get(String field) {
        try {
            Field f = game.getDeclaredField(field);
            f.setAccessible(true);
            return f.get(Modifier.isStatic(f.getModifiers()) ? null : canvas());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static int integer(String field) {
        return ((Number) get(field)).intValue();
    }

    static boolean flag(String field) {
        return ((Boolean) get(field)).booleanValue();
    }

    static Object canvas() {
        return display().getCurrent();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases one key, holding it for a few frames so the frame loop sees it. */
    static void press(int key) {
        // Each press takes 400 ms in all, which the callers' timeouts and waits allow for.
        display().keyPressed(key);
        sleep(200);
        display().keyReleased(key);
        sleep(200);
    }

    static void type(String keys) {
        for (int i = 0; i < keys.length(); i++) {
            // The char widens to its code, so '7' is sent as 55.
            press(keys.charAt(i));
        }
    }

    /** Waits until the field holds the value, failing after the timeout. */
    static void await(String field, int value, long millis) {
        // With a timeout of 0, as clearLevel uses it, this fails after about one poll unless the
        // value is already there.
        long end = System.currentTimeMillis() + millis;
        while (integer(field) != value) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(field + " stayed " + get(field) + ", expected " + value);
            }
            sleep(50);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Runs the start-up: splash, the sound prompt (answered yes or no), loading and title, to the main menu. */
    static void startToMenu(boolean sound) {
        start();
        toMenu(sound);
    }

    /** Runs the start-up of a started MIDlet to the main menu. */
    static void toMenu(boolean sound) {
        // The first FIRE answers the sound prompt (state 12). UP moves its cursor to yes first,
        // and the next FIRE passes state 10 to the main menu (6).
        await("menuState", 12, 15000);
        if (sound) {
            press(UP);
        }
        press(FIRE);
        await("menuState", 10, 15000);
        press(FIRE);
        await("menuState", 6, 5000);
        if (sound) {
            // the first player takes a while to build; keys pressed meanwhile would fall into one frame
            await("currentMusic", 5, 10000);
        }
    }

    /** Destroys the MIDlet as the host does on exit and starts it again; static state is loaded afresh. */
    static void restart() {
        try {
            // Passing true makes the destroy unconditional, as on exit.
            MIDletBridge.getMIDletAccess().destroyApp(true);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        start();
    }

    /** Deletes the saved record store files, so the next start is a first run. */
    static void clearSave() {
        // Each suite has its own folder under .microemulator. A missing file or folder is simply
        // skipped.
        File[] suites = new File(System.getProperty("user.home"), ".microemulator").listFiles();
        for (int i = 0; suites != null && i < suites.length; i++) {
            new File(suites[i], "GLEGENDS.rs").delete();
        }
    }

    /** Replaces the saved record (the MIDlet must be running). */
    static void writeRecord(byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore("GLEGENDS", true);
            try {
                // Record 1 is the only one read or written, so it must already exist.
                store.setRecord(1, data, 0, data.length);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Plays the selected campaign level and clears it with the code 77997 *, up to the result menu. */
    static void clearLevel() {
        clearLevel(false);
    }

    /** As clearLevel, first hitting the chart's first note (centre lane, 3 s in) when asked, so the round scores. */
    static void clearLevel(boolean hitFirstNote) {
        press(FIRE);
        await("menuState", 8, 20000);
        sleep(300);
        // countInPhase 1 means the first-time tips for this side are showing.
        if (integer("countInPhase") == 1) {
            press(RIGHT_SOFT); // skips the first-time tips
        }
        await("gameMode", 2, 20000);
        // The first note is due at 3000 ms, so a FIRE started from 2900 ms with a 200 ms hold
        // covers it.
        while (hitFirstNote && integer("songTime") < 2900) {
            sleep(10);
        }
        if (hitFirstNote) {
            press(FIRE);
        }
        type("77997");
        press(STAR);
        await("gameMode", 4, 5000);
        // This is a loop rather than await because achievement panels (phase 5) can appear any
        // number of times before the menu.
        long end = System.currentTimeMillis() + 20000;
        while (integer("resultsPhase") != 6 && System.currentTimeMillis() < end) {
            if (integer("resultsPhase") == 5) {
                press(FIRE); // dismisses a new-achievement panel
            }
            sleep(50);
        }
        // By now the value is either already 6 or this throws with the value that stayed.
        await("resultsPhase", 6, 0);
        sleep(300); // the result menu reads keys from its next frames
    }

    /** The game's saved record, or null when there is none. */
    static byte[] record() {
        try {
            RecordStore store = RecordStore.openRecordStore("GLEGENDS", false);
            try {
                return store.getNumRecords() == 0 ? null : store.getRecord(1);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            // A missing store returns null, the same as an empty one.
            return null;
        }
    }
}

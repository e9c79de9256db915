/*
 * Takes the emulator from a cold start to the main menu with the sound on, then exits through the
 * menu's dialog. Name ordering puts the start-up test first, so the exit test inherits its menu
 * position and running music player.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;

/** Start-up with the sound on, then the exit from the main menu (which ends the MIDlet, so it runs last). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartUpTest {
    @Test
    public void startsThroughSplashPromptLoadingAndTitleToTheMainMenuWithTheTitleMusic() {
        Emulator.startToMenu(true);
        assertEquals(0, Emulator.integer("currentMenu"));
        assertTrue(Emulator.flag("soundOn"));
        assertEquals(Player.STARTED, ((Player) Emulator.get("musicPlayer")).getState());
        assertNotNull(Emulator.record());
    }

    @Test
    public void theExitEntryAsksAndNoStaysWhileYesStopsTheSoundEndsTheLoopAndDestroysTheMidlet() throws Exception {
        // The MIDlet and player are captured before exiting, so they can still be checked after
        // the bridge moves on.
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        Player music = (Player) Emulator.get("musicPlayer");
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        assertEquals(2, Emulator.integer("dialogState"));
        Emulator.press(Emulator.FIRE);
        assertEquals(4, Emulator.integer("dialogState"));
        assertEquals(6, Emulator.integer("menuState"));
        // Confirming the dialog's first choice must leave the menu and music running.
        assertEquals(Player.STARTED, music.getState());

        // Reopens the dialog, moves to the other answer and confirms with the left soft key.
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.await("menuState", -1, 2000);
        // The flag is private to MIDlet, so reflection reads it, polling up to 2 s after the loop
        // ends.
        java.lang.reflect.Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        long end = System.currentTimeMillis() + 2000;
        while (!destroyed.getBoolean(midlet) && System.currentTimeMillis() < end) {
            Emulator.sleep(50);
        }
        assertTrue(destroyed.getBoolean(midlet));
        assertTrue(music.getState() != Player.STARTED);
        assertTrue(MIDletBridge.getCurrentMIDlet() != midlet);
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;

/**
 * Hides the canvas by making another screen current on the MIDlet's display, then shows it again.
 * The game ignores a hide or show within 2 s of the last show it accepted, so each test hides well after that.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SuspendTest {
    @BeforeClass
    public static void start() {
        Emulator.startToMenu(true);
        // the first player takes a while to build; keys pressed meanwhile would fall into one frame
        awaitMusic(true);
    }

    private static void hideAndShow(Runnable whileHidden) {
        Display display = Display.getDisplay((MIDlet) MIDletBridge.getCurrentMIDlet());
        // Kept so that the same canvas, not a new one, is made current again.
        Displayable canvas = display.getCurrent();
        // An empty form as the current screen hides the canvas.
        display.setCurrent(new Form(""));
        // Gives the game time to react to the hide before the checks run.
        Emulator.sleep(300);
        whileHidden.run();
        display.setCurrent(canvas);
        Emulator.sleep(300);
    }

    private static boolean playing() {
        Player music = (Player) Emulator.get("musicPlayer");
        return music != null && music.getState() == Player.STARTED;
    }

    private static void awaitMusic(boolean on) {
        // Polls for up to 10 s; the assert below fails if the state never arrives.
        for (long end = System.currentTimeMillis() + 10000; playing() != on && System.currentTimeMillis() < end; ) {
            Emulator.sleep(50);
        }
        assertEquals(on, playing());
    }

    @Test
    public void hidingInTheMenuStopsTheSoundResetsTheKeysAndAYesNoDialogFallsBackToNo() {
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.UP);
        assertEquals(0, Emulator.integer("dialogChoice"));
        // RIGHT stays pressed across the hide, so the release after the show must not leave a key
        // counted.
        Emulator.display().keyPressed(Emulator.RIGHT);
        Emulator.sleep(200);
        assertTrue(Emulator.integer("heldKeys") != 0);
        hideAndShow(() -> {
            assertFalse(playing());
            assertEquals(0, Emulator.integer("heldKeys"));
        });
        Emulator.display().keyReleased(Emulator.RIGHT);
        assertEquals(0, Emulator.integer("heldKeys"));
        // The choice was 0 before the hide and falls back to 1 after it.
        assertEquals(1, Emulator.integer("dialogChoice"));
        awaitMusic(true);
        Emulator.press(Emulator.FIRE);
        assertEquals(4, Emulator.integer("dialogState"));
        assertEquals(6, Emulator.integer("menuState"));
        // Moves back off the exit entry so the next test starts on the first entry.
        Emulator.press(Emulator.DOWN);
    }

    @Test
    public void hidingWhilePlayingBringsTheGameBackPaused() {
        // play, then on through the character and side select and the chapter story to the level list
        for (int i = 0; i < 5 && Emulator.integer("currentMenu") != 5; i++) {
            Emulator.press(Emulator.FIRE);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.await("menuState", 8, 20000);
        // Skips the first-time tips, as Song.play does.
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.await("gameMode", 2, 10000);
        awaitMusic(true);
        hideAndShow(() -> assertFalse(playing()));
        // Mode 3 is the paused game.
        assertEquals(3, Emulator.integer("gameMode"));
        assertFalse(playing());
    }
}

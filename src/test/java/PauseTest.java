import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The pause list in play, opened by the left soft key: toggles, tips, restart, quit, exit. (A suspend's pause is in SuspendTest.) */
public class PauseTest {
    /**
     * FIRE opens the confirmation, whose cursor starts on "no"; UP moves to "yes".
     */
    private static void confirmYes() {
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
    }

    @Test
    public void pauseListTogglesShowsTipsRestartsQuitsToTheMenuAndExits() {
        // Starts its own MIDlet, since its last step ends the MIDlet.
        Emulator.startToMenu(true);
        Song.start(0, 0, 0);
        Song.play();
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(3, Emulator.integer("gameMode"));
        long clock = Song.clock();
        // The clock must not move and the music must be stopped while paused.
        Emulator.sleep(400);
        assertEquals(clock, Song.clock());
        assertFalse(Song.musicPlaying());
        // sound and second toggle, then back to the list
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals(5, Emulator.integer("pausePanel"));
        Emulator.press(Emulator.FIRE);
        assertFalse(Emulator.flag("soundOn"));
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertFalse(Emulator.flag("laneLabelsOn"));
        // The labels are now off, which byte 30 stores as 1.
        assertEquals(1, Emulator.record()[30]);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(0, Emulator.integer("pausePanel"));
        // help tips: next page, back
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals(1, Emulator.integer("pausePanel"));
        Emulator.press(Emulator.RIGHT);
        assertEquals(1, Emulator.integer("helpPage"));
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(0, Emulator.integer("pausePanel"));
        // restart: "no" keeps the list, "yes" starts the song over
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        assertEquals(0, Emulator.integer("pausePanel"));
        assertEquals(3, Emulator.integer("gameMode"));
        confirmYes();
        assertEquals(1, Emulator.integer("gameMode"));
        // A restart puts the clock back to the start of the count-in, -2500 ms.
        assertEquals(-2500, Song.clock());
        Song.play();
        Emulator.press(Emulator.LEFT_SOFT);
        // quit to the main menu
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        confirmYes();
        Emulator.await("menuState", 6, 15000);
        assertEquals(0, Emulator.integer("currentMenu"));
        // exit from the list ends the MIDlet
        Song.start(0, 0, 0);
        Song.play();
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.press(Emulator.UP);
        confirmYes();
        // menuState -1 once the MIDlet has ended.
        Emulator.await("menuState", -1, 3000);
    }
}

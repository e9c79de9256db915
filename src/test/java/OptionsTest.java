/*
 * Checks the options screen in a run started with sound off; the tests share the game and its save
 * and run in name order, so the silence check comes before any switch turns the sound on. Each
 * test begins on the options menu and must end where the right soft key leads to menu 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Started with the sound off; each test opens the options from the main menu and goes back to it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest {
    @BeforeClass
    public static void start() {
        Emulator.startToMenu(false);
    }

    @Before
    public void openOptions() {
        // Three DOWN presses from entry 0 select options, menu 13.
        for (int i = 0; i < 3; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        assertEquals(13, Emulator.integer("currentMenu"));
    }

    @After
    public void backToTheMenu() {
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(0, Emulator.integer("currentMenu"));
    }

    private static int secondToggleByte() {
        // Byte 30 holds the inverse of laneLabelsOn: 1 when the toggle is off, 0 when it is on.
        return Emulator.record()[30];
    }

    @Test
    public void aSoundOffAnswerAtStartKeepsTheGameSilent() {
        assertFalse(Emulator.flag("soundOn"));
        assertNull(Emulator.get("musicPlayer"));
    }

    @Test
    public void musicSwitchedOnPlaysTheJingleAndSwitchedOffStopsIt() {
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.flag("soundOn"));
        Emulator.await("currentMusic", 8, 10000);
        Player music = (Player) Emulator.get("musicPlayer");
        assertEquals(Player.STARTED, music.getState());
        Emulator.press(Emulator.FIRE);
        assertFalse(Emulator.flag("soundOn"));
        assertTrue(music.getState() != Player.STARTED);
    }

    @Test
    public void resetProgressAsksThenShowsDoneAndPutsTheSavedRecordBackToItsDefaults() {
        Emulator.press(Emulator.DOWN);
        // Forces the toggle off whatever earlier tests left, so byte 30 is known to be 1 before
        // the reset.
        if (Emulator.flag("laneLabelsOn")) {
            Emulator.press(Emulator.FIRE);
        }
        assertEquals(1, secondToggleByte());
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals(2, Emulator.integer("dialogState"));
        // Answering the prompt with the choice it opens on leaves byte 30 at 1, so the record is
        // untouched; FIRE, UP, FIRE then takes the other answer.
        Emulator.press(Emulator.FIRE);
        assertEquals(4, Emulator.integer("dialogState"));
        assertEquals(1, secondToggleByte());

        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        assertEquals(1, Emulator.integer("dialogState"));
        // The defaults: byte 30 back to 0, byte 26 to -1 and every byte from 32 to the end to 0.
        byte[] record = Emulator.record();
        assertEquals(0, record[30]);
        assertEquals(-1, record[26]);
        for (int i = 32; i < record.length; i++) {
            assertEquals(0, record[i]);
        }
        Emulator.press(Emulator.FIRE);
        assertEquals(5, Emulator.integer("dialogState"));
    }

    @Test
    public void theSecondToggleIsKeptInByte30OfTheSavedRecord() {
        Emulator.press(Emulator.DOWN);
        boolean on = Emulator.flag("laneLabelsOn");
        Emulator.press(Emulator.FIRE);
        // Reads the flag first, so the check holds from either state; the second press restores
        // it.
        assertEquals(!on, Emulator.flag("laneLabelsOn"));
        assertEquals(on ? 1 : 0, secondToggleByte());
        Emulator.press(Emulator.FIRE);
        assertEquals(on ? 0 : 1, secondToggleByte());
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/**
 * The codes typed in play (77997 clear, 99779 fail, 99999/77777 no-fail on/off) and the results:
 * summary, new best saved, retry, song list and main menu.
 */
public class ResultsAndCodesTest {
    private static void code(String digits) {
        Emulator.type(digits);
        Emulator.press(Emulator.STAR);
    }

    @Test
    public void codesClearFailAndSwitchNoFailAndTheResultsSaveTheBestAndLeadOn() {
        // A cleared save ensures that the best score and the seen-tips bit checked below come from
        // this run.
        Emulator.clearSave();
        Emulator.startToMenu(false);
        Song.start(0, 1, 3);
        Song.play();
        code("77997");
        Emulator.await("gameMode", 4, 5000);
        Emulator.await("resultsPhase", 6, 5000);
        Emulator.sleep(300); // the result menu reads keys from its next frames
        assertEquals(-1L, Emulator.get("failTime"));
        assertEquals(Emulator.integer("noteCount"), Emulator.integer("notesHit"));
        // retry: the new best (100 %, normal song 3, side 0) is saved and the tips are not shown again
        Emulator.press(Emulator.FIRE);
        assertEquals(1, Emulator.integer("gameMode"));
        assertEquals(-2500, Song.clock());
        byte[] record = Emulator.record();
        // The best for this song is at 282 + 4 × (8 + 3) = 326.
        assertEquals(100, record[282 + 4 * (8 + 3)]);
        // Bit 0 of byte 1 is set once side 0's tips are seen, so a retry skips them.
        assertEquals(1, record[1] & 1);
        assertNotEquals(1, Emulator.integer("countInPhase"));
        // no-fail on: notes pass unhit and the meter holds
        Song.play();
        code("99999");
        int meter = Emulator.integer("meterLevel");
        // Three seconds with no hits; with no-fail on, the meter must not change.
        Emulator.sleep(3000);
        assertEquals(meter, Emulator.integer("meterLevel"));
        assertEquals(0, Emulator.integer("notesHit"));
        // no-fail off: the misses drain the meter to a fail
        code("77777");
        Emulator.await("gameMode", 4, 20000);
        assertNotEquals(-1L, Emulator.get("failTime"));
        Emulator.await("resultsPhase", 6, 5000);
        Emulator.sleep(300); // the result menu reads keys from its next frames
        // song list, then the fail code on the next song, then the main menu
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.await("menuState", 6, 15000);
        assertEquals(10, Emulator.integer("currentMenu"));
        Emulator.press(Emulator.FIRE);
        Emulator.await("menuState", 8, 15000);
        Song.play();
        code("99779");
        Emulator.await("gameMode", 4, 5000);
        assertNotEquals(-1L, Emulator.get("failTime"));
        Emulator.await("resultsPhase", 6, 5000);
        Emulator.sleep(300); // the result menu reads keys from its next frames
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.await("menuState", 6, 15000);
        assertEquals(0, Emulator.integer("currentMenu"));
    }
}

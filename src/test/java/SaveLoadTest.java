import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The saved record: first-run defaults, saving an option change, and a record of another size. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveLoadTest {
    private static byte[] defaults;

    @BeforeClass
    public static void startOnAFirstRun() {
        Emulator.clearSave();
        Emulator.startToMenu(false);
    }

    @Test
    public void a_firstRunWritesTheDefaultRecordAndAnOptionChangeIsSaved() {
        defaults = Emulator.record();
        assertEquals(474, defaults.length);
        assertEquals(1, defaults[0]); // first run
        assertEquals(-1, defaults[26]); // no character yet
        assertEquals(0, defaults[30]); // second option on
        for (int i = 0; i < 3; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.await("currentStage", 13, 3000); // options
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertFalse(Emulator.flag("hasSaveFile2"));
        assertEquals(1, Emulator.record()[30]);
    }

    @Test
    public void b_aRecordOfAnotherSizeIsReplacedByDefaultsAtTheNextStart() {
        Emulator.writeRecord(new byte[10]);
        Emulator.restart();
        Emulator.await("menuState", 12, 15000);
        assertArrayEquals(defaults, Emulator.record());
        assertEquals(-1, Emulator.integer("delayTimer"));
    }
}

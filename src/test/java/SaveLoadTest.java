import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The saved record: first-run defaults, and a record of another size. (Saving options and progress: OptionsTest, CampaignTest.) */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveLoadTest {
    /**
     * Filled by the first test and compared by the second; NAME_ASCENDING keeps that order, so
     * renaming either test can break it.
     */
    private static byte[] defaults;

    @BeforeClass
    public static void startOnAFirstRun() {
        Emulator.clearSave();
        Emulator.startToMenu(false);
    }

    @Test
    public void a_firstRunWritesTheDefaultRecord() {
        defaults = Emulator.record();
        assertEquals(474, defaults.length);
        assertEquals(1, defaults[0]); // first run
        assertEquals(-1, defaults[26]); // no character yet
        assertEquals(0, defaults[30]); // second option on
    }

    @Test
    public void b_aRecordOfAnotherSizeIsReplacedByDefaultsAtTheNextStart() {
        // Ten bytes is not the 474 of a full record, so the next start has to throw it away.
        Emulator.writeRecord(new byte[10]);
        Emulator.restart();
        Emulator.await("menuState", 12, 15000);
        assertArrayEquals(defaults, Emulator.record());
        assertEquals(-1, Emulator.integer("chosenCharacter"));
    }
}

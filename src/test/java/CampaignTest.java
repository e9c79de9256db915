/*
 * Runs one game and one save through the campaign, so each test continues from where the previous
 * one stopped, and the name-ascending order is needed. Checks read the game's fields by reflection
 * and bytes of the saved record, and test c restarts the game to show the record is what carries
 * the progress.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The campaign: first play, level list, clearing and unlocking, restart, the unlock code and the ending. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignTest {
    @BeforeClass
    public static void startOnAFirstRun() {
        // Must run before the start, because without it a save left by another class would skip
        // the character select that test a expects.
        Emulator.clearSave();
        Emulator.startToMenu(false);
    }

    static int cell(String field, int i) {
        // Returns element i of an int array field on the game canvas; a field of another type
        // fails with a ClassCastException.
        return ((int[]) Emulator.get(field))[i];
    }

    static int rank(int level) {
        // Reads row 0 of rankTable by zero-based level index, so rank(0) is level 1; a clear sets
        // it to 100 here.
        return ((int[][]) Emulator.get("rankTable"))[0][level];
    }

    /** From the main menu's play row through side and story to the level list of the first chapter. */
    static void playToLevelList() {
        // Each FIRE is awaited because the menu change lands on a later frame; the route 2, 3, 5
        // only holds once a character is saved, otherwise the first FIRE opens menu 4.
        Emulator.press(Emulator.FIRE);
        Emulator.await("currentMenu", 2, 3000);
        Emulator.press(Emulator.FIRE);
        Emulator.await("currentMenu", 3, 3000);
        Emulator.press(Emulator.FIRE);
        Emulator.await("currentMenu", 5, 3000);
    }

    @Test
    public void a_firstPlayPicksACharacterAndClearingALevelUnlocksTheNext() {
        Emulator.press(Emulator.FIRE);
        Emulator.await("currentMenu", 4, 3000); // character select, the first time only
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        Emulator.await("currentMenu", 2, 3000);
        // Byte 26 of the record follows the character: one RIGHT from the first gives 1.
        assertEquals(1, Emulator.record()[26]);
        Emulator.press(Emulator.FIRE);
        Emulator.await("currentMenu", 3, 3000);
        Emulator.press(Emulator.FIRE);
        Emulator.await("currentMenu", 5, 3000);
        Emulator.press(Emulator.DOWN); // level 2 is locked: the cursor stays
        assertEquals(0, cell("selectedLevel", 0));

        Emulator.clearLevel();
        Emulator.press(Emulator.FIRE); // next
        Emulator.await("currentMenu", 6, 15000); // points tally
        Emulator.press(Emulator.FIRE);
        Emulator.await("currentMenu", 5, 3000);
        // After the tally the cursor has moved on to index 1, and record byte 32 holds the same
        // 100 as rank(0).
        assertEquals(1, cell("selectedLevel", 0));
        assertEquals(100, rank(0));
        assertEquals(100, Emulator.record()[32]);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.DOWN); // level 2 is open now
        assertEquals(1, cell("selectedLevel", 0));
    }

    @Test
    public void b_levelListChangesTheCharacterAndShowsTheAchievements() {
        Emulator.press(Emulator.LEFT);
        assertEquals(2, Emulator.integer("levelMenuMode"));
        Emulator.press(Emulator.DOWN);
        // Depends on test a leaving the game in the level list; DOWN in this mode changes the
        // character and writes 0 to byte 26.
        assertEquals(0, Emulator.record()[26]);
        Emulator.press(Emulator.RIGHT);
        assertEquals(1, Emulator.integer("levelMenuMode"));
        Emulator.press(Emulator.RIGHT); // chapter 2 is locked: the achievements list
        assertEquals(3, Emulator.integer("levelMenuMode"));
        assertEquals(0, cell("selectedChapter", 0));
    }

    @Test
    public void c_progressSurvivesARestartAndPlayContinues() {
        Emulator.restart();
        Emulator.toMenu(false);
        assertEquals(100, rank(0));
        playToLevelList(); // no character select: the saved one is kept
        assertEquals(1, cell("selectedLevel", 0));
        // The character 0 chosen in test b came back from the record after the restart.
        assertEquals(0, Emulator.integer("chosenCharacter"));
    }

    @Test
    public void d_code79797UnlocksEveryLevelAndTheLastLeadsToTheFinalStoryAndTheEnding() {
        Emulator.type("79797");
        Emulator.press(Emulator.STAR);
        for (int i = 0; i < 4; i++) {
            Emulator.press(Emulator.RIGHT);
        }
        for (int i = 0; i < 4; i++) {
            Emulator.press(Emulator.DOWN);
        }
        // Four RIGHTs reach chapter 4 and four DOWNs its fifth level; at five levels a chapter
        // that is index 4 × 5 + 4 = 24, the last.
        assertEquals(4, cell("selectedChapter", 0));
        assertEquals(24, cell("selectedLevel", 0));
        assertEquals(1, rank(23));

        Emulator.clearLevel();
        assertTrue(Emulator.flag("finalLevelCleared"));
        Emulator.press(Emulator.FIRE);
        Emulator.await("currentMenu", 6, 15000);
        Emulator.press(Emulator.FIRE); // level 25 rewards item 8: notice, then the gallery
        Emulator.await("currentMenu", 9, 3000);
        Emulator.press(Emulator.FIRE);
        Emulator.await("currentMenu", 8, 3000);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.await("currentMenu", 3, 3000); // the final story
        Emulator.press(Emulator.FIRE);
        Emulator.await("currentMenu", 16, 3000); // the ending
        assertEquals(1, Emulator.record()[2]);
    }
}

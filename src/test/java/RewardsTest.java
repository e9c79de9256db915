/*
 * Edits a fresh save to start mid-campaign, then clears two levels in name order, the second test
 * continuing from the level list the first leaves. The record is changed while the game waits at
 * its sound prompt, then the game restarts so the edited bytes are what it loads.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** After a cleared level: the points tally, the reward notice, the gallery, and a chapter's end. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RewardsTest {
    /** Starts from a saved record with character 1 chosen and levels 1 to 3 cleared. */
    @BeforeClass
    public static void startWithThreeLevelsCleared() {
        Emulator.clearSave();
        Emulator.start();
        Emulator.await("menuState", 12, 15000);
        // The first start has written a record by this prompt; its bytes are changed in place,
        // byte 26 to character 0 and bytes 32 to 34 to 100, the value byte 32 takes after a clear
        // in CampaignTest.
        byte[] data = Emulator.record();
        data[3] = 3;
        data[26] = 0;
        data[31] = 0;
        data[32] = data[33] = data[34] = 100;
        Emulator.writeRecord(data);
        Emulator.restart();
        Emulator.toMenu(false);
        CampaignTest.playToLevelList();
    }

    @Test
    public void a_clearedLevelTalliesItsScoreThenUnlocksItsRewardWithANoticeAndTheGalleryShowsIt() {
        assertEquals(3, CampaignTest.cell("selectedLevel", 0)); // level 4 rewards item 2
        // Hitting the first note makes the score positive, so the tally has points to count.
        Emulator.clearLevel(true);
        int score = Emulator.integer("score");
        assertTrue(score > 0);
        Emulator.press(Emulator.FIRE);
        Emulator.await("currentMenu", 6, 15000);
        Emulator.await("tallyPhase", 2, 5000); // the count has ended
        assertEquals(score, Emulator.integer("totalPoints"));
        Emulator.press(Emulator.FIRE);
        Emulator.await("currentMenu", 9, 3000);
        assertEquals(1 << 2, Emulator.integer("unlockedRewards"));
        byte[] data = Emulator.record();
        assertEquals(1 << 2, data[14]);
        // The total is stored little-endian in bytes 10 to 12; a score of 300 is stored as 44, 1,
        // 0.
        assertEquals(score, data[10] & 0xFF | (data[11] & 0xFF) << 8 | (data[12] & 0xFF) << 16);
        Emulator.press(Emulator.FIRE);
        Emulator.await("currentMenu", 8, 3000);
        // Two RIGHT presses move the gallery cursor to item 2, the one just unlocked.
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.RIGHT);
        assertEquals(2, Emulator.integer("menuSelection"));
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.await("currentMenu", 3, 3000);
        Emulator.press(Emulator.FIRE);
        Emulator.await("currentMenu", 5, 3000);
        assertEquals(4, CampaignTest.cell("selectedLevel", 0));
    }

    @Test
    public void b_clearingAChaptersLastLevelLeadsToTheNextChaptersStoryAndLevels() {
        Emulator.clearLevel();
        // completedCounts[0] reaches 1 once index 4, the first chapter's last level, is cleared.
        assertEquals(1, CampaignTest.cell("completedCounts", 0));
        Emulator.press(Emulator.FIRE);
        Emulator.await("currentMenu", 6, 15000);
        Emulator.press(Emulator.FIRE); // level 5 rewards item 0
        Emulator.await("currentMenu", 9, 3000);
        Emulator.press(Emulator.FIRE);
        Emulator.await("currentMenu", 8, 3000);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.await("currentMenu", 3, 3000);
        assertEquals(1, CampaignTest.cell("selectedChapter", 0)); // chapter 2's story
        Emulator.press(Emulator.FIRE);
        Emulator.await("currentMenu", 5, 3000);
        assertEquals(5, CampaignTest.cell("selectedLevel", 0));
        // Rewards are bits of byte 14: item 2 from level 4 and now item 0, giving 4 | 1 = 5.
        assertEquals(1 << 2 | 1, Emulator.record()[14]);
    }
}

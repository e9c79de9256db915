/*
 * Plays songs in one game started with sound on from a deleted save, so a side's first song shows
 * its tip pages. Each test starts on the main menu and goes back to it through the result menu, so
 * the next test finds the menu. State is read from game fields after keys, with waits where a
 * change lands frames later.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Free play from the main menu, and playing a song on each side: hits, holds, misses, fail and clear. */
public class PlaySongTest {
    @BeforeClass
    public static void startToMenu() {
        Emulator.clearSave();
        Emulator.startToMenu(true);
    }

    /** Ends a song from its result menu with "main menu" (the third entry). */
    private static void resultsToMainMenu() {
        Emulator.await("resultsPhase", 6, 8000);
        Emulator.sleep(300); // the result menu reads keys from its next frames
        // UP from the first entry wraps to the third, main menu.
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.await("menuState", 6, 15000);
        assertEquals(0, Emulator.integer("currentMenu"));
    }

    @Test
    public void freePlayGoesThroughCharacterSideVenueDifficultyAndSongToLoadingTipsCountInAndMusic() {
        // Entry 1 is free play; on this first run it opens character select, menu 4, then side 2,
        // venue 12, difficulty 11 and song 10. One RIGHT at the venue and two DOWNs at each of the
        // next two give venue 1, difficulty 2 and song 2, as asserted below.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals(4, Emulator.integer("currentMenu"));
        Emulator.press(Emulator.FIRE);
        assertEquals(2, Emulator.integer("currentMenu"));
        Emulator.press(Emulator.FIRE);
        assertEquals(12, Emulator.integer("currentMenu"));
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        assertEquals(11, Emulator.integer("currentMenu"));
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals(10, Emulator.integer("currentMenu"));
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.await("menuState", 7, 3000);
        assertEquals("S354", Emulator.get("songName"));
        assertTrue(((String) Emulator.get("loadingText")).matches("S26[3-9]|S27[0-2]"));
        Emulator.await("menuState", 8, 15000);
        assertEquals(1, Emulator.integer("freePlayVenue"));
        assertEquals(2, Emulator.integer("freePlayDifficulty"));
        assertEquals(2, Emulator.integer("freePlaySong"));
        int[] times = (int[]) Emulator.get("noteTimes");
        assertEquals(700, times[1] - times[0]);
        // first time on this side: the tip pages, then the count-in from -2500 ms
        assertEquals(1, Emulator.integer("gameMode"));
        assertEquals(1, Emulator.integer("countInPhase"));
        // FIRE turns a tip page and the right soft key skips the rest, setting the clock to -2500
        // for the count-in.
        Emulator.press(Emulator.FIRE);
        assertEquals(1, Emulator.integer("tipPage"));
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(-2500, Song.clock());
        Emulator.await("gameMode", 2, 15000);
        Emulator.sleep(500);
        // Half a second after play mode begins the clock is past zero and music 2 is playing.
        assertTrue(Song.clock() > 0);
        assertEquals(2, Emulator.integer("currentMusic"));
        assertTrue(Song.musicPlaying());
        Emulator.type("99779");
        Emulator.press(Emulator.STAR);
        Emulator.await("gameMode", 4, 10000);
        resultsToMainMenu();
    }

    @Test
    public void onSideZeroHitsScoreAndBuildComboAndGaugeHoldsScoreWhileHeldAndMissesDrainTheMeterToAFail() {
        Song.start(0, 0, 0);
        Song.play();
        int meter = Emulator.integer("meterLevel");
        // Three hits give combo 3, score 6 and gauge 60, that is 2 and 20 for each hit.
        Song.hit(3);
        assertEquals(3, Emulator.integer("notesHit"));
        assertEquals(3, Emulator.integer("comboCounter"));
        assertEquals(6, Emulator.integer("score"));
        assertEquals(60, Emulator.integer("boostGauge"));
        assertTrue(Emulator.integer("meterLevel") > meter);
        Song.hit(1);
        // The note after them is held, adding at least 5 to the 6 already scored.
        assertTrue("held for its length", Emulator.integer("score") - 6 >= 5);
        meter = Emulator.integer("meterLevel");
        Emulator.press('3');
        assertEquals(0, Emulator.integer("comboCounter"));
        // a wrong key or a miss takes from the meter; a level goes once the loss passes the step
        for (int i = 0; i < 6 && Emulator.integer("meterLevel") >= meter; i++) {
            Emulator.press('3');
        }
        assertTrue(Emulator.integer("meterLevel") < meter);
        Emulator.await("gameMode", 4, 20000);
        assertNotEquals(-1L, Emulator.get("failTime"));
        // Only the three hits and the held note count; the rest went unhit until the fail.
        assertEquals(4, Emulator.integer("notesHit"));
        resultsToMainMenu();
    }

    @Test
    public void onSideOneTwoLanesScoreAndTheSongClears() {
        Song.start(1, 0, 0);
        Song.play();
        Song.hit(3);
        assertEquals(3, Emulator.integer("comboCounter"));
        assertEquals(6, Emulator.integer("score"));
        Emulator.type("77997");
        Emulator.press(Emulator.STAR);
        Emulator.await("gameMode", 4, 5000);
        assertEquals(-1L, Emulator.get("failTime"));
        // The clear code counts every note as hit, so notesHit equals noteCount and failTime stays
        // -1.
        assertEquals(Emulator.integer("noteCount"), Emulator.integer("notesHit"));
        resultsToMainMenu();
    }
}

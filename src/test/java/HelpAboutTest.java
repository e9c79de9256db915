/*
 * Checks the help and about screens in one shared run; both tests begin and end on main menu 0.
 * The about check measures scrolling by polling the creditsY field while a key is held.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class HelpAboutTest {
    @BeforeClass
    public static void start() {
        Emulator.startToMenu(false);
    }

    private static void assertPage(int topic, int page) {
        assertEquals(15, Emulator.integer("currentMenu"));
        assertEquals(topic, Emulator.integer("helpTopic"));
        assertEquals(page, Emulator.integer("helpPage"));
    }

    @Test
    public void helpHasTwoTopicsWhosePagesTurnWithLeftAndRightAndTheSoftKeyGoesBack() {
        // Four DOWN presses from entry 0 select help, which opens menu 17 with its topic list.
        for (int i = 0; i < 4; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        assertEquals(17, Emulator.integer("currentMenu"));
        Emulator.press(Emulator.FIRE);
        assertPage(0, 0);
        // Six RIGHT presses from page 0 leave page 5, so turning stops at the topic's last page;
        // LEFT then gives 4, key 4 gives 3 and key 6 gives 4.
        for (int i = 0; i < 6; i++) {
            Emulator.press(Emulator.RIGHT);
        }
        assertPage(0, 5);
        Emulator.press(Emulator.LEFT);
        Emulator.press('4');
        assertPage(0, 3);
        Emulator.press('6');
        assertPage(0, 4);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(17, Emulator.integer("currentMenu"));
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertPage(1, 0);
        for (int i = 0; i < 4; i++) {
            Emulator.press(Emulator.RIGHT);
        }
        assertPage(1, 3);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(0, Emulator.integer("currentMenu"));
    }

    /** The most frequent step by which the credits' position falls per frame over a second, with the key held. */
    private static int scrollStep(int key) {
        if (key != 0) {
            Emulator.display().keyPressed(key);
        }
        Map<Integer, Integer> steps = new HashMap<>();
        int last = Emulator.integer("creditsY");
        for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Emulator.sleep(5)) {
            int now = Emulator.integer("creditsY");
            if (now < last) {
                steps.merge(last - now, 1, Integer::sum);
            }
            last = now;
        }
        if (key != 0) {
            Emulator.display().keyReleased(key);
        }
        return Collections.max(steps.entrySet(), Map.Entry.comparingByValue()).getKey();
    }

    @Test
    public void aboutCreditsScrollByThemselvesUpAndDownChangeTheSpeedAndTheyPassTheVersionLine() {
        // Backing out resets the selection to 0, so UP wraps to 6 and a second UP reaches entry 5,
        // about.
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        assertEquals(14, Emulator.integer("currentMenu"));
        int alone = scrollStep(0);
        int down = scrollStep(Emulator.DOWN);
        int up = scrollStep(Emulator.UP);
        assertTrue(alone > 0 && down > alone && up < alone);
        // line 391 carries the suite's MIDlet-Version
        Emulator.display().keyPressed(Emulator.DOWN);
        Emulator.await("creditsLine", 392, 20000);
        Emulator.display().keyReleased(Emulator.DOWN);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(0, Emulator.integer("currentMenu"));
    }
}

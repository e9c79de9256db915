/*
 * Walks the main menu with sound answered on, checking which menu each entry opens and that the
 * right soft key returns to menu 0 with selection 0, the state both tests start from.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

public class MainMenuTest {
    @BeforeClass
    public static void start() {
        Emulator.startToMenu(true);
    }

    @Test
    public void upAndDownMoveOverTheEntriesEachOpensItsScreenAndTheRightSoftKeyComesBack() {
        // The list wraps: UP from entry 0 lands on 6, and DOWN returns to 0.
        Emulator.press(Emulator.UP);
        assertEquals(6, Emulator.integer("menuSelection"));
        Emulator.press(Emulator.DOWN);
        assertEquals(0, Emulator.integer("menuSelection"));
        // play (character select, or side select once a character is saved), free play, options, help, about
        int[][] entries = {{0, Emulator.integer("chosenCharacter") >= 0 ? 2 : 4}, {1, 4}, {3, 13}, {4, 17}, {5, 14}};
        for (int[] entry : entries) {
            for (int i = 0; i < entry[0]; i++) {
                Emulator.press(Emulator.DOWN);
            }
            assertEquals(entry[0], Emulator.integer("menuSelection"));
            Emulator.press(Emulator.FIRE);
            assertEquals(entry[1], Emulator.integer("currentMenu"));
            Emulator.press(Emulator.RIGHT_SOFT);
            assertEquals(0, Emulator.integer("currentMenu"));
            assertEquals(0, Emulator.integer("menuSelection"));
        }
    }

    @Test
    public void thePromotionEntryOpensItsScreenAKeyReturnsAndTheMusicStillPlaysAfterwards() {
        assertEquals(48, ((int[][]) Emulator.get("menuTable"))[0][7]);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals(13, Emulator.integer("menuState"));
        Emulator.press(Emulator.FIRE);
        Emulator.await("menuState", 6, 5000);
        assertEquals(0, Emulator.integer("currentMenu"));
        // leaving the screen that play opens starts the menu music again
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.RIGHT_SOFT);
        // The music change lands some frames later, so it is awaited before the player's state is
        // read.
        Emulator.await("currentMusic", 5, 5000);
        assertEquals(Player.STARTED, ((Player) Emulator.get("musicPlayer")).getState());
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartUpTest {
    @Test
    public void startsThroughSplashPromptLoadingAndTitleToTheMainMenu() {
        Emulator.startToMenu(true);
        assertEquals(0, Emulator.integer("currentStage"));
        assertTrue(Emulator.flag("soundOn"));
        assertNotNull(Emulator.record());
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * When the time bar runs out the time-up text shows and Select ends the game; a score below the
 * lowest row gets its message, and the table it did not enter is left alone.
 */
public class TimeUpTest {
    @Test
    public void timeUpEndsTheGameAndALowScoreLeavesTheTableAlone() {
        Host.toMainMenu(false);
        String before = (String) Host.call("serializeScores", 0);
        Host.tipsOff();
        Host.startLevel();
        GameScreen.totalScore = 900;
        Host.timeUp();
        assertTrue("the time-up text, not the board-full one", GameScreen.timeRanOut);
        Host.waitFor("the game-over screen", () -> !GameScreen.inGame && Host.menu() == 11, 5000);
        assertFalse(GameScreen.gameInProgress);
        assertFalse(GameScreen.qualified);
        assertFalse("no name is asked for", GameScreen.editing);
        Host.press(Host.FIRE);
        Host.waitFor("the score table", () -> Host.menu() == 13, 3000);
        assertEquals(before, Host.call("serializeScores", 0));
        Host.press(Host.FIRE);
        Host.waitFor("the main menu", () -> Host.menu() == 0, 3000);
    }
}

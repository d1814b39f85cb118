import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** When the time bar runs out the time-up text shows, and Select ends the game. */
public class TimeUpTest {
    @Test
    public void timeUpEndsTheGame() {
        Host.toMainMenu(false);
        Host.tipsOff();
        Host.startLevel();
        GameScreen.barWidth = GameScreen.maxTime - 300;
        Host.waitFor("time up", () -> GameScreen.stateA == 6, 3000);
        assertTrue(GameScreen.altMessage);
        Host.sleep(1100);
        Host.press(Host.FIRE);
        Host.waitFor("the end of the game", () -> !GameScreen.inGame, 5000);
        assertFalse(GameScreen.inBackground);
        assertEquals("the game-over screen", 11, Host.menu());
    }
}

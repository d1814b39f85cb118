import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The right soft key pauses a game that then stands still; Resume goes on, Main menu ends it. */
public class PauseTest {
    @Test
    public void pauseResumeAndMainMenu() {
        Host.playLevelOne(false);
        Host.pause();
        int time = GameScreen.usedTime;
        Host.sleep(1000);
        assertEquals("the clock stands", time, GameScreen.usedTime);
        Host.choose(Host.RESUME);
        Host.waitFor("play", () -> GameScreen.inGame, 3000);
        assertEquals(2, GameScreen.currentState);
        Host.sleep(500);
        assertTrue("the clock runs on", GameScreen.usedTime > time);

        Host.pause();
        Host.choose(Host.MAIN_MENU);
        Host.waitFor("the main menu", () -> !GameScreen.gameInProgress && Host.menu() == 0, 3000);
        assertFalse(GameScreen.inGame);
    }
}

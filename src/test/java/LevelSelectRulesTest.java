/*
 * Opens the level select (menu 12) after writing settings[5], the count of cleared levels. It then
 * checks levelLimit and how Left, Right and the digit keys move selectedLevel.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The level select stands still with one open level and offers at most the forty levels. */
public class LevelSelectRulesTest {
    /**
     * settings[5] is written before New game is chosen, so the select opens with that count.
     */
    private static void openSelect(int cleared) {
        GameScreen.settings[5] = (byte) cleared;
        Host.choose(Host.NEW_GAME);
        assertEquals(12, Host.menu());
    }

    @Test
    public void oneOpenLevelDoesNotMoveAndTheCountStopsAtForty() {
        Host.toMainMenu(false);
        openSelect(0);
        assertEquals(1, GameScreen.levelLimit);
        // With no cleared levels the limit is 1, and neither Right nor '4' moves off level 1.
        Host.press(Host.RIGHT, '4');
        assertEquals(1, GameScreen.selectedLevel);
        Host.press(Host.SOFT_RIGHT);

        // A count of 50 still gives a limit of 40, and the select opens on 40. From there '6'
        // wraps to 1 and Left wraps back to 40.
        openSelect(50);
        assertEquals(40, GameScreen.levelLimit);
        assertEquals(40, GameScreen.selectedLevel);
        Host.press('6');
        assertEquals(1, GameScreen.selectedLevel);
        Host.press(Host.LEFT);
        assertEquals(40, GameScreen.selectedLevel);
        Host.press(Host.FIRE);
        Host.waitFor("level 40", () -> GameScreen.inGame && GameScreen.currentState == 1, 5000);
        // levelIndex counts from 0, so level 40 is index 39.
        assertEquals(39, GameScreen.levelIndex);
    }
}

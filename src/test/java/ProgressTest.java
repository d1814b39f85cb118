/*
 * Follows one game from start to game over. After level 1 is cleared and the game is left by the
 * pause menu, Continue is the first main-menu entry and highlighted. Continue restores levelIndex
 * 1 and the saved score. Running the time out then leads through name entry and the score table to
 * the main menu, where settings[6] is 0 and Continue is gone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * A cleared level saves the game; Continue resumes the saved level with the saved score; game over
 * clears the save and hides Continue again; the level select then offers the unlocked levels.
 */
public class ProgressTest {
    @Test
    public void clearedLevelUnlocksAndSavesUntilGameOver() {
        Host.playLevelOne(false);
        Host.clearLevelOne();
        Host.confirm(1);
        int saved = GameScreen.totalScore;
        Host.pause();
        Host.choose(Host.MAIN_MENU);
        Host.waitFor("the main menu", () -> !GameScreen.gameInProgress && Host.menu() == 0, 3000);
        assertEquals("Continue shows", Host.CONTINUE, GameScreen.itemOrder[0]);
        assertEquals(Host.CONTINUE, Host.action());

        // Zeroing the score shows that Continue restores the saved value rather than keeping the
        // running one.
        GameScreen.totalScore = 0;
        Host.choose(Host.CONTINUE);
        Host.waitFor("the saved level", () -> GameScreen.inGame && GameScreen.currentState == 1, 5000);
        assertEquals(1, GameScreen.levelIndex);
        assertEquals(saved, GameScreen.totalScore);

        Host.confirm(2);
        Host.timeUp();
        Host.waitFor("the name entry", () -> GameScreen.editing, 5000);
        Host.press(Host.FIRE);
        Host.waitFor("the score table", () -> !GameScreen.inGame && Host.menu() == 13, 5000);
        Host.press(Host.FIRE);
        Host.waitFor("the main menu", () -> Host.menu() == 0, 3000);
        assertEquals(0, GameScreen.settings[6]);
        assertFalse("Continue is hidden", GameScreen.itemOrder[0] == Host.CONTINUE);

        Host.choose(Host.NEW_GAME);
        assertEquals(12, Host.menu());
        // With two open levels the select opens on level 2, and Left and Right each wrap between 1
        // and 2.
        assertEquals("the select opens on the highest open level", 2, GameScreen.selectedLevel);
        Host.press(Host.LEFT);
        assertEquals(1, GameScreen.selectedLevel);
        Host.press(Host.LEFT);
        assertEquals(2, GameScreen.selectedLevel);
        Host.press(Host.RIGHT);
        assertEquals(1, GameScreen.selectedLevel);
        // Back leaves the select for the main menu.
        Host.press(Host.SOFT_RIGHT);
        assertEquals(0, Host.menu());
    }
}

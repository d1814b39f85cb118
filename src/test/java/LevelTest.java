/*
 * Plays level 1 to its end with Host.clearLevelOne, then checks the banner text, the time bonus,
 * the unlocked level and the board of level 2.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Clearing the last colours ends level 1 with its banner and time bonus; level 2 follows. */
public class LevelTest {
    @Test
    public void aClearedLevelLeadsToTheNext() {
        Host.playLevelOne(false);
        Host.clearLevelOne();
        // The banner is labels[61] with %1 replaced by the level number.
        assertEquals(GameScreen.labels[61].replace("%1", "1"), GameScreen.messageText);
        int bonus = GameScreen.timeBonus;
        // The bonus is 120 per whole second left; for example, 45,500 ms left gives 45 × 120 =
        // 5,400.
        assertEquals(120 * ((GameScreen.maxTime - GameScreen.usedTime) / 1000), bonus);
        Host.waitFor("the bonus counted up to its full value", () -> GameScreen.shownLevelBonus == bonus, 3000);
        assertEquals("level 2 is unlocked", 1, GameScreen.settings[5]);
        int score = GameScreen.totalScore;
        Host.confirm(1);
        assertEquals(1, GameScreen.levelIndex);
        // Confirming adds the bonus plus a fixed 5000 and moves to levelIndex 1.
        assertEquals(score + bonus + 5000, GameScreen.totalScore);
        Host.confirm(2);
        int[] board = new int[100];
        for (int i = 0; i < 100; i++) {
            board[i] = GameScreen.cells[i].phase;
        }
        // Level 2's board is entries 5 to 104 of levelData02, one per cell in cell order.
        int[] level2 = java.util.Arrays.copyOfRange(GameScreen.levelData02, 5, 105);
        assertArrayEquals(level2, board);
    }
}

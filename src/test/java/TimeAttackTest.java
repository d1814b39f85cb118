/*
 * The test starts a time-attack game and confirms the banner. It then edits the board cells
 * directly so the game loop moves to its next wave and then to its board-full end. It enters a
 * name on the keypad and reads the timed table. Waits poll game fields, because the game loop runs
 * on its own.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Time attack: its board and first wave, a cleared board brings the next wave, a full board ends
 * the game, and the score enters the time-attack table with its time.
 */
public class TimeAttackTest {
    /**
     * A cell counts as coloured when its phase is 1 to 4; phase 0 is empty.
     */
    private static int coloured() {
        int count = 0;
        for (GameScreen.Cell cell : GameScreen.cells) {
            count += cell.phase >= 1 && cell.phase <= 4 ? 1 : 0;
        }
        return count;
    }

    @Test
    public void wavesUntilTheBoardIsFullThenTheTimedTable() {
        Host.toMainMenu(false);
        Host.tipsOff();
        Host.choose(Host.TIME_ATTACK);
        Host.waitFor("the time-attack banner", () -> GameScreen.inGame && GameScreen.currentState == 1, 5000);
        assertTrue(GameScreen.timeAttack);
        assertEquals(GameScreen.labels[57], GameScreen.messageText);
        Host.confirm(2);
        Host.waitFor("the first wave", () -> GameScreen.waveIndex == 1, 3000);
        assertEquals("the board's 4 cells and a wave of 3", 7, coloured());

        // Setting every phase to 0 empties the board, which is expected to bring wave 2 and stop
        // the timer.
        for (GameScreen.Cell cell : GameScreen.cells) {
            cell.phase = 0;
        }
        Host.waitFor("the next wave", () -> GameScreen.waveIndex == 2, 3000);
        assertTrue("the clock is wound back", GameScreen.timerStopped);

        GameScreen.totalScore = 5500;
        for (int i = 0; i < 100; i++) {
            // This fills all 100 cells in a checkerboard of phases 1 and 2, so no two row or
            // column neighbours match. For example, i=0 gives 1, i=1 gives 2, and i=10 gives 2.
            GameScreen.cells[i].phase = 1 + (i % 10 + i / 10) % 2;
        }
        Host.waitFor("the full board", () -> GameScreen.currentState == 6, 3000);
        assertFalse("board full, not time up", GameScreen.timeRanOut);
        // Seconds are taken before the 1100 ms pause, and the row's time is built from that value.
        int seconds = GameScreen.elapsed / 1000;
        Host.sleep(1100);
        Host.press(Host.FIRE);
        Host.waitFor("the name entry", () -> GameScreen.editing, 5000);
        // One press of the keypad key 8 gives the name T, which Fire then confirms.
        Host.press('8');
        Host.press(Host.FIRE);
        Host.waitFor("the time-attack table", () -> !GameScreen.inGame && Host.menu() == 16, 5000);
        String table = (String) Host.call("buildScoreTableText", 1, false);
        // Seconds are not zero-padded, so 65 s would appear as 1:5.
        String row = "6. T  5,500  " + seconds / 60 + ":" + seconds % 60 + "\n";
        assertTrue(table, table.contains(row));
    }
}

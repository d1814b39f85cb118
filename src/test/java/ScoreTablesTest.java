/*
 * The test opens each high-score table from the menu and reads it back as text through
 * buildScoreTableText (0 for puzzle, 1 for timed). It then opens Reset scores twice to check both
 * answers: Right soft key says No and Fire says Yes. A third reset checks what a later insert
 * stores.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Both score tables show ten rows; Reset scores asks first and, on Yes, restores the defaults. */
public class ScoreTablesTest {
    private static String table(int table) {
        return (String) Host.call("buildScoreTableText", table, false);
    }

    @Test
    public void showsBothTablesAndResetsOnYesOnly() {
        Host.toMainMenu(false);
        Host.choose(Host.HIGH_SCORES);
        Host.choose(Host.PUZZLE_TABLE);
        // Host.menu() is expected to report 14 for the puzzle table screen and 17 for the timed
        // one.
        assertEquals(14, Host.menu());
        String puzzle = table(0);
        assertEquals(10, puzzle.split("\n").length);
        assertTrue(puzzle, puzzle.startsWith("1. Player  10,000\n2. Player  9,000\n"));
        Host.press(Host.SOFT_RIGHT);
        Host.choose(Host.TIMED_TABLE);
        assertEquals(17, Host.menu());
        String timed = table(1);
        assertEquals(10, timed.split("\n").length);
        // Timed rows add a minutes:seconds column after the score, two spaces apart.
        assertTrue(timed, timed.startsWith("1. Player  10,000  5:50\n"));
        Host.press(Host.SOFT_RIGHT);

        Host.call("addScore", 0, "ME", 5500, 0, 0, "");
        Host.choose(Host.RESET_SCORES);
        assertTrue(GameScreen.dialogOpen);
        // Right soft key declines the reset, so the dialog closes and the inserted 5,500 row
        // survives.
        Host.press(Host.SOFT_RIGHT);
        assertFalse(GameScreen.dialogOpen);
        assertTrue(table(0).contains("6. ME  5,500\n"));
        Host.choose(Host.RESET_SCORES);
        // Fire accepts the reset: the puzzle table returns to exactly the text read earlier, and
        // the screen moves to menu 5.
        Host.press(Host.FIRE);
        assertFalse(GameScreen.dialogOpen);
        assertEquals(puzzle, table(0));
        assertEquals(5, Host.menu());

        // After a reset, a score entered in the puzzle table, the table read last, gets no time.
        Host.choose(Host.RESET_SCORES);
        Host.press(Host.FIRE);
        Host.call("addScore", 0, "ME", 5500, 0, 0, "");
        // Index 29 of scoreData is expected to stay 0 for this insert.
        assertEquals(0, GameScreen.scoreData[29]);
    }
}

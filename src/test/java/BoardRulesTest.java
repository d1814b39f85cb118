/*
 * Tests the board rules by calling GameScreen's private methods through Host.call on a board laid
 * out by hand, then reading back cells, flags and score. Each test sets the static fields that a
 * push or a check reads, such as the cursor, the direction and the two waiting cells. The @Before
 * method reaches a paused level-one game and then zeroes every cell and both icon-hidden flags.
 * Every test therefore starts from an empty board, whatever the tests before it left in
 * GameScreen's shared static state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules that play rests on, tried on a board laid out by hand while the game is paused, so
 * that the game thread leaves the board alone.
 */
public class BoardRulesTest {
    @Before
    public void pausedGame() {
        // A game already in progress from an earlier test in this JVM is reused, so the game is
        // started and paused only the first time.
        if (!GameScreen.gameInProgress) {
            Host.playLevelOne(false);
            Host.pause();
        }
        for (GameScreen.Cell cell : GameScreen.cells) {
            cell.phase = 0;
            cell.flags = 0;
            cell.offset_x = 0;
            cell.offset_y = 0;
        }
        GameScreen.leftIconHidden = false;
        GameScreen.rightIconHidden = false;
    }

    /**
     * Cell (x, y) sits at index y * 10 + x, so (6, 2) is cell 26. Cells past the given phases
     * become 0, and row(7) with no phases empties row 7.
     */
    private static void row(int y, int... phases) {
        for (int x = 0; x < 10; x++) {
            GameScreen.cells[y * 10 + x].phase = x < phases.length ? phases[x] : 0;
        }
    }

    private static String rowOf(int y) {
        StringBuilder out = new StringBuilder();
        for (int x = 0; x < 10; x++) {
            out.append(Host.cell(x, y));
        }
        return out.toString();
    }

    /**
     * Both cursorRow and cursorCol take the index and horizontal is set to !row, so one index
     * picks either the row or the column. The left value enters from the start of the line and the
     * right value from its end.
     */
    private static void push(boolean row, int index, int left, int right) {
        GameScreen.horizontal = !row;
        GameScreen.cursorRow = index;
        GameScreen.cursorCol = index;
        GameScreen.iconLeft = left;
        GameScreen.iconRight = right;
        Host.call("pushIntoLine");
    }

    @Test
    public void pushesSlideInFromBothEndsOfARowOrAColumn() {
        // Row 4 is 0,0,0,3,3. The 1 enters from the left and stops against the 3 at x = 2, and the
        // 2 from the right stops at x = 5, giving 0013320000.
        row(4, 0, 0, 0, 3, 3);
        push(true, 4, 1, 2);
        assertEquals("0013320000", rowOf(4));

        // Phase 4 at (6, 2) splits column 6, so the left entry stops above it at (6, 1) and the
        // right entry stops below it at (6, 3).
        GameScreen.cells[2 * 10 + 6].phase = 4;
        push(false, 6, 1, 2);
        assertEquals(1, Host.cell(6, 1));
        assertEquals(2, Host.cell(6, 3));

        push(true, 7, 1, 2);
        assertEquals("an empty line stops both at its middle", "0000120000", rowOf(7));

        // The entering 1 takes x = 0 and shoves the 3 to x = 1, and the 2 then stops beside the 3.
        row(8, 3);
        push(true, 8, 1, 2);
        assertEquals("a full entry shoves the line on", "1320000000", rowOf(8));
    }

    @Test
    public void stonesStopAPush() {
        // Phase 5 acts as a stone. In row 4 the 1 at x = 0 cannot be pushed, so nothing enters on
        // the left and only the 2 enters, at x = 2. In row 5 the stone at x = 2 stops the 3 at x =
        // 1 and the 2 at x = 3.
        row(4, 1, 5);
        push(true, 4, 3, 2);
        assertEquals("1520000000", rowOf(4));
        assertFalse("no cell entered on the left", GameScreen.leftIconHidden);
        assertTrue(GameScreen.rightIconHidden);
        row(5, 0, 0, 5);
        push(true, 5, 3, 2);
        assertEquals("both stop at the stone", "0352000000", rowOf(5));
    }

    @Test
    public void onlyGroupsOfThreeOrMoreAreMarked() {
        // countRegion counts the cells of one colour joined to (x, y): 3 for the colour-1 cells
        // (0,0), (1,0) and (1,1), and 2 for the colour-2 pair in row 3, which cell 44 does not
        // join.
        row(0, 1, 1);
        GameScreen.cells[11].phase = 1;
        row(3, 2, 2);
        GameScreen.cells[44].phase = 2;
        assertEquals(3, Host.call("countRegion", 0, 0));
        assertEquals("a diagonal does not join", 2, Host.call("countRegion", 0, 3));
        int score = GameScreen.totalScore;
        // Marking a group of two leaves the 0xf0 bits clear. Marking the group of three sets them
        // on all three cells and adds 10 to the score.
        Host.call("markGroup", 0, 3, true, false);
        assertEquals(0, GameScreen.cells[30].flags & 0xf0);
        Host.call("markGroup", 0, 0, true, false);
        for (int i : new int[] {0, 1, 11}) {
            assertEquals(0xf0, GameScreen.cells[i].flags & 0xf0);
        }
        assertEquals(score + 10, GameScreen.totalScore);
    }

    @Test
    public void groupsScoreBySizeAndMarkedCellsAddAThousand() {
        assertEquals(0, Host.call("comboScore", 2));
        assertEquals(30, Host.call("comboScore", 3));
        assertEquals(50, Host.call("comboScore", 4));
        assertEquals(75, Host.call("comboScore", 5));
        assertEquals(300, Host.call("comboScore", 12));
        // Four marked colour-3 cells in row 6, one of them with the 0xf00 bit, score 50 for the
        // group plus 1000 for that cell, and the row empties. The colour-1 cell in row 9 remains,
        // so queuedState stays 0.
        row(6, 3, 3, 3, 3);
        row(9, 1);
        for (int x = 0; x < 4; x++) {
            GameScreen.cells[60 + x].flags = 0xf0;
        }
        GameScreen.cells[62].flags |= 0xf00;
        int score = GameScreen.totalScore;
        Host.call("checkCell", 6, 0, false);
        assertEquals(score + 50 + 1000, GameScreen.totalScore);
        assertEquals("0000000000", rowOf(6));
        assertEquals("the other colour keeps the level going", 0, GameScreen.queuedState);
    }

    @Test
    public void theTimerRunsOutUnlessAMoveHoldsIt() {
        // tickTimer adds frameDelta only while timerStopped is false. Starting from maxTime - 100,
        // one tick of 200 reaches maxTime + 100, which passes the limit and requests game over.
        GameScreen.frameDelta = 200;
        GameScreen.timerStopped = true;
        GameScreen.usedTime = GameScreen.maxTime - 100;
        Host.call("tickTimer");
        assertEquals(GameScreen.maxTime - 100, GameScreen.usedTime);
        assertFalse(GameScreen.gameOverRequested);
        GameScreen.timerStopped = false;
        Host.call("tickTimer");
        assertEquals(GameScreen.maxTime + 100, GameScreen.usedTime);
        assertTrue(GameScreen.gameOverRequested);
        assertEquals("the bar's full width follows the level's time",
                (GameScreen.maxTime << 7) / 150000, GameScreen.timeBarWidth);
    }
}

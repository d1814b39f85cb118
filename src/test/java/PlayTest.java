import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** New game, level 1: a pushed cell completes a group of three, the beam clears it, the score rises. */
public class PlayTest {
    @Test
    public void aGroupOfThreeIsClearedAndScored() {
        Host.playLevelOne(false);
        assertEquals(0, GameScreen.levelIndex);
        // Level 1 holds a pair of colour 2 at (3,3) and (4,3), with nothing to its left.
        assertEquals(2, Host.cell(3, 3));
        assertEquals(2, Host.cell(4, 3));
        Host.lineTo(true, 3);
        int before = GameScreen.totalScore;
        Host.push(2, 1);
        assertEquals(2, Host.cell(2, 3));
        Host.waitFor("the landed group marked", () -> (GameScreen.cells[32].flags & 0xf0) != 0, 3000);
        int marked = GameScreen.totalScore;
        assertEquals("10 for the landing that makes the group, once", before + 10, marked);
        Host.waitFor("the beam", () -> Host.cell(3, 3) == 0, 20000);
        assertEquals(0, Host.cell(2, 3));
        assertEquals(0, Host.cell(4, 3));
        assertEquals("30 for a group of three", marked + 30, GameScreen.totalScore);
        assertTrue("its score floats up", GameScreen.floatingCount > 0);
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * A game that ends with a score above the lowest row asks for a name by multi-tap; the name is
 * entered at its rank, highlighted in the table, and kept after a restart.
 */
public class NameEntryTest {
    @Test
    public void aQualifyingScoreIsEnteredAtItsRankAndKept() throws Exception {
        File home = Host.startWithFileStore();
        Host.playLevelOne(false);
        GameScreen.totalScore = 5500;
        Host.timeUp();
        Host.waitFor("the name entry", () -> GameScreen.editing, 5000);
        Host.press('2', '2', '2', '3');
        assertEquals("CD", GameScreen.inputText);
        Host.press(Host.SOFT_RIGHT);
        assertEquals("C", GameScreen.inputText);
        Host.press('3', Host.RIGHT, '3', '3');
        assertEquals("CDE", GameScreen.inputText);
        Host.press(Host.FIRE);
        Host.waitFor("the score table", () -> !GameScreen.inGame && Host.menu() == 13, 5000);
        assertEquals(5, GameScreen.newRank);
        String table = (String) Host.call("buildScoreTableText", 0, true);
        assertTrue(table, table.contains("\u001b1:6. CDE  5,500\n\u001b2:"));
        Host.press(Host.FIRE);
        Host.waitFor("the main menu", () -> Host.menu() == 0, 3000);
        Host.exit();

        String kept = Host.restart(home, "serializeScores(0)").get("serializeScores(0)");
        assertTrue(kept, kept.contains("\u00146 CDE\u00155500\u0014"));
    }
}

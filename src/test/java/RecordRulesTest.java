/*
 * Each test first reaches the main menu with sound off and then calls the game's methods by name
 * through Host. The first test checks where a score would rank against the default puzzle table
 * and what an insert does to that table. The second test checks that saved records can be read
 * back after the in-memory cache is cleared.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The rules the score tables and the record store rest on. */
public class RecordRulesTest {
    @Test
    public void aScoreRanksOnlyAboveAnEqualOneAndPushesTheLastRowOut() {
        Host.toMainMenu(false);
        // The default rows run from 10,000 down to 1,000 in steps of 1,000. So 10001 ranks 0, 1001
        // ranks 9, and 1000, which only equals the last row, gets -1.
        assertEquals(0, Host.call("findScoreRank", 0, 10001));
        assertEquals("an equal score ranks below", 1, Host.call("findScoreRank", 0, 10000));
        assertEquals(9, Host.call("findScoreRank", 0, 1001));
        assertEquals(-1, Host.call("findScoreRank", 0, 1000));

        // 5500 lands at index 5, shown as row 6, and the old tenth row of 1,000 drops off. 2000
        // now only equals the last row, so it is refused.
        assertEquals(5, Host.call("addScore", 0, "ME", 5500, 0, 0, ""));
        assertEquals(-1, Host.call("addScore", 0, "LOW", 2000, 0, 0, ""));
        String table = (String) Host.call("buildScoreTableText", 0, false);
        assertEquals("1. Player  10,000\n2. Player  9,000\n3. Player  8,000\n4. Player  7,000\n"
                + "5. Player  6,000\n6. ME  5,500\n7. Player  5,000\n8. Player  4,000\n"
                + "9. Player  3,000\n10. Player  2,000\n", table);
    }

    @Test
    public void theCacheComesBackFromTheRecordStore() {
        Host.toMainMenu(false);
        Host.call("storeRecord", "probe", new byte[] {1, 2, 3});
        Host.call("saveRecords");
        // With the cache gone, loadRecord is expected to return what saveRecords wrote, including
        // the settings under "ropt".
        GameScreen.recordCache = null;
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) Host.call("loadRecord", "probe"));
        assertArrayEquals(GameScreen.settings, (byte[]) Host.call("loadRecord", "ropt"));
    }
}

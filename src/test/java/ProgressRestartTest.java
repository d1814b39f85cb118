/*
 * Clears level 1 under a file record store, confirms into level 2's banner, then pauses and exits.
 * A second JVM reports the unlocked count and the first menu entry, then chooses Continue and
 * reports the level and score it resumes with.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Map;

import org.junit.Test;

/** The unlocked levels and the saved game outlive a restart; Continue then resumes the game. */
public class ProgressRestartTest {
    @Test
    public void continueAfterARestart() throws Exception {
        File home = Host.startWithFileStore();
        Host.playLevelOne(false);
        Host.clearLevelOne();
        Host.confirm(1);
        int saved = GameScreen.totalScore;
        Host.pause();
        Host.exit();

        // The expressions run in order, so levelIndex and totalScore are read only after choose:0
        // has started the saved game.
        Map<String, String> next = Host.restart(home, "settings[5]", "itemOrder[0]", "choose:0",
                "levelIndex", "totalScore");
        assertEquals("1", next.get("settings[5]"));
        assertEquals("Continue shows", "0", next.get("itemOrder[0]"));
        assertEquals("1", next.get("levelIndex"));
        assertEquals(String.valueOf(saved), next.get("totalScore"));
    }
}

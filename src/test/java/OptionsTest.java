/*
 * Under a file record store, sets the volume with Left and turns Tips off in Options, then exits
 * so that the store is written. A second JVM started by Host.restart reads both settings back.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Map;

import org.junit.Test;

/** The options set by keys are kept in the record store and shown again after a restart. */
public class OptionsTest {
    @Test
    public void volumeAndTipsOutliveARestart() throws Exception {
        File home = Host.startWithFileStore();
        Host.toMainMenu(true);
        Host.choose(Host.OPTIONS);
        assertEquals(Host.SOUND, Host.action());
        Host.press(Host.LEFT);
        // One press of Left lowers the volume to 24.
        assertEquals(24, GameScreen.settings[1]);
        Host.press(Host.DOWN);
        assertEquals(Host.TIPS, Host.action());
        Host.press(Host.FIRE);
        assertEquals(0, GameScreen.settings[3]);
        Host.press(Host.SOFT_RIGHT);
        assertEquals(0, Host.menu());
        // Back returns to the main menu with Options still highlighted.
        assertEquals(Host.OPTIONS, Host.action());
        Host.exit();

        Map<String, String> next = Host.restart(home, "settings[1]", "settings[3]");
        assertEquals("24", next.get("settings[1]"));
        assertEquals("0", next.get("settings[3]"));
    }
}

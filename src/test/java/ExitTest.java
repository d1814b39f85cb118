/*
 * Drives Exit from the main menu twice: once answered No with the right soft key, which closes the
 * dialog and leaves the menu and the game thread in place, then answered Yes through Host.exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit asks first: No stays in the menu, Yes writes the record store and ends the MIDlet. */
public class ExitTest {
    @Test
    public void asksThenSavesAndEnds() {
        Host.toMainMenu(false);
        Host.choose(Host.EXIT);
        assertTrue(GameScreen.dialogOpen);
        Host.press(Host.SOFT_RIGHT);
        assertFalse(GameScreen.dialogOpen);
        assertEquals(0, Host.menu());
        assertNotNull(GameScreen.gameThread);
        // Before Yes, the in-memory store holds no "mrg_rms" record.
        assertEquals(null, Host.call("readRecord", "mrg_rms"));

        Host.exit();
        // Waits until the emulator's current MIDlet is no longer the game before reading the
        // record that shutdown wrote.
        Host.waitFor("the host's launcher", () -> MIDletBridge.getCurrentMIDlet() != GameScreen.midlet, 5000);
        assertNotNull("shutdown wrote the cache", Host.call("readRecord", "mrg_rms"));
    }
}

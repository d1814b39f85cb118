import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Minimising MicroEmulator pauses the MIDlet: sound stops and the game waits behind its pause
 * menu; restoring it starts the loop again, and Resume goes on with the game.
 */
public class InterruptTest {
    @Test
    public void minimiseAndRestore() throws Exception {
        Host.playLevelOne(true);
        Host.call("playSoundEffect", 9, 2, 1);
        assertEquals(9, GameScreen.playingClipSound);
        MIDletAccess host = MIDletBridge.getMIDletAccess(GameScreen.midlet);
        host.pauseApp();
        assertEquals(-1, GameScreen.playingClipSound);
        assertTrue("the loop waits", GameScreen.isHidden);
        assertFalse(GameScreen.inGame);
        int time = GameScreen.usedTime;
        Host.sleep(600);
        assertEquals(time, GameScreen.usedTime);

        host.startApp();
        Host.waitFor("the loop", () -> !GameScreen.isHidden, 3000);
        assertEquals(2, Host.menu());
        Host.choose(Host.RESUME);
        Host.waitFor("play", () -> GameScreen.inGame && GameScreen.currentState == 2, 3000);
        Host.sleep(300);
        assertTrue(GameScreen.usedTime > time);
    }
}

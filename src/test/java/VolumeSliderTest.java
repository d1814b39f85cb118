/*
 * From the default 32, four RIGHT steps of 8 reach 64, and a fifth wraps to 0, which also sets
 * sound off in settings[0]. LEFT from 0 wraps back to 64 and turns sound on again. Fire then
 * toggles between 0 and 64.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The volume slider steps by 8 within 0..64 and wraps; Select mutes or sets it full. */
public class VolumeSliderTest {
    @Test
    public void stepsWrapAndToggle() {
        Host.toMainMenu(true);
        Host.choose(Host.OPTIONS);
        Host.press(Host.RIGHT, Host.RIGHT, Host.RIGHT, Host.RIGHT);
        assertEquals(64, GameScreen.settings[1]);
        Host.press(Host.RIGHT);
        assertEquals(0, GameScreen.settings[1]);
        assertEquals("sound follows the volume", 0, GameScreen.settings[0]);
        Host.press(Host.LEFT);
        assertEquals(64, GameScreen.settings[1]);
        assertEquals(1, GameScreen.settings[0]);
        Host.press(Host.LEFT);
        assertEquals(56, GameScreen.settings[1]);
        // From 56, Fire mutes to 0; a second Fire sets 64, not the earlier 56.
        Host.press(Host.FIRE);
        assertEquals(0, GameScreen.settings[1]);
        assertEquals(0, GameScreen.settings[0]);
        Host.press(Host.FIRE);
        assertEquals(64, GameScreen.settings[1]);
        assertEquals(1, GameScreen.settings[0]);
    }
}

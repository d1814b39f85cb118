/*
 * The test starts with sound on and first checks that the title music in the player slot stops
 * when a level starts. It then waits for clip 8 after a clear. While paused, it calls
 * playSoundEffect directly to test the priority rules. Finally it moves the volume slider and
 * inspects each loaded Sound's gain.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * With sound on, a clear starts its effect; a higher-priority sound interrupts a lower one but not
 * the reverse; the volume slider reaches the loaded sounds.
 */
public class SoundTest {
    /**
     * Sound exposes only setters, so its private gain field is read by reflection.
     */
    private static int gain(Object sound) throws ReflectiveOperationException {
        Field gain = sound.getClass().getDeclaredField("gain");
        gain.setAccessible(true);
        return gain.getInt(sound);
    }

    @Test
    public void effectsPlayByPriorityAtTheSliderVolume() throws Exception {
        Host.toMainMenu(true);
        assertEquals("the title music", 0, GameScreen.playingPlayerSound);
        Host.tipsOff();
        Host.startLevel();
        assertEquals("the title music stops for the game", -1, GameScreen.playingPlayerSound);
        Host.lineTo(true, 3);
        Host.push(2, 2);
        Host.waitFor("the clear's sound", () -> GameScreen.playingClipSound == 8, 20000);

        Host.pause();
        assertEquals("pausing stops the sound", -1, GameScreen.playingClipSound);
        // The second argument acts as the priority here: 9 at 2 blocks 10 at 1 but yields to 4 at
        // 20.
        Host.call("playSoundEffect", 9, 2, 1);
        assertEquals(9, GameScreen.playingClipSound);
        Host.call("playSoundEffect", 10, 1, 1);
        assertEquals("a lower priority waits", 9, GameScreen.playingClipSound);
        Host.call("playSoundEffect", 4, 20, 1);
        assertEquals("a higher priority interrupts", 4, GameScreen.playingClipSound);
        // 400 ms outlasts the 300 ms hold of sound 4, so even the low-priority 10 may start.
        Host.sleep(400);
        Host.call("playSoundEffect", 10, 1, 1);
        assertEquals("after its 300 ms any sound may follow", 10, GameScreen.playingClipSound);

        Host.choose(Host.OPTIONS);
        Host.press(Host.LEFT);
        for (Object sound : GameScreen.soundClips) {
            // One LEFT step takes the volume from 32 to 24. Each Sound's gain is expected at 24 <<
            // 2 = 96, within the 0..255 gain range.
            assertEquals(24 << 2, gain(sound));
        }
    }
}

/*
 * The test plays level one with sound off and draws a line and pushes a block so that cell 3,3
 * clears. It polls every 20 ms for up to 20 s, and both sound slots must stay -1 throughout.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** With sound off no sound starts, not even for a clear. */
public class SilentTest {
    @Test
    public void nothingStartsWithSoundOff() {
        Host.playLevelOne(false);
        Host.lineTo(true, 3);
        Host.push(2, 2);
        for (long end = System.currentTimeMillis() + 20000; Host.cell(3, 3) != 0; Host.sleep(20)) {
            assertEquals(-1, GameScreen.playingClipSound);
            assertEquals(-1, GameScreen.playingPlayerSound);
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no clear");
            }
        }
    }
}

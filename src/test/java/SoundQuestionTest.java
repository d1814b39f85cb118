import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Yes to the sound question turns sound on, at the default volume of 32. */
public class SoundQuestionTest {
    @Test
    public void yesTurnsSoundOn() {
        Host.toMainMenu(true);
        assertEquals(1, GameScreen.settings[0]);
        assertEquals(32, GameScreen.settings[1]);
    }
}

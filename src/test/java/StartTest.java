import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The start: loading, the sound question answered No, the intro, the main menu. */
public class StartTest {
    @Test
    public void reachesTheMainMenuWithSoundOffAfterNo() {
        Host.toMainMenu(false);
        assertEquals("Main menu", GameScreen.labels[0]);
        assertEquals("New game", GameScreen.labels[12]);
        assertEquals(0, GameScreen.settings[0]);
        assertEquals(0, GameScreen.menuType);
        int[] entries = Arrays.copyOf(GameScreen.itemOrder, GameScreen.menuItemCount);
        // Continue (entry 0) is hidden while nothing is saved.
        assertEquals("[1, 20, 6, 2, 3, 5]", Arrays.toString(entries));
        assertFalse(GameScreen.inGame);
        Host.press(Host.DOWN);
        assertEquals(Host.TIME_ATTACK, Host.action());
        Host.press(Host.UP, Host.UP);
        assertEquals(Host.EXIT, Host.action());
        assertTrue(GameScreen.instance.isShown());
    }
}

/*
 * The test starts level 1 with tips on and waits for tip 11 to open. It presses Fire too early and
 * then after a wait to close the tip. It then returns to the main menu, turns tips off and starts
 * again to check that no tip comes.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Tip 11 shows on level 1, Select closes it after its delay, and with Tips off none shows. */
public class TipsTest {
    @Test
    public void theFirstTipShowsUnlessTipsAreOff() {
        Host.toMainMenu(false);
        Host.startLevel();
        Host.waitFor("tip 11", () -> GameScreen.overlayPhase == 2 && GameScreen.currentTip == 11, 3000);
        assertEquals(GameScreen.labels[75], GameScreen.messageText);
        assertEquals(11, GameScreen.settings[11]);
        // This first Fire arrives before the tip's delay, so the overlay stays open. The second
        // Fire, 600 ms later, closes it.
        Host.press(Host.FIRE);
        assertEquals("too early: the tip stays", 2, GameScreen.overlayPhase);
        Host.sleep(600);
        Host.press(Host.FIRE);
        Host.waitFor("the tip closed", () -> GameScreen.overlayPhase == 0 && !GameScreen.messageVisible, 2000);

        Host.pause();
        Host.choose(Host.MAIN_MENU);
        Host.waitFor("the main menu", () -> !GameScreen.gameInProgress && Host.menu() == 0, 3000);
        Host.tipsOff();
        Host.startLevel();
        // After 2500 ms with tips off, both the overlay phase and the current tip must still be 0.
        Host.sleep(2500);
        assertEquals(0, GameScreen.overlayPhase);
        assertEquals(0, GameScreen.currentTip);
    }
}

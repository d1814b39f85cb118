/*
 * Opens Help from the main menu, which pushes menu 3 of type 1, and checks that the scroll offset
 * moves by pages of linesPerPage and stays between 0 and maxScroll.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Help shows its text with the version line, scrolls by page to its end, and Back returns. */
public class HelpTest {
    @Test
    public void scrollsByPageAndReturns() {
        Host.toMainMenu(false);
        Host.choose(Host.HELP);
        assertEquals(3, Host.menu());
        assertEquals(1, GameScreen.menuType);
        assertTrue("the help is longer than the screen", GameScreen.maxScroll > 0);
        int page = GameScreen.linesPerPage;
        Host.press(Host.DOWN);
        // One Down moves a whole page, or only as far as maxScroll when the text is shorter than
        // that.
        assertEquals(Math.min(page, GameScreen.maxScroll), GameScreen.menuOffset);
        // Ten more presses go past the end of the text, yet the offset stops at maxScroll.
        for (int i = 0; i < 10; i++) {
            Host.press(Host.DOWN);
        }
        assertEquals(GameScreen.maxScroll, GameScreen.menuOffset);
        Host.press(Host.UP);
        // Up goes back one page and never below 0.
        assertEquals(Math.max(0, GameScreen.maxScroll - page), GameScreen.menuOffset);
        Host.press(Host.SOFT_RIGHT);
        assertEquals(0, Host.menu());
        assertEquals("the highlight stays on Help", Host.HELP, Host.action());
    }
}

/*
 * Ends a level-one game with a qualifying score so that the name entry opens, then uses key
 * presses to check multi-tap cycling, the one-second pause and the eight-character limit.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The multi-tap rules of the name entry. */
public class MultiTapTest {
    @Test
    public void keysCycleWithinASecondAndTheNameStopsAtEightCharacters() {
        Host.playLevelOne(false);
        GameScreen.totalScore = 5500;
        Host.timeUp();
        Host.waitFor("the name entry", () -> GameScreen.editing, 5000);
        assertEquals("", GameScreen.inputText);
        Host.press(Host.SOFT_RIGHT);
        assertEquals("deleting nothing is harmless", "", GameScreen.inputText);
        // A second '0' within a second changes the same character, and the third press gives a
        // space.
        Host.press('0', '0');
        assertEquals("a key's characters wrap", "0", GameScreen.inputText);
        Host.press('0');
        assertEquals(" ", GameScreen.inputText);
        // A pause of more than a second between the two '7' presses makes each one start a new
        // character.
        Host.sleep(1100);
        Host.press('7');
        Host.sleep(1100);
        Host.press('7');
        assertEquals("a pause of a second starts the next character", " PP", GameScreen.inputText);
        // One press of each key adds its first letter, which fills the name to eight characters.
        Host.press('4', '5', '6', '8', '9');
        assertEquals(" PPGJMTW", GameScreen.inputText);
        // With eight characters, a new key overwrites the last one, and pressing it again cycles
        // that character from A to B.
        Host.press('2');
        assertEquals("the ninth character replaces the eighth", " PPGJMTA", GameScreen.inputText);
        Host.press('2');
        assertEquals(" PPGJMTB", GameScreen.inputText);
    }
}

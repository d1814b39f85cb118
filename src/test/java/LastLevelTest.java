import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Clearing level 40 ends the game with its "all levels cleared" text. */
public class LastLevelTest {
    @Test
    public void theFortiethLevelEndsTheGame() {
        Host.playLevelOne(false);
        // Level 1's board, played as if it were the fortieth level.
        GameScreen.levelIndex = 39;
        Host.lineTo(true, 3);
        Host.push(2, 2);
        Host.lineTo(true, 8);
        Host.push(1, 1);
        Host.waitFor("the game-completed screen", () -> GameScreen.currentState == 7, 25000);
        assertEquals(40, GameScreen.settings[5]);
        Host.sleep(1100);
        Host.press(Host.FIRE);
        Host.waitFor("the end of the game and its name entry", () -> GameScreen.editing, 5000);
        assertEquals(8, GameScreen.currentState);
    }
}

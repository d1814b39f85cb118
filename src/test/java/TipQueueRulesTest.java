/*
 * A game is paused once, and each test then empties the tip queue and the overlay state. Frame
 * time is fed in by hand through frameDelta and updateTips, so delays pass without real waiting.
 * The tests check the order of the current and queued slots, when a tip shows, and the once-only
 * checks.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/** The rules of the tip queue, tried while the game is paused: delays, the second slot, once only. */
public class TipQueueRulesTest {
    /**
     * The game is set up only when none is in progress, so later tests reuse the same paused game.
     */
    @Before
    public void pausedGame() {
        if (!GameScreen.gameInProgress) {
            Host.playLevelOne(false);
            Host.pause();
            GameScreen.settings[3] = 1;
            GameScreen.timerStopped = false;
        }
        Host.call("clearTipQueue");
        GameScreen.overlayPhase = 0;
        GameScreen.shownTip = 0;
    }

    /**
     * This sets frameDelta to the given milliseconds and then runs one tip update.
     */
    private static void update(int millis) {
        GameScreen.frameDelta = millis;
        Host.call("updateTips");
    }

    @Test
    public void aTipWaitsForItsDelayAndTheSecondWaitsItsTurn() {
        // settings[11] appears to hold the last tip seen; TipsTest reads 11 there after tip 11. At
        // 0 nothing is blocked, while a later test sets it to 41 and tip 40 is refused.
        GameScreen.settings[11] = 0;
        Host.call("initTipsForLevel", 19);
        Host.call("resetTips", 19, false);
        Host.call("queueTipWithDelay", 40);
        Host.call("queueTipWithDelay", 41);
        assertEquals(40, GameScreen.currentTip);
        assertEquals(41, GameScreen.queuedTip);
        update(1000);
        update(1000);
        // A third 1000 ms update shows tip 40, so its delay falls between 2000 and 3000 ms.
        assertEquals("2000 ms is not yet past the delay", 0, GameScreen.shownTip);
        update(1000);
        assertEquals(40, GameScreen.shownTip);
        assertEquals("the overlay opens", 1, GameScreen.overlayPhase);
        // Advancing the queue moves the second slot into the current one and leaves the second
        // slot empty.
        Host.call("advanceTipQueue");
        assertEquals(41, GameScreen.currentTip);
        assertEquals(0, GameScreen.queuedTip);
    }

    @Test
    public void aShorterDelayGoesFirst() {
        Host.call("initTipsForLevel", 0);
        Host.call("resetTips", 0, false);
        Host.call("queueTipWithDelay", 11);
        update(500);
        // Tip 12 is queued 500 ms after tip 11 yet takes the current slot, pushing 11 into second
        // place.
        Host.call("queueTipWithDelay", 12);
        assertEquals(12, GameScreen.currentTip);
        assertEquals(11, GameScreen.queuedTip);
    }

    @Test
    public void aTipSeenOnceDoesNotShowAgain() {
        GameScreen.settings[11] = 41;
        Host.call("initTipsForLevel", 19);
        Host.call("resetTips", 19, false);
        Host.call("queueTipWithDelay", 40);
        assertEquals(0, GameScreen.currentTip);

        GameScreen.levelIndex = 5;
        Host.call("resetTips", 5, false);
        GameScreen.settings[12] = 0;
        // On level 5, queueTip 100 sets settings[12] to 1. After the queue is cleared, the same
        // call is refused, so the flag allows one showing only.
        Host.call("queueTip", 100, 0);
        assertEquals(100, GameScreen.currentTip);
        assertEquals(1, GameScreen.settings[12]);
        Host.call("clearTipQueue");
        Host.call("queueTip", 100, 0);
        assertEquals(0, GameScreen.currentTip);
    }
}

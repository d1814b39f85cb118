import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts GameMidlet in MicroEmulator's headless host inside the test JVM (once per JVM: Surefire
 * forks one for each test class) and drives it with key codes, as a phone's keypad would.
 */
final class Host {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /** Action entries of the menu table (`i`, S[272..]), as the menus list them. */
    static final int NEW_GAME = 1, OPTIONS = 2, HELP = 3, EXIT = 5, HIGH_SCORES = 6, RESET_SCORES = 7,
            RESUME = 10, MAIN_MENU = 11, SOUND = 15, TIPS = 16, PUZZLE_TABLE = 17, TIMED_TABLE = 18,
            TIME_ATTACK = 20, CONTINUE = 0;

    private static boolean started;

    private Host() {
    }

    static synchronized void start(String... extra) {
        if (started) {
            return;
        }
        started = true;
        String[] args = {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320"};
        String[] all = new String[args.length + extra.length + 1];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(extra, 0, all, args.length, extra.length);
        all[all.length - 1] = "GameMidlet";
        Headless.main(all);
        waitFor("the sound question", () -> GameScreen.dialogOpen && GameScreen.helpActive, 20000);
        // run() drops the keys queued while it opens the question.
        sleep(500);
    }

    /** Starts the game, answers the sound question and skips the intro to the main menu. */
    static void toMainMenu(boolean sound) {
        start();
        press(sound ? FIRE : SOFT_RIGHT);
        waitFor("the intro", () -> !GameScreen.dialogOpen && GameScreen.titleMusicStarted, 5000);
        while (GameScreen.helpActive) {
            press(FIRE);
        }
        waitFor("the main menu", () -> GameScreen.menuDepth == 0 && GameScreen.eventTimers[0] == 0, 5000);
    }

    static void press(int... codes) {
        for (int code : codes) {
            GameScreen.instance.keyPressed(code);
            sleep(60);
            GameScreen.instance.keyReleased(code);
            sleep(120);
        }
    }

    /** Moves the highlight of the list menu on screen to the given action entry and selects it. */
    static void choose(int action) {
        for (int i = 0; i < 8 && action() != action; i++) {
            press(DOWN);
        }
        if (action() != action) {
            throw new AssertionError("entry " + action + " is not in menu " + menu());
        }
        press(FIRE);
    }

    /** The action entry under the highlight. */
    static int action() {
        return GameScreen.itemOrder[GameScreen.selectedIndex];
    }

    /** The menu on top of the menu stack. */
    static int menu() {
        return GameScreen.eventTimers[GameScreen.menuDepth];
    }

    static void waitFor(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

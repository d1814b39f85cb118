import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts GameMidlet in MicroEmulator's headless host inside the test JVM (once per JVM: Surefire
 * forks one for each test class) and drives it with key codes, as a phone's keypad would.
 */
final class Host {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_RIGHT = -7;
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
        waitFor("the sound question", () -> GameScreen.dialogOpen && GameScreen.introActive, 20000);
        // run() drops the keys queued while it opens the question.
        sleep(500);
    }

    /**
     * Starts the game with MicroEmulator's file record store under a new home, the store that a
     * later {@link #restart} reads again, and returns that home.
     */
    static File startWithFileStore() throws java.io.IOException {
        File home = java.nio.file.Files.createTempDirectory("rms").toFile();
        System.setProperty("user.home", home.getPath());
        start("--rms", "file");
        return home;
    }

    /** Exit from the main menu, answered Yes: the records are written and the MIDlet ends. */
    static void exit() {
        choose(EXIT);
        press(FIRE);
        waitFor("the end", () -> GameScreen.gameThread == null, 5000);
    }

    /**
     * Starts the game anew in a JVM of its own on the file store under home, answers Yes to the
     * sound question and returns what it then holds: for each expression, a static field of
     * GameScreen (`settings`, `resourceShorts[274]`) or a call of a static method with int arguments
     * (`serializeScores(1)`); `choose:N` selects action entry N in the menu and waits for the game
     * it starts.
     */
    static Map<String, String> restart(File home, String... expressions) throws Exception {
        String[] command = new String[5 + expressions.length];
        command[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
        command[1] = "-Duser.home=" + home.getPath();
        command[2] = "-cp";
        command[3] = System.getProperty("java.class.path");
        command[4] = "Host";
        System.arraycopy(expressions, 0, command, 5, expressions.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        Map<String, String> values = new HashMap<>();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
        for (String line; (line = out.readLine()) != null; ) {
            if (line.startsWith("= ")) {
                int split = line.indexOf(" = ", 2);
                values.put(line.substring(2, split), line.substring(split + 3));
            }
        }
        process.waitFor();
        return values;
    }

    /** The other JVM of {@link #restart}. */
    public static void main(String[] expressions) throws Exception {
        try {
            start("--rms", "file");
            toMainMenu(true);
            for (String expression : expressions) {
                if (expression.startsWith("choose:")) {
                    choose(Integer.parseInt(expression.substring(7)));
                    waitFor("a game", () -> GameScreen.inGame && GameScreen.currentState == 1, 5000);
                } else {
                    System.out.println("= " + expression + " = " + eval(expression));
                }
            }
        } finally {
            // The game thread would keep this JVM alive.
            System.exit(0);
        }
    }

    private static String eval(String expression) throws Exception {
        int open = expression.indexOf('(');
        if (open > 0) {
            String[] words = expression.substring(open + 1, expression.length() - 1).split(",");
            Object[] args = new Object[words[0].isEmpty() ? 0 : words.length];
            for (int i = 0; i < args.length; i++) {
                args[i] = Integer.valueOf(words[i].trim());
            }
            return String.valueOf(call(expression.substring(0, open), args));
        }
        open = expression.indexOf('[');
        Object value = GameScreen.class.getField(open < 0 ? expression : expression.substring(0, open)).get(null);
        if (open > 0) {
            value = java.lang.reflect.Array.get(value, Integer.parseInt(expression.substring(open + 1, expression.length() - 1)));
        }
        return value instanceof byte[] ? java.util.Arrays.toString((byte[]) value) : String.valueOf(value);
    }

    /** Calls a private static method of GameScreen, found by its name and number of arguments. */
    static Object call(String name, Object... args) {
        for (Method method : GameScreen.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                try {
                    method.setAccessible(true);
                    return method.invoke(null, args);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name + "/" + args.length);
    }

    /** Starts the game, answers the sound question and skips the intro to the main menu. */
    static void toMainMenu(boolean sound) {
        if (started && !GameScreen.introActive) {
            return;
        }
        start();
        press(sound ? FIRE : SOFT_RIGHT);
        waitFor("the intro", () -> !GameScreen.dialogOpen && GameScreen.introStarted, 5000);
        while (GameScreen.introActive) {
            press(FIRE);
        }
        waitFor("the main menu", () -> GameScreen.menuDepth == 0 && GameScreen.menuStack[0] == 0, 5000);
    }

    /** Turns the Tips option off in the Options menu, so that no tip stops play. */
    static void tipsOff() {
        choose(OPTIONS);
        choose(TIPS);
        press(SOFT_RIGHT);
    }

    /** Starts the game and plays level 1 with the tips off. */
    static void playLevelOne(boolean sound) {
        toMainMenu(sound);
        tipsOff();
        startLevel();
    }

    /** Pauses the game with the right soft key. */
    static void pause() {
        press(SOFT_RIGHT);
        waitFor("the pause menu", () -> !GameScreen.inGame && menu() == 2, 3000);
    }

    /** Runs the time out, and presses Select on the time-up text, which ends the game. */
    static void timeUp() {
        GameScreen.usedTime = GameScreen.maxTime;
        waitFor("time up", () -> GameScreen.currentState == 6, 3000);
        sleep(1100);
        press(FIRE);
    }

    /** From the main menu: New game, the level select's level, its banner, to play (state 2). */
    static void startLevel() {
        choose(NEW_GAME);
        press(FIRE);
        waitFor("the level banner", () -> GameScreen.inGame && GameScreen.currentState == 1, 5000);
        confirm(2);
    }

    /** Presses Select once the state's 1000 ms guard has passed and waits for the given state. */
    static void confirm(int next) {
        int state = GameScreen.currentState;
        sleep(1100);
        press(FIRE);
        waitFor("state " + next + " after " + state, () -> GameScreen.currentState == next, 5000);
    }

    /** Level 1 holds colour 2 at (3,3)-(4,3) and colour 1 at (4,8)-(5,8): two pushes clear it. */
    static void clearLevelOne() {
        lineTo(true, 3);
        push(2, 2);
        lineTo(true, 8);
        push(1, 1);
        waitFor("the level-cleared screen", () -> GameScreen.currentState == 5, 25000);
    }

    /** Turns and moves the line onto the given row (row true) or column, with the keys of play. */
    static void lineTo(boolean row, int index) {
        if (GameScreen.horizontal == row) {
            press('1');
        }
        while ((row ? GameScreen.cursorRow : GameScreen.cursorCol) != index) {
            press(row ? DOWN : RIGHT);
        }
    }

    /** Pushes the line with the given waiting cells and waits until play goes on. */
    static void push(int left, int right) {
        GameScreen.iconLeft = left;
        GameScreen.iconRight = right;
        press(FIRE);
        waitFor("the push", () -> GameScreen.currentState == 3, 3000);
        waitFor("play", () -> GameScreen.currentState == 2, 3000);
    }

    static int cell(int x, int y) {
        return GameScreen.cells[y * 10 + x].phase;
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
        return GameScreen.menuStack[GameScreen.menuDepth];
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

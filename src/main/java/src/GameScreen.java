import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable  {

    public static int[] pixelData;
    public static int imageWidth;
    public static int imageHeight;
    public static final byte[] TRNS_CHUNK = "tRNS".getBytes();
    public static final byte[] IEND_CHUNK = "IEND".getBytes();
    public static final byte[] IDAT_CHUNK = "IDAT".getBytes();
    public static short[][] shortTables;
    public static byte[] readBuffer = new byte[4096];
    public static byte[] pngData = new byte[16944];
    public static int pngLength;
    public static int pngPosition;
    public static byte[] pngWorkBuffer = new byte[16944];
    public static Image[] images = new Image[125];
    public static int[] imageRefs = new int[124];
    public static int loadIndex = 0;
    public static int loadCount = 0;
    public static int loadOffset = 0;
    public static int loadStep = 1;
    public static boolean[] soundReady;
    public static Player[] players;
    public static int currentSound;
    public static int soundVolume;
    public static int lineSpacing;
    public static int lastKey = -1;
    public static int pendingKey = -1;
    public static int scrollX = 0;
    public static int scrollY = 0;
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public static int frameCount;
    public static int currentLevel;
    public static int frameStart;
    public static int frameDelay;
    public static boolean deleteRequested;
    public static int level;
    public static int rectX;
    public static int rectY;
    public static int rectWidth;
    public static int rectHeight;
    public static int rectColor;
    public static byte[] saveData;
    public static short[] hudIcons;
    public static int[] layoutData;
    public static boolean initialized;
    public static boolean muted;
    public static byte defaultSetting;
    public static boolean layoutDirty;
    public static DataInputStream inputStream;
    public static Hashtable recordCache = null;
    public static String[] labels = new String[80];
    /**
     * Presses and releases from the event thread, drained each loop by processKeys.
     * keyPressedFlags marks each slot as a press (true) or release (false).
     */
    public static int[] keyQueue = new int[20];
    /**
     * Indexed by key code + 50, covering codes -50 to 59.
     */
    public static boolean[] keyDown = new boolean[110];
    public static boolean[] keyPressedFlags = new boolean[20];
    public static int frameTick = 0;
    public static boolean inputReceived;
    public static Graphics graphics;
    public static Graphics altGraphics;
    public static boolean isRunning = false;
    public static boolean frameReady;
    public static boolean inBackground;
    public static boolean inGame;
    public static boolean isGameOver;
    public static boolean loaded;
    public static boolean gameOver;
    public static GameMidlet midlet;
    public static Thread gameThread;
    public static GameScreen instance;
    public static int focusIndex;
    public static Object lock = new Object();
    public static boolean idleWait;
    public static boolean exitRequested;
    public static boolean helpActive;
    public static boolean dialogOpen;
    public static boolean titleMusicStarted;
    public static boolean menuMusicStarted;
    public static int currentTime;
    public static String dialogText;
    public static int[] eventTimers = new int[5];
    public static int[] savedSelections = new int[5];
    public static int[] itemOrder = new int[7];
    public static int menuDepth;
    public static int selectedIndex;
    public static int bonusPoints;
    public static int menuType;
    public static int dialogState;
    public static int bonusCount;
    public static int penalty;
    public static int countdown;
    public static int menuOffset;
    public static int scrollStep;
    public static int dialogScroll;
    public static int lastRow;
    public static int scrollAmount;
    public static int ammo;
    public static int maxScroll;
    public static int pendingFont;
    public static int attackWindow;
    public static int boxWidth;
    public static String pendingText;
    public static int menuTrack;
    public static int titleTrack;
    public static boolean editing;
    public static int gameScore;
    public static int gameLives;
    public static int gameStage;
    public static int gameBonus;

    // Each record is stored as its length, its bytes and then its name.
    private static byte[] loadResource(String resourceName) {
        if (recordCache == null) {
            try {
                byte[] storeData = readRecordStore("mrg_rms");

                recordCache = new Hashtable();

                DataInputStream storeStream = new DataInputStream(new ByteArrayInputStream(storeData));

                int resourceSize;

                // Reading stops at a length of Integer.MAX_VALUE or at the first exception.
                // Records read up to then stay cached.
                while ((resourceSize = storeStream.readInt()) != Integer.MAX_VALUE) {
                    byte[] resourceData = new byte[resourceSize];

                    storeStream.read(resourceData, 0, resourceData.length);

                    String name = storeStream.readUTF();

                    recordCache.put(name, resourceData);
                }
            } catch (Exception exception) {
            }
        }

        return (byte[])recordCache.get(resourceName);
    }

    private static boolean storeResource(String resourceName, byte[] resourceData) {
        // Changes only the cache. saveRecords writes it out.
        recordCache.put(resourceName, resourceData);

        return true;
    }

    private static void saveRecords() {
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

            DataOutputStream dataStream = new DataOutputStream(byteStream);

            // The whole cache is rewritten as one record in the length, bytes, name layout.
            Enumeration cacheKeys = recordCache.keys();

            while (cacheKeys.hasMoreElements()) {
                String name = (String)cacheKeys.nextElement();
                byte[] resource = (byte[])recordCache.get(name);

                dataStream.writeInt(resource.length);
                dataStream.write(resource, 0, resource.length);
                dataStream.writeUTF(name);
            }

            dataStream.writeInt(0);

            byte[] recordData = byteStream.toByteArray();

            writeRecordStore("mrg_rms", recordData);
        } catch (Exception exception) {
        }
    }

    private static void loadStrings(int resourceIndex) {
        // All 80 labels come from one text block. The argument only picks which label serves as
        // the already-loaded marker.
        if (labels[hudIcons[37 + resourceIndex]] != null) {
            return;
        }

        try {
            loadTextBlock("l", layoutData[0]);

            for (int index = 0; index < 80; index++) {
                labels[index] = inputStream.readUTF();
            }

            closeStream();
        } catch (Exception exception) {
        }
    }

    // Replaces the first "%n" token in the text with the given value.
    private static String replacePlaceholder(String text, String value, int placeholderIndex) {
        int tokenIndex;

        // The token is taken as two characters, so only indexes 1 to 9 are replaced whole.
        if ((tokenIndex = text.indexOf(new StringBuffer("%").append(placeholderIndex).toString())) == -1) {
            return text;
        } else {
            String result;

            return result = new StringBuffer().append(text.substring(0, tokenIndex)).append(value).append(text.substring(tokenIndex + 2, text.length())).toString();
        }
    }

    private static String replacePlaceholders(String text, String[] values) {
        for (int index = 0; index < values.length; index++) {
            // Passes run in order, so a value that itself contains a later token such as %2 is
            // replaced too.
            text = replacePlaceholder(text, values[index], index + 1);
        }

        return text;
    }

    private static void clearKeys() {
        // Drops queued events and all held keys. It is called on screen changes so a key held
        // across one does not carry over.
        frameTick = 0;

        for (int keyIndex = 0; keyIndex < 110; keyIndex++) {
            keyDown[keyIndex] = false;
        }
    }

    public final void keyPressed(int keyCode) {
        // Time of the last key press, truncated to int. run compares against it for the 10 second
        // idle wait, and the notify ends that wait early.
        focusIndex = (int)System.currentTimeMillis();

        synchronized (lock) {
            lock.notifyAll();
        }

        // Accepts codes -50 to 59 only, which after the +50 shift index keyDown's 110 slots.
        if (keyCode + 50 >= 110 | keyCode < -50) {
            return;
        }

        inputReceived = true;

        // The queue has 20 slots. At 19 pending events it is dropped along with held keys, so
        // writes stay within indexes 0 to 18.
        if (frameTick >= 19) {
            clearKeys();
        }

        keyCode += 50;

        keyQueue[frameTick] = keyCode;
        keyPressedFlags[frameTick] = true;
        frameTick++;
    }

    public final void keyReleased(int keyCode) {
        if (keyCode + 50 >= 110 | keyCode < -50) {
            return;
        }

        inputReceived = true;

        if (frameTick >= 19) {
            clearKeys();
        }

        keyCode += 50;

        keyQueue[frameTick] = keyCode;
        keyPressedFlags[frameTick] = false;
        frameTick++;
    }

    private static void processKeys() {
        for (int frame = 0; frame < frameTick; frame++) {
            int keyCode = keyQueue[frame];

            if (keyPressedFlags[frame]) {
                keyDown[keyCode] = true;

                if (editing) {
                    handleEditKey(keyCode);
                } else if (!inGame) {
                    handleKey(keyCode);
                } else {
                    handleInput(keyCode);
                }
            } else if (keyDown[keyCode]) {
                keyDown[keyCode] = false;

                if (inGame) {
                    resetInputDelay();
                }
            }
        }

        frameTick = 0;
    }

    // Values of 65536 and above pack a key list: count in the high bits, table offset in the low bits.
    private static boolean isKeyHeld(int keyCode) {
        if (keyCode < 65536) {
            return keyDown[keyCode];
        } else {
            // For 131082 (2 << 16 | 10) this checks hudIcons[10] and hudIcons[11].
            for (int keyIndex = 0; keyIndex < keyCode >> 16; keyIndex++) {
                if (keyDown[hudIcons[(keyCode & (char)-1) + keyIndex]]) {
                    return true;
                }
            }

            return false;
        }
    }

    private static boolean keyMatches(int keyCode, int matchExpected) {
        if (matchExpected < 65536) {
            boolean matches = false;
            if (keyCode == matchExpected) {
                matches = true;
            }

            return matches;
        } else {
            // For 262158 (4 << 16 | 14) this compares against hudIcons[14] to hudIcons[17].
            for (int keyIndex = 0; keyIndex < matchExpected >> 16; keyIndex++) {
                if (hudIcons[(matchExpected & (char)-1) + keyIndex] == keyCode) {
                    return true;
                }
            }

            return false;
        }
    }

    private static int digitFromKey(int keyCode) {
        int digit;

        // Key codes are stored shifted by 50, so KEY_NUM0 (48) arrives as 98 and digits 0 to 9
        // come from 98 to 107.
        if ((digit = keyCode - 98) >= 0 && digit <= 9) {
            return digit;
        } else {
            return -1;
        }
    }

    private void requestRepaint() {
        // frameReady drops before the repaint so callers can spin until paint sets it again.
        // serviceRepaints blocks until the pending paint has run.
        frameReady = false;
        isRunning = true;
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics graphics) {
        lastKey = -1;

        // Paints not requested through requestRepaint draw nothing.
        if (!isRunning) {
            return;
        }

        isRunning = false;
        this.graphics = graphics;
        altGraphics = graphics;

        paintFrame();

        frameReady = true;
    }

    private static void waitForPaint() {
        // frameReady is false while a paint is already pending, so there is nothing to start.
        if (!frameReady) {
            return;
        }

        gameOver = false;
        isGameOver = true;

        instance.requestRepaint();

        do {
            try {
                Thread.yield();
            } catch (Exception exception) {
            }
        } while (!frameReady);

        isGameOver = false;
    }

    private static void initOnce() {
        if (initialized) {
            return;
        }

        initTables();
        initSprites();
        setLayoutMode(0);
        resetMenuState();
        initGameData();
        loadStrings(0);

        initialized = true;

        setSceneState(0);

        muted = true;
    }

    public final void run() {
        initialized = false;
        lastRow = -1;
        frameReady = true;

        initRuntime();
        initOnce();

        inBackground = false;
        inGame = false;
        isGameOver = false;
        gameOver = false;
        editing = false;
        layoutDirty = false;
        loaded = false;

        refreshMenu();
        clearKeys();

        // Setting gameThread to null stops the loop. It is rechecked after each step that may run
        // long.
        while (gameThread != null) {
            idleWait = false;

            // Paused: poll every 100 ms until loaded clears or the thread is stopped.
            while (loaded) {
                try {
                    Thread.sleep(100L);
                } catch (Exception exception) {
                }

                if (gameThread == null) {
                    return;
                }
            }

            pollInput();
            processKeys();

            if (gameThread == null) {
                return;
            }

            if (editing) {
                gameOver = true;
            } else if (inGame) {
                // A false return ends the game session and goes back to the menu.
                if (!updateFrame()) {
                    if (gameThread == null) {
                        return;
                    }

                    cleanupLevel();
                    resetStage();

                    inBackground = false;
                    inGame = false;
                    gameOver = false;

                    refreshMenu();
                    clearKeys();
                }
            } else if (!advanceFrame()) {
                if (gameThread == null) {
                    return;
                }

                gameOver = false;
                inGame = true;

                // First entry resets the stage and game. A resume only re-lays out any pending
                // text box.
                if (!inBackground) {
                    clearTitle();
                    resetStage();

                    inBackground = true;

                    resetGame();
                } else if (pendingText != null) {
                    layoutTextBox(pendingFont, pendingText, attackWindow, boxWidth);
                }

                clearKeys();
            }

            if (gameThread == null) {
                return;
            }

            if (gameOver) {
                instance.requestRepaint();

                // Waits until the frame is painted and no key event arrived during the last spin.
                // inputReceived is cleared on each pass.
                do {
                    inputReceived = false;

                    try {
                        Thread.yield();
                    } catch (Exception exception) {
                    }
                } while (!frameReady || inputReceived);

                gameOver = false;
            } else {
                if (gameThread == null) {
                    return;
                }

                try {
                    Thread.yield();
                } catch (Exception exception) {
                }
            }

            // Sleep only in menus, when idleWait was set during this pass and no key has been
            // pressed for 10 seconds.
            boolean idleNeeded = !inGame & idleWait;
            boolean timedOut = false;

            if (focusIndex + 10000 < (int)System.currentTimeMillis()) {
                timedOut = true;
            }

            if (idleNeeded & timedOut) {
                synchronized (lock) {
                    try {
                        lock.wait(10000L);
                    } catch (Exception exception) {
                        focusIndex = (int)System.currentTimeMillis();
                    }
                }
            }
        }
    }

    public static void shutdown() {
        // Stops run at its next check before the records are saved.
        gameThread = null;

        resetLayout();
        refreshLayout();
        saveRecords();
    }

    private static void notifyScene() {
        midlet.quit();
    }

    private static void resetToMenu() {
        resetLayout();

        inGame = false;

        refreshMenu();
    }

    private static void setActionEntry(int index, int actionType, int actionFlag) {
        // Action entries are four shorts at hudIcons[272]: type, flag, visibility and label index.
        // Entry 9 occupies 308 to 311.
        hudIcons[272 + index * 4] = (short)actionType;
        hudIcons[272 + (index * 4 + 1)] = (short)actionFlag;
    }

    private static void resetMenuState() {
        helpActive = true;
        penalty = -1;
        titleMusicStarted = false;
        menuMusicStarted = false;
        dialogState = -1;
        countdown = -1;
        dialogOpen = false;
    }

    private static void setPendingIndex(int index) {
        penalty = index;
    }

    private static void refreshMenu() {
        if (helpActive) {
            setSceneState(1);
            loadStrings(1);

            saveData[0] = 0;

            tryActivate(9);

            return;
        }

        scrollStep = (319 - dataScale(0) - 76) / dataScale(1024);
        exitRequested = false;

        // Empties the stack so the menus below are pushed fresh.
        resetFocus();

        if (inBackground) {
            // A queued pause menu is used once, in place of the default menu 2.
            if (countdown != -1) {
                pushMenu(countdown);

                countdown = -1;
            } else {
                pushMenu(2);
            }

            resetLayout();

            return;
        }

        loadStrings(2);

        if (!menuMusicStarted) {
            initGame();

            menuMusicStarted = true;
        }

        pushMenu(0);

        // A queued submenu opens once, on top of the root menu 0.
        if (penalty != -1) {
            pushMenu(penalty);

            penalty = -1;
        }
    }

    private static void clearTitle() {
        dialogText = null;
    }

    private static boolean advanceFrame() {
        boolean continueUpdate = false;

        if (helpActive) {
            if (!titleMusicStarted && !dialogOpen) {
                resetDifficulty();

                titleMusicStarted = true;
            }

            gameOver = true;
            continueUpdate = true;

            return continueUpdate;
        }

        // After command 10 the menu returns false, and run resumes gameplay.
        if (exitRequested) {
            return continueUpdate;
        }

        // Keep the selected entry inside the visible window.
        while (bonusCount > selectedIndex) {
            bonusCount--;
        }

        // With scrollStep 4 and selection 6, the first visible row becomes 3.
        while (bonusCount + scrollStep <= selectedIndex) {
            bonusCount++;
        }

        if (menuType == 0) {
            dataScale(1024);
        }

        gameOver = true;
        continueUpdate = true;

        return continueUpdate;
    }

    // Asks for confirmation first when the action is flagged for it.
    private static boolean tryActivate(int actionIndex) {
        short actionFlag = hudIcons[272 + (actionIndex * 4 + 1)];

        // Flag 1 needs confirmation. The first call opens a dialog showing labels[3] with the
        // entry's label in %1 and reports false. The confirm path calls again while dialogOpen is
        // true.
        if (!dialogOpen && actionFlag == 1) {
            dialogOpen = true;
            currentTime = actionIndex;
            dialogText = replacePlaceholder(labels[3], labels[hudIcons[272 + (actionIndex * 4 + 3)]], 1);

            layoutTextBox(1024, dialogText, 210, 319 - dataScale(0) - 76);

            dialogScroll = 0;

            return false;
        }

        return true;
    }

    private static void runAction(int actionIndex, int actionType) {
        short currentActionType = hudIcons[272 + actionIndex * 4];
        short actionFlag = hudIcons[272 + (actionIndex * 4 + 1)];

        if (currentActionType == 1 && actionType == 1) {
            pushMenu(actionFlag);
        }

        if (currentActionType == 4 && actionType == 1) {
            // Type 4 toggles saveData[flag] between 0 and 1.
            saveData[actionFlag] = (byte)(1 - saveData[actionFlag]);

            refreshLayout();

            if (actionFlag == 0) {
                resetLayout();
            }
        }

        // Type 5 reacts to action types 1, 2 and 3 with 100, +1 and -1.
        if (currentActionType == 5) {
            if (actionType == 1) {
                adjustVolume(actionFlag, 100);
            }

            if (actionType == 2) {
                adjustVolume(actionFlag, 1);
            }

            if (actionType == 3) {
                adjustVolume(actionFlag, -1);
            }

            if (actionFlag == 0 && saveData[actionFlag] == 0) {
                resetLayout();
            }

            refreshLayout();
        }

        if (currentActionType == 2 && actionType == 1 && tryActivate(actionIndex)) {
            handleCommand(actionIndex);
        }

        if (currentActionType == 3 && actionType == 1 && tryActivate(actionIndex)) {
            showMessage(actionIndex);
        }
    }

    private static void handleCommand(int commandIndex) {
        if (commandIndex == 10) {
            exitRequested = true;
        }

        if (commandIndex == 5) {
            notifyScene();
        }

        if (commandIndex == 12) {
            popMenu();
        }

        if (commandIndex == 13) {
            // Reruns the confirmed action while dialogOpen is still true, so its tryActivate call
            // passes. dialogOpen is cleared only afterwards.
            runAction(currentTime, 1);

            dialogOpen = false;
        }

        if (commandIndex == 14) {
            dialogOpen = false;
        }

        if (commandIndex == 7) {
            resetAllScores();
        }

        if (commandIndex == 9) {
            saveData[1] = defaultSetting;

            // A default of 0 is replaced by 32.
            if (saveData[1] == 0) {
                saveData[1] = 32;
            }

            saveData[0] = 1;

            applyInput(saveData[1]);
        }
    }

    private static void handleKey(int keyCode) {
        if (dialogOpen) {
            if (keyMatches(keyCode, 262158)) {
                runAction(13, 1);
            }

            if (keyMatches(keyCode, 43)) {
                runAction(14, 1);
            }

            // dialogScroll stays within 0 to ammo - 1.
            if (keyMatches(keyCode, 131082) && --dialogScroll < 0) {
                dialogScroll = 0;
            }

            if (keyMatches(keyCode, 131084) && ++dialogScroll >= ammo - 1) {
                dialogScroll = ammo - 1;
            }

            return;
        }

        if (helpActive) {
            // Any key leaves the help screen once titleMusicStarted is set and isBusy is false.
            if (titleMusicStarted && !isBusy()) {
                helpActive = false;

                refreshMenu();
                clearKeys();
            }

            return;
        }

        switch (menuType) {
            case 0:
                int selectionStep = 0;

                if (keyMatches(keyCode, 131082)) {
                    selectionStep = -1;
                }

                if (keyMatches(keyCode, 131084)) {
                    selectionStep = 1;
                }

                // Skip entries that cannot be selected.
                while (selectionStep != 0) {
                    deleteRequested = true;
                    level = currentLevel;
                    selectedIndex += selectionStep;

                    if (selectedIndex < 0) {
                        selectedIndex = bonusPoints - 1;
                    }

                    if (selectedIndex >= bonusPoints) {
                        selectedIndex = 0;
                    }

                    short hidden;

                    // The loop ends only on an entry whose visibility field is 0, so every list
                    // menu needs at least one such entry or this keeps cycling.
                    if ((hidden = hudIcons[272 + (itemOrder[selectedIndex] * 4 + 2)]) == 0) {
                        selectionStep = 0;
                    }
                }

                int actionIndex = itemOrder[selectedIndex];

                if (keyMatches(keyCode, 262158) || keyMatches(keyCode, 131095) || keyMatches(keyCode, 131097)) {
                    int actionType = 1;

                    if (keyMatches(keyCode, 262158)) {
                        actionType = 1;
                    } else if (keyMatches(keyCode, 131095)) {
                        actionType = 2;
                    } else if (keyMatches(keyCode, 131097)) {
                        actionType = 3;
                    }

                    runAction(actionIndex, actionType);
                }
            break;

            case 1:
                if (keyMatches(keyCode, 131084)) {
                    menuOffset += scrollAmount;
                }

                if (keyMatches(keyCode, 131082)) {
                    menuOffset -= scrollAmount;
                }

                if (menuOffset > maxScroll) {
                    menuOffset = maxScroll;
                }

                if (menuOffset < 0) {
                    menuOffset = 0;
                }
            break;

            case 2:
                dispatchKeyEvent(keyCode, eventTimers[menuDepth]);

                if (keyMatches(keyCode, 131082) || keyMatches(keyCode, 131084)) {
                    deleteRequested = true;
                    level = currentLevel;
                }

                // Grid menus hand keys to dispatchKeyEvent and skip the back key handling below.
                return;
        }

        if (keyMatches(keyCode, 43)) {
            // At the root, back resumes a paused game (action 10) or quits (action 5), either
            // possibly through confirmation. Deeper levels pop, so popMenu never runs on the root.
            if (menuDepth == 0) {
                if (inBackground) {
                    runAction(10, 1);
                } else {
                    runAction(5, 1);
                }

                return;
            }

            runAction(12, 1);
        }
    }

    private static void resetFocus() {
        menuDepth = -1;
    }

    private static void buildMenu() {
        int menuId = eventTimers[menuDepth];
        // Menu descriptors live at hudIcons[177 + offset]: type, footer label, entry count, then
        // the entries.
        short menuRef = hudIcons[254 + menuId];

        menuType = hudIcons[177 + menuRef];
        dialogState = hudIcons[177 + (menuRef + 1)];
        bonusPoints = 0;
        bonusCount = 0;

        if (menuType == 0) {
            int firstSelectableIndex = -1;

            for (int index = 3; index < hudIcons[177 + (menuRef + 2)] + 3; index++) {
                short actionIndex;

                // Slots of -1 and entries with visibility 2 are left out. Visibility 0 marks a
                // selectable entry.
                if ((actionIndex = hudIcons[177 + (menuRef + index)]) != -1 && hudIcons[272 + (actionIndex * 4 + 2)] != 2) {
                    itemOrder[bonusPoints] = actionIndex;

                    if (firstSelectableIndex == -1 && hudIcons[272 + (actionIndex * 4 + 2)] == 0) {
                        firstSelectableIndex = bonusPoints;
                    }

                    bonusPoints++;
                }
            }

            if (hudIcons[272 + (selectedIndex * 4 + 2)] != 0 && firstSelectableIndex > -1) {
                selectedIndex = firstSelectableIndex;
            }

            return;
        }

        if (menuType == 1) {
            String text = "";

            short textSourceType = hudIcons[177 + (menuRef + 2)];
            short textValue = hudIcons[177 + (menuRef + 3)];

            switch (textSourceType) {
                case 1:
                    text = labels[textValue];

                    if (menuId == 3) {
                        text = new StringBuffer().append(text).append("\n\n").append(labels[45]).toString();
                    }
                    break;

                case 2:
                    // Only values below 256 produce score text. Otherwise the box is empty.
                    if (textValue < 256) {
                        text = serializeScores(textValue);
                    }
                    break;
            }

            layoutTextBox(1024, text, 210, 319 - dataScale(0) - 76);

            menuOffset = 0;
            // A text screen counts as a single entry.
            bonusPoints++;

            return;
        }

        if (menuType == 2) {
            drawRingsOrMenu(menuId);
        }
    }

    private static void pushMenu(int menuId) {
        // menuDepth is -1 when the stack is empty, so there is no selection to save.
        if (menuDepth >= 0) {
            savedSelections[menuDepth] = selectedIndex;
        }

        // The stack holds five levels, the size of eventTimers and savedSelections.
        menuDepth++;
        eventTimers[menuDepth] = menuId;
        selectedIndex = 0;

        buildMenu();
    }

    private static void popMenu() {
        menuDepth--;
        selectedIndex = savedSelections[menuDepth];

        buildMenu();
    }

    // Draws a dark shadow first, then the arrow one pixel up and to the right.
    private static void drawScrollArrows(boolean upArrow, boolean downArrow) {
        if (layoutDirty) {
            return;
        }

        // Shift binds looser than subtraction, so this is (dataScale(1024) + 1) >> 1. For 20 it
        // gives 10.
        int arrowSize = 320 - (319 - dataScale(1024)) >> 1;
        int arrowY = 320 - arrowSize;
        int arrowHalfWidth = arrowSize;

        graphics.setColor(0);

        if (upArrow) {
            drawTriangle(120 - arrowHalfWidth, arrowY - 1, 120, arrowY - arrowSize - 1, 120 + arrowHalfWidth, arrowY - 1);
        }

        if (downArrow) {
            drawTriangle(120 - arrowHalfWidth, arrowY + 1, 120, arrowY + arrowSize + 1, 120 + arrowHalfWidth, arrowY + 1);
        }

        arrowY--;

        graphics.setColor(16495675);

        if (upArrow) {
            drawTriangle(121 - arrowHalfWidth, arrowY - 1, 121, arrowY - arrowSize - 1, 121 + arrowHalfWidth, arrowY - 1);
        }

        if (downArrow) {
            drawTriangle(121 - arrowHalfWidth, arrowY + 1, 121, arrowY + arrowSize + 1, 121 + arrowHalfWidth, arrowY + 1);
        }
    }

    private static void drawSideArrows(boolean leftArrow, boolean rightArrow, int arrowOffset, int scrollOffset) {
        if (layoutDirty) {
            return;
        }

        int arrowY = scrollOffset + (dataScale(1024) >> 1);
        int arrowHalfHeight = dataScale(1024) >> 1;
        int arrowHalfWidth = arrowOffset >> 1;
        int arrowLeftX = 120 - arrowHalfWidth;
        int arrowRightX = 120 + arrowHalfWidth;
        // Depth is forced odd: a half height of 10 gives 11.
        int arrowDepth = (arrowHalfHeight & 1) != 0 ? arrowHalfHeight : 1 + arrowHalfHeight;
        boolean clipped = false;

        if (arrowLeftX - arrowDepth < 0) {
            arrowLeftX = arrowDepth;
            clipped = true;
        }

        if (arrowRightX + arrowDepth >= 240) {
            arrowRightX = 240 - arrowDepth;
            clipped = true;
        }

        // Arrows pushed against the screen edge are drawn only while deleteRequested is set.
        if (clipped && !deleteRequested) {
            return;
        }

        graphics.setColor(16495675);

        if (leftArrow) {
            drawTriangle(arrowLeftX - 1, arrowY - arrowHalfHeight, arrowLeftX - arrowDepth, arrowY, arrowLeftX - 1, arrowY + arrowHalfHeight);
        }

        if (rightArrow) {
            drawTriangle(arrowRightX + 1, arrowY - arrowHalfHeight, arrowRightX + arrowDepth, arrowY, arrowRightX + 1, arrowY + arrowHalfHeight);
        }
    }

    private static void drawTitles(int titleClassA, int titleClassB) {
        if (layoutDirty) {
            return;
        }

        lineSpacing = 0;

        graphics.setColor(13158600);

        if (titleClassA != -1) {
            drawTextBlock(1024, labels[titleClassA], 3, 319 - dataScale(1024), 20);
        }

        if (titleClassB != -1) {
            drawTextBlock(1024, labels[titleClassB], 240 - 3, 319 - dataScale(1024), 24);
        }
    }

    private static void drawFooter() {
        lineSpacing = 0;

        graphics.setColor(16495675);

        drawTextBlock(1025, labels[dialogState], 120, 25, 17);
    }

}

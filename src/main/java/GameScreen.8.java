import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas
        implements Runnable {

    public static int[] palette;
    public static int frameCounter;
    public static final byte[] iendChunkType =
            "IEND".getBytes();
    public static final byte[] idatChunkType =
            "IDAT".getBytes();
    public static byte[] bufferA = new byte[16944];
    public static byte[] backBuffer = new byte[16944];
    public static Image[] spriteImages = new Image[125];
    public static int frameIndex = 0;
    public static int dragState = 0;
    public static Font bigFont = Font.getFont(64, 1, 8);
    public static int colorValue;
    public static int lastKey2 = -1;
    public static int lastKeyRepeat = -1;
    public static Graphics graphicsContext = null;
    public static int bonusTimer2 = 0;
    public static short[] hudIcons;
    public static int[] layoutData;
    public static String[] labels = new String[80];
    public static int[] keyQueue = new int[20];
    public static Graphics graphics;
    public static boolean inGame;
    public static boolean isGameOver;
    public static boolean loaded;
    public static int runningState0;
    public static int filenameAnys0;
    public static int menuDepth;
    public static int bonusCount;
    public static int bonusPoints;
    public static int menuType;
    public static int dialogState;
    public static int selectedIndex;
    public static int countdown;
    public static int pendingCount;
    public static String[] levelNames;
    public static short[] columnWidths = new short[160];
    public static int playerX;
    public static int breakCount;
    public static int alignMode;
    public static int angle;
    public static int ammo;
    public static int cursorHighlight;
    public static int lastKey;
    public static int scrollPosition;
    public static boolean eventPending;
    public static int eventKind;
    public static int bonusPoints3;
    public static int explosionCount;
    public static int eventSerial;
    public static int enemyCount;
    public static int activeEvent;
    public static int bubbleCount;
    public static int bestTime;
    public static boolean bonusReady;
    public static int cursorX2;
    public static int cellSize;
    public static int glyphWidth;
    public static int itemTop;
    public static int itemWidth;
    public static int bossHp;
    public static int bulletCount;
    public static int cursorStep;
    public static int fuel;
    public static int cursorLimit;
    public static int randomIndex;
    public static int coinCount;
    public static int cancelFlag;
    public static int doorState;
    public static int dialogCursor;
    public static int activeItem;
    public static int coinCount2;
    public static int frameStart;
    public static int maxCharWidth;
    public static int now;
    public static int frameDelta;
    public static int elapsedSinceStart;
    public static int dialogOption;
    public static boolean inMenu;
    public static int dialogLevel;
    public static int dialogPage;
    public static int ammoReserve;
    public static int activeParticleCount;
    public static int[] order;
    public static int slotFrame;
    public static int slotCount;
    public static Move[] moves;
    public static boolean[] regionMarked;
    public static int focusIndex2;
    public static int[] blockedColors;
    public static int minColor;
    public static int columnCount3;
    public static String levelLabel;
    public static int levelIndex;
    public static int colorCount;
    public static int difficultyLevel;
    public static int bestCombo;
    public static int scrollY;
    public static int barWidth;
    public static int maxTime;
    public static boolean isMoving;
    public static int barMaxWidth;
    public static int barOffset;
    public static int barColor;
    public static int timeBonus;
    public static int hintTimer;
    public static boolean hintShown;
    public static boolean failed;
    public static boolean wantsNext;
    public static int languageIndex;
    public static int[] bonusLevelData;
    public static int stateA;
    public static int stateB;
    public static int prevState;
    public static int bonusStart;
    public static int hintCount;
    public static int hintIndex;
    public static boolean needsRedraw;
    public static int oldChoice;
    public static boolean choiceStable;
    public static int elapsed;
    public static boolean hasHit;
    public static int delayTime;
    public static int totalScore;
    public static int cursorCol;
    public static int columnCount2;
    public static boolean horizontal;
    public static int lastInputTime;
    public static boolean isFlipped;
    public static int iconLeft;
    public static int iconRight;
    public static int matchCount;
    public static boolean wantsPause;
    public static boolean wantsRetry;
    public static boolean flagB;
    public static int lastId;
    public static int[] history;
    public static int[] historyTimes;
    public static boolean wantsSave;
    public static boolean[] cellFilled;
    public static int nextEventTime;
    public static int[] gridCells;
    public static int lastTickTime;
    public static int hoverSlot;
    public static int hoverRow;
    public static int hoverTime;
    public static int activeSlot;
    public static int activeRow;
    public static int activeSlotTime;
    public static boolean flagC;
    public static boolean activeLit;
    public static int fadeStep;
    public static int fadeCount;
    public static boolean autoPlay;
    public static int[] tutorialSteps;
    public static int cellCount;
    public static int nextTimer;
    public static int maxSteps;
    public static boolean wantsRefresh;
    public static int lastTapTime;
    public static int lastTapSlot;
    public static int cursor;
    public static int cursorSlot2;
    public static int[] cursorPattern;
    public static int counterValue;
    public static boolean flagE;
    public static boolean flagF;
    public static boolean scoreChanged;
    public static int bonusTimer;
    public static int activeSlots;
    public static int cloudX;
    public static int bonusAccum;
    public static boolean isPausedMusic;
    public static int cloudSpeed;
    public static boolean flagG;
    public static boolean timeUp;
    public static boolean altMessage;
    public static boolean wantsExit;
    public static int angle2;
    public static int lastCountC;
    public static int lastCountD;
    public static int elapsed2;
    public static int delayFast;
    public static boolean flagH;
    public static boolean flagI;
    public static byte[] saveData2;
    public static int shownScore;
    public static int hintX;
    public static int hintY;
    public static boolean isLocked;
    public static int beatCount;
    public static boolean firstRunDone;

    // A single move entry: slot, target and step count.
    static final class Move {
        public int slot;
        public int target;
        public int steps;
    }

    private static void resetStateMachine() {
        stateA = 1;
        stateB = 0;
        // prevState is cleared before onLevelStart runs onLevelComplete, so a reset never awards
        // the level bonus.
        prevState = 0;
        bonusStart = 0;
        onLevelStart();
        resetInput();
        needsRedraw = false;
    }

    private static boolean isBusy() {
        return hintCount != 0;
    }

    private static boolean canSkip() {
        return false;
    }

    /**
     * While an overlay is up, every key is consumed (returns true). Only the confirm key, or
     * canSkip, marks it for closing, and updateWait then decides whether it may close.
     */
    private static boolean handleKeyPress(int key) {
        if (isBusy()) {
            if (keyMatches(key, 262177)
                    || canSkip()) {
                needsRedraw = true;
            }
            return true;
        }
        return false;
    }

    private static void updateSelection(int key) {
        if (isBusy()) {
            handleStateInput(hintIndex, key);
        }
    }

    private static int getState() {
        return stateA;
    }

    private static boolean isState(int state) {
        return stateA == state;
    }

    private static boolean isPrevState(int state) {
        return prevState == state;
    }

    private static int getNextState() {
        return stateB;
    }

    private static void finishFrame() {
        updateScroll();
    }

    /**
     * Commits the state queued by setState; stateB returns to 0 until the next request.
     */
    private static void advanceState() {
        stateA = stateB;
        stateB = 0;
    }

    /**
     * Only queues the change: stateA keeps its value until advanceState copies stateB over.
     * bonusStart is restamped on every call, so every "now - bonusStart" delay counts from the
     * latest request.
     */
    private static void setState(int newState) {
        prevState = getState();
        stateB = newState;
        bonusStart = now;
    }

    /**
     * Opens overlay kind 1 only when none is active, so a running overlay is never restarted.
     */
    private static void startIfIdle() {
        if (!isBusy()) {
            hintCount = 1;
            hintIndex = 1;
        }
    }

    /**
     * hintCount 3 makes the next updateStateMachine run onStateExit.
     */
    private static void resetInput() {
        hintCount = 3;
        needsRedraw = false;
        clearKeys();
    }

    /**
     * Drives the hint overlay through its phases by hintCount: 1 runs onStateEnter and moves to 2,
     * 2 waits for input, 3 runs onStateExit and drops to 0. Returns true only when no overlay is
     * shown or one has just closed, so callers can skip normal work while it returns false.
     */
    private static boolean updateStateMachine() {
        boolean result = true;

        if (hintCount == 1) {
            onStateEnter(hintIndex);
            result = false;
            hintCount = 2;

        } else if (hintCount == 3) {
            onStateExit(hintIndex);
            hintCount = 0;

        } else if (hintCount == 2) {
            result = false;
        }

        return result;
    }

    private static boolean updateWait() {
        boolean result = true;

        if (hintCount == 2) {

            if (hintIndex != 0 && hintIndex == 1) {
                markPendingHit();
            }

            // A close request that comes too early is dropped, and queued keys are cleared, so the
            // player must press again.
            if (needsRedraw) {

                if (canAdvance(hintIndex)) {
                    resetInput();
                } else {
                    needsRedraw = false;
                    clearKeys();
                }
            }

            result = false;
        }

        return result;
    }

    private static boolean updateActive() {
        boolean result = true;

        if (hintCount != 0) {

            if (hintIndex != 0) {

                if (hintIndex == 1) {
                    flushHit();
                }
            }

            result = false;
        }

        return result;
    }

    private static void startNewGame() {
        lastTickTime = now;
        flagG = false;
        clearMessage();
        triggerEvent(activeEvent);
        // Level 19 triggers the active event a second time.
        if (levelIndex == 19) {
            triggerEvent(activeEvent);
        }

        hintTimer = now;
        hintShown = true;

        isLocked = false;
        if (autoPlay) {
            wantsRefresh = true;
        }
    }

    private static void clearOverlays() {
        removeEvent(-2);
        removeEvent(-3);
        refreshEvents();
    }

    private static void resetPlayfield() {
        flagH = false;
        flagI = false;
        clearBonusFlags();
        resetProgress();
    }

    private static void enterPause() {
        flagH = true;
        flagI = true;
        if (!eventPending) {
            playSound(10, 1, 1);
        }
    }

    private static void swapPairs() {
        flagH = false;
        flagI = false;

        int temp = iconRight;
        iconRight = iconLeft;
        iconLeft = temp;
    }

    private static void onLevelComplete() {

        // Score and level advance only when the previous state was 5. Each such pass adds
        // timeBonus plus 5000 and increments levelIndex once.
        if (isPrevState(5)) {
            totalScore += timeBonus;
            totalScore += 5000;
            levelIndex++;
            // levelLabel is one-based: levelIndex 0 shows "2" after the increment to 1.
            levelLabel = new StringBuffer().append(levelIndex + 1).toString();
        }

        // false leaves totalScore and shownScore untouched.
        resetLevel(false);

        if (autoPlay) {
            showHint(labels[57]);

        } else if (levelIndex == 39) {
            showHint(labels[73]);

        } else {
            String[] labelsValues =
                    new String[] {
                            getLevelName(),
                            levelLabel,
                            getBonusText()
                    };
            showHint(
                    replacePlaceholders(labels[56], labelsValues));
        }

        if (!eventPending) {
            playSound(6, 40, 1);
        }

        updatePopups();
    }

    private static void showLevelIntro() {
        if (!eventPending) {
            playSound(1, 10, 1);
        }

        choiceStable = false;

        showMessage(
                replacePlaceholder(labels[61], levelLabel, 1),
                hintX, hintY, 8);
    }

    private static void showTimer() {
        elapsed = elapsedTime();
        drawGame();

        if (autoPlay) {
            String text = altMessage
                    ? labels[62]
                    : labels[63];

            // Milliseconds to minutes and seconds: 125000 ms is 125 s, shown as 2 and 5.
            int seconds = elapsed / 1000;
            int minutes = 0;

            if (seconds >= 60) {
                minutes = seconds / 60;
                seconds -= minutes * 60;
            }

            showMessage(
                    replacePlaceholders(
                            text,
                            new String[] {
                                    new StringBuffer().append(minutes).toString(),
                                    new StringBuffer().append(seconds).toString()
                            }),
                    hintX,
                    hintY,
                    8
            );

        } else {
            String text = altMessage
                    ? labels[58]
                    : labels[59];

            showMessage(
                    replacePlaceholder(text, levelLabel, 1),
                    hintX,
                    hintY,
                    8
            );
        }
    }

    private static void showRetryText() {
        drawGame();

        showMessage(
                labels[60],
                hintX,
                hintY >> 1,
                8
        );
    }

    private static void finishLevel() {
        finishRound();
        clearMessage();
        updatePopups();
    }

    private static void resetSelection() {
        oldChoice = -1;
        choiceStable = false;
        elapsed = -1;
    }

    private static void updateGame() {
        if (wantsPause) {
            leavePause();
            wantsPause = false;
        }

        updateSlots();
        updateBoard();

        if (wantsRefresh) {
            swapIcons();
            wantsRefresh = false;
        }

        if (activeSlots != -1) {

            // The window's first frame finishes the round, sets eventPending and starts sound 7
            // once; isPausedMusic stops this from repeating.
            if (!isPausedMusic) {
                finishRound();
                eventPending = true;
                playSound(7, 100, 0);
                isPausedMusic = true;
            }

            int elapsedSinceTap = now - activeSlots;

            // Inside the 2000 ms window after activeSlots was stamped, the bar animates; past it
            // the bonus is settled.
            if (elapsedSinceTap <= 2_000) {

                // The bar drains 15 units per millisecond for up to 2000 ms: after 1000 ms it has
                // lost 30000 * 1000 / 2000 = 15000. The product stays at or below 60,000,000, well
                // inside int range.
                barWidth =
                        bonusAccum - elapsedSinceTap * 30_000 / 2_000;

                beatCount = 0;

                if (barWidth < 0) {
                    int timeLeft =
                            activeSlots + 2_000 - cloudX;

                    // Once the bar is empty, beatCount ramps from 0 toward bonusTimer over the
                    // rest of the window. With bonusTimer 300, cloudX 1000 ms into the window and
                    // now 1500 ms into it, timeLeft is 1000 and beatCount is 300 * 500 / 1000 =
                    // 150.
                    beatCount =
                            bonusTimer * (now - cloudX) / timeLeft;

                    barWidth = 0;

                } else {
                    // cloudX keeps the last time the bar was still non-negative, which is the
                    // start point of the ramp above.
                    cloudX = now;
                }

            } else {
                // The 2000 ms window has ended: bonusTimer is paid into totalScore once, then
                // activeSlots = -1 ends the window so this branch does not run again.
                finishRound();

                if (bonusTimer > 0) {
                    if (!eventPending) {
                        playSound(4, 20, 1);
                    }

                    showNumberColored(
                            bonusTimer,
                            120,
                            295,
                            2,
                            true
                    );

                    totalScore += bonusTimer;
                }

                isMoving = false;
                barOffset = now;
                activeSlots = -1;
                bonusAccum = 0;
                bonusTimer = 0;
                beatCount = 0;
            }
        }

        // Hover and active slot highlights expire 2500 ms after they were stamped.
        if (hoverSlot >= 0
                && now - hoverTime >= 2_500) {
            hoverSlot = -1;
        }

        if (activeSlot >= 0
                && now - activeSlotTime >= 2_500) {
            activeSlot = -1;
        }

        // isPausedMusic tracks whether sound 7 is running. It starts when the score changes and
        // stops here only when no bonus window is open, since the window plays sound 7 itself.
        if (scoreChanged
                && activeSlots == -1) {

            if (!isPausedMusic) {
                if (!eventPending) {
                    playSound(7, 3, 0);
                }
                isPausedMusic = true;
            }

        } else if (isPausedMusic
                && activeSlots == -1) {

            stopSound(7);
            isPausedMusic = false;
        }

        updateEffects();

        int remaining = maxTime - barWidth;

        // Warning sound while 1 to 15000 units remain, outside states 5 and 7. cloudSpeed holds
        // the earliest time it may play again, which limits it to once per 1000 ms.
        if (!timeUp
                && !isState(5)
                && !isState(7)
                && remaining > 0
                && remaining <= 15_000
                && now >= cloudSpeed) {

            if (!eventPending) {
                playSound(10, 1, 1);
            }

            cloudSpeed = now + 1_000;
        }

        // Outcome flags are checked in a fixed priority: exit, time up, next, failed, save, retry.
        // Each branch clears the lower-priority flags it overrides and returns, so at most one
        // setState is queued per frame.
        if (wantsExit) {
            setState(8);
            wantsExit = false;
            wantsRetry = false;
            wantsSave = false;
            return;
        }

        if (timeUp) {
            setState(6);
            timeUp = false;
            wantsRetry = false;
            wantsSave = false;
            return;
        }

        if (wantsNext) {
            setState(7);
            wantsNext = false;
            wantsRetry = false;
            wantsSave = false;
            return;
        }

        if (failed) {
            setState(5);
            failed = false;
            wantsRetry = false;
            wantsSave = false;
            return;
        }

        if (wantsSave) {
            setState(4);
            wantsSave = false;
            return;
        }

        if (wantsRetry) {
            setState(3);
            wantsRetry = false;
        }
    }

    private static void requestRedraw2() {
        isLocked = true;
        elapsed = -1;
    }

    private static void initMenu2() {
        tickTimer();
        refreshGrid();
        resetCells();
        prepareIcons();
        clearMatchCount();
        resetTick();
    }

    private static void initSubMenu() {
        waitThenSet(250, 2);
        tickTimer();
        resetCells();
        prepareIcons();
        clearMatchCount();
        resetTick();
    }

    private static void initOptions() {
        waitThenSet(500, 2);
        tickTimer();
        resetCells();
        prepareIcons();
        clearMatchCount();
    }

    private static void pollMenuChoice() {
        // The choice counts as settled once two polls in a row give the same value, and sound 1 is
        // stopped at that point.
        if (!choiceStable) {
            int previous = oldChoice;
            oldChoice = computeBonus();

            if (previous == oldChoice) {
                choiceStable = true;
                stopSound(1);
            }
        }
    }

    private static void clearMoveFlag() {
        timeUp = false;
    }

    private static void clearBackFlag() {
        wantsNext = false;
    }

    private static void resetHud() {
        refreshSelection();
        confirmEntry();
        startTitle();
    }

    /**
     * Queues the state only once delay ms have passed since the last setState, so callers may
     * invoke it every frame.
     */
    private static void waitThenSet(int delay, int state) {
        if (now - bonusStart >= delay) {
            setState(state);
        }
    }

    private static void drawMainMenu() {
        clearScreen();
        drawIcon(124, 0, 0, 20, 0);
        drawHud();
        drawSpinner();
        drawBoard();
        drawTimerBar();
        updateParticles();
    }

    private static void drawHeader() {
        // While locked, a text box is drawn in place of icon 57 at the same position.
        if (isLocked) {
            graphics.setColor(0xC8C8C8);
            colorValue = 0x110A01;
            drawTextBox(1024, labels[23], 4, 316, 36);
            return;
        }
        drawIcon(57, 4, 316, 36, 0);
    }

    private static void drawScoreboard() {
        drawPopups();
        drawFrame();
    }

    private static void refreshPanelA() {
        drawSparkles();
        drawPopups();
    }

    private static void refreshPanelB() {
        drawSparkles();
        drawPopups();
    }

    private static void refreshPanelC() {
        drawSparkles();
        drawPopups();
    }

    /**
     * The panel appears 1500 ms after the last setState; until then only popups are drawn.
     */
    private static void handleDelayedExit() {
        if (now - bonusStart >= 1_500) {
            drawBar(hintY);
            drawNavButtons(false);
            drawPanel();
        } else {
            drawPopups();
        }
    }

    /**
     * Same as the exit case but after 500 ms, with the nav button option on only outside autoPlay.
     */
    private static void handleDelayedAction() {
        if (now - bonusStart >= 500) {
            drawBar(hintY);
            drawNavButtons(!autoPlay);
            drawPanel();
        } else {
            drawPopups();
        }
    }

    private static void handleDelayedReturn() {
        if (now - bonusStart >= 500) {
            drawBar(hintY);
            drawNavButtons(false);
            drawPanel();
        } else {
            drawPopups();
        }
    }

    private static void resetHitState() {
        hasHit = false;
        delayTime = 0;
    }

    private static void onStateEnter(int kind) {
        inMenu = true;
        elapsedSinceStart = 0;

        if (kind == 1) {

            int code;

            // Each event code chooses its text and input delay. A code not listed keeps the
            // earlier delayTime and leaves the hint text unchanged.
            if ((code = getPendingEvent()) == 100) {
                showHint(labels[74]);
                delayTime = 250;
            } else if (code == 11) {
                showHint(labels[75]);
                delayTime = 0;
            } else if (code == 12) {
                showHint(labels[76]);
                delayTime = 0;
            } else if (code == 13) {
                showHint(labels[77]);
                delayTime = 250;
            } else if (code == 41) {
                showHint(labels[79]);
                delayTime = 0;
            } else if (code == 40) {
                showHint(labels[78]);
                delayTime = 0;
            }

            clearKeys();
        }
    }

    private static void onStateExit(int kind) {
        inMenu = false;
        elapsedSinceStart = 0;
        dialogOption = 0;
        clearKeys();
        hasHit = false;

        if (kind == 1) {
            dismissDialog();
            clearMessage();
        }
    }

    /**
     * Kind 1 can be dismissed only 500 ms after its own delay: code 100 sets delayTime 250, so
     * dismissal opens after 750 ms. Other kinds close at once.
     */
    private static boolean canAdvance(int kind) {
        if (kind == 1) {
            return elapsedSinceStart > delayTime + 500;
        }

        return true;
    }

    private static void handleStateInput(int state, int key) {
        // Keys reach handleKey3 only after the overlay has been open for more than 1000 ms.
        if (state == 1
                && elapsedSinceStart > 1_000) {
            handleKey3(key);
        }
    }

    /**
     * A hit counts only after delayTime has elapsed since the overlay opened.
     */
    private static void markPendingHit() {
        if (elapsedSinceStart > delayTime) {
            hasHit = true;
        }
    }

    private static void flushHit() {
        if (hasHit) {
            drawFrame();
        }
    }

    private static void onLevelStart() {
        onLevelComplete();
    }

    private static void initGame2() {
        totalScore = 0;
        resetStats();
        clearHover();
        cursorCol = 0;
        columnCount2 = 0;
        iconLeft = 0;
        iconRight = 0;
        cellFilled = newBooleanArray(4, true);
        autoPlay = false;
        tutorialSteps =
                computeTutorialSteps(
                        1,
                        0x440C,
                        496,
                        null
                );
        cellCount = tutorialSteps[0];
        // One more step than the first tutorialSteps value, the same rule resetLevel applies.
        maxSteps =
                1 + cellCount;
        lastTapTime = 0;
        lastTapSlot = -1;
        initSlots();
        int[] pair;
        (pair = new int[2])[0] = 5;
        pair[1] = 6;
        minColor = 1;
        columnCount3 = 4;

        // moves and regionMarked are allocated only while firstRunDone is false. Later calls reuse
        // them, so moves must already hold 100 entries when firstRunDone is true or the loop
        // fails.
        if (!firstRunDone) {
            moves = new Move[100];
        }

        for (int i = 0; i < moves.length; i++) {
            if (!firstRunDone) {
                moves[i] = new Move();
            }

            // Each call resets every move to zero steps with no slot or target, whether it was
            // just allocated or reused.
            moves[i].steps = 0;
            moves[i].target = -1;
            moves[i].slot = -1;
        }

        focusIndex2 = -1;

        if (!firstRunDone) {
            regionMarked = new boolean[100];
        }

        initParticles();
        blockedColors = pair;
        wantsPause = false;
        wantsRetry = false;
        flagB = false;
        lastId = -1;
        history = new int[10];
        historyTimes = new int[100];
        wantsSave = false;
        horizontal = false;
        lastInputTime = 0;
        isFlipped = false;
        hoverSlot = -1;
        hoverRow = 0;
        activeSlot = -1;
        activeRow = 0;
        flagC = false;
        activeLit = false;
        fadeStep = -1;
        fadeCount = -1;
        resetFallTimer();
        scoreChanged = false;
        flagF = false;
        // Ping-pong sequence 0,1,2,1 repeated to fill ten entries.
        cursorPattern = new int[10];
        cursorPattern[0] = 0;
        cursorPattern[1] = 1;
        cursorPattern[2] = 2;
        cursorPattern[3] = 1;
        cursorPattern[4] = 0;
        cursorPattern[5] = 1;
        cursorPattern[6] = 2;
        cursorPattern[7] = 1;
        cursorPattern[8] = 0;
        cursorPattern[9] = 1;
        barColor = 0;
        gridCells = fillInts(1, -1);
        timeUp = false;
        altMessage = false;
        wantsExit = false;
    }

    private static void resetLevel(boolean keepScore) {
        // Totals are cleared only when the argument is true and flagF is false.
        if (!flagF && keepScore) {
            totalScore = 0;
            shownScore = 0;
            saveData2Reset();
        }

        cursorCol = 5;
        columnCount2 = 5;
        maxSteps = 1 + cellCount;
        wantsRefresh = false;
        nextTimer = 0;
        restartLevel();
        clearHover();
        resetTimers();
        iconLeft = randomIcon();
        iconRight = randomIcon();
        nextEventTime = now + randomRange(1_000, 4_000);
        lastTickTime = now;
        horizontal = false;
        wantsPause = false;
        wantsRetry = false;
        flagB = false;
        lastId = -1;

        // Assumes history has at least 10 entries, so initGame2 must run before this.
        for (int i = 0; i < 10; i++) {
            history[i] = 0;
        }

        wantsSave = false;
        resetParticles();
        loadLevelScreen();
        hoverSlot = -1;
        hoverRow = 0;
        activeSlot = -1;
        activeRow = 0;
        fadeStep = -1;
        fadeCount = -1;
        flagC = false;
        activeLit = false;
        cursor = 0;
        cursorSlot2 = 0;
        counterValue = 999999999;
        flagE = false;
        scoreChanged = false;
        bonusTimer = 0;
        activeSlots = -1;
        cloudX = 0;
        bonusAccum = 0;
        clearRunning();
        updateCounterText();
        cloudSpeed = 0;
        flagG = false;
        timeUp = false;
        altMessage = false;
        wantsExit = false;
    }

    private static void stepTutorial() {
        clearSavedGame();
    }

    private static void handleKeyEvent(int key) {
        switch (getState()) {
            case 1:

                // For the first 1000 ms after a state change the confirm key is ignored and goes
                // to handleKey3, so a held key cannot skip the screen.
                if (now - bonusStart >= 1_000
                        && keyMatches(key, 262177)) {
                    setState(2);
                } else {
                    handleKey3(key);
                }
                return;

            case 2: {
                if (keyMatches(key, 131076)) {
                    handleUp();

                } else if (keyMatches(key, 131078)) {
                    handleDown();

                } else if (keyMatches(key, 131072)) {
                    handleLeft();

                } else if (keyMatches(key, 131074)) {
                    handleRight();

                } else if (keyMatches(key, 131080)) {
                    // A pause request is not repeated while one is pending, and none is taken
                    // while flagG is set.
                    if (!wantsPause && !flagG) {
                        wantsPause = true;
                    }

                } else if (keyMatches(key, 44)) {
                    moveSelection(true);

                } else if (keyMatches(key, 131101)) {
                    moveSelection(false);

                } else if (keyMatches(key, 131103)) {
                    moveSelection(true);
                }

                return;
            }

            case 5:

                if (now - bonusStart >= 1_000
                        && keyMatches(key, 262177)) {
                    setState(1);
                } else {
                    handleKey3(key);
                }
                return;

            case 6:
                if (now - bonusStart >= 1_000
                        && keyMatches(key, 262177)) {
                    wantsExit = true;
                    return;
                }
                handleKey3(key);
                break;

            case 7:

                // Unlike state 6, state 7 forwards the key to handleKey3 even when it also
                // confirms.
                handleKey3(key);

                if (now - bonusStart >= 1_000
                        && keyMatches(key, 262177)) {
                    wantsExit = true;
                }
                return;

            default:
                break;
        }
    }

    private static void clearRunning() {
        isPausedMusic = false;
    }

    // Steps the cursor forward or back through four positions; swaps the icons
    // when the direction differs from the orientation flag.
    private static void moveSelection(boolean forward) {

        if (bonusReady) {
            triggerEvent(activeEvent);
            bonusReady = false;
        }

        // Passing false flips the orientation without moving the cursor; the cursor step follows
        // below.
        toggleSelection(false);

        if (forward) {
            // Pre-increment, then wrap, keeps cursor in 0..3: 3 becomes 0.
            cursor = ++cursor % 4;
            isFlipped = true;

        } else {
            isFlipped = false;
            cursor--;
            if (cursor < 0) {
                cursor = 3;
            }
        }

        // toggleSelection has already flipped horizontal, so this compares the new orientation
        // with the direction. The icons swap only when they differ.
        if (horizontal != forward) {
            int temp = iconLeft;
            iconLeft = iconRight;
            iconRight = temp;
        }
    }

    // Flips the orientation flag; when asked to, first steps the cursor.
    private static void toggleSelection(boolean forward) {

        // With forward set, the cursor steps backward while horizontal and forward otherwise
        // before the flip. isFlipped is true afterwards in both cases.
        if (forward) {
            if (horizontal) {
                isFlipped = false;
                cursor--;
                if (cursor < 0) {
                    cursor = 3;
                }
            } else {
                cursor = ++cursor % 4;
            }
            isFlipped = true;
        }

        horizontal = !horizontal;
        lastInputTime = now;
    }

    private static void moveGridUp() {
        if (!horizontal)
            return;

        // cursorCol moves only in horizontal orientation and wraps within 0..9.
        cursorCol--;
        if (cursorCol < 0) {
            cursorCol = 9;
        }

        updateBonusState(true);
    }

    private static void moveGridDown() {
        if (!horizontal)
            return;

        cursorCol = ++cursorCol % 10;
        updateBonusState(true);
    }

    private static void moveGridLeft() {
        if (horizontal)
            return;

        // columnCount2 moves only when not horizontal and wraps within 0..9, just like cursorCol.
        columnCount2--;
        if (columnCount2 < 0) {
            columnCount2 = 9;
        }
        updateBonusState(true);
    }

    private static void moveGridRight() {
        if (horizontal)
            return;

        columnCount2 = ++columnCount2 % 10;
        updateBonusState(true);
    }

    private static void handleUp() {
        moveGridUp();
    }

    private static void handleDown() {
        moveGridDown();
    }

    private static void handleLeft() {
        moveGridLeft();
    }

    private static void handleRight() {
        moveGridRight();
    }

}

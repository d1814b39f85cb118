import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] palette;
    public static int paletteLength;
    public static int transparentCount;
    /**
     * PNG chunk type names.
     */
    public static final byte[] plteType = "PLTE".getBytes();
    public static final byte[] trnsType = "tRNS".getBytes();
    public static final byte[] iendType = "IEND".getBytes();
    public static final byte[] idatType = "IDAT".getBytes();
    public static short[][] tileMap;
    public static byte[] localBuffer = new byte[4096];
    public static byte[] imageBuffer = new byte[16944];
    public static int imageLength;
    public static byte[] workBuffer = new byte[16944];
    public static int workLength;
    public static Image[] images = new Image[125];
    public static int state = 0;
    public static int nextState = 0;
    public static int previousState = 0;
    public static int stateStep = 1;
    public static Sound[] soundClips;
    public static int textColor;
    public static int viewX = 0;
    public static int viewWidth = 240;
    public static int frameCounter;
    public static int lastFrameTime;
    public static int deltaTime;
    public static int[] colorIndices = new int[4];
    public static byte[] settings;
    public static short[] menuItemStates;
    public static boolean vibrationEnabled;
    public static byte defaultSetting;
    public static int[] keyQueue = new int[20];
    public static Graphics graphics;
    public static ByteArrayOutputStream outBuffer;
    public static DataOutputStream outStream;
    public static ByteArrayInputStream inBuffer;
    public static DataInputStream dataStream;
    public static boolean initialized;
    public static boolean inGame;
    public static boolean redrawNeeded;
    public static GameMidlet midlet;
    public static Thread gameThread;
    public static GameScreen instance;
    public static boolean paused;
    public static int menuSelection;
    public static int menuTop;
    public static int menuItemCount;
    public static int menuScroll;
    public static int dialogState;
    public static int dialogTimer;
    public static int textScroll;
    public static short[] hudIcons = new short[80];
    public static int animFrame;
    public static int animTimer;
    public static int animStep;
    public static int hudLayout;
    public static int panelY;
    public static int boardOffset;
    public static int savedStage;
    public static int savedProgress;
    public static int boardX;
    public static int boardY;
    public static int boardWidth;
    public static int boardHeight;
    public static int matchCount;
    public static int chainCount;
    public static int comboCount;
    public static int bonusScore;
    public static int bonusTime;
    public static int hintTimer;
    public static int hintIndex;
    public static int hintCount;
    public static boolean levelComplete;
    public static int levelIndex;
    public static int stageIndex;
    public static int movesLeft;
    public static int now;
    public static int pauseTime;
    public static int lastKey;
    public static int keyHoldTime;
    public static int menuAnimTime;
    public static int fadeLevel;
    public static int fadeTarget;
    public static boolean soundEnabled;
    public static boolean soundPlaying;
    public static int selectedTile;
    public static Tile[] tiles;
    public static int dropCount;
    public static int fallCount;
    public static int burstCount;
    public static int clearedCount;
    public static int remainingTiles;
    public static int currentLevel;
    public static int targetScore;
    public static int levelScore;
    public static int totalScore;
    public static int timeElapsed;
    public static int timeLimit;
    public static int timeBarWidth;
    public static int gameOverTime;
    public static int levelStartTime;
    public static int timerStartTime;
    public static boolean timerStarted;
    public static int gameMode;
    public static int[] rowCounts;
    public static int comboTimer;
    public static int bonusStartTime;
    public static int bonusMultiplier;
    public static int bonusPoints;
    public static int score;
    public static int highScore;
    public static int cursorColumn;
    public static int cursorRow;
    public static boolean cursorOnColumns;
    public static int swapTime;
    public static boolean swapped;
    public static int leftButton;
    public static int rightButton;
    public static int shakeEndTime;
    public static int firstSelection;
    public static int firstSelectionTransform;
    public static int hintSourceTile;
    public static int secondSelection;
    public static int secondSelectionTransform;
    public static boolean firstSelectionDone;
    public static boolean secondSelectionDone;
    public static boolean gameOver;
    public static int pressTime;
    public static int pressedButton;
    public static int turnCount;
    public static int cursorAnimFrame;
    public static int[] cursorOffsets;
    public static boolean continuing;
    public static int pointsEarned;
    public static int beamX;
    public static int beamY;
    public static int effectX;
    public static int effectY;
    public static int effectTimer;
    public static int effectType;
    public static int particleCount;
    public static int particleTimer;
    public static int shakeX;
    public static int shakeY;
    public static int beamJitter;
    public static int messageId;
    public static int messageTimer;
    public static int messageX;
    public static int messageY;
    public static int hintX;
    public static int hintY;
    public static boolean timeBarBlink;
    public static int blinkInterval;
    public static int lastBlinkTime;
    public static boolean timeWarning;
    public static int bonusCount;
    public static boolean inputLocked;
    public static boolean gameStarted;
    public static int repeatDelay;
    public static int lastRepeatTime;
    public static short[] sineTable;

    private static void drawSelector(boolean upper) {
        int sprite;
        int x;
        int y;
        // For 100 ms after a swap, the selector is drawn at fixed corner positions chosen by turn
        // parity and the swap flag. After that it follows the cursor.
        if (now - swapTime <= 100) {
            if (swapped && (turnCount & 1) == 1 || !swapped && (turnCount & 1) != 1) {
                if (upper) {
                    sprite = 86;
                    x = 33;
                    y = 92;
                    drawLabeledButton(48, 77, -1, leftButton, false, false);
                    drawSprite(35, 47, 93, 36, 0);
                } else {
                    sprite = 80;
                    x = 198;
                    y = 257;
                    drawLabeledButton(183, 242, -1, rightButton, false, false);
                    drawSprite(35, 182, 258, 36, 0);
                }
            } else if (upper) {
                sprite = 80;
                x = 48;
                y = 257;
                if (swapped) {
                    drawLabeledButton(33, 242, -1, leftButton, false, false);
                    drawSprite(35, 32, 258, 36, 0);
                } else {
                    drawLabeledButton(33, 242, -1, rightButton, false, false);
                    drawSprite(35, 32, 258, 36, 0);
                }
            } else {
                sprite = 86;
                x = 183;
                y = 92;
                if (swapped) {
                    drawLabeledButton(198, 77, -1, rightButton, false, false);
                    drawSprite(35, 197, 93, 36, 0);
                } else {
                    drawLabeledButton(198, 77, -1, leftButton, false, false);
                    drawSprite(35, 197, 93, 36, 0);
                }
            }
        } else {
            int baseSprite;
            if (cursorOnColumns) {
                if (upper) {
                    baseSprite = 86;
                    x = 48 + 15 * cursorColumn + 7 - 7 - 15;
                    y = 92;
                } else {
                    baseSprite = 80;
                    x = 48 + 15 * cursorColumn + 7 + 7;
                    y = 257;
                }
            } else if (upper) {
                baseSprite = 68;
                x = 33;
                y = 92 + 15 * cursorRow + 15 + 15;
            } else {
                baseSprite = 74;
                x = 198;
                y = 92 + 15 * cursorRow;
            }
            int frame = 0;
            // A negative animation frame falls back to frame 0.
            if (cursorAnimFrame >= 0) {
                frame = cursorAnimFrame;
            }
            sprite = baseSprite + cursorOffsets[frame];
        }
        drawSprite(sprite, x, y, 36, 0);
    }

    private static void drawSelectionMarkers() {
        if (firstSelection >= 0) {
            firstSelectionDone = drawSelectionMarker(firstSelection, firstSelectionTransform, firstSelectionDone);
        }
        if (secondSelection >= 0) {
            secondSelectionDone = drawSelectionMarker(secondSelection, secondSelectionTransform, secondSelectionDone);
        }
    }

    // Returns true once the tile has settled or the marker was already done.
    private static boolean drawSelectionMarker(int tile, int transform, boolean done) {
        // Tiles are indexed row-major with 10 columns on 15-pixel cells from (48, 92). Adding 7
        // centres the marker in the cell. For example, tile 23 is centred at (100, 129).
        int x = 48 + 15 * (tile % 10) + 7;
        int y = 92 + 15 * (tile / 10) + 7;
        // Once a marker is done it stays done, even if the tile moves again, until the caller
        // clears the flag.
        if (tiles[tile].offsetX == 0 && tiles[tile].offsetY == 0 || done) {
            drawSprite(33, x, y, 3, 0);
            return true;
        }
        drawSprite(32, x, y, 3, transform);
        return false;
    }

    private static void drawTimeBar() {
        graphics.setColor(0);
        // timeLimit must be non-zero. The bar grows in proportion to elapsed time.
        int barLength = timeElapsed * timeBarWidth / timeLimit;
        boolean refilling = false;
        if (hasFlag(5) && now - bonusStartTime >= 1500) {
            refilling = true;
            int elapsed = now - bonusStartTime - 1500;
            // After 1500 ms of flag 5, the bar refills toward full width over the next 250 ms. It
            // is clamped once elapsed passes 250.
            barLength += (timeBarWidth - barLength) * elapsed / 250;
            if (barLength > timeBarWidth) {
                barLength = timeBarWidth;
            }
        }
        // The bar is at most 128 pixels wide and is right-aligned at x 184. When timeBarWidth is
        // under 128, the difference is always filled. For example, width 100 and barLength 50
        // gives fill 78, drawn from x 106.
        int fill = min(128, barLength + (128 - timeBarWidth));
        if (fill < 0) {
            fill = 0;
        }
        boolean toggle = false;
        if (!timeWarning) {
            // For 1250 ms after the timer starts the bar blinks. After that timeWarning is set and
            // blinking stops until the end phase below.
            if (timerStarted && now - timerStartTime < 1250) {
                if (now - lastBlinkTime >= blinkInterval) {
                    toggle = true;
                }
            } else if (timerStarted) {
                timeWarning = true;
                timeBarBlink = false;
            }
        } else if (!gameOver && timeLimit - timeElapsed <= 15000) {
            if (now - lastBlinkTime >= blinkInterval) {
                toggle = true;
                // blink faster as the remaining time runs out
                blinkInterval = 50 + 200 * (timeLimit - timeElapsed) / 15000;
            }
        } else if (gameOver) {
            // After game over the bar keeps blinking for 1250 ms, then stays off.
            boolean expired = now - gameOverTime >= 1250;
            if (!expired && now - lastBlinkTime >= blinkInterval) {
                toggle = true;
            } else if (expired) {
                timeBarBlink = false;
            }
        }
        if (toggle) {
            timeBarBlink = !timeBarBlink;
            lastBlinkTime = now;
        }
        // While the blink is on, the bar shows full width. The refill animation takes precedence
        // over this.
        if (timeBarBlink && !refilling) {
            fill = 128;
        }
        graphics.fillRect(184 - fill, 291, fill, 8);
        if (gameOver && bonusCount > 0) {
            graphics.setColor(16777215);
            textColor = 14620692;
            int fontOffset = 0;
            if (pointsEarned > 1000) {
                fontOffset = 1;
            }
            drawValueText(fontOffset + 1024, String.valueOf(bonusCount), 120, 295, 33);
        }
    }

    private static void drawLabeledButton(int x, int y, int tileIndex, int buttonId, boolean highlighted, boolean selected) {
        int baseSprite = 27;
        // The selected look appears only after 200 ms, or at once when a different tile was
        // pressed.
        if (selected && (pressedButton != tileIndex || now - pressTime >= 200)) {
            baseSprite = 36;
        }
        if (highlighted) {
            baseSprite = selected ? 44 : 40;
        }
        // Sprite numbers run consecutively by buttonId from the base chosen above.
        int sprite = baseSprite + (buttonId - 1);
        int transform = 0;
        // Only buttonId 6 reads tiles[tileIndex], so it needs a valid tile index. It jiggles one
        // pixel on alternate frames in the last 250 ms before shakeEndTime, unless flag 1 is set.
        if (buttonId == 6) {
            transform = tiles[tileIndex].transform;
            if (!hasFlag(1) && shakeEndTime - now <= 250) {
                int odd = 0;
                if ((frameCounter & 1) == 1) {
                    odd = 1;
                }
                x += 1 - odd;
            }
        }
        drawSprite(sprite, x, y + 15, 36, transform);
        if (selected) {
            drawStarburst(x + 3, y + 3);
        }
    }

    private static void drawStarburst(int x, int y) {
        graphics.setColor(0xffffff);
        int r2 = 1 + ((x * y) % 4);
        // Ray length runs from 7 down to 0 as the table value swings. At 0 nothing is drawn. The
        // phase adds x * 2937, so bursts at different positions pulse out of step.
        int len = 7 - abs((sineTable[((now + x * 2937) >> 3) & 0x1ff] * 7) >> 14);
        if (len > 0) {
            // The rotation speed comes from the position: r2 selects a time shift of 2 to 5 bits,
            // so some bursts turn faster than others.
            int deg = (now >> (r2 + 1)) & 0x1ff;
            drawRay(x, y, len, deg);
            // The second long line is offset by 128 entries, a quarter period, so the two long
            // lines form a cross. The two half-length lines sit a further 64 entries round,
            // between them.
            deg = (deg + 128) % 512;
            drawRay(x, y, len, deg);
            int half = len >> 1;
            deg = (deg + 64) % 512;
            drawRay(x, y, half, deg);
            drawRay(x, y, half, (deg + 128) % 512);
        }
    }

    /**
     * Reads sineTable as one period of 512 entries scaled by 2^14. Index deg + 128 gives the x
     * component and deg + 256 the opposite end, so each call draws one line of about len pixels
     * centred on (x, y).
     */
    private static void drawRay(int x, int y, int len, int deg) {
        len >>= 1;
        int d2 = (deg + 128) & 0x1ff;
        deg = deg & 0x1ff;
        int x1 = x + ((sineTable[d2] * len) >> 14);
        int y1 = y + ((sineTable[deg] * len) >> 14);
        deg = (deg + 256) & 0x1ff;
        d2 = (d2 + 256) & 0x1ff;
        int x2 = x + ((sineTable[d2] * len) >> 14);
        int y2 = y + ((sineTable[deg] * len) >> 14);
        graphics.drawLine(x1, y1, x2, y2);
    }

    private static void drawPanelHeader(int left, int right, int y) {
        drawTiledRegion(y, y + spriteHeight(108), left + spriteWidth(110), right, 108, 0);
        drawSprite(109, right, y, 20, 0);
        drawSprite(110, left, y, 20, 0);
    }

    private static void drawPanel(int leftX, int rightX, int baseY, int topY) {
        drawPanelHeader(leftX, rightX - 6, baseY);
        drawTiledRegion(topY + spriteHeight(111), baseY, rightX, rightX + spriteWidth(108), 108, 0);
        drawSprite(109, rightX, baseY, 40, 0);
        drawSprite(111, rightX + 1, topY, 20, 0);
    }

    private static void drawTiledRegion(int top, int bottom, int left, int right, int sprite, int transform) {
        setClip(left, top, right - left, bottom - top);
        int y = top;
        int stepX = spriteWidth(sprite);
        int stepY = spriteHeight(sprite);
        // rotated sprites swap their width and height
        if (transform == 1 || transform == 3) {
            int swap = stepX;
            stepX = stepY;
            stepY = swap;
        }
        // The do-while loops draw at least one sprite even for an empty region. The clip hides the
        // overflow, and the sprite size must be non-zero or the loop never ends.
        do {
            int x = left;
            do {
                drawSprite(sprite, x, y, 20, transform);
            } while ((x += stepX) < right);
        } while ((y += stepY) < bottom);
        // Restores the full 240x320 clip for later drawing.
        setClip(0, 0, 240, 320);
    }

    private static void drawNavButtons(boolean flashA) {
        int x = hudLayout;
        int y = panelY + hintY;

        drawSprite(63, x + hintX, y, 40, 4);
        // The copy at x + hintX uses transform 4. The copy at x is untransformed and also gets
        // sprite 64 when not flashing.
        drawSprite(62 - (flashA ? 1 : 0), x + hintX, y, 40, 4);

        if (flashA) {
            drawSprite(67, x + hintX, y, 40, 0);
        } else {
            drawSprite(65, x + hintX, y, 40, 4);
        }

        drawSprite(63, x, y, 36, 0);
        drawSprite(62 - (flashA ? 1 : 0), x, y, 36, 0);
        if (flashA) {
            drawSprite(66, x, y, 36, 0);
            return;
        }
        drawSprite(65, x, y, 36, 0);
        drawSprite(64, x, y, 36, 0);
    }

    private static int themeColor(int theme) {
        switch (theme) {
            case 1:
                return 7848189;
            case 2:
                return 16745087;
            case 3:
                return 8650616;
            case 4:
                return 16771666;
            // Unknown themes give black.
            default:
                return 0;
        }
    }

    private static void drawBeam() {
        if (isBeamActive()) {
            setClip(48, 15, 150, 227);
            // beamX and beamY hold 16.16 fixed point. Only the integer part is drawn.
            int endX = beamX >> 16;
            int endY = beamY >> 16;
            graphics.setColor(10341583);
            graphics.drawLine(135, 15, endX - 1, endY);
            graphics.drawLine(137, 15, endX + 1, endY);
            graphics.setColor(16777215);
            graphics.drawLine(136, 15, beamX >> 16, beamY >> 16);
            if (beamJitter > 0) {
                drawLightning(136, 15, 320, beamJitter);
            }
            // Splits the beam into 32 equal steps in 8-bit fixed point, one spark per step.
            int stepX = (endX - 136 << 8) / 32;
            int stepY = (endY - 15 << 8) / 32;
            // start point (136, 15) in 8-bit fixed point
            int pointX = 34816;
            int pointY = 3840;
            for (int n = 0; n < 32; n++) {
                graphics.setColor(random(0, 1) == 0 ? 6552045 : 16777215);
                // The spark scatter radius grows with n, so sparks spread wider toward the beam's
                // end.
                int sparkX = (pointX >> 8) + (sineTable[(now << 1) + n * 67 & 0x1ff] * (random(0, 3) + (n >> 2)) >> 14);
                int sparkY = (pointY >> 8) + (sineTable[(now << 1) + n * 43 & 0x1ff] * (random(0, 3) + (n >> 3)) >> 14);
                graphics.drawRect(sparkX, sparkY, 1, 1);
                pointX += stepX;
                pointY += stepY;
            }
            setClip(0, 0, 240, 320);
        }
    }

    private static void drawLightning(int startX, int startY, int length, int jitter) {
        int noiseX = randomInt();
        int noiseY = randomInt();
        int endX = beamX >> 16;
        int endY = beamY >> 16;
        graphics.setColor(6552045);
        // The two outer lines are offset by one pixel and use length / 6 segments with no
        // displacement. The white core lines use jitter on x only. With length 320 that gives 53,
        // 32 and 80 segments.
        drawJaggedLine(startX - 1, startY, endX - 1, endY, length / 6, noiseX, noiseY, 0, 0);
        drawJaggedLine(startX + 1, startY, endX + 1, endY, length / 6, noiseX, noiseY, 0, 0);
        graphics.setColor(16777215);
        drawJaggedLine(startX, startY, endX, endY, length / 10, noiseX, noiseY, jitter, 0);
        drawJaggedLine(startX, startY, endX, endY, length >> 2, noiseX, noiseY, jitter, 0);
    }

    // Draws a line in segments, each point displaced by two bits of the noise words masked with maskX/maskY.
    private static void drawJaggedLine(int x1, int y1, int x2, int y2, int segments, int noiseX, int noiseY, int maskX, int maskY) {
        // Zero segments would divide by zero in the step calculation below.
        if (segments == 0) {
            return;
        }
        int fixedX = x1 << 8;
        int fixedY = y1 << 8;
        int lastX = x1;
        int lastY = y1;
        // Step per segment in 8-bit fixed point. From x 136 to 200 in 4 segments, the step is 64 *
        // 256 / 4 = 4096, which is 16 pixels.
        int stepX = ((x2 - x1) << 8) / segments;
        int stepY = ((y2 - y1) << 8) / segments;
        int n = segments;
        while (--n >= 0) {
            fixedX += stepX;
            fixedY += stepY;
            int prevX = lastX;
            int prevY = lastY;
            // Each segment takes two noise bits, chosen by n, repeating every 16 segments.
            // Subtracting maskX >> 1 centres the displacement on the straight line. A mask of 0
            // gives no displacement.
            lastX = (fixedX >> 8) + ((noiseX >>> ((n & 0xf) << 1) & maskX) - (maskX >> 1));
            lastY = (fixedY >> 8) + ((noiseY >>> ((n & 0xf) << 1) & maskY) - (maskY >> 1));
            graphics.drawLine(prevX, prevY, lastX, lastY);
        }
    }

    // Width in the high 16 bits, height in the low 16 bits.
    private static int measureTimeText() {
        return textWidth(1024, formatNumber(timeLimit / 1000 * 120, ",")) << 16 | fontHeight(1024);
    }

    private static void drawScore(int x, int y) {
        drawValueText(1024, formatNumber(score, ","), x, y, 20);
    }

    private static void initGame() {
        loadResources();
        loadImages();
        initTiles();
        // sineTable must exist before any drawing that indexes it.
        sineTable = buildSineTable(14, true);
        buildSineTable(14, false);
        soundEnabled = true;
        soundPlaying = false;
        initBoard();
        initTimer();
        initCursor();
        initMenu();
    }

    private static void startGame() {
        // Sounds load only once. Later restarts reuse them.
        if (!gameStarted) {
            loadSounds(6);
            stopSound(3);
            playSound(1);
        }
        resetBoard();
        fillBoard();
        shuffleTiles(true);
        resetScore();
        if (!gameStarted) {
            gameStarted = true;
        }
        inputLocked = false;
        levelComplete = false;
        resetTimer();
        repeatDelay = 250;
        startLevel(gameMode, continuing);
    }

    private static void clearGame() {
        clearBoard();
        clearEffects();
        clearTiles();
        clearScore();
    }

    private static void finishGame() {
        continuing = false;
        stopMusic();
        startFade(0, 100, 0);
        inputLocked = true;
    }

    private static void handleKey(int key) {
        if (!isDirectionKey(key)) {
            handleActionKey(key);
        } else {
            handleDirectionKey(key);
        }
        if (keyMatches(key, 43)) {
            pauseGame();
            openPauseMenu();
            return;
        }
        // Pushes the first auto-repeat at least 250 ms beyond the usual delay after a fresh press.
        // The pause key returns before this.
        lastRepeatTime = now + 250;
    }

    private static void resetRepeatDelay() {
        repeatDelay = 250;
    }

    // Repeats held direction keys, speeding up while they stay held.
    private static void handleRepeatKeys() {
        if (now - lastRepeatTime >= repeatDelay) {
            boolean moved = false;
            int steps = 1;
            // Catches up after a long frame. For example, deltaTime 900 repeats the move 3 times.
            // The count is capped at 10 steps.
            if (deltaTime > 250) {
                if ((steps = deltaTime / 250) <= 0) {
                    steps = 1;
                } else if (steps > 10) {
                    steps = 10;
                }
            }
            for (int n = 0; n < steps; n++) {
                // Only one direction moves per step, checked in the order down, left, up, right.
                if (isKeyDown(131076)) {
                    moveDown();
                    moved = true;
                } else if (isKeyDown(131078)) {
                    moveLeft();
                    moved = true;
                } else if (isKeyDown(131072)) {
                    moveUp();
                    moved = true;
                } else if (isKeyDown(131074)) {
                    moveRight();
                    moved = true;
                }
            }
            if (moved) {
                lastRepeatTime = now;
                // Each repeat shortens the delay by 31 ms: 250, 219, 188, 157, then 126, where it
                // stays until resetRepeatDelay.
                if (repeatDelay > 150) {
                    repeatDelay -= 31;
                }
            }
        }
    }

    private static boolean updateInput() {
        // A locked input neither polls keys nor requests a redraw.
        if (inputLocked) {
            return false;
        }
        handleRepeatKeys();
        pollKeys();
        int current = currentMode();
        int next = nextMode();
        // Mode handlers run only on a real change to a non-zero mode. Entering mode 1 also falls
        // through to the leave handler of the current mode, after enterMode1.
        if (modeChanged() && next != 0 && current != next) {
            if (next == 1) {
                enterMode1();
            }
            if (next == 5) {
                enterMode5();
            } else if (next == 6) {
                enterMode6();
            } else if (next == 7) {
                enterMode7();
            } else if (next == 8) {
                enterMode8();
            } else {
                switch (current) {
                    case 1:
                        leaveMode1();
                        break;
                    case 2:
                        switch (next) {
                            case 3:
                                switchMode2To3();
                                break;
                            case 4:
                                switchMode2To4();
                                break;
                            default:
                                break;
                        }
                        break;
                    case 3:
                        leaveMode3();
                        break;
                    case 4:
                        leaveMode4();
                        break;
                    default:
                        break;
                }
            }
            onModeChanged();
        }
        if (isFirePressed()) {
            // The mode is read again here, so a fire press in the same call goes to the mode just
            // entered.
            switch (currentMode()) {
                case 1:
                    fireMode1();
                    break;
                case 2:
                    fireMode2();
                    break;
                case 3:
                    fireMode3();
                    break;
                case 4:
                    fireMode4();
                    break;
                case 5:
                    fireMode5();
                    break;
                case 6:
                    fireMode6();
                    break;
                case 7:
                    fireMode7();
                    break;
                case 8:
                    fireMode8();
                    break;
                default:
                    break;
            }
        }
        finishInput();
        redrawNeeded = true;
        return true;
    }

    private static void updateState() {
        // Flag 8 suspends the whole update, including beginUpdate and endUpdate. Mode 8 has no
        // update step.
        if (hasFlag(8)) {
            return;
        }
        beginUpdate();
        if (isUpdateDue()) {
            switch (currentMode()) {
                case 1:
                    updateMode1();
                    break;
                case 2:
                    updateMode2();
                    break;
                case 3:
                    updateMode3();
                    break;
                case 4:
                    updateMode4();
                    break;
                case 5:
                    updateMode5();
                    break;
                case 6:
                    updateMode6();
                    break;
                case 7:
                    updateMode7();
                    break;
                default:
                    break;
            }
        }
        endUpdate();
    }

    private static boolean hasSavedGame() {
        boolean saved = false;
        if (settings[6] == 1) {
            saved = true;
        }
        return saved;
    }

    private static void loadProgress() {
        currentLevel = settings[7];
        gameMode = settings[8];
        byte[] record;
        // The high score sits in its own record as one big-endian int. A missing or unreadable
        // record leaves highScore unchanged.
        if ((record = loadRecord("khufurms")) != null) {
            try {
                inBuffer = new ByteArrayInputStream(record);
                dataStream = new DataInputStream(inBuffer);
                highScore = dataStream.readInt();
                inBuffer = null;
                dataStream = null;
            } catch (Exception ignored) {
            }
        }
        savedStage = settings[9];
        savedProgress = settings[10];
    }

    private static void saveProgress() {
        // Level and mode are stored as bytes, so values above 127 wrap when read back.
        settings[7] = (byte) currentLevel;
        settings[8] = (byte) gameMode;
        int best = highScore;
        try {
            outBuffer = new ByteArrayOutputStream();
            outStream = new DataOutputStream(outBuffer);
            outStream.writeInt(best);
            byte[] record = outBuffer.toByteArray();
            outBuffer = null;
            outStream = null;
            saveRecord("khufurms", record);
        } catch (Exception ignored) {
        }
        // Stage and progress are written only in mode 0, but loadProgress reads them in every
        // mode.
        if (gameMode == 0) {
            settings[9] = (byte) savedStage;
            settings[10] = (byte) savedProgress;
        }
        // Flag 6 in settings marks a saved game. It drives hasSavedGame and the continue menu
        // item, which is state 0 when saved and 2 when cleared.
        settings[6] = 1;
        saveSettings();
        menuItemStates[274] = 0;
        updateContinueItem(true);
    }

    private static void clearSavedGame() {
        // Nothing is cleared after game over. Settings are written only when the flag was actually
        // set.
        if (gameOver) {
            return;
        }
        if (settings[6] != 0) {
            settings[6] = 0;
            saveSettings();
            menuItemStates[274] = 2;
            updateContinueItem(false);
        }
    }

    public GameScreen() {
        // Passing false keeps the normal key event callbacks.
        super(false);
    }

    public GameScreen(GameMidlet gameMidlet) {
        super(false);
        midlet = gameMidlet;
        instance = this;
        setFullScreenMode(true);
        // The thread is created here but not started.
        gameThread = new Thread(this);
    }
}

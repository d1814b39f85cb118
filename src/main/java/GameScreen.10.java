import com.nokia.mid.sound.Sound;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    public static short[] sineTable;

    public static final byte[] chunkTRNS = "tRNS".getBytes();
    public static final byte[] iendChunkType = "IEND".getBytes();

    public static final byte[] idatChunkType = "IDAT".getBytes();

    public static int frameCounter;

    public static Cell[] cells;

    public static int elapsed2;

    public static int animState;

    public static int aimX;

    public static int aimY;

    public static int delayMid;

    public static int delayLong;

    public static int lastCountC;

    public static int angle2;

    public static int angleStep;

    public static int counterMax;

    public static int[] rowMax;

    public static int currentLevel;

    public static int lastCountD;

    public static boolean filled;

    public static int dropCount;

    public static int[] layoutData;

    public static int lives;

    public static boolean horizontal;

    public static boolean eventPending;

    public static int penalty;

    public static boolean initialized;

    public static boolean gameOver;

    public static int levelIndex;

    public static int cursorCol;

    public static int cellCount;

    public static int[] keyQueue = new int[20];

    public static int lastKeyRepeat;

    public static int maxSteps;

    public static int activeRow;

    public static int activeSlot;

    public static GameMidlet midlet;

    public static int bubbleCount;

    public static int[] hintTable;
    public static boolean hintShown;
    public static int hintCount2;
    public static int comboCount;
    public static int elapsed = 0;

    public static int lastInputTime;

    public static int totalScore;

    public static int cachedMoves;

    public static boolean dialogShown;

    public static int delayFast;

    public static int hudX;

    public static int hudY;

    public static int bonusAccum;

    public static int lastTapTime;

    public static int lastTapSlot;

    public static int textX;
    public static int textY;

    public static byte[] bufferA = new byte[16944];
    public static byte[] saveData2;
    public static int popupTimer;
    public static int popupLevel;

    public static boolean flagI;

    public static boolean flagJ;

    public static boolean hasTop;

    public static boolean hasBottom;

    public static boolean hasExtraA;

    public static boolean hasExtraB;

    public static int popupState;

    public static int counterValue;

    public static String counterText;

    public static int frameIndex = 0;

    public static int frameCount = 0;

    public static int iconLeft;

    public static int iconRight;

    public static int[] palette;

    public static boolean autoPlay;

    public static int flashX;

    public static int menuX;

    public static int hintX;

    public static int hintY;

    public static int hintHeight;

    public static int msgLeftY;

    public static int cursorShift;

    public static int dialogTimer;

    public static int combo;

    public static int dialogStart;

    public static boolean isLocked;

    public static int lastTapSlot2;

    public static int nextTimer;

    public static int bonusTimer2;

    public static int lastKeyRepeat2;

    public static int cursorSlot = -1;

    public static String levelLabel;

    public static boolean scoreChanged;

    public static int popupX;

    public static int popupY;

    public static int cloudSpeed;

    public static int cloudX;

    public static int lineSpacing;

    public static Sound[] soundClips;
    public static boolean beatActive;

    public static Graphics graphics;

    public static boolean paused;

    public static Thread gameThread;

    public static int now;

    public static int frameDelta;

    public static int[] order;

    public static Move[] moves;

    public static int focusIndex2;

    public static int columnCount2;

    public static int fallCount;

    public static int burstCount;

    private static void setSpeed() {
        if(!autoPlay) {
            delayFast = 500;
            cachedMoves = 5000;
            delayMid = 500;
            delayLong = 7500;
        } else {
            delayFast = 500;
            // In autoPlay, state 0 waits 3000 ms instead of 5000 ms.
            cachedMoves = 3000;
            delayMid = 500;
            delayLong = 7500;
        }
        // 9830400 is 150 << 16, so with delayLong 7500 this gives 1310 per ms in 16.16.
        // advanceState replaces it on entering state 1 or 3.
        lastCountC = 9830400 / delayLong;
        angleStep = (hintHeight << 16) / delayLong;
    }

    private static boolean isAnimating() {
        return animState > 0;
    }

    private static void resetFallTimer() {
        burstCount = now;
        // Each clear adds 4 to fallCount, capped at 7. updateFallTimer takes 1 off every 500 ms,
        // down to 0.
        fallCount = minInt(7, fallCount + 4);
    }

    private static void updateFallTimer() {
        if(now - burstCount > 500) {
            burstCount = now;
            fallCount = maxInt(0, fallCount - 1);
        }
    }

    private static void updateAnimation() {
        elapsed2 += frameDelta;
        if(animState == 1) {
            if(!advanceState(elapsed2 >= delayFast)) {
                aimX += frameDelta * lastCountC;
                aimY += frameDelta * lastCountD;
            }
        } else if(animState == 3) {
            if(!advanceState(elapsed2 >= delayMid)) {
                aimX += frameDelta * lastCountC;
                aimY += frameDelta * lastCountD;
            }
        } else if(animState == 2) {
            if(!advanceState(elapsed2 >= delayLong)) {
                angle2 += frameDelta * angleStep;
                // In state 2, aimX and aimY are 16.16 fixed point and sit 320 px from (136, 15)
                // along angle2. sineTable has 512 steps per turn (mask 0x1ff), the cosine is read
                // 128 steps ahead, and entries are scaled so that >> 14 means one unit.
                aimY = (15 - (sineTable[angle2 >> 16 & 0x1ff] * 320 >> 14)) << 16;
                aimX = (136 + (sineTable[(angle2 >> 16) + 128 & 0x1ff] * 320 >> 14)) << 16;
                boolean flag = false;
                int j = 0;
                int k = -1;
                int cellIndex = 0;
                int nextRow = 107;
                int dx = sineTable[angle2 >> 16 & 0x1ff] * 15 >> 14;
                int dy = sineTable[(angle2 >> 16) + 128 & 0x1ff] * 15 >> 14;
                int y1 = 136;
                int x1 = 15;
                boolean flag3 = false;
                // step along the current direction and mark the grid cells passed
                for(; !flag; flag3 = false) {
                    y1 += dy;
                    if((x1 -= dx) > 242 || y1 <= 48) {
                        flag = true;
                    } else {
                        if(x1 >= 92) {
                            int cellRow;
                            // Reaching the far edge sets filled, which stops fillMissing from
                            // marking every band again. It also has markRow extend row 9 to all
                            // later bands.
                            if(y1 >= 198) {
                                filled = true;
                                flag3 = true;
                                cellRow = 9;
                                flag = true;
                            } else {
                                cellRow = pickTileIndex(y1);
                            }
                            // nextRow starts at 107 (92 + 15) and rises by 15, so cellIndex counts
                            // the 15-px bands crossed. Resetting k makes sure the first cell in a
                            // new band is always marked.
                            if(x1 > nextRow) {
                                cellIndex++;
                                k = -1;
                                nextRow += 15;
                            }
                            if(k != cellRow) {
                                k = cellRow;
                                markRow(cellRow, cellIndex, flag3);
                            }
                        }
                    }
                }

                updateFallTimer();
            }
        } else {
            // The popup starts 200 ms before state 0 ends, so that its 1000 ms grow overlaps the
            // next state.
            if(cachedMoves - elapsed2 <= 200 && !isPopupActive()) {
                startPopup();
            }
            advanceState(elapsed2 >= cachedMoves);
        }
        updatePopup();
    }

    private static void fillBoard() {
        clearRegionMarks();
        clearRegions();
        for(int i = 0; i <= 9; i++) {
            for(int j = 0; j <= 9; j++) {
                checkCell(j, i, false);
                // Regions are cleared after every cell, so one check's marks do not block the
                // next.
                clearRegions();
            }

        }

    }

    private static void markRow(int cellRow, int cellIndex, boolean flag) {
        clearRegionMarks();
        clearRegions();
        markRange(cellIndex, cellRow);
        if(flag) {
            for(int i = cellIndex + 1; i < 10; i++) {
                if(rowMax[i] < cellRow) {
                    markRange(i, cellRow);
                }
            }

        }
    }

    private static void markRange(int i, int j) {
        int rowStart = rowMax[i];
        if(j > rowStart) {
            rowMax[i] = j;
        }
        // The loop starts at the old rowMax, inclusive, so that cell is checked again. If j is
        // below the stored maximum, no cell is checked.
        for(; rowStart <= j; rowStart++) {
            checkCell(i, rowStart, true);
        }

    }

    private static boolean advanceState(boolean flag) {
        if(!flag) {
            return false;
        }
        // The states cycle 0 -> 1 -> 2 -> 3 -> 0. The return value is true only when a transition
        // happened, which callers use to skip that frame's motion.
        animState++;
        animState = animState % 4;
        elapsed2 = 0;
        if(animState == 0) {
            dropCount = 0;
            fallCount = 0;
        } else if(animState == 1) {
            // 8912896 = 136 << 16 and 983040 = 15 << 16, the same centre that drawSpinner uses.
            aimX = 8912896;
            aimY = 983040;
            angle2 = lineSpacing << 16;
            int dx = sineTable[lineSpacing + 128 & 0x1ff] * 320 >> 14;
            int dy = sineTable[lineSpacing & 0x1ff] * 320 >> 14;
            int t = 500;
            // This is the 16.16 per-ms velocity to cover the 320-px offset in 500 ms. For example,
            // dx = 320 gives 20971520 / 500 = 41943.
            lastCountC = (dx << 16) / t;
            lastCountD = -((dy << 16) / t);
            filled = false;
            fallCount = 0;
        } else if(animState == 2) {
            dropCount = 0;
            angle2 = lineSpacing << 16;
            // rowMax must be cleared before the sweep in state 2 starts, otherwise marks from the
            // previous sweep would stop cells being checked again.
            for(int i = 0; i < 10; i++) {
                rowMax[i] = 0;
            }

            return true;
        } else if(animState == 3) {
            aimY = (15 - (sineTable[cursorShift & 0x1ff] * 320 >> 14)) << 16;
            aimX = (136 + (sineTable[cursorShift + 128 & 0x1ff] * 320 >> 14)) << 16;
            int i = sineTable[cursorShift + 128 & 0x1ff] * 320 >> 14;
            int j = sineTable[cursorShift & 0x1ff] * 320 >> 14;
            int l = 500;
            lastCountC = -((i << 16) / l);
            lastCountD = (j << 16) / l;
            angle2 = cursorShift << 16;
            // Entering state 3 marks every column to row 9 if the sweep never reached the far
            // edge. It must run before startFade because it can trigger clears.
            fillMissing();
            startFade();
        }
        return true;
    }

    private static void fillMissing() {
        if(!filled) {
            for(int i = 0; i < 10; i++) {
                markRange(i, 9);
            }

            filled = true;
        }
    }

    private static void checkCell(int j, int i, boolean flag) {
        // Only cells with a 0xf0 flag bit can start a clear, and a region needs at least 3 cells.
        if((cells[j * 10 + i].flags & 0xf0) == 0) {
            return;
        }
        int count;
        if((count = countRegion(i, j)) < 3) {
            return;
        }
        if(!eventPending) {
            showEffect(8, 4, 1);
        }
        resetFallTimer();
        int process = 0;
        int piece = 0;
        Move move;
        // This walks moves[0] through moves[focusIndex2] inclusive. piece keeps the value of the
        // last move. process counts cells that carried the 0xf00 special bit.
        for(int l = 0; l <= focusIndex2; l++) {
            move = moves[l];
            piece = move.value;
            cells[move.row * 10 + move.column].phase = 0;
            int k = move.row * 10 + move.column;
            if((cells[k].flags & 0xf00) != 0) {
                process++;
                cells[k].flags &= ~0xf00;
            } else {
                cells[move.row * 10 + move.column].phase = 0;
            }
            // Clearing the 0xf0 bits stops this cell from starting another clear.
            cells[k].flags &= 0xffffff0f;
            spawnParticle(0, 650, 48 + 15 * move.column, 92 + 15 * move.row, 0, move.value);
        }

        showScore(count, process, i, j, piece);
        boolean flag1 = true;
        boolean flag2 = false;
        // flag1 stays true when no cell on the board still has phase equal to piece. flag2 becomes
        // true if any cell has phase 1..4.
        for(int i1 = 0; i1 < 100; i1++) {
            int state = cells[i1].phase;
            if(state == piece) {
                flag1 = false;
            }
            if(1 <= state && state <= 4) {
                flag2 = true;
            }
        }

        if(flag1) {
            resetHint(piece);
        }
        // When no phase 1..4 cells remain, the round ends, except in autoPlay. The return skips
        // the special-cell bonus below.
        if(!flag2 && !autoPlay) {
            finishRound();
            return;
        }
        dropCount++;
        // Every third clear in a sweep gives one cell the 0xf00 special bit. The cell is chosen by
        // findMoveCell.
        if(dropCount % 3 == 0) {
            if(flag) {
                queueEvent(100, 0);
            }
            if(!eventPending) {
                showEffect(3, 9, 1);
            }
            int i1;
            if((i1 = findMoveCell(1, 4, false)) >= 0) {
                spawnParticle(3, 1000, 48 + 15 * (i1 % 10) + 7, 92 + 15 * (i1 / 10) + 7, 0, cells[i1].phase);
                lastTapTime = now;
                lastTapSlot = i1;
                cells[i1].flags |= 0xf00;
            }
        }
    }

    private static void showScore(int i, int j, int x, int y, int hint) {
        int points = calcScore(i);
        if(j > 0) { // with special
            // Each special cell in the clear adds 1000 points on top of calcScore.
            points += j * 1000;
            if(!eventPending) {
                showEffect(4, 20, 1);
            }
        }
        // The number shows two cells below the region's row and is clamped to 242, the bottom of
        // the board.
        int j1 = 92 + 15 * y + 15 + 15;
        int k1 = 48 + 15 * x;
        showNumber(points, k1, minInt(j1, 242), hint);
        totalScore += points;
    }

    private static void resetPopup() {
        popupState = 0;
        popupTimer = 0;
        popupLevel = 0;
    }

    private static void startPopup() {
        popupState = 1;
        popupTimer = 0;
        popupLevel = 15;
    }

    private static boolean isPopupActive() {
        return popupState == 1 || popupState == 2;
    }

    private static void startFade() {
        popupState = 3;
        popupTimer = 0;
        popupLevel = 15;
    }

    private static void updatePopup() {
        popupTimer += frameDelta;
        if(popupState == 1 && popupTimer >= 1000) {
            popupState = 2;
            popupTimer = 0;
            popupLevel = 2;
        } else if(popupState == 3 && popupTimer >= 1000) {
            popupState = 0;
            popupTimer = 0;
            popupLevel = 0;
        }
    }

    private static void drawSpinner() {
        if(popupState == 0) {
            return;
        }
        int level = popupLevel;
        int rayLength;
        if(popupState == 1 || popupState == 3) {
            // In states 1 and 3, the size falls linearly from popupLevel to 0 over 1000 ms. State
            // 2 holds popupLevel at 2.
            level -= popupTimer * level / 1000;
        }
        if(level == 0) {
            level = 1;
        }
        graphics.setColor(0xffffff);
        int centerX = 136;
        int centerY = 15;
        int rayCount = 8;
        for(int i1 = 0; i1 < rayCount; i1++) {
            int innerRay = 3 + 3 * i1 % 3;
            // level is forced to at least 1 above, so this modulo never divides by zero and
            // rayLength stays within 1..level.
            rayLength = level - (i1 * 3 % level);
            if(rayLength < 0) {
                rayLength = level + rayLength;
            }
            // now >> 3 turns the spinner one table step every 8 ms, so a full turn takes 512 * 8 =
            // 4096 ms. Rays are 64 steps apart, an eighth of a turn.
            int rayBase = i1 * 64 + (now >> 3);
            int sinIndex = rayBase & 0x1ff;
            int cosIndex = rayBase + 128 & 0x1ff;
            int x1 = centerX + (sineTable[sinIndex] * rayLength >> 14);
            int y1 = centerY + (sineTable[cosIndex] * rayLength >> 14);
            int innerLength = rayLength - innerRay;
            if(innerLength <= 0) {
                innerLength = 1;
            }
            int x2 = centerX + (sineTable[sinIndex] * innerLength >> 14);
            int y2 = centerY + (sineTable[cosIndex] * innerLength >> 14);
            graphics.drawLine(x1, y1, x2, y2);
        }

    }

    private static void updateCounterText() {
        counterText = formatNumberWithSeparator(counterValue, ".");
    }

    private static void loadTitle() {
        hasTop = false;
        hasBottom = false;
        hasExtraA = false;
        hasExtraB = false;
        saveData2 = fillBytes(1, (byte) 0);
        setupScreen(124, 240, 320);
        counterValue = 0;
        updateCounterText();
        // This gives a 210 x 180 box. menuX = 120 - 105 = 15 centres it on the 240-px width, and
        // msgLeftY = 167 - 90 = 77.
        hintX = minInt(210, 300);
        hintY = 180;
        menuX = 120 - (hintX >> 1);
        msgLeftY = 167 - (hintY >> 1);
        isLocked = false;
    }

    private static void loadLevelScreen() {
        flagI = false;
        flagJ = false;
        hasTop = false;
        hasBottom = false;
        hasExtraA = false;
        hasExtraB = false;
        if(levelIndex == 0) {
            counterValue = 0;
            updateCounterText();
        }
        levelLabel = new StringBuffer().append(levelIndex + 1).toString();
    }

    private static void stopSounds() {
        stopSoundsExcept(-1);
    }

    private static void stopSoundsExcept(int except)
    {
        if(except != 0 && hasTop)
        {
            playClip(2);
            hasTop = false;
        }
        if(except != 1 && hasBottom)
        {
            playClip(3);
            hasBottom = false;
        }
        if(except != 2 && hasExtraA)
        {
            playClip(4);
            hasExtraA = false;
        }
        if(except != 3 && hasExtraB)
        {
            playClip(5);
            hasExtraB = false;
        }
    }

    private static void loadLevel(int level) {
        flagI = false;
        flagJ = false;
        int channelIndex = -1;
        if(!autoPlay) {
            // Levels 0-8, 9-18, 19-28 and 29-39 each pick one clip and tile set. Above 39, every
            // clip stops and textX and textY keep their old values.
            if(levelIndex <= 8) {
                channelIndex = 0;
            } else if(levelIndex <= 18) {
                channelIndex = 1;
            } else if(levelIndex <= 28) {
                channelIndex = 2;
            } else if(levelIndex <= 39) {
                channelIndex = 3;
            }
        } else {
            channelIndex = 0;
        }
        // Other clips are stopped first so only one has* flag stays set. The has* checks keep
        // playClip from being called twice for the same clip.
        stopSoundsExcept(channelIndex);
        if(channelIndex == 0) {
            if(!hasTop) {
                playClip(2);
                hasTop = true;
            }
            textY = 12;
            textX = 9;
        } else if(channelIndex == 1) {
            if(!hasBottom) {
                playClip(3);
                hasBottom = true;
            }
            textY = 16;
            textX = 13;
        } else if(channelIndex == 2) {
            if(!hasExtraA) {
                playClip(4);
                hasExtraA = true;
            }
            textY = 20;
            textX = 17;
        } else if(channelIndex == 3) {
            if(!hasExtraB) {
                playClip(5);
                hasExtraB = true;
            }
            textY = 25;
            textX = 22;
        }
        saveData2 = null;
        // layoutData holds three values per entry starting at index 37, and level 0 uses entry 5.
        // Level 0 reads indices 52, 53 and 54.
        saveData2 = readLayout(layoutData[37 + (5 + level) * 3], layoutData[37 + ((5 + level) * 3 + 1)], layoutData[37 + ((5 + level) * 3 + 2)], null);
        drawLevelScreen();
        // The layout is only needed while drawLevelScreen draws the grid, so the reference is
        // dropped right after.
        saveData2 = null;
        dialogShown = false;
        dialogTimer = 250;
        beatActive = false;
        dialogStart = now;
    }

    private static void drawLevelScreen() {
        fillScreen(124);
        drawBackground();
        drawClouds();
        drawPanel(27, 212, 265, 77);
        drawLogo();
        drawGrid(33, 77);
        drawTitle();
        drawSprite(96, 120, 295, 3, 0);
        drawSprite(58, 236, 316, 40, 0);
        drawFooter();
    }

    private static void drawGrid(int x, int y) {
        int _y = 0;
        int y2 = y;
        // This is a 12 x 12 ring of 15-px tiles, starting one tile up and left of the 10 x 10
        // board. drawGrid(33, 77) puts the inner cells at 48 and 92. The inner cells read
        // saveData2 in order, 100 bytes.
        for(int row = -1; row <= 10; row++) {
            int x2 = x;
            for(int col = -1; col <= 10; col++) {
                if(row == -1 || row == 10 || col == 10 || col == -1) {
                    drawSprite(textX, x2, y2, 20, 0);
                } else {
                    drawSprite(textX + saveData2[_y++] + 1, x2, y2, 20, 0);
                }
                x2 += 15;
            }

            y2 += 15;
        }

    }

    private static void drawBackground() {
        drawTiledRegion(0, 320, 0, 240, textY, 0);
        int sprite = 0;
        int i = 0;
        if(18 < levelIndex && levelIndex <= 28) {
            sprite = 21;
            i = 20;
        } else if(levelIndex <= 18) {
            sprite = 54;
            i = 10;
        }
        while(--i >= 0) {
            int smileYa = randomRange(0, 320);
            int smileXa;
            // Sprites between y 77 and 257 are pushed to x 0-33 or 213-240. That keeps them off
            // the 180-px grid frame drawn from (33, 77). The parity of y picks the side.
            if(smileYa < 77 || smileYa > 257) {
                smileXa = randomRange(0, 240);
            } else {
                if(smileYa % 2 == 0) {
                    smileXa = randomRange(0, 33);
                } else {
                    smileXa = randomRange(213, 240);
                }
            }
            drawSprite(sprite, smileXa, smileYa, 20, 0);
        }
    }

    private static void drawClouds() {
        drawPanel(17, 224, 39, -20);
        drawPanel(56, 192, 53, 24);
        drawPanel(87, 144, 73, 33);
        drawSprite(59, 123, 0, 17, 0);
    }

    private static void drawHud() {
        int diff;
        if((diff = totalScore - counterValue) > 0) {
            scoreChanged = true;
            // The displayed score closes a third of the gap each frame, with at least 1. A gap of
            // 10 adds 3, a gap of 2 adds 1.
            int inc = diff / 3;
            counterValue += inc > 0 ? inc : 1;
            updateCounterText();
        } else {
            scoreChanged = false;
        }
        drawText(counterText, 187, 311, 10);
    }

    private static void drawTitle() {
        if(!autoPlay) {
            drawSprite(55, 33, 56, 20, 0);
            drawText(levelLabel, 46, 60, 6);
        }
        drawSprite(56, 63, 306, 24, 0);
    }

    private static void drawFrame(int top, int bottom, int left, int right) {
        // y of middle
        int yc = top + ((bottom - top) >> 1);
        int w = right - left;
        int h = bottom - top;
        int hh = h >> 1;
        graphics.setColor(6116869);
        graphics.fillRect(left + 6 - 2, top + 6 - 1, w - 12 + 4, hh - 6 + 1);
        graphics.setColor(4867334);
        graphics.fillRect(left + 6 - 2, yc, w - 12 + 4, hh - 6 + 1);
        drawTiledRegion(yc - 1, yc + 1, left, right, 92, 0);
        drawTiledRegion(top, top + 6, left + 26, right - 26, 95, 0);
        drawTiledRegion(top + 17, bottom - 7, left, left + 6, 95, 3);
        drawTiledRegion(bottom - 6, bottom, left + 7, right - 7, 95, 2);
        drawTiledRegion(top + 17, bottom - 7, right - 6, right, 95, 1);
        // Corner anchors are TOP|LEFT (20), TOP|RIGHT (24), BOTTOM|LEFT (36) and BOTTOM|RIGHT
        // (40), so each corner sits inside the frame.
        drawSprite(93, left, top, 20, 0);
        drawSprite(93, right, top, 24, 4);
        drawSprite(94, left, bottom, 36, 0);
        drawSprite(94, right, bottom, 40, 4);
    }

    private static void drawLogo() {
        drawSprite(52, 33, 78, 24, 0);
        drawSprite(53, 26, 257, 20, 0);
    }

    private static void drawGame() {
        boolean allDrop = true;
        boolean allIdle = true;

        // The cursor strip and edge icons are hidden until 100 ms have passed since the last
        // input.
        boolean stillInput = now - lastInputTime <= 100;
        if(!stillInput) {
            if(horizontal) {
                drawTiledRegion(92, 242, 48 + 15 * cursorCol,
                        48 + 15 * (cursorCol + 1), 26, 0);
            } else {
                drawTiledRegion(92 + 15 * columnCount2,
                        92 + 15 * (columnCount2 + 1), 48, 198, 26, 0);
            }
        }
        updateSelectedSlots();

        // One icon is drawn before the cells and the other after, so cells falling past the board
        // edge pass over the first and under the second.
        if(horizontal) {
            boolean flag3 = false;
            if(!flagI && !stillInput) {
                drawCell(48 + 15 * cursorCol + 7 - 7,
                        77, -1, iconLeft,
                        flag3, false);
                drawSprite(35, 48 + 15 * cursorCol + 7 - 7 - 1,
                        93, 36, 0);
            }
            drawCursor(true);
        } else if(!horizontal) {
            drawCursor(false);
            boolean flag3 = false;
            if(!flagJ && !stillInput) {
                drawCell(198, 92 + 15 * columnCount2,
                        -1, iconRight, flag3, false);
                drawSprite(35, 197, 92 + 15 * columnCount2 + 15 + 1,
                        36, 0);
            }
        }

        for(int k = 0; k < 100; k++) {
            int l = order[k];
            Cell cell;
            // allDrop stays true only when no cell is empty (phase 0). Phases 5 and 6 do not count
            // as animating.
            if((cell = cells[l]).phase == 0) {
                allDrop = false;
                continue;
            }
            int cellX = l % 10;
            int cellY = l / 10;
            boolean isAnim = cell.phase != 5 && cell.phase != 6;
            if(isAnim) {
                allIdle = false;
            }
            int x = 48 + 15 * cellX + (cell.velocityX >> 16);
            int yy = 92 + 15 * cellY + (cell.velocityY >> 16);
            boolean flag2 = (cell.flags & 0xf0) != 0 && cell.alpha == 0;
            // This mirrors sprite 34 below the cell's rest row, at the same distance the cell is
            // above it.
            if(cell.alpha > 0 && cell.kind == 3) {
                int ys2 = 92 + 15 * cellY;
                drawSprite(34, x, ys2 + (ys2 - yy), 20, 0);
            }
            boolean flag3 = (cell.flags & 0xf00) != 0;
            drawCell(x, yy, l, cell.phase, flag2, flag3);
            if(cell.velocityY != 0 && cell.alpha == 0) {
                int i9 = cellX - 1;
                int j9 = rowAtY(yy);
                // j9 < 9 keeps the second redraw, 10 cells further on, inside the 100 cells. The
                // two cells one column left are redrawn clipped to a 15-px strip so they cover the
                // falling cell's overlap.
                if(i9 >= 0 && j9 < 9) {
                    int i10 = j9 * 10 + i9;
                    int j10 = i9;
                    if(j10 >= 0) {
                        int x2 = 48 + 15 * (i10 % 10) + (cells[i10].velocityX >> 16);
                        int y2 = 92 + 15 * (i10 / 10) + (cells[i10].velocityY >> 16);
                        Cell arow15;
                        if((arow15 = cells[i10]).phase != 0) {
                            boolean flag4 = (arow15.flags & 0xf0) != 0 && arow15.alpha == 0;
                            setClip(x2 + 7, y2 - 7, 15, 60);
                            boolean flag5 = (arow15.flags & 0xf00) != 0;
                            drawCell(x2, y2, i10, arow15.phase, flag4, flag5);
                        }
                        i10 += 10;
                        int x3 = 48 + 15 * (i10 % 10) + (cells[i10].velocityX >> 16);
                        int y3 = 92 + 15 * (i10 / 10) + (cells[i10].velocityY >> 16);
                        Cell arow16;
                        if((arow16 = cells[i10]).phase != 0) {
                            boolean flag6 = (arow16.flags & 0xf0) != 0 && arow16.alpha == 0;
                            setClip(x3 + 7, y3 - 7, 15, 60);
                            boolean flag7 = (arow16.flags & 0xf00) != 0;
                            drawCell(x3, y3, i10, arow16.phase, flag6, flag7);
                        }
                        // Restores the full 240 x 320 clip for later drawing.
                        setClip(0, 0, 240, 320);
                    }
                }
            }
        }

        if(autoPlay) {
            if(allDrop) showBonus();
            if(allIdle && hintShown) showHint();
        }

        if(horizontal) {
            drawCursor(false);
            boolean flag3 = false;
            if(!flagJ && !stillInput) {
                drawCell(48 + 15 * cursorCol + 7 - 7,
                        242, -1, iconRight, flag3, false);
                drawSprite(35, 48 + 15 * cursorCol + 7 - 7 - 1,
                        258, 36, 0);
            }
        } else if(!horizontal) {
            boolean flag3 = false;
            if(!flagI && !stillInput) {
                drawCell(33, 92 + 15 * columnCount2,
                        -1, iconLeft, flag3, false);
                drawSprite(35, 32, 92 + 15 * columnCount2 + 15 + 1,
                        36, 0);
            }
            drawCursor(true);
        }
    }

}

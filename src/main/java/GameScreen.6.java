import com.nokia.mid.sound.Sound;
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] crcTable;
    public static int pngDataOffset;
    public static int pngDataLength;
    public static final byte[] CHUNK_TRNS = "tRNS".getBytes();
    public static final byte[] CHUNK_IEND = "IEND".getBytes();
    public static final byte[] CHUNK_IDAT = "IDAT".getBytes();
    public static byte[] readBuffer = new byte[4096];
    public static byte[] imageBuffer = new byte[16944];
    public static int imageBufferLength;
    public static Image[] images = new Image[125];
    public static int loadedImages = 0;
    public static int loadStage = 0;
    public static int gameState;
    public static Sound[] sounds;
    public static boolean soundEnabled = false;
    public static Font largeFont = Font.getFont(64, 1, 16);
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static int outlineColor;
    public static int screenHeight = 320;
    public static int cameraY;
    public static int elapsedTime;
    public static int dirtyCount;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int pressedKeys;
    public static int[] clipRect = new int[4];
    public static byte[] levelData;
    public static short[] keyCodes;
    public static boolean dataLoaded;
    public static boolean resourcesLoaded;
    public static boolean running;
    public static int frameDelay;
    public static DataInputStream resourceStream;
    public static Hashtable resourceTable = null;
    public static String[] texts = new String[80];
    public static int[] timers = new int[20];
    public static boolean[] timerActive = new boolean[20];
    public static boolean initialized;
    public static Graphics graphics;
    public static boolean repaintRequested = false;
    public static boolean fullRedraw;
    public static DataInputStream saveStream;
    public static boolean dialogOpen;
    public static boolean dialogClosing;
    public static GameScreen instance;
    public static int menuIndex;
    public static boolean soundPlaying;
    public static boolean stateChanged;
    public static boolean messageShown;
    public static int[] menuStack = new int[5];
    public static int[] menuSelections = new int[7];
    public static int menuStackTop;
    public static int[] scoreTable;
    public static String[] scoreNames;
    public static short[] textOffsets = new short[80];
    public static int scrollMax;
    public static int cursorX;
    public static int cursorY;
    public static int listTop;
    public static int listY;
    public static int listHeight;
    public static int listRows;
    public static int listX;
    public static int scrollPos;
    public static String inputText;
    public static int inputLength;
    public static int inputCursor;
    public static int cursorBlinkTime;
    public static int inputChar;
    public static byte[] saveData;
    public static int[] tileMap;
    public static int mapWidth;
    public static int mapHeight;
    public static int mapSize;
    public static boolean redrawPending;
    public static int stageIndex;
    public static int playerX;
    public static int playerY;
    public static int lives;
    public static int bonus;
    public static int combo;
    public static int multiplier;
    public static int randomIndex;
    public static int[] tilePattern;
    public static boolean indicatorDrawn;
    public static int panelTravel;
    public static int difficulty;
    public static int difficultyStart;
    public static int phaseTime;
    public static boolean entryConfirmed;
    public static int activeTable;
    public static boolean qualified;
    public static int newRank;
    public static String playerName;
    public static boolean entryClosed;
    public static int nameMaxLength;
    public static int maxCharWidth;
    public static boolean listDrawn;
    public static int animClock;
    public static int animDelta;
    public static int pausedClock;
    public static int pausedDelta;
    public static boolean animPaused;
    public static int loadingStart;
    public static int lastTick;
    public static int progressWidth;
    public static boolean refreshLoading;
    public static boolean loadingScreen;
    public static int particleCount;
    public static Particle[] particles;
    public static int elapsedMillis;
    public static int finalScore;
    public static boolean[] unlocked;
    public static boolean timedMode;
    public static boolean continuing;
    public static int loadProgress;
    public static int lastScore;
    public static String statusText;
    public static int messageX;
    public static int messageY;

	private static void requestRedraw() {
        // Marks a redraw only while a dialog is open and not closing, and never sets it twice.
        if (!dialogClosing && dialogOpen && !redrawPending) redrawPending = true;
        drawBackground(false);
    }

    private static void handleSoftKeyRelease(int code) {
        if (code == 12) initMenu();
        else if (code == 14 || code == 13 || code == 17 || code == 16) clearMenuFlag();
        else if (code == 11) {
            entryClosed = true;
            drawHelpPanel();
        }
    }

    private static void handleSoftKeyPress(int code) {
        if (code == 12) drawMenu();
        else if (code == 14 || code == 13 || code == 17 || code == 16) drawMenuPanel(code);
        else if (code == 11) drawNameInputPanel();
    }

    private static void dispatchKeyEvent(int keyCode, int type) {
        if (type == 12) {
            handleMenuKey(keyCode);
        } else if (type == 14 || type == 13 || type == 17 || type == 16) {
            handleGameKey(keyCode, type);
        } else if (type == 11) {
            // Replaces the top menu with 13 outside timed mode and with 16 in timed mode, matching
            // the table each mode uses.
            if (!keyMatches(keyCode, 262177)) return;
            entryClosed = false;
            if (!timedMode) {
                popMenu();
                pushMenu(13);
            } else {
                popMenu();
                pushMenu(16);
            }
        }
    }

    /**
     * Pre-increment means the first call after randomIndex is reset to 0 reads entry 1, and the
     * index wraps over ten entries. drawBackground resets the index on every redraw, so the tile
     * layout is the same each time.
     */
    private static int nextRandom() {
        return tilePattern[++randomIndex % 10];
    }

    /**
     * Only a recorded round loads save data; both paths leave timedMode off.
     */
    private static void startRound(boolean record) {
        if (record) {
            loadSaveData();
            continuing = true;
        } else {
            continuing = false;
        }
        timedMode = false;
        setState(0);
        stateChanged = true;
    }

    private static void startMultiplayerRound() {
        timedMode = true;
        setState(0);
        stateChanged = true;
    }

    private static void showPrompt(boolean show) {
        if (show) setIconState(1, 3, 1);
        else setIconState(1, 3, 0);
    }

	
	private static void drawBackground(boolean skip) {
		if (!resourcesLoaded) {
			graphics.setColor(9528585);
			graphics.fillRect(0, 0, 240, 320);
		}
		else{
			randomIndex = 0;
			int y = 320;
			// Tiles are 77 apart. On a width of 240 that gives columns at 0, 77, 154 and 231; rows
			// go up from 320 to 243, 166, 89 and 12.
			for (int x = 0; x < 240; x += 77) {
				drawSprite(2, x, y, 36, 0);
			}
			y -= 77;
			while (y > 0) {
				for (int x = 0; x < 240; x += 77) {
					drawSprite(nextRandom(), x, y, 36, 0);
				}
				y -= 77;
			}
			// The resting panel overlay appears only on the base menu with no message, dialog or
			// loading screen. drawFullBackground passes skip so the difficulty indicator can place
			// the panels itself.
			if (!skip && !loadingScreen && menuStack[menuStackTop] == 0 && !messageShown && !dialogOpen) {
				drawPanelLayers(120, 0, 120, 24, 120, 66, 5, true);
			}
		}
	}
	
	/**
	 * Draw order matters: the optional shadow goes first and layer 3 last, so later layers cover
	 * earlier ones.
	 */
	private static void drawPanelLayers(int x1, int y1, int x2, int y2, int x3, int y3, int offset, boolean shadow) {
		if (shadow) drawSprite(6, x2, y2 + offset + 6, 3, 0);
		drawSprite(5, x1, y1 + offset, 17, 0);
		drawSprite(4, x2, y2 + offset, 17, 0);
		drawSprite(3, x3, y3 + offset, 33, 0);
	}

    private static void resetDifficulty() {
        nextCounter(1);
        difficulty = 0;
        difficultyStart = -1;
        phaseTime = 0;
        panelTravel = 127;
        indicatorDrawn = false;
        configureTimer(0, 100, 0);
    }

	/**
	 * Called each frame. A start of -1 means the current level has just begun. The start is then
	 * backdated by 2000 for level 1 and 4000 for level 2, so the elapsed time begins inside that
	 * level's band and computeDifficulty does not drop it back to 0.
	 */
	private static void updateDifficultyTimer() {
        phaseTime += dirtyCount;
        if (difficultyStart == -1) {
            indicatorDrawn = false;
            difficultyStart = cameraY;
            if (difficulty == 1) difficultyStart = difficultyStart - 2000;
            else if (difficulty == 2) difficultyStart = difficultyStart - 4000;
        }
        // Example: level 1 entered with cameraY at 10000 gives a start of 8000, so elapsed begins
        // at 2000 and maps to level 1.
        int elapsed =  cameraY - difficultyStart;
        difficulty = computeDifficulty(elapsed, difficulty);
        drawDifficultyIndicator(difficulty);
    }

    private static boolean advanceDifficulty() {
        if (difficulty < 2) {
            difficulty++;
            difficultyStart = -1;
            return true;
        }
        difficultyStart = -1;
        return false;
    }

	/**
	 * Maps elapsed time to a level: below 2000 gives 0, 2000 to 4000 gives 1 (4000 itself hits the
	 * second test first), above 4000 up to 6600 gives 2, and anything past 6600 gives 3. A change
	 * of level clears indicatorDrawn and phaseTime so the new level's indicator starts its
	 * sequence from zero.
	 */
	private static int computeDifficulty(int time, int current) {
		int next = 3;

		if (time < 2000) next = 0;
		else if (time >= 2000 && time <= 4000) next = 1;
		else if (time >= 4000 && time <= 6600) next = 2;

		if (next != current) {
			indicatorDrawn = false;
			phaseTime = 0;
		}

		return next;
	}

    private static void drawFullBackground() {
        drawBackground(true);
    }

    /**
     * Levels 0 and 1 draw their sprite once, guarded by indicatorDrawn. Level 2 redraws every
     * frame because its panels are animated by phaseTime. Any other value falls through to the
     * synthesised key press at the end.
     */
    private static void drawDifficultyIndicator(int difficulty) {
        if (difficulty == 0) {
            if (!indicatorDrawn) {
                drawFullBackground();
                drawSprite(7, 120, 160, 3, 0);
                indicatorDrawn = true;
            }
            return;
        }
        if (difficulty == 1) {
            if (!indicatorDrawn) {
                drawFullBackground();
                drawSprite(8, 120, 160, 3, 0);
                indicatorDrawn = true;
            }
            return;
        }
        if (difficulty == 2) {
            drawFullBackground();
            if (phaseTime < 500) {
                // Panels slide over 500: with panelTravel 127 and phaseTime 250 the offset is 63,
                // so the top layer sits at 63, the bottom one at 257, and the middle one stays at
                // 151.
                int panelOffset = panelTravel * phaseTime / 500;
                int topY = 0 + panelOffset;
                int middleY = 24 + panelTravel;
                int bottomY = 320 - panelOffset;
                drawPanelLayers(120, topY, 120, middleY, 120, bottomY, 0, false);// panels move into place
            } else if (phaseTime >= 500 && phaseTime < 1000) {
                int shakeX = 120 + (randomRange(0, 4) - 2);
                int shakeY = randomRange(0, 6) - 3;
                drawPanelLayers(shakeX, 0, shakeX, 24, shakeX, 66, panelTravel + shakeY, false);// panels shake
            } else if (phaseTime >= 1000 && phaseTime < 1500) {
                drawPanelLayers(120, 0, 120, 24, 120, 66, panelTravel, false);// panels hold
            } else if (phaseTime >= 1500) {               
                // Panels return over 1000 but stop 5 short of travelling the full distance. With
                // panelTravel 127 the range is 122; at phaseTime 2000 the offset is 127 - 61 = 66.
                // From 2500 on it rests at 5, the same offset drawBackground uses for its overlay.
                int range = panelTravel - 5;
                int shift = minInt(range * (phaseTime - 1500) / 1000, range);
                drawPanelLayers(120, 0, 120, 24, 120, 66, panelTravel - shift, false);// panels move back
            }
            return;
        }
        instance.keyPressed(keyCodes[14] - 50);
    }
	
    /**
     * Finds the widest glyph among a-z, A-Z and the "_", "<" and ">" signs, so the name box drawn
     * by drawNameInputPanel fits any name of nameMaxLength characters.
     */
    private static void measureFont() {
        activeTable = -1;
        playerName = "";
        newRank = -1;
        maxCharWidth = 0;
        char symbol = 'a';
        while(symbol <= 'z') {
            int width = measureLabel(0, symbol + "");
            if (width > maxCharWidth) {
                maxCharWidth = width;
            }
            symbol++;
        }
        symbol = 'A';
        while(symbol <= 'Z') {
            int width = measureLabel(0, symbol + "");
            if (width > maxCharWidth) {
                maxCharWidth = width;
            }
            symbol++;
        }
        if (measureLabel(0, "_") > maxCharWidth) {
            maxCharWidth = measureLabel(0, "_");
        }
        if (measureLabel(0, "<") > maxCharWidth) {
            maxCharWidth = measureLabel(0, "<");
        }
        if (measureLabel(0, ">") > maxCharWidth) {
            maxCharWidth = measureLabel(0, ">");
        }
        measureLabel(0, "_");
        nameMaxLength = 8;
        entryClosed = false;
        entryConfirmed = false;
    }

    private static void refreshSelection() {
        if (timedMode) setActiveItem(1);
        else setActiveItem(0);
        qualified = hasValidSlot(finalScore);
    }

    private static void confirmEntry() {
        if (qualified) {
            drawHelpPanel();
            playerName = replacePlaceholder(texts[30], playerName, 23, nameMaxLength);
            layoutText(playerName);
        }
        else entryClosed = true;
        entryConfirmed = true;
    }

    private static void layoutText(String format) {
        if (!timedMode) newRank = measureText(format, finalScore, 0);
        else {
            int time = elapsedMillis / 1000;
            newRank = measureText(format, finalScore, time);
        }
    }

    private static boolean consumePendingEvent() {
        boolean handled = false;
        if (entryConfirmed) {
            if (qualified) {
                if (!timedMode) queueMenu(13);
                else queueMenu(16);
            }
            else queueMenu(11);
			handled = true;
        }
        entryConfirmed = false;
        return handled;
    }

    private static boolean hasValidSlot(int score) {
        boolean valid = false;
        if (findScoreRank(activeTable, score) != -1) {
            valid = true;
        }
        return valid;
    }

    /**
     * Loads only on a change of table; an activeTable of -1 forces a load.
     */
    private static void setActiveItem(int itemIndex) {
        if (activeTable != itemIndex) {
            activeTable = itemIndex;
            loadScores(activeTable);
        }
    }

    private static void clearActiveItem() {
        activeTable = -1;
        releaseScores();
    }

    private static int measureText(String text, int score, int time) {
        int result = drawText(activeTable, text, score, time, 0, "");
        return result;
    }

    private static void drawHelpPanel() {
        drawBoxedText(1024, fillPlaceholder(entryClosed ? texts[33] : texts[32], repeatPlaceholder(lastScore, ","), 1), messageX, 0, messageY, 76 + (319 - getPadding(0) - 76 - getPadding(1024) - 33)/3 + getPadding(1024) + 2 - 2, 15, 15, 4, true);
    }

    private static void drawNameInputPanel() {
        requestRedraw();
        graphics.setColor(16495403);
        outlineColor = 0;
        drawTextBox(1025, texts[30], 120, 25, 17);
        int cursorWidth = measureLabel(0, "_");
        // Example: an underscore 6 wide and a widest glyph of 9 give 6 + 72 = 78; the box is then
        // 93 wide, starting at 120 - 46 = 74.
        int textWidth = cursorWidth + maxCharWidth * nameMaxLength;
        int boxWidth = textWidth + 15;
        int boxX = 120 - (boxWidth >> 1);
        // drawHelpPanel uses the same vertical expression, so its text lines up with this box.
        int boxY = 76 + (319 - getPadding(0) - 76 - getPadding(1024) - 33)/3 + getPadding(1024) + 2;
        graphics.setColor(16495403);
        outlineColor = 0;
        
		drawLayoutLines(listX, listY, listHeight, scrollPos);
        
		if (!entryClosed) {
			graphics.setColor(9796945);
            graphics.fillRect(boxX, boxY, boxWidth, 33);
            graphics.setColor(1769728);
            graphics.drawRect(boxX, boxY, boxWidth, 33);
            graphics.setColor(16766084);
            outlineColor = 0;
            String shown = inputText;
            // blinking cursor
            if (cameraY - cursorBlinkTime > 1000) {
                shown += '_';
            }
            drawTextBox(0, shown, boxX + (boxWidth >> 1), boxY + 8, 17);
        }
        drawTitles(23, entryClosed ? -1 : 25);
    }

    private static int lookupIndex(int type, int value) {
        int[] values;
        if (type == 0) {
            values = drawTiledRegionList(0, 62, 40, (int[]) null);
        }
        else {
            values = drawTiledRegionList(0, 102, 40, (int[]) null);
        }
        return values[value];
    }

    private static int getTimeValue(int table, int index) {
        int value = 0;
        // Table 0 has no time column, so it always gives 0.
        if (table == 0) {
            value = 0;
        } else {
            int[] times = drawTiledRegionList(0, 142, 40, (int[]) null);
            value = times[index];
        }
        return value;
    }

    private static String getTitleText() {
        return texts[34];
    }

    private static void clearMenuFlag() {
        listDrawn = false;
    }

	private static void handleGameKey(int keyCode, int type) {
        // Moving with 4 is allowed only while not at the top, and with 2 only while below
        // scrollMax.
        if (keyMatches(keyCode, 131072) && scrollPos > 0) moveSelection(4);
        else if (keyMatches(keyCode, 131074) && scrollPos < scrollMax) moveSelection(2);
        else if (handleInputEvent(keyCode, type)) listDrawn = false;
    }

	private static void drawMenuPanel(int code) {
		graphics.setColor(16495403);
        int variant = getKeyVariant(code);
        boolean confirm = isConfirmKey(code);
        if (!listDrawn) {
			drawBoxedText(1024, buildMenuLabel(variant, confirm), 15, 76, 210, 244 - getPadding(0), 1, 1, 8, true);
            if (hasSelection()) {
                repeatScroll(getSelectedEntry(), confirm, getOffsetY());
            }
            listDrawn = true;
        }
        drawLayoutLines(listX, listY, listHeight, scrollPos);
        boolean canScrollUp = false;
        if (scrollPos > 0) {
            canScrollUp = true;
        }
        boolean canScrollDown = false;
        if (scrollPos < scrollMax) {
            canScrollDown = true;
        }
        drawScrollArrows(canScrollUp, canScrollDown);
        drawFooter(confirm);
    }

    /**
     * The table is loaded only while the label is built. Clearing activeTable afterwards makes the
     * next setActiveItem load again.
     */
    private static String buildMenuLabel(int table, boolean highlight) {
        setActiveItem(table);
        String label = buildOptionString(highlight, table);
        clearActiveItem();
        return label;
    }

    private static String buildOptionString(boolean highlight, int table) {
        int selected = -1;
        if (hasSelection()) {
            selected = getSelectedEntry();
        }
        boolean highlighted = false;
        StringBuffer buffer = new StringBuffer();
        String format = texts[getRowIndex(table)];
        for (int row = 0; row < 10; row++) {
            // escape sequences switch the style of the selected row on and off
            if (highlight && selected == row) {
                buffer.append((char) 27);
                buffer.append(1);
                buffer.append(":");
                highlighted = true;
            } else if (highlighted) {
                buffer.append((char) 27);
                buffer.append(2);
                buffer.append(":");
                highlighted = false;
            }
            appendTimeRow(table, row, format, buffer);
        }

        String result = buffer.toString();
        return result;
    }

    /**
     * Moves down count * step times. step is 1 normally and 2 in timed mode, so rank 3 in timed
     * mode gives 6 moves.
     */
    private static void repeatScroll(int count, boolean enabled, int step) {
        if (enabled) {
            int remaining;
            for (remaining = count * step; remaining > 0; remaining--) {
                moveSelection(2);
            }
        }
    }

    private static int selectColor(int option) {
        if (option == 1) {
            return 16252827;
        } else {
            return 16495403;
        }
    }

    private static int getCanvasWidth() {
        return 1024;
    }

	private static boolean handleInputEvent(int key, int keyType)
    {
        boolean confirm = isConfirmKey(keyType);
        if (confirm) {
            if (keyMatches(key, 262158) || keyMatches(key, 131080)) {
                runAction(12, 1);
                return true;
            }
        } else if (keyMatches(key, 43)) {
            runAction(12, 1);
            return true;
        }
        return false;
    }

    private static int getRowIndex(int table) {
        int offset = 0;
        if (table == 0) {
            offset = 1;
        }
        return 39 - offset;
    }

	/**
	 * scoreTable holds scores in 0-9, the first shown column in 10-19 and, for table 1 only, times
	 * in seconds in 20-29. Example: 125 seconds shows as 2 and 5, with the seconds not padded.
	 */
	private static void appendTimeRow(int table, int row, String formatStr, StringBuffer container) {
        if (table == 0) {
            String[] values = {scoreTable[row + 10] + "", scoreNames[row], repeatPlaceholder(scoreTable[row], ",")};
            container.append(replacePlaceholders(formatStr, values));
        } else {
            int total = scoreTable[row + 20];
            int minutes = total / 60;
            int seconds = total - minutes * 60;
            String[] values = {scoreTable[row + 10] + "", scoreNames[row], repeatPlaceholder(scoreTable[row], ","), minutes + "", seconds + ""};
            container.append(replacePlaceholders(formatStr, values));
        }
    }

    private static void drawFooter(boolean confirm)
    {
        if (confirm) drawTitles(40, -1);
        else drawTitles(-1, 5);
    }

    private static boolean isConfirmKey(int key) {
        boolean confirm = false;
        if (key == 13 || key == 16) {
            confirm = true;
        }
        return confirm;
    }

    private static boolean hasSelection() {
        return qualified;
    }

    private static int getOffsetY() {
        int offset = 2;
        if (!timedMode) {
            offset--;
        }
        return offset;
    }

    /**
     * Codes 13 and 14 use table 0 and codes 16 and 17 use table 1. Codes 13 and 16 are the confirm
     * variants, as isConfirmKey shows.
     */
    private static int getKeyVariant(int keyType) {
        int variant = 1;
        if (keyType == 14 || keyType == 13) {
            variant = 0;
        }
        return variant;
    }

    private static int getSelectedEntry() {
        return newRank;
    }

	/** Animation clock with pause tracking */
	private static void resetScroll() {
        animPaused = false;
        animClock = elapsedTime;
        animDelta = dirtyCount;
        pausedClock = 0;
        pausedDelta = 0;
    }

    private static void updateScroll() {
			if (!animPaused) {
				// Each frame's delta is capped at 200 so a long stall does not jump animations.
				// While paused, animClock is frozen and the time goes to pausedClock instead.
				animDelta = minInt(dirtyCount, 200);
				animClock += animDelta;
			} else {
				pausedDelta = minInt(dirtyCount, 200);
				pausedClock += pausedDelta;
				animDelta = 0;
			}
    }

	/** Loading screen tick */
	private static void updateShake() {
		// lastTick moves forward every 100, so the 200 test only fires when a single gap of 200 or
		// more passed between calls.
		if (cameraY - lastTick >= 200) {
			refreshLoading = true;
		}

		if (cameraY - lastTick >= 100) {
			waitForPaint();
			lastTick = cameraY;
		}
	}

	/** Loading screen with progress bar */
    private static void drawFlashScreen() {
		// Set for the duration of this call so that drawBackground leaves out the panel overlay.
		loadingScreen = true;
        if (!resourcesLoaded || cameraY < 1000) {
			graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
        } else if (refreshLoading) {
            loadingStart = cameraY;
            drawBackground(false);
            refreshLoading = false;
        }

        // The bar fills 120 over 3000: at 1500 it is 60. When it reaches full width it wraps to 0.
        progressWidth = 120 * (cameraY - loadingStart) / 3000;
        if (progressWidth >= 120) {
            progressWidth = 0;
            loadingStart = cameraY;
        }

        if (resourcesLoaded) {
            graphics.setColor(16495675);
            outlineColor = 1116673;
            drawTextBox(1024, texts[18], 120, 160, 33);
        }

        int height = minInt(getPadding(1024), 40);
        graphics.setColor(16495675);
        graphics.drawRect(59, 161, 122, height);
        graphics.setColor(0);
        graphics.drawRect(60, 162, 120, height - 2);
        graphics.fillRect(60, 162, 120, height - 2);
        graphics.setColor(16252827);
        graphics.fillRect(61, 163, progressWidth, height - 3);
        loadingScreen = false;
    }

    /** Particle system */
    private static void initParticles() {
        particleCount = 0;
        particles = new Particle[120];
        for (int i = 0; i < 120; i++) {
            particles[i] = new Particle();
        }
    }

    private static void resetParticles() {
        clearParticles();
    }

    private static void spawnParticle(int type, int duration, int x, int y, int variant, int style) {
        int idx = -1;
        int count = 0;
        // The free-slot search starts at the running spawn count modulo 120 and wraps once around
        // the pool of 120.
        int index = particleCount % 120;
        while (count < 120) {
            index = index % 120;
            if (!particles[index].active) {
                idx = index;
                break;
            }
            count++;
            index++;
        }
        
		Particle p = particles[idx];
        p.active = true;
        p.type = type;
        p.startTime = animClock;
        p.duration = duration;
        p.x = x;
        p.y = y;
        p.style = style;
        particleCount++;
		
        // Type 0 particles get a random shift in start and length, so a burst does not animate in
        // lockstep.
        if (type == 0) {
            p.startTime += randomRange(-50, 200);
            p.duration += randomRange(50, 50);
        }
    }

    /**
     * releaseParticle lowers the count for every slot, active or not, so the count is set to zero
     * after the loop.
     */
    private static void clearParticles() {
        for (int i = 0; i < 120; i++) {
            releaseParticle(i);
        }
        particleCount = 0;
    }

    private static void releaseParticle(int idx) {
		Particle p = particles[idx];
        p.active = false;
        p.type = 0;
        p.startTime = 0;
        p.duration = 0;
        p.x = 0;
        p.y = 0;
        p.style = 0;
        particleCount--;
    }

    private static void updateParticles() {
        if (particleCount == 0) return;
        int count = 0;
        // Stops once as many active slots as particleCount have been visited, so trailing empty
        // slots are not scanned.
        for (int idx = 0; idx < 120 && count < particleCount; idx++) {
			Particle p = particles[idx];
            if (p.active) {
                int lifetime = animClock - p.startTime;
                // A duration of 0 or less never expires by age; only positive durations are
                // released here.
                if (p.duration > 0 && animClock - p.startTime >= p.duration) {
                    releaseParticle(idx);
                }
				else{
					switch (p.type) { // type
						case 0: {
							// Three sprite frames over the lifetime, 48 to 50, capped at 50. step
							// runs 0 to 15, and the sprite drifts 3/4 of step up and right, about
							// 11 at the end.
							int frame = 48 + lifetime / (p.duration / 3);
							if (frame > 50) frame = 50;
							int step = lifetime * 15 / p.duration;
							int x = p.x + 7;
							int y = p.y + 7;
							drawSprite(frame, x + (3 * step >> 2), y - (3 * step >> 2), 3, 0);
							int color = getTierColor(p.style);
							drawRings(x, y, 11, 15, lifetime, p.duration, color, idx);
							break;
						}
						case 2: {
							int centerX = p.x + 7;
							int centerY = p.y + 7;
							int offset = 7 + 7 * lifetime / p.duration;
							// Even slots place the four sprites on the axes and odd slots on the
							// diagonals. The offset grows from 7 to 14 over the lifetime.
							if (idx % 2 == 0) {
								drawSprite(51, centerX, centerY - offset, 3, 0);
								drawSprite(51, centerX + offset, centerY, 3, 0);
								drawSprite(51, centerX, centerY + offset, 3, 0);
								drawSprite(51, centerX - offset, centerY, 3, 0);
							} else {
								drawSprite(51, centerX - offset, centerY - offset, 3, 0);
								drawSprite(51, centerX + offset, centerY - offset, 3, 0);
								drawSprite(51, centerX + offset, centerY + offset, 3, 0);
								drawSprite(51, centerX - offset, centerY + offset, 3, 0);
							}
							break;
						}
						case 3: {
							int delay = 200;
							// During the first 200 a streak closes in from 90 up and right of the
							// point, with distance running 120 to 0. After that rings play out
							// over the rest of the duration.
							if (lifetime <= delay) {
								int startX = p.x + 90;
								int startY = p.y - 90;
								int distance = 120 - lifetime * 120 / delay;
								int offsetX = p.x + (distance * 3 >> 2);
								int offsetY = p.y - (distance * 3 >> 2);
								if (!isBusy()) {
									graphics.setColor(6552045);
									drawRadialLines(startX, startY, offsetX, offsetY, 30, randomTableEntry(), randomTableEntry(), 3, 3);
									graphics.setColor(16777215);
									drawRadialLines(startX, startY, offsetX, offsetY, 30, randomTableEntry(), randomTableEntry(), 3, 3);
								}
							} else {
								drawRings(p.x, p.y, 11, 15, lifetime - delay, p.duration - delay, p.style, 0);
							}
							break;
						}
						default:
							break;
					}
				}
				count++;
            }
        }
    }

    static final class Particle {
        public boolean active;
        public int type;
        public int startTime;
        public int duration;
        public int x;
        public int y;
        public int style;
    }
}

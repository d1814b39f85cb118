import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] intBuffer;
    public static int readPosition;
    public static int readLength;
    public static final byte[] iendChunkType = "IEND".getBytes();
    public static final byte[] idatChunkType = "IDAT".getBytes();
    public static short[][] tileMap;
    public static byte[] dataBuffer = new byte[4096];
    public static int dataOffset;
    public static byte[] backBuffer = new byte[16944];
    public static Image[] spriteImages = new Image[125];
    public static int frameIndex = 0;
    public static int levelNumber = 1;
    public static int mode;
    public static int textOutlineColor;
    public static int lastKey = -1;
    public static int lastKeyRepeat = -1;
    public static Graphics screenGraphics = null;
    public static int inactivityTimer = 0;
    public static int sleepTime = 0;
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public static int frameStartTime;
    public static int currentTime;
    public static int offsetX;
    public static int offsetY;
    public static boolean showScrollArrows;
    public static int loopCounter;
    public static byte[] saveData;
    public static short[] gameVars;
    public static int[] levelValues;
    public static boolean paused;
    public static byte inputMode;
    public static String[] texts = new String[80];
    public static int[] counters = new int[20];
    public static Graphics graphics;
    public static int selectedIndex;
    public static boolean resumeRequested;
    public static int[] slotX = new int[5];
    public static int[] slotY = new int[5];
    public static int panelX;
    public static int panelY;
    public static int panelWidth;
    public static int panelHeight;
    public static int titleX;
    public static int titleY;
    public static int titleWidth;
    public static int titleHeight;
    public static int contentX;
    public static int contentY;
    public static int contentWidth;
    public static int contentHeight;
    public static int buttonX;
    public static int buttonY;
    public static int buttonWidth;
    public static int buttonHeight;
    public static int lineHeight;
    public static int lineCount;
    public static int visibleLines;
    public static int firstLine;
    public static int pageLines;
    public static int lastPage;
    public static int textWidth;
    public static int textHeight;
    public static int textMargin;
    public static int listTop;
    public static int listLeft;
    public static int listHeight;
    public static int listWidth;
    public static int pageTextX;
    public static int pageTextY;
    public static int pageTextId;
    public static int currentPage;
    public static String messageText;
    public static int messageX;
    public static int messageY;
    public static int messageAnchor;
    public static boolean messageVisible;
    public static boolean redrawRequested;
    public static int pendingBonus;
    public static int pendingBonusTime;
    public static boolean bonusActive;
    public static int bonusTarget;
    public static int currentTip;
    public static int currentTipDelay;
    public static int queuedTip;
    public static int queuedTipDelay;
    public static int shownTip;
    public static int tipRangeStart;
    public static int tipRangeEnd;
    public static int nextTip;
    public static int tipTimer;
    public static int specialTipCount;
    public static int specialTipTimer;
    public static boolean tipsEnabled;
    public static boolean tipWaitTrue;
    public static boolean tipWaitFalse;
    public static boolean tipAcknowledged;
    public static boolean firstLevelTips;
    public static FloatingText[] floatingTexts;
    public static int floatingHead;
    public static int floatingCount;
    public static int lastScrollTime;
    public static int lastArrowTime;
    public static int lastArrowDirection;
    public static int numberHeight;
    public static int arrowWidth;
    public static int selectorY;
    public static int selectorWidth;
    public static int selectorLeft;
    public static int selectorRight;
    public static int selectedLevel;
    public static int levelLimit;
    public static int maxLevels;
    public static int randomIndex;
    public static int[] randomBits;
    public static String statusText;
    public static int gameTime;
    public static int frameDelta;
    public static String hintText;
    public static int completedLevels;
    public static boolean tipsSuppressed;
    public static int pauseState;
    public static int overlayState;
    public static int messageBoxX;
    public static int messageBoxY;
    public static int centerMessageX;
    public static int centerMessageY;
    public static boolean messageBoxShown;
    public static boolean floatingTextsCreated;

    // Positions are 16.16 fixed point.
    private static final class FloatingText {
        public String text;
        public boolean usesDefaultFont;
        public int color;
        public int y;
        public int x;
        public int startTime;
        public int outlineColor;
        public boolean largeFont;
        public int blinkPeriod;
        public int lifetime;
        public int riseSpeed;
        public int motion;
        public int category;
        public int value;
        public int startY;
    }

    private static byte[] filledByteArray(int length, byte value) {
        byte[] array = new byte[length];
        for (int index = 0; index < length; index++) {
            array[index] = value;
        }
        return array;
    }

    private static int[] filledIntArray(int length, int value) {
        int[] array = new int[length];
        for (int index = 0; index < length; index++) {
            array[index] = value;
        }
        return array;
    }

    private static void reverse(int[] values) {
        int length;
        if ((length = values.length) <= 1) {
            return;
        }
        // Stops at length/2, so the middle element of an odd-length array stays in place. For
        // example, [1,2,3] becomes [3,2,1].
        for (int index = 0; index < length >> 1; index++) {
            int swap = values[index];
            values[index] = values[length - 1 - index];
            values[length - 1 - index] = swap;
        }
    }

    private static void hideMessage() {
        messageVisible = false;
        redrawRequested = true;
    }

    private static void clearMessage() {
        hideMessage();
    }

    private static void requestRedraw() {
        redrawRequested = true;
    }

    private static void redrawMessage() {
        if (messageVisible) {
            showMessage(messageText, messageX, messageY, messageAnchor);
        }
    }

    private static void showMessage(String text, int x, int y, int anchor) {
        showMessageWithFont(text, 1024, x, y, anchor);
    }

    /**
     * The text and position are stored so that redrawMessage can repeat the same box after the
     * screen is redrawn.
     */
    private static void showMessageWithFont(String text, int font, int x, int y, int anchor) {
        drawTextBox(font, text, messageBoxX, messageBoxY, x, y, 15, 15, anchor, true);
        messageBoxShown = true;
        messageText = text;
        messageX = x;
        messageY = y;
        messageAnchor = anchor;
        messageVisible = true;
    }

    private static void showCenteredMessage(String text) {
        showMessageWithFont(text, 1024, centerMessageX, centerMessageY, 12);
    }

    private static void dismissMessage() {
        messageBoxShown = false;
        messageVisible = false;
    }

    private static void drawList() {
        clipListDefault();
        drawListPage();
    }

    private static void clipList(int width) {
        setClipBounds(listLeft, listLeft + width, listTop, listTop + listHeight);
    }

    private static void clipListDefault() {
        clipList(listWidth);
    }

    private static void drawListPage() {
        // The message box is redrawn before the page text, and the request is cleared only here.
        if (redrawRequested) {
            redrawMessage();
            redrawRequested = false;
        }
        graphics.setColor(16777215);
        textOutlineColor = 0;
        drawTextPage(pageTextId, pageTextX, pageTextY, currentPage);
        if (showScrollArrows) {
            boolean canScrollUp = currentPage > 0;
            boolean canScrollDown = currentPage < lastPage;
            drawScrollArrows(canScrollUp, canScrollDown);
        }
    }

    private static void handleListKey(int key) {
        // A scroll key is acted on only when there is a page in that direction.
        if (currentPage > 0 && keyMatches(key, 131082)) {
            scrollPage(3);
            return;
        }
        if (currentPage < lastPage && keyMatches(key, 131084)) {
            scrollPage(1);
        }
    }

    private static void resetPendingBonus() {
        pendingBonus = -1;
        pendingBonusTime = 0;
        bonusActive = false;
        bonusTarget = -1;
    }

    private static void updatePendingBonus() {
        // A pendingBonus of -1 means nothing is pending. A scheduled bonus is awarded once
        // gameTime reaches its time and is then cleared.
        if (pendingBonus != -1 && gameTime >= pendingBonusTime) {
            addBonus(pendingBonus, bonusPoints(pendingBonus), 1);
            pendingBonus = -1;
        }
    }

    private static void finishBonus() {
        clearBonusState();
        deactivateBonus();
    }

    private static void deactivateBonus() {
        bonusActive = false;
    }

    private static void schedulePendingBonus(int bonus, int delay) {
        // This overwrites any bonus that is still pending, so only the most recent one is awarded.
        pendingBonus = bonus;
        pendingBonusTime = gameTime + delay;
    }

    /**
     * Id 8 and any id outside 0..10 are worth 0 points.
     */
    private static int bonusPoints(int bonus) {
        switch (bonus) {
            case 0:
                return 100;
            case 1:
                return 10;
            case 2:
                return 5;
            case 3:
                return 9;
            case 4:
                return 20;
            case 5:
                return 50;
            case 6:
                return 40;
            case 7:
                return 3;
            case 9:
                return 2;
            case 10:
                return 1;
            default:
                return 0;
        }
    }

    // A tip shown with id 11 waits for both conditions before the next one is queued.
    private static void acknowledgeTipCondition(boolean condition) {
        // Each flag is cleared by one value of condition. Only the second of the two clears queues
        // nextTip, and after that both flags are false, so it is queued only once.
        if (condition && tipWaitTrue) {
            tipWaitTrue = false;
            if (!tipWaitFalse) {
                queueTipWithDelay(nextTip);
            }
        }
        if (!condition && tipWaitFalse) {
            tipWaitFalse = false;
            if (!tipWaitTrue) {
                queueTipWithDelay(nextTip);
            }
        }
    }

    private static void resetTipTimer() {
        tipTimer = 0;
    }

    private static void clearTipQueue() {
        currentTip = 0;
        currentTipDelay = 0;
        queuedTip = 0;
        queuedTipDelay = 0;
    }

    private static void resetTips(int level, boolean keepSpecial) {
        tipTimer = 0;
        currentTip = 0;
        currentTipDelay = 0;
        queuedTip = 0;
        queuedTipDelay = 0;
        shownTip = 0;
        firstLevelTips = level == 0;
        if (firstLevelTips && !keepSpecial) {
            specialTipCount = 0;
            specialTipTimer = 0;
        }
    }

    private static void queueTipWithDelay(int tip) {
        int delay = 0;
        switch (tip) {
            case 11:
                delay = 1000;
                break;
            case 12:
                delay = 0;
                break;
            case 13:
                delay = 1000;
                break;
            case 40:
                delay = 2000;
                break;
            case 41:
                delay = 2000;
                break;
            default:
                break;
        }
        queueTip(tip, delay);
    }

    private static void queueTip(int tip, int delay) {
        if (saveData[3] != 0 && !tipsSuppressed) {
            // unlockTip runs before any slot check, so a tip dropped because both slots are full
            // has still advanced nextTip and may have updated the saved progress.
            if (!unlockTip(tip)) {
                return;
            }
            if (currentTip == 0) {
                currentTip = tip;
                currentTipDelay = delay;
                tipTimer = 0;
                return;
            }
            if (queuedTip == 0) {
                // The queue slot is free, so compare how long the current tip still has to wait
                // with the new delay. For example, delay 2000 with tipTimer 500 leaves 1500. A new
                // tip with delay 1000 then becomes current, and the old one is queued with its
                // remaining 1500.
                if (currentTipDelay - tipTimer > delay) {
                    queuedTip = currentTip;
                    queuedTipDelay = currentTipDelay - tipTimer;
                    currentTip = tip;
                    currentTipDelay = delay;
                    tipTimer = 0;
                    return;
                }
                queuedTip = tip;
                queuedTipDelay = delay;
            }
            return;
        }
    }

    private static void updateTips() {
        if (saveData[3] != 0 && !tipsSuppressed) {
            tipTimer += frameDelta;
            // The strict comparison means a tip with delay 0 appears on the first update after
            // tipTimer has grown past 0. shownTip stays non-zero until advanceTipQueue, so a tip
            // is shown only once.
            if (currentTip != 0 && shownTip == 0 && currentTipDelay < tipTimer && currentTip != 0) {
                showTip(currentTip);
                onTipShown();
            }
            return;
        }
    }

    private static boolean unlockTip(int tip) {
        boolean show = false;
        boolean changed = false;
        if (tip >= 11 && tip <= 41) {
            if (tipsEnabled && isTipInRange(tip)) {
                // saveData[11] holds the highest tip id already seen and is persisted. Outside the
                // first level, only tips beyond it are shown; on the first level, every tip in
                // range is shown again.
                if (firstLevelTips || tip > saveData[11]) {
                    show = true;
                    // nextTip moves forward only when a tip is actually shown;
                    // acknowledgeTipCondition queues this value.
                    nextTip++;
                }
                if (tip > saveData[11]) {
                    saveData[11] = (byte) tip;
                    changed = true;
                }
            }
        } else if (tip == 100 && completedLevels >= 1) {
            // On the first level, tip 100 is shown once per reset of specialTipCount. Elsewhere it
            // is shown only while the saved flag in saveData[12] is still 0.
            if (firstLevelTips && specialTipCount == 0) {
                show = true;
                specialTipCount++;
                if (saveData[12] == 0) {
                    saveData[12] = 1;
                    changed = true;
                }
            } else if (!firstLevelTips && saveData[12] == 0) {
                saveData[12] = 1;
                changed = true;
                show = true;
            }
        }
        if (changed) {
            saveSettings();
        }
        return show;
    }

    private static boolean isTipInRange(int tip) {
        return tip >= tipRangeStart && tip <= tipRangeEnd;
    }

    private static void initTipsForLevel(int level) {
        tipsEnabled = true;
        if (level == 0) {
            tipRangeStart = 11;
            tipRangeEnd = 13;
        } else if (level == 19) {
            tipRangeStart = 40;
            tipRangeEnd = 41;
        } else {
            // On other levels, the range 0..0 together with tipsEnabled false makes unlockTip
            // reject every tip from 11 to 41.
            tipRangeStart = 0;
            tipRangeEnd = 0;
            tipsEnabled = false;
        }
        nextTip = tipRangeStart;
        tipTimer = 0;
        tipWaitTrue = false;
        tipWaitFalse = false;
        tipAcknowledged = false;
    }

    private static int getCurrentTip() {
        return currentTip;
    }

    private static void advanceTipQueue() {
        currentTip = queuedTip;
        currentTipDelay = queuedTipDelay;
        queuedTip = 0;
        queuedTipDelay = 0;
        shownTip = 0;
    }

    private static void showTip(int tip) {
        if (tip == 11) {
            tipWaitTrue = true;
            tipWaitFalse = true;
        } else if (tip == 12) {
            tipAcknowledged = true;
        }
        shownTip = tip;
    }

    // Floating texts live in a ring buffer of 10 slots starting at floatingHead.
    private static void initFloatingTexts() {
        // Once floatingTextsCreated is set, the existing slots are reused. Head and count are
        // reset either way.
        if (!floatingTextsCreated) {
            floatingTexts = new FloatingText[10];
            for (int index = 0; index < 10; index++) {
                floatingTexts[index] = new FloatingText();
            }
        }
        floatingHead = 0;
        floatingCount = 0;
    }

    private static void clearFloatingTexts() {
        floatingHead = 0;
        floatingCount = 0;
    }

    private static void resetFloatingTexts() {
        floatingHead = 0;
        floatingCount = 0;
    }

    private static void updateFloatingTexts() {
        if (floatingCount <= 0) {
            return;
        }
        int first;
        int last;
        int wrapFirst;
        int wrapLast;
        // Splits the ring into at most two index runs. For example, head 7 and count 5 give slots
        // 7..9 and then 0..1 (wrapLast = 7+5-1-10 = 1). With head+count exactly 10, wrapLast is -1
        // and the second loop does nothing.
        if (floatingHead + floatingCount < 10) {
            first = floatingHead;
            last = floatingHead + floatingCount - 1;
            wrapFirst = -1;
            wrapLast = -1;
        } else {
            first = floatingHead;
            last = 9;
            wrapFirst = 0;
            wrapLast = floatingHead + floatingCount - 1 - 10;
        }
        for (int index = first; index <= last; index++) {
            updateFloatingText(index);
        }
        if (wrapFirst != -1) {
            for (int index = wrapFirst; index <= wrapLast; index++) {
                updateFloatingText(index);
            }
            return;
        }
    }

    /**
     * Only the head slot is ever released: when any visited text has expired, the oldest entry is
     * dropped. The caller's loop bounds are fixed beforehand, so a removal here does not shorten
     * the current pass.
     */
    private static void updateFloatingText(int index) {
        if (gameTime > floatingTexts[index].startTime + floatingTexts[index].lifetime) {
            floatingHead = ++floatingHead % 10;
            floatingCount--;
            return;
        }
        moveFloatingText(floatingTexts[index]);
    }

    private static void drawFloatingTexts() {
        if (floatingCount == 0) {
            return;
        }
        // The clip stops at y 257 so that floating texts never draw over the area below it; the
        // full 240x320 clip is restored afterwards.
        setClip(0, 0, 240, 257);
        int first;
        int last;
        int wrapFirst;
        int wrapLast;
        if (floatingHead + floatingCount < 10) {
            first = floatingHead;
            last = floatingHead + floatingCount - 1;
            wrapFirst = -1;
            wrapLast = -1;
        } else {
            first = floatingHead;
            last = 9;
            wrapFirst = 0;
            wrapLast = floatingHead + floatingCount - 1 - 10;
        }
        int start = 0;
        if (first >= 0) {
            start = first;
        }
        for (int index = start; index <= last; index++) {
            drawFloatingText(index);
        }
        if (wrapFirst != -1) {
            int wrapStart = 0;
            if (wrapFirst >= 0) {
                wrapStart = wrapFirst;
            }
            for (int index = wrapStart; index <= wrapLast; index++) {
                drawFloatingText(index);
            }
        }
        setClip(0, 0, 240, 320);
    }

    private static void drawFloatingText(int index) {
        FloatingText text;
        if ((text = floatingTexts[index]).usesDefaultFont) {
            // The text is hidden during odd blink periods. For example, with period 250 it shows
            // from 0 to 249, is hidden from 250 to 499, and so on. A period of 0 means it never
            // blinks, and that check also avoids a division by zero.
            if (text.blinkPeriod == 0 || ((gameTime - text.startTime) / text.blinkPeriod & 1) != 1) {
                // Anchor 33 is Graphics.HCENTER | Graphics.BOTTOM, so x and y are the
                // bottom-centre of the text.
                drawString(text.text, text.x >> 16, text.y >> 16, 33);
            }
            return;
        }
        graphics.setColor(text.color);
        // Custom-font texts keep drawing while blinking, but without their outline during odd
        // periods.
        if (text.blinkPeriod != 0 && ((gameTime - text.startTime) / text.blinkPeriod & 1) == 1) {
            textOutlineColor = 0;
        } else {
            textOutlineColor = text.outlineColor;
        }
        int font = (text.largeFont ? 1 : 0) + 1024;
        drawFontString(font, text.text, text.x >> 16, text.y >> 16, 33);
    }

    private static void addPlainFloatingText(String text, int color, int x, int y, int blinkPeriod, int outlineColor,
            int lifetime, int riseDistance, int motion, int order, int category, int value) {
        addFloatingText(text, false, color, x, y, blinkPeriod, outlineColor, lifetime, riseDistance, motion, order,
                false, category, value);
    }

    private static void addFloatingText(String text, boolean largeFont, int color, int x, int y, int blinkPeriod,
            int outlineColor, int lifetime, int riseDistance, int motion, int order, boolean allowOffscreen,
            int category, int value) {
        // A negative category is stored as 2, and the same value is passed on to every split line.
        int slotCategory = category < 0 ? 2 : category;
        int lineSpacing = largeFont ? 26 : 18;
        // Multi-line text is split into one floating text per line.
        if (text.indexOf(10) != -1) {
            StringBuffer buffer = new StringBuffer();
            int length = text.length();
            for (int index = 0; index < length; index++) {
                char ch;
                if ((ch = text.charAt(index)) != '\n') {
                    buffer.append(ch);
                }
                if (ch == '\n' || index == length - 1) {
                    addPlainFloatingText(buffer.toString(), color, x, y, blinkPeriod, outlineColor, lifetime,
                            riseDistance, motion, order, slotCategory, value);
                    // Each following line gets an order one lower and sits one line spacing
                    // further down.
                    order--;
                    y += lineSpacing;
                    if (index >= length - 1) {
                        return;
                    }
                    buffer = new StringBuffer();
                }
            }
        }
        int halfWidth = stringWidth((largeFont ? 1 : 0) + 1024, text) >> 1;
        // Keeps the text strictly inside x 33..257. For example, a 40-pixel-wide text at x=40 has
        // its left edge at 20, so it moves to 33+20+1 = 54.
        if (x - halfWidth <= 33) {
            x = 33 + halfWidth + 1;
        } else if (x + halfWidth >= 257) {
            x = 257 - halfWidth - 1;
        }
        // 257 is the bottom of the clip used in drawFloatingTexts, so a text starting there would
        // never be visible.
        if (!allowOffscreen && y >= 257) {
            return;
        }
        int slot;
        if ((slot = allocateFloatingText(slotCategory, value)) < 0) {
            return;
        }
        floatingTexts[slot].text = text;
        floatingTexts[slot].usesDefaultFont = false;
        floatingTexts[slot].color = color;
        floatingTexts[slot].largeFont = largeFont;
        floatingTexts[slot].y = y << 16;
        floatingTexts[slot].x = x << 16;
        floatingTexts[slot].startTime = gameTime;
        floatingTexts[slot].startY = y << 16;
        floatingTexts[slot].lifetime = lifetime;
        // Rise speed is 16.16 pixels per game-time unit; lifetime must not be 0 or this divides by
        // zero. Score texts use 45<<16 / 1750 = 1685, and truncation makes the full rise 1685*1750
        // >> 16, just under 45 pixels.
        floatingTexts[slot].riseSpeed = (riseDistance << 16) / lifetime;
        floatingTexts[slot].motion = motion;
        floatingTexts[slot].blinkPeriod = blinkPeriod;
        floatingTexts[slot].outlineColor = outlineColor;
        floatingTexts[slot].category = slotCategory;
        floatingTexts[slot].value = value;
    }

    private static void showScore(int value, int x, int y, int colorType) {
        showScoreText(value, x, y, colorType, false);
    }

    private static void showScoreText(int value, int x, int y, int colorType, boolean allowOffscreen) {
        String text = new StringBuffer().append(value).toString();
        int outlineColor = 0;
        switch (colorType) {
            case 1:
                outlineColor = 35066;
                break;
            case 2:
                outlineColor = 14620692;
                break;
            case 3:
                outlineColor = 3264547;
                break;
            case 4:
                outlineColor = 16769821;
                break;
            default:
                break;
        }
        boolean largeFont = value > 1000;
        // Scores above 1000 use the large font. Every score lives 1750 units, rises 45 pixels and
        // is counted in category 1.
        addFloatingText(text, largeFont, 16777215, x, y, 0, outlineColor, 1750, 45, 1, 1, allowOffscreen, 1, value);
    }

    // Category 1 keeps at most three texts; a new one replaces the lowest value if it is higher.
    private static int allocateFloatingText(int category, int value) {
        int slot = -1;
        boolean append = false;
        if (category == 1) {
            int first;
            int last;
            int wrapFirst;
            int wrapLast;
            if (floatingHead + floatingCount < 10) {
                first = floatingHead;
                last = floatingHead + floatingCount - 1;
                wrapFirst = -1;
                wrapLast = -1;
            } else {
                first = floatingHead;
                last = 9;
                wrapFirst = 0;
                wrapLast = floatingHead + floatingCount - 1 - 10;
            }
            int found = 0;
            int lowestSlot = -1;
            int lowestValue = -1;
            int start = 0;
            if (first >= 0) {
                start = first;
            }
            // The scan stops at the third category-1 match, so the lowest value is taken from
            // those three only.
            for (int index = start; index <= last && found < 3; index++) {
                if (floatingTexts[index].category == 1) {
                    found++;
                    if (lowestValue < 0 || floatingTexts[index].value < lowestValue) {
                        lowestSlot = index;
                        lowestValue = floatingTexts[index].value;
                    }
                }
            }
            if (wrapFirst != -1 && found < 3) {
                for (int index = wrapFirst; index <= wrapLast && found < 3; index++) {
                    if (floatingTexts[index].category == 1) {
                        found++;
                        if (lowestValue < 0 || floatingTexts[index].value < lowestValue) {
                            lowestSlot = index;
                            lowestValue = floatingTexts[index].value;
                        }
                    }
                }
            }
            // Three category-1 texts are already present. The new one takes the lowest one's slot
            // in place, so the count stays the same, but only if its value is strictly higher.
            // Otherwise slot stays -1 and the caller drops the text.
            if (found >= 3 && lowestValue < value) {
                slot = lowestSlot;
            } else if (found < 3) {
                append = true;
            }
        } else {
            append = true;
        }
        // Appends at the tail of the ring. For example, head 8 and count 3 after the increment
        // give slot (8+3-1)%10 = 0.
        if (append) {
            floatingCount++;
            slot = (floatingHead + floatingCount - 1) % 10;
        }
        return slot;
    }

    private static void moveFloatingText(FloatingText text) {
        int motion;
        // Only motion 1 moves a text. It moves upward from startY in proportion to elapsed game
        // time, and any other motion value leaves it in place.
        if ((motion = text.motion) == 1) {
            text.y = text.startY - (gameTime - text.startTime) * text.riseSpeed;
        }
    }

    private static int maxLevelCount() {
        return 40;
    }

    private static int unlockedLevelCount() {
        // The saved byte counts unlocked levels beyond the first. initLevelSelect caps the result
        // at maxLevelCount().
        return saveData[5] + 1;
    }

    private static int getSelectedLevel() {
        return selectedLevel;
    }

    private static void setSelectedLevel(int level) {
        selectedLevel = level;
    }

    private static void startLevel(int level) {
        // selectLevel takes a zero-based index, while the selector shows levels from 1.
        selectLevel(level - 1);
        beginGame(false);
    }

    private static void selectNextLevel() {
        int level;
        // Scrolling wraps around: after levelLimit comes level 1, and before level 1 comes
        // levelLimit.
        if ((level = getSelectedLevel()) < levelLimit) {
            level++;
            setSelectedLevel(level);
        } else {
            setSelectedLevel(1);
        }
        lastArrowTime = currentTime;
        lastArrowDirection = 2;
    }

    private static void selectPreviousLevel() {
        int level;
        if ((level = getSelectedLevel()) > 1) {
            level--;
            setSelectedLevel(level);
        } else {
            setSelectedLevel(levelLimit);
        }
        lastArrowTime = currentTime;
        lastArrowDirection = 1;
    }

    private static void handleLevelScroll(boolean force) {
        // Holding a key repeats at most once every 200 ms unless force is set. With only one level
        // unlocked, scrolling does nothing.
        if (levelLimit > 1 && (force || currentTime - lastScrollTime > 200)) {
            lastScrollTime = currentTime;
            if (isKeyDown(131097)) {
                selectPreviousLevel();
                return;
            }
            if (isKeyDown(131095)) {
                selectNextLevel();
            }
        }
    }

    private static void initLevelSelect() {
        levelLimit = unlockedLevelCount();
        maxLevels = maxLevelCount();
        if (levelLimit > maxLevels) {
            levelLimit = maxLevels;
        }
        clearKeys();
        // The selector opens on the highest unlocked level.
        selectedLevel = levelLimit;
        lastScrollTime = 0;
        lastArrowTime = 0;
        numberHeight = fontHeight(1024);
        fontHeight(1025);
        arrowWidth = stringWidth(1024, "<");
        selectorY = 76;
        // The selector is centred on x 120, half the 240-pixel width. For example, arrowWidth 8
        // and numberHeight 20 give width 52, left 94 and right 146.
        selectorWidth = arrowWidth * 4 + numberHeight;
        selectorLeft = 120 - (selectorWidth >> 1);
        selectorRight = selectorLeft + selectorWidth;
    }

    private static void handleLevelSelectKey(int key) {
        handleLevelScroll(true);
        if (keyMatches(key, 262158)) {
            startLevel(selectedLevel);
            clearKeys();
            return;
        }
        if (keyMatches(key, 43)) {
            changeScreen(12, 1);
            return;
        }
    }

    private static void updateLevelSelect() {
        handleLevelScroll(false);
    }

    private static void drawLevelSelect() {
        updateLevelSelect();
        drawBackground();
        int titleTextWidth = stringWidth(1025, texts[55]);
        graphics.setColor(16495675);
        textOutlineColor = 0;
        drawFontString(1025, texts[55], 120 - (titleTextWidth >> 1), 25, 20);
        graphics.setColor(16495403);
        textOutlineColor = 0;
        int level;
        if ((level = getSelectedLevel()) < 1) {
            level = 1;
        }
        // Rounds down to an even size so the arrow's half-height is exact. For example, 21 becomes
        // 20 and its half is 10.
        int arrowSize = numberHeight - numberHeight % 2;
        boolean leftEnabled = levelLimit > 1;
        int leftTipX = selectorLeft;
        int leftTipY = selectorY + (arrowSize >> 1);
        int leftTopX = selectorLeft + (arrowSize >> 1);
        int leftTopY = selectorY;
        int leftBottomX = selectorLeft + (arrowSize >> 1);
        int leftBottomY = selectorY + arrowSize;
        // An arrow stays highlighted for 300 ms after its direction was last used.
        boolean arrowRecent = currentTime - lastArrowTime < 300;
        if (!leftEnabled) {
            drawArrow(leftTipX, leftTipY, leftTopX, leftTopY, leftBottomX, leftBottomY, leftEnabled, false);
        } else {
            boolean highlighted = arrowRecent && lastArrowDirection == 1;
            drawArrow(leftTipX, leftTipY, leftTopX, leftTopY, leftBottomX, leftBottomY, leftEnabled, highlighted);
        }
        String levelText = new StringBuffer().append(level).toString();
        graphics.setColor(16495403);
        textOutlineColor = 0;
        // Anchor 17 is Graphics.HCENTER | Graphics.TOP.
        drawFontString(1024, levelText, selectorLeft + (selectorWidth >> 1), selectorY + (numberHeight >> 3), 17);
        boolean rightEnabled = levelLimit > 1;
        int rightTipX = selectorRight;
        int rightTipY = selectorY + (arrowSize >> 1);
        int rightTopX = selectorRight - (arrowSize >> 1);
        int rightTopY = selectorY;
        int rightBottomX = selectorRight - (arrowSize >> 1);
        int rightBottomY = selectorY + arrowSize;
        if (!rightEnabled) {
            drawArrow(rightTipX, rightTipY, rightTopX, rightTopY, rightBottomX, rightBottomY, rightEnabled, false);
        } else {
            boolean highlighted = arrowRecent && lastArrowDirection == 2;
            drawArrow(rightTipX, rightTipY, rightTopX, rightTopY, rightBottomX, rightBottomY, rightEnabled,
                    highlighted);
        }
        drawSoftKeys(46, 5);
    }

    private static void drawArrow(int x1, int y1, int x2, int y2, int x3, int y3, boolean enabled,
            boolean highlighted) {
        graphics.setColor(0);
        // A black copy offset one pixel left and down is drawn first as a shadow.
        fillTriangle(x1 - 1, y1 + 1, x2 - 1, y2 + 1, x3 - 1, y3 + 1);
        if (highlighted) {
            graphics.setColor(16252827);
        } else if (!enabled) {
            graphics.setColor(13158600);
        } else {
            graphics.setColor(16252827);
        }
        fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    private static void initRandomBits() {
        randomBits = new int[10];
        for (int index = 0; index < 10; index++) {
            randomBits[index] = randomInt(0, 1);
        }
        randomIndex = 0;
    }

    private static void prepareGame() {
        if (needsReset()) {
            gameVars[274] = 0;
            saveGame(true);
        }
        // On first run, tips are switched on (saveData[3] is the flag queueTip and updateTips
        // check), and saveData[4] marks that this has been done.
        if (saveData[4] == 0) {
            saveData[3] = 1;
            saveData[4] = 1;
            saveSettings();
        }
        enterGame();
    }

    private static void handleMenuAction(int action) {
        if (action == 1) {
            closeMenu();
            setState(12);
            return;
        }
        if (action == 20) {
            openOptions();
            return;
        }
        if (action == 11) {
            resumeRequested = true;
            resumeGame();
            return;
        }
        if (action == 0) {
            beginGame(true);
        }
    }
}

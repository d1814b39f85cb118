import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * A single 10×10 board held in static state. A cell's index is y * 10 + x.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] rgbBuffer;
    public static int bufferWidth;
    public static int bufferHeight;
    public static final byte[] IEND_CHUNK = "IEND".getBytes();
    public static final byte[] IDAT_CHUNK = "IDAT".getBytes();
    public static byte[] pngData = new byte[16944];
    public static int gameState;
    public static int nextState;
    public static int speedLevel = 1;
    public static int menuIndex;
    public static int pendingState = -1;
    public static Graphics graphics = null;
    public static boolean repaintPending;
    public static String[] labels = new String[80];
    public static int[] counters = new int[20];
    public static ByteArrayInputStream resourceStream;
    public static boolean soundOn;
    public static boolean vibrationOn;
    public static GameSupport support;
    public static int resourceIndex;
    public static String[] menuItems;
    public static short[] shortBuffer = new short[160];
    public static String statusText;
    public static boolean inited;
    public static int markX;
    public static int markY;
    public static int markCount;
    public static int lifeTime;
    public static Cell[] matrix;
    public static GridPoint[] moveList;
    public static boolean[] pickInt;
    public static int groupLastIndex;
    public static int currentLevel;
    public static int colorsLeft;
    public static int spawnInterval;
    public static int spawnSpeedup;
    public static int spawnCount;
    public static int playTime;
    public static boolean bonusActive;
    public static int bonusStartTime;
    public static int colloidCount;
    public static int[] xTable;
    public static int[] yTable;
    public static int pointerX;
    public static int pointerY;
    public static int pointerState;
    public static int playerScore;
    public static int kursorX;
    public static int kursorY;
    public static boolean moveHorisontaly;
    public static int moveStep;
    public static int cloneCellID;
    public static int pushCellID;
    public static int lastValue;
    public static int lastCount;
    public static boolean playSound;
    public static boolean moveCellsUp;
    public static int moveCellsUpY;
    public static int[] sTable;
    public static int[] matchCells;
    public static boolean[] cellFilled;
    public static int buttonGap;
    public static int[] movedCells;
    public static int lastSpawnTime;
    public static int capturedCell;
    public static int capturedFlags;
    public static int capturedTime;
    public static int secondCell;
    public static int secondFlags;
    public static int secondTime;
    public static boolean capturedShown;
    public static boolean secondShown;
    public static int pushCellIndex;
    public static int freeCellIndex;
    public static boolean spawnPaused;
    public static int[] levelData;
    public static int waveCount;
    public static int waveIndex;
    public static int rowsCounter;
    public static boolean win;
    public static int cursorLine;
    public static int cursorStepTime;
    public static boolean oxygenLacking;
    public static int timeBonus;
    public static int bonusTickTime;
    public static int finalPlayTime;
    public static boolean boardCleared;
    public static boolean levelFinished;
    public static boolean isScoreAdded;
    public static int finishingX;
    public static int finishingY;
    public static int finishRowIndex;
    public static int[] finishStride;
    public static int finishPopupY;
    public static int finishTextY;
    public static int finishTextGap;
    public static int finishColumnDelay;
    public static int finishDelay;
    public static int finishRowsDone;
    public static boolean finishComplete;
    public static boolean isMoveCellsUp;
    public static boolean isMovePushCells;
    public static short[] sineTable;

    /**
     * Pushes the pending cells into the line under the cursor, first from one end, then from the
     * other. When moveHorisontaly is set the walk goes down column kursorX (step 10); otherwise it
     * goes along row kursorY (step 1).
     */
    private static void resolveColumn()
    {
        updateBonusState(false);
        int emptyCount = 0;
        int firstEmpty = -1;
        int firstBlock = -1;
        int firstCreature = -1;
        int creatureCount = 0;
        // Start of the line: column kursorX in column mode, row kursorY otherwise.
        int matrixIndex = moveHorisontaly ? kursorX : kursorY * 10;

        for (int i = 0; i < 10; i++)
        {
            int type = matrix[matrixIndex].cellType;
            sTable[i] = type;

            if (type == 0)
            {
                emptyCount++;

                if (firstEmpty == -1)
                {
                    firstEmpty = i;
                }
            }
            else if (type == 5 && firstBlock == -1)
            {
                firstBlock = i;
            }
            else if (type == 6)
            {
                creatureCount++;

                if (firstCreature == -1)
                {
                    firstCreature = i;
                }
            }

            matrixIndex += moveHorisontaly ? 10 : 1;
        }

        moveCellsUp = moveHorisontaly;
        moveCellsUpY = moveCellsUp ? kursorX : kursorY;

        int shifted;
        // Runs the fill from the near end first. The return value (0 or 1, not the slide distance)
        // comes off emptyCount so the far-end pass below sees what is left.
        if ((emptyCount > 0 || firstCreature != -1) && (shifted = matchRun(emptyCount, 10, firstEmpty, firstBlock, firstCreature, false)) >= 0)
        {
            cloneCellID = nextSlotValue();
            isMoveCellsUp = true;
            emptyCount -= shifted;
        }

        if (emptyCount > 0 || creatureCount > 0)
        {
            // The far-end pass reuses matchRun on the mirrored line. The array is reversed back
            // before storeColumn writes it.
            reverseArray(sTable);

            int reversedBlock = -1;
            int reversedEmpty = -1;
            int reversedCreature = -1;
            int reversedEmptyCount = 0;
            int reversedCreatureCount = 0;

            for (int i = 0; i < 10; i++)
            {
                if (sTable[i] == 0)
                {
                    reversedEmptyCount++;

                    if (reversedEmpty == -1)
                    {
                        reversedEmpty = i;
                    }
                }
                else if (sTable[i] == 5 && reversedBlock == -1)
                {
                    reversedBlock = i;
                }
                else if (sTable[i] == 6)
                {
                    reversedCreatureCount++;

                    if (reversedCreature == -1)
                    {
                        reversedCreature = i;
                    }
                }
            }

            if ((reversedEmptyCount > 0 || reversedCreatureCount > 0) && matchRun(reversedEmptyCount, 10, reversedEmpty, reversedBlock, reversedCreature, true) >= 0)
            {
                pushCellID = nextSlotValue();
                isMovePushCells = true;
            }

            reverseArray(sTable);
        }

        if (isMoveCellsUp || isMovePushCells)
        {
            storeColumn();
            playSound = true;
        }

        // sTable must be all zero between calls.
        for (int i = 0; i < 10; i++)
        {
            sTable[i] = 0;
        }
    }

    /**
     * Works on sTable ordered from the entry end: slot 0 is where the new cell enters. Types: 0
     * empty, 5 block, 6 creature. Returns -1 when nothing entered, 0 when a creature was taken or
     * shoved, and 1 when a plain cell slid in. On success slot `shift` gets the pending ID.
     */
    private static int matchRun(int emptyCount, int size, int firstEmpty, int firstBlock, int firstCreature, boolean reversed)
    {
        int shift = 0;
        int result = -1;

        if (sTable[0] == 0)
        {
            if (emptyCount != size)
            {
                for (int i = 1; i < size; i++)
                {
                    if (sTable[i] == 6)
                    {
                        int column = columnIndex(i, reversed);
                        int index = rowIndex(i, reversed) * 10 + column;
                        int pending = reversed ? pushCellIndex : freeCellIndex;

                        // A creature is taken when it is at the far end, is followed by a type
                        // 1..5 cell, or sits in the middle of an otherwise empty line. In every
                        // case the slot one deeper must not already be the other pass's pending
                        // target: the forward pass checks freeCellIndex and the reversed pass
                        // checks pushCellIndex.
                        if (!reversed && i == 9 || (i == size - 1 || 1 <= sTable[i + 1] && sTable[i + 1] <= 5
                                || (i == 4 || i == 5) && emptyCount == 9) && nextIndex(index, reversed, false) != pending)
                        {
                            result = 0;
                            setCell((reversed ? 1 : 0) + 1, index);
                            shift++;
                            startEffect(2, moveDuration((shift + 1) * 15));
                            colloidCount--;
                            playerScore += 200;
                            break;
                        }

                        result = 0;
                        int next;

                        // When the creature cannot be taken, it is queued one slot back toward the
                        // entry. Past the far end it gets the -2/-3 off-board marker instead.
                        if (i == 9)
                        {
                            next = -2 - (reversed ? 1 : 0);
                        }
                        else
                        {
                            next = nextIndex(index, reversed, true);
                        }

                        if (reversed)
                        {
                            freeCellIndex = next;
                            break;
                        }

                        pushCellIndex = next;
                        break;
                    }

                    if (sTable[i] != 0)
                    {
                        result = 1;
                        break;
                    }

                    shift++;
                }
            }
            else
            {
                // With an empty line the cell stops at the middle slot: (10 - 1) >> 1 = 4.
                shift = size - 1 >> 1;
                result = 1;
            }

            // 15 pixels per slot, and the offset is negative on the forward side. For example,
            // shift 4 gives -75, and moveDuration(75) = 750.
            int offset = (shift + 1) * 15;

            if (!reversed)
            {
                offset *= -1;
            }

            slideSlot(shift, offset, reversed);
        }
        else if (firstBlock == -1 || firstEmpty <= firstBlock || firstCreature == firstBlock - 1 && firstBlock > 0
                || firstEmpty > firstBlock && firstCreature < firstBlock && firstCreature != -1)
        {
            int start = firstEmpty;
            boolean skipShift = false;
            result = 1;

            // A creature at the entry with an empty slot behind it is shoved out instead of
            // captured. The cell is then re-placed at a random empty spot through
            // clearPendingCell.
            if (firstCreature == 0 && sTable[1] == 0)
            {
                skipShift = true;
                result = -1;
                int next = -2 - (reversed ? 1 : 0);

                if (reversed)
                {
                    freeCellIndex = next;
                    clearPendingCell(-3);
                }
                else
                {
                    pushCellIndex = next;
                    clearPendingCell(-2);
                }
            }
            else if (firstCreature != -1 && (firstCreature < firstEmpty || firstEmpty == -1 && (firstBlock == -1 || firstBlock > firstCreature)))
            {
                result = 0;
                start = firstCreature;
                int column = columnIndex(firstCreature, reversed);
                setCell((reversed ? 1 : 0) + 1, rowIndex(start, reversed) * 10 + column);

                if (!inited)
                {
                    playEffect(2, 5, 1);
                }

                colloidCount--;
                playerScore += 200;
            }
            else if (firstCreature != -1 && firstEmpty == -1 && firstBlock != -1 && firstBlock < firstCreature)
            {
                return -1;
            }

            if (!skipShift)
            {
                // Shifts every slot from start back to 1 one step away from the entry, deepest
                // first, so no value is overwritten before it is copied.
                for (int i = start; i > 0; i--)
                {
                    int column = columnIndex(i - 1, reversed);
                    int row = rowIndex(i - 1, reversed);
                    int index = row * 10 + column;

                    // A cell leaving a marked group: re-check the rest of that group
                    if ((matrix[index].flags & 0xf0) != 0)
                    {
                        allUnselectAll();
                        allDeselect();
                        int groupSize = collectGroup(column, row);

                        for (int k = 0; k < groupSize; k++)
                        {
                            matchCells[k] = moveList[k].moveScrolls * 10 + moveList[k].moveXY;
                        }

                        // The moving cell is blanked and unmarked while its old group is
                        // re-flooded. Members whose remaining group is under 3 lose their mark.
                        // Only the type is restored afterwards, so the moved cell stays unmarked.
                        int savedType = matrix[index].cellType;
                        matrix[index].cellType = 0;
                        matrix[index].flags &= ~0xf0;

                        if (groupSize >= 3)
                        {
                            for (int k = 0; k < groupSize; k++)
                            {
                                int member;

                                if ((member = matchCells[k]) != index && !pickInt[member])
                                {
                                    allUnselectAll();
                                    allDeselect();
                                    int remaining;

                                    if ((remaining = floodGroup(member % 10, member / 10, 0, true)) < 3)
                                    {
                                        for (int m = 0; m < remaining; m++)
                                        {
                                            matrix[moveList[m].moveScrolls * 10 + moveList[m].moveXY].flags &= ~0xf0;
                                        }
                                    }
                                }
                            }

                            allUnselectAll();
                        }

                        matrix[index].cellType = savedType;
                    }

                    sTable[i] = sTable[i - 1];
                    int target = nextIndex(index, reversed, false);

                    // The 0xf00 bit travels with the cell to its new slot.
                    if ((matrix[index].flags & 0xf00) != 0)
                    {
                        matrix[index].flags &= ~0xf00;
                        matrix[target].flags |= 0xf00;
                    }

                    // A cell at rest gets a fresh slide. A cell still animating hands its
                    // animation state to the target instead.
                    if (matrix[index].showReady == 0 && matrix[index].sinusLength == 0)
                    {
                        slideSlot(i, reversed ? 15 : -15, reversed);
                    }
                    else
                    {
                        copySlot(index, target);
                    }
                }

                // The entry slot slides in last, after the rest of the line has moved over.
                slideSlot(0, reversed ? 15 : -15, reversed);
            }
        }

        if (result >= 0)
        {
            sTable[shift] = reversed ? pushCellID : cloneCellID;
        }

        return result;
    }

    /**
     * Slot 1 is the forward pass and slot 2 the reversed pass. Each keeps its own captured cell,
     * its flags and the time it was taken.
     */
    private static void setCell(int slot, int cellIndex)
    {
        int flags = matrix[cellIndex].flags;

        if (slot == 1)
        {
            capturedShown = false;
            capturedCell = cellIndex;
            capturedFlags = flags;
            capturedTime = lifeTime;
            return;
        }

        secondShown = false;
        secondCell = cellIndex;
        secondFlags = flags;
        secondTime = lifeTime;
    }

    private static int moveDuration(int distance)
    {
        return absInt(distance) * 1500 / 150;
    }

    private static void slideSlot(int position, int offset, boolean reversed)
    {
        setSlotVelocity(columnIndex(position, reversed), rowIndex(position, reversed), offset, moveDuration(offset), moveHorisontaly ? 1 : 0, 256);
    }

    /**
     * forward=false gives the slot one step deeper from the entry, and forward=true gives one step
     * back toward it. For example, on a row pass that is not reversed, index 23 goes to 24 or 22.
     * In column mode the step is 10.
     */
    private static int nextIndex(int index, boolean reversed, boolean forward)
    {
        int step = forward ? 1 : -1;
        int next;

        if (moveHorisontaly)
        {
            next = index + 10 * (reversed ? step : -step);
        }
        else
        {
            next = index + (reversed ? step : -step);
        }

        return next;
    }

    /**
     * Maps a line slot to a board x. Reversed passes mirror the slot, so slot 0 is x 9.
     */
    private static int columnIndex(int position, boolean reversed)
    {
        if (moveHorisontaly)
        {
            return kursorX;
        }

        if (reversed)
        {
            return 9 - position;
        }

        return position;
    }

    private static int rowIndex(int position, boolean reversed)
    {
        if (moveHorisontaly)
        {
            return reversed ? 9 - position : position;
        }

        return kursorY;
    }

    private static void storeColumn()
    {
        int index = moveCellsUp ? moveCellsUpY : moveCellsUpY * 10;

        for (int i = 0; i < 10; i++)
        {
            matrix[index].cellType = sTable[i];
            index += moveCellsUp ? 10 : 1;
        }
    }

    private static void markColumnMatches()
    {
        allUnselectAll();
        allDeselect();
        int columnX = 0;

        if (moveCellsUp)
        {
            columnX = moveCellsUpY;
        }

        int columnY = 0;

        if (!moveCellsUp)
        {
            columnY = moveCellsUpY;
        }

        for (int i = 0; i < 10; i++)
        {
            if ((matrix[columnY * 10 + columnX].flags & 0xf0) == 0)
            {
                markGroup(columnX, columnY, false, false);
            }

            if (moveCellsUp)
            {
                columnY++;
            }
            else
            {
                columnX++;
            }
        }

        updateLevelClear();
    }

    /**
     * A group of 3 or more gets the 0xf0 match bit on every member and scores 10. A smaller group
     * only clears the selection state. An empty result clears the start cell's mark.
     */
    private static void markGroup(int x, int y, boolean reset, boolean checkClear) {
        if (reset) {
            allUnselectAll();
            allDeselect();
        }

        int groupSize;
        if ((groupSize = collectGroup(x, y)) >= 3) {
            for (int i = 0; i <= groupLastIndex; i++) {
                int index = moveList[i].moveScrolls * 10 + moveList[i].moveXY;
                matrix[index].flags |= 0xf0;
            }

            allUnselectAll();
            allDeselect();
            if (checkClear) updateLevelClear();
            playerScore += 10;
            return;
        }

        if (groupSize > 0) {
            allUnselectAll();
            allDeselect();
            return;
        }

        matrix[y * 10 + x].flags &= ~0xf0;
    }

    /**
     * The board counts as cleared when every colored cell (types 1..4) carries the match bit. A
     * board with no colored cells is cleared too.
     */
    private static void updateLevelClear()
    {
        boolean cleared = true;

        for (int i = 0; i < 100; i++)
        {
            if (1 <= matrix[i].cellType && matrix[i].cellType <= 4 && (matrix[i].flags & 0xf0) == 0)
            {
                cleared = false;
                break;
            }
        }

        boardCleared = cleared;

        if (cleared)
        {
            adScore();
        }
    }

    private static int comboScore(int groupSize) {
        if (groupSize < 3) {
            return 0;
        }
        switch (groupSize) {
            case 3:
                return 30;
            case 4:
                return 50;
            case 5:
                return 75;
            case 6:
                return 100;
            case 7:
                return 150;
            case 8:
                return 200;
            case 9:
                return 250;
            default:
                return 300;
        }
    }

    private static void resetHint() {
        lastValue = -1;
        lastCount = 0;
    }

    /**
     * Returns a color not yet done. When all are done, the current cloneCellID is kept.
     */
    private static int nextSlotValue() {
        int value;
        if ((value = pickHintValue(-1)) == -1) {
            return cloneCellID;
        }

        if (value == lastValue) {
            ++lastCount;
        } else {
            lastCount = 0;
        }

        // Avoid handing out the same color too many times in a row
        if (lastCount > 4) {
            int previous = value;
            if ((value = pickHintValue(value)) == -1) value = previous;
        }

        lastValue = value;
        return value;
    }

    /**
     * Starts at a random color 1..4, walks up or down with wrap-around, and visits each color
     * once. Returns -1 when every color is done or excluded.
     */
    private static int pickHintValue(int excluded) {
        int color = randomRange(1, 4);
        int step = randomRange(0, 1) == 0 ? 1 : -1;

        for (int i = 0; i < 4; ++i) {
            if (!cellFilled[color - 1] && color != excluded) return color;

            if ((color += step) > 4) {
                color = 1;
            } else if (color < 1) {
                color = 4;
            }
        }

        return -1;
    }

    private static void setCompleteFlag() {
        levelFinished = true;
        isScoreAdded = false;
    }

    private static void startBonus() {
        win = true;
        int remaining;
        if ((remaining = 30000 - playTime) < 0) {
            remaining = 0;
        }

        // The bonus falls linearly over the first 30000 of play time. For example, playTime 12000
        // leaves 18000, giving 5000 * 18000 / 30000 = 3000. From 30000 on, the bonus is 0.
        timeBonus = 5000 * remaining / 30000;
        bonusActive = true;
        bonusStartTime = lifeTime;
        bonusTickTime = lifeTime;
        finalPlayTime = playTime;
    }

    private static void spawnTimedCells() {
        // Only empty, unheld cells receive spawns. The interval shrinks by spawnSpeedup after each
        // spawn and never goes below 430.
        if (!spawnPaused && spawnInterval > 0 && lifeTime - lastSpawnTime > spawnInterval) {
            for (int i = 0; i < spawnCount; i++) {
                int cell;
                if ((cell = findEmptyCell(0, 0, false)) >= 0) {
                    matrix[cell].cellType = nextSlotValue();
                    // Later spawns in the same batch get shorter slides: 500, 400, 300 and so on.
                    setSlotVelocity(cell % 10, cell / 10, 120, 500 - i * 100, 2, 256);
                }
            }

            lastSpawnTime = lifeTime;
            spawnInterval -= spawnSpeedup;

            if (spawnInterval < 430) {
                spawnInterval = 430;
            }
        }
    }

    /**
     * levelData[1 + wave] holds the cell count for each wave, and the preset types start at
     * rowsCounter. Once the waves run out, the last wave is reused with 1 + waveIndex - waveCount
     * extra random cells. For example, with waveCount 3 and waveIndex 4, that is 2 extra cells.
     */
    private static void spawnRow() {
        boardCleared = false;

        int wave = minInt(waveIndex, waveCount - 1);
        int presetCount;
        int total = presetCount = levelData[1 + wave];

        if (waveIndex >= waveCount)
        {
            total += 1 + waveIndex - waveCount;
        }

        for (int i = 0; i < total; i++)
        {
            int type = 7;

            if (i < presetCount)
            {
                type = levelData[rowsCounter + i];
            }

            boolean evenOnly = false;

            if (type == 5)
            {
                evenOnly = true;
            }

            int cell;
            if ((cell = findEmptyCell(0, 0, evenOnly)) >= 0)
            {
                // Type 7 becomes a random color 1..4, and 17 becomes 11..14. Type 5 is placed only
                // where both x and y are even.
                if (type == 7 || type == 17)
                {
                    int base;

                    if (type == 17)
                    {
                        base = 10;
                    }
                    else
                    {
                        base = 0;
                    }

                    type = base + randomRange(1, 4);
                }

                matrix[cell].cellType = type;
                setSlotVelocity(cell % 10, cell / 10, 120, 500 - i * 100, 2, 256);
            }
        }

        waveIndex++;

        // rowsCounter stops advancing at the last wave, so its presets are the ones repeated.
        if (waveIndex < waveCount)
        {
            rowsCounter += presetCount;
        }

        applyLevelRewards();

        if (colloidCount > 0)
        {
            movedCells = null;
            // Sized to colloidCount. It holds the destinations already filled in one pass of
            // moveFreeCells.
            movedCells = fillInts(colloidCount, -1);
        }

        cloneCellID = nextSlotValue();
        pushCellID = nextSlotValue();
    }

    /**
     * Every 1000 to 4000 time units, each creature tries the four directions in turn from a random
     * start and moves into the first empty neighbour. Destinations are recorded so a creature that
     * moved to a higher index is not moved again in the same scan.
     */
    private static void moveFreeCells()
    {
        if (colloidCount <= 0)
        {
            return;
        }

        int movedCount = 0;

        if (lifeTime >= buttonGap)
        {
            for (int cell = 0; cell < 100; cell++)
            {
                boolean alreadyMoved = false;

                for (int k = 0; k < movedCount; k++)
                {
                    if (cell == movedCells[k])
                    {
                        alreadyMoved = true;
                    }
                }

                if (!alreadyMoved && matrix[cell].cellType == 6)
                {
                    int x = cell % 10;
                    int y = cell / 10;
                    int direction = randomRange(0, 3);

                    for (int attempt = 0; attempt <= 3; attempt++)
                    {
                        direction = (direction + 1) % 4;
                        int target = -1;

                        switch (direction)
                        {
                            case 0:

                                if (y > 0)
                                {
                                    target = cell - 10;
                                }

                                break;

                            case 1:

                                if (y < 9)
                                {
                                    target = cell + 10;
                                }

                                break;

                            case 2:

                                if (x < 9)
                                {
                                    target = cell + 1;
                                }

                                break;

                            case 3:

                                if (x > 0)
                                {
                                    target = cell - 1;
                                }

                                break;

                            default:
                                break;
                        }

                        if (target > -1 && moveCell(cell, target))
                        {
                            movedCells[movedCount] = target;
                            movedCount++;
                            break;
                        }
                    }
                }
            }

            buttonGap = lifeTime + randomRange(1000, 4000);
        }
    }

    /**
     * Moves a creature only into an empty cell. This wipes the source flags and stores a direction
     * code in the target flags: -10 gives 0, +1 gives 1, +10 gives 2, -1 gives 3.
     */
    private static boolean moveCell(int from, int to) {
        if (matrix[to].cellType != 0) {
            return false;
        }
        matrix[from].cellType = 0;
        matrix[from].flags = 0;
        matrix[to].cellType = 6;
        int delta = to - from;
        int direction = 0;
        switch (delta) {
            case -10:
                direction = 0;
                break;
            case -1:
                direction = 3;
                break;
            case 1:
                direction = 1;
                break;
            case 10:
                direction = 2;
                break;
            default:
                break;
        }
        matrix[to].flags = direction;
        int offset = 15;
        if (delta > 0) {
            offset = -15;
        }
        int x = to % 10;
        int y = to / 10;
        int sameRow = 0;
        if (from / 10 == to / 10) {
            sameRow = 1;
        }
        // The slide axis is 0 within a row and 1 across rows, as in slideSlot. The offset sign is
        // opposite to the index change.
        setSlotVelocity(x, y, offset, 500, 1 - sameRow, 64);
        return true;
    }

    private static void startLevelAdvance() {
        isMoveCellsUp = true;
        isMovePushCells = true;
        finishLevel(currentLevel + 1);
    }

    /**
     * The marker is -2 or -3. Whichever pending index matches is re-placed at a random empty cell
     * and then reset to -1.
     */
    private static boolean clearPendingCell(int marker) {
        boolean cleared = false;

        if (pushCellIndex == marker) {
            placePendingCell(pushCellIndex);
            pushCellIndex = -1;
            cleared = true;
        }

        if (freeCellIndex == marker) {
            placePendingCell(freeCellIndex);
            freeCellIndex = -1;
            cleared = true;
        }

        return cleared;
    }

    private static boolean placePendingCell(int source) {
        int cell;

        if ((cell = findEmptyCell(0, 0, false)) >= 0) {
            int toX = cell % 10;
            int toY = cell / 10;
            int fromX;
            int fromY;
            int type;
            // -2 and -3 stand for the cells waiting outside either end of the line
            if (source == -2) {
                fromX = moveCellsUp ? moveCellsUpY : -1;
                fromY = moveCellsUp ? -1 : moveCellsUpY;
                type = cloneCellID;
            } else if (source == -3) {
                // Off-board start points (-1 or 10) make the cell fly in from beyond the matching
                // end of the line.
                fromX = moveCellsUp ? moveCellsUpY : 10;
                fromY = moveCellsUp ? 10 : moveCellsUpY;
                type = pushCellID;
            } else {
                fromX = source % 10;
                fromY = source / 10;
                type = matrix[source].cellType;
                matrix[source].cellType = 0;
            }

            matrix[cell].cellType = type;
            launchSlot(fromX, fromY, toX, toY);
        }

        return cell >= 0;
    }

    /**
     * Scans all 100 cells once from a random start, wrapping past 99. Skips cells with the 0xf00
     * bit set. evenOnly accepts only cells with both x and y even. Returns -1 if none match.
     */
    private static int findEmptyCell(int minType, int maxType, boolean evenOnly) {
        int cell = randomRange(0, 99);
        int tried = 0;

        while (tried < 100) {
            cell %= 100;
            int type = matrix[cell].cellType;
            if (minType <= type && type <= maxType && (matrix[cell].flags & 0xf00) == 0
                    && (!evenOnly || (cell % 10 & 1) != 1 && (cell / 10 & 1) != 1)) {
                return cell;
            }
            tried++;
            cell++;
        }

        return -1;
    }

    /**
     * A finished color is excluded from later picks. Pending IDs of that color are re-picked only
     * while other colors remain. Returns whether any colors remain.
     */
    private static boolean markColorDone(int color) {
        cellFilled[color - 1] = true;
        colorsLeft--;

        if (colorsLeft > 0) {
            if (cloneCellID == color) {
                cloneCellID = nextSlotValue();
            }

            if (pushCellID == color) {
                pushCellID = nextSlotValue();
            }
        }

        return colorsLeft > 0;
    }

    private static void startCursor() {
        oxygenLacking = true;
        cursorLine = -1;
        cursorStepTime = 0;
    }

    private static void stopCursor() {
        oxygenLacking = false;
        cursorLine = moveHorisontaly ? kursorX : kursorY;
    }

    /**
     * While oxygenLacking is set the line cycles 0..9, one step per 50 time units. It starts at
     * -1, so the first step lands on 0.
     */
    private static void updateCursor() {
        if (oxygenLacking) {
            if (lifeTime - cursorStepTime >= 50) {
                cursorLine = ++cursorLine % 10;
                cursorStepTime = lifeTime;
            }
            return;
        }

        cursorLine = moveHorisontaly ? kursorX : kursorY;
    }

    /**
     * Slots are 15 wide from 48. For example, 48..62 gives 0 and 63 gives 1.
     */
    private static int keyToSlot(int position) {
        int slot = -1;

        if (position >= 48 && position <= 198) {
            slot = (position - 48) / 15;
        }

        return slot;
    }

    /**
     * Rows are 15 tall, and the first ends at 107. For example, 107 gives 0, 120 gives 1, and
     * anything above 242 gives 9.
     */
    private static int levelForScore(int position) {
        int limit = 107;

        for (int row = 0; row <= 9; row++) {
            if (position <= limit) {
                return row;
            }

            limit += 15;
        }

        return 9;
    }

    private static String levelHeader() {
        String header;

        // Bands: levels 0–8, 9–18, 19–28, and 29 on.
        if (currentLevel <= 8) {
            header = labels[65];
        } else if (currentLevel <= 18) {
            header = labels[66];
        } else if (currentLevel <= 28) {
            header = labels[67];
        } else {
            header = labels[68];
        }

        return header;
    }

    private static String levelSubtitle() {
        String subtitle = "";

        // Only the first level of each band has a subtitle. Every other level gets an empty
        // string.
        if (currentLevel == 0) {
            subtitle = labels[69];
        } else if (currentLevel == 9) {
            subtitle = labels[70];
        } else if (currentLevel == 19) {
            subtitle = labels[71];
        } else if (currentLevel == 29) {
            subtitle = labels[72];
        }

        return subtitle;
    }

    private static void initLayout() {
        finishingX = 0;
        finishingY = 0;
        finishRowIndex = 0;
        finishStride = new int[10];

        for (int i = 0; i < 10; ++i) {
            finishStride[i] = 0;
        }

        finishColumnDelay = 0;
        finishDelay = 0;
        finishRowsDone = 0;
        finishComplete = false;
        resetPopup();
        int threshold = (-62 << 14) / (sqrtApprox(11588) >> 4);

        // Each search keeps the earlier value if no table entry passes the threshold.
        for (int i = 256; i < 384; ++i) {
            if (threshold > sineTable[i]) {
                finishPopupY = i;
                break;
            }
        }

        int limit = (-62 << 14) / (sqrtApprox(7688) >> 4);

        for (int i = 386; i < 512; ++i) {
            if (limit < sineTable[i]) {
                // Stores the index just before the first entry above the limit.
                finishTextY = i - 1;
                break;
            }
        }

        finishTextGap = finishTextY - finishPopupY;
    }

    private static void resetLayout() {
        finishStride = null;
        finishColumnDelay = 0;
        finishDelay = 0;
        finishRowsDone = 0;
        finishComplete = false;
    }
}

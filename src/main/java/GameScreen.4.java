import com.nokia.mid.sound.Sound;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen
extends GameCanvas
implements Runnable {
    public static int[] intValues;
    public static int primaryValue;
    public static int secondaryValue;
    public static final byte[] IDAT_TAG = "IDAT".getBytes();
    public static int counterValue;
    public static int tickValue;
    public static int timerValue;
    /**
     * Slots 97 to 107 hold the digit and point glyphs drawn by drawText.
     */
    public static Image[] images = new Image[125];
    public static int stepValue;
    public static int indexValue = 0;
    public static PlayerListener playerListener = new PlayerListener() {
        public final void playerUpdate(Player player, String event, Object data) {}
    };
    public static Sound[] sounds;
    /**
     * FACE_PROPORTIONAL, STYLE_BOLD, SIZE_SMALL.
     */
    public static Font bigFont = Font.getFont(64, 1, 8);
    /**
     * FACE_SYSTEM, STYLE_PLAIN, SIZE_SMALL.
     */
    public static Font smallFont2 = Font.getFont(0, 0, 8);
    public static int currentValue;
    public static int originX = 0;
    public static int originY = 0;
    public static int canvasWidth = 240;
    public static int lastArrow;
    public static boolean redrawNeeded;
    public static boolean optionFlag;
    public static int[] quadValues = new int[4];
    public static boolean stateFlag;
    public static boolean textDirty;
    public static int[] keyQueue = new int[20];
    public static boolean[] keyDown = new boolean[110];
    public static boolean frameRequested;
    public static Graphics graphics;
    public static boolean painted;
    public static boolean inBackground;
    public static boolean skipRefresh;
    public static boolean paused;
    public static boolean firstInputFrame;
    public static Thread gameThread;
    public static GameScreen instance;
    public static int progressValue;
    public static int[] intBuffer;
    public static String currentText;
    // Six shorts per text run (start, length, x, y, width, height); negative entries switch font or color.
    public static short[] textRuns = new short[960];
    /**
     * Index 0 is the top. Each finished line, and each row inside a centred image, adds one start,
     * up to 160.
     */
    public static short[] lineOffsets = new short[160];
    // Four shorts per inline image (id, x, y, height).
    public static short[] inlineImages = new short[80];
    public static int runCount;
    public static int inlineImageCount;
    public static int lastPageLine;
    public static int lineCount;
    public static int visibleHeight;
    public static int textHeight;
    public static int alignMode;
    public static int verticalAlign;
    public static int maxScroll;
    public static int savedFont;
    public static int savedWidth;
    public static int savedHeight;
    public static String savedText;
    public static int boxX;
    public static int boxY;
    public static int boxWidth;
    public static int boxHeight;
    public static int textX;
    public static int textY;
    public static int maxLineWidth;
    public static int boxStyle;
    public static int scrollLine;
    public static boolean layoutReady;
    public static String inputText;
    public static boolean textInputActive;
    public static int maxInputLength;
    public static int lastInputKey;
    public static int lastInputTime;
    public static int charCycle;
    public static byte[] keyCharOffsets;
    public static byte[] keyChars;
    public static boolean inputDone;
    public static Random random;
    public static int[] randomTable;
    public static int[] intTable;

    /**
     * Splits text into runs, tags, inline images and line offsets for the given width; height is
     * how much shows at once. With save set, the inputs are kept in the saved fields. Y values
     * count from the top of the whole text.
     */
    private static void layoutText(int style, int font, String text, int width, int height, boolean save, boolean centered) {
        scrollLine = 0;
        lineCount = 0;
        int lastRefresh = (int) System.currentTimeMillis();
        layoutReady = false;
        if (save) {
            savedFont = font;
            savedWidth = width;
            savedHeight = height;
            savedText = text;
        }
        alignMode = style;
        currentText = null;
        currentText = text;
        visibleHeight = height;
        runCount = 0;
        lastPageLine = 0;
        int runIndex = 0;
        int pos = 0;
        int itemX = 0;
        int lineY = 0;
        int lineHeight = fontHeight(font);
        int spaceWidth = stringWidth(font, " ");
        int rowHeight = 0;
        int align = centered ? 2 : 0;
        lineOffsets[0] = 0;
        int lineIndex = 1;
        int cursorX = 0;
        int rightEdge = width;
        int imageIndex = 0;
        int wrapLeft = 0;
        int wrapRight = rightEdge;
        int imageBottom = -1;
        int vAlignImageStart = 0;
        int hAlignImageStart = 0;
        int wordWidth = 0;
        int vAlignRunStart = 0;
        int alignChanged = 0;
        int hAlignRunStart = 0;
        int lineStartX = 0;
        int lineEndX = 0;
        int nextAlign = align;
        int length = text.length();
        while (pos < length) {
            // Long layouts keep the screen alive by refreshing every 250 ms, unless both
            // inBackground and skipRefresh are set. Keeping only the low 32 bits of the clock does
            // no harm because the difference is cast back to int.
            if ((!inBackground || !skipRefresh && inBackground) && (int) (System.currentTimeMillis() - lastRefresh) > 250) {
                refreshDisplay();
                lastRefresh = (int) System.currentTimeMillis();
            }
            char ch = text.charAt(pos);
            pos++;
            int lineBreak = 0;
            int hardBreak = 0;
            switch (ch) {
                case '\n':
                    // A newline beside a floating image drops the next line below the image and
                    // ends the wrap.
                    if (lineY < imageBottom - rowHeight) {
                        lineY = imageBottom - rowHeight;
                    }
                    imageBottom = -1;
                    lineBreak = 1;
                    hardBreak = 1;
                    break;
                // Tags of the form <code>number: font (0x13), image (0x19), color (0x1b), floating image (0x1c)
                case '\u0013':
                case '\u0019':
                case '\u001b':
                case '\u001c':
                    {
                        int tagStart = pos - 1;
                        int tagValue = 0;
                        // The digits after a tag code must end with a ':', which this loop
                        // searches for. '0' is char 48.
                        for (; text.charAt(pos) != ':'; pos++) {
                            tagValue = tagValue * 10 + (text.charAt(pos) - 48);
                        }
                        pos++;
                        if (ch != '\u0019' && ch != '\u001c') {
                            if (ch == '\u001b') {
                                // Color tags are stored as -(value + 16384) so the drawer can tell
                                // them from font tags. Example: color 5 becomes -16389, and the
                                // drawer computes 16389 - 1 - 16383 = 5.
                                textRuns[runIndex++] = (short) -(tagValue + 1 + 16383);
                                break;
                            }
                            // A font tag takes one short, -(value + 1). Values must stay below
                            // 16383 or the drawer reads them as colors. When drawing, tag 0
                            // restores the caller's font.
                            textRuns[runIndex++] = (short) -(tagValue + 1);
                            spaceWidth = stringWidth(font = selectedFont(), " ");
                            lineHeight = fontHeight(font);
                            // Only an empty line takes the new font's height as its row height; on
                            // a line with content, each run raises the row when it is placed.
                            if (cursorX == lineStartX) {
                                rowHeight = lineHeight;
                            }
                            break;
                        }
                        int packedSize = inlineImageSize();
                        int imgWidth = packedSize >> 16 & 0xFFFF;
                        int imgHeight = packedSize & 0xFFFF;
                        if (ch == '\u0019') {
                            itemX = cursorX;
                            // An inline image that would pass the right edge rewinds to its tag
                            // and breaks the line, so the tag is read again on the next line. An
                            // image wider than the whole box is placed anyway, or it would rewind
                            // forever.
                            if ((cursorX += imgWidth) > rightEdge && width >= imgWidth) {
                                pos = tagStart;
                                lineBreak = 1;
                                break;
                            }
                            inlineImages[imageIndex++] = (short) tagValue;
                            inlineImages[imageIndex++] = (short) itemX;
                            inlineImages[imageIndex++] = (short) lineY;
                            inlineImages[imageIndex++] = (short) imgHeight;
                            if (rowHeight < imgHeight) {
                                rowHeight = imgHeight;
                            }
                            lineEndX = cursorX;
                            if (pos == length) {
                                lineBreak = 1;
                            }
                            break;
                        }
                        // A floating image is placed only at the start of a line. Anywhere else,
                        // the line is broken and the tag is read again from tagStart.
                        if (cursorX == 0) {
                            switch (align) {
                                case 0:
                                    itemX = 0;
                                    wrapLeft = imgWidth;
                                    cursorX = imgWidth;
                                    break;
                                case 1:
                                    {
                                        int leftX = width - imgWidth;
                                        itemX = leftX;
                                        wrapRight = leftX;
                                        rightEdge = leftX;
                                        break;
                                    }
                                case 2:
                                    itemX = (width - imgWidth) / 2;
                                    rowHeight = imgHeight;
                                    lineBreak = 1;
                                    hardBreak = 1;
                                    // A centred floating image takes rows of its own. One line
                                    // offset per lineHeight inside it lets scrolling step through
                                    // the image line by line.
                                    for (int y = lineHeight; y < imgHeight; y += lineHeight) {
                                        lineOffsets[lineIndex] = (short) (lineY + y);
                                        lineIndex++;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            lineStartX = cursorX;
                            // Text keeps wrapping beside the image until lineY passes imageBottom;
                            // the 2 leaves a gap below it.
                            imageBottom = lineY + imgHeight + 2;
                            inlineImages[imageIndex++] = (short) tagValue;
                            inlineImages[imageIndex++] = (short) itemX;
                            inlineImages[imageIndex++] = (short) lineY;
                            inlineImages[imageIndex++] = (short) imgHeight;
                            // Moving both start markers past the image keeps line alignment and
                            // vertical centring from shifting it.
                            vAlignImageStart = imageIndex;
                            hAlignImageStart = imageIndex;
                            break;
                        }
                        lineBreak = 1;
                        hardBreak = 1;
                        pos = tagStart;
                        break;
                    }
                // Alignment switches: left, right, centre
                case '\u0014':
                case '\u0015':
                case '\u0016':
                    alignChanged = 1;
                    nextAlign = ch - 20;
                    // Leaving centred text, or switching from right to left in centred layout,
                    // ends a line that already has content, so the two alignments never share a
                    // line.
                    if (centered && align == 1 && nextAlign == 0 && cursorX > lineStartX) {
                        lineBreak = 1;
                    }
                    if (align == 2 && nextAlign != 2 && cursorX > lineStartX) {
                        lineBreak = 1;
                    }
                    break;
                case ' ':
                    // Spaces at the start of a line take no width, and a run of spaces counts as
                    // one.
                    if (cursorX > lineStartX) {
                        cursorX += spaceWidth;
                    }
                    for (; pos < length && text.charAt(pos) == ' '; pos++) {}
                    break;
                default:
                    {
                        pos--;
                        int wordStart = pos;
                        int lastBreak = -1;
                        int available = rightEdge - cursorX;
                        int breakAfter = 0;
                        int fullWidth = wrapRight - wrapLeft;
                        for (; pos <= length; pos++) {
                            int code;
                            // A word ends at a space, newline, tab, any tag or alignment code (19
                            // to 28), or the end of text (-1). Spaces are scanned through, so one
                            // run can hold several words.
                            if ((code = pos == length ? -1 : (int) text.charAt(pos)) == 32 || code == 10 || code == 9
                                    || code >= 19 && code <= 28 || code == -1) {
                                int segmentWidth;
                                if ((segmentWidth = stringWidth(font, text.substring(wordStart, pos))) > available) {
                                    if (lastBreak >= 0) {
                                        pos = lastBreak;
                                        // Backs up to the last space that fit. The line is closed
                                        // after this run only when the part that did not fit is
                                        // narrower than a full line; a wider part stays to be
                                        // split on the current line.
                                        if (code == 32 && segmentWidth - wordWidth < fullWidth) {
                                            breakAfter = 1;
                                        }
                                        break;
                                    }
                                    // A word that fits a full line but not the rest of this one
                                    // moves whole to the next line.
                                    if (available < fullWidth && segmentWidth < fullWidth) {
                                        pos = wordStart;
                                        lineBreak = 1;
                                        break;
                                    }
                                    // The word is wider than a whole line: split it where it stops fitting
                                    pos = wordStart + 1;
                                    int partWidth;
                                    int prevWidth = partWidth = stringWidth(font, text.substring(wordStart, pos));
                                    for (; partWidth < available; partWidth = stringWidth(font, text.substring(wordStart, pos))) {
                                        pos++;
                                        prevWidth = partWidth;
                                    }
                                    wordWidth = prevWidth;
                                    // Not even the first character fit. The line breaks if that
                                    // character fits a fresh line; otherwise it is taken anyway,
                                    // so each pass uses up at least one character.
                                    if (wordStart == --pos) {
                                        if (partWidth < fullWidth) {
                                            lineBreak = 1;
                                            break;
                                        }
                                        pos++;
                                        wordWidth = stringWidth(font, text.substring(wordStart, pos));
                                    }
                                    break;
                                }
                                lastBreak = pos;
                                wordWidth = segmentWidth;
                                if (code != 32) {
                                    // Before a newline, tag or end of text, trailing spaces are
                                    // dropped from the run and its width is measured again.
                                    for (; text.charAt(pos - 1) == ' '; pos--) {}
                                    int trimmedWidth = 0;
                                    if (pos > wordStart) {
                                        trimmedWidth = stringWidth(font, text.substring(wordStart, pos));
                                    }
                                    wordWidth = trimmedWidth;
                                    break;
                                }
                            }
                        }
                        if (lineBreak == 0) {
                            itemX = cursorX;
                            lineEndX = cursorX += wordWidth;
                            textRuns[runIndex++] = (short) wordStart;
                            textRuns[runIndex++] = (short) (pos - wordStart);
                            textRuns[runIndex++] = (short) itemX;
                            textRuns[runIndex++] = (short) lineY;
                            textRuns[runIndex++] = (short) wordWidth;
                            textRuns[runIndex++] = (short) lineHeight;
                            if (breakAfter != 0) {
                                lineBreak = 1;
                            }
                            if (rowHeight < lineHeight) {
                                rowHeight = lineHeight;
                            }
                        }
                        if (pos == length) {
                            lineBreak = 1;
                        }
                        break;
                    }
            }
            if (alignChanged != 0 || lineBreak != 0) {
                if (align != 0) {
                    // Pushes the finished part right by the free space. Centring halves it,
                    // rounding up: 59 free pixels give a shift of 30. Tag entries are one short
                    // long, hence the single step over them.
                    int shift = rightEdge - lineEndX;
                    if (align == 2) {
                        shift = (shift + 1) / 2;
                    }
                    while (hAlignRunStart < runIndex) {
                        if (textRuns[hAlignRunStart] >= 0) {
                            textRuns[hAlignRunStart + 2] += shift;
                            hAlignRunStart += 6;
                            continue;
                        }
                        hAlignRunStart++;
                    }
                    for (; hAlignImageStart < imageIndex; hAlignImageStart += 4) {
                        inlineImages[hAlignImageStart + 1] += shift;
                    }
                    // The room left on the line is recomputed so text under the new alignment does
                    // not cross the part already shifted.
                    if (align == 1) {
                        cursorX = lineStartX;
                        rightEdge = lineStartX + shift;
                    } else if (nextAlign == 1) {
                        cursorX = lineEndX;
                    } else {
                        cursorX = lineStartX;
                        rightEdge -= lineEndX;
                    }
                } else {
                    // Left-aligned items never move, so the markers just skip past them.
                    hAlignRunStart = runIndex;
                    hAlignImageStart = imageIndex;
                }
                lineStartX = cursorX;
                alignChanged = 0;
                align = nextAlign;
            }
            if (lineBreak != 0) {
                // Centre the finished line's items vertically within the row
                while (vAlignRunStart < runIndex) {
                    if (textRuns[vAlignRunStart] >= 0) {
                        // Example: a 16-pixel run in a 24-pixel row moves down 4.
                        textRuns[vAlignRunStart + 3] += (rowHeight - textRuns[vAlignRunStart + 5]) / 2;
                        vAlignRunStart += 6;
                        continue;
                    }
                    vAlignRunStart++;
                }
                for (; vAlignImageStart < imageIndex; vAlignImageStart += 4) {
                    inlineImages[vAlignImageStart + 2] += (rowHeight - inlineImages[vAlignImageStart + 3]) / 2;
                }
                lineY += rowHeight;
                if (hardBreak != 0) {
                    lineY += 0;
                }
                if (maxLineWidth < cursorX) {
                    maxLineWidth = cursorX;
                }
                rowHeight = lineHeight;
                // A line that would start less than half a row above the image bottom jumps below
                // the image instead.
                if (lineY <= imageBottom && imageBottom - lineY < rowHeight / 2) {
                    lineY = imageBottom + 1;
                }
                if (lineY > imageBottom) {
                    cursorX = 0;
                    rightEdge = width;
                    wrapLeft = 0;
                    wrapRight = width;
                } else {
                    cursorX = wrapLeft;
                    rightEdge = wrapRight;
                }
                lineStartX = cursorX;
                lineEndX = cursorX;
                lineOffsets[lineIndex] = (short) lineY;
                lineIndex++;
            }
        }
        // Extra lines up to the end of the last floating image let scrolling reach its bottom
        // edge.
        while (lineY <= imageBottom) {
            lineY += lineHeight;
            lineOffsets[lineIndex] = (short) lineY;
            lineIndex++;
        }
        textHeight = lineY;
        runCount = runIndex;
        inlineImageCount = imageIndex;
        lineCount = lineIndex;
        // Find the first line from which the rest of the text fits into the visible height
        while (lineIndex > 1) {
            lineIndex--;
            if (lineOffsets[lineCount - 1] - lineOffsets[lineIndex - 1] > height) {
                lineIndex++;
                break;
            }
        }
        lastPageLine = lineIndex;
        layoutReady = true;
        textDirty = false;
    }

    private static void drawLayoutText(int font, int x, int y, int firstLine) {
        if (!layoutReady) {
            return;
        }
        int color = graphics.getColor();
        int baseFont = font;
        int index = 0;
        // Subtracting the offset of firstLine turns whole-text y into box y.
        short scrollY = lineOffsets[firstLine];
        while (index < runCount) {
            // Tags before the window are still applied, so font and color are right at the first
            // visible line.
            if (textRuns[index] >= 0) {
                int relY;
                // A run is drawn only when it fits the visible height completely. The first run
                // below the window ends the loop, since runs go top to bottom. Anchor 20 is
                // Graphics.TOP | Graphics.LEFT.
                if ((relY = textRuns[index + 3] - scrollY) >= 0 && relY <= visibleHeight - textRuns[index + 5]) {
                    int drawY = relY + y;
                    int drawX = x + textRuns[index + 2];
                    drawSubstring(font, currentText, textRuns[index], textRuns[index + 1], drawX, drawY, 20);
                } else if (relY >= 0) {
                    break;
                }
                index += 6;
                continue;
            }
            int tag;
            if ((tag = -textRuns[index] - 1) < 16383) {
                font = tag == 0 ? baseFont : selectedFont();
            } else {
                tag -= 16383;
                graphics.setColor(tag == 0 ? color : paletteColor(tag));
            }
            index++;
        }
        for (int i = 0; i < inlineImageCount; i += 4) {
            int relY;
            // Images are drawn when any part shows, from their own height above the top down to
            // the bottom edge.
            if ((relY = inlineImages[i + 2] - scrollY) >= -inlineImages[i + 3] && relY < visibleHeight) {
                drawInlineImage(x + inlineImages[i + 1], relY + y);
            } else if (relY >= 0) {
                break;
            }
        }
        // Restores the color in use on entry, since color tags change it.
        graphics.setColor(color);
    }

    private static void setupTextBox(int style, String text, int x, int y, int width, int height, int padX, int padY, int alignFlags, boolean option) {
        // The text is laid out for the inner area, which is the box minus padding on each side.
        prepareText(style, text, width - (padX << 1), height - (padY << 1));
        boxX = x + padX;
        boxY = y + padY;
        boxWidth = width - (padX << 1);
        boxHeight = height - (padY << 1);
        textX = boxX;
        textY = boxY;
        int contentHeight;
        if ((contentHeight = textHeight) < boxHeight) {
            // Shorter text is centred: with boxHeight 100 and 40 pixels of text, textY moves down
            // 30.
            textY = textY + (boxHeight >> 1) - (contentHeight >> 1);
        }
        if (alignFlags != 0) {
            // Vertical flags act only when verticalAlign is 1. With 4 and 8 both set, the box
            // shrinks around the centred text; 4 alone shrinks it to the text at its bottom, and 8
            // alone to the text at its top.
            if (verticalAlign == 1) {
                int spareHeight = height - (padY << 1) - contentHeight;
                if ((alignFlags & 4) != 0 && (alignFlags & 8) != 0) {
                    boxY += spareHeight >> 1;
                    boxHeight -= spareHeight;
                } else if ((alignFlags & 4) != 0) {
                    textY = boxY + boxHeight - contentHeight;
                    boxY = textY;
                    boxHeight = contentHeight;
                } else if ((alignFlags & 8) != 0) {
                    textY = boxY;
                    boxHeight = contentHeight;
                }
            }
            int spareWidth = width - (padX << 1) - maxLineWidth;
            // Flags 1 and 2 together centre the box on the widest line. Flag 1 alone moves only
            // the left edge in by half the spare width; flag 2 alone pulls only the right edge in
            // by half.
            if ((alignFlags & 1) != 0 && (alignFlags & 2) != 0) {
                boxX += spareWidth >> 1;
                boxWidth -= spareWidth;
            } else if ((alignFlags & 1) != 0) {
                boxX += spareWidth >> 1;
                boxWidth -= spareWidth >> 1;
            } else if ((alignFlags & 2) != 0) {
                boxWidth -= spareWidth >> 1;
            }
        }
        // Padding is added back so the box fields describe the outer frame, while textX and textY
        // stay inside it.
        boxX -= padX;
        boxY -= padY;
        boxWidth += padX << 1;
        boxHeight += padY << 1;
        boxStyle = style;
        scrollLine = 0;
    }

    /**
     * Key 2 moves down one line and key 4 up one, within 0 to maxScroll. False means the move hit
     * a limit and nothing changed; other keys return true without moving.
     */
    private static boolean scrollLineStep(int key) {
        if (key == 2 && ++scrollLine > maxScroll) {
            scrollLine = maxScroll;
            return false;
        }
        if (key == 4 && --scrollLine < 0) {
            scrollLine = 0;
            return false;
        }
        return true;
    }

    /**
     * Direction 1 makes the line before the first one a full visibleHeight below the top into the
     * new top. Direction 3 moves the top up until the span to the line after it reaches
     * visibleHeight. False leaves scrollLine unchanged.
     */
    private static boolean scrollPage(int direction) {
        if (direction == 1) {
            for (int line = scrollLine + 1; line < lineCount; line++) {
                if (lineOffsets[line] - lineOffsets[scrollLine] >= visibleHeight) {
                    scrollLine = line - 1;
                    return true;
                }
            }
        }
        if (direction == 3) {
            for (int line = scrollLine; line >= 0; line--) {
                // Reads lineOffsets[scrollLine + 1], so scrollLine must be below lineCount - 1.
                if (lineOffsets[scrollLine + 1] - lineOffsets[line] >= visibleHeight) {
                    scrollLine = line;
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    private static String readTextInput(String title, String initialText, int mode, int maxLength) {
        // keyChars holds the characters of all keys back to back. keyCharOffsets holds 11 starts,
        // so key k owns the entries from offsets[k] up to offsets[k + 1].
        keyChars = loadData(0, 0, 51, (byte[]) null);
        keyCharOffsets = loadData(0, 51, 11, (byte[]) null);
        maxInputLength = maxLength;
        if (initialText == null) {
            inputText = "";
        } else {
            inputText = initialText;
        }
        charCycle = 0;
        textInputActive = true;
        inputDone = false;
        lastInputKey = -1;
        lastInputTime = lastArrow;
        boolean savedSkipRefresh = skipRefresh;
        skipRefresh = false;
        init();
        firstInputFrame = true;
        // Runs its own frame loop and returns only when input is confirmed or gameThread is
        // cleared. While paused, it sleeps in 100 ms steps.
        while (!inputDone && gameThread != null) {
            while (paused) {
                try {
                    Thread.sleep(100L);
                } catch (Exception ignored) {}
                if (gameThread == null) {
                    break;
                }
            }
            pollInput();
            updateInput();
            if (gameThread == null) {
                break;
            }
            instance.requestRepaint();
            // Waits until a paint has happened and no further frame was asked for, so each input
            // step is shown before the next poll.
            do {
                frameRequested = false;
                try {
                    Thread.yield();
                } catch (Exception ignored) {}
            } while (!painted || frameRequested);
            firstInputFrame = false;
        }
        keyChars = null;
        keyCharOffsets = null;
        textInputActive = false;
        // Restoring skipRefresh keeps the caller's refresh setting after text entry.
        skipRefresh = savedSkipRefresh;
        return inputText;
    }

    private static void handleInputKey(int key) {
        // Key 46 ends the current multi-tap, so the next press of the same key adds a new
        // character.
        if (keyMatches(key, 46)) {
            lastInputKey = -1;
            return;
        }
        int keyIndex;
        if ((keyIndex = keyDigitIndex(key)) != -1) {
            // Pressing the same key again within a second cycles through its characters
            if (lastInputKey == keyIndex && lastArrow - lastInputTime < 1000) {
                if (++charCycle == keyCharOffsets[keyIndex + 1] - keyCharOffsets[keyIndex]) {
                    charCycle = 0;
                }
                if (inputText.length() > 0) {
                    inputText = inputText.substring(0, inputText.length() - 1);
                }
                inputText = new StringBuffer().append(inputText).append((char) keyChars[keyCharOffsets[keyIndex] + charCycle]).toString();
            } else if (lastInputKey != keyIndex || lastArrow - lastInputTime >= 1000) {
                charCycle = 0;
                // At maxInputLength, a new character replaces the last one instead of growing the
                // text.
                if (inputText.length() == maxInputLength) {
                    inputText = inputText.substring(0, inputText.length() - 1);
                }
                inputText = new StringBuffer().append(inputText).append((char) keyChars[keyCharOffsets[keyIndex] + charCycle]).toString();
            }
            lastInputTime = lastArrow;
            lastInputKey = keyIndex;
            return;
        }
        if (keyMatches(key, 262158)) {
            inputDone = true;
            return;
        }
        // Deleting also ends the multi-tap, even when the text is empty.
        if (keyMatches(key, 131099)) {
            if (inputText.length() > 0) {
                inputText = inputText.substring(0, inputText.length() - 1);
                charCycle = 0;
                redrawNeeded = true;
            }
            lastInputTime = lastArrow;
            lastInputKey = -1;
        }
    }

    private static int absValue(int value) {
        if (value < 0) {
            return -value;
        }
        return value;
    }

    private static int nextPositiveRandom() {
        if (random == null) {
            random = new Random();
        }
        return absValue(random.nextInt());
    }

    private static int sqrtApprox(int value) {
        int guess = value;
        while (true) {
            // Keeps the division defined when value is 0; that input returns 0.
            if (guess == 0) {
                guess = 1;
            }
            // This parses as (guess + (value << 8) / guess) >> 1. It takes Newton steps toward the
            // square root of value * 256, so the result is sqrt(value) * 16. The shift overflows
            // for value 8388608 and above.
            int next = guess + (value << 8) / guess >> 1;
            // Stops once a step moves less than 256, so the answer is coarse: sqrtApprox(100)
            // returns 178 after one step, while 16 * 10 is 160.
            if (guess - next < 256 && next - guess < 256) {
                return next;
            }
            guess = next;
        }
    }

    // Builds a 512-step cosine table scaled to 2^bits; with sine set it is shifted a quarter turn.
    private static short[] buildTrigTable(int bits, boolean sine) {
        short[] table = new short[512];
        // Values are scaled to 2^bits, so bits must stay at 14 or below for 1.0 to fit in a short.
        int shift = 30 - bits;
        int offset = sine ? 128 : 0;
        long prev = 1073741824L;
        long curr = 1073660973L;
        table[offset] = (short) (prev >> shift);
        table[offset + 1] = (short) (curr >> shift);
        for (int i = 2; i < 128; i++) {
            // Uses cos((n+1)t) = 2cos(t)cos(nt) - cos((n-1)t), where t is one 512th of a turn. The
            // numbers are in 2^30 fixed point: 1073741824 is 1.0, 1073660973 is cos(t) and
            // 2147321946 is twice that.
            long next = (curr * 2147321946L >> 30) - prev;
            table[offset + i & 0x1ff] = (short) (next >> shift);
            prev = curr;
            curr = next;
        }
        // Mirrors the first quarter, since cos(half turn - x) = -cos(x). Entry offset + 128 is
        // never written and keeps its zero, which is the exact value there.
        for (int i = 127; i >= 0; i--) {
            table[offset + 256 - i & 0x1ff] = (short) -table[offset + i & 0x1ff];
        }
        // Fills the second half, since cos(half turn + x) = -cos(x). Masking with 0x1ff wraps
        // indices past 511 when the sine offset is used.
        for (int i = 255; i > 0; i--) {
            table[offset + 256 + i & 0x1ff] = (short) -table[offset + i & 0x1ff];
        }
        return table;
    }

    /**
     * Width in pixels for the image digit font. Digits use the widths of images 97 to 106, while
     * '.' and ' ' count 4. Each character except a space and the last adds a 1-pixel gap. Example:
     * "1.5" is width(1) + 1 + 4 + 1 + width(5).
     */
    private static int measureText(String string) {
        int width = 0;
        for (int i = 0; i < string.length(); ++i) {
            char ch = string.charAt(i);
            int spaceFlag = 0;
            if (ch == ' ') {
                spaceFlag = 1;
            }
            int isSpace = spaceFlag;
            if (ch >= '0' && ch <= '9') {
                width += imageWidth(97 + (ch - 48));
            } else if (ch == '.') {
                width += 4;
            } else if (isSpace != 0) {
                width += 4;
            }
            if (isSpace != 0 || i >= string.length() - 1) continue;
            ++width;
        }
        return width;
    }

    private static void drawText(String string, int x, int y, int anchor) {
        // Glyphs are drawn with anchor 36 (Graphics.BOTTOM | Graphics.LEFT), so y + 12 is their
        // bottom for a top anchor. Anchor 32 puts the bottom at y, and anchor 2 centres on y.
        int drawY = y + 12;
        int charWidth = measureText(string);
        // Anchor 8 right-aligns at x and anchor 1 centres on it, using the widths from
        // measureText.
        if ((anchor & 8) != 0) {
            x -= charWidth;
        } else if ((anchor & 1) != 0) {
            x -= charWidth >> 1;
        }
        if ((anchor & 32) != 0) {
            drawY -= 12;
        } else if ((anchor & 2) != 0) {
            drawY -= 6;
        }
        for (int i = 0; i < string.length(); ++i) {
            int imageIndex = -1;
            char ch = string.charAt(i);
            if (ch >= '0' && ch <= '9') {
                imageIndex = 97 + (ch - 48);
                charWidth = imageWidth(imageIndex);
            } else if (ch == ' ') {
                // Spaces advance 4 with no gap, matching measureText.
                x += 4;
            } else if (ch == '.') {
                imageIndex = 107;
                charWidth = 4;
            }
            if (imageIndex == -1) continue;
            drawImage(imageIndex, x, drawY, 36, 0);
            x += charWidth + 1;
        }
    }

    private static void initRandomTable() {
        randomTable = new int[30];
        for (int i = 0; i < 30; ++i) {
            int bits = 0;
            for (int bit = 0; bit < 32; ++bit) {
                // randomRange(0, 100) has 101 outcomes and 50 of them set the bit, so each bit is
                // set with a chance of 50/101.
                if (randomRange(0, 100) >= 50) continue;
                bits |= 1 << bit;
            }
            randomTable[i] = bits;
        }
    }

    private static int randomTableEntry() {
        return randomTable[randomRange(0, 29)];
    }

    private static String formatNumberWithSeparator(int number, String separator) {
        String digits = new StringBuffer().append(number).toString();
        String result = "";
        int length = digits.length();
        for (int i = 0; i < length; ++i) {
            result = new StringBuffer().append(digits.charAt(length - i - 1)).append(result).toString();
            // Digits are prepended from the right, with a separator before every third one except
            // at the front: 1234567 and "," give "1,234,567".
            if (i % 3 != 2 || i >= length - 1) continue;
            result = new StringBuffer().append(separator).append(result).toString();
        }
        return result;
    }

    /**
     * Both ends are included: randomRange(0, 29) gives one of 30 values, one per randomTable
     * entry.
     */
    private static int randomRange(int min, int max) {
        return min + nextPositiveRandom() % (max - min + 1);
    }

    private static int maxInt(int first, int second) {
        if (first > second) {
            return first;
        }
        return second;
    }

    private static int minInt(int first, int second) {
        if (first < second) {
            return first;
        }
        return second;
    }

    private static boolean[] newBooleanArray(int size, boolean value) {
        boolean[] array = new boolean[size];
        for (int i = 0; i < size; ++i) {
            array[i] = value;
        }
        return array;
    }
}

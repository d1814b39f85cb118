import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] values;
    public static int gameState;
    public static int nextState;
    public static final byte[] IDAT_TAG = "IDAT".getBytes();
    public static byte[] chunkBuffer = new byte[4096];
    public static byte[] imageBuffer = new byte[16944];
    public static int imageLength;
    public static int bufferPos = 0;
    public static VolumeControl volumeControl;
    public static Player[] players;
    public static int currentSound;
    public static boolean soundPlaying = false;
    /**
     * Proportional bold fonts; the title uses medium size and the buttons use large size.
     */
    public static Font TITLE_FONT = Font.getFont(64, 1, 0);
    public static Font BUTTON_FONT = Font.getFont(64, 1, 16);
    public static int textScroll;
    public static int keyCode;
    public static int heldKey;
    public static byte[] settings;
    public static byte[] savedState;
    public static short[] menuData;
    public static int resourceSize;
    public static DataInputStream resourceIn;
    public static String[] STATUS_MESSAGES = new String[80];
    public static int messageIndex = 0;
    public static Graphics graphics;
    public static ByteArrayOutputStream byteOut;
    public static DataOutputStream dataOut;
    public static ByteArrayInputStream byteIn;
    public static DataInputStream dataIn;
    public static boolean inGame;
    public static int menuState;
    public static boolean menuDrawn;
    public static boolean showInfo;
    public static boolean showText;
    public static int[] subMenuIds = new int[5];
    public static int[] menuItems = new int[7];
    public static int subMenuLevel;
    public static int selectedItem;
    public static int itemCount;
    public static int menuMode;
    public static int firstVisibleItem;
    public static int scrollLine;
    public static int visibleItems;
    public static int textPage;
    public static int currIndex;
    // Score table: [0..9] score, [10..19] rank, [20..29] level, [30..39] time, [40..49] id
    public static int[] scoreData;
    // Score names: [0..9] player name, [10..19] extra text
    public static String[] scoreNames;
    public static short[] lineOffsets = new short[160];
    public static int textLineCount;
    public static int lineOffsetCount;
    public static int pageHeight;
    public static int linesPerPage;
    public static int pageCount;
    public static int maxScroll;
    public static int textX;
    public static int textY;
    public static int pageStartLine;

    private static void paintMenu() {
        fillGradient(0, 0, 240, 320);
        if (showText) {
            drawFrame();
            graphics.setColor(16495675);
            drawTextPage(1024, 15, 76, textPage * linesPerPage);
            boolean upIcon = false;
            if (textPage > 0) {
                upIcon = true;
            }
            boolean downIcon = false;
            if (textPage < pageCount - 1) {
                downIcon = true;
            }
            handleAllEvents(upIcon, downIcon);
            drawTitles(1, 2);
            return;
        }
        if (showInfo) {
            decreaseALERT_INDICATOR();
            drawTitles(42, -1);
            return;
        }
        menuDrawn = true;
        drawFrame();
        int ly = 76;
        drawFooter();
        int drawHint = -1;
        boolean upIcon = false;
        boolean downIcon = false;
        int curStrip;
        if (subMenuLevel > 0) {
            curStrip = 5;
        } else if (inGame) {
            curStrip = 8;
        } else {
            curStrip = 7;
        }
        switch (menuMode) {
            case 0:
                for (int i = firstVisibleItem; i < itemCount && i - firstVisibleItem < visibleItems; i++) {
                    // each menu entry is four shorts: type, parameter, disabled flag, label index
                    int ci1 = menuItems[i] * 4;
                    short ci = menuData[272 + ci1];
                    short cimm = menuData[272 + (ci1 + 1)];
                    short uimm = menuData[272 + (ci1 + 2)];
                    short cx = menuData[272 + (ci1 + 3)];
                    String ls = STATUS_MESSAGES[cx];
                    int tc = 16495403;
                    if (ci == 4) {
                        ls += " : ";
                        if (settings[cimm] == 1) {
                            ls += STATUS_MESSAGES[9];
                        } else {
                            ls += STATUS_MESSAGES[10];
                        }
                    }
                    int tx = 120;
                    if (ci == 5) {
                        ls += " : ";
                        int addw = textWidth(1024, ls);
                        // The label and slider are centered together on x = 120. With a label
                        // width of 40, x = 110 and tx = 90, so the label, drawn centered on tx,
                        // spans 70 to 110 and the slider spans 110 to 170.
                        int x = 120 - ((addw + getSliderWidth()) >> 1) + addw;
                        tx = x - (addw >> 1);
                        // A parameter of 0 selects settings[1], the value that adjustVolume
                        // changes.
                        if (cimm == 0) {
                            drawVolumeBars(x, ly, getSliderWidth(), lineHeight(1024), settings[1]);
                        } else {
                            drawVolumeBars(x, ly, getSliderWidth(), lineHeight(1024), settings[cimm]);
                        }
                    }
                    // Disabled entries are greyed out and never set a hint, even when selected.
                    if (uimm == 1) {
                        tc = 13158600;
                    } else if (i == selectedItem) {
                        tc = 16252827;
                        if (ci == 4) {
                            drawHint = 6;
                        } else if (ci == 5) {
                            if (cimm == 0) {
                                drawHint = (settings[1] != 0 ? 1 : 0) + 9;
                            } else {
                                drawHint = (settings[cimm] != 0 ? 1 : 0) + 9;
                            }
                        } else {
                            drawHint = 4;
                        }
                    }
                    // Reset before each entry so scrolling text state does not carry over between
                    // lines.
                    textScroll = 0;
                    graphics.setColor(tc);
                    drawText(1024, ls, tx, ly, 17);
                    if ((ci == 5 || ci == 6) && i == selectedItem) {
                        // (ci1 >> 2) * 4 + 3 equals ci1 + 3, so this is the same label index read
                        // above.
                        String ui = STATUS_MESSAGES[menuData[272 + ((ci1 >> 2) * 4 + 3)]]
                                + (ci == 5 ? " : " : "");
                        int uiw = textWidth(1024, ui);
                        int extra = 1;
                        if (ci == 5) {
                            extra = getSliderWidth();
                        }
                        drawSideArrows(true, true, uiw + extra + 2 + 3, ly);
                    }
                    ly += lineHeight(1024);
                }
                if (firstVisibleItem > 0) {
                    upIcon = true;
                }
                // The down icon shows only while entries remain below the visible window.
                if (firstVisibleItem < itemCount - visibleItems) {
                    downIcon = true;
                }
                handleAllEvents(upIcon, downIcon);
                drawTitles(drawHint, curStrip);
                return;
            case 1:
                graphics.setColor(16495403);
                drawTextPage(1024, 15, 76, scrollLine);
                if (scrollLine > 0) {
                    upIcon = true;
                }
                if (scrollLine < maxScroll) {
                    downIcon = true;
                }
                handleAllEvents(upIcon, downIcon);
                drawTitles(-1, curStrip);
                return;
            case 2:
                drawSubMenu(subMenuIds[subMenuLevel]);
                break;
            default:
                break;
        }
    }

    private static void adjustVolume(int vx, int inc) {
        if (vx == 0) {
            // An increment of 100 toggles between mute and full volume. Other steps move by 8 and
            // wrap, so 64 + 8 gives 0 and 0 - 8 gives 64.
            if (inc == 100) {
                if (settings[1] > 0) {
                    settings[1] = 0;
                } else {
                    settings[1] = 64;
                }
            } else if (inc > 0) {
                settings[1] += 8;
                if (settings[1] > 64) {
                    settings[1] = 0;
                }
            } else {
                settings[1] -= 8;
                if (settings[1] < 0) {
                    settings[1] = 64;
                }
            }
            // settings[0] is kept as an on/off flag that follows whether settings[1] is nonzero.
            if (settings[1] == 0) {
                settings[0] = 0;
            } else {
                settings[0] = 1;
            }
            setVolume(settings[1]);
        }
    }

    private static int getSliderWidth() {
        return 60;
    }

    private static void drawVolumeBars(int x, int y, int w, int h, int lvl) {
        // The step is kept in 8.8 fixed point. With w = 60 it is 1920, so each bar sits 7 pixels
        // apart and is 6 pixels wide.
        int stepX = (w << 8) / 8;
        for (int i = 0; i < 8; i++) {
            // A level from 0 to 64 maps to 0 to 8 lit bars. For example, 32 * 8 >> 6 = 4.
            if (lvl * 8 >> 6 > i) {
                graphics.setColor(-1);
            } else {
                graphics.setColor(-12303292);
            }
            // Bars grow left to right. With h = 20, the heights are 2, 4, and so on up to 16, all
            // aligned to the bottom.
            int bh = (i + 1) * (h - 2) / 9;
            if (bh <= 0) {
                bh = 1;
            }
            graphics.fillRect(x + i * (stepX >> 8), y + 1 + (h - 2) - bh, (stepX >> 8) - 1, bh);
        }
    }

    private static int findScoreRank(int level, int score) {
        if (currIndex != level || scoreData == null) {
            loadScores(level);
        }
        for (int i = 0; i < 10; i++) {
            // Uses a strict comparison, so a score equal to an existing one ranks below it.
            // Returns a slot from 0 to 9, or -1 if the score does not beat the tenth entry.
            if (score > scoreData[i]) {
                return i;
            }
        }
        return -1;
    }

    private static int addScore(int level, String name, int score, int detail, int id, String extra) {
        if (currIndex != level || scoreData == null) {
            loadScores(level);
        }
        int pos = -1;
        for (int i = 0; i < 10; i++) {
            if (score <= scoreData[i]) {
                continue;
            }
            if (id == 0) {
                // Rows i to 8 move down one place in all five int columns and both name columns.
                // The tenth entry falls off the table.
                for (int j = 8; j >= i; j--) {
                    for (int k = 0; k < 5; k++) {
                        scoreData[j + 1 + 10 * k] = scoreData[j + 10 * k];
                    }
                    for (int k = 0; k < 2; k++) {
                        scoreNames[j + 1 + 10 * k] = scoreNames[j + 10 * k];
                    }
                }
            } else {
                // an entry with the same id is moved instead of duplicated
                int existing = -1;
                for (int j = 0; j < 10; j++) {
                    if (scoreData[j + 40] == id) {
                        existing = j;
                    }
                }
                if (existing == -1) {
                    for (int j = 8; j >= i; j--) {
                        for (int k = 0; k < 5; k++) {
                            scoreData[j + 1 + 10 * k] = scoreData[j + 10 * k];
                        }
                        for (int k = 0; k < 2; k++) {
                            scoreNames[j + 1 + 10 * k] = scoreNames[j + 10 * k];
                        }
                    }
                } else {
                    // Slots before i all hold scores at least as high as the new one, so an entry
                    // with this id already ranked there is kept and nothing is inserted; the
                    // method then returns -1.
                    if (existing < i) {
                        break;
                    }
                    // Shifting only rows i to existing-1 overwrites the old row of this id, so the
                    // entry moves up instead of appearing twice. When existing equals i the row is
                    // overwritten in place.
                    if (existing > i) {
                        for (int j = existing - 1; j >= i; j--) {
                            for (int k = 0; k < 5; k++) {
                                scoreData[j + 1 + 10 * k] = scoreData[j + 10 * k];
                            }
                            for (int k = 0; k < 2; k++) {
                                scoreNames[j + 1 + 10 * k] = scoreNames[j + 10 * k];
                            }
                        }
                    }
                }
            }
            scoreData[i] = score;
            // This rank is temporary; the loop below replaces it.
            scoreData[i + 10] = i;
            scoreData[i + 20] = detail;
            // The time is stored as whole seconds, truncated to an int.
            scoreData[i + 30] = (int) (System.currentTimeMillis() / 1000L);
            scoreData[i + 40] = id;
            scoreNames[i] = name;
            scoreNames[i + 10] = extra == null ? "" : extra;
            pos = i;
            break;
        }
        if (pos < 0) {
            return -1;
        }
        // equal scores of identified entries share a rank
        int rank = 1;
        int lastScore = -1;
        for (int i = 0; i < 10; i++) {
            if (scoreData[i] == lastScore && scoreData[i + 40] != 0) {
                scoreData[i + 10] = rank;
            } else {
                scoreData[i + 10] = i + 1;
                rank = i + 1;
                lastScore = scoreData[i];
            }
        }
        saveScores();
        return pos;
    }

    private static boolean loadScores(int level) {
        if (scoreData == null) {
            scoreData = new int[50];
            scoreNames = new String[20];
        }
        currIndex = level;
        byte[] data = loadRecord("420" + currIndex);
        if (data != null) {
            try {
                byteIn = new ByteArrayInputStream(data);
                dataIn = new DataInputStream(byteIn);
                // The read order must match saveScores: 50 ints, then 20 UTF strings. A record cut
                // short leaves whatever was read so far in the table.
                for (int i = 0; i < scoreData.length; i++) {
                    scoreData[i] = dataIn.readInt();
                }
                for (int i = 0; i < scoreNames.length; i++) {
                    scoreNames[i] = dataIn.readUTF();
                }
                byteIn = null;
                dataIn = null;
                return true;
            } catch (Exception e) {
            }
            return true;
        }
        // If no record exists, the defaults are written out at once, so the next load finds one.
        initDefaultScores(level);
        return false;
    }

    private static boolean saveScores() {
        // A negative currIndex means no level is loaded, so nothing is written.
        if (currIndex < 0) {
            return false;
        }
        boolean saved = false;
        try {
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);
            for (int i = 0; i < scoreData.length; i++) {
                dataOut.writeInt(scoreData[i]);
            }
            for (int i = 0; i < scoreNames.length; i++) {
                dataOut.writeUTF(scoreNames[i]);
            }
            byte[] bytes = byteOut.toByteArray();
            byteOut = null;
            dataOut = null;
            return saveRecord("420" + currIndex, bytes);
        } catch (Exception e) {
        }
        return saved;
    }

    private static void resetAllScores() {
        int lastIndex = currIndex;
        for (int i = 0; i < 2; i++) {
            initDefaultScores(i);
        }
        currIndex = lastIndex;
    }

    private static void initDefaultScores(int level) {
        if (scoreData == null) {
            scoreData = new int[50];
            scoreNames = new String[20];
        }
        currIndex = level;
        for (int i = 0; i < 10; i++) {
            scoreData[i + 10] = i + 1;
            scoreData[i] = defaultScore(level, i);
            scoreData[i + 20] = defaultScoreLevel(level, i);
            scoreNames[i] = defaultName();
            scoreData[i + 40] = 0;
            scoreData[i + 30] = (int) (System.currentTimeMillis() / 1000L);
            scoreNames[i + 10] = "";
        }
        saveScores();
    }

    private static void releaseScores() {
        if (scoreData != null) {
            for (int i = 0; i < 20; i++) {
                scoreNames[i] = null;
            }
            scoreData = null;
            scoreNames = null;
        }
    }

    private static String serializeScores(int level) {
        if (currIndex != level || scoreData == null) {
            loadScores(level);
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 10; i++) {
            // Each entry is written as a separator character, the rank, a space, the name, a
            // second separator character, and the score.
            sb.append('\u0014');
            sb.append(scoreData[i + 10]);
            sb.append(' ');
            sb.append(scoreNames[i]);
            sb.append('\u0015');
            sb.append(scoreData[i]);
        }
        return sb.toString();
    }

    private static void layoutTextBox(int area, String text, int mem_start, int heights) {
        layoutText(-1, area, text, mem_start - 2, heights, false, true);
        // At least one line per page keeps the page arithmetic from dividing the text into
        // zero-line pages.
        linesPerPage = heights / lineHeight(area);
        if (linesPerPage < 1) {
            linesPerPage = 1;
        }
        pageCount = 1;
        for (int i = 1; i < lineOffsetCount; i++) {
            // A new page begins on the line before the one that overflows pageHeight, measured
            // from the current page's start offset.
            if (lineOffsets[i] - lineOffsets[pageStartLine] >= pageHeight) {
                pageStartLine = i - 1;
                pageCount++;
            }
        }
        maxScroll = textLineCount - 1;
    }
}

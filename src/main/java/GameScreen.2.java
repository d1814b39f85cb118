import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] palette;
    public static int blockSize;
    public static int frameCounter;
    public static int currentLevel;
    public static boolean paletteMode;

    /**
     * Chunk type names from the PNG format.
     */
    public static final byte[] ihdrType = "IHDR".getBytes();
    public static final byte[] chunkPLTE = "PLTE".getBytes();
    public static final byte[] iendChunkType = "IEND".getBytes();
    public static final byte[] idatChunkType = "IDAT".getBytes();
    public static boolean pngFlag = false;
    public static byte[] readBuffer = new byte[4096];
    public static byte[] bufferA = new byte[16944];
    public static int lives;
    public static boolean decodeDone;
    public static int dataOffset;
    public static int frameCounter2;
    public static byte[] backBuffer = new byte[16944];
    public static Image[] spriteImages = new Image[125];
    public static int[] spriteOffsets = new int[124];
    public static int frameIndex = 0;
    public static int frameCount = 0;
    public static int dragState = 0;
    public static int currentLevel2 = 1;
    public static boolean[] menuEnabled;
    public static VolumeControl volumeControl;
    public static Player[] playerSlots;
    public static PlayerListener playerListener = new PlayerListener() {
        // Ignores every event.
        public final void playerUpdate(final Player player, final String event, final Object data) {
        }
    };
    public static int lives2;
    public static Sound[] soundClips;
    public static int combo;
    public static boolean isPaused = false;
    /**
     * By Font constants these are bold proportional small, medium and large, then plain system
     * small.
     */
    public static Font bigFont = Font.getFont(64, 1, 8);
    public static Font smallFont = Font.getFont(64, 1, 0);
    public static Font largeFont = Font.getFont(64, 1, 16);
    public static Font smallFont2 = Font.getFont(0, 0, 8);
    public static int outlineColor;
    /**
     * Cache for applyFont; the -1 and null values force the first setFont.
     */
    public static int lastKey = -1;
    public static int lastKeyRepeat = -1;
    public static Graphics graphicsContext = null;
    public static int bonusTimer2 = 0;
    public static int cursorX3 = 0;
    /**
     * setClip stores the clip as x, y, width and height so applyClip can reapply it; the defaults
     * fit a 240x320 screen.
     */
    public static int maxHeight = 240;
    public static int screenHeight = 320;
    public static int animPhase;
    public static int cameraY;
    public static int cameraX;
    public static int dirtyCount;
    public static boolean deleteRequested;
    public static int level;
    public static boolean paused;
    public static int frameTime;
    public static int prevFrameTime;
    public static int sampleCount;
    public static int frameDelta;
    public static int startMillis;
    public static int[] gradientColors = new int[4];
    public static byte[] optionBytes;
    public static byte[] packedData;
    public static short[] hudIcons;
    public static int[] layoutData;
    public static boolean initialized;
    public static byte defaultSetting;
    public static boolean layoutDirty;
    public static int frameDelay;
    public static DataInputStream inputStream;
    public static String[] labels = new String[80];
    public static Graphics graphics;
    public static Graphics altGraphics;
    public static boolean inGame;
    public static boolean isGameOver;
    public static boolean loaded;
    public static boolean gameOver;
    public static GameScreen instance;
    public static boolean helpActive;
    public static boolean dialogOpen;
    public static boolean editing;
    public static int backgroundIndex;
    public static int shakeOffset;
    public static int flashCounter;
    public static int gameplayState;

    // Reads a sprite header and its pixel data, builds the image and any extra variants.
    private static int loadSprite(int index) {
        try {
            dataOffset = inputStream.readUnsignedShort();
            frameCounter2 = inputStream.readUnsignedShort();
            lives = inputStream.readUnsignedByte();
            // Row length is dataOffset bytes, or four times that when the format byte is 255; e.g.
            // 16 wide, 16 high and format 0 give 256 bytes.
            final int size = ((lives == 255) ? (dataOffset * 4) : dataOffset) * frameCounter2;
            // Raw data goes into the tail of bufferA, one byte short of the end, so encoding can
            // write from index 0 without overwriting unread input; size must stay under 16944.
            final int start = 16944 - size - 1;
            readFully(start, size, bufferA);
            decodeDone = false;
            decodePixels(start, size);
            encodeImageData(start);
            spriteImages[index] = decodeImage(bufferA, 0, currentLevel);
            byte header;
            // The low nibble of this byte is the number of extra variants that follow this sprite.
            int count = (((header = inputStream.readByte()) & 0xF) > 0) ? header & 0xF : 0;
            if (count > 0) {
                final int[] ids = new int[count];
                for (int j = 0; j < count; ++j) {
                    ids[j] = inputStream.readByte();
                }
                // Each variant takes the next slot after the base image, and spriteOffsets keeps
                // its id at the slot before it; 15 marks the last slot used.
                for (int j = 0; j < count; ++j) {
                    readSpriteBlock(ids[j]);
                    spriteImages[index + 1] = decodeImage(bufferA, 0, currentLevel);
                    spriteOffsets[index] = ids[j];
                    index++;
                }
                spriteOffsets[index] = 15;
            }
        } catch (Exception ex) {
        }
        // Returns the first free slot after the base and its variants; a read failure is swallowed
        // and still advances one slot.
        return index + 1;
    }

    private static void showNumberColored(int sprite, final int x, final int y, final int align, final int flag) {
        int namelen = spriteWidth(sprite);
        int direction = spriteHeight(sprite);
        // Flags 1, 3, 6 and 7 swap width and height before alignment.
        if (flag == 1 || flag == 3 || flag == 6 || flag == 7) {
            final int c_color = namelen;
            namelen = direction;
            direction = c_color;
        }
        final int lastKeyTime = x - alignOffsetX(align, namelen);
        final int lastKeyCode = y - alignOffsetY(align, direction);
        sprite = spriteIndex(sprite, flag);
        graphics.drawImage(spriteImages[sprite], lastKeyTime, lastKeyCode, 0);
    }

    private static void createSprite(final int index, final int width, final int height) {
        spriteImages[index] = Image.createImage(width, height);
    }

    private static void setTargetSprite(final int index) {
        graphics = spriteImages[index].getGraphics();
    }

    private static void restoreGraphics() {
        graphics = altGraphics;
    }

    private static void applyVolume(final int volume) {
        if (soundClips != null) {
            int gain;
            // Sound gain runs 0..255; volume 64 would give 256 and is clipped.
            if ((gain = volume << 2) > 255) {
                gain = 255;
            }
            for (int i = 0; i < 9; ++i) {
                if (soundClips[i] != null) {
                    soundClips[i].setGain(gain);
                }
            }
        }
        // Only the sound currently on a Player follows the change; all Sound clips were set above.
        if (lives2 != -1) {
            setPlayerVolume(volume, hudIcons[166 + lives2]);
        }
    }

    private static void setPlayerVolume(final int volume, final int slot) {
        if (playerSlots != null && playerSlots[slot] != null) {
            // Maps 0..128 onto 0..100 percent in two shifts; e.g. 64 gives 100 then 50, and 128
            // gives 100. The result is clamped for setLevel.
            int levelPercent = volume * 100 >> 6;
            if ((levelPercent = levelPercent * 128 >> 8) > 100) {
                levelPercent = 100;
            } else if (levelPercent < 0) {
                levelPercent = 0;
            }
            try {
                // When the control is unsupported, getControl leaves null, and the exception that
                // follows is ignored like any other failure here.
                volumeControl = (VolumeControl) playerSlots[slot].getControl("VolumeControl");
                volumeControl.setLevel(levelPercent);
            } catch (Exception ex) {
            }
        }
    }

    private static void initAudio() {
        menuEnabled = new boolean[2];
        playerSlots = new Player[1];
        lives2 = -1;
        soundClips = new Sound[9];
        combo = -1;
        for (int i = 0; i < 2; ++i) {
            menuEnabled[i] = false;
        }
        // isPaused marks audio as set up. loadSoundGroup and stopAllSounds depend on it, so it
        // starts false.
        isPaused = true;
    }

    private static void loadSoundGroup(final int group) {
        if (!isPaused) {
            initAudio();
        }
        if (menuEnabled[group]) {
            return;
        }
        // hudIcons hold each group's first sound index and its count. Sounds sit back to back in
        // resource "s" from the first one's offset, so every one must be read to stay in step.
        final short first = hudIcons[164 + group];
        final short total = hudIcons[162 + group];
        loadResource("s", layoutData[4 + first]);
        for (int i = first; i < first + total; ++i) {
            tickFrame(3, i);
            // Types 1, 3, 4, 9, 15 and 16 go to an MMAPI Player and type 2 to a Nokia Sound; any
            // other type is read and dropped.
            final byte type = packedData[i];
            final int length = layoutData[26 + i];
            // The slot must fit its array: 1 Player slot or 9 Sound slots. Anything outside
            // throws, and that sound is skipped.
            final short slot = hudIcons[166 + i];
            final byte[] array;
            array = new byte[length];
            try {
                readFully(0, length, array);

                int usePlayer = 0;
                String contentType = null;
                switch (type) {
                    case 1: {
                        contentType = "audio/midi";
                        usePlayer = 1;
                        break;
                    }
                    case 3: {
                        contentType = "audio/x-wav";
                        usePlayer = 1;
                        break;
                    }
                    case 2: {
                        soundClips[slot] = new Sound(array, 1);
                        break;
                    }
                    case 4: {
                        contentType = "audio/amr";
                        usePlayer = 1;
                        break;
                    }
                    case 9: {
                        contentType = "audio/mpeg";
                        usePlayer = 1;
                        break;
                    }
                    case 15: {
                        contentType = "audio/aac";
                        usePlayer = 1;
                        break;
                    }
                    case 16: {
                        contentType = "audio/mp4";
                        usePlayer = 1;
                        break;
                    }
                }

                if (usePlayer != 0) {
                    playerSlots[slot] = Manager.createPlayer(new ByteArrayInputStream(array, 0, length), contentType);
                    // Prefetching here moves the load cost out of playback.
                    playerSlots[slot].prefetch();
                    playerSlots[slot].addPlayerListener(playerListener);
                }
            } catch (Exception ex2) {
            }
        }
        // Marked loaded even when some sounds failed, so they are not retried.
        menuEnabled[group] = true;
    }

    private static void playSoundEffect(final int sound, final int priority, final int loops) {
        final byte type = packedData[sound];
        // A lower-priority sound cannot interrupt one that is still playing.
        if (optionBytes[0] == 0 || type == 0 || (priority < frameCount && (currentLevel2 <= 0 || cameraY < frameIndex + currentLevel2 * dragState))) {
            return;
        }
        // Stopping everything resets the priority window, so it has to come before the new window
        // is recorded.
        stopAllSounds();
        frameIndex = cameraY;
        frameCount = priority;
        dragState = layoutData[15 + sound];
        currentLevel2 = loops;
        final short slot = hudIcons[166 + sound];
        if (type == 1 || type == 4 || type == 3 || type == 9 || type == 16 || type == 15) {
            if (lives2 != -1) {
                stopSound(lives2);
            }
            try {
                setPlayerVolume(optionBytes[1], slot);
                if (loops != 1) {
                    int loopCount = loops;
                    // Loop count 0 means play forever, which a Player expresses as -1; a count of
                    // 1 is left to the Player default.
                    if (loops == 0) {
                        loopCount = -1;
                    }
                    playerSlots[slot].setLoopCount(loopCount);
                }
                playerSlots[slot].setMediaTime(0L);
                playerSlots[slot].start();
                // Blocks the caller for 100 ms after every player start.
                Thread.sleep(100L);
            } catch (Exception ex) {
            }
            // Recorded even if starting failed, so a later stopSound still targets this slot.
            lives2 = sound;
        }
        if (type == 2) {
            if (combo != -1) {
                stopSound(combo);
            }
            try {
                // The loop count is passed to the Nokia Sound unchanged.
                soundClips[slot].play(loops);
            } catch (Exception ex2) {
            }
            combo = sound;
        }
    }

    private static void stopSound(final int sound) {
        final short slot = hudIcons[166 + sound];
        final byte type;
        if ((type = packedData[sound]) == 1 || type == 4 || type == 3 || type == 9 || type == 16 || type == 15) {
            // Only the sound now playing is stopped. Clearing frameCount and dragState then lets a
            // sound of any priority start.
            if (sound == lives2) {
                frameIndex = 0;
                frameCount = 0;
                dragState = 0;
                lives2 = -1;
                try {
                    playerSlots[slot].stop();
                } catch (Exception ex) {
                }
            }
        }
        if (type == 2 && sound == combo) {
            frameIndex = 0;
            frameCount = 0;
            dragState = 0;
            combo = -1;
            try {
                soundClips[slot].stop();
            } catch (Exception ex2) {
            }
        }
    }

    private static void stopGroup(final int group) {
        if (menuEnabled[group]) {
            final short first = hudIcons[164 + group];
            final short total = hudIcons[162 + group];
            for (int i = first; i < first + total; ++i) {
                stopSound(i);
            }
        }
    }

    private static void stopAllSounds() {
        if (isPaused) {
            for (int i = 0; i < 2; ++i) {
                stopGroup(i);
            }
        }
    }

    private static int alignOffsetX(final int anchor, final int width) {
        // These bits match Graphics HCENTER (1) and RIGHT (8); neither set means left.
        if ((anchor & 0x1) != 0x0) {
            return width >> 1;
        }
        if ((anchor & 0x8) != 0x0) {
            return width;
        }
        return 0;
    }

    private static int alignOffsetY(final int anchor, final int height) {
        // These bits match Graphics VCENTER (2) and BOTTOM (32); neither set means top.
        if ((anchor & 0x2) != 0x0) {
            return height >> 1;
        }
        if ((anchor & 0x20) != 0x0) {
            return height;
        }
        return 0;
    }

    private static void drawClippedText(final int style, final String s, final int offset, final int length, final int x, final int y, final int anchor) {
        applyFont(graphics, style);
        graphics.drawSubstring(s, offset, length, x, y, anchor);
    }

    private static void drawStyledText(final int style, final String s, final int x, final int y, final int anchor) {
        applyFont(graphics, style & 0x7F);
        final int color;
        color = graphics.getColor();
        graphics.setColor(outlineColor);
        // Bit 0x400 adds a one-pixel outline in outlineColor on four sides; the low seven bits
        // select the font.
        if ((style & 0x400) != 0x0) {
            graphics.drawString(s, x - 1, y, anchor);
            graphics.drawString(s, x, y - 1, anchor);
            graphics.drawString(s, x + 1, y, anchor);
            graphics.drawString(s, x, y + 1, anchor);
        }
        graphics.setColor(color);
        graphics.drawString(s, x, y, anchor);
    }

    private static int textWidth(final int style, final String s) {
        return fontForStyle(style).stringWidth(s);
    }

    private static Font fontForStyle(final int style) {
        final int fontId = style & 0x7F;
        switch (fontId) {
            case 0: {
                return bigFont;
            }
            case 1: {
                return smallFont;
            }
            case 2: {
                return largeFont;
            }
            case 16: {
                return smallFont2;
            }
            default: {
                // Unknown font ids give null, so textWidth would throw; fontHeight returns -1 for
                // them instead.
                return null;
            }
        }
    }

    private static void applyFont(final Graphics graphics, final int style) {
        final int fontId = style & 0x7F;
        // setFont is skipped only when the target, font id and frame number all match the last
        // call.
        if (graphicsContext != graphics || lastKeyRepeat != animPhase || lastKey != fontId) {
            graphicsContext = graphics;
            lastKeyRepeat = animPhase;
            lastKey = fontId;
            graphics.setFont(fontForStyle(fontId));
        }
    }

    private static int fontHeight(final int style) {
        final int fontId = style & 0x7F;
        switch (fontId) {
            case 0: {
                return bigFont.getHeight();
            }
            case 1: {
                return smallFont.getHeight();
            }
            case 2: {
                return largeFont.getHeight();
            }
            case 16: {
                return smallFont2.getHeight();
            }
            default: {
                return -1;
            }
        }
    }

    private static void setClip(final int x, final int y, final int width, final int height) {
        bonusTimer2 = x;
        cursorX3 = y;
        maxHeight = width;
        screenHeight = height;
        applyClip();
    }

    private static void applyClip() {
        graphics.setClip(bonusTimer2, cursorX3, maxHeight, screenHeight);
    }

    private static void drawHorizontalLine(int x1, final int y, int x2) {
        if (x2 < x1) {
            final int swap = x1;
            x1 = x2;
            x2 = swap;
        }
        // The right end is exclusive; equal x draws nothing.
        graphics.fillRect(x1, y, x2 - x1, 1);
    }

    // Scanline fill with 8-bit fixed-point edge slopes, vertices sorted by y first.
    private static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        // Three compare-swaps leave y1 <= y2 <= y3, with each x kept with its y.
        if (y2 < y1) {
            final int swapY = y2;
            y2 = y1;
            y1 = swapY;
            final int swapX = x2;
            x2 = x1;
            x1 = swapX;
        }
        if (y3 < y2) {
            final int swapY = y3;
            y3 = y2;
            y2 = swapY;
            final int swapX = x3;
            x3 = x2;
            x2 = swapX;
        }
        if (y2 < y1) {
            final int swapY = y2;
            y2 = y1;
            y1 = swapY;
            final int swapX = x2;
            x2 = x1;
            x1 = swapX;
        }
        // Nothing is drawn when the triangle lies wholly above row 0 or below row 320.
        if (y3 < 0 || y1 > 320) {
            return;
        }
        final int dy12 = y2 - y1;
        final int dy13 = y3 - y1;
        final int dy23 = y3 - y2;
        int slope12 = 0;
        int slope13 = 0;
        int slope23 = 0;
        if (dy12 != 0) {
            // Slopes are 8.8 fixed point; x going from 0 to 10 over 4 rows gives 640, which is 2.5
            // pixels per row.
            slope12 = (x2 - x1 << 8) / dy12;
        }
        if (dy13 != 0) {
            slope13 = (x3 - x1 << 8) / dy13;
        }
        if (dy23 != 0) {
            slope23 = (x3 - x2 << 8) / dy23;
        }
        int edge12 = 0;
        int edge13 = 0;
        for (int i = y1; i < y2; ++i) {
            drawHorizontalLine(x1 + (edge12 >> 8), i, x1 + (edge13 >> 8));
            edge12 += slope12;
            edge13 += slope13;
        }
        int edge23 = 0;
        // The lower half runs from the middle vertex along edge 2-3 while edge 1-3 continues; row
        // y3 itself is not filled.
        for (int j = y2; j < y3; ++j) {
            drawHorizontalLine(x2 + (edge23 >> 8), j, x1 + (edge13 >> 8));
            edge23 += slope23;
            edge13 += slope13;
        }
    }

    private static void startTimer() {
        // Times are kept as int offsets from startMillis.
        startMillis = (int) System.currentTimeMillis();
        cameraY = 0;
        frameTime = 0;
        prevFrameTime = 0;
        resetTimer();
    }

    private static void resetTimer() {
        animPhase = 0;
        sampleCount = 0;
        dirtyCount = 0;
        cameraX = 0;
        paused = false;
        cameraY = ((int) System.currentTimeMillis() - startMillis);
        for (int i = 0; i < 4; ++i) {
            gradientColors[i] = 0;
        }
        deleteRequested = true;
        level = 0;
    }

    private static void updateFrameTiming() {
        ++animPhase;
        prevFrameTime = cameraY;
        frameTime = (int) System.currentTimeMillis() - startMillis;
        final int elapsed;
        elapsed = frameTime - prevFrameTime;
        // gradientColors holds the last four frameTime samples, newest at index 3.
        for (int i = 0; i < 3; ++i) {
            gradientColors[i] = gradientColors[i + 1];
        }
        gradientColors[3] = frameTime;
        if (sampleCount < 4) {
            ++sampleCount;
        }
        if (sampleCount > 1) {
            // Average interval over the stored samples; e.g. 100, 133, 166 and 200 give (200 -
            // 100) / 3 = 33.
            frameDelta = (frameTime - gradientColors[4 - sampleCount]) / (sampleCount - 1);
        } else {
            frameDelta = 0;
        }
        dirtyCount = cameraY;
        // Advance by one average step, then pull a quarter of the remaining gap toward real time.
        cameraY += frameDelta;
        cameraY += frameTime - cameraY >> 2;
        // dirtyCount ends up as this frame's step of the smoothed clock cameraY.
        dirtyCount = cameraY - dirtyCount;
        // A gap of more than a second between the real and smoothed clocks, as after suspension,
        // counts as a 10 ms step.
        if (elapsed < -1000 || elapsed > 1000) {
            dirtyCount = 10;
        }
        if (dirtyCount < 0) {
            dirtyCount = 0;
        }
        // cameraX accumulates only running game time.
        if (inGame && !paused) {
            cameraX += dirtyCount;
        }
        // deleteRequested flips every 300 ms of smoothed time.
        if (cameraY - level > 300) {
            deleteRequested = !deleteRequested;
            level = cameraY;
        }
    }

    private static void loadOptions() {
        optionBytes = readStoredData("ropt");
        // A missing record, or one that is not 14 bytes, is replaced by defaults, with byte 0 = 1
        // so sound is on.
        if (optionBytes == null || optionBytes.length != 14) {
            optionBytes = new byte[14];
            for (int i = 0; i < 14; ++i) {
                optionBytes[i] = 0;
            }
            optionBytes[0] = 1;
            optionBytes[1] = 0;
        }
        // The stored byte 1 moves to defaultSetting and is cleared in memory; saving before it is
        // put back writes 0.
        defaultSetting = optionBytes[1];
        optionBytes[1] = 0;
    }

    private static void saveOptions() {
        storeResource("ropt", optionBytes);
    }

    private static void loadPackedData() {
        try {
            // Resource "i" holds 11 type bytes, 364 shorts, then 184 ints, in that order; a read
            // error leaves the rest zero.
            loadResource("i", 0L);
            packedData = new byte[11];
            readFully(0, 11, packedData);
            hudIcons = new short[364];
            for (int i = 0; i < 364; ++i) {
                hudIcons[i] = inputStream.readShort();
            }
            layoutData = new int[184];
            for (int i = 0; i < 184; ++i) {
                layoutData[i] = inputStream.readInt();
            }
            closeStream();
        } catch (IOException ex) {
        }
    }

    private static void updateScreen() {
        if (isGameOver) {
            if (layoutDirty) {
                String s = labels[18];
                // One to three dots, advancing each time the box is drawn.
                for (int i = 0; i < 1 + frameDelay % 3; ++i) {
                    s = s + '.';
                }
                ++frameDelay;
                // Box width is fixed by the label with three dots plus a quarter, so it does not
                // change as the dots cycle.
                final int fullWidth = textWidth(0, new StringBuffer().append(labels[18]).append("...").toString());
                final int length = fullWidth + (fullWidth >> 2);
                final int height = bigFont.getHeight();
                final int top = 160 - (height >> 1) - height;
                graphics.setColor(0);
                // This black copy, one left and two down, forms a shadow.
                graphics.fillRect(120 - (length >> 1) - 1, top + 2, length, height << 1);
                graphics.setColor(7829367);
                graphics.fillRect(120 - (length >> 1), top, length, height << 1);
                graphics.setColor(16777215);
                graphics.drawRect(120 - (length >> 1), top, length, height << 1);
                graphics.setColor(16777215);
                // Anchor 36 is BOTTOM|LEFT, so the text sits on y 160.
                drawStyledText(0, s, 120 - (textWidth(0, new StringBuffer().append(labels[18]).append("...").toString()) >> 1), 160, 36);
                // Drawn once per markLayoutDirty; later calls show the flash screen.
                layoutDirty = false;
            } else {
                drawFlashScreen();
            }
        } else {
            if (editing) {
                drawNameInputPanel();
                return;
            }
            if (!inGame) {
                paintMenu();
                return;
            }
            updateGameplay();
        }
    }

    private static void tickFrame(final int phase, final int progress) {
        // Does nothing until initialized; phase and progress are not used.
        if (!initialized) {
            return;
        }
        updateFrameTiming();
        updateShake();
    }

    private static void markLayoutDirty() {
        layoutDirty = true;
        waitForPaint();
    }

    public final void hideNotify() {
        if (helpActive && !dialogOpen) {
            // Both visibility changes send this key while help is up and no dialog is open.
            instance.keyPressed(hudIcons[14] - 50);
        }
        stopAllSounds();
        if (inGame) {
            resetState2();
        }
        loaded = true;
    }

    public final void showNotify() {
        clearKeys();
        gameOver = true;
        if (helpActive && !dialogOpen) {
            instance.keyPressed(hudIcons[14] - 50);
        }
        loaded = false;
    }

    private static Hashtable loadScoreTable(final RecordStore recordStore) {
        final Hashtable<String, Integer> hashtable = new Hashtable<String, Integer>();
        try {
            final byte[] record;
            if ((record = recordStore.getRecord(1)) != null) {
                final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(record));
                int recordId;
                // Record 1 is an index of id and name pairs. Reading ends at Integer.MAX_VALUE, or
                // at end of data, whose EOFException lands below and keeps the pairs read so far.
                while ((recordId = dataInputStream.readInt()) != Integer.MAX_VALUE) {
                    hashtable.put(dataInputStream.readUTF(), new Integer(recordId));
                }
            }
        } catch (InvalidRecordIDException ex) {
            // A new store gets an index holding only the end marker; as the first record it takes
            // id 1.
            try {
                final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                dataOutputStream.writeInt(Integer.MAX_VALUE);
                // Bytes after the marker are never read.
                dataOutputStream.writeUTF("foo");
                final byte[] byteArray = byteArrayOutputStream.toByteArray();
                recordStore.addRecord(byteArray, 0, byteArray.length);
            } catch (Exception ex2) {
            }
        } catch (Exception ex3) {
        }
        return hashtable;
    }

    private static void saveScoreTable(final RecordStore recordStore, final Hashtable hashtable) {
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            final Enumeration<String> keys = hashtable.keys();
            while (keys.hasMoreElements()) {
                final String s = keys.nextElement();
                dataOutputStream.writeInt((Integer) hashtable.get(s));
                dataOutputStream.writeUTF(s);
            }
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            // Record 1 is rewritten, or created when the store is empty.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(byteArray, 0, byteArray.length);
            } else {
                recordStore.setRecord(1, byteArray, 0, byteArray.length);
            }
        } catch (Exception ex) {
        }
    }

    private static byte[] readRecord(final String s) {
        Object o = null;
        byte[] array = null;
        try {
            // The store is created on first use.
            final RecordStore openRecordStore = RecordStore.openRecordStore("mrg_rms", true);
            final Hashtable scoreTable = loadScoreTable(openRecordStore);
            final Integer recordId = (Integer) scoreTable.get(s);
            if (recordId != null) {
                array = openRecordStore.getRecord(recordId);
            }
            if (openRecordStore != null) {
                openRecordStore.closeRecordStore();
            }
        } catch (Exception ex) {
        }
        return array;
    }

    private static boolean writeRecord(final String s, final byte[] array) {
        Object o = null;
        try {
            final RecordStore openRecordStore = RecordStore.openRecordStore("mrg_rms", true);
            final Hashtable scoreTable = loadScoreTable(openRecordStore);
            final Integer recordId;
            if ((recordId = (Integer) scoreTable.get(s)) == null) {
                // A new name gets a new record, and the index is rewritten with its id.
                scoreTable.put(s, new Integer(openRecordStore.addRecord(array, 0, array.length)));
            } else {
                openRecordStore.setRecord(recordId.intValue(), array, 0, array.length);
            }
            saveScoreTable(openRecordStore, scoreTable);
            if (openRecordStore != null) {
                openRecordStore.closeRecordStore();
            }
            return true;
        } catch (Exception ex) {
            final Exception ex2 = ex;
            ex2.getMessage();
            return false;
        }
    }

    private static void closeStream() {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Exception ex) {
            }
            inputStream = null;
        }
    }

    private static void loadResource(final String name, final long offset) {
        try {
            tickFrame(4, (int) offset);
            // Any previous stream is closed first; on failure inputStream stays null.
            closeStream();
            final DataInputStream inputStream = new DataInputStream(instance.getClass().getResourceAsStream(new StringBuffer("/").append(name).toString()));
            long remaining = offset;
            // skip may return fewer bytes than asked, so it repeats until the offset is reached.
            while (remaining > 0L) {
                remaining -= inputStream.skip(remaining);
            }
            GameScreen.inputStream = inputStream;
        } catch (Exception ex) {
        }
    }

    private static void readFully(int offset, int length, final byte[] array) throws IOException {
        int read;
        // read may return fewer bytes than asked, so this loops until length bytes are in.
        for (; length > 0; length -= read) {
            read = inputStream.read(array, offset, length);
            offset += read;
        }
    }

    private static byte[] loadBlob(final int index, final int offset, final int length, final byte[] array) {
        byte[] array2 = array;
        // The given array is reused when it is long enough; a read error returns it partly filled.
        if (array == null || array.length < length) {
            array2 = new byte[length];
        }
        try {
            loadResource("b" + index, offset);
            readFully(0, length, array2);
            closeStream();
        } catch (IOException ex) {
        }
        return array2;
    }

    private static int[] loadIntBlob(final int index, final int offset, final int length, final int[] array) {
        int[] array2 = array;
        // length is in bytes, four per int; e.g. 64 gives 16 ints.
        if (array == null || array.length < length >> 2) {
            array2 = new int[length >> 2];
        }
        try {
            loadResource("b" + index, offset);
            for (int i = 0; i < length >> 2; ++i) {
                array2[i] = inputStream.readInt();
            }
            closeStream();
            return array2;
        } catch (IOException ex) {
            return array2;
        }
    }
}

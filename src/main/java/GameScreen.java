import com.nokia.mid.sound.Sound;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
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

public final class GameScreen extends GameCanvas implements Runnable
{
	private static final int BOARD_SIZE=10;
	private static final int BOARD_ORIGIN_X=48;
	private static final int BOARD_ORIGIN_Y=92;
	private static final int CELL_SPACE=15;
	private static final int FIRST_MARKED_PHASE=11;

	public static int[] crcTable;
	public static int crc;
	public static int pngLength;
	public static int pngSize;
	public static boolean hasAlpha;
	public static final byte[] CHUNK_IHDR = "IHDR".getBytes();
	public static final byte[] CHUNK_PLTE = "PLTE".getBytes();
	public static final byte[] CHUNK_TRNS = "tRNS".getBytes();
	public static final byte[] CHUNK_IEND = "IEND".getBytes();
	public static final byte[] CHUNK_IDAT = "IDAT".getBytes();
	public static short[][] palettes;
	public static boolean palettesLoaded = false;
	/**
	 * One stored deflate block plus its 5-byte header fits in these 4096 bytes; buildPng caps
	 * block sizes to match.
	 */
	public static byte[] chunkBuffer = new byte[4096];
	public static byte[] dataBuffer = new byte[16944];
	public static int paletteIndex;
	public static boolean transposed;
	public static int imageWidth;
	public static int imageHeight;
	public static byte[] backupBuffer = new byte[16944];
	public static int imageOffset;
	public static Image[] spriteImages = new Image[125];
	public static int[] spriteTags = new int[124];
	public static int headerLength;
	public static int soundStartTime = 0;
	public static int currentSoundPriority = 0;
	public static int soundDuration = 0;
	public static int soundLoops = 1;
	public static boolean[] soundGroupLoaded;
	public static VolumeControl volumeControl;
	public static Player[] playerSlots;
	public static PlayerListener playerListener = new PlayerListener() {
		public final void playerUpdate(Player player, String event, Object eventData) {}
	};
	public static int playingPlayerSound;
	public static Sound[] soundClips;
	public static int playingClipSound;
	public static boolean audioInitialized = false;
	/**
	 * MIDP Font constants: face 64 is proportional, 0 system; style 1 bold, 0 plain; size 8 small,
	 * 0 medium, 16 large.
	 */
	public static Font smallBoldFont = Font.getFont(64, 1, 8);
	public static Font mediumBoldFont = Font.getFont(64, 1, 0);
	public static Font largeFont = Font.getFont(64, 1, 16);
	public static Font smallPlainFont = Font.getFont(0, 0, 8);
	public static int textOutlineColor;
	public static int lastFontId = -1;
	public static int lastFontFrame = -1;
	public static Graphics lastFontGraphics = null;
	public static int clipX = 0;
	public static int clipY = 0;
	public static int clipWidth = 240;
	public static int clipHeight = 320;
	public static int frameNumber;
	public static int smoothedTime;
	public static int gameTime;
	public static int frameStep;
	public static boolean blinkOn;
	public static int lastBlinkToggle;
	public static boolean paused;
	public static int frameTime;
	public static int prevFrameTime;
	public static int sampleCount;
	public static int frameDeltaAvg;
	public static int startMillis;
	public static int[] frameTimeSamples = new int[4];
	public static byte[] settings;
	public static byte[] soundTypes;
	public static short[] resourceShorts;
	public static int[] resourceInts;
	public static boolean initialized;
	public static boolean resourcesLoaded;
	public static byte savedVolume;
	public static boolean loadingBoxPending;
	public static int loadingDotCycle;
	public static DataInputStream inputStream;
	public static Hashtable recordCache = null;
	public static String[] labels = new String[80];
	public static int[] keyQueue = new int[20];
	public static boolean[] keyDown = new boolean[110];
	public static boolean[] keyPressedFlags = new boolean[20];
	public static int keyQueueLength = 0;
	public static boolean inputReceived;
	public static Graphics graphics;
	public static Graphics screenGraphics;
	public static boolean repaintRequested = false;
	public static boolean frameReady;
	public static ByteArrayOutputStream byteOut;
	public static DataOutputStream dataOut;
	public static ByteArrayInputStream byteIn;
	public static DataInputStream dataIn;
	public static boolean gameInProgress;
	public static boolean inGame;
	public static boolean loadingPaint;
	public static boolean isHidden;
	public static boolean redrawNeeded;
	public static GameMidlet midlet;
	public static Thread gameThread;
	public static GameScreen instance;
	public static int lastKeyTime;
	public static Object lock = new Object();
	public static boolean idleWait;
	public static boolean exitRequested;
	public static boolean introActive;
	public static boolean dialogOpen;
	public static boolean introStarted;
	public static boolean gameInitDone;
	public static int pendingAction;
	public static String dialogText;
	public static int[] menuStack = new int[5];
	public static int[] savedSelections = new int[5];
	public static int[] itemOrder = new int[7];
	public static int menuDepth;
	public static int selectedIndex;
	public static int menuItemCount;
	public static int menuType;
	public static int menuTitleLabel;
	public static int firstVisibleItem;
	public static int pendingSubmenu;
	public static int pendingPauseMenu;
	public static int menuOffset;
	public static int visibleItems;
	public static int dialogScroll;
	public static int loadedScoreTable;
	public static int[] scoreData;
	public static String[] scoreNames;
	public static String currentText;
	public static short[] textRuns = new short[960];
	public static short[] lineOffsets = new short[160];
	public static short[] inlineImages = new short[80];
	public static int runCount;
	public static int inlineImageCount;
	public static int lastPageLine;
	public static int lineCount;
	public static int visibleHeight;
	public static int textHeight;
	public static int alignMode;
	public static int linesPerPage;
	public static int pageCount;
	public static int maxScroll;
	public static int savedFont;
	public static int savedWidth;
	public static int savedHeight;
	public static String pendingText;
	public static int boxX;
	public static int boxY;
	public static int boxWidth;
	public static int boxHeight;
	public static int textStartX;
	public static int textY;
	public static int maxLineWidth;
	public static int textFont;
	public static int scrollLine;
	public static boolean layoutReady;
	public static String inputText;
	public static boolean editing;
	public static int maxInputLength;
	public static int lastInputKey;
	public static int lastInputTime;
	public static int charCycle;
	public static byte[] keyCharOffsets;
	public static byte[] keyChars;
	public static boolean inputDone;
	public static Random random;
	public static int[] randomTable;
	public static String messageText;
	public static int messageWidth;
	public static int messageHeight;
	public static int messageAlignFlags;
	public static boolean messageVisible;
	public static boolean redrawRequested;
	public static int pendingSound;
	public static int pendingSoundTime;
	public static boolean effectsMuted;
	public static int lastLandingSoundTime;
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
	public static boolean tipWaitTurn;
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
	public static boolean introStageDrawn;
	public static int panelTravel;
	public static int introStage;
	public static int introStageStart;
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
	public static int now;
	public static int frameDelta;
	public static int elapsedSinceStart;
	public static int pausedDelta;
	public static boolean animPaused;
	public static int loadingStart;
	public static int lastTick;
	public static int progressWidth;
	public static boolean refreshLoading;
	public static boolean loadingScreen;
	public static int particleCount;
	public static Particle[] particles;
	public static Cell[] cells;
	public static int[] order;
	public static int slotSlowdown;
	public static int activeSlotCount;
	public static Move[] regionCells;
	public static boolean[] regionMarked;
	public static int regionLastIndex;
	public static int[] blockedColors;
	public static int minColor;
	public static int maxColor;
	public static String levelLabel;
	public static int levelIndex;
	public static int colorCount;
	public static int spawnInterval;
	public static int spawnSpeedup;
	public static int spawnCount;
	public static int usedTime;
	public static int maxTime;
	public static boolean timerStopped;
	public static int timeBarWidth;
	public static int timerStopTime;
	public static int colloidCount;
	public static int timeBonus;
	public static int playStartTime;
	public static boolean timerStarted;
	public static boolean levelCleared;
	public static boolean allLevelsCleared;
	public static int gameMode;
	public static int[] bonusLevelData;
	public static int[] levelData01;
	public static int[] levelData02;
	public static int[] levelData03;
	public static int[] levelData04;
	public static int[] levelData05;
	public static int[] levelData06;
	public static int[] levelData07;
	public static int[] levelData08;
	public static int[] levelData09;
	public static int[] levelData10;
	public static int[] levelData11;
	public static int[] levelData12;
	public static int[] levelData13;
	public static int[] levelData14;
	public static int[] levelData15;
	public static int[] levelData16;
	public static int[] levelData17;
	public static int[] levelData18;
	public static int[] levelData19;
	public static int[] levelData20;
	public static int[] levelData21;
	public static int[] levelData22;
	public static int[] levelData23;
	public static int[] levelData24;
	public static int[] levelData25;
	public static int[] levelData26;
	public static int[] levelData27;
	public static int[] levelData28;
	public static int[] levelData29;
	public static int[] levelData30;
	public static int[] levelData31;
	public static int[] levelData32;
	public static int[] levelData33;
	public static int[] levelData34;
	public static int[] levelData35;
	public static int[] levelData36;
	public static int[] levelData37;
	public static int[] levelData38;
	public static int[] levelData39;
	public static int[] levelData40;
	public static int currentState;
	public static int queuedState;
	public static int prevState;
	public static int stateStartTime;
	public static int overlayPhase;
	public static int overlayKind;
	public static boolean overlayCloseRequested;
	public static int shownLevelBonus;
	public static boolean levelBonusCounted;
	public static int elapsed;
	public static boolean overlayBoxShown;
	public static int delayTime;
	public static int totalScore;
	public static int cursorCol;
	public static int cursorRow;
	public static boolean horizontal;
	public static int swapTime;
	public static boolean isFlipped;
	public static int iconLeft;
	public static int iconRight;
	public static int lastValue;
	public static int lastCount;
	public static boolean pushRequested;
	public static boolean pushMade;
	public static boolean pushLineIsColumn;
	public static int pushLineIndex;
	public static int[] lineTypes;
	public static int[] matchCells;
	public static boolean wantsSave;
	public static boolean[] colorAbsent;
	public static int nextCreatureMoveTime;
	public static int[] movedCells;
	public static int lastSpawnTime;
	public static int firstMarkerCell;
	public static int firstMarkerFlags;
	public static int firstMarkerTime;
	public static int secondMarkerCell;
	public static int secondMarkerFlags;
	public static int secondMarkerTime;
	public static boolean firstMarkerDone;
	public static boolean secondMarkerDone;
	public static int forwardPendingCell;
	public static int reversedPendingCell;
	public static boolean timeAttack;
	public static int[] waveData;
	public static int waveCount;
	public static int waveIndex;
	public static int wavePresetOffset;
	public static boolean wantsRefresh;
	public static int lastMarkedTime;
	public static int lastMarkedCell;
	public static int selectorTurn;
	public static int cursorLine;
	public static int[] cursorPattern;
	public static int cursorStepTime;
	public static boolean cursorCycling;
	public static boolean continuing;
	public static boolean scoreChanged;
	public static int speedBonus;
	public static int bonusWindowStart;
	public static int bonusRampStart;
	public static int usedTimeAtBonus;
	public static boolean countSoundPlaying;
	public static int nextWarningTime;
	public static boolean boardCleared;
	public static boolean gameOverRequested;
	public static boolean timeRanOut;
	public static boolean wantsExit;
	public static int beamAngle;
	public static int beamVelocityX;
	public static int beamVelocityY;
	public static int beamStateTime;
	public static int[] rowMax;
	public static int aimX;
	public static int aimY;
	public static int sweepStartAngle;
	public static int sweepEndAngle;
	public static int sweepAngleRange;
	public static int beamExtendTime;
	public static int beamRetractTime;
	public static int sweepTime;
	public static int angleStep;
	public static int beamIdleTime;
	public static int beamState;
	public static int sweepClearCount;
	public static int lightningLevel;
	public static int lightningDecayTime;
	public static boolean filled;
	public static int spinnerState;
	public static int spinnerTime;
	public static int spinnerSize;
	public static boolean leftIconHidden;
	public static boolean rightIconHidden;
	public static boolean tileGroup2Loaded;
	public static boolean tileGroup3Loaded;
	public static boolean tileGroup4Loaded;
	public static boolean tileGroup5Loaded;
	public static int gridTileSprite;
	public static int backgroundTileSprite;
	public static byte[] gridLayout;
	public static int counterValue;
	public static String counterText;
	public static int messageBoxX;
	public static int messageBoxY;
	public static int messageBoxWidth;
	public static int messageBoxHeight;
	public static boolean softkeyTextShown;
	public static boolean timeBarBlink;
	public static int blinkInterval;
	public static int lastBlinkTime;
	public static boolean timeWarning;
	public static int shownSpeedBonus;
	public static boolean gameFinished;
	public static boolean firstRunDone;
	public static int repeatDelay;
	public static int lastRepeatTime;
	public static short[] sineTable;

	// Animation state of one board slot; offsets and lift are 16.16 fixed point.
	static final class Cell{
		public int phase;
		public int flags;
		public int offset_x;
		public int offset_y;
		public int lift;
		public int origin_x;
		public int origin_y;
		public int start_time;
		public int life_time;
		public int sprite_cmd;
		public int weight;
	}
    // A board cell with its colour: row, column and colour value.
    static final class Move {
        public int row;
        public int column;
        public int color;
    }
    static final class Particle {
        public boolean active;
        public int type;
        public int startTime;
        public int duration;
        public int x;
        public int y;
        public int colorNumber;
    }
    // Positions are 16.16 fixed point.
    private static final class FloatingText {
        public String text;
        public boolean usesDigitImages;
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


	private static void buildCrcTable() {
		crcTable = new int[256];
		for (int n = 0; n < 256; n++) {
			int value = n;
			for (int bit = 0; bit < 8; bit++) {
				if ((value & 1) != 0) {
					// This is the reflected CRC-32 polynomial PNG uses; the table holds the CRC of
					// every single byte value.
					value = 0xedb88320 ^ value >>> 1;
				} else {
					value >>>= 1;
				}
			}
			crcTable[n] = value;
		}
	}

	private static void updateCrc(byte[] data, int length) {
		// The table is built on first use.
		if (crcTable == null) {
			buildCrcTable();
		}
		for (int index = 0; index < length; index++) {
			// Masking with 0xff drops the sign extension of the byte before the table lookup.
			crc = crcTable[(crc ^ data[index]) & 0xff] ^ crc >>> 8;
		}
	}

	// Writes a big-endian int into the chunk buffer
	private static void writeChunkInt(int offset, int value) {
		chunkBuffer[offset] = (byte) (value >>> 24);
		chunkBuffer[offset + 1] = (byte) (value >>> 16 & 0xff);
		chunkBuffer[offset + 2] = (byte) (value >>> 8 & 0xff);
		chunkBuffer[offset + 3] = (byte) (value & 0xff);
	}

	private static void appendBytes(byte[] data, int length) {
		for (int index = 0; index < length; index++) {
			dataBuffer[pngLength++] = data[index];
		}
	}

	private static void appendInt(int value) {
		dataBuffer[pngLength++] = (byte) (value >>> 24);
		dataBuffer[pngLength++] = (byte) (value >>> 16);
		dataBuffer[pngLength++] = (byte) (value >>> 8);
		dataBuffer[pngLength++] = (byte) value;
	}

	// Appends a PNG chunk: length, type, data from the chunk buffer and CRC
	private static void writeChunk(byte[] type, int length) {
		// The CRC starts at all ones and is inverted when written; it covers the type and data but
		// not the length field.
		crc = -1;
		appendInt(length);
		appendBytes(type, 4);
		appendBytes(chunkBuffer, length);
		updateCrc(type, 4);
		updateCrc(chunkBuffer, length);
		appendInt(~crc);
	}

	// Builds a PNG file at the start of the data buffer from the raw pixels at position
	private static int buildPng(int position) throws Exception {
		// The PNG is written from index 0 of dataBuffer while pixels are read from position onward
		// in the same array, so the raw data must lie beyond the output written so far.
		pngLength = 0;
		// Fixed 8-byte PNG file signature.
		appendBytes(new byte[]{-119, 80, 78, 71, 13, 10, 26, 10}, 8);
		// After rotateImage the pixel data is transposed, so the PNG dimensions swap.
		int width = transposed ? imageHeight : imageWidth;
		int height = transposed ? imageWidth : imageHeight;
		int palette = paletteIndex;
		writeChunkInt(0, width);
		writeChunkInt(4, height);
		// IHDR continues with bit depth 8, the colour type, then zero compression, filter and
		// interlace methods.
		chunkBuffer[8] = 8;
		boolean alpha = false;
		// Palette 255 selects 8-bit RGBA, colour type 6; any other value indexes palettes and
		// gives 8-bit indexed colour, type 3.
		if (palette == 255) {
			alpha = true;
		}
		hasAlpha = alpha;
		if (hasAlpha) {
			chunkBuffer[9] = 6;
		} else {
			chunkBuffer[9] = 3;
		}
		chunkBuffer[10] = 0;
		chunkBuffer[11] = 0;
		chunkBuffer[12] = 0;
		writeChunk(CHUNK_IHDR, 13);
		if (palette != 255) {
			// palette entries are stored as RGB565
			for (int entry = 1; entry < palettes[palette].length; entry++) {
				short color;
				// Each 5- or 6-bit field is widened by repeating its top bits in the low bits, so
				// 31 maps to 248 + 7 = 255 and 0 stays 0.
				int red = (color = palettes[palette][entry]) >> 11 & 0x1f;
				chunkBuffer[entry * 3] = (byte) ((red << 3) + (red >> 2));
				int green = color >> 5 & 0x3f;
				chunkBuffer[entry * 3 + 1] = (byte) ((green << 2) + (green >> 4));
				int blue = color & 0x1f;
				chunkBuffer[entry * 3 + 2] = (byte) ((blue << 3) + (blue >> 2));
			}
			writeChunk(CHUNK_PLTE, palettes[palette].length * 3 + 3);
			// A tRNS chunk of one byte sets alpha for palette index 0 only; every other index
			// stays opaque.
			writeChunk(CHUNK_TRNS, 1);
		}
		// Count of bytes between the record start and its pixels; transformImage restores this
		// many bytes from backupBuffer, and the flip and rotate copies start after them.
		headerLength = position - imageOffset;
		// 0x78 0xDA is a zlib header for deflate with a 32K window; read as a 16-bit number it is
		// a multiple of 31, which zlib checks.
		chunkBuffer[0] = 120;
		chunkBuffer[1] = -38;
		writeChunk(CHUNK_IDAT, 2);
		// pixel rows go into stored deflate blocks with a running Adler-32 checksum
		int adlerA = 1;
		int adlerB = 0;
		// Each scanline is one filter byte plus width units, so a 10x4 image gives 44 units; in
		// RGBA mode a unit is a whole pixel, not a byte.
		int remaining = (width + 1) * height;
		int byteIndex = 0;
		do {
			int blockSize = remaining;
			// The caps keep a block plus its 5-byte header inside the 4096-byte chunkBuffer: 4087
			// + 5 = 4092 bytes, and in RGBA at most 1015 * 4 = 4060 bytes plus header.
			if (palette == 255 && blockSize > 1015) {
				blockSize = 1015;
			} else if (blockSize > 4087) {
				blockSize = 4087;
			}
			remaining -= blockSize;
			if (palette == 255) {
				int outIndex = 0;
				int pixel = 0;
				while (pixel < blockSize) {
					int lastByte = 0;
					// Every (width + 1)th unit is a row's filter-type byte; it is emitted as 0,
					// meaning no filter, and consumes no source bytes.
					if (byteIndex % (width + 1) != 0) {
						// Source pixels are stored blue, green, red, alpha and are written out as
						// red, green, blue, alpha.
						int blue = dataBuffer[position];
						position++;
						int green = dataBuffer[position];
						position++;
						int red = dataBuffer[position];
						position++;
						int alphaValue = dataBuffer[position];
						position++;
						// Java bytes are signed; adding 256 brings them to 0..255 before they
						// enter the Adler sums.
						if (alphaValue < 0) {
							alphaValue += 256;
						}
						if (red < 0) {
							red += 256;
						}
						if (green < 0) {
							green += 256;
						}
						if (blue < 0) {
							blue += 256;
						}
						chunkBuffer[outIndex + 5] = (byte) red;
						// Adler-32 is updated per byte with both sums reduced modulo 65521, which
						// keeps them far from int overflow.
						int sumA1 = adlerA + red;
						int sumB1 = adlerB + sumA1;
						int modA1 = sumA1 % 65521;
						int modB1 = sumB1 % 65521;
						outIndex++;
						chunkBuffer[outIndex + 5] = (byte) green;
						int sumA2 = modA1 + green;
						int sumB2 = modB1 + sumA2;
						int modA2 = sumA2 % 65521;
						int modB2 = sumB2 % 65521;
						outIndex++;
						chunkBuffer[outIndex + 5] = (byte) blue;
						int sumA3 = modA2 + blue;
						int sumB3 = modB2 + sumA3;
						adlerA = sumA3 % 65521;
						adlerB = sumB3 % 65521;
						outIndex++;
						lastByte = alphaValue;
					}
					byteIndex++;
					chunkBuffer[outIndex + 5] = (byte) lastByte;
					if (lastByte < 0) {
						lastByte += 256;
					}
					int sumA = adlerA + lastByte;
					int sumB = adlerB + sumA;
					adlerA = sumA % 65521;
					adlerB = sumB % 65521;
					pixel++;
					outIndex++;
				}
				// In RGBA mode the count switches from units to bytes written, since a pixel emits
				// 4 bytes and a filter byte 1; LEN and the chunk length must use the byte count.
				blockSize = outIndex;
			} else {
				for (int outIndex = 0; outIndex < blockSize; outIndex++) {
					int value = 0;
					if (byteIndex % (width + 1) != 0) {
						value = dataBuffer[position];
						position++;
					}
					byteIndex++;
					chunkBuffer[outIndex + 5] = (byte) value;
					if (value < 0) {
						value += 256;
					}
					int sumA = adlerA + value;
					int sumB = adlerB + sumA;
					adlerA = sumA % 65521;
					adlerB = sumB % 65521;
				}
			}
			if (remaining == 0) {
				// Byte 0 of each stored deflate block holds BFINAL in bit 0 with BTYPE 00, so only
				// the block that empties remaining is marked last.
				chunkBuffer[0] = 1;
			} else {
				chunkBuffer[0] = 0;
			}
			// LEN is stored little-endian, then NLEN as its one's complement (65535 - LEN); a
			// block of 4087 bytes gives F7 0F then 08 F0.
			chunkBuffer[1] = (byte) (blockSize & 0xff);
			chunkBuffer[2] = (byte) (blockSize >>> 8 & 0xff);
			chunkBuffer[3] = (byte) (0xffff - blockSize & 0xff);
			chunkBuffer[4] = (byte) (0xffff - blockSize >>> 8 & 0xff);
			writeChunk(CHUNK_IDAT, blockSize + 5);
		} while (remaining > 0);
		// The Adler-32 of the uncompressed stream ends the zlib data, B in the high half and A in
		// the low half, sent as its own 4-byte IDAT; decoders join all IDAT data in order.
		writeChunkInt(0, (adlerB << 16) + adlerA);
		writeChunk(CHUNK_IDAT, 4);
		writeChunk(CHUNK_IEND, 0);
		pngSize = pngLength;
		// Returns the position just past the source pixel bytes consumed.
		return position;
	}

	private static void loadPalettes() {
		if (palettesLoaded) {
			return;
		}
		try {
			loadResource("p", 0L);
			int count;
			// Count and sizes are unsigned bytes, so at most 255 palettes of up to 255 entries
			// each.
			if ((count = inputStream.readByte()) < 0) {
				count += 256;
			}
			palettes = new short[count][];
			for (int index = 0; index < count; index++) {
				int size;
				if ((size = inputStream.readByte()) < 0) {
					size += 256;
				}
				palettes[index] = new short[size];
				// Entry 0 is never read and stays 0; each palette holds size - 1 shorts in the
				// stream.
				for (int entry = 1; entry < size; entry++) {
					palettes[index][entry] = inputStream.readShort();
				}
			}
			palettesLoaded = true;
			return;
		} catch (Exception ex) {
			return;
		}
	}

	private static Image createImage(byte[] data, int offset, int length) {
		return Image.createImage(data, offset, length);
	}

	/**
	 * Saves length bytes from offset into backupBuffer and records the offset; the flip, rotate
	 * and transform steps read only from this copy, so it must be taken first.
	 */
	private static void backupImageData(int offset, int length) {
		imageOffset = offset;
		for (int index = 0; index < length; index++) {
			backupBuffer[index] = dataBuffer[index + offset];
		}
	}

	// Copies the backed-up pixels back, mirrored horizontally and/or vertically
	private static void flipImage(boolean mirrorX, boolean mirrorY) {
		// Only rotateImage sets transposed; a flip keeps the stored dimensions.
		transposed = false;
		int step = 1;
		int rowSkip = 0;
		int target = imageOffset + headerLength;
		int source = headerLength;
		// Mirroring X starts at the end of the first row and walks backwards; after a row the
		// target sits one before its start, so adding twice the width reaches the end of the next
		// row. Width 4: row 0 ends at -1, plus 8 gives 7.
		if (mirrorX) {
			step = -1;
			// Offsets are counted in pixels; with alpha each pixel is 4 bytes, so every offset and
			// step is multiplied by 4.
			target += hasAlpha ? (imageWidth - 1) * 4 : imageWidth - 1;
			if (!mirrorY) {
				rowSkip = imageWidth * 2;
			}
		}
		// Mirroring Y starts at the last row; skipping back twice the width moves from the end of
		// one row to the start of the previous one. With both mirrors the copy is a straight
		// reversal and needs no skip.
		if (mirrorY) {
			target += hasAlpha ? imageWidth * (imageHeight - 1) * 4 : imageWidth * (imageHeight - 1);
			if (!mirrorX) {
				rowSkip = -imageWidth * 2;
			}
		}
		for (int row = 0; row < imageHeight; row++) {
			for (int column = 0; column < imageWidth; column++) {
				dataBuffer[target] = backupBuffer[source];
				if (hasAlpha) {
					dataBuffer[target + 1] = backupBuffer[source + 1];
					dataBuffer[target + 2] = backupBuffer[source + 2];
					dataBuffer[target + 3] = backupBuffer[source + 3];
					target += step * 4;
					source += 4;
				} else {
					target += step;
					source++;
				}
			}
			target += hasAlpha ? rowSkip * 4 : rowSkip;
		}
	}

	// Copies the backed-up pixels back transposed, swapping the stored width and height
	private static void rotateImage(boolean mirrorX, boolean mirrorY) {
		transposed = true;
		dataBuffer[imageOffset] = backupBuffer[2];
		dataBuffer[imageOffset + 1] = backupBuffer[3];
		dataBuffer[imageOffset + 2] = backupBuffer[0];
		dataBuffer[imageOffset + 3] = backupBuffer[1];
		// Transposed rows are imageHeight pixels long, so each source pixel moves one destination
		// row on; after a source row the target has moved W * H, and rowStep brings it to the top
		// of the next column. With W 2 and H 3, row 0 lands at 0 and 3, row 1 at 1 and 4.
		int step = imageHeight;
		int rowStep = -imageWidth * imageHeight + 1;
		int target = imageOffset + headerLength;
		int source = headerLength;
		if (mirrorX && mirrorY) {
			step = -imageHeight;
			rowStep = imageHeight * imageWidth - 1;
			target += hasAlpha ? (imageWidth * imageHeight - 1) * 4 : imageWidth * imageHeight - 1;
		} else if (mirrorX) {
			rowStep = -imageHeight * imageWidth - 1;
			target += hasAlpha ? (imageHeight - 1) * 4 : imageHeight - 1;
		} else if (mirrorY) {
			rowStep = imageHeight * imageWidth + 1;
			step = -imageHeight;
			target += hasAlpha ? imageHeight * (imageWidth - 1) * 4 : imageHeight * (imageWidth - 1);
		}
		for (int row = 0; row < imageHeight; row++) {
			for (int column = 0; column < imageWidth; column++) {
				dataBuffer[target] = backupBuffer[source];
				if (hasAlpha) {
					dataBuffer[target + 1] = backupBuffer[source + 1];
					dataBuffer[target + 2] = backupBuffer[source + 2];
					dataBuffer[target + 3] = backupBuffer[source + 3];
					target += step * 4;
					source += 4;
				} else {
					target += step;
					source++;
				}
			}
			target += hasAlpha ? rowStep * 4 : rowStep;
		}
	}

	// Restores the header, applies the given transform and rebuilds the PNG
	private static void transformImage(int transform) throws Exception {
		int index = 0;
		// The header is restored before the transform, so rotateImage's swap of the first four
		// bytes is not overwritten and repeated transforms start from the original header.
		while (true) {
			if (index >= headerLength) {
				// Values 1 to 7 select a transform; any other value copies no pixels and leaves
				// transposed unchanged.
				switch (transform) {
					case 1:
						rotateImage(true, false);
						break;
					case 2:
						flipImage(true, true);
						break;
					case 3:
						rotateImage(false, true);
						break;
					case 4:
						flipImage(true, false);
						break;
					case 5:
						flipImage(false, true);
						break;
					case 6:
						rotateImage(false, false);
						break;
					case 7:
						rotateImage(true, true);
						break;
					default:
						break;
				}
				buildPng(imageOffset);
				return;
			}
			dataBuffer[index + imageOffset] = backupBuffer[index];
			index++;
		}
	}

	// Finds the image slot for an id; a non-zero tag searches forward until that tag or the end marker 15
	private static int findImageIndex(int id, int tag) {
		// Ids from 112 upward are image slots themselves and skip the lookup.
		if (id >= 112) {
			return id;
		}
		int index = resourceShorts[50 + id];
		if (tag != 0) {
			int current;
			// A match increments the index before the loop ends, so the slot after the tagged one
			// is returned, while a 15 returns its own slot. The scan has no bound, so a 15 or the
			// tag must follow within spriteTags.
			do {
				if ((current = spriteTags[index]) == 15) {
					return index;
				}
				index++;
			} while (current != tag);
			return index;
		}
		return index;
	}

	private static int getImageHeight(int id) {
		// The slot must already hold a loaded image, or this throws on null.
		int index = findImageIndex(id, 0);
		return spriteImages[index].getHeight();
	}

	private static int getImageWidth(int id) {
		int index = findImageIndex(id, 0);
		return spriteImages[index].getWidth();
	}

	private static void loadImageGroup(int group) {
		// resourceShorts[42 + group] up to resourceShorts[43 + group] is the group's slot range; a
		// non-null first slot counts as the whole group loaded.
		int index = resourceShorts[42 + group];
		// loadPalettes opens its own resource, so it runs before the group resource is opened.
		loadPalettes();
		if (spriteImages[index] != null) {
			return;
		}
		try {
			loadResource(new StringBuffer("g").append(group).toString(), 0L);
			for (; index < resourceShorts[42 + (group + 1)]; index = loadSprite(index)) {
				tickFrame(2, index);
			}
			closeStream();
			return;
		} catch (Exception ex) {
			return;
		}
	}

	private static void unloadImageGroup(int group) {
		// The inverse of loadImageGroup: the group's slots are emptied, so a later load reads them again.
		for (int i = resourceShorts[42 + group]; i < resourceShorts[43 + group]; i++) {
			spriteImages[i] = null;
		}
	}

    // Reads a sprite header and its pixel data, builds the image and any extra variants.
    private static int loadSprite(int index) {
        try {
            imageWidth = inputStream.readUnsignedShort();
            imageHeight = inputStream.readUnsignedShort();
            paletteIndex = inputStream.readUnsignedByte();
            // Row length is imageWidth bytes, or four times that when the format byte is 255; e.g.
            // 16 wide, 16 high and format 0 give 256 bytes.
            final int size = ((paletteIndex == 255) ? (imageWidth * 4) : imageWidth) * imageHeight;
            // Raw data goes into the tail of dataBuffer, one byte short of the end, so encoding can
            // write from index 0 without overwriting unread input; size must stay under 16944.
            final int start = 16944 - size - 1;
            readFully(start, size, dataBuffer);
            transposed = false;
            backupImageData(start, size);
            buildPng(start);
            spriteImages[index] = createImage(dataBuffer, 0, pngSize);
            byte header;
            // The low nibble of this byte is the number of extra variants that follow this sprite.
            int count = (((header = inputStream.readByte()) & 0xF) > 0) ? header & 0xF : 0;
            if (count > 0) {
                final int[] ids = new int[count];
                for (int j = 0; j < count; ++j) {
                    ids[j] = inputStream.readByte();
                }
                // Each variant takes the next slot after the base image, and spriteTags keeps
                // its id at the slot before it; 15 marks the last slot used.
                for (int j = 0; j < count; ++j) {
                    transformImage(ids[j]);
                    spriteImages[index + 1] = createImage(dataBuffer, 0, pngSize);
                    spriteTags[index] = ids[j];
                    index++;
                }
                spriteTags[index] = 15;
            }
        } catch (Exception ex) {
        }
        // Returns the first free slot after the base and its variants; a read failure is swallowed
        // and still advances one slot.
        return index + 1;
    }

    private static void drawSprite(int sprite, final int x, final int y, final int align, final int transform) {
        int width = getImageWidth(sprite);
        int height = getImageHeight(sprite);
        // Transforms 1, 3, 6 and 7 swap width and height before alignment.
        if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
            final int swap = width;
            width = height;
            height = swap;
        }
        final int left = x - alignOffsetX(align, width);
        final int top = y - alignOffsetY(align, height);
        sprite = findImageIndex(sprite, transform);
        graphics.drawImage(spriteImages[sprite], left, top, 0);
    }

    private static void createSprite(final int index, final int width, final int height) {
        spriteImages[index] = Image.createImage(width, height);
    }

    private static void setTargetSprite(final int index) {
        graphics = spriteImages[index].getGraphics();
    }

    private static void restoreGraphics() {
        graphics = screenGraphics;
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
        if (playingPlayerSound != -1) {
            setPlayerVolume(volume, resourceShorts[166 + playingPlayerSound]);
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
        soundGroupLoaded = new boolean[2];
        playerSlots = new Player[1];
        playingPlayerSound = -1;
        soundClips = new Sound[9];
        playingClipSound = -1;
        for (int i = 0; i < 2; ++i) {
            soundGroupLoaded[i] = false;
        }
        // audioInitialized marks audio as set up. loadSoundGroup and stopAllSounds depend on it, so
        // it starts false.
        audioInitialized = true;
    }

    private static void loadSoundGroup(final int group) {
        if (!audioInitialized) {
            initAudio();
        }
        if (soundGroupLoaded[group]) {
            return;
        }
        // resourceShorts hold each group's first sound index and its count. Sounds sit back to back
        // in resource "s" from the first one's offset, so every one must be read to stay in step.
        final short first = resourceShorts[164 + group];
        final short total = resourceShorts[162 + group];
        loadResource("s", resourceInts[4 + first]);
        for (int i = first; i < first + total; ++i) {
            tickFrame(3, i);
            // Types 1, 3, 4, 9, 15 and 16 go to an MMAPI Player and type 2 to a Nokia Sound; any
            // other type is read and dropped.
            final byte type = soundTypes[i];
            final int length = resourceInts[26 + i];
            // The slot must fit its array: 1 Player slot or 9 Sound slots. Anything outside
            // throws, and that sound is skipped.
            final short slot = resourceShorts[166 + i];
            final byte[] data = new byte[length];
            try {
                readFully(0, length, data);

                boolean usePlayer = false;
                String contentType = null;
                switch (type) {
                    case 1: {
                        contentType = "audio/midi";
                        usePlayer = true;
                        break;
                    }
                    case 3: {
                        contentType = "audio/x-wav";
                        usePlayer = true;
                        break;
                    }
                    case 2: {
                        soundClips[slot] = new Sound(data, 1);
                        break;
                    }
                    case 4: {
                        contentType = "audio/amr";
                        usePlayer = true;
                        break;
                    }
                    case 9: {
                        contentType = "audio/mpeg";
                        usePlayer = true;
                        break;
                    }
                    case 15: {
                        contentType = "audio/aac";
                        usePlayer = true;
                        break;
                    }
                    case 16: {
                        contentType = "audio/mp4";
                        usePlayer = true;
                        break;
                    }
                }

                if (usePlayer) {
                    playerSlots[slot] = Manager.createPlayer(new ByteArrayInputStream(data, 0, length), contentType);
                    // Prefetching here moves the load cost out of playback.
                    playerSlots[slot].prefetch();
                    playerSlots[slot].addPlayerListener(playerListener);
                }
            } catch (Exception ex) {
            }
        }
        // Marked loaded even when some sounds failed, so they are not retried.
        soundGroupLoaded[group] = true;
    }

    private static void playSoundEffect(final int sound, final int priority, final int loops) {
        final byte type = soundTypes[sound];
        // A lower-priority sound cannot interrupt one that is still playing.
        if (settings[0] == 0 || type == 0 || (priority < currentSoundPriority && (soundLoops <= 0 || smoothedTime < soundStartTime + soundLoops * soundDuration))) {
            return;
        }
        // Stopping everything resets the priority window, so it has to come before the new window
        // is recorded.
        stopAllSounds();
        soundStartTime = smoothedTime;
        currentSoundPriority = priority;
        soundDuration = resourceInts[15 + sound];
        soundLoops = loops;
        final short slot = resourceShorts[166 + sound];
        if (type == 1 || type == 4 || type == 3 || type == 9 || type == 16 || type == 15) {
            if (playingPlayerSound != -1) {
                stopSound(playingPlayerSound);
            }
            try {
                setPlayerVolume(settings[1], slot);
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
            playingPlayerSound = sound;
        }
        if (type == 2) {
            if (playingClipSound != -1) {
                stopSound(playingClipSound);
            }
            try {
                // The loop count is passed to the Nokia Sound unchanged.
                soundClips[slot].play(loops);
            } catch (Exception ex) {
            }
            playingClipSound = sound;
        }
    }

    private static void stopSound(final int sound) {
        final short slot = resourceShorts[166 + sound];
        final byte type;
        if ((type = soundTypes[sound]) == 1 || type == 4 || type == 3 || type == 9 || type == 16 || type == 15) {
            // Only the sound now playing is stopped. Clearing currentSoundPriority and
            // soundDuration then lets a sound of any priority start.
            if (sound == playingPlayerSound) {
                soundStartTime = 0;
                currentSoundPriority = 0;
                soundDuration = 0;
                playingPlayerSound = -1;
                try {
                    playerSlots[slot].stop();
                } catch (Exception ex) {
                }
            }
        }
        if (type == 2 && sound == playingClipSound) {
            soundStartTime = 0;
            currentSoundPriority = 0;
            soundDuration = 0;
            playingClipSound = -1;
            try {
                soundClips[slot].stop();
            } catch (Exception ex) {
            }
        }
    }

    private static void stopGroup(final int group) {
        if (soundGroupLoaded[group]) {
            final short first = resourceShorts[164 + group];
            final short total = resourceShorts[162 + group];
            for (int i = first; i < first + total; ++i) {
                stopSound(i);
            }
        }
    }

    private static void stopAllSounds() {
        if (audioInitialized) {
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

    private static void drawStyledSubstring(final int style, final String s, final int offset, final int length, final int x, final int y, final int anchor) {
        applyFont(graphics, style);
        graphics.drawSubstring(s, offset, length, x, y, anchor);
    }

    private static void drawStyledText(final int style, final String s, final int x, final int y, final int anchor) {
        applyFont(graphics, style & 0x7F);
        final int color = graphics.getColor();
        graphics.setColor(textOutlineColor);
        // Bit 0x400 adds a one-pixel outline in textOutlineColor on four sides; the low seven bits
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
                return smallBoldFont;
            }
            case 1: {
                return mediumBoldFont;
            }
            case 2: {
                return largeFont;
            }
            case 16: {
                return smallPlainFont;
            }
            default: {
                // Unknown font ids give null, so textWidth would throw; fontHeight returns -1 for
                // them instead.
                return null;
            }
        }
    }

    private static void applyFont(final Graphics g, final int style) {
        final int fontId = style & 0x7F;
        // setFont is skipped only when the target, font id and frame number all match the last
        // call.
        if (lastFontGraphics != g || lastFontFrame != frameNumber || lastFontId != fontId) {
            lastFontGraphics = g;
            lastFontFrame = frameNumber;
            lastFontId = fontId;
            g.setFont(fontForStyle(fontId));
        }
    }

    private static int fontHeight(final int style) {
        final int fontId = style & 0x7F;
        switch (fontId) {
            case 0: {
                return smallBoldFont.getHeight();
            }
            case 1: {
                return mediumBoldFont.getHeight();
            }
            case 2: {
                return largeFont.getHeight();
            }
            case 16: {
                return smallPlainFont.getHeight();
            }
            default: {
                return -1;
            }
        }
    }

    private static void setClip(final int x, final int y, final int width, final int height) {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
        applyClip();
    }

    private static void applyClip() {
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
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
        smoothedTime = 0;
        frameTime = 0;
        prevFrameTime = 0;
        resetTimer();
    }

    private static void resetTimer() {
        frameNumber = 0;
        sampleCount = 0;
        frameStep = 0;
        gameTime = 0;
        paused = false;
        smoothedTime = ((int) System.currentTimeMillis() - startMillis);
        for (int i = 0; i < 4; ++i) {
            frameTimeSamples[i] = 0;
        }
        blinkOn = true;
        lastBlinkToggle = 0;
    }

    private static void updateFrameTiming() {
        ++frameNumber;
        prevFrameTime = smoothedTime;
        frameTime = (int) System.currentTimeMillis() - startMillis;
        final int clockGap = frameTime - prevFrameTime;
        // frameTimeSamples holds the last four frameTime samples, newest at index 3.
        for (int i = 0; i < 3; ++i) {
            frameTimeSamples[i] = frameTimeSamples[i + 1];
        }
        frameTimeSamples[3] = frameTime;
        if (sampleCount < 4) {
            ++sampleCount;
        }
        if (sampleCount > 1) {
            // Average interval over the stored samples; e.g. 100, 133, 166 and 200 give (200 -
            // 100) / 3 = 33.
            frameDeltaAvg = (frameTime - frameTimeSamples[4 - sampleCount]) / (sampleCount - 1);
        } else {
            frameDeltaAvg = 0;
        }
        frameStep = smoothedTime;
        // Advance by one average step, then pull a quarter of the remaining gap toward real time.
        smoothedTime += frameDeltaAvg;
        smoothedTime += frameTime - smoothedTime >> 2;
        // frameStep ends up as this frame's step of the smoothed clock smoothedTime.
        frameStep = smoothedTime - frameStep;
        // A gap of more than a second between the real and smoothed clocks, as after suspension,
        // counts as a 10 ms step.
        if (clockGap < -1000 || clockGap > 1000) {
            frameStep = 10;
        }
        if (frameStep < 0) {
            frameStep = 0;
        }
        // gameTime accumulates only running game time.
        if (inGame && !paused) {
            gameTime += frameStep;
        }
        // blinkOn flips every 300 ms of smoothed time.
        if (smoothedTime - lastBlinkToggle > 300) {
            blinkOn = !blinkOn;
            lastBlinkToggle = smoothedTime;
        }
    }

    private static void loadOptions() {
        settings = loadRecord("ropt");
        // A missing record, or one that is not 14 bytes, is replaced by defaults, with byte 0 = 1
        // so sound is on.
        if (settings == null || settings.length != 14) {
            settings = new byte[14];
            for (int i = 0; i < 14; ++i) {
                settings[i] = 0;
            }
            settings[0] = 1;
            settings[1] = 0;
        }
        // The stored byte 1 moves to savedVolume and is cleared in memory; saving before it is
        // put back writes 0.
        savedVolume = settings[1];
        settings[1] = 0;
    }

    private static void saveOptions() {
        storeRecord("ropt", settings);
    }

    private static void loadResourceTables() {
        try {
            // Resource "i" holds 11 type bytes, 364 shorts, then 184 ints, in that order; a read
            // error leaves the rest zero.
            loadResource("i", 0L);
            soundTypes = new byte[11];
            readFully(0, 11, soundTypes);
            resourceShorts = new short[364];
            for (int i = 0; i < 364; ++i) {
                resourceShorts[i] = inputStream.readShort();
            }
            resourceInts = new int[184];
            for (int i = 0; i < 184; ++i) {
                resourceInts[i] = inputStream.readInt();
            }
            closeStream();
        } catch (IOException ex) {
        }
    }

    private static void updateScreen() {
        if (loadingPaint) {
            if (loadingBoxPending) {
                String s = labels[18];
                // One to three dots, advancing each time the box is drawn.
                for (int i = 0; i < 1 + loadingDotCycle % 3; ++i) {
                    s = s + '.';
                }
                ++loadingDotCycle;
                // Box width is fixed by the label with three dots plus a quarter, so it does not
                // change as the dots cycle.
                final int fullWidth = textWidth(0, new StringBuffer().append(labels[18]).append("...").toString());
                final int width = fullWidth + (fullWidth >> 2);
                final int height = smallBoldFont.getHeight();
                final int top = 160 - (height >> 1) - height;
                graphics.setColor(0);
                // This black copy, one left and two down, forms a shadow.
                graphics.fillRect(120 - (width >> 1) - 1, top + 2, width, height << 1);
                graphics.setColor(7829367);
                graphics.fillRect(120 - (width >> 1), top, width, height << 1);
                graphics.setColor(16777215);
                graphics.drawRect(120 - (width >> 1), top, width, height << 1);
                graphics.setColor(16777215);
                // Anchor 36 is BOTTOM|LEFT, so the text sits on y 160.
                drawStyledText(0, s, 120 - (textWidth(0, new StringBuffer().append(labels[18]).append("...").toString()) >> 1), 160, 36);
                // Drawn once per markLayoutDirty; later calls show the flash screen.
                loadingBoxPending = false;
            } else {
                drawLoadingScreen();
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
            paintGameState();
        }
    }

    private static void tickFrame(final int phase, final int progress) {
        // Does nothing until initialized; phase and progress are not used.
        if (!initialized) {
            return;
        }
        updateFrameTiming();
        tickLoadingScreen();
    }

    private static void markLayoutDirty() {
        loadingBoxPending = true;
        waitForPaint();
    }

    public final void hideNotify() {
        if (introActive && !dialogOpen) {
            // Both visibility changes send this key while help is up and no dialog is open.
            instance.keyPressed(resourceShorts[14] - 50);
        }
        stopAllSounds();
        if (inGame) {
            resetToMenu();
        }
        isHidden = true;
    }

    public final void showNotify() {
        clearKeys();
        redrawNeeded = true;
        if (introActive && !dialogOpen) {
            instance.keyPressed(resourceShorts[14] - 50);
        }
        isHidden = false;
    }

    private static Hashtable loadRecordIndex(final RecordStore recordStore) {
        final Hashtable<String, Integer> recordIds = new Hashtable<String, Integer>();
        try {
            final byte[] record;
            if ((record = recordStore.getRecord(1)) != null) {
                final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(record));
                int recordId;
                // Record 1 is an index of id and name pairs. Reading ends at Integer.MAX_VALUE, or
                // at end of data, whose EOFException lands below and keeps the pairs read so far.
                while ((recordId = dataInputStream.readInt()) != Integer.MAX_VALUE) {
                    recordIds.put(dataInputStream.readUTF(), new Integer(recordId));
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
        } catch (Exception ex2) {
        }
        return recordIds;
    }

    private static void saveRecordIndex(final RecordStore recordStore, final Hashtable recordIds) {
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            final Enumeration<String> keys = recordIds.keys();
            while (keys.hasMoreElements()) {
                final String name = keys.nextElement();
                dataOutputStream.writeInt((Integer) recordIds.get(name));
                dataOutputStream.writeUTF(name);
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

    private static byte[] readRecord(final String name) {
        byte[] data = null;
        try {
            // The store is created on first use.
            final RecordStore recordStore = RecordStore.openRecordStore("mrg_rms", true);
            final Hashtable recordIds = loadRecordIndex(recordStore);
            final Integer recordId = (Integer) recordIds.get(name);
            if (recordId != null) {
                data = recordStore.getRecord(recordId);
            }
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        } catch (Exception ex) {
        }
        return data;
    }

    private static boolean writeRecord(final String name, final byte[] data) {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("mrg_rms", true);
            final Hashtable recordIds = loadRecordIndex(recordStore);
            final Integer recordId;
            if ((recordId = (Integer) recordIds.get(name)) == null) {
                // A new name gets a new record, and the index is rewritten with its id.
                recordIds.put(name, new Integer(recordStore.addRecord(data, 0, data.length)));
            } else {
                recordStore.setRecord(recordId.intValue(), data, 0, data.length);
            }
            saveRecordIndex(recordStore, recordIds);
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
            return true;
        } catch (Exception ex) {
            ex.getMessage();
            // An add or set that fails (a full store) skips the close above, so it closes here.
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception ex2) {
                }
            }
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
            final DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream(new StringBuffer("/").append(name).toString()));
            long remaining = offset;
            // skip may return fewer bytes than asked, so it repeats until the offset is reached.
            while (remaining > 0L) {
                remaining -= stream.skip(remaining);
            }
            inputStream = stream;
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
        byte[] result = array;
        // The given array is reused when it is long enough; a read error returns it partly filled.
        if (array == null || array.length < length) {
            result = new byte[length];
        }
        try {
            loadResource("b" + index, offset);
            readFully(0, length, result);
            closeStream();
        } catch (IOException ex) {
        }
        return result;
    }

    private static int[] loadIntBlob(final int index, final int offset, final int length, final int[] array) {
        int[] result = array;
        // length is in bytes, four per int; e.g. 64 gives 16 ints.
        if (array == null || array.length < length >> 2) {
            result = new int[length >> 2];
        }
        try {
            loadResource("b" + index, offset);
            for (int i = 0; i < length >> 2; ++i) {
                result[i] = inputStream.readInt();
            }
            closeStream();
            return result;
        } catch (IOException ex) {
            return result;
        }
    }

    private static void paintMenu() {
        setClip(0, 0, 240, 320);
        if (dialogOpen) {
            drawMenuBackground();
            graphics.setColor(16495675);
            drawLayoutText(1024, 15, 76, dialogScroll * linesPerPage);
            boolean upIcon = false;
            if (dialogScroll > 0) {
                upIcon = true;
            }
            boolean downIcon = false;
            if (dialogScroll < pageCount - 1) {
                downIcon = true;
            }
            drawScrollArrows(upIcon, downIcon);
            drawSoftKeyLabels(1, 2);
            return;
        }
        if (introActive) {
            updateIntro();
            drawSoftKeyLabels(42, -1);
            return;
        }
        idleWait = true;
        drawMenuBackground();
        int itemY = 76;
        drawMenuTitle();
        int leftSoftLabel = -1;
        boolean upIcon = false;
        boolean downIcon = false;
        int rightSoftLabel;
        if (menuDepth > 0) {
            rightSoftLabel = 5;
        } else if (gameInProgress) {
            rightSoftLabel = 8;
        } else {
            rightSoftLabel = 7;
        }
        switch (menuType) {
            case 0:
                for (int i = firstVisibleItem; i < menuItemCount && i - firstVisibleItem < visibleItems; i++) {
                    // each menu entry is four shorts: type, parameter, disabled flag, label index
                    int entryBase = itemOrder[i] * 4;
                    short entryType = resourceShorts[272 + entryBase];
                    short entryParam = resourceShorts[272 + (entryBase + 1)];
                    short entryDisabled = resourceShorts[272 + (entryBase + 2)];
                    short labelIndex = resourceShorts[272 + (entryBase + 3)];
                    String label = labels[labelIndex];
                    int textColor = 16495403;
                    if (entryType == 4) {
                        label += " : ";
                        if (settings[entryParam] == 1) {
                            label += labels[9];
                        } else {
                            label += labels[10];
                        }
                    }
                    int labelX = 120;
                    if (entryType == 5) {
                        label += " : ";
                        int labelWidth = textWidth(1024, label);
                        // The label and slider are centered together on x = 120. With a label
                        // width of 40, x = 110 and labelX = 90, so the label, drawn centered on
                        // labelX, spans 70 to 110 and the slider spans 110 to 170.
                        int x = 120 - ((labelWidth + getSliderWidth()) >> 1) + labelWidth;
                        labelX = x - (labelWidth >> 1);
                        // A parameter of 0 selects settings[1], the value that adjustVolume
                        // changes.
                        if (entryParam == 0) {
                            drawVolumeBars(x, itemY, getSliderWidth(), fontHeight(1024), settings[1]);
                        } else {
                            drawVolumeBars(x, itemY, getSliderWidth(), fontHeight(1024), settings[entryParam]);
                        }
                    }
                    // Disabled entries are greyed out and never set a hint, even when selected.
                    if (entryDisabled == 1) {
                        textColor = 13158600;
                    } else if (i == selectedIndex) {
                        textColor = 16252827;
                        if (entryType == 4) {
                            leftSoftLabel = 6;
                        } else if (entryType == 5) {
                            if (entryParam == 0) {
                                leftSoftLabel = (settings[1] != 0 ? 1 : 0) + 9;
                            } else {
                                leftSoftLabel = (settings[entryParam] != 0 ? 1 : 0) + 9;
                            }
                        } else {
                            leftSoftLabel = 4;
                        }
                    }
                    // Reset before each entry so scrolling text state does not carry over between
                    // lines.
                    textOutlineColor = 0;
                    graphics.setColor(textColor);
                    drawStyledText(1024, label, labelX, itemY, 17);
                    if ((entryType == 5 || entryType == 6) && i == selectedIndex) {
                        // (entryBase >> 2) * 4 + 3 equals entryBase + 3, so this is the same label
                        // index read above.
                        String selectedLabel = labels[resourceShorts[272 + ((entryBase >> 2) * 4 + 3)]]
                                + (entryType == 5 ? " : " : "");
                        int selectedLabelWidth = textWidth(1024, selectedLabel);
                        int extra = 1;
                        if (entryType == 5) {
                            extra = getSliderWidth();
                        }
                        drawSideArrows(true, true, selectedLabelWidth + extra + 2 + 3, itemY);
                    }
                    itemY += fontHeight(1024);
                }
                if (firstVisibleItem > 0) {
                    upIcon = true;
                }
                // The down icon shows only while entries remain below the visible window.
                if (firstVisibleItem < menuItemCount - visibleItems) {
                    downIcon = true;
                }
                drawScrollArrows(upIcon, downIcon);
                drawSoftKeyLabels(leftSoftLabel, rightSoftLabel);
                return;
            case 1:
                graphics.setColor(16495403);
                drawLayoutText(1024, 15, 76, menuOffset);
                if (menuOffset > 0) {
                    upIcon = true;
                }
                if (menuOffset < maxScroll) {
                    downIcon = true;
                }
                drawScrollArrows(upIcon, downIcon);
                drawSoftKeyLabels(-1, rightSoftLabel);
                return;
            case 2:
                paintCustomMenu(menuStack[menuDepth]);
                break;
            default:
                break;
        }
    }

    private static void adjustVolume(int entryParam, int inc) {
        if (entryParam == 0) {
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
            applyVolume(settings[1]);
        }
    }

    private static int getSliderWidth() {
        return 60;
    }

    private static void drawVolumeBars(int x, int y, int w, int h, int volume) {
        // The step is kept in 8.8 fixed point. With w = 60 it is 1920, so each bar sits 7 pixels
        // apart and is 6 pixels wide.
        int stepX = (w << 8) / 8;
        for (int i = 0; i < 8; i++) {
            // A level from 0 to 64 maps to 0 to 8 lit bars. For example, 32 * 8 >> 6 = 4.
            if (volume * 8 >> 6 > i) {
                graphics.setColor(-1);
            } else {
                graphics.setColor(-12303292);
            }
            // Bars grow left to right. With h = 20, the heights are 2, 4, and so on up to 16, all
            // aligned to the bottom.
            int barHeight = (i + 1) * (h - 2) / 9;
            if (barHeight <= 0) {
                barHeight = 1;
            }
            graphics.fillRect(x + i * (stepX >> 8), y + 1 + (h - 2) - barHeight, (stepX >> 8) - 1, barHeight);
        }
    }

    private static int findScoreRank(int table, int score) {
        if (loadedScoreTable != table || scoreData == null) {
            loadScores(table);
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

    private static int addScore(int table, String name, int score, int detail, int id, String extra) {
        if (loadedScoreTable != table || scoreData == null) {
            loadScores(table);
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

    private static boolean loadScores(int table) {
        if (scoreData == null) {
            scoreData = new int[50];
            scoreNames = new String[20];
        }
        loadedScoreTable = table;
        byte[] data = loadRecord("420" + loadedScoreTable);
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
        initDefaultScores(table);
        return false;
    }

    private static boolean saveScores() {
        // A negative loadedScoreTable means no score table is loaded, so nothing is written.
        if (loadedScoreTable < 0) {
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
            return storeRecord("420" + loadedScoreTable, bytes);
        } catch (Exception e) {
        }
        return saved;
    }

    private static void resetAllScores() {
        int savedIndex = loadedScoreTable;
        for (int i = 0; i < 2; i++) {
            initDefaultScores(i);
        }
        loadedScoreTable = savedIndex;
        // The cache holds the last table reset, so it is dropped and the next read loads its table.
        releaseScoreTable();
    }

    private static void initDefaultScores(int table) {
        if (scoreData == null) {
            scoreData = new int[50];
            scoreNames = new String[20];
        }
        loadedScoreTable = table;
        for (int i = 0; i < 10; i++) {
            scoreData[i + 10] = i + 1;
            scoreData[i] = defaultScore(table, i);
            scoreData[i + 20] = getTimeValue(table, i);
            scoreNames[i] = defaultPlayerName();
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

    private static String serializeScores(int table) {
        if (loadedScoreTable != table || scoreData == null) {
            loadScores(table);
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

    private static void layoutTextBox(int font, String text, int width, int height) {
        layoutText(-1, font, text, width - 2, height, false, true);
        // At least one line per page keeps the page arithmetic from dividing the text into
        // zero-line pages.
        linesPerPage = height / fontHeight(font);
        if (linesPerPage < 1) {
            linesPerPage = 1;
        }
        pageCount = 1;
        for (int i = 1; i < lineCount; i++) {
            // A new page begins on the line before the one that overflows visibleHeight, measured
            // from the current page's start offset.
            if (lineOffsets[i] - lineOffsets[scrollLine] >= visibleHeight) {
                scrollLine = i - 1;
                pageCount++;
            }
        }
        maxScroll = lastPageLine - 1;
    }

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
            pendingText = text;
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
        int spaceWidth = textWidth(font, " ");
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
            // gameInProgress and inGame are set. Keeping only the low 32 bits of the clock does
            // no harm because the difference is cast back to int.
            if ((!gameInProgress || !inGame && gameInProgress) && (int) (System.currentTimeMillis() - lastRefresh) > 250) {
                markLayoutDirty();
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
                            spaceWidth = textWidth(font = tagFont(), " ");
                            lineHeight = fontHeight(font);
                            // Only an empty line takes the new font's height as its row height; on
                            // a line with content, each run raises the row when it is placed.
                            if (cursorX == lineStartX) {
                                rowHeight = lineHeight;
                            }
                            break;
                        }
                        int packedSize = measureTimeText();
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
                            if ((code = pos == length ? -1 : text.charAt(pos)) == 32 || code == 10 || code == 9
                                    || code >= 19 && code <= 28 || code == -1) {
                                int segmentWidth;
                                if ((segmentWidth = textWidth(font, text.substring(wordStart, pos))) > available) {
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
                                    int prevWidth = partWidth = textWidth(font, text.substring(wordStart, pos));
                                    for (; partWidth < available; partWidth = textWidth(font, text.substring(wordStart, pos))) {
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
                                        wordWidth = textWidth(font, text.substring(wordStart, pos));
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
                                        trimmedWidth = textWidth(font, text.substring(wordStart, pos));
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
        loadingBoxPending = false;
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
                    drawStyledSubstring(font, currentText, textRuns[index], textRuns[index + 1], drawX, drawY, 20);
                } else if (relY >= 0) {
                    break;
                }
                index += 6;
                continue;
            }
            int tag;
            if ((tag = -textRuns[index] - 1) < 16383) {
                font = tag == 0 ? baseFont : tagFont();
            } else {
                tag -= 16383;
                graphics.setColor(tag == 0 ? color : selectColor(tag));
            }
            index++;
        }
        for (int i = 0; i < inlineImageCount; i += 4) {
            int relY;
            // Images are drawn when any part shows, from their own height above the top down to
            // the bottom edge.
            if ((relY = inlineImages[i + 2] - scrollY) >= -inlineImages[i + 3] && relY < visibleHeight) {
                drawScore(x + inlineImages[i + 1], relY + y);
            } else if (relY >= 0) {
                break;
            }
        }
        // Restores the color in use on entry, since color tags change it.
        graphics.setColor(color);
    }

    private static void setupTextBox(int font, String text, int x, int y, int width, int height, int padX, int padY, int alignFlags, boolean option) {
        // The text is laid out for the inner area, which is the box minus padding on each side.
        layoutTextBox(font, text, width - (padX << 1), height - (padY << 1));
        boxX = x + padX;
        boxY = y + padY;
        boxWidth = width - (padX << 1);
        boxHeight = height - (padY << 1);
        textStartX = boxX;
        textY = boxY;
        int contentHeight;
        if ((contentHeight = textHeight) < boxHeight) {
            // Shorter text is centred: with boxHeight 100 and 40 pixels of text, textY moves down
            // 30.
            textY = textY + (boxHeight >> 1) - (contentHeight >> 1);
        }
        if (alignFlags != 0) {
            // Vertical flags act only when pageCount is 1. With 4 and 8 both set, the box
            // shrinks around the centred text; 4 alone shrinks it to the text at its bottom, and 8
            // alone to the text at its top.
            if (pageCount == 1) {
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
        // Padding is added back so the box fields describe the outer frame, while gridTileSprite
        // and textY stay inside it.
        boxX -= padX;
        boxY -= padY;
        boxWidth += padX << 1;
        boxHeight += padY << 1;
        textFont = font;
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
        keyChars = loadBlob(0, 0, 51, null);
        keyCharOffsets = loadBlob(0, 51, 11, null);
        maxInputLength = maxLength;
        if (initialText == null) {
            inputText = "";
        } else {
            inputText = initialText;
        }
        charCycle = 0;
        editing = true;
        inputDone = false;
        lastInputKey = -1;
        lastInputTime = smoothedTime;
        boolean savedInGame = inGame;
        inGame = false;
        clearKeys();
        redrawNeeded = true;
        // Runs its own frame loop and returns only when input is confirmed or gameThread is
        // cleared. While paused, it sleeps in 100 ms steps.
        while (!inputDone && gameThread != null) {
            while (isHidden) {
                try {
                    Thread.sleep(100L);
                } catch (Exception ignored) {}
                if (gameThread == null) {
                    break;
                }
            }
            updateFrameTiming();
            processKeys();
            if (gameThread == null) {
                break;
            }
            instance.requestRepaint();
            // Waits until a paint has happened and no further frame was asked for, so each input
            // step is shown before the next poll.
            do {
                inputReceived = false;
                try {
                    Thread.yield();
                } catch (Exception ignored) {}
            } while (!frameReady || inputReceived);
            redrawNeeded = false;
        }
        keyChars = null;
        keyCharOffsets = null;
        editing = false;
        // Restoring inGame keeps the caller's refresh setting after text entry.
        inGame = savedInGame;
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
        if ((keyIndex = digitFromKey(key)) != -1) {
            // Pressing the same key again within a second cycles through its characters
            if (lastInputKey == keyIndex && smoothedTime - lastInputTime < 1000) {
                if (++charCycle == keyCharOffsets[keyIndex + 1] - keyCharOffsets[keyIndex]) {
                    charCycle = 0;
                }
                if (inputText.length() > 0) {
                    inputText = inputText.substring(0, inputText.length() - 1);
                }
                inputText = new StringBuffer().append(inputText).append((char) keyChars[keyCharOffsets[keyIndex] + charCycle]).toString();
            } else if (lastInputKey != keyIndex || smoothedTime - lastInputTime >= 1000) {
                charCycle = 0;
                // At maxInputLength, a new character replaces the last one instead of growing the
                // text.
                if (inputText.length() == maxInputLength) {
                    inputText = inputText.substring(0, inputText.length() - 1);
                }
                inputText = new StringBuffer().append(inputText).append((char) keyChars[keyCharOffsets[keyIndex] + charCycle]).toString();
            }
            lastInputTime = smoothedTime;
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
                blinkOn = true;
            }
            lastInputTime = smoothedTime;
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
    private static int measureDigitText(String string) {
        int width = 0;
        for (int i = 0; i < string.length(); ++i) {
            char ch = string.charAt(i);
            int isSpace = 0;
            if (ch == ' ') {
                isSpace = 1;
            }
            if (ch >= '0' && ch <= '9') {
                width += getImageWidth(97 + (ch - 48));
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

    private static void drawDigitText(String string, int x, int y, int anchor) {
        // Glyphs are drawn with anchor 36 (Graphics.BOTTOM | Graphics.LEFT), so y + 12 is their
        // bottom for a top anchor. Anchor 32 puts the bottom at y, and anchor 2 centres on y.
        int drawY = y + 12;
        int charWidth = measureDigitText(string);
        // Anchor 8 right-aligns at x and anchor 1 centres on it, using the widths from
        // measureDigitText.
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
                charWidth = getImageWidth(imageIndex);
            } else if (ch == ' ') {
                // Spaces advance 4 with no gap, matching measureDigitText.
                x += 4;
            } else if (ch == '.') {
                imageIndex = 107;
                charWidth = 4;
            }
            if (imageIndex == -1) continue;
            drawSprite(imageIndex, x, drawY, 36, 0);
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

    private static void requestMessageRedraw() {
        redrawRequested = true;
    }

    private static void redrawMessage() {
        if (messageVisible) {
            showMessage(messageText, messageWidth, messageHeight, messageAlignFlags);
        }
    }

    private static void showMessage(String text, int width, int height, int alignFlags) {
        showMessageWithFont(text, 1024, width, height, alignFlags);
    }

    /**
     * The text and box size are stored so that redrawMessage can repeat the same box after the
     * screen is redrawn.
     */
    private static void showMessageWithFont(String text, int font, int width, int height, int alignFlags) {
        setupTextBox(font, text, messageBoxX, messageBoxY, width, height, 15, 15, alignFlags, true);
        softkeyTextShown = true;
        messageText = text;
        messageWidth = width;
        messageHeight = height;
        messageAlignFlags = alignFlags;
        messageVisible = true;
    }

    private static void showCenteredMessage(String text) {
        showMessageWithFont(text, 1024, messageBoxWidth, messageBoxHeight, 12);
    }

    private static void dismissMessage() {
        softkeyTextShown = false;
        messageVisible = false;
    }

    private static void drawList() {
        drawFullBoxFrame();
        drawListPage();
    }

    private static void drawBoxFrame(int height) {
        drawFrame(boxY, boxY + height, boxX, boxX + boxWidth);
    }

    private static void drawFullBoxFrame() {
        drawBoxFrame(boxHeight);
    }

    private static void drawListPage() {
        // The message box is redrawn before the page text, and the request is cleared only here.
        if (redrawRequested) {
            redrawMessage();
            redrawRequested = false;
        }
        graphics.setColor(16777215);
        textOutlineColor = 0;
        drawLayoutText(textFont, textStartX, textY, scrollLine);
        if (blinkOn) {
            boolean canScrollUp = scrollLine > 0;
            boolean canScrollDown = scrollLine < maxScroll;
            drawScrollArrows(canScrollUp, canScrollDown);
        }
    }

    private static void handleListKey(int key) {
        // A scroll key is acted on only when there is a page in that direction.
        if (scrollLine > 0 && keyMatches(key, 131082)) {
            scrollPage(3);
            return;
        }
        if (scrollLine < maxScroll && keyMatches(key, 131084)) {
            scrollPage(1);
        }
    }

    private static void resetSoundState() {
        pendingSound = -1;
        pendingSoundTime = 0;
        effectsMuted = false;
        lastLandingSoundTime = -1;
    }

    private static void updatePendingSound() {
        // A pendingSound of -1 means nothing is pending. A scheduled sound is played once now
        // reaches its time and is then cleared.
        if (pendingSound != -1 && now >= pendingSoundTime) {
            playSoundEffect(pendingSound, soundPriority(pendingSound), 1);
            pendingSound = -1;
        }
    }

    private static void stopSoundsAndUnmute() {
        stopAllSounds();
        unmuteEffects();
    }

    private static void unmuteEffects() {
        effectsMuted = false;
    }

    private static void schedulePendingSound(int sound, int delay) {
        // This overwrites any sound that is still pending, so only the most recent one is played.
        pendingSound = sound;
        pendingSoundTime = now + delay;
    }

    /**
     * Id 8 and any id outside 0..10 get priority 0.
     */
    private static int soundPriority(int sound) {
        switch (sound) {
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
        if (settings[3] != 0 && !timerStopped) {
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
        if (settings[3] != 0 && !timerStopped) {
            tipTimer += frameDelta;
            // The strict comparison means a tip with delay 0 appears on the first update after
            // tipTimer has grown past 0. shownTip stays non-zero until advanceTipQueue, so a tip
            // is shown only once.
            if (currentTip != 0 && shownTip == 0 && currentTipDelay < tipTimer && currentTip != 0) {
                showTip(currentTip);
                startIfIdle();
            }
            return;
        }
    }

    private static boolean unlockTip(int tip) {
        boolean show = false;
        boolean changed = false;
        if (tip >= 11 && tip <= 41) {
            if (tipsEnabled && isTipInRange(tip)) {
                // settings[11] holds the highest tip id already seen and is persisted. Outside the
                // first level, only tips beyond it are shown; on the first level, every tip in
                // range is shown again.
                if (firstLevelTips || tip > settings[11]) {
                    show = true;
                    // nextTip moves forward only when a tip is actually shown;
                    // acknowledgeTipCondition queues this value.
                    nextTip++;
                }
                if (tip > settings[11]) {
                    settings[11] = (byte) tip;
                    changed = true;
                }
            }
        } else if (tip == 100 && levelIndex >= 1) {
            // On the first level, tip 100 is shown once per reset of specialTipCount. Elsewhere it
            // is shown only while the saved flag in settings[12] is still 0.
            if (firstLevelTips && specialTipCount == 0) {
                show = true;
                specialTipCount++;
                if (settings[12] == 0) {
                    settings[12] = 1;
                    changed = true;
                }
            } else if (!firstLevelTips && settings[12] == 0) {
                settings[12] = 1;
                changed = true;
                show = true;
            }
        }
        if (changed) {
            saveOptions();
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
        tipWaitTurn = false;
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
            tipWaitTurn = true;
        }
        shownTip = tip;
    }

    // Floating texts live in a ring buffer of 10 slots starting at floatingHead.
    private static void initFloatingTexts() {
        // Once firstRunDone is set, the existing slots are reused. Head and count are
        // reset either way.
        if (!firstRunDone) {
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
        if (now > floatingTexts[index].startTime + floatingTexts[index].lifetime) {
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
        if ((text = floatingTexts[index]).usesDigitImages) {
            // The text is hidden during odd blink periods. For example, with period 250 it shows
            // from 0 to 249, is hidden from 250 to 499, and so on. A period of 0 means it never
            // blinks, and that check also avoids a division by zero.
            if (text.blinkPeriod == 0 || ((now - text.startTime) / text.blinkPeriod & 1) != 1) {
                // Anchor 33 is Graphics.HCENTER | Graphics.BOTTOM, so x and y are the
                // bottom-centre of the text.
                drawDigitText(text.text, text.x >> 16, text.y >> 16, 33);
            }
            return;
        }
        graphics.setColor(text.color);
        // Custom-font texts keep drawing while blinking, but without their outline during odd
        // periods.
        if (text.blinkPeriod != 0 && ((now - text.startTime) / text.blinkPeriod & 1) == 1) {
            textOutlineColor = 0;
        } else {
            textOutlineColor = text.outlineColor;
        }
        drawStyledText((text.largeFont ? 1 : 0) + 1024, text.text, text.x >> 16, text.y >> 16, 33);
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
        int halfWidth = textWidth((largeFont ? 1 : 0) + 1024, text) >> 1;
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
        floatingTexts[slot].usesDigitImages = false;
        floatingTexts[slot].color = color;
        floatingTexts[slot].largeFont = largeFont;
        floatingTexts[slot].y = y << 16;
        floatingTexts[slot].x = x << 16;
        floatingTexts[slot].startTime = now;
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
        // Only motion 1 moves a text. It moves upward from startY in proportion to elapsed game
        // time, and any other motion value leaves it in place.
        if (text.motion == 1) {
            text.y = text.startY - (now - text.startTime) * text.riseSpeed;
        }
    }

    private static int maxLevelCount() {
        return 40;
    }

    private static int unlockedLevelCount() {
        // The saved byte counts unlocked levels beyond the first. initLevelSelect caps the result
        // at maxLevelCount().
        return settings[5] + 1;
    }

    private static int getSelectedLevel() {
        return selectedLevel;
    }

    private static void setSelectedLevel(int level) {
        selectedLevel = level;
    }

    private static void startLevel(int level) {
        // setLevel takes a zero-based index, while the selector shows levels from 1.
        setLevel(level - 1);
        startRound(false);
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
        lastArrowTime = smoothedTime;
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
        lastArrowTime = smoothedTime;
        lastArrowDirection = 1;
    }

    private static void handleLevelScroll(boolean force) {
        // Holding a key repeats at most once every 200 ms unless force is set. With only one level
        // unlocked, scrolling does nothing.
        if (levelLimit > 1 && (force || smoothedTime - lastScrollTime > 200)) {
            lastScrollTime = smoothedTime;
            if (isKeyHeld(131097)) {
                selectPreviousLevel();
                return;
            }
            if (isKeyHeld(131095)) {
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
        arrowWidth = textWidth(1024, "<");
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
            runAction(12, 1);
            return;
        }
    }

    private static void updateLevelSelect() {
        handleLevelScroll(false);
    }

    private static void drawLevelSelect() {
        updateLevelSelect();
        drawMenuBackground();
        int titleTextWidth = textWidth(1025, labels[55]);
        graphics.setColor(16495675);
        textOutlineColor = 0;
        drawStyledText(1025, labels[55], 120 - (titleTextWidth >> 1), 25, 20);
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
        boolean arrowRecent = smoothedTime - lastArrowTime < 300;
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
        drawStyledText(1024, levelText, selectorLeft + (selectorWidth >> 1), selectorY + (numberHeight >> 3), 17);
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
        drawSoftKeyLabels(46, 5);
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
            graphics.setColor(16495403);
        }
        fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    private static void initRandomBits() {
        randomBits = new int[10];
        for (int index = 0; index < 10; index++) {
            randomBits[index] = randomRange(0, 1);
        }
        randomIndex = 0;
    }

    private static void prepareGame() {
        if (hasSavedGame()) {
            resourceShorts[274] = 0;
            setNewGameAsksFirst(true);
        }
        // On first run, tips are switched on (settings[3] is the flag queueTip and updateTips
        // check), and settings[4] marks that this has been done.
        if (settings[4] == 0) {
            settings[3] = 1;
            settings[4] = 1;
            saveOptions();
        }
        resetState();
    }

    private static void handleMenuAction(int action) {
        if (action == 1) {
            dropSavedGame();
            pushMenu(12);
            return;
        }
        if (action == 20) {
            startTimeAttack();
            return;
        }
        if (action == 11) {
            exitRequested = true;
            finishGame();
            return;
        }
        if (action == 0) {
            startRound(true);
        }
    }

	private static void drawMenuBackground() {
        // Marks a redraw only while a dialog is open and not closing, and never sets it twice.
        if (!inGame && gameInProgress && !redrawRequested) redrawRequested = true;
        drawBackground(false);
    }

    private static void initCustomMenu(int code) {
        if (code == 12) initLevelSelect();
        else if (code == 14 || code == 13 || code == 17 || code == 16) invalidateScoreList();
        else if (code == 11) {
            entryClosed = true;
            setupScoreMessage();
        }
    }

    private static void paintCustomMenu(int code) {
        if (code == 12) drawLevelSelect();
        else if (code == 14 || code == 13 || code == 17 || code == 16) drawScoreTable(code);
        else if (code == 11) drawNameInputPanel();
    }

    private static void handleCustomMenuKey(int keyCode, int type) {
        if (type == 12) {
            handleLevelSelectKey(keyCode);
        } else if (type == 14 || type == 13 || type == 17 || type == 16) {
            handleScoreTableKey(keyCode, type);
        } else if (type == 11) {
            // Replaces the top menu with 13 outside timed mode and with 16 in timed mode, matching
            // the table each mode uses.
            if (!keyMatches(keyCode, 262177)) return;
            entryClosed = false;
            if (!timeAttack) {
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
        return randomBits[++randomIndex % 10];
    }

    /**
     * Only a continued round loads save data; both paths leave timeAttack off.
     */
    private static void startRound(boolean continueSaved) {
        if (continueSaved) {
            loadProgress();
            continuing = true;
        } else {
            continuing = false;
        }
        timeAttack = false;
        stopSound(0);
        exitRequested = true;
    }

    private static void startTimeAttack() {
        timeAttack = true;
        stopSound(0);
        exitRequested = true;
    }

    private static void setNewGameAsksFirst(boolean show) {
        if (show) setActionEntry(1, 3, 1);
        else setActionEntry(1, 3, 0);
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
			// loading screen. drawFullBackground passes skip so the intro stage drawing can place
			// the panels itself.
			if (!skip && !loadingScreen && menuStack[menuDepth] == 0 && !dialogOpen && !gameInProgress) {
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

    private static void startIntro() {
        loadSoundGroup(1);
        introStage = 0;
        introStageStart = -1;
        phaseTime = 0;
        panelTravel = 127;
        introStageDrawn = false;
        playSoundEffect(0, 100, 0);
    }

	/**
	 * Called each frame. A start of -1 means the current level has just begun. The start is then
	 * backdated by 2000 for level 1 and 4000 for level 2, so the elapsed time begins inside that
	 * level's band and introStageAt does not drop it back to 0.
	 */
	private static void updateIntro() {
        phaseTime += frameStep;
        if (introStageStart == -1) {
            introStageDrawn = false;
            introStageStart = smoothedTime;
            if (introStage == 1) introStageStart = introStageStart - 2000;
            else if (introStage == 2) introStageStart = introStageStart - 4000;
        }
        // Example: level 1 entered with smoothedTime at 10000 gives a start of 8000, so the elapsed
        // time begins at 2000 and maps to level 1.
        introStage = introStageAt(smoothedTime - introStageStart, introStage);
        drawIntroStage(introStage);
    }

    private static boolean advanceIntroStage() {
        if (introStage < 2) {
            introStage++;
            introStageStart = -1;
            return true;
        }
        introStageStart = -1;
        return false;
    }

	/**
	 * Maps elapsed time to a level: below 2000 gives 0, 2000 to 4000 gives 1 (4000 itself hits the
	 * second test first), above 4000 up to 6600 gives 2, and anything past 6600 gives 3. A change
	 * of level clears introStageDrawn and phaseTime so the new level's indicator starts its
	 * sequence from zero.
	 */
	private static int introStageAt(int time, int current) {
		int next = 3;

		if (time < 2000) next = 0;
		else if (time >= 2000 && time < 4000) next = 1;
		else if (time >= 4000 && time <= 6600) next = 2;

		if (next != current) {
			introStageDrawn = false;
			phaseTime = 0;
		}

		return next;
	}

    private static void drawFullBackground() {
        drawBackground(true);
    }

    /**
     * Levels 0 and 1 draw their sprite once, guarded by introStageDrawn. Level 2 redraws every
     * frame because its panels are animated by phaseTime. Any other value falls through to the
     * synthesised key press at the end.
     */
    private static void drawIntroStage(int stage) {
        if (stage == 0) {
            if (!introStageDrawn) {
                drawFullBackground();
                drawSprite(7, 120, 160, 3, 0);
                introStageDrawn = true;
            }
            return;
        }
        if (stage == 1) {
            if (!introStageDrawn) {
                drawFullBackground();
                drawSprite(8, 120, 160, 3, 0);
                introStageDrawn = true;
            }
            return;
        }
        if (stage == 2) {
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
        instance.keyPressed(resourceShorts[14] - 50);
    }

    /**
     * Finds the widest glyph among a-z, A-Z and the "_", "<" and ">" signs, so the name box drawn
     * by drawNameInputPanel fits any name of nameMaxLength characters.
     */
    private static void initNameEntry() {
        activeTable = -1;
        playerName = "";
        newRank = -1;
        maxCharWidth = 0;
        char symbol = 'a';
        while(symbol <= 'z') {
            int width = textWidth(0, symbol + "");
            if (width > maxCharWidth) {
                maxCharWidth = width;
            }
            symbol++;
        }
        symbol = 'A';
        while(symbol <= 'Z') {
            int width = textWidth(0, symbol + "");
            if (width > maxCharWidth) {
                maxCharWidth = width;
            }
            symbol++;
        }
        if (textWidth(0, "_") > maxCharWidth) {
            maxCharWidth = textWidth(0, "_");
        }
        if (textWidth(0, "<") > maxCharWidth) {
            maxCharWidth = textWidth(0, "<");
        }
        if (textWidth(0, ">") > maxCharWidth) {
            maxCharWidth = textWidth(0, ">");
        }
        textWidth(0, "_");
        nameMaxLength = 8;
        entryClosed = false;
        entryConfirmed = false;
    }

    private static void checkNewHighScore() {
        if (timeAttack) selectScoreTable(1);
        else selectScoreTable(0);
        qualified = scoreQualifies(totalScore);
    }

    private static void confirmEntry() {
        if (qualified) {
            setupScoreMessage();
            playerName = readTextInput(labels[30], playerName, 23, nameMaxLength);
            submitScore(playerName);
        }
        else entryClosed = true;
        entryConfirmed = true;
    }

    private static void submitScore(String name) {
        if (!timeAttack) newRank = addToActiveTable(name, totalScore, 0);
        else {
            newRank = addToActiveTable(name, totalScore, elapsed / 1000);
        }
    }

    private static boolean consumePendingEvent() {
        boolean handled = false;
        if (entryConfirmed) {
            if (qualified) {
                if (!timeAttack) setPendingSubmenu(13);
                else setPendingSubmenu(16);
            }
            else setPendingSubmenu(11);
			handled = true;
        }
        entryConfirmed = false;
        return handled;
    }

    private static boolean scoreQualifies(int score) {
        boolean valid = false;
        if (findScoreRank(activeTable, score) != -1) {
            valid = true;
        }
        return valid;
    }

    /**
     * Loads only on a change of table; an activeTable of -1 forces a load.
     */
    private static void selectScoreTable(int table) {
        if (activeTable != table) {
            activeTable = table;
            loadScores(activeTable);
        }
    }

    private static void releaseScoreTable() {
        activeTable = -1;
        releaseScores();
    }

    private static int addToActiveTable(String name, int score, int time) {
        return addScore(activeTable, name, score, time, 0, "");
    }

    private static void setupScoreMessage() {
        setupTextBox(1024, replacePlaceholder(entryClosed ? labels[33] : labels[32], formatNumberWithSeparator(counterValue, ","), 1), messageBoxX, 0, messageBoxWidth, 76 + (319 - fontHeight(0) - 76 - fontHeight(1024) - 33)/3 + fontHeight(1024) + 2 - 2, 15, 15, 4, true);
    }

    private static void drawNameInputPanel() {
        drawMenuBackground();
        graphics.setColor(16495403);
        textOutlineColor = 0;
        drawStyledText(1025, labels[30], 120, 25, 17);
        int cursorWidth = textWidth(0, "_");
        // Example: an underscore 6 wide and a widest glyph of 9 give 6 + 72 = 78; the box is then
        // 93 wide, starting at 120 - 46 = 74.
        int nameWidth = cursorWidth + maxCharWidth * nameMaxLength;
        int boxWidth = nameWidth + 15;
        int boxX = 120 - (boxWidth >> 1);
        // setupScoreMessage uses the same vertical expression, so its text lines up with this box.
        int boxY = 76 + (319 - fontHeight(0) - 76 - fontHeight(1024) - 33)/3 + fontHeight(1024) + 2;
        graphics.setColor(16495403);
        textOutlineColor = 0;
        
		drawLayoutText(textFont, textStartX, textY, scrollLine);
        
		if (!entryClosed) {
			graphics.setColor(9796945);
            graphics.fillRect(boxX, boxY, boxWidth, 33);
            graphics.setColor(1769728);
            graphics.drawRect(boxX, boxY, boxWidth, 33);
            graphics.setColor(16766084);
            textOutlineColor = 0;
            String shown = inputText;
            // blinking cursor
            if (smoothedTime - lastInputTime > 1000) {
                shown += '_';
            }
            drawStyledText(0, shown, boxX + (boxWidth >> 1), boxY + 8, 17);
        }
        drawSoftKeyLabels(23, entryClosed ? -1 : 25);
    }

    private static int defaultScore(int table, int rank) {
        int[] values;
        if (table == 0) {
            values = loadIntBlob(0, 62, 40, null);
        }
        else {
            values = loadIntBlob(0, 102, 40, null);
        }
        return values[rank];
    }

    private static int getTimeValue(int table, int index) {
        int value = 0;
        // Table 0 has no time column, so it always gives 0.
        if (table == 0) {
            value = 0;
        } else {
            int[] times = loadIntBlob(0, 142, 40, null);
            value = times[index];
        }
        return value;
    }

    private static String defaultPlayerName() {
        return labels[34];
    }

    private static void invalidateScoreList() {
        listDrawn = false;
    }

	private static void handleScoreTableKey(int keyCode, int type) {
        // Moving with 4 is allowed only while not at the top, and with 2 only while below
        // maxScroll.
        if (keyMatches(keyCode, 131072) && scrollLine > 0) scrollLineStep(4);
        else if (keyMatches(keyCode, 131074) && scrollLine < maxScroll) scrollLineStep(2);
        else if (handleInputEvent(keyCode, type)) listDrawn = false;
    }

	private static void drawScoreTable(int code) {
		graphics.setColor(16495403);
        int table = tableForMenu(code);
        boolean confirm = showsNewEntry(code);
        if (!listDrawn) {
			setupTextBox(1024, buildScoreTableText(table, confirm), 15, 76, 210, 244 - fontHeight(0), 1, 1, 8, true);
            if (hasSelection()) {
                repeatScroll(getSelectedEntry(), confirm, rankScrollStep());
            }
            listDrawn = true;
        }
        drawLayoutText(textFont, textStartX, textY, scrollLine);
        boolean canScrollUp = false;
        if (scrollLine > 0) {
            canScrollUp = true;
        }
        boolean canScrollDown = false;
        if (scrollLine < maxScroll) {
            canScrollDown = true;
        }
        drawScrollArrows(canScrollUp, canScrollDown);
        drawFooter(confirm);
    }

    /**
     * The table is loaded only while the label is built. Clearing activeTable afterwards makes the
     * next selectScoreTable load again.
     */
    private static String buildScoreTableText(int table, boolean highlight) {
        selectScoreTable(table);
        String label = buildScoreRows(highlight, table);
        releaseScoreTable();
        return label;
    }

    private static String buildScoreRows(boolean highlight, int table) {
        int selected = -1;
        if (hasSelection()) {
            selected = getSelectedEntry();
        }
        boolean highlighted = false;
        StringBuffer buffer = new StringBuffer();
        String format = labels[rowFormatLabel(table)];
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
            appendScoreRow(table, row, format, buffer);
        }

        return buffer.toString();
    }

    /**
     * Moves down count * step times. step is 1 normally and 2 in timed mode, so rank 3 in timed
     * mode gives 6 moves.
     */
    private static void repeatScroll(int count, boolean enabled, int step) {
        if (enabled) {
            int remaining;
            for (remaining = count * step; remaining > 0; remaining--) {
                scrollLineStep(2);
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

    private static int tagFont() {
        return 1024;
    }

	private static boolean handleInputEvent(int key, int code)
    {
        boolean confirm = showsNewEntry(code);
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

    private static int rowFormatLabel(int table) {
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
	private static void appendScoreRow(int table, int row, String formatStr, StringBuffer container) {
        if (table == 0) {
            String[] values = {scoreData[row + 10] + "", scoreNames[row], formatNumberWithSeparator(scoreData[row], ",")};
            container.append(replacePlaceholders(formatStr, values));
        } else {
            int total = scoreData[row + 20];
            int minutes = total / 60;
            int seconds = total - minutes * 60;
            String[] values = {scoreData[row + 10] + "", scoreNames[row], formatNumberWithSeparator(scoreData[row], ","), minutes + "", seconds + ""};
            container.append(replacePlaceholders(formatStr, values));
        }
    }

    private static void drawFooter(boolean confirm)
    {
        if (confirm) drawSoftKeyLabels(40, -1);
        else drawSoftKeyLabels(-1, 5);
    }

    private static boolean showsNewEntry(int code) {
        boolean confirm = false;
        if (code == 13 || code == 16) {
            confirm = true;
        }
        return confirm;
    }

    private static boolean hasSelection() {
        return qualified;
    }

    private static int rankScrollStep() {
        int step = 2;
        if (!timeAttack) {
            step--;
        }
        return step;
    }

    /**
     * Codes 13 and 14 use table 0 and codes 16 and 17 use table 1. Codes 13 and 16 are the confirm
     * variants, as showsNewEntry shows.
     */
    private static int tableForMenu(int code) {
        int table = 1;
        if (code == 14 || code == 13) {
            table = 0;
        }
        return table;
    }

    private static int getSelectedEntry() {
        return newRank;
    }

	/** Animation clock with pause tracking */
	private static void resetGameClock() {
        animPaused = false;
        now = gameTime;
        frameDelta = frameStep;
        elapsedSinceStart = 0;
        pausedDelta = 0;
    }

    private static void updateGameClock() {
			if (!animPaused) {
				// Each frame's delta is capped at 200 so a long stall does not jump animations.
				// While paused, now is frozen and the time goes to elapsedSinceStart instead.
				frameDelta = minInt(frameStep, 200);
				now += frameDelta;
			} else {
				pausedDelta = minInt(frameStep, 200);
				elapsedSinceStart += pausedDelta;
				frameDelta = 0;
			}
    }

	/** Loading screen tick */
	private static void tickLoadingScreen() {
		// lastTick moves forward every 100, so the 200 test only fires when a single gap of 200 or
		// more passed between calls.
		if (smoothedTime - lastTick >= 200) {
			refreshLoading = true;
		}

		if (smoothedTime - lastTick >= 100) {
			waitForPaint();
			lastTick = smoothedTime;
		}
	}

	/** Loading screen with progress bar */
    private static void drawLoadingScreen() {
		// Set for the duration of this call so that drawBackground leaves out the panel overlay.
		loadingScreen = true;
        if (!resourcesLoaded || smoothedTime < 1000) {
			graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
        } else if (refreshLoading) {
            loadingStart = smoothedTime;
            drawBackground(false);
            refreshLoading = false;
        }

        // The bar fills 120 over 3000: at 1500 it is 60. When it reaches full width it wraps to 0.
        progressWidth = 120 * (smoothedTime - loadingStart) / 3000;
        if (progressWidth >= 120) {
            progressWidth = 0;
            loadingStart = smoothedTime;
        }

        if (resourcesLoaded) {
            graphics.setColor(16495675);
            textOutlineColor = 1116673;
            drawStyledText(1024, labels[18], 120, 160, 33);
        }

        int height = minInt(fontHeight(1024), 40);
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

    private static void spawnParticle(int type, int duration, int x, int y, int variant, int cellColor) {
        int freeIndex = -1;
        int count = 0;
        // The free-slot search starts at the running spawn count modulo 120 and wraps once around
        // the pool of 120.
        int index = particleCount % 120;
        while (count < 120) {
            index = index % 120;
            if (!particles[index].active) {
                freeIndex = index;
                break;
            }
            count++;
            index++;
        }
        
		Particle p = particles[freeIndex];
        p.active = true;
        p.type = type;
        p.startTime = now;
        p.duration = duration;
        p.x = x;
        p.y = y;
        p.colorNumber = cellColor;
        particleCount++;
		
        // Type 0 particles get a random shift in start and 50 more length, so a burst does not
        // animate in lockstep.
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
        p.colorNumber = 0;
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
                int age = now - p.startTime;
                // A duration of 0 or less never expires by age; only positive durations are
                // released here.
                if (p.duration > 0 && now - p.startTime >= p.duration) {
                    releaseParticle(idx);
                    // The release lowered particleCount, so this slot is not counted as visited.
                    continue;
                }
				else{
					switch (p.type) { // type
						case 0: {
							// Three sprite frames over the lifetime, 48 to 50, capped at 50. step
							// runs 0 to 15, and the sprite drifts 3/4 of step up and right, about
							// 11 at the end.
							int frame = 48 + age / (p.duration / 3);
							if (frame > 50) frame = 50;
							int step = age * 15 / p.duration;
							int x = p.x + 7;
							int y = p.y + 7;
							drawSprite(frame, x + (3 * step >> 2), y - (3 * step >> 2), 3, 0);
							int color = themeColor(p.colorNumber);
							drawBurst(x, y, 11, 15, age, p.duration, color, idx);
							break;
						}
						case 2: {
							int centerX = p.x + 7;
							int centerY = p.y + 7;
							int offset = 7 + 7 * age / p.duration;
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
							if (age <= delay) {
								int startX = p.x + 90;
								int startY = p.y - 90;
								int distance = 120 - age * 120 / delay;
								int endX = p.x + (distance * 3 >> 2);
								int endY = p.y - (distance * 3 >> 2);
								if (!isOverlayOpen()) {
									graphics.setColor(6552045);
									drawJaggedLine(startX, startY, endX, endY, 30, randomTableEntry(), randomTableEntry(), 3, 3);
									graphics.setColor(16777215);
									drawJaggedLine(startX, startY, endX, endY, 30, randomTableEntry(), randomTableEntry(), 3, 3);
								}
							} else {
								drawBurst(p.x, p.y, 11, 15, age - delay, p.duration - delay, p.colorNumber, 0);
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

	// Sparks fly outward first, then turn into gray smoke puffs; sineTable holds 512 steps scaled by 1<<14.
	private static void drawBurst(int x,int y,int radius,int puffSize,int age,int duration,int color,int seed){
		int count=(radius>>2)+seed%6;
		for(int i=0;i<count;i++){
			int angle=(25*(seed%3)+i*i*44)&0x1ff;
			int sinIndex=angle&0x1ff;
			// Adding 128 steps, a quarter of 512, turns the sine lookup into a cosine.
			int cosIndex=(angle+128)&0x1ff;
			int t=age-i*50;
			if(t>0){
				int span=duration-i*100;
				// Guards the divisions below against a zero or negative span.
				if(span<=0) span=1;
				// Spark i starts 50 ms late and stays a spark until half its span less i*100 ms.
				if(t<(span>>1)-i*100){
					int dist=5*radius*t/span;
					int wobble=sineTable[(512*t/span)&0x1ff]*((radius>>1)*(1+i%3))>>14;
					int px=x+(sineTable[cosIndex]*dist>>14)+wobble;
					int py=y-(sineTable[sinIndex]*dist>>14)-wobble;
					graphics.setColor(color);
					graphics.fillRect(px-1,py-1,2,2);
				}else{
					int dist=5*radius*(span>>1)/span;
					int drift=sineTable[(256*t/span-128)&0x1ff]*radius>>14;
					int px=x+(sineTable[cosIndex]*dist>>14);
					int py=y-(sineTable[sinIndex]*dist>>14);
					int size=puffSize*12/10*(span-t)/span;
					if(size<=0) size=1;
					graphics.setColor(13421772);
					graphics.fillArc(px-(size>>1),py-(size>>1),size,size,0,360);
					graphics.fillArc(px-(size>>1)+drift,py-(size>>1)-drift,size,size,0,360);
				}
			}
		}
	}

	private static void initSlots(){
	
		if(!firstRunDone){
			cells=new Cell[100];
			order=new int[100];
	
			for(int i=0;i<100;i++){
				(cells[i])=new Cell();
				resetSlot(i);
			}
			fillSlotOrder();
			initSpeedScale();		
		}
		// resetSlot decrements bonusWindowStart once per slot through clearSlot, so the counter is
		// zeroed after the loop; zeroing it before would leave it at -100.
		activeSlotCount=0;		
	
	}

	private static void initSpeedScale(){
		// Worked value: (7680-4608)*15/12 = 3840.
		slotSlowdown=7680;
		slotSlowdown-=4608;
		slotSlowdown*=15;
		slotSlowdown/=12;
		if(slotSlowdown<=0) slotSlowdown=512;
	}

	private static void resetSlot(int index){
		(cells[index]).phase=0;
		(cells[index]).flags=0;
		clearSlot(cells[index]);
	}

	private static void clearSlot(Cell slot){
		(slot).offset_x=(slot).offset_y=(slot).lift=
			(slot).origin_x=(slot).origin_y=
			(slot).start_time=(slot).life_time=0;			
		(slot).sprite_cmd=-1;
		(slot).weight=0;
		activeSlotCount--;
	}

	private static void launchSlot(int x,int y,int new_x,int new_y){

		// Duration is 200 ms per cell of the longer axis distance, at least 500: a move of 3 cells
		// takes 600 ms.
		int length=maxInt(absValue(x-new_x), absValue(y-new_y));
		int time=200*length;
		if(time<500) time=500;

		// The slot is keyed by its destination; origin holds the start position in pixels, and
		// lift 65536 is 1.0 in 16.16.
		Cell slot=cells[new_y*BOARD_SIZE+new_x];
		slot.lift=65536;
		slot.origin_x=BOARD_ORIGIN_X+CELL_SPACE*x;
		slot.origin_y=BOARD_ORIGIN_Y+CELL_SPACE*y;
		activateSlot(slot,2,time,256);		
	}

	private static void setSlotVelocity(int x,int y,int velocity,int time,int axis,int gravity){
		Cell slot=(cells[y*BOARD_SIZE+x]);
		
		// Axis 0 and 1 set one offset, axis 2 sets the lift and a diagonal shift of 3/4 of it and
		// runs as command 3.
		if(axis==1) slot.offset_y=velocity<<16;
		else if(axis==0) slot.offset_x=velocity<<16;
		else if(axis==2){
			slot.lift=velocity<<16;
			slot.offset_x=slot.lift*3>>2;
			slot.offset_y=-(slot.lift*3>>2);					
		}
		activateSlot(slot,axis==2?3:0,time,gravity);
	}

	private static void copySlot(int source,int dest){
		Cell src=cells[source];
		Cell dst=cells[dest];
		dst.offset_x=src.offset_x;
		dst.offset_y=src.offset_y;
		dst.lift=src.lift;
		dst.origin_x=src.origin_x;
		dst.origin_y=src.origin_y;
		dst.start_time=src.start_time;
		dst.life_time=src.life_time;
		dst.sprite_cmd=src.sprite_cmd;
		dst.weight=src.weight;
	}

	private static void activateSlot(Cell slot,int command,int time,int gravity){
		(slot).sprite_cmd=command;
		(slot).life_time=time;
		(slot).start_time=now;
		(slot).weight=gravity;
		activeSlotCount++;
	}

	private static void updateSlots(){
		boolean needSort=false;

		for(int i=0;i<100;i++){
			Cell slot=(cells[i]);
			// A slot takes part only while some offset is nonzero; when all reach zero it is
			// finished.
			if(slot.offset_x!=0||slot.offset_y!=0||slot.lift!=0){
				boolean animated=false;
				int time=now-slot.start_time;

				if(time>=slot.life_time){
					finishSlot(slot,i);
					needSort=true;
					// finishSlot zeroes the offsets, so the check at the end would finish it again.
					continue;
				}else{

					switch(slot.sprite_cmd){
					case 2:
						animated=true;
						// The index runs from 0 to about 255, half of the 512-step circle, so the
						// lift rises and falls back with a peak of 30 px at mid-flight.
						slot.lift=(sineTable[((time*511)/(slot.life_time<<1))&0x1ff]*30)>>14;
						slot.lift<<=16;
						if(slot.lift<0) slot.lift=0;
						int x=slot.origin_x-(BOARD_ORIGIN_X+CELL_SPACE*(i%BOARD_SIZE));
						int y=slot.origin_y-(BOARD_ORIGIN_Y+CELL_SPACE*(i/BOARD_SIZE));
						// The offset back to the start shrinks linearly to zero over life_time,
						// with 3/4 of the lift added diagonally.
						slot.offset_x=scaleOffset(x,time,slot.life_time)+
								(slot.lift*3>>2);
						slot.offset_y=scaleOffset(y,time,slot.life_time)-
								(slot.lift*3>>2);
						
						needSort=true;
						break;
					case 3:
						if(slot.lift!=0){
							animated=true;
							// The lift decays linearly from 120 px to 0 over life_time.
							slot.lift=scaleOffset(120,time,slot.life_time);
							if(slot.lift<0) slot.lift=0;
							slot.offset_x=slot.lift*3>>2;
							slot.offset_y=-(slot.lift*3>>2);
							
							needSort=true;
						}
						break;
					default:	
						break;
					}
				}

				// slow down ordinary moves each frame
				if(animated==false&&slot.offset_x!=0){
					// The slowdown per frame is slotSlowdown*frameDelta*weight>>8 in 16.16; with
					// slotSlowdown 3840, frameDelta 50 and weight 256 that is 192000, about 2.9 px.
					// The product stays within int only while frameDelta is below about 2184.
					slot.offset_x=shrinkToward(slot.offset_x,((slotSlowdown*frameDelta)*slot.weight)>>8)+(slot.lift*3>>2);
				}
				if(animated==false&&slot.offset_y!=0){
					slot.offset_y=shrinkToward(slot.offset_y,((slotSlowdown*frameDelta)*slot.weight)>>8)-(slot.lift*3>>2);
					needSort=true;
				}
				if(slot.offset_x==0&&slot.offset_y==0&&slot.lift==0){
					finishSlot(slot,i);
				}
			}
		}
		if(needSort==true) sortSlots(0,99);
	}

	private static void finishSlot(Cell slot,int slotno){
		int x=slotno%BOARD_SIZE;
		int y=slotno/BOARD_SIZE;
		if(slot.sprite_cmd==3||slot.sprite_cmd==2){
			spawnParticle(2,150,BOARD_ORIGIN_X+CELL_SPACE*x,BOARD_ORIGIN_Y+CELL_SPACE*y,0,0);
		}
		// play the landing sound at most every 200 ms
		if(slot.phase!=6&&!effectsMuted&&now-lastLandingSoundTime>=200) {
			playSoundEffect(9,2,1);
			lastLandingSoundTime=now;
		}
		

		// The slot is cleared before it is redrawn so it is drawn at its resting place.
		clearSlot(slot);
		clearPendingCell(slotno);
		markGroup(x,y,true,true);
	}

	/**
	 * Linear fall from offset at n=0 to 0 at n=d, returned in 16.16; offset 30, n 100, d 300 gives
	 * 20<<16. d must be nonzero.
	 */
	private static int scaleOffset(int offset,int n,int d){
		return (offset-(n*offset/d))<<16;
	}

	private static int shrinkToward(int value,int amount){
		if(value>0) return maxInt(value-amount,0);
		else return minInt(value+amount,0);
	}

	private static void fillSlotOrder(){
		int k=0;
		// Rows top to bottom, each right to left: order[0] is 9, order[9] is 0, order[10] is 19.
		for(int j=0;j<BOARD_SIZE;j++)
			for(int i=BOARD_SIZE-1;i>=0;i--,k++) order[k]=j*BOARD_SIZE+i;
	}

	// Quicksort of the drawing order.
	private static void sortSlots(int l,int r){
		int i=l;
		int j=r;
		int med=(l+r)>>1;
		while(true){
			// Each element is compared with the slot that sat at the middle position of order;
			// med follows that slot when a swap moves it.
			if(compareSlots(i,med)<0) i++;
			else{
				while(compareSlots(j,med)>0) j--;
				if(i<=j){
					if(i!=j){
						int tmp=order[i];
						order[i]=order[j];
						order[j]=tmp;
						if(med==i) med=j;
						else if(med==j) med=i;
					}
					i++;
					j--;
				}
				if(i>j) break;
			}
		}
		if(l<j) sortSlots(l, j);
		if(i<r) sortSlots(i, r);
	}

	// Orders by height first, then by screen row, then right to left.
	private static int compareSlots(int lhs,int rhs){
		int lslot=order[lhs];
		int rslot=order[rhs];
		int lslot_y=lslot/BOARD_SIZE;
		int lslot_x=lslot%BOARD_SIZE;
		int rslot_y=rslot/BOARD_SIZE;
		int rslot_x=rslot%BOARD_SIZE;
		Cell lh=cells[lslot];
		Cell rh=cells[rslot];
		int lh_vely=lh.offset_y>>16;
		// A nonzero vertical offset is rounded to the next cell step: 20 gives 15+15=30 and -7
		// gives 0+15=15.
		if(lh_vely!=0) lh_vely=(lh_vely/CELL_SPACE)*CELL_SPACE+CELL_SPACE;
		int rh_vely=rh.offset_y>>16;
		if(rh_vely!=0) rh_vely=(rh_vely/CELL_SPACE)*CELL_SPACE+CELL_SPACE;
		
		int lh_x=BOARD_ORIGIN_X+lslot_x*CELL_SPACE+
				(lh.offset_x>>16);
		
		int lh_y=(BOARD_ORIGIN_Y+lslot_y*CELL_SPACE)+lh_vely;
		// Vertical positions are clamped to 92..227 so far-off slots sort at the board edge.
		if(lh_y<BOARD_ORIGIN_Y) lh_y=BOARD_ORIGIN_Y;
		else if(lh_y>227) lh_y=227;

				
		// Lift in whole pixels, capped at 15.
		int lh_z=lh.lift>>16;
		if(lh_z>15) lh_z=15;
		
		int rh_x=BOARD_ORIGIN_X+rslot_x*CELL_SPACE+
				(rh.offset_x>>16);
		int rh_y=(BOARD_ORIGIN_Y+rslot_y*CELL_SPACE)+rh_vely;

		if(rh_y<BOARD_ORIGIN_Y) rh_y=BOARD_ORIGIN_Y;
		else if(rh_y>227) rh_y=227;

		int rh_z=rh.lift>>16;
		if(rh_z>15) rh_z=15;
		
		if(lh_z==rh_z) if(lh_y==rh_y) return rh_x-lh_x;
					   else 		  return lh_y-rh_y;
			else			  return lh_z-rh_z;
	}

	private static void clearRegionMarks(){
		for(int i=0;i<regionMarked.length;i++){
			regionMarked[i]=false;
		}
	}

	private static void clearRegions(){
		for(int i=0;i<=regionLastIndex;i++){
			regionCells[i].color=0;
			regionCells[i].column=regionCells[i].row=-1;
		}
		// -1 means regionCells holds no entries; regionContains and floodFill scan only up to
		// regionLastIndex.
		regionLastIndex=-1;
	}

	private static int countRegion(int x,int y){
		return floodFill(x,y,0,false);
	}

	private static boolean regionContains(int x,int y){
		for(int i=0;i<=regionLastIndex;i++)
			if(regionCells[i].column==x&&regionCells[i].row==y) return true;
		return false;
	}

	// Collects the connected cells of one color into regionCells and returns their count.
	private static int floodFill(int x,int y,int count,boolean mark){
		// Cells already in regionCells are skipped, which keeps the recursion from looping between
		// neighbours.
		if(regionContains(x,y)==true) return count;
		int color;
		if(canJoinRegion((color=cells[y*BOARD_SIZE+x].phase),x,y)==false) return count;
		count++;
		regionLastIndex++;
		regionCells[regionLastIndex].color=color;
		regionCells[regionLastIndex].column=x;
		regionCells[regionLastIndex].row=y;
		if(mark==true)
			regionMarked[y*BOARD_SIZE+x]=true;
		
		if(y>0&&cells[(y-1)*BOARD_SIZE+x].phase==color)
			count=floodFill(x,y-1,count,mark);
		if(y<BOARD_SIZE-1&&cells[(y+1)*BOARD_SIZE+x].phase==color)
			count=floodFill(x,y+1,count,mark);
		if(x<BOARD_SIZE-1&&cells[y*BOARD_SIZE+x+1].phase==color)
			count=floodFill(x+1,y,count,mark);
		if(x>0&&cells[y*BOARD_SIZE+x-1].phase==color)
			count=floodFill(x-1,y,count,mark);
		
		
		return count;
	}

	private static boolean canJoinRegion(int colorno,int x,int y){
		if(colorno==0) return false;
		else if(colorno<minColor||maxColor<colorno) return false;		
		for(int i=0;i<blockedColors.length;i++){
			if(blockedColors[i]==colorno) return false;
		}
		boolean moving=false;
		if(cells[y*BOARD_SIZE+x].offset_x!=0||cells[y*BOARD_SIZE+x].offset_y!=0) moving=true;
		return(moving==true)?false:true;
		
	}

	private static void resetProgress(){
		timeBarWidth=timerStopTime=0;
		levelIndex=0;
		// The label is one-based, so level index 0 shows as "1".
		levelLabel=new StringBuffer().append((levelIndex+1)).toString();
		colorCount=0;
		levelCleared=false;
		allLevelsCleared=false;
		initLevelTables();
	}

	private static void restartLevel(){
		playStartTime=0;
		timerStarted=false;
		loadLevel();
		{
			initTipsForLevel(levelIndex);
		}

	}

	private static void setLevel(int num){
		gameMode=num;
		levelIndex=num;
		levelLabel=new StringBuffer().append((levelIndex+1)).toString();			
	}

	private static void loadLevel(){
		// Progress is saved before every level but the first, and never in timeAttack.
		if(levelIndex!=0&&timeAttack==false) saveProgress();

		timeBonus=0;
		// Layout: [0] and [4] are seconds scaled to ms, [1], [2] and [3] are single values, and
		// [5..104] are the 100 cell phases row by row.
		final int[] data=(timeAttack==true)?bonusLevelData:getLevelData(levelIndex);
		spawnInterval=data[0]*1000;
		spawnSpeedup=data[1];
		spawnCount=data[2];

		loadLevelBackdrop(data[3]);
		
		usedTime=0;
		timerStopped=false;
		maxTime=data[4]*1000;

		for(int i=0;i<(BOARD_SIZE*BOARD_SIZE);i++) cells[i].phase=data[5+i];
		fillSlotOrder();
		// Bits 4-7 and 8-11 of each cell's flags are cleared; applyLevelRewards sets bits 8-11 again for
		// marked cells.
		for(int i=0;i<(BOARD_SIZE*BOARD_SIZE);i++) cells[i].flags&=~(0xf<<4);
		for(int i=0;i<(BOARD_SIZE*BOARD_SIZE);i++) cells[i].flags&=~(0xf<<8);		
		if(timeAttack==false){
			applyLevelRewards();
		}

		movedCells=null;
		movedCells=filledIntArray(colloidCount,-1);
	
		final int fullBarTime=(timeAttack==false)?150000:60000;
		// maxTime 90000 with the 150000 limit gives 90000*128/150000 = 76.
		timeBarWidth=(maxTime<<7)/fullBarTime;


		levelCleared=false;
		allLevelsCleared=false;
		stopCursor();
	}

	private static int elapsedTime(){
		int playTime=now-playStartTime;
		// After the time ran out, the reported time never falls below maxTime.
		if(timeRanOut&&playTime<maxTime) playTime=maxTime;
		return playTime;
	}

	// Values of 11 and above are marked cells; 7 becomes a random color in use.
	private static void applyLevelRewards(){
		colloidCount=0;
		int randomCount=0;
		for(int i=0;i<4;i++) colorAbsent[i]=true;
		colorCount=0;
		for(int i=0;i<BOARD_SIZE*BOARD_SIZE;i++){
			int phase;
			if((phase=cells[i].phase)>=FIRST_MARKED_PHASE){
				// Marked values map down by 10: 13 becomes color 3.
				phase-=(FIRST_MARKED_PHASE-1);
				cells[i].phase=phase;
				cells[i].flags|=(0xf<<8);
			}
			// colorAbsent[c-1] stays true until color c is first seen, so colorCount counts
			// distinct colors 1-4 present.
			if(1<=phase&&phase<=4&&colorAbsent[phase-1]==true){
				colorAbsent[phase-1]=false;
				colorCount++;				
			}else if(phase==6) colloidCount++;
			else if(phase==7) randomCount++;
		}
		if(randomCount>0){
			int cnt=0;
			for(int i=0;i<(BOARD_SIZE*BOARD_SIZE);i++){
				if(cells[i].phase==7){
					cells[i].phase=randomRange(1,1+colorCount-1);
					cnt++;					
				}
				// Stops scanning once every 7 found in the first pass has been replaced.
				if(cnt>=randomCount) break;
			}
		}
	}

	private static void tickTimer(){
		// The timer stands still while timerStopped is set, in the level-clear bonus window.
		if(timerStopped==false) usedTime+=frameDelta;
		if(usedTime>maxTime){
			gameOverRequested=true;
			timeRanOut=true;
		}
	}

	private static void awardLevelClear(int clearedLevels){
		// 120 points per whole second left: maxTime 60000 with usedTime 45500 leaves 14 s, giving
		// 1680.
		timeBonus=120*((maxTime-usedTime)/1000);
		// Index 39 is the fortieth and last level.
		if(levelIndex>=39){
			totalScore+=timeBonus;
			allLevelsCleared=true;
		}else{
			levelCleared=true;
		}
		showScore(5000,123,123,4);
		if(clearedLevels>settings[5]){ 
			// The byte cast wraps counts above 127.
			settings[5]=(byte)clearedLevels;
			saveOptions();
		}
	}

	private static int computeBonus(){
		// The bonus counts up linearly over 1750 ms from stateStartTime and then holds: after 875
		// ms it is half of timeBonus.
		return minInt(timeBonus,((now-stateStartTime)*timeBonus)/1750);
	}

	private static int[] getLevelData(int level){
		// level is zero-based; values outside 0..39 give null.
		switch(level+1){
		case 1:
			return levelData01;
		case 2:
			return levelData02;
		case 3:
			return levelData03;
		case 4:
			return levelData04;
		case 5:
			return levelData05;
		case 6:
			return levelData06;
		case 7:
			return levelData07;
		case 8:
			return levelData08;
		case 9:
			return levelData09;
		case 10:
			return levelData10;
		case 11:
			return levelData11;
		case 12:
			return levelData12;
		case 13:
			return levelData13;
		case 14:
			return levelData14;
		case 15:
			return levelData15;
		case 16:
			return levelData16;
		case 17:
			return levelData17;
		case 18:
			return levelData18;
		case 19:
			return levelData19;
		case 20:
			return levelData20;
		case 21:
			return levelData21;
		case 22:
			return levelData22;
		case 23:
			return levelData23;
		case 24:
			return levelData24;
		case 25:
			return levelData25;
		case 26:
			return levelData26;
		case 27:
			return levelData27;
		case 28:
			return levelData28;
		case 29:
			return levelData29;
		case 30:
			return levelData30;
		case 31:
			return levelData31;
		case 32:
			return levelData32;
		case 33:
			return levelData33;
		case 34:
			return levelData34;
		case 35:
			return levelData35;
		case 36:
			return levelData36;
		case 37:
			return levelData37;
		case 38:
			return levelData38;
		case 39:
			return levelData39;
		case 40:
			return levelData40;
		default:
			return null;
		}
	}

	private static void initLevelTables(){
		// Each table's second argument is 420 past the previous one; the bonus table's 17000
		// follows level 40's 16580+420.
		bonusLevelData=loadIntBlob(1,17000,420,null);
		levelData01=loadIntBlob(1,200,420,null);
		levelData02=loadIntBlob(1,620,420,null);
		levelData03=loadIntBlob(1,1040,420,null);
		levelData04=loadIntBlob(1,1460,420,null);
		levelData05=loadIntBlob(1,1880,420,null);
		levelData06=loadIntBlob(1,2300,420,null);
		levelData07=loadIntBlob(1,2720,420,null);
		levelData08=loadIntBlob(1,3140,420,null);
		levelData09=loadIntBlob(1,3560,420,null);
		levelData10=loadIntBlob(1,3980,420,null);
		levelData11=loadIntBlob(1,4400,420,null);
		levelData12=loadIntBlob(1,4820,420,null);
		levelData13=loadIntBlob(1,5240,420,null);
		levelData14=loadIntBlob(1,5660,420,null);
		levelData15=loadIntBlob(1,6080,420,null);
		levelData16=loadIntBlob(1,6500,420,null);
		levelData17=loadIntBlob(1,6920,420,null);
		levelData18=loadIntBlob(1,7340,420,null);
		levelData19=loadIntBlob(1,7760,420,null);
		levelData20=loadIntBlob(1,8180,420,null);
		levelData21=loadIntBlob(1,8600,420,null);
		levelData22=loadIntBlob(1,9020,420,null);
		levelData23=loadIntBlob(1,9440,420,null);
		levelData24=loadIntBlob(1,9860,420,null);
		levelData25=loadIntBlob(1,10280,420,null);
		levelData26=loadIntBlob(1,10700,420,null);
		levelData27=loadIntBlob(1,11120,420,null);
		levelData28=loadIntBlob(1,11540,420,null);
		levelData29=loadIntBlob(1,11960,420,null);
		levelData30=loadIntBlob(1,12380,420,null);
		levelData31=loadIntBlob(1,12800,420,null);
		levelData32=loadIntBlob(1,13220,420,null);
		levelData33=loadIntBlob(1,13640,420,null);
		levelData34=loadIntBlob(1,14060,420,null);
		levelData35=loadIntBlob(1,14480,420,null);
		levelData36=loadIntBlob(1,14900,420,null);
		levelData37=loadIntBlob(1,15320,420,null);
		levelData38=loadIntBlob(1,15740,420,null);
		levelData39=loadIntBlob(1,16160,420,null);
		levelData40=loadIntBlob(1,16580,420,null);
	}

	private static void resetState(){
		resetSelection();
		overlayPhase=0;
		overlayKind=0;
		overlayCloseRequested=false;
		stateStartTime=0;
		resetOverlayBox();
	}

    private static void resetStateMachine() {
        currentState = 1;
        queuedState = 0;
        // prevState is cleared before onLevelStart runs prepareLevel, so a reset never awards
        // the level bonus.
        prevState = 0;
        stateStartTime = 0;
        onLevelStart();
        closeOverlay();
        overlayCloseRequested = false;
    }

    private static boolean isOverlayOpen() {
        return overlayPhase != 0;
    }

    private static boolean canSkip() {
        return false;
    }

    /**
     * While an overlay is up, every key is consumed (returns true). Only the confirm key, or
     * canSkip, marks it for closing, and updateWait then decides whether it may close.
     */
    private static boolean overlayTakesKey(int key) {
        if (isOverlayOpen()) {
            if (keyMatches(key, 262177)
                    || canSkip()) {
                overlayCloseRequested = true;
            }
            return true;
        }
        return false;
    }

    private static void forwardOverlayKey(int key) {
        if (isOverlayOpen()) {
            handleOverlayKey(overlayKind, key);
        }
    }

    private static int getState() {
        return currentState;
    }

    private static boolean isState(int state) {
        return currentState == state;
    }

    private static boolean isPrevState(int state) {
        return prevState == state;
    }

    private static int getNextState() {
        return queuedState;
    }

    private static void finishFrame() {
        updateGameClock();
    }

    /**
     * Commits the state queued by setState; queuedState returns to 0 until the next request.
     */
    private static void advanceState() {
        currentState = queuedState;
        queuedState = 0;
    }

    /**
     * Only queues the change: currentState keeps its value until advanceState copies queuedState
     * over. stateStartTime is restamped on every call, so every "now - stateStartTime" delay counts
     * from the latest request.
     */
    private static void setState(int newState) {
        prevState = getState();
        queuedState = newState;
        stateStartTime = now;
    }

    /**
     * Opens overlay kind 1 only when none is active, so a running overlay is never restarted.
     */
    private static void startIfIdle() {
        if (!isOverlayOpen()) {
            overlayPhase = 1;
            overlayKind = 1;
        }
    }

    /**
     * overlayPhase 3 makes the next updateOverlay run onOverlayClose.
     */
    private static void closeOverlay() {
        overlayPhase = 3;
        overlayCloseRequested = false;
        clearKeys();
    }

    /**
     * Drives the hint overlay through its phases by overlayPhase: 1 runs onOverlayOpen and moves to
     * 2, 2 waits for input, 3 runs onOverlayClose and drops to 0. Returns true only when no overlay
     * is shown or one has just closed, so callers can skip normal work while it returns false.
     */
    private static boolean updateOverlay() {
        boolean result = true;

        if (overlayPhase == 1) {
            onOverlayOpen(overlayKind);
            result = false;
            overlayPhase = 2;

        } else if (overlayPhase == 3) {
            onOverlayClose(overlayKind);
            overlayPhase = 0;

        } else if (overlayPhase == 2) {
            result = false;
        }

        return result;
    }

    private static boolean updateWait() {
        boolean result = true;

        if (overlayPhase == 2) {

            if (overlayKind != 0 && overlayKind == 1) {
                revealOverlayBox();
            }

            // A close request that comes too early is dropped, and queued keys are cleared, so the
            // player must press again.
            if (overlayCloseRequested) {

                if (canCloseOverlay(overlayKind)) {
                    closeOverlay();
                } else {
                    overlayCloseRequested = false;
                    clearKeys();
                }
            }

            result = false;
        }

        return result;
    }

    private static boolean paintOverlay() {
        boolean result = true;

        if (overlayPhase != 0) {

            if (overlayKind != 0) {

                if (overlayKind == 1) {
                    drawOverlayBox();
                }
            }

            result = false;
        }

        return result;
    }

    private static void startPlay() {
        lastSpawnTime = now;
        boardCleared = false;
        dismissMessage();
        queueTipWithDelay(nextTip);
        // Level 19 triggers the active event a second time.
        if (levelIndex == 19) {
            queueTipWithDelay(nextTip);
        }

        playStartTime = now;
        timerStarted = true;

        softkeyTextShown = false;
        if (timeAttack) {
            wantsRefresh = true;
        }
    }

    private static void settlePush() {
        clearPendingCell(-2);
        clearPendingCell(-3);
        markLineMatches();
    }

    private static void resetPlayfield() {
        leftIconHidden = false;
        rightIconHidden = false;
        resetSoundState();
        resetProgress();
    }

    private static void enterState4() {
        leftIconHidden = true;
        rightIconHidden = true;
        if (!effectsMuted) {
            playSoundEffect(10, 1, 1);
        }
    }

    private static void swapPairs() {
        leftIconHidden = false;
        rightIconHidden = false;

        int temp = iconRight;
        iconRight = iconLeft;
        iconLeft = temp;
    }

    private static void prepareLevel() {

        // Score and level advance only when the previous state was 5. Each such pass adds
        // timeBonus plus 5000 and increments levelIndex once.
        if (isPrevState(5)) {
            totalScore += timeBonus;
            totalScore += 5000;
            levelIndex++;
            // levelLabel is one-based: levelIndex 0 shows "2" after the increment to 1.
            levelLabel = new StringBuffer().append(levelIndex + 1).toString();
        }

        // false leaves totalScore and counterValue untouched.
        resetLevel(false);

        if (timeAttack) {
            showCenteredMessage(labels[57]);

        } else if (levelIndex == 39) {
            showCenteredMessage(labels[73]);

        } else {
            String[] labelsValues =
                    new String[] {
                            levelHeader(),
                            levelLabel,
                            levelSubtitle()
                    };
            showCenteredMessage(
                    replacePlaceholders(labels[56], labelsValues));
        }

        if (!effectsMuted) {
            playSoundEffect(6, 40, 1);
        }

        clearFloatingTexts();
    }

    private static void showLevelCleared() {
        if (!effectsMuted) {
            playSoundEffect(1, 10, 1);
        }

        levelBonusCounted = false;

        showMessage(
                replacePlaceholder(labels[61], levelLabel, 1),
                messageBoxWidth, messageBoxHeight, 8);
    }

    private static void showGameOver() {
        elapsed = elapsedTime();
        startCursor();

        if (timeAttack) {
            String text = timeRanOut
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
                    messageBoxWidth,
                    messageBoxHeight,
                    8
            );

        } else {
            String text = timeRanOut
                    ? labels[58]
                    : labels[59];

            showMessage(
                    replacePlaceholder(text, levelLabel, 1),
                    messageBoxWidth,
                    messageBoxHeight,
                    8
            );
        }
    }

    private static void showAllCleared() {
        startCursor();

        showMessage(
                labels[60],
                messageBoxWidth,
                messageBoxHeight >> 1,
                8
        );
    }

    private static void finishLevel() {
        stopSoundsAndUnmute();
        dismissMessage();
        clearFloatingTexts();
    }

    private static void resetSelection() {
        shownLevelBonus = -1;
        levelBonusCounted = false;
        elapsed = -1;
    }

    private static void updateGame() {
        if (pushRequested) {
            pushIntoLine();
            pushRequested = false;
        }

        updateSlots();
        updateFloatingTexts();

        if (wantsRefresh) {
            spawnWave();
            wantsRefresh = false;
        }

        if (bonusWindowStart != -1) {

            // The window's first frame finishes the round, sets effectsMuted and starts sound 7
            // once; countSoundPlaying stops this from repeating.
            if (!countSoundPlaying) {
                stopSoundsAndUnmute();
                effectsMuted = true;
                playSoundEffect(7, 100, 0);
                countSoundPlaying = true;
            }

            int windowElapsed = now - bonusWindowStart;

            // Inside the 2000 ms window after bonusWindowStart was stamped, the bar animates; past
            // it the bonus is settled.
            if (windowElapsed <= 2_000) {

                // The bar drains 15 units per millisecond for up to 2000 ms: after 1000 ms it has
                // lost 30000 * 1000 / 2000 = 15000. The product stays at or below 60,000,000, well
                // inside int range.
                usedTime =
                        usedTimeAtBonus - windowElapsed * 30_000 / 2_000;

                shownSpeedBonus = 0;

                if (usedTime < 0) {
                    int timeLeft =
                            bonusWindowStart + 2_000 - bonusRampStart;

                    // Once the bar is empty, shownSpeedBonus ramps from 0 toward speedBonus over
                    // the rest of the window. With speedBonus 300, bonusRampStart 1000 ms into the
                    // window and now 1500 ms into it, timeLeft is 1000 and shownSpeedBonus is 300 *
                    // 500 / 1000 = 150.
                    shownSpeedBonus =
                            speedBonus * (now - bonusRampStart) / timeLeft;

                    usedTime = 0;

                } else {
                    // bonusRampStart keeps the last time the bar was still non-negative, which is
                    // the start point of the ramp above.
                    bonusRampStart = now;
                }

            } else {
                // The 2000 ms window has ended: speedBonus is paid into totalScore once, then
                // bonusWindowStart = -1 ends the window so this branch does not run again.
                stopSoundsAndUnmute();

                if (speedBonus > 0) {
                    if (!effectsMuted) {
                        playSoundEffect(4, 20, 1);
                    }

                    showScoreText(
                            speedBonus,
                            120,
                            295,
                            2,
                            true
                    );

                    totalScore += speedBonus;
                }

                timerStopped = false;
                timerStopTime = now;
                bonusWindowStart = -1;
                usedTimeAtBonus = 0;
                speedBonus = 0;
                shownSpeedBonus = 0;
            }
        }

        // Hover and active slot highlights expire 2500 ms after they were stamped.
        if (firstMarkerCell >= 0
                && now - firstMarkerTime >= 2_500) {
            firstMarkerCell = -1;
        }

        if (secondMarkerCell >= 0
                && now - secondMarkerTime >= 2_500) {
            secondMarkerCell = -1;
        }

        // countSoundPlaying tracks whether sound 7 is running. It starts when the score changes and
        // stops here only when no bonus window is open, since the window plays sound 7 itself.
        if (scoreChanged
                && bonusWindowStart == -1) {

            if (!countSoundPlaying) {
                if (!effectsMuted) {
                    playSoundEffect(7, 3, 0);
                }
                countSoundPlaying = true;
            }

        } else if (countSoundPlaying
                && bonusWindowStart == -1) {

            stopSound(7);
            countSoundPlaying = false;
        }

        updatePendingSound();

        int remaining = maxTime - usedTime;

        // Warning sound while 1 to 15000 units remain, outside states 5 and 7. nextWarningTime
        // holds the earliest time it may play again, which limits it to once per 1000 ms.
        if (!gameOverRequested
                && !isState(5)
                && !isState(7)
                && remaining > 0
                && remaining <= 15_000
                && now >= nextWarningTime) {

            if (!effectsMuted) {
                playSoundEffect(10, 1, 1);
            }

            nextWarningTime = now + 1_000;
        }

        // Outcome flags are checked in a fixed priority: exit, game over, all levels cleared, level
        // cleared, save, push.
        // Each branch clears the lower-priority flags it overrides and returns, so at most one
        // setState is queued per frame.
        if (wantsExit) {
            setState(8);
            wantsExit = false;
            pushMade = false;
            wantsSave = false;
            return;
        }

        if (gameOverRequested) {
            setState(6);
            gameOverRequested = false;
            pushMade = false;
            wantsSave = false;
            return;
        }

        if (allLevelsCleared) {
            setState(7);
            allLevelsCleared = false;
            pushMade = false;
            wantsSave = false;
            return;
        }

        if (levelCleared) {
            setState(5);
            levelCleared = false;
            pushMade = false;
            wantsSave = false;
            return;
        }

        if (wantsSave) {
            setState(4);
            wantsSave = false;
            return;
        }

        if (pushMade) {
            setState(3);
            pushMade = false;
        }
    }

    private static void updateLevelBanner() {
        softkeyTextShown = true;
        elapsed = -1;
    }

    private static void updatePlaying() {
        tickTimer();
        spawnTimedCells();
        updateAnimation();
        updateCursor();
        updateTips();
        moveCreatures();
    }

    private static void updatePushing() {
        waitThenSet(250, 2);
        tickTimer();
        updateAnimation();
        updateCursor();
        updateTips();
        moveCreatures();
    }

    private static void updateState4() {
        waitThenSet(500, 2);
        tickTimer();
        updateAnimation();
        updateCursor();
        updateTips();
    }

    private static void countLevelBonus() {
        // The choice counts as settled once two polls in a row give the full bonus, and sound 1 is
        // stopped at that point. Two frames close together can give the same smaller value.
        if (!levelBonusCounted) {
            int previous = shownLevelBonus;
            shownLevelBonus = computeBonus();

            if (previous == shownLevelBonus && shownLevelBonus == timeBonus) {
                levelBonusCounted = true;
                stopSound(1);
            }
        }
    }

    private static void clearGameOverRequest() {
        gameOverRequested = false;
    }

    private static void clearAllLevelsCleared() {
        allLevelsCleared = false;
    }

    private static void endGame() {
        checkNewHighScore();
        confirmEntry();
        finishGame();
    }

    /**
     * Queues the state only once delay ms have passed since the last setState, so callers may
     * invoke it every frame.
     */
    private static void waitThenSet(int delay, int state) {
        if (now - stateStartTime >= delay) {
            setState(state);
        }
    }

    private static void paintPlayScreen() {
        restoreGraphics();
        drawSprite(124, 0, 0, 20, 0);
        drawHud();
        drawSpinner();
        drawGame();
        drawTimeBar();
        updateParticles();
    }

    private static void drawSoftkey() {
        // While locked, a text box is drawn in place of icon 57 at the same position.
        if (softkeyTextShown) {
            graphics.setColor(0xC8C8C8);
            textOutlineColor = 0x110A01;
            drawStyledText(1024, labels[23], 4, 316, 36);
            return;
        }
        drawSprite(57, 4, 316, 36, 0);
    }

    private static void paintLevelBanner() {
        drawFloatingTexts();
        drawList();
    }

    private static void paintPlaying() {
        drawBeam();
        drawFloatingTexts();
    }

    private static void paintPushing() {
        drawBeam();
        drawFloatingTexts();
    }

    private static void paintState4() {
        drawBeam();
        drawFloatingTexts();
    }

    /**
     * The panel appears 1500 ms after the last setState; until then only popups are drawn.
     */
    private static void paintLevelCleared() {
        if (now - stateStartTime >= 1_500) {
            drawBoxFrame(messageBoxHeight);
            drawNavButtons(false);
            drawListPage();
        } else {
            drawFloatingTexts();
        }
    }

    /**
     * Same as the exit case but after 500 ms, with the nav button option on only outside
     * timeAttack.
     */
    private static void paintGameOver() {
        if (now - stateStartTime >= 500) {
            drawBoxFrame(messageBoxHeight);
            drawNavButtons(!timeAttack);
            drawListPage();
        } else {
            drawFloatingTexts();
        }
    }

    private static void paintAllCleared() {
        if (now - stateStartTime >= 500) {
            drawBoxFrame(messageBoxHeight);
            drawNavButtons(false);
            drawListPage();
        } else {
            drawFloatingTexts();
        }
    }

    private static void resetOverlayBox() {
        overlayBoxShown = false;
        delayTime = 0;
    }

    private static void onOverlayOpen(int kind) {
        animPaused = true;
        elapsedSinceStart = 0;

        if (kind == 1) {

            int code;

            // Each event code chooses its text and input delay. A code not listed keeps the
            // earlier delayTime and leaves the hint text unchanged.
            if ((code = getCurrentTip()) == 100) {
                showCenteredMessage(labels[74]);
                delayTime = 250;
            } else if (code == 11) {
                showCenteredMessage(labels[75]);
                delayTime = 0;
            } else if (code == 12) {
                showCenteredMessage(labels[76]);
                delayTime = 0;
            } else if (code == 13) {
                showCenteredMessage(labels[77]);
                delayTime = 250;
            } else if (code == 41) {
                showCenteredMessage(labels[79]);
                delayTime = 0;
            } else if (code == 40) {
                showCenteredMessage(labels[78]);
                delayTime = 0;
            }

            clearKeys();
        }
    }

    private static void onOverlayClose(int kind) {
        animPaused = false;
        elapsedSinceStart = 0;
        pausedDelta = 0;
        clearKeys();
        overlayBoxShown = false;

        if (kind == 1) {
            advanceTipQueue();
            dismissMessage();
        }
    }

    /**
     * Kind 1 can be dismissed only 500 ms after its own delay: code 100 sets delayTime 250, so
     * dismissal opens after 750 ms. Other kinds close at once.
     */
    private static boolean canCloseOverlay(int kind) {
        if (kind == 1) {
            return elapsedSinceStart > delayTime + 500;
        }

        return true;
    }

    private static void handleOverlayKey(int kind, int key) {
        // Keys reach handleListKey only after the overlay has been open for more than 1000 ms.
        if (kind == 1
                && elapsedSinceStart > 1_000) {
            handleListKey(key);
        }
    }

    /**
     * A hit counts only after delayTime has elapsed since the overlay opened.
     */
    private static void revealOverlayBox() {
        if (elapsedSinceStart > delayTime) {
            overlayBoxShown = true;
        }
    }

    private static void drawOverlayBox() {
        if (overlayBoxShown) {
            drawList();
        }
    }

    private static void onLevelStart() {
        prepareLevel();
    }

    private static void initGameData() {
        totalScore = 0;
        initFloatingTexts();
        resetColorRepeat();
        cursorCol = 0;
        cursorRow = 0;
        iconLeft = 0;
        iconRight = 0;
        colorAbsent = newBooleanArray(4, true);
        timeAttack = false;
        waveData =
                loadIntBlob(
                        1,
                        0x440C,
                        496,
                        null
                );
        waveCount = waveData[0];
        // One more step than the first waveData value, the same rule resetLevel applies.
        wavePresetOffset =
                1 + waveCount;
        lastMarkedTime = 0;
        lastMarkedCell = -1;
        initSlots();
        int[] pair;
        (pair = new int[2])[0] = 5;
        pair[1] = 6;
        minColor = 1;
        maxColor = 4;

        // regionCells and regionMarked are allocated only while firstRunDone is false. Later calls
        // reuse them, so regionCells must already hold 100 entries when firstRunDone is true or the
        // loop fails.
        if (!firstRunDone) {
            regionCells = new Move[BOARD_SIZE * BOARD_SIZE];
        }

        for (int i = 0; i < regionCells.length; i++) {
            if (!firstRunDone) {
                regionCells[i] = new Move();
            }

            // Each call resets every move to zero steps with no slot or target, whether it was
            // just allocated or reused.
            regionCells[i].color = 0;
            regionCells[i].column = -1;
            regionCells[i].row = -1;
        }

        regionLastIndex = -1;

        if (!firstRunDone) {
            regionMarked = new boolean[BOARD_SIZE * BOARD_SIZE];
        }

        initParticles();
        blockedColors = pair;
        pushRequested = false;
        pushMade = false;
        pushLineIsColumn = false;
        pushLineIndex = -1;
        lineTypes = new int[BOARD_SIZE];
        matchCells = new int[BOARD_SIZE * BOARD_SIZE];
        wantsSave = false;
        horizontal = false;
        swapTime = 0;
        isFlipped = false;
        firstMarkerCell = -1;
        firstMarkerFlags = 0;
        secondMarkerCell = -1;
        secondMarkerFlags = 0;
        firstMarkerDone = false;
        secondMarkerDone = false;
        forwardPendingCell = -1;
        reversedPendingCell = -1;
        boostLightning();
        scoreChanged = false;
        continuing = false;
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
        colloidCount = 0;
        movedCells = filledIntArray(1, -1);
        gameOverRequested = false;
        timeRanOut = false;
        wantsExit = false;
    }

    private static void resetLevel(boolean clearTotals) {
        // Totals are cleared only when the argument is true and continuing is false.
        if (!continuing && clearTotals) {
            totalScore = 0;
            counterValue = 0;
            initBackdrop();
        }

        cursorCol = 5;
        cursorRow = 5;
        wavePresetOffset = 1 + waveCount;
        wantsRefresh = false;
        waveIndex = 0;
        restartLevel();
        resetColorRepeat();
        setSpeed();
        iconLeft = nextSlotValue();
        iconRight = nextSlotValue();
        nextCreatureMoveTime = now + randomRange(1_000, 4_000);
        lastSpawnTime = now;
        horizontal = false;
        pushRequested = false;
        pushMade = false;
        pushLineIsColumn = false;
        pushLineIndex = -1;

        // Assumes lineTypes has at least 10 entries, so initGameData must run before this.
        for (int i = 0; i < BOARD_SIZE; i++) {
            lineTypes[i] = 0;
        }

        wantsSave = false;
        resetParticles();
        loadLevelScreen();
        firstMarkerCell = -1;
        firstMarkerFlags = 0;
        secondMarkerCell = -1;
        secondMarkerFlags = 0;
        forwardPendingCell = -1;
        reversedPendingCell = -1;
        firstMarkerDone = false;
        secondMarkerDone = false;
        selectorTurn = 0;
        cursorLine = 0;
        cursorStepTime = 999999999;
        cursorCycling = false;
        scoreChanged = false;
        speedBonus = 0;
        bonusWindowStart = -1;
        bonusRampStart = 0;
        usedTimeAtBonus = 0;
        clearRunning();
        updateCounterText();
        nextWarningTime = 0;
        boardCleared = false;
        gameOverRequested = false;
        timeRanOut = false;
        wantsExit = false;
    }

    private static void dropSavedGame() {
        clearSavedGame();
    }

    private static void handleKeyEvent(int key) {
        switch (getState()) {
            case 1:

                // For the first 1000 ms after a state change the confirm key is ignored and goes
                // to handleListKey, so a held key cannot skip the screen.
                if (now - stateStartTime >= 1_000
                        && keyMatches(key, 262177)) {
                    setState(2);
                } else {
                    handleListKey(key);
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
                    // while boardCleared is set.
                    if (!pushRequested && !boardCleared) {
                        pushRequested = true;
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

                if (now - stateStartTime >= 1_000
                        && keyMatches(key, 262177)) {
                    setState(1);
                } else {
                    handleListKey(key);
                }
                return;

            case 6:
                if (now - stateStartTime >= 1_000
                        && keyMatches(key, 262177)) {
                    wantsExit = true;
                    return;
                }
                handleListKey(key);
                break;

            case 7:

                // Unlike state 6, state 7 forwards the key to handleListKey even when it also
                // confirms.
                handleListKey(key);

                if (now - stateStartTime >= 1_000
                        && keyMatches(key, 262177)) {
                    wantsExit = true;
                }
                return;

            default:
                break;
        }
    }

    private static void clearRunning() {
        countSoundPlaying = false;
    }

    // Steps the selector's turn forward or back through four positions; swaps the icons
    // when the direction differs from the orientation flag.
    private static void moveSelection(boolean forward) {

        if (tipWaitTurn) {
            queueTipWithDelay(nextTip);
            tipWaitTurn = false;
        }

        // Passing false flips the orientation without a turn step; the turn step follows
        // below.
        toggleSelection(false);

        if (forward) {
            // Pre-increment, then wrap, keeps selectorTurn in 0..3: 3 becomes 0.
            selectorTurn = ++selectorTurn % 4;
            isFlipped = true;

        } else {
            isFlipped = false;
            selectorTurn--;
            if (selectorTurn < 0) {
                selectorTurn = 3;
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

    // Flips the orientation flag; when asked to, first steps the selector's turn.
    private static void toggleSelection(boolean stepTurn) {

        // With stepTurn set, selectorTurn steps backward while horizontal and forward otherwise
        // before the flip. isFlipped is true afterwards in both cases.
        if (stepTurn) {
            if (horizontal) {
                isFlipped = false;
                selectorTurn--;
                if (selectorTurn < 0) {
                    selectorTurn = 3;
                }
            } else {
                selectorTurn = ++selectorTurn % 4;
            }
            isFlipped = true;
        }

        horizontal = !horizontal;
        swapTime = now;
    }

    private static void moveGridUp() {
        if (!horizontal)
            return;

        // cursorCol moves only in horizontal orientation and wraps within 0..9.
        cursorCol--;
        if (cursorCol < 0) {
            cursorCol = BOARD_SIZE - 1;
        }

        acknowledgeTipCondition(true);
    }

    private static void moveGridDown() {
        if (!horizontal)
            return;

        cursorCol = ++cursorCol % BOARD_SIZE;
        acknowledgeTipCondition(true);
    }

    private static void moveGridLeft() {
        if (horizontal)
            return;

        // cursorRow moves only when not horizontal and wraps within 0..9, just like cursorCol.
        cursorRow--;
        if (cursorRow < 0) {
            cursorRow = BOARD_SIZE - 1;
        }
        acknowledgeTipCondition(true);
    }

    private static void moveGridRight() {
        if (horizontal)
            return;

        cursorRow = ++cursorRow % BOARD_SIZE;
        acknowledgeTipCondition(true);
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

    /**
     * Pushes the pending cells into the line under the cursor, first from one end, then from the
     * other. When horizontal is set the walk goes down column cursorCol (step 10); otherwise it
     * goes along row cursorRow (step 1).
     */
    private static void pushIntoLine()
    {
        acknowledgeTipCondition(false);
        int emptyCount = 0;
        int firstEmpty = -1;
        int firstBlock = -1;
        int firstCreature = -1;
        int creatureCount = 0;
        // Start of the line: column cursorCol in column mode, row cursorRow otherwise.
        int matrixIndex = horizontal ? cursorCol : cursorRow * BOARD_SIZE;

        for (int i = 0; i < BOARD_SIZE; i++)
        {
            int type = cells[matrixIndex].phase;
            lineTypes[i] = type;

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

            matrixIndex += horizontal ? BOARD_SIZE : 1;
        }

        pushLineIsColumn = horizontal;
        pushLineIndex = pushLineIsColumn ? cursorCol : cursorRow;

        int shifted;
        // Runs the fill from the near end first. The return value (0 or 1, not the slide distance)
        // comes off emptyCount so the far-end pass below sees what is left.
        if ((emptyCount > 0 || firstCreature != -1) && (shifted = enterFromEnd(emptyCount, BOARD_SIZE, firstEmpty, firstBlock, firstCreature, false)) >= 0)
        {
            iconLeft = nextSlotValue();
            leftIconHidden = true;
            emptyCount -= shifted;
        }

        if (emptyCount > 0 || creatureCount > 0)
        {
            // The far-end pass reuses enterFromEnd on the mirrored line. The array is reversed back
            // before storeLine writes it.
            reverse(lineTypes);

            int reversedBlock = -1;
            int reversedEmpty = -1;
            int reversedCreature = -1;
            int reversedEmptyCount = 0;
            int reversedCreatureCount = 0;

            for (int i = 0; i < BOARD_SIZE; i++)
            {
                if (lineTypes[i] == 0)
                {
                    reversedEmptyCount++;

                    if (reversedEmpty == -1)
                    {
                        reversedEmpty = i;
                    }
                }
                else if (lineTypes[i] == 5 && reversedBlock == -1)
                {
                    reversedBlock = i;
                }
                else if (lineTypes[i] == 6)
                {
                    reversedCreatureCount++;

                    if (reversedCreature == -1)
                    {
                        reversedCreature = i;
                    }
                }
            }

            if ((reversedEmptyCount > 0 || reversedCreatureCount > 0) && enterFromEnd(reversedEmptyCount, BOARD_SIZE, reversedEmpty, reversedBlock, reversedCreature, true) >= 0)
            {
                iconRight = nextSlotValue();
                rightIconHidden = true;
            }

            reverse(lineTypes);
        }

        if (leftIconHidden || rightIconHidden)
        {
            storeLine();
            pushMade = true;
        }

        // lineTypes must be all zero between calls.
        for (int i = 0; i < BOARD_SIZE; i++)
        {
            lineTypes[i] = 0;
        }
    }

    /**
     * Works on lineTypes ordered from the entry end: slot 0 is where the new cell enters. Types: 0
     * empty, 5 block, 6 creature. Returns -1 when nothing entered, 0 when a creature was taken or
     * shoved, and 1 when a plain cell slid in. On success slot `shift` gets the pending ID.
     */
    private static int enterFromEnd(int emptyCount, int size, int firstEmpty, int firstBlock, int firstCreature, boolean reversed)
    {
        int shift = 0;
        int result = -1;

        if (lineTypes[0] == 0)
        {
            if (emptyCount != size)
            {
                for (int i = 1; i < size; i++)
                {
                    if (lineTypes[i] == 6)
                    {
                        int column = columnIndex(i, reversed);
                        int index = rowIndex(i, reversed) * BOARD_SIZE + column;
                        int pending = reversed ? forwardPendingCell : reversedPendingCell;

                        // A creature is taken when it is at the far end, is followed by a type
                        // 1..5 cell, or sits in the middle of an otherwise empty line. In every
                        // case the slot one deeper must not already be the other pass's pending
                        // target: the forward pass checks reversedPendingCell and the reversed pass
                        // checks forwardPendingCell.
                        if (!reversed && i == 9 || (i == size - 1 || 1 <= lineTypes[i + 1] && lineTypes[i + 1] <= 5
                                || (i == 4 || i == 5) && emptyCount == 9) && nextIndex(index, reversed, false) != pending)
                        {
                            result = 0;
                            markCapturedCell((reversed ? 1 : 0) + 1, index);
                            shift++;
                            schedulePendingSound(2, moveDuration((shift + 1) * CELL_SPACE));
                            colloidCount--;
                            totalScore += 200;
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
                            reversedPendingCell = next;
                            break;
                        }

                        forwardPendingCell = next;
                        break;
                    }

                    if (lineTypes[i] != 0)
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
            int offset = (shift + 1) * CELL_SPACE;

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
            if (firstCreature == 0 && lineTypes[1] == 0)
            {
                skipShift = true;
                result = -1;
                int next = -2 - (reversed ? 1 : 0);

                if (reversed)
                {
                    reversedPendingCell = next;
                    clearPendingCell(-3);
                }
                else
                {
                    forwardPendingCell = next;
                    clearPendingCell(-2);
                }
            }
            else if (firstCreature != -1 && (firstCreature < firstEmpty || firstEmpty == -1 && (firstBlock == -1 || firstBlock > firstCreature)))
            {
                result = 0;
                start = firstCreature;
                int column = columnIndex(firstCreature, reversed);
                markCapturedCell((reversed ? 1 : 0) + 1, rowIndex(start, reversed) * BOARD_SIZE + column);

                if (!effectsMuted)
                {
                    playSoundEffect(2, 5, 1);
                }

                colloidCount--;
                totalScore += 200;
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
                    int index = row * BOARD_SIZE + column;

                    // A cell leaving a marked group: re-check the rest of that group
                    if ((cells[index].flags & 0xf0) != 0)
                    {
                        clearRegionMarks();
                        clearRegions();
                        int groupSize = countRegion(column, row);

                        for (int k = 0; k < groupSize; k++)
                        {
                            matchCells[k] = regionCells[k].row * BOARD_SIZE + regionCells[k].column;
                        }

                        // The moving cell is blanked and unmarked while its old group is
                        // re-flooded. Members whose remaining group is under 3 lose their mark.
                        // Only the type is restored afterwards, so the moved cell stays unmarked.
                        int savedType = cells[index].phase;
                        cells[index].phase = 0;
                        cells[index].flags &= ~0xf0;

                        if (groupSize >= 3)
                        {
                            for (int k = 0; k < groupSize; k++)
                            {
                                int member;

                                if ((member = matchCells[k]) != index && !regionMarked[member])
                                {
                                    clearRegionMarks();
                                    clearRegions();
                                    int remaining;

                                    if ((remaining = floodFill(member % BOARD_SIZE, member / BOARD_SIZE, 0, true)) < 3)
                                    {
                                        for (int m = 0; m < remaining; m++)
                                        {
                                            cells[regionCells[m].row * BOARD_SIZE + regionCells[m].column].flags &= ~0xf0;
                                        }
                                    }
                                }
                            }

                            clearRegionMarks();
                        }

                        cells[index].phase = savedType;
                    }

                    lineTypes[i] = lineTypes[i - 1];
                    int target = nextIndex(index, reversed, false);

                    // The 0xf00 bit travels with the cell to its new slot.
                    if ((cells[index].flags & 0xf00) != 0)
                    {
                        cells[index].flags &= ~0xf00;
                        cells[target].flags |= 0xf00;
                    }

                    // A cell at rest gets a fresh slide. A cell still animating hands its
                    // animation state to the target instead.
                    if (cells[index].offset_x == 0 && cells[index].offset_y == 0)
                    {
                        slideSlot(i, reversed ? CELL_SPACE : -CELL_SPACE, reversed);
                    }
                    else
                    {
                        copySlot(index, target);
                    }
                }

                // The entry slot slides in last, after the rest of the line has moved over.
                slideSlot(0, reversed ? CELL_SPACE : -CELL_SPACE, reversed);
            }
        }

        if (result >= 0)
        {
            lineTypes[shift] = reversed ? iconRight : iconLeft;
        }

        return result;
    }

    /**
     * Slot 1 is the forward pass and slot 2 the reversed pass. Each keeps its own captured cell,
     * its flags and the time it was taken.
     */
    private static void markCapturedCell(int slot, int cellIndex)
    {
        int flags = cells[cellIndex].flags;

        if (slot == 1)
        {
            firstMarkerDone = false;
            firstMarkerCell = cellIndex;
            firstMarkerFlags = flags;
            firstMarkerTime = now;
            return;
        }

        secondMarkerDone = false;
        secondMarkerCell = cellIndex;
        secondMarkerFlags = flags;
        secondMarkerTime = now;
    }

    private static int moveDuration(int distance)
    {
        return absValue(distance) * 1500 / 150;
    }

    private static void slideSlot(int position, int offset, boolean reversed)
    {
        setSlotVelocity(columnIndex(position, reversed), rowIndex(position, reversed), offset, moveDuration(offset), horizontal ? 1 : 0, 256);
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

        if (horizontal)
        {
            next = index + BOARD_SIZE * (reversed ? step : -step);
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
        if (horizontal)
        {
            return cursorCol;
        }

        if (reversed)
        {
            return 9 - position;
        }

        return position;
    }

    private static int rowIndex(int position, boolean reversed)
    {
        if (horizontal)
        {
            return reversed ? 9 - position : position;
        }

        return cursorRow;
    }

    private static void storeLine()
    {
        int index = pushLineIsColumn ? pushLineIndex : pushLineIndex * BOARD_SIZE;

        for (int i = 0; i < BOARD_SIZE; i++)
        {
            cells[index].phase = lineTypes[i];
            index += pushLineIsColumn ? BOARD_SIZE : 1;
        }
    }

    private static void markLineMatches()
    {
        clearRegionMarks();
        clearRegions();
        int columnX = 0;

        if (pushLineIsColumn)
        {
            columnX = pushLineIndex;
        }

        int columnY = 0;

        if (!pushLineIsColumn)
        {
            columnY = pushLineIndex;
        }

        for (int i = 0; i < BOARD_SIZE; i++)
        {
            if ((cells[columnY * BOARD_SIZE + columnX].flags & 0xf0) == 0)
            {
                markGroup(columnX, columnY, false, false);
            }

            if (pushLineIsColumn)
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
            clearRegionMarks();
            clearRegions();
        }

        int groupSize;
        if ((groupSize = countRegion(x, y)) >= 3) {
            for (int i = 0; i <= regionLastIndex; i++) {
                int index = regionCells[i].row * BOARD_SIZE + regionCells[i].column;
                cells[index].flags |= 0xf0;
            }

            clearRegionMarks();
            clearRegions();
            if (checkClear) updateLevelClear();
            totalScore += 10;
            return;
        }

        if (groupSize > 0) {
            clearRegionMarks();
            clearRegions();
            return;
        }

        cells[y * BOARD_SIZE + x].flags &= ~0xf0;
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
            if (1 <= cells[i].phase && cells[i].phase <= 4 && (cells[i].flags & 0xf0) == 0)
            {
                cleared = false;
                break;
            }
        }

        boardCleared = cleared;

        if (cleared)
        {
            checkAllCells();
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

    private static void resetColorRepeat() {
        lastValue = -1;
        lastCount = 0;
    }

    /**
     * Returns a color not yet done. When all are done, the current iconLeft is kept.
     */
    private static int nextSlotValue() {
        int value;
        if ((value = pickOpenColor(-1)) == -1) {
            return iconLeft;
        }

        if (value == lastValue) {
            ++lastCount;
        } else {
            lastCount = 0;
        }

        // Avoid handing out the same color too many times in a row
        if (lastCount > 4) {
            int previous = value;
            if ((value = pickOpenColor(value)) == -1) value = previous;
        }

        lastValue = value;
        return value;
    }

    /**
     * Starts at a random color 1..4, walks up or down with wrap-around, and visits each color
     * once. Returns -1 when every color is done or excluded.
     */
    private static int pickOpenColor(int excluded) {
        int color = randomRange(1, 4);
        int step = randomRange(0, 1) == 0 ? 1 : -1;

        for (int i = 0; i < 4; ++i) {
            if (!colorAbsent[color - 1] && color != excluded) return color;

            if ((color += step) > 4) {
                color = 1;
            } else if (color < 1) {
                color = 4;
            }
        }

        return -1;
    }

    private static void setCompleteFlag() {
        gameOverRequested = true;
        timeRanOut = false;
    }

    private static void startBonus() {
        wantsRefresh = true;
        int remaining;
        if ((remaining = 30000 - usedTime) < 0) {
            remaining = 0;
        }

        // The bonus falls linearly over the first 30000 of play time. For example, usedTime 12000
        // leaves 18000, giving 5000 * 18000 / 30000 = 3000. From 30000 on, the bonus is 0.
        speedBonus = 5000 * remaining / 30000;
        timerStopped = true;
        timerStopTime = now;
        bonusWindowStart = now;
        usedTimeAtBonus = usedTime;
    }

    private static void spawnTimedCells() {
        // Only empty, unheld cells receive spawns. The interval shrinks by spawnSpeedup after each
        // spawn and never goes below 430.
        if (!timeAttack && spawnInterval > 0 && now - lastSpawnTime > spawnInterval) {
            for (int i = 0; i < spawnCount; i++) {
                int cell;
                if ((cell = findRandomCell(0, 0, false)) >= 0) {
                    cells[cell].phase = nextSlotValue();
                    // Later spawns in the same batch get shorter slides: 500, 400, 300 and so on.
                    setSlotVelocity(cell % BOARD_SIZE, cell / BOARD_SIZE, 120, 500 - i * 100, 2, 256);
                }
            }

            lastSpawnTime = now;
            spawnInterval -= spawnSpeedup;

            if (spawnInterval < 430) {
                spawnInterval = 430;
            }
        }
    }

    /**
     * waveData[1 + wave] holds the cell count for each wave, and the preset types start at
     * wavePresetOffset. Once the waves run out, the last wave is reused with 1 + waveIndex -
     * waveCount extra random cells. For example, with waveCount 3 and waveIndex 4, that is 2 extra
     * cells.
     */
    private static void spawnWave() {
        boardCleared = false;

        int wave = minInt(waveIndex, waveCount - 1);
        int presetCount;
        int total = presetCount = waveData[1 + wave];

        if (waveIndex >= waveCount)
        {
            total += 1 + waveIndex - waveCount;
        }

        for (int i = 0; i < total; i++)
        {
            int type = 7;

            if (i < presetCount)
            {
                type = waveData[wavePresetOffset + i];
            }

            boolean evenOnly = false;

            if (type == 5)
            {
                evenOnly = true;
            }

            int cell;
            if ((cell = findRandomCell(0, 0, evenOnly)) >= 0)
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

                cells[cell].phase = type;
                setSlotVelocity(cell % BOARD_SIZE, cell / BOARD_SIZE, 120, 500 - i * 100, 2, 256);
            }
        }

        waveIndex++;

        // wavePresetOffset stops advancing at the last wave, so its presets are the ones repeated.
        if (waveIndex < waveCount)
        {
            wavePresetOffset += presetCount;
        }

        applyLevelRewards();

        if (colloidCount > 0)
        {
            movedCells = null;
            // Sized to colloidCount. It holds the destinations already filled in one pass of
            // moveCreatures.
            movedCells = filledIntArray(colloidCount, -1);
        }

        iconLeft = nextSlotValue();
        iconRight = nextSlotValue();
    }

    /**
     * Every 1000 to 4000 time units, each creature tries the four directions in turn from a random
     * start and moves into the first empty neighbour. Destinations are recorded so a creature that
     * moved to a higher index is not moved again in the same scan.
     */
    private static void moveCreatures()
    {
        if (colloidCount <= 0)
        {
            return;
        }

        int movedCount = 0;

        if (now >= nextCreatureMoveTime)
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

                if (!alreadyMoved && cells[cell].phase == 6)
                {
                    int x = cell % BOARD_SIZE;
                    int y = cell / BOARD_SIZE;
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
                                    target = cell - BOARD_SIZE;
                                }

                                break;

                            case 1:

                                if (y < 9)
                                {
                                    target = cell + BOARD_SIZE;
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

                        if (target > -1 && moveCreature(cell, target))
                        {
                            movedCells[movedCount] = target;
                            movedCount++;
                            break;
                        }
                    }
                }
            }

            nextCreatureMoveTime = now + randomRange(1000, 4000);
        }
    }

    /**
     * Moves a creature only into an empty cell. This wipes the source flags and stores a direction
     * code in the target flags: -10 gives 0, +1 gives 1, +10 gives 2, -1 gives 3.
     */
    private static boolean moveCreature(int from, int to) {
        if (cells[to].phase != 0) {
            return false;
        }
        cells[from].phase = 0;
        cells[from].flags = 0;
        cells[to].phase = 6;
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
        cells[to].flags = direction;
        int offset = CELL_SPACE;
        if (delta > 0) {
            offset = -CELL_SPACE;
        }
        int x = to % BOARD_SIZE;
        int y = to / BOARD_SIZE;
        int sameRow = 0;
        if (from / BOARD_SIZE == to / BOARD_SIZE) {
            sameRow = 1;
        }
        // The slide axis is 0 within a row and 1 across rows, as in slideSlot. The offset sign is
        // opposite to the index change.
        setSlotVelocity(x, y, offset, 500, 1 - sameRow, 64);
        return true;
    }

    private static void startLevelAdvance() {
        leftIconHidden = true;
        rightIconHidden = true;
        awardLevelClear(levelIndex + 1);
    }

    /**
     * The marker is -2 or -3. Whichever pending index matches is re-placed at a random empty cell
     * and then reset to -1.
     */
    private static boolean clearPendingCell(int marker) {
        boolean cleared = false;

        if (forwardPendingCell == marker) {
            placePendingCell(forwardPendingCell);
            forwardPendingCell = -1;
            cleared = true;
        }

        if (reversedPendingCell == marker) {
            placePendingCell(reversedPendingCell);
            reversedPendingCell = -1;
            cleared = true;
        }

        return cleared;
    }

    private static boolean placePendingCell(int source) {
        int cell;

        if ((cell = findRandomCell(0, 0, false)) >= 0) {
            int toX = cell % BOARD_SIZE;
            int toY = cell / BOARD_SIZE;
            int fromX;
            int fromY;
            int type;
            // -2 and -3 stand for the cells waiting outside either end of the line
            if (source == -2) {
                fromX = pushLineIsColumn ? pushLineIndex : -1;
                fromY = pushLineIsColumn ? -1 : pushLineIndex;
                type = iconLeft;
            } else if (source == -3) {
                // Off-board start points (-1 or 10) make the cell fly in from beyond the matching
                // end of the line.
                fromX = pushLineIsColumn ? pushLineIndex : 10;
                fromY = pushLineIsColumn ? 10 : pushLineIndex;
                type = iconRight;
            } else {
                fromX = source % BOARD_SIZE;
                fromY = source / BOARD_SIZE;
                type = cells[source].phase;
                cells[source].phase = 0;
            }

            cells[cell].phase = type;
            launchSlot(fromX, fromY, toX, toY);
        }

        return cell >= 0;
    }

    /**
     * Scans all 100 cells once from a random start, wrapping past 99. Skips cells with the 0xf00
     * bit set. evenOnly accepts only cells with both x and y even. Returns -1 if none match.
     */
    private static int findRandomCell(int minType, int maxType, boolean evenOnly) {
        int cell = randomRange(0, 99);
        int tried = 0;

        while (tried < 100) {
            cell %= 100;
            int type = cells[cell].phase;
            if (minType <= type && type <= maxType && (cells[cell].flags & 0xf00) == 0
                    && (!evenOnly || (cell % BOARD_SIZE & 1) != 1 && (cell / BOARD_SIZE & 1) != 1)) {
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
        colorAbsent[color - 1] = true;
        colorCount--;

        if (colorCount > 0) {
            if (iconLeft == color) {
                iconLeft = nextSlotValue();
            }

            if (iconRight == color) {
                iconRight = nextSlotValue();
            }
        }

        return colorCount > 0;
    }

    private static void startCursor() {
        cursorCycling = true;
        cursorLine = -1;
        cursorStepTime = 0;
    }

    private static void stopCursor() {
        cursorCycling = false;
        cursorLine = horizontal ? cursorCol : cursorRow;
    }

    /**
     * While cursorCycling is set the line cycles 0..9, one step per 50 time units. It starts at
     * -1, so the first step lands on 0.
     */
    private static void updateCursor() {
        if (cursorCycling) {
            if (now - cursorStepTime >= 50) {
                cursorLine = ++cursorLine % BOARD_SIZE;
                cursorStepTime = now;
            }
            return;
        }

        cursorLine = horizontal ? cursorCol : cursorRow;
    }

    /**
     * Slots are 15 wide from 48. For example, 48..62 gives 0, 63 gives 1 and 197 gives 9.
     */
    private static int columnAtX(int position) {
        int slot = -1;

        if (position >= BOARD_ORIGIN_X && position < 198) {
            slot = (position - BOARD_ORIGIN_X) / CELL_SPACE;
        }

        return slot;
    }

    /**
     * Rows are 15 tall, and the first ends at 107. For example, 107 gives 0, 120 gives 1, and
     * anything above 242 gives 9.
     */
    private static int rowAtY(int position) {
        int limit = 107;

        for (int row = 0; row <= 9; row++) {
            if (position <= limit) {
                return row;
            }

            limit += CELL_SPACE;
        }

        return 9;
    }

    private static String levelHeader() {
        String header;

        // Bands: levels 0–8, 9–18, 19–28, and 29 on.
        if (levelIndex <= 8) {
            header = labels[65];
        } else if (levelIndex <= 18) {
            header = labels[66];
        } else if (levelIndex <= 28) {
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
        if (levelIndex == 0) {
            subtitle = labels[69];
        } else if (levelIndex == 9) {
            subtitle = labels[70];
        } else if (levelIndex == 19) {
            subtitle = labels[71];
        } else if (levelIndex == 29) {
            subtitle = labels[72];
        }

        return subtitle;
    }

    private static void initBeam() {
        beamVelocityX = 0;
        beamVelocityY = 0;
        beamStateTime = 0;
        rowMax = new int[BOARD_SIZE];

        for (int i = 0; i < BOARD_SIZE; ++i) {
            rowMax[i] = 0;
        }

        beamState = 0;
        sweepClearCount = 0;
        lightningLevel = 0;
        filled = false;
        resetSpinner();
        int threshold = (-62 << 14) / (sqrtApprox(11588) >> 4);

        // Each search keeps the earlier value if no table entry passes the threshold.
        for (int i = 256; i < 384; ++i) {
            if (threshold > sineTable[i]) {
                sweepStartAngle = i;
                break;
            }
        }

        int limit = (-62 << 14) / (sqrtApprox(7688) >> 4);

        for (int i = 386; i < 512; ++i) {
            if (limit < sineTable[i]) {
                // Stores the index just before the first entry above the limit.
                sweepEndAngle = i - 1;
                break;
            }
        }

        sweepAngleRange = sweepEndAngle - sweepStartAngle;
    }

    private static void resetBeam() {
        rowMax = null;
        beamState = 0;
        sweepClearCount = 0;
        lightningLevel = 0;
        filled = false;
    }

    private static void setSpeed() {
        if(!timeAttack) {
            beamExtendTime = 500;
            beamIdleTime = 5000;
            beamRetractTime = 500;
            sweepTime = 7500;
        } else {
            beamExtendTime = 500;
            // In timeAttack, state 0 waits 3000 ms instead of 5000 ms.
            beamIdleTime = 3000;
            beamRetractTime = 500;
            sweepTime = 7500;
        }
        // 9830400 is 150 << 16, so with sweepTime 7500 this gives 1310 per ms in 16.16.
        // advanceBeamState replaces it on entering state 1 or 3.
        beamVelocityX = 9830400 / sweepTime;
        angleStep = (sweepAngleRange << 16) / sweepTime;
    }

    private static boolean isAnimating() {
        return beamState > 0;
    }

    private static void boostLightning() {
        lightningDecayTime = now;
        // Each clear adds 4 to lightningLevel, capped at 7. decayLightning takes 1 off every 500
        // ms, down to 0.
        lightningLevel = minInt(7, lightningLevel + 4);
    }

    private static void decayLightning() {
        if(now - lightningDecayTime > 500) {
            lightningDecayTime = now;
            lightningLevel = maxInt(0, lightningLevel - 1);
        }
    }

    private static void updateAnimation() {
        beamStateTime += frameDelta;
        if(beamState == 1) {
            if(!advanceBeamState(beamStateTime >= beamExtendTime)) {
                aimX += frameDelta * beamVelocityX;
                aimY += frameDelta * beamVelocityY;
            }
        } else if(beamState == 3) {
            if(!advanceBeamState(beamStateTime >= beamRetractTime)) {
                aimX += frameDelta * beamVelocityX;
                aimY += frameDelta * beamVelocityY;
            }
        } else if(beamState == 2) {
            if(!advanceBeamState(beamStateTime >= sweepTime)) {
                beamAngle += frameDelta * angleStep;
                // In state 2, aimX and aimY are 16.16 fixed point and sit 320 px from (136, 15)
                // along beamAngle. sineTable has 512 steps per turn (mask 0x1ff), the cosine is
                // read 128 steps ahead, and entries are scaled so that >> 14 means one unit.
                aimY = (15 - (sineTable[beamAngle >> 16 & 0x1ff] * 320 >> 14)) << 16;
                aimX = (136 + (sineTable[(beamAngle >> 16) + 128 & 0x1ff] * 320 >> 14)) << 16;
                boolean done = false;
                int lastColumn = -1;
                int row = 0;
                int rowEnd = 107;
                int dy = sineTable[beamAngle >> 16 & 0x1ff] * 15 >> 14;
                int dx = sineTable[(beamAngle >> 16) + 128 & 0x1ff] * 15 >> 14;
                int x1 = 136;
                int y1 = 15;
                boolean atEdge = false;
                // step along the current direction and mark the grid cells passed
                for(; !done; atEdge = false) {
                    x1 += dx;
                    if((y1 -= dy) > 242 || x1 <= BOARD_ORIGIN_X) {
                        done = true;
                    } else {
                        if(y1 >= BOARD_ORIGIN_Y) {
                            int column;
                            // Reaching the far edge sets filled, which stops fillMissing from
                            // marking every band again. It also has markRow extend column 9 to
                            // all later bands.
                            if(x1 >= 198) {
                                filled = true;
                                atEdge = true;
                                column = 9;
                                done = true;
                            } else {
                                column = columnAtX(x1);
                            }
                            // rowEnd starts at 107 (92 + 15) and rises by 15, so row counts the
                            // 15-px bands crossed. Resetting lastColumn makes sure the first cell
                            // in a new band is always marked.
                            if(y1 > rowEnd) {
                                row++;
                                lastColumn = -1;
                                rowEnd += CELL_SPACE;
                            }
                            if(lastColumn != column) {
                                lastColumn = column;
                                markRow(column, row, atEdge);
                            }
                        }
                    }
                }

                decayLightning();
            }
        } else {
            // The popup starts 200 ms before state 0 ends, so that its 1000 ms grow overlaps the
            // next state.
            if(beamIdleTime - beamStateTime <= 200 && !isSpinnerStarted()) {
                startSpinner();
            }
            advanceBeamState(beamStateTime >= beamIdleTime);
        }
        updateSpinner();
    }

    private static void checkAllCells() {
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

    private static void markRow(int column, int row, boolean atEdge) {
        clearRegionMarks();
        clearRegions();
        markRange(row, column);
        if(atEdge) {
            for(int i = row + 1; i < BOARD_SIZE; i++) {
                if(rowMax[i] < column) {
                    markRange(i, column);
                }
            }

        }
    }

    private static void markRange(int row, int lastColumn) {
        int column = rowMax[row];
        if(lastColumn > column) {
            rowMax[row] = lastColumn;
        }
        // The loop starts at the old rowMax, inclusive, so that cell is checked again. If
        // lastColumn is below the stored maximum, no cell is checked.
        for(; column <= lastColumn; column++) {
            checkCell(row, column, true);
        }

    }

    private static boolean advanceBeamState(boolean expired) {
        if(!expired) {
            return false;
        }
        // The states cycle 0 -> 1 -> 2 -> 3 -> 0. The return value is true only when a transition
        // happened, which callers use to skip that frame's motion.
        beamState++;
        beamState = beamState % 4;
        beamStateTime = 0;
        if(beamState == 0) {
            sweepClearCount = 0;
            lightningLevel = 0;
        } else if(beamState == 1) {
            // 8912896 = 136 << 16 and 983040 = 15 << 16, the same centre that drawSpinner uses.
            aimX = 8912896;
            aimY = 983040;
            beamAngle = sweepStartAngle << 16;
            int dx = sineTable[sweepStartAngle + 128 & 0x1ff] * 320 >> 14;
            int dy = sineTable[sweepStartAngle & 0x1ff] * 320 >> 14;
            int t = 500;
            // This is the 16.16 per-ms velocity to cover the 320-px offset in 500 ms. For example,
            // dx = 320 gives 20971520 / 500 = 41943.
            beamVelocityX = (dx << 16) / t;
            beamVelocityY = -((dy << 16) / t);
            filled = false;
            lightningLevel = 0;
        } else if(beamState == 2) {
            sweepClearCount = 0;
            beamAngle = sweepStartAngle << 16;
            // rowMax must be cleared before the sweep in state 2 starts, otherwise marks from the
            // previous sweep would stop cells being checked again.
            for(int i = 0; i < BOARD_SIZE; i++) {
                rowMax[i] = 0;
            }

            return true;
        } else if(beamState == 3) {
            aimY = (15 - (sineTable[sweepEndAngle & 0x1ff] * 320 >> 14)) << 16;
            aimX = (136 + (sineTable[sweepEndAngle + 128 & 0x1ff] * 320 >> 14)) << 16;
            int dx = sineTable[sweepEndAngle + 128 & 0x1ff] * 320 >> 14;
            int dy = sineTable[sweepEndAngle & 0x1ff] * 320 >> 14;
            int t = 500;
            beamVelocityX = -((dx << 16) / t);
            beamVelocityY = (dy << 16) / t;
            beamAngle = sweepEndAngle << 16;
            // Entering state 3 marks every row up to column 9 if the sweep never reached the far
            // edge. It must run before startSpinnerFade because it can trigger clears.
            fillMissing();
            startSpinnerFade();
        }
        return true;
    }

    private static void fillMissing() {
        if(!filled) {
            for(int i = 0; i < BOARD_SIZE; i++) {
                markRange(i, 9);
            }

            filled = true;
        }
    }

    private static void checkCell(int row, int column, boolean fromSweep) {
        // Only cells with a 0xf0 flag bit can start a clear, and a region needs at least 3 cells.
        if((cells[row * BOARD_SIZE + column].flags & 0xf0) == 0) {
            return;
        }
        int count;
        if((count = countRegion(column, row)) < 3) {
            return;
        }
        if(!effectsMuted) {
            playSoundEffect(8, 4, 1);
        }
        boostLightning();
        int specialCount = 0;
        int color = 0;
        Move move;
        // This walks regionCells[0] through regionCells[regionLastIndex] inclusive. color keeps the
        // value of the last move. specialCount counts cells that carried the 0xf00 special bit.
        for(int l = 0; l <= regionLastIndex; l++) {
            move = regionCells[l];
            color = move.color;
            cells[move.row * BOARD_SIZE + move.column].phase = 0;
            int index = move.row * BOARD_SIZE + move.column;
            if((cells[index].flags & 0xf00) != 0) {
                specialCount++;
                cells[index].flags &= ~0xf00;
            } else {
                cells[move.row * BOARD_SIZE + move.column].phase = 0;
            }
            // Clearing the 0xf0 bits stops this cell from starting another clear.
            cells[index].flags &= 0xffffff0f;
            spawnParticle(0, 650, BOARD_ORIGIN_X + CELL_SPACE * move.column, BOARD_ORIGIN_Y + CELL_SPACE * move.row, 0, move.color);
        }

        scoreClear(count, specialCount, column, row, color);
        boolean colorGone = true;
        boolean colorsLeft = false;
        // colorGone stays true when no cell on the board still has phase equal to color. colorsLeft
        // becomes true if any cell has phase 1..4.
        for(int cell = 0; cell < 100; cell++) {
            int state = cells[cell].phase;
            if(state == color) {
                colorGone = false;
            }
            if(1 <= state && state <= 4) {
                colorsLeft = true;
            }
        }

        if(colorGone) {
            markColorDone(color);
        }
        // When no phase 1..4 cells remain, the round ends, except in timeAttack. The return skips
        // the special-cell bonus below.
        if(!colorsLeft && !timeAttack) {
            startLevelAdvance();
            return;
        }
        sweepClearCount++;
        // Every third clear in a sweep gives one cell the 0xf00 special bit. The cell is chosen by
        // findRandomCell.
        if(sweepClearCount % 3 == 0) {
            if(fromSweep) {
                queueTip(100, 0);
            }
            if(!effectsMuted) {
                playSoundEffect(3, 9, 1);
            }
            int cell;
            if((cell = findRandomCell(1, 4, false)) >= 0) {
                spawnParticle(3, 1000, BOARD_ORIGIN_X + CELL_SPACE * (cell % BOARD_SIZE) + 7, BOARD_ORIGIN_Y + CELL_SPACE * (cell / BOARD_SIZE) + 7, 0, cells[cell].phase);
                lastMarkedTime = now;
                lastMarkedCell = cell;
                cells[cell].flags |= 0xf00;
            }
        }
    }

    private static void scoreClear(int groupSize, int specialCount, int x, int y, int color) {
        int points = comboScore(groupSize);
        if(specialCount > 0) { // with special
            // Each special cell in the clear adds 1000 points on top of comboScore.
            points += specialCount * 1000;
            if(!effectsMuted) {
                playSoundEffect(4, 20, 1);
            }
        }
        // The number shows two cells below the region's row and is clamped to 242, the bottom of
        // the board.
        int scoreY = BOARD_ORIGIN_Y + CELL_SPACE * y + CELL_SPACE + CELL_SPACE;
        int scoreX = BOARD_ORIGIN_X + CELL_SPACE * x;
        showScore(points, scoreX, minInt(scoreY, 242), color);
        totalScore += points;
    }

    private static void resetSpinner() {
        spinnerState = 0;
        spinnerTime = 0;
        spinnerSize = 0;
    }

    private static void startSpinner() {
        spinnerState = 1;
        spinnerTime = 0;
        spinnerSize = 15;
    }

    private static boolean isSpinnerStarted() {
        return spinnerState == 1 || spinnerState == 2;
    }

    private static void startSpinnerFade() {
        spinnerState = 3;
        spinnerTime = 0;
        spinnerSize = 15;
    }

    private static void updateSpinner() {
        spinnerTime += frameDelta;
        if(spinnerState == 1 && spinnerTime >= 1000) {
            spinnerState = 2;
            spinnerTime = 0;
            spinnerSize = 2;
        } else if(spinnerState == 3 && spinnerTime >= 1000) {
            spinnerState = 0;
            spinnerTime = 0;
            spinnerSize = 0;
        }
    }

    private static void drawSpinner() {
        if(spinnerState == 0) {
            return;
        }
        int level = spinnerSize;
        int rayLength;
        if(spinnerState == 1 || spinnerState == 3) {
            // In states 1 and 3, the size falls linearly from spinnerSize to 0 over 1000 ms. State
            // 2 holds spinnerSize at 2.
            level -= spinnerTime * level / 1000;
        }
        if(level == 0) {
            level = 1;
        }
        graphics.setColor(0xffffff);
        int centerX = 136;
        int centerY = 15;
        int rayCount = 8;
        for(int ray = 0; ray < rayCount; ray++) {
            int innerRay = 3 + 3 * ray % 3;
            // level is forced to at least 1 above, so this modulo never divides by zero and
            // rayLength stays within 1..level.
            rayLength = level - (ray * 3 % level);
            if(rayLength < 0) {
                rayLength = level + rayLength;
            }
            // now >> 3 turns the spinner one table step every 8 ms, so a full turn takes 512 * 8 =
            // 4096 ms. Rays are 64 steps apart, an eighth of a turn.
            int rayBase = ray * 64 + (now >> 3);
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

    private static void initBackdrop() {
        tileGroup2Loaded = false;
        tileGroup3Loaded = false;
        tileGroup4Loaded = false;
        tileGroup5Loaded = false;
        gridLayout = filledByteArray(1, (byte) 0);
        createSprite(124, 240, 320);
        counterValue = 0;
        updateCounterText();
        // This gives a 210 x 180 box. messageBoxX = 120 - 105 = 15 centres it on the 240-px width,
        // and messageBoxY = 167 - 90 = 77.
        messageBoxWidth = minInt(210, 300);
        messageBoxHeight = 180;
        messageBoxX = 120 - (messageBoxWidth >> 1);
        messageBoxY = 167 - (messageBoxHeight >> 1);
        softkeyTextShown = false;
    }

    private static void loadLevelScreen() {
        leftIconHidden = false;
        rightIconHidden = false;
        tileGroup2Loaded = false;
        tileGroup3Loaded = false;
        tileGroup4Loaded = false;
        tileGroup5Loaded = false;
        if(levelIndex == 0) {
            counterValue = 0;
            updateCounterText();
        }
        levelLabel = new StringBuffer().append(levelIndex + 1).toString();
    }

    private static void unloadTileSets() {
        unloadTileSetsExcept(-1);
    }

    private static void unloadTileSetsExcept(int except)
    {
        if(except != 0 && tileGroup2Loaded)
        {
            unloadImageGroup(2);
            tileGroup2Loaded = false;
        }
        if(except != 1 && tileGroup3Loaded)
        {
            unloadImageGroup(3);
            tileGroup3Loaded = false;
        }
        if(except != 2 && tileGroup4Loaded)
        {
            unloadImageGroup(4);
            tileGroup4Loaded = false;
        }
        if(except != 3 && tileGroup5Loaded)
        {
            unloadImageGroup(5);
            tileGroup5Loaded = false;
        }
    }

    private static void loadLevelBackdrop(int layoutIndex) {
        leftIconHidden = false;
        rightIconHidden = false;
        int tileSet = -1;
        if(!timeAttack) {
            // Levels 0-8, 9-18, 19-28 and 29-39 each pick one tile set. Above 39, every tile set
            // is unloaded and gridTileSprite and backgroundTileSprite keep their old values.
            if(levelIndex <= 8) {
                tileSet = 0;
            } else if(levelIndex <= 18) {
                tileSet = 1;
            } else if(levelIndex <= 28) {
                tileSet = 2;
            } else if(levelIndex <= 39) {
                tileSet = 3;
            }
        } else {
            tileSet = 0;
        }
        // Other tile sets are unloaded first so only one tileGroup*Loaded flag stays set. Those
        // flags keep loadImageGroup from being called twice for the same tile set.
        unloadTileSetsExcept(tileSet);
        if(tileSet == 0) {
            if(!tileGroup2Loaded) {
                loadImageGroup(2);
                tileGroup2Loaded = true;
            }
            backgroundTileSprite = 12;
            gridTileSprite = 9;
        } else if(tileSet == 1) {
            if(!tileGroup3Loaded) {
                loadImageGroup(3);
                tileGroup3Loaded = true;
            }
            backgroundTileSprite = 16;
            gridTileSprite = 13;
        } else if(tileSet == 2) {
            if(!tileGroup4Loaded) {
                loadImageGroup(4);
                tileGroup4Loaded = true;
            }
            backgroundTileSprite = 20;
            gridTileSprite = 17;
        } else if(tileSet == 3) {
            if(!tileGroup5Loaded) {
                loadImageGroup(5);
                tileGroup5Loaded = true;
            }
            backgroundTileSprite = 25;
            gridTileSprite = 22;
        }
        gridLayout = null;
        // resourceInts holds three values per entry starting at index 37, and layoutIndex 0 uses
        // entry 5. layoutIndex 0 reads indices 52, 53 and 54.
        gridLayout = loadBlob(resourceInts[37 + (5 + layoutIndex) * 3], resourceInts[37 + ((5 + layoutIndex) * 3 + 1)], resourceInts[37 + ((5 + layoutIndex) * 3 + 2)], null);
        drawLevelScreen();
        // The layout is only needed while drawLevelScreen draws the grid, so the reference is
        // dropped right after.
        gridLayout = null;
        timeBarBlink = false;
        blinkInterval = 250;
        timeWarning = false;
        lastBlinkTime = now;
    }

    private static void drawLevelScreen() {
        setTargetSprite(124);
        drawBackground();
        drawClouds();
        drawPanel(27, 212, 265, 77);
        drawLogo();
        drawGrid(33, 77);
        drawTitle();
        drawSprite(96, 120, 295, 3, 0);
        drawSprite(58, 236, 316, 40, 0);
        restoreGraphics();
    }

    private static void drawGrid(int x, int y) {
        int cellIndex = 0;
        int tileY = y;
        // This is a 12 x 12 ring of 15-px tiles, starting one tile up and left of the 10 x 10
        // board. drawGrid(33, 77) puts the inner cells at 48 and 92. The inner cells read
        // gridLayout in order, 100 bytes.
        for(int row = -1; row <= BOARD_SIZE; row++) {
            int tileX = x;
            for(int col = -1; col <= BOARD_SIZE; col++) {
                if(row == -1 || row == BOARD_SIZE || col == BOARD_SIZE || col == -1) {
                    drawSprite(gridTileSprite, tileX, tileY, 20, 0);
                } else {
                    drawSprite(gridTileSprite + gridLayout[cellIndex++] + 1, tileX, tileY, 20, 0);
                }
                tileX += CELL_SPACE;
            }

            tileY += CELL_SPACE;
        }

    }

    private static void drawBackground() {
        drawTiledRegion(0, 320, 0, 240, backgroundTileSprite, 0);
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
            int spriteY = randomRange(0, 320);
            int spriteX;
            // Sprites between y 77 and 257 are pushed to x 0-33 or 213-240. That keeps them off
            // the 180-px grid frame drawn from (33, 77). The parity of y picks the side.
            if(spriteY < 77 || spriteY > 257) {
                spriteX = randomRange(0, 240);
            } else {
                if(spriteY % 2 == 0) {
                    spriteX = randomRange(0, 33);
                } else {
                    spriteX = randomRange(213, 240);
                }
            }
            drawSprite(sprite, spriteX, spriteY, 20, 0);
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
        drawDigitText(counterText, 187, 311, 10);
    }

    private static void drawTitle() {
        if(!timeAttack) {
            drawSprite(55, 33, 56, 20, 0);
            drawDigitText(levelLabel, 46, 60, 6);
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
        boolean boardFull = true;
        boolean allIdle = true;

        // The cursor strip and edge icons are hidden until 100 ms have passed since the last
        // input.
        boolean stillInput = now - swapTime <= 100;
        if(!stillInput) {
            if(horizontal) {
                drawTiledRegion(BOARD_ORIGIN_Y, 242, BOARD_ORIGIN_X + CELL_SPACE * cursorCol,
                        BOARD_ORIGIN_X + CELL_SPACE * (cursorCol + 1), 26, 0);
            } else {
                drawTiledRegion(BOARD_ORIGIN_Y + CELL_SPACE * cursorRow,
                        BOARD_ORIGIN_Y + CELL_SPACE * (cursorRow + 1), BOARD_ORIGIN_X, 198, 26, 0);
            }
        }
        drawSelectionMarkers();

        // One icon is drawn before the cells and the other after, so cells falling past the board
        // edge pass over the first and under the second.
        if(horizontal) {
            if(!leftIconHidden && !stillInput) {
                drawCellTile(BOARD_ORIGIN_X + CELL_SPACE * cursorCol + 7 - 7,
                        77, -1, iconLeft,
                        false, false);
                drawSprite(35, BOARD_ORIGIN_X + CELL_SPACE * cursorCol + 7 - 7 - 1,
                        93, 36, 0);
            }
            drawSelector(true);
        } else if(!horizontal) {
            drawSelector(false);
            if(!rightIconHidden && !stillInput) {
                drawCellTile(198, BOARD_ORIGIN_Y + CELL_SPACE * cursorRow,
                        -1, iconRight, false, false);
                drawSprite(35, 197, BOARD_ORIGIN_Y + CELL_SPACE * cursorRow + CELL_SPACE + 1,
                        36, 0);
            }
        }

        for(int k = 0; k < 100; k++) {
            int cellIndex = order[k];
            Cell cell;
            // boardFull stays true only when no cell is empty (phase 0). Phases 5 and 6 do not
            // count as animating.
            if((cell = cells[cellIndex]).phase == 0) {
                boardFull = false;
                continue;
            }
            int cellX = cellIndex % BOARD_SIZE;
            int cellY = cellIndex / BOARD_SIZE;
            boolean isAnim = cell.phase != 5 && cell.phase != 6;
            if(isAnim) {
                allIdle = false;
            }
            int x = BOARD_ORIGIN_X + CELL_SPACE * cellX + (cell.offset_x >> 16);
            int y = BOARD_ORIGIN_Y + CELL_SPACE * cellY + (cell.offset_y >> 16);
            boolean highlighted = (cell.flags & 0xf0) != 0 && cell.lift == 0;
            // This mirrors sprite 34 below the cell's rest row, at the same distance the cell is
            // above it.
            if(cell.lift > 0 && cell.sprite_cmd == 3) {
                int restY = BOARD_ORIGIN_Y + CELL_SPACE * cellY;
                drawSprite(34, x, restY + (restY - y), 20, 0);
            }
            boolean selected = (cell.flags & 0xf00) != 0;
            drawCellTile(x, y, cellIndex, cell.phase, highlighted, selected);
            if(cell.offset_y != 0 && cell.lift == 0) {
                int leftCol = cellX - 1;
                int coveredRow = rowAtY(y);
                // coveredRow < 9 keeps the second redraw, 10 cells further on, inside the 100
                // cells. The two cells one column left are redrawn clipped to a 15-px strip so they
                // cover the falling cell's overlap.
                if(leftCol >= 0 && coveredRow < 9) {
                    int sideIndex = coveredRow * BOARD_SIZE + leftCol;
                    if(leftCol >= 0) {
                        int x2 = BOARD_ORIGIN_X + CELL_SPACE * (sideIndex % BOARD_SIZE) + (cells[sideIndex].offset_x >> 16);
                        int y2 = BOARD_ORIGIN_Y + CELL_SPACE * (sideIndex / BOARD_SIZE) + (cells[sideIndex].offset_y >> 16);
                        Cell sideCell;
                        if((sideCell = cells[sideIndex]).phase != 0) {
                            boolean sideHighlighted = (sideCell.flags & 0xf0) != 0 && sideCell.lift == 0;
                            setClip(x2 + 7, y2 - 7, 15, 60);
                            boolean sideSelected = (sideCell.flags & 0xf00) != 0;
                            drawCellTile(x2, y2, sideIndex, sideCell.phase, sideHighlighted, sideSelected);
                        }
                        sideIndex += BOARD_SIZE;
                        int x3 = BOARD_ORIGIN_X + CELL_SPACE * (sideIndex % BOARD_SIZE) + (cells[sideIndex].offset_x >> 16);
                        int y3 = BOARD_ORIGIN_Y + CELL_SPACE * (sideIndex / BOARD_SIZE) + (cells[sideIndex].offset_y >> 16);
                        Cell sideCellBelow;
                        if((sideCellBelow = cells[sideIndex]).phase != 0) {
                            boolean belowHighlighted = (sideCellBelow.flags & 0xf0) != 0 && sideCellBelow.lift == 0;
                            setClip(x3 + 7, y3 - 7, 15, 60);
                            boolean belowSelected = (sideCellBelow.flags & 0xf00) != 0;
                            drawCellTile(x3, y3, sideIndex, sideCellBelow.phase, belowHighlighted, belowSelected);
                        }
                        // Restores the full 240 x 320 clip for later drawing.
                        setClip(0, 0, 240, 320);
                    }
                }
            }
        }

        if(timeAttack) {
            if(boardFull) setCompleteFlag();
            if(allIdle && timerStarted) startBonus();
        }

        if(horizontal) {
            drawSelector(false);
            if(!rightIconHidden && !stillInput) {
                drawCellTile(BOARD_ORIGIN_X + CELL_SPACE * cursorCol + 7 - 7,
                        242, -1, iconRight, false, false);
                drawSprite(35, BOARD_ORIGIN_X + CELL_SPACE * cursorCol + 7 - 7 - 1,
                        258, 36, 0);
            }
        } else if(!horizontal) {
            if(!leftIconHidden && !stillInput) {
                drawCellTile(33, BOARD_ORIGIN_Y + CELL_SPACE * cursorRow,
                        -1, iconLeft, false, false);
                drawSprite(35, 32, BOARD_ORIGIN_Y + CELL_SPACE * cursorRow + CELL_SPACE + 1,
                        36, 0);
            }
            drawSelector(true);
        }
    }

    private static void drawSelector(boolean upper) {
        int sprite;
        int x;
        int y;
        // For 100 ms after a swap, the selector is drawn at fixed corner positions chosen by turn
        // parity and the swap flag. After that it follows the cursor.
        if (now - swapTime <= 100) {
            if (isFlipped && (selectorTurn & 1) == 1 || !isFlipped && (selectorTurn & 1) != 1) {
                if (upper) {
                    sprite = 86;
                    x = 33;
                    y = BOARD_ORIGIN_Y;
                    drawCellTile(BOARD_ORIGIN_X, 77, -1, iconLeft, false, false);
                    drawSprite(35, 47, 93, 36, 0);
                } else {
                    sprite = 80;
                    x = 198;
                    y = 257;
                    drawCellTile(183, 242, -1, iconRight, false, false);
                    drawSprite(35, 182, 258, 36, 0);
                }
            } else if (upper) {
                sprite = 80;
                x = BOARD_ORIGIN_X;
                y = 257;
                if (isFlipped) {
                    drawCellTile(33, 242, -1, iconLeft, false, false);
                    drawSprite(35, 32, 258, 36, 0);
                } else {
                    drawCellTile(33, 242, -1, iconRight, false, false);
                    drawSprite(35, 32, 258, 36, 0);
                }
            } else {
                sprite = 86;
                x = 183;
                y = BOARD_ORIGIN_Y;
                if (isFlipped) {
                    drawCellTile(198, 77, -1, iconRight, false, false);
                    drawSprite(35, 197, 93, 36, 0);
                } else {
                    drawCellTile(198, 77, -1, iconLeft, false, false);
                    drawSprite(35, 197, 93, 36, 0);
                }
            }
        } else {
            int baseSprite;
            if (horizontal) {
                if (upper) {
                    baseSprite = 86;
                    x = BOARD_ORIGIN_X + CELL_SPACE * cursorCol + 7 - 7 - CELL_SPACE;
                    y = BOARD_ORIGIN_Y;
                } else {
                    baseSprite = 80;
                    x = BOARD_ORIGIN_X + CELL_SPACE * cursorCol + 7 + 7;
                    y = 257;
                }
            } else if (upper) {
                baseSprite = 68;
                x = 33;
                y = BOARD_ORIGIN_Y + CELL_SPACE * cursorRow + CELL_SPACE + CELL_SPACE;
            } else {
                baseSprite = 74;
                x = 198;
                y = BOARD_ORIGIN_Y + CELL_SPACE * cursorRow;
            }
            int frame = 0;
            // A negative animation frame falls back to frame 0.
            if (cursorLine >= 0) {
                frame = cursorLine;
            }
            sprite = baseSprite + cursorPattern[frame];
        }
        drawSprite(sprite, x, y, 36, 0);
    }

    private static void drawSelectionMarkers() {
        if (firstMarkerCell >= 0) {
            firstMarkerDone = drawSelectionMarker(firstMarkerCell, firstMarkerFlags, firstMarkerDone);
        }
        if (secondMarkerCell >= 0) {
            secondMarkerDone = drawSelectionMarker(secondMarkerCell, secondMarkerFlags, secondMarkerDone);
        }
    }

    // Returns true once the tile has settled or the marker was already done.
    private static boolean drawSelectionMarker(int tile, int transform, boolean done) {
        // Tiles are indexed row-major with 10 columns on 15-pixel cells from (48, 92). Adding 7
        // centres the marker in the cell. For example, tile 23 is centred at (100, 129).
        int x = BOARD_ORIGIN_X + CELL_SPACE * (tile % BOARD_SIZE) + 7;
        int y = BOARD_ORIGIN_Y + CELL_SPACE * (tile / BOARD_SIZE) + 7;
        // Once a marker is done it stays done, even if the tile moves again, until the caller
        // clears the flag.
        if (cells[tile].offset_x == 0 && cells[tile].offset_y == 0 || done) {
            drawSprite(33, x, y, 3, 0);
            return true;
        }
        drawSprite(32, x, y, 3, transform);
        return false;
    }

    private static void drawTimeBar() {
        graphics.setColor(0);
        // maxTime must be non-zero. The bar grows in proportion to elapsed time.
        int barLength = usedTime * timeBarWidth / maxTime;
        boolean refilling = false;
        if (isState(5) && now - stateStartTime >= 1500) {
            refilling = true;
            int elapsed = now - stateStartTime - 1500;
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
        int fill = minInt(128, barLength + (128 - timeBarWidth));
        if (fill < 0) {
            fill = 0;
        }
        boolean toggle = false;
        if (!timeWarning) {
            // For 1250 ms after the timer starts the bar blinks. After that timeWarning is set and
            // blinking stops until the end phase below.
            if (timerStarted && now - playStartTime < 1250) {
                if (now - lastBlinkTime >= blinkInterval) {
                    toggle = true;
                }
            } else if (timerStarted) {
                timeWarning = true;
                timeBarBlink = false;
            }
        } else if (!wantsRefresh && maxTime - usedTime <= 15000) {
            if (now - lastBlinkTime >= blinkInterval) {
                toggle = true;
                // blink faster as the remaining time runs out
                blinkInterval = 50 + 200 * (maxTime - usedTime) / 15000;
            }
        } else if (wantsRefresh) {
            // After game over the bar keeps blinking for 1250 ms, then stays off.
            boolean expired = now - timerStopTime >= 1250;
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
        if (wantsRefresh && shownSpeedBonus > 0) {
            graphics.setColor(16777215);
            textOutlineColor = 14620692;
            int fontOffset = 0;
            if (speedBonus > 1000) {
                fontOffset = 1;
            }
            drawStyledText(fontOffset + 1024, String.valueOf(shownSpeedBonus), 120, 295, 33);
        }
    }

    private static void drawCellTile(int x, int y, int tileIndex, int tileKind, boolean highlighted, boolean selected) {
        int baseSprite = 27;
        // The selected look appears only after 200 ms, or at once when a different tile was
        // pressed.
        if (selected && (lastMarkedCell != tileIndex || now - lastMarkedTime >= 200)) {
            baseSprite = 36;
        }
        if (highlighted) {
            baseSprite = selected ? 44 : 40;
        }
        // Sprite numbers run consecutively by tileKind from the base chosen above.
        int sprite = baseSprite + (tileKind - 1);
        int transform = 0;
        // Only tileKind 6 reads cells[tileIndex], so it needs a valid tile index. It jiggles one
        // pixel on alternate frames in the last 250 ms before nextCreatureMoveTime, unless flag 1
        // is set.
        if (tileKind == 6) {
            transform = cells[tileIndex].flags;
            if (!isState(1) && nextCreatureMoveTime - now <= 250) {
                int odd = 0;
                if ((frameNumber & 1) == 1) {
                    odd = 1;
                }
                x += 1 - odd;
            }
        }
        drawSprite(sprite, x, y + CELL_SPACE, 36, transform);
        if (selected) {
            drawStarburst(x + 3, y + 3);
        }
    }

    private static void drawStarburst(int x, int y) {
        graphics.setColor(0xffffff);
        int spinShift = 1 + ((x * y) % 4);
        // Ray length runs from 7 down to 0 as the table value swings. At 0 nothing is drawn. The
        // phase adds x * 2937, so bursts at different positions pulse out of step.
        int len = 7 - absValue((sineTable[((now + x * 2937) >> 3) & 0x1ff] * 7) >> 14);
        if (len > 0) {
            // The rotation speed comes from the position: spinShift selects a time shift of 2 to
            // 5 bits, so some bursts turn faster than others.
            int deg = (now >> (spinShift + 1)) & 0x1ff;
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
        int xDeg = (deg + 128) & 0x1ff;
        deg = deg & 0x1ff;
        int x1 = x + ((sineTable[xDeg] * len) >> 14);
        int y1 = y + ((sineTable[deg] * len) >> 14);
        deg = (deg + 256) & 0x1ff;
        xDeg = (xDeg + 256) & 0x1ff;
        int x2 = x + ((sineTable[xDeg] * len) >> 14);
        int y2 = y + ((sineTable[deg] * len) >> 14);
        graphics.drawLine(x1, y1, x2, y2);
    }

    private static void drawPanelHeader(int left, int right, int y) {
        drawTiledRegion(y, y + getImageHeight(108), left + getImageWidth(110), right, 108, 0);
        drawSprite(109, right, y, 20, 0);
        drawSprite(110, left, y, 20, 0);
    }

    private static void drawPanel(int leftX, int rightX, int baseY, int topY) {
        drawPanelHeader(leftX, rightX - 6, baseY);
        drawTiledRegion(topY + getImageHeight(111), baseY, rightX, rightX + getImageWidth(108), 108, 0);
        drawSprite(109, rightX, baseY, 40, 0);
        drawSprite(111, rightX + 1, topY, 20, 0);
    }

    private static void drawTiledRegion(int top, int bottom, int left, int right, int sprite, int transform) {
        setClip(left, top, right - left, bottom - top);
        int y = top;
        int stepX = getImageWidth(sprite);
        int stepY = getImageHeight(sprite);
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

    private static void drawNavButtons(boolean flashing) {
        int x = boxX;
        int y = boxY + messageBoxHeight;

        drawSprite(63, x + messageBoxWidth, y, 40, 4);
        // The copy at x + messageBoxWidth uses transform 4. The copy at x is untransformed and also
        // gets sprite 64 when not flashing.
        drawSprite(62 - (flashing ? 1 : 0), x + messageBoxWidth, y, 40, 4);

        if (flashing) {
            drawSprite(67, x + messageBoxWidth, y, 40, 0);
        } else {
            drawSprite(65, x + messageBoxWidth, y, 40, 4);
        }

        drawSprite(63, x, y, 36, 0);
        drawSprite(62 - (flashing ? 1 : 0), x, y, 36, 0);
        if (flashing) {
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
        if (isAnimating()) {
            setClip(48, 15, 150, 227);
            // aimX and aimY hold 16.16 fixed point. Only the integer part is drawn.
            int endX = aimX >> 16;
            int endY = aimY >> 16;
            graphics.setColor(10341583);
            graphics.drawLine(135, 15, endX - 1, endY);
            graphics.drawLine(137, 15, endX + 1, endY);
            graphics.setColor(16777215);
            graphics.drawLine(136, 15, aimX >> 16, aimY >> 16);
            if (lightningLevel > 0) {
                drawLightning(136, 15, 320, lightningLevel);
            }
            // Splits the beam into 32 equal steps in 8-bit fixed point, one spark per step.
            int stepX = (endX - 136 << 8) / 32;
            int stepY = (endY - 15 << 8) / 32;
            // start point (136, 15) in 8-bit fixed point
            int pointX = 34816;
            int pointY = 3840;
            for (int n = 0; n < 32; n++) {
                graphics.setColor(randomRange(0, 1) == 0 ? 6552045 : 16777215);
                // The spark scatter radius grows with n, so sparks spread wider toward the beam's
                // end.
                int sparkX = (pointX >> 8) + (sineTable[(now << 1) + n * 67 & 0x1ff] * (randomRange(0, 3) + (n >> 2)) >> 14);
                int sparkY = (pointY >> 8) + (sineTable[(now << 1) + n * 43 & 0x1ff] * (randomRange(0, 3) + (n >> 3)) >> 14);
                graphics.drawRect(sparkX, sparkY, 1, 1);
                pointX += stepX;
                pointY += stepY;
            }
            setClip(0, 0, 240, 320);
        }
    }

    private static void drawLightning(int startX, int startY, int length, int jitter) {
        int noiseX = randomTableEntry();
        int noiseY = randomTableEntry();
        int endX = aimX >> 16;
        int endY = aimY >> 16;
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
        return textWidth(1024, formatNumberWithSeparator(maxTime / 1000 * 120, ",")) << 16 | fontHeight(1024);
    }

    private static void drawScore(int x, int y) {
        drawStyledText(1024, formatNumberWithSeparator(shownLevelBonus, ","), x, y, 20);
    }

    private static void initGame() {
        resetPlayfield();
        initBackdrop();
        initGameData();
        // sineTable must exist before any drawing that indexes it.
        sineTable = buildTrigTable(14, true);
        buildTrigTable(14, false);
        refreshLoading = true;
        loadingScreen = false;
        initRandomTable();
        resetGameClock();
        initNameEntry();
        prepareGame();
    }

    private static void startGame() {
        // Sounds load only once. Later restarts reuse them.
        if (!firstRunDone) {
            loadImageGroup(6);
            loadStrings(3);
            loadSoundGroup(1);
        }
        initBeam();
        setSpeed();
        resetLevel(true);
        resetStateMachine();
        if (!firstRunDone) {
            firstRunDone = true;
        }
        gameFinished = false;
        effectsMuted = false;
        resetTimer();
        repeatDelay = 250;
        resetTips(gameMode, continuing);
    }

    private static void clearGame() {
        resetBeam();
        resetFloatingTexts();
        unloadTileSets();
        clearTipQueue();
    }

    private static void finishGame() {
        continuing = false;
        stopAllSounds();
        playSoundEffect(0, 100, 0);
        gameFinished = true;
    }

    private static void handleInput(int key) {
        if (!overlayTakesKey(key)) {
            handleKeyEvent(key);
        } else {
            forwardOverlayKey(key);
        }
        if (keyMatches(key, 43)) {
            requestMessageRedraw();
            resetToMenu();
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
            // Catches up after a long frame. For example, frameStep 900 repeats the move 3 times.
            // The count is capped at 10 steps.
            if (frameStep > 250) {
                if ((steps = frameStep / 250) <= 0) {
                    steps = 1;
                } else if (steps > 10) {
                    steps = 10;
                }
            }
            for (int n = 0; n < steps; n++) {
                // Only one direction moves per step, checked in the order down, left, up, right.
                if (isKeyHeld(131076)) {
                    handleUp();
                    moved = true;
                } else if (isKeyHeld(131078)) {
                    handleDown();
                    moved = true;
                } else if (isKeyHeld(131072)) {
                    handleLeft();
                    moved = true;
                } else if (isKeyHeld(131074)) {
                    handleRight();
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

    private static boolean updateGameFrame() {
        // A locked input neither polls keys nor requests a redraw.
        if (gameFinished) {
            return false;
        }
        handleRepeatKeys();
        finishFrame();
        int current = getState();
        int next = getNextState();
        // Mode handlers run only on a real change to a non-zero mode. Entering mode 1 also falls
        // through to the leave handler of the current mode, after onLevelStart.
        if (updateOverlay() && next != 0 && current != next) {
            if (next == 1) {
                onLevelStart();
            }
            if (next == 5) {
                showLevelCleared();
            } else if (next == 6) {
                showGameOver();
            } else if (next == 7) {
                showAllCleared();
            } else if (next == 8) {
                dropSavedGame();
            } else {
                switch (current) {
                    case 1:
                        startPlay();
                        break;
                    case 2:
                        switch (next) {
                            case 3:
                                settlePush();
                                break;
                            case 4:
                                enterState4();
                                break;
                            default:
                                break;
                        }
                        break;
                    case 3:
                        swapPairs();
                        break;
                    case 4:
                        finishLevel();
                        break;
                    default:
                        break;
                }
            }
            advanceState();
        }
        if (updateWait()) {
            // The mode is read again here, so a fire press in the same call goes to the mode just
            // entered.
            switch (getState()) {
                case 1:
                    updateLevelBanner();
                    break;
                case 2:
                    updatePlaying();
                    break;
                case 3:
                    updatePushing();
                    break;
                case 4:
                    updateState4();
                    break;
                case 5:
                    countLevelBonus();
                    break;
                case 6:
                    clearGameOverRequest();
                    break;
                case 7:
                    clearAllLevelsCleared();
                    break;
                case 8:
                    endGame();
                    break;
                default:
                    break;
            }
        }
        updateGame();
        redrawNeeded = true;
        return true;
    }

    private static void paintGameState() {
        // Flag 8 suspends the whole update, including paintPlayScreen and drawSoftkey. Mode 8 has
        // no update step.
        if (isState(8)) {
            return;
        }
        paintPlayScreen();
        if (paintOverlay()) {
            switch (getState()) {
                case 1:
                    paintLevelBanner();
                    break;
                case 2:
                    paintPlaying();
                    break;
                case 3:
                    paintPushing();
                    break;
                case 4:
                    paintState4();
                    break;
                case 5:
                    paintLevelCleared();
                    break;
                case 6:
                    paintGameOver();
                    break;
                case 7:
                    paintAllCleared();
                    break;
                default:
                    break;
            }
        }
        drawSoftkey();
    }

    private static boolean hasSavedGame() {
        boolean saved = false;
        if (settings[6] == 1) {
            saved = true;
        }
        return saved;
    }

    private static void loadProgress() {
        levelIndex = settings[7];
        gameMode = settings[8];
        byte[] record;
        // The high score sits in its own record as one big-endian int. A missing or unreadable
        // record leaves totalScore unchanged.
        if ((record = loadRecord("khufurms")) != null) {
            try {
                byteIn = new ByteArrayInputStream(record);
                dataIn = new DataInputStream(byteIn);
                totalScore = dataIn.readInt();
                byteIn = null;
                dataIn = null;
            } catch (Exception ignored) {
            }
        }
        boxHeight = settings[9];
        textStartX = settings[10];
    }

    private static void saveProgress() {
        // Level and mode are stored as bytes, so values above 127 wrap when read back.
        settings[7] = (byte) levelIndex;
        settings[8] = (byte) gameMode;
        int best = totalScore;
        try {
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);
            dataOut.writeInt(best);
            byte[] record = byteOut.toByteArray();
            byteOut = null;
            dataOut = null;
            storeRecord("khufurms", record);
        } catch (Exception ignored) {
        }
        // Stage and progress are written only in mode 0, but loadProgress reads them in every
        // mode.
        if (gameMode == 0) {
            settings[9] = (byte) boxHeight;
            settings[10] = (byte) textStartX;
        }
        // Flag 6 in settings marks a saved game. It drives hasSavedGame and the continue menu
        // item, which is state 0 when saved and 2 when cleared.
        settings[6] = 1;
        saveOptions();
        resourceShorts[274] = 0;
        setNewGameAsksFirst(true);
    }

    private static void clearSavedGame() {
        // Nothing is cleared while wantsRefresh is set. Settings are written only when the flag was
        // actually set.
        if (wantsRefresh) {
            return;
        }
        if (settings[6] != 0) {
            settings[6] = 0;
            saveOptions();
            resourceShorts[274] = 2;
            setNewGameAsksFirst(false);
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

    // Each record is stored as its length, its bytes and then its name.
    private static byte[] loadRecord(String resourceName) {
        if (recordCache == null) {
            try {
                byte[] storeData = readRecord("mrg_rms");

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

    private static boolean storeRecord(String resourceName, byte[] resourceData) {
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

            writeRecord("mrg_rms", byteStream.toByteArray());
        } catch (Exception exception) {
        }
    }

    private static void loadStrings(int stringGroup) {
        // All 80 labels come from one text block. The argument only picks which label serves as
        // the already-loaded marker.
        if (labels[resourceShorts[37 + stringGroup]] != null) {
            return;
        }

        try {
            loadResource("l", resourceInts[0]);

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
            return new StringBuffer().append(text.substring(0, tokenIndex)).append(value).append(text.substring(tokenIndex + 2, text.length())).toString();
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
        keyQueueLength = 0;

        for (int keyIndex = 0; keyIndex < 110; keyIndex++) {
            keyDown[keyIndex] = false;
        }
    }

    public final void keyPressed(int keyCode) {
        // Time of the last key press, truncated to int. run compares against it for the 10 second
        // idle wait, and the notify ends that wait early.
        lastKeyTime = (int)System.currentTimeMillis();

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
        if (keyQueueLength >= 19) {
            clearKeys();
        }

        keyCode += 50;

        keyQueue[keyQueueLength] = keyCode;
        keyPressedFlags[keyQueueLength] = true;
        keyQueueLength++;
    }

    public final void keyReleased(int keyCode) {
        if (keyCode + 50 >= 110 | keyCode < -50) {
            return;
        }

        inputReceived = true;

        if (keyQueueLength >= 19) {
            clearKeys();
        }

        keyCode += 50;

        keyQueue[keyQueueLength] = keyCode;
        keyPressedFlags[keyQueueLength] = false;
        keyQueueLength++;
    }

    private static void processKeys() {
        for (int eventIndex = 0; eventIndex < keyQueueLength; eventIndex++) {
            int keyCode = keyQueue[eventIndex];

            if (keyPressedFlags[eventIndex]) {
                keyDown[keyCode] = true;

                if (editing) {
                    handleInputKey(keyCode);
                } else if (!inGame) {
                    handleKey(keyCode);
                } else {
                    handleInput(keyCode);
                }
            } else if (keyDown[keyCode]) {
                keyDown[keyCode] = false;

                if (inGame) {
                    resetRepeatDelay();
                }
            }
        }

        keyQueueLength = 0;
    }

    // Values of 65536 and above pack a key list: count in the high bits, table offset in the low bits.
    private static boolean isKeyHeld(int keyCode) {
        if (keyCode < 65536) {
            return keyDown[keyCode];
        } else {
            // For 131082 (2 << 16 | 10) this checks resourceShorts[10] and resourceShorts[11].
            for (int keyIndex = 0; keyIndex < keyCode >> 16; keyIndex++) {
                if (keyDown[resourceShorts[(keyCode & 0xffff) + keyIndex]]) {
                    return true;
                }
            }

            return false;
        }
    }

    private static boolean keyMatches(int keyCode, int expectedKey) {
        if (expectedKey < 65536) {
            boolean matches = false;
            if (keyCode == expectedKey) {
                matches = true;
            }

            return matches;
        } else {
            // For 262158 (4 << 16 | 14) this compares against resourceShorts[14] to
            // resourceShorts[17].
            for (int keyIndex = 0; keyIndex < expectedKey >> 16; keyIndex++) {
                if (resourceShorts[(expectedKey & 0xffff) + keyIndex] == keyCode) {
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
        repaintRequested = true;
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics graphics) {
        lastFontId = -1;

        // Paints not requested through requestRepaint draw nothing.
        if (!repaintRequested) {
            return;
        }

        repaintRequested = false;
        this.graphics = graphics;
        screenGraphics = graphics;

        updateScreen();

        frameReady = true;
    }

    private static void waitForPaint() {
        // frameReady is false while a paint is already pending, so there is nothing to start.
        if (!frameReady) {
            return;
        }

        redrawNeeded = false;
        loadingPaint = true;

        instance.requestRepaint();

        do {
            try {
                Thread.yield();
            } catch (Exception exception) {
            }
        } while (!frameReady);

        loadingPaint = false;
    }

    private static void initOnce() {
        if (initialized) {
            return;
        }

        loadResourceTables();
        initRandomBits();
        loadSoundGroup(0);
        resetMenuState();
        loadOptions();
        loadStrings(0);

        initialized = true;

        loadImageGroup(0);

        resourcesLoaded = true;
    }

    public final void run() {
        initialized = false;
        loadedScoreTable = -1;
        frameReady = true;

        startTimer();
        initOnce();

        gameInProgress = false;
        inGame = false;
        loadingPaint = false;
        redrawNeeded = false;
        editing = false;
        loadingBoxPending = false;
        isHidden = false;

        refreshMenu();
        clearKeys();

        // Setting gameThread to null stops the loop. It is rechecked after each step that may run
        // long.
        while (gameThread != null) {
            idleWait = false;

            // Paused: poll every 100 ms until isHidden clears or the thread is stopped.
            while (isHidden) {
                try {
                    Thread.sleep(100L);
                } catch (Exception exception) {
                }

                if (gameThread == null) {
                    return;
                }
            }

            updateFrameTiming();
            processKeys();

            if (gameThread == null) {
                return;
            }

            if (editing) {
                redrawNeeded = true;
            } else if (inGame) {
                // A false return ends the game session and goes back to the menu.
                if (!updateGameFrame()) {
                    if (gameThread == null) {
                        return;
                    }

                    consumePendingEvent();
                    clearGame();

                    gameInProgress = false;
                    inGame = false;
                    redrawNeeded = false;

                    refreshMenu();
                    clearKeys();
                }
            } else if (!updateMenu()) {
                if (gameThread == null) {
                    return;
                }

                redrawNeeded = false;
                inGame = true;

                // First entry resets the stage and game. A resume only re-lays out any pending
                // text box.
                if (!gameInProgress) {
                    clearDialogText();
                    clearGame();

                    gameInProgress = true;

                    startGame();
                } else if (pendingText != null) {
                    layoutTextBox(savedFont, pendingText, savedWidth, savedHeight);
                }

                clearKeys();
            }

            if (gameThread == null) {
                return;
            }

            if (redrawNeeded) {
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

                redrawNeeded = false;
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

            if (lastKeyTime + 10000 < (int)System.currentTimeMillis()) {
                timedOut = true;
            }

            if (idleNeeded & timedOut) {
                synchronized (lock) {
                    try {
                        lock.wait(10000L);
                    } catch (Exception exception) {
                        lastKeyTime = (int)System.currentTimeMillis();
                    }
                }
            }
        }
    }

    public static void shutdown() {
        // Stops run at its next check before the records are saved.
        gameThread = null;

        stopAllSounds();
        saveOptions();
        saveRecords();
    }

    private static void quitApp() {
        midlet.quit();
    }

    private static void resetToMenu() {
        stopAllSounds();

        inGame = false;

        refreshMenu();
    }

    private static void setActionEntry(int index, int actionType, int actionFlag) {
        // Action entries are four shorts at resourceShorts[272]: type, flag, visibility and label
        // index. Entry 9 occupies 308 to 311.
        resourceShorts[272 + index * 4] = (short)actionType;
        resourceShorts[272 + (index * 4 + 1)] = (short)actionFlag;
    }

    private static void resetMenuState() {
        introActive = true;
        pendingSubmenu = -1;
        introStarted = false;
        gameInitDone = false;
        menuTitleLabel = -1;
        pendingPauseMenu = -1;
        dialogOpen = false;
    }

    private static void setPendingSubmenu(int index) {
        pendingSubmenu = index;
    }

    private static void refreshMenu() {
        if (introActive) {
            loadImageGroup(1);
            loadStrings(1);

            settings[0] = 0;

            tryActivate(9);

            return;
        }

        visibleItems = (319 - fontHeight(0) - 76) / fontHeight(1024);
        exitRequested = false;

        // Empties the stack so the menus below are pushed fresh.
        clearMenuStack();

        if (gameInProgress) {
            // A queued pause menu is used once, in place of the default menu 2.
            if (pendingPauseMenu != -1) {
                pushMenu(pendingPauseMenu);

                pendingPauseMenu = -1;
            } else {
                pushMenu(2);
            }

            stopAllSounds();

            return;
        }

        loadStrings(2);

        if (!gameInitDone) {
            initGame();

            gameInitDone = true;
        }

        pushMenu(0);

        // A queued submenu opens once, on top of the root menu 0.
        if (pendingSubmenu != -1) {
            pushMenu(pendingSubmenu);

            pendingSubmenu = -1;
        }
    }

    private static void clearDialogText() {
        dialogText = null;
    }

    private static boolean updateMenu() {
        boolean continueUpdate = false;

        if (introActive) {
            if (!introStarted && !dialogOpen) {
                startIntro();

                introStarted = true;
            }

            redrawNeeded = true;
            continueUpdate = true;

            return continueUpdate;
        }

        // After command 10 the menu returns false, and run resumes gameplay.
        if (exitRequested) {
            return continueUpdate;
        }

        // Keep the selected entry inside the visible window.
        while (firstVisibleItem > selectedIndex) {
            firstVisibleItem--;
        }

        // With visibleItems 4 and selection 6, the first visible row becomes 3.
        while (firstVisibleItem + visibleItems <= selectedIndex) {
            firstVisibleItem++;
        }

        if (menuType == 0) {
            fontHeight(1024);
        }

        redrawNeeded = true;
        continueUpdate = true;

        return continueUpdate;
    }

    // Asks for confirmation first when the action is flagged for it.
    private static boolean tryActivate(int actionIndex) {
        short actionFlag = resourceShorts[272 + (actionIndex * 4 + 1)];

        // Flag 1 needs confirmation. The first call opens a dialog showing labels[3] with the
        // entry's label in %1 and reports false. The confirm path calls again while dialogOpen is
        // true.
        if (!dialogOpen && actionFlag == 1) {
            dialogOpen = true;
            pendingAction = actionIndex;
            dialogText = replacePlaceholder(labels[3], labels[resourceShorts[272 + (actionIndex * 4 + 3)]], 1);

            layoutTextBox(1024, dialogText, 210, 319 - fontHeight(0) - 76);

            dialogScroll = 0;

            return false;
        }

        return true;
    }

    private static void runAction(int actionIndex, int inputKind) {
        short entryType = resourceShorts[272 + actionIndex * 4];
        short actionFlag = resourceShorts[272 + (actionIndex * 4 + 1)];

        if (entryType == 1 && inputKind == 1) {
            pushMenu(actionFlag);
        }

        if (entryType == 4 && inputKind == 1) {
            // Type 4 toggles settings[flag] between 0 and 1.
            settings[actionFlag] = (byte)(1 - settings[actionFlag]);

            saveOptions();

            if (actionFlag == 0) {
                stopAllSounds();
            }
        }

        // Type 5 reacts to input kinds 1, 2 and 3 with 100, +1 and -1.
        if (entryType == 5) {
            if (inputKind == 1) {
                adjustVolume(actionFlag, 100);
            }

            if (inputKind == 2) {
                adjustVolume(actionFlag, 1);
            }

            if (inputKind == 3) {
                adjustVolume(actionFlag, -1);
            }

            if (actionFlag == 0 && settings[actionFlag] == 0) {
                stopAllSounds();
            }

            saveOptions();
        }

        if (entryType == 2 && inputKind == 1 && tryActivate(actionIndex)) {
            handleCommand(actionIndex);
        }

        if (entryType == 3 && inputKind == 1 && tryActivate(actionIndex)) {
            handleMenuAction(actionIndex);
        }
    }

    private static void handleCommand(int commandIndex) {
        if (commandIndex == 10) {
            exitRequested = true;
        }

        if (commandIndex == 5) {
            quitApp();
        }

        if (commandIndex == 12) {
            popMenu();
        }

        if (commandIndex == 13) {
            // Reruns the confirmed action while dialogOpen is still true, so its tryActivate call
            // passes. dialogOpen is cleared only afterwards.
            runAction(pendingAction, 1);

            dialogOpen = false;
        }

        if (commandIndex == 14) {
            dialogOpen = false;
        }

        if (commandIndex == 7) {
            resetAllScores();
        }

        if (commandIndex == 9) {
            settings[1] = savedVolume;

            // A default of 0 is replaced by 32.
            if (settings[1] == 0) {
                settings[1] = 32;
            }

            settings[0] = 1;

            applyVolume(settings[1]);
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

            // dialogScroll stays within 0 to pageCount - 1.
            if (keyMatches(keyCode, 131082) && --dialogScroll < 0) {
                dialogScroll = 0;
            }

            if (keyMatches(keyCode, 131084) && ++dialogScroll >= pageCount - 1) {
                dialogScroll = pageCount - 1;
            }

            return;
        }

        if (introActive) {
            // Any key leaves the help screen once introStarted is set and advanceIntroStage
            // returns false.
            if (introStarted && !advanceIntroStage()) {
                introActive = false;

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
                    blinkOn = true;
                    lastBlinkToggle = smoothedTime;
                    selectedIndex += selectionStep;

                    if (selectedIndex < 0) {
                        selectedIndex = menuItemCount - 1;
                    }

                    if (selectedIndex >= menuItemCount) {
                        selectedIndex = 0;
                    }

                    // The loop ends only on an entry whose visibility field is 0, so every list
                    // menu needs at least one such entry or this keeps cycling.
                    if (resourceShorts[272 + (itemOrder[selectedIndex] * 4 + 2)] == 0) {
                        selectionStep = 0;
                    }
                }

                int actionIndex = itemOrder[selectedIndex];

                if (keyMatches(keyCode, 262158) || keyMatches(keyCode, 131095) || keyMatches(keyCode, 131097)) {
                    int inputKind = 1;

                    if (keyMatches(keyCode, 262158)) {
                        inputKind = 1;
                    } else if (keyMatches(keyCode, 131095)) {
                        inputKind = 2;
                    } else if (keyMatches(keyCode, 131097)) {
                        inputKind = 3;
                    }

                    runAction(actionIndex, inputKind);
                }
            break;

            case 1:
                if (keyMatches(keyCode, 131084)) {
                    menuOffset += linesPerPage;
                }

                if (keyMatches(keyCode, 131082)) {
                    menuOffset -= linesPerPage;
                }

                if (menuOffset > maxScroll) {
                    menuOffset = maxScroll;
                }

                if (menuOffset < 0) {
                    menuOffset = 0;
                }
            break;

            case 2:
                handleCustomMenuKey(keyCode, menuStack[menuDepth]);

                if (keyMatches(keyCode, 131082) || keyMatches(keyCode, 131084)) {
                    blinkOn = true;
                    lastBlinkToggle = smoothedTime;
                }

                // Grid menus hand keys to handleCustomMenuKey and skip the back key handling below.
                return;
        }

        if (keyMatches(keyCode, 43)) {
            // At the root, back resumes a paused game (action 10) or quits (action 5), either
            // possibly through confirmation. Deeper levels pop, so popMenu never runs on the root.
            if (menuDepth == 0) {
                if (gameInProgress) {
                    runAction(10, 1);
                } else {
                    runAction(5, 1);
                }

                return;
            }

            runAction(12, 1);
        }
    }

    private static void clearMenuStack() {
        menuDepth = -1;
    }

    private static void buildMenu() {
        int menuId = menuStack[menuDepth];
        // Menu descriptors live at resourceShorts[177 + offset]: type, footer label, entry count,
        // then the entries.
        short menuRef = resourceShorts[254 + menuId];

        menuType = resourceShorts[177 + menuRef];
        menuTitleLabel = resourceShorts[177 + (menuRef + 1)];
        menuItemCount = 0;
        firstVisibleItem = 0;

        if (menuType == 0) {
            int firstSelectableIndex = -1;

            for (int index = 3; index < resourceShorts[177 + (menuRef + 2)] + 3; index++) {
                short actionIndex;

                // Slots of -1 and entries with visibility 2 are left out. Visibility 0 marks a
                // selectable entry.
                if ((actionIndex = resourceShorts[177 + (menuRef + index)]) != -1 && resourceShorts[272 + (actionIndex * 4 + 2)] != 2) {
                    itemOrder[menuItemCount] = actionIndex;

                    if (firstSelectableIndex == -1 && resourceShorts[272 + (actionIndex * 4 + 2)] == 0) {
                        firstSelectableIndex = menuItemCount;
                    }

                    menuItemCount++;
                }
            }

            if (resourceShorts[272 + (itemOrder[selectedIndex] * 4 + 2)] != 0 && firstSelectableIndex > -1) {
                selectedIndex = firstSelectableIndex;
            }

            return;
        }

        if (menuType == 1) {
            String text = "";

            short textSourceType = resourceShorts[177 + (menuRef + 2)];
            short textValue = resourceShorts[177 + (menuRef + 3)];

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

            layoutTextBox(1024, text, 210, 319 - fontHeight(0) - 76);

            menuOffset = 0;
            // A text screen counts as a single entry.
            menuItemCount++;

            return;
        }

        if (menuType == 2) {
            initCustomMenu(menuId);
        }
    }

    private static void pushMenu(int menuId) {
        // menuDepth is -1 when the stack is empty, so there is no selection to save.
        if (menuDepth >= 0) {
            savedSelections[menuDepth] = selectedIndex;
        }

        // The stack holds five levels, the size of menuStack and savedSelections.
        menuDepth++;
        menuStack[menuDepth] = menuId;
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
        if (loadingBoxPending) {
            return;
        }

        // Shift binds looser than subtraction, so this is (fontHeight(1024) + 1) >> 1. For 20 it
        // gives 10.
        int arrowSize = 320 - (319 - fontHeight(1024)) >> 1;
        int arrowY = 320 - arrowSize;
        int arrowHalfWidth = arrowSize;

        graphics.setColor(0);

        if (upArrow) {
            fillTriangle(120 - arrowHalfWidth, arrowY - 1, 120, arrowY - arrowSize - 1, 120 + arrowHalfWidth, arrowY - 1);
        }

        if (downArrow) {
            fillTriangle(120 - arrowHalfWidth, arrowY + 1, 120, arrowY + arrowSize + 1, 120 + arrowHalfWidth, arrowY + 1);
        }

        arrowY--;

        graphics.setColor(16495675);

        if (upArrow) {
            fillTriangle(121 - arrowHalfWidth, arrowY - 1, 121, arrowY - arrowSize - 1, 121 + arrowHalfWidth, arrowY - 1);
        }

        if (downArrow) {
            fillTriangle(121 - arrowHalfWidth, arrowY + 1, 121, arrowY + arrowSize + 1, 121 + arrowHalfWidth, arrowY + 1);
        }
    }

    private static void drawSideArrows(boolean leftArrow, boolean rightArrow, int labelWidth, int lineY) {
        if (loadingBoxPending) {
            return;
        }

        int arrowY = lineY + (fontHeight(1024) >> 1);
        int arrowHalfHeight = fontHeight(1024) >> 1;
        int arrowHalfWidth = labelWidth >> 1;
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

        // Arrows pushed against the screen edge are drawn only while blinkOn is set.
        if (clipped && !blinkOn) {
            return;
        }

        graphics.setColor(16495675);

        if (leftArrow) {
            fillTriangle(arrowLeftX - 1, arrowY - arrowHalfHeight, arrowLeftX - arrowDepth, arrowY, arrowLeftX - 1, arrowY + arrowHalfHeight);
        }

        if (rightArrow) {
            fillTriangle(arrowRightX + 1, arrowY - arrowHalfHeight, arrowRightX + arrowDepth, arrowY, arrowRightX + 1, arrowY + arrowHalfHeight);
        }
    }

    private static void drawSoftKeyLabels(int leftLabel, int rightLabel) {
        if (loadingBoxPending) {
            return;
        }

        textOutlineColor = 0;

        graphics.setColor(13158600);

        if (leftLabel != -1) {
            drawStyledText(1024, labels[leftLabel], 3, 319 - fontHeight(1024), 20);
        }

        if (rightLabel != -1) {
            drawStyledText(1024, labels[rightLabel], 240 - 3, 319 - fontHeight(1024), 24);
        }
    }

    private static void drawMenuTitle() {
        textOutlineColor = 0;

        graphics.setColor(16495675);

        drawStyledText(1025, labels[menuTitleLabel], 120, 25, 17);
    }
}

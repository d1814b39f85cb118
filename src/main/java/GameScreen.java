import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable
{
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
	public static Image[] images = new Image[125];
	public static int[] imageTags = new int[124];
	public static int headerLength;
	public static int value1 = 0;
	public static int value2 = 0;
	public static int value3 = 0;
	public static int value4 = 1;
	public static boolean[] boolArray1;
	public static VolumeControl volumeControl;
	public static Player[] players;
	public static PlayerListener playerListener = new PlayerListener() {
		public final void playerUpdate(Player player, String event, Object eventData) {}
	};
	public static int value5;
	public static Sound[] sounds;
	public static int value6;
	public static boolean flag1 = false;
	/**
	 * MIDP Font constants: face 64 is proportional, 0 system; style 1 bold, 0 plain; size 8 small,
	 * 0 medium, 16 large.
	 */
	public static Font smallBoldFont = Font.getFont(64, 1, 8);
	public static Font mediumBoldFont = Font.getFont(64, 1, 0);
	public static Font largeBoldFont = Font.getFont(64, 1, 16);
	public static Font smallPlainFont = Font.getFont(0, 0, 8);
	public static int value7;
	public static int value8 = -1;
	public static int value9 = -1;
	public static Graphics graphics = null;
	public static int screenX = 0;
	public static int screenY = 0;
	public static int screenWidth = 240;
	public static int screenHeight = 320;
	public static int value10;
	public static int value11;
	public static int value12;
	public static int value13;
	public static boolean flag2;
	public static int value14;
	public static boolean flag3;
	public static int value15;
	public static int value16;
	public static int value17;
	public static int value18;
	public static int value19;
	public static int[] intArray1 = new int[4];
	public static byte[] byteArray1;
	public static byte[] byteArray2;
	public static short[] resourceIndex;
	public static int[] intArray2;
	public static boolean flag4;
	public static boolean flag5;
	public static byte byteValue1;
	public static boolean flag6;
	public static int value20;
	public static DataInputStream resourceStream;
	public static Hashtable database = null;
	public static String[] texts1 = new String[80];
	public static int[] intArray3 = new int[20];
	public static boolean[] boolArray2 = new boolean[110];
	public static boolean[] boolArray3 = new boolean[20];
	public static int value21 = 0;
	public static boolean flag7;
	public static Graphics graphics2;
	public static Graphics graphics3;
	public static boolean flag8 = false;
	public static boolean flag9;
	public static ByteArrayOutputStream byteOut;
	public static DataOutputStream dataOut;
	public static ByteArrayInputStream byteIn;
	public static DataInputStream dataIn;
	public static boolean flag10;
	public static boolean flag11;
	public static boolean flag12;
	public static boolean flag13;
	public static boolean flag14;
	public static GameMidlet midlet;
	public static Thread thread;
	public static GameScreen instance;
	public static int value22;
	public static Object lock = new Object();
	public static boolean flag15;
	public static boolean flag16;
	public static boolean flag17;
	public static boolean flag18;
	public static boolean flag19;
	public static boolean flag20;
	public static int value23;
	public static String text1;
	public static int[] intArray4 = new int[5];
	public static int[] intArray5 = new int[5];
	public static int[] intArray6 = new int[7];
	public static int value24;
	public static int value25;
	public static int value26;
	public static int value27;
	public static int value28;
	public static int value29;
	public static int value30;
	public static int value31;
	public static int value32;
	public static int value33;
	public static int value34;
	public static int value35;
	public static int[] intArray7;
	public static String[] texts2;
	public static String text2;
	public static short[] shortArray1 = new short[960];
	public static short[] shortArray2 = new short[160];
	public static short[] shortArray3 = new short[80];
	public static int value36;
	public static int value37;
	public static int value38;
	public static int value39;
	public static int value40;
	public static int value41;
	public static int value42;
	public static int value43;
	public static int value44;
	public static int value45;
	public static int value46;
	public static int value47;
	public static int value48;
	public static String text3;
	public static int value49;
	public static int value50;
	public static int value51;
	public static int value52;
	public static int value53;
	public static int value54;
	public static int value55;
	public static int value56;
	public static int value57;
	public static boolean flag21;
	public static String text4;
	public static boolean flag22;
	public static int value58;
	public static int value59;
	public static int value60;
	public static int value61;
	public static byte[] byteArray3;
	public static byte[] byteArray4;
	public static boolean flag23;
	public static Random random;
	public static int[] intArray8;
	public static String text5;
	public static int value62;
	public static int value63;
	public static int value64;
	public static boolean flag24;
	public static boolean flag25;
	public static int value65;
	public static int value66;
	public static boolean flag26;
	public static int value67;
	public static int value68;
	public static int value69;
	public static int value70;
	public static int value71;
	public static int value72;
	public static int value73;
	public static int value74;
	public static int value75;
	public static int value76;
	public static int value77;
	public static int value78;
	public static boolean flag27;
	public static boolean flag28;
	public static boolean flag29;
	public static boolean flag30;
	public static boolean flag31;
	public static Item[] items;
	public static int value79;
	public static int value80;
	public static int value81;
	public static int value82;
	public static int value83;
	public static int value84;
	public static int value85;
	public static int value86;
	public static int value87;
	public static int value88;
	public static int value89;
	public static int value90;
	public static int value91;
	public static int value92;
	public static int value93;
	public static int[] intArray9;
	public static boolean flag32;
	public static int value94;
	public static int value95;
	public static int value96;
	public static int value97;
	public static boolean flag33;
	public static int value98;
	public static boolean flag34;
	public static int value99;
	public static String text6;
	public static boolean flag35;
	public static int value100;
	public static int value101;
	public static boolean flag36;
	public static int value102;
	public static int value103;
	public static int value104;
	public static int value105;
	public static boolean flag37;
	public static int value106;
	public static int value107;
	public static int value108;
	public static boolean flag38;
	public static boolean flag39;
	public static int value109;
	public static Entry[] entries;
	public static Node[] nodes;
	public static int[] intArray10;
	public static int value110;
	public static int value111;
	public static Slot[] slots;
	public static boolean[] boolArray4;
	public static int value112;
	public static int[] intArray11;
	public static int value113;
	public static int value114;
	public static String text7;
	public static int value115;
	public static int value116;
	public static int value117;
	public static int value118;
	public static int value119;
	public static int value120;
	public static int value121;
	public static boolean flag40;
	public static int value122;
	public static int value123;
	public static int value124;
	public static int value125;
	public static int value126;
	public static boolean flag41;
	public static boolean flag42;
	public static boolean flag43;
	public static int value127;
	public static int[] intArray12;
	public static int[] intArray13;
	public static int[] intArray14;
	public static int[] intArray15;
	public static int[] intArray16;
	public static int[] intArray17;
	public static int[] intArray18;
	public static int[] intArray19;
	public static int[] intArray20;
	public static int[] intArray21;
	public static int[] intArray22;
	public static int[] intArray23;
	public static int[] intArray24;
	public static int[] intArray25;
	public static int[] intArray26;
	public static int[] intArray27;
	public static int[] intArray28;
	public static int[] intArray29;
	public static int[] intArray30;
	public static int[] intArray31;
	public static int[] intArray32;
	public static int[] intArray33;
	public static int[] intArray34;
	public static int[] intArray35;
	public static int[] intArray36;
	public static int[] intArray37;
	public static int[] intArray38;
	public static int[] intArray39;
	public static int[] intArray40;
	public static int[] intArray41;
	public static int[] intArray42;
	public static int[] intArray43;
	public static int[] intArray44;
	public static int[] intArray45;
	public static int[] intArray46;
	public static int[] intArray47;
	public static int[] intArray48;
	public static int[] intArray49;
	public static int[] intArray50;
	public static int[] intArray51;
	public static int[] intArray52;
	public static int value128;
	public static int value129;
	public static int value130;
	public static int value131;
	public static int value132;
	public static int value133;
	public static boolean flag44;
	public static int value134;
	public static boolean flag45;
	public static int value135;
	public static boolean flag46;
	public static int value136;
	public static int value137;
	public static int value138;
	public static int value139;
	public static boolean flag47;
	public static int value140;
	public static boolean flag48;
	public static int value141;
	public static int value142;
	public static int value143;
	public static int value144;
	public static boolean flag49;
	public static boolean flag50;
	public static boolean flag51;
	public static int value145;
	public static int[] intArray53;
	public static int[] intArray54;
	public static boolean flag52;
	public static boolean[] boolArray5;
	public static int value146;
	public static int[] intArray55;
	public static int value147;
	public static int value148;
	public static int value149;
	public static int value150;
	public static int value151;
	public static int value152;
	public static int value153;
	public static boolean flag53;
	public static boolean flag54;
	public static int value154;
	public static int value155;
	public static boolean flag55;
	public static int[] intArray56;
	public static int value156;
	public static int value157;
	public static int value158;
	public static boolean flag56;
	public static int value159;
	public static int value160;
	public static int value161;
	public static int value162;
	public static int[] intArray57;
	public static int value163;
	public static boolean flag57;
	public static boolean flag58;
	public static boolean flag59;
	public static int value164;
	public static int value165;
	public static int value166;
	public static int value167;
	public static boolean flag60;
	public static int value168;
	public static boolean flag61;
	public static boolean flag62;
	public static boolean flag63;
	public static boolean flag64;
	public static int value169;
	public static int value170;
	public static int value171;
	public static int value172;
	public static int[] intArray58;
	public static int value173;
	public static int value174;
	public static int value175;
	public static int value176;
	public static int value177;
	public static int value178;
	public static int value179;
	public static int value180;
	public static int value181;
	public static int value182;
	public static int value183;
	public static int value184;
	public static int value185;
	public static int value186;
	public static boolean flag65;
	public static int value187;
	public static int value188;
	public static int value189;
	public static boolean flag66;
	public static boolean flag67;
	public static boolean flag68;
	public static boolean flag69;
	public static boolean flag70;
	public static boolean flag71;
	public static int value190;
	public static int value191;
	public static byte[] byteArray5;
	public static int value192;
	public static String text8;
	public static int value193;
	public static int value194;
	public static int value195;
	public static int value196;
	public static boolean flag72;
	public static boolean flag73;
	public static int value197;
	public static int value198;
	public static boolean flag74;
	public static int value199;
	public static boolean flag75;
	public static boolean flag76;
	public static int value200;
	public static int value201;
	public static short[] shortArray4;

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
		byte[] signature;
		// Fixed 8-byte PNG file signature.
		appendBytes(signature = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10}, 8);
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
		int total;
		// Each scanline is one filter byte plus width units, so a 10x4 image gives 44 units; in
		// RGBA mode a unit is a whole pixel, not a byte.
		int remaining = total = (width + 1) * height;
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
			chunkBuffer[3] = (byte) ((char) -1 - blockSize & 0xff);
			chunkBuffer[4] = (byte) ((char) -1 - blockSize >>> 8 & 0xff);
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
			openResource("p", 0L);
			int count;
			// Count and sizes are unsigned bytes, so at most 255 palettes of up to 255 entries
			// each.
			if ((count = resourceStream.readByte()) < 0) {
				count += 256;
			}
			palettes = new short[count][];
			for (int index = 0; index < count; index++) {
				int size;
				if ((size = resourceStream.readByte()) < 0) {
					size += 256;
				}
				palettes[index] = new short[size];
				// Entry 0 is never read and stays 0; each palette holds size - 1 shorts in the
				// stream.
				for (int entry = 1; entry < size; entry++) {
					palettes[index][entry] = resourceStream.readShort();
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
		int index = resourceIndex[50 + id];
		if (tag != 0) {
			int current;
			// A match increments the index before the loop ends, so the slot after the tagged one
			// is returned, while a 15 returns its own slot. The scan has no bound, so a 15 or the
			// tag must follow within imageTags.
			do {
				if ((current = imageTags[index]) == 15) {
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
		return images[index].getHeight();
	}

	private static int getImageWidth(int id) {
		int index = findImageIndex(id, 0);
		return images[index].getWidth();
	}

	private static void loadImageGroup(int group) {
		// resourceIndex[42 + group] up to resourceIndex[43 + group] is the group's slot range; a
		// non-null first slot counts as the whole group loaded.
		int index = resourceIndex[42 + group];
		// loadPalettes opens its own resource, so it runs before the group resource is opened.
		loadPalettes();
		if (images[index] != null) {
			return;
		}
		try {
			openResource(new StringBuffer("g").append(group).toString(), 0L);
			for (; index < resourceIndex[42 + (group + 1)]; index = advanceImage(index)) {
				decodeImage(2, index);
			}
			closeResource();
			return;
		} catch (Exception ex) {
			return;
		}
	}
}

/*
 * Runs the game on a thread started by the canvas constructor, turns packed binary resources into
 * lookup tables, draws text labels and bordered panels, and keeps a twelve-record save store.
 * Image and sound-player creation loop until they succeed: each failure with an Error frees
 * Balloon caches and calls collectGarbage before trying again. loadTables sets tableBytes (the
 * value pool) and rawData (the index of 8-byte records), reads every table through the readInt
 * helpers, then drops both arrays, so those helpers work only inside that call. Each save-store
 * operation opens and closes the store itself, and clearRecord resets matching in-memory state
 * before blanking its record.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Serves as the drawing surface, as the Runnable for the game thread and as a media
 * PlayerListener; nearly all state is static, so the static helpers work without an instance.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
	public static final String[] mimeTypes = { "", "audio/x-wav", "audio/midi", "audio/amr" };
	static String[] dataNames = null;
	static int[] colorPalette;
	static int[] courtOffsets;
	static int[] itemCounts;
	static int[] ballOffsets;
	static String[] helpTexts = null;
	static String[] itemDescriptions = null;
	static String[] labels;
	static String[] captions;
	static int[] netOffsets;
	static int[][] courtFrames;
	static int[][] matchScores;
	static int[][] ballFrames;
	static int[][] gridCells;
	static int[] boardPositions;
	static String[] labels2 = null;
	static int[][] animFrames;
	static int[] nameOrder;
	public static int playerScore = 0;
	public static int opponentScore = 0;
	public static int fadeState;
	public static boolean paused;
	static int[] imageNumbers;
	private static Balloon[] balloons = new Balloon[6];
	public static int[][] levelTable;
	public static byte[] profileBytes = new byte[6];
	/**
	 * A permutation of the six indices 0 to 5, matching the six entries of balloons and
	 * profileBytes.
	 */
	private static int[] slotOrder = { 2, 0, 1, 5, 4, 3 };
	public static boolean gameOver;
	public static boolean menuFlag = false;
	private static byte[][] chunkData;
	private static Image backBuffer;
	private static Balloon currentScreen;
	private static Menu gameState;
	private static Menu mainGroup;
	static String[] levelNames;
	public static int[][] animTable;
	public static int matchState = 0;
	public static int currentKey = 0;
	public static int itemCount = 0;
	public static String lastMessage = null;
	private static int difficulty2;
	private static int stepCount = 4;
	static int maxGames = 10;
	static int stepSize = 2;
	static String[] soundNames;
	static int frameIndex;
	static int fadeTicks;
	static int scrollOffset;
	static String version = ((MIDlet) GloftTO2007.instance).getAppProperty("MIDlet-Version");
	private static int[] coordinates = new int[2];
	private static boolean highlightOn;
	private static boolean toggled;
	private static int pendingIndex;
	private static byte[][] inventory;
	private static Menu activePanel;
	private static Menu bottomBar;
	private static boolean confirmPending;
	private static boolean bubbleVisible;
	private static int cursorIndex = 0;
	private static int fadeTicks2 = 0;
	static int leftPlayerY;
	static int rightPlayerY;
	static int[] fieldColors;
	static byte[][] itemIcons;
	static InputStream resourceStream;
	private static byte[][] imageData = new byte[5][];
	private static short[][] clipData = new short[5][];
	static String[][] labelTable = new String[5][];
	/**
	 * Seeded from the clock, so each launch produces a different sequence.
	 */
	private static final Random random = new Random(System.currentTimeMillis());
	private static final String[] bubbleTexts = new String[8];
	private static final Balloon[] bubbles = new Balloon[8];
	/**
	 * Each of the eight bubble slots has five timer ints, parallel to bubbleTexts and bubbles.
	 */
	private static final int[][] bubbleTimers = new int[8][5];
	private static Object[] cache = new Object[12];
	/**
	 * Parallel to cache: one flag byte for each of its twelve entries.
	 */
	private static byte[] poolFlags = new byte[12];
	static Graphics graphics;
	private static int lastKey = -1;
	private static int ballX;
	private static int ballY;
	private static int ballDx;
	private static int ballDy;
	private static int ballSpeed;
	private static byte[][] animationData;
	private static Player player;
	static int playerIndex;
	public static final int[] colorPalette2;
	public static final int[] directionsA;
	public static final int[] directionsB;
	public static final int[] soundLengths;
	public static byte[] tableBytes;
	public static byte[] rawData;
	public static boolean running;
	private static boolean isLoaded;
	private static Thread gameThread;
	public static int frameTick;
	static int inputX;
	private static int gameMode2;
	private static Image backgroundImage;
	private static int busyFlag;
	public static Balloon smallFont;
	public static Balloon itemFont;
	public static Balloon buttonFont;
	public static Balloon bodyFont;
	public static Balloon hudSprite;
	public static Balloon endMenu;
	public static Balloon bgSprite;
	public static Balloon overlaySprite;
	public static Balloon frame;
	public static Balloon cellIcons;
	private static Balloon frameSpriteA;
	private static Balloon footerSprite;
	public static Balloon arrowSprite;
	static Balloon infoLabel;
	static int keyState;
	static int heldKeys;
	static int keysReleased;
	static int pendingReleases;
	static int keyHistory;
	static int lastState;
	static int gameState2;
	public static int level;
	public static long startTime;
	private static int idleTicks;
	public static GameScreen camera;
	public static int[] aiLevels;
	private static String[][] menuLabels;
	public static int[] menuLocks;
	private static String[][] menuOptions;
	static RandomSource randomSource;
	public static int menuScroll;
	public static int menuIndex2;
	private static int[] cursorList;
	private static String[] bannerTexts;
	public static String aboutText;
	private static int holdA;
	private static int downMask;
	private static int holdC;
	private static int[] barLevels;
	private static int[] colOffsets;
	private static boolean inIntroScreen;
	private static Menu defaultSlot;
	private static Menu bottomPanel;
	private static int firstPick;
	private static Image[] images;
	public static int currentRow;
	public static int rightScore;
	public static int gameScoreA;
	public static int difficulty;
	public static int choice;
	public static int pairCol;
	public static int pairRow;
	public static int gameMode;
	public static int coins;
	public static int aceCount;
	static Balloon[] labelSlots;
	private static int elapsedTicks;
	public static int currentIndex;
	public static int[] itemIds;
	public static byte[] shotSequence;
	public static byte[][] cells;
	public static byte[][] chartRows;
	public static int bestRank;
	public static int bestWins;
	public static int bestLosses;
	public static int bestStreak;
	static int currentLevel;
	static int[][] courtPoints;
	public static int[] flagsArray;
	public static boolean needsRedraw;
	public static boolean soundReady;
	public static boolean aiEnabled;
	public static boolean paused2;
	static int phase;
	private static int animStep;
	private static int animDelay;
	private static boolean fadeIn;
	static boolean bonusUnlocked;
	static String playerName;
	static byte itemIndex;
	static byte difficultyLevel;
	private static int[][] arcTable;
	private static int arcIndex;
	private static int animTick;
	static byte courtType;
	static byte ballSpeed2;
	static byte language;
	static int roundIndex;
	static short bounceOffset;
	static boolean lastStageFlag;
	private static byte aiLeft;
	private static byte aiRight;
	private static byte aiLevel;
	private static int comboCount;
	public static int[] comboCounts;
	private static int[] counts;
	private static int[] bonuses;
	private static int[] bounceCounts;
	private static int[][] shotMap;
	private static int[][] bounceMap;
	private static int[][] itemStats;
	public static int[] scoreDeltas;
	public static int[] angleTable;
	/**
	 * Same six-byte length as profileBytes.
	 */
	static final byte[] defaultProfile;
	static String[] helpLines;
	static String[][] helpPages;
	static int[] menuSlots;
	static int[] lossPoints;
	static int[] drawPoints;

	static {
		new StringBuffer();
		colorPalette2 = new int[32];
		directionsA = new int[8];
		directionsB = new int[8];
		soundLengths = new int[8];
		isLoaded = false;
		aiLevels = new int[5];
		// Only entry 1 starts at 1; the other four start at 0.
		menuLocks = new int[] { 0, 1, 0, 0, 0 };
		menuScroll = 0;
		barLevels = new int[4];
		colOffsets = new int[4];
		images = new Image[3];
		itemIds = new int[8];
		shotSequence = new byte[11];
		cells = new byte[8][2];
		// Ragged rows that halve in length: 8, 4 and then 2 entries.
		chartRows = new byte[][] { new byte[8], new byte[4], new byte[2] };
		flagsArray = new int[4];
		paused2 = false;
		playerName = "";
		aiLeft = -1;
		aiRight = -1;
		aiLevel = 100;
		comboCount = 0;
		comboCounts = new int[5];
		counts = new int[5];
		bonuses = new int[5];
		defaultProfile = new byte[6];
	}

	public GameCanvas() {
		// Runs before the game thread exists, so the thread never sees the earlier playback state.
		resetPlaybackState();
		running = true;
		gameState2 = 1;
		try {
			setFullScreenMode(true);
			// Thread.start makes the field writes above visible to the new thread; openSaveRecords
			// runs afterwards, while the thread may already be running. Any exception skips the
			// remaining steps.
			gameThread = new Thread(this);
			gameThread.start();
			openSaveRecords();
		} catch (Exception localException) {
		}
	}

	public static Image loadRgbImage(int[] pixels, int width, int height, boolean hasAlpha) {
		// Returns only once creation succeeds; an Error such as running out of memory frees caches
		// and collects garbage, then the loop tries again with the same arguments.
		for (;;)
			try {
				return Image.createRGBImage(pixels, width, height, hasAlpha);
			} catch (Error localError) {
				// out of memory: free caches and retry
				Balloon.releaseCaches(-1);
				collectGarbage();
			}
	}

	private static Image loadImage(byte[] data, int offset, int length) {
		for (;;)
			try {
				return Image.createImage(data, offset, length);
			} catch (Error localError) {
				Balloon.releaseCaches(-1);
				collectGarbage();
			}
	}

	public static Image createBlankImage(int width, int height) {
		for (;;)
			try {
				return Image.createImage(width, height);
			} catch (Error localError) {
				Balloon.releaseCaches(-1);
				collectGarbage();
			}
	}

	private static Player createPlayer(InputStream stream, String type) throws Exception {
		// Only Errors lead to a retry. Exceptions go straight to the caller through the second
		// catch.
		for (;;)
			try {
				return Manager.createPlayer(stream, type);
			} catch (Error localError) {
				Balloon.releaseCaches(-1);
				collectGarbage();
			} catch (Exception localException) {
				throw localException;
			}
	}

	/**
	 * Counts the entries of the 8-byte index records that share the same type byte and key prefix, and returns
	 * the highest sub-index plus one.
	 */
	private static int decodeRunLengthIntNumber(int index, int shift) {
		// Index records are 8 bytes: a type byte, a 4-byte key, a length byte and a 2-byte offset
		// into tableBytes.
		int count = 0;
		// With the next line, this clears the low shift bytes of the key. For shift 1, a key of
		// 0x01020304 becomes the prefix 0x01020300.
		int keyInt = readInt(rawData, index + 1) >>> (shift << 3);
		keyInt <<= shift << 3;
		byte keyByte = rawData[index];

		for (int offset = 0; index < rawData.length; ++offset) {
			// The scan stops at the first record whose type byte or masked key prefix differs from
			// the first record's.
			if (keyByte != rawData[(index + (offset * 8))]) {
				break;
			}

			int valueInt = readInt(rawData, 1 + index + (offset * 8));
			valueInt = valueInt >>> (shift << 3);
			valueInt <<= shift << 3;
			if (valueInt != keyInt) {
				break;
			}

			// shift-1 because the byte below the shared prefix differs for each element
			count = readInt(rawData, 1 + index + (offset * 8)) >>> (shift - 1 << 3) & 255;
		}

		return count + 1;
	}

	/**
	 * Unlike decodeRunLengthIntNumber, this returns how many consecutive records share the type
	 * byte and masked prefix, not a sub-index. readIntCube and readIntTensor use it to step past
	 * one sub-block.
	 */
	private static int countRepeats(int startIndex, int shiftLength) {
		int valueInt = readInt(rawData, startIndex + 1);
		valueInt = valueInt >>> (shiftLength << 3);
		valueInt <<= shiftLength << 3;
		byte valueByte = rawData[startIndex];

		int count;
		for (count = 0; startIndex < rawData.length; count++) {
			if (valueByte != rawData[(startIndex + count * 8)]) {
				break;
			}

			int firstValueInt = readInt(rawData, 1 + startIndex + count * 8);
			firstValueInt = firstValueInt >>> (shiftLength << 3);
			firstValueInt <<= shiftLength << 3;

			if (firstValueInt != valueInt) {
				break;
			}
		}

		return count;
	}

	private static int[] readIntArray(int startIndex, int bitIndex) {
		// The record's length byte sets the element count, and the signed short after it gives the
		// start position inside tableBytes.
		int[] intArray = new int[rawData[startIndex + 1 + 4]];
		short offset = readShort(rawData, startIndex + 1 + 4 + 1);

		for (int i = 0; i < intArray.length; i++) {
			// element width: 0 = byte, 1 = short, 2 = int
			switch (rawData[bitIndex]) {
				case 0:
					intArray[i] = tableBytes[offset + i];
					break;

				case 1:
					intArray[i] = readShort(tableBytes, offset + i * 2);
					break;

				case 2:
					intArray[i] = readInt(tableBytes, offset + i * 4);
					break;

				default:
					break;
			}

		}

		return intArray;
	}

	private static int[][] readIntMatrix(int startIndex, int typeFlagIndex) {
		// Sub-indices sit in the lowest key byte. Row i comes from the i-th consecutive record, so
		// rows must be stored one record each, in order.
		int numRows = decodeRunLengthIntNumber(startIndex, 1);

		int[][] matrix = new int[numRows][];
		for (int i = 0; i < numRows; ++i) {
			matrix[i] = readIntArray(startIndex + 8 * i, typeFlagIndex);
		}

		return matrix;
	}

	private static int[][][] readIntCube(int startIndex, int typeFlagIndex) {
		// The slice count comes from the second-lowest key byte. Within one slice, records share
		// everything above the lowest byte.
		int length = decodeRunLengthIntNumber(startIndex, 2);

		int[][][] cube = new int[length][][];
		for (int index = 0, i = 0; i < length; i++) {
			cube[i] = readIntMatrix(startIndex + 8 * index, typeFlagIndex);
			// Advances past this slice's rows. Slices of 3 and 2 rows start at records 0 and 3.
			int tempLength = countRepeats(startIndex + 8 * index, 1);
			index += tempLength;
		}

		return cube;
	}

	private static int[][][][] readIntTensor(int startIndex, int typeFlagIndex) {
		// The same scheme one level up: the block count comes from the third-lowest key byte, and
		// each block is stepped over by counting records that share the bytes above the lowest
		// two.
		int length = decodeRunLengthIntNumber(startIndex, 3);

		int[][][][] cube1 = new int[length][][][];
		for (int index = 0, i = 0; i < length; ++i) {
			cube1[i] = readIntCube(startIndex + 8 * index, typeFlagIndex);
			int tempLength = countRepeats(startIndex + 8 * index, 2);
			index += tempLength;
		}

		return cube1;
	}

	private static void loadTables() {
		// Both arrays must be set before any read below, because every reader indexes rawData and
		// tableBytes directly.
		tableBytes = readResource(2, (byte[]) null);
		rawData = readResource(3, (byte[]) null);
		// Each call pairs a record position with the position three before it, which holds the
		// element width.
		courtPoints = readIntMatrix(3, 0);
		itemCounts = readIntArray(118, 115);
		ballOffsets = readIntArray(129, 126);
		courtOffsets = readIntArray(140, 137);
		arcTable = readIntMatrix(151, 148);
		colorPalette = readIntArray(194, 191);
		netOffsets = readIntArray(205, 202);
		courtFrames = readIntMatrix(216, 213);
		matchScores = readIntMatrix(307, 304);
		ballFrames = readIntMatrix(390, 387);
		gridCells = readIntMatrix(417, 414);
		boardPositions = readIntArray(444, 441);
		animFrames = readIntMatrix(455, 452);
		levelTable = readIntMatrix(482, 479);
		bounceCounts = readIntArray(533, 530);
		shotMap = readIntMatrix(544, 541);
		readIntMatrix(1382, 1379);
		readIntMatrix(1425, 1422);
		bounceMap = readIntMatrix(1468, 1465);
		itemStats = readIntMatrix(1495, 1492);
		scoreDeltas = readIntArray(1602, 1599);
		angleTable = readIntArray(1613, 1610);
		GameData.table1624 = readIntArray(1624, 1621);
		GameData.table1635 = readIntArray(1635, 1632);
		GameData.table1646 = readIntArray(1646, 1643);
		GameData.table1657 = readIntArray(1657, 1654);
		GameData.table1668 = readIntArray(1668, 1665);
		GameData.table1679 = readIntArray(1679, 1676);
		GameData.table1690 = readIntArray(1690, 1687);
		GameData.table1701 = readIntArray(1701, 1698);
		GameData.table1712 = readIntArray(1712, 1709);
		GameData.table1723 = readIntArray(1723, 1720);
		GameData.table1734 = readIntArray(1734, 1731);
		GameData.table1745 = readIntArray(1745, 1742);
		GameData.table1756 = readIntArray(1756, 1753);
		GameData.table1767 = readIntArray(1767, 1764);
		GameData.table1778 = readIntArray(1778, 1775);
		GameData.table1789 = readIntArray(1789, 1786);
		GameData.table1800 = readIntArray(1800, 1797);
		readIntArray(1811, 1808);
		GameData.table1822 = readIntArray(1822, 1819);
		GameData.table1833 = readIntArray(1833, 1830);
		GameData.table1844 = readIntArray(1844, 1841);
		GameData.table1855 = readIntMatrix(1855, 1852);
		GameData.table1898 = readIntArray(1898, 1895);
		GameData.table1909 = readIntArray(1909, 1906);
		GameData.table1920 = readIntArray(1920, 1917);
		GameData.table1931 = readIntArray(1931, 1928);
		GameData.table1942 = readIntArray(1942, 1939);
		GameData.table1953 = readIntMatrix(1953, 1950);
		GameData.table2036 = readIntMatrix(2036, 2033);
		GameData.table2119 = readIntMatrix(2119, 2116);
		GameData.table2154 = readIntArray(2154, 2151);
		GameData.table2165 = readIntTensor(2165, 2162);
		GameData.table2648 = readIntMatrix(2648, 2645);
		GameData.table2683 = readIntMatrix(2683, 2680);
		GameData.table2710 = readIntMatrix(2710, 2707);
		GameData.table2781 = readIntCube(2781, 2778);
		GameScreen.trackCells = readIntMatrix(2912, 2909);
		GameScreen.table2977 = readIntArray(2977, 2974);

		// Releasing both arrays frees their memory; any later read through the helpers would fail
		// on null.
		tableBytes = null;
		rawData = null;
	}

	private static void loadNameLists() {
		// Starts as the identity mapping over eleven names; the loops below need at least indices
		// 0 to 10 in dataNames.
		nameOrder = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };
		dataNames = getStrings(1, 40, 50);
		helpTexts = getStrings(1, 52, 62);
		itemDescriptions = getStrings(1, 64, 74);
		labels2 = getStrings(1, 76, 80);
		if (bonusUnlocked) {
			// With bonusUnlocked set, the last description is replaced by a string chosen by
			// difficultyLevel.
			itemDescriptions[10] = getString(1, 115 + difficultyLevel);
		}
		// sort the indices alphabetically by name; the names are reloaded in their original order afterwards
		for (int i = 0; i <= 10; i++) {
			// An insertion sort that swaps the names and nameOrder together. Afterwards
			// nameOrder[k] holds the original index of the k-th name alphabetically: names "b",
			// "a", "c" give 1, 0, 2.
			for (int j = i; j > 0 && dataNames[j - 1].compareTo(dataNames[j]) > 0; j--) {
				swapInts(nameOrder, j, j - 1);
				swapObjects(dataNames, j, j - 1);
			}
		}
		// Restores the unsorted names, so nameOrder maps each sorted position to an index in this
		// array.
		dataNames = getStrings(1, 40, 50);
	}

	private static void drawLabel(String text, int x, int y, int width, int height, int textColor, Balloon font,
			int fillColor, int align) {
		// The background uses the textColor argument, while fillColor becomes the font palette
		// below; text is drawn only with a font and non-empty text.
		fillRect(textColor, x, y, width, height);

		if ((font != null) && (text != null) && (text.length() != 0)) {
			font.setPalette(fillColor);
			int textX = 0;
			int textY = 0;
			// With both 0x10 and 0x20 set, the text is anchored at the bottom row. Horizontal
			// placement follows 0x1 (centre), then 0x8 (right edge), else one pixel in from the
			// left; each anchor combines 0x20 with 0x1, 0x8 or 0x4.
			if (((align & 0x10) != 0) && ((align & 0x20) != 0)) {
				textY = y + (height - 1);
				int textAnchor = 0;

				if ((align & 0x1) != 0) {
					textX = x + width / 2;
					textAnchor = 0x21;
				} else if ((align & 0x8) != 0) {
					textX = x + width;
					textAnchor = 0x28;
				} else {
					textX = x + 1;
					textAnchor = 0x24;
				}
				font.drawString(graphics, text, textX, textY, textAnchor);
			} else if ((align & 0x4) != 0) {
				textX = x + 1;
				// Vertical midpoint: y 10 and height 15 give 10 + 7 = 17. The caller's align is
				// passed on unchanged.
				textY = y + (height - 1) / 2;
				font.drawString(graphics, text, textX, textY, align);
			} else if ((align & 0x1) != 0) {
				textX = x + width / 2;
				textY = y + (height - 1) / 2;
				font.drawString(graphics, text, textX, textY, align);
			}
		}
	}

	static void fillRect(int color, int x, int y, int width, int height) {
		// Leaves this colour set on the shared graphics, which must be assigned before any drawing
		// helper runs.
		graphics.setColor(color);
		graphics.fillRect(x, y, width, height);
	}

	private static void drawPanel(int panelColor, int borderColor, String text, int x, int y, int width, int height,
			int textHeight, Balloon font, int textColor, int align, boolean borderHighlight) {
		int borderColorFinal = borderColor;
		if (borderHighlight) {
			borderColorFinal = 16773120;
		}

		// The border is a single fill one pixel larger on every side, so whatever is not painted
		// over inside keeps the border colour. With x 10, y 20, width 50, height 30, it covers 9,
		// 19, 52 by 32.
		fillRect(borderColorFinal, x - 1, y - 1, width + 2, height + 2);

		// With textHeight 0, nothing is drawn inside and the whole panel stays the border colour.
		// The header uses borderColor even when the highlight changed the outer colour.
		if (textHeight != 0) {
			drawLabel(text, x, y, width, textHeight, borderColor, font, textColor, align);

			y += textHeight;
			// The body starts below the header: with textHeight 12, the earlier example's body
			// runs from y 32 with height 18.
			height -= textHeight;
			fillRect(panelColor, x, y, width, height);
		}
	}

	private static void openSaveRecords() {
		try {
			RecordStore rs = RecordStore.openRecordStore("_tennis", true);

			int numRecords = rs.getNumRecords();
			// Any count other than 12 means the layout is unexpected; a non-empty store is deleted
			// and recreated, so the added records get IDs 1 to 12 on a new store.
			if (numRecords != 12) {
				if (numRecords != 0) {
					// an open store cannot be deleted
					rs.closeRecordStore();
					RecordStore.deleteRecordStore("_tennis");
					rs = RecordStore.openRecordStore("_tennis", true);
				}
				for (int i = 0; i < 12; i++) {
					byte[] buffer = new byte[0];
					rs.addRecord(buffer, 0, buffer.length);
				}
			}
			rs.closeRecordStore();
		} catch (Exception localException) {
		}
	}

	static boolean hasRecord(int slot) {
		try {
			RecordStore rs = RecordStore.openRecordStore("_tennis", true);

			// A zero-length record counts as absent, which is exactly what openSaveRecords and
			// clearRecord leave behind.
			byte[] data = (rs.getRecordSize(slot) != 0) ? rs.getRecord(slot) : null;

			rs.closeRecordStore();

			return data != null;
		} catch (Exception localException) {
		}
		// Also returned when the store or the record ID cannot be read.
		return false;
	}

	private static void clearRecord(int slot) {
		// Slots 2, 3 and 5 reset their in-memory data before the stored bytes are blanked; other
		// slots only lose their bytes.
		switch (slot) {
			case 2:
				resetState();
				break;
			case 3:
				resetBoard();
				break;
			case 5:
				resetBoard();
				break;
			default:
				break;
		}

		try {
			// Opened with create set to false, so this step does nothing if the store is missing.
			RecordStore rs = RecordStore.openRecordStore("_tennis", false);

			byte[] buffer = new byte[0];
			// Writing zero bytes makes hasRecord report this slot as absent afterwards.
			rs.setRecord(slot, buffer, 0, buffer.length);
			rs.closeRecordStore();
		} catch (Exception localException) {
		}
	}

}

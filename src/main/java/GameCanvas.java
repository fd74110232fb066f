/*
 * Runs the game on a thread started by the canvas constructor, turns packed binary resources into
 * lookup tables, draws text labels and bordered panels, and keeps a twelve-record save store.
 * Image and sound-player creation loop until they succeed: each failure with an Error frees
 * Sprite caches and calls collectGarbage before trying again. loadTables sets tableBytes (the
 * value pool) and rawData (the index of 8-byte records), reads every table through the readInt
 * helpers, then drops both arrays, so those helpers work only inside that call. Each save-store
 * operation opens and closes the store itself, and clearRecord resets matching in-memory state
 * before blanking its record.
 */
/*
 * Keeps all game, menu and save state in static fields that the screen handlers share.
 * saveOrLoadRecord copies groups of those fields to or from one record of the "_tennis" record
 * store, using a fixed byte layout chosen by record id. paint runs one frame: it replays a pending
 * key, calls updateScreen, clears held keys and then advances frameTick. The fade and slide
 * helpers draw onto the Graphics that paint stores in graphics, so they only work while a paint is
 * running. The menu handlers read a choice and set screenState to pick the next screen.
 */
/*
 * Drives a canvas game's loading screens, title screen, menus and the switch into and out of play,
 * all through static state keyed by screenState. A frame with a loading target in loadTarget calls
 * updateLoading, which polls one loader per call (loadMenuStep, the game screen or RandomSource) and
 * draws a progress bar until the loader returns -1; screenState then becomes loadTarget. The show
 * and start methods rebuild menu data, set screenState to a new state id and set needsRedraw so the
 * next paint redraws fully. startMatch and unloadMenus free what loadMenuStep loaded before play
 * starts.
 */
/*
 * Runs the main menu, the scrolling credits and the player-selection screens of the game canvas,
 * and draws the boxes, cards and lists those screens use. All state is in static fields shared by
 * the per-frame update methods and the drawing helpers. Each update reads the bit masks in
 * keyState and changes screenState, gameMode or menuSelection. It repaints the static parts only when
 * needsRedraw is set or a pick has just been made, then clears the flag. Player data sits in
 * parallel arrays indexed by player number 0 to 9, which the card, carousel and slot-list helpers
 * read. Portraits depend on per-player palettes being loaded into a sprite slot before they are
 * drawn.
 */
/*
 * Runs a knockout tournament mode and a name-entry keyboard on an MIDP canvas. resetTournament empties
 * the bracket, and assignSlots fills the entrant slots held in slotEntrants and nameParts. Each finished
 * player match goes through submitPair: it first settles the computer-only matches of that round
 * in resolveRound, then records the player's score pair in bracketResults, and on a win calls
 * advanceRound to move into the next round or a freshly drawn bracket. updateBracket paints the bracket
 * from bracketResults, handles the continue and retry keys, and copies the player's and opponent's slot
 * data into public fields before startMatch. updateEntrantPicker drives entrant selection, and
 * drawKeyboardScreen edits playerName.
 */
/*
 * Runs the menu and setup screens of a canvas game: a new-or-saved chooser for save records 2 and
 * 5, a stats card, a team editor with six color slots and a formation, a scrollable grid of stages
 * with three cells each, and pop-up choice and message boxes. All state is static and shared.
 * keyState holds the current key bits, menuSelection, cursorIndex and careerDifficulty hold cursors,
 * and hubBox selects the open message box while hubStep receives a result code. Each update method
 * checks keys first, then either changes state and returns or redraws into the shared graphics.
 * The prepare methods must run before their screens so that defaultSlot exists and any saved record
 * and palette are loaded.
 */
/*
 * Bundles shared static services for the game on one canvas: a string-table loader that splits
 * zero-terminated byte packs into per-stage label arrays, integer math helpers, timed floating
 * text bubbles, a twelve-slot object reuse pool, sound playback through a single MMAPI Player, and
 * a key-driven option menu. Nearly all state is static, so every caller shares one set of tables,
 * one player and one menu selection. initSounds must load the cached sound bytes before playSample
 * can start anything, and onLoopTick counts frames to restart a track that should repeat.
 * setMenuData must store the menu arrays before updateGridMenu, which reads them with the current
 * keyState and returns a code for the key action.
 */

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * Serves as the drawing surface, as the Runnable for the game thread and as a media
 * PlayerListener; nearly all state is static, so the static helpers work without an instance.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
	/**
	 * Indexed by the value mimeForTrack returns; index 0 is the empty type, which loadSoundData
	 * treats as "no sound" and never loads.
	 */
	public static final String[] mimeTypes = { "", "audio/x-wav", "audio/midi", "audio/amr" };
	static String[] categoryNames = null;
	static int[] playerCategories;
	static int[] playerHeights;
	static int[] playerWeights;
	static int[] playerRanks;
	static String[] playerNames = null;
	static String[] playerDescriptions = null;
	static String[] namePrefixes;
	static String[] nameSuffixes;
	static int[] playerRatings;
	static int[][] baseStatsA;
	static int[][] baseStatsB;
	static int[][] difficultyBonusA;
	static int[][] difficultyBonusB;
	static int[] levelThresholds;
	static String[] statNames = null;
	static int[][] styleStats;
	static int[] nameOrder;
	public static int slideInset = 0;
	public static int slideLineX = 0;
	public static int slideStep;
	public static boolean slideDone;
	static int[] drillIds;
	/**
	 * Created lazily from the "/s1" resources by loadColors and kept across calls, so their
	 * palettes are read without reloading.
	 */
	private static Sprite[] partSprites = new Sprite[6];
	public static int[][] colorOptions;
	/**
	 * Six bytes stored at offsets 7 to 12 of record 2.
	 */
	public static byte[] colorSlots = new byte[6];
	/**
	 * A permutation of the six indices 0 to 5, matching the six entries of partSprites and
	 * colorSlots.
	 * Maps a color-slot row (0 to 5) to the colorSlots entry and colorOptions row it edits.
	 */
	private static int[] slotOrder = { 2, 0, 1, 5, 4, 3 };
	public static boolean newItemSeen = false;
	public static boolean extraUnlocked = false;
	/**
	 * Filled in loading step 21 only when extraUnlocked is set, and cleared by unloadMenus under the
	 * same test.
	 */
	private static byte[][] chunkData;
	private static Image backBuffer;
	private static Sprite extraSprite;
	private static Animation extraAnim1;
	private static Animation extraAnim0;
	static String[] linkValues;
	public static int[][] linkGroups;
	public static int matchState = 0;
	public static int currentKey = 0;
	public static int linkGroupCount = 0;
	public static String lastMessage = null;
	private static int difficulty2;
	private static int stepCount = 4;
	/**
	 * Raised in updateCredits to at least the small font's line height plus 5, so the gap between
	 * lines never falls below the text height.
	 */
	static int creditsLineHeight = 10;
	/**
	 * Pixels scrolled per frame, kept between 1 and 8 by the credits key handling.
	 */
	static int creditsSpeed = 2;
	static String[] creditsLines;
	static int creditsScrollY;
	static int creditsState;
	static int scrollOffset;
	/**
	 * Read once when the class loads; when the property is absent the credits leave their third
	 * line unchanged.
	 * Read once, when the class is initialised, from the application properties.
	 */
	static String version = GloftTO2007.instance.getAppProperty("MIDlet-Version");
	/**
	 * Reset to zero each time updateBracket runs; the selector is drawn only when coordinates[0] is
	 * nonzero afterwards and the player has just won.
	 */
	private static int[] coordinates = new int[2];
	private static boolean highlightOn;
	private static boolean traceDone;
	private static int traceTicks;
	/**
	 * Rows of [current index, option count]. Row 0 picks the team, row 1 the formation, and rows 2
	 * to 7 follow menuSelection 1 to 6 in updatePlayerEditor.
	 */
	private static byte[][] editorOptions;
	private static Animation activePanel;
	private static Animation bottomBar;
	/**
	 * Becomes true once the team editor cursor reaches row 7 and stays true, so confirming only
	 * works after the formation row has been visited.
	 */
	private static boolean confirmPending;
	private static boolean confirmOpen;
	private static int cursorIndex = 0;
	private static int fadeTicks2 = 0;
	static int leftPlayerY;
	static int rightPlayerY;
	static int[] fieldColors;
	static byte[][] packEntries;
	static InputStream resourceStream;
	/**
	 * Per stage (0 to 4): raw string bytes, then their end offsets. Both are held only while
	 * loadStringTable decodes into labelTable, then set to null.
	 */
	private static byte[][] stringBytes = new byte[5][];
	private static short[][] stringEnds = new short[5][];
	static String[][] labelTable = new String[5][];
	/**
	 * Seeded from the clock, so each launch produces a different sequence.
	 */
	private static final Random random = new Random(System.currentTimeMillis());
	private static final String[] bubbleTexts = new String[GameCanvas.MAX_NUMBER_BUBBLES];
	private static final Sprite[] bubbles = new Sprite[GameCanvas.MAX_NUMBER_BUBBLES];
	/**
	 * Each of the eight bubble slots has five timer ints, parallel to bubbleTexts and bubbles.
	 * Per bubble slot: [0] world x, [1] world y, [2] lifetime in ticks, [3] first visible
	 * frameTick, [4] colour.
	 */
	private static final int[][] bubbleTimers = new int[GameCanvas.MAX_NUMBER_BUBBLES][5];
	private static Object[] cache = new Object[12];
	/**
	 * Parallel to cache: one flag byte for each of its twelve entries.
	 * Parallel to cache: 1 means retained, -1 means free for reuse by findPooled, 0 means empty.
	 */
	private static byte[] poolFlags = new byte[12];
	static Graphics graphics;
	/**
	 * A track stopped by a pause, waiting to be replayed by the next paint; -1 means none is waiting.
	 */
	private static int resumeTrack = -1;
	private static int currentTrack;
	private static int loopTrack;
	private static int loopsLeft;
	private static int loopInterval;
	/**
	 * Sound state. currentTrack is the playing track or -1, loopTrack is the track to repeat, loopsLeft is the
	 * plays left, loopInterval is the gap in ticks and loopTicks counts ticks since the last play.
	 */
	private static int loopTicks;
	/**
	 * Sound bytes per track id (22 slots), kept only for tracks with a non-zero MIME type; null
	 * until loadSoundData runs.
	 */
	private static byte[][] soundData;
	private static javax.microedition.media.Player player;
	static int playCount;
	public static final int[] scratchInts;
	/**
	 * Scratch buffers for readSlot and writeSlot: advanceRound copies the player's slot into A and,
	 * in extended mode, the partner's slot into B while the bracket is cleared.
	 */
	public static final int[] scratchA;
	public static final int[] scratchB;
	public static final int[] scratchC;
	public static byte[] tableBytes;
	public static byte[] rawData;
	public static boolean running;
	/**
	 * True while paint runs, so a nested paint call returns at once.
	 */
	private static boolean inPaint;
	private static Thread gameThread;
	/**
	 * Counts unpaused frames; interruptTick is checked against it as a frame deadline.
	 */
	public static int frameTick;
	/**
	 * Stays at the current step until loadMenuStep performs it; the switch acts only on odd values,
	 * and even values fall to the default garbage collection.
	 */
	static int loadStep;
	/**
	 * State that updateLoading moves screenState to once the loader it selects returns -1.
	 */
	static int loadTarget;
	static Image backgroundImage;
	private static int tickerOffset;
	public static Sprite smallFont;
	public static Sprite itemFont;
	public static Sprite buttonFont;
	public static Sprite bodyFont;
	public static Sprite hudSprite;
	public static Sprite clockFont;
	public static Sprite bgSprite;
	public static Sprite overlaySprite;
	public static Sprite menuPieces;
	public static Sprite iconSprite;
	private static Sprite actorSprite;
	private static Sprite actorActionSprite;
	public static Sprite paletteSprite;
	static Sprite infoLabel;
	static int keyState;
	static int keysHeld;
	static int keysReleased;
	static int pendingReleases;
	static int keyHistory;
	static int lastState;
	/**
	 * Screen selector tested by the drawing helpers; the main menu sets it directly to 29 or 38
	 * for some entries.
	 */
	static int screenState;
	/**
	 * Derived from the main menu choice plus 4, or 100 for the extra entry; it decides which setup
	 * path runs and how selection behaves.
	 */
	public static int gameMode;
	public static long startTime;
	/**
	 * Set by playMatchFrame and read in loading step 16, where a non-zero value forces hint 5 in
	 * place of a random hint.
	 */
	private static int wonEasily;
	public static GameScreen matchScreen;
	public static int[] matchOptions;
	private static String[][] menuLabels;
	public static int[] userOptions;
	private static String[][] menuOptions;
	static RandomSource randomSource;
	public static int menuSelection;
	public static int menuIndex2;
	/**
	 * Slot positions that advanceCursor skips; null means nothing is skipped.
	 */
	private static int[] cursorList;
	private static String[] listItems;
	public static String listTitle;
	private static int downMask;
	private static int cursorDepth;
	private static int[] cursorStack;
	private static int[] colOffsets;
	private static boolean confirmingExit;
	private static Animation defaultSlot;
	private static Animation bottomPanel;
	/**
	 * Holds -1 until the first player of a singles pairing is picked; the cards, palettes and
	 * attribute box all branch on it.
	 */
	private static int firstPick;
	private static Image[] images;
	public static int playerId;
	public static int opponentId;
	public static int opponentNamePrefix;
	public static int opponentNameSuffix;
	public static int partnerId;
	public static int partnerNamePrefix;
	public static int partnerNameSuffix;
	public static int opponentPartnerId;
	public static int opponentPartnerNamePrefix;
	public static int opponentPartnerNameSuffix;
	static Sprite[] labelSlots;
	/**
	 * Result of the last submitted match: 0 when none yet, 1 for a win, -1 for a loss.
	 */
	private static int lastResult;
	/**
	 * Slot of the player, -1 until assignSlots or updateEntrantPicker places one.
	 */
	public static int playerSlot;
	/**
	 * Player per slot-list row, where -1 marks an empty row drawn without a name.
	 * Entrant id held by each slot, -1 when empty; ids 0 to 9 index entrantPlaced, and id 10 gets a
	 * fixed strength in entrantStrength.
	 */
	public static int[] slotEntrants;
	/**
	 * One flag per entrant id 0 to 9, where 1 means the id is already placed. clearSlots does not
	 * reset it, so ids stay taken across stages until resetTournament.
	 */
	public static byte[] entrantPlaced;
	/**
	 * Per row, a prefix and a suffix index into namePrefixes and nameSuffixes; a prefix of -1
	 * means the player's own name is used.
	 * Per slot, -1 when unset; assignSlots keeps every set pair distinct, and
	 * a set pair lowers the slot's strength to 66 percent in entrantStrength.
	 */
	public static byte[][] nameParts;
	/**
	 * Results per bracket row: row 0 has 8 positions, row 1 has 4 and row 2 has 2. A row of all
	 * zeros is unplayed; the winner of a pair holds the larger value, which is 2 for simulated
	 * matches and the actual score for the player's.
	 */
	public static byte[][] bracketResults;
	/**
	 * Stage counter raised by advanceRound; the higher it is, the likelier assignSlots gives empty
	 * slots an unused id.
	 */
	public static int stageIndex;
	public static int roundsWon;
	/**
	 * Total number of rounds, set by resetTournament; roundsWon counts the rounds won so far.
	 */
	public static int totalRounds;
	/**
	 * Rounds per stage: 3 normally, 2 in extended mode.
	 */
	public static int roundsPerStage;
	static int tournamentId;
	static int[][] tournamentTable;
	/**
	 * Doubles picks in the order they are made, with -1 for a slot not yet filled; the last empty
	 * slot is never stored because that pick starts the match.
	 */
	public static int[] doublesPicks;
	/**
	 * Set to request a full repaint; each screen's update clears it after drawing, so later frames
	 * repaint only the animated parts.
	 */
	public static boolean needsRedraw;
	public static boolean soundReady;
	public static boolean wasInterrupted;
	public static boolean gamePaused;
	/**
	 * The frame at which a pause interrupted the game, 0 for none; consumeInterrupt reads and clears
	 * it, and paint clears it once frameTick passes it.
	 */
	static int interruptTick;
	/**
	 * Fade state: fadeLength is the fade length in ticks (0 means no fade), fadeStep the ticks
	 * done so far, and fadeIn the direction.
	 */
	private static int fadeStep;
	private static int fadeLength;
	private static boolean fadeIn;
	static boolean careerMode;
	static String playerName;
	static byte careerNation;
	static byte styleIndex;
	/**
	 * Keyboard grid of character codes, indexed by row (keyboardRow) and column (keyboardColumn); cells
	 * holding 32 are skipped by the cursor, and 'b' deletes.
	 */
	private static int[][] keyboardKeys;
	private static int keyboardRow;
	private static int keyboardColumn;
	static byte currentWeek;
	static byte currentChoice;
	static byte firstVisibleWeek;
	static int careerDifficulty;
	static short careerMatchTime;
	static boolean lastStageFlag;
	/**
	 * Message-box selector read by drawConfirmBox. A value of -1 means no box is open and the
	 * cursor keys stay active.
	 */
	private static byte hubBox;
	private static byte hubStep;
	/**
	 * Percentage that drawSummary turns into a bar of up to 40 pixels. resetCareer sets it to 100.
	 */
	private static byte fitnessPercent;
	private static int experiencePoints;
	public static int[] careerStats;
	private static int[] savedCounts;
	private static int[] counts;
	private static int[] eventIcons;
	/**
	 * Per week, three cells holding an event id or -1 for an empty cell. An id indexes eventStats
	 * and eventIcons and picks the text string 143 + id.
	 */
	private static int[][] weekEvents;
	private static int[][] difficultyRates;
	private static int[][] eventStats;
	public static int[] fitnessCosts;
	public static int[] angleTable;
	/**
	 * Same six-byte length as colorSlots.
	 * The array is final, but loading record 2 overwrites its six bytes.
	 */
	static final byte[] careerRecord;
	static String[] gridLabels;
	static String[][] gridOptions;
	static int[] gridValues;
	static int[] gridColumnWidths;
	static int[] gridSkipped;
	private static final int MAX_NUMBER_BUBBLES = 8;

	static {
		scratchInts = new int[32];
		scratchA = new int[8];
		scratchB = new int[8];
		scratchC = new int[8];
		inPaint = false;
		matchOptions = new int[5];
		// Only entry 1 starts at 1; the other four start at 0.
		userOptions = new int[] { 0, 1, 0, 0, 0 };
		menuSelection = 0;
		cursorStack = new int[4];
		colOffsets = new int[4];
		images = new Image[3];
		slotEntrants = new int[8];
		entrantPlaced = new byte[11];
		nameParts = new byte[8][2];
		// Ragged rows that halve in length: 8, 4 and then 2 entries.
		bracketResults = new byte[][] { new byte[8], new byte[4], new byte[2] };
		doublesPicks = new int[4];
		gamePaused = false;
		playerName = "";
		hubBox = -1;
		hubStep = -1;
		fitnessPercent = 100;
		experiencePoints = 0;
		careerStats = new int[5];
		savedCounts = new int[5];
		counts = new int[5];
		careerRecord = new byte[6];
	}

	public GameCanvas() {
		// Runs before the game thread exists, so the thread never sees the earlier playback state.
		resetPlaybackState();
		running = true;
		screenState = 1;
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
				Sprite.releaseCaches(-1);
				collectGarbage();
			}
	}

	private static Image loadImage(byte[] data, int offset, int length) {
		for (;;)
			try {
				return Image.createImage(data, offset, length);
			} catch (Error localError) {
				Sprite.releaseCaches(-1);
				collectGarbage();
			}
	}

	public static Image createBlankImage(int width, int height) {
		for (;;)
			try {
				return Image.createImage(width, height);
			} catch (Error localError) {
				Sprite.releaseCaches(-1);
				collectGarbage();
			}
	}

	private static javax.microedition.media.Player createPlayer(InputStream stream, String type) throws Exception {
		// Only Errors lead to a retry. Exceptions go straight to the caller through the second
		// catch.
		for (;;)
			try {
				return Manager.createPlayer(stream, type);
			} catch (Error localError) {
				Sprite.releaseCaches(-1);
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
		int keyInt = readIntLE(rawData, index + 1) >>> (shift << 3);
		keyInt <<= shift << 3;
		byte keyByte = rawData[index];

		for (int offset = 0; index < rawData.length; ++offset) {
			// The scan stops at the first record whose type byte or masked key prefix differs from
			// the first record's.
			if (keyByte != rawData[(index + (offset * 8))]) {
				break;
			}

			int valueInt = readIntLE(rawData, 1 + index + (offset * 8));
			valueInt = valueInt >>> (shift << 3);
			valueInt <<= shift << 3;
			if (valueInt != keyInt) {
				break;
			}

			// shift-1 because the byte below the shared prefix differs for each element
			count = readIntLE(rawData, 1 + index + (offset * 8)) >>> (shift - 1 << 3) & 255;
		}

		return count + 1;
	}

	/**
	 * Unlike decodeRunLengthIntNumber, this returns how many consecutive records share the type
	 * byte and masked prefix, not a sub-index. readIntCube and readIntTensor use it to step past
	 * one sub-block.
	 */
	private static int countRepeats(int startIndex, int shiftLength) {
		int valueInt = readIntLE(rawData, startIndex + 1);
		valueInt = valueInt >>> (shiftLength << 3);
		valueInt <<= shiftLength << 3;
		byte valueByte = rawData[startIndex];

		int count;
		for (count = 0; startIndex < rawData.length; count++) {
			if (valueByte != rawData[(startIndex + count * 8)]) {
				break;
			}

			int firstValueInt = readIntLE(rawData, 1 + startIndex + count * 8);
			firstValueInt = firstValueInt >>> (shiftLength << 3);
			firstValueInt <<= shiftLength << 3;

			if (firstValueInt != valueInt) {
				break;
			}
		}

		return count;
	}

	private static int[] readIntArray(int startIndex, int widthIndex) {
		// The record's length byte sets the element count, and the signed short after it gives the
		// start position inside tableBytes.
		int[] intArray = new int[rawData[startIndex + 1 + 4]];
		short offset = readShort(rawData, startIndex + 1 + 4 + 1);

		for (int i = 0; i < intArray.length; i++) {
			// element width: 0 = byte, 1 = short, 2 = int
			switch (rawData[widthIndex]) {
				case 0:
					intArray[i] = tableBytes[offset + i];
					break;

				case 1:
					intArray[i] = readShort(tableBytes, offset + i * 2);
					break;

				case 2:
					intArray[i] = readIntLE(tableBytes, offset + i * 4);
					break;

				default:
					break;
			}

		}

		return intArray;
	}

	private static int[][] readIntMatrix(int startIndex, int widthIndex) {
		// Sub-indices sit in the lowest key byte. Row i comes from the i-th consecutive record, so
		// rows must be stored one record each, in order.
		int numRows = decodeRunLengthIntNumber(startIndex, 1);

		int[][] matrix = new int[numRows][];
		for (int i = 0; i < numRows; ++i) {
			matrix[i] = readIntArray(startIndex + 8 * i, widthIndex);
		}

		return matrix;
	}

	private static int[][][] readIntCube(int startIndex, int widthIndex) {
		// The slice count comes from the second-lowest key byte. Within one slice, records share
		// everything above the lowest byte.
		int length = decodeRunLengthIntNumber(startIndex, 2);

		int[][][] cube = new int[length][][];
		for (int index = 0, i = 0; i < length; i++) {
			cube[i] = readIntMatrix(startIndex + 8 * index, widthIndex);
			// Advances past this slice's rows. Slices of 3 and 2 rows start at records 0 and 3.
			index += countRepeats(startIndex + 8 * index, 1);
		}

		return cube;
	}

	private static int[][][][] readIntTensor(int startIndex, int widthIndex) {
		// The same scheme one level up: the block count comes from the third-lowest key byte, and
		// each block is stepped over by counting records that share the bytes above the lowest
		// two.
		int length = decodeRunLengthIntNumber(startIndex, 3);

		int[][][][] blockCubes = new int[length][][][];
		for (int index = 0, i = 0; i < length; ++i) {
			blockCubes[i] = readIntCube(startIndex + 8 * index, widthIndex);
			index += countRepeats(startIndex + 8 * index, 2);
		}

		return blockCubes;
	}

	private static void loadTables() {
		// Both arrays must be set before any read below, because every reader indexes rawData and
		// tableBytes directly.
		tableBytes = readResource(2, null);
		rawData = readResource(3, null);
		// Each call pairs a record position with the position three before it, which holds the
		// element width.
		tournamentTable = readIntMatrix(3, 0);
		playerWeights = readIntArray(118, 115);
		playerRanks = readIntArray(129, 126);
		playerHeights = readIntArray(140, 137);
		keyboardKeys = readIntMatrix(151, 148);
		playerCategories = readIntArray(194, 191);
		playerRatings = readIntArray(205, 202);
		baseStatsA = readIntMatrix(216, 213);
		baseStatsB = readIntMatrix(307, 304);
		difficultyBonusA = readIntMatrix(390, 387);
		difficultyBonusB = readIntMatrix(417, 414);
		levelThresholds = readIntArray(444, 441);
		styleStats = readIntMatrix(455, 452);
		colorOptions = readIntMatrix(482, 479);
		eventIcons = readIntArray(533, 530);
		weekEvents = readIntMatrix(544, 541);
		readIntMatrix(1382, 1379);
		readIntMatrix(1425, 1422);
		difficultyRates = readIntMatrix(1468, 1465);
		eventStats = readIntMatrix(1495, 1492);
		fitnessCosts = readIntArray(1602, 1599);
		angleTable = readIntArray(1613, 1610);
		GameData.runSpeedTable = readIntArray(1624, 1621);
		GameData.shotCurveTable = readIntArray(1635, 1632);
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
		GameData.shotProfiles = readIntMatrix(1855, 1852);
		GameData.trainingBallFrames = readIntArray(1898, 1895);
		GameData.trainingMeterSteps = readIntArray(1909, 1906);
		GameData.trainingTargetRadii = readIntArray(1920, 1917);
		GameData.table1931 = readIntArray(1931, 1928);
		GameData.table1942 = readIntArray(1942, 1939);
		GameData.table1953 = readIntMatrix(1953, 1950);
		GameData.table2036 = readIntMatrix(2036, 2033);
		GameData.table2119 = readIntMatrix(2119, 2116);
		GameData.table2154 = readIntArray(2154, 2151);
		GameData.table2165 = readIntTensor(2165, 2162);
		GameData.table2648 = readIntMatrix(2648, 2645);
		GameData.aiDifficultySettings = readIntMatrix(2683, 2680);
		GameData.trainingDrills = readIntMatrix(2710, 2707);
		GameData.table2781 = readIntCube(2781, 2778);
		GameScreen.lineShapes = readIntMatrix(2912, 2909);
		GameScreen.surfaceData = readIntArray(2977, 2974);

		// Releasing both arrays frees their memory; any later read through the helpers would fail
		// on null.
		tableBytes = null;
		rawData = null;
	}

	private static void loadNameLists() {
		// Starts as the identity mapping over eleven names; the loops below need at least indices
		// 0 to 10 in categoryNames.
		nameOrder = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };
		categoryNames = getStrings(1, 40, 50);
		playerNames = getStrings(1, 52, 62);
		playerDescriptions = getStrings(1, 64, 74);
		statNames = getStrings(1, 76, 80);
		if (careerMode) {
			// With careerMode set, the last name is the career player's and the last
			// description is replaced by a string chosen by styleIndex.
			playerDescriptions[10] = getString(1, 115 + styleIndex);
			playerNames[10] = playerName;
		}
		// sort the indices alphabetically by name; the names are reloaded in their original order afterwards
		for (int i = 0; i <= 10; i++) {
			// An insertion sort that swaps the names and nameOrder together. Afterwards
			// nameOrder[k] holds the original index of the k-th name alphabetically: names "b",
			// "a", "c" give 1, 0, 2.
			for (int j = i; j > 0 && categoryNames[j - 1].compareTo(categoryNames[j]) > 0; j--) {
				swapInts(nameOrder, j, j - 1);
				swapObjects(categoryNames, j, j - 1);
			}
		}
		// Restores the unsorted names, so nameOrder maps each sorted position to an index in this
		// array.
		categoryNames = getStrings(1, 40, 50);
	}

	private static void drawLabel(String text, int x, int y, int width, int height, int backgroundColor, Sprite font,
			int fontPalette, int align) {
		// Text is drawn only with a font and non-empty text.
		fillRect(backgroundColor, x, y, width, height);

		if ((font != null) && (text != null) && (text.length() != 0)) {
			font.setPalette(fontPalette);
			int textX = 0;
			int textY = 0;
			// With both TOP and BOTTOM set, the text is anchored at the bottom row. Horizontal
			// placement follows HCENTER, then RIGHT, else one pixel in from the left.
			if (((align & Graphics.TOP) != 0) && ((align & Graphics.BOTTOM) != 0)) {
				textY = y + (height - 1);
				int textAnchor = 0;

				if ((align & Graphics.HCENTER) != 0) {
					textX = x + width / 2;
					textAnchor = Graphics.BOTTOM | Graphics.HCENTER;
				} else if ((align & Graphics.RIGHT) != 0) {
					textX = x + width;
					textAnchor = Graphics.BOTTOM | Graphics.RIGHT;
				} else {
					textX = x + 1;
					textAnchor = Graphics.BOTTOM | Graphics.LEFT;
				}
				font.drawString(graphics, text, textX, textY, textAnchor);
			} else if ((align & Graphics.LEFT) != 0) {
				textX = x + 1;
				// Vertical midpoint: y 10 and height 15 give 10 + 7 = 17. The caller's align is
				// passed on unchanged.
				textY = y + (height - 1) / 2;
				font.drawString(graphics, text, textX, textY, align);
			} else if ((align & Graphics.HCENTER) != 0) {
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
			int headerHeight, Sprite font, int fontPalette, int align, boolean borderHighlight) {
		int borderColorFinal = borderColor;
		if (borderHighlight) {
			borderColorFinal = 16773120;
		}

		// The border is a single fill one pixel larger on every side, so whatever is not painted
		// over inside keeps the border colour. With x 10, y 20, width 50, height 30, it covers 9,
		// 19, 52 by 32.
		fillRect(borderColorFinal, x - 1, y - 1, width + 2, height + 2);

		// With headerHeight 0, nothing is drawn inside and the whole panel stays the border colour.
		// The header uses borderColor even when the highlight changed the outer colour.
		if (headerHeight != 0) {
			drawLabel(text, x, y, width, headerHeight, borderColor, font, fontPalette, align);

			y += headerHeight;
			// The body starts below the header: with headerHeight 12, the earlier example's body
			// runs from y 32 with height 18.
			height -= headerHeight;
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

	static void clearRecord(int slot) {
		// Slots 2, 3 and 5 reset their in-memory data before the stored bytes are blanked; other
		// slots only lose their bytes.
		switch (slot) {
			case 2:
				resetCareer();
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

    // Loads (save == false) or stores (save == true) one record of the "_tennis" record store.
    static boolean saveOrLoadRecord(boolean save, int recordId) {
        boolean success = true;
        RecordStore store = null;
        try {
            // The true flag creates the store if it is missing.
            store = RecordStore.openRecordStore("_tennis", true);
            switch (recordId) {
                // Layout: playCount as a short at 0, then userOptions[0..4] as single bytes at 2..6.
                case 1: {
                    byte[] data = new byte[7];
                    if (save) {
                        // The cast keeps only 16 bits, so a playCount above 32767 reads back as a
                        // negative value.
                        writeShort(data, 0, (short) playCount);
                        for (int i = 0; i < 5; i++) {
                            data[2 + i] = (byte) userOptions[i];
                        }
                        store.setRecord(recordId, data, 0, 7);
                        break;
                    }
                    store.getRecord(recordId, data, 0);
                    playCount = readShort(data, 0);
                    for (int i = 0; i < 5; i++) {
                        // userOptions[0] is not restored on load; updateSoundPrompt sets it from a
                        // key press instead.
                        if (i != 0) {
                            userOptions[i] = data[2 + i];
                        }
                    }
                    break;
                }
                // Layout: 0 styleIndex, 1..6 name, 7..12 colorSlots, 13..16 four setting bytes,
                // 17..20 experiencePoints, 21..25 careerStats, 26..35 savedCounts as shorts, 36 fitnessPercent,
                // 37..42 careerRecord, 43..47 level flags.
                case 2: {
                    byte[] data = new byte[48];
                    if (save) {
                        data[0] = styleIndex;
                        data[13] = careerNation;
                        data[14] = currentWeek;
                        data[15] = currentChoice;
                        data[16] = firstVisibleWeek;
                        data[36] = fitnessPercent;
                        writeInt(data, 17, experiencePoints);
                        System.arraycopy(colorSlots, 0, data, 7, 6);
                        System.arraycopy(careerRecord, 0, data, 37, 6);
                        System.arraycopy(RandomSource.unlockedLevels, 0, data, 43, 5);
                        for (int i = 0; i < 5; i++) {
                            data[21 + i] = (byte) careerStats[i];
                            writeShort(data, 26 + 2 * i, (short) savedCounts[i]);
                        }
                        // Each character is narrowed to its low 8 bits, and only as many bytes as
                        // the name has are written.
                        for (int i = 0; i < playerName.length(); i++) {
                            data[1 + i] = (byte) playerName.charAt(i);
                        }
                        store.setRecord(recordId, data, 0, 48);
                    } else {
                        store.getRecord(recordId, data, 0);
                        StringBuffer buffer = new StringBuffer();
                        for (int i = 0; i < 6; i++) {
                            buffer.append((char) data[1 + i]);
                        }
                        // Unwritten name bytes are zero, and trim removes them, so a three-letter
                        // name fills 1..3 and reads back as those three letters.
                        playerName = buffer.toString().trim();
                        styleIndex = data[0];
                        careerNation = data[13];
                        currentWeek = data[14];
                        currentChoice = data[15];
                        firstVisibleWeek = data[16];
                        fitnessPercent = data[36];
                        experiencePoints = readIntLE(data, 17);
                        for (int i = 0; i < 5; i++) {
                            careerStats[i] = data[21 + i];
                            savedCounts[i] = readShort(data, 26 + 2 * i);
                            // After a load, counts starts equal to savedCounts.
                            counts[i] = savedCounts[i];
                        }
                        System.arraycopy(data, 7, colorSlots, 0, 6);
                        System.arraycopy(data, 37, careerRecord, 0, 6);
                        System.arraycopy(data, 43, RandomSource.unlockedLevels, 0, 5);
                    }
                    // Runs after both save and load so the displayed name matches the stored one;
                    // it needs playerNames to be allocated.
                    playerNames[10] = playerName;
                    break;
                }
                // Ids 3 and 5 share this 64-byte layout, so they hold two separate slots of the
                // same data.
                case 3:
                case 5: {
                    byte[] data = new byte[64];
                    if (save) {
                        // Values are stored as single bytes and read back sign-extended, so
                        // anything outside -128..127 comes back changed; for example 200 returns
                        // as -56.
                        data[0] = (byte) careerDifficulty;
                        data[6] = (byte) tournamentId;
                        data[7] = (byte) lastResult;
                        data[8] = (byte) playerSlot;
                        data[58] = (byte) stageIndex;
                        data[59] = (byte) roundsWon;
                        data[60] = (byte) totalRounds;
                        data[61] = (byte) roundsPerStage;
                        writeShort(data, 62, careerMatchTime);
                        System.arraycopy(entrantPlaced, 0, data, 17, 11);
                        System.arraycopy(bracketResults[0], 0, data, 44, 8);
                        System.arraycopy(bracketResults[1], 0, data, 52, 4);
                        System.arraycopy(bracketResults[2], 0, data, 56, 2);
                        // Offsets: matchOptions at 1..5, slotEntrants at 9..16, and the eight cell pairs at
                        // 28..43, two bytes for each cell.
                        for (int i = 0; i < 8; i++) {
                            if (i < 5) {
                                data[1 + i] = (byte) matchOptions[i];
                            }
                            data[9 + i] = (byte) slotEntrants[i];
                            data[28 + 2 * i] = nameParts[i][0];
                            data[28 + 2 * i + 1] = nameParts[i][1];
                        }
                        store.setRecord(recordId, data, 0, 64);
                        break;
                    }
                    store.getRecord(recordId, data, 0);
                    careerDifficulty = data[0];
                    tournamentId = data[6];
                    lastResult = data[7];
                    playerSlot = data[8];
                    stageIndex = data[58];
                    roundsWon = data[59];
                    totalRounds = data[60];
                    roundsPerStage = data[61];
                    careerMatchTime = readShort(data, 62);
                    System.arraycopy(data, 17, entrantPlaced, 0, 11);
                    System.arraycopy(data, 44, bracketResults[0], 0, 8);
                    System.arraycopy(data, 52, bracketResults[1], 0, 4);
                    System.arraycopy(data, 56, bracketResults[2], 0, 2);
                    for (int i = 0; i < 8; i++) {
                        if (i < 5) {
                            matchOptions[i] = data[1 + i];
                        }
                        slotEntrants[i] = data[9 + i];
                        nameParts[i][0] = data[28 + 2 * i];
                        nameParts[i][1] = data[28 + 2 * i + 1];
                    }
                    break;
                }
                // Ids 4 and 6 share this 183-byte layout: flag at 0, four ints at 1..16, twenty
                // record ints at 17..96, header at 97..98, three group pairs at 99..104, then 3x13
                // player pairs at 105..182.
                case 4:
                case 6: {
                    byte[] data = new byte[183];
                    if (save) {
                        data[0] = (byte) (GameScreen.activeSide ? 1 : 0);
                        writeInt(data, 1, GameScreen.sideIndex);
                        writeInt(data, 5, GameScreen.gameIndex);
                        writeInt(data, 9, GameScreen.setIndex);
                        writeInt(data, 13, GameScreen.sideToggle);
                        System.arraycopy(GameScreen.setsWon, 0, data, 97, 2);
                        for (int i = 0; i < 3; i++) {
                            System.arraycopy(GameScreen.gamesWon[i], 0, data, 99 + 2 * i, 2);
                            for (int j = 0; j < 13; j++) {
                                System.arraycopy(GameScreen.gamePoints[i][j], 0, data, 105 + i * 26 + 2 * j, 2);
                            }
                        }
                        for (int i = 0; i < 20; i++) {
                            // The first ten ints hold column 0 of rows 0..9 and the next ten hold
                            // column 1; for example i = 12 is row 2, column 1, at offset 65.
                            int row = i < 10 ? i : i - 10;
                            writeInt(data, 17 + 4 * i, GameScreen.statCounts[row][i < 10 ? 0 : 1]);
                        }
                        store.setRecord(recordId, data, 0, 183);
                    } else {
                        store.getRecord(recordId, data, 0);
                        GameScreen.activeSide = data[0] == 1;
                        GameScreen.sideIndex = readIntLE(data, 1);
                        GameScreen.gameIndex = readIntLE(data, 5);
                        GameScreen.setIndex = readIntLE(data, 9);
                        GameScreen.sideToggle = readIntLE(data, 13);
                        System.arraycopy(data, 97, GameScreen.setsWon, 0, 2);
                        // Only groups up to setIndex and the first gameIndex players are
                        // copied back, so the other entries keep their current contents.
                        for (int i = 0; i <= GameScreen.setIndex; i++) {
                            System.arraycopy(data, 99 + 2 * i, GameScreen.gamesWon[i], 0, 2);
                            for (int j = 0; j < GameScreen.gameIndex; j++) {
                                System.arraycopy(data, 105 + i * 26 + 2 * j, GameScreen.gamePoints[i][j], 0, 2);
                            }
                        }
                        for (int i = 0; i < 20; i++) {
                            int row = i < 10 ? i : i - 10;
                            GameScreen.statCounts[row][i < 10 ? 0 : 1] = readIntLE(data, 17 + 4 * i);
                        }
                    }
                    // Runs after both save and load, so savedServer always follows the activeSide
                    // flag.
                    if (GameScreen.activeSide) {
                        GameScreen.savedServer = GameScreen.userPlayer;
                        break;
                    }
                    GameScreen.savedServer = GameScreen.opponentPlayer;
                    break;
                }
                // Ids 7..11 share this 11-byte layout: five high scores as shorts at 0..9 and the
                // flag for the current drillIndex at 10.
                case 7:
                case 8:
                case 9:
                case 10:
                case 11: {
                    byte[] data = new byte[11];
                    if (save) {
                        data[10] = RandomSource.unlockedLevels[RandomSource.drillIndex];
                        for (int i = 0; i < 5; i++) {
                            // Scores are stored divided by 10 and multiplied back on load, so 1234
                            // is saved as 123 and returns as 1230.
                            writeShort(data, 0 + 2 * i, (short) (RandomSource.highScores[i] / 10));
                        }
                        store.setRecord(recordId, data, 0, 11);
                        break;
                    }
                    store.getRecord(recordId, data, 0);
                    RandomSource.unlockedLevels[RandomSource.drillIndex] = data[10];
                    for (int i = 0; i < 5; i++) {
                        RandomSource.highScores[i] = readShort(data, 0 + 2 * i) * 10;
                    }
                    break;
                }
                // The bonus flag takes one byte. A load can set newItemSeen but never clears it.
                case 12: {
                    byte[] data = new byte[1];
                    if (save) {
                        if (newItemSeen) {
                            data[0] = 1;
                        }
                        store.setRecord(recordId, data, 0, 1);
                        break;
                    }
                    store.getRecord(recordId, data, 0);
                    if (data[0] == 1) {
                        newItemSeen = true;
                    }
                    break;
                }
                default:
                    break;
            }
            store.closeRecordStore();
        } catch (Exception e) {
            success = false;
            // A failed load or save still closes the store it opened.
            try {
                store.closeRecordStore();
            } catch (Exception ignore) {
            }
        }
        return success;
    }

    /**
     * Always false.
     */
    public static boolean hasNoTransition() {
        return false;
    }

    /**
     * Starts a fade that lasts fadeTicks calls of updateFade; a value of 0 leaves the fade off.
     */
    public static void startFade(int fadeTicks, boolean fadeInward) {
        fadeLength = fadeTicks;
        fadeIn = fadeInward;
        fadeStep = 0;
    }

    /**
     * Returns true when no fade is running, when paused, or on the tick that finishes the fade.
     * Each call draws a band from the top edge and a matching band from the bottom edge, each fade
     * pixels tall and reaching at most the middle at 102.
     */
    public static boolean updateFade() {
        if (fadeLength == 0 || soundReady) {
            return true;
        }
        // The division runs first, so the step is rounded down; with fadeLength 4 the heights are 0,
        // 25, 50 and 75, or 102, 77, 52 and 27 when fadeIn is false.
        int fade = 102 / fadeLength * fadeStep;
        if (!fadeIn) {
            fade = 102 - fade;
        }
        fillRect(0, 0, 0, 176, fade);
        fillRect(0, 0, 204 - fade, 176, fade);
        fadeStep++;
        if (fadeStep == fadeLength) {
            fadeLength = 0;
            fadeStep = 0;
            return true;
        }
        return false;
    }

    /**
     * Swaps each value in 1..8 with its pair (1 and 2, 3 and 4 ... 7 and 8), so 6 gives 5 and 7
     * gives 8; values outside 1..8 come back unchanged.
     */
    public static int pairedIndex(int nameIndex) {
        if (nameIndex < 1 || nameIndex > 8) {
            return nameIndex;
        }
        if ((nameIndex & 1) == 0) {
            return nameIndex - 1;
        }
        return nameIndex + 1;
    }

    protected final void paint(Graphics g) {
        if (inPaint) {
            return;
        }
        inPaint = true;
        graphics = g;
        // Only tracks 4..7, 18 and 19 are replayed here, and only while gamePaused is false; any
        // other pending track is dropped.
        if (resumeTrack >= 0 && !gamePaused) {
            if (resumeTrack == 4 || resumeTrack == 5 || resumeTrack == 6 || resumeTrack == 7 || resumeTrack == 18 || resumeTrack == 19) {
                playSample(resumeTrack, 1);
                loopTicks = 0;
            }
            resumeTrack = -1;
        }
        updateScreen();
        clearHeldKeys();
        // interruptTick works as a frame deadline: once frameTick is past it, the pending interrupt is
        // cleared.
        if (interruptTick != 0 && frameTick > interruptTick) {
            interruptTick = 0;
        }
        // frameTick stands still while soundReady is set, so deadlines based on it stop too.
        if (!soundReady) {
            frameTick++;
        }
        inPaint = false;
    }

    /**
     * While gamePaused is set, hiding leaves the game running and the music playing.
     */
    protected final void hideNotify() {
        if (gamePaused) {
            return;
        }
        pauseGame();
        stopCurrentTrack();
    }

    protected final void showNotify() {
        resumeGame();
    }

    /**
     * One-shot check: returns whether a pause interrupt was pending, clears it, and records the
     * answer in wasInterrupted.
     */
    static boolean consumeInterrupt() {
        wasInterrupted = interruptTick != 0;
        interruptTick = 0;
        return wasInterrupted;
    }

    /**
     * Asks for a collection and then waits 200 ms; an interrupted sleep is ignored.
     */
    public static void collectGarbage() {
        try {
            System.gc();
            Thread.sleep(200L);
        } catch (Exception ignore) {
        }
    }

    /**
     * Resets the clip to the full 176x204 screen after a helper has narrowed it.
     */
    private static void setClipArea() {
        graphics.setClip(0, 0, 176, 204);
    }

    /**
     * A result of -2 opens settings when careerMode is false; a non-negative choice picks the
     * level, moves to state 33, stops sound and frees sounds.
     */
    private static void updateLevelSelect() {
        byte pickedLevel = (byte) updateMenuList(true, careerMode ? -1 : 2, 3);
        needsRedraw = false;
        if (!careerMode && pickedLevel == -2) {
            showDrillSelect();
            popMenuState();
        }
        if (pickedLevel >= 0) {
            clearMenuData();
            RandomSource.setLevel(pickedLevel);
            screenState = 33;
            stopSound(-1);
            freeSounds();
        }
    }

    /**
     * A non-negative choice indexes drillIds to pick the drill. When careerMode is set it loads
     * the level and goes to state 35; otherwise it goes to state 31 and pushes the menu state so
     * the menu can be restored.
     */
    private static void updateDrillSelect() {
        byte pickedDrill = (byte) updateMenuList(true, careerMode ? -1 : 2, 3);
        needsRedraw = false;
        if (!careerMode && pickedDrill == -2) {
            showMainMenu(true);
        }
        if (pickedDrill >= 0) {
            clearMenuData();
            RandomSource.selectDrill((byte) drillIds[pickedDrill]);
            if (careerMode) {
                RandomSource.loadLevel(RandomSource.careerLevel);
                screenState = 35;
            } else {
                screenState = 31;
                pushMenuState();
            }
        }
    }

    /**
     * With slideDone set, animateSlide calls with closing true return false at once until a call
     * with closing false clears the flag.
     */
    public static void resetSlide() {
        slideDone = true;
        slideInset = 0;
        slideLineX = 0;
        slideStep = 0;
    }

    /**
     * Draws one step of a slide each call. With closing false, two lines grow inward from the left
     * and right edges by 36 pixels a step, and the area fills from the sixth call on. It returns
     * true once slideStep*36 reaches 176, which is after the fifth call, since 5*36 = 180.
     */
    public static boolean animateSlide(int y, int height, int color, int areaColor, boolean closing) {
        if (height < 18) {
            height = 18;
        }
        // A closing of false always clears slideDone, so that kind of slide can start again at any
        // time.
        slideDone &= closing;
        if (slideDone) {
            return false;
        }
        // The center line moves by 58 a step (0, 58, 116, 174, 232), so the slide is marked done
        // on the call after the one that starts at 174.
        if (slideLineX >= 176) {
            slideDone = true;
            if (!closing) {
                slideInset = 0;
                slideLineX = 0;
                slideStep = 0;
            }
        }
        graphics.setClip(0, y, 176, height + 1);
        graphics.setColor(color);
        // With closing true, the lines first close in vertically by height>>3 a step; with height 40
        // that is 5, and slideInset goes 0, 5, 10, 15, 20 until it passes the threshold of 19,
        // after which a center line is drawn.
        if (closing && slideInset <= (height >> 1) - 1) {
            slideInset += height >> 3;
        }
        if (closing && slideInset >= (height >> 1) - 1) {
            graphics.drawLine(slideLineX, y + height / 2, 176, y + height / 2);
            slideLineX += 58;
        } else {
            graphics.drawLine(0, y + slideInset, slideStep * 36, y + slideInset);
            graphics.drawLine(176 - slideStep * 36, y + height - slideInset, 176, y + height - slideInset);
        }
        if (slideStep > 4 && areaColor >= 0) {
            fillRect(areaColor, 0, y + 1 + slideInset, 176, height - 1 - slideInset * 2);
        }
        slideStep++;
        setClipArea();
        if (176 <= slideStep * 36) {
            return true;
        }
        return false;
    }

    /**
     * Fills the whole 176x204 screen with screenColor.
     */
    private static void clearArea(int screenColor) {
        fillRect(screenColor, 0, 0, 176, 204);
    }

    /**
     * loadMenuStep reports load progress, with -1 meaning finished. The splash stays for at least
     * 3000 ms after startTime, and then infoLabel is released and state 3 follows.
     */
    private static void updateSplash() {
        int progress = loadMenuStep();
        if (needsRedraw) {
            clearArea(0);
            infoLabel.draw(graphics, 0, 88, 102, 0, 0, 0);
        }
        if (progress == -1 && System.currentTimeMillis() - startTime >= 3000L) {
            infoLabel = null;
            collectGarbage();
            screenState = 3;
            needsRedraw = true;
            return;
        }
        drawProgressBar(16776960, 180, 120, 3, progress);
        // Set on each frame so the label and background are drawn again on the next tick.
        needsRedraw = true;
    }

    private static void updateSoundPrompt() {
        if (needsRedraw) {
            clearArea(0);
            smallFont.setPalette(0);
            smallFont.drawString(graphics, getString(1, 1), 88, 102, 3);
            drawSoftkeys(6, 5, false);
            needsRedraw = false;
        }
        // Both masks share every bit except 0x8000, so a key with that bit sets userOptions[0] to 1,
        // and any other key in the mask sets it to 0 and restarts sound 4.
        if ((keyState & 0x1C020) != 0) {
            userOptions[0] = (keyState & 0x14020) != 0 ? 0 : 1;
            overlaySprite.buildCache(0);
            needsRedraw = true;
            screenState = 4;
            if (userOptions[0] == 0) {
                stopSound(-1);
                playSound(4, 1);
            }
        }
    }

    /**
     * Unpauses and resets the state. A targetState of 0 or more is stored and selects state 8, while
     * a negative one keeps the current state.
     */
    public static void startLoading(int targetState) {
        soundReady = false;
        resetInput();
        loadStep = 0;
        needsRedraw = true;
        if (targetState >= 0) {
            loadTarget = targetState;
            screenState = 8;
        }
        setBodyLineGap(2);
        collectGarbage();
        lastState = 0;
    }

    /**
     * Passing null for resourceFile reuses the resources already open. After the entry is read,
     * either all resources are closed or only that entry is released, and the Sprite is built
     * from the bytes starting at offset 0.
     */
    public static Sprite loadSprite(String resourceFile, boolean keepResources, int index, boolean closePack) {
        if (resourceFile != null) {
            loadResources(resourceFile, keepResources);
        }
        byte[] data = readResource(index, null);
        if (closePack) {
            closeResources();
        } else {
            releaseResource(index);
        }
        Sprite loadedSprite = new Sprite();
        loadedSprite.load(data, 0);
        return loadedSprite;
    }

    /**
     * Touches the six shared Sprites but not overlaySprite or infoLabel; all six must already be
     * loaded.
     */
    public static void buildFontCaches(int i) {
        smallFont.buildCache(i);
        buttonFont.buildCache(i);
        itemFont.buildCache(i);
        bodyFont.buildCache(i);
        hudSprite.buildCache(i);
        clockFont.buildCache(i);
    }

    public static void releaseFontCaches() {
        buttonFont.release(true);
        itemFont.release(true);
        smallFont.release(true);
        bodyFont.release(true);
        hudSprite.release(true);
        clockFont.release(true);
    }

    /**
     * Does nothing until bodyFont is loaded; otherwise it advances the Sprite and then moves its
     * cursor forward by step.
     */
    public static void setBodyLineGap(int step) {
        if (bodyFont != null) {
            bodyFont.resetLineGap();
            bodyFont.setLineGap(bodyFont.getLineGap() + step);
        }
    }

	// Runs one loading step; returns the progress in percent, or -1 when loading is done
	private static int loadMenuStep() {
		// Steps run in order, one per call: string tables, background, fonts and HUD, menu strings
		// and images, label sprites, property entries, frame sprites, then sounds. Each block that
		// reads resources releases or closes them before returning.
		switch (loadStep) {
			case 1:
				if (screenState == 2) {
					// In state 2 only the title overlay is loaded here, before the rest of
					// loading.
					overlaySprite = loadSprite(null, false, 1, false);
					loadTables();
					closeResources();
				}
				break;
			case 3:
				Sprite.setBufferSizes(new int[]{0x80});
				loadResources("/d2", true);
				// The string tables are parsed only if their slot is still empty, so a repeated
				// load reuses them; the raw resources are released either way.
				if (stringBytes[0] == null) {
					loadStringTable(0, readResource(2, null), readResource(3, null));
					namePrefixes = getStrings(0, 40, 54);
					nameSuffixes = getStrings(0, 55, 69);
				}
				releaseResource(3);
				releaseResource(2);
				if (stringBytes[1] == null) {
					loadStringTable(1, readResource(0, null), readResource(1, null));
					loadNameLists();
				}
				releaseResource(1);
				releaseResource(0);
				break;
			case 5:
				if (bgSprite == null) {
					bgSprite = loadSprite(null, false, 4, false);
				}
				bgSprite.setPalette(screenState == 2 ? 0 : 1);
				releaseResource(4);
				break;
			case 7: {
				if (backgroundImage == null) {
					backgroundImage = Image.createImage(bgSprite.frameWidth(0), bgSprite.frameHeight(0));
					bgSprite.draw(backgroundImage.getGraphics(), 0, 0, 0, 0, 0, 0);
					needsRedraw = true;
				}
				break;
			}
			case 9:
				// On a repeat load the fonts already exist, so the else branch frees resources 5
				// to 14 and sets loadStep to 12. The increment at the end turns that into 13,
				// which skips step 11 because menuPieces and iconSprite are not reloaded.
				if (smallFont == null) {
					smallFont = loadSprite(null, false, 6, false);
					smallFont.data = readResource(5, null);
					releaseResource(5);
					smallFont.resetLineGap();
					buttonFont = loadSprite(null, false, 7, false);
					// The button, item and body fonts share the byte data read once for smallFont.
					buttonFont.data = smallFont.data;
					buttonFont.resetLineGap();
					itemFont = loadSprite(null, false, 8, false);
					itemFont.data = smallFont.data;
					itemFont.resetLineGap();
					bodyFont = loadSprite(null, false, 9, false);
					bodyFont.data = smallFont.data;
					setBodyLineGap(1);
					hudSprite = loadSprite(null, false, 11, false);
					hudSprite.data = readResource(10, null);
					releaseResource(10);
					clockFont = loadSprite(null, false, 12, false);
					clockFont.data = hudSprite.data;
				} else {
					for (int i = 5; i <= 14; ++i) {
						releaseResource(i);
					}
					loadStep = 12;
				}
				break;
			case 11:
				menuPieces = loadSprite(null, false, 13, false);
				iconSprite = loadSprite(null, false, 14, false);
				break;
			case 13:
				itemFont.setPalette(0);
				buildFontCaches(0);
				menuPieces.buildCache(0);
				iconSprite.buildCache(0);
				loadOptionLists();
				images[0] = loadImage(readResource(15, null), 0, readResource(15, null).length);
				releaseResource(15);
				break;
			case 15:
				images[1] = loadImage(readResource(16, null), 0, readResource(16, null).length);
				releaseResource(16);
				break;
			case 17:
				images[2] = loadImage(readResource(17, null), 0, readResource(17, null).length);
				closeResources();
				break;
			case 19:
				labelSlots = new Sprite[5];
				labelSlots[0] = loadSprite("/st", true, 0, false);
				for (int l = 1; l < 5; ++l) {
					labelSlots[l] = loadSprite(null, false, 0 + l, l >= 4);
				}
				break;
			case 21: {
				// Reads the link entries from the application properties
				loadResources("/ads", true);
				if (stringBytes[4] == null) {
					loadStringTable(4, readResource(4, null), readResource(5, null));
				}
				linkValues = new String[13];
				linkGroups = new int[7][];
				int firstGroup = 0;
				int secondGroup = 0;
				int fixedCount = 0;
				int lastCount = 0;
				// Thirteen entries form four kinds of row. Entries 0 to 2 count unless missing or
				// "del"; entries 3 to 6 and 7 to 10 also need a value other than "no" or empty;
				// entry 11 needs that too, while entry 12 only needs to be present and not "del".
				// Any counted entry sets extraUnlocked.
				for (int index = 0; index < 13; ++index) {
					String value;
					if ((value = GloftTO2007.instance.getAppProperty(getString(4, 3 + index))) != null) {
						value = value.trim().toLowerCase();
					}
					linkValues[index] = value;
					if (value != null && value.compareTo("del") != 0) {
						if (index <= 2) {
							fixedCount++;
							extraUnlocked = true;
						} else if (index <= 6) {
							if (value.compareTo("no") != 0 && value.compareTo("") != 0) {
								firstGroup++;
								extraUnlocked = true;
							}
						} else if (index <= 10) {
							if (value.compareTo("no") != 0 && value.compareTo("") != 0) {
								secondGroup++;
								extraUnlocked = true;
							}
						} else if (index <= 12 && ((value.compareTo("no") != 0 && value.compareTo("") != 0) || index != 11)) {
							lastCount++;
							extraUnlocked = true;
						}
					}
				}
				// Rows are laid out as one row per counted fixed entry, one shared row for entries
				// 3 to 6, one for entries 7 to 10, then one row each for entries 11 and 12. For
				// example, if entries 0, 4, 5 and 12 count, linkGroups becomes {0}, {4, 5}, {12}
				// and linkGroupCount is 3. Seven rows cover the largest case, 3 + 1 + 1 + 2.
				if (fixedCount != 0) {
					for (int i = 0; i < fixedCount; ++i) {
						linkGroups[i] = new int[1];
					}
				}
				int row = fixedCount;
				int hasSecond = 0;
				int hasFirst = 0;
				if (firstGroup != 0) {
					linkGroups[row] = new int[firstGroup];
					hasFirst = 1;
					++row;
				}
				if (secondGroup != 0) {
					linkGroups[row] = new int[secondGroup];
					hasSecond = 1;
					++row;
				}
				if (lastCount != 0) {
					for (int i = 0; i < lastCount; ++i) {
						linkGroups[row + i] = new int[1];
					}
				}
				linkGroupCount = row + lastCount;
				int fixedSlot = 0;
				for (int i = 0; i <= 2; ++i) {
					if (linkValues[i] != null && linkValues[i].compareTo("del") != 0) {
						linkGroups[fixedSlot][0] = i;
						fixedSlot++;
					}
				}
				int firstSlot = 0;
				for (int i = 3; i <= 6; ++i) {
					if (isValidProp(linkValues[i])) {
						linkGroups[fixedCount][firstSlot] = i;
						firstSlot++;
					}
				}
				int secondSlot = 0;
				for (int i = 7; i <= 10; ++i) {
					if (isValidProp(linkValues[i])) {
						linkGroups[fixedCount + hasFirst][secondSlot] = i;
						secondSlot++;
					}
				}
				int lastRow = fixedCount + hasFirst + hasSecond;
				for (int i = 11; i <= 12; ++i) {
					if (linkValues[i] != null && linkValues[i].compareTo("del") != 0 && ((linkValues[i].compareTo("no") != 0 && linkValues[i].compareTo("") != 0) || i != 11)) {
						linkGroups[lastRow][0] = i;
						lastRow++;
					}
				}
				// The screen, its two menus and three data chunks are built only when some entry
				// counted, and they stay null otherwise.
				if (extraUnlocked) {
					if (extraSprite == null) {
						extraSprite = new Sprite();
						extraSprite.load(readResource(0, null), 0);
					}
					extraSprite.buildCache(0);
					releaseResource(0);
					extraAnim1 = new Animation(extraSprite, 1, 0);
					extraAnim0 = new Animation(extraSprite, 0, 0);
					chunkData = new byte[3][];
					for (int i12 = 0; i12 < 3; ++i12) {
						chunkData[i12] = readResource(1 + i12, null);
						releaseResource(1 + i12);
					}
				}
				closeResources();
				break;
			}
			case 23:
				actorSprite = loadSprite("/s3", true, 0, true);
				actorSprite.setSpeed(4);
				actorSprite.buildCache(0);
				break;
			case 25:
				actorActionSprite = loadSprite("/s4", true, 0, true);
				actorActionSprite.setSpeed(4);
				actorActionSprite.buildCache(0);
				if (paletteSprite == null) {
					paletteSprite = loadSprite("/s1", false, 6, true);
				}
				applyPlayerPalette(0, 0);
				break;
			case 27:
				initSounds();
				break;
			default:
				collectGarbage();
				break;
		}
		// Loading finishes after step 27. In state 8 it also waits until more than 3000 ms have
		// passed since the last hint was shown.
		if (loadStep >= 27 && (screenState != 8 || System.currentTimeMillis() - startTime > 3000L)) {
			return -1;
		}
		// In state 8 a hint is chosen at step 3: hint 0 when playCount is at most 3, otherwise a
		// random one. At step 16 loadStep is decremented before the shared increment, so loading
		// holds there until 3 s have passed and a different random hint (or hint 5) has been
		// shown.
		if (screenState == 8 && loadStep >= 3) {
			if (loadStep == 3) {
				if (playCount <= 3) {
					partnerId = 0;
				} else {
					partnerId = randomInt(0, 4);
				}
				needsRedraw = true;
				startTime = System.currentTimeMillis();
			} else if (loadStep == 16) {
				if (System.currentTimeMillis() - startTime > 3000L) {
					if (wonEasily != 0) {
						partnerId = 5;
					} else {
						int previous = partnerId;
						while (previous == partnerId) {
							partnerId = randomInt(0, 4);
						}
					}
					needsRedraw = true;
					startTime = System.currentTimeMillis();
				} else {
					loadStep--;
				}
			}
		}
		if (needsRedraw && screenState != 2) {
			drawBackdropText(getString(0, 20), -1, -1);
			if (screenState == 8 && loadStep >= 3) {
				drawTip(getString(1, 136 + partnerId), false);
			}
		}
		// Progress in percent after the increment; for example, step 13 becomes 14 and returns
		// 1400 / 27 = 51.
		return ++loadStep * 100 / 27;
	}

	private static void unloadMenus() {
		backgroundImage = null;
		menuOptions = null;
		menuLabels = null;
		// These objects exist only when extraUnlocked was set in loading step 21.
		if (extraUnlocked) {
			extraSprite.release(true);
			extraSprite = null;
			extraAnim1 = null;
			extraAnim0 = null;
			chunkData = null;
		}
		linkGroups = null;
		linkValues = null;
		releaseStrings(4);
		releaseStrings(1);
		actorSprite = null;
		actorActionSprite = null;
		for (int i = 0; i < images.length; ++i) {
			images[i] = null;
		}
		labelSlots = null;
		Sprite.releaseShared();
		clearGridMenu();
		iconSprite.release(true);
		menuPieces.release(true);
		defaultSlot = null;
		bottomPanel = null;
		activePanel = null;
		bottomBar = null;
	}

	private static Animation createActor() {
		Animation panel;
		// Builds an idle actor panel and passes it to releaseObject before returning it.
		releaseObject(panel = new Animation(actorSprite, 0, 0));
		return panel;
	}

	private static void openPlayerSelection() {
		setMenuData(2, getStrings(1, 52, 61), getString(1, 29), null);
		firstPick = -1;
		menuSelection = 2;
		defaultSlot = createActor();
		bottomPanel = createActor();
		activePanel = createActor();
		bottomBar = createActor();
		applyPlayerPalette(menuSelection, 0);
		for (int i = 0; i < 4; ++i) {
			// Marks all four entries of doublesPicks as unset before state 13 begins.
			doublesPicks[i] = -1;
		}
		screenState = 13;
		needsRedraw = true;
	}

	private static void startTournament() {
		setMenuData(2, getStrings(1, 52, 61), getString(1, 29), null);
		playerSlot = -1;
		menuSelection = 2;
		resetTournament(tournamentTable[tournamentId][isDoubles() ? 4 : 3]);
		defaultSlot = createActor();
		applyPlayerPalette(menuSelection, 0);
		// Level 13 goes straight to state 15. Every other level runs openPlayerSelection, which creates
		// defaultSlot again and sets state 13.
		if (tournamentId != 13) {
			openPlayerSelection();
		} else {
			screenState = 15;
		}
		tickerOffset = 0;
		needsRedraw = true;
	}

	private static void openBracket(boolean saveFirst) {
		screenState = 18;
		// When saveFirst is set, records 2 and 3 are saved and record 4 is cleared if the bonus is
		// unlocked; otherwise record 5 is saved and record 6 is cleared.
		if (saveFirst) {
			if (careerMode) {
				saveOrLoadRecord(true, 2);
				saveOrLoadRecord(true, 3);
				clearRecord(4);
			} else {
				saveOrLoadRecord(true, 5);
				clearRecord(6);
			}
		}
		// Columns 5 and 6 of the level's row pick the label slot and the frame shown on it.
		labelSlots[tournamentTable[tournamentId][5]].setPalette(tournamentTable[tournamentId][6]);
		needsRedraw = true;
		refreshMenu();
	}

	private static void loadOptionLists() {
		menuLabels = new String[5][];
		// Menu option lists: 0 and 1 come from string table 1, 2 holds "2" to "6", 3 holds
		// "1" and "3" (k = 1, 3 stored at k / 2 = 0, 1), and 4 comes from strings 97 to
		// 99.
		menuLabels[0] = getStrings(1, 90, 91);
		menuLabels[1] = getStrings(1, 93, 95);
		menuLabels[2] = new String[5];
		for (int j = 2; j <= 6; ++j) {
			menuLabels[2][j - 2] = String.valueOf(j);
		}
		menuLabels[3] = new String[2];
		for (int k = 1; k <= 3; k += 2) {
			menuLabels[3][k / 2] = String.valueOf(k);
		}
		menuLabels[4] = getStrings(1, 97, 99);
		menuOptions = new String[5][];
		menuOptions[0] = getStrings(0, 18, 19);
		menuOptions[1] = menuLabels[2];
		menuOptions[2] = menuLabels[3];
		menuOptions[3] = menuLabels[1];
		menuOptions[4] = getStrings(1, 104, 105);
	}

	static void showOptions() {
		int[] columnWidths = new int[]{50, 30, 30, 90, 50};
		if (menuOptions == null) {
			// From a match or a drill, whose loading freed string table 1 and the lists.
			loadResources("/d2", false);
			loadStringTable(1, readResource(0, null), readResource(1, null));
			closeResources();
			loadOptionLists();
		}
		setMenuData(new String[]{getString(1, 101), getString(1, 86), getString(1, 87), getString(1, 85), getString(1, 102)}, menuOptions, userOptions, columnWidths, 0, null);
		if (optionsReturn == 0) {
			screenState = 26;
		}
		menuSelection = 0;
		needsRedraw = true;
	}

	private static void showMatchSetup() {
		screenState = 12;
		// Copies the option menu's current values into matchOptions: userOptions[3] into entry 1,
		// userOptions[1] into entry 2 and userOptions[2] into entry 3.
		matchOptions[1] = userOptions[3];
		matchOptions[2] = userOptions[1];
		matchOptions[3] = userOptions[2];
		int[] columnWidths = null;
		int[] optionValues = null;
		String[] titles = null;
		String[][] optionLists = null;
		int[] skippedRows = null;
		// Only gameMode values 5 and 6 build a grid; any other value passes nulls to
		// setMenuData.
		if (gameMode == 5) {
			columnWidths = new int[]{80, 90, 30, 30, 115};
			titles = getStrings(1, 84, 88);
			optionLists = menuLabels;
			optionValues = matchOptions;
		} else if (gameMode == 6) {
			// Mode 6 adds a first row listing levels, where strings 143 to 156 give 14 names and
			// the last is replaced by string 157. The row starts at level 0, whose tournamentTable
			// columns 1, 2 and 0 seed matchOptions entries 2, 3 and 4.
			columnWidths = new int[]{100 + 64, 80, 90, 30, 30, 115};
			titles = new String[6];
			titles[0] = null;
			System.arraycopy(getStrings(1, 84, 88), 0, titles, 1, 5);
			optionLists = new String[6][];
			optionLists[0] = getStrings(1, 143, 156);
			optionLists[0][13] = getString(1, 157);
			System.arraycopy(menuLabels, 0, optionLists, 1, 5);
			optionValues = new int[6];
			optionValues[0] = 0;
			tournamentId = 0;
			matchOptions[2] = tournamentTable[tournamentId][1];
			matchOptions[3] = tournamentTable[tournamentId][2];
			matchOptions[4] = tournamentTable[tournamentId][0];
			System.arraycopy(matchOptions, 0, optionValues, 1, 5);
			skippedRows = new int[]{3, 4, 5};
		}
		setMenuData(titles, optionLists, optionValues, columnWidths, 0, skippedRows);
		needsRedraw = true;
	}

	private static void resetMatchPlayers() {
		opponentNamePrefix = -1;
		opponentNameSuffix = -1;
		partnerNamePrefix = -1;
		partnerNameSuffix = -1;
		opponentPartnerNamePrefix = -1;
		opponentPartnerNameSuffix = -1;
		lastResult = 0;
		resetSortOrder();
	}

	private static void showMainMenu(boolean restartMusic) {
		leaveCareer();
		resetMatchPlayers();
		screenState = 7;
		bottomPanel = null;
		defaultSlot = null;
		String[] menuOptions;
		// When property entries counted, the list grows to 11 labels: strings 4 to 9, then entry 0
		// of table 4 at position 6, then strings 10 to 13.
		if (extraUnlocked) {
			menuOptions = new String[11];
			for (int i = 0; i < 6; ++i) {
				menuOptions[i] = getString(1, 4 + i);
			}
			menuOptions[6] = getString(4, 0);
			for (int i = 7; i < 11; ++i) {
				menuOptions[i] = getString(1, 4 + i - 1);
			}
			setMenuData(1, menuOptions, getString(1, 3), null);
			if (hasRecord(12)) {
				saveOrLoadRecord(false, 12);
			}
		} else {
			menuOptions = getStrings(1, 4, 13);
		}
		setMenuData(1, menuOptions, getString(1, 3), null);
		// A cursorDepth value of 1 restores the previous menu state once, and cursorDepth is then cleared.
		if (cursorDepth == 1) {
			popMenuState();
		}
		cursorDepth = 0;
		needsRedraw = true;
		if (restartMusic) {
			stopSound(-1);
			playSound(4, 1);
		}
		refreshMenu();
	}

	private static void showEnding() {
		screenState = 37;
		needsRedraw = true;
	}

	private static void showDrillSelect() {
		String[] menuOptions = new String[5];
		// Maps each settings row to its id 0 to 4, in the same order as the labels.
		drillIds = new int[5];
		menuOptions[0] = getString(1, 16);
		drillIds[0] = 0;
		menuOptions[1] = getString(1, 17);
		drillIds[1] = 1;
		menuOptions[2] = getString(1, 18);
		drillIds[2] = 2;
		menuOptions[3] = getString(1, 19);
		drillIds[3] = 3;
		menuOptions[4] = getString(1, 20);
		drillIds[4] = 4;
		setMenuData(1, menuOptions, getString(1, 15), null);
		screenState = 30;
		needsRedraw = true;
		refreshMenu();
	}

	private static void showLevelSelect() {
		int[] lockedLevels = null;
		byte end = RandomSource.rangeEnd;
		byte start = RandomSource.rangeStart;
		// Lists the values strictly between rangeStart and rangeEnd; for example, a start of 2 and
		// an end of 6 gives {3, 4, 5}. If no value lies between them, lockedLevels stays null.
		if (end - 1 > start) {
			lockedLevels = new int[end - 1 - start];
			for (int i = start + 1; i < end; ++i) {
				lockedLevels[i - start - 1] = i;
			}
		}
		setMenuData(1, getStrings(1, 23, 27), getString(1, 22), lockedLevels);
		screenState = 32;
		needsRedraw = true;
	}

	private static void startMatch() {
		unloadMenus();
		randomSource = null;
		stopSound(-1);
		freeSounds();
		collectGarbage();
		if (matchScreen == null) {
			matchScreen = new GameScreen();
		}
		// The court is taken from matchOptions[4] before loading target 10 starts, and updateLoading
		// then polls GameScreen.loadStep until it returns -1.
		GameScreen.courtIndex = matchOptions[4];
		startLoading(10);
	}

	private static void openPlayerEditor() {
		activePanel = new Animation(actorSprite, 3, 0);
		loadColors(scratchInts, colorSlots);
		activePanel.sprite.setPaletteColors(scratchInts, 0, null);
		initArrows();
		if (editorOptions == null) {
			int i = 2;
			editorOptions = new byte[8][2];
			editorOptions[0][1] = (byte) categoryNames.length;
			editorOptions[1][1] = 3;
			for (; i < editorOptions.length; ++i) {
				editorOptions[i][1] = 1;
			}
		}
		// Coming from the main menu (state 7), every option's current value is reset to 0.
		if (screenState == 7) {
			for (int j = 0; j < editorOptions.length; ++j) {
				editorOptions[j][0] = 0;
			}
		}
		menuSelection = 0;
		confirmOpen = false;
		confirmPending = false;
		screenState = 21;
		needsRedraw = true;
	}

	private static void openCareerHub() {
		activePanel = new Animation(actorSprite, 3, 0);
		loadColors(scratchInts, colorSlots);
		activePanel.sprite.setPaletteColors(scratchInts, 0, null);
		defaultSlot = new Animation(menuPieces, 5, 0);
		bottomPanel = new Animation(menuPieces, 6, 0);
		menuSelection = 0;
		hubBox = -1;
		screenState = 22;
		// Derives firstVisibleWeek from currentWeek by subtracting 2, so currentWeek is expected to be at
		// least 2 here.
		firstVisibleWeek = (byte) (currentWeek - 2);
		needsRedraw = true;
		saveOrLoadRecord(true, 2);
	}

	// Draws a five-pointed outline scaled per point by statValues; the 1613039 colour also fills it grey
	private static void drawStatChart(int[] statValues, int chartScale, int centerX, int centerY, int color) {
		// Each point moves out by its own statValues entry; for example, chartScale = 10 and
		// statValues[2] = 5 give x1 = centerX + 2950 / 500 = centerX + 5 and y1 = centerY + 8. The top
		// point rises by chartScale * statValues[0] / 5.
		int x1 = centerX + ((chartScale * statValues[2]) * (59)) / 500;
		int y1 = centerY + ((chartScale * statValues[2]) * (81)) / 500;
		int x2 = centerX - ((chartScale * statValues[3]) * (59)) / 500;
		int y2 = centerY + ((chartScale * statValues[3]) * (81)) / 500;
		int t2x = centerX;
		int t2y = centerY - (chartScale * statValues[0]) / 5;
		int t3x = centerX + ((chartScale * statValues[4]) * (81)) / 500;
		int t3y = centerY - ((chartScale * statValues[4]) * (30)) / 500;
		int t4x = centerX - ((chartScale * statValues[1]) * (81)) / 500;
		int t4y = centerY - ((chartScale * statValues[1]) * (30)) / 500;
		if (1613039 == color) {
			graphics.setColor(131, 131, 131);
			graphics.fillTriangle(x1, y1, t3x, t3y, t2x, t2y);
			graphics.fillTriangle(x1, y1, t2x, t2y, t4x, t4y);
			graphics.fillTriangle(x1, y1, t4x, t4y, x2, y2);
		}
		graphics.setColor(color);
		graphics.drawLine(x1, y1, t3x, t3y);
		graphics.drawLine(t3x, t3y, t2x, t2y);
		graphics.drawLine(t2x, t2y, t4x, t4y);
		graphics.drawLine(t4x, t4y, x2, y2);
		graphics.drawLine(x2, y2, x1, y1);
	}

	/**
	 * Fills a 23-entry palette: slot 0 is a fixed key colour, slots 17 to 19 are fixed, and each
	 * panel copies colours from the palette picked by swatchIndices[i]. Panel 0 fills slots 1 to 4, panel 1
	 * fills 5 to 8, panel 2 fills 9 and 10, panel 3 fills 12, panel 4 fills 13 to 16 and panel 5
	 * fills 20 to 22. Slot 11 is never written here.
	 */
	public static void loadColors(int[] paletteOut, byte[] swatchIndices) {
		paletteOut[0] = 0xFF00FF;
		int start = 0;
		int end = partSprites.length;
		paletteOut[17] = 0xFF542C19;
		paletteOut[18] = 0xFFBBAA1B;
		paletteOut[19] = 0xFFF0FF00;
		for (int i = 0; i < end; ++i) {
			if (partSprites[i] == null) {
				// The "/s1" resources are loaded at most once per call, only if some panel is
				// missing, and closed after the loop.
				if (start == 0) {
					loadResources("/s1", false);
					start = 1;
				}
				partSprites[i] = new Sprite();
				partSprites[i].load(readResource(0 + i, null), 0);
			}
			int offset = 1;
			int count = 4;
			switch (i) {
				case 1:
					offset = 5;
					break;
				case 2:
					offset = 9;
					count = 2;
					break;
				case 3:
					offset = 12;
					count = 1;
					break;
				case 4:
					offset = 13;
					break;
				case 5:
					offset = 20;
					count = 3;
					break;
			}
			System.arraycopy(partSprites[i].getPalette(swatchIndices[i]), 0, paletteOut, offset, count);
		}
		if (start != 0) {
			closeResources();
		}
	}

	private static void updateLoading() {
		int yieldStatus;
		switch (loadTarget) {
			case 10:
				yieldStatus = GameScreen.loadStep();
				break;
			case 36:
				yieldStatus = RandomSource.loadDrillStep();
				break;
			default:
				yieldStatus = loadMenuStep();
				break;
		}
		if (yieldStatus == -1) {
			clearMenuData();
			screenState = loadTarget;
			// State 24 also starts the menu music when its loading ends.
			if (screenState == 24) {
				playMenuMusic();
			}
			setBodyLineGap(1);
			refreshMenu();
		} else if (yieldStatus > 100) {
			yieldStatus = 100;
		}
		drawProgressBar(0xFFFF00, 184, 96, 2, yieldStatus);
		needsRedraw = false;
	}

	/**
	 * Title screen. A full redraw covers the background, and otherwise only the 176 by 14 strip at
	 * y = 180 that holds the prompt is repainted.
	 */
	private static void updateTitle() {
		if (needsRedraw) {
			setClipArea();
			graphics.drawImage(backgroundImage, 0, 0, 0);
		} else {
			graphics.setClip(0, 180, 176, 14);
		}
		overlaySprite.draw(graphics, 0, 0, 204 - overlaySprite.frameHeight(0), 0, 0, 0);
		// Blinking prompt text
		if (frameTick % 12 < 6) {
			smallFont.setPalette(0);
			smallFont.drawString(graphics, getString(0, 7), 88, 187, 3);
		}
		needsRedraw = false;
		// Key bit 0x20 leaves the title: the overlay is freed, background frame 1 is drawn into
		// the cached image, the main menu opens, and record 1 is loaded if it exists.
		if ((keyState & 0x20) != 0) {
			overlaySprite.release(true);
			overlaySprite = null;
			bgSprite.setPalette(1);
			bgSprite.draw(backgroundImage.getGraphics(), 0, 0, 0, 0, 0, 0);
			setClipArea();
			collectGarbage();
			showMainMenu(false);
			if (hasRecord(1)) {
				saveOrLoadRecord(false, 1);
			}
		}
	}

	/**
	 * State 36: one frame of the drill; a result other than -1 frees the court and becomes the
	 * next state (34 after a run, 5 or 23 when the pause menu quits).
	 */
	private static void playDrill() {
		int i;
		if ((i = randomSource.update()) != -1) {
			// Quit goes to the main menu past the level list, whose cursor is dropped.
			if (i == 5) {
				popMenuState();
			}
			GameScreen.release();
			randomSource = null;
			collectGarbage();
			needsRedraw = true;
			screenState = i;
		}
	}

	private static void playMatchFrame() {
		int i;
		// matchScreen.update returns -1 while play continues, otherwise the state to enter next.
		if ((i = matchScreen.update()) != -1) {
			// wonEasily becomes 1 only when matchOptions[1] is not 2 and the match was played to its end
			// without a set lost.
			if (matchOptions[1] != 2 && GameScreen.matchOver && GameScreen.setsWon[1] == 0) {
				wonEasily = 1;
			} else {
				wonEasily = 0;
			}
			GameScreen.release();
			matchScreen = null;
			collectGarbage();
			needsRedraw = true;
			screenState = i;
		}
	}

	static void freeImage() {
		backBuffer = null;
		System.gc();
	}

	// A property value counts unless it is missing, "del", "no" or empty
	private static boolean isValidProp(String value) {
		if (value != null && value.compareTo("del") != 0 && value.compareTo("no") != 0 && value.compareTo("") != 0) {
			return true;
		} else {
			return false;
		}
	}

    /**
     * Draws one main-menu row. The selected row is indented by 10 pixels and uses sprite frame 2,
     * the others frame 3. With drawBackground false the call only refreshes the font palette and
     * the blinking marker of the extra entry.
     */
    private static void drawMainMenuItem(boolean drawBackground, int index, int y) {
        int x = 3;
        if (drawBackground) {
            int selectedModule = buttonFont.getFrameModule(2, 0);
            int selectedHeight = buttonFont.getModuleHeight(selectedModule);
            int normalModule = buttonFont.getFrameModule(3, 0);
            int normalHeight = buttonFont.getModuleHeight(normalModule);
            int normalWidth = buttonFont.getModuleWidth(normalModule);
            int frame = 3;
            if (index == menuSelection) {
                x += 10;
                fillRect(1613039, 13, y, 95, selectedHeight);
                graphics.drawLine(13, y + selectedHeight + 1, 175, y + selectedHeight + 1);
                frame = 2;
            } else {
                fillRect(6052956, 3, y, 95, selectedHeight);
                graphics.drawLine(3, y + normalHeight + 1, 98 + normalWidth, y + normalHeight + 1);
            }
            buttonFont.drawFrame(graphics, frame, 0, 95 + x, y);
        }
        // Row 6 on state 7 gets palette 1. Every other row resets to palette 0 so the rows drawn
        // after it do not keep the colour.
        if (extraUnlocked) {
            if (index == 6 && screenState == 7) {
                x = 3 + (index == menuSelection ? 10 : 0);
                // Restores a 32 by 12 patch of the background image first, so the marker's
                // previous position is erased before it is drawn again.
                graphics.drawRegion(backgroundImage, x + 115 - 1, y - 0, 32, 12, 0, x + 115 - 1, y, 0);
                smallFont.setPalette(1);
                if (!newItemSeen) {
                    // blinking marker next to the extra entry
                    if (frameTick % 6 < 3) {
                        // frameTick % 6 gives three frames at x + 115 and three at x + 118, so
                        // the marker jiggles sideways by three pixels.
                        extraSprite.paintModule(graphics, 16, x + 115, y + 2, 0, 0, 0);
                    } else {
                        extraSprite.paintModule(graphics, 16, x + 115 + 3, y + 2, 0, 0, 0);
                    }
                }
            } else {
                smallFont.setPalette(0);
            }
        }
        if (drawBackground) {
            smallFont.drawString(graphics, listItems[index], x + 5, y + 4, 20);
        }
    }

    /**
     * Centres the bar on the 176-pixel-wide screen: a width of 100 gives x = 38. The lines two
     * pixels above and one below the fill outline the bar.
     */
    private static void drawProgressBar(int color, int y, int width, int height, int percent) {
        graphics.setColor(1613039);
        int x = (176 - width) / 2;
        graphics.drawLine(x, y - 2, x + width, y - 2);
        graphics.drawLine(x, y + height + 1, x + width, y + height + 1);
        // -1 is treated as a full bar.
        if (percent == -1) {
            percent = 100;
        }
        // For example, 50 percent of a 100-pixel bar fills 50 pixels; the integer division rounds
        // partial pixels down.
        fillRect(color, x, y, percent * width / 100, height);
        if (screenState != 2 && needsRedraw) {
            smallFont.drawString(graphics, getString(0, 9), 88, 201, 33);
        }
    }

    /**
     * Text ids of -1 skip that side. The left text is anchored at x 1 and the right at x 176, so
     * each side hugs its edge.
     */
    public static void drawSoftkeys(int leftText, int rightText, boolean drawBar) {
        if (drawBar && buttonFont != null) {
            buttonFont.drawFrame(graphics, 1, 0, 0, 204);
        } else if (GameScreen.tutorialStep != -1 && screenState == 11) {
            fillRect(0, 0, 193, 176, 11);
        }
        smallFont.setPalette(0);
        if (leftText != -1) {
            smallFont.drawString(graphics, getString(0, leftText), 1, 201, 36);
        }
        if (rightText != -1) {
            smallFont.drawString(graphics, getString(0, rightText), 176, 201, 40);
        }
    }

    /**
     * Builds the match options from the stored defaults in a different order: slot 1 takes default
     * 3, slot 2 takes default 1, slot 3 takes default 2, and slots 0 and 4 are zeroed.
     */
    private static void copyOptions() {
        matchOptions[0] = 0;
        matchOptions[1] = userOptions[3];
        matchOptions[2] = userOptions[1];
        matchOptions[3] = userOptions[2];
        matchOptions[4] = 0;
    }

    /**
     * Picks two different players from 0 to 9, redrawing the away player until it differs from the
     * home player, then applies the options and starts the match.
     */
    private static void pickRandomPlayers() {
        playerId = randomInt(0, 9);
        do {
            opponentId = randomInt(0, 9);
        } while (opponentId == playerId);
        copyOptions();
        startMatch();
    }

    /**
     * Runs either the exit confirmation, drawn once when needsRedraw is set, or the menu itself,
     * which updateMenuList answers with a chosen index or a negative value.
     */
    private static void updateMainMenu() {
        if (confirmingExit) {
            if (needsRedraw) {
                graphics.drawImage(backgroundImage, 0, 0, 0);
                drawScreen(getString(1, 13), 6, 5, getString(0, 23));
                needsRedraw = false;
            }
            // Bit 0x8000 cancels back to the menu, while any bit of 0x14020 quits the application.
            if ((keyState & 0x8000) != 0) {
                confirmingExit = false;
                needsRedraw = true;
                showMainMenu(false);
                return;
            }
            if ((keyState & 0x14020) != 0) {
                GloftTO2007.quit();
                return;
            }
        } else {
            int choice = updateMenuList(true, -1, 3);
            needsRedraw = false;
            if (choice >= 0) {
                // Choice 0 gives mode 4. With the extra entry unlocked, choice 6 becomes mode 100
                // and choice 7 gives 7 + 4 - 1 = 10, the mode it has without the extra entry.
                gameMode = choice + 4;
                if (extraUnlocked) {
                    // the extra entry sits at index 6 and shifts the ones after it
                    if (choice == 6) {
                        gameMode = 100;
                    }
                    if (choice > 6) {
                        gameMode--;
                    }
                }
                pushMenuState();
                // The exit entry keeps the menu open so the confirmation is drawn over it on the
                // next frame.
                if (gameMode != 13) {
                    clearMenuData();
                }
                switch (gameMode) {
                    case 4:
                    case 8:
                        prepareStage(4);
                        pickRandomPlayers();
                        return;
                    case 5:
                        prepareStage(4);
                        resetMatchPlayers();
                        showMatchSetup();
                        return;
                    case 6:
                        prepareStage(4);
                        resetMatchPlayers();
                        prepareTournamentChooser();
                        return;
                    case 7:
                        prepareStage(4);
                        resetMatchPlayers();
                        prepareCareerChooser();
                        return;
                    case 9:
                        prepareStage(4);
                        screenState = 29;
                        return;
                    case 10:
                        showOptions();
                        return;
                    case 11:
                        openHelp();
                        return;
                    case 12:
                        openAbout();
                        return;
                    case 13:
                        needsRedraw = true;
                        confirmingExit = true;
                        break;
                    case 100:
                        {
                            // Marks the extra entry as seen, which stops drawMainMenuItem from drawing
                            // its blinking marker.
                            newItemSeen = true;
                            saveOrLoadRecord(true, 12);
                            screenState = 38;
                            return;
                        }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The first call with creditsState 0 splits the credits text and sets the start position;
     * later calls scroll and draw a window of 20 lines. Bit 0x8000 leaves and drops the lines so
     * they are rebuilt next time.
     */
    private static void updateCredits() {
        if ((keyState & 0x8000) != 0) {
            showMainMenu(false);
            creditsState = 0;
            creditsLines = null;
            setClipArea();
            return;
        }
        // Bits 0x900 speed the scroll up and bits 0x404 slow it down, one step per key press.
        if ((keyState & 0x900) != 0) {
            creditsSpeed++;
            if (creditsSpeed > 8) {
                creditsSpeed = 8;
            }
        } else if ((keyState & 0x404) != 0) {
            creditsSpeed--;
            if (creditsSpeed < 1) {
                creditsSpeed = 1;
            }
        }
        if (creditsState == 0) {
            if (creditsLines == null) {
                String rest;
                // The whole text is upper-cased first, and the count of newlines sizes the array:
                // a text with two line breaks gives three lines.
                int length = (rest = labelTable[1][191].toUpperCase()).length();
                int lineBreaks = 0;
                for (int pos = 0; pos < length; pos++) {
                    if (rest.charAt(pos) == '\n') {
                        lineBreaks++;
                    }
                }
                creditsLines = new String[lineBreaks + 1];
                for (int line = 0; line < creditsLines.length; line++) {
                    // Each pass cuts the text at the next newline. On the last pass no newline is
                    // left, indexOf returns -1 and substring throws, so the catch stores the
                    // remaining text as the final line. For "A\nB", the second pass throws and
                    // stores "B".
                    try {
                        int indexOf = rest.indexOf("\n");
                        creditsLines[line] = rest.substring(0, indexOf);
                        rest = rest.substring(indexOf + 1);
                    } catch (Exception e1) {
                        creditsLines[lineBreaks] = rest;
                    }
                    // The version is appended to the third line, upper-cased and separated by two
                    // spaces.
                    if (line == 2 && version != null) {
                        creditsLines[line] = new StringBuffer().append(creditsLines[line])
                                .append(new StringBuffer().append("  ").append(version).toString().toUpperCase()).toString();
                    }
                }
            }
            creditsScrollY = -134;
            creditsState = 1;
            scrollOffset = 0;
            if (creditsLineHeight < itemFont.getLineHeight() + 5) {
                creditsLineHeight = itemFont.getLineHeight() + 5;
            }
        } else {
            // A full redraw also paints the title outside the clip. Other frames repaint only the
            // 134-pixel window starting at y 40.
            if (needsRedraw) {
                setClipArea();
                drawGradientBackground();
                drawScreen(labelTable[1][12], 2, -1, null);
                graphics.setClip(0, 40, 176, 134);
                needsRedraw = false;
            } else {
                graphics.setClip(0, 40, 176, 134);
                drawGradientBackground();
            }
            for (int line = scrollOffset; line < scrollOffset + 20; line++) {
                // Each line's y is 40 + spacing * line - scrollY, so every line moves up by the
                // scroll speed each frame.
                itemFont.drawString(graphics, creditsLines[line], 88, 40 + creditsLineHeight * line - creditsScrollY, 17);
            }
            creditsScrollY += creditsSpeed;
            // Once more than 20 lines' worth has scrolled, the first drawn line advances. With
            // spacing 10 and scrollY 100, (134 + 100) / 10 - 20 = 3. The clamp keeps the 20-line
            // window inside the array.
            if (134 + creditsScrollY > creditsLineHeight * 20) {
                scrollOffset = (134 + creditsScrollY) / creditsLineHeight - 20;
                if (scrollOffset >= creditsLines.length - 20) {
                    scrollOffset = creditsLines.length - 20;
                }
                // all lines scrolled past: start over
                if (creditsScrollY >= creditsLineHeight * creditsLines.length) {
                    creditsState = 0;
                    scrollOffset = 0;
                    return;
                }
            }
        }
        // After setup this moves the state from 1 to 2, and it keeps growing while scrolling, so
        // it only matters whether it is 0.
        creditsState++;
    }

    /**
     * Paints 204 one-pixel rows whose colour value rises from 100 to 100 + 203 * 150 / 204 = 249.
     * Only the lowest (blue) byte of the RGB value changes.
     */
    private static void drawGradientBackground() {
        for (int row = 0; row < 204; row++) {
            graphics.setColor(100 + row * 150 / 204);
            graphics.fillRect(0, row, 176, 1);
        }
    }

    /**
     * Draws a 28 by 37 frame with a one-pixel border. The clip keeps the actor, anchored near the
     * bottom centre of the frame, inside the frame; setClipArea then restores full-screen drawing.
     */
    private static void drawPortrait(Animation actor, int x, int y) {
        fillRect(16777215, x, y, 28, 37);
        fillRect(7631988, x + 1, y + 1, 26, 35);
        graphics.setClip(x + 1, y + 1, 26, 35);
        actor.draw(x + 14, y + 33);
        setClipArea();
    }

    /**
     * Lays out a player card in one of two ways. The full layout stacks a name panel, label,
     * category, both stats and a description above a star row. The compact layout puts a smaller
     * panel beside the portrait, 58 pixels to its right or 28 to its left. With drawInfo false
     * only the portrait is repainted and animated.
     */
    private static void drawPlayerCard(Animation actor, int player, String label, int titleColor, int x, int y,
            boolean compact, boolean rightSide, boolean drawInfo) {
        int startY = y;
        int startX = x;
        int portraitX;
        int portraitY;
        if (!compact) {
            if (drawInfo) {
                drawPanel(10003877, titleColor, playerNames[player], x, y, 65, 73, 8, smallFont, 1, 6, false);
                y += 8;
                x += 2;
                drawLabel(label, x, y + 1, 36, 7, 6052956, smallFont, 1, 6);
                y += 10;
                x += 32;
                drawLabel(categoryNames[playerCategories[player]], x, y, 29, 8, 6052956, itemFont, 0, 52);
                iconSprite.drawFrame(graphics, 11 + playerCategories[player], 0, x + 20, y + 1);
                y += 10;
                drawLabel(new StringBuffer().append(playerHeights[player]).append(" ").append(getString(0, 28)).toString(), x, y, 29, 8, 6052956,
                        itemFont, 0, 52);
                y += 10;
                drawLabel(new StringBuffer().append(playerWeights[player]).append(" ").append(getString(0, 29)).toString(), x, y, 29, 8, 6052956,
                        itemFont, 0, 52);
                y += 17;
                x -= 32;
                drawLabel(playerDescriptions[player], x, y, 61, 9, 6052956, itemFont, 0, 52);
                y += 10;
            }
            portraitX = startX + 2;
            portraitY = startY + 18 - 1;
        } else {
            portraitX = x + (rightSide ? 58 : -28);
            portraitY = y;
            if (drawInfo) {
                drawPanel(10003877, titleColor, playerNames[player], x + 1, y, 58, 45, 8, smallFont, 1, 6, false);
                y += 9;
                x += 4;
                drawLabel(label, x - 2, y, 56, 8, 6052956, smallFont, 0, 52);
                iconSprite.drawFrame(graphics, 11 + playerCategories[player], 0, x + 29 + 12, y + 1);
                y += 9;
                drawLabel(new StringBuffer().append(playerHeights[player]).append(" ").append(getString(0, 28)).toString(), x - 2, y, 56, 8,
                        6052956, smallFont, 0, 52);
                y += 9;
                drawLabel(new StringBuffer().append(playerWeights[player]).append(" ").append(getString(0, 29)).toString(), x - 2, y, 56, 8,
                        6052956, smallFont, 0, 52);
                y += 9;
            }
        }
        if (drawInfo) {
            // One star per rating point, spaced by the height of the star module plus one pixel.
            for (int star = 0; star < playerRatings[player]; star++) {
                buttonFont.drawFrame(graphics, 7, 0, x + 5 + star * (buttonFont.getModuleHeight(buttonFont.getFrameModule(7, 0)) + 1), y + 4);
            }
        }
        drawPortrait(actor, portraitX, portraitY);
        updateActorAnimation(actor);
    }

    /**
     * Copies the given player's palette data into the same slot of both actor sprites, so idle and
     * action animations show matching colours.
     */
    private static void applyPlayerPalette(int player, int slot) {
        actorSprite.setPaletteColors(paletteSprite.getPalette(player), slot, null);
        actorActionSprite.setPaletteColors(paletteSprite.getPalette(player), slot, null);
    }

    /**
     * Switches both actor sprites to one palette slot. The selection screen calls it per card, so
     * card n draws with the palette loaded into slot n.
     */
    private static void selectPaletteSlot(int slot) {
        actorSprite.setPalette(slot);
        actorActionSprite.setPalette(slot);
    }

    /**
     * While an animation runs, the delay counts down. Idle animation 0 then switches to animation
     * 1 or 2 for 12 to 24 frames, and animation 1 leads to action 5 or 11, any other to 4 or 10.
     * An actor without a sprite or whose animation has ended falls back to idle.
     */
    private static void updateActorAnimation(Animation actor) {
        if (actor.sprite != null && !actor.done) {
            if (actor.mode >= 0 && --actor.delay <= 0) {
                if (actor.animId == 0) {
                    actor.setAnimation(actorSprite, randomInt(0, 1) == 0 ? 1 : 2, 0);
                    actor.delay = randomInt(12, 24);
                    return;
                }
                int next;
                if (actor.animId == 1) {
                    next = randomInt(0, 1) == 0 ? 5 : 11;
                } else {
                    next = randomInt(0, 1) == 0 ? 4 : 10;
                }
                actor.setAnimation(actorActionSprite, next, -1);
                actor.delay = 0;
            }
            return;
        }
        // back to the idle animation
        actor.setAnimation(actorSprite, 0, 0);
        actor.delay = randomInt(12, 36);
    }

    /**
     * Fills a 126-pixel strip from x 25 to 151. On each side 26 one-pixel columns fade outward
     * from grey level 92 to 92 + 25 * 3 = 167. Arrow icons sit at both screen edges.
     */
    private static void drawPlayerCarousel(int y, int selected, int marked, int frameColor) {
        fillRect(6052956, 25, y, 126, 35);
        itemFont.setPalette(1);
        for (int shade = 25; shade >= 0; shade--) {
            int step = shade * 3;
            int red;
            if ((red = 92 + step) > 255) {
                red = 255;
            }
            int green;
            if ((green = 92 + step) > 255) {
                green = 255;
            }
            int blue;
            if ((blue = 92 + step) > 255) {
                blue = 255;
            }
            graphics.setColor(red, green, blue);
            graphics.drawLine(151 + shade, y, 151 + shade, y + 35 - 1);
            graphics.drawLine(25 - shade, y, 25 - shade, y + 35 - 1);
        }
        iconSprite.drawFrame(graphics, 32, 0, 4, y + 19);
        iconSprite.drawFrame(graphics, 33, 0, 172, y + 19);
        int rowY = y + 18 + 1;
        for (int slot = 0; slot < 5; slot++) {
            // five visible entries centred on the selected one, wrapping over ten
            int player = (slot + selected - 2 + 10) % 10;
            int slotX = 30 + slot * 28;
            iconSprite.drawFrame(graphics, 0 + player, 0, slotX, rowY);
            // The marked player is outlined only on state 13.
            if (screenState == 13 && marked != -1 && player == marked) {
                buttonFont.drawFrame(graphics, 4, 0, slotX, rowY);
            }
        }
        graphics.setColor(frameColor);
        graphics.drawRect(72, y, 30, 35);
        graphics.drawRect(73, y + 1, 28, 33);
        itemFont.setPalette(0);
    }

    /**
     * frameTick % 10 / 5 gives palette 0 for five frames and 1 for the next five, so the title
     * flashes; the font's previous palette is restored afterwards.
     */
    private static void drawHeaderBar(String text) {
        graphics.setColor(1613039);
        graphics.drawLine(0, 28, 175, 28);
        graphics.fillRect(0, 30, 176, 9);
        int previousPalette = smallFont.getCurrentPalette();
        smallFont.setPalette(frameTick % 10 / 5);
        smallFont.drawString(graphics, text, 88, 32, 17);
        smallFont.setPalette(previousPalette);
    }

    /**
     * Advances the pick sequence from the menu result, loads palettes for a new pick, then draws
     * either four compact doubles cards or up to two full singles cards, plus the carousel and
     * header. A result of -2 reopens the selection.
     */
    private static void updatePlayerSelection() {
        int choice;
        if ((choice = updateMenuList(false, -1, -1)) == -2) {
            clearMenuData();
            showMatchSetup();
            selectPaletteSlot(0);
            return;
        }
        if (choice >= 0 && menuSelection >= 0) {
            // Doubles picks fill in order. When only the last slot is empty, this choice is the
            // fourth player. For example, doublesPicks {3, 5, 7, -1} and choice 2 give home 3 with
            // partner 5 against 7 with partner 2.
            if (isDoubles() && gameMode != 6) {
                if (firstPick == -1) {
                    firstPick = choice;
                }
                int slot;
                if ((slot = findFirstEmpty(doublesPicks)) == doublesPicks.length - 1) {
                    playerId = doublesPicks[0];
                    partnerId = doublesPicks[1];
                    opponentId = doublesPicks[2];
                    opponentPartnerId = choice;
                    clearMenuData();
                    startMatch();
                    return;
                }
                doublesPicks[slot] = choice;
                choice = -3;
                // The list dialog can change menuSelection, so it is saved and restored to keep the
                // carousel on the same player.
                int savedSelection = menuSelection;
                setMenuData(2, getStrings(1, 52, 61), getString(1, 29), doublesPicks);
                menuSelection = savedSelection;
                nextPick();
            } else {
                // A first pick is still to be recorded only when none exists and the mode is 5, or
                // mode 6 in doubles; every other case sets up the match at once.
                if (firstPick != -1 || (!isDoubles() || gameMode != 6) && gameMode != 5) {
                    if (gameMode == 6) {
                        // In singles mode 6 the one pick becomes the player and menuSelection is set
                        // to -1 before the match is set up against the level's opponent.
                        if (!isDoubles()) {
                            firstPick = menuSelection;
                            menuSelection = -1;
                        }
                        assignSlots(slotCount(stageRounds()), firstPick, menuSelection);
                        clearMenuData();
                        openBracket(true);
                        return;
                    }
                    playerId = firstPick;
                    opponentId = menuSelection;
                    clearMenuData();
                    startMatch();
                    return;
                }
                firstPick = choice;
                choice = -3;
                cursorList = new int[]{firstPick};
                nextPick();
            }
        }
        // -3 marks a freshly made pick that needs a full redraw
        if (choice == -3) {
            // In doubles mode 5 the palette goes into the next empty pick slot. Otherwise it goes
            // into slot 0 before the first pick and slot 1 after it, matching the card that shows
            // the player.
            if (isDoubles() && gameMode == 5) {
                int slot;
                if ((slot = findFirstEmpty(doublesPicks)) != -1) {
                    applyPlayerPalette(menuSelection, slot);
                }
            } else if (firstPick == -1) {
                applyPlayerPalette(menuSelection, 0);
            } else {
                applyPlayerPalette(menuSelection, 1);
            }
        }
        int boxTop = 145;
        int boxLeft = 51;
        int titleText = 30;
        if (needsRedraw || choice == -3) {
            drawBackdropText(listTitle, 2, 3);
        }
        // Cards form a 2 by 2 grid with odd cards on the right and cards 2 and 3 one row lower at
        // y 146. Card n appears only once pick n - 1 is made, and shows the live selection until
        // its own pick is stored.
        if (isDoubles() && gameMode == 5) {
            for (int card = 0; card < 4; card++) {
                int player = menuSelection;
                int row = card > 1 ? 1 : 0;
                String label = card > 0 ? getString(0, 11) : getString(0, 12);
                Animation actor = defaultSlot;
                switch (card) {
                    case 1:
                        actor = bottomPanel;
                        break;
                    case 2:
                        actor = activePanel;
                        break;
                    case 3:
                        actor = bottomBar;
                        break;
                    default:
                        break;
                }
                if (card == 0) {
                    if (doublesPicks[0] != -1) {
                        player = doublesPicks[0];
                    }
                } else {
                    if (doublesPicks[card - 1] == -1) {
                        break;
                    }
                    if (doublesPicks[card] != -1) {
                        player = doublesPicks[card];
                    }
                    // The banner between the two rows is drawn only once the lower row appears,
                    // and only on frames that repaint.
                    if (card > 1 && (needsRedraw || choice == -3)) {
                        fillRect(1613039, 0, 129, 176, 14);
                        fillRect(6052956, 0, 130, 176, 12);
                        smallFont.setPalette(1);
                        smallFont.drawString(graphics, getString(0, 13), 88, 133, 17);
                    }
                }
                selectPaletteSlot(card);
                if (card == 1) {
                    titleText = 31;
                } else if (card >= 2) {
                    titleText = 32;
                }
                boolean rightSide = card % 2 == 1;
                int titleColor = 1613039;
                if (card == 2 || card == 3) {
                    titleColor = 12058624;
                }
                drawPlayerCard(actor, player, label, titleColor, 88 + (rightSide ? 2 : -60), 81 + (row != 0 ? 65 : 0), true, rightSide,
                        needsRedraw || choice == -3);
            }
        } else {
            // The attribute box compares the first pick with the current selection once a first
            // pick exists. Singles mode 6 moves it to x 90, y 80.
            if (needsRedraw || choice == -3) {
                int player = menuSelection;
                int opponent = -1;
                if (firstPick != -1) {
                    player = firstPick;
                    opponent = menuSelection;
                }
                if (!isDoubles() && gameMode == 6) {
                    boxLeft = 90;
                    boxTop = 80;
                }
                drawAttributes(boxLeft, boxTop, baseStatsA[player], opponent != -1 ? baseStatsA[opponent] : null);
            }
            // The first card shows the first pick, or the live selection before it is made. The
            // second card appears at x 106 only after the first pick.
            for (int card = 0; card < 2; card++) {
                int player = menuSelection;
                int cardX = 5;
                String label = getString(0, 12);
                Animation actor = defaultSlot;
                if (card == 0) {
                    if (firstPick != -1) {
                        player = firstPick;
                    }
                    selectPaletteSlot(0);
                } else {
                    if (firstPick == -1) {
                        break;
                    }
                    cardX = 106;
                    actor = bottomPanel;
                    label = getString(0, 11);
                    selectPaletteSlot(1);
                    smallFont.setPalette(1);
                    if ((needsRedraw || choice == -3) && gameMode != 6) {
                        fillRect(6052956, 71, 109, 36, 13);
                        smallFont.drawString(graphics, getString(0, 13), 89, 112, 17);
                    }
                }
                if (card == 1) {
                    if (gameMode != 6) {
                        titleText = 32;
                    } else {
                        titleText = 31;
                    }
                }
                int titleColor = 1613039;
                if (card == 1 && gameMode != 6) {
                    titleColor = 12058624;
                }
                drawPlayerCard(actor, player, label, titleColor, cardX, 81, false, false, needsRedraw || choice == -3);
            }
        }
        if (needsRedraw || choice == -3) {
            // The carousel frame takes the second colour only when the header text is 32, so the
            // frame matches the side being picked.
            drawPlayerCarousel(40, menuSelection, firstPick, titleText != 32 ? 1613039 : 12058624);
        }
        drawHeaderBar(getString(1, titleText));
        needsRedraw = false;
    }

    /**
     * Returns the index of the first -1 entry, or -1 when every slot is filled.
     */
    private static int findFirstEmpty(int[] values) {
        for (int index = 0; index < values.length; index++) {
            if (values[index] == -1) {
                return index;
            }
        }
        return -1;
    }

    /**
     * The prefix decides the name: -1 gives the player's own name, anything else joins a prefix
     * and a suffix.
     */
    static String getSlotName(int player, int prefix, int suffix) {
        if (prefix == -1) {
            return playerNames[player];
        }
        return new StringBuffer().append(namePrefixes[prefix]).append(nameSuffixes[suffix]).toString();
    }

    /**
     * Rows are 14 pixels apart. In doubles, even rows move down one pixel and odd rows up one, so
     * row 0 sits at y + 1 and row 1 at y + 13, grouping pairs. The selected row shows
     * selectedPlayer's name with an outline, filled rows show their slot name, and empty rows show
     * no text.
     */
    private static void drawSlotList(int x, int y, int selectedRow, int selectedPlayer, int rows) {
        fillRect(10003877, x, y, 80, rows * 14 + 3);
        for (int row = 0; row < rows; row++) {
            int rowY;
            if (isDoubles()) {
                rowY = y + row * 14 + (row % 2 == 0 ? 1 : -1);
            } else {
                rowY = y + row * 14;
            }
            String name = null;
            if (row == selectedRow) {
                name = playerNames[selectedPlayer];
                graphics.setColor(255, 255, 0);
                graphics.drawRect(x + 5 - 1, rowY + 3 - 1, 71, 12);
                graphics.setColor(1613039);
            } else if (slotEntrants[row] != -1) {
                name = getSlotName(slotEntrants[row], nameParts[row][0], nameParts[row][1]);
                graphics.setColor(1613039);
            } else {
                graphics.setColor(6052956);
            }
            graphics.fillRect(x + 5, rowY + 3, 70, 11);
            // The marked row gets a label right-aligned inside the list, drawn in the small font's
            // second palette.
            if (row == playerSlot) {
                itemFont.setPalette(1);
                itemFont.drawString(graphics, getString(0, 12), x + 80 - 5, rowY + 7, Graphics.RIGHT);
                itemFont.setPalette(0);
            }
            if (name != null) {
                smallFont.setPalette(0);
                smallFont.drawString(graphics, name, x + 5 + 2, rowY + 3 + 3, 0);
            }
        }
    }

    /**
     * Returns the non-empty values in their original order, so {4, -1, 7} gives {4, 7}. When all
     * entries are -1 it returns null rather than an empty array.
     */
    private static int[] withoutEmpty(int[] values) {
        int count = 0;
        for (int index = 0; index < values.length; index++) {
            if (values[index] != -1) {
                count++;
            }
        }
        if (count == 0) {
            return null;
        }
        int[] result = new int[count];
        int next = 0;
        for (int index = 0; index < values.length; index++) {
            if (values[index] != -1) {
                result[next++] = values[index];
            }
        }
        return result;
    }

    /**
     * Picks uniformly among the free ids 0 to 9 and returns one, or -1 when all ten are taken.
     * Example: with ids 2, 5 and 7 free, free is 3, target is drawn from 0 to 2, and target 1
     * returns 5. The upper bound of free - 1 shows that randomInt includes both ends.
     */
    private static int findFreeSlot() {
        int free = 0;
        for (int i = 0; i < 10; i++) {
            if (entrantPlaced[i] == 0) {
                free++;
            }
        }
        if (free == 0) {
            return -1;
        }
        int target = randomInt(0, free - 1);
        int idx = 0;
        for (int i = 0; i < 10; i++) {
            if (entrantPlaced[i] == 0) {
                if (idx == target) {
                    return i;
                }
                idx++;
            }
        }
        return -1;
    }

    /**
     * Fills every empty slot among the first size slots. On the first call (playerSlot -1) the
     * player gets a random slot and id, plus a partner slot in extended mode. Each other slot
     * takes a fresh unused id with chance (stageIndex + 1) / denom. Otherwise it gets an id that may
     * repeat, together with a row and column pair that no other slot uses, which weakens it in
     * entrantStrength.
     */
    private static void assignSlots(int size, int selfByte, int partnerByte) {
        int free;
        int ai;
        int row;
        int col;

        if (playerSlot == -1) {
            playerSlot = randomInt(0, size - 1);
            if (selfByte == -1) {
                selfByte = randomInt(0, 9);
            }
            slotEntrants[playerSlot] = selfByte;
            entrantPlaced[selfByte] = 1;
            if (isDoubles()) {
                if (partnerByte == -1) {
                    do {
                        partnerByte = randomInt(0, 9);
                    } while (entrantPlaced[partnerByte] != 0);
                }
                slotEntrants[partnerIndex(playerSlot)] = partnerByte;
                entrantPlaced[partnerByte] = 1;
            }
        }

        // denom is the number of full stages and needs roundsPerStage set by resetTournament. Example: 6
        // rounds in stages of 3 give denom 2, so at stageIndex 0 half the slots take a fresh id, and
        // from stageIndex 1 on all do while ids remain.
        int denom = totalRounds / roundsPerStage;
        for (int i = 0; i < size; i++) {
            if (slotEntrants[i] != -1) {
                continue;
            }

            // free is assigned before the odds are tested, so when the odds fail the chosen id is
            // still stored in the slot but is not marked in entrantPlaced.
            if ((free = findFreeSlot()) != -1 && randomInt(1, denom) <= stageIndex + 1) {
                entrantPlaced[free] = 1;
            } else {
                if (free == -1) {
                    free = randomInt(0, 9);
                }
                // pick a (row, col) pair that no slot uses yet
                do {
                    row = randomInt(0, namePrefixes.length - 1);
                    col = randomInt(0, nameSuffixes.length - 1);
                    // Scans for a slot already holding this pair; ai reaching nameParts.length means
                    // the pair is new.
                    for (ai = 0; ai < nameParts.length && (nameParts[ai][0] != row || nameParts[ai][1] != col); ai++) {
                    }
                } while (ai != nameParts.length);
                nameParts[i][0] = (byte) row;
                nameParts[i][1] = (byte) col;
            }
            slotEntrants[i] = free;
        }
    }

    /**
     * Moves menuSelection off any position listed in cursorList and leaves it alone when no list is
     * set. Example: with 3 and 4 listed and the cursor on 3, it stops on 5.
     */
    private static void advanceCursor() {
        if (cursorList == null) {
            return;
        }
        // step forward (wrapping at 10) until the cursor is on a position not in the list
        while (true) {
            int i;
            for (i = 0; i < cursorList.length && menuSelection != cursorList[i]; i++) {
            }
            if (i == cursorList.length) {
                return;
            }
            if (++menuSelection == 10) {
                menuSelection = 0;
            }
        }
    }

    /**
     * Draws a ticker strip between y 20 and 27, then the centred title. tickerOffset is the scroll
     * offset: it advances on even frameTick values, wraps to 0 at the string length, and up to 35
     * characters from it are shown. Example: a listTitle 100 pixels wide is drawn at x 38 on the
     * 176-pixel screen.
     */
    private static void drawScrollingText(String scrollLine) {
        fillRect(10003877, 0, 20, 176, 7);
        graphics.setColor(0);
        graphics.drawLine(0, 20, 175, 20);
        graphics.drawLine(0, 27, 175, 27);
        if (frameTick % 2 == 0 && ++tickerOffset == scrollLine.length()) {
            tickerOffset = 0;
        }
        int end = Math.min(tickerOffset + 35, scrollLine.length());
        bodyFont.drawString(graphics, scrollLine.substring(tickerOffset, end), 22, 21, 0);
        menuPieces.drawFrame(graphics, 0, 0, 0, 0);
        int aboutTextWidth = itemFont.stringWidth(listTitle);
        itemFont.drawString(graphics, listTitle, (176 - aboutTextWidth) / 2, 4, 0);
    }

    /**
     * Runs one frame of entrant selection, which has two modes. When listItems has 10 entries,
     * the overview of the 8 slots is shown; otherwise an entrant is being chosen for slot
     * menuSelection, and cursorDepth - 1 indexes cursorStack for the highlighted id. Full repaints happen
     * only while needsRedraw is set, and it is cleared at the end.
     */
    private static void updateEntrantPicker() {
        int redrawCarousel = 0;
        int redrawDetails = 0;
        int listResult = updateMenuList(false, -1, -1);
        int menuSlot = menuSelection;
        int freeIdx = findFirstEmpty(slotEntrants);

        if (listItems.length == 10) {
            // With an empty slot, key bit 0x2 fills every empty slot at random and points the
            // cursor at the player's id. Bit 0x8 releases every id in entrantPlaced and empties all
            // slots.
            if ((keyState & 0x2) != 0 && freeIdx >= 0) {
                assignSlots(8, -1, -1);
                freeIdx = -1;
                menuSlot = menuSelection = slotEntrants[playerSlot];
                applyPlayerPalette(menuSlot, 0);
                needsRedraw = true;
            } else if ((keyState & 0x8) != 0) {
                for (int i = 0; i < slotEntrants.length; i++) {
                    int id = slotEntrants[i];
                    if (id != -1) {
                        entrantPlaced[id] = 0;
                        slotEntrants[i] = -1;
                        nameParts[i][0] = -1;
                        nameParts[i][1] = -1;
                    }
                }
                playerSlot = -1;
                cursorList = null;
                freeIdx = 0;
                needsRedraw = true;
            }

            if (listResult == -2) {
                clearMenuData();
                showMatchSetup();
                return;
            }
            // -3 with an empty slot only asks for the details box and strip to repaint.
            if (listResult == -3 && freeIdx >= 0) {
                redrawDetails = 1;
                redrawCarousel = 1;
                applyPlayerPalette(menuSelection, 0);
            } else if (listResult >= 0 && menuSelection >= 0) {
                // Once no slot is empty, confirming starts the level; otherwise the picker opens
                // on the first empty slot.
                if (freeIdx == -1) {
                    openBracket(true);
                    cursorDepth = 1;
                    return;
                }
                pushMenuState();
                setMenuData(1, new String[8], getString(1, 29), new int[]{playerSlot});
                menuSelection = freeIdx;
            }
        } else {
            // The preview follows the id under the picker cursor.
            menuSlot = cursorStack[cursorDepth - 1];

            if (listResult == -2) {
                setMenuData(2, getStrings(1, 52, 61), getString(1, 29), withoutEmpty(slotEntrants));
                popMenuState();
            } else if (listResult >= 0 && menuSelection >= 0) {
                slotEntrants[menuSelection] = cursorStack[cursorDepth - 1];
                // The first slot filled becomes the player's slot.
                if (playerSlot == -1) {
                    playerSlot = menuSelection;
                }
                entrantPlaced[slotEntrants[menuSelection]] = 1;
                setMenuData(2, getStrings(1, 52, 61), getString(1, 29), withoutEmpty(slotEntrants));
                popMenuState();
                advanceCursor();
                menuSlot = menuSelection;
                // When the last slot is filled, the cursor moves to the player's id and a full
                // repaint is requested.
                if ((freeIdx = findFirstEmpty(slotEntrants)) == -1) {
                    menuSlot = menuSelection = slotEntrants[playerSlot];
                    needsRedraw = true;
                } else {
                    redrawCarousel = 1;
                    redrawDetails = 1;
                }
                applyPlayerPalette(menuSelection, 0);
            }
        }

        // infoIndex is 1 before the player has a slot or once every slot is filled; it selects
        // string 12 and colour 1613039 rather than string 11 and colour 12058624.
        int infoIndex = (playerSlot == -1 || freeIdx == -1) ? 1 : 0;

        if (needsRedraw) {
            drawBackdropText(listTitle, 2, freeIdx == -1 ? 74 : 3);
        }
        if (listItems.length == 10) {
            drawSlotList(85, 68, -1, -1, 8);
        } else {
            drawSlotList(85, 68, menuSelection, menuSlot, 8);
        }
        drawScrollingText(getString(1, 34));
        drawPlayerCard(defaultSlot, menuSlot, getString(0, infoIndex != 0 ? 12 : 11), 1613039, 3, 68, false, false, redrawDetails != 0 || needsRedraw);
        if (redrawDetails != 0 || needsRedraw) {
            drawAttributes(3, 144, baseStatsA[menuSlot], null);
        }
        if (redrawCarousel != 0 || needsRedraw) {
            drawPlayerCarousel(30, menuSlot, -1, infoIndex != 0 ? 1613039 : 12058624);
        }
        needsRedraw = false;
    }

    /**
     * True once any position of row i holds a result, meaning the round has been played or
     * simulated.
     */
    private static boolean hasScore(int i) {
        for (int j = 0; j < bracketResults[i].length; j++) {
            if (bracketResults[i][j] != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Strength of entrant entrantId: the sum of its five baseStatsA and baseStatsB values, or a
     * fixed 100 for id 10. When generatedName is set it is cut to 66 percent with integer division, so a
     * sum of 150 becomes 99.
     */
    private static int entrantStrength(int entrantId, boolean generatedName) {
        int score = 0;
        if (entrantId == 10) {
            return 100;
        }
        for (int i = 0; i < 5; i++) {
            score += baseStatsA[entrantId][i] + baseStatsB[entrantId][i];
        }
        if (generatedName) {
            score = score * 66 / 100;
        }
        return score;
    }

    /**
     * Simulates every match in row round, pair by pair. findWinnerSlot maps each position back to
     * the first-row slot that reached it; in extended mode that is a team index, doubled so that
     * both members' strengths are added. The winner is marked 2 and the loser stays 0. Example:
     * strengths 99 and 150 need randomInt(0, 249) below 99, a 99-in-250 chance for the left side.
     */
    private static void resolveRound(int round) {
        for (int i = 0; i < bracketResults[round].length; i += 2) {
            int left = findWinnerSlot(round, i);
            int right = findWinnerSlot(round, i + 1);
            if (isDoubles()) {
                left <<= 1;
                right <<= 1;
            }
            int leftPower = 0;
            leftPower += entrantStrength(slotEntrants[left], nameParts[left][0] != -1);

            int rightPower = 0;
            rightPower += entrantStrength(slotEntrants[right], nameParts[right][0] != -1);

            if (isDoubles()) {
                leftPower += entrantStrength(slotEntrants[left + 1], nameParts[left + 1][0] != -1);
                rightPower += entrantStrength(slotEntrants[right + 1], nameParts[right + 1][0] != -1);
            }

            if (randomInt(0, leftPower + rightPower) < leftPower) {
                bracketResults[round][i] = 2;
            } else {
                bracketResults[round][i + 1] = 2;
            }
        }
    }

    /**
     * Other member of the pair sharing index / 2: flipping the low bit pairs 4 with 5 and 7 with
     * 6.
     */
    private static int partnerIndex(int slotIndex) {
        if ((slotIndex & 0x1) == 0) {
            return slotIndex + 1;
        }
        return slotIndex - 1;
    }

    /**
     * Traces position rowPosition of row resultRow back to the stage's first row (stageFirstRow), at each step
     * taking the child with the larger result, or the left child on a tie. Example at depth 0: row
     * 2 position 1 checks row 1 positions 2 and 3; if 3 is higher, row 0 positions 6 and 7 decide
     * the slot.
     */
    private static int findWinnerSlot(int resultRow, int rowPosition) {
        if (resultRow == stageFirstRow()) {
            return rowPosition;
        }
        int subIndex = rowPosition << 1;
        if (bracketResults[resultRow - 1][subIndex] < bracketResults[resultRow - 1][subIndex + 1]) {
            subIndex++;
        }
        return findWinnerSlot(resultRow - 1, subIndex);
    }

    /**
     * Player's position within row resultRow: playerSlot is shifted right once per row past the stage
     * start, plus once more in extended mode because two slots form a team. Shift binds looser
     * than + and -, so depth 0, round 1 and playerSlot 5 give 5 >> 1 = 2.
     */
    private static int playerPosition(int resultRow) {
        return playerSlot >> resultRow - stageFirstRow() + (isDoubles() ? 1 : 0);
    }

    /**
     * Number of slots in a stage of stageRoundCount rounds: 2 to that power, doubled in extended mode, so 3
     * rounds give 8 and 2 extended rounds also give 8.
     */
    private static int slotCount(int stageRoundCount) {
        return 1 << stageRoundCount + (isDoubles() ? 1 : 0);
    }

    /**
     * Clears all results and match flags; roundsWon returns to 0, but totalRounds, stageIndex and the
     * slots stay as they are.
     */
    private static void resetBoard() {
        for (int i = 0; i < bracketResults.length; i++) {
            for (int j = 0; j < bracketResults[i].length; j++) {
                bracketResults[i][j] = 0;
            }
        }
        roundsWon = 0;
        highlightOn = false;
        traceDone = false;
        lastResult = 0;
        careerMatchTime = 0;
    }

    /**
     * Row of the current match: the stage's first row plus the rounds already won in this stage.
     * Example: stages of 3, depth 0 and roundsWon 4 give row 1.
     */
    private static int currentRow() {
        return stageFirstRow() + roundsWon % roundsPerStage;
    }

    /**
     * First row used by the current stage; 3 rounds start at row 0 and 2 rounds at row 1, so every
     * stage ends in row 2.
     */
    private static int stageFirstRow() {
        return 3 - stageRounds();
    }

    /**
     * Rounds in the current stage: roundsPerStage while a full stage remains, else the remainder
     * totalRounds % roundsPerStage. Example: 7 rounds in stages of 3 give 3, 3, then 1 from roundsWon 6.
     * When the total divides evenly, this becomes 0 once all rounds are won.
     */
    private static int stageRounds() {
        if (roundsWon / roundsPerStage < totalRounds / roundsPerStage) {
            return roundsPerStage;
        }
        return totalRounds % roundsPerStage;
    }

    private static void readSlot(int[] out, int index) {
        out[0] = slotEntrants[index];
        out[1] = nameParts[index][0];
        out[2] = nameParts[index][1];
    }

    private static void writeSlot(int[] in, int index) {
        slotEntrants[index] = (byte) in[0];
        nameParts[index][0] = (byte) in[1];
        nameParts[index][1] = (byte) in[2];
    }

    /**
     * Counts a won round. When rounds remain and the new round opens a stage, the player's slot
     * (and the partner's in extended mode) is saved and the bracket cleared. The player is then
     * placed in a random slot of a bracket sized by slotCount, and the rest is refilled, with
     * better odds because stageIndex rises first. Since entrantPlaced is kept, ids used in earlier
     * stages are not drawn as fresh again.
     */
    private static void advanceRound() {
        roundsWon++;
        final int currentRoundPos = currentRow();
        final int currentLevelStart = stageFirstRow();

        if (roundsWon < totalRounds && currentRoundPos == currentLevelStart) {
            readSlot(scratchA, playerSlot);
            if (isDoubles()) {
                readSlot(scratchB, partnerIndex(playerSlot));
            }

            clearSlots();
            playerSlot = randomInt(0, slotCount(stageRounds()) - 1);

            writeSlot(scratchA, playerSlot);
            if (isDoubles()) {
                writeSlot(scratchB, partnerIndex(playerSlot));
            }

            stageIndex++;
            assignSlots(slotCount(stageRounds()), -1, -1);

            if (careerMode) {
                chargeFitness();
            }
        }
    }

    /**
     * Allocates new result rows of 8, 4 and 2 positions and empties every slot; entrantPlaced is
     * untouched.
     */
    private static void clearSlots() {
        bracketResults = new byte[3][];
        bracketResults[0] = new byte[8];
        bracketResults[1] = new byte[4];
        bracketResults[2] = new byte[2];
        for (int i = 0; i < slotEntrants.length; i++) {
            slotEntrants[i] = -1;
            nameParts[i][0] = -1;
            nameParts[i][1] = -1;
        }
    }

    /**
     * Starts a tournament of tournamentRounds rounds by resetting counters, freeing all ten ids and emptying
     * the bracket. It must run before assignSlots, whose denom divides by roundsPerStage.
     */
    private static void resetTournament(int tournamentRounds) {
        totalRounds = tournamentRounds;
        roundsWon = 0;
        stageIndex = 0;
        playerSlot = -1;
        roundsPerStage = isDoubles() ? 2 : 3;
        for (int i = 0; i < entrantPlaced.length; i++) {
            entrantPlaced[i] = 0;
        }
        clearSlots();
    }

    public static boolean isDoubles() {
        if (matchOptions[0] == 1) {
            return true;
        }
        return false;
    }

    /**
     * Records the player's match in the current row, with the player's score left and the
     * opponent's right. An unplayed row is simulated first so that the other pairs get results;
     * the player's pair is then overwritten with the scores, so findWinnerSlot later follows the
     * higher score. Only a win where left exceeds right calls advanceRound, so a tie counts as a
     * loss.
     */
    public static void submitPair(int left, int right) {
        int round = currentRow();
        if (!hasScore(round)) {
            resolveRound(round);
        }
        int pos = playerPosition(round);
        bracketResults[round][pos] = (byte) left;
        bracketResults[round][partnerIndex(pos)] = (byte) right;
        if (left > right) {
            lastResult = 1;
            advanceRound();
        } else {
            lastResult = -1;
        }
        // In bonus mode the scores and GameScreen totals are added to careerRecord and careerMatchTime,
        // and records 2 and 3 are saved; otherwise record 5 is saved.
        if (careerMode) {
            careerRecord[2] += left;
            careerRecord[3] += right;
            careerRecord[4] += GameScreen.statCounts[2][0] + GameScreen.statCounts[6][0];
            careerRecord[5] += GameScreen.statCounts[9][0];
            careerMatchTime += GameScreen.elapsedTicks;
            saveOrLoadRecord(true, 2);
            saveOrLoadRecord(true, 3);
            clearRecord(4);
        } else {
            saveOrLoadRecord(true, 5);
            clearRecord(6);
        }
    }

    /**
     * Paints the bracket screen and handles its keys. The message comes from lastResult and
     * whether rounds remain. Keys then either leave (after a loss or the final win) or clear the
     * player's pair for a replay and set highlightOn. When traceDone is set, the opponent is
     * looked up and its data passed to startMatch.
     */
    private static void updateBracket() {
        int isFinished = 0;
        int advance = 0;
        final boolean extended = isDoubles();
        int firstRow = stageFirstRow();
        int round = currentRow();
        int titleId = -1;
        int titleColor = -1;
        int bodyY = -1;

        if (!highlightOn) {
            if (lastResult == 0) {
                bodyY = 3;
            } else if (roundsWon < totalRounds) {
                if (lastResult > 0) {
                    advance = 1;
                    if (round == firstRow) {
                        titleId = 134;
                    }
                    bodyY = 3;
                } else if (careerMode) {
                    bodyY = 3;
                    titleId = 133;
                    titleColor = -1;
                } else {
                    bodyY = 5;
                    titleId = 130;
                    titleColor = 6;
                }
            } else {
                isFinished = 1;
                advance = 1;
                // After the final win stageRounds no longer describes the finished stage, so
                // roundsWon is lowered for one call to get that stage's first row. Example: 6
                // rounds in stages of 3 give depth 3 at roundsWon 6 but 0 at 5.
                --roundsWon;
                firstRow = stageFirstRow();
                ++roundsWon;
                bodyY = 3;
                titleId = 131;
            }
        }
        drawBackdropText(getString(1, 33), titleColor, bodyY);

        // Columns across the first row: firstRow 0 without extension gives 1 << 3 = 8, so listHeight is
        // 14 * 8 + 3 = 115 and listTop is 110 - 57 = 53.
        int listRows = 1 << 3 - firstRow + (extended ? 1 : 0);
        int listRowHeight = 14;
        int listHeight = listRowHeight * listRows + 3;
        int listTop = 110 - listHeight / 2;
        drawSlotList(8, listTop, -1, -1, listRows);

        coordinates[1] = (coordinates[0] = 0);
        int treeInset = extended ? 16 : 8;
        int treeHeight = listHeight - (treeInset << 1);
        int treeWidth = 54;
        // 54 pixels are split into rows + 1 parts, so firstRow 0 gives 54 / 4 = 13.
        int roundWidth = treeWidth / (4 - firstRow);

        drawBracketTree(88, listTop + treeInset, roundWidth, treeHeight, bracketResults, firstRow, 6052956, 16776960);

        // Size of the final stage, taken as a full roundsPerStage when the total divides evenly; the
        // label is drawn only while play is within that stage.
        int tempLast = totalRounds % roundsPerStage;
        if (tempLast == 0) {
            tempLast = roundsPerStage;
        }

        if (totalRounds - roundsWon <= tempLast) {
            Sprite label = labelSlots[tournamentTable[tournamentId][5]];
            label.drawFrame(graphics, 0, 0, 142 + label.frameWidth(0) / 2, 88 + label.frameHeight(0));
        }

        if (coordinates[0] != 0 && advance != 0) {
            drawReachedMark(coordinates[0], coordinates[1]);
        }

        int roundsLeft = totalRounds - roundsWon;
        if (roundsLeft > 0) {
            String numStr = null;
            // With three or fewer rounds left, strings 126 to 128 are used, e.g. 2 left gives 128
            // - 1 = 127; earlier rounds show the round number followed by string 197.
            if (roundsLeft <= 3) {
                numStr = getString(1, 128 - (roundsLeft - 1));
            } else {
                numStr = new StringBuffer().append(formatRound(roundsWon + 1)).append(getString(1, 197)).toString();
            }

            smallFont.measure(numStr);
            fillRect(6052956, 176 - (Sprite.textWidth + 4), 30, Sprite.textWidth + 4, Sprite.textHeight + 4);
            smallFont.setPalette(0);
            smallFont.drawString(graphics, numStr, 173, 32, 24);
        }

        if (!highlightOn && lastResult != 0 && titleId != -1) {
            String msg = getString(1, titleId);
            smallFont.measure(msg);

            // The box is 16 pixels larger than the text and centred in 176 by 204; a text 80 wide
            // gives a 96-wide box at x 40.
            int msgBoxX = (176 - (Sprite.textWidth + 16)) / 2;
            int msgBoxY = (204 - (Sprite.textHeight + 16)) / 2;

            graphics.setColor(1613039);
            graphics.drawRect(msgBoxX, msgBoxY, Sprite.textWidth + 16, Sprite.textHeight + 16);
            fillRect(6052956, msgBoxX + 1, msgBoxY + 1, Sprite.textWidth + 15, Sprite.textHeight + 15);

            smallFont.setPalette(1);
            smallFont.drawWrapped(graphics, msg, 88, msgBoxY + 10, 17);
        }

        // titleColor is set only after a non-bonus loss, so key 0x8000 then abandons the
        // tournament for the main menu.
        if (titleColor >= 0 && (keyState & 0x8000) != 0 && !highlightOn) {
            if (isFinished == 0 && advance == 0 && !careerMode) {
                resetBoard();
                showMainMenu(true);
            }
        } else if ((keyState & 0x14020) != 0) {
            if (isFinished != 0) {
                if (careerMode) {
                    int titleIndex = ((tournamentId > 3) ? 0 : 1);

                    careerRecord[titleIndex]++;
                    saveOrLoadRecord(true, 2);
                    endWeek(false);
                } else {
                    showMainMenu(true);
                    clearRecord(5);
                }
            } else if (!highlightOn) {
                // The player's pair is zeroed so the row can be played again; after a loss in
                // bonus mode the stage is left instead.
                if (hasScore(round)) {
                    int existingSlot = playerPosition(round);
                    bracketResults[round][existingSlot] = 0;
                    bracketResults[round][partnerIndex(existingSlot)] = 0;

                    if (advance == 0 && careerMode) {
                        endWeek(false);
                    }
                }
                highlightOn = true;
                traceTicks = 0;
            }
        }

        if (traceDone) {
            if (isFinished == 0) {
                int targetSlot = 0;
                // In the stage's first row the opponent is the neighbouring slot; in later rows it
                // is whoever won the sibling half, traced by findWinnerSlot.
                if (round == firstRow) {
                    targetSlot = partnerIndex(playerSlot);
                } else {
                    targetSlot = findWinnerSlot(round, partnerIndex(playerPosition(round)));
                }

                playerId = slotEntrants[playerSlot];

                if (extended) {
                    int targetRow;
                    if (round == firstRow) {
                        // Extended first row: slots form blocks of four holding two teams, and the
                        // opposing team sits in the other half. Example: playerSlot 5 gives
                        // partner 4, block 1 and 4 % 4 = 0, so the opponents are slots 6 and 7.
                        targetRow = targetSlot / 4;
                        targetSlot = ((targetSlot % 4 < 2) ? (targetRow * 4 + 2) : (targetRow * 4));
                    } else {
                        // Later rows yield a team index, doubled to its first slot.
                        targetSlot <<= 1;
                    }

                    int partner2 = partnerIndex(targetSlot);
                    int partnerOfCurr = partnerIndex(playerSlot);

                    partnerId = slotEntrants[partnerOfCurr];
                    partnerNamePrefix = nameParts[partnerOfCurr][0];
                    partnerNameSuffix = nameParts[partnerOfCurr][1];

                    opponentPartnerId = slotEntrants[partner2];
                    opponentPartnerNamePrefix = nameParts[partner2][0];
                    opponentPartnerNameSuffix = nameParts[partner2][1];
                }

                opponentId = slotEntrants[targetSlot];
                opponentNamePrefix = nameParts[targetSlot][0];
                opponentNameSuffix = nameParts[targetSlot][1];

                startMatch();
            }
            highlightOn = false;
            traceDone = false;
        }
    }

    /**
     * Moves the keyboard cursor for one key code, wrapping at every edge, and returns the
     * character code under it. 0x404 and 0x900 change the row, while 0x1010 and 0x2040 change the
     * column; any other code, such as -1, leaves the cursor in place.
     */
    private static int moveKeyCursor(int keyEvent) {
        switch (keyEvent) {
            case 0x404:
                if (keyboardRow > 0) keyboardRow--;
                else keyboardRow = keyboardKeys.length - 1;
                break;
            case 0x900:
                if (keyboardRow < keyboardKeys.length - 1) keyboardRow++;
                else keyboardRow = 0;
                break;
            case 0x1010:
                if (keyboardColumn > 0) keyboardColumn--;
                else keyboardColumn = keyboardKeys[0].length - 1;
                break;
            case 0x2040:
                if (keyboardColumn < keyboardKeys[0].length - 1) keyboardColumn++;
                else keyboardColumn = 0;
                break;
        }
        return keyboardKeys[keyboardRow][keyboardColumn];
    }

    /**
     * Outlines an outlineWidth-by-outlineHeight box in outlineColor at (outlineX, outlineY) with
     * four lines that stop one pixel short of each corner, leaving the corners open.
     */
    private static void drawOpenBox(int outlineColor, int outlineX, int outlineY, int outlineWidth, int outlineHeight) {
        graphics.setColor(outlineColor);
        graphics.drawLine(outlineX, outlineY + 1, outlineX, outlineY + 1 + outlineHeight - 2);
        graphics.drawLine(outlineX + 1, outlineY + outlineHeight, outlineX + 1 + outlineWidth - 2, outlineY + outlineHeight);
        graphics.drawLine(outlineX + outlineWidth, outlineY + 1, outlineX + outlineWidth, outlineY + 1 + outlineHeight - 2);
        graphics.drawLine(outlineX + 1, outlineY, outlineX + 1 + outlineWidth - 2, outlineY);
    }

    private static void resetKeyboard() {
        keyboardRow = (keyboardColumn = 0);
        screenState = 20;
    }

    /**
     * Paints the name-entry screen and applies one frame's keys. The name box turns colour
     * 16773120 at the 6-character limit, the grid is drawn from keyboardKeys in cells fw wide and fh
     * tall, and the frame marks the cursor cell.
     */
    private static void drawKeyboardScreen() {
        drawBackdropText(getString(1, 176), 2, (playerName.length() < 3) ? -1 : 1);
        int width = smallFont.stringWidth(getString(1, 176)) + 4;
        drawLabel(getString(1, 176), 176 - width >> 1, 44, width, 11, 1613039, smallFont, 0, 3);
        fillRect((playerName.length() >= 6) ? 16773120 : 1613039, 55, 67, 65, 11);
        drawLabel(playerName, 56, 68, 63, 9, 6052956, buttonFont, 0, 6);
        int fw = buttonFont.frameWidth(0);
        int fh = buttonFont.frameHeight(0) + 4;
        fillRect(1613039, 36, 99, 105, 55);
        fillRect(6052956, 37, 100, 103, 53);
        for (int row = 0; row < keyboardKeys.length; row++) {
            for (int col = 0; col < keyboardKeys[row].length; col++) {
                buttonFont.drawString(graphics, String.valueOf((char)keyboardKeys[row][col]), 40 + col * fw, 103 + row * fh, 20);
            }
        }
        drawOpenBox(16773120, 38 + keyboardColumn * fw, 101 + keyboardRow * fh, fw, fh);
        // Only the first matching direction bit is used when several are set.
        int key = -1;
        if ((keyState & 0x404) != 0) {
            key = 0x404;
        } else if ((keyState & 0x900) != 0) {
            key = 0x900;
        } else if ((keyState & 0x1010) != 0) {
            key = 0x1010;
        } else if ((keyState & 0x2040) != 0) {
            key = 0x2040;
        }
        // move the cursor, skipping blank keys
        for (int cell = 32; cell == 32; cell = moveKeyCursor(key)) {
        }
        // 0x8000 leaves through prepareCareerChooser, and 0x10000 confirms only with a name of at least 3
        // characters.
        if ((keyState & 0x8000) != 0) {
            prepareCareerChooser();
        } else if ((keyState & 0x10000) != 0 && playerName.length() >= 3) {
            openPlayerEditor();
        } else if ((keyState & 0x20) != 0) {
            char c = (char) keyboardKeys[keyboardRow][keyboardColumn];
            // The 'b' cell works as backspace, so 'b' is never appended; other characters are
            // added up to 6.
            if (c == 'b' && playerName.length() > 0) {
                playerName = playerName.substring(0, playerName.length() - 1);
            } else if (playerName.length() < 6 && c != 'b') {
                playerName = new StringBuffer().append(playerName).append(c).toString();
            }
        }
    }

	// Choice between a new game and the saved one for the given record.
	private static void updateSaveChooser(int record) {
		// The key masks 0x404 and 0x900 both toggle between the two rows, because there are only
		// two.
		boolean hasSaved = hasRecord(record);
		if ((keyState & 0x404) != 0) {
			if (menuSelection == 0) {
				menuSelection = 1;
			} else {
				menuSelection = 0;
			}
		} else if ((keyState & 0x900) != 0) {
			if (menuSelection == 1) {
				menuSelection = 0;
			} else {
				menuSelection = 1;
			}
		} else {
			if ((keyState & 0x8000) != 0) {
				showMainMenu(true);
				resetCareer();
				leaveCareer();
				return;
			}
			if ((keyState & 0x14020) != 0) {
				// Row 0 starts a new game, so the chosen record and its dependent records are
				// wiped first: records 3 and 4 for record 2, record 6 otherwise.
				if (menuSelection == 0) {
					clearRecord(record);
					if (record == 2) {
						clearRecord(3);
						clearRecord(4);
					} else {
						clearRecord(6);
					}
				}
				if (record == 2) {
					careerMode = true;
					resetSortOrder();
					playerId = 10;
					if (menuSelection == 0) {
						resetKeyboard();
						return;
					}
					// If there is no save, confirming row 1 does nothing beyond the flags set
					// above.
					if (hasSaved) {
						if (hasRecord(3)) {
							saveOrLoadRecord(false, 3);
							startCareerTournament(false);
							return;
						}
						openCareerHub();
						return;
					}
				} else if (record == 5) {
					if (menuSelection == 0) {
						showMatchSetup();
						return;
					}
					if (hasSaved) {
						openBracket(false);
					}
				}
				return;
			}
		}
		// The right-hand hint is hidden (-1) when row 1 is selected but there is no save to
		// continue.
		drawBackdropText(getString(1, 180), 2, !hasSaved && menuSelection != 0 ? -1 : 3);
		for (int row = 0; row < 2; row++) {
			fillRect(10003877, 43, 45 + row * 17, 90, 13);
			drawLabel(getString(1, row == 0 ? 179 : 180), 44, 46 + row * 17, 88, 11,
					menuSelection == row ? 1613039 : 6052956, smallFont, 0, 3);
		}
		fillRect(6052956, 10, 94, 156, 77);
		String description = record == 2 ? getString(1, 181) : getString(1, 182);
		String emptyText = getString(1, 36);
		if (menuSelection == 0) {
			setBodyLineGap(2);
			bodyFont.drawWrapped(graphics, description, 14, 98, 20, 148);
			setBodyLineGap(1);
			return;
		}
		if (hasSaved) {
			if (record == 2) {
				drawPortrait(defaultSlot, 15, 98);
				smallFont.setPalette(1);
				smallFont.drawString(graphics, playerName, 56, 101, 20);
				smallFont.setPalette(0);
				graphics.setColor(10003877);
				graphics.drawLine(47, 109, 113, 109);
				smallFont.drawString(graphics, new StringBuffer().append(getString(1, 37)).append(" ")
						.append(levelForExperience(experiencePoints)).toString(), 56, 113, 20);
				graphics.drawLine(47, 121, 113, 121);
				smallFont.drawString(graphics, new StringBuffer().append(getString(1, 38)).append(" ")
						.append(currentWeek + 1).toString(), 56, 125, 20);
				return;
			}
			if (record == 5) {
				int item = slotEntrants[playerSlot];
				paletteSprite.drawFrame(graphics, 0 + item, 0, 28, 117);
				graphics.setColor(10003877);
				graphics.drawLine(47, 109, 113, 109);
				smallFont.setPalette(1);
				smallFont.drawString(graphics, playerNames[item], 48, 101, 20);
				smallFont.setPalette(0);
				int remaining;
				String roundText;
				// remaining is the number of rounds left. For 0 the text is string 200, for 1 to 3
				// it is string 128, 127 or 126 (for example, 2 gives 127), and beyond that it
				// shows the next round number followed by string 197.
				if ((remaining = totalRounds - roundsWon) == 0) {
					roundText = getString(1, 200);
				} else if (remaining <= 3) {
					roundText = getString(1, 128 - (remaining - 1));
				} else {
					roundText = new StringBuffer().append(formatRound(roundsWon + 1))
							.append(getString(1, 197)).toString();
				}
				smallFont.drawString(graphics, roundText, 48, 113, 20);
				return;
			}
		} else {
			bodyFont.drawWrapped(graphics, emptyText, 14, 98, 20, 148);
		}
	}

	private static void drawLabelValue(String label, String value, int x, int y) {
		smallFont.setPalette(0);
		smallFont.drawString(graphics, label, x, y, 6);
		smallFont.setPalette(1);
		// The value starts 4 pixels to the right of the end of the label.
		int valueX = x + smallFont.stringWidth(label) + 4;
		smallFont.drawString(graphics, value, valueX, y, 6);
	}

	private static void drawStats(int x, int y) {
		int top = drawTitleBar(getString(0, 33), x, y, 122, 79);
		// The title bar takes 9 pixels, so each of the 7 rows gets (79 - 9) / 7 = 10 pixels.
		int rowHeight = (79 - (top - y)) / 7;
		for (int row = 0; row < 7; row++) {
			if (row > 0) {
				graphics.setColor(10003877);
				graphics.drawLine(x + 1, top + row * rowHeight, x + 1 + 122 - 2, top + row * rowHeight);
			}
			int textX = x + 1 + 3;
			int textY = top + row * rowHeight + (rowHeight >> 1);
			if (row == 0) {
				buttonFont.drawString(graphics, playerName, textX, textY, 6);
			} else {
				String value = null;
				// Rows 1 to 6 use label strings 185 to 190. Row 4 shows two profile values as a
				// range, "a - b".
				int labelId = row - 1 + 185;
				switch (row) {
				case 1:
					value = String.valueOf(levelForExperience(experiencePoints));
					break;
				case 2:
					value = String.valueOf(careerRecord[0]);
					break;
				case 3:
					value = String.valueOf(careerRecord[1]);
					break;
				case 4:
					value = new StringBuffer().append(careerRecord[2]).append(" - ")
							.append(careerRecord[3]).toString();
					break;
				case 5:
					value = String.valueOf(careerRecord[4]);
					break;
				case 6:
					value = String.valueOf(careerRecord[5]);
					break;
				default:
					break;
				}
				drawLabelValue(getString(1, labelId), value, textX, textY);
			}
		}
	}

	// Returns the y coordinate where the content below the title starts.
	private static int drawTitleBar(String title, int x, int y, int width, int height) {
		drawLabel(title, x, y, width, height, 1613039, smallFont, 0, 3);
		// The body fill leaves a 1-pixel border at the sides and bottom, which is why it is width
		// - 2 wide and height - 10 tall.
		fillRect(6052956, x + 1, y + 9, width - 2, height - 9 - 1);
		return y + 9;
	}

	private static void updateMessageScreen() {
		if ((keyState & 0x8000) != 0) {
			openCareerHub();
			return;
		}
		// Confirming writes record 2 (save mode true) before returning to the main menu. Back
		// skips the save and continues.
		if ((keyState & 0x14020) != 0) {
			saveOrLoadRecord(true, 2);
			showMainMenu(true);
			return;
		}
		drawBackdropText(getString(0, 32), 2, 1);
		String text = getString(1, 178);
		int boxWidth = smallFont.stringWidth(text) + 4;
		// Centers the box on the 176-pixel-wide screen. For example, a width of 60 gives x = 58.
		int boxX = 176 - boxWidth >> 1;
		fillRect(16773120, boxX, 36, boxWidth, 11);
		fillRect(6052956, boxX + 1, 37, boxWidth - 2, 9);
		smallFont.setPalette(0);
		smallFont.drawString(graphics, text, 88, 41, 3);
		drawStats(27, 54);
	}

	private static void prepareCareerChooser() {
		defaultSlot = createActor();
		// With a save present, the cursor defaults to row 1 ("continue"), and the loaded
		// colorSlots are pushed to the sprite palette at once.
		if (hasRecord(2)) {
			menuSelection = 1;
			saveOrLoadRecord(false, 2);
			loadColors(scratchInts, colorSlots);
			defaultSlot.sprite.setPaletteColors(scratchInts, 0, null);
		} else {
			menuSelection = 0;
		}
		screenState = 19;
		needsRedraw = true;
	}

	private static void prepareTournamentChooser() {
		defaultSlot = createActor();
		if (hasRecord(5)) {
			menuSelection = 1;
			saveOrLoadRecord(false, 5);
			loadColors(scratchInts, colorSlots);
			defaultSlot.sprite.setPaletteColors(scratchInts, 0, null);
		} else {
			menuSelection = 0;
		}
		screenState = 14;
		needsRedraw = true;
	}

	private static void resetCareer() {
		careerNation = 0;
		currentWeek = 0;
		currentChoice = 0;
		firstVisibleWeek = 0;
		experiencePoints = 0;
		for (int i = 0; i < 5; i++) {
			savedCounts[i] = 0;
			counts[i] = 0;
			careerStats[i] = 0;
		}
		fitnessPercent = 100;
		for (int i = 0; i < 5; i++) {
			careerRecord[i] = 0;
			RandomSource.unlockedLevels[i] = 0;
			RandomSource.highScores[i] = 0;
		}
		careerRecord[5] = 0;
		playerName = "";
		// A fresh array replaces the old one, so any other reference held to the previous array
		// keeps its old values.
		colorSlots = new byte[6];
		editorOptions = null;
	}

	// Draws the six color slots and, when asked, cycles the selected slot's color.
	private static void drawColorSlots(Animation panel, boolean handleKeys, boolean drawAll) {
		if (drawAll) {
			// The outline is highlighted while any of the six color rows (menuSelection 1 to 6) is
			// selected.
			fillRect(menuSelection > 0 && menuSelection < 7 ? 16773120 : 1613039, 55, 66, 76, 65);
			fillRect(10003877, 56, 67, 74, 63);
		}
		for (int slot = 0; slot < 6; slot++) {
			boolean selected = menuSelection - 1 == slot;
			if (drawAll || selected) {
				drawColorSlot(slot, selected);
			}
		}
		// Callers pass handleKeys only while menuSelection is between 1 and 6, because slotOrder
		// has six entries. Keys 0x1010 step forward and 0x2040 step back, wrapping at both ends.
		// For example, with 4 options, 3 steps to 0 and 0 steps to 3.
		if (handleKeys && menuSelection - 1 >= 0) {
			int part = slotOrder[menuSelection - 1];
			int length = colorOptions[part].length;
			if ((keyState & 0x1010) != 0) {
				if (colorSlots[part] < length - 1) {
					colorSlots[part]++;
				} else {
					colorSlots[part] = 0;
				}
			} else if ((keyState & 0x2040) != 0) {
				if (colorSlots[part] > 0) {
					colorSlots[part]--;
				} else {
					colorSlots[part] = (byte) (length - 1);
				}
			}
			loadColors(scratchInts, colorSlots);
			panel.sprite.setPaletteColors(scratchInts, 0, null);
		}
	}

	private static void drawColorSlot(int slot, boolean selected) {
		int color = selected ? 1613039 : 6052956;
		drawLabel(getString(1, 119 + slot), 57, 66 + 10 * slot + 3, 72, 9, color, bodyFont, 0, 52);
		int part = slotOrder[slot];
		int barY;
		// Rows are 10 pixels apart. For slot 2 the label sits at y 89, the bar at barY 94 and the
		// swatch at 91.
		int swatchY = (barY = 66 + 10 * slot + 3 + 4 + 1) - 3;
		fillRect(colorOptions[part][colorSlots[part]], 107, swatchY, 7, 5);
		drawSelectionBar(defaultSlot, bottomPanel, 95, barY, 31, selected);
	}

	private static void updatePlayerEditor() {
		int redrawFormation = 0;
		boolean redrawSlots = false;
		// Maps the cursor to an editorOptions row: 0 is the team, 7 is the formation (row 1), and 1 to
		// 6 become rows 2 to 7.
		int option = menuSelection + 1;
		if (menuSelection == 7) {
			option = 1;
		} else if (menuSelection == 0) {
			option = 0;
		}
		// Cursor and value keys are ignored while the confirmation box is open. Only back and
		// confirm act then.
		if (!confirmOpen) {
			if ((keyState & 0x404) != 0) {
				if (menuSelection <= 0) {
					menuSelection = 7;
				} else {
					menuSelection--;
				}
				redrawSlots = menuSelection >= 0 && menuSelection < 7;
				// Leaving row 7 upward (landing on 6) forces the formation box to redraw without
				// its highlight.
				redrawFormation = menuSelection == 6 ? 1 : 0;
				needsRedraw = true;
			} else if ((keyState & 0x900) != 0) {
				// Down wraps to row 0 after editorOptions.length - 1. Wrapping from 7 also redraws the
				// formation box.
				if (menuSelection >= editorOptions.length - 1) {
					menuSelection = 0;
					redrawFormation = 1;
				} else {
					menuSelection++;
				}
				redrawSlots = menuSelection > 0 && menuSelection <= 7;
				needsRedraw = menuSelection == 7;
			} else if ((keyState & 0x1010) != 0) {
				// Keys 0x1010 and 0x2040 step the selected row's index within 0 to count - 1,
				// wrapping at both ends. The direction is the reverse of the color-slot stepping.
				if (editorOptions[option][0] > 0) {
					editorOptions[option][0]--;
				} else {
					editorOptions[option][0] = (byte) (editorOptions[option][1] - 1);
				}
			} else if ((keyState & 0x2040) != 0) {
				if (editorOptions[option][0] < editorOptions[option][1] - 1) {
					editorOptions[option][0]++;
				} else {
					editorOptions[option][0] = 0;
				}
			}
		}
		if ((keyState & 0x8000) != 0) {
			// Back first closes an open confirmation. Only without one does it leave the editor
			// and drop activePanel.
			if (confirmPending && confirmOpen) {
				confirmOpen = false;
				needsRedraw = true;
				return;
			}
			activePanel = null;
			resetKeyboard();
			return;
		}
		if ((keyState & 0x14020) != 0) {
			// The second confirm commits the editor. The chosen formation is copied into
			// careerStats, its name goes into playerDescriptions[10], and the team id goes into
			// careerNation before play continues.
			if (confirmPending && confirmOpen) {
				System.arraycopy(styleStats[editorOptions[1][0]], 0, careerStats, 0, 5);
				styleIndex = editorOptions[1][0];
				playerDescriptions[10] = getString(1, 115 + editorOptions[1][0]);
				careerNation = (byte) nameOrder[editorOptions[0][0]];
				openCareerHub();
				hubStep = 2;
				hubBox = -1;
				return;
			}
			if (confirmPending) {
				confirmOpen = true;
				needsRedraw = true;
			}
		}
		confirmPending |= menuSelection == 7;
		if (needsRedraw) {
			int hintLeft = confirmOpen ? 6 : 2;
			// Left hint 6 or 2, and right hint 5 while confirming, 3 once all rows are reviewed,
			// otherwise hidden.
			int hintRight = confirmOpen ? 5 : confirmPending ? 3 : -1;
			drawBackdropText(getString(1, 177), hintLeft, hintRight);
		}
		Animation panel;
		drawPortrait(panel = activePanel, 21, 24);
		drawPanel(10003877, 1613039, playerName, 58, 35, 70, 22, 10, smallFont, 0, 3, menuSelection == 0);
		drawLabel(categoryNames[nameOrder[editorOptions[0][0]]], 78, 47, 29, 8, 6052956, bodyFont, 0, 6);
		paletteSprite.drawFrame(graphics, 11 + nameOrder[editorOptions[0][0]], 0, 98, 48);
		drawSelectionBar(defaultSlot, bottomPanel, 68, 51, 49, menuSelection == 0);
		if (needsRedraw || menuSelection == 7 || redrawFormation != 0) {
			// Box height is 9 pixels per statNames entry plus 8.
			int boxHeight = 9 * statNames.length + 3 + 8 - 3;
			drawPanel(0, 1613039, getString(1, 115 + editorOptions[1][0]), 55, 134, 75, boxHeight, 9, bodyFont, 0, 49,
					menuSelection == 7);
			drawAttributes(55, 142, styleStats[editorOptions[1][0]], null);
			drawSelectionBar(defaultSlot, bottomPanel, 56, 139, 71, menuSelection == 7);
		}
		if (redrawSlots || needsRedraw || menuSelection > 0 && menuSelection < 7) {
			// Color keys are handled only when key bits 0x3050 are down on a color row. The full
			// slot block is redrawn only when forced.
			drawColorSlots(panel, (keyState & 0x3050) != 0 && menuSelection > 0 && menuSelection < 7,
					redrawSlots | needsRedraw);
		}
		if (confirmOpen) {
			setBodyLineGap(2);
			String question = getString(1, 183);
			bodyFont.wrapText(question, 156);
			int boxHeight = Sprite.lineCount * bodyFont.getLineHeight() + 6;
			// Centers the box vertically within 204 pixels. For example, a height of 40 gives y =
			// 82.
			int boxY = 204 - boxHeight >> 1;
			fillRect(1613039, 6, boxY, 164, boxHeight);
			fillRect(6052956, 7, boxY + 1, 162, boxHeight - 2);
			bodyFont.drawWrapped(graphics, question, 88, boxY + boxHeight / 2, 3);
			setBodyLineGap(1);
		}
		needsRedraw = false;
	}

	private static String formatRound(int round) {
		// Rounds 1 to 4 use strings 193 to 196 followed by a space. For example, round 3 uses 195.
		// Later rounds print the number itself.
		if (round <= 4) {
			return new StringBuffer().append(getString(1, 193 + round - 1)).append(" ").toString();
		}
		return String.valueOf(round);
	}

	private static void drawCalendar() {
		fillRect(1613039, 90, 40, 78, 90);
		fillRect(10003877, 91, 41, 76, 88);
		int lastStage;
		// Shows at most five stage rows from firstVisibleWeek, never going past stage 52.
		if ((lastStage = firstVisibleWeek + 5) > 52) {
			lastStage = 52;
		}
		for (int stage = firstVisibleWeek; stage < lastStage; stage++) {
			int rowY = 43 + (stage - firstVisibleWeek) * 17;
			for (int column = 0; column < 3; column++) {
				int color;
				if (stage == currentWeek) {
					color = 1613039;
				} else if (stage * 3 + column <= currentWeek * 3 + currentChoice) {
					color = 0;
				} else {
					color = 6052956;
				}
				fillRect(color, 116 + column * 17 - 1, rowY - 1, 17, 17);
				graphics.setColor(10003877);
				graphics.drawRect(116 + column * 17 - 1, rowY - 1, 17, 17);
				// Empty cells (-1) get no icon. The icon frame comes from eventIcons for the
				// cell's item id.
				if (stage >= 0 && weekEvents[stage][column] >= 0) {
					int frame = eventIcons[weekEvents[stage][column]];
					iconSprite.drawFrame(graphics, frame, 0, 116 + column * 17, rowY);
				}
			}
			if (stage >= 0) {
				String stageLabel = new StringBuffer().append(getString(1, 110)).append("\n").append(stage + 1)
						.toString();
				bodyFont.drawWrapped(graphics, stageLabel, 104, rowY + 2, 17);
			}
		}
		// Side tabs and a yellow frame mark the current stage's row relative to the scrolled
		// window.
		int highlightY = 43 + (currentWeek - firstVisibleWeek) * 17 - 1;
		fillRect(1613039, 86, highlightY - 1, 4, 20);
		fillRect(1613039, 168, highlightY - 1, 4, 20);
		graphics.setColor(16776960);
		graphics.drawRect(87, highlightY, 83, 17);
	}

	private static void drawSummary() {
		drawPanel(10003877, 1613039, playerName, 8, 78, 68, 44, 10, smallFont, 0, 3, false);
		drawLabel(categoryNames[careerNation], 13, 89, 30, 8, 6052956, bodyFont, 0, 6);
		paletteSprite.drawFrame(graphics, 11 + careerNation, 0, 30, 90);
		drawLabel(new StringBuffer().append(getString(1, 108)).append(": ")
				.append(levelForExperience(experiencePoints)).toString(), 9, 99, 66, 8, 6052956, bodyFont, 0, 6);
		drawLabel(getString(1, 109), 9, 109, 66, 10, 6052956, bodyFont, 0, 6);
		fillRect(6052956, 30, 110, 42, 7);
		// Bar width scales fitnessPercent over 40 pixels. For example, 100 gives 40 and 50 gives 20.
		fillRect(15400704, 31, 111, 40 * fitnessPercent / 100, 5);
	}

	private static void drawConfirmBox() {
		int textId = -1;
		int table = 1;
		// hubBox values 0 to 2 pick strings 172, 175 and 174 from table 1, value 3 picks string 23
		// from table 0, and any other value draws no box.
		switch (hubBox) {
		case 0:
			textId = 172;
			break;
		case 1:
			textId = 175;
			break;
		case 2:
			textId = 174;
			break;
		case 3:
			textId = 23;
			table = 0;
			break;
		default:
			break;
		}
		if (textId != -1) {
			setBodyLineGap(2);
			String message = getString(table, textId);
			bodyFont.wrapText(message, 156);
			int boxHeight = Sprite.lineCount * bodyFont.getLineHeight() + 6;
			int boxY = 204 - boxHeight >> 1;
			fillRect(1613039, 6, boxY, 164, boxHeight);
			fillRect(6052956, 7, boxY + 1, 162, boxHeight - 2);
			bodyFont.drawWrapped(graphics, message, 88, boxY + boxHeight / 2, 3);
			setBodyLineGap(1);
		}
	}

	private static void updateEventChoice() {
		// Gathers the non-empty columns of the current stage so the cursor only moves over real
		// choices.
		int count = 0;
		for (int column = 0; column < 3; column++) {
			if (weekEvents[currentWeek][column] != -1) {
				count++;
			}
		}
		int[] columns = new int[count];
		int next = 0;
		for (int column = 0; column < 3; column++) {
			if (weekEvents[currentWeek][column] != -1) {
				columns[next++] = column;
			}
		}
		fillRect(10003877, 0, 66, 176, 64);
		fillRect(1613039, 0, 67, 176, 62);
		if (count == 1) {
			if (hubBox == -1) {
				paletteSprite.drawFrame(graphics, 33, 0, 16, 98);
			}
			itemFont.drawString(graphics, getString(1, 143 + weekEvents[currentWeek][columns[0]]), 22, 98, 6);
		} else if (count == 2) {
			if (hubBox == -1) {
				if (cursorIndex == 0) {
					paletteSprite.drawFrame(graphics, 33, 0, 16, 87);
				} else {
					paletteSprite.drawFrame(graphics, 33, 0, 16, 107);
				}
			}
			itemFont.drawString(graphics, getString(1, 143 + weekEvents[currentWeek][columns[0]]), 22, 82, 20);
			itemFont.drawString(graphics, getString(1, 143 + weekEvents[currentWeek][columns[1]]), 22, 102, 20);
		} else {
			hubStep = -1;
		}
		// Cursor moves wrap over the gathered columns and only work while no message box is open
		// (hubBox == -1).
		if ((keyState & 0x900) != 0 && hubBox == -1) {
			if (cursorIndex >= count - 1) {
				cursorIndex = 0;
				return;
			}
			cursorIndex++;
			return;
		}
		if ((keyState & 0x404) != 0 && hubBox == -1) {
			if (cursorIndex <= 0) {
				cursorIndex = count - 1;
				return;
			}
			cursorIndex--;
			return;
		}
		if ((keyState & 0x14020) != 0) {
			int choice;
			// An item other than id 13 whose eventStats[..][2] limit is below the current bracket
			// is refused. The refusal opens message box 2 instead of committing.
			if ((choice = weekEvents[currentWeek][columns[cursorIndex]]) != 13 && hubBox == -1
					&& levelForExperience(experiencePoints) > eventStats[choice][2]) {
				hubBox = 2;
				return;
			}
			// While box 2 is open, confirm does nothing. Otherwise the column is stored as
			// currentChoice, the cursor resets, and hubStep reports 1.
			if (hubBox != 2) {
				currentChoice = (byte) columns[cursorIndex];
				cursorIndex = 0;
				hubStep = 1;
				return;
			}
		} else if ((keyState & 0x8000) != 0 && hubBox == -1) {
			hubStep = -1;
		}
	}

	private static void updateDifficultyChoice() {
		fillRect(10003877, 0, 66, 176, 64);
		fillRect(1613039, 0, 67, 176, 62);
		// Row spacing is 6 pixels plus half the small font's line height.
		int lineStep = 6 + smallFont.frameHeight(0) / 2;
		smallFont.setPalette(1);
		smallFont.drawString(graphics, getString(1, 184), 88, 70, 17);
		smallFont.setPalette(0);
		for (int row = 0; row < 3; row++) {
			String option = getString(1, 93 + row);
			if (row == careerDifficulty) {
				// The cursor icon is placed just left of the centered option text.
				int textX = 176 - smallFont.stringWidth(option) >> 1;
				paletteSprite.drawFrame(graphics, 33, 0, textX - 3, 91 + row * lineStep + 1);
				smallFont.setPalette(1);
			}
			smallFont.drawString(graphics, option, 88, 91 + row * lineStep, 3);
			smallFont.setPalette(0);
		}
		if ((keyState & 0x900) != 0) {
			// While message box 3 is open, cursor keys are removed from keysHeld instead of moving
			// the row, so a held key does not act once the box closes.
			if (hubBox == 3) {
				keysHeld &= ~0x900;
				return;
			}
			if (careerDifficulty >= 2) {
				careerDifficulty = 0;
				return;
			}
			careerDifficulty++;
			return;
		}
		if ((keyState & 0x404) != 0) {
			if (hubBox == 3) {
				keysHeld &= ~0x404;
				return;
			}
			if (careerDifficulty <= 0) {
				careerDifficulty = 2;
				return;
			}
			careerDifficulty--;
			return;
		}
		// Confirm opens message box 3. Back clears hubBox, which closes any open box.
		if ((keyState & 0x14020) != 0) {
			hubBox = 3;
			return;
		}
		if ((keyState & 0x8000) != 0) {
			hubBox = -1;
		}
	}

    /**
     * Assembles a 32-bit little-endian int: bytes 01 00 00 00 give 1.
     */
    private static int readIntLE(byte[] data, int offset) {
        int val = data[offset++] & 0xff;
        val |= (data[offset++] & 0xff) << 8;
        val |= (data[offset++] & 0xff) << 16;
        val |= (data[offset] & 0xff) << 24;

        return val;
    }

    /**
     * Decodes one table's strings from textBytes. endOffsets, when given, holds a 16-bit little-endian
     * count followed by that many 16-bit end offsets. Without it, each zero byte at index i ends a
     * string at i + 1.
     */
    static void loadStringTable(int tableId, byte[] textBytes, byte[] endOffsets) {
        stringBytes[tableId] = textBytes;

        int count;
        if (endOffsets != null) {
            count = (endOffsets[0] & 0xff) | ((endOffsets[1] & 0xff) << 8);
            stringEnds[tableId] = new short[count];
            int offset = 2;
            for (int i = 0; i < count; i++) {
                stringEnds[tableId][i] = (short) ((endOffsets[offset++] & 0xff) + ((endOffsets[offset++] & 0xff) << 8));
            }
        } else {
            // Example: "ab\0c\0" has zeros at 2 and 4, so the end offsets are 3 and 5.
            count = 0;
            for (int i = 0; i < stringBytes[tableId].length; i++) {
                if (stringBytes[tableId][i] == 0) {
                    count++;
                }
            }
            stringEnds[tableId] = new short[count];

            int p = 0;
            for (int i = 0; i < stringBytes[tableId].length; i++) {
                if (stringBytes[tableId][i] == 0) {
                    stringEnds[tableId][p++] = (short) (i + 1);
                }
            }
        }

        labelTable[tableId] = new String[count];
        for (int i = 0; i < count; i++) {
            labelTable[tableId][i] = readString(tableId, i);
        }
        // Only the decoded strings stay in memory; readString cannot be used for this tableId after
        // this point.
        stringBytes[tableId] = null;
        stringEnds[tableId] = null;
    }

    static void releaseStrings(int tableId) {
        stringEnds[tableId] = null;
        stringBytes[tableId] = null;
        labelTable[tableId] = null;
    }

    /**
     * A string runs from the previous end offset up to, but not including, its terminator. With
     * ends 3 and 5, index 1 starts at 3 and has length 5 - 3 - 1 = 1. Out-of-range indices give an
     * empty string, and the bytes use the platform default encoding.
     */
    private static String readString(int tableId, int index) {
        if (index < 0 || index >= stringEnds[tableId].length) {
            return "";
        }
        int offset = index == 0 ? 0 : stringEnds[tableId][index - 1] & 0xffff;
        int length = (stringEnds[tableId][index] & 0xffff) - offset - 1;
        if (length == 0) {
            return "";
        }
        return new String(stringBytes[tableId], offset, length);
    }

    static void clearStrings(int tableId, int firstIndex, int lastIndex) {
        if (lastIndex == -1) {
            lastIndex = firstIndex;
        }

        for (int i = firstIndex; i <= lastIndex; i++) {
            labelTable[tableId][i] = null;
        }
    }

    static String getString(int tableId, int index) {
        return labelTable[tableId][index];
    }

    /**
     * Returns the inclusive range firstIndex..lastIndex of one table; getStrings(s, 4, 6) gives entries 4,
     * 5 and 6.
     */
    static String[] getStrings(int tableId, int firstIndex, int lastIndex) {
        int count = lastIndex - firstIndex + 1;
        String[] a = new String[count];
        for (int i = 0; i < count; i++) {
            a[i] = getString(tableId, i + firstIndex);
        }
        return a;
    }

    /**
     * Returns a value in the inclusive range minValue..maxValue by folding a non-negative random int with a
     * modulo: randomInt(3, 5) takes x % 3 and adds 3, giving 3 to 5.
     */
    public static final int randomInt(int minValue, int maxValue) {
        if (maxValue != minValue) {
            int x;
            if ((x = random.nextInt()) < 0) {
                x *= -1;
            }
            return minValue + x % (maxValue - minValue + 1);
        }
        return maxValue;
    }

    // Taylor approximation of sine; angle in tenths of a degree, result scaled by 128.
    public static final int sinApprox(int x) {
        // 804/3600 turns tenths of a degree into radians times 128, and 98304 is 6 * 128 * 128.
        // For x = 300 (30 degrees), t = 67 and 67 - 300763/98304 gives 64, half of 128.
        int t = 804 * x / 3600;
        return t - t * t * t / 98304;
    }

    // Taylor approximation of cosine; angle in tenths of a degree, result scaled by 128.
    public static final int cosApprox(int x) {
        // 256 is 2 * 128. For x = 300, t = 67 and 128 - 4489/256 gives 111; x = 0 gives exactly
        // 128.
        int t = 804 * x / 3600;
        return 128 - t * t / 256;
    }

    // Bit-by-bit integer square root of radicand; resultBits bounds the number of result bits worked out.
    public static final int sqrtFixed(long radicand, int resultBits) {
        if (resultBits < 0 || radicand < 0) {
            return 0;
        }
        // At most 30 bits are shifted, enough for a long root that fits in an int.
        if (resultBits > 15 << 1) {
            resultBits = 15 << 1;
        }

        // n is found from the first power of 16 above radicand; radicand = 16 stops at i = 2, giving n = 3.
        int n = 30;
        for (int i = 1; i <= 15; i++) {
            if (radicand < 1L << (i << 2)) {
                n = (i << 1) - 1;
                break;
            }
        }

        int m;
        // When the wanted precision resultBits is below the size of radicand, low bits are dropped in pairs and
        // added back by the final shift by q.
        if ((m = ((n - 1) << 1) - resultBits) < 0) {
            m = 0;
        } else if (m % 2 != 0) {
            m--;
        }

        radicand >>>= m;

        int q = m >>> 1;

        int i = Math.min(resultBits, n);

        long r = 0L;
        long t = 1 << i;

        // Each pass tests whether (r + t) squared still fits by comparing (2r + t) * t, written as
        // a shift, with the remainder. For radicand = 16, the test fails at t = 8, succeeds at t = 4
        // (remainder 0, r = 4), then fails at 2 and 1, so 4 is returned.
        do {
            int l = i--;
            if (radicand >= (r << 1) + t << l) {
                radicand -= (r << 1) + t << l;
                r += t;
            }
        } while ((t >>= 1) > 0L);

        return (int) (r << q);
    }

    private static void swapInts(int[] a, int i, int j) {
        int swap = a[i];
        a[i] = a[j];
        a[j] = swap;
    }

    private static void swapObjects(Object[] a, int i, int j) {
        Object swap = a[i];
        a[i] = a[j];
        a[j] = swap;
    }

    /**
     * Insertion sort of sortKeys over the inclusive range fromIndex..toIndex that makes the same
     * swaps in pairedObjects, so each object stays paired with its key. Equal keys keep their order.
     */
    public static void sortByKeys(Object[] pairedObjects, int[] sortKeys, int fromIndex, int toIndex) {
        for (int k = fromIndex; k <= toIndex; k++) {
            int l = k;
            for (; (l > fromIndex) && (sortKeys[(l - 1)] > sortKeys[l]); l--) {
                swapInts(sortKeys, l, l - 1);
                swapObjects(pairedObjects, l, l - 1);
            }
        }
    }

    /**
     * Adds leading zeros up to width minDigits: zeroPad(7, 3) gives "007". A longer number is returned
     * unchanged.
     */
    public static String zeroPad(int n, int minDigits) {
        String s = Integer.toString(n);
        int count = minDigits - s.length();
        for (int i = 0; i < count; i++) {
            s = "0" + s;
        }
        return s;
    }

    public static void drawTip(String s, boolean atTop) {
        bodyFont.wrapText(s, 158);
        // Box height is the wrapped line count times line height plus 4, with one extra line when
        // not at the top, and never less than 25 pixels.
        int tipHeight = (Sprite.lineCount + (atTop ? 0 : 1)) * bodyFont.getLineHeight() + 4;
        if (tipHeight < 25) {
            tipHeight = 25;
        }
        // A top message starts at y = 30; otherwise the box is centred on y = 94.
        int tipTop = atTop ? 30 : 94 - tipHeight / 2;

        fillRect(0x189CEF, 6, tipTop, 164, tipHeight);
        bodyFont.drawWrapped(graphics, s, 9, tipTop + tipHeight / 2, 6);
    }

    /**
     * Draws every live bubble and returns true only when none was drawn this tick. A bubble whose
     * start frame is still in the future, because of its delay, is kept but skipped.
     */
    public static boolean updateBubbles() {
        boolean noneDrawn = true;

        int startTick = 0;

        for (int i = 0; i < MAX_NUMBER_BUBBLES; i++) {
            startTick = bubbleTimers[i][3];
            int lifeTicks = bubbleTimers[i][2];
            if (bubbleTexts[i] != null) {
                // With life 20 and start 100, a bubble shows for frameTick 100 to 119 and is
                // cleared at 120.
                if ((frameTick - startTick >= lifeTicks) || (frameTick - startTick < 0)) {
                    if (frameTick - startTick >= 0) {
                        bubbleTexts[i] = null;
                        bubbles[i] = null;
                    }
                } else {
                    // Stored positions are in world space; subtracting the camera gives screen
                    // coordinates.
                    int x = bubbleTimers[i][0] - GameScreen.scrollX;
                    int y = bubbleTimers[i][1] - GameScreen.scrollY;
                    bubbles[i].measure(bubbleTexts[i]);

                    // Keep a freshly shown bubble inside the screen.
                    if (frameTick - startTick <= 1) {
                        // The clamp is written back in world space, so later ticks keep the
                        // corrected position while the camera moves.
                        x = Math.min(Math.max(Sprite.textWidth / 2, x), 176 - Sprite.textWidth / 2);

                        bubbleTimers[i][0] = x + GameScreen.scrollX;

                        y = Math.min(Math.max(Sprite.textHeight, y), 204);

                        bubbleTimers[i][1] = y + GameScreen.scrollY;
                    }

                    bubbles[i].setPalette(bubbleTimers[i][4]);
                    bubbles[i].drawString(graphics, bubbleTexts[i], x - Sprite.textWidth / 2, y - Sprite.textHeight, 0);

                    // Moves the bubble up by one world pixel on every drawn tick.
                    bubbleTimers[i][1]--;

                    noneDrawn = false;
                }
            }
        }

        return noneDrawn;
    }

    /**
     * Takes the first slot that is empty or whose bubble has outlived its life; with no such slot
     * the bubble is dropped. delay pushes the first visible frame forward by that many ticks.
     */
    public static void addBubble(String text, Sprite bubbleFont, int color, int x, int y, int life, int delay) {
        int freeSlot = -1;
        for (int i = 0; i < MAX_NUMBER_BUBBLES; i++) {
            int slotLife = bubbleTimers[i][2];
            int slotStart = bubbleTimers[i][3];
            if ((bubbleTexts[i] == null) || (frameTick - slotStart > slotLife)) {
                freeSlot = i;
                break;
            }
        }
        if (freeSlot == -1) {
            return;
        }

        bubbleTexts[freeSlot] = text;

        bubbles[freeSlot] = bubbleFont;

        bubbleTimers[freeSlot][0] = x;
        bubbleTimers[freeSlot][1] = y;
        bubbleTimers[freeSlot][2] = life;
        bubbleTimers[freeSlot][3] = frameTick + delay;
        bubbleTimers[freeSlot][4] = color;
    }

    /**
     * Reuses a free pooled Animation, or creates one and registers it. A new one is marked free (-1)
     * until retainObject claims it.
     */
    public static Animation acquireAnimation() {
        Animation node;
        if ((node = (Animation) findPooled(1)) == null) {
            node = new Animation(null, 0, 0);
            registerObject(node);
        }
        return node;
    }

    public static int countNonNull(Object[] pool) {
        int count = 0;
        for (int i = 0; i < pool.length; i++) {
            if (pool[i] != null) {
                count++;
            }
        }
        return count;
    }

    public static int indexOf(Object[] pool, Object item, int start) {
        for (int i = start; i < pool.length; i++) {
            if (pool[i] == item) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Keeps an object's existing slot if it is already pooled; otherwise it goes into the first
     * null slot.
     */
    public static int addToPool(Object[] pool, Object item) {
        int slot;
        if ((slot = indexOf(pool, item, 0)) < 0) {
            slot = indexOf(pool, null, 0);
        }
        pool[slot] = item;
        return slot;
    }

    public static int removeFromPool(Object[] pool, Object item) {
        int i = indexOf(pool, item, 0);
        if (i >= 0) {
            pool[i] = null;
        }
        return i;
    }

    public static void clearPool() {
        for (int i = 0; i < 12; i++) {
            cache[i] = null;
            poolFlags[i] = 0;
        }
    }

    /**
     * Marks every held object as free for reuse while keeping the references, so findPooled can
     * hand them out again.
     */
    public static void markPool() {
        for (int i = 0; i < 12; i++) {
            if (cache[i] != null) {
                poolFlags[i] = -1;
            } else {
                poolFlags[i] = 0;
            }
        }
    }

    /**
     * Flags the object as reusable but leaves it in cache.
     */
    public static void releaseObject(Object obj) {
        if (obj == null) {
            return;
        }

        int slot;
        if ((slot = indexOf(cache, obj, 0)) >= 0) {
            poolFlags[slot] = -1;
        }
    }

    /**
     * Registers the object if needed and pins it with flag 1, so findPooled no longer returns it.
     */
    public static void retainObject(Object obj) {
        if (obj == null) {
            return;
        }

        int slot;
        if ((slot = indexOf(cache, obj, 0)) < 0) {
            slot = registerObject(obj);
        }
        poolFlags[slot] = 1;
    }

    /**
     * Returns the first free object of the requested kind without changing its flag: 0 is an Entity
     * whose x is 6 or 10, 1 is an Animation, 2 is any other Entity and 3 is an int array. Callers pin the
     * object with retainObject.
     */
    public static Object findPooled(int type) {
        for (int i = 0; i < 12; i++) {
            if (poolFlags[i] == -1) {
                switch (type) {
                    case 0:

                        if ((cache[i] instanceof Entity)) {
                            Entity tile;
                            if ((tile = (Entity) cache[i]).entityKind == 6 || tile.entityKind == 10) {
                                return cache[i];
                            }
                        }
                        break;
                    case 1:
                        if ((cache[i] instanceof Animation)) {
                            return cache[i];
                        }
                        break;
                    case 2:
                        if ((cache[i] instanceof Entity)) {
                            Entity tile;
                            if ((tile = (Entity) cache[i]).entityKind != 6 && tile.entityKind != 10) {
                                return cache[i];
                            }
                        }
                        break;
                    case 3:
                        if ((cache[i] instanceof int[])) {
                            return cache[i];
                        }
                        break;
                    default:
                        break;
                }

            }
        }

        return null;
    }

    public static int registerObject(Object obj) {
        if (obj == null) {
            return -1;
        }

        int slot = addToPool(cache, obj);
        // Re-registering a retained object keeps its flag at 1.
        if (poolFlags[slot] != 1) {
            poolFlags[slot] = -1;
        }
        return slot;
    }

    /**
     * Before stopping, a track in the STARTED state is remembered in resumeTrack. Nothing happens
     * while userOptions[0] is non-zero.
     */
    private static void stopCurrentTrack() {
        if (userOptions[0] == 0 && currentTrack >= 0) {
            if (isPlaying()) {
                resumeTrack = currentTrack;
            }
            stopPlayer(currentTrack);
        }
    }

    private static void pauseGame() {
        gamePaused = true;
        needsRedraw = true;

        // interruptTick records the frame at which the pause began only while soundReady is false.
        if (!soundReady) {
            interruptTick = frameTick;
        }
        refreshMenu();
    }

    private static void resumeGame() {
        needsRedraw = true;
        gamePaused = false;

        long s;
        // A start time in the future is pulled back to now, so the elapsed time measured from it
        // cannot be negative.
        if (startTime > (s = System.currentTimeMillis())) {
            startTime = s;
        }
    }

    // Restarts the repeating track every loopInterval ticks until loopsLeft runs out.
    private static void onLoopTick() {
        // For playMenuMusic (3 plays, loopInterval 108), the track plays at once, replays after 108
        // ticks with loopsLeft at 2, again after 108 more with loopsLeft at 1, and then the state is
        // reset.
        if (currentTrack >= 0 && loopInterval > 0 && ++loopTicks == loopInterval) {
            if (--loopsLeft > 0) {
                playSample(loopTrack, 1);
                loopTicks = 0;
            } else {
                resetPlaybackState();
            }
        }
    }

    private static void resetPlaybackState() {
        currentTrack = -1;
        loopTrack = -1;
        loopsLeft = 0;
        loopInterval = 0;
        loopTicks = 0;
    }

    public static void initSounds() {
        loadSoundData();
        resetPlaybackState();
    }

    public static void freeSounds() {
        freeSoundData();
        resetPlaybackState();
    }

    /**
     * With an interval of 0, loopInterval stays 0 and onLoopTick never restarts the track, so it plays
     * once.
     */
    public static void playSound(int playID, int repeat) {
        playSoundLoop(playID, repeat, 0);
    }

    private static void playSoundLoop(int playID, int nLoops, int interval) {
        playSample(playID, 1);

        // This must come after playSample, which sets currentTrack, and before the fields are set, so the
        // loop counters start from zero.
        resetPlaybackState();

        currentTrack = playID;
        loopTrack = playID;
        // interval is multiplied by 12 to give ticks; 9 becomes 108.
        loopInterval = interval * 12;
        loopsLeft = nLoops;
    }

    public static void stopSound(int playID) {
        stopPlayer(playID);
        resetPlaybackState();
    }

    private static int trackMimeType(int playID) {
        return mimeForTrack(playID);
    }

    private static boolean isPlaying() {
        return (currentTrack >= 0) && (player != null) && (player.getState() == javax.microedition.media.Player.STARTED);
    }

    /**
     * Runs only while soundData is null, so the resource pack "/m0" is read once. The MIME
     * choice depends on loadTarget at that moment.
     */
    private static void loadSoundData() {
        if (soundData == null) {
            soundData = new byte[21 + 1][];

            loadResources("/m0", true);
            for (int i = 0; i < 21 + 1; i++) {
                byte[] trackBytes = readResource(i, null);

                // Bytes for tracks with type 0 are dropped right away and never kept.
                if (trackMimeType(i) != 0) {
                    soundData[i] = trackBytes;
                } else {
                    soundData[i] = null;
                }

                releaseResource(i);
            }
            closeResources();
        }
    }

    private static void freeSoundData() {
        try {
            soundData = null;
            if (player != null) {
                player.close();
                player = null;
            }
        } catch (Exception e) {
        }

        currentTrack = -1;
    }

    /**
     * Does nothing while userOptions[0] is non-zero, before loading, or for a track without cached
     * bytes. Playback errors are swallowed, so a failed play leaves no sound and no exception.
     */
    private static void playSample(int playID, int loop) {
        try {
            if (userOptions[0] == 0 && soundData != null) {
                if (soundData[playID] != null) {
                    // Stops the current track and clears currentTrack, then builds a Player from the
                    // cached bytes with the track's MIME type.
                    stopPlayer(currentTrack);

                    if (currentTrack != playID) {
                        if (player != null) {
                            player.close();
                        }
                        player = null;

                        player = createPlayer(new ByteArrayInputStream(soundData[playID]),
                                mimeTypes[trackMimeType(playID)]);
                    }

                    currentTrack = playID;

                    player.setLoopCount(loop);

                    player.start();
                }
            }
        } catch (Exception e) {
        }
    }

    private static void stopPlayer(int i) {
        if (soundData != null) {
            try {
                if (player != null) {
                    // A started player is stopped; a prefetched one gives back its
                    // resources through deallocate.
                    if (player.getState() == javax.microedition.media.Player.STARTED) {
                        player.stop();
                    } else if (player.getState() == javax.microedition.media.Player.PREFETCHED) {
                        player.deallocate();
                    }
                }
            } catch (Exception e) {
            }
        }
        currentTrack = -1;
    }

    /**
     * Modes 10 and 36 use their own tables: mode 10 plays tracks 5 and 6 as MIDI and 18 and 19 as
     * AMR, and mode 36 plays none. Every other mode plays tracks 4 and 7 as MIDI.
     */
    private static int mimeForTrack(int playID) {
        int mtype = 0;

        if ((loadTarget == 36) || (loadTarget == 10)) {
            if (loadTarget == 10) {
                if ((playID >= 5) && (playID <= 6)) {
                    mtype = 2;
                }

                if ((playID >= 18) && (playID <= 19)) {
                    mtype = 3;
                }
            }
        } else {
            if (playID == 4) {
                mtype = 2;
            }

            if (playID == 7) {
                mtype = 2;
            }
        }

        return mtype;
    }

    public final void playerUpdate(javax.microedition.media.Player player, String event, Object eventData) {
        if (event.compareTo(STARTED) == 0) {
            return;
        }
        if (event.compareTo(STOPPED) == 0) {
            return;
        }
        if (event.compareTo(END_OF_MEDIA) == 0) {
            return;
        }
        if (event.compareTo(DEVICE_AVAILABLE) == 0) {
            return;
        }
        if (event.compareTo(DEVICE_UNAVAILABLE) == 0) {
            return;
        }
        if (event.compareTo(ERROR) == 0) {
            return;
        }
        if (event.compareTo(CLOSED) == 0) {
            return;
        }
        if (event.compareTo(VOLUME_CHANGED) == 0) {
            return;
        }
        if (event.compareTo(DURATION_UPDATED) == 0) {
            return;
        }
    }

    public static void clearArrows() {
        defaultSlot = null;
        bottomPanel = null;
    }

    private static void initArrows() {
        defaultSlot = new Animation(iconSprite, 32, 0);
        bottomPanel = new Animation(iconSprite, 33, 0);
        bottomPanel.setMode(1, false);
    }

    /**
     * The arrays are kept by reference: gridValues holds the chosen option index per entry and
     * layoutMenu changes it in place. gridSkipped lists entries the selection skips, and
     * startSelection sets the starting selection.
     */
    public static void setMenuData(String[] names, String[][] entryOptions, int[] entryValues, int[] columnWidths, int startSelection,
                                   int[] skippedEntries) {
        gridLabels = names;
        gridOptions = entryOptions;
        gridValues = entryValues;
        gridColumnWidths = columnWidths;
        menuSelection = startSelection;
        gridSkipped = skippedEntries;

        initArrows();
    }

    public static void clearGridMenu() {
        gridLabels = null;
        gridOptions = null;
        gridValues = null;
        gridColumnWidths = null;
        gridSkipped = null;
    }

    public static int updateGridMenu(int x, int y, int gap, int width, boolean arrows) {
        return layoutMenu(gridLabels, gridOptions, gridValues, gridColumnWidths, x, y, gap, width, arrows);
    }

    private static int layoutMenu(String[] names, String[][] entryOptions, int[] entryValues, int[] columnWidths, int x, int y, int gap, int width,
                            boolean arrows) {
        needsRedraw |= arrows;

        int st = 0;

        boolean next = true;

        // Key bits 0x404 step the selection back and 0x900 step it forward.
        if ((keyState & 0x404) != 0) {
            st = -1;
        } else if ((keyState & 0x900) != 0) {
            st = 1;
        }

        // A selection of -1, or one that sits on a skipped entry, is also moved forward, so the
        // cursor never rests on a skipped entry.
        if ((st != 0) || (menuSelection == -1) || (indexInArray(gridSkipped, menuSelection) >= 0)) {
            needsRedraw = true;

            if (menuSelection == -1) {
                menuSelection = 0;
            }

            if (st == 0) {
                st = 1;
            }

            // Step the selection, skipping the entries listed in gridSkipped.
            while (next) {
                // Wraps at both ends: stepping back from 0 goes to the last entry, and stepping
                // forward from the last goes to 0.
                menuSelection += st;
                if (menuSelection == -1) {
                    menuSelection = names.length - 1;
                } else if (menuSelection == names.length) {
                    menuSelection = 0;
                }

                next = false;

                if (gridSkipped != null) {
                    for (int n = 0; n < gridSkipped.length; n++) {
                        if (next = gridSkipped[n] == menuSelection) {
                            break;
                        }
                    }
                }

            }

        }

        int result = -1;
        // Result codes: -4 means the option value changed, -3 means confirm on an entry with
        // options, the entry index means confirm on a plain entry, -2 comes from key bit 0x8000
        // and -1 means no action.
        if (((keyState & 0x3050) != 0) && (isEmptyItem(entryOptions) == false)) {
            // Options cycle: with three options, decrementing from 0 goes to 2.
            entryValues[menuSelection] += ((keyState & 0x1010) != 0) ? -1 : 1;

            if (entryValues[menuSelection] < 0) {
                entryValues[menuSelection] = entryOptions[menuSelection].length - 1;
            } else if (entryValues[menuSelection] >= entryOptions[menuSelection].length) {
                entryValues[menuSelection] = 0;
            }

            result = -4;
        } else if ((keyState & 0x14020) != 0) {
            if (isEmptyItem(entryOptions)) {
                result = menuSelection;
            } else {
                result = -3;
            }
        } else if ((keyState & 0x8000) != 0) {
            result = -2;
        }

        int entries = names.length;

        // y = -1 centres the list: 4 entries with gap 20 give 15 + (204 - 112) / 2 = 61.
        if (y == -1) {
            y = 15 + ((204 - (gap * (entries - 1) + 13 * entries)) >> 1);
        }

        for (int i = 0; i < entries; i++) {
            drawMenuItem(names[i], i < entryOptions.length ? entryOptions[i] : null, x, y, width, columnWidths[i],
                    entryValues[i], menuSelection == i, indexInArray(gridSkipped, i) >= 0);

            y += gap;
        }

        return result;
    }

    private static int indexInArray(int[] arr, int value) {
        if (arr == null) {
            return -1;
        }

        for (int i = 0; i < arr.length; i++) {
            if (arr[i] == value) {
                return i;
            }
        }

        return -1;
    }

    /**
     * True when the selected entry has no option list: it is beyond the array, null or empty.
     */
    private static boolean isEmptyItem(String[][] entryOptions) {
        if (menuSelection < entryOptions.length) {
            if (entryOptions[menuSelection] == null) {
                return true;
            }
            if (entryOptions[menuSelection].length == 0) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Track 7, played 3 times with 108 ticks between starts.
     */
    private static void playMenuMusic() {
        playSoundLoop(7, 3, 9);
    }

	// Game loop, keys and the state dispatcher.

	/**
	 * The raw code of a key pressed this frame; the pause menu turns '6' to '9' into cheatKey.
	 */
	static int lastKeyCode;
	static int cheatKey;
	/**
	 * When set, resuming a mode-15 match from the pause menu first asks for confirmation.
	 */
	static boolean confirmResume;
	/**
	 * Set when the player abandons a career match; state 23 then reloads the menus and goes back
	 * to the career hub.
	 */
	private static boolean quitting;
	/**
	 * The state to return to when the options grid is left: 0 for the main menu, otherwise the
	 * pause menu of a match (setOptionsReturn).
	 */
	private static int optionsReturn;
	/**
	 * List menu: its kind (1 vertical list, 2 player carousel).
	 */
	private static int listKind;
	/**
	 * Help page shown while screenState is 39.
	 */
	private static int helpPage;

	public void run() {
		// About 12 frames a second: the code counts blinks and restarts in units of 12 frames.
		while (running) {
			long start = System.currentTimeMillis();
			repaint();
			serviceRepaints();
			onLoopTick();
			long rest = Entity.DT - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(rest > 10L ? rest : 10L);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Digits give bits 0 to 9, the arrows 0x400, 0x800, 0x1000 and 0x2000, fire 0x4000 and the
	 * left and right soft keys 0x8000 and 0x10000.
	 */
	private int keyBit(int keyCode) {
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			return 1 << (keyCode - KEY_NUM0);
		}
		if (keyCode == -6) {
			return 0x8000;
		}
		if (keyCode == -7) {
			return 0x10000;
		}
		int action = 0;
		try {
			action = getGameAction(keyCode);
		} catch (Exception e) {
		}
		// The joystick also counts as the digit it stands for (2, 8, 4, 6 and 5): the match steers
		// and serves with the digits.
		switch (action) {
			case UP:
				return 0x400 | 0x4;
			case DOWN:
				return 0x800 | 0x100;
			case LEFT:
				return 0x1000 | 0x10;
			case RIGHT:
				return 0x2000 | 0x40;
			case FIRE:
				return 0x4000 | 0x20;
		}
		return 0;
	}

	protected void keyPressed(int keyCode) {
		int bit = keyBit(keyCode);
		lastKeyCode = keyCode;
		keyState |= bit;
		keysHeld |= bit;
		keysReleased &= ~bit;
	}

	protected void keyRepeated(int keyCode) {
		keyState |= keyBit(keyCode);
	}

	protected void keyReleased(int keyCode) {
		// A tap shorter than a frame still counts as held for that frame: clearHeldKeys applies
		// the release.
		keysReleased |= keyBit(keyCode);
	}

	/**
	 * Ends a frame's input: the pressed bits last one frame, and released keys stop being held.
	 */
	static void clearHeldKeys() {
		keyState = 0;
		keysHeld &= ~keysReleased;
		keysReleased = 0;
		lastKeyCode = 0;
	}

	static void resetInput() {
		keyState = 0;
		keysHeld = 0;
		keysReleased = 0;
		lastKeyCode = 0;
	}

	private static void updateScreen() {
		switch (screenState) {
			case 1:
				loadResources("/d0", true);
				infoLabel = loadSprite(null, false, 0, false);
				startTime = System.currentTimeMillis();
				loadStep = 1;
				screenState = 2;
				needsRedraw = true;
				break;
			case 2:
				updateSplash();
				break;
			case 3:
				updateSoundPrompt();
				break;
			case 4:
				updateTitle();
				break;
			case 5:
				// Back from a match: the menus freed before play are loaded again first.
				startLoading(24);
				break;
			case 7:
				updateMainMenu();
				break;
			case 8:
				updateLoading();
				break;
			case 10:
				playMatchFrame();
				break;
			case 12:
				updateMatchSetup();
				break;
			case 13:
				updatePlayerSelection();
				break;
			case 14:
				updateSaveChooser(5);
				break;
			case 15:
				updateEntrantPicker();
				break;
			case 16:
				// Back from a tournament or career match: reload the menus, then the bracket.
				startLoading(18);
				break;
			case 18:
				updateBracket();
				break;
			case 19:
				updateSaveChooser(2);
				break;
			case 20:
				drawKeyboardScreen();
				break;
			case 21:
				updatePlayerEditor();
				break;
			case 22:
				updateCareerHub();
				break;
			case 23:
				if (quitting) {
					quitting = false;
					startLoading(23);
				} else if (hasRecord(3)) {
					showMainMenu(true);
				} else {
					openCareerHub();
				}
				break;
			case 24:

				showMainMenu(false);
				break;
			case 26:
				updateOptions();
				break;
			case 29:
				showDrillSelect();
				break;
			case 30:
				updateDrillSelect();
				break;
			case 31:
				showLevelSelect();
				break;
			case 32:
				updateLevelSelect();
				break;
			case 33:
			case 35:
				// A level is picked (35: the career's): the menus are freed as before a match and
				// the drill loads on GameScreen's court.
				unloadMenus();
				stopSound(-1);
				freeSounds();
				randomSource = new RandomSource();
				startLoading(36);
				break;
			case 34:
				// Back from a run: the menus load again, then the level list, or the career hub
				// through state 23.
				startLoading(careerMode ? 23 : 31);
				break;
			case 36:
				playDrill();
				break;
			case 37:
				updateEnding();
				break;
			case 38:
				updateLinks();
				break;
			case 39:
				updateHelp();
				break;
			case 40:
				updateCredits();
				break;
		}
	}

	// Resource packs: a pack is read whole into memory, so entries can be read in any order and
	// more than once until they are released.

	static void loadResources(String pack, boolean keep) {
		closeResources();
		try {
			resourceStream = GloftTO2007.instance.getClass().getResourceAsStream(pack);
			java.io.DataInputStream in = new java.io.DataInputStream(resourceStream);
			int count = in.readUnsignedShort();
			int[] lengths = new int[count];
			for (int i = 0; i < count; i++) {
				lengths[i] = in.readInt();
			}
			packEntries = new byte[count][];
			for (int i = 0; i < count; i++) {
				if (lengths[i] > 0) {
					in.readFully(packEntries[i] = new byte[lengths[i]]);
				}
			}
			in.close();
		} catch (Exception e) {
		}
		resourceStream = null;
	}

	/**
	 * Returns entry index of the open pack; a given dest receives a copy of it.
	 */
	static byte[] readResource(int index, byte[] dest) {
		byte[] data = packEntries[index];
		if (dest != null) {
			System.arraycopy(data, 0, dest, 0, data.length);
			return dest;
		}
		return data;
	}

	static void releaseResource(int index) {
		if (packEntries != null) {
			packEntries[index] = null;
		}
	}

	static void closeResources() {
		packEntries = null;
	}

	/**
	 * Little-endian, like readIntLE.
	 */
	static short readShort(byte[] data, int offset) {
		return (short) ((data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8);
	}

	static void writeShort(byte[] data, int offset, short value) {
		data[offset] = (byte) value;
		data[offset + 1] = (byte) (value >> 8);
	}

	static void writeInt(byte[] data, int offset, int value) {
		for (int i = 0; i < 4; i++) {
			data[offset + i] = (byte) (value >> 8 * i);
		}
	}

	// List menus, grid rows and the screens behind the main menu.

	/**
	 * A list menu: kind 1 is a vertical list, kind 2 the player carousel; marked entries are
	 * skipped by the cursor.
	 */
	static void setMenuData(int kind, String[] items, String title, int[] marked) {
		listKind = kind;
		listItems = items;
		listTitle = title;
		cursorList = marked;
		// The cursor stays where it was when the new list has that row.
		if (menuSelection < 0 || menuSelection >= items.length) {
			menuSelection = 0;
		}
		moveListCursor(0);
		needsRedraw = true;
	}

	/**
	 * Moves the cursor by step with wrap-around, past marked entries; a step of 0 only leaves a
	 * marked entry.
	 */
	private static void moveListCursor(int step) {
		int n = listItems.length;
		menuSelection = (menuSelection + step + n) % n;
		for (int tries = 0; tries < n && indexInArray(cursorList, menuSelection) >= 0; tries++) {
			menuSelection = (menuSelection + (step < 0 ? -1 : 1) + n) % n;
		}
	}

	/**
	 * Returns the chosen index, -2 for back, -3 when the cursor moved and -1 otherwise. With draw
	 * set it paints the list, its title and the soft keys leftKey and rightKey (-1 hides one).
	 */
	static int updateMenuList(boolean draw, int leftKey, int rightKey) {
		int back = listKind == 2 ? 0x1414 : 0x404;
		int next = listKind == 2 ? 0x2940 : 0x900;
		int result = -1;
		if ((keyState & back) != 0 || (keyState & next) != 0) {
			moveListCursor((keyState & back) != 0 ? -1 : 1);
			needsRedraw = true;
			result = -3;
		} else if ((keyState & 0x14020) != 0) {
			result = menuSelection;
		} else if ((keyState & 0x8000) != 0) {
			result = -2;
		}
		if (draw) {
			int n = listItems.length;
			int gap = n > 10 ? 13 : 14;
			int top = 45;
			if (needsRedraw) {
				drawBackdropText(listTitle, leftKey, rightKey);
				for (int i = 0; i < n; i++) {
					drawMainMenuItem(true, i, top + i * gap);
				}
			} else if (extraUnlocked && n > 6) {
				drawMainMenuItem(false, 6, top + 6 * gap);
			}
		}
		return result;
	}

	static void clearMenuData() {
		listItems = null;
		listTitle = null;
		cursorList = null;
	}

	/**
	 * Saves the list cursor on the stack cursorStack, cursorDepth deep; updateEntrantPicker's slot picker reads the
	 * top as the player to place.
	 */
	static void pushMenuState() {
		cursorStack[cursorDepth++] = menuSelection;
	}

	/**
	 * Restores only the cursor saved last by pushMenuState, not the entries.
	 */
	static void popMenuState() {
		menuSelection = cursorStack[--cursorDepth];
	}

	static void refreshMenu() {
		needsRedraw = true;
	}

	/**
	 * One grid row: its name, and with options the chosen value in a column colWidth wide at the
	 * right end, with the arrows beside it on the selected row. x of -1 centres the row.
	 */
	private static void drawMenuItem(String name, String[] options, int x, int y, int width, int colWidth, int value,
			boolean selected, boolean skipped) {
		if (x == -1) {
			x = (176 - width) / 2;
		}
		fillRect(selected ? 1613039 : 6052956, x, y, width, 13);
		smallFont.setPalette(skipped ? 1 : 0);
		if (name != null) {
			smallFont.drawString(graphics, name, x + 3, y + 3, 20);
		}
		if (options != null) {
			int column = x + width - (colWidth < width ? colWidth : width / 2);
			int columnWidth = x + width - column;
			smallFont.drawString(graphics, options[value], column + columnWidth / 2, y + 3, 17);
			drawSelectionBar(defaultSlot, bottomPanel, column + 2, y + 6, columnWidth - 4, selected && !skipped);
		}
		smallFont.setPalette(0);
	}

	/**
	 * Draws the two arrow animations at both ends of a w-wide bar when selected.
	 */
	private static void drawSelectionBar(Animation left, Animation right, int x, int y, int w, boolean selected) {
		if (selected && left != null) {
			left.draw(x, y);
			right.draw(x + w, y);
		}
	}

	/**
	 * The exhibition and tournament setup grid (state 12).
	 */
	private static void updateMatchSetup() {
		if (needsRedraw) {
			drawBackdropText(getString(1, gameMode == 5 ? 5 : 6), 2, 3);
		}
		int result = updateGridMenu(-1, -1, 22, 164, false);
		needsRedraw = false;
		if (gameMode == 6) {
			if (result == -4 && menuSelection == 0) {
				// The tournament row seeds games, sets and court from its tournamentTable row.
				tournamentId = gridValues[0];
				gridValues[3] = tournamentTable[tournamentId][1];
				gridValues[4] = tournamentTable[tournamentId][2];
				gridValues[5] = tournamentTable[tournamentId][0];
				needsRedraw = true;
			}
			System.arraycopy(gridValues, 1, matchOptions, 0, 5);
		}
		if (result == -2) {
			clearGridMenu();
			cursorDepth = 1;
			showMainMenu(false);
		} else if (result == -3 || result >= 0) {
			clearGridMenu();
			clearArrows();
			if (gameMode == 5) {
				openPlayerSelection();
			} else {
				startTournament();
			}
		}
	}

	/**
	 * The options grid; returns -1 once it is left, after saving the options in record 1.
	 */
	static int updateOptions() {
		if (needsRedraw && optionsReturn == 0) {
			drawBackdropText(getString(1, 10), 2, -1);
		}
		int sound = userOptions[0];
		int result = updateGridMenu(-1, -1, 22, 164, false);
		needsRedraw = false;
		if (userOptions[0] != sound) {
			stopSound(-1);
		}
		if (result == -2) {
			saveOrLoadRecord(true, 1);
			clearGridMenu();
			clearArrows();
			if (optionsReturn == 0) {
				cursorDepth = 1;
				showMainMenu(false);
			}
			optionsReturn = 0;
			return -1;
		}
		return 0;
	}

	/**
	 * Remembers that the options grid was opened from a match, so leaving it returns there.
	 */
	static void setOptionsReturn() {
		optionsReturn = screenState;
	}

	static void openHelp() {
		helpPage = 0;
		screenState = 39;
		needsRedraw = true;
	}

	/**
	 * Help pages are the strings of table 1 from 160 on, one page each; LEFT and RIGHT turn them.
	 */
	private static void updateHelp() {
		int pages = 5;
		if ((keyState & 0x8000) != 0) {
			cursorDepth = 1;
			showMainMenu(false);
			return;
		}
		if ((keyState & 0x3050) != 0) {
			helpPage = (helpPage + ((keyState & 0x1010) != 0 ? pages - 1 : 1)) % pages;
			needsRedraw = true;
		}
		if (needsRedraw) {
			drawBackdropText(getString(1, 11), 2, -1);
			bodyFont.wrapText(getString(1, 160 + helpPage), 150);
			bodyFont.drawWrapped(graphics, getString(1, 160 + helpPage), 13, 48, 20);
			smallFont.drawString(graphics, (helpPage + 1) + "/" + pages, 88, 182, 17);
			needsRedraw = false;
		}
	}

	static void openAbout() {
		creditsState = 0;
		screenState = 40;
		needsRedraw = true;
	}

	/**
	 * The title over a full-screen backdrop, with the soft keys leftKey and rightKey (-1 hides
	 * one).
	 */
	static void drawBackdropText(String title, int leftKey, int rightKey) {
		setClipArea();
		if (backgroundImage != null) {
			graphics.drawImage(backgroundImage, 0, 0, 0);
		} else {
			drawGradientBackground();
		}
		if (title != null) {
			drawHeaderBar(title);
		}
		drawSoftkeys(leftKey, rightKey, true);
	}

	/**
	 * Draws over what is on screen: the title bar, an optional question box and the soft keys.
	 */
	static void drawScreen(String title, int leftKey, int rightKey, String body) {
		if (title != null) {
			drawHeaderBar(title);
		}
		if (body != null) {
			drawTip(body, false);
		}
		drawSoftkeys(leftKey, rightKey, true);
	}

	static boolean isFading() {
		return fadeLength != 0;
	}

	/**
	 * Ends a match frame: a running fade draws its next step.
	 */
	static void endFrame() {
		updateFade();
	}

	/**
	 * Mode 2 keeps drawing off the soft-key bar while a message is written; mode 1 restores the
	 * whole screen.
	 */
	static void setClipMode(int mode) {
		graphics.setClip(0, 0, 176, mode == 2 ? 193 : 204);
	}

	static void delay(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Draws loading tip picture index centred below y.
	 */
	static void drawTipImage(int y, int index) {
		if (images[index] != null) {
			graphics.drawImage(images[index], 88, y, Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	 * A tutorial cue over the player: the text of effect id (table 2, from 63 for id 22) rises as
	 * a floating bubble for -life ticks, starting dy pixels above (x, y).
	 */
	static void spawnEffect(int x, int y, int palette, int id, int life, int dy, int dz, boolean still) {
		addBubble(getString(2, 41 + id), smallFont, palette, x + GameScreen.scrollX, y + dy + GameScreen.scrollY, -life, 0);
	}

	static void setQuitting(boolean value) {
		quitting = value;
	}

	/**
	 * Every main-menu path that leads to play passes the same step count (4), which is kept here.
	 */
	private static void prepareStage(int steps) {
		stepCount = steps;
	}

	/**
	 * Rebuilds the name lists in their alphabetical order, with the custom player's entry as the
	 * career flag now gives it.
	 */
	private static void resetSortOrder() {
		loadNameLists();
	}

	/**
	 * After a pick: the cursor moves to the next player not picked yet.
	 */
	private static void nextPick() {
		advanceCursor();
		needsRedraw = true;
	}

	// Tournament and career helpers.

	/**
	 * The career hub (state 22): the season's calendar and the player's summary. hubStep is the
	 * step: -1 or 2 (a career just made) the week, where OK lists its events and Back opens the
	 * stats screen that saves and quits (hubBox 4); 0 the event list, where Back offers a week of
	 * rest; 1 an event picked: the training camp (id 13) takes the week and opens the drills, a
	 * tournament asks the difficulty. hubBox is the open box of drawConfirmBox: 0 offers rest, 1
	 * ends the season after its last week, 2 refuses an event closed to the player's level (set by
	 * updateEventChoice), 3 confirms the difficulty (set by updateDifficultyChoice). Keys the hub acts on
	 * are taken out of keyState, so the list and the menu drawn below do not act on them again.
	 */
	private static void updateCareerHub() {
		if (hubBox == 4) {
			updateMessageScreen();
			return;
		}
		if (currentWeek >= 52) {
			hubBox = 1;
			hubStep = -1;
		}
		boolean ok = (keyState & 0x14020) != 0;
		boolean back = (keyState & 0x8000) != 0;
		boolean week = hubStep != 0 && hubStep != 1;
		int event = hubStep == 1 ? weekEvents[currentWeek][currentChoice] : -1;
		switch (hubBox) {
		case 0:
			if (ok) {
				endWeek(true);
				return;
			}
			if (back) {
				hubBox = -1;
				hubStep = -1;
			}
			keyState = 0;
			break;
		case 1:
			if (ok) {
				showEnding();
				return;
			}
			keyState = 0;
			break;
		case 2:
			if (back) {
				hubBox = -1;
			}
			keyState = 0;
			break;
		case 3:
			// Back is updateDifficultyChoice's. A player with less fitness than the event costs at this
			// difficulty is offered rest instead.
			if (ok) {
				if (fitnessPercent < fitnessCosts[eventStats[event][0]] * difficultyRates[careerDifficulty][1] / 10) {
					hubBox = 0;
					keyState = 0;
				} else {
					hubStep = -1;
					startCareerTournament(true);
					return;
				}
			}
			break;
		default:
			if (event == 13) {
				// The training camp takes the week; after the drill state 23 comes back here.
				currentWeek++;
				hubStep = -1;
				saveOrLoadRecord(true, 2);
				showDrillSelect();
				return;
			}
			if (week && back) {
				hubBox = 4;
				return;
			}
			if (back) {
				// From the list Back offers rest, from the difficulty it goes back to the list.
				if (hubStep == 0) {
					hubBox = 0;
				} else {
					hubStep = 0;
				}
				keyState = 0;
			} else if (week && ok) {
				hubStep = 0;
				cursorIndex = 0;
				keyState = 0;
			}
			break;
		}
		int leftKey = 2;
		int rightKey = 3;
		if (hubBox == 0 || hubBox == 3) {
			leftKey = 6;
			rightKey = 5;
		} else if (hubBox == 1) {
			leftKey = -1;
			rightKey = 1;
		} else if (hubBox == 2) {
			rightKey = -1;
		}
		drawBackdropText(getString(1, 7), leftKey, rightKey);
		drawPortrait(activePanel, 28, 40);
		drawSummary();
		drawCalendar();
		if (hubStep == 0) {
			updateEventChoice();
		} else if (hubStep == 1) {
			updateDifficultyChoice();
		}
		drawConfirmBox();
		needsRedraw = false;
	}

	/**
	 * The career's end (state 37), after the season-over box of the hub: the career's stats under
	 * its title; OK goes back to the main menu. Record 2 keeps the finished season, so Continue
	 * leads here again.
	 */
	private static void updateEnding() {
		if ((keyState & 0x14020) != 0) {
			showMainMenu(true);
			return;
		}
		if (needsRedraw) {
			drawBackdropText(getString(1, 7), -1, 1);
			drawStats(27, 60);
			needsRedraw = false;
		}
	}

	/**
	 * The career level of an experience total: how many levelThresholds thresholds it has reached,
	 * 1 for a new player.
	 */
	private static int levelForExperience(int value) {
		int level = 0;
		while (level < levelThresholds.length && value >= levelThresholds[level]) {
			level++;
		}
		return level;
	}

	/**
	 * A career draw played costs fitness: the event tier's cost (fitnessCosts) times the
	 * difficulty's fitness percent (difficultyRates[difficulty][1], 10 at normal) / 10. advanceRound
	 * charges it for each new draw of a long event, endWeek for the last.
	 */
	private static void chargeFitness() {
		int cost = fitnessCosts[eventStats[tournamentId][0]] * difficultyRates[matchOptions[1]][1] / 10;
		fitnessPercent = (byte) Math.max(0, fitnessPercent - cost);
	}

	/**
	 * Ends the career's week and opens the next in the hub. After a tournament each match won
	 * brings the event's experience (eventStats[id][1]) times the difficulty's percent
	 * (difficultyRates[difficulty][0]), its fitness cost is paid and records 3 and 4 go; a week of rest
	 * brings fitness back to 100.
	 */
	private static void endWeek(boolean rest) {
		if (rest) {
			fitnessPercent = 100;
			hubStep = -1;
		} else {
			experiencePoints += roundsWon * eventStats[tournamentId][1] * difficultyRates[matchOptions[1]][0] / 100;
			chargeFitness();
			clearRecord(3);
			clearRecord(4);
		}
		currentWeek++;
		openCareerHub();
	}

	/**
	 * Opens the career tournament's bracket (state 18). With newDraw set, a new draw is made for the
	 * event picked this week, at the difficulty chosen (careerDifficulty), with the player as id 10,
	 * and saved; otherwise the one just loaded from record 3 goes on.
	 */
	private static void startCareerTournament(boolean newDraw) {
		if (newDraw) {
			resetBoard();
			tournamentId = weekEvents[currentWeek][currentChoice];
			matchOptions[0] = 0;
			matchOptions[1] = careerDifficulty;
			matchOptions[2] = tournamentTable[tournamentId][1];
			matchOptions[3] = tournamentTable[tournamentId][2];
			matchOptions[4] = tournamentTable[tournamentId][0];
			resetTournament(tournamentTable[tournamentId][3]);
			assignSlots(slotCount(stageRounds()), 10, -1);
		}
		openBracket(newDraw);
	}

	/**
	 * The knockout tree right of the slot list: the entrants of row firstRow sit from y down,
	 * treeHeight apart in all, each round is roundWidth wide, and the larger result of a pair goes on in
	 * winColor, up to the champion's line. coordinates gets the point the player has reached by
	 * winning. While highlightOn, the next opponent's way is traced, a round every 3 frames, and
	 * traceDone then starts the match.
	 */
	private static void drawBracketTree(int x, int y, int roundWidth, int treeHeight, byte[][] rows, int firstRow, int lineColor,
			int winColor) {
		int last = rows[firstRow].length - 1;
		int player = playerSlot >> (isDoubles() ? 1 : 0);
		int reached = firstRow;
		int round = currentRow();
		int opponent = highlightOn ? findWinnerSlot(round, (player >> round - firstRow) ^ 1) : -1;
		for (int r = firstRow; r <= 3; r++) {
			int span = 1 << r - firstRow;
			int left = x + (r - firstRow) * roundWidth;
			for (int p = 0; p < (r < 3 ? rows[r].length : 1); p++) {
				int py = y + (2 * p * span + span - 1) * treeHeight / (2 * last);
				// The parent's entrants run from (p & ~1) * span over 2 * span.
				int ny = y + (2 * (p & ~1) * span + 2 * span - 1) * treeHeight / (2 * last);
				boolean won = r < 3 ? rows[r][p] > rows[r][p ^ 1] : rows[2][0] != rows[2][1];
				int color = won ? winColor : lineColor;
				if (r <= round && p == opponent >> r - firstRow && (r - firstRow) * 3 <= traceTicks) {
					color = 16777215;
				}
				graphics.setColor(color);
				graphics.drawLine(left, py, left + roundWidth, py);
				if (r < 3) {
					graphics.drawLine(left + roundWidth, py, left + roundWidth, ny);
					if (won && r == reached && p == player >> r - firstRow) {
						coordinates[0] = left + roundWidth;
						coordinates[1] = ny;
						reached++;
					}
				}
			}
		}
		if (highlightOn && ++traceTicks > (round - firstRow) * 3 + 9) {
			traceDone = true;
		}
	}

	/**
	 * Marks, blinking, the point of the bracket the player has just reached.
	 */
	private static void drawReachedMark(int x, int y) {
		if (frameTick % 12 < 6) {
			drawOpenBox(16776960, x - 4, y - 4, 8, 8);
		}
	}

	/**
	 * Leaves the career: player 10 is no longer the custom player, and a match no longer counts
	 * for the career.
	 */
	private static void leaveCareer() {
		careerMode = false;
	}

	/**
	 * A stat box 75 pixels wide: the names of statNames in 9-pixel rows, and beside them the
	 * five-point chart of stats, filled, with compare outlined over it when given.
	 */
	private static void drawAttributes(int x, int y, int[] stats, int[] compare) {
		int rows = statNames.length;
		fillRect(6052956, x, y, 75, rows * 9);
		for (int i = 0; i < rows; i++) {
			smallFont.drawString(graphics, statNames[i], x + 3, y + 1 + i * 9, 20);
		}
		drawStatChart(stats, 16, x + 58, y + 24, 1613039);
		if (compare != null) {
			drawStatChart(compare, 16, x + 58, y + 24, 12058624);
		}
	}

	/**
	 * The links screen (state 38): one row per group of link properties; choosing one opens the
	 * group's first link.
	 */
	private static void updateLinks() {
		if (listItems == null) {
			String[] rows = new String[linkGroupCount];
			for (int i = 0; i < linkGroupCount; i++) {
				rows[i] = getString(4, 3 + linkGroups[i][0]);
			}
			setMenuData(1, rows, getString(4, 0), null);
		}
		int choice = updateMenuList(true, 2, 3);
		needsRedraw = false;
		if (choice == -2) {
			clearMenuData();
			cursorDepth = 1;
			showMainMenu(false);
		} else if (choice >= 0) {
			try {
				if (GloftTO2007.instance.platformRequest(linkValues[linkGroups[choice][0]])) {
					GloftTO2007.quit();
				}
			} catch (Exception e) {
			}
		}
	}
}

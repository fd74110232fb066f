/*
 * Drives a canvas game's loading screens, title screen, menus and the switch into and out of play,
 * all through static state keyed by gameState2. A frame with a loading target in gameMode2 calls
 * updateFrame, which polls one loader per call (updateState, the game screen or RandomSource) and
 * draws a progress bar until the loader returns -1; gameState2 then becomes gameMode2. The show
 * and start methods rebuild menu data, set gameState2 to a new state id and set needsRedraw so the
 * next paint redraws fully. exitStage and resetScene free what updateState loaded before play
 * starts.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
	static String[] dataNames = null;
	static int[] valueTable;
	static int[] indexTable;
	static String[] helpTexts = null;
	static String[] colorNames;
	static String[] labels;
	static int[][] layoutTable;
	static int[][] positionTable;
	static int[][] offsetTable;
	static String[] textLines = null;
	static int[][] frameTable;
	public static int menuValue = 0;
	static int[] scores;
	/**
	 * Created lazily from the "/s1" resources by loadColors and kept across calls, so their
	 * palettes are read without reloading.
	 */
	private static Balloon[] panels = new Balloon[6];
	public static int[][] resourceTable;
	// Palette index chosen for each entry of panels
	public static byte[] colorSlots = new byte[6];
	private static int[] buttonOrder = new int[]{2, 0, 1, 5, 4, 3};
	public static boolean gameOver = false;
	/**
	 * Filled in loading step 21 only when gameOver is set, and cleared by resetScene under the
	 * same test.
	 */
	private static byte[][] chunkData;
	private static Image backBuffer;
	private static Balloon currentScreen;
	private static Menu gameState;
	private static Menu mainGroup;
	static String[] levelNames;
	public static int[][] animTable;
	public static int matchState = 0;
	public static int itemCount = 0;
	private static int currentState;
	/**
	 * Stays at the current step until updateState performs it; the switch acts only on odd values,
	 * and even values fall to the default garbage collection.
	 */
	static int loadStage = 2;
	static String[] soundNames;
	static int frameTick;
	private static int[] coordinates = new int[2];
	private static boolean needsRedraw2;
	// Per option: [0] current value, [1] number of values
	private static byte[][] optionStates;
	private static Menu activePanel;
	private static Menu bottomBar;
	private static boolean confirmPending;
	private static boolean bubbleVisible;
	private static byte[][] imageData = new byte[5][];
	static Graphics graphics;
	static int playerCount;
	public static final int[] colorPalette2;
	private static boolean stateFlag;
	public static int frameCounter;
	static int loadStep;
	/**
	 * State that updateFrame moves gameState2 to once the loader it selects returns -1.
	 */
	private static int gameMode2;
	private static Image backgroundImage;
	private static int pickedFlag;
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
	static int keyState;
	static int lastKey;
	static int gameState2;
	public static int difficulty3;
	public static long lastTime;
	/**
	 * Set by finishLevel and read in loading step 16, where a non-zero value forces hint 5 in
	 * place of a random hint.
	 */
	private static int idleTicks;
	public static GameScreen camera;
	public static int[] aiLevels;
	private static String[][] menuOptions;
	public static int[] menuLocks;
	private static String[][] menuLabels;
	static RandomSource randomSource;
	public static int lastIndex;
	private static int holdC;
	private static int[] primaryList;
	private static int[] secondaryList;
	private static Menu defaultSlot;
	private static Menu bottomPanel;
	private static int firstPick;
	private static Image[] images;
	public static int gameScoreA;
	public static int gameScoreB;
	public static int choice;
	public static int pairCol;
	public static int pairRow;
	public static int heldValue;
	public static int coins;
	public static int aceCount;
	static Balloon[] labelSlots;
	private static int lastDirection;
	public static int currentIndex;
	public static int savedIndex;
	static int currentLevel;
	static int[][] levelTable;
	public static int[] flagsArray;
	public static boolean needsRedraw;
	static int pendingCount;
	static boolean bonusUnlocked;
	static byte courtType;
	static byte language;
	private static byte pendingKey;

	// Runs one loading step; returns the progress in percent, or -1 when loading is done
	private static int updateState() {
		// Steps run in order, one per call: string tables, background, fonts and HUD, menu strings
		// and images, label sprites, property entries, frame sprites, then sounds. Each block that
		// reads resources releases or closes them before returning.
		switch (loadStep) {
			case 1:
				if (gameState2 == 2) {
					// In state 2 only the title overlay is loaded here, before the rest of
					// loading.
					overlaySprite = loadMenu(null, false, 1, false);
					prepareTitle();
					closeResources();
				}
				break;
			case 3:
				Balloon.reset(new int[]{0x80});
				loadResources("/d2", true);
				// The string tables are parsed only if their slot is still empty, so a repeated
				// load reuses them; the raw resources are released either way.
				if (imageData[0] == null) {
					loadStringTable(0, readResource(2, null), readResource(3, null));
					colorNames = getStrings(0, 40, 54);
					labels = getStrings(0, 55, 69);
				}
				releaseResource(3);
				releaseResource(2);
				if (imageData[1] == null) {
					loadStringTable(1, readResource(0, null), readResource(1, null));
					initTexts();
				}
				releaseResource(1);
				releaseResource(0);
				break;
			case 5:
				if (bgSprite == null) {
					bgSprite = loadMenu(null, false, 4, false);
				}
				bgSprite.setFrame(gameState2 == 2 ? 0 : 1);
				releaseResource(4);
				break;
			case 7: {
				if (backgroundImage == null) {
					backgroundImage = Image.createImage(bgSprite.getWidth(0), bgSprite.getHeight(0));
					Balloon t = bgSprite;
					Graphics g = backgroundImage.getGraphics();
					t.draw(g, 0, 0, 0, 0, 0, 0);
					needsRedraw = true;
				}
				break;
			}
			case 9:
				// On a repeat load the fonts already exist, so the else branch frees resources 5
				// to 14 and sets loadStep to 12. The increment at the end turns that into 13,
				// which skips step 11 because frame and cellIcons are not reloaded.
				if (smallFont == null) {
					smallFont = loadMenu(null, false, 6, false);
					smallFont.data = readResource(5, null);
					releaseResource(5);
					smallFont.prepare();
					buttonFont = loadMenu(null, false, 7, false);
					// The button, item and body fonts share the byte data read once for smallFont.
					buttonFont.data = smallFont.data;
					buttonFont.prepare();
					itemFont = loadMenu(null, false, 8, false);
					itemFont.data = smallFont.data;
					itemFont.prepare();
					bodyFont = loadMenu(null, false, 9, false);
					bodyFont.data = smallFont.data;
					advanceMenuCursor(1);
					hudSprite = loadMenu(null, false, 11, false);
					hudSprite.data = readResource(10, null);
					releaseResource(10);
					endMenu = loadMenu(null, false, 12, false);
					endMenu.data = hudSprite.data;
				} else {
					for (int i = 5; i <= 14; ++i) {
						releaseResource(i);
					}
					loadStep = 12;
				}
				break;
			case 11:
				frame = loadMenu(null, false, 13, false);
				cellIcons = loadMenu(null, false, 14, false);
				break;
			case 13:
				itemFont.setFrame(0);
				setAllMenuIndex(0);
				frame.setState(0);
				cellIcons.setState(0);
				menuOptions = new String[5][];
				// Menu option lists: 0 and 1 come from string table 1, 2 holds "2" to "6", 3 holds
				// "1" and "3" (k = 1, 3 stored at k / 2 = 0, 1), and 4 comes from strings 97 to
				// 99.
				menuOptions[0] = getStrings(1, 90, 91);
				menuOptions[1] = getStrings(1, 93, 95);
				menuOptions[2] = new String[5];
				for (int j = 2; j <= 6; ++j) {
					menuOptions[2][j - 2] = String.valueOf(j);
				}
				menuOptions[3] = new String[2];
				for (int k = 1; k <= 3; k += 2) {
					menuOptions[3][k / 2] = String.valueOf(k);
				}
				menuOptions[4] = getStrings(1, 97, 99);
				menuLabels = new String[5][];
				menuLabels[0] = getStrings(0, 18, 19);
				menuLabels[1] = menuOptions[2];
				menuLabels[2] = menuOptions[3];
				menuLabels[3] = menuOptions[1];
				menuLabels[4] = getStrings(1, 104, 105);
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
				labelSlots = new Balloon[5];
				labelSlots[0] = loadMenu("/st", true, 0, false);
				for (int l = 1; l < 5; ++l) {
					labelSlots[l] = loadMenu(null, false, 0 + l, l >= 4);
				}
				break;
			case 21: {
				// Reads the link entries from the application properties
				loadResources("/ads", true);
				if (imageData[4] == null) {
					loadStringTable(4, readResource(4, null), readResource(5, null));
				}
				levelNames = new String[13];
				animTable = new int[7][];
				int firstGroup = 0;
				int secondGroup = 0;
				int fixedCount = 0;
				int lastCount = 0;
				// Thirteen entries form four kinds of row. Entries 0 to 2 count unless missing or
				// "del"; entries 3 to 6 and 7 to 10 also need a value other than "no" or empty;
				// entry 11 needs that too, while entry 12 only needs to be present and not "del".
				// Any counted entry sets gameOver.
				for (int index = 0; index < 13; ++index) {
					String value;
					if ((value = ((MIDlet) GloftTO2007.instance).getAppProperty(getString(4, 3 + index))) != null) {
						value = value.trim().toLowerCase();
					}
					levelNames[index] = value;
					if (value != null && value.compareTo("del") != 0) {
						if (index <= 2) {
							fixedCount++;
							gameOver = true;
						} else if (index <= 6) {
							if (value.compareTo("no") != 0 && value.compareTo("") != 0) {
								firstGroup++;
								gameOver = true;
							}
						} else if (index <= 10) {
							if (value.compareTo("no") != 0 && value.compareTo("") != 0) {
								secondGroup++;
								gameOver = true;
							}
						} else if (index <= 12 && ((value.compareTo("no") != 0 && value.compareTo("") != 0) || index != 11)) {
							lastCount++;
							gameOver = true;
						}
					}
				}
				// Rows are laid out as one row per counted fixed entry, one shared row for entries
				// 3 to 6, one for entries 7 to 10, then one row each for entries 11 and 12. For
				// example, if entries 0, 4, 5 and 12 count, animTable becomes {0}, {4, 5}, {12}
				// and itemCount is 3. Seven rows cover the largest case, 3 + 1 + 1 + 2.
				if (fixedCount != 0) {
					for (int i = 0; i < fixedCount; ++i) {
						animTable[i] = new int[1];
					}
				}
				int row = fixedCount;
				int hasSecond = 0;
				int hasFirst = 0;
				if (firstGroup != 0) {
					animTable[row] = new int[firstGroup];
					hasFirst = 1;
					++row;
				}
				if (secondGroup != 0) {
					animTable[row] = new int[secondGroup];
					hasSecond = 1;
					++row;
				}
				if (lastCount != 0) {
					for (int i = 0; i < lastCount; ++i) {
						animTable[row + i] = new int[1];
					}
				}
				itemCount = row + lastCount;
				int fixedSlot = 0;
				for (int i = 0; i <= 2; ++i) {
					if (levelNames[i] != null && levelNames[i].compareTo("del") != 0) {
						animTable[fixedSlot][0] = i;
						fixedSlot++;
					}
				}
				int firstSlot = 0;
				for (int i = 3; i <= 6; ++i) {
					if (isValidProp(levelNames[i])) {
						animTable[fixedCount][firstSlot] = i;
						firstSlot++;
					}
				}
				int secondSlot = 0;
				for (int i = 7; i <= 10; ++i) {
					if (isValidProp(levelNames[i])) {
						animTable[fixedCount + hasFirst][secondSlot] = i;
						secondSlot++;
					}
				}
				int lastRow = fixedCount + hasFirst + hasSecond;
				for (int i = 11; i <= 12; ++i) {
					if (levelNames[i] != null && levelNames[i].compareTo("del") != 0 && ((levelNames[i].compareTo("no") != 0 && levelNames[i].compareTo("") != 0) || i != 11)) {
						animTable[lastRow][0] = i;
						lastRow++;
					}
				}
				// The screen, its two menus and three data chunks are built only when some entry
				// counted, and they stay null otherwise.
				if (gameOver) {
					if (currentScreen == null) {
						currentScreen = new Balloon();
						currentScreen.load(readResource(0, null), 0);
					}
					currentScreen.setState(0);
					releaseResource(0);
					gameState = new Menu(currentScreen, 1, 0);
					mainGroup = new Menu(currentScreen, 0, 0);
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
				frameSpriteA = loadMenu("/s3", true, 0, true);
				frameSpriteA.setSpeed(4);
				frameSpriteA.setState(0);
				break;
			case 25:
				footerSprite = loadMenu("/s4", true, 0, true);
				footerSprite.setSpeed(4);
				footerSprite.setState(0);
				if (arrowSprite == null) {
					arrowSprite = loadMenu("/s1", false, 6, true);
				}
				setSlotSprite(0, 0);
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
		if (loadStep >= 27 && (gameState2 != 8 || System.currentTimeMillis() - lastTime > 3000L)) {
			return -1;
		}
		// In state 8 a hint is chosen at step 3: hint 0 when playerCount is at most 3, otherwise a
		// random one. At step 16 loadStep is decremented before the shared increment, so loading
		// holds there until 3 s have passed and a different random hint (or hint 5) has been
		// shown.
		if (gameState2 == 8 && loadStep >= 3) {
			if (loadStep == 3) {
				if (playerCount <= 3) {
					choice = 0;
				} else {
					choice = randomInt(0, 4);
				}
				needsRedraw = true;
				lastTime = System.currentTimeMillis();
			} else if (loadStep == 16) {
				if (System.currentTimeMillis() - lastTime > 3000L) {
					if (idleTicks != 0) {
						choice = 5;
					} else {
						int previous = choice;
						while (previous == choice) {
							choice = randomInt(0, 4);
						}
					}
					needsRedraw = true;
					lastTime = System.currentTimeMillis();
				} else {
					loadStep--;
				}
			}
		}
		if (needsRedraw && gameState2 != 2) {
			drawBackdropText(getString(0, 20), -1, -1);
			if (gameState2 == 8 && loadStep >= 3) {
				drawMessage(getString(1, 136 + choice), false);
			}
		}
		// Progress in percent after the increment; for example, step 13 becomes 14 and returns
		// 1400 / 27 = 51.
		return ++loadStep * 100 / 27;
	}

	private static void resetScene() {
		backgroundImage = null;
		menuLabels = (String[][]) null;
		menuOptions = (String[][]) null;
		// These objects exist only when gameOver was set in loading step 21.
		if (gameOver) {
			currentScreen.release(true);
			currentScreen = null;
			gameState = null;
			mainGroup = null;
			chunkData = (byte[][]) null;
		}
		animTable = (int[][]) null;
		levelNames = null;
		releaseStrings(4);
		releaseStrings(1);
		frameSpriteA = null;
		footerSprite = null;
		for (int i = 0; i < images.length; ++i) {
			images[i] = null;
		}
		labelSlots = null;
		Balloon.prepareAll();
		clearMenuData2();
		cellIcons.release(true);
		frame.release(true);
		defaultSlot = null;
		bottomPanel = null;
		activePanel = null;
		bottomBar = null;
	}

	private static Menu createPanel() {
		Menu panel;
		// Builds a menu with no sprite and passes it to releaseObject before returning it.
		releaseObject(panel = new Menu(null, 0, 0));
		return panel;
	}

	private static void startGame() {
		setMenuData(2, getStrings(1, 52, 61), getString(1, 29), null);
		firstPick = -1;
		lastIndex = 2;
		defaultSlot = createPanel();
		bottomPanel = createPanel();
		activePanel = createPanel();
		bottomBar = createPanel();
		setSlotSprite(lastIndex, 0);
		for (int i = 0; i < 4; ++i) {
			// Marks all four entries of flagsArray as unset before state 13 begins.
			flagsArray[i] = -1;
		}
		gameState2 = 13;
		needsRedraw = true;
	}

	private static void resumeGame2() {
		setMenuData(2, getStrings(1, 52, 61), getString(1, 29), null);
		currentIndex = -1;
		lastIndex = 2;
		startGame2(levelTable[currentLevel][isExtended() ? 4 : 3]);
		defaultSlot = createPanel();
		setSlotSprite(lastIndex, 0);
		// Level 13 goes straight to state 15. Every other level runs startGame, which creates
		// defaultSlot again and sets state 13.
		if (currentLevel != 13) {
			startGame();
		} else {
			gameState2 = 15;
		}
		pickedFlag = 0;
		needsRedraw = true;
	}

	private static void enterLevel(boolean flag) {
		gameState2 = 18;
		// When flag is set, records 2 and 3 are saved and record 4 is cleared if the bonus is
		// unlocked; otherwise record 5 is saved and record 6 is cleared.
		if (flag) {
			if (bonusUnlocked) {
				saveOrLoadRecord(true, 2);
				saveOrLoadRecord(true, 3);
				clearRecord(4);
			} else {
				saveOrLoadRecord(true, 5);
				clearRecord(6);
			}
		}
		// Columns 5 and 6 of the level's row pick the label slot and the frame shown on it.
		labelSlots[levelTable[currentLevel][5]].setFrame(levelTable[currentLevel][6]);
		needsRedraw = true;
		refreshMenu();
	}

	private static void showOptions() {
		int[] menuValues = new int[]{50, 30, 30, 90, 50};
		setGridMenu(new String[]{getString(1, 101), getString(1, 86), getString(1, 87), getString(1, 85), getString(1, 102)}, menuLabels, menuLocks, menuValues, 0, null);
		gameState2 = 26;
		lastIndex = 0;
		needsRedraw = true;
	}

	private static void showRewards() {
		gameState2 = 12;
		// Copies the option menu's current values into aiLevels: menuLocks[3] into entry 1,
		// menuLocks[1] into entry 2 and menuLocks[2] into entry 3.
		aiLevels[1] = menuLocks[3];
		aiLevels[2] = menuLocks[1];
		aiLevels[3] = menuLocks[2];
		int[] menuValues = null;
		int[] optionValues = null;
		String[] titles = null;
		String[][] optionLists = (String[][]) null;
		int[] frameData = null;
		// Only difficulty3 values 5 and 6 build a grid; any other value passes nulls to
		// setGridMenu.
		if (difficulty3 == 5) {
			menuValues = new int[]{80, 90, 30, 30, 115};
			titles = getStrings(1, 84, 88);
			optionLists = menuOptions;
			optionValues = aiLevels;
		} else if (difficulty3 == 6) {
			// Mode 6 adds a first row listing levels, where strings 143 to 156 give 14 names and
			// the last is replaced by string 157. The row starts at level 0, whose levelTable
			// columns 1, 2 and 0 seed aiLevels entries 2, 3 and 4.
			menuValues = new int[]{100 + 64, 80, 90, 30, 30, 115};
			titles = new String[6];
			titles[0] = null;
			System.arraycopy(getStrings(1, 84, 88), 0, titles, 1, 5);
			optionLists = new String[6][];
			optionLists[0] = getStrings(1, 143, 156);
			optionLists[0][13] = getString(1, 157);
			System.arraycopy(menuOptions, 0, optionLists, 1, 5);
			optionValues = new int[6];
			optionValues[0] = 0;
			currentLevel = 0;
			aiLevels[2] = levelTable[currentLevel][1];
			aiLevels[3] = levelTable[currentLevel][2];
			aiLevels[4] = levelTable[currentLevel][0];
			System.arraycopy(aiLevels, 0, optionValues, 1, 5);
			frameData = new int[]{3, 4, 5};
		}
		setGridMenu(titles, optionLists, optionValues, menuValues, 0, frameData);
		needsRedraw = true;
	}

	private static void clearCursor() {
		gameScoreA = -1;
		gameScoreB = -1;
		pairCol = -1;
		pairRow = -1;
		coins = -1;
		aceCount = -1;
		lastDirection = 0;
		resetSortOrder();
	}

	private static void showMainMenu(boolean newGame) {
		clearCursor();
		gameState2 = 7;
		bottomPanel = null;
		defaultSlot = null;
		String[] menuLabels;
		// When property entries counted, the list grows to 11 labels: strings 4 to 9, then entry 0
		// of table 4 at position 6, then strings 10 to 13.
		if (gameOver) {
			menuLabels = new String[11];
			for (int i = 0; i < 6; ++i) {
				menuLabels[i] = getString(1, 4 + i);
			}
			menuLabels[6] = getString(4, 0);
			for (int i = 7; i < 11; ++i) {
				menuLabels[i] = getString(1, 4 + i - 1);
			}
			setMenuData(1, menuLabels, getString(1, 3), null);
			if (hasRecord(12)) {
				saveOrLoadRecord(false, 12);
			}
		} else {
			menuLabels = getStrings(1, 4, 13);
		}
		setMenuData(1, menuLabels, getString(1, 3), null);
		// A holdC value of 1 restores the previous menu state once, and holdC is then cleared.
		if (holdC == 1) {
			popMenuState();
		}
		holdC = 0;
		needsRedraw = true;
		if (newGame) {
			stopSound(-1);
			playSound(4, 1);
		}
		refreshMenu();
	}

	private static void showEnding() {
		gameState2 = 37;
		needsRedraw = true;
	}

	private static void showSettings() {
		String[] menuLabels = new String[5];
		// Maps each settings row to its id 0 to 4, in the same order as the labels.
		scores = new int[5];
		menuLabels[0] = getString(1, 16);
		scores[0] = 0;
		menuLabels[1] = getString(1, 17);
		scores[1] = 1;
		menuLabels[2] = getString(1, 18);
		scores[2] = 2;
		menuLabels[3] = getString(1, 19);
		scores[3] = 3;
		menuLabels[4] = getString(1, 20);
		scores[4] = 4;
		setMenuData(1, menuLabels, getString(1, 15), null);
		gameState2 = 30;
		needsRedraw = true;
		refreshMenu();
	}

	private static void showStageSelect() {
		int[] menuValues = null;
		byte end = RandomSource.rangeEnd;
		byte start = RandomSource.rangeStart;
		// Lists the values strictly between rangeStart and rangeEnd; for example, a start of 2 and
		// an end of 6 gives {3, 4, 5}. If no value lies between them, menuValues stays null.
		if (end - 1 > start) {
			menuValues = new int[end - 1 - start];
			for (int i = start + 1; i < end; ++i) {
				menuValues[i - start - 1] = i;
			}
		}
		setMenuData(1, getStrings(1, 23, 27), getString(1, 22), menuValues);
		gameState2 = 32;
		needsRedraw = true;
	}

	private static void exitStage() {
		resetScene();
		randomSource = null;
		stopSound(-1);
		freeSounds();
		collectGarbage();
		if (camera == null) {
			camera = new GameScreen();
		}
		// The match mode is taken from aiLevels[4] before loading target 10 starts, and
		// updateFrame then polls GameScreen.readResult until it returns -1.
		GameScreen.mode = aiLevels[4];
		startLoading(10);
	}

	private static void startNewGame() {
		activePanel = new Menu(frameSpriteA, 3, 0);
		loadColors(colorPalette2, colorSlots);
		activePanel.palette.apply(colorPalette2, 0, null);
		initMenus();
		if (optionStates == null) {
			int i = 8;
			optionStates = new byte[8][2];
			optionStates[0][1] = (byte) dataNames.length;
			optionStates[1][1] = 3;
			for (; i < optionStates.length; ++i) {
				optionStates[2][1] = 1;
			}
		}
		// Coming from the main menu (state 7), every option's current value is reset to 0.
		if (gameState2 == 7) {
			for (int j = 0; j < optionStates.length; ++j) {
				optionStates[j][0] = 0;
			}
		}
		lastIndex = 0;
		bubbleVisible = false;
		confirmPending = false;
		gameState2 = 21;
		needsRedraw = true;
	}

	private static void startContinue() {
		activePanel = new Menu(frameSpriteA, 3, 0);
		loadColors(colorPalette2, colorSlots);
		activePanel.palette.apply(colorPalette2, 0, null);
		defaultSlot = new Menu(frame, 5, 0);
		bottomPanel = new Menu(frame, 6, 0);
		lastIndex = 0;
		pendingKey = -1;
		gameState2 = 22;
		// Derives language from courtType by subtracting 2, so courtType is expected to be at
		// least 2 here.
		language = (byte) (courtType - 2);
		needsRedraw = true;
		saveOrLoadRecord(true, 2);
	}

	// Draws a five-pointed outline scaled per point by p; the 1613039 colour also fills it grey
	private static void drawArrow(int[] p, int tx, int ty, int size, int color) {
		// tx scales every point, ty is the centre x and size is the centre y. Each point moves out
		// by its own p entry; for example, tx = 10 and p[2] = 5 give x1 = ty + 2950 / 500 = ty + 5
		// and y1 = size + 8. The top point rises by tx * p[0] / 5.
		int x1 = ty + ((tx * p[2]) * (59)) / 500;
		int y1 = size + ((tx * p[2]) * (81)) / 500;
		int x2 = ty - ((tx * p[3]) * (59)) / 500;
		int y2 = size + ((tx * p[3]) * (81)) / 500;
		int t2x = ty;
		int t2y = size - (tx * p[0]) / 5;
		int t3x = ty + ((tx * p[4]) * (81)) / 500;
		int t3y = size - ((tx * p[4]) * (30)) / 500;
		int t4x = ty - ((tx * p[1]) * (81)) / 500;
		int t4y = size - ((tx * p[1]) * (30)) / 500;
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
	 * panel copies colours from the palette picked by arrb[i]. Panel 0 fills slots 1 to 4, panel 1
	 * fills 5 to 8, panel 2 fills 9 and 10, panel 3 fills 12, panel 4 fills 13 to 16 and panel 5
	 * fills 20 to 22. Slot 11 is never written here.
	 */
	public static void loadColors(int[] arrcol, byte[] arrb) {
		arrcol[0] = 0xFF00FF;
		int start = 0;
		int end = panels.length;
		arrcol[17] = 0xFF542C19;
		arrcol[18] = 0xFFBBAA1B;
		arrcol[19] = 0xFFF0FF00;
		for (int i = 0; i < end; ++i) {
			if (panels[i] == null) {
				// The "/s1" resources are loaded at most once per call, only if some panel is
				// missing, and closed after the loop.
				if (start == 0) {
					loadResources("/s1", false);
					start = 1;
				}
				panels[i] = new Balloon();
				panels[i].load(readResource(0 + i, null), 0);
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
			System.arraycopy(panels[i].getPalette(arrb[i]), 0, arrcol, offset, count);
		}
		if (start != 0) {
			closeResources();
		}
	}

	private static void updateFrame() {
		int yieldStatus;
		switch (gameMode2) {
			case 10:
				yieldStatus = GameScreen.readResult();
				break;
			case 36:
				yieldStatus = RandomSource.nextValue();
				break;
			default:
				yieldStatus = updateState();
				break;
		}
		if (yieldStatus == -1) {
			clearMenuData();
			gameState2 = gameMode2;
			// State 24 also starts the menu music when its loading ends.
			if (gameState2 == 24) {
				playMenuMusic();
			}
			advanceMenuCursor(1);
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
	private static void paintFrame() {
		if (needsRedraw) {
			setClipArea();
			graphics.drawImage(backgroundImage, 0, 0, 0);
		} else {
			graphics.setClip(0, 180, 176, 14);
		}
		overlaySprite.draw(graphics, 0, 0, 204 - overlaySprite.getHeight(0), 0, 0, 0);
		// Blinking prompt text
		if (frameCounter % 12 < 6) {
			smallFont.setFrame(0);
			smallFont.drawText(graphics, getString(0, 7), 88, 187, 3);
		}
		needsRedraw = false;
		// Key bit 0x20 leaves the title: the overlay is freed, background frame 1 is drawn into
		// the cached image, the main menu opens, and record 1 is loaded if it exists.
		if ((keyState & 0x20) != 0) {
			overlaySprite.release(true);
			overlaySprite = null;
			bgSprite.setFrame(1);
			bgSprite.draw(backgroundImage.getGraphics(), 0, 0, 0, 0, 0, 0);
			setClipArea();
			collectGarbage();
			showMainMenu(false);
			if (hasRecord(1)) {
				saveOrLoadRecord(false, 1);
			}
		}
	}

	private static void finishLevel() {
		int i;
		// camera.tick returns -1 while play continues, otherwise the state to enter next.
		if ((i = camera.tick()) != -1) {
			// idleTicks becomes 1 only when aiLevels[1] is not 2, autoPlay is on and stats[1] is
			// 0.
			if (aiLevels[1] != 2 && GameScreen.autoPlay && GameScreen.stats[1] == 0) {
				idleTicks = 1;
			} else {
				idleTicks = 0;
			}
			GameScreen.resetMatch();
			camera = null;
			collectGarbage();
			needsRedraw = true;
			gameState2 = i;
		}
	}

	private static void freeImage() {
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
}

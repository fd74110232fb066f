/*
 * Keeps all game, menu and save state in static fields that the screen handlers share.
 * saveOrLoadRecord copies groups of those fields to or from one record of the "_tennis" record
 * store, using a fixed byte layout chosen by record id. paint runs one frame: it replays a pending
 * key, calls updateScreen, clears held keys and then advances frameTick. The fade and slide
 * helpers draw onto the Graphics that paint stores in graphics, so they only work while a paint is
 * running. The menu handlers read a choice and set gameState2 to pick the next screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    static int[] bonuses;

    static String[] helpTexts = null;

    static String[] menuTexts;

    static int[][] matchScores;

    public static int playerScore = 0;

    public static int menuIndex = 0;

    public static int pendingScreen;

    public static boolean slideDone;

    static int[] scores;

    public static int[][] levelTable;

    /**
     * Six bytes stored at offsets 7 to 12 of record 2.
     */
    public static byte[] colorSlots = new byte[6];

    public static boolean bonusUnlocked;

    private static Image backBuffer;

    private static Balloon currentScreen;

    private static Menu gameState;

    public static int menuSelection = 0;

    static int recordMode = 2;

    private static boolean running;

    static Graphics graphics;

    /**
     * A key code waiting for the next paint; -1 means none is waiting.
     */
    private static int lastKey = -1;

    private static int ballSpeed;

    private static Player player;

    static int bestScore;

    /**
     * True while paint runs, so a nested paint call returns at once.
     */
    private static boolean isLoaded;

    private static Thread gameThread;

    /**
     * Counts unpaused frames; phase is checked against it as a frame deadline.
     */
    public static int frameTick;

    static int cursorIndex2;

    private static int gameMode2;

    public static Balloon smallFont;

    public static Balloon itemFont;

    public static Balloon buttonFont;

    public static Balloon bodyFont;

    public static Balloon hudSprite;

    public static Balloon endMenu;

    public static Balloon overlaySprite;

    static Balloon infoLabel;

    static int keyState;
    static int keyHistory;
    static int heldKeys;
    static int keysReleased;
    static int pendingReleases;
    static int lastState;
    static int gameState2;

    public static long startTime;

    public static int[] aiLevels;
    public static int[] menuLocks;

    public static int currentIndex;

    private static int playerCount;

    public static int difficulty;

    public static int[] itemIds;

    public static byte[] shotSequence;

    public static byte[][] cells;

    public static byte[][] chartRows;

    public static int bestRank;
    public static int bestWins;
    public static int bestLosses;
    public static int bestStreak;

    static int phase2;

    public static boolean needsRedraw;

    public static boolean paused2;

    public static boolean wasPending;

    public static boolean needsRedraw2;

    /**
     * Nonzero while a press is pending; consumePressed reads and clears it, and paint clears it
     * once frameTick passes it.
     */
    static int phase;

    /**
     * Fade state: animStep is the fade length in ticks (0 means no fade), elapsedTicks the ticks
     * done so far, and fadeIn the direction.
     */
    private static int elapsedTicks;
    private static int animStep;
    private static boolean fadeIn;

    static boolean aiEnabled;

    static String playerName;

    static byte itemIndex;
    static byte language;
    static byte difficultyLevel;
    static byte courtType;
    static byte ballSpeed2;

    static int currentLevel;

    static short checksum;

    private static byte aiLevel;

    private static int comboCount;

    public static int[] comboCounts;

    private static int[] labels;

    private static int[] counts;

    /**
     * The array is final, but loading record 2 overwrites its six bytes.
     */
    static final byte[] defaultProfile = new byte[6];

    // Loads (save == false) or stores (save == true) one record of the "_tennis" record store.
    static boolean saveOrLoadRecord(boolean save, int recordId) {
        boolean success = true;
        try {
            // The true flag creates the store if it is missing.
            RecordStore store = RecordStore.openRecordStore("_tennis", true);
            switch (recordId) {
                // Layout: bestScore as a short at 0, then menuLocks[0..4] as single bytes at 2..6.
                case 1: {
                    byte[] data = new byte[7];
                    if (save) {
                        // The cast keeps only 16 bits, so a bestScore above 32767 reads back as a
                        // negative value.
                        writeShort(data, 0, (short) bestScore);
                        for (int i = 0; i < 5; i++) {
                            data[2 + i] = (byte) menuLocks[i];
                        }
                        store.setRecord(recordId, data, 0, 7);
                        break;
                    }
                    store.getRecord(recordId, data, 0);
                    bestScore = readShort(data, 0);
                    for (int i = 0; i < 5; i++) {
                        // menuLocks[0] is not restored on load; updateModeSelect sets it from a
                        // key press instead.
                        if (i != 0) {
                            menuLocks[i] = data[2 + i];
                        }
                    }
                    break;
                }
                // Layout: 0 language, 1..6 name, 7..12 colorSlots, 13..16 four setting bytes,
                // 17..20 comboCount, 21..25 comboCounts, 26..35 labels as shorts, 36 aiLevel,
                // 37..42 defaultProfile, 43..47 level flags.
                case 2: {
                    byte[] data = new byte[48];
                    if (save) {
                        data[0] = language;
                        data[13] = itemIndex;
                        data[14] = difficultyLevel;
                        data[15] = courtType;
                        data[16] = ballSpeed2;
                        data[36] = aiLevel;
                        writeInt(data, 17, comboCount);
                        System.arraycopy(colorSlots, 0, data, 7, 6);
                        System.arraycopy(defaultProfile, 0, data, 37, 6);
                        System.arraycopy(RandomSource.levelFlags, 0, data, 43, 5);
                        for (int i = 0; i < 5; i++) {
                            data[21 + i] = (byte) comboCounts[i];
                            writeShort(data, 26 + 2 * i, (short) labels[i]);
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
                        language = data[0];
                        itemIndex = data[13];
                        difficultyLevel = data[14];
                        courtType = data[15];
                        ballSpeed2 = data[16];
                        aiLevel = data[36];
                        comboCount = readInt(data, 17);
                        for (int i = 0; i < 5; i++) {
                            comboCounts[i] = data[21 + i];
                            labels[i] = readShort(data, 26 + 2 * i);
                            // After a load, counts starts equal to labels.
                            counts[i] = labels[i];
                        }
                        System.arraycopy(data, 7, colorSlots, 0, 6);
                        System.arraycopy(data, 37, defaultProfile, 0, 6);
                        System.arraycopy(data, 43, RandomSource.levelFlags, 0, 5);
                    }
                    // Runs after both save and load so the displayed name matches the stored one;
                    // it needs helpTexts to be allocated.
                    helpTexts[10] = playerName;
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
                        data[0] = (byte) currentLevel;
                        data[6] = (byte) phase2;
                        data[7] = (byte) playerCount;
                        data[8] = (byte) difficulty;
                        data[58] = (byte) bestRank;
                        data[59] = (byte) bestWins;
                        data[60] = (byte) bestLosses;
                        data[61] = (byte) bestStreak;
                        writeShort(data, 62, checksum);
                        System.arraycopy(shotSequence, 0, data, 17, 11);
                        System.arraycopy(chartRows[0], 0, data, 44, 8);
                        System.arraycopy(chartRows[1], 0, data, 52, 4);
                        System.arraycopy(chartRows[2], 0, data, 56, 2);
                        // Offsets: aiLevels at 1..5, itemIds at 9..16, and the eight cell pairs at
                        // 28..43, two bytes for each cell.
                        for (int i = 0; i < 8; i++) {
                            if (i < 5) {
                                data[1 + i] = (byte) aiLevels[i];
                            }
                            data[9 + i] = (byte) itemIds[i];
                            data[28 + 2 * i] = cells[i][0];
                            data[28 + 2 * i + 1] = cells[i][1];
                        }
                        store.setRecord(recordId, data, 0, 64);
                        break;
                    }
                    store.getRecord(recordId, data, 0);
                    currentLevel = data[0];
                    phase2 = data[6];
                    playerCount = data[7];
                    difficulty = data[8];
                    bestRank = data[58];
                    bestWins = data[59];
                    bestLosses = data[60];
                    bestStreak = data[61];
                    checksum = readShort(data, 62);
                    System.arraycopy(data, 17, shotSequence, 0, 11);
                    System.arraycopy(data, 44, chartRows[0], 0, 8);
                    System.arraycopy(data, 52, chartRows[1], 0, 4);
                    System.arraycopy(data, 56, chartRows[2], 0, 2);
                    for (int i = 0; i < 8; i++) {
                        if (i < 5) {
                            aiLevels[i] = data[1 + i];
                        }
                        itemIds[i] = data[9 + i];
                        cells[i][0] = data[28 + 2 * i];
                        cells[i][1] = data[28 + 2 * i + 1];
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
                        data[0] = (byte) (Tournament.active ? 1 : 0);
                        writeInt(data, 1, Tournament.round);
                        writeInt(data, 5, Tournament.entrantCount);
                        writeInt(data, 9, Tournament.lastGroup);
                        writeInt(data, 13, Tournament.stage);
                        System.arraycopy(Tournament.header, 0, data, 97, 2);
                        for (int i = 0; i < 3; i++) {
                            System.arraycopy(Tournament.groupResults[i], 0, data, 99 + 2 * i, 2);
                            for (int j = 0; j < 13; j++) {
                                System.arraycopy(Tournament.playerResults[i][j], 0, data, 105 + i * 13 + 2 * j, 2);
                            }
                        }
                        for (int i = 0; i < 20; i++) {
                            // The first ten ints hold column 0 of rows 0..9 and the next ten hold
                            // column 1; for example i = 12 is row 2, column 1, at offset 65.
                            int row = i < 10 ? i : i - 10;
                            writeInt(data, 17 + 4 * i, Tournament.records[row][i < 10 ? 0 : 1]);
                        }
                        store.setRecord(recordId, data, 0, 183);
                    } else {
                        store.getRecord(recordId, data, 0);
                        Tournament.active = data[0] == 1;
                        Tournament.round = readInt(data, 1);
                        Tournament.entrantCount = readInt(data, 5);
                        Tournament.lastGroup = readInt(data, 9);
                        Tournament.stage = readInt(data, 13);
                        System.arraycopy(data, 97, Tournament.header, 0, 2);
                        // Only groups up to lastGroup and the first entrantCount players are
                        // copied back, so the other entries keep their current contents.
                        for (int i = 0; i <= Tournament.lastGroup; i++) {
                            System.arraycopy(data, 99 + 2 * i, Tournament.groupResults[i], 0, 2);
                            for (int j = 0; j < Tournament.entrantCount; j++) {
                                System.arraycopy(data, 105 + i * 13 + 2 * j, Tournament.playerResults[i][j], 0, 2);
                            }
                        }
                        for (int i = 0; i < 20; i++) {
                            int row = i < 10 ? i : i - 10;
                            Tournament.records[row][i < 10 ? 0 : 1] = readInt(data, 17 + 4 * i);
                        }
                    }
                    // Runs after both save and load, so currentTable always follows the active
                    // flag.
                    if (Tournament.active) {
                        Tournament.currentTable = Tournament.activeTable;
                        break;
                    }
                    Tournament.currentTable = Tournament.idleTable;
                    break;
                }
                // Ids 7..11 share this 11-byte layout: five high scores as shorts at 0..9 and the
                // flag for the current levelIndex at 10.
                case 7:
                case 8:
                case 9:
                case 10:
                case 11: {
                    byte[] data = new byte[11];
                    if (save) {
                        data[10] = RandomSource.levelFlags[RandomSource.levelIndex];
                        for (int i = 0; i < 5; i++) {
                            // Scores are stored divided by 10 and multiplied back on load, so 1234
                            // is saved as 123 and returns as 1230.
                            writeShort(data, 0 + 2 * i, (short) (RandomSource.highScores[i] / 10));
                        }
                        store.setRecord(recordId, data, 0, 11);
                        break;
                    }
                    store.getRecord(recordId, data, 0);
                    RandomSource.levelFlags[RandomSource.levelIndex] = data[10];
                    for (int i = 0; i < 5; i++) {
                        RandomSource.highScores[i] = readShort(data, 0 + 2 * i) * 10;
                    }
                    break;
                }
                // The bonus flag takes one byte. A load can set bonusUnlocked but never clears it.
                case 12: {
                    byte[] data = new byte[1];
                    if (save) {
                        if (bonusUnlocked) {
                            data[0] = 1;
                        }
                        store.setRecord(recordId, data, 0, 1);
                        break;
                    }
                    store.getRecord(recordId, data, 0);
                    if (data[0] == 1) {
                        bonusUnlocked = true;
                    }
                    break;
                }
                default:
                    break;
            }
            store.closeRecordStore();
        } catch (Exception e) {
            success = false;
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
     * Starts a fade that lasts n_ticks calls of updateFade; a value of 0 leaves the fade off.
     */
    public static void startFade(int n_ticks, boolean fade_in) {
        animStep = n_ticks;
        fadeIn = fade_in;
        elapsedTicks = 0;
    }

    /**
     * Returns true when no fade is running, when paused, or on the tick that finishes the fade.
     * Each call draws a band from the top edge and a matching band from the bottom edge, each fade
     * pixels tall and reaching at most the middle at 102.
     */
    public static boolean updateFade() {
        if (animStep == 0 || paused2) {
            return true;
        }
        // The division runs first, so the step is rounded down; with animStep 4 the heights are 0,
        // 25, 50 and 75, or 102, 77, 52 and 27 when fadeIn is false.
        int fade = 102 / animStep * elapsedTicks;
        if (!fadeIn) {
            fade = 102 - fade;
        }
        fillArea(0, 0, 0, 176, fade);
        fillArea(0, 0, 204 - fade, 176, fade);
        elapsedTicks++;
        if (elapsedTicks == animStep) {
            animStep = 0;
            elapsedTicks = 0;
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
        if (isLoaded) {
            return;
        }
        isLoaded = true;
        graphics = g;
        // Only key codes 4..7, 18 and 19 are replayed here, and only while needsRedraw2 is false;
        // any other pending code is dropped.
        if (lastKey >= 0 && !needsRedraw2) {
            if (lastKey == 4 || lastKey == 5 || lastKey == 6 || lastKey == 7 || lastKey == 18 || lastKey == 19) {
                handlePendingKey(lastKey, 1);
                ballSpeed = 0;
            }
            lastKey = -1;
        }
        updateScreen();
        clearHeldKeys();
        // phase works as a frame deadline: once frameTick is past it, the pending press is
        // cleared.
        if (phase != 0 && frameTick > phase) {
            phase = 0;
        }
        // frameTick stands still while paused2 is set, so deadlines based on it stop too.
        if (!paused2) {
            frameTick++;
        }
        isLoaded = false;
    }

    /**
     * While needsRedraw2 is set, hiding leaves the game running and the music playing.
     */
    protected final void hideNotify() {
        if (needsRedraw2) {
            return;
        }
        pauseGame();
        stopCurrentTrack();
    }

    protected final void showNotify() {
        resumeGame();
    }

    /**
     * One-shot check: returns whether a press was pending, clears it, and records the answer in
     * wasPending.
     */
    static boolean consumePressed() {
        wasPending = phase != 0;
        phase = 0;
        return wasPending;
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
     * A result of -2 opens settings when aiEnabled is false; a non-negative choice picks the
     * level, moves to state 33, stops sound and frees sounds.
     */
    private static void handleTitleInput() {
        byte b = (byte) selectFromMenu(true, aiEnabled ? -1 : 2, 3);
        needsRedraw = false;
        if (!aiEnabled && b == -2) {
            showSettings();
            popMenuState();
        }
        if (b >= 0) {
            clearMenuData();
            RandomSource.setLevel(b);
            gameState2 = 33;
            stopSound(-1);
            freeSounds();
        }
    }

    /**
     * A non-negative choice indexes scores to pick the opponent. When aiEnabled is set it loads
     * the chart and goes to state 35; otherwise it goes to state 31 and pushes the menu state so
     * the menu can be restored.
     */
    private static void handleOptionsInput() {
        byte b = (byte) selectFromMenu(true, aiEnabled ? -1 : 2, 3);
        needsRedraw = false;
        if (!aiEnabled && b == -2) {
            showMainMenu(true);
        }
        if (b >= 0) {
            clearMenuData();
            RandomSource.setOpponent((byte) scores[b]);
            if (aiEnabled) {
                RandomSource.loadChart(RandomSource.chartRows);
                gameState2 = 35;
            } else {
                gameState2 = 31;
                pushMenuState();
            }
        }
    }

    /**
     * With slideDone set, animateSlide calls with reset true return false at once until a call
     * with reset false clears the flag.
     */
    public static void resetSlide() {
        slideDone = true;
        playerScore = 0;
        menuIndex = 0;
        pendingScreen = 0;
    }

    /**
     * Draws one step of a slide each call. With reset false, two lines grow inward from the left
     * and right edges by 36 pixels a step, and the area fills from the sixth call on. It returns
     * true once pendingScreen*36 reaches 176, which is after the fifth call, since 5*36 = 180.
     */
    public static boolean animateSlide(int y, int height, int color, int imageIndex, boolean reset) {
        if (height < 18) {
            height = 18;
        }
        // A reset of false always clears slideDone, so that kind of slide can start again at any
        // time.
        slideDone &= reset;
        if (slideDone) {
            return false;
        }
        // The center line moves by 58 a step (0, 58, 116, 174, 232), so the slide is marked done
        // on the call after the one that starts at 174.
        if (menuIndex >= 176) {
            slideDone = true;
            if (!reset) {
                playerScore = 0;
                menuIndex = 0;
                pendingScreen = 0;
            }
        }
        graphics.setClip(0, y, 176, height + 1);
        graphics.setColor(color);
        // With reset true, the lines first close in vertically by height>>3 a step; with height 40
        // that is 5, and playerScore goes 0, 5, 10, 15, 20 until it passes the threshold of 19,
        // after which a center line is drawn.
        if (reset && playerScore <= (height >> 1) - 1) {
            playerScore += height >> 3;
        }
        if (reset && playerScore >= (height >> 1) - 1) {
            graphics.drawLine(menuIndex, y + height / 2, 176, y + height / 2);
            menuIndex += 58;
        } else {
            graphics.drawLine(0, y + playerScore, pendingScreen * 36, y + playerScore);
            graphics.drawLine(176 - pendingScreen * 36, y + height - playerScore, 176, y + height - playerScore);
        }
        if (pendingScreen > 4 && imageIndex >= 0) {
            fillArea(imageIndex, 0, y + 1 + playerScore, 176, height - 1 - playerScore * 2);
        }
        pendingScreen++;
        setClipArea();
        if (176 <= pendingScreen * 36) {
            return true;
        }
        return false;
    }

    /**
     * Fills the whole 176x204 screen using the given fill type.
     */
    private static void clearArea(int type) {
        fillArea(type, 0, 0, 176, 204);
    }

    /**
     * updateState reports load progress, with -1 meaning finished. The splash stays for at least
     * 3000 ms after startTime, and then infoLabel is released and state 3 follows.
     */
    private static void updateSplash() {
        int progress = updateState();
        if (needsRedraw) {
            clearArea(0);
            infoLabel.draw(graphics, 0, 88, 102, 0, 0, 0);
        }
        if (progress == -1 && System.currentTimeMillis() - startTime >= 3000L) {
            infoLabel = null;
            collectGarbage();
            gameState2 = 3;
            needsRedraw = true;
            return;
        }
        drawProgressBar(16776960, 180, 120, 3, progress);
        // Set on each frame so the label and background are drawn again on the next tick.
        needsRedraw = true;
    }

    private static void updateModeSelect() {
        if (needsRedraw) {
            clearArea(0);
            smallFont.setPalette(0);
            smallFont.drawText(graphics, getString(1, 1), 88, 102, 3);
            showMenu(6, 5, false);
            needsRedraw = false;
        }
        // Both masks share every bit except 0x8000, so a key with that bit sets menuLocks[0] to 1,
        // and any other key in the mask sets it to 0 and restarts sound 4.
        if ((keyState & 0x1C020) != 0) {
            menuLocks[0] = (keyState & 0x14020) != 0 ? 0 : 1;
            overlaySprite.setIndex(0);
            needsRedraw = true;
            gameState2 = 4;
            if (menuLocks[0] == 0) {
                stopSound(-1);
                playSound(4, 1);
            }
        }
    }

    /**
     * Unpauses and resets the state. A mode of 0 or more is stored and selects state 8, while a
     * negative mode keeps the current state.
     */
    public static void doProgressTick(int mode) {
        paused2 = false;
        resetState();
        cursorIndex2 = 0;
        needsRedraw = true;
        if (mode >= 0) {
            gameMode2 = mode;
            gameState2 = 8;
        }
        advanceMenuCursor(2);
        collectGarbage();
        lastState = 0;
    }

    /**
     * Passing null for resourceFile reuses the resources already open. After the entry is read,
     * either all resources are closed or only that entry is released, and the Balloon is built
     * from the bytes starting at offset 0.
     */
    public static Balloon loadMenu(String resourceFile, boolean keepResources, int index, boolean unloadLabels) {
        if (resourceFile != null) {
            loadResources(resourceFile, keepResources);
        }
        byte[] data = readResource(index, (byte[]) null);
        if (unloadLabels) {
            closeResources();
        } else {
            releaseResource(index);
        }
        Balloon balloon = new Balloon();
        balloon.load(data, 0);
        return balloon;
    }

    /**
     * Touches the six shared Balloons but not overlaySprite or infoLabel; all six must already be
     * loaded.
     */
    public static void setAllMenuIndex(int i) {
        smallFont.setIndex(i);
        buttonFont.setIndex(i);
        itemFont.setIndex(i);
        bodyFont.setIndex(i);
        hudSprite.setIndex(i);
        endMenu.setIndex(i);
    }

    public static void showAllMenus() {
        buttonFont.reset(true);
        itemFont.reset(true);
        smallFont.reset(true);
        bodyFont.reset(true);
        hudSprite.reset(true);
        endMenu.reset(true);
    }

    /**
     * Does nothing until bodyFont is loaded; otherwise it advances the Balloon and then moves its
     * cursor forward by step.
     */
    public static void advanceMenuCursor(int step) {
        if (bodyFont != null) {
            bodyFont.advance();
            bodyFont.setCursor(bodyFont.cursor() + step);
        }
    }

}

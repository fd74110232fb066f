/*
 * Bundles shared static services for the game on one canvas: a string-table loader that splits
 * zero-terminated byte packs into per-stage label arrays, integer math helpers, timed floating
 * text bubbles, a twelve-slot object reuse pool, sound playback through a single MMAPI Player, and
 * a key-driven option menu. Nearly all state is static, so every caller shares one set of tables,
 * one player and one menu selection. initSounds must load the cached sound bytes before playSample
 * can start anything, and onLoopTick counts frames to restart a track that should repeat.
 * setMenuData must store the menu arrays before updateMenu, which reads them with the current
 * keyState and returns a code for the key action.
 */
import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    /**
     * Indexed by the value mimeForTrack returns; index 0 is the empty type, which loadSoundData
     * treats as "no sound" and never loads.
     */
    public static final String[] mimeTypes = {"", "audio/x-wav", "audio/midi", "audio/amr"};

    static int[] ballOffsets;
    static String[] labels;
    static String[] labels2 = null;
    static int[][] animFrames;
    static int[] scores;

    public static int[][] levelTable;

    public static boolean gameOver = false;
    private static Balloon textBalloon;
    private static Menu mainGroup;
    public static int[][] animTable;
    public static int matchState = 0;
    public static int heldKey = 0;
    public static int selectedItem = 0;
    static int loadStage = 2;
    static String[] texts;
    static int frameCount;
    static int leftPlayerY;
    /**
     * Read once, when the class is initialised, from the application properties.
     */
    static String version = ((MIDlet) GloftTO2007.instance).getAppProperty("MIDlet-Version");
    private static boolean highlightOn;
    private static boolean redrawPending;
    private static Menu activePanel;
    private static boolean menuVisible;
    static int menuOffset;

    /**
     * Per stage (0 to 4): raw string bytes, then their end offsets. Both are held only while
     * loadStringTable decodes into labelTable, then set to null.
     */
    private static byte[][] imageData = new byte[5][];
    private static short[][] clipData = new short[5][];
    static String[][] labelTable = new String[5][];

    private static final Random random = new Random(System.currentTimeMillis());

    private static final String[] bubbleTexts = new String[8];
    private static final Balloon[] bubbles = new Balloon[8];
    /**
     * Per bubble slot: [0] world x, [1] world y, [2] lifetime in ticks, [3] first visible
     * frameTick, [4] colour.
     */
    private static final int[][] bubbleTimers = new int[8][5];

    private static Object[] cache = new Object[12];
    /**
     * Parallel to cache: 1 means retained, -1 means free for reuse by findPooled, 0 means empty.
     */
    private static byte[] poolFlags = new byte[12];

    static Graphics graphics;

    private static int lastKey = -1;
    /**
     * Sound state. ballX is the playing track or -1, ballY is the track to repeat, ballDx is the
     * plays left, ballDy is the gap in ticks and ballSpeed counts ticks since the last play.
     */
    private static int ballX, ballY, ballDx, ballDy, ballSpeed;

    /**
     * Sound bytes per track id (22 slots), kept only for tracks with a non-zero MIME type; null
     * until loadSoundData runs.
     */
    private static byte[][] animationData;

    private static Player player;

    private static Thread gameThread;
    public static int frameTick;
    private static int gameMode2;

    public static Balloon smallFont;
    public static Balloon bodyFont;
    public static Balloon cellIcons;

    static int keyState;

    public static long startTime;
    public static GameScreen camera;
    public static int[] menuLocks;
    static RandomSource randomSource;
    public static int menuIndex2;

    private static Menu defaultSlot;
    private static Menu bottomPanel;
    private static Image[] images;
    static Balloon[] balloons;

    public static boolean needsRedraw;
    public static boolean soundReady;
    public static boolean paused2;
    static int phase;
    static byte itemIndex;
    static short checksum;

    static String[] helpLines;
    static String[][] helpPages;
    static int[] menuSlots;
    static int[] lossPoints;
    static int[] drawPoints;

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
     * Decodes one stage's strings from clips. file2, when given, holds a 16-bit little-endian
     * count followed by that many 16-bit end offsets. Without it, each zero byte at index i ends a
     * string at i + 1.
     */
    static void loadStringTable(int stage, byte[] clips, byte[] file2) {
        imageData[stage] = clips;

        int count;
        if (file2 != null) {
            count = (file2[0] & 0xff) | ((file2[1] & 0xff) << 8);
            clipData[stage] = new short[count];
            int offset = 2;
            for (int i = 0; i < count; i++) {
                clipData[stage][i] = (short) ((file2[offset++] & 0xff) + ((file2[offset++] & 0xff) << 8));
            }
        } else {
            // Example: "ab\0c\0" has zeros at 2 and 4, so the end offsets are 3 and 5.
            count = 0;
            for (int i = 0; i < imageData[stage].length; i++) {
                if (imageData[stage][i] == 0) {
                    count++;
                }
            }
            clipData[stage] = new short[count];

            int p = 0;
            for (int i = 0; i < imageData[stage].length; i++) {
                if (imageData[stage][i] == 0) {
                    clipData[stage][p++] = (short) (i + 1);
                }
            }
        }

        labelTable[stage] = new String[count];
        for (int i = 0; i < count; i++) {
            labelTable[stage][i] = readString(stage, i);
        }
        // Only the decoded strings stay in memory; readString cannot be used for this stage after
        // this point.
        imageData[stage] = null;
        clipData[stage] = null;
    }

    static void releaseStrings(int stage) {
        clipData[stage] = null;
        imageData[stage] = null;
        labelTable[stage] = null;
    }

    /**
     * A string runs from the previous end offset up to, but not including, its terminator. With
     * ends 3 and 5, index 1 starts at 3 and has length 5 - 3 - 1 = 1. Out-of-range indices give an
     * empty string, and the bytes use the platform default encoding.
     */
    private static String readString(int stage, int index) {
        if (index < 0 || index >= clipData[stage].length) {
            return "";
        }
        int offset = index == 0 ? 0 : clipData[stage][index - 1] & 0xffff;
        int length = (clipData[stage][index] & 0xffff) - offset - 1;
        if (length == 0) {
            return "";
        }
        return new String(imageData[stage], offset, length);
    }

    static void clearStrings(int stage, int index1, int index2) {
        if (index2 == -1) {
            index2 = index1;
        }

        for (int i = index1; i <= index2; i++) {
            labelTable[stage][i] = null;
        }
    }

    static String getString(int stage, int index) {
        return labelTable[stage][index];
    }

    /**
     * Returns the inclusive range kind..island of one stage; getStrings(s, 4, 6) gives entries 4,
     * 5 and 6.
     */
    static String[] getStrings(int biome, int kind, int island) {
        int count = island - kind + 1;
        String[] a = new String[count];
        for (int i = 0; i < count; i++) {
            a[i] = getString(biome, i + kind);
        }
        return a;
    }

    /**
     * Returns a value in the inclusive range nr1..nr2 by folding a non-negative random int with a
     * modulo: randomInt(3, 5) takes x % 3 and adds 3, giving 3 to 5.
     */
    public static final int randomInt(int nr1, int nr2) {
        if (nr2 != nr1) {
            int x;
            if ((x = random.nextInt()) < 0) {
                x *= -1;
            }
            return nr1 + x % (nr2 - nr1 + 1);
        }
        return nr2;
    }

    // Taylor approximation of sine; angle in tenths of a degree, result scaled by 128.
    public static final int smoothStep(int x) {
        // 804/3600 turns tenths of a degree into radians times 128, and 98304 is 6 * 128 * 128.
        // For x = 300 (30 degrees), t = 67 and 67 - 300763/98304 gives 64, half of 128.
        int t = 804 * x / 3600;
        return t - t * t * t / 98304;
    }

    // Taylor approximation of cosine; angle in tenths of a degree, result scaled by 128.
    public static final int easeOut(int x) {
        // 256 is 2 * 128. For x = 300, t = 67 and 128 - 4489/256 gives 111; x = 0 gives exactly
        // 128.
        int t = 804 * x / 3600;
        return 128 - t * t / 256;
    }

    // Bit-by-bit integer square root of a; b bounds the number of result bits worked out.
    public static final int sqrtFixed(long a, int b) {
        if (b < 0 || a < 0) {
            return 0;
        }
        // At most 30 bits are shifted, enough for a long root that fits in an int.
        if (b > 15 << 1) {
            b = 15 << 1;
        }

        // n is found from the first power of 16 above a; a = 16 stops at i = 2, giving n = 3.
        int n = 30;
        for (int i = 1; i <= 15; i++) {
            if (a < 1L << (i << 2)) {
                n = (i << 1) - 1;
                break;
            }
        }

        int m;
        // When the wanted precision b is below the size of a, low bits are dropped in pairs and
        // added back by the final shift by q.
        if ((m = ((n - 1) << 1) - b) < 0) {
            m = 0;
        } else if (m % 2 != 0) {
            m--;
        }

        a >>>= m;

        int q = m >>> 1;

        int i = Math.min(b, n);

        long r = 0L;
        long t = 1 << i;

        // Each pass tests whether (r + t) squared still fits by comparing (2r + t) * t, written as
        // a shift, with the remainder. For a = 16, the test fails at t = 8, succeeds at t = 4
        // (remainder 0, r = 4), then fails at 2 and 1, so 4 is returned.
        do {
            int l = i--;
            if (a >= (r << 1) + t << l) {
                a -= (r << 1) + t << l;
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
     * Insertion sort of d over the inclusive range i..j that makes the same swaps in nodesUnk, so
     * each object stays paired with its key. Equal keys keep their order.
     */
    public static void sortByKeys(Object[] nodesUnk, int[] d, int i, int j) {
        for (int k = i; k <= j; k++) {
            int l = k;
            for (; (l > i) && (d[(l - 1)] > d[l]); l--) {
                swapInts(d, l, l - 1);
                swapObjects(nodesUnk, l, l - 1);
            }
        }
    }

    /**
     * Adds leading zeros up to width a: zeroPad(7, 3) gives "007". A longer number is returned
     * unchanged.
     */
    public static String zeroPad(int n, int a) {
        String s = Integer.toString(n);
        int count = a - s.length();
        for (int i = 0; i < count; i++) {
            s = "0" + s;
        }
        return s;
    }

    public static void drawMessage(String s, boolean atTop) {
        bodyFont.wrapText(s, 158);
        // Box height is the wrapped line count times line height plus 4, with one extra line when
        // not at the top, and never less than 25 pixels.
        int i = (Balloon.lineCount + (atTop ? 0 : 1)) * bodyFont.getLineHeight() + 4;
        if (i < 25) {
            i = 25;
        }
        // A top message starts at y = 30; otherwise the box is centred on y = 94.
        int n = atTop ? 30 : 94 - i / 2;

        fillRect(0x189CEF, 6, n, 164, i);
        bodyFont.drawWrapped(graphics, s, 9, n + i / 2, 6);
    }

    private static final int MAX_NUMBER_BUBBLES = 8;

    /**
     * Draws every live bubble and returns true only when none was drawn this tick. A bubble whose
     * start frame is still in the future, because of its delay, is kept but skipped.
     */
    public static boolean updateBubbles() {
        boolean releaseImportBubbles = true;

        int n = 0;

        for (int i = 0; i < MAX_NUMBER_BUBBLES; i++) {
            n = bubbleTimers[i][3];
            int j = bubbleTimers[i][2];
            if (bubbleTexts[i] != null) {
                // With life 20 and start 100, a bubble shows for frameTick 100 to 119 and is
                // cleared at 120.
                if ((frameTick - n >= j) || (frameTick - n < 0)) {
                    if (frameTick - n >= 0) {
                        bubbleTexts[i] = null;
                        bubbles[i] = null;
                    }
                } else {
                    // Stored positions are in world space; subtracting the camera gives screen
                    // coordinates.
                    int x = bubbleTimers[i][0] - GameScreen.cameraX;
                    int y = bubbleTimers[i][1] - GameScreen.cameraY;
                    bubbles[i].measure(bubbleTexts[i]);

                    // Keep a freshly shown bubble inside the screen.
                    if (frameTick - n <= 1) {
                        // The clamp is written back in world space, so later ticks keep the
                        // corrected position while the camera moves.
                        x = Math.min(Math.max(Balloon.textWidth / 2, x), 176 - Balloon.textWidth / 2);

                        bubbleTimers[i][0] = x + GameScreen.cameraX;

                        y = Math.min(Math.max(Balloon.textHeight, y), 204);

                        bubbleTimers[i][1] = y + GameScreen.cameraY;
                    }

                    bubbles[i].setColor(bubbleTimers[i][4]);
                    bubbles[i].drawString(graphics, bubbleTexts[i], x - Balloon.textWidth / 2, y - Balloon.textHeight, 0);

                    // Moves the bubble up by one world pixel on every drawn tick.
                    bubbleTimers[i][1]--;

                    releaseImportBubbles = false;
                }
            }
        }

        return releaseImportBubbles;
    }

    /**
     * Takes the first slot that is empty or whose bubble has outlived its life. delay pushes the
     * first visible frame forward by that many ticks.
     */
    public static void addBubble(String text, Balloon b, int color, int x, int y, int life, int delay) {
        int t = -1;
        for (int i = 0; i < MAX_NUMBER_BUBBLES; i++) {
            int f = bubbleTimers[i][2];
            int childIndex = bubbleTimers[i][3];
            if ((bubbleTexts[i] == null) || (frameTick - childIndex > f)) {
                t = i;
                break;
            }
        }

        bubbleTexts[t] = text;

        bubbles[t] = b;

        bubbleTimers[t][0] = x;
        bubbleTimers[t][1] = y;
        bubbleTimers[t][2] = life;
        bubbleTimers[t][3] = frameTick + delay;
        bubbleTimers[t][4] = color;
    }

    /**
     * Reuses a free pooled Menu, or creates one and registers it. A new one is marked free (-1)
     * until retainObject claims it.
     */
    public static Menu acquireGroup() {
        Menu node;
        if ((node = (Menu) findPooled(1)) == null) {
            node = new Menu(null, 0, 0);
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
     * Returns the first free object of the requested kind without changing its flag: 0 is an Actor
     * whose x is 6 or 10, 1 is a Menu, 2 is any other Actor and 3 is an int array. Callers pin the
     * object with retainObject.
     */
    public static Object findPooled(int type) {
        for (int i = 0; i < 12; i++) {
            if (poolFlags[i] == -1) {
                switch (type) {
                    case 0:

                        if ((cache[i] instanceof Actor)) {
                            Actor tile;
                            if ((tile = (Actor) cache[i]).x == 6 || tile.x == 10) {
                                return cache[i];
                            }
                        }
                        break;
                    case 1:
                        if ((cache[i] instanceof Menu)) {
                            return cache[i];
                        }
                        break;
                    case 2:
                        if ((cache[i] instanceof Actor)) {
                            Actor tile;
                            if ((tile = (Actor) cache[i]).x != 6 && tile.x != 10) {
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
     * Before stopping, a track in the STARTED state is remembered in lastKey. Nothing happens
     * while menuLocks[0] is non-zero.
     */
    private static void stopCurrentTrack() {
        if (menuLocks[0] == 0 && ballX >= 0) {
            if (isPlaying()) {
                lastKey = ballX;
            }
            stopPlayer(ballX);
        }
    }

    private static void pauseGame() {
        paused2 = true;
        needsRedraw = true;

        // phase records the frame at which the pause began only while soundReady is false.
        if (!soundReady) {
            phase = frameTick;
        }
        refreshMenu();
    }

    private static void resumeGame() {
        needsRedraw = true;
        paused2 = false;

        long s;
        // A start time in the future is pulled back to now, so the elapsed time measured from it
        // cannot be negative.
        if (startTime > (s = System.currentTimeMillis())) {
            startTime = s;
        }
    }

    // Restarts the repeating track every ballDy ticks until ballDx runs out.
    private static void onLoopTick() {
        // For playMenuMusic (3 plays, ballDy 108), the track plays at once, replays after 108
        // ticks with ballDx at 2, again after 108 more with ballDx at 1, and then the state is
        // reset.
        if (ballX >= 0 && ballDy > 0 && ++ballSpeed == ballDy) {
            if (--ballDx > 0) {
                playSample(ballY, 1);
                ballSpeed = 0;
            } else {
                resetPlaybackState();
            }
        }
    }

    private static void resetPlaybackState() {
        ballX = -1;
        ballY = -1;
        ballDx = 0;
        ballDy = 0;
        ballSpeed = 0;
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
     * With an interval of 0, ballDy stays 0 and onLoopTick never restarts the track, so it plays
     * once.
     */
    public static void playSound(int playID, int repeat) {
        playSoundLoop(playID, repeat, 0);
    }

    private static void playSoundLoop(int playID, int nLoops, int interval) {
        playSample(playID, 1);

        // This must come after playSample, which sets ballX, and before the fields are set, so the
        // loop counters start from zero.
        resetPlaybackState();

        ballX = playID;
        ballY = playID;
        // interval is multiplied by 12 to give ticks; 9 becomes 108.
        ballDy = interval * 12;
        ballDx = nLoops;
    }

    public static void stopSound(int playID) {
        stopPlayer(playID);
        resetPlaybackState();
    }

    private static int trackMimeType(int playID) {
        return mimeForTrack(playID);
    }

    /**
     * 400 is the MMAPI STARTED state.
     */
    private static boolean isPlaying() {
        return (ballX >= 0) && (player != null) && (player.getState() == 400);
    }

    /**
     * Runs only while animationData is null, so the resource pack "/m0" is read once. The MIME
     * choice depends on gameMode2 at that moment.
     */
    private static void loadSoundData() {
        if (animationData == null) {
            animationData = new byte[21 + 1][];

            loadResources("/m0", true);
            for (int i = 0; i < 21 + 1; i++) {
                byte[] animation = readResource(i, null);

                // Bytes for tracks with type 0 are dropped right away and never kept.
                if (trackMimeType(i) != 0) {
                    animationData[i] = animation;
                } else {
                    animationData[i] = null;
                }

                releaseResource(i);
            }
            closeResources();
        }
    }

    private static void freeSoundData() {
        try {
            animationData = null;
            if (player != null) {
                player.close();
                player = null;
            }
        } catch (Exception e) {
        }

        ballX = -1;
    }

    /**
     * Does nothing while menuLocks[0] is non-zero, before loading, or for a track without cached
     * bytes. Playback errors are swallowed, so a failed play leaves no sound and no exception.
     */
    private static void playSample(int playID, int loop) {
        try {
            if (menuLocks[0] == 0 && animationData != null) {
                if (animationData[playID] != null) {
                    // Stops the current track and clears ballX, then builds a Player from the
                    // cached bytes with the track's MIME type.
                    stopPlayer(ballX);

                    if (ballX != playID) {
                        if (player != null) {
                            player.close();
                        }
                        player = null;

                        player = createPlayer(new ByteArrayInputStream(animationData[playID]),
                                mimeTypes[trackMimeType(playID)]);
                    }

                    ballX = playID;

                    player.setLoopCount(loop);

                    player.start();
                }
            }
        } catch (Exception e) {
        }
    }

    private static void stopPlayer(int i) {
        if (animationData != null) {
            try {
                if (player != null) {
                    // A started player (400) is stopped; a prefetched one (300) gives back its
                    // resources through deallocate.
                    if (player.getState() == 400) {
                        player.stop();
                    } else if (player.getState() == 300) {
                        player.deallocate();
                    }
                }
            } catch (Exception e) {
            }
        }
        ballX = -1;
    }

    /**
     * Modes 10 and 36 use their own tables: mode 10 plays tracks 5 and 6 as MIDI and 18 and 19 as
     * AMR, and mode 36 plays none. Every other mode plays tracks 4 and 7 as MIDI.
     */
    private static int mimeForTrack(int playID) {
        int mtype = 0;

        if ((gameMode2 == 36) || (gameMode2 == 10)) {
            if (gameMode2 == 10) {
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

    public final void playerUpdate(Player player, String event, Object eventData) {
        if (event.compareTo("started") == 0) {
            return;
        }
        if (event.compareTo("stopped") == 0) {
            return;
        }
        if (event.compareTo("endOfMedia") == 0) {
            return;
        }
        if (event.compareTo("deviceAvailable") == 0) {
            return;
        }
        if (event.compareTo("deviceUnavailable") == 0) {
            return;
        }
        if (event.compareTo("error") == 0) {
            return;
        }
        if (event.compareTo("closed") == 0) {
            return;
        }
        if (event.compareTo("volumeChanged") == 0) {
            return;
        }
        if (event.compareTo("durationUpdated") == 0) {
            return;
        }
    }

    public static void clearMenus() {
        defaultSlot = null;
        bottomPanel = null;
    }

    private static void initMenus() {
        defaultSlot = new Menu(cellIcons, 32, 0);
        bottomPanel = new Menu(cellIcons, 33, 0);
        bottomPanel.setFlag(1, false);
    }

    /**
     * The arrays are kept by reference: menuSlots holds the chosen option index per entry and
     * layoutMenu changes it in place. drawPoints lists entries the selection skips, and menuCount
     * sets the starting selection.
     */
    public static void setMenuData(String[] names, String[][] slotOptions, int[] maxSlots, int[] menuIDs, int menuCount,
                                   int[] slotGroups) {
        helpLines = names;
        helpPages = slotOptions;
        menuSlots = maxSlots;
        lossPoints = menuIDs;
        menuIndex2 = menuCount;
        drawPoints = slotGroups;

        initMenus();
    }

    public static void clearMenuData2() {
        helpLines = null;
        helpPages = null;
        menuSlots = null;
        lossPoints = null;
        drawPoints = null;
    }

    public static int updateMenu(int x, int y, int gap, int width, boolean arrows) {
        return layoutMenu(helpLines, helpPages, menuSlots, lossPoints, x, y, gap, width, arrows);
    }

    private static int layoutMenu(String[] names, String[][] slotOptions, int[] maxSlots, int[] menuIDs, int x, int y, int gap, int width,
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
        if ((st != 0) || (menuIndex2 == -1) || ((drawPoints != null) && (drawPoints[0] == menuIndex2))) {
            needsRedraw = true;

            if (menuIndex2 == -1) {
                menuIndex2 = 0;
            }

            if (st == 0) {
                st = 1;
            }

            // Step the selection, skipping the entries listed in drawPoints.
            while (next) {
                // Wraps at both ends: stepping back from 0 goes to the last entry, and stepping
                // forward from the last goes to 0.
                menuIndex2 += st;
                if (menuIndex2 == -1) {
                    menuIndex2 = names.length - 1;
                } else if (menuIndex2 == names.length) {
                    menuIndex2 = 0;
                }

                next = false;

                if (drawPoints != null) {
                    for (int n = 0; n < drawPoints.length; n++) {
                        if (next = drawPoints[n] == menuIndex2) {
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
        if (((keyState & 0x3050) != 0) && (isEmptyItem(slotOptions) == false)) {
            // Options cycle: with three options, decrementing from 0 goes to 2.
            maxSlots[menuIndex2] += ((keyState & 0x1010) != 0) ? -1 : 1;

            if (maxSlots[menuIndex2] < 0) {
                maxSlots[menuIndex2] = slotOptions[menuIndex2].length - 1;
            } else if (maxSlots[menuIndex2] >= slotOptions[menuIndex2].length) {
                maxSlots[menuIndex2] = 0;
            }

            result = -4;
        } else if ((keyState & 0x14020) != 0) {
            if (isEmptyItem(slotOptions)) {
                result = menuIndex2;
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
            drawMenuItem(names[i], i < slotOptions.length ? slotOptions[i] : null, x, y, width, menuIDs[i],
                    maxSlots[i], menuIndex2 == i, indexInArray(drawPoints, i) >= 0);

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
    private static boolean isEmptyItem(String[][] slotOptions) {
        if (menuIndex2 < slotOptions.length) {
            if (slotOptions[menuIndex2] == null) {
                return true;
            }
            if (slotOptions[menuIndex2].length == 0) {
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
}

/*
 * Runs a knockout tournament mode and a name-entry keyboard on an MIDP canvas. startGame2 empties
 * the bracket, and assignSlots fills the entrant slots held in itemIds and cells. Each finished
 * player match goes through submitPair: it first settles the computer-only matches of that round
 * in resolveRound, then records the player's score pair in chartRows, and on a win calls
 * advanceMove to move into the next round or a freshly drawn bracket. drawBoard paints the bracket
 * from chartRows, handles the continue and retry keys, and copies the player's and opponent's slot
 * data into public fields before startMatch. handleTurn drives entrant selection, and
 * drawKeyboardScreen edits playerName.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    static int[] netOffsets;
    static String[] colorNames;
    static String[] labels;
    static int[] cellSizes;
    static int[][] courtFrames;
    static int[][] matchScores;
    static int[][] stageTable;
    static int[] stageOffsets;
    static String[] extraTexts = null;
    static int[] stageCodes;
    static int[] stageCounts;
    private static Balloon[] balloons = new Balloon[6];
    public static boolean enabled;
    static int ticks;
    static int timer;
    /**
     * Reset to zero each time drawBoard runs; the selector is drawn only when coordinates[0] is
     * nonzero afterwards and the player has just won.
     */
    private static int[] coordinates = new int[2];
    private static boolean highlightOn;
    private static boolean needsRedraw2;
    private static int drawIndex;
    static String[][] labelTable = new String[5][];
    private static final Random random = new Random(System.currentTimeMillis());
    private static Object[] cache = new Object[12];
    static Graphics graphics;
    private static int ballX;
    private static int ballY;
    private static int ballDx;
    private static int ballDy;
    private static int ballSpeed;
    /**
     * Scratch buffers for readSlot and writeSlot: advanceMove copies the player's slot into A and,
     * in extended mode, the partner's slot into B while the bracket is cleared.
     */
    public static final int[] directionsA;
    public static final int[] directionsB;
    public static int frameTick;
    private static int gameMode2;
    private static int busyFlag;
    public static Balloon smallFont;
    public static Balloon itemFont;
    public static Balloon buttonFont;
    public static Balloon bodyFont;
    public static Balloon frame;
    static int keyState;
    static int gameState2;
    public static long startTime;
    private static int idleTicks;
    public static GameScreen camera;
    public static int[] aiLevels;
    static RandomSource randomSource;
    public static int menuIndex2;
    /**
     * Slot positions that advanceCursor skips; null means nothing is skipped.
     */
    private static int[] cursorList;
    private static String[] bannerTexts;
    public static String aboutText;
    private static int downMask;
    private static int holdC;
    private static int[] barLevels;
    private static Menu defaultSlot;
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
    /**
     * Result of the last submitted match: 0 when none yet, 1 for a win, -1 for a loss.
     */
    private static int lastDirection;
    /**
     * Slot of the player, -1 until assignSlots or handleTurn places one.
     */
    public static int currentIndex;
    /**
     * Entrant id held by each slot, -1 when empty; ids 0 to 9 index shotSequence, and id 10 gets a
     * fixed strength in pieceScore.
     */
    public static int[] itemIds;
    /**
     * One flag per entrant id 0 to 9, where 1 means the id is already placed. clearSlots does not
     * reset it, so ids stay taken across stages until startGame2.
     */
    public static byte[] shotSequence;
    /**
     * Per-slot row and column pair, -1 when unset; assignSlots keeps every set pair distinct, and
     * a set pair lowers the slot's strength to 66 percent in pieceScore.
     */
    public static byte[][] cells;
    /**
     * Results per bracket row: row 0 has 8 positions, row 1 has 4 and row 2 has 2. A row of all
     * zeros is unplayed; the winner of a pair holds the larger value, which is 2 for simulated
     * matches and the actual score for the player's.
     */
    public static byte[][] chartRows;
    /**
     * Stage counter raised by advanceMove; the higher it is, the likelier assignSlots gives empty
     * slots an unused id.
     */
    public static int bestRank;
    public static int bestWins;
    /**
     * Total number of rounds, set by startGame2; bestWins counts the rounds won so far.
     */
    public static int bestLosses;
    /**
     * Rounds per stage: 3 normally, 2 in extended mode.
     */
    public static int bestStreak;
    static int currentLevel;
    static int[][] courtPoints;
    public static boolean needsRedraw;
    static int phase;
    static boolean bonusUnlocked;
    static String playerName;
    /**
     * Keyboard grid of character codes, indexed by row (arcIndex) and column (animTick); cells
     * holding 32 are skipped by the cursor, and 'b' deletes.
     */
    private static int[][] arcTable;
    private static int arcIndex;
    private static int animTick;
    static short checksum;
    static final byte[] defaultProfile;

    /**
     * Picks uniformly among the free ids 0 to 9 and returns one, or -1 when all ten are taken.
     * Example: with ids 2, 5 and 7 free, free is 3, target is drawn from 0 to 2, and target 1
     * returns 5. The upper bound of free - 1 shows that randomInt includes both ends.
     */
    private static int findFreeSlot() {
        int free = 0;
        for (int i = 0; i < 10; i++) {
            if (shotSequence[i] == 0) {
                free++;
            }
        }
        if (free == 0) {
            return -1;
        }
        int target = randomInt(0, free - 1);
        int idx = 0;
        for (int i = 0; i < 10; i++) {
            if (shotSequence[i] == 0) {
                if (idx == target) {
                    return i;
                }
                idx++;
            }
        }
        return -1;
    }

    /**
     * Fills every empty slot among the first size slots. On the first call (currentIndex -1) the
     * player gets a random slot and id, plus a partner slot in extended mode. Each other slot
     * takes a fresh unused id with chance (bestRank + 1) / denom. Otherwise it gets an id that may
     * repeat, together with a row and column pair that no other slot uses, which weakens it in
     * pieceScore.
     */
    private static void assignSlots(int size, int selfByte, int partnerByte) {
        int free;
        int ai;
        int row;
        int col;

        if (currentIndex == -1) {
            currentIndex = randomInt(0, size - 1);
            if (selfByte == -1) {
                selfByte = randomInt(0, 9);
            }
            itemIds[currentIndex] = selfByte;
            shotSequence[selfByte] = 1;
            if (isExtended()) {
                if (partnerByte == -1) {
                    do {
                        partnerByte = randomInt(0, 9);
                    } while (shotSequence[partnerByte] != 0);
                }
                itemIds[partnerIndex(currentIndex)] = partnerByte;
                shotSequence[partnerByte] = 1;
            }
        }

        // denom is the number of full stages and needs bestStreak set by startGame2. Example: 6
        // rounds in stages of 3 give denom 2, so at bestRank 0 half the slots take a fresh id, and
        // from bestRank 1 on all do while ids remain.
        int denom = bestLosses / bestStreak;
        for (int i = 0; i < size; i++) {
            if (itemIds[i] != -1) {
                continue;
            }

            // free is assigned before the odds are tested, so when the odds fail the chosen id is
            // still stored in the slot but is not marked in shotSequence.
            if ((free = findFreeSlot()) != -1 && randomInt(1, denom) <= bestRank + 1) {
                shotSequence[free] = 1;
            } else {
                if (free == -1) {
                    free = randomInt(0, 9);
                }
                // pick a (row, col) pair that no slot uses yet
                do {
                    row = randomInt(0, colorNames.length - 1);
                    col = randomInt(0, labels.length - 1);
                    // Scans for a slot already holding this pair; ai reaching cells.length means
                    // the pair is new.
                    for (ai = 0; ai < cells.length && (cells[ai][0] != row || cells[ai][1] != col); ai++) {
                    }
                } while (ai != cells.length);
                cells[i][0] = (byte) row;
                cells[i][1] = (byte) col;
            }
            itemIds[i] = free;
        }
    }

    /**
     * Moves menuIndex2 off any position listed in cursorList and leaves it alone when no list is
     * set. Example: with 3 and 4 listed and the cursor on 3, it stops on 5.
     */
    private static void advanceCursor() {
        if (cursorList == null) {
            return;
        }
        // step forward (wrapping at 10) until the cursor is on a position not in the list
        while (true) {
            int i;
            for (i = 0; i < cursorList.length && menuIndex2 != cursorList[i]; i++) {
            }
            if (i == cursorList.length) {
                return;
            }
            if (++menuIndex2 == 10) {
                menuIndex2 = 0;
            }
        }
    }

    /**
     * Draws a ticker strip between y 20 and 27, then the centred title. busyFlag is the scroll
     * offset: it advances on even frameTick values, wraps to 0 at the string length, and up to 35
     * characters from it are shown. Example: an aboutText 100 pixels wide is drawn at x 38 on the
     * 176-pixel screen.
     */
    private static void drawScrollingText(String scrollLine) {
        fillRect(10003877, 0, 20, 176, 7);
        graphics.setColor(0);
        graphics.drawLine(0, 20, 175, 20);
        graphics.drawLine(0, 27, 175, 27);
        if (frameTick % 2 == 0 && ++busyFlag == scrollLine.length()) {
            busyFlag = 0;
        }
        int end = Math.min(busyFlag + 35, scrollLine.length() - 1);
        bodyFont.drawText(graphics, scrollLine.substring(busyFlag, end), 22, 21, 0);
        frame.draw(graphics, 0, 0, 0, 0);
        int aboutTextWidth = itemFont.textWidth(aboutText);
        itemFont.drawText(graphics, aboutText, (176 - aboutTextWidth) / 2, 4, 0);
    }

    /**
     * Runs one frame of entrant selection, which has two modes. When bannerTexts has 10 entries,
     * the overview of the 8 slots is shown; otherwise an entrant is being chosen for slot
     * menuIndex2, and holdC - 1 indexes barLevels for the highlighted id. Full repaints happen
     * only while needsRedraw is set, and it is cleared at the end.
     */
    private static void handleTurn() {
        int wantPick = 0;
        int wantDeal = 0;
        int menuLevel = updateMenuList(false, -1, -1);
        int menuSlot = menuIndex2;
        int freeIdx = indexOfEmpty(itemIds);

        if (bannerTexts.length == 10) {
            // With an empty slot, key bit 0x2 fills every empty slot at random and points the
            // cursor at the player's id. Bit 0x8 releases every id in shotSequence and empties all
            // slots.
            if ((keyState & 0x2) != 0 && freeIdx >= 0) {
                assignSlots(8, -1, -1);
                freeIdx = -1;
                menuSlot = menuIndex2 = itemIds[currentIndex];
                setSlotSprite(menuSlot, 0);
                needsRedraw = true;
            } else if ((keyState & 0x8) != 0) {
                for (int i = 0; i < itemIds.length; i++) {
                    int id = itemIds[i];
                    if (id != -1) {
                        shotSequence[id] = 0;
                        itemIds[i] = -1;
                    }
                }
                currentIndex = -1;
                cursorList = null;
                freeIdx = 0;
                needsRedraw = true;
            }

            if (menuLevel == -2) {
                clearMenuData();
                showRewards();
                return;
            }
            // -3 with an empty slot only asks for the details box and strip to repaint.
            if (menuLevel == -3 && freeIdx >= 0) {
                wantDeal = 1;
                wantPick = 1;
                setSlotSprite(menuIndex2, 0);
            } else if (menuLevel >= 0 && menuIndex2 >= 0) {
                // Once no slot is empty, confirming starts the level; otherwise the picker opens
                // on the first empty slot.
                if (freeIdx == -1) {
                    enterLevel(true);
                    holdC = 1;
                    return;
                }
                pushMenuState();
                setMenuData(1, new String[8], getString(1, 29), new int[]{currentIndex});
                menuIndex2 = freeIdx;
            }
        } else {
            // The preview follows the id under the picker cursor.
            menuSlot = barLevels[holdC - 1];

            if (menuLevel == -2) {
                setMenuData(2, getStrings(1, 52, 61), getString(1, 29), compactNonEmpty(itemIds));
                popMenuState();
            } else if (menuLevel >= 0 && menuIndex2 >= 0) {
                itemIds[menuIndex2] = barLevels[holdC - 1];
                // The first slot filled becomes the player's slot.
                if (currentIndex == -1) {
                    currentIndex = menuIndex2;
                }
                shotSequence[itemIds[menuIndex2]] = 1;
                setMenuData(2, getStrings(1, 52, 61), getString(1, 29), compactNonEmpty(itemIds));
                popMenuState();
                advanceCursor();
                menuSlot = menuIndex2;
                // When the last slot is filled, the cursor moves to the player's id and a full
                // repaint is requested.
                if ((freeIdx = indexOfEmpty(itemIds)) == -1) {
                    menuSlot = menuIndex2 = itemIds[currentIndex];
                    needsRedraw = true;
                } else {
                    wantPick = 1;
                    wantDeal = 1;
                }
                setSlotSprite(menuIndex2, 0);
            }
        }

        // infoIndex is 1 before the player has a slot or once every slot is filled; it selects
        // string 12 and colour 1613039 rather than string 11 and colour 12058624.
        int infoIndex = (currentIndex == -1 || freeIdx == -1) ? 1 : 0;

        if (needsRedraw) {
            drawBackdropText(aboutText, 2, freeIdx == -1 ? 74 : 3);
        }
        if (bannerTexts.length == 10) {
            drawSlotList(85, 68, -1, -1, 8);
        } else {
            drawSlotList(85, 68, menuIndex2, menuSlot, 8);
        }
        drawScrollingText(getString(1, 34));
        drawSlotDetails(defaultSlot, menuSlot, getString(0, infoIndex != 0 ? 12 : 11), 1613039, 3, 68, false, false, wantDeal != 0 || needsRedraw);
        if (wantDeal != 0 || needsRedraw) {
            drawStatBox(3, 144, courtFrames[menuSlot], null);
        }
        if (wantPick != 0 || needsRedraw) {
            drawSlotStrip(30, menuSlot, -1, infoIndex != 0 ? 1613039 : 12058624);
        }
        needsRedraw = false;
    }

    /**
     * True once any position of row i holds a result, meaning the round has been played or
     * simulated.
     */
    private static boolean hasScore(int i) {
        for (int j = 0; j < chartRows[i].length; j++) {
            if (chartRows[i][j] != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Strength of entrant id arg: the sum of its five courtFrames and matchScores values, or a
     * fixed 100 for id 10. When arg2 is set it is cut to 66 percent with integer division, so a
     * sum of 150 becomes 99.
     */
    private static int pieceScore(int arg, boolean arg2) {
        int score = 0;
        if (arg == 10) {
            return 100;
        }
        for (int i = 0; i < 5; i++) {
            score += courtFrames[arg][i] + matchScores[arg][i];
        }
        if (arg2) {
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
        for (int i = 0; i < chartRows[round].length; i += 2) {
            int left = findWinnerSlot(round, i);
            int right = findWinnerSlot(round, i + 1);
            if (isExtended()) {
                left <<= 1;
                right <<= 1;
            }
            int leftPower = 0;
            leftPower += pieceScore(itemIds[left], cells[left][0] != -1);

            int rightPower = 0;
            rightPower += pieceScore(itemIds[right], cells[right][0] != -1);

            if (isExtended()) {
                leftPower += pieceScore(itemIds[left + 1], cells[left + 1][0] != -1);
                rightPower += pieceScore(itemIds[right + 1], cells[right + 1][0] != -1);
            }

            if (randomInt(0, leftPower + rightPower) < leftPower) {
                chartRows[round][i] = 2;
            } else {
                chartRows[round][i + 1] = 2;
            }
        }
    }

    /**
     * Other member of the pair sharing index / 2: flipping the low bit pairs 4 with 5 and 7 with
     * 6.
     */
    private static int partnerIndex(int arg0) {
        if ((arg0 & 0x1) == 0) {
            return arg0 + 1;
        }
        return arg0 - 1;
    }

    /**
     * Traces position arg1 of row arg0 back to the stage's first row (levelDepth), at each step
     * taking the child with the larger result, or the left child on a tie. Example at depth 0: row
     * 2 position 1 checks row 1 positions 2 and 3; if 3 is higher, row 0 positions 6 and 7 decide
     * the slot.
     */
    private static int findWinnerSlot(int arg0, int arg1) {
        if (arg0 == levelDepth()) {
            return arg1;
        }
        int subIndex = arg1 << 1;
        if (chartRows[arg0 - 1][subIndex] < chartRows[arg0 - 1][subIndex + 1]) {
            subIndex++;
        }
        return findWinnerSlot(arg0 - 1, subIndex);
    }

    /**
     * Player's position within row arg: currentIndex is shifted right once per row past the stage
     * start, plus once more in extended mode because two slots form a team. Shift binds looser
     * than + and -, so depth 0, round 1 and currentIndex 5 give 5 >> 1 = 2.
     */
    private static int slotShift(int arg) {
        return currentIndex >> arg - levelDepth() + (isExtended() ? 1 : 0);
    }

    /**
     * Number of slots in a stage of arg rounds: 2 to the power arg, doubled in extended mode, so 3
     * rounds give 8 and 2 extended rounds also give 8.
     */
    private static int slotMask(int arg) {
        return 1 << arg + (isExtended() ? 1 : 0);
    }

    /**
     * Clears all results and match flags; bestWins returns to 0, but bestLosses, bestRank and the
     * slots stay as they are.
     */
    private static void resetBoard() {
        for (int i = 0; i < chartRows.length; i++) {
            for (int j = 0; j < chartRows[i].length; j++) {
                chartRows[i][j] = 0;
            }
        }
        bestWins = 0;
        highlightOn = false;
        needsRedraw2 = false;
        lastDirection = 0;
        checksum = 0;
    }

    /**
     * Row of the current match: the stage's first row plus the rounds already won in this stage.
     * Example: stages of 3, depth 0 and bestWins 4 give row 1.
     */
    private static int currentPosition() {
        return levelDepth() + bestWins % bestStreak;
    }

    /**
     * First row used by the current stage; 3 rounds start at row 0 and 2 rounds at row 1, so every
     * stage ends in row 2.
     */
    private static int levelDepth() {
        return 3 - lastRowSize();
    }

    /**
     * Rounds in the current stage: bestStreak while a full stage remains, else the remainder
     * bestLosses % bestStreak. Example: 7 rounds in stages of 3 give 3, 3, then 1 from bestWins 6.
     * When the total divides evenly, this becomes 0 once all rounds are won.
     */
    private static int lastRowSize() {
        if (bestWins / bestStreak < bestLosses / bestStreak) {
            return bestStreak;
        }
        return bestLosses % bestStreak;
    }

    private static void readSlot(int[] out, int index) {
        out[0] = itemIds[index];
        out[1] = cells[index][0];
        out[2] = cells[index][1];
    }

    private static void writeSlot(int[] in, int index) {
        itemIds[index] = (byte) in[0];
        cells[index][0] = (byte) in[1];
        cells[index][1] = (byte) in[2];
    }

    /**
     * Counts a won round. When rounds remain and the new round opens a stage, the player's slot
     * (and the partner's in extended mode) is saved and the bracket cleared. The player is then
     * placed in a random slot of a bracket sized by slotMask, and the rest is refilled, with
     * better odds because bestRank rises first. Since shotSequence is kept, ids used in earlier
     * stages are not drawn as fresh again.
     */
    private static void advanceMove() {
        bestWins++;
        final int currentRoundPos = currentPosition();
        final int currentLevelStart = levelDepth();

        if (bestWins < bestLosses && currentRoundPos == currentLevelStart) {
            readSlot(directionsA, currentIndex);
            if (isExtended()) {
                readSlot(directionsB, partnerIndex(currentIndex));
            }

            clearSlots();
            currentIndex = randomInt(0, slotMask(lastRowSize()) - 1);

            writeSlot(directionsA, currentIndex);
            if (isExtended()) {
                writeSlot(directionsB, partnerIndex(currentIndex));
            }

            bestRank++;
            assignSlots(slotMask(lastRowSize()), -1, -1);

            if (bonusUnlocked) {
                updateStageStats();
            }
        }
    }

    /**
     * Allocates new result rows of 8, 4 and 2 positions and empties every slot; shotSequence is
     * untouched.
     */
    private static void clearSlots() {
        chartRows = new byte[3][];
        chartRows[0] = new byte[8];
        chartRows[1] = new byte[4];
        chartRows[2] = new byte[2];
        for (int i = 0; i < itemIds.length; i++) {
            itemIds[i] = -1;
            cells[i][0] = -1;
            cells[i][1] = -1;
        }
    }

    /**
     * Starts a tournament of arg1 rounds by resetting counters, freeing all ten ids and emptying
     * the bracket. It must run before assignSlots, whose denom divides by bestStreak.
     */
    private static void startGame2(int arg1) {
        bestLosses = arg1;
        bestWins = 0;
        bestRank = 0;
        currentIndex = -1;
        bestStreak = isExtended() ? 2 : 3;
        for (int i = 0; i < shotSequence.length; i++) {
            shotSequence[i] = 0;
        }
        clearSlots();
    }

    public static boolean isExtended() {
        if (aiLevels[0] == 1) {
            return true;
        }
        return false;
    }

    /**
     * Records the player's match in the current row, with the player's score left and the
     * opponent's right. An unplayed row is simulated first so that the other pairs get results;
     * the player's pair is then overwritten with the scores, so findWinnerSlot later follows the
     * higher score. Only a win where left exceeds right calls advanceMove, so a tie counts as a
     * loss.
     */
    public static void submitPair(int left, int right) {
        int round = currentPosition();
        if (!hasScore(round)) {
            resolveRound(round);
        }
        int pos = slotShift(round);
        chartRows[round][pos] = (byte) left;
        chartRows[round][partnerIndex(pos)] = (byte) right;
        if (left > right) {
            lastDirection = 1;
            advanceMove();
        } else {
            lastDirection = -1;
        }
        // In bonus mode the scores and GameScreen totals are added to defaultProfile and checksum,
        // and records 2 and 3 are saved; otherwise record 5 is saved.
        if (bonusUnlocked) {
            defaultProfile[2] += left;
            defaultProfile[3] += right;
            defaultProfile[4] += GameScreen.scoreTable[2][0] + GameScreen.scoreTable[6][0];
            defaultProfile[5] += GameScreen.scoreTable[9][0];
            checksum += GameScreen.bonusTotal;
            saveOrLoadRecord(true, 2);
            saveOrLoadRecord(true, 3);
            clearRecord(4);
        } else {
            saveOrLoadRecord(true, 5);
            clearRecord(6);
        }
    }

    /**
     * Paints the bracket screen and handles its keys. The message comes from lastDirection and
     * whether rounds remain. Keys then either leave (after a loss or the final win) or clear the
     * player's pair for a replay and set highlightOn. When needsRedraw2 is set, the opponent is
     * looked up and its data passed to startMatch.
     */
    private static void drawBoard() {
        int isFinished = 0;
        int advance = 0;
        final boolean extended = isExtended();
        int level = levelDepth();
        int round = currentPosition();
        int titleId = -1;
        int titleColor = -1;
        int bodyY = -1;

        if (!highlightOn) {
            if (lastDirection == 0) {
                bodyY = 3;
            } else if (bestWins < bestLosses) {
                if (lastDirection > 0) {
                    advance = 1;
                    if (round == 3) {
                        titleId = 134;
                    }
                    bodyY = 3;
                } else if (bonusUnlocked) {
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
                // After the final win lastRowSize no longer describes the finished stage, so
                // bestWins is lowered for one call to get that stage's first row. Example: 6
                // rounds in stages of 3 give depth 3 at bestWins 6 but 0 at 5.
                --bestWins;
                level = levelDepth();
                ++bestWins;
                bodyY = 3;
                titleId = 131;
            }
        }
        drawBackdropText(getString(1, 33), titleColor, bodyY);

        // Columns across the first row: level 0 without extension gives 1 << 3 = 8, so boardW is
        // 14 * 8 + 3 = 115 and boardX is 110 - 57 = 53.
        int cols = 1 << 3 - level + (extended ? 1 : 0);
        int cellW = 14;
        int boardW = cellW * cols + 3;
        int boardX = 110 - boardW / 2;
        drawSlotList(8, boardX, -1, -1, cols);

        coordinates[1] = (coordinates[0] = 0);
        int winSlotX = extended ? 16 : 8;
        int winSlotW = boardW - (winSlotX << 1);
        int boardTopY = 54;
        // 54 pixels are split into rows + 1 parts, so level 0 gives 54 / 4 = 13.
        int rowHeight = boardTopY / (4 - level);

        drawGraph(88, boardX + winSlotX, rowHeight, winSlotW, chartRows, level, 6052956, 16776960);

        // Size of the final stage, taken as a full bestStreak when the total divides evenly; the
        // label is drawn only while play is within that stage.
        int tempLast = bestLosses % bestStreak;
        if (tempLast == 0) {
            tempLast = bestStreak;
        }

        if (bestLosses - bestWins <= tempLast) {
            Balloon label = labelSlots[courtPoints[currentLevel][5]];
            label.draw(graphics, 0, 0, 142 + label.frameWidth(0) / 2, 88 + label.frameHeight(0));
        }

        if (coordinates[0] != 0 && advance != 0) {
            drawSelector2(coordinates[0], coordinates[1]);
        }

        int roundsLeft = bestLosses - bestWins;
        if (roundsLeft > 0) {
            String numStr = null;
            // With three or fewer rounds left, strings 126 to 128 are used, e.g. 2 left gives 128
            // - 1 = 127; earlier rounds show the round number followed by string 197.
            if (roundsLeft <= 3) {
                numStr = getString(1, 128 - (roundsLeft - 1));
            } else {
                numStr = new StringBuffer().append(formatRound(bestWins + 1)).append(getString(1, 197)).toString();
            }

            smallFont.setText(numStr);
            fillRect(6052956, 176 - (Balloon.width + 4), 30, Balloon.width + 4, Balloon.height + 4);
            smallFont.setStyle(0);
            smallFont.drawText(graphics, numStr, 173, 32, 24);
        }

        if (!highlightOn && lastDirection != 0 && titleId != -1) {
            String msg = getString(1, titleId);
            smallFont.setText(msg);

            // The box is 16 pixels larger than the text and centred in 176 by 204; a text 80 wide
            // gives a 96-wide box at x 40.
            int msgBoxX = (176 - (Balloon.width + 16)) / 2;
            int msgBoxY = (204 - (Balloon.height + 16)) / 2;

            graphics.setColor(1613039);
            graphics.drawRect(msgBoxX, msgBoxY, Balloon.width + 16, Balloon.height + 16);
            fillRect(6052956, msgBoxX + 1, msgBoxY + 1, Balloon.width + 15, Balloon.height + 15);

            smallFont.setStyle(1);
            smallFont.drawCentered(graphics, msg, 88, msgBoxY + 10, 17);
        }

        // titleColor is set only after a non-bonus loss, so key 0x8000 then abandons the
        // tournament for the main menu.
        if (titleColor >= 0 && (keyState & 0x8000) != 0 && !highlightOn) {
            if (isFinished == 0 && advance == 0 && !bonusUnlocked) {
                resetBoard();
                showMainMenu(true);
            }
        } else if ((keyState & 0x14020) != 0) {
            if (isFinished != 0) {
                if (bonusUnlocked) {
                    int coinIdx = ((currentLevel > 3) ? 0 : 1);

                    defaultProfile[coinIdx]++;
                    saveOrLoadRecord(true, 2);
                    exitStage(false);
                } else {
                    showMainMenu(true);
                    clearRecord(5);
                }
            } else if (!highlightOn) {
                // The player's pair is zeroed so the row can be played again; after a loss in
                // bonus mode the stage is left instead.
                if (hasScore(round)) {
                    int existingSlot = slotShift(round);
                    chartRows[round][existingSlot] = 0;
                    chartRows[round][partnerIndex(existingSlot)] = 0;

                    if (advance == 0 && bonusUnlocked) {
                        exitStage(false);
                    }
                }
                highlightOn = true;
                drawIndex = 0;
            }
        }

        if (needsRedraw2) {
            if (isFinished == 0) {
                int targetSlot = 0;
                // In the stage's first row the opponent is the neighbouring slot; in later rows it
                // is whoever won the sibling half, traced by findWinnerSlot.
                if (round == level) {
                    targetSlot = partnerIndex(currentIndex);
                } else {
                    int nextRound = round;
                    int baseSlot = partnerIndex(slotShift(nextRound));
                    targetSlot = findWinnerSlot(nextRound, baseSlot);
                }

                currentRow = itemIds[currentIndex];

                if (extended) {
                    int targetRow;
                    if (round == level) {
                        // Extended first row: slots form blocks of four holding two teams, and the
                        // opposing team sits in the other half. Example: currentIndex 5 gives
                        // partner 4, block 1 and 4 % 4 = 0, so the opponents are slots 6 and 7.
                        targetRow = targetSlot / 4;
                        targetSlot = ((targetSlot % 4 < 2) ? (targetRow * 4 + 2) : (targetRow * 4));
                    } else {
                        // Later rows yield a team index, doubled to its first slot.
                        targetSlot <<= 1;
                    }

                    int partner2 = partnerIndex(targetSlot);
                    int partnerOfCurr = partnerIndex(currentIndex);

                    choice = itemIds[partnerOfCurr];
                    pairCol = cells[partnerOfCurr][0];
                    pairRow = cells[partnerOfCurr][1];

                    gameMode = itemIds[partner2];
                    coins = cells[partner2][0];
                    aceCount = cells[partner2][1];
                }

                rightScore = itemIds[targetSlot];
                gameScoreA = cells[targetSlot][0];
                difficulty = cells[targetSlot][1];

                startMatch();
            }
            highlightOn = false;
            needsRedraw2 = false;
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
                if (arcIndex > 0) arcIndex--;
                else arcIndex = arcTable.length - 1;
                break;
            case 0x900:
                if (arcIndex < arcTable.length - 1) arcIndex++;
                else arcIndex = 0;
                break;
            case 0x1010:
                if (animTick > 0) animTick--;
                else animTick = arcTable[0].length - 1;
                break;
            case 0x2040:
                if (animTick < arcTable[0].length - 1) animTick++;
                else animTick = 0;
                break;
        }
        return arcTable[arcIndex][animTick];
    }

    /**
     * Outlines a w-by-h box in colour arg0 at (arg1, arg2) with four lines that stop one pixel
     * short of each corner, leaving the corners open.
     */
    private static void drawFrame(int arg0, int arg1, int arg2, int arg3, int arg4) {
        graphics.setColor(arg0);
        graphics.drawLine(arg1, arg2 + 1, arg1, arg2 + 1 + arg4 - 2);
        graphics.drawLine(arg1 + 1, arg2 + arg4, arg1 + 1 + arg3 - 2, arg2 + arg4);
        graphics.drawLine(arg1 + arg3, arg2 + 1, arg1 + arg3, arg2 + 1 + arg4 - 2);
        graphics.drawLine(arg1 + 1, arg2, arg1 + 1 + arg3 - 2, arg2);
    }

    private static void resetKeyboard() {
        arcIndex = (animTick = 0);
        gameState2 = 20;
    }

    /**
     * Paints the name-entry screen and applies one frame's keys. The name box turns colour
     * 16773120 at the 6-character limit, the grid is drawn from arcTable in cells fw wide and fh
     * tall, and the frame marks the cursor cell.
     */
    private static void drawKeyboardScreen() {
        drawBackdropText(getString(1, 176), 2, (playerName.length() < 3) ? -1 : 1);
        int width = smallFont.textWidth(getString(1, 176)) + 4;
        drawLabel(getString(1, 176), 176 - width >> 1, 44, width, 11, 1613039, smallFont, 0, 3);
        fillRect((playerName.length() >= 6) ? 16773120 : 1613039, 55, 67, 65, 11);
        drawLabel(playerName, 56, 68, 63, 9, 6052956, buttonFont, 0, 6);
        int fw = buttonFont.frameWidth(0);
        int fh = buttonFont.frameHeight(0) + 4;
        fillRect(1613039, 36, 99, 105, 55);
        fillRect(6052956, 37, 100, 103, 53);
        for (int row = 0; row < arcTable.length; row++) {
            for (int col = 0; col < arcTable[row].length; col++) {
                buttonFont.drawText(graphics, String.valueOf((char)arcTable[row][col]), 40 + col * fw, 103 + row * fh, 20);
            }
        }
        drawFrame(16773120, 38 + animTick * fw, 101 + arcIndex * fh, fw, fh);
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
        // 0x8000 leaves through beginSlotTwo, and 0x10000 confirms only with a name of at least 3
        // characters.
        if ((keyState & 0x8000) != 0) {
            beginSlotTwo();
        } else if ((keyState & 0x10000) != 0 && playerName.length() >= 3) {
            startNewGame();
        } else if ((keyState & 0x20) != 0) {
            char c = (char) arcTable[arcIndex][animTick];
            // The 'b' cell works as backspace, so 'b' is never appended; other characters are
            // added up to 6.
            if (c == 'b' && playerName.length() > 0) {
                playerName = playerName.substring(0, playerName.length() - 1);
            } else if (playerName.length() < 6 && c != 'b') {
                playerName = new StringBuffer().append(playerName).append(c).toString();
            }
        }
    }
}

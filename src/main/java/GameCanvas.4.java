/*
 * Runs the main menu, the scrolling credits and the player-selection screens of the game canvas,
 * and draws the boxes, cards and lists those screens use. All state is in static fields shared by
 * the per-frame update methods and the drawing helpers. Each update reads the bit masks in
 * keysPressed and changes gameState, gameMode or selection. It repaints the static parts only when
 * needsRedraw is set or a pick has just been made, then clears the flag. Player data sits in
 * parallel arrays indexed by player number 0 to 9, which the card, carousel and slot-list helpers
 * read. Portraits depend on per-player palettes being loaded into a sprite slot before they are
 * drawn.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    static String[] categoryNames = null;
    static int[] playerCategories;
    static int[] playerPrimaryStats;
    static int[] playerSecondaryStats;
    static String[] playerNames = null;
    static String[] playerDescriptions = null;
    static String[] namePrefixes;
    static String[] nameSuffixes;
    static int[] playerRatings;
    static int[][] playerAttributes;
    static int[][] valueTables;
    static String[] auxStrings = null;
    static int[] auxValues;
    public static int[][] auxTable;
    public static boolean newItemSeen;
    public static boolean extraUnlocked = false;
    private static Balloon markerSprite;
    private static int stepIndex;
    private static int stepLimit = 4;
    /**
     * Raised in updateCredits to at least the small font's line height plus 5, so the gap between
     * lines never falls below the text height.
     */
    static int creditsLineSpacing = 10;
    /**
     * Pixels scrolled per frame, kept between 1 and 8 by the credits key handling.
     */
    static int creditsScrollSpeed = 2;
    static String[] creditsLines;
    static int creditsScrollY;
    static int creditsState;
    static int creditsFirstLine;
    /**
     * Read once when the class loads; when the property is absent the credits leave their third
     * line unchanged.
     */
    static String appVersion = ((MIDlet) GloftTO2007.instance).getAppProperty("MIDlet-Version");
    private static int auxState;
    private static AnimatedActor thirdActor;
    private static AnimatedActor fourthActor;
    private static int auxX = 0;
    private static int auxY = 0;
    static InputStream resourceStream;
    private static short[][] textData = new short[5][];
    static String[][] texts = new String[5][];
    static Graphics graphics;
    private static int pendingIndex = -1;
    private static int currentIndex;
    public static int frameCounter;
    private static Image backgroundImage;
    public static Balloon mainFont;
    public static Balloon smallFont;
    public static Balloon interfaceSprite;
    public static Balloon iconSprite;
    private static Balloon actorSprite;
    private static Balloon actorActionSprite;
    public static Balloon paletteSprite;
    static int keysPressed;
    static int keysDown;
    /**
     * Screen selector tested by the drawing helpers; the main menu sets it directly to 29 or 38
     * for some entries.
     */
    static int gameState;
    /**
     * Derived from the main menu choice plus 4, or 100 for the extra entry; it decides which setup
     * path runs and how selection behaves.
     */
    public static int gameMode;
    public static long timestamp;
    public static MatchData matchData;
    public static int[] activeOptions;
    public static int[] defaultOptions;
    static RecordData recordData;
    public static int selection;
    private static int[] chosenPlayers;
    private static String[] menuLabels;
    public static String screenTitle;
    private static int auxOffset;
    private static int auxLength;
    private static int[] auxArray;
    private static boolean confirmingExit;
    private static AnimatedActor firstActor;
    private static AnimatedActor secondActor;
    /**
     * Holds -1 until the first player of a singles pairing is picked; the cards, palettes and
     * attribute box all branch on it.
     */
    private static int firstChoice;
    public static int homePlayer;
    public static int awayPlayer;
    public static int spareIndex;
    public static int homePartner;
    public static int spareValue;
    public static int awayPartner;
    public static int markedRow;
    /**
     * Player per slot-list row, where -1 marks an empty row drawn without a name.
     */
    public static int[] slotPlayers;
    /**
     * Per row, a prefix and a suffix index into namePrefixes and nameSuffixes; a prefix of -1
     * means the player's own name is used.
     */
    public static byte[][] slotNameParts;
    /**
     * Doubles picks in the order they are made, with -1 for a slot not yet filled; the last empty
     * slot is never stored because that pick starts the match.
     */
    public static int[] picks;
    /**
     * Set to request a full repaint; each screen's update clears it after drawing, so later frames
     * repaint only the animated parts.
     */
    public static boolean needsRedraw;
    static int spareCounter;

    /**
     * Draws one main-menu row. The selected row is indented by 10 pixels and uses sprite frame 2,
     * the others frame 3. With drawBackground false the call only refreshes the font palette and
     * the blinking marker of the extra entry.
     */
    private static void drawMenuItem(boolean drawBackground, int index, int y) {
        int x = 3;
        if (drawBackground) {
            int selectedModule = interfaceSprite.getFrameModule(2, 0);
            int selectedHeight = interfaceSprite.getModuleHeight(selectedModule);
            int normalModule = interfaceSprite.getFrameModule(3, 0);
            int normalHeight = interfaceSprite.getModuleHeight(normalModule);
            int normalWidth = interfaceSprite.getModuleWidth(normalModule);
            int frame = 3;
            if (index == selection) {
                x += 10;
                fillRect(1613039, 13, y, 95, selectedHeight);
                graphics.drawLine(13, y + selectedHeight + 1, 175, y + selectedHeight + 1);
                frame = 2;
            } else {
                fillRect(6052956, 3, y, 95, selectedHeight);
                graphics.drawLine(3, y + normalHeight + 1, 98 + normalWidth, y + normalHeight + 1);
            }
            interfaceSprite.paintFrame(graphics, frame, 0, 95 + x, y);
        }
        // Row 6 on state 7 gets palette 1. Every other row resets to palette 0 so the rows drawn
        // after it do not keep the colour.
        if (extraUnlocked) {
            if (index == 6 && gameState == 7) {
                x = 3 + (index == selection ? 10 : 0);
                // Restores a 32 by 12 patch of the background image first, so the marker's
                // previous position is erased before it is drawn again.
                graphics.drawRegion(backgroundImage, x + 115 - 1, y - 0, 32, 12, 0, x + 115 - 1, y, 0);
                mainFont.setPalette(1);
                if (!newItemSeen) {
                    // blinking marker next to the extra entry
                    if (frameCounter % 6 < 3) {
                        // frameCounter % 6 gives three frames at x + 115 and three at x + 118, so
                        // the marker jiggles sideways by three pixels.
                        markerSprite.paintModule(graphics, 16, x + 115, y + 2, 0, 0, 0);
                    } else {
                        markerSprite.paintModule(graphics, 16, x + 115 + 3, y + 2, 0, 0, 0);
                    }
                }
            } else {
                mainFont.setPalette(0);
            }
        }
        if (drawBackground) {
            mainFont.drawString(graphics, menuLabels[index], x + 5, y + 4, 20);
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
        if (gameState != 2 && needsRedraw) {
            mainFont.drawString(graphics, getText(0, 9), 88, 201, 33);
        }
    }

    /**
     * Text ids of -1 skip that side. The left text is anchored at x 1 and the right at x 176, so
     * each side hugs its edge.
     */
    public static void drawSoftkeys(int leftText, int rightText, boolean drawBar) {
        if (drawBar && interfaceSprite != null) {
            interfaceSprite.paintFrame(graphics, 1, 0, 0, 204);
        } else if (MatchData.activeIndex != -1 && gameState == 11) {
            fillRect(0, 0, 193, 176, 11);
        }
        mainFont.setPalette(0);
        if (leftText != -1) {
            mainFont.drawString(graphics, getText(0, leftText), 1, 201, 36);
        }
        if (rightText != -1) {
            mainFont.drawString(graphics, getText(0, rightText), 176, 201, 40);
        }
    }

    /**
     * Builds the match options from the stored defaults in a different order: slot 1 takes default
     * 3, slot 2 takes default 1, slot 3 takes default 2, and slots 0 and 4 are zeroed.
     */
    private static void copyOptions() {
        activeOptions[0] = 0;
        activeOptions[1] = defaultOptions[3];
        activeOptions[2] = defaultOptions[1];
        activeOptions[3] = defaultOptions[2];
        activeOptions[4] = 0;
    }

    /**
     * Picks two different players from 0 to 9, redrawing the away player until it differs from the
     * home player, then applies the options and starts the match.
     */
    private static void pickRandomPlayers() {
        homePlayer = randomInt(0, 9);
        do {
            awayPlayer = randomInt(0, 9);
        } while (awayPlayer == homePlayer);
        copyOptions();
        startMatch();
    }

    /**
     * Runs either the exit confirmation, drawn once when needsRedraw is set, or the menu itself,
     * which handleMenu answers with a chosen index or a negative value.
     */
    private static void updateMainMenu() {
        if (confirmingExit) {
            if (needsRedraw) {
                graphics.drawImage(backgroundImage, 0, 0, 0);
                drawScreen(getText(1, 13), 6, 5, getText(0, 23));
                needsRedraw = false;
            }
            // Bit 0x8000 cancels back to the menu, while any bit of 0x14020 quits the application.
            if ((keysPressed & 0x8000) != 0) {
                confirmingExit = false;
                needsRedraw = true;
                returnToMenu(false);
                return;
            }
            if ((keysPressed & 0x14020) != 0) {
                GloftTO2007.quit();
                return;
            }
        } else {
            int choice = handleMenu(true, -1, 3);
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
                commitMenuChoice();
                // The exit entry keeps the menu open so the confirmation is drawn over it on the
                // next frame.
                if (gameMode != 13) {
                    leaveMenu();
                }
                switch (gameMode) {
                    case 4:
                    case 8:
                        prepareStage(4);
                        pickRandomPlayers();
                        return;
                    case 5:
                        prepareStage(4);
                        resetSelection();
                        openSelection();
                        return;
                    case 6:
                        prepareStage(4);
                        resetSelection();
                        openTournamentSetup();
                        return;
                    case 7:
                        prepareStage(4);
                        resetSelection();
                        openLeagueSetup();
                        return;
                    case 9:
                        prepareStage(4);
                        gameState = 29;
                        return;
                    case 10:
                        openOptions();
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
                            // Marks the extra entry as seen, which stops drawMenuItem from drawing
                            // its blinking marker.
                            newItemSeen = true;
                            openMenu(true, 12);
                            gameState = 38;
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
        if ((keysPressed & 0x8000) != 0) {
            returnToMenu(false);
            creditsState = 0;
            creditsLines = null;
            resetClip();
            return;
        }
        // Bits 0x900 speed the scroll up and bits 0x404 slow it down, one step per key press.
        if ((keysPressed & 0x900) != 0) {
            creditsScrollSpeed++;
            if (creditsScrollSpeed > 8) {
                creditsScrollSpeed = 8;
            }
        } else if ((keysPressed & 0x404) != 0) {
            creditsScrollSpeed--;
            if (creditsScrollSpeed < 1) {
                creditsScrollSpeed = 1;
            }
        }
        if (creditsState == 0) {
            if (creditsLines == null) {
                String source;
                String rest;
                // The whole text is upper-cased first, and the count of newlines sizes the array:
                // a text with two line breaks gives three lines.
                int length = (rest = (source = texts[1][191]).toUpperCase()).length();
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
                    if (line == 2 && appVersion != null) {
                        creditsLines[line] = new StringBuffer().append(creditsLines[line])
                                .append(new StringBuffer().append("  ").append(appVersion).toString().toUpperCase()).toString();
                    }
                }
            }
            creditsScrollY = -134;
            creditsState = 1;
            creditsFirstLine = 0;
            if (creditsLineSpacing < smallFont.getLineHeight() + 5) {
                creditsLineSpacing = smallFont.getLineHeight() + 5;
            }
        } else {
            // A full redraw also paints the title outside the clip. Other frames repaint only the
            // 134-pixel window starting at y 40.
            if (needsRedraw) {
                resetClip();
                drawGradientBackground();
                drawScreen(texts[1][12], 2, -1, null);
                graphics.setClip(0, 40, 176, 134);
                needsRedraw = false;
            } else {
                graphics.setClip(0, 40, 176, 134);
                drawGradientBackground();
            }
            for (int line = creditsFirstLine; line < creditsFirstLine + 20; line++) {
                // Each line's y is 40 + spacing * line - scrollY, so every line moves up by the
                // scroll speed each frame.
                smallFont.drawString(graphics, creditsLines[line], 88, 40 + creditsLineSpacing * line - creditsScrollY, 17);
            }
            creditsScrollY += creditsScrollSpeed;
            // Once more than 20 lines' worth has scrolled, the first drawn line advances. With
            // spacing 10 and scrollY 100, (134 + 100) / 10 - 20 = 3. The clamp keeps the 20-line
            // window inside the array.
            if (134 + creditsScrollY > creditsLineSpacing * 20) {
                creditsFirstLine = (134 + creditsScrollY) / creditsLineSpacing - 20;
                if (creditsFirstLine >= creditsLines.length - 20) {
                    creditsFirstLine = creditsLines.length - 20;
                }
                // all lines scrolled past: start over
                if (creditsScrollY >= creditsLineSpacing * creditsLines.length) {
                    creditsState = 0;
                    creditsFirstLine = 0;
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
     * bottom centre of the frame, inside the frame; resetClip then restores full-screen drawing.
     */
    private static void drawPortrait(AnimatedActor actor, int x, int y) {
        fillRect(16777215, x, y, 28, 37);
        fillRect(7631988, x + 1, y + 1, 26, 35);
        graphics.setClip(x + 1, y + 1, 26, 35);
        actor.draw(x + 14, y + 33);
        resetClip();
    }

    /**
     * Lays out a player card in one of two ways. The full layout stacks a name panel, label,
     * category, both stats and a description above a star row. The compact layout puts a smaller
     * panel beside the portrait, 58 pixels to its right or 28 to its left. With drawInfo false
     * only the portrait is repainted and animated.
     */
    private static void drawPlayerCard(AnimatedActor actor, int player, String label, int titleColor, int x, int y,
            boolean compact, boolean rightSide, boolean drawInfo) {
        int startY = y;
        int startX = x;
        int unusedX = 0;
        int unusedY = 0;
        int portraitX;
        int portraitY;
        if (!compact) {
            if (drawInfo) {
                drawTitledPanel(10003877, titleColor, playerNames[player], x, y, 65, 73, 8, mainFont, 1, 6, false);
                y += 8;
                x += 2;
                drawLabelBox(label, x, y + 1, 36, 7, 6052956, mainFont, 1, 6);
                y += 10;
                x += 32;
                drawLabelBox(categoryNames[playerCategories[player]], x, y, 29, 8, 6052956, smallFont, 0, 52);
                iconSprite.paintFrame(graphics, 11 + playerCategories[player], 0, x + 20, y + 1);
                y += 10;
                drawLabelBox(new StringBuffer().append(playerPrimaryStats[player]).append(" ").append(getText(0, 28)).toString(), x, y, 29, 8, 6052956,
                        smallFont, 0, 52);
                y += 10;
                drawLabelBox(new StringBuffer().append(playerSecondaryStats[player]).append(" ").append(getText(0, 29)).toString(), x, y, 29, 8, 6052956,
                        smallFont, 0, 52);
                y += 17;
                x -= 32;
                drawLabelBox(playerDescriptions[player], x, y, 61, 9, 6052956, smallFont, 0, 52);
                y += 10;
            }
            portraitX = startX + 2;
            portraitY = startY + 18 - 1;
        } else {
            portraitX = x + (rightSide ? 58 : -28);
            portraitY = y;
            if (drawInfo) {
                drawTitledPanel(10003877, titleColor, playerNames[player], x + 1, y, 58, 45, 8, mainFont, 1, 6, false);
                y += 9;
                x += 4;
                drawLabelBox(label, x - 2, y, 56, 8, 6052956, mainFont, 0, 52);
                iconSprite.paintFrame(graphics, 11 + playerCategories[player], 0, x + 29 + 12, y + 1);
                y += 9;
                drawLabelBox(new StringBuffer().append(playerPrimaryStats[player]).append(" ").append(getText(0, 28)).toString(), x - 2, y, 56, 8,
                        6052956, mainFont, 0, 52);
                y += 9;
                drawLabelBox(new StringBuffer().append(playerSecondaryStats[player]).append(" ").append(getText(0, 29)).toString(), x - 2, y, 56, 8,
                        6052956, mainFont, 0, 52);
                y += 9;
            }
        }
        if (drawInfo) {
            // One star per rating point, spaced by the height of the star module plus one pixel.
            for (int star = 0; star < playerRatings[player]; star++) {
                interfaceSprite.paintFrame(graphics, 7, 0, x + 5 + star * (interfaceSprite.getModuleHeight(interfaceSprite.getFrameModule(7, 0)) + 1), y + 4);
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
        actorSprite.setPaletteData(paletteSprite.getPaletteData(player), slot, null);
        actorActionSprite.setPaletteData(paletteSprite.getPaletteData(player), slot, null);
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
    private static void updateActorAnimation(AnimatedActor actor) {
        if (actor.sprite != null && !actor.animationEnded) {
            if (actor.frame >= 0 && --actor.delay <= 0) {
                int animation;
                if ((animation = actor.animation) == 0) {
                    actor.setAnimation(actorSprite, randomInt(0, 1) == 0 ? 1 : 2, 0);
                    actor.delay = randomInt(12, 24);
                    return;
                }
                int next;
                if (actor.animation == 1) {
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
        smallFont.setPalette(1);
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
        iconSprite.paintFrame(graphics, 32, 0, 4, y + 19);
        iconSprite.paintFrame(graphics, 33, 0, 172, y + 19);
        int rowY = y + 18 + 1;
        for (int slot = 0; slot < 5; slot++) {
            // five visible entries centred on the selected one, wrapping over ten
            int player = (slot + selected - 2 + 10) % 10;
            int slotX = 30 + slot * 28;
            iconSprite.paintFrame(graphics, 0 + player, 0, slotX, rowY);
            // The marked player is outlined only on state 13.
            if (gameState == 13 && marked != -1 && player == marked) {
                interfaceSprite.paintFrame(graphics, 4, 0, slotX, rowY);
            }
        }
        graphics.setColor(frameColor);
        graphics.drawRect(72, y, 30, 35);
        graphics.drawRect(73, y + 1, 28, 33);
        smallFont.setPalette(0);
    }

    /**
     * frameCounter % 10 / 5 gives palette 0 for five frames and 1 for the next five, so the title
     * flashes; the font's previous palette is restored afterwards.
     */
    private static void drawHeaderBar(String text) {
        graphics.setColor(1613039);
        graphics.drawLine(0, 28, 175, 28);
        graphics.fillRect(0, 30, 176, 9);
        int previousPalette = mainFont.getCurrentPalette();
        mainFont.setPalette(frameCounter % 10 / 5);
        mainFont.drawString(graphics, text, 88, 32, 17);
        mainFont.setPalette(previousPalette);
    }

    /**
     * Advances the pick sequence from the menu result, loads palettes for a new pick, then draws
     * either four compact doubles cards or up to two full singles cards, plus the carousel and
     * header. A result of -2 reopens the selection.
     */
    private static void updatePlayerSelection() {
        int choice;
        if ((choice = handleMenu(false, -1, -1)) == -2) {
            leaveMenu();
            openSelection();
            selectPaletteSlot(0);
            return;
        }
        if (choice >= 0 && selection >= 0) {
            // Doubles picks fill in order. When only the last slot is empty, this choice is the
            // fourth player. For example, picks {3, 5, 7, -1} and choice 2 give home 3 with
            // partner 5 against 7 with partner 2.
            if (isDoublesMode() && gameMode != 6) {
                if (firstChoice == -1) {
                    firstChoice = choice;
                }
                int slot;
                if ((slot = findFirstEmpty(picks)) == picks.length - 1) {
                    homePlayer = picks[0];
                    homePartner = picks[1];
                    awayPlayer = picks[2];
                    awayPartner = choice;
                    leaveMenu();
                    startMatch();
                    return;
                }
                picks[slot] = choice;
                choice = -3;
                // The list dialog can change selection, so it is saved and restored to keep the
                // carousel on the same player.
                int savedSelection = selection;
                openListDialog(2, getTexts(1, 52, 61), getText(1, 29), picks);
                selection = savedSelection;
                nextPick();
            } else {
                // A first pick is still to be recorded only when none exists and the mode is 5, or
                // mode 6 in doubles; every other case sets up the match at once.
                if (firstChoice != -1 || (!isDoublesMode() || gameMode != 6) && gameMode != 5) {
                    if (gameMode == 6) {
                        // In singles mode 6 the one pick becomes the player and selection is set
                        // to -1 before the match is set up against the level's opponent.
                        if (!isDoublesMode()) {
                            firstChoice = selection;
                            selection = -1;
                        }
                        setupMatch(levelOpponent(getLevel()), firstChoice, selection);
                        leaveMenu();
                        beginMatch(true);
                        return;
                    }
                    homePlayer = firstChoice;
                    awayPlayer = selection;
                    leaveMenu();
                    startMatch();
                    return;
                }
                firstChoice = choice;
                choice = -3;
                chosenPlayers = new int[]{firstChoice};
                nextPick();
            }
        }
        // -3 marks a freshly made pick that needs a full redraw
        if (choice == -3) {
            // In doubles mode 5 the palette goes into the next empty pick slot. Otherwise it goes
            // into slot 0 before the first pick and slot 1 after it, matching the card that shows
            // the player.
            if (isDoublesMode() && gameMode == 5) {
                int slot;
                if ((slot = findFirstEmpty(picks)) != -1) {
                    applyPlayerPalette(selection, slot);
                }
            } else if (firstChoice == -1) {
                applyPlayerPalette(selection, 0);
            } else {
                applyPlayerPalette(selection, 1);
            }
        }
        int boxTop = 145;
        int boxLeft = 51;
        int titleText = 30;
        if (needsRedraw || choice == -3) {
            drawTitleFrame(screenTitle, 2, 3);
        }
        // Cards form a 2 by 2 grid with odd cards on the right and cards 2 and 3 one row lower at
        // y 146. Card n appears only once pick n - 1 is made, and shows the live selection until
        // its own pick is stored.
        if (isDoublesMode() && gameMode == 5) {
            for (int card = 0; card < 4; card++) {
                int player = selection;
                int row = card > 1 ? 1 : 0;
                String label = card > 0 ? getText(0, 11) : getText(0, 12);
                AnimatedActor actor = firstActor;
                switch (card) {
                    case 1:
                        actor = secondActor;
                        break;
                    case 2:
                        actor = thirdActor;
                        break;
                    case 3:
                        actor = fourthActor;
                        break;
                    default:
                        break;
                }
                if (card == 0) {
                    if (picks[0] != -1) {
                        player = picks[0];
                    }
                } else {
                    if (picks[card - 1] == -1) {
                        break;
                    }
                    if (picks[card] != -1) {
                        player = picks[card];
                    }
                    // The banner between the two rows is drawn only once the lower row appears,
                    // and only on frames that repaint.
                    if (card > 1 && (needsRedraw || choice == -3)) {
                        fillRect(1613039, 0, 129, 176, 14);
                        fillRect(6052956, 0, 130, 176, 12);
                        mainFont.setPalette(1);
                        mainFont.drawString(graphics, getText(0, 13), 88, 133, 17);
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
                int player = selection;
                int opponent = -1;
                if (firstChoice != -1) {
                    player = firstChoice;
                    opponent = selection;
                }
                if (!isDoublesMode() && gameMode == 6) {
                    boxLeft = 90;
                    boxTop = 80;
                }
                drawAttributes(boxLeft, boxTop, playerAttributes[player], opponent != -1 ? playerAttributes[opponent] : null);
            }
            // The first card shows the first pick, or the live selection before it is made. The
            // second card appears at x 106 only after the first pick.
            for (int card = 0; card < 2; card++) {
                int player = selection;
                int cardX = 5;
                String label = getText(0, 12);
                AnimatedActor actor = firstActor;
                if (card == 0) {
                    if (firstChoice != -1) {
                        player = firstChoice;
                    }
                    selectPaletteSlot(0);
                } else {
                    if (firstChoice == -1) {
                        break;
                    }
                    cardX = 106;
                    actor = secondActor;
                    label = getText(0, 11);
                    selectPaletteSlot(1);
                    mainFont.setPalette(1);
                    if ((needsRedraw || choice == -3) && gameMode != 6) {
                        fillRect(6052956, 71, 109, 36, 13);
                        mainFont.drawString(graphics, getText(0, 13), 89, 112, 17);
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
            drawPlayerCarousel(40, selection, firstChoice, titleText != 32 ? 1613039 : 12058624);
        }
        drawHeaderBar(getText(1, titleText));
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
        int unused = 0;
        for (int row = 0; row < rows; row++) {
            int rowY;
            if (isDoublesMode()) {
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
            } else if (slotPlayers[row] != -1) {
                name = getSlotName(slotPlayers[row], slotNameParts[row][0], slotNameParts[row][1]);
                graphics.setColor(1613039);
            } else {
                graphics.setColor(6052956);
            }
            graphics.fillRect(x + 5, rowY + 3, 70, 11);
            // The marked row gets a label right-aligned inside the list, drawn in the small font's
            // second palette.
            if (row == markedRow) {
                smallFont.setPalette(1);
                smallFont.drawString(graphics, getText(0, 12), x + 80 - 5, rowY + 7, 8);
                smallFont.setPalette(0);
            }
            if (name != null) {
                mainFont.setPalette(0);
                mainFont.drawString(graphics, name, x + 5 + 2, rowY + 3 + 3, 0);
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
}

/*
 * Runs the menu and setup screens of a canvas game: a new-or-saved chooser for save records 2 and
 * 5, a stats card, a team editor with six color slots and a formation, a scrollable grid of stages
 * with three cells each, and pop-up choice and message boxes. All state is static and shared.
 * keyState holds the current key bits, menuSelection, cursorIndex and selectedRow hold cursors,
 * and aiLeft selects the open message box while aiRight receives a result code. Each update method
 * checks keys first, then either changes state and returns or redraws into the shared graphics.
 * The prepare methods must run before their screens so that firstPanel exists and any saved record
 * and palette are loaded.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
	static String[] dataNames = null;
	static int[] valueTable;
	static int[] ballOffsets;
	static String[] helpTexts = null;
	static String[] itemDescriptions = null;
	static String[] labels;
	static String[] labels2 = null;
	static int[][] formations;
	static int[] teamIds;
	public static int gameMode = 0;
	public static int gameSubMode = 0;
	public static int[][] colorOptions;
	public static byte[] colorSlots = new byte[6];
	/**
	 * Maps a color-slot row (0 to 5) to the colorSlots entry and colorOptions row it edits.
	 */
	private static int[] slotOrder = { 2, 0, 1, 5, 4, 3 };
	static String[] levelNames;
	private static boolean ready;
	/**
	 * Rows of [current index, option count]. Row 0 picks the team, row 1 the formation, and rows 2
	 * to 7 follow menuSelection 1 to 6 in updateTeamEditor.
	 */
	private static byte[][] inventory;
	private static Menu activePanel;
	/**
	 * Becomes true once the team editor cursor reaches row 7 and stays true, so confirming only
	 * works after the formation row has been visited.
	 */
	private static boolean reviewedAll;
	private static boolean confirmPending;
	private static int cursorIndex = 0;
	private static Object[] cache = new Object[12];
	static Graphics graphics;
	private static int tickCount;
	public static final int[] palette;
	private static int pendingState;
	public static Balloon smallFont;
	public static Balloon itemFont;
	public static Balloon buttonFont;
	public static Balloon bodyFont;
	public static Balloon cellIcons;
	public static Balloon icons;
	static int keyState;
	static int heldKeys;
	static int screen;
	public static long startTime;
	public static int menuSelection;
	private static int animFrame;
	private static int animTimer;
	private static int animDelay;
	private static int[] sequence;
	private static Menu firstPanel;
	private static Menu secondPanel;
	private static int lastKey;
	public static int currentRow;
	public static int scrollOffset;
	private static int menuTimer;
	public static int currentIndex;
	public static int[] itemIds;
	public static int bestWins;
	public static int bestLosses;
	public static boolean needsRedraw;
	private static int scrollPos;
	private static int scrollMax;
	static boolean bonusUnlocked;
	static String playerName;
	static byte itemIndex;
	static byte formationIndex;
	private static int blinkTimer;
	private static int blinkState;
	static byte currentStage;
	static byte currentChoice;
	static byte firstVisibleStage;
	static int selectedRow;
	/**
	 * Message-box selector read by drawConfirmBox. A value of -1 means no box is open and the
	 * cursor keys stay active.
	 */
	private static byte aiLeft;
	private static byte aiRight;
	/**
	 * Percentage that drawSummary turns into a bar of up to 40 pixels. resetState sets it to 100.
	 */
	private static byte aiLevel;
	private static int comboCount;
	public static int[] comboCounts;
	private static int[] counts;
	private static int[] bonuses;
	private static int[] bounceCounts;
	/**
	 * Per stage, three cells holding an item id or -1 for an empty cell. An id indexes itemStats
	 * and bounceCounts and picks the text string 143 + id.
	 */
	private static int[][] shotMap;
	private static int[][] itemStats;
	static final byte[] defaultProfile;

	// Choice between a new game and the saved one for the given record.
	private static void drawMenu(int record) {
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
				resetState();
				drawSlotGridRow();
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
					bonusUnlocked = true;
					currentRow = 10;
					if (menuSelection == 0) {
						resetKeyboard();
						return;
					}
					// If there is no save, confirming row 1 does nothing beyond the flags set
					// above.
					if (hasSaved) {
						if (hasRecord(3)) {
							saveOrLoadRecord(false, 3);
							startStage(false);
							return;
						}
						startContinue();
						return;
					}
				} else if (record == 5) {
					if (menuSelection == 0) {
						showRewards();
						return;
					}
					if (hasSaved) {
						enterLevel(false);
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
			advanceMenuCursor(2);
			bodyFont.drawWrapped(graphics, description, 14, 98, 20, 148);
			advanceMenuCursor(1);
			return;
		}
		if (hasSaved) {
			if (record == 2) {
				drawSlotPreview(firstPanel, 15, 98);
				smallFont.setStyle(1);
				smallFont.draw(graphics, playerName, 56, 101, 20);
				smallFont.setStyle(0);
				graphics.setColor(10003877);
				graphics.drawLine(47, 109, 113, 109);
				String levelLabel = getString(1, 37);
				smallFont.draw(graphics, new StringBuffer().append(levelLabel).append(" ")
						.append(valueToBracket(comboCount)).toString(), 56, 113, 20);
				graphics.drawLine(47, 121, 113, 121);
				int stageNumber = currentStage + 1;
				String stageText = new StringBuffer().append(getString(1, 38)).append(" ")
						.append(stageNumber).toString();
				smallFont.draw(graphics, stageText, 56, 125, 20);
				return;
			}
			if (record == 5) {
				int item = itemIds[currentIndex];
				icons.drawFrame(graphics, 0 + item, 0, 28, 117);
				graphics.setColor(10003877);
				graphics.drawLine(47, 109, 113, 109);
				smallFont.setStyle(1);
				smallFont.draw(graphics, helpTexts[item], 48, 101, 20);
				smallFont.setStyle(0);
				int remaining;
				String roundText;
				// remaining is the number of rounds left. For 0 the text is string 200, for 1 to 3
				// it is string 128, 127 or 126 (for example, 2 gives 127), and beyond that it
				// shows the next round number followed by string 197.
				if ((remaining = bestLosses - bestWins) == 0) {
					roundText = getString(1, 200);
				} else if (remaining <= 3) {
					roundText = getString(1, 128 - (remaining - 1));
				} else {
					roundText = new StringBuffer().append(formatRound(bestWins + 1))
							.append(getString(1, 197)).toString();
				}
				smallFont.draw(graphics, roundText, 48, 113, 20);
				return;
			}
		} else {
			bodyFont.drawWrapped(graphics, emptyText, 14, 98, 20, 148);
		}
	}

	private static void drawLabelValue(String label, String value, int x, int y) {
		smallFont.setStyle(0);
		smallFont.draw(graphics, label, x, y, 6);
		smallFont.setStyle(1);
		// The value starts 4 pixels to the right of the end of the label.
		int valueX = x + smallFont.stringWidth(label) + 4;
		smallFont.draw(graphics, value, valueX, y, 6);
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
				buttonFont.draw(graphics, playerName, textX, textY, 6);
			} else {
				String value = null;
				// Rows 1 to 6 use label strings 185 to 190. Row 4 shows two profile values as a
				// range, "a - b".
				int labelId = row - 1 + 185;
				switch (row) {
				case 1:
					value = String.valueOf(valueToBracket(comboCount));
					break;
				case 2:
					value = String.valueOf(defaultProfile[0]);
					break;
				case 3:
					value = String.valueOf(defaultProfile[1]);
					break;
				case 4:
					value = new StringBuffer().append(defaultProfile[2]).append(" - ")
							.append(defaultProfile[3]).toString();
					break;
				case 5:
					value = String.valueOf(defaultProfile[4]);
					break;
				case 6:
					value = String.valueOf(defaultProfile[5]);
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

	private static void drawMessage() {
		if ((keyState & 0x8000) != 0) {
			startContinue();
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
		smallFont.setStyle(0);
		smallFont.draw(graphics, text, 88, 41, 3);
		drawStats(27, 54);
	}

	private static void prepareProfileScreen() {
		firstPanel = createPanel();
		// With a save present, the cursor defaults to row 1 ("continue"), and the loaded
		// colorSlots are pushed to the sprite palette at once.
		if (hasRecord(2)) {
			menuSelection = 1;
			saveOrLoadRecord(false, 2);
			buildPalette(palette, colorSlots);
			firstPanel.sprite.applyPalette(palette, 0, null);
		} else {
			menuSelection = 0;
		}
		screen = 19;
		needsRedraw = true;
	}

	private static void prepareLevelScreen() {
		firstPanel = createPanel();
		if (hasRecord(5)) {
			menuSelection = 1;
			saveOrLoadRecord(false, 5);
			buildPalette(palette, colorSlots);
			firstPanel.sprite.applyPalette(palette, 0, null);
		} else {
			menuSelection = 0;
		}
		screen = 14;
		needsRedraw = true;
	}

	private static void resetState() {
		itemIndex = 0;
		currentStage = 0;
		currentChoice = 0;
		firstVisibleStage = 0;
		comboCount = 0;
		for (int i = 0; i < 5; i++) {
			counts[i] = 0;
			bonuses[i] = 0;
			comboCounts[i] = 0;
		}
		aiLevel = 100;
		for (int i = 0; i < 5; i++) {
			defaultProfile[i] = 0;
			MatchStats.firstCounts[i] = 0;
			MatchStats.secondCounts[i] = 0;
		}
		playerName = "";
		// A fresh array replaces the old one, so any other reference held to the previous array
		// keeps its old values.
		colorSlots = new byte[6];
		inventory = null;
	}

	// Draws the six color slots and, when asked, cycles the selected slot's color.
	private static void drawColorSlots(Menu panel, boolean handleKeys, boolean drawAll) {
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
			buildPalette(palette, colorSlots);
			panel.sprite.applyPalette(palette, 0, null);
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
		int swatchColor;
		fillRect(swatchColor = colorOptions[part][colorSlots[part]], 107, swatchY, 7, 5);
		drawSelectionBar(firstPanel, secondPanel, 95, barY, 31, selected);
	}

	private static void updateTeamEditor() {
		int redrawFormation = 0;
		boolean redrawSlots = false;
		// Maps the cursor to an inventory row: 0 is the team, 7 is the formation (row 1), and 1 to
		// 6 become rows 2 to 7.
		int option = menuSelection + 1;
		if (menuSelection == 7) {
			option = 1;
		} else if (menuSelection == 0) {
			option = 0;
		}
		// Cursor and value keys are ignored while the confirmation box is open. Only back and
		// confirm act then.
		if (!confirmPending) {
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
				// Down wraps to row 0 after inventory.length - 1. Wrapping from 7 also redraws the
				// formation box.
				if (menuSelection >= inventory.length - 1) {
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
				if (inventory[option][0] > 0) {
					inventory[option][0]--;
				} else {
					inventory[option][0] = (byte) (inventory[option][1] - 1);
				}
			} else if ((keyState & 0x2040) != 0) {
				if (inventory[option][0] < inventory[option][1] - 1) {
					inventory[option][0]++;
				} else {
					inventory[option][0] = 0;
				}
			}
		}
		if ((keyState & 0x8000) != 0) {
			// Back first closes an open confirmation. Only without one does it leave the editor
			// and drop activePanel.
			if (reviewedAll && confirmPending) {
				confirmPending = false;
				needsRedraw = true;
				return;
			}
			activePanel = null;
			resetKeyboard();
			return;
		}
		if ((keyState & 0x14020) != 0) {
			// The second confirm commits the editor. The chosen formation is copied into
			// comboCounts, its name goes into itemDescriptions[10], and the team id goes into
			// itemIndex before play continues.
			if (reviewedAll && confirmPending) {
				System.arraycopy(formations[inventory[1][0]], 0, comboCounts, 0, 5);
				formationIndex = inventory[1][0];
				itemDescriptions[10] = getString(1, 115 + inventory[1][0]);
				itemIndex = (byte) teamIds[inventory[0][0]];
				startContinue();
				aiRight = 2;
				aiLeft = -1;
				return;
			}
			if (reviewedAll) {
				confirmPending = true;
				needsRedraw = true;
			}
		}
		reviewedAll |= menuSelection == 7;
		if (needsRedraw) {
			int hintLeft = confirmPending ? 6 : 2;
			// Left hint 6 or 2, and right hint 5 while confirming, 3 once all rows are reviewed,
			// otherwise hidden.
			int hintRight = confirmPending ? 5 : reviewedAll ? 3 : -1;
			drawBackdropText(getString(1, 177), hintLeft, hintRight);
		}
		Menu panel;
		drawSlotPreview(panel = activePanel, 21, 24);
		drawPanel(10003877, 1613039, playerName, 58, 35, 70, 22, 10, smallFont, 0, 3, menuSelection == 0);
		String teamName;
		drawLabel(teamName = dataNames[teamIds[inventory[0][0]]], 78, 47, 29, 8, 6052956, bodyFont, 0, 6);
		icons.drawFrame(graphics, 11 + teamIds[inventory[0][0]], 0, 98, 48);
		drawSelectionBar(firstPanel, secondPanel, 68, 51, 49, menuSelection == 0);
		if (needsRedraw || menuSelection == 7 || redrawFormation != 0) {
			// Box height is 9 pixels per labels2 entry plus 8.
			int boxHeight = 9 * labels2.length + 3 + 8 - 3;
			drawPanel(0, 1613039, getString(1, 115 + inventory[1][0]), 55, 134, 75, boxHeight, 9, bodyFont, 0, 49,
					menuSelection == 7);
			drawFormation(55, 142, formations[inventory[1][0]], null);
			drawSelectionBar(firstPanel, secondPanel, 56, 139, 71, menuSelection == 7);
		}
		if (redrawSlots || needsRedraw || menuSelection > 0 && menuSelection < 7) {
			// Color keys are handled only when key bits 0x3050 are down on a color row. The full
			// slot block is redrawn only when forced.
			drawColorSlots(panel, (keyState & 0x3050) != 0 && menuSelection > 0 && menuSelection < 7,
					redrawSlots | needsRedraw);
		}
		if (confirmPending) {
			advanceMenuCursor(2);
			String question = getString(1, 183);
			bodyFont.wrap(question, 156);
			int boxHeight = Balloon.lineSpacing * bodyFont.height() + 6;
			// Centers the box vertically within 204 pixels. For example, a height of 40 gives y =
			// 82.
			int boxY = 204 - boxHeight >> 1;
			fillRect(1613039, 6, boxY, 164, boxHeight);
			fillRect(6052956, 7, boxY + 1, 162, boxHeight - 2);
			bodyFont.drawCentered(graphics, question, 88, boxY + boxHeight / 2, 3);
			advanceMenuCursor(1);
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

	private static void drawSlotGrid() {
		fillRect(1613039, 90, 40, 78, 90);
		fillRect(10003877, 91, 41, 76, 88);
		int lastStage;
		// Shows at most five stage rows from firstVisibleStage, never going past stage 52.
		if ((lastStage = firstVisibleStage + 5) > 52) {
			lastStage = 52;
		}
		for (int stage = firstVisibleStage; stage < lastStage; stage++) {
			int rowY = 43 + (stage - firstVisibleStage) * 17;
			for (int column = 0; column < 3; column++) {
				int color;
				if (stage == currentStage) {
					color = 1613039;
				} else if (stage * 3 + column <= currentStage * 3 + currentChoice) {
					color = 0;
				} else {
					color = 6052956;
				}
				fillRect(color, 116 + column * 17 - 1, rowY - 1, 17, 17);
				graphics.setColor(10003877);
				graphics.drawRect(116 + column * 17 - 1, rowY - 1, 17, 17);
				// Empty cells (-1) get no icon. The icon frame comes from bounceCounts for the
				// cell's item id.
				if (stage >= 0 && shotMap[stage][column] >= 0) {
					int frame = bounceCounts[shotMap[stage][column]];
					cellIcons.drawFrame(graphics, frame, 0, 116 + column * 17, rowY);
				}
			}
			if (stage >= 0) {
				String stageLabel = new StringBuffer().append(getString(1, 110)).append("\n").append(stage + 1)
						.toString();
				bodyFont.drawCentered(graphics, stageLabel, 104, rowY + 2, 17);
			}
		}
		// Side tabs and a yellow frame mark the current stage's row relative to the scrolled
		// window.
		int highlightY = 43 + (currentStage - firstVisibleStage) * 17 - 1;
		fillRect(1613039, 86, highlightY - 1, 4, 20);
		fillRect(1613039, 168, highlightY - 1, 4, 20);
		graphics.setColor(16776960);
		graphics.drawRect(87, highlightY, 83, 17);
	}

	private static void drawSummary() {
		drawPanel(10003877, 1613039, playerName, 8, 78, 68, 44, 10, smallFont, 0, 3, false);
		String teamName;
		drawLabel(teamName = dataNames[itemIndex], 13, 89, 30, 8, 6052956, bodyFont, 0, 6);
		icons.drawFrame(graphics, 11 + itemIndex, 0, 30, 90);
		String levelText;
		drawLabel(levelText = new StringBuffer().append(getString(1, 108)).append(": ")
				.append(valueToBracket(comboCount)).toString(), 9, 99, 66, 8, 6052956, bodyFont, 0, 6);
		drawLabel(getString(1, 109), 9, 109, 66, 10, 6052956, bodyFont, 0, 6);
		fillRect(6052956, 30, 110, 42, 7);
		// Bar width scales aiLevel over 40 pixels. For example, 100 gives 40 and 50 gives 20.
		fillRect(15400704, 31, 111, 40 * aiLevel / 100, 5);
	}

	private static void drawConfirmBox() {
		int textId = -1;
		int table = 1;
		// aiLeft values 0 to 2 pick strings 172, 175 and 174 from table 1, value 3 picks string 23
		// from table 0, and any other value draws no box.
		switch (aiLeft) {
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
			advanceMenuCursor(2);
			String message = getString(table, textId);
			bodyFont.wrap(message, 156);
			int boxHeight = Balloon.lineSpacing * bodyFont.height() + 6;
			int boxY = 204 - boxHeight >> 1;
			fillRect(1613039, 6, boxY, 164, boxHeight);
			fillRect(6052956, 7, boxY + 1, 162, boxHeight - 2);
			bodyFont.drawCentered(graphics, message, 88, boxY + boxHeight / 2, 3);
			advanceMenuCursor(1);
		}
	}

	private static void updateColumnChoice() {
		// Gathers the non-empty columns of the current stage so the cursor only moves over real
		// choices.
		int count = 0;
		for (int column = 0; column < 3; column++) {
			if (shotMap[currentStage][column] != -1) {
				count++;
			}
		}
		int[] columns = new int[count];
		int next = 0;
		for (int column = 0; column < 3; column++) {
			if (shotMap[currentStage][column] != -1) {
				columns[next++] = column;
			}
		}
		fillRect(10003877, 0, 66, 176, 64);
		fillRect(1613039, 0, 67, 176, 62);
		if (count == 1) {
			if (aiLeft == -1) {
				icons.drawFrame(graphics, 33, 0, 16, 98);
			}
			itemFont.draw(graphics, getString(1, 143 + shotMap[currentStage][columns[0]]), 22, 98, 6);
		} else if (count == 2) {
			if (aiLeft == -1) {
				if (cursorIndex == 0) {
					icons.drawFrame(graphics, 33, 0, 16, 87);
				} else {
					icons.drawFrame(graphics, 33, 0, 16, 107);
				}
			}
			itemFont.draw(graphics, getString(1, 143 + shotMap[currentStage][columns[0]]), 22, 82, 20);
			itemFont.draw(graphics, getString(1, 143 + shotMap[currentStage][columns[1]]), 22, 102, 20);
		} else {
			aiRight = -1;
		}
		// Cursor moves wrap over the gathered columns and only work while no message box is open
		// (aiLeft == -1).
		if ((keyState & 0x900) != 0 && aiLeft == -1) {
			if (cursorIndex >= count - 1) {
				cursorIndex = 0;
				return;
			}
			cursorIndex++;
			return;
		}
		if ((keyState & 0x404) != 0 && aiLeft == -1) {
			if (cursorIndex <= 0) {
				cursorIndex = count - 1;
				return;
			}
			cursorIndex--;
			return;
		}
		if ((keyState & 0x14020) != 0) {
			int choice;
			// An item other than id 13 whose itemStats[..][2] limit is below the current bracket
			// is refused. The refusal opens message box 2 instead of committing.
			if ((choice = shotMap[currentStage][columns[cursorIndex]]) != 13 && aiLeft == -1
					&& valueToBracket(comboCount) > itemStats[choice][2]) {
				aiLeft = 2;
				return;
			}
			// While box 2 is open, confirm does nothing. Otherwise the column is stored as
			// currentChoice, the cursor resets, and aiRight reports 1.
			if (aiLeft != 2) {
				currentChoice = (byte) columns[cursorIndex];
				cursorIndex = 0;
				aiRight = 1;
				return;
			}
		} else if ((keyState & 0x8000) != 0 && aiLeft == -1) {
			aiRight = -1;
		}
	}

	private static void updateRowMenu() {
		fillRect(10003877, 0, 66, 176, 64);
		fillRect(1613039, 0, 67, 176, 62);
		// Row spacing is 6 pixels plus half the small font's line height.
		int lineStep = 6 + smallFont.lineHeight(0) / 2;
		smallFont.setStyle(1);
		smallFont.draw(graphics, getString(1, 184), 88, 70, 17);
		smallFont.setStyle(0);
		for (int row = 0; row < 3; row++) {
			String option = getString(1, 93 + row);
			if (row == selectedRow) {
				// The cursor icon is placed just left of the centered option text.
				int textX = 176 - smallFont.stringWidth(option) >> 1;
				icons.drawFrame(graphics, 33, 0, textX - 3, 91 + row * lineStep + 1);
				smallFont.setStyle(1);
			}
			smallFont.draw(graphics, option, 88, 91 + row * lineStep, 3);
			smallFont.setStyle(0);
		}
		if ((keyState & 0x900) != 0) {
			// While message box 3 is open, cursor keys are removed from heldKeys instead of moving
			// the row, so a held key does not act once the box closes.
			if (aiLeft == 3) {
				heldKeys &= ~0x900;
				return;
			}
			if (selectedRow >= 2) {
				selectedRow = 0;
				return;
			}
			selectedRow++;
			return;
		}
		if ((keyState & 0x404) != 0) {
			if (aiLeft == 3) {
				heldKeys &= ~0x404;
				return;
			}
			if (selectedRow <= 0) {
				selectedRow = 2;
				return;
			}
			selectedRow--;
			return;
		}
		// Confirm opens message box 3. Back clears aiLeft, which closes any open box.
		if ((keyState & 0x14020) != 0) {
			aiLeft = 3;
			return;
		}
		if ((keyState & 0x8000) != 0) {
			aiLeft = -1;
		}
	}
}

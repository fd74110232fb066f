import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import javax.microedition.lcdui.Display;
import org.junit.After;
import org.junit.Test;

/**
 * Tournament (main menu row 2) and career (row 3): brackets played match by match, a retry, Continue
 * after a relaunch, the custom draw's keys, the name keyboard, a refused event, a week of rest, a title
 * won and the season's end. A match is played up to its end screen: there the test sets the sets won
 * (GameScreen.setsWon) and state 7, as the last point does, and OK reports it as in a real match.
 */
public class CareerTest {
	private final Emulator emu;

	public CareerTest() throws Exception {
		emu = new Emulator("GloftTO2007");
	}

	@After
	public void close() throws Exception {
		emu.destroy();
	}

	/** Presses a key and lets the game paint a frame with it, so that keys are not merged into one frame. */
	private void press(int key) throws Exception {
		int frame = GameCanvas.frameTick;
		emu.key(key);
		StartTest.waitFor(() -> GameCanvas.frameTick > frame + 1);
	}

	/** Opens main menu row (the cursor may start on the row used last); no tutorial offer before the matches. */
	private void open(int row, int state) throws Exception {
		GameCanvas.playCount = 10;
		while (GameCanvas.menuSelection != row) {
			press(Emulator.DOWN);
		}
		press(Emulator.FIRE);
		StartTest.waitFor(() -> GameCanvas.screenState == state);
	}

	/** From the bracket: OK traces the opponent, the match loads and ends won or lost; the bracket is back. */
	private void playMatch(boolean win) throws Exception {
		press(Emulator.FIRE);
		StartTest.waitFor(() -> GameCanvas.screenState == 10);
		CountDownLatch done = new CountDownLatch(1);
		Display.getDisplay(emu.midlet).callSerially(() -> {
			GameScreen.setsWon[0] = (byte) (win ? 1 : 0);
			GameScreen.setsWon[1] = (byte) (win ? 0 : 1);
			GameScreen.state = 7;
			done.countDown();
		});
		done.await();
		press(Emulator.FIRE);
		StartTest.waitFor(() -> GameCanvas.screenState == 18);
		emu.sync();
	}

	private static Object field(String name) throws Exception {
		Field field = GameCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	private static void setField(String name, Object value) throws Exception {
		Field field = GameCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	@Test
	public void tournamentWithARetryAndAContinueIsWonAndForgotten() throws Exception {
		StartTest.toMainMenu(emu, Emulator.SOFT_LEFT);
		open(2, 14);
		press(Emulator.FIRE);
		StartTest.waitFor(() -> GameCanvas.screenState == 12);
		press(Emulator.FIRE);
		StartTest.waitFor(() -> GameCanvas.screenState == 13);
		press(Emulator.FIRE);
		StartTest.waitFor(() -> GameCanvas.screenState == 18);
		assertTrue(GameCanvas.hasRecord(5));
		assertEquals("3 rounds", 3, GameCanvas.totalRounds);

		playMatch(false);
		int opponent = GameCanvas.opponentId;
		playMatch(true);
		assertEquals("Yes after a loss replays the same opponent", opponent, GameCanvas.opponentId);
		assertEquals(1, GameCanvas.roundsWon);

		// A relaunch on a phone starts with empty fields: only record 5 knows the bracket.
		int slot = GameCanvas.playerSlot;
		int[] entrants = GameCanvas.slotEntrants.clone();
		emu.destroy();
		GameCanvas.playerSlot = -1;
		GameCanvas.roundsWon = 0;
		Arrays.fill(GameCanvas.slotEntrants, -1);
		StartTest.toMainMenu(emu, Emulator.SOFT_LEFT);
		open(2, 14);
		assertEquals("Continue is offered", 1, GameCanvas.menuSelection);
		press(Emulator.FIRE);
		StartTest.waitFor(() -> GameCanvas.screenState == 18);
		assertEquals(1, GameCanvas.roundsWon);
		assertEquals(slot, GameCanvas.playerSlot);
		assertArrayEquals(entrants, GameCanvas.slotEntrants);

		playMatch(true);
		playMatch(true);
		assertEquals(3, GameCanvas.roundsWon);
		press(Emulator.FIRE);
		StartTest.waitFor(() -> GameCanvas.screenState == 7);
		assertFalse("the won tournament is not offered again", GameCanvas.hasRecord(5));

		// A match's progress (record 4) keeps the sets apart: set 2's games do not overwrite set 1's.
		byte[][][] scores = new byte[3][13][2];
		Display.getDisplay(emu.midlet).callSerially(() -> {
			GameScreen.setIndex = 1;
			GameScreen.gameIndex = 8;
			GameScreen.gamePoints[0][7][0] = 4;
			GameScreen.gamePoints[1][1][1] = 2;
			GameCanvas.saveOrLoadRecord(true, 4);
			GameScreen.gamePoints = scores;
			GameCanvas.saveOrLoadRecord(false, 4);
			GameScreen.savedServer = null;
			GameCanvas.clearRecord(4);
		});
		emu.sync();
		assertEquals(4, scores[0][7][0]);
		assertEquals(2, scores[1][1][1]);
	}

	@Test
	public void customDrawFillsEmptiesAndPicks() throws Exception {
		StartTest.toMainMenu(emu, Emulator.SOFT_LEFT);
		open(2, 14);
		press(Emulator.FIRE);
		StartTest.waitFor(() -> GameCanvas.screenState == 12);
		press(Emulator.LEFT);
		assertEquals("the last tournament is the custom one", 13, GameCanvas.tournamentId);
		press(Emulator.FIRE);
		StartTest.waitFor(() -> GameCanvas.screenState == 15);
		press('1');
		for (int id : GameCanvas.slotEntrants) {
			assertTrue("key 1 fills every slot", id >= 0);
		}
		press('3');
		for (int id : GameCanvas.slotEntrants) {
			assertEquals("key 3 empties them", -1, id);
		}
		int player = GameCanvas.menuSelection;
		press(Emulator.FIRE);
		assertEquals("OK with empty slots stays on the draw", 15, GameCanvas.screenState);
		assertEquals("and opens the slot picker", 8, ((String[]) field("listItems")).length);
		press(Emulator.FIRE);
		assertEquals("the first slot filled is the player's", player, GameCanvas.slotEntrants[0]);
		assertEquals(0, GameCanvas.playerSlot);
		assertEquals(10, ((String[]) field("listItems")).length);
	}

	@Test
	public void careerPlayerIsMadeAndWinsATitle() throws Exception {
		StartTest.toMainMenu(emu, Emulator.SOFT_LEFT);
		open(3, 19);
		press(Emulator.FIRE);
		StartTest.waitFor(() -> GameCanvas.screenState == 20);
		press('5');
		press('5');
		press(Emulator.SOFT_RIGHT);
		assertEquals("a name of 2 letters is not taken", 20, GameCanvas.screenState);
		for (int i = 0; i < 5; i++) {
			press('5');
		}
		assertEquals("a 7th letter is ignored", "AAAAAA", GameCanvas.playerName);
		press(Emulator.SOFT_RIGHT);
		StartTest.waitFor(() -> GameCanvas.screenState == 21);
		for (int i = 0; i < 7; i++) {
			press(Emulator.DOWN);
		}
		press(Emulator.FIRE);
		press(Emulator.FIRE);
		StartTest.waitFor(() -> GameCanvas.screenState == 22);
		assertTrue(GameCanvas.hasRecord(2));

		// Week 1 holds event 0 (up to level 3) and event 7: at level 4 event 0 is refused.
		setField("experiencePoints", 450);
		press(Emulator.FIRE);
		press(Emulator.FIRE);
		assertEquals("box 2: the level is too high", (byte) 2, field("hubBox"));
		press(Emulator.SOFT_LEFT);
		assertEquals((byte) -1, field("hubBox"));
		press(Emulator.SOFT_LEFT);
		assertEquals("Back from the events offers rest", (byte) 0, field("hubBox"));
		setField("fitnessPercent", (byte) 40);
		press(Emulator.FIRE);
		assertEquals("a week of rest", 1, GameCanvas.currentWeek);
		assertEquals((byte) 100, field("fitnessPercent"));
		assertEquals("the next week opens on the week view", (byte) -1, field("hubStep"));
		setField("experiencePoints", 0);
		press(Emulator.FIRE);
		press(Emulator.FIRE);
		press(Emulator.FIRE);
		press(Emulator.FIRE);
		StartTest.waitFor(() -> GameCanvas.screenState == 18);
		assertTrue(GameCanvas.hasRecord(3));
		playMatch(true);
		assertEquals("the menus reloaded keep the player's name", "AAAAAA", GameCanvas.playerNames[10]);

		// Continue after a relaunch goes back into the running tournament.
		emu.destroy();
		GameCanvas.roundsWon = 0;
		StartTest.toMainMenu(emu, Emulator.SOFT_LEFT);
		open(3, 19);
		press(Emulator.FIRE);
		StartTest.waitFor(() -> GameCanvas.screenState == 18);
		assertEquals(1, GameCanvas.roundsWon);
		assertEquals("the player's card keeps the style", GameCanvas.getString(1, 115), GameCanvas.playerDescriptions[10]);

		playMatch(true);
		playMatch(true);
		press(Emulator.FIRE);
		StartTest.waitFor(() -> GameCanvas.screenState == 22);
		assertEquals("the next week", 2, GameCanvas.currentWeek);
		assertEquals("fitness 100 - 10 (tier 0) * 5 / 10 (easy)", (byte) 95, field("fitnessPercent"));
		assertEquals("3 matches won at 20 points, halved on easy", 30, field("experiencePoints"));
		assertFalse(GameCanvas.hasRecord(3));
		press(Emulator.SOFT_LEFT);
		assertEquals("the stats screen", (byte) 4, field("hubBox"));
		assertEquals("one small title", 1, GameCanvas.careerRecord[1]);
		assertEquals(0, GameCanvas.careerRecord[0]);
		press(Emulator.FIRE);
		StartTest.waitFor(() -> GameCanvas.screenState == 7);
		assertFalse("the career is left", GameCanvas.careerMode);

		// A rest in the season's last week ends the career.
		open(3, 19);
		press(Emulator.FIRE);
		StartTest.waitFor(() -> GameCanvas.screenState == 22);
		GameCanvas.currentWeek = 51;
		press(Emulator.FIRE);
		press(Emulator.SOFT_LEFT);
		press(Emulator.FIRE);
		assertEquals("the season is over", (byte) 1, field("hubBox"));
		press(Emulator.FIRE);
		StartTest.waitFor(() -> GameCanvas.screenState == 37);
		press(Emulator.FIRE);
		StartTest.waitFor(() -> GameCanvas.screenState == 7);
	}
}

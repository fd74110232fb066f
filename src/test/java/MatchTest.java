import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Display;
import org.junit.After;
import org.junit.Test;

/** The match (GameScreen with Entity and Player) as the canvas runs it, from the main menu's quick match. */
public class MatchTest {
	private final Emulator emu;
	private int tossFrame;

	public MatchTest() throws Exception {
		emu = new Emulator("GloftTO2007");
	}

	/** Quick match with the options games (0: 2 games, 4: 6) and sets (0: 1 set, 1: 3) on Easy; not a first match, so no tutorial. */
	private void startQuickMatch(int games, int sets) throws Exception {
		startQuickMatch(games, sets, 0, 9, 1);
	}

	/** The same at a difficulty (0: Easy) after begun matches (under 2: a first match, which offers the tutorial), up to the match's state. */
	private void startQuickMatch(int games, int sets, int difficulty, int begun, int state) throws Exception {
		StartTest.toMainMenu(emu, Emulator.SOFT_LEFT);
		// one JVM runs every test: drop what a match left unfinished by an earlier test holds, as its end would
		GameCanvas.matchScreen = null;
		GameScreen.releaseResources();
		GameCanvas.userOptions[1] = games;
		GameCanvas.userOptions[2] = sets;
		GameCanvas.userOptions[3] = difficulty;
		GameCanvas.playCount = begun;
		emu.key(Emulator.FIRE);
		// loading shows each tip for 3 s; allow for a busy machine
		long end = System.currentTimeMillis() + 60000;
		while (!(GameCanvas.screenState == 10 && GameScreen.state == state) && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertEquals(state, GameScreen.state);
	}

	@After
	public void close() throws Exception {
		emu.destroy();
	}

	/** Presses a key and lets the game paint two frames, so that keys are not merged into one frame. */
	private void press(int key) throws Exception {
		int frame = GameCanvas.frameTick;
		emu.key(key);
		StartTest.waitFor(() -> GameCanvas.frameTick > frame + 1);
	}

	/** Runs action between two frames of the game. */
	private void onGameThread(Runnable action) throws Exception {
		Display.getDisplay(emu.midlet).callSerially(action);
		emu.sync();
	}

	/** Plays at the keys until done: skips the waits, serves at the top of the toss and aims when the ball comes. */
	private void play(BooleanSupplier done) throws Exception {
		long end = System.currentTimeMillis() + 400000;
		while (!done.getAsBoolean()) {
			assertTrue("still playing", System.currentTimeMillis() < end);
			Player human = GameScreen.userPlayer;
			int state = GameScreen.state;
			if (state == 1 || state == 5 && GameScreen.rallyEndFlags != 0 || state == 2 && human.anim.paused) {
				emu.key('0');
			} else if (state == 2 && GameScreen.servingPlayer == human && human.controlMode == 1 && GameScreen.hintText == null) {
				emu.key(Emulator.FIRE);
				tossFrame = GameCanvas.frameTick;
			} else if (state == 2 && human.controlMode == 2 && GameCanvas.frameTick >= tossFrame + 4) {
				emu.key('5');
			} else if (state == 5 && human.moveState == 1) {
				emu.key('2');
			}
			Thread.sleep(40);
		}
	}

	private static int points(int side) {
		int sum = 0;
		for (byte[][] set : GameScreen.gamePoints)
			for (byte[] game : set)
				sum += game[side];
		return sum;
	}

	@Test
	public void quickMatchIsPlayedToTheEnd() throws Exception {
		startQuickMatch(0, 0);
		play(() -> GameScreen.state == 7);
		int w = GameScreen.setsWon[0] > GameScreen.setsWon[1] ? 0 : 1;
		assertTrue(GameScreen.matchOver);
		assertEquals("one set wins", 1, GameScreen.setsWon[w]);
		assertEquals(0, GameScreen.setsWon[1 - w]);
		assertEquals("two games win the set", 2, GameScreen.gamesWon[0][w]);
		assertTrue(GameScreen.gamesWon[0][1 - w] < 2);
	}

	@Test
	public void scoringCountsDeuceTieBreakAndSets() throws Exception {
		startQuickMatch(4, 1);
		play(() -> GameScreen.state == 2 && !GameScreen.userPlayer.anim.paused);
		Method award = GameScreen.class.getDeclaredMethod("awardPoint", boolean.class);
		award.setAccessible(true);
		Throwable[] failed = {null};
		onGameThread(() -> {
			try {
				String wins = "";
				for (char c : "HHHOOOHOHH".toCharArray()) {
					award.invoke(null, c == 'H');
					wins += GameScreen.gamesWon[0][0];
				}
				assertEquals("40-40 and advantages win no game; two points clear do", "0000000001", wins);
				for (int game = 0; game < 11; game++)
					for (int i = 0; i < 4; i++)
						award.invoke(null, game % 2 == 1);
				assertEquals(6, GameScreen.gamesWon[0][0]);
				assertEquals(6, GameScreen.gamesWon[0][1]);
				for (char c : "HHHHHHOOOOOOH".toCharArray())
					award.invoke(null, c == 'H');
				assertEquals("7-6 in the tie-break is not the set", 0, GameScreen.setIndex);
				award.invoke(null, true);
				assertEquals("8-6 is", 1, GameScreen.setIndex);
				assertEquals(7, GameScreen.gamesWon[0][0]);
				assertEquals(1, GameScreen.setsWon[0]);
				for (int i = 0; i < 23; i++)
					award.invoke(null, true);
				assertTrue(!GameScreen.matchOver);
				award.invoke(null, true);
				assertEquals("6-0 wins the second set and the match", 2, GameScreen.setsWon[0]);
				assertTrue(GameScreen.matchOver);
			} catch (Throwable t) {
				failed[0] = t;
			}
		});
		if (failed[0] != null)
			throw new AssertionError(failed[0]);
	}

	/** Waits for a rally ball in flight, moves it (out wide, or at the net) and checks the striker loses the point. */
	private void strikerLoses(int x, int y, int fromNet, int flag) throws Exception {
		play(() -> GameScreen.state == 5 && GameScreen.rallyEndFlags == 0 && GameScreen.shotCount >= 2 && GameScreen.gameBall.bounces == 0
				&& Math.abs(GameScreen.gameBall.posZ - 18300) > 3000);
		int[] before = new int[3];
		onGameThread(() -> {
			Entity ball = GameScreen.gameBall;
			before[0] = GameScreen.activeSide == GameScreen.userPlayer.homeSide ? 1 : 0;
			before[1] = points(0);
			before[2] = points(1);
			ball.posX = x;
			ball.vx = 0;
			ball.posY = y;
			ball.vy = 0;
			ball.setZ(ball.vz > 0 ? 18300 - fromNet : 18300 + fromNet);
		});
		StartTest.waitFor(() -> GameScreen.rallyEndFlags != 0);
		assertEquals(flag, GameScreen.rallyEndFlags & flag);
		int striker = before[0];
		assertEquals("the striker's side gets no point", before[1 + striker], points(striker));
		assertEquals("the other side gets it", before[2 - striker] + 1, points(1 - striker));
	}

	@Test
	public void ballOutOrInTheNetLosesThePoint() throws Exception {
		startQuickMatch(4, 1);
		strikerLoses(2000, 1500, 3000, 2);
		strikerLoses(9085, 500, 600, 1);
	}

	@Test
	public void reachableServeIsReturned() throws Exception {
		startQuickMatch(4, 1);
		int returned = 0;
		for (int serve = 0; serve < 12 && returned == 0; serve++) {
			play(() -> GameScreen.state == 5 && GameScreen.shotCount == 1 && GameScreen.servingPlayer == GameScreen.userPlayer);
			boolean[] reach = {false};
			onGameThread(() -> reach[0] = GameScreen.opponentPlayer.estimateReach(new int[4]));
			StartTest.waitFor(() -> GameScreen.shotCount > 1 || GameScreen.rallyEndFlags != 0);
			// a fault (net, out, wrong box) is no test; a serve in and within reach must come back
			if (reach[0] && (GameScreen.rallyEndFlags & 7) == 0) {
				assertTrue("returned", GameScreen.shotCount > 1);
				returned++;
			}
			play(() -> GameScreen.state == 2);
		}
		assertEquals(1, returned);
	}

	@Test
	public void firstGameIsServedFromTheRightAndAGamePointIsCalledForItsHolder() throws Exception {
		startQuickMatch(0, 1);
		play(() -> GameScreen.state == 2 && !GameScreen.userPlayer.anim.paused);
		assertTrue("0-0 is served from the right court", GameScreen.servingPlayer.serveRight);
		Method update = GameScreen.class.getDeclaredMethod("updatePointHint");
		update.setAccessible(true);
		String[] calls = new String[3];
		onGameThread(() -> {
			try {
				// sets 1-0, set 2 at 0-1 in games (2 win it): the computer's 40-0 would level the sets
				GameScreen.setsWon[0] = 1;
				GameScreen.setIndex = 1;
				GameScreen.gameIndex = 1;
				GameScreen.gamesWon[1][1] = 1;
				GameScreen.gamePoints[1][1][1] = 3;
				update.invoke(null);
				calls[0] = GameScreen.hintText;
				// 1-1 in games: the computer's 40-0 is still a set point, the player's is a match point
				GameScreen.gameIndex = 2;
				GameScreen.gamesWon[1][0] = 1;
				GameScreen.gamePoints[1][2][1] = 3;
				update.invoke(null);
				calls[1] = GameScreen.hintText;
				GameScreen.gamePoints[1][2][0] = 3;
				GameScreen.gamePoints[1][2][1] = 0;
				update.invoke(null);
				calls[2] = GameScreen.hintText;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		assertEquals(GameCanvas.getString(2, 20), calls[0]);
		assertEquals(GameCanvas.getString(2, 20), calls[1]);
		assertEquals(GameCanvas.getString(2, 21), calls[2]);
	}

	@Test
	public void tutorialOpponentServesFromTheRightAsItsFirstStepSays() throws Exception {
		startQuickMatch(0, 0, 1, 0, 11);
		assertEquals("a first match offers the tutorial", 43, GameScreen.tutorialStep);
		press(Emulator.FIRE);
		StartTest.waitFor(() -> GameScreen.tutorialStep == 44 && GameScreen.state == 11);
		assertTrue(GameCanvas.getString(2, 44).startsWith("Your opponent serves."));
		press(Emulator.FIRE);
		StartTest.waitFor(() -> GameScreen.shotCount == 1);
		assertTrue(GameScreen.servingPlayer == GameScreen.opponentPlayer && GameScreen.opponentPlayer.serveRight);
		// above Easy the player aims: the aim cue rises over him on every frame until he can swing, paused too
		StartTest.waitFor(() -> GameScreen.userPlayer.controlMode == 6);
		press(Emulator.SOFT_RIGHT);
		assertEquals(10, GameScreen.state);
		int frame = GameCanvas.frameTick;
		StartTest.waitFor(() -> GameCanvas.frameTick > frame + 12);
	}

	@Test
	public void pauseMenuQuitNoAndOptionsKeepTheMatch() throws Exception {
		startQuickMatch(4, 1);
		play(() -> GameScreen.state == 2 && !GameScreen.userPlayer.anim.paused && points(0) + points(1) > 0);
		int[] score = {points(0), points(1)};
		press('8');
		press(Emulator.SOFT_RIGHT);
		assertEquals(10, GameScreen.state);
		assertEquals("a key pressed before the pause is not the pause menu's", 0, GameCanvas.cheatKey);
		press(Emulator.DOWN);
		press(Emulator.FIRE);
		press(Emulator.SOFT_LEFT);
		assertEquals("No goes back to the pause menu", 10, GameScreen.state);
		press(Emulator.DOWN);
		press(Emulator.DOWN);
		press(Emulator.FIRE);
		assertEquals("Options over the match", GameCanvas.getString(1, 101), GameCanvas.gridLabels[0]);
		assertEquals("sound is off", "Off", GameCanvas.gridOptions[0][GameCanvas.userOptions[0]]);
		press(Emulator.DOWN);
		press(Emulator.RIGHT);
		assertEquals("games 6 wrap to 2", 0, GameCanvas.userOptions[1]);
		press(Emulator.SOFT_LEFT);
		assertEquals("Back to the pause menu", GameCanvas.getString(2, 1), GameCanvas.gridLabels[0]);
		press(Emulator.FIRE);
		StartTest.waitFor(() -> GameScreen.state == 2);
		assertEquals(10, GameCanvas.screenState);
		assertEquals(score[0], points(0));
		assertEquals(score[1], points(1));
		play(() -> points(0) + points(1) > score[0] + score[1]);
	}
}

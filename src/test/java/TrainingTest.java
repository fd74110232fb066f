import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.After;
import org.junit.Test;

/** Training (main menu entry 5): locked levels, a drill run scored, saved among the five best, the next level unlocked, and Quit. */
public class TrainingTest {
	private final Emulator emu;

	public TrainingTest() throws Exception {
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

	/** From the main menu to drill 0's level list. */
	private void openFirstDrill() throws Exception {
		for (int i = 0; i < 5; i++) {
			press('8');
		}
		press('5');
		StartTest.waitFor(() -> GameCanvas.screenState == 30);
		press('5');
		StartTest.waitFor(() -> GameCanvas.screenState == 32);
	}

	private void pickLevelAndWaitForIntro() throws Exception {
		press('5');
		StartTest.waitFor(() -> GameCanvas.screenState == 36 && GameScreen.state == 1);
	}

	/** Plays every ball at its target digit, swung when the timing meter is in its middle. */
	private void playRun() throws Exception {
		press('5');
		int middle = 8 * (Player.shotCurve.length - 1);
		while (true) {
			StartTest.waitFor(() -> GameScreen.state == 2 || GameScreen.state == 7);
			if (GameScreen.state == 7) {
				return;
			}
			int ball = RandomSource.ball;
			StartTest.waitFor(() -> Math.abs(RandomSource.meter - middle) <= 8);
			press('0' + RandomSource.ballTargets[ball]);
			StartTest.waitFor(() -> RandomSource.ball != ball || GameScreen.state == 7);
		}
	}

	@Test
	public void runIsKeptAmongTheBestUnlocksTheNextLevelAndQuitReturnsToTraining() throws Exception {
		StartTest.toMainMenu(emu, Emulator.SOFT_LEFT);
		openFirstDrill();
		press('8');
		assertEquals("only level 1 is open on a new store", 0, GameCanvas.menuSelection);

		pickLevelAndWaitForIntro();
		playRun();
		int score = RandomSource.score;
		assertTrue("balls played at their targets score", score > 0);
		assertEquals(score, RandomSource.highScores[0]);

		press('5');
		StartTest.waitFor(() -> GameCanvas.screenState == 32);
		press('8');
		assertEquals("level 2 is open after level 1", 1, GameCanvas.menuSelection);
		press('8');
		assertEquals("levels 3 to 5 stay locked", 0, GameCanvas.menuSelection);

		// A relaunch on a phone starts with empty fields: only record 7 knows the drill.
		emu.destroy();
		Arrays.fill(RandomSource.highScores, 0);
		Arrays.fill(RandomSource.unlockedLevels, (byte) 0);
		StartTest.toMainMenu(emu, Emulator.SOFT_LEFT);
		openFirstDrill();
		press('8');
		assertEquals("the unlocked level is saved", 1, GameCanvas.menuSelection);
		press('2');
		pickLevelAndWaitForIntro();
		assertEquals("the drill's intro shows the saved score", score / 10 * 10, RandomSource.highScores[0]);
		assertEquals(0, RandomSource.highScores[1]);

		press('5');
		StartTest.waitFor(() -> GameScreen.state == 2);
		press(Emulator.SOFT_RIGHT);
		press(Emulator.DOWN);
		press(Emulator.FIRE);
		press(Emulator.FIRE);
		StartTest.waitFor(() -> GameCanvas.screenState == 7);
		assertEquals("Quit comes back to the Training row", 5, GameCanvas.menuSelection);
	}
}

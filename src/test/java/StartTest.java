/*
 * Drives the game through the emulator from launch to the sound question (screen state 3), the
 * title (4) and the main menu (7), and exercises the save store directly. Each test gets a new
 * Emulator from the constructor and destroys it afterwards. The game runs on its own thread, so
 * waitFor polls for states. SpriteTest and TrainingTest reuse the static waitFor, tap and
 * toMainMenu helpers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;

/** Launch, the sound question, the title, the main menu and leaving the game; the save store. */
public class StartTest {
	private final Emulator emu;

	public StartTest() throws Exception {
		emu = new Emulator("GloftTO2007");
	}

	@After
	public void close() throws Exception {
		emu.destroy();
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 300 times at 50 ms, about 15 s. The final check lets a condition that turns
		// true on the last wait still pass.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** A key press and release, then the frame that reads it. */
	static void tap(Emulator emu, int key) throws Exception {
		emu.key(key);
		emu.frame();
	}

	/** Starts the game and answers the sound question with key, then leaves the title. */
	static void toMainMenu(Emulator emu, int soundKey) throws Exception {
		emu.start();
		waitFor(() -> GameCanvas.screenState == 3);
		tap(emu, soundKey);
		waitFor(() -> GameCanvas.screenState == 4);
		tap(emu, '5');
		waitFor(() -> GameCanvas.screenState == 7);
		emu.sync();
	}

	@Test
	public void launchAsksForSoundAndTitleOpensMainMenu() throws Exception {
		emu.start();
		waitFor(() -> GameCanvas.screenState == 3);
		tap(emu, Emulator.UP);
		emu.sync();
		assertEquals("an arrow does not answer the question", 3, GameCanvas.screenState);
		tap(emu, Emulator.SOFT_LEFT);
		waitFor(() -> GameCanvas.screenState == 4);
		assertEquals("left soft key: sound off", 1, GameCanvas.userOptions[0]);
		tap(emu, '5');
		waitFor(() -> GameCanvas.screenState == 7);

		// Destroying and starting the same emulator again gives a fresh launch, so the other soft
		// key can be checked on the sound question.
		emu.destroy();
		toMainMenu(emu, Emulator.SOFT_RIGHT);
		assertEquals("right soft key: sound on", 0, GameCanvas.userOptions[0]);
	}

	@Test
	public void exitAsksAndNoKeepsTheMenu() throws Exception {
		toMainMenu(emu, Emulator.SOFT_LEFT);
		int rows = GameCanvas.getStrings(1, 4, 13).length;
		// Steps down at most 12 times until the selection reaches the last row. The row count
		// comes from getStrings(1, 4, 13).
		for (int i = 0; i < 12 && GameCanvas.menuSelection != rows - 1; i++) {
			tap(emu, Emulator.DOWN);
		}
		tap(emu, Emulator.FIRE);
		emu.sync();
		// The left soft key answers the exit question with no, and the menu stays open; later the
		// right soft key stops the game.
		tap(emu, Emulator.SOFT_LEFT);
		emu.sync();
		assertEquals(7, GameCanvas.screenState);
		assertEquals("the selection is kept", rows - 1, GameCanvas.menuSelection);
		assertTrue(emu.running());
		tap(emu, Emulator.FIRE);
		emu.sync();
		tap(emu, Emulator.SOFT_RIGHT);
		waitFor(() -> !emu.running());
	}

	@Test
	public void saveStoreKeepsTheCareerRecord() throws Exception {
		emu.start();
		waitFor(() -> GameCanvas.screenState >= 3);
		// Clearing slot 2 first keeps the test from depending on a record left by an earlier run.
		GameCanvas.clearRecord(2);
		assertFalse(GameCanvas.hasRecord(2));
		GameCanvas.playerName = "ACE";
		GameCanvas.colorSlots[3] = 2;
		GameCanvas.currentWeek = 7;
		GameCanvas.saveOrLoadRecord(true, 2);
		assertTrue(GameCanvas.hasRecord(2));
		// Resetting the fields before the load proves the asserted values came back from the
		// store.
		GameCanvas.playerName = "";
		GameCanvas.colorSlots[3] = 0;
		GameCanvas.currentWeek = 0;
		GameCanvas.saveOrLoadRecord(false, 2);
		assertEquals("ACE", GameCanvas.playerName);
		assertEquals(2, GameCanvas.colorSlots[3]);
		assertEquals(7, GameCanvas.currentWeek);
		GameCanvas.clearRecord(2);
		assertFalse(GameCanvas.hasRecord(2));
	}
}

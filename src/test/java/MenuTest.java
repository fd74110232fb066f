/*
 * Drives the game's main menu through a headless Emulator and checks GameCanvas statics after each
 * step. Every test builds its own emulator, reaches the main menu, and opens a row with open(). It
 * then taps keys and reads the state. close() destroys whichever emulator the test left, so no
 * game loop outlives its test. Relaunches within one test reuse the in-memory record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The main menu's screens: options, help, about, the links row and the exhibition setup. */
public class MenuTest {
	/**
	 * Set per test, not in a constructor, because the links test builds two emulators with
	 * different JAD attributes.
	 */
	private Emulator emu;

	private void open(int row, int state) throws Exception {
		// The cursor may start on any row; the cap of 12 taps stops the loop if the row never
		// comes up.
		for (int i = 0; i < 12 && GameCanvas.menuSelection != row; i++) {
			StartTest.tap(emu, Emulator.DOWN);
		}
		StartTest.tap(emu, Emulator.FIRE);
		StartTest.waitFor(() -> GameCanvas.screenState == state);
		// Paints one frame, so the new screen's paint code runs before the test reads what it set.
		emu.frame();
	}

	@After
	public void close() throws Exception {
		emu.destroy();
	}

	@Test
	public void optionsWrapAndComeBackAfterRelaunch() throws Exception {
		emu = new Emulator("GloftTO2007");
		StartTest.toMainMenu(emu, Emulator.SOFT_LEFT);
		open(6, 26);
		StartTest.tap(emu, Emulator.DOWN);
		int games = GameCanvas.userOptions[1];
		// Steps the games option from its current index up to 4 (6 games); from index 1 that is
		// three taps.
		for (int i = games; i < 4; i++) {
			StartTest.tap(emu, Emulator.RIGHT);
		}
		assertEquals("games at 6", 4, GameCanvas.userOptions[1]);
		StartTest.tap(emu, Emulator.RIGHT);
		emu.sync();
		assertEquals("RIGHT on the last value wraps to 2 games", 0, GameCanvas.userOptions[1]);
		// From 0 one more RIGHT gives index 1, the value the relaunch below must read back.
		StartTest.tap(emu, Emulator.RIGHT);
		StartTest.tap(emu, Emulator.SOFT_LEFT);
		StartTest.waitFor(() -> GameCanvas.screenState == 7);
		assertEquals("back keeps the Options row", 6, GameCanvas.menuSelection);

		emu.destroy();
		// Statics survive destroy() in this JVM, so 3 is written over the option; reading 1 back
		// proves it came from the record store.
		GameCanvas.userOptions[1] = 3;
		StartTest.toMainMenu(emu, Emulator.SOFT_LEFT);
		assertEquals("the saved option is read back at the title", 1, GameCanvas.userOptions[1]);
	}

	@Test
	public void helpPagesTurnAndCreditsShowTheVersion() throws Exception {
		emu = new Emulator("GloftTO2007");
		StartTest.toMainMenu(emu, Emulator.SOFT_LEFT);
		open(7, 39);
		StartTest.tap(emu, Emulator.RIGHT);
		StartTest.tap(emu, Emulator.RIGHT);
		StartTest.tap(emu, Emulator.LEFT);
		emu.frame();
		StartTest.tap(emu, Emulator.SOFT_LEFT);
		StartTest.waitFor(() -> GameCanvas.screenState == 7);
		assertEquals(7, GameCanvas.menuSelection);
		open(8, 40);
		emu.frame();
		String[] lines = GameCanvas.creditsLines;
		assertTrue(lines[2], lines[2].endsWith("  1.0.0"));
	}

	@Test
	public void linksRowOnlyForAPropertyNotDeleted() throws Exception {
		// Baseline of 10 rows. A Link attribute valued "del" or empty must not add a row.
		emu = new Emulator("GloftTO2007", "Link-4", "del", "Link-12", "");
		StartTest.toMainMenu(emu, Emulator.SOFT_LEFT);
		assertEquals("a deleted link and an empty one add no row", 10, menuRows());

		emu.destroy();
		emu = new Emulator("GloftTO2007", "Link-4", "http://localhost/more");
		StartTest.toMainMenu(emu, Emulator.SOFT_LEFT);
		assertEquals(11, menuRows());
		// With the link row present, row 6 opens state 38, a one-item list, instead of the options
		// screen's 26.
		open(6, 38);
		assertEquals(1, menuRows());
		StartTest.tap(emu, Emulator.SOFT_LEFT);
		StartTest.waitFor(() -> GameCanvas.screenState == 7);
		// Statics outlive a relaunch in this JVM, unlike on a phone: the next test starts without links.
		GameCanvas.extraUnlocked = false;
	}

	/** Exhibition (main menu row 1) in singles (0) or doubles (1), up to the player picks. */
	private void openExhibitionPicks(int doubles) throws Exception {
		emu = new Emulator("GloftTO2007");
		StartTest.toMainMenu(emu, Emulator.SOFT_LEFT);
		open(1, 12);
		// One RIGHT switches between singles and doubles.
		if (GameCanvas.matchOptions[0] != doubles) {
			StartTest.tap(emu, Emulator.RIGHT);
		}
		assertEquals(doubles, GameCanvas.matchOptions[0]);
		StartTest.tap(emu, Emulator.FIRE);
		StartTest.waitFor(() -> GameCanvas.screenState == 13);
	}

	@Test
	public void exhibitionSinglesOpponentIsNotThePlayer() throws Exception {
		openExhibitionPicks(0);
		int first = GameCanvas.menuSelection;
		StartTest.tap(emu, Emulator.FIRE);
		StartTest.tap(emu, Emulator.FIRE);
		StartTest.waitFor(() -> GameCanvas.screenState == 8);
		assertEquals(first, GameCanvas.playerId);
		// After a pick the cursor moves on one, so a first pick of 9 leaves the opponent at 0.
		assertEquals("the cursor left the picked player", (first + 1) % 10, GameCanvas.opponentId);
	}

	@Test
	public void exhibitionDoublesPicksFourPlayersAndSkipsPickedOnes() throws Exception {
		openExhibitionPicks(1);
		int first = GameCanvas.menuSelection;
		StartTest.tap(emu, Emulator.FIRE);
		StartTest.tap(emu, Emulator.LEFT);
		// The cursor sits on first + 1 after the pick, so LEFT skips the picked player. With first
		// 3 it lands on 2.
		assertEquals("the cursor passes over the picked player", (first + 9) % 10, GameCanvas.menuSelection);
		int second = GameCanvas.menuSelection;
		StartTest.tap(emu, Emulator.FIRE);
		StartTest.tap(emu, Emulator.FIRE);
		int third = GameCanvas.doublesPicks[2];
		StartTest.tap(emu, Emulator.FIRE);
		StartTest.waitFor(() -> GameCanvas.screenState == 8);
		assertEquals(first, GameCanvas.playerId);
		assertEquals(second, GameCanvas.partnerId);
		assertEquals(third, GameCanvas.opponentId);
		assertTrue(GameCanvas.opponentPartnerId != first && GameCanvas.opponentPartnerId != third);
	}

	private static int menuRows() throws Exception {
		// listItems is private; its length is the row count of the list on screen.
		java.lang.reflect.Field field = GameCanvas.class.getDeclaredField("listItems");
		field.setAccessible(true);
		return ((String[]) field.get(null)).length;
	}
}

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/*
 * Checks the built packs through the game's own readers: the boot load reads /d0 (loadTables), /d2 (string
 * tables 0 and 1, loadNameLists) and /ads (string table 4); the match's table 2 is read here from /d1.
 */
public class ResourcesTest {
	private static Emulator emulator;

	@BeforeClass
	public static void boot() throws Exception {
		emulator = new Emulator("GloftTO2007");
		emulator.start();
		// The splash lasts at least 3 s; then the sound question (state 3) waits for a key with no pack open.
		long end = System.currentTimeMillis() + 30000;
		while (GameCanvas.screenState != 3) {
			assertTrue("the boot load did not finish", System.currentTimeMillis() < end);
			emulator.frame();
		}
	}

	@AfterClass
	public static void close() throws Exception {
		emulator.destroy();
	}

	@Test
	public void stringTables() {
		assertEquals("Main menu", GameCanvas.getString(1, 3));
		assertEquals("Back", GameCanvas.getString(0, 2));
		assertEquals("Link-13", GameCanvas.getString(4, 15));
		String credits = GameCanvas.getString(1, 191);
		assertTrue(credits.length() - credits.replace("\n", "").length() + 1 >= 20);
		GameCanvas.loadResources("/d1", true);
		GameCanvas.loadStringTable(2, GameCanvas.readResource(1, null), GameCanvas.readResource(2, null));
		GameCanvas.closeResources();
		assertEquals("Tie-break", GameCanvas.getString(2, 62));
	}

	@Test
	public void tables() throws Exception {
		assertEquals(14, GameCanvas.tournamentTable.length);
		for (int[] tournament : GameCanvas.tournamentTable) {
			assertTrue(tournament.length == 7 && tournament[0] <= 2 && tournament[5] <= 4);
		}
		int[][] perPlayer = { GameCanvas.playerWeights, GameCanvas.playerRanks, GameCanvas.playerHeights,
				GameCanvas.playerCategories, GameCanvas.playerRatings };
		for (int[] values : perPlayer) {
			assertEquals(11, values.length);
		}
		assertEquals(11, GameCanvas.baseStatsA.length);
		assertEquals(10, GameCanvas.baseStatsB.length);
		int[][][] stats = { GameCanvas.baseStatsA, GameCanvas.baseStatsB, GameCanvas.styleStats };
		for (int[][] table : stats) {
			for (int[] row : table) {
				for (int stat : row) {
					assertTrue(row.length == 5 && stat >= 1 && stat <= 5);
				}
			}
		}
		assertEquals(3, GameCanvas.difficultyBonusA.length);
		assertEquals(3, GameCanvas.difficultyBonusB.length);
		int[][] weeks = privateTable("weekEvents");
		assertEquals(52, weeks.length);
		for (int[] week : weeks) {
			// updateEventChoice offers one or two events a week.
			int events = (week[0] >= 0 ? 1 : 0) + (week[1] >= 0 ? 1 : 0) + (week[2] >= 0 ? 1 : 0);
			assertTrue(events == 1 || events == 2);
		}
		assertEquals(13, privateTable("eventStats").length);
		assertEquals(5, GameScreen.lineShapes.length);
		assertEquals(9, GameScreen.surfaceData.length);
		assertEquals(5, GameData.runSpeedTable.length);
		assertEquals(5, GameData.shotProfiles.length);
		assertEquals(3, GameData.aiDifficultySettings.length);
		assertEquals(5, GameData.trainingDrills.length);
		assertEquals(4, GameData.table2781.length);
		assertEquals(3, GameData.table2165.length);
	}

	private static int[][] privateTable(String name) throws Exception {
		Field field = GameCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		return (int[][]) field.get(null);
	}

	@Test
	public void nationsSortAlphabetically() {
		// Nations 0..10: Spain, France, Sweden, Chile, Norway, Japan, Brazil, Canada, Italy, Poland, Russia.
		assertArrayEquals(new int[] { 6, 7, 3, 1, 8, 5, 4, 9, 10, 0, 2 }, GameCanvas.nameOrder);
	}
}

/*
 * Holds the gameplay tables that GameCanvas.loadTables decodes from the data pack; the match and
 * training classes read them. A table that no code reads is named by its record position in that
 * pack.
 */
public final class GameData {
	static int[] runSpeedTable;
	static int[] shotCurveTable;
	static int[] table1646;
	static int[] table1657;
	static int[] table1668;
	static int[] table1679;
	static int[] table1690;
	static int[] table1701;
	static int[] table1712;
	static int[] table1723;
	static int[] table1734;
	static int[] table1745;
	static int[] table1756;
	static int[] table1767;
	static int[] table1778;
	static int[] table1789;
	static int[] table1800;
	static int[] table1822;
	static int[] table1833;
	static int[] table1844;
	static int[][] shotProfiles;
	static int[] trainingBallFrames;
	static int[] trainingMeterSteps;
	static int[] trainingTargetRadii;
	static int[] table1931;
	static int[] table1942;
	static int[][] table1953;
	static int[][] table2036;
	static int[][] table2119;
	static int[] table2154;
	static int[][][][] table2165;
	static int[][] table2648;
	static int[][] aiDifficultySettings;
	static int[][] trainingDrills;
	static int[][][] table2781;
}

/*
 * Holds the gameplay tables that GameCanvas.loadTables decodes from the data pack, named by their
 * record position in that pack; the match and training classes read them.
 */
public final class GameData {
	static int[] table1624;
	static int[] table1635;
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
	static int[][] table1855;
	static int[] table1898;
	static int[] table1909;
	static int[] table1920;
	static int[] table1931;
	static int[] table1942;
	static int[][] table1953;
	static int[][] table2036;
	static int[][] table2119;
	static int[] table2154;
	static int[][][][] table2165;
	static int[][] table2648;
	static int[][] table2683;
	static int[][] table2710;
	static int[][][] table2781;
}

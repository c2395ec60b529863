/*
 * Allocates one shared byte grid of 19 rows by 32 columns when the class loads.
 */
package unnamed;

public final class TileGrid {
	public static byte cols = 32;
	public static byte rows = 19;
	public static byte[][] grid;
	
	static {
		grid = new byte[rows][cols];
	}
}

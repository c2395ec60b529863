/*
 * Pairs a faction id and remaining turns per object with one class-wide count.
 */
package unnamed;

public final class UnitStats {
	public static byte count;
	public byte factionId;
	public byte turnsLeft;
}

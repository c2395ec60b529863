package unnamed;

/**
 * Plain data holder; the battle AI reads units up to unitCount entries.
 */
public final class Faction{

	public byte teamId;
	public short power;
	public String label;
	public byte unitCount;
	public City[] units;
	public byte reserveCount;
	public short[] costs;
}

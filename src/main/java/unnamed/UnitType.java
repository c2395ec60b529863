package unnamed;

/**
 * A weapon or armour: name, price and bonus in percent.
 */
public final class UnitType {
	public String name;
	public short cost;
	public byte bonusPercent;

	/**
	 * Both values are narrowed; a bonus above 127 wraps negative.
	 */
	public UnitType(String name, int cost, int bonusPercent) {
		this.name = name;
		this.cost = (short) cost;
		this.bonusPercent = (byte) bonusPercent;
	}
}

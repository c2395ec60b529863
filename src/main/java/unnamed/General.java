package unnamed;

/**
 * A general: stats, troops, equipment and where he first appears.
 */
public final class General {
	public short id;
	public String name;
	public byte troopType;
	public byte level;
	public short rankPoints;
	public short troops;
	public byte health;
	public byte maxHealth;
	public byte strength;
	public byte intellect;
	public byte command;
	public byte loyalty;
	public byte weapon;
	public byte armor;
	/**
	 * In this year GameData.prepareTurn puts him into his city's hidden list.
	 */
	public short debutYear;
	public byte cityIndex;
	public boolean selected;
}

package unnamed;

public final class GameSave
{
  /**
   * Ids of the swords a shop table offers.
   */
  public byte[] swordIds;
  public byte[] bladeIds;
  public byte[] polearmIds;
  public byte[] armorIds;
}

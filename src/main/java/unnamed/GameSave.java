package unnamed;

public final class GameSave
{
  /**
   * Digits of an amount being entered when the game is saved.
   */
  public byte[] swordIds;
  public byte[] bladeIds;
  public byte[] polearmIds;
  public byte[] armorIds;
}

package unnamed;

public final class GameSave
{
  /**
   * Digits of an amount being entered when the game is saved.
   */
  public byte[] savedDigits;
  public byte[] savedHistory;
  public byte[] savedCounts;
  public byte[] savedFlags;
}

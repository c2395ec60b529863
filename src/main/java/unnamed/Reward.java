package unnamed;

/**
 * Pairs a level with an amount.
 */
public final class Reward
{
  public byte previous;
  public short distance;
}

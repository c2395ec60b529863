package unnamed;

/**
 * Pairs a previous node with a distance.
 */
public final class Reward
{
  public byte previous;
  public short distance;
}

package unnamed;

/**
 * Holds a kind code, two cities and one general.
 */
public final class Slot2
{
    public byte kind;
    public City first;
    public City second;
    public General item;
}

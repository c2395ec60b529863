package unnamed;

/**
 * A neighbor code paired with a short cost.
 */
public final class Slot{
    public byte neighbor;
    public short cost;

    public Slot() {
    }

    
}

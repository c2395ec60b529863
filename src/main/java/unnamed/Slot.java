package unnamed;

/**
 * A kind code paired with a short value.
 */
public final class Slot{
    public byte neighbor;
    public short cost;

    public Slot() {
    }

    
}

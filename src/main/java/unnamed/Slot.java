package unnamed;

/**
 * A kind code paired with a short value.
 */
public final class Slot{
    public byte kind;
    public short value;

    public Slot() {
    }

    
}

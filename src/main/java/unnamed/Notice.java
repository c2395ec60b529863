package unnamed;

/**
 * Plain data holder of a level, a kind, a value and text.
 */
public final class Notice {
   public byte level;
   public short kind;
   public short value;
   public String text;
}

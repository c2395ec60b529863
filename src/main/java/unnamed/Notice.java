package unnamed;

/**
 * Plain data holder of a level, a kind, a value and text.
 */
public final class Notice {
   public byte month;
   public short rulerId;
   public short year;
   public String rulerName;
}

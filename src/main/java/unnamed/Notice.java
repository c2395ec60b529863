package unnamed;

/**
 * Plain data holder of a month, a ruler id, a year and ruler name.
 */
public final class Notice {
   public byte month;
   public short rulerId;
   public short year;
   public String rulerName;
}

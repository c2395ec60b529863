package unnamed;

public final class City {
   public byte cityId;
   public String name;
   public short ownerId;
   public String lordName;
   public short governorId;
   public String governorName;
   public byte rule;
   public short money;
   public short food;
   public short agriculture;
   public short commerce;
   public int population;
   public byte disasterPrevention;
   public byte generalCount;
   public byte hiddenCount;
   public byte wandererCount;
   public short troops;
   public short reserveTroops;
   public byte treasures;
   public byte facilities;
   public byte shopTable;
   public byte battleShopTable;
   public General[] generals;
   public General[] hiddenGenerals;
   public General[] wanderers;
   public byte[] neighbourIds;
   public byte neighbourCount;

   public City(byte cityId, String name) {
      this.cityId = cityId;
      this.name = name;
   }

   /**
    * Adds the scaled yield, capped at 9999; the int sum is computed before the cap so the short
    * can't overflow. Money is scaled by commerce here, and food by agriculture below.
    */
   public final void produceMoney() {
      int total;
      if((total = this.money + GameData.rules.calcIncome(this.commerce, this.rule, this.population)) > 9999) {
         this.money = 9999;
      } else {
         this.money = (short)total;
      }

   }

   /**
    * Same as produceMoney: the food total is capped at 9999.
    */
   public final void produceFood() {
      int total;
      if((total = this.food + GameData.rules.calcIncome(this.agriculture, this.rule, this.population)) > 9999) {
         this.food = 9999;
      } else {
         this.food = (short)total;
      }

   }
}

package unnamed;

public final class City {
   public byte cityId;
   public String name;
   public short ownerId;
   public String lordName;
   public short soldiers;
   public String governorName;
   public byte population;
   public short grain;
   public short gold;
   public short grainRate;
   public short goldRate;
   public int randomSeed;
   public byte commerceLevel;
   public byte agricultureLevel;
   public byte defenseLevel;
   public byte moraleLevel;
   public short wallLevel;
   public short horses;
   public byte tradeLevel;
   public byte educationLevel;
   public byte disasterLevel;
   public byte loyalty;
   public General[] generals;
   public General[] officers;
   public General[] wanderers;
   public byte[] garrisonData;
   public byte cityFlags;

   public City(byte i, String s) {
      this.cityId = i;
      this.name = s;
   }

   /**
    * Adds the scaled yield, capped at 9999; the int sum is computed before the cap so the short
    * can't overflow. Grain is scaled by goldRate here, and gold by grainRate below.
    */
   public final void produceGrain() {
      int i;
      if((i = this.grain + GameData.random.calcIncome((int)this.goldRate, (int)this.population, this.randomSeed)) > 9999) {
         this.grain = 9999;
      } else {
         this.grain = (short)i;
      }

   }

   /**
    * Same as produceGrain: the gold total is capped at 9999.
    */
   public final void produceGold() {
      int i;
      if((i = this.gold + GameData.random.calcIncome((int)this.grainRate, (int)this.population, this.randomSeed)) > 9999) {
         this.gold = 9999;
      } else {
         this.gold = (short)i;
      }

   }
}

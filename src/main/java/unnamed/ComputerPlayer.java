/*
 * Picks one action per call for a computer-controlled faction and records it in the inherited
 * battle record: an action type, plus the attacker city, the target city or the acting unit. Most
 * pickers first roll GameData.rules.next() and often return with nothing chosen. Otherwise they
 * scan the faction's cities in order and take the first one that fits. For an attack, pickTarget
 * scores each hostile neighbour with scoreAttack and stores the best pair, and pickTier may then
 * cancel the attack by a roll. pickGroup reads the attacker and target that pickTarget stored and
 * draws units from the attacker until their troops outweigh the defender's by a random goal. The
 * remaining helpers act on a city directly through inherited methods such as recruitWanderer,
 * searchCity and investFarming.
 */
package unnamed;

public final class ComputerPlayer extends AiController2
{
  public ComputerPlayer(GameThread thread, GameMain gameMain)
  {
    super(thread, gameMain);
  }

  public final void chooseAction(Faction faction)
  {
  }

  /**
   * Returns the attacker's usable troops minus the defender's troops, where usable troops are
   * capped by the food capacity. A target with ownerId 0 loses 2500 more. For example, troops 3000
   * and food 900 give a capacity of 900/4*1000/45 = 5000, so the score is 3000 minus the target's
   * troops; against an ownerless target with 1200 troops that is 1800 - 2500 = -700.
   */
  public final int scoreAttack(City source, City target)
  {
    int score;
    // Food is turned into a troop capacity, and the attacker's strength is capped by it. For
    // example, food 90 gives 90/4*1000/45 = 22*1000/45 = 488.
    if (source.food / 4 * 1000 / 45 >= source.troops)
      score = source.troops - target.troops;
    else
      score = source.food / 4 * 1000 / 45 - target.troops;

    if (target.ownerId == 0) {
      score -= 2500;
    }
    return score;
  }

  /**
   * Returns the best score found, or -1001 when no source and target pair exists. Only a score of
   * at least -1000 is written to battle as action 3. Because the comparison is strict, the first
   * pair scanned wins a tie. If any alliance entry carries this faction's id, cities owned by
   * game.faction's owner are never targeted.
   */
  public final int pickTarget(Faction faction)
  {
    City bestSource = null; City bestTarget = null;

    int bestScore = -1001; int alliedWithPlayer = 0;
    for (byte k = 0; k < UnitStats.count; k++) {
      if (GameData.alliances[k].factionId == faction.factionId)
      {
        alliedWithPlayer = 1;
        break;
      }
    }
    for (byte i = 0; i < faction.cityCount; i++)
    {
      City source = faction.cities[i];
      // A source needs more than two units, because pickGroup keeps drawing only while more than
      // one unit is left in the city.
      if (source.generalCount <= 2)
      {
        continue;
      }
      for (byte j = 0; j < source.neighbourCount; j++)
      {
        City target = GameData.cities[source.neighbourIds[j]];
        if (source.ownerId == target.ownerId) {
          continue;
        }
        if ((alliedWithPlayer != 0) && (target.ownerId == this.game.faction.ownerId))
        {
          continue;
        }
        int score = scoreAttack(source, target);
        if (score > bestScore)
        {
          bestScore = score;
          bestSource = source;
          bestTarget = target;
        }
      }
    }
    if (bestScore >= -1000) {
      this.battle.actionType = 3;
      this.battle.attacker = bestSource;
      this.battle.target = bestTarget;
    }
    return bestScore;
  }

  /**
   * Tier is score/1000, and any negative score is tier -1. A roll of next() % 250 above the tier's
   * threshold cancels the action by setting actionType to -1. For example, score 2400 gives tier 2
   * and threshold 50, so rolls 51 to 249 cancel it; tiers 4 and above use 80.
   */
  public final int pickTier(int score)
  {
    int tier;
    if (score < 0)
      tier = -1;
    else {
      tier = score / 1000;
    }
    int threshold;
    switch (tier)
    {
    default:
      threshold = 80;
      break;
    case -1:
      threshold = 5;
      break;
    case 0:
      threshold = 10;
      break;
    case 1:
      threshold = 20;
      break;
    case 2:
      threshold = 50;
      break;
    case 3:
      threshold = 70;
    }

    if (GameData.rules.next() % 250 > threshold) {
      this.battle.actionType = -1;
    }

    return tier;
  }

  /**
   * Makes the unit in slot 0 the governor, so generals[0] must not be null.
   */
  public final void setTownLeader(City city, General[] generals, byte count) {
    city.governorId = generals[0].id;
    city.governorName = generals[0].name;
  }

  /**
   * Swaps the unit whose id equals the attacking city's ownerId into army[0], checking only the
   * first size entries; if no unit matches, the order is left unchanged.
   */
  public final void moveOwnerUnitFirst(General[] army, byte size) {
    for (int k = 0; k < size; k++)
    {
      if (army[k].id != this.battle.attacker.ownerId)
      {
        continue;
      }
      General tmp = army[0];
      army[0] = army[k];
      army[k] = tmp;
      return;
    }
  }

  /**
   * Each pass draws a random slot that is still available, moves its unit into army and adds its
   * troops to balance, which starts at minus the defender's troops. Drawing stops once balance
   * reaches goal or one unit remains. Returns the number of units picked. For example, tier 0
   * makes goal -2000, -1000 or 0; against 1500 defenders with goal -1000, a first pick of 600
   * troops gives -900 and stops there.
   */
  public final byte pickGroup(General[] army, int tier)
  {
    // One flag per slot; 10 is the same slot limit that moveTo and recruitOrSearch check.
    byte[] available = { 1, 1, 1, 1, 1, 
      1, 1, 1, 1, 1 };

    byte generalsLeft = this.battle.attacker.generalCount;
    int balance = -1 * this.battle.target.troops;
    byte picked = 0;
    // index is never reset between draws, so each walk counts free slots starting from the last
    // slot taken and wraps at the city's unit count.
    int index = 0;

    // The troop goal is drawn from -2 up to tier, times 1000, so a negative goal can stop after the
    // first pick.
    int goal = (GameData.rules.next() % (tier + 3) - 2) * 1000;

    while (generalsLeft > 1)
    {
      int counted = 0;
      // Draws uniformly among the slots still held, since each taken slot's available entry becomes
      // 0.
      int pick = GameData.rules.next() % generalsLeft + 1;
      // walk over the slots not drawn yet until the drawn position is reached
      while ((counted += available[index]) != pick)
      {
        index++;
        if (index == this.battle.attacker.generalCount)
          index = 0;
      }
      army[picked] = this.battle.attacker.generals[index];
      this.battle.attacker.generals[index] = null;
      balance += army[picked].troops;
      picked++;
      available[index] = 0;
      generalsLeft--;

      if (balance >= goal)
        break;
    }

    this.battle.attacker.generalCount = generalsLeft;
    fillSlots(this.battle.attacker, this.battle.attacker.generals, generalsLeft);

    if (this.battle.attacker.generals[0] == null)
    {
      setTownLeader(this.battle.attacker, this.battle.attacker.generals, generalsLeft);
    }

    moveOwnerUnitFirst(army, picked);

    return picked;
  }

  /**
   * Moves up to count units from the end of the target city's list onto the end of the attacker's
   * list, carrying their troops with them, and stops early once the attacker holds 10. With the
   * roles selectMove stores, units flow from the giver to the city short of units. count must not
   * exceed the target's unit count.
   */
  public final void moveTo(int count)
  {
    for (int k = 0; k < count; k++)
    {
      // Decrementing first makes generalCount index the last occupied slot.
      this.battle.target.generalCount--;

      this.battle.attacker.generals[this.battle.attacker.generalCount] = this.battle.
        target.generals[this.battle.target.generalCount];
      short troops = this.battle.attacker.generals[this.battle.attacker.generalCount].
        troops;

      this.battle.attacker.troops += troops;
      this.battle.target.troops -= troops;

      this.battle.target.generals[this.battle.target.generalCount] = null;
      this.battle.attacker.generalCount++;

      if (this.battle.attacker.generalCount >= 10)
      {
        return;
      }
    }
  }

  /**
   * A random unit of the city acts. It recruits a random wanderer while the city has fewer than 10
   * units and at least one wanderer; otherwise it searches.
   */
  public final void recruitOrSearch(City city) {
    // Needs at least one unit in city, or the modulo divides by zero.
    byte index = (byte)(GameData.rules.next() % city.generalCount);
    General general = city.generals[index];
    if ((city.generalCount < 10) && (city.wandererCount > 0))
    {
      byte place = (byte)(GameData.rules.next() % city.wandererCount);
      recruitWanderer(city, general, city.wanderers[place]);
    }
    else
    {
      searchCity(city, general);
    }
  }

  /**
   * Proceeds only when the roll is 0. Chooses the first city whose troops fall below 1000 per
   * unit, that has at least 50 money or some reserve troops, and that borders a city with another
   * owner. For example, 3 units and 2400 troops is below 3000, so that city qualifies.
   */
  public final void executeAction(Faction faction)
  {
    if (GameData.rules.next() % 3 > 0)
    {
      return;
    }
    for (byte i = 0; i < faction.cityCount; i++)
    {
      City city = faction.cities[i];
      if (city.troops >= city.generalCount * 1000)
      {
        continue;
      }
      if ((city.money < 50) && (city.reserveTroops <= 0))
      {
        continue;
      }
      for (byte j = 0; j < city.neighbourCount; j++)
      {
        City neighbour = GameData.cities[city.neighbourIds[j]];
        if (neighbour.ownerId == city.ownerId) {
          continue;
        }
        this.battle.actionType = 2;
        this.battle.attacker = city;
        return;
      }
    }
  }

  /**
   * Returns how many units should move into a city short of units, storing action 1 with attacker
   * as that city and target as the giver. Only cities bordering both friendly and foreign cities
   * qualify, and the whole scan returns 0 at the first city that does not.
   */
  public final int selectMove(Faction faction)
  {
    if (GameData.rules.next() % 3 > 0)
    {
      return 0;
    }
    for (byte i = 0; i < faction.cityCount; i++)
    {
      City city = faction.cities[i];
      // Bit 1 marks a friendly neighbour and bit 2 a foreign one, so the value 3 means the city
      // has both.
      byte borderFlags = 0;
      byte j;
      for (j = 0; j < city.neighbourCount; j++)
      {
        City neighbour = GameData.cities[city.neighbourIds[j]];
        if (neighbour.ownerId == city.ownerId) {
          borderFlags |= 0x1;
        } else
        {
          borderFlags |= 0x2;
        }
        if (borderFlags == 3) {
          break;
        }
      }
      if (j >= city.neighbourCount)
      {
        return 0;
      }
      City giver;
      if (city.generalCount < 3)
      {
        // A city with fewer than three units takes from any friendly neighbour with more than one.
        // If that giver is itself on a border, it needs at least four units: with 7 units against
        // 2, it gives (7-2)/2 = 2.
        for (j = 0; j < city.neighbourCount; j++)
        {
          giver = GameData.cities[city.neighbourIds[j]];
          if (giver.ownerId != city.ownerId)
          {
            continue;
          }
          if (giver.generalCount <= 1)
          {
            continue;
          }
          int count;
          if (hasForeignNeighbour(giver))
          {
            if (giver.generalCount < 4)
            {
              continue;
            }
            // A city with a foreign neighbour keeps half the difference; otherwise all but one unit
            // may move.
            count = (giver.generalCount - city.generalCount) / 2;
          }
          else {
            count = giver.generalCount - 1;
          }
          this.battle.actionType = 1;
          this.battle.attacker = city;
          this.battle.target = giver;

          return count;
        }
      }
      else if (city.generalCount < 6)
      {
        // A city with three to five units takes only from an interior neighbour with more than two
        // units, which gives all but two of them.
        for (j = 0; j < city.neighbourCount; j++)
        {
          giver = GameData.cities[city.neighbourIds[j]];
          if (giver.ownerId != city.ownerId)
          {
            continue;
          }
          if (giver.generalCount <= 2)
          {
            continue;
          }
          if (hasForeignNeighbour(giver))
          {
            continue;
          }
          this.battle.actionType = 1;
          this.battle.attacker = city;
          this.battle.target = giver;

          return giver.generalCount - 2;
        }
      }
    }
    return 0;
  }

  /**
   * Proceeds only when the roll is 0. Looks for a border city with facility bit 4 and at least 100
   * money, then picks its first unit whose health is more than 40 below its maximum, as action 19.
   * With maxHealth 100, health 55 qualifies and health 60 does not.
   */
  public final void useHealing(Faction faction)
  {
    if (GameData.rules.next() % 3 > 0)
    {
      return;
    }
    for (byte i = 0; i < faction.cityCount; i++)
    {
      City city = faction.cities[i];
      // Bit 4 of facilities gates healing, and bit 8 gates conversion in convertResources.
      if ((city.facilities & 0x4) != 4)
      {
        continue;
      }
      if (city.money < 100)
      {
        continue;
      }
      if (!hasForeignNeighbour(city))
      {
        continue;
      }

      for (byte j = 0; j < city.generalCount; j++)
      {
        if (city.generals[j].maxHealth - 40 <= city.generals[j].health)
        {
          continue;
        }
        this.battle.actionType = 19;
        this.battle.attacker = city;
        this.battle.actor = city.generals[j];
        return;
      }
    }
  }

  /**
   * Proceeds only when the roll is 0 modulo 5. Takes a city with at least 200 money or any
   * treasures, and picks its first unit with loyalty below 50 as action 8.
   */
  public final void restock(Faction faction)
  {
    if (GameData.rules.next() % 5 > 0)
    {
      return;
    }

    for (byte i = 0; i < faction.cityCount; i++)
    {
      City city = faction.cities[i];
      if ((city.money < 200) && (city.treasures == 0))
      {
        continue;
      }
      for (byte j = 0; j < city.generalCount; j++)
      {
        if (city.generals[j].loyalty >= 50)
        {
          continue;
        }
        this.battle.actionType = 8;
        this.battle.attacker = city;
        this.battle.actor = city.generals[j];
        return;
      }
    }
  }

  /**
   * Looks for a border city whose money plus food is under 400. Its supplier is the first
   * neighbour that is either a border city with at least 1500 combined (returns mode 1) or an
   * interior city with at least 800 (returns mode 0). Stores action 12, with the needy city as
   * attacker and the supplier as target.
   */
  public final int selectTransport(Faction faction)
  {
    if (GameData.rules.next() % 3 > 0)
    {
      return 0;
    }

    for (byte i = 0; i < faction.cityCount; i++)
    {
      City city = faction.cities[i];
      if (!hasForeignNeighbour(city))
      {
        continue;
      }
      if (city.money + city.food >= 400)
      {
        continue;
      }

      for (byte j = 0; j < city.neighbourCount; j++)
      {
        City neighbour = GameData.cities[city.neighbourIds[j]];
        int mode;
        if ((hasForeignNeighbour(neighbour)) && 
          (neighbour.money + neighbour.food >= 1500))
          mode = 1;
        else {
          if ((hasForeignNeighbour(neighbour)) || 
            (neighbour.money + neighbour.food < 800)) {
            continue;
          }
          mode = 0;
        }
        this.battle.actionType = 12;
        this.battle.attacker = city;
        this.battle.target = neighbour;
        return mode;
      }
    }
    return 0;
  }

  /**
   * The money branch is checked first, so the food branch runs only when the money test fails. For
   * example, money 80 and food 600 become money 230 and food 400.
   */
  public final boolean convertResources(City city)
  {
    if ((city.facilities & 0x8) != 8)
    {
      return false;
    }
    if ((city.money < 100) && (city.food > 500))
    {
      city.food -= 200;
      city.money += 150;

      return true;
    }

    if ((city.food < 200) && (city.money > 500))
    {
      city.money -= 200;
      // 200 money buys 266 food, while 200 food buys only 150 money.
      city.food += 266;

      return true;
    }

    return false;
  }

  /**
   * Makes up to 10 random picks among cities 1 to 36, then falls back to an ordered scan. A city
   * is suitable if it has another owner and is not a lone city whose owner is also its governor.
   * Returns false only when no city is suitable. The least loyal unit there is then enticed away
   * when the own city has room and loyalty is below 15, or below 35 on a coin flip; otherwise
   * discord is sown.
   */
  public final boolean tryDiscordOrEntice(City city)
  {
    City targetCity = null;

    byte k = 0;
    for (k = 0; k < 10; k++)
    {
      targetCity = GameData.cities[GameData.rules.next() % 36 + 1];
      if ((targetCity.ownerId != city.ownerId) && 
        ((targetCity.ownerId != targetCity.governorId) || (targetCity.generalCount > 1)))
      {
        break;
      }
    }
    if (k >= 10)
    {
      // fall back to the first suitable city in order
      for (k = 1; k < 37; k++)
      {
        targetCity = GameData.cities[k];
        if (targetCity.ownerId == city.ownerId)
        {
          continue;
        }
        if ((targetCity.ownerId == targetCity.governorId) && (targetCity.generalCount <= 1))
        {
          continue;
        }
        break;
      }
    }
    // After a successful random pick k is below 10, so only a failed ordered scan reaches 37.
    if (k >= 37)
    {
      return false;
    }
    // Finds the least loyal unit in the target city; low loyalty makes a transfer likelier than
    // sowDiscord.
    byte minLoyalty = targetCity.generals[0].loyalty;
    General target = targetCity.generals[0];
    for (k = 1; k < targetCity.generalCount; k++)
    {
      if (targetCity.generals[k].loyalty >= minLoyalty)
      {
        continue;
      }
      minLoyalty = targetCity.generals[k].loyalty;
      target = targetCity.generals[k];
    }

    k = (byte)(GameData.rules.next() % city.generalCount);
    General general = city.generals[k];
    if ((city.generalCount < 10) && ((minLoyalty < 15) || 
      (minLoyalty < 35) && (GameData.rules.next() % 2 > 0)))
    {
      transferUnit(city, targetCity, general, target);
    }
    else {
      sowDiscord(targetCity, general, target);
    }
    return true;
  }

  /**
   * Redraws until it lands on an investment whose stat is still below its cap. The caps are 999
   * for agriculture and commerce, 990000 for population and 99 for disaster prevention.
   */
  public final void investInCity(City city) {
    byte i = (byte)(GameData.rules.next() % city.generalCount);
    General general = city.generals[i];
    while (true)
    {
      int choice = GameData.rules.next() % 4;
      if ((choice == 0) && (city.agriculture < 999))
      {
        investFarming(city, general);
        break; } if ((choice == 1) && (city.commerce < 999))
      {
        investCommerce(city, general);
        break; } if ((choice == 2) && (city.population < 990000))
      {
        investDevelopment(city, general);
        break; } if ((choice != 3) || (city.disasterPrevention >= 99))
        continue;
      investFloodControl(city, general); break;
    }
  }

  /**
   * Works on one random city, drawing up to 10 rolls in [0, range). Rolls below 150 always end in
   * recruitOrSearch at the latest. For example, roll 30 skips conversion, tries discord or
   * enticement, and recruits or searches if that fails.
   */
  public final void useTransport(Faction faction) {
    byte j = (byte)(GameData.rules.next() % faction.cityCount);
    City city = faction.cities[j];
    int range;
    // With money and any stat still below its cap, the wider range of 350 lets the random-action
    // branch be drawn.
    if ((city.money >= 50) && ((city.agriculture < 999) || (city.commerce < 999) || (city.population < 990000) || (city.disasterPrevention < 99)))
    {
      range = 350;
    } else
    {
      range = 150;
    }
    for (j = 0; j < 10; j++)
    {
      int roll = GameData.rules.next() % range;
      // A draw falls through to the next action when the one before it does nothing.
      if (roll < 10)
      {
        if (convertResources(city))
          break;
      }
      if (roll < 50)
      {
        if (tryDiscordOrEntice(city))
          break;
      }
      if (roll < 150)
      {
        recruitOrSearch(city);
        break;
      }
      if (roll < 350)
      {
        investInCity(city);
        break;
      }
    }
    if (j == 10)
    {
      recruitOrSearch(city);
    }
  }

  /**
   * Hands out troops in blocks of 1000 from slot 0 onward and gives the remainder to the next
   * slot. For example, 2350 troops gives 1000, 1000 and 350; units after that keep their earlier
   * troops.
   */
  public final void distributeTroops()
  {
    byte k = 0;
    for (k = 0; k < this.battle.attacker.troops / 1000; 
      k++)
    {
      this.battle.attacker.generals[k].troops = 1000;
    }

    if (k < this.battle.attacker.generalCount)
    {
      this.battle.attacker.generals[k].troops = (short)(this.battle.attacker.troops % 1000);
    }
  }
}

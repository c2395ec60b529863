package unnamed;

public final class ComputerPlayer extends AiController2
{
  public ComputerPlayer(GameThread t, GameMain b)
  {
    super(t, b);
  }

  public final void chooseAction(Faction f)
  {
  }

  public final int scoreAttack(City your, City victim)
  {
    int score;
    // Gold is turned into a troop capacity, and the attacker's strength is capped by it. For
    // example, gold 90 gives 90/4*1000/45 = 22*1000/45 = 488.
    if (your.food / 4 * 1000 / 45 >= your.troops)
      score = your.troops - victim.troops;
    else
      score = your.food / 4 * 1000 / 45 - victim.troops;

    if (victim.ownerId == 0) {
      // Towns with no owner are pushed well below the -1000 cutoff used by pickTarget unless the
      // margin is large.
      score -= 2500;
    }
    return score;
  }

  public final int pickTarget(Faction f)
  {
    City candMe = null; City candYou = null;

    int candValue = -1001; int hasCrew = 0;
    // If any army of this faction is already out, cities owned by the engine's own faction are
    // skipped as targets.
    for (byte k = 0; k < UnitStats.count; k = (byte)(k + 1)) {
      if (GameData.alliances[k].factionId == f.factionId)
      {
        hasCrew = 1;
        break;
      }
    }
    for (byte i = 0; i < f.cityCount; i = (byte)(i + 1))
    {
      City hq = f.cities[i];
      // Only cities holding more than two units may attack.
      if (hq.generalCount <= 2)
      {
        continue;
      }
      for (byte j = 0; j < hq.neighbourCount; j = (byte)(j + 1))
      {
        int enemy = hq.neighbourIds[j];
        City proto = GameData.cities[enemy];
        if (hq.ownerId == proto.ownerId) {
          continue;
        }
        if ((hasCrew != 0) && (proto.ownerId == this.game.faction.ownerId))
        {
          continue;
        }
        int yep = scoreAttack(hq, proto);
        if (yep > candValue)
        {
          candValue = yep;
          candMe = hq;
          candYou = proto;
        }
      }
    }
    // Scores below -1000 leave no attack set, and the caller gets the score back either way.
    if (candValue >= -1000) {
      this.battle.actionType = 3;
      this.battle.attacker = candMe;
      this.battle.target = candYou;
    }
    return candValue;
  }

  public final int pickTier(int yep)
  {
    int tier;
    if (yep < 0)
      tier = -1;
    else {
      // One tier per 1000 points. Higher tiers keep the action more often: the action is dropped
      // when the roll, taken mod 250, is above the threshold.
      tier = yep / 1000;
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

  public final void setTownLeader(City proto, General[] requisition, byte blockSize) {
    proto.governorId = requisition[0].id;
    proto.governorName = requisition[0].name;
  }

  public final void moveOwnerUnitFirst(General[] requisition, byte blockSize) {
    for (int k = 0; k < blockSize; k++)
    {
      if (requisition[k].id != this.battle.attacker.ownerId)
      {
        continue;
      }
      General tmp = requisition[0];
      requisition[0] = requisition[k];
      requisition[k] = tmp;
      return;
    }
  }

  public final byte pickGroup(General[] requisition, int yep)
  {
    byte[] muster = { 1, 1, 1, 1, 1, 
      1, 1, 1, 1, 1 };

    byte resources = this.battle.attacker.generalCount;
    int useless = -1 * this.battle.target.troops;
    byte picked = 0;
    int index = 0;

    // The troop goal is drawn from -2 up to yep, times 1000, so a negative goal can stop after the
    // first pick.
    int tier = yep + 3;
    tier = GameData.rules.next() % tier - 2;
    int winner = tier * 1000;

    // At least one unit always stays in the attacking city.
    while (resources > 1)
    {
      int seeker = 0;
      // Draws uniformly among the slots still held, since each taken slot's muster entry becomes
      // 0.
      int jackpot = GameData.rules.next() % resources + 1;
      // walk over the slots not drawn yet until the drawn position is reached
      while ((seeker += muster[index]) != jackpot)
      {
        index++;
        if (index == this.battle.attacker.generalCount)
          index = 0;
      }
      requisition[picked] = this.battle.attacker.generals[index];
      this.battle.attacker.generals[index] = null;
      useless += requisition[picked].troops;
      picked++;
      muster[index] = 0;
      resources = (byte)(resources - 1);

      if (useless >= winner)
        break;
    }

    this.battle.attacker.generalCount = resources;
    fillSlots(this.battle.attacker, this.battle.attacker.generals, (int) resources);

    // If the leader was drafted, the first of the remaining units becomes governor.
    if (this.battle.attacker.generals[0] == null)
    {
      setTownLeader(this.battle.attacker, this.battle.attacker.generals, resources);
    }

    // Moves the attacker's owner unit to the front of the group, if it is present.
    moveOwnerUnitFirst(requisition, picked);

    return picked;
  }

  public final void moveTo(int yep)
  {
    for (int k = 0; k < yep; k++)
    {
      this.battle.target.generalCount = (byte)(this.battle.target.generalCount - 1);

      this.battle.attacker.generals[this.battle.attacker.generalCount] = this.battle.
        target.generals[this.battle.target.generalCount];
      short jackpot = this.battle.attacker.generals[this.battle.attacker.generalCount].
        troops;

      this.battle.attacker.troops += jackpot;
      this.battle.target.troops -= jackpot;

      this.battle.target.generals[this.battle.target.generalCount] = null;
      this.battle.attacker.generalCount = (byte)(this.battle.attacker.generalCount + 1);

      // A city holds at most 10 units, so the transfer stops once the attacker is full.
      if (this.battle.attacker.generalCount >= 10)
      {
        return;
      }
    }
  }

  public final void moveOneUnit(City natal) {
    // Needs at least one unit in natal, or the modulo divides by zero.
    byte index = (byte)(GameData.rules.next() % natal.generalCount);
    General jackpot = natal.generals[index];
    if ((natal.generalCount < 10) && (natal.wandererCount > 0))
    {
      byte place = (byte)(GameData.rules.next() % natal.wandererCount);
      recruitWanderer(natal, jackpot, natal.wanderers[place]);
    }
    else
    {
      applyItem(natal, jackpot);
    }
  }

  public final void executeAction(Faction f)
  {
    if (GameData.rules.next() % 3 > 0)
    {
      return;
    }
    for (byte i = 0; i < f.cityCount; i = (byte)(i + 1))
    {
      City hq = f.cities[i];
      // Skips cities whose troops already fill every unit to 1000.
      if (hq.troops >= hq.generalCount * 1000)
      {
        continue;
      }
      if ((hq.money < 50) && (hq.reserveTroops <= 0))
      {
        continue;
      }
      for (byte j = 0; j < hq.neighbourCount; j = (byte)(j + 1))
      {
        int enemy = hq.neighbourIds[j];
        City proto = GameData.cities[enemy];
        if (proto.ownerId == hq.ownerId) {
          continue;
        }
        this.battle.actionType = 2;
        this.battle.attacker = hq;
        return;
      }
    }
  }

  public final int selectMove(Faction f)
  {
    if (GameData.rules.next() % 3 > 0)
    {
      return 0;
    }
    for (byte i = 0; i < f.cityCount; i = (byte)(i + 1))
    {
      City hq = f.cities[i];
      byte foes = 0;
      byte j;
      for (j = 0; j < hq.neighbourCount; j = (byte)(j + 1))
      {
        int enemy = hq.neighbourIds[j];
        City proto = GameData.cities[enemy];
        if (proto.ownerId == hq.ownerId) {
          foes = (byte)(foes | 0x1);
        } else
        {
          foes = (byte)(foes | 0x2);
        }
        if (foes == 3) {
          break;
        }
      }
      // Stop unless this city borders both a friendly and an enemy city.
      if (j >= hq.neighbourCount)
      {
        return 0;
      }
      City totem;
      if (hq.generalCount < 3)
      {
        for (j = 0; j < hq.neighbourCount; j = (byte)(j + 1))
        {
          int asset = hq.neighbourIds[j];
          totem = GameData.cities[asset];
          if (totem.ownerId != hq.ownerId)
          {
            continue;
          }
          if (totem.generalCount <= 1)
          {
            continue;
          }
          int yep;
          if (hasForeignUnits(totem))
          {
            if (totem.generalCount < 4)
            {
              continue;
            }
            // A city with foreign units keeps half of the difference; otherwise all but one unit
            // may move.
            yep = (totem.generalCount - hq.generalCount) / 2;
          }
          else {
            yep = totem.generalCount - 1;
          }
          this.battle.actionType = 1;
          this.battle.attacker = hq;
          this.battle.target = totem;

          return yep;
        }
      }
      else if (hq.generalCount < 6)
      {
        for (j = 0; j < hq.neighbourCount; j = (byte)(j + 1))
        {
          int asset = hq.neighbourIds[j];
          totem = GameData.cities[asset];
          if (totem.ownerId != hq.ownerId)
          {
            continue;
          }
          if (totem.generalCount <= 2)
          {
            continue;
          }
          if (hasForeignUnits(totem))
          {
            continue;
          }
          this.battle.actionType = 1;
          this.battle.attacker = hq;
          this.battle.target = totem;

          return totem.generalCount - 2;
        }
      }
    }
    return 0;
  }

  public final void useHealing(Faction f)
  {
    if (GameData.rules.next() % 3 > 0)
    {
      return;
    }
    for (byte i = 0; i < f.cityCount; i = (byte)(i + 1))
    {
      City hq = f.cities[i];
      // Bit 4 of educationLevel gates healing, and bit 8 gates conversion in convertResources.
      if ((hq.facilities & 0x4) != 4)
      {
        continue;
      }
      if (hq.money < 100)
      {
        continue;
      }
      if (!hasForeignUnits(hq))
      {
        continue;
      }

      for (byte j = 0; j < hq.generalCount; j = (byte)(j + 1))
      {
        if (hq.generals[j].maxHealth - 40 <= hq.generals[j].health)
        {
          continue;
        }
        this.battle.actionType = 19;
        this.battle.attacker = hq;
        this.battle.actor = hq.generals[j];
        return;
      }
    }
  }

  public final void restock(Faction f)
  {
    if (GameData.rules.next() % 5 > 0)
    {
      return;
    }

    for (byte i = 0; i < f.cityCount; i = (byte)(i + 1))
    {
      City hq = f.cities[i];
      if ((hq.money < 200) && (hq.treasures == 0))
      {
        continue;
      }
      for (byte j = 0; j < hq.generalCount; j = (byte)(j + 1))
      {
        if (hq.generals[j].loyalty >= 50)
        {
          continue;
        }
        this.battle.actionType = 8;
        this.battle.attacker = hq;
        this.battle.actor = hq.generals[j];
        return;
      }
    }
  }

  public final int selectSkill(Faction f)
  {
    if (GameData.rules.next() % 3 > 0)
    {
      return 0;
    }

    for (byte i = 0; i < f.cityCount; i = (byte)(i + 1))
    {
      City hq = f.cities[i];
      if (!hasForeignUnits(hq))
      {
        continue;
      }
      if (hq.money + hq.food >= 400)
      {
        continue;
      }

      for (byte j = 0; j < hq.neighbourCount; j = (byte)(j + 1))
      {
        int enemy = hq.neighbourIds[j];
        City proto = GameData.cities[enemy];
        int yep;
        if ((hasForeignUnits(proto)) && 
          (proto.money + proto.food >= 1500))
          yep = 1;
        else {
          if ((hasForeignUnits(proto)) || 
            (proto.money + proto.food < 800)) {
            continue;
          }
          yep = 0;
        }
        this.battle.actionType = 12;
        this.battle.attacker = hq;
        this.battle.target = proto;
        return yep;
      }
    }
    return 0;
  }

  public final boolean convertResources(City hq)
  {
    if ((hq.facilities & 0x8) != 8)
    {
      return false;
    }
    if ((hq.money < 100) && (hq.food > 500))
    {
      hq.food -= 200;
      hq.money += 150;

      return true;
    }

    if ((hq.food < 200) && (hq.money > 500))
    {
      hq.money -= 200;
      // 200 grain buys 266 gold, while 200 gold buys only 150 grain.
      hq.food += 266;

      return true;
    }

    return false;
  }

  public final boolean sendUnitToTown(City hq)
  {
    City s = null;

    byte k = 0;
    for (k = 0; k < 10; k = (byte)(k + 1))
    {
      // Cities 1 to 36 are the candidates; after 10 random misses the scan below takes the first
      // suitable one.
      byte xenophobe = (byte)(GameData.rules.next() % 36 + 1);
      s = GameData.cities[xenophobe];
      if ((s.ownerId != hq.ownerId) && 
        ((s.ownerId != s.governorId) || (s.generalCount > 1)))
      {
        break;
      }
    }
    if (k >= 10)
    {
      // fall back to the first suitable city in order
      for (k = 1; k < 37; k = (byte)(k + 1))
      {
        s = GameData.cities[k];
        if (s.ownerId == hq.ownerId)
        {
          continue;
        }
        if ((s.ownerId == s.governorId) && (s.generalCount <= 1))
        {
          continue;
        }
        break;
      }
    }
    if (k >= 37)
    {
      return false;
    }
    // Finds the least loyal unit in the target city; low loyalty makes a transfer likelier than a
    // counterattack.
    byte lamp = s.generals[0].loyalty;
    General ego = s.generals[0];
    for (k = 1; k < s.generalCount; k = (byte)(k + 1))
    {
      if (s.generals[k].loyalty >= lamp)
      {
        continue;
      }
      lamp = s.generals[k].loyalty;
      ego = s.generals[k];
    }

    k = (byte)(GameData.rules.next() % hq.generalCount);
    General prince = hq.generals[k];
    if ((hq.generalCount < 10) && ((lamp < 15) || 
      (lamp < 35) && (GameData.rules.next() % 2 > 0)))
    {
      transferUnit(hq, s, prince, ego);
    }
    else {
      counterAttack(s, prince, ego);
    }
    return true;
  }

  public final void performRandomAction(City hq) {
    byte i = (byte)(GameData.rules.next() % hq.generalCount);
    General ego = hq.generals[i];
    // Keeps drawing until an effect whose stat is not yet at its cap is drawn; if all four are
    // capped the loop never ends.
    while (true)
    {
      int jackpot = GameData.rules.next() % 4;
      if ((jackpot == 0) && (hq.agriculture < 999))
      {
        applyBurn(hq, ego);
        break; } if ((jackpot == 1) && (hq.commerce < 999))
      {
        applyFrost(hq, ego);
        break; } if ((jackpot == 2) && (hq.population < 990000))
      {
        applyBlight(hq, ego);
        break; } if ((jackpot != 3) || (hq.disasterPrevention >= 99))
        continue;
      applyStun(hq, ego); break;
    }
  }

  public final void useTransport(Faction f) {
    byte j = (byte)(GameData.rules.next() % f.cityCount);
    City hq = f.cities[j];
    int yep;
    // With grain and any stat still below its cap, the wider range of 350 lets the random-action
    // branch be drawn.
    if ((hq.money >= 50) && ((hq.agriculture < 999) || (hq.commerce < 999) || (hq.population < 990000) || (hq.disasterPrevention < 99)))
    {
      yep = 350;
    } else
    {
      yep = 150;
    }
    for (j = 0; j < 10; j = (byte)(j + 1))
    {
      int jackpot = GameData.rules.next() % yep;
      // A draw falls through to the next action when the one before it does nothing.
      if (jackpot < 10)
      {
        if (convertResources(hq))
          break;
      }
      if (jackpot < 50)
      {
        if (sendUnitToTown(hq))
          break;
      }
      if (jackpot < 150)
      {
        moveOneUnit(hq);
        break;
      }
      if (jackpot < 350)
      {
        performRandomAction(hq);
        break;
      }
    }
    // If no action fired after 10 tries, one unit is moved anyway.
    if (j == 10)
    {
      moveOneUnit(hq);
    }
  }

  public final void prepareRound()
  {
    byte k = 0;
    // Spreads the city's total troops: full units get 1000 each and the next unit gets the
    // remainder. For example, 2500 gives 1000, 1000, 500.
    for (k = 0; k < this.battle.attacker.troops / 1000; 
      k = (byte)(k + 1))
    {
      this.battle.attacker.generals[k].troops = 1000;
    }

    if (k < this.battle.attacker.generalCount)
    {
      short supply = (short)(this.battle.attacker.troops % 1000);
      this.battle.attacker.generals[k].troops = supply;
    }
  }
}

package unnamed;

/**
 * AI that picks one battle action per turn: each picker fills battle.source, battle.target or
 * battle.targetGeneral and sets battle.actionType only when it commits.
 */
public final class BattleAi2 extends AiController2{

	public BattleAi2(GameThread game, GameMain battle){
		super(game, battle);
	}

	public final void chooseAction(Faction faction){
		splitUnits(faction);
	}

	public final int scoreMove(City source, City target){
		//Calculate how many troops must be kept back for defense
		int bonusthreshold = (source.food / 4 * 1000) / 45;
		int bonus;
		if (bonusthreshold >= source.troops)
			bonus = source.troops - target.troops;
		else
			bonus = bonusthreshold - target.troops;
		// Each general is worth 200; troops 3000 (under the threshold) vs 1000, generals 4 vs 2:
		// 3000 - 1000 + 400 = 2400.
		return bonus + 200 * (source.generalCount - target.generalCount);
	}

	public final int pickTarget(Faction faction){
		City source;
		City target;
		int score;
		// Starting at 999 means only a score of at least 1000 is recorded, which matches the
		// actionType 3 check below.
		int bestscore = 1000 - 1;
		
		boolean player = false;
		for (byte c = 0; c < UnitStats.count; ++c)
			if (GameData.alliances[c].factionId == faction.factionId)
			{
				player = true;
				break;
			}
		
		battle.actionType = -1;
		for (byte c = 0; c < frontCount; ++c)
		{
			source = frontUnits[c];
			// Only cities holding more than two generals attack.
			if (source.generalCount > 2)
			{
				//Scan the area for enemy troops
				for (byte d = 0; d < source.neighbourCount; d ++)
				{
					byte i = source.neighbourIds[d];
					target = GameData.cities[i];
					if (source.ownerId != target.ownerId)
						if (player == false || target.ownerId != game.faction.ownerId)
						{
							score = scoreMove(source, target);
							
							if (score > bestscore)
							{
								bestscore = score;
								battle.attacker = source;
								battle.target = target;
							}
						}
				}
			}
		}
		if (bestscore >= 1000)
			battle.actionType = 3;
		
		return bestscore;
	}

	public final int pickTier( int bestscore){
		int tier;
		//Scale the result and score them into a tier
		tier = bestscore / 1000;

		int threshold;
		switch (tier)
		{
			case 1:
				threshold = 20;
				break;
			case 2:
				threshold = 50;
				break;
			case 3:
				threshold = 70;
				break;
			default:
				threshold = 80;
				break;
		}
		
		//Roll against the threshold to determine if we attempt the action
		if ((GameData.rules.next() % 100) > threshold)
			battle.actionType = -1;

		return tier;
	}

	/**
	 * Puts the healthiest of the first movecount generals at index 0 and makes him moveleader's
	 * leader; ties keep the earliest. Needs movecount of at least 1.
	 */
	public final void moveStrongestFirst(City moveleader,
			General[] movegenerals,
			byte movecount){
		General strongest = movegenerals[0];
		byte locationindex = 0;
		
		//Move the strongest leader forward
		for (byte c = 1; c < movecount; c ++)
			if (strongest.loyalty < movegenerals[c].loyalty) {
				strongest = movegenerals[c]; locationindex = c; }
		moveleader.governorId = strongest.id;
		moveleader.governorName = strongest.name;
		// Shifting instead of swapping keeps the others in their order.
		for (byte c = locationindex; c > 0; c--)
			movegenerals[c] = movegenerals[c - 1];
		movegenerals[0] = strongest;
	}

	/**
	 * A general whose id equals battle.source.ownerId is swapped to the front at once; otherwise
	 * the first general with the highest loyalty is. maxLoyalty starts at -1 so loyalty 0 can
	 * still win.
	 */
	public final void promoteMatching(General[] movegenerals, byte movecount){
		byte loyaltyIndex = 0;
		byte maxLoyalty = -1;
		General strongest = movegenerals[0];
		for (byte c = 0; c < movecount; c ++)
			//If we have a general whose id matches the source city's owner, lead with him
			if (movegenerals[c].id == battle.attacker.ownerId) {
				strongest = movegenerals[0]; movegenerals[0] = movegenerals[c]; movegenerals[c] = strongest;
				return;
			}//Most loyal general should be the leader
			else if (movegenerals[c].intellect > maxLoyalty) {
				maxLoyalty = movegenerals[c].intellect; strongest = movegenerals[c]; loyaltyIndex = c; }
		
		movegenerals[loyaltyIndex] = movegenerals[0]; movegenerals[0] = strongest;
	}

	public final byte pickGroup(General movegenerals[], int bestscore){
		// One flag per slot, 1 while the general can still be drawn; ten slots match the
		// ten-general cap used elsewhere.
		byte usedgenerals[] = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
		byte generalsleft = battle.attacker.generalCount;
		byte movecount = 0;
		// Morale starts at minus the target's strength, counting 200 per general as in scoreMove.
		int morale = -1 * (battle.target.troops + 200 * battle.target.generalCount);
		//Simple factor logic...the higher the tier, the more troops we want to move
		int threshold = (int) (GameData.rules.next() % bestscore);
		threshold *= 1000;
		
		byte c = 0;
		// Stops with one general still in the source city.
		while (generalsleft > 1)
		{
			int selector = 0;
			// selectandpick is in 1..generalsleft; the inner loop walks c around the slots from
			// where the last pick stopped, counting only slots still flagged, until it reaches
			// that n-th one.
			int selectandpick = (GameData.rules.next() % generalsleft) + 1;
			while (true)
			{
				selector += usedgenerals[c];
				if (selector == selectandpick)
					break;
				c += 1;
				if (c == battle.attacker.generalCount)
					c = 0;
			}
			
			movegenerals[movecount] = battle.attacker.generals[c];
			// Emptied so fillSlots can compact the array afterwards.
			battle.attacker.generals[c] = null;
			morale += movegenerals[movecount].troops;
			morale += 200;
			
			movecount += 1;
			usedgenerals[c] = 0;
			generalsleft -= 1;
			
			//If the generals have enough morale, stop selecting more
			if (morale >= threshold)
				break;
		}
		
		//Compact the array and return which generals we moved
		battle.attacker.generalCount = generalsleft;
		// An empty slot 0 means the leader was taken, so a new one is chosen by health after
		// compacting.
		if (battle.attacker.generals[0] == null){
			fillSlots(battle.attacker, battle.attacker.generals, generalsleft);
			//Pull the Strongest Character to the top
			moveStrongestFirst(battle.attacker, battle.attacker.generals, generalsleft);
		}else
			fillSlots(battle.attacker, battle.attacker.generals, generalsleft);

		//Set the leader from home, or highest loyalty
		promoteMatching(movegenerals, movecount);

		return movecount;
	}

	public final void executeAction(Faction faction){
		int bestscore = 0;
		if (GameData.rules.next() % 3 > 1)
			return;
		City target;
		for (byte c = 0; c < frontCount; c ++)
		{
			target = frontUnits[c];
			int deltalevels = target.generalCount * 1000 - target.troops;
			if (deltalevels > 0 && (target.money >= 50 || target.reserveTroops > 0))
			{
				int grainlimit = (target.money - 50) * 5;
				if (deltalevels > grainlimit)
					deltalevels = grainlimit;
				
				if (deltalevels >= bestscore)
				{
					battle.attacker = target;
					bestscore = deltalevels;
				}
			}
		}
		if (bestscore > 0)
			battle.actionType = 2;
	}

	/**
	 * Hands out troops 1000 per general in order and the remainder to the next: 2350 troops over 3
	 * generals gives 1000, 1000, 350. Generals after that slot keep their old value.
	 */
	public final void prepareRound(){
		byte c = 0;
		for (; c < battle.attacker.troops / 1000; c++)
			battle.attacker.generals[c].troops = 1000;
		
		if (c < battle.attacker.generalCount)
			battle.attacker.generals[c].troops = (short) (battle.attacker.troops % 1000);
	}

	public final int bestAdvantage(City target){
		City target2;
		int advantage;
		// -20000 is returned for a city with no neighbours; selectMove uses it to skip such
		// cities.
		int bestadvantage = -20000;
		for (byte c = 0; c < target.neighbourCount; c ++)
		{
			target2 = GameData.cities[target.neighbourIds[c]];
			advantage = target2.troops + (200 * target2.generalCount)
					- target.troops - (200 * target.generalCount);
			if (bestadvantage < advantage)
				bestadvantage = advantage;
		}
		return bestadvantage;
	}

	/**
	 * Prefers a friendly neighbour without foreign units that has the most generals and returns
	 * that count minus one. Otherwise, with a positive balance, picks the friendly threatened
	 * neighbour with the lowest advantage below balance - 1999.
	 */
	public final int selectTarget(City source, int balance){
		int bestAdvantage = balance - 2000 + 1;
		byte bestMoveAmount = 1;
		City target2;
		for (byte c = 0; c < source.neighbourCount; c ++)
		{
			target2 = GameData.cities[source.neighbourIds[c]];

			//Find a friendly city to move troops from
			if (target2.ownerId == source.ownerId)
				if (hasForeignUnits(target2) == false)
				{
					//This city has more generals
					if (target2.generalCount > bestMoveAmount)
					{
						battle.target = target2;
						bestMoveAmount = target2.generalCount;
					}
				}
				else
				{
					int advantage;
					//Check to see if the city is under less threat
					if (bestMoveAmount == 1 && balance > 0
							&& (advantage = bestAdvantage(target2)) < bestAdvantage)
					{
						battle.target = target2;
						bestAdvantage = advantage;
					}
				}
		}
		
		if (bestMoveAmount > 1)
			return bestMoveAmount - 1;
		else if (bestAdvantage < balance - 2000 + 1){
			//Move a number of soldiers that scales linearly with the city's threat level
			int moveamount = (balance - bestAdvantage) / 2;
			if (moveamount > balance)
				return balance;
			else
				return moveamount;
		}
		
		return 0;
	}

	public final int selectMove(Faction faction){
		int source_balance = 0;
		int amount;
		battle.attacker = null;
		battle.target = null;
		if(GameData.rules.next() % 3 <= 1){
			City target;
			int advantage;
			for (byte c = 0; c < frontCount; c++){
				target = frontUnits[c];
				//Cannot move troops into a city that is full of generals
				if (target.generalCount != 10)
					if ((advantage = bestAdvantage(target)) > -20000)
						//Check if this city has a good target available
						if ((amount = selectTarget(target, advantage)) != 0) {
							source_balance = amount;
							battle.attacker = target;
							//Priority 1 for moving
							battle.actionType = 1;
						}
			}
		}
		return source_balance;
	}

	/**
	 * Generals leave battle.target from the end of its array and join battle.source. Below 50 the
	 * amount counts generals; from 50 up it counts 200 plus soldiers per general. Either way the
	 * giving city keeps one general and the move stops at ten in the source.
	 */
	public final void moveTo(int moveamount){
		//Transfer a number of generals, or soldiers in AI's favor
		if (moveamount < 50)
		{
			for (byte c = 0; c < moveamount; c ++)
			{
				//The giving city keeps its last general, as the soldiers' branch does
				if (battle.target.generalCount <= 1)
					break;
				battle.target.generalCount -= 1;
				battle.attacker.generals[battle.attacker.generalCount] = battle.target.generals[battle.target.generalCount];
				short troops = battle.attacker.generals[battle.attacker.generalCount].troops;
				battle.attacker.troops += troops;
				battle.target.troops -= troops;
				battle.target.generals[battle.target.generalCount] = null;
				battle.attacker.generalCount += 1;
				if (battle.attacker.generalCount >= 10)
					return;
			}
		}else
		{
			for (int c = 0; c < moveamount; )
			{
				//Loop until we hit move soldier limit, or general limit
				if (battle.target.generalCount <= 1)
					break;
				battle.target.generalCount -= 1;
				battle.attacker.generals[battle.attacker.generalCount] = battle.target.generals[battle.target.generalCount];
				short troops = battle.attacker.generals[battle.attacker.generalCount].troops;
				battle.attacker.troops += troops;
				battle.target.troops -= troops;
				// Example: amount 1400 with 500 soldiers per general: 700, then 1400, so two
				// generals move.
				c += 200 + troops;
				battle.target.generals[battle.target.generalCount] = null;
				battle.attacker.generalCount += 1;
				if (battle.attacker.generalCount >= 10)
					return;
			}
		}
	}
	
	public final void useHealing(Faction faction){
		if(GameData.rules.next() % 3 <= 1){
			City city;
			for(byte i = 0; i < frontCount; ++i){
				city = frontUnits[i];
				// Requires flag bit 4 and grain of at least 100; the first general more than 40
				// energy below his maximum is picked.
				if((city.facilities & 4) == 4){
					if (city.money >= 100){
						for (byte j = 0; j < city.generalCount; ++j){
							//Try not to waste healing pills
							if (city.generals[j].maxHealth - 40 > city.generals[j].health){
								battle.actionType = 19;
								battle.attacker = city;
								battle.actor = city.generals[j];
								return;
							}
						}
					}
				}
			}
		}
	}
	
	public final void restock(Faction faction){
		// Starting at 100 means only generals below 100 health are candidates; the lowest across
		// all cities with grain 200+ or medicine wins.
		byte minHealth = 100;
		if(GameData.rules.next() % 2 > 0)
			return;
		City city;
		for(byte i = 0; i < faction.cityCount; ++i){
			city = faction.cities[i];
			if(city.money >= 200 || city.treasures != 0){
				//Find the general with the lowest health
				for (byte j = 0; j < city.generalCount; ++j){
					if (city.generals[j].loyalty < minHealth){
						battle.attacker = city;
						battle.actor = city.generals[j];
						minHealth = city.generals[j].loyalty;
					}
				}
			}
		}
		//Badly wounded generals are always healed, others only by chance
		if(minHealth < 70 && (minHealth <= 35 || GameData.rules.next() % 2 <= 0)){
			battle.actionType = 8;
			return;
		}
	}
	
	public final void useTransport(Faction faction){
		int sum = 0;
		City city = null;
		try{
			int rand = GameData.rules.next();
			//30% choose from reserve
			if((rand % 10 > 6 && backCount > 0) || frontCount <= 0){
				rand = GameData.rules.next() % backCount;
				city = backUnits[rand];
			}else{//choose from front
				rand = GameData.rules.next() % frontCount;
				city = frontUnits[rand];
			}
			//if can buy anything
			if(city.money >= 50 && (city.agriculture < 999 || city.commerce < 999 ||
					city.population < 990000 || city.disasterPrevention < 99))
				sum = 460;
			else
				sum = 220;
		}catch(Exception e){
			System.out.println("other first");
		}
		while(true){
			int rand = GameData.rules.next() % sum;
			if(rand < 40){
				if(tryDodge(city)){
					return;
				}
			}
			if(rand < 120){
				if(tryCounter(city)){
					return;
				}
			}
			if(rand < 220){
				useSpecialA(city);
				return;
			}
			if(rand < 460){
				useSpecialB(city);
				return;
			}
		}
	}
	
	/**
	 * Returns true once any action is taken; any exception returns false.
	 */
	public final boolean tryDodge(City city){
		try{
			General toGift = null;
			byte maxLoyalty = 0;
			//exchange gold and grain
			if((city.facilities & 8) == 8){
				// Flag bit 8 allows exchange: 200 gold for 150 grain when grain is low, 200 grain
				// for 266 gold when gold is low.
				if(city.money < 100 && city.food > 500){
					city.food -= 200;
					city.money += 150;
					return true;
				}
				if(city.food < 200 && city.money > 500){
					city.money -= 200;
					city.food += 266;
					return true;
				}
			}
			if(city.money >= 50 //can buy
					&& (city.facilities & 2) == 2){
				//get the less loyal general with highest tactics
				for (byte j = 0; j < city.generalCount; ++j){
					// maxLoyalty here holds tactics: picks the highest-tactics general under 80
					// loyalty; tactics 0 is never picked.
					if (maxLoyalty < city.generals[j].strength){
						if (city.generals[j].intellect < 80){
							toGift = city.generals[j];
							maxLoyalty = toGift.strength;
						}
					}
				}
				if(maxLoyalty > 0){
					attackUnit(city, toGift);
					return true;
				}
			}
			return false;
		}catch(Exception e){
			System.out.println("dojishi");
			return false;
		}
	}
	
	/**
	 * Returns false only when no other owner has a general below 100 health; otherwise true, even
	 * after an exception.
	 */
	public final boolean tryCounter(City city){
		try{
			City target = null;
			General attacker = null;
			byte minHealth = 100;

			//find the weakest general of another owner
			for (byte c = 1; c < 37; c++){
				City other = GameData.cities[c];
				if (other.ownerId != city.ownerId)
					for (byte d = 0; d < other.generalCount; d++)
						if (minHealth > other.generals[d].loyalty){
							target = other;
							attacker = other.generals[d];
							minHealth = attacker.loyalty;
						}
			}
			if (minHealth == 100)
				return false;

			//get highest loyalty
			General marker = city.generals[0];
			byte maxLoyalty = marker.intellect;
			for (byte d = 1; d < city.generalCount; d++)
				if (maxLoyalty < city.generals[d].intellect){
					marker = city.generals[d];
					maxLoyalty = marker.intellect;
				}
			// Transfer needs room below ten generals and a target under 15 health, or under 35 on
			// an even roll.
			if(city.generalCount < 10 && (minHealth < 15 || (minHealth < 35 && GameData.rules.next() % 2 > 0)))
				transferUnit(city, target, marker, attacker);
			else
				counterAttack(target, marker, attacker);
		}catch(Exception e){
			System.out.println("dojimou");
		}
		return true;
	}
	
	/**
	 * Returns a random general with loyalty 70 or more; if none, the most loyal one, or null when
	 * every loyalty is 0 or less.
	 */
	public final General pickTargetCard(City city){
		byte maxLoyalty = 0;
		byte loyalGeneralCount = 0;
		General marker = null;
		General[] loyalGenerals = new General[city.generalCount];
		for (byte c = 0; c < city.generalCount; ++c){
			//get highest loyalty
			if (maxLoyalty < city.generals[c].intellect){
				maxLoyalty = city.generals[c].intellect;
				marker = city.generals[c];
			}
			//get loyal cards
			if(city.generals[c].intellect >= 70){
				loyalGenerals[loyalGeneralCount] = city.generals[c];
				loyalGeneralCount++;
			}
		}
		//none is loyal
		if(loyalGeneralCount == 0){
			return marker;
		}
		//choose one randomly
		return loyalGenerals[GameData.rules.next() % loyalGeneralCount];
	}
	
	public final void useSpecialA(City city){
		try{
			General toTest = pickTargetCard(city);
			// Absorbing needs room below ten generals and at least one wanderer.
			if(city.generalCount < 10 && city.wandererCount > 0){
				recruitWanderer(city, toTest, city.wanderers[GameData.rules.next() % city.wandererCount]);
			}
			else{
				applyItem(city, toTest);
			}
		}catch(Exception e){
			System.out.println("dorenshi");
		}
	}
	
	public final void useSpecialB(City city){
		// Outside the try, so exceptions from pickTargetCard reach the caller.
		General marker = pickTargetCard(city);
		try{
			// Commerce below 60 always gets stun; then, on an even roll, the rate checks below;
			// then blight if randomSeed is under 990000, else stun.
			if(city.disasterPrevention < 60){
				applyStun(city, marker);
				return;
			}
			if(GameData.rules.next() % 2 > 0){
				if(city.agriculture < 999 && city.commerce < 999){
					if(GameData.month >= 4 && GameData.month < 10)
						applyFrost(city, marker);
					else
						applyBurn(city, marker);
					return;
				}
				else if(city.agriculture < 999){
					applyBurn(city, marker);
					return;
				}
				else if(city.commerce < 999){
					applyFrost(city, marker);
					return;
				}
			}
			if(city.population < 990000){
				applyBlight(city, marker);
				return;
			}
			applyStun(city, marker);
			return;
		}catch(Exception e){
			System.out.println("dozhishui");
		}
	}
	
	/**
	 * Own neighbours without foreign units are pull sources, those with them are rivals. Returns 0
	 * to use own gold, 1 to pull from the rival, -1 for neither.
	 */
	public final int chooseSkillA( City source){
		City target2;
		//We will need to find the richest city in our area
		City richestOwn = null;
		short richestGoldOwn = -1;
		City richestRival = null;
		short richestGoldRival = -1;
		
		//Select the city with the highest value in gold
		for (byte c = 0; c < source.neighbourCount; c ++)
		{
			target2 = GameData.cities[source.neighbourIds[c]];
			if (target2.ownerId == source.ownerId)
			{//Find the richest city to pull from, and the richest rival
				if (hasForeignUnits(target2) == false)
				{
					if (target2.food > richestGoldOwn)
					{ richestGoldOwn = target2.food; richestOwn = target2; }
				}else
				{
					if (richestGoldOwn < 1000)
						if (target2.food > richestGoldRival)
						{ richestGoldRival = target2.food; richestRival = target2; }
				}
			}
		}
		
		if (richestGoldOwn >= 1000){
			//Large amount of gold, use it where it is now
			battle.target = richestOwn;
			return 0;
		}else if (richestGoldRival - richestGoldOwn >= 500 && richestGoldRival >= 600)
		{//The difference in gold is large enough to pull resources
			battle.target = richestRival;
			return 1;
		}else if (richestGoldOwn >= 400)
		{ //Some value in gold could be used now
			battle.target = richestOwn;
			return 0;
		}

		return -1;
	}
	
	public final int chooseSkillB( City source){
		City target2;
		//We will need to find the richest city in our area
		City richestOwn = null;
		short richestGrainOwn = -1;
		City richestRival = null;
		short richestGrainRival = -1;
		
		//Select the city with the highest value in grain
		for (byte c = 0; c < source.neighbourCount; c ++)
		{
			target2 = GameData.cities[source.neighbourIds[c]];
			if (target2.ownerId == source.ownerId)
			{//Find the richest city to pull from, and the richest rival
				if (hasForeignUnits(target2) == false)
				{
					if (target2.money > richestGrainOwn)
					{ richestGrainOwn = target2.money; richestOwn = target2; }
				}else
				{
					if (richestGrainOwn < 1000)
						if (target2.money > richestGrainRival)
						{ richestGrainRival = target2.money; richestRival = target2; }
				}
			}
		}
		
		if (richestGrainOwn >= 1000){
			//Large amount of grain, use it where it is now
			battle.target = richestOwn;
			return 0;
		}else if (richestGrainRival - richestGrainOwn >= 500 && richestGrainRival >= 600)
		{//The difference in grain is large enough to pull resources
			battle.target = richestRival;
			return 1;
		}else if (richestGrainOwn >= 400)
		{ //Some value in grain could be used now
			battle.target = richestOwn;
			return 0;
		}

		return -1;
	}
	
	public final int chooseSkillC( City source){
		City target2;
		//We will need to find the richest city in our area
		City richestOwn = null;
		int richestGoldOwn = -1;
		City richestRival = null;
		int richestGoldRival = -1;
		
		//Select the city with the highest value in grain and gold
		for (byte c = 0; c < source.neighbourCount; c ++)
		{
			target2 = GameData.cities[source.neighbourIds[c]];
			if (target2.ownerId == source.ownerId)
			{//Find the richest city to pull from, and the richest rival
				if (hasForeignUnits(target2) == false)
				{
					if (target2.money + target2.food > richestGoldOwn)
					{ richestGoldOwn = target2.money + target2.food; richestOwn = target2; }
				}else
				{
					if (richestGoldOwn < 1500)
						if (target2.money + target2.food > richestGoldRival)
						{ richestGoldRival = target2.money + target2.food; richestRival = target2; }
				}
			}
		}
		
		if (richestGoldOwn >= 1500){
			//Large amount of resources, use them where they are now
			battle.target = richestOwn;
			return 0;
		}else if (richestGoldRival - richestGoldOwn >= 800 && richestGoldRival >= 1500)
		{//The difference in resources is large enough to pull them
			battle.target = richestRival;
			return 1;
		}else if (richestGoldOwn >= 800)
		{ //Some resources could be used now
			battle.target = richestOwn;
			return 0;
		}

		return -1;
	}
	
	/**
	 * Unlike A to C, every neighbour counts regardless of owner, and the rival is measured against
	 * the source's own grain plus gold.
	 */
	public final int chooseSkillD( City source){
		City target2;
		//We will need to find the richest city in our area
		City richestOwn = null;
		int richestGoldOwn = -1;
		City richestRival = null;
		int richestGoldRival = -1;
		
		//Select the city with the highest value in grain and gold
		for (byte c = 0; c < source.neighbourCount; c ++)
		{
			target2 = GameData.cities[source.neighbourIds[c]];
			if (hasForeignUnits(target2) == false)
			{
				if (target2.money + target2.food > richestGoldOwn)
				{ richestGoldOwn = target2.money + target2.food; richestOwn = target2; }
			}else
			{
				if (richestGoldOwn < 2000)
					if (target2.money + target2.food > richestGoldRival)
					{ richestGoldRival = target2.money + target2.food; richestRival = target2; }
			}
		}
		
		if (richestGoldOwn >= 2000){
			//Large amount of resources, use them where they are now
			battle.target = richestOwn;
			return 0;
		}else if (richestGoldRival - source.money - source.food >= 1000 && richestGoldRival >= 3000)
		{//The difference in resources is large enough to pull them
			battle.target = richestRival;
			return 1;
		}else if (richestGoldOwn >= 1000)
		{ //Some resources could be used now
				battle.target = richestOwn;
				return 0;
		}

		return -1;
	}
	
	/**
	 * Per front city, priority runs small gold (caster 4), small grain (3), total under 1000 (2),
	 * total under 4000 (1). A lower caster replaces the pick only while bestCaster is below it,
	 * and lowestGoldOrGrain holds the chosen city's value.
	 */
	public final int selectSkill(Faction faction){
		int bestScore = 0;
		int bestCaster = 0;
		short lowestGoldOrGrain = 10000;
		battle.attacker = null;
		battle.target = null;
		
		if(GameData.rules.next() % 2 <= 1){
			City target;
			int score;
			for (byte c = 0; c < frontCount; c++){
				target = frontUnits[c];
				
				//small gold
				if(target.food < 200
						&& target.food < lowestGoldOrGrain
						&& (score = chooseSkillA(target)) >= 0){
					battle.attacker = target;
					lowestGoldOrGrain = target.food;
					bestCaster = 4;
					bestScore = score;
					continue;
				}
				
				//small grain
				if(bestCaster < 4
						&& target.money < 200
						&& target.money < lowestGoldOrGrain
						&& (score = chooseSkillB(target)) >= 0){
					battle.attacker = target;
					lowestGoldOrGrain = target.money;
					bestCaster = 3;
					bestScore = score;
					continue;
				}
				
				//little total
				if(target.money + target.food < lowestGoldOrGrain){
					if(bestCaster < 3
							&& target.money + target.food < 1000
							&& (score = chooseSkillC(target)) >= 0){
						battle.attacker = target;
						lowestGoldOrGrain = (short) (target.money + target.food);
						bestCaster = 2;
						bestScore = score;
						continue;
					}
					
					if(bestCaster < 2
							&& target.money + target.food < 4000
							&& (score = chooseSkillD(target)) >= 0){
						battle.attacker = target;
						lowestGoldOrGrain = (short) (target.money + target.food);
						bestCaster = 1;
						bestScore = score;
						continue;
					}
				}
			}
		}
		
		// Casters 3 and 4 always commit, 2 on an even roll, 1 only when next() % 5 is 4.
		if(bestCaster > 2
				|| (bestCaster == 2 && GameData.rules.next() % 2 > 0)
				|| (bestCaster == 1 && GameData.rules.next() % 5 > 3)){
			battle.actionType = 12;
		}

		return bestScore;
	}
}

package unnamed;

/**
 * AI that picks one battle action per turn: each picker fills battle.source, battle.target or
 * battle.targetGeneral and sets battle.actionType only when it commits.
 */
public final class BattleAi2 extends AiController2{

	public BattleAi2(GameThread thread, GameMain gameMain){
		super(thread, gameMain);
	}

	public final void chooseAction(Faction faction){
		splitCities(faction);
	}

	public final int scoreAttack(City source, City target){
		//Calculate how many troops must be kept back for defense
		int troopCap = (source.food / 4 * 1000) / 45;
		int troopMargin;
		if (troopCap >= source.troops)
			troopMargin = source.troops - target.troops;
		else
			troopMargin = troopCap - target.troops;
		// Each general is worth 200; troops 3000 (under the threshold) vs 1000, generals 4 vs 2:
		// 3000 - 1000 + 400 = 2400.
		return troopMargin + 200 * (source.generalCount - target.generalCount);
	}

	public final int pickTarget(Faction faction){
		City source;
		City target;
		int score;
		// Starting at 999 means only a score of at least 1000 is recorded, which matches the
		// actionType 3 check below.
		int bestscore = 1000 - 1;
		
		boolean alliedWithPlayer = false;
		for (byte c = 0; c < UnitStats.count; ++c)
			if (GameData.alliances[c].factionId == faction.factionId)
			{
				alliedWithPlayer = true;
				break;
			}
		
		battle.actionType = -1;
		for (byte c = 0; c < frontCount; ++c)
		{
			source = frontCities[c];
			// Only cities holding more than two generals attack.
			if (source.generalCount > 2)
			{
				//Scan the area for enemy troops
				for (byte d = 0; d < source.neighbourCount; d ++)
				{
					target = GameData.cities[source.neighbourIds[d]];
					if (source.ownerId != target.ownerId)
						if (alliedWithPlayer == false || target.ownerId != game.faction.ownerId)
						{
							score = scoreAttack(source, target);
							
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
	 * Puts the most loyal of the first count generals at index 0 and makes him city's
	 * leader; ties keep the earliest. Needs count of at least 1.
	 */
	public final void moveMostLoyalFirst(City city,
			General[] generals,
			byte count){
		General mostLoyal = generals[0];
		byte bestIndex = 0;
		
		//Move the most loyal leader forward
		for (byte c = 1; c < count; c ++)
			if (mostLoyal.loyalty < generals[c].loyalty) {
				mostLoyal = generals[c]; bestIndex = c; }
		city.governorId = mostLoyal.id;
		city.governorName = mostLoyal.name;
		// Shifting instead of swapping keeps the others in their order.
		for (byte c = bestIndex; c > 0; c--)
			generals[c] = generals[c - 1];
		generals[0] = mostLoyal;
	}

	/**
	 * A general whose id equals battle.source.ownerId is swapped to the front at once; otherwise
	 * the first general with the highest intellect is. maxIntellect starts at -1 so intellect 0 can
	 * still win.
	 */
	public final void pickArmyLeader(General[] army, byte size){
		byte bestIndex = 0;
		byte maxIntellect = -1;
		General best = army[0];
		for (byte c = 0; c < size; c ++)
			//If we have a general whose id matches the source city's owner, lead with him
			if (army[c].id == battle.attacker.ownerId) {
				best = army[0]; army[0] = army[c]; army[c] = best;
				return;
			}//Smartest general should be the leader
			else if (army[c].intellect > maxIntellect) {
				maxIntellect = army[c].intellect; best = army[c]; bestIndex = c; }
		
		army[bestIndex] = army[0]; army[0] = best;
	}

	public final byte pickGroup(General movegenerals[], int tier){
		// One flag per slot, 1 while the general can still be drawn; ten slots match the
		// ten-general cap used elsewhere.
		byte usedgenerals[] = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
		byte generalsleft = battle.attacker.generalCount;
		byte size = 0;
		// balance starts at minus the target's strength, counting 200 per general as in scoreAttack.
		int balance = -1 * (battle.target.troops + 200 * battle.target.generalCount);
		//Simple factor logic...the higher the tier, the more troops we want to move
		int threshold = GameData.rules.next() % tier;
		threshold *= 1000;
		
		byte c = 0;
		// Stops with one general still in the source city.
		while (generalsleft > 1)
		{
			int counted = 0;
			// pick is in 1..generalsleft; the inner loop walks c around the slots from
			// where the last pick stopped, counting only slots still flagged, until it reaches
			// that n-th one.
			int pick = (GameData.rules.next() % generalsleft) + 1;
			while (true)
			{
				counted += usedgenerals[c];
				if (counted == pick)
					break;
				c += 1;
				if (c == battle.attacker.generalCount)
					c = 0;
			}
			
			movegenerals[size] = battle.attacker.generals[c];
			// Emptied so fillSlots can compact the array afterwards.
			battle.attacker.generals[c] = null;
			balance += movegenerals[size].troops;
			balance += 200;
			
			size += 1;
			usedgenerals[c] = 0;
			generalsleft -= 1;
			
			//If the balance is high enough, stop selecting more
			if (balance >= threshold)
				break;
		}
		
		//Compact the array and return which generals we moved
		battle.attacker.generalCount = generalsleft;
		// An empty slot 0 means the leader was taken, so a new one is chosen by loyalty after
		// compacting.
		if (battle.attacker.generals[0] == null){
			fillSlots(battle.attacker, battle.attacker.generals, generalsleft);
			//Pull the Most Loyal Character to the top
			moveMostLoyalFirst(battle.attacker, battle.attacker.generals, generalsleft);
		}else
			fillSlots(battle.attacker, battle.attacker.generals, generalsleft);

		//Set the leader from home, or highest intellect
		pickArmyLeader(movegenerals, size);

		return size;
	}

	public final void executeAction(Faction faction){
		int bestShortfall = 0;
		if (GameData.rules.next() % 3 > 1)
			return;
		City city;
		for (byte c = 0; c < frontCount; c ++)
		{
			city = frontCities[c];
			int shortfall = city.generalCount * 1000 - city.troops;
			if (shortfall > 0 && (city.money >= 50 || city.reserveTroops > 0))
			{
				int goldLimit = (city.money - 50) * 5;
				if (shortfall > goldLimit)
					shortfall = goldLimit;
				
				if (shortfall >= bestShortfall)
				{
					battle.attacker = city;
					bestShortfall = shortfall;
				}
			}
		}
		if (bestShortfall > 0)
			battle.actionType = 2;
	}

	/**
	 * Hands out troops 1000 per general in order and the remainder to the next: 2350 troops over 3
	 * generals gives 1000, 1000, 350. Generals after that slot keep their old value.
	 */
	public final void distributeTroops(){
		byte c = 0;
		for (; c < battle.attacker.troops / 1000; c++)
			battle.attacker.generals[c].troops = 1000;
		
		if (c < battle.attacker.generalCount)
			battle.attacker.generals[c].troops = (short) (battle.attacker.troops % 1000);
	}

	public final int worstThreat(City city){
		City neighbour;
		int threat;
		// -20000 is returned for a city with no neighbours; selectMove uses it to skip such
		// cities.
		int maxThreat = -20000;
		for (byte c = 0; c < city.neighbourCount; c ++)
		{
			neighbour = GameData.cities[city.neighbourIds[c]];
			threat = neighbour.troops + (200 * neighbour.generalCount)
					- city.troops - (200 * city.generalCount);
			if (maxThreat < threat)
				maxThreat = threat;
		}
		return maxThreat;
	}

	/**
	 * Prefers a friendly neighbour without a foreign neighbour that has the most generals and returns
	 * that count minus one. Otherwise, with a positive threat, picks the friendly threatened
	 * neighbour with the lowest neighbourThreat below threat - 1999.
	 */
	public final int selectTarget(City source, int threat){
		int lowestThreat = threat - 2000 + 1;
		byte mostGenerals = 1;
		City neighbour;
		for (byte c = 0; c < source.neighbourCount; c ++)
		{
			neighbour = GameData.cities[source.neighbourIds[c]];

			//Find a friendly city to move troops from
			if (neighbour.ownerId == source.ownerId)
				if (hasForeignNeighbour(neighbour) == false)
				{
					//This city has more generals
					if (neighbour.generalCount > mostGenerals)
					{
						battle.target = neighbour;
						mostGenerals = neighbour.generalCount;
					}
				}
				else
				{
					int neighbourThreat;
					//Check to see if the city is under less threat
					if (mostGenerals == 1 && threat > 0
							&& (neighbourThreat = worstThreat(neighbour)) < lowestThreat)
					{
						battle.target = neighbour;
						lowestThreat = neighbourThreat;
					}
				}
		}
		
		if (mostGenerals > 1)
			return mostGenerals - 1;
		else if (lowestThreat < threat - 2000 + 1){
			//Move a number of soldiers that scales linearly with the city's threat level
			int moveamount = (threat - lowestThreat) / 2;
			if (moveamount > threat)
				return threat;
			else
				return moveamount;
		}
		
		return 0;
	}

	public final int selectMove(Faction faction){
		int bestAmount = 0;
		int amount;
		battle.attacker = null;
		battle.target = null;
		if(GameData.rules.next() % 3 <= 1){
			City city;
			int threat;
			for (byte c = 0; c < frontCount; c++){
				city = frontCities[c];
				//Cannot move troops into a city that is full of generals
				if (city.generalCount != 10)
					if ((threat = worstThreat(city)) > -20000)
						//Check if this city has a good target available
						if ((amount = selectTarget(city, threat)) != 0) {
							bestAmount = amount;
							battle.attacker = city;
							//Priority 1 for moving
							battle.actionType = 1;
						}
			}
		}
		return bestAmount;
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
				city = frontCities[i];
				// Requires flag bit 4 and money of at least 100; the first general more than 40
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
		// Starting at 100 means only generals below 100 loyalty are candidates; the lowest across
		// all cities with money 200+ or medicine wins.
		byte minLoyalty = 100;
		if(GameData.rules.next() % 2 > 0)
			return;
		City city;
		for(byte i = 0; i < faction.cityCount; ++i){
			city = faction.cities[i];
			if(city.money >= 200 || city.treasures != 0){
				//Find the general with the lowest loyalty
				for (byte j = 0; j < city.generalCount; ++j){
					if (city.generals[j].loyalty < minLoyalty){
						battle.attacker = city;
						battle.actor = city.generals[j];
						minLoyalty = city.generals[j].loyalty;
					}
				}
			}
		}
		//Very disloyal generals are always rewarded, others only by chance
		if(minLoyalty < 70 && (minLoyalty <= 35 || GameData.rules.next() % 2 <= 0)){
			battle.actionType = 8;
			return;
		}
	}
	
	public final void useTransport(Faction faction){
		int range = 0;
		City city = null;
		try{
			int rand = GameData.rules.next();
			//30% choose from reserve
			if((rand % 10 > 6 && backCount > 0) || frontCount <= 0){
				rand = GameData.rules.next() % backCount;
				city = backCities[rand];
			}else{//choose from front
				rand = GameData.rules.next() % frontCount;
				city = frontCities[rand];
			}
			//if can buy anything
			if(city.money >= 50 && (city.agriculture < 999 || city.commerce < 999 ||
					city.population < 990000 || city.disasterPrevention < 99))
				range = 460;
			else
				range = 220;
		}catch(Exception e){
			System.out.println("other first");
		}
		while(true){
			int rand = GameData.rules.next() % range;
			if(rand < 40){
				if(tryTradeOrTrain(city)){
					return;
				}
			}
			if(rand < 120){
				if(tryDiscordOrEntice(city)){
					return;
				}
			}
			if(rand < 220){
				recruitOrSearch(city);
				return;
			}
			if(rand < 460){
				investInCity(city);
				return;
			}
		}
	}
	
	/**
	 * Returns true once any action is taken; any exception returns false.
	 */
	public final boolean tryTradeOrTrain(City city){
		try{
			General trainee = null;
			byte maxStrength = 0;
			//exchange food and money
			if((city.facilities & 8) == 8){
				// Flag bit 8 allows exchange: 200 food for 150 money when money is low, 200 money
				// for 266 food when food is low.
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
				//get the general under 80 intellect with highest strength
				for (byte j = 0; j < city.generalCount; ++j){
					// Strength 0 is never picked.
					if (maxStrength < city.generals[j].strength){
						if (city.generals[j].intellect < 80){
							trainee = city.generals[j];
							maxStrength = trainee.strength;
						}
					}
				}
				if(maxStrength > 0){
					trainIntellect(city, trainee);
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
	 * Returns false only when no other owner has a general below 100 loyalty; otherwise true, even
	 * after an exception.
	 */
	public final boolean tryDiscordOrEntice(City city){
		try{
			City targetCity = null;
			General target = null;
			byte minLoyalty = 100;

			//find the weakest general of another owner
			for (byte c = 1; c < 37; c++){
				City other = GameData.cities[c];
				if (other.ownerId != city.ownerId)
					for (byte d = 0; d < other.generalCount; d++)
						if (minLoyalty > other.generals[d].loyalty){
							targetCity = other;
							target = other.generals[d];
							minLoyalty = target.loyalty;
						}
			}
			if (minLoyalty == 100)
				return false;

			//get highest intellect
			General general = city.generals[0];
			byte maxIntellect = general.intellect;
			for (byte d = 1; d < city.generalCount; d++)
				if (maxIntellect < city.generals[d].intellect){
					general = city.generals[d];
					maxIntellect = general.intellect;
				}
			// Transfer needs room below ten generals and a target under 15 loyalty, or under 35 on
			// an even roll.
			if(city.generalCount < 10 && (minLoyalty < 15 || (minLoyalty < 35 && GameData.rules.next() % 2 > 0)))
				transferUnit(city, targetCity, general, target);
			else
				sowDiscord(targetCity, general, target);
		}catch(Exception e){
			System.out.println("dojimou");
		}
		return true;
	}
	
	/**
	 * Returns a random general with intellect 70 or more; if none, the smartest one, or null when
	 * every intellect is 0 or less.
	 */
	public final General pickCapableGeneral(City city){
		byte maxIntellect = 0;
		byte capableCount = 0;
		General best = null;
		General[] capable = new General[city.generalCount];
		for (byte c = 0; c < city.generalCount; ++c){
			//get highest intellect
			if (maxIntellect < city.generals[c].intellect){
				maxIntellect = city.generals[c].intellect;
				best = city.generals[c];
			}
			//get capable cards
			if(city.generals[c].intellect >= 70){
				capable[capableCount] = city.generals[c];
				capableCount++;
			}
		}
		//none is capable
		if(capableCount == 0){
			return best;
		}
		//choose one randomly
		return capable[GameData.rules.next() % capableCount];
	}
	
	public final void recruitOrSearch(City city){
		try{
			General general = pickCapableGeneral(city);
			// Absorbing needs room below ten generals and at least one wanderer.
			if(city.generalCount < 10 && city.wandererCount > 0){
				recruitWanderer(city, general, city.wanderers[GameData.rules.next() % city.wandererCount]);
			}
			else{
				searchCity(city, general);
			}
		}catch(Exception e){
			System.out.println("dorenshi");
		}
	}
	
	public final void investInCity(City city){
		// Outside the try, so exceptions from pickCapableGeneral reach the caller.
		General general = pickCapableGeneral(city);
		try{
			// disasterPrevention below 60 always gets flood control; then, on an even roll, the rate
			// checks below; then development if population is under 990000, else flood control.
			if(city.disasterPrevention < 60){
				investFloodControl(city, general);
				return;
			}
			if(GameData.rules.next() % 2 > 0){
				if(city.agriculture < 999 && city.commerce < 999){
					if(GameData.month >= 4 && GameData.month < 10)
						investCommerce(city, general);
					else
						investFarming(city, general);
					return;
				}
				else if(city.agriculture < 999){
					investFarming(city, general);
					return;
				}
				else if(city.commerce < 999){
					investCommerce(city, general);
					return;
				}
			}
			if(city.population < 990000){
				investDevelopment(city, general);
				return;
			}
			investFloodControl(city, general);
			return;
		}catch(Exception e){
			System.out.println("dozhishui");
		}
	}
	
	/**
	 * Own neighbours without a foreign neighbour are pull sources, the others are rivals. Returns 0
	 * to use own food, 1 to pull from the rival, -1 for neither.
	 */
	public final int pickFoodSource( City source){
		City neighbour;
		//We will need to find the richest city in our area
		City richestOwn = null;
		short richestFoodOwn = -1;
		City richestRival = null;
		short richestFoodRival = -1;
		
		//Select the city with the highest value in food
		for (byte c = 0; c < source.neighbourCount; c ++)
		{
			neighbour = GameData.cities[source.neighbourIds[c]];
			if (neighbour.ownerId == source.ownerId)
			{//Find the richest city to pull from, and the richest rival
				if (hasForeignNeighbour(neighbour) == false)
				{
					if (neighbour.food > richestFoodOwn)
					{ richestFoodOwn = neighbour.food; richestOwn = neighbour; }
				}else
				{
					if (richestFoodOwn < 1000)
						if (neighbour.food > richestFoodRival)
						{ richestFoodRival = neighbour.food; richestRival = neighbour; }
				}
			}
		}
		
		if (richestFoodOwn >= 1000){
			//Large amount of food, use it where it is now
			battle.target = richestOwn;
			return 0;
		}else if (richestFoodRival - richestFoodOwn >= 500 && richestFoodRival >= 600)
		{//The difference in food is large enough to pull resources
			battle.target = richestRival;
			return 1;
		}else if (richestFoodOwn >= 400)
		{ //Some value in food could be used now
			battle.target = richestOwn;
			return 0;
		}

		return -1;
	}
	
	public final int pickMoneySource( City source){
		City neighbour;
		//We will need to find the richest city in our area
		City richestOwn = null;
		short richestGoldOwn = -1;
		City richestRival = null;
		short richestGoldRival = -1;
		
		//Select the city with the highest value in money
		for (byte c = 0; c < source.neighbourCount; c ++)
		{
			neighbour = GameData.cities[source.neighbourIds[c]];
			if (neighbour.ownerId == source.ownerId)
			{//Find the richest city to pull from, and the richest rival
				if (hasForeignNeighbour(neighbour) == false)
				{
					if (neighbour.money > richestGoldOwn)
					{ richestGoldOwn = neighbour.money; richestOwn = neighbour; }
				}else
				{
					if (richestGoldOwn < 1000)
						if (neighbour.money > richestGoldRival)
						{ richestGoldRival = neighbour.money; richestRival = neighbour; }
				}
			}
		}
		
		if (richestGoldOwn >= 1000){
			//Large amount of money, use it where it is now
			battle.target = richestOwn;
			return 0;
		}else if (richestGoldRival - richestGoldOwn >= 500 && richestGoldRival >= 600)
		{//The difference in money is large enough to pull resources
			battle.target = richestRival;
			return 1;
		}else if (richestGoldOwn >= 400)
		{ //Some value in money could be used now
			battle.target = richestOwn;
			return 0;
		}

		return -1;
	}
	
	public final int pickSupplySource( City source){
		City neighbour;
		//We will need to find the richest city in our area
		City richestOwn = null;
		int richestTotalOwn = -1;
		City richestRival = null;
		int richestTotalRival = -1;
		
		//Select the city with the highest value in money and food
		for (byte c = 0; c < source.neighbourCount; c ++)
		{
			neighbour = GameData.cities[source.neighbourIds[c]];
			if (neighbour.ownerId == source.ownerId)
			{//Find the richest city to pull from, and the richest rival
				if (hasForeignNeighbour(neighbour) == false)
				{
					if (neighbour.money + neighbour.food > richestTotalOwn)
					{ richestTotalOwn = neighbour.money + neighbour.food; richestOwn = neighbour; }
				}else
				{
					if (richestTotalOwn < 1500)
						if (neighbour.money + neighbour.food > richestTotalRival)
						{ richestTotalRival = neighbour.money + neighbour.food; richestRival = neighbour; }
				}
			}
		}
		
		if (richestTotalOwn >= 1500){
			//Large amount of resources, use them where they are now
			battle.target = richestOwn;
			return 0;
		}else if (richestTotalRival - richestTotalOwn >= 800 && richestTotalRival >= 1500)
		{//The difference in resources is large enough to pull them
			battle.target = richestRival;
			return 1;
		}else if (richestTotalOwn >= 800)
		{ //Some resources could be used now
			battle.target = richestOwn;
			return 0;
		}

		return -1;
	}
	
	/**
	 * Unlike the three pickers above, every neighbour counts regardless of owner, and the rival is
	 * measured against the source's own money plus food.
	 */
	public final int pickAnySupplySource( City source){
		City neighbour;
		//We will need to find the richest city in our area
		City richestOwn = null;
		int richestTotalOwn = -1;
		City richestRival = null;
		int richestTotalRival = -1;
		
		//Select the city with the highest value in money and food
		for (byte c = 0; c < source.neighbourCount; c ++)
		{
			neighbour = GameData.cities[source.neighbourIds[c]];
			if (hasForeignNeighbour(neighbour) == false)
			{
				if (neighbour.money + neighbour.food > richestTotalOwn)
				{ richestTotalOwn = neighbour.money + neighbour.food; richestOwn = neighbour; }
			}else
			{
				if (richestTotalOwn < 2000)
					if (neighbour.money + neighbour.food > richestTotalRival)
					{ richestTotalRival = neighbour.money + neighbour.food; richestRival = neighbour; }
			}
		}
		
		if (richestTotalOwn >= 2000){
			//Large amount of resources, use them where they are now
			battle.target = richestOwn;
			return 0;
		}else if (richestTotalRival - source.money - source.food >= 1000 && richestTotalRival >= 3000)
		{//The difference in resources is large enough to pull them
			battle.target = richestRival;
			return 1;
		}else if (richestTotalOwn >= 1000)
		{ //Some resources could be used now
				battle.target = richestOwn;
				return 0;
		}

		return -1;
	}
	
	/**
	 * Per front city, priority runs small food (4), small money (3), total under 1000 (2),
	 * total under 4000 (1). A lower priority replaces the pick only while bestPriority is below it,
	 * and lowestGoldOrGrain holds the chosen city's value.
	 */
	public final int selectTransport(Faction faction){
		int bestMode = 0;
		int bestPriority = 0;
		short lowestGoldOrGrain = 10000;
		battle.attacker = null;
		battle.target = null;
		
		if(GameData.rules.next() % 2 <= 1){
			City city;
			int mode;
			for (byte c = 0; c < frontCount; c++){
				city = frontCities[c];
				
				//small food
				if(city.food < 200
						&& city.food < lowestGoldOrGrain
						&& (mode = pickFoodSource(city)) >= 0){
					battle.attacker = city;
					lowestGoldOrGrain = city.food;
					bestPriority = 4;
					bestMode = mode;
					continue;
				}
				
				//small money
				if(bestPriority < 4
						&& city.money < 200
						&& city.money < lowestGoldOrGrain
						&& (mode = pickMoneySource(city)) >= 0){
					battle.attacker = city;
					lowestGoldOrGrain = city.money;
					bestPriority = 3;
					bestMode = mode;
					continue;
				}
				
				//little total
				if(city.money + city.food < lowestGoldOrGrain){
					if(bestPriority < 3
							&& city.money + city.food < 1000
							&& (mode = pickSupplySource(city)) >= 0){
						battle.attacker = city;
						lowestGoldOrGrain = (short) (city.money + city.food);
						bestPriority = 2;
						bestMode = mode;
						continue;
					}
					
					if(bestPriority < 2
							&& city.money + city.food < 4000
							&& (mode = pickAnySupplySource(city)) >= 0){
						battle.attacker = city;
						lowestGoldOrGrain = (short) (city.money + city.food);
						bestPriority = 1;
						bestMode = mode;
						continue;
					}
				}
			}
		}
		
		// Priorities 3 and 4 always commit, 2 on an even roll, 1 only when next() % 5 is 4.
		if(bestPriority > 2
				|| (bestPriority == 2 && GameData.rules.next() % 2 > 0)
				|| (bestPriority == 1 && GameData.rules.next() % 5 > 3)){
			battle.actionType = 12;
		}

		return bestMode;
	}
}

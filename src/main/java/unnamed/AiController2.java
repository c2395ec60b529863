package unnamed;

import javax.microedition.lcdui.Display;

public abstract class AiController2 {
	public GameMain controller;
	public GameThread game;
	public Slot2 battle;
	public City[] frontCities;
	public City[] backCities;
	public byte frontCount;
	public byte backCount;
	public CombatTurn worker;
	
	public AiController2(GameThread thread, GameMain gameMain) {
		game = thread;
		controller = gameMain;
		battle = new Slot2();
		battle.attacker = null;
		battle.target = null;
	}
	
	//sort cities into front and back lines
	public final void splitCities(Faction faction) {
		frontCities = new City[36];
		backCities = new City[36];
		frontCount = 0;
		backCount = 0;
		
		for(byte i=0;i<faction.cityCount;i++) {
			if(hasForeignNeighbour(faction.cities[i])) {
				frontCities[frontCount] = faction.cities[i];
				frontCount++;
			}
			else {
				backCities[backCount] = faction.cities[i];
				backCount++;
			}
		}
	}
	
	//calculate food for battle initiation
	public final int rollArmyFood(General[] army, int size) {
		int food = 0;
		// Army size in soldiers sets the spend scale: 2000 soldiers gives width 2000*4/1000+1 = 9,
		// so the roll falls in [270, 539] before clamping.
		int width = GameData.sumSoldiers(army, (byte) size) * 4 / 1000 + 1;
		food = GameData.rules.next() % (width * 30) + width * 30;
		
		// Clamp the spend to between half and two thirds of the source city's food; a roll below
		// half is raised to half, a roll at or above all of it drops to two thirds.
		if(food < battle.attacker.food / 2) {
			food = battle.attacker.food / 2;
		}
		else if(food >= battle.attacker.food) {
			food = battle.attacker.food * 2 / 3;
		}
		
		return food;
	}
	
	//deal food and troop damage during battle
	public final int consumeSiegeFood(General[] army, byte size, City city, int powerRatio) {
		int rate = 0;
		int item = 0;
		
		// Higher powerRatio (from tryEngage, capped at 1000) gives a smaller divisor and
		// so lighter losses: above 600 the divisor is 6..10, above 450 it is 11..20, otherwise
		// 21..30.
		if(powerRatio > 600) {
			rate = GameData.rules.next() % 5 + 6;
		}
		else if(powerRatio > 450) {
			rate = GameData.rules.next() % 10 + 11;
		}
		else {
			rate = GameData.rules.next() % 10 + 21;
		}
		
		// Defender food drops by troops times 4*rate/1000; tryEngage treats a negative
		// result as the walls falling.
		city.food -= city.troops * 4 * rate / 1000;
		// The returned value is what tryEngage subtracts from the attacker's carried food, e.g.
		// 3000 soldiers with rate 10 costs 120.
		return GameData.sumSoldiers(army, size) * 4 * rate / 1000;
	}
	
	//apply skill boost to ability stat
	public final int scaleByTier(byte ability, int base) {
		// Tiers are checked from the top so that only the highest matching bonus applies; 50 or
		// below leaves base unchanged.
		if(ability > 95) {
			return base * 2;
		}
		else if(ability > 90) {
			return base * 18 / 10;
		}
		else if(ability > 85) {
			return base * 15 / 10;
		}
		else if(ability > 50) {
			return base * 12 / 10;
		}
		return base;
	}
	
	//compute general power score
	public final int computePower(General general) {
		// Worked example: intellect 80, strength 96, troops 850 gives 176*1000 = 176000, then *1.2
		// for intellect = 211200, then *2 for strength = 422400.
		int power = (general.intellect + general.strength) * (general.troops + 150);
		int scaledPower = scaleByTier(general.intellect, power);
		return scaleByTier(general.strength, scaledPower);
	}
	
	//sum power for army group
	public final int sumPower(General[] army, int size) {
		int total = 0;
		int div = 0;
		
		for(int i=0;i<size;i++) {
			total += computePower(army[i]);
		}
		
		return total;
	}
	
	//randomly cut general troops (capped by maxTroops) and movement
	public final void reduceStats(General gen, int maxTroops) {
		// The new troop count is uniform in [0, min(troops, maxTroops)], so maxTroops caps the
		// survivors.
		if(gen.troops > 0) {
			if(gen.troops < maxTroops) {
				maxTroops = gen.troops;
			}
			gen.troops = (short) (GameData.rules.next() % (maxTroops + 1));
		}
		if(gen.health > 0) {
			// Movement becomes uniform in [1, movement], so a general with movement keeps at least
			// 1.
			gen.health = (byte) (GameData.rules.next() % gen.health + 1);
		}
	}
	
	//append general to the target city's hidden generals
	public final void addHiddenGeneral(General general) {
		// hiddenCount must be raised together with the array.
		battle.target.hiddenGenerals = GameData.appendGeneral(battle.target.hiddenGenerals, battle.target.hiddenCount, general);
		battle.target.hiddenCount++;
	}
	
	//add general to the target city's roster
	public final void addGeneral(General general) {
		GameData.rules.randomizeLoyalty(general);
		// Callers check generalCount against 10 first because the roster holds ten.
		battle.target.generals[battle.target.generalCount] = general;
		battle.target.generalCount++;
	}
	
	//place general in city with border logic
	public final byte placeInCity(General general, City[] candidates, byte count, int cityId, short ownerId) {
		Faction faction = null;
		City city = GameData.cities[cityId];
		
		// An unowned city is claimed by this general's faction, and the general becomes governor
		// and its only member.
		if(city.ownerId == 0) {
			faction = findFaction(ownerId);
			faction.cities[faction.cityCount] = city;
			faction.cityCount++;
			city.ownerId = faction.ownerId;
			city.lordName = faction.name;
			city.governorId = general.id;
			city.governorName = general.name;
			city.generalCount = 1;
			city.generals[0] = general;
			city.troops = general.troops;
			return count;
		}
		// The ruler is moved to the front so that generals[0] is always the governor, and the
		// others shift one slot right.
		if(general.id == ownerId) {
			for(int i=city.generalCount;i>0;i--) {
				city.generals[i] = city.generals[i - 1];
			}
			city.generals[0] = general;
			city.governorId = general.id;
			city.governorName = general.name;
		}
		else {
			city.generals[city.generalCount] = general;
		}
		
		city.generalCount++;
		city.troops += general.troops;
		
		// When the city fills to ten generals it is dropped from the candidate list by overwriting
		// it with the last live entry; the shrunk count goes back to the caller.
		if(city.generalCount == 10 && --count != 0) {
			for(byte i=0;i<count;i++) {
				if(candidates[i].cityId == cityId) {
					candidates[i] = candidates[count];
					return count;
				}
			}
		}
		
		return count;
	}
	
	//add food and money to city with caps
	public final void addFoodAndMoney(City c, int food, int gold) {
		c.money += gold;
		c.food += food;
		
		if(c.money > 9999) {
			c.money = 9999;
		}
		if(c.food > 9999) {
			c.food = 9999;
		}
	}
	
	//relocate defeated generals and hand over food and money
	public final boolean relocateDefeated(General[] army, byte size, short ownerId, int food, int gold) {
		byte count = 0;
		// Candidates are neighbours that are either unowned or held by the same owner with room
		// left below ten generals.
		City[] candidates = new City[battle.target.neighbourCount];
		boolean rulerLost = false;
		City firstCity = null;
		int firstStayed = 0;
		
		for(int i=0;i<battle.target.neighbourCount;i++) {
			City c;
			if((c = GameData.cities[battle.target.neighbourIds[i]]).ownerId == 0 || (c.ownerId == ownerId && c.generalCount < 10)) {
				candidates[count] = c;
				count++;
			}
		}
		
		for(int i=0;i<size;i++) {
			// With nowhere to flee, generals stay in the captured city as hidden generals if it is
			// full, otherwise as generals. The first one being the ruler sets rulerLost so the
			// caller can hand the faction over.
			if(count == 0) {
				if(i == 0) {
					firstStayed = 1;
					if(army[i].id == ownerId) {
						rulerLost = true;
						continue;
					}
				}
				// This check is repeated for each general because addGeneral raises the count, so
				// later generals may overflow to the hidden list.
				if(battle.target.generalCount == 10) {
					addHiddenGeneral(army[i]);
				}
				else {
					addGeneral(army[i]);
				}
				continue;
			}
			if(battle.target.generalCount == 10) {
				byte cityId = 0;
				if(i == 0) {
					firstCity = GameData.cities[cityId = GameData.rules.chooseTarget(ownerId, candidates, count, battle.target)];
				}
				else {
					cityId = GameData.rules.chooseTarget(ownerId, candidates, count, battle.target);
				}
				count = placeInCity(army[i], candidates, count, cityId, ownerId);
				continue;
			}
			// Only weak, slow generals may be captured; a stronger rating lowers the chance from
			// 80% down to 10%.
			if(army[i].health <= 35 && army[i].troops <= 150) {
				int chance = 0;
				if(army[i].intellect >= 95 || army[i].strength >= 95) {
					chance = 10;
				}
				else if(army[i].intellect >= 90 || army[i].strength >= 90) {
					chance = 20;
				}
				else if(army[i].intellect >= 80 || army[i].strength >= 80) {
					chance = 40;
				}
				else {
					chance = 80;
				}
				
				if(GameData.rules.next() % 100 <= chance) {
					if(i == 0) {
						if(army[i].id == ownerId) {
							byte cityId = 0;
							firstCity = GameData.cities[cityId = GameData.rules.chooseTarget(ownerId, candidates, count, battle.target)];
							count = placeInCity(army[i], candidates, count, cityId, ownerId);
							continue;
						}
						firstStayed = 1;
					}
					addGeneral(army[i]);
					
					continue;
				}
			}
			byte cityId = 0;
			if(i == 0) {
				firstCity = GameData.cities[cityId = GameData.rules.chooseTarget(ownerId, candidates, count, battle.target)];
			}
			else {
				cityId = GameData.rules.chooseTarget(ownerId, candidates, count, battle.target);
			}
			count = placeInCity(army[i], candidates, count, cityId, ownerId);
		}
		
		// Spoils go to the city where the first general ended up, or stay in the captured city
		// when that general remained there.
		if(firstStayed > 0) {
			addFoodAndMoney(battle.target, food, gold);
		}
		else {
			addFoodAndMoney(firstCity, food, gold);
		}
		
		return rulerLost;
	}
	
	//find faction by ruler ID
	public final Faction findFaction(short ownerId) {
		// Faction slots 1..8 are searched; slot 0 is never matched.
		for(byte i=1;i<9;i++) {
			if(GameData.factions[i].ownerId == ownerId) {
				return GameData.factions[i];
			}
		}
		return null;
	}
	
	//transfer city ownership between factions
	public final void transferTargetCity() {
		Faction winner = findFaction(battle.attacker.ownerId);
		Faction loser = findFaction(battle.target.ownerId);
		// The captured city is appended to the winner first; removal from the loser swaps the last
		// entry into the freed slot.
		winner.cities[winner.cityCount] = battle.target;
		winner.cityCount++;
		loser.cityCount--;
		
		// A faction left with no cities is marked eliminated with factionId -1, and the swap is
		// skipped.
		if(loser.cityCount == 0) {
			loser.factionId = -1;
			return;
		}
		
		int i;
		// The loop runs to cityCount inclusive because the count was already decremented and the
		// target may be the old last entry.
		for(i=0;i<=loser.cityCount;i++) {
			if(loser.cities[i] == battle.target) {
				break;
			}
		}
		
		loser.cities[i] = loser.cities[loser.cityCount];
	}
	
	//replace city generals and trigger effects
	public final void captureTarget(General[] army, byte size, int food, int gold) {
		// The old roster, owner and resources must be saved before the overwrite so that defeated
		// generals and spoils can be resolved afterwards.
		General[] oldGenerals = battle.target.generals;
		short oldGold = 0;
		byte oldCount = 0;
		short oldOwnerId = 0;
		short oldFood = 0;
		Faction oldFaction = null;
		
		oldCount = battle.target.generalCount;
		oldOwnerId = battle.target.ownerId;
		oldFaction = findFaction(oldOwnerId);
		
		// This has to run while battle.second still has its old ownerId, because transferTargetCity
		// looks up the loser by it.
		transferTargetCity();
		
		battle.target.generals = army;
		battle.target.generalCount = size;
		battle.target.ownerId = battle.attacker.ownerId;
		battle.target.lordName = battle.attacker.lordName;
		battle.target.governorId = army[0].id;
		battle.target.governorName = army[0].name;
		
		oldGold = battle.target.money;
		battle.target.money = (short) gold;
		
		oldFood = battle.target.food;
		battle.target.food = (short) food;
		boolean rulerLost = relocateDefeated(oldGenerals, oldCount, oldOwnerId, oldFood, oldGold);
		
		if(rulerLost && oldFaction.factionId > 0) {
			GameData.rules.chooseSuccessor(oldFaction.factionId);
		}
		if(oldFaction.factionId > 0) {
			chooseAction(GameData.factions[oldFaction.factionId]);
		}
	}
	
	//give general a random share of supplies, return the rest
	public final short giveRankShare(General general, short points) {
		short share = 0;
		
		if(points <= 0) {
			return 0;
		}
		
		// The general takes a random share below the given amount; a zero or negative amount is
		// passed on as 0.
		share = (short) (GameData.rules.next() % points);
		points = (short) (points - share);
		general.rankPoints = (short) (general.rankPoints + share);
		GameData.rules.updateRank(general);
		return points;
	}
	
	//spread supplies over generals, remainder to the last one
	public final void distributeRankPoints(General[] generals, byte count, short points) {
		byte i = 0;
		// All but the last general get random shares, and the last one takes whatever remains. A
		// count of 0 would underflow the index.
		for(i=0;i<count - 1;i++) {
			points = giveRankShare(generals[i], points);
		}
		generals[i].rankPoints = (short) (generals[i].rankPoints + points);
		GameData.rules.updateRank(generals[i]);
	}
	
	//settle troops after a won attack and take the city
	public final void distributeGains(General[] army, byte size, int food, int gold, int maxTroops) {
		short attackerTroops = 0;
		short defenderTroops = 0;
		short troops = 0;
		
		// Troops lost on each side are handed out as supplies to the other side's generals.
		attackerTroops = GameData.sumSoldiers(army, size);
		defenderTroops = GameData.sumSoldiers(battle.target.generals, battle.target.generalCount);
		
		for(int i=0;i<battle.target.generalCount;i++) {
			// Defenders keep at most 300 troops each while attackers keep at most maxTroops;
			// distributeLosses uses 1000 for both.
			reduceStats(battle.target.generals[i], 300);
		}
		for(int i=0;i<size;i++) {
			reduceStats(army[i], maxTroops);
		}
		
		troops = (short) (defenderTroops - GameData.sumSoldiers(battle.target.generals, battle.target.generalCount));
		distributeRankPoints(army, size, troops);
		troops = GameData.sumSoldiers(army, size);
		distributeRankPoints(battle.target.generals, battle.target.generalCount, (short) (attackerTroops - troops));
		captureTarget(army, size, food, gold);
	}
	
	//heavy losses on both sides, then take the city
	public final void distributeLosses(General[] army, byte size, int food, int gold) {
		short attackerTroops = 0;
		short defenderTroops = 0;
		short troops = 0;
		
		attackerTroops = GameData.sumSoldiers(army, size);
		defenderTroops = GameData.sumSoldiers(battle.target.generals, battle.target.generalCount);
		
		for(int i=0;i<battle.target.generalCount;i++) {
			reduceStats(battle.target.generals[i], 1000);
		}
		for(int i=0;i<size;i++) {
			reduceStats(army[i], 1000);
		}
		
		troops = (short) (defenderTroops - GameData.sumSoldiers(battle.target.generals, battle.target.generalCount));
		distributeRankPoints(army, size, troops);
		troops = GameData.sumSoldiers(army, size);
		distributeRankPoints(battle.target.generals, battle.target.generalCount, (short) (attackerTroops - troops));
		captureTarget(army, size, food, gold);
	}
	
	//settle troops after a repelled attack and relocate attackers
	public final void distributeDefeat(General[] army, byte size, int food, int gold, int maxTroops) {
		short attackerTroops = 0;
		short defenderTroops = 0;
		short troops = 0;
		
		attackerTroops = GameData.sumSoldiers(army, size);
		defenderTroops = GameData.sumSoldiers(battle.target.generals, battle.target.generalCount);
		
		for(int i=0;i<battle.target.generalCount;i++) {
			reduceStats(battle.target.generals[i], maxTroops);
		}
		for(int i=0;i<size;i++) {
			reduceStats(army[i], 300);
		}
		
		troops = (short) (defenderTroops - GameData.sumSoldiers(battle.target.generals, battle.target.generalCount));
		distributeRankPoints(army, size, troops);
		troops = GameData.sumSoldiers(army, size);
		distributeRankPoints(battle.target.generals, battle.target.generalCount, (short) (attackerTroops - troops));
		relocateDefeated(army, size, battle.attacker.ownerId, food, gold);
	}
	
	//attempt to capture city with army
	public final boolean tryEngage(General[] army, byte size, int food, int gold) {
		int attackPower = 0;
		int governorBonus = 0;
		int defensePower = 0;
		int powerRatio = 0;
		int margin = 0;
		int foodLeft = 0;
		
		attackPower = sumPower(army, size);
		defensePower = sumPower(battle.target.generals, battle.target.generalCount);
		// The governor's strength and troops add a wall bonus to the defence before the powers are
		// compared.
		governorBonus = battle.target.generals[0].strength * battle.target.generals[0].troops * 3 / 2;
		
		defensePower += scaleByTier(battle.target.generals[0].strength, governorBonus);
		
		if((margin = attackPower - defensePower) > 0) {
			// The ratio is 300 times the larger power over the smaller, e.g. double power gives
			// 600. It is capped at 1000 so that consumeSiegeFood's top band applies.
			powerRatio = 300 * attackPower / defensePower;
		}
		else {
			powerRatio = 300 * defensePower / attackPower;
		}
		
		if(powerRatio > 1000) {
			powerRatio = 1000;
		}
		
		if((foodLeft = food - consumeSiegeFood(army, size, battle.target, powerRatio)) < 0) {
			foodLeft = 0;
		}
		
		// Broken walls mean the city falls even when the attacker is weaker, with heavy losses on
		// both sides.
		if(battle.target.food < 0) {
			battle.target.food = 0;
			distributeLosses(army, size, foodLeft, gold);
		}
		else {
			if(margin <= 0) {
				distributeDefeat(army, size, foodLeft, gold, powerRatio);
				return false;
			}
			distributeGains(army, size, foodLeft, gold, powerRatio);
		}
		
		return true;
	}
	
	//claim an unowned target city
	public final void claimTarget(General[] army, byte size, int food, int gold) {
		Faction faction = null;
		
		faction = findFaction(battle.attacker.ownerId);
		faction.cities[faction.cityCount] = battle.target;
		faction.cityCount++;
		
		battle.target.generals = army;
		battle.target.generalCount = size;
		battle.target.ownerId = battle.attacker.ownerId;
		battle.target.lordName = battle.attacker.lordName;
		battle.target.governorId = army[0].id;
		battle.target.governorName = army[0].name;
		// The food and money the army carried are added to the city's own.
		addFoodAndMoney(battle.target, food, gold);
	}
	
	//execute turn-based battle with full update
	public final void performTurn(int tier) {
		int gold = 0;
		int food = 0;
		General[] army = new General[10];
		byte size = 0;
		
		size = pickGroup(army, tier);
		
		food = rollArmyFood(army, size);
		
		// With fewer than 2 money, half the money is 0 and the modulo would divide by zero, so no
		// money is taken.
		if(battle.attacker.money < 2) {
			gold = 0;
		}
		else {
			gold = GameData.rules.next() % (battle.attacker.money / 2);
		}
		
		battle.attacker.money -= gold;
		battle.attacker.food -= food;
		
		System.gc();
		// When the defender is the player, battle runs through CombatTurn on its own thread and
		// this thread waits on game until it is done. pendingAction then reports the outcome.
		if(battle.target.ownerId == game.faction.ownerId) {
			EventCanvas canvas = new EventCanvas((byte) 3, game, battle.attacker, battle.target);
			Display.getDisplay(game.midlet).setCurrent(canvas);
			try {
				game.wait();
			}catch(Exception e) {}
			
			System.gc();
			worker = new CombatTurn(game.midlet, game, battle.attacker.ownerId, battle.attacker, battle.target, army, size, (short) gold, (short) food);
			worker.start();
			
			try {
				game.wait();
				ImageBank.releaseFieldImages();
				ImageBank.reloadCommonImages();
				worker = null;
			}catch(Exception e) {}
			
			System.gc();
			if(game.controller.battleEndType == 1) {
				GameData.rules.chooseSuccessor(GameData.rules.findIndexById(battle.attacker.ownerId));
				game.controller.battleEndType = 0;
			}
			else if(game.controller.battleEndType == 2) {
				game.controller.battleEndType = 0;
				game.controller.cityView.showLordDeath(game.faction);
				City defender;
				TroopSelectCanvas canvas2;
				General ruler;
				// This repeats until the player picks a general to take over the faction.
				do {
					game.controller.cityView.selectCity(game.faction.cities[0]);
					game.controller.cityView.mode = 112;
					Display.getDisplay(game.midlet).setCurrent(game.controller.cityView);
					game.controller.cityView.repaint();
					try {
						game.wait();
					}catch(Exception e) {}
					
					defender = game.controller.cityView.targetCity;
					canvas2 = new TroopSelectCanvas(game.controller);
					canvas2.setCities(defender, defender);
					canvas2.setMode((byte) 112);
					Display.getDisplay(game.midlet).setCurrent(canvas2);
					try {
						game.wait();
					}catch(Exception e) {}
				}while((ruler = canvas2.chosen) == null);
				
				GameData.rules.setLeader(game.faction, defender, ruler);
				game.controller.cityView.mode = 0;
				game.controller.cityView.selectCity(null);
			}
			else if(game.controller.battleEndType == 3) {
				game.cancelled = true;
			}
		}
		else if(battle.target.ownerId == 0) {
			EventCanvas canvas = new EventCanvas((byte) 2, game, battle.attacker, battle.target);
			Display.getDisplay(game.midlet).setCurrent(canvas);
			try {
				game.wait();
			}catch(Exception e) {}
			
			claimTarget(army, size, food, gold);
		}
		else {
			short ruler = battle.target.ownerId;
			Faction defender = findFaction(ruler);
			
			EventCanvas canvas = new EventCanvas((byte) 1, game, battle.attacker, battle.target);
			Display.getDisplay(game.midlet).setCurrent(canvas);
			try {
				game.wait();
			}catch(Exception e) {}
			
			int eventType = 0;
			if(tryEngage(army, size, food, gold)) {
				eventType = 4;
			}
			else {
				eventType = 5;
			}
			
			EventCanvas canvas2 = new EventCanvas((byte) eventType, game, battle.attacker, battle.target);
			Display.getDisplay(game.midlet).setCurrent(canvas2);
			try {
				game.wait();
			}catch(Exception e) {}
			
			// The faction is fetched before the battle so that elimination or a change of ruler
			// can be shown afterwards.
			if(defender.factionId <= 0) {
				game.controller.cityView.showFactionDestroyed(ruler);
				Display.getDisplay(game.midlet).setCurrent(game.controller.cityView);
				try {
					game.wait();
				}catch(Exception e) {}
			}
			else if(defender.ownerId != ruler) {
				game.controller.cityView.showSuccession(ruler, defender.ownerId);
				game.controller.cityView.repaint();
				Display.getDisplay(game.midlet).setCurrent(game.controller.cityView);
				try {
					game.wait();
				}catch(Exception e) {}
			}
		}
		
		Display.getDisplay(game.midlet).setCurrent(game.controller.cityView);
		game.controller.cityView.repaint();
		game.controller.cityView.serviceRepaints();
		// troops is reset to the defenders' total, whoever holds the city now.
		battle.target.troops = GameData.sumSoldiers(battle.target.generals, battle.target.generalCount);
		
		try {
			Thread.sleep(500L);
		}catch(Exception e) {
			System.out.println("error");
		}
		
		System.gc();
		ImageBank.reloadCommonImages();
	}
	
	//compact generals into the first free slots
	public final void fillSlots(City c, General[] army, int size) {
		int i = 0;
		int j = 0;
		
		// Generals after the first gap are shifted down into it, at most size of them; the array
		// is assumed to be 10 long.
		for(i=0;i<10;i++) {
			if(army[i] == null) {
				break;
			}
		}
		j = i;
		
		for(i=i+1;i<10;i++) {
			if(j >= size) {
				break;
			}
			if(army[i] != null) {
				army[j] = army[i];
				army[i] = null;
				j++;
			}
		}
		
		c.troops = GameData.sumSoldiers(army, (byte) size);
	}
	
	//refill city troops from reserveTroops, then from money
	public final void updateGauge() {
		int capacity = 0;
		int shortfall = 0;
		int stillNeeded = 0;
		int cost = 0;
		
		// Maximum troops is 1000 per general. reserveTroops are used first; after
		// that each 20 money buys 100 troops, rounded up to whole 100s, and the surplus is
		// kept as reserveTroops.
		capacity = battle.attacker.generalCount * 1000;
		shortfall = capacity - battle.attacker.troops;
		stillNeeded = shortfall - battle.attacker.reserveTroops;
		
		if(stillNeeded <= 0) {
			battle.attacker.troops = (short) capacity;
			battle.attacker.reserveTroops -= shortfall;
		}
		else {
			battle.attacker.troops += battle.attacker.reserveTroops;
			// E.g. a deficit of 250 costs ((249/100)+1)*20 = 60 money, which buys 300, so 50 is
			// stored.
			cost = ((stillNeeded - 1) / 100 + 1) * 20;
			if(battle.attacker.money >= cost) {
				battle.attacker.money -= cost;
				battle.attacker.troops = (short) capacity;
				battle.attacker.reserveTroops = (short) (cost * 5 - stillNeeded);
			}
			else {
				battle.attacker.reserveTroops = 0;
				// Without enough money, only whole 20-money units are spent.
				cost = battle.attacker.money / 20 * 20;
				battle.attacker.troops += cost * 5;
				battle.attacker.money -= cost;
			}
		}
		
		distributeTroops();
	}
	
	//recover generals stamina stat
	public final void restoreStamina() {
		battle.actor.health += GameData.rules.rollHealthGain();
		
		if(battle.actor.health > battle.actor.maxHealth) {
			battle.actor.health = battle.actor.maxHealth;
		}
		
		battle.attacker.money -= 50;
	}
	
	//recover generals hunger stat
	public final void rewardGeneral() {
		if(battle.attacker.treasures > 0) {
			battle.actor.loyalty += GameData.rules.rollLoyaltyGain(200);
			battle.attacker.treasures--;
		}
		else {
			battle.actor.loyalty += GameData.rules.rollLoyaltyGain(100);
			battle.attacker.money -= 100;
		}
		
		if(battle.actor.loyalty > 99) {
			battle.actor.loyalty = 99;
		}
	}
	
	//train general intellect at a money cost
	public final void trainIntellect(City c, General general) {
		if(general.intellect < 30) {
			c.money -= 30;
		}
		else if(general.intellect < 60) {
			c.money -= 20;
		}
		else {
			c.money -= 10;
		}
		general.intellect += GameData.rules.rollGrowth(general);
	}
	
	//sow discord to cut a general's loyalty
	public final void sowDiscord(City targetCity, General general, General target) {
		int loyaltyLoss = 0;
		
		if(targetCity.ownerId == game.faction.ownerId) {
			try {
				game.controller.cityView.showNegotiation(target.id);
				game.controller.cityView.repaint();
				game.wait();
			}catch(Exception e) {}
			game.controller.cityView.repaint();
		}
		if((loyaltyLoss = GameData.rules.rollLoyaltyLoss(general, target)) > 0) {
			target.loyalty = (byte) (target.loyalty - loyaltyLoss);
			if(target.loyalty < 0) {
				target.loyalty = 0;
			}
		}
	}
	
	//capture an enemy general into own city
	public final void transferUnit(City c, City targetCity, General general, General target) {
		int i = 0;
		if(GameData.rules.tryRecruit(general, target)) {
			if(targetCity.ownerId == game.faction.ownerId) {
				try {
					game.controller.cityView.showBetrayal(target.id, c.ownerId);
					game.controller.cityView.repaint();
					game.wait();
				}catch(Exception e) {}
				game.controller.cityView.repaint();
			}
			
			// The index of the captured general is found so that the roster can be shifted over
			// it.
			for(i=0;i<targetCity.generalCount;i++) {
				if(targetCity.generals[i].id == target.id) {
					break;
				}
			}
			
			// When the captured general is the governor, a city left empty becomes unowned and
			// leaves its faction. Otherwise the next general becomes governor.
			if(i == 0) {
				Faction faction;
				if(targetCity.generalCount == 1) {
					faction = GameData.factions[GameData.rules.findIndexById(targetCity.ownerId)];
					
					for(i=0;i<faction.cityCount;i++) {
						if(faction.cities[i].cityId == targetCity.cityId) {
							break;
						}
					}
					
					faction.cityCount--;
					// A faction left with no cities is marked eliminated, as in transferTargetCity.
					if(faction.cityCount == 0) {
						faction.factionId = -1;
					}
					
					for(int j=i;j<faction.cityCount;j++) {
						faction.cities[j] = faction.cities[j + 1];
					}
					
					targetCity.ownerId = 0;
					targetCity.lordName = null;
					targetCity.governorId = 0;
					targetCity.governorName = null;
				}
				else {
					targetCity.governorId = targetCity.generals[1].id;
					targetCity.governorName = targetCity.generals[1].name;
				}
			}
			
			targetCity.generalCount--;
			
			for(int j=i;j<targetCity.generalCount;j++) {
				targetCity.generals[j] = targetCity.generals[j + 1];
			}
			
			c.generals[c.generalCount] = target;
			c.generalCount++;
			c.troops += target.troops;
			targetCity.troops -= target.troops;
		}
	}
	
	//recruit a wanderer of the city as general
	public final void recruitWanderer(City c, General general, General target) {
		if(GameData.rules.tryRecruit(general, target)) {
			c.generals[c.generalCount] = target;
			c.generalCount++;
			c.wanderers = GameData.removeGeneral(c.wanderers, c.wandererCount, target);
			c.wandererCount--;
		}
	}
	
	//search the city for resources
	public final void searchCity(City c, General general) {
		int resultValue = GameData.rules.rollSearchResult(general, c.hiddenCount);
		// The low byte of the event result is the effect kind and the rest is its amount or
		// hidden general index.
		int resultType = resultValue & 0xFF;
		resultValue >>= 8;
		
		if(resultType == 1) {
			c.food += resultValue;
			if(c.food > 9999) {
				c.food = 9999;
			}
		}
		else if(resultType == 2) {
			c.money += resultValue;
			if(c.money > 9999) {
				c.money = 9999;
			}
		}
		else if(resultType == 3) {
			c.wanderers = GameData.appendGeneral(c.wanderers, c.wandererCount, c.hiddenGenerals[resultValue]);
			c.hiddenGenerals = GameData.removeGeneral(c.hiddenGenerals, c.hiddenCount, c.hiddenGenerals[resultValue]);
			c.wandererCount++;
			c.hiddenCount--;
		}
		else if(resultType == 4) {
			c.treasures += resultValue;
			if(c.treasures > 99) {
				c.treasures = 99;
			}
		}
	}
	
	//spend money to raise the city's agriculture
	public final void investFarming(City c, General general) {
		short cost = (short) GameData.rules.rollCost(general);
		int gain = GameData.rules.rollYield(general, cost);
		
		c.money -= cost;
		c.agriculture += gain;
		
		if(c.agriculture > 999) {
			c.agriculture = 999;
		}
		if(c.rule < 99) {
			c.rule++;
		}
	}
	
	//spend money to raise the city's commerce
	public final void investCommerce(City c, General general) {
		short cost = (short) GameData.rules.rollCost(general);
		int gain = GameData.rules.rollYield(general, cost);
		
		c.money -= cost;
		c.commerce += gain;
		
		if(c.commerce > 999) {
			c.commerce = 999;
		}
		if(c.rule < 99) {
			c.rule++;
		}
	}
	
	//spend money to raise the city's population
	public final void investDevelopment(City c, General general) {
		short cost = (short) GameData.rules.rollCost(general);
		int gain = GameData.rules.rollCapacity(general, cost);
		
		c.money -= cost;
		c.population += gain;
		
		if(c.population > 990000) {
			c.population = 990000;
		}
		if(c.rule < 99) {
			c.rule++;
		}
	}
	
	//spend money to raise the city's disasterPrevention
	public final void investFloodControl(City c, General general) {
		short cost = (short) GameData.rules.rollFloodControlCost(general);
		int gain = GameData.rules.rollHalfRange(general, cost);
		
		c.money -= cost;
		c.disasterPrevention += gain;
		
		if(c.disasterPrevention > 99) {
			c.disasterPrevention = 99;
		}
	}
	
	//check if any neighbouring city has another owner
	public final boolean hasForeignNeighbour(City c) {
		for(byte i = 0;i<c.neighbourCount;i++) {
			// Any neighbour with a different owner, including an unowned one, counts as a front
			// line.
			if(GameData.cities[c.neighbourIds[i]].ownerId != c.ownerId) {
				return true;
			}
		}
		return false;
	}
	
	//main faction turn processing loop
	public final void playTurns(Faction faction) {
		int index = 0;
		byte actions = 0;
		
		actions = controller.getFactionLevel(faction);
		for(byte i=0;i<actions;i++) {
			// Clear the selection every iteration; each pick step sets battle.ownerId to an action
			// code, and the first code that matches runs and ends the iteration.
			battle.actionType = -1;
			battle.attacker = null;
			battle.target = null;
			System.gc();
			
			chooseAction(faction);
			
			index = pickTarget(faction);
			
			// pickTier may cancel an attack by changing ownerId, so the code is checked again.
			if(battle.actionType == 3) {
				index = pickTier(index);
				if(battle.actionType == 3) {
					performTurn(index);
					continue;
				}
			}
			try {
				executeAction(faction);
			}catch(Exception e) {System.out.println("getzbcity");}
			try {
				if(battle.actionType == 2) {
					updateGauge();
					continue;
				}
			}catch(Exception e) {System.out.println("dozb");}
			try {
				index = selectMove(faction);
			}catch(Exception e) {System.out.println("getmovecity");}
			try {
				if(battle.actionType == 1) {
					moveTo(index);
					continue;
				}
			}catch(Exception e) {System.out.println("domove");}
			try {
				useHealing(faction);
			}catch(Exception e) {System.out.println("getzhiliao");}
			try {
				if(battle.actionType == 19) {
					restoreStamina();
					continue;
				}
			}catch(Exception e) {System.out.println("dozhiliao");}
			try {
				restock(faction);
			}catch(Exception e) {System.out.println("getshangci");}
			try {
				if(battle.actionType == 8) {
					rewardGeneral();
					continue;
				}
			}catch(Exception e) {System.out.println("doshangci");}
			try {
				index = selectTransport(faction);
			}catch(Exception e) {System.out.println("getshusong");}
			try {
				if(battle.actionType == 12) {
					transportSupplies(index);
					continue;
				}
			}catch(Exception e) {System.out.println("doshusong");}
			try {
				useTransport(faction);
			}catch(Exception e) { System.out.println("doother"); }
		}
	}
	
	//move money and food from the target city to the source city
	public final void transportSupplies(int mode) {
		int goldMoved = 0;
		int foodMoved = 0;
		
		// Mode 0 leaves the target city 100 of each; other modes level the two cities. Nothing
		// moves when the target holds less than that.
		if(mode == 0) {
			goldMoved = battle.target.money - 100;
			foodMoved = battle.target.food - 100;
		}
		else {
			goldMoved = battle.target.money - (battle.attacker.money + battle.target.money) / 2;
			foodMoved = battle.target.food - (battle.attacker.food + battle.target.food) / 2;
		}
		
		if(goldMoved > 0) {
			battle.attacker.money += goldMoved;
			battle.target.money -= goldMoved;
		}
		
		if(foodMoved >= 0) {
			battle.attacker.food += foodMoved;
			battle.target.food -= foodMoved;
		}
	}
	
	public abstract void chooseAction(Faction faction);
	
	public abstract int pickTarget(Faction faction);
	
	public abstract int pickTier(int score);
	
	public abstract byte pickGroup(General[] army, int tier);
	
	public abstract void distributeTroops();
	
	public abstract void executeAction(Faction faction);
	
	public abstract int selectMove(Faction faction);
	
	public abstract void moveTo(int amount);
	
	public abstract void useHealing(Faction faction);
	
	public abstract void restock(Faction faction);
	
	public abstract int selectTransport(Faction faction);
	
	public abstract void useTransport(Faction faction);
}

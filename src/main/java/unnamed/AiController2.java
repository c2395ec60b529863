package unnamed;

import javax.microedition.lcdui.Display;

public abstract class AiController2 {
	public GameMain player;
	public GameThread game;
	public Slot2 battle;
	public City[] frontUnits;
	public City[] backUnits;
	public byte frontCount;
	public byte backCount;
	public CombatTurn worker;
	
	public AiController2(GameThread g, GameMain p) {
		game = g;
		player = p;
		battle = new Slot2();
		battle.attacker = null;
		battle.target = null;
	}
	
	//sort cities into front and back lines
	public final void splitUnits(Faction fac) {
		frontUnits = new City[36];
		backUnits = new City[36];
		frontCount = 0;
		backCount = 0;
		
		for(byte i=0;i<fac.cityCount;i++) {
			if(hasForeignUnits(fac.cities[i])) {
				frontUnits[frontCount] = fac.cities[i];
				frontCount++;
			}
			else {
				backUnits[backCount] = fac.cities[i];
				backCount++;
			}
		}
	}
	
	//calculate gold for battle initiation
	public final int rollInterval(General[] army, int size) {
		int wealth = 0;
		int gold = 0;
		// Army size in soldiers sets the spend scale: 2000 soldiers gives width 2000*4/1000+1 = 9,
		// so the roll falls in [270, 539] before clamping.
		int width = (wealth = GameData.sumSoldiers(army, (byte) size)) * 4 / 1000 + 1;
		gold = GameData.rules.next() % (width * 30) + width * 30;
		
		// Clamp the spend to between half and two thirds of the source city's gold; a roll below
		// half is raised to half, a roll at or above all of it drops to two thirds.
		if(gold < battle.attacker.food / 2) {
			gold = battle.attacker.food / 2;
		}
		else if(gold >= battle.attacker.food) {
			gold = battle.attacker.food * 2 / 3;
		}
		
		return gold;
	}
	
	//deal gold and troop damage during battle
	public final int dealDamage(General[] army, byte size, City city, int pts) {
		int div = 0;
		int wealth = 0;
		int item = 0;
		
		// Higher pts (the power ratio from tryEngage, capped at 1000) gives a smaller divisor and
		// so lighter losses: above 600 the divisor is 6..10, above 450 it is 11..20, otherwise
		// 21..30.
		if(pts > 600) {
			div = GameData.rules.next() % 5 + 6;
		}
		else if(pts > 450) {
			div = GameData.rules.next() % 10 + 11;
		}
		else {
			div = GameData.rules.next() % 10 + 21;
		}
		
		// Defender gold drops by wall strength times 4*div/1000; tryEngage treats a negative
		// result as the walls falling.
		city.food -= city.troops * 4 * div / 1000;
		// The returned value is what tryEngage subtracts from the attacker's carried gold, e.g.
		// 3000 soldiers with div 10 costs 120.
		wealth = GameData.sumSoldiers(army, size) * 4 * div / 1000;
		return wealth;
	}
	
	//apply skill boost to ability stat
	public final int scaleByTier(byte ability, int base) {
		byte item = 0;
		
		// Tiers are checked from the top so that only the highest matching bonus applies; 50 or
		// below leaves base unchanged.
		if((item = ability) > 95) {
			return base * 2;
		}
		else if(item > 90) {
			return base * 18 / 10;
		}
		else if(item > 85) {
			return base * 15 / 10;
		}
		else if(item > 50) {
			return base * 12 / 10;
		}
		return base;
	}
	
	//compute general power score
	public final int computePower(General txt) {
		// Worked example: intellect 80, strength 96, troops 850 gives 176*1000 = 176000, then *1.2
		// for intellect = 211200, then *2 for strength = 422400.
		int wealth = (txt.intellect + txt.strength) * (txt.troops + 150);
		int div = scaleByTier(txt.intellect, wealth);
		return scaleByTier(txt.strength, div);
	}
	
	//sum power for army group
	public final int sumPower(General[] army, int size) {
		int wealth = 0;
		int div = 0;
		
		for(int i=0;i<size;i++) {
			wealth += computePower(army[i]);
		}
		
		return wealth;
	}
	
	//randomly cut general troops (capped by pts) and movement
	public final void reduceStats(General gen, int pts) {
		// The new troop count is uniform in [0, min(troops, pts)], so pts is a ceiling on the
		// survivors.
		if(gen.troops > 0) {
			if(gen.troops < pts) {
				pts = gen.troops;
			}
			gen.troops = (short) (GameData.rules.next() % (pts + 1));
		}
		if(gen.health > 0) {
			// Movement becomes uniform in [1, movement], so a general with movement keeps at least
			// 1.
			gen.health = (byte) (GameData.rules.next() % gen.health + 1);
		}
	}
	
	//append general to the target city's officer list
	public final void appendItem(General txt) {
		// defenseLevel serves as the officer count here and must be raised together with the
		// array.
		battle.target.hiddenGenerals = GameData.appendGeneral(battle.target.hiddenGenerals, battle.target.hiddenCount, txt);
		battle.target.hiddenCount++;
	}
	
	//add general to the target city's roster
	public final void addUnit(General txt) {
		GameData.rules.randomizeLoyalty(txt);
		// agricultureLevel is the city's general count; callers check it against 10 first because
		// the roster holds ten.
		battle.target.generals[battle.target.generalCount] = txt;
		battle.target.generalCount++;
	}
	
	//place general in city with border logic
	public final byte placeInGroup(General txt, City[] list, byte size, int id, short ownerId) {
		Faction item = null;
		City city = GameData.cities[id];
		
		// An unowned city is claimed by this general's faction, and the general becomes governor
		// and its only member.
		if(city.ownerId == 0) {
			item = findGroup(ownerId);
			item.cities[item.cityCount] = city;
			item.cityCount++;
			city.ownerId = item.ownerId;
			city.lordName = item.name;
			city.governorId = txt.id;
			city.governorName = txt.name;
			city.generalCount = 1;
			city.generals[0] = txt;
			city.troops = txt.troops;
			return size;
		}
		// The ruler is moved to the front so that generals[0] is always the governor, and the
		// others shift one slot right.
		if(txt.id == ownerId) {
			for(int i=city.generalCount;i>0;i--) {
				city.generals[i] = city.generals[i - 1];
			}
			city.generals[0] = txt;
			city.governorId = txt.id;
			city.governorName = txt.name;
		}
		else {
			city.generals[city.generalCount] = txt;
		}
		
		city.generalCount++;
		city.troops += txt.troops;
		
		// When the city fills to ten generals it is dropped from the candidate list by overwriting
		// it with the last live entry; the shrunk count goes back to the caller.
		if(city.generalCount == 10 && --size != 0) {
			for(byte i=0;i<size;i++) {
				if(list[i].cityId == id) {
					list[i] = list[size];
					return size;
				}
			}
		}
		
		return size;
	}
	
	//add gold and grain to city with caps
	public final void adjustHp(City c, int a, int b) {
		c.money += b;
		c.food += a;
		
		if(c.money > 9999) {
			c.money = 9999;
		}
		if(c.food > 9999) {
			c.food = 9999;
		}
	}
	
	//relocate defeated generals and hand over gold and grain
	public final boolean resolveAttacks(General[] army, byte size, short ownerId, int a, int b) {
		byte count = 0;
		// Candidates are neighbours that are either unowned or held by the same owner with room
		// left below ten generals.
		City[] list = new City[battle.target.neighbourCount];
		boolean result = false;
		City city = null;
		int flag = 0;
		
		for(int i=0;i<battle.target.neighbourCount;i++) {
			City c;
			if((c = GameData.cities[battle.target.neighbourIds[i]]).ownerId == 0 || (c.ownerId == ownerId && c.generalCount < 10)) {
				list[count] = c;
				count++;
			}
		}
		
		for(int i=0;i<size;i++) {
			// With nowhere to flee, generals stay in the captured city as officers if it is full,
			// otherwise as generals. The first one being the ruler sets result so the caller can
			// hand the faction over.
			if(count == 0) {
				if(i == 0) {
					flag = 1;
					if(army[i].id == ownerId) {
						result = true;
						continue;
					}
				}
				// This check is repeated for each general because addUnit raises the count, so
				// later generals may overflow to the officer list.
				if(battle.target.generalCount == 10) {
					appendItem(army[i]);
				}
				else {
					addUnit(army[i]);
				}
				continue;
			}
			if(battle.target.generalCount == 10) {
				byte div = 0;
				if(i == 0) {
					city = GameData.cities[div = GameData.rules.chooseTarget(ownerId, list, count, battle.target)];
				}
				else {
					div = GameData.rules.chooseTarget(ownerId, list, count, battle.target);
				}
				count = placeInGroup(army[i], list, count, div, ownerId);
				continue;
			}
			// Only weak, slow generals may be captured; a stronger rating lowers the chance from
			// 80% down to 10%.
			if(army[i].health <= 35 && army[i].troops <= 150) {
				int x = 0;
				if(army[i].intellect >= 95 || army[i].strength >= 95) {
					x = 10;
				}
				else if(army[i].intellect >= 90 || army[i].strength >= 90) {
					x = 20;
				}
				else if(army[i].intellect >= 80 || army[i].strength >= 80) {
					x = 40;
				}
				else {
					x = 80;
				}
				
				if(GameData.rules.next() % 100 <= x) {
					if(i == 0) {
						if(army[i].id == ownerId) {
							byte div = 0;
							city = GameData.cities[div = GameData.rules.chooseTarget(ownerId, list, count, battle.target)];
							count = placeInGroup(army[i], list, count, div, ownerId);
							continue;
						}
						flag = 1;
					}
					addUnit(army[i]);
					
					continue;
				}
			}
			byte div = 0;
			if(i == 0) {
				city = GameData.cities[div = GameData.rules.chooseTarget(ownerId, list, count, battle.target)];
			}
			else {
				div = GameData.rules.chooseTarget(ownerId, list, count, battle.target);
			}
			count = placeInGroup(army[i], list, count, div, ownerId);
		}
		
		// Spoils go to the city where the first general ended up, or stay in the captured city
		// when that general remained there.
		if(flag > 0) {
			adjustHp(battle.target, a, b);
		}
		else {
			adjustHp(city, a, b);
		}
		
		return result;
	}
	
	//find faction by ruler ID
	public final Faction findGroup(short id) {
		// Faction slots 1..8 are searched; slot 0 is never matched.
		for(byte i=1;i<9;i++) {
			if(GameData.factions[i].ownerId == id) {
				return GameData.factions[i];
			}
		}
		return null;
	}
	
	//transfer city ownership between factions
	public final void removeFromGroup() {
		Faction attr = findGroup(battle.attacker.ownerId);
		Faction buff = findGroup(battle.target.ownerId);
		// The captured city is appended to the winner first; removal from the loser swaps the last
		// entry into the freed slot.
		attr.cities[attr.cityCount] = battle.target;
		attr.cityCount++;
		buff.cityCount--;
		
		// A faction left with no cities is marked eliminated with factionId -1, and the swap is
		// skipped.
		if(buff.cityCount == 0) {
			buff.factionId = -1;
			return;
		}
		
		int i;
		// The loop runs to cityCount inclusive because the count was already decremented and the
		// target may be the old last entry.
		for(i=0;i<=buff.cityCount;i++) {
			if(buff.cities[i] == battle.target) {
				break;
			}
		}
		
		buff.cities[i] = buff.cities[buff.cityCount];
	}
	
	//replace city generals and trigger effects
	public final void retarget(General[] qzDetail, byte syAgricultureLevel, int a, int b) {
		// The old roster, owner and resources must be saved before the overwrite so that defeated
		// generals and spoils can be resolved afterwards.
		General[] old = battle.target.generals;
		short con = 0;
		byte var = 0;
		short attr = 0;
		short oldGold = 0;
		Faction fac = null;
		
		var = battle.target.generalCount;
		attr = battle.target.ownerId;
		fac = findGroup(attr);
		
		// This has to run while battle.second still has its old ownerId, because removeFromGroup
		// looks up the loser by it.
		removeFromGroup();
		
		battle.target.generals = qzDetail;
		battle.target.generalCount = syAgricultureLevel;
		battle.target.ownerId = battle.attacker.ownerId;
		battle.target.lordName = battle.attacker.lordName;
		battle.target.governorId = qzDetail[0].id;
		battle.target.governorName = qzDetail[0].name;
		
		con = battle.target.money;
		battle.target.money = (short) b;
		
		oldGold = battle.target.food;
		battle.target.food = (short) a;
		boolean flag = resolveAttacks(old, var, attr, oldGold, con);
		
		if(flag && fac.factionId > 0) {
			GameData.rules.chooseSuccessor(fac.factionId);
		}
		if(fac.factionId > 0) {
			chooseAction(GameData.factions[fac.factionId]);
		}
	}
	
	//give general a random share of supplies, return the rest
	public final short transferStat(General leiMin, short ifRecruit) {
		short remain = 0;
		
		if(ifRecruit <= 0) {
			return 0;
		}
		
		// The general takes a random share below the given amount; a zero or negative amount is
		// passed on as 0.
		remain = (short) (GameData.rules.next() % ifRecruit);
		ifRecruit = (short) (ifRecruit - remain);
		leiMin.rankPoints = (short) (leiMin.rankPoints + remain);
		GameData.rules.updateRank(leiMin);
		return ifRecruit;
	}
	
	//spread supplies over generals, remainder to the last one
	public final void distributeStat(General[] qzDetail, byte syAgricultureLevel, short ifRecruit) {
		byte i = 0;
		// All but the last general get random shares, and the last one takes whatever remains. A
		// count of 0 would underflow the index.
		for(i=0;i<syAgricultureLevel - 1;i++) {
			ifRecruit = transferStat(qzDetail[i], ifRecruit);
		}
		qzDetail[i].rankPoints = (short) (qzDetail[i].rankPoints + ifRecruit);
		GameData.rules.updateRank(qzDetail[i]);
	}
	
	//settle troops after a won attack and take the city
	public final void distributeGains(General[] qzDetail, byte syAgricultureLevel, int a, int b, int purTroop) {
		short arr = 0;
		short con = 0;
		short detailInfo = 0;
		int con2 = 0;
		
		// Troops lost on each side are handed out as supplies to the other side's generals.
		arr = GameData.sumSoldiers(qzDetail, syAgricultureLevel);
		con = GameData.sumSoldiers(battle.target.generals, battle.target.generalCount);
		
		for(int i=0;i<battle.target.generalCount;i++) {
			// Defenders keep at most 300 troops each while attackers keep at most pts;
			// distributeLosses uses 1000 for both.
			reduceStats(battle.target.generals[i], 300);
		}
		for(int i=0;i<syAgricultureLevel;i++) {
			reduceStats(qzDetail[i], purTroop);
		}
		
		detailInfo = (short) (con - GameData.sumSoldiers(battle.target.generals, battle.target.generalCount));
		distributeStat(qzDetail, syAgricultureLevel, detailInfo);
		detailInfo = GameData.sumSoldiers(qzDetail, syAgricultureLevel);
		con2 = arr - detailInfo;
		distributeStat(battle.target.generals, battle.target.generalCount, (short) con2);
		retarget(qzDetail, syAgricultureLevel, a, b);
	}
	
	//heavy losses on both sides, then take the city
	public final void distributeLosses(General[] qzDetail, byte syAgricultureLevel, int a, int b) {
		short arr = 0;
		short con = 0;
		short detailInfo = 0;
		
		arr = GameData.sumSoldiers(qzDetail, syAgricultureLevel);
		con = GameData.sumSoldiers(battle.target.generals, battle.target.generalCount);
		
		for(int i=0;i<battle.target.generalCount;i++) {
			reduceStats(battle.target.generals[i], 1000);
		}
		for(int i=0;i<syAgricultureLevel;i++) {
			reduceStats(qzDetail[i], 1000);
		}
		
		detailInfo = (short) (con - GameData.sumSoldiers(battle.target.generals, battle.target.generalCount));
		distributeStat(qzDetail, syAgricultureLevel, detailInfo);
		detailInfo = GameData.sumSoldiers(qzDetail, syAgricultureLevel);
		distributeStat(battle.target.generals, battle.target.generalCount, (short) (arr - detailInfo));
		retarget(qzDetail, syAgricultureLevel, a, b);
	}
	
	//settle troops after a repelled attack and relocate attackers
	public final void distributeHeals(General[] army, byte size, int gold, int grain, int pts) {
		short wealth = 0;
		short div = 0;
		short item = 0;
		
		wealth = GameData.sumSoldiers(army, size);
		div = GameData.sumSoldiers(battle.target.generals, battle.target.generalCount);
		
		for(int i=0;i<battle.target.generalCount;i++) {
			reduceStats(battle.target.generals[i], pts);
		}
		for(int i=0;i<size;i++) {
			reduceStats(army[i], 300);
		}
		
		item = (short) (div - GameData.sumSoldiers(battle.target.generals, battle.target.generalCount));
		distributeStat(army, size, item);
		item = GameData.sumSoldiers(army, size);
		distributeStat(battle.target.generals, battle.target.generalCount, (short) (wealth - item));
		resolveAttacks(army, size, battle.attacker.ownerId, gold, grain);
	}
	
	//attempt to capture city with army
	public final boolean tryEngage(General[] qzDetail, byte syAgricultureLevel, int a, int b) {
		int wealth = 0;
		int div = 0;
		int item = 0;
		int description = 0;
		int margin = 0;
		int remaining = 0;
		
		wealth = sumPower(qzDetail, syAgricultureLevel);
		item = sumPower(battle.target.generals, battle.target.generalCount);
		// The governor's strength and troops add a wall bonus to the defence before the powers are
		// compared.
		div = battle.target.generals[0].strength * battle.target.generals[0].troops * 3 / 2;
		
		item += scaleByTier(battle.target.generals[0].strength, div);
		
		if((margin = wealth - item) > 0) {
			// The ratio is 300 times the larger power over the smaller, e.g. double power gives
			// 600. It is capped at 1000 so that dealDamage's top band applies.
			description = 300 * wealth / item;
		}
		else {
			description = 300 * item / wealth;
		}
		
		if(description > 1000) {
			description = 1000;
		}
		
		if((remaining = a - dealDamage(qzDetail, syAgricultureLevel, battle.target, description)) < 0) {
			remaining = 0;
		}
		
		// Broken walls mean the city falls even when the attacker is weaker, with heavy losses on
		// both sides.
		if(battle.target.food < 0) {
			battle.target.food = 0;
			distributeLosses(qzDetail, syAgricultureLevel, remaining, b);
		}
		else {
			if(margin <= 0) {
				distributeHeals(qzDetail, syAgricultureLevel, remaining, b, description);
				return false;
			}
			distributeGains(qzDetail, syAgricultureLevel, remaining, b, description);
		}
		
		return true;
	}
	
	//claim an unowned target city
	public final void linkTarget(General[] qzDetail, byte syAgricultureLevel, int a, int b) {
		Faction item = null;
		
		item = findGroup(battle.attacker.ownerId);
		item.cities[item.cityCount] = battle.target;
		item.cityCount++;
		
		battle.target.generals = qzDetail;
		battle.target.generalCount = syAgricultureLevel;
		battle.target.ownerId = battle.attacker.ownerId;
		battle.target.lordName = battle.attacker.lordName;
		battle.target.governorId = qzDetail[0].id;
		battle.target.governorName = qzDetail[0].name;
		// The gold and grain the army carried are added to the city's own.
		adjustHp(battle.target, a, b);
	}
	
	//execute turn-based battle with full update
	public final void performTurn(int seed) {
		int div = 0;
		int item = 0;
		General[] army = new General[10];
		byte size = 0;
		
		size = pickGroup(army, seed);
		
		item = rollInterval(army, size);
		
		// With fewer than 2 grain, half the grain is 0 and the modulo would divide by zero, so no
		// grain is taken.
		if(battle.attacker.money < 2) {
			div = 0;
		}
		else {
			div = GameData.rules.next() % (battle.attacker.money / 2);
		}
		
		battle.attacker.money -= div;
		battle.attacker.food -= item;
		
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
			worker = new CombatTurn(game.midlet, game, battle.attacker.ownerId, battle.attacker, battle.target, army, size, (short) div, (short) item);
			worker.start();
			
			try {
				game.wait();
				ImageBank.releaseFieldImages();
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
				City txt;
				TroopSelectCanvas canvas2;
				General sfg;
				// This repeats until the player picks a general to take over the faction.
				do {
					game.controller.cityView.selectCity(game.faction.cities[0]);
					game.controller.cityView.mode = 112;
					Display.getDisplay(game.midlet).setCurrent(game.controller.cityView);
					game.controller.cityView.repaint();
					try {
						game.wait();
					}catch(Exception e) {}
					
					txt = game.controller.cityView.targetCity;
					canvas2 = new TroopSelectCanvas(game.controller);
					canvas2.setCities(txt, txt);
					canvas2.setMode((byte) 112);
					Display.getDisplay(game.midlet).setCurrent(canvas2);
					try {
						game.wait();
					}catch(Exception e) {}
				}while((sfg = canvas2.chosen) == null);
				
				GameData.rules.setLeader(game.faction, txt, sfg);
				game.controller.cityView.mode = 0;
				game.controller.cityView.selectCity((City) null);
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
			
			linkTarget(army, size, item, div);
		}
		else {
			short sfg = battle.target.ownerId;
			Faction txt = findGroup(sfg);
			
			EventCanvas canvas = new EventCanvas((byte) 1, game, battle.attacker, battle.target);
			Display.getDisplay(game.midlet).setCurrent(canvas);
			try {
				game.wait();
			}catch(Exception e) {}
			
			int x = 0;
			if(tryEngage(army, size, item, div)) {
				x = 4;
			}
			else {
				x = 5;
			}
			
			EventCanvas canvas2 = new EventCanvas((byte) x, game, battle.attacker, battle.target);
			Display.getDisplay(game.midlet).setCurrent(canvas2);
			try {
				game.wait();
			}catch(Exception e) {}
			
			// The faction is fetched before the battle so that elimination or a change of ruler
			// can be shown afterwards.
			if(txt.factionId <= 0) {
				game.controller.cityView.showCityLost(sfg);
				Display.getDisplay(game.midlet).setCurrent(game.controller.cityView);
				try {
					game.wait();
				}catch(Exception e) {}
			}
			else if(txt.ownerId != sfg) {
				game.controller.cityView.showSuccession(sfg, txt.ownerId);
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
		// Wall strength is reset to the defender's total troops, whoever holds the city now.
		battle.target.troops = GameData.sumSoldiers(battle.target.generals, battle.target.generalCount);
		
		try {
			Thread.sleep(500L);
		}catch(Exception e) {
			System.out.println("error");
		}
		
		System.gc();
		ImageBank.loadBattleImages();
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
	
	//repair city wall from stored repair points, then from grain
	public final void updateGauge() {
		int d = 0;
		int f = 0;
		int item = 0;
		int describe = 0;
		
		// Maximum wall strength is 1000 per general. Stored repair points are used first; after
		// that each 20 grain buys 100 wall strength, rounded up to whole 100s, and the surplus is
		// kept as repair points.
		d = battle.attacker.generalCount * 1000;
		f = d - battle.attacker.troops;
		item = f - battle.attacker.reserveTroops;
		
		if(item <= 0) {
			battle.attacker.troops = (short) d;
			battle.attacker.reserveTroops -= f;
		}
		else {
			battle.attacker.troops += battle.attacker.reserveTroops;
			// E.g. a deficit of 250 costs ((249/100)+1)*20 = 60 grain, which buys 300, so 50 is
			// stored.
			describe = ((item - 1) / 100 + 1) * 20;
			if(battle.attacker.money >= describe) {
				battle.attacker.money -= describe;
				battle.attacker.troops = (short) d;
				battle.attacker.reserveTroops = (short) (describe * 5 - item);
			}
			else {
				battle.attacker.reserveTroops = 0;
				// Without enough grain, only whole 20-grain units are spent.
				describe = battle.attacker.money / 20 * 20;
				battle.attacker.troops += describe * 5;
				battle.attacker.money -= describe;
			}
		}
		
		prepareRound();
	}
	
	//recover generals stamina stat
	public final void restoreStamina() {
		battle.actor.health += (byte) GameData.rules.rollHealthGain();
		
		if(battle.actor.health > battle.actor.maxHealth) {
			battle.actor.health = battle.actor.maxHealth;
		}
		
		battle.attacker.money -= 50;
	}
	
	//recover generals hunger stat
	public final void regenHealth() {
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
	
	//train general intellect at a grain cost
	public final void attackUnit(City c, General txt) {
		int description = txt.intellect;
		if(description < 30) {
			c.money -= 30;
		}
		else if(description < 60) {
			c.money -= 20;
		}
		else {
			c.money -= 10;
		}
		txt.intellect += GameData.rules.rollGrowth(txt);
	}
	
	//handle city counterattack in battle
	public final void counterAttack(City c, General txt, General besiegedTroop) {
		int item = 0;
		
		if(c.ownerId == game.faction.ownerId) {
			try {
				game.controller.cityView.showNegotiation(besiegedTroop.id);
				game.controller.cityView.repaint();
				game.wait();
			}catch(Exception e) {}
			game.controller.cityView.repaint();
		}
		if((item = GameData.rules.rollLoyaltyLoss(txt, besiegedTroop)) > 0) {
			besiegedTroop.loyalty = (byte) (besiegedTroop.loyalty - item);
			if(besiegedTroop.loyalty < 0) {
				besiegedTroop.loyalty = 0;
			}
		}
	}
	
	//capture an enemy general into own city
	public final void transferUnit(City c, City txt, General besiegedTroop, General besiegedTroop2) {
		boolean flag = false;
		
		int i = 0;
		if(flag = GameData.rules.tryRecruit(besiegedTroop, besiegedTroop2)) {
			if(txt.ownerId == game.faction.ownerId) {
				try {
					game.controller.cityView.showBetrayal(besiegedTroop2.id, c.ownerId);
					game.controller.cityView.repaint();
					game.wait();
				}catch(Exception e) {}
				game.controller.cityView.repaint();
			}
			
			// The index of the captured general is found so that the roster can be shifted over
			// it.
			for(i=0;i<txt.generalCount;i++) {
				if(txt.generals[i].id == besiegedTroop2.id) {
					break;
				}
			}
			
			// When the captured general is the governor, a city left empty becomes unowned and
			// leaves its faction. Otherwise the next general becomes governor.
			if(i == 0) {
				Faction fac;
				if(txt.generalCount == 1) {
					fac = GameData.factions[GameData.rules.findIndexById(txt.ownerId)];
					
					for(i=0;i<fac.cityCount;i++) {
						if(fac.cities[i].cityId == txt.cityId) {
							break;
						}
					}
					
					fac.cityCount--;
					// A faction left with no cities is marked eliminated, as in removeFromGroup.
					if(fac.cityCount == 0) {
						fac.factionId = -1;
					}
					
					for(int attr=i;attr<fac.cityCount;attr++) {
						fac.cities[attr] = fac.cities[attr + 1];
					}
					
					txt.ownerId = 0;
					txt.lordName = null;
					txt.governorId = 0;
					txt.governorName = null;
				}
				else {
					txt.governorId = txt.generals[1].id;
					txt.governorName = txt.generals[1].name;
				}
			}
			
			txt.generalCount--;
			
			for(int attr=i;attr<txt.generalCount;attr++) {
				txt.generals[attr] = txt.generals[attr + 1];
			}
			
			c.generals[c.generalCount] = besiegedTroop2;
			c.generalCount++;
			c.troops += besiegedTroop2.troops;
			txt.troops -= besiegedTroop2.troops;
		}
	}
	
	//recruit a wanderer of the city as general
	public final void recruitWanderer(City c, General txt, General target) {
		if(GameData.rules.tryRecruit(txt, target)) {
			c.generals[c.generalCount] = target;
			c.generalCount++;
			c.wanderers = GameData.removeGeneral(c.wanderers, c.wandererCount, target);
			c.wandererCount--;
		}
	}
	
	//apply item effect on city resources
	public final void applyItem(City c, General txt) {
		int item = GameData.rules.rollSearchResult(txt, c.hiddenCount);
		// The low byte of the event result is the effect kind and the rest is its amount or
		// officer index.
		int describe = item & 0xFF;
		item >>= 8;
		
		if(describe == 1) {
			c.food += item;
			if(c.food > 9999) {
				c.food = 9999;
			}
		}
		else if(describe == 2) {
			c.money += item;
			if(c.money > 9999) {
				c.money = 9999;
			}
		}
		else if(describe == 3) {
			c.wanderers = GameData.appendGeneral(c.wanderers, c.wandererCount, c.hiddenGenerals[item]);
			c.hiddenGenerals = GameData.removeGeneral(c.hiddenGenerals, c.hiddenCount, c.hiddenGenerals[item]);
			c.wandererCount++;
			c.hiddenCount--;
		}
		else if(describe == 4) {
			c.treasures += item;
			if(c.treasures > 99) {
				c.treasures = 99;
			}
		}
	}
	
	//spend grain to raise the city's grain rate
	public final void applyBurn(City c, General txt) {
		short item = (short) GameData.rules.rollCost(txt);
		int describe = GameData.rules.rollYield(txt, item);
		
		c.money -= item;
		c.agriculture += describe;
		
		if(c.agriculture > 999) {
			c.agriculture = 999;
		}
		if(c.rule < 99) {
			c.rule++;
		}
	}
	
	//spend grain to raise the city's gold rate
	public final void applyFrost(City c, General txt) {
		short item = (short) GameData.rules.rollCost(txt);
		int describe = GameData.rules.rollYield(txt, item);
		
		c.money -= item;
		c.commerce += describe;
		
		if(c.commerce > 999) {
			c.commerce = 999;
		}
		if(c.rule < 99) {
			c.rule++;
		}
	}
	
	//spend grain to raise the city's residents
	public final void applyBlight(City c, General txt) {
		short item = (short) GameData.rules.rollCost(txt);
		int describe = GameData.rules.rollCapacity(txt, item);
		
		c.money -= item;
		c.population += describe;
		
		if(c.population > 990000) {
			c.population = 990000;
		}
		if(c.rule < 99) {
			c.rule++;
		}
	}
	
	//spend grain to raise the city's horses
	public final void applyStun(City c, General txt) {
		short item = (short) GameData.rules.rollFloodControlCost(txt);
		int describe = GameData.rules.rollHalfRange(txt, item);
		
		c.money -= item;
		c.disasterPrevention += describe;
		
		if(c.disasterPrevention > 99) {
			c.disasterPrevention = 99;
		}
	}
	
	//check if any neighbouring city has another owner
	public final boolean hasForeignUnits(City c) {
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
		
		actions = player.getFactionLevel(faction);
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
					regenHealth();
					continue;
				}
			}catch(Exception e) {System.out.println("doshangci");}
			try {
				index = selectSkill(faction);
			}catch(Exception e) {System.out.println("getshusong");}
			try {
				if(battle.actionType == 12) {
					balanceSides(index);
					continue;
				}
			}catch(Exception e) {System.out.println("doshusong");}
			try {
				useTransport(faction);
			}catch(Exception e) { System.out.println("doother"); }
		}
	}
	
	//move grain and gold from the target city to the source city
	public final void balanceSides(int var) {
		int arr = 0;
		int detailInfo = 0;
		
		// Mode 0 leaves the target city 100 of each; other modes level the two cities. Nothing
		// moves when the target holds less than that.
		if(var == 0) {
			arr = battle.target.money - 100;
			detailInfo = battle.target.food - 100;
		}
		else {
			arr = battle.target.money - (battle.attacker.money + battle.target.money) / 2;
			detailInfo = battle.target.food - (battle.attacker.food + battle.target.food) / 2;
		}
		
		if(arr > 0) {
			battle.attacker.money += arr;
			battle.target.money -= arr;
		}
		
		if(detailInfo >= 0) {
			battle.attacker.food += detailInfo;
			battle.target.food -= detailInfo;
		}
	}
	
	public abstract void chooseAction(Faction faction);
	
	public abstract int pickTarget(Faction faction);
	
	public abstract int pickTier(int index);
	
	public abstract byte pickGroup(General[] army, int seed);
	
	public abstract void prepareRound();
	
	public abstract void executeAction(Faction faction);
	
	public abstract int selectMove(Faction faction);
	
	public abstract void moveTo(int index);
	
	public abstract void useHealing(Faction faction);
	
	public abstract void restock(Faction faction);
	
	public abstract int selectSkill(Faction faction);
	
	public abstract void useTransport(Faction faction);
}

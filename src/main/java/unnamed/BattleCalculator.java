/*
 * Computes the figures for one duel between two generals. setupBattle copies the pair from
 * CombatUnit into static fields and derives their boosted attack and defense values. It also sets
 * weaponAdvantage and decides whether a reward can be earned. The instance methods read those
 * statics. The damage methods share calcBaseDamage and record which of them ran in damageKind, the
 * choose methods return an action code, and grantReward reads damageKind and rewardEligible to
 * change the attacker's equipment. setupBattle must run first, or attacker and defender are still
 * unset.
 */
package unnamed;

public final class BattleCalculator {
	/**
	 * Set to 1, 2 or 3 by calcScaledDamage, calcCounterDamage and calcFinalDamage; grantReward's
	 * last case needs 1.
	 */
	public int damageKind;
	public static byte weaponAdvantage;
	public static General attacker;
	public static General defender;
	public static short attackerAttack;
	public static short attackerDefense;
	public static short defenderAttack;
	public static short defenderDefense;
	public static boolean rewardEligible;
	/**
	 * Same row gives 0, adjacent rows give -1, farther rows give +1; the row is the weapon id / 8.
	 */
	public static final void computeAdvantage() {
		int weaponClassDiff;
		// Weapons 3 and 12 fall in rows 0 and 1, a difference of -1, so the advantage is -1;
		// weapons 3 and 20 fall in rows 0 and 2, so it is +1.
		if ((weaponClassDiff = attacker.weapon / 8 - defender.weapon / 8) == 0)
			weaponAdvantage = 0;
		else if (weaponClassDiff == -1 || weaponClassDiff == 1)
			weaponAdvantage = -1;
		else weaponAdvantage = 1;
	}
	public static final void setupBattle() {
		BattleCalculator.attacker = CombatUnit.attacker;
		BattleCalculator.defender = CombatUnit.defender;
		// Strength raised by the weapon/armor bonus percent; e.g. strength 80 with 25% gives 100.
		attackerAttack = (short)(attacker.strength + attacker.strength * GameData.weaponTypes[attacker.weapon].bonusPercent / 100);
		// Armor ids index the same weaponTypes table, so defense takes the armor entry's
		// bonusPercent.
		attackerDefense = (short)(attacker.strength + attacker.strength * GameData.weaponTypes[attacker.armor].bonusPercent / 100);
		defenderAttack = (short)(defender.strength + defender.strength * GameData.weaponTypes[defender.weapon].bonusPercent / 100);
		defenderDefense = (short)(defender.strength + defender.strength * GameData.weaponTypes[defender.armor].bonusPercent / 100);
		// Runs after attacker and defender are copied, since it reads their weapons.
		computeAdvantage();
		rewardEligible = false;
		// Defender 61 qualifies only if the attacker is at level 3 or below and 61 is at full
		// health. Ids 4, 24, 30, 40 and 69 qualify at full health, id 1 always qualifies, and any
		// other id never does.
		if (defender.id == 61) {
			if (attacker.level <= 3 && defender.health == defender.maxHealth)
				rewardEligible = true;
		} else if (defender.id != 4 && defender.id != 24 && defender.id != 30 && defender.id != 40 && defender.id != 69) {
			if (defender.id == 1)
				rewardEligible = true;
		} else if (defender.health == defender.maxHealth)
			rewardEligible = true;
	}
	/**
	 * defensePower must be non-zero. Strength 90, attack 120 and defense 100 give 108, which lies
	 * within 30..180, so the result is 108 + 10 = 118.
	 */
	public final int calcBaseDamage(General attacker, short attackPower, short defensePower) {
		int damage;
		if ((damage = attacker.strength * attackPower / defensePower) > 2 * attacker.strength)
			damage = (2 * attacker.strength);
		if (damage < attacker.strength / 3)
			damage = (attacker.strength / 3);
		return damage + damage / 10;
	}
	public final byte calcScaledDamage(General attacker, short attackPower, short defensePower) {
		damageKind = 1;
		byte damage;
		// A base of 118 gives 5, while a base of 15 gives 0 and so returns 1.
		if ((damage = (byte)(calcBaseDamage(attacker, attackPower, defensePower) / 20)) > 0)
			return damage;
		return 1;
	}
	public final byte calcCounterDamage(General attacker, short attackPower, short defensePower) {
		byte hitChance;
		this.damageKind = 2;
		// defender here is the static one from setupBattle, so the reward is lost as soon as this
		// roll runs, hit or miss.
		if (this.rewardEligible && defender.id == 4 && attacker.id != 4)
			this.rewardEligible = false;
		// Ids tell which side strikes. With advantage +1 the setup attacker gets 8 and the other
		// side 6.
		if (attacker.id == BattleCalculator.attacker.id) hitChance = (byte)(7 + BattleCalculator.weaponAdvantage);
		else hitChance = (byte)(7 - BattleCalculator.weaponAdvantage);
		System.out.println(hitChance + "0");
		// Hit chance is hitChance in 10: 7 shifted by weaponAdvantage in the current
		// attacker's favour.
		if (Math.abs(GameData.rules.random.nextInt()) % 10 < hitChance)
			return (byte)(calcBaseDamage(attacker, attackPower, defensePower) / 5);
		return 0;
	}
	public final byte calcFinalDamage(General attacker, short attackPower, short defensePower) {
		byte hitChance;
		this.damageKind = 3;
		if (this.rewardEligible && defender.id == 4 && attacker.id != 4)
			this.rewardEligible = false;
		// With advantage +1 the setup attacker hits on 3 in 10 and the other side on 1 in 10.
		if (attacker.id == BattleCalculator.attacker.id) hitChance = (byte)(2 + BattleCalculator.weaponAdvantage);
		else hitChance = (byte)(2 - BattleCalculator.weaponAdvantage);
		System.out.println(hitChance + "0");
		if (Math.abs(GameData.rules.random.nextInt()) % 10 < hitChance)
			return (byte)(calcBaseDamage(attacker, attackPower, defensePower) / 2);
		// On a miss nextInt() % 5 lies in -4..4, so the result falls between -22 and -14.
		return (byte)(GameData.rules.random.nextInt() % 5 - 18);
	}
	public final boolean tryRecruit(General attacker, General defender) {
		// Loyalty above 99 always refuses.
		if (defender.loyalty > 99)
			return false;
		int persuasion;
		// Command 90 and intellect 80 give 8700 / 99 = 87, then (87 - 70) / 5 = 3. Steps 4 and 5
		// are raised to 6 and 8.
		if ((persuasion = (((attacker.command * 7 + attacker.intellect * 3) * 10 / 99) - 70) / 5) == 4)
			persuasion = 6;
		else if (persuasion == 5)
			persuasion = 8;
		// Health 40, loyalty 50 and persuasion 3 give 87, and a roll of -3..3 keeps that under
		// 100.
		if (defender.health + defender.loyalty - persuasion + GameData.rules.random.nextInt() % 4 < 100)
			return true;
		return false;
	}
	public final boolean tryEscape(General attacker, General defender) {
		// Strength 95 against 55 gives 40 / 20 = 2, so the roll must fall below 7.
		int escapeBonus = (attacker.strength - defender.strength) / 20;
		// nextInt() % 10 ranges over -9..9, so the chance is not simply (5+escapeBonus)/10.
		if (GameData.rules.random.nextInt() % 10 < 5 + escapeBonus)
			return true;
		return false;
	}
	public final byte chooseAggressiveAction(General attacker, General defender) {
		// An even roll returns 4 while under 20 health. Below half health and trailing by more
		// than 10, a roll under 3 returns 2. Otherwise a roll under 6 favours 1 when behind on
		// health and 0 when level or ahead.
		if (attacker.health < 20 && GameData.rules.random.nextInt() % 2 == 0)
			return 4;
		if (attacker.health < attacker.maxHealth / 2 && defender.health - attacker.health > 10 && Math.abs(GameData.rules.random.nextInt() % 10) < 3)
			return 2;
		if (attacker.health < defender.health) {
			if (Math.abs(GameData.rules.random.nextInt() % 10) < 6)
				return 1;
			else
				return 0;
		} else {
			if (Math.abs(GameData.rules.random.nextInt() % 10) < 6)
				return 0;
			else
				return 1;
		}
	}
	public final byte chooseDefensiveAction(General attacker, General defender) {
		if (attacker.health < 20 && GameData.rules.random.nextInt() % 2 == 0)
			return 4;
		// Returns 0 only when the other side is under half its maximum and more than 10 behind.
		if (defender.health < defender.maxHealth / 2 && attacker.health - defender.health > 10)
			return 0;
		return 1;
	}
	/**
	 * Probes run in priority order, and each damage probe overwrites damageKind and may clear
	 * rewardEligible. The counter and final probes also use up random numbers.
	 */
	public final byte chooseBestAction(General attacker, General defender) {
		if (tryRecruit(attacker, defender))
			return 3;
		if (defender.health - calcScaledDamage(attacker, BattleCalculator.defenderAttack, BattleCalculator.attackerDefense) <= 0)
			return 0;
		if (defender.health - calcCounterDamage(attacker, BattleCalculator.defenderAttack, BattleCalculator.attackerDefense) <= 0)
			return 1;
		// Compares strength times soldiers times the attack/defense ratio for each side.
		if (attacker.health < 50 && attacker.strength * attacker.health * BattleCalculator.defenderAttack / BattleCalculator.attackerDefense < defender.strength * defender.health * BattleCalculator.attackerAttack / BattleCalculator.defenderDefense) {
			// Above 15 health the outmatched side returns 4. At 15 or less it returns 2 only if
			// the final roll would finish the defender, and otherwise falls through.
			if (attacker.health > 15)
				return 4;
			if (defender.health - calcFinalDamage(attacker, BattleCalculator.defenderAttack, BattleCalculator.attackerDefense) <= 0)
				return 2;
		}
		if (attacker.health - defender.health >= 20 && attacker.strength * attacker.health * BattleCalculator.defenderAttack / BattleCalculator.attackerDefense >= defender.strength * defender.health * BattleCalculator.attackerAttack / BattleCalculator.defenderDefense)
			return 0;
		return 1;
	}
	public final byte chooseAction(General attacker, General defender) {
		// Mode 1 selects the aggressive rule, mode 2 the defensive rule, and any other mode the
		// evaluating rule.
		if (GameData.mode == 1)
			return this.chooseAggressiveAction(attacker, defender);
		if (GameData.mode == 2)
			return this.chooseDefensiveAction(attacker, defender);
		else
			return this.chooseBestAction(attacker, defender);
	}
	public final int grantReward() {
		// rewardEligible comes from setupBattle and may be cleared by the counter and final damage
		// rolls; each case overwrites the attacker's weapon or armor.
		if (rewardEligible) {
			// Returns 0..4 for the change made, or -1 for none. Id 1 also needs the attacker at
			// full health, and id 24 needs health at or below a fifth, e.g. 20 of 100.
			if (defender.id == 61) {
				attacker.weapon = 6;
				return 0;
			} else if (defender.id == 4) {
				attacker.armor = 31;
				return 1;
			} else if (defender.id == 1) {
				if (attacker.health == attacker.maxHealth) {
					attacker.weapon = 7;
					return 2;
				}
			} else if (defender.id == 24) {
				if (attacker.health * 5 <= attacker.maxHealth) {
					attacker.weapon = 5;
					return 3;
				}
			} else if (this.damageKind == 1) {
				attacker.weapon = 14;
				return 4;
			}
		}
		return -1;
	}
}

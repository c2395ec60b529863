package unnamed;

import evsaria.Evsaria;

/**
 * The 16x7 skirmish between two generals' units.
 */
public final class BattleStage extends Thread {
	public BattleCanvas2 back;
	public Evsaria midlet;
	public General player;
	public General enemy;
	public boolean playerInitiated;
	public byte terrain;
	public BattleCanvas canvas;
	public byte state;
	public byte resultCode;
	public byte staminaLoss;
	public byte[] strategies;
	public byte cursor;
	public CombatUnit[] attackerUnits;
	public CombatUnit[] defenderUnits;
	public byte attackerCount;
	public byte defenderCount;
	public byte[][] grid;
	public byte gridWidth = 16;
	public byte gridHeight = 7;
	public byte formationA;
	public byte activeEffect;
	public byte countdown;
	public byte effectTimer;
	public short[] attackTotals;
	public short[] defenseTotals;

	public BattleStage(BattleCanvas2 back, Evsaria midlet, General player, General enemy, boolean playerInitiated, byte terrain) {
		this.back = back;
		this.midlet = midlet;
		this.player = player;
		this.enemy = enemy;
		this.playerInitiated = playerInitiated;
		this.terrain = terrain;
		CombatUnit.setCombatants(player, enemy);
		grid = new byte[7][16];
		strategies = new byte[4];
		attackTotals = new short[4];
		defenseTotals = new short[4];
	}

	public final void setFormation(byte f) {
	}

	public final void refreshTotals() {
	}

	public final byte tacticCost(byte i) {
		return 0;
	}

	public final boolean applyTactic(byte i) {
		return false;
	}

	public final void confirmStrategy() {
	}

	public final void resetStrategy() {
	}

	public final short resolveRound(boolean sideA) {
		return 0;
	}

	public final void endBattle() {
	}

	public final void rangedAttack(CombatUnit u, byte dir, boolean sideB) {
	}

	public final void meleeAttack(CombatUnit u, byte dir, boolean sideB) {
	}

	public final void moveUnit(CombatUnit u, byte dir) {
	}

	public final short armyStrength(boolean sideB) {
		return 0;
	}

	public final void setPlayerWon(boolean enemyFled) {
	}

	public final void finish() {
	}
}

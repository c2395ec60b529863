package unnamed;

import javax.microedition.lcdui.Display;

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
	public byte[] orders;
	public byte cursor;
	public CombatUnit[] attackerUnits;
	public CombatUnit[] defenderUnits;
	public byte attackerCount;
	public byte defenderCount;
	/**
	 * Cell bits: 64 marks a side A unit, 128 a side B unit, 32 a wall and 16 the gate. Moves test
	 * against 224 (128 | 64 | 32), so the gate can be crossed. "&= 63" clears both unit bits.
	 */
	public byte[][] grid;
	public byte gridWidth = 16;
	public byte gridHeight = 7;
	/**
	 * High nibble is the tactic number plus one and the low nibble the rounds left. For example,
	 * tactic 0 gives 0x13: effect 1 for three rounds.
	 */
	public byte attackerEffect;
	public byte defenderEffect;
	/**
	 * Counted in ticks of about 50 ms. It runs down even while orders are being edited.
	 */
	public byte blastCountdown;
	public byte defenderBlastCountdown;
	public short[] attackerHealth;
	public short[] defenderHealth;

	/**
	 * The grid is indexed [row][column]: 7 rows of 16 cells.
	 */
	public BattleStage(BattleCanvas2 back, Evsaria midlet, General player, General enemy, boolean playerInitiated, byte terrain) {
		this.back = back;
		this.midlet = midlet;
		this.player = player;
		this.enemy = enemy;
		this.playerInitiated = playerInitiated;
		this.terrain = terrain;
		CombatUnit.setCombatants(player, enemy);
		grid = new byte[gridHeight][gridWidth];
		orders = new byte[4];
		attackerHealth = new short[4];
		defenderHealth = new short[4];
	}

	/** Per formation, four units (leader first): column, row and type of side A; side B is mirrored. */
	public static final byte[] formations = {
		1, 3, 0, 3, 2, 1, 3, 3, 1, 3, 4, 1,
		1, 3, 0, 3, 1, 1, 2, 3, 2, 3, 5, 1,
		1, 3, 0, 2, 2, 2, 3, 3, 3, 2, 4, 2,
		0, 3, 0, 2, 1, 3, 3, 3, 3, 2, 5, 3 };

	/**
	 * Both sides always get four units and a count of 4. Units without troops stay in the array
	 * off the field, at -1.
	 */
	public final void setFormation(byte formation) {
		attackerUnits = new CombatUnit[4];
		defenderUnits = new CombatUnit[4];
		attackerCount = 4;
		defenderCount = 4;
		// On the base tile (2) a wall of blocking cells (32) with a gate in row 3 stands before side B.
		if (terrain == 2) {
			for (byte y = 0; y < gridHeight; y++) {
				grid[y][11] = (byte) (y == 3 ? 16 : 32);
			}
		}
		placeSide(attackerUnits, player, formation, false);
		placeSide(defenderUnits, enemy, (byte) (GameData.rules.next() % 4), true);
	}

	/**
	 * Formation entries sit at formation * 12 + i * 3. For example, formation 1 unit 2 reads (2,
	 * 3, type 2), and side B puts it in column 15 - 2 = 13.
	 */
	public final void placeSide(CombatUnit[] units, General general, byte formation, boolean sideB) {
		for (byte i = 0; i < 4; i++) {
			CombatUnit u = units[i] = new CombatUnit();
			u.position = new Cell();
			u.position.x = (byte) (sideB ? 15 - formations[formation * 12 + i * 3] : formations[formation * 12 + i * 3]);
			u.position.y = formations[formation * 12 + i * 3 + 1];
			u.unitType = formations[formation * 12 + i * 3 + 2];
			u.lastDirection = (byte) (sideB ? 2 : 3);
			// The leader's strength is the general's health; his troops are shared out over units 1 to 3.
			u.health = (short) (i == 0 ? 0 : general.troops / 3 + (i == 1 ? general.troops % 3 : 0));
			u.computeStats(!sideB);
			// Only units 1 to 3 are taken off when empty. The leader is always placed, though his
			// health here is 0.
			if (i > 0 && u.health <= 0) {
				u.canMove = false;
				u.position.x = -1;
				u.position.y = -1;
			} else {
				grid[u.position.y][u.position.x] |= sideB ? 128 : 64;
			}
		}
	}

	/**
	 * Slot 0 holds each leader general's health; slots 1 to 3 hold the units' troops.
	 */
	public final void refreshTotals() {
		attackerHealth[0] = CombatUnit.attacker.health;
		defenderHealth[0] = CombatUnit.defender.health;
		for (byte i = 1; i < 4; i++) {
			attackerHealth[i] = attackerUnits[i].health;
			defenderHealth[i] = defenderUnits[i].health;
		}
	}

	/**
	 * The cost is the number after the skill name's first three characters. A name without one
	 * throws NumberFormatException.
	 */
	public final byte tacticCost(byte i) {
		return (byte) Integer.parseInt(GameText.skillNames[i].substring(3));
	}

	/** The tactic's points are spent either way; it takes hold on a roll helped by the leaders' intellect. */
	public final boolean applyTactic(byte i) {
		CombatUnit.attackerBonus -= tacticCost(i);
		// For example, intellect 70 against 50 needs a roll below 70. The points above were taken
		// even when this fails.
		if (GameData.rules.next() % 100 >= 50 + CombatUnit.attacker.intellect - CombatUnit.defender.intellect) {
			return false;
		}
		// 爆炎 (5) runs on blastCountdown alone; the others last three or four rounds (low nibble).
		if (i < 5) {
			// For example, tactic 3 gives 0x44: effect 4 for four rounds.
			attackerEffect = (byte) ((i + 1) << 4 | (i == 3 ? 4 : 3));
		}
		return true;
	}

	public final void startChallenge() {
		Display.getDisplay(midlet).setCurrent(new BattleCanvas3(midlet, canvas, this, player, enemy));
	}

	public final void resumeSkirmish() {
		state = 1;
	}

	/**
	 * The flag is inverted: true sums side B's units 1 to 3.
	 */
	public final short remainingTroops(boolean sideA) {
		return armyStrength(!sideA);
	}

	/**
	 * Result codes: 1 and 2 a leader killed, 3 and 4 captured, 5 and 6 fled. Odd codes are side
	 * B's leader, even codes side A's.
	 */
	public final void endBattle() {
		BattleThread engine = back.engine;
		canvas.messageDismissed = false;
		switch (resultCode) {
			case 1: engine.markUnitKilled(enemy, false); break;
			case 2: engine.markUnitKilled(player, true); break;
			case 3: engine.markUnitCaptured(enemy, false); break;
			case 4: engine.markUnitCaptured(player, true); break;
			case 5: engine.sendUnitToCity(enemy, engine.controller.pickRetreatCity(), false); break;
			case 6:
				engine.markUnitRetreated(player, true);
				// He goes to the city picked in the grid's retreat menu, as 撤退 sends him; a leader takes the army with him.
				back.selectedGeneral = player;
				back.retreatingMain = player == engine.playerUnits[0];
				back.showingRetreat = back.pendingAction = true;
				back.attackMode = back.idle = false;
				break;
		}
		Display.getDisplay(midlet).setCurrent(back);
		// In a battle the player did not start, the engine thread waits on the engine. It is woken
		// only after the grid is shown again.
		if (!playerInitiated) {
			synchronized (engine) {
				engine.notifyAll();
			}
		} else if (!back.showingRetreat) {
			// An open retreat menu (the leader fell, was hemmed in or withdrew) keeps the keys.
			back.attackMode = false;
			back.pendingAction = false;
			back.idle = true;
		}
	}

	/**
	 * The loop ends only once checkEnd sets a result. Each pass sleeps 50 ms, so units act about
	 * every 500 ms.
	 */
	public final void run() {
		OpponentAi ai = new OpponentAi(this);
		int tick = 0;
		int turn = 0;
		while (resultCode == 0) {
			try {
				Thread.sleep(50);
			} catch (Exception e) {
			}
			if (blastCountdown > 0 && --blastCountdown == 0) {
				blast();
				canvas.showMarker = false;
			}
			if (defenderBlastCountdown > 0 && --defenderBlastCountdown == 0) {
				ai.blast();
				canvas.showDefenderMarker = false;
			}
			// Units act every tenth tick while the field is shown and not being edited.
			if (state == 1 && canvas.isShown() && !canvas.strategyPending && ++tick % 10 == 0) {
				turn++;
				if (playerInitiated) {
					ai.planStrategy(turn);
				} else {
					ai.planStrategyDispatch(turn);
				}
				// Side A always acts before side B, and both effects count down only after both
				// have acted.
				for (byte i = 0; i < attackerCount; i++) {
					actA(attackerUnits[i], orders[i]);
				}
				// Side B heads for side A's leader, so it stands still once he has left the field.
				for (byte i = 0; i < defenderCount && attackerEffect >> 4 != 1 && attackerUnits[0].position.x >= 0; i++) {
					CombatUnit u = defenderUnits[i];
					if (u.order == 2 && u.canMove) {
						ai.retreat(u);
					} else if (u.order == 1) {
						ai.hold(u);
					} else {
						ai.advance(u);
					}
				}
				attackerEffect = tickEffect(attackerEffect);
				defenderEffect = tickEffect(defenderEffect);
			}
			checkEnd();
			canvas.repaint();
		}
	}

	/**
	 * The low nibble counts rounds. For example, 0x13 becomes 0x12, then 0x11, then 0, so the
	 * whole effect clears after three turns.
	 */
	public final byte tickEffect(byte effect) {
		return (byte) ((effect & 15) <= 1 ? 0 : effect - 1);
	}

	/** Ends the skirmish when a leader is dead, hemmed in or gone; the loser's troops are lost with him. */
	public final void checkEnd() {
		if (CombatUnit.defender.health <= 0) {
			enemy.troops = 0;
			resultCode = 1;
		} else if (CombatUnit.attacker.health <= 0) {
			player.troops = 0;
			resultCode = 2;
		} else if (hemmedIn(defenderUnits[0], 64)) {
			enemy.troops = 0;
			resultCode = 3;
		} else if (hemmedIn(attackerUnits[0], 128)) {
			player.troops = 0;
			resultCode = 4;
		} else if (defenderUnits[0].position.x < 0) {
			recordRetreat(true);
		} else if (attackerUnits[0].position.x < 0) {
			recordRetreat(false);
		}
	}

	/**
	 * Grid edges count as closed sides, walls (32) do not. A unit off the field (x < 0) is never
	 * hemmed in.
	 */
	public final boolean hemmedIn(CombatUnit u, int flag) {
		byte x = u.position.x;
		byte y = u.position.y;
		return x >= 0 && (y == 0 || (grid[y - 1][x] & flag) != 0) && (y == 6 || (grid[y + 1][x] & flag) != 0)
				&& (x == 0 || (grid[y][x - 1] & flag) != 0) && (x == 15 || (grid[y][x + 1] & flag) != 0);
	}

	/** Side A by its order: 0 forward along the row, 1 hold, 2 back and off the left edge, 3 towards the enemy leader, 4 hold. */
	public final void actA(CombatUnit u, byte order) {
		if (!u.canMove) {
			return;
		}
		if (order == 2) {
			if (u.position.x == 0) {
				grid[u.position.y][0] &= 63;
				u.position.x = -1;
				u.position.y = -1;
				u.canMove = false;
			} else if ((grid[u.position.y][u.position.x - 1] & 224) == 0) {
				moveUnit(u, (byte) 2);
			}
			return;
		}
		// Type 2 reaches 4 cells, or 6 under effect 3; every other type reaches 1. The search goes
		// nearest first, in the order up, down, left, right.
		byte reach = (byte) (u.unitType != 2 ? 1 : attackerEffect >> 4 == 3 ? 6 : 4);
		for (byte s = 1; s <= reach; s++) {
			for (byte d = 0; d < 4; d++) {
				int x = u.position.x + (d == 2 ? -s : d == 3 ? s : 0);
				int y = u.position.y + (d == 0 ? -s : d == 1 ? s : 0);
				if (x >= 0 && x < gridWidth && y >= 0 && y < gridHeight && (grid[y][x] & 128) != 0) {
					if (reach > 1) {
						rangedAttack(u, d, false);
					} else {
						meleeAttack(u, d, false);
					}
					return;
				}
			}
		}
		if (order == 0 || order == 3) {
			// Order 0 aims at column 15 of the unit's own row, and order 3 at side B's leader.
			byte tx = order == 0 ? 15 : defenderUnits[0].position.x;
			byte ty = order == 0 ? u.position.y : defenderUnits[0].position.y;
			byte d = -1;
			// Each target comparison comes before the neighbour lookup, which keeps the index on
			// the grid. Horizontal steps are tried before vertical ones.
			if (tx > u.position.x && (grid[u.position.y][u.position.x + 1] & 224) == 0) {
				d = 3;
			} else if (tx < u.position.x && (grid[u.position.y][u.position.x - 1] & 224) == 0) {
				d = 2;
			} else if (ty > u.position.y && (grid[u.position.y + 1][u.position.x] & 224) == 0) {
				d = 1;
			} else if (ty < u.position.y && (grid[u.position.y - 1][u.position.x] & 224) == 0) {
				d = 0;
			}
			if (d >= 0) {
				moveUnit(u, d);
			}
		}
	}

	/**
	 * Walks from the unit to the first cell holding a foe. Nothing is hit if the walk leaves the
	 * grid.
	 */
	public final void rangedAttack(CombatUnit u, byte dir, boolean sideB) {
		int x = u.position.x;
		int y = u.position.y;
		do {
			x += dir == 2 ? -1 : dir == 3 ? 1 : 0;
			y += dir == 0 ? -1 : dir == 1 ? 1 : 0;
		} while (x >= 0 && x < gridWidth && y >= 0 && y < gridHeight && (grid[y][x] & (sideB ? 64 : 128)) == 0);
		if (x >= 0 && x < gridWidth && y >= 0 && y < gridHeight) {
			hit(u, x, y, sideB, true);
		}
	}

	public final void meleeAttack(CombatUnit u, byte dir, boolean sideB) {
		hit(u, u.position.x + (dir == 2 ? -1 : dir == 3 ? 1 : 0), u.position.y + (dir == 0 ? -1 : dir == 1 ? 1 : 0), sideB, false);
	}

	/**
	 * 60 to 80 scaled by attack over defence (held between a third and twice, as in the duel), half
	 * again under 呐喊 (melee) or 火矢 (ranged); a leader loses a third of it from his health.
	 */
	public final void hit(CombatUnit u, int x, int y, boolean sideB, boolean ranged) {
		// A marked cell with no foe unit at (x, y) still counts as the unit's action.
		CombatUnit[] foes = sideB ? attackerUnits : defenderUnits;
		byte effect = (byte) ((sideB ? defenderEffect : attackerEffect) >> 4);
		u.hasActed = true;
		for (byte i = 0; i < 4; i++) {
			CombatUnit t = foes[i];
			if (t.position.x == x && t.position.y == y) {
				if (ranged) {
					canvas.startArrowFlight(u.position, t.position, !sideB);
				}
				int damage = 60 + GameData.rules.next() % 21;
				// t.defense must not be 0. For example, a roll of 70 with attack 30 against
				// defence 60 gives 35. It is held between 23 and 140.
				damage = Math.max(damage / 3, Math.min(2 * damage, damage * u.attack / t.defense));
				if (effect == (ranged ? 5 : 4)) {
					damage += damage / 2;
				}
				if (i == 0) {
					General leader = sideB ? CombatUnit.attacker : CombatUnit.defender;
					// The leader loses a third of the damage, never going below 0. For example, 90
					// damage costs 30 health.
					leader.health = (byte) (leader.health > damage / 3 ? leader.health - damage / 3 : 0);
				} else if ((t.health -= damage) <= 0) {
					grid[y][x] &= 63;
					t.health = 0;
					t.canMove = false;
					t.position.x = -1;
					t.position.y = -1;
				}
				return;
			}
		}
	}

	/** Side A's 爆炎: the mirror of OpponentAi.blast, columns 1 to 3 right of leader A. */
	public final void blast() {
		CombatUnit leader = attackerUnits[0];
		for (byte i = 0; i < 4; i++) {
			CombatUnit t = defenderUnits[i];
			int dx = t.position.x - leader.position.x;
			int dy = t.position.y - leader.position.y;
			if (t.canMove && dx >= 1 && dx <= 3 && dy >= -1 && dy <= 1) {
				if (i == 0) {
					CombatUnit.defender.health = (byte) Math.max(0, CombatUnit.defender.health - 30 - GameData.rules.next() % 21);
				} else if ((t.health -= 60 + GameData.rules.next() % 21) <= 0) {
					grid[t.position.y][t.position.x] &= 63;
					t.health = 0;
					t.canMove = false;
					t.position.x = -1;
					t.position.y = -1;
				}
			}
		}
	}

	/**
	 * Directions: 0 up, 1 down, 2 left, 3 right. The unit counts as having acted even if the move
	 * fails.
	 */
	public final void moveUnit(CombatUnit u, byte dir) {
		switch (dir) {
			case 0: u.moveUp(grid); break;
			case 1: u.moveDown(grid); break;
			case 2: u.moveLeft(grid); break;
			case 3: u.moveRight(grid); break;
		}
		u.hasActed = true;
	}

	/**
	 * Slot 0, the leader, is left out.
	 */
	public final short armyStrength(boolean sideB) {
		CombatUnit[] units = sideB ? defenderUnits : attackerUnits;
		short sum = 0;
		for (byte i = 1; i < units.length; i++) {
			sum += units[i].health;
		}
		return sum;
	}

	public final void recordRetreat(boolean enemyFled) {
		General general = enemyFled ? enemy : player;
		// For example, maxHealth 80 with health 40 gives a stamina loss of 40.
		staminaLoss = (byte) (general.maxHealth - general.health);
		resultCode = (byte) (enemyFled ? 5 : 6);
	}

	public final void finish() {
		canvas.repaint();
	}
}

/*
 * Runs the computer side of a field battle held in a BattleThread. chooseAction or decideStance
 * fills a MovePlan with an action code and target indices, and runAction performs it as a step, a
 * tactic or a retreat. computePath cuts an 8x8 TileGrid window around mover and target, turns
 * terrain into per-direction edge costs for the mover's troop type and runs a shortest-path
 * search. It stores the route as direction codes. The scene methods call battle.wait(), which
 * needs the BattleThread's monitor held, and resume once another thread notifies it.
 */
package unnamed;

import javax.microedition.lcdui.Display;

public abstract class BattleController {
	public BattleThread battle;
	public BattleCanvas2 canvas;
	public BattleController(BattleThread battle, BattleCanvas2 canvas) {
		this.battle = battle;
		this.canvas = canvas;
	}
	public abstract void playAttackerTurn();
	public abstract void playDefenderTurn();
	/**
	 * Stops at the first qualifying neighbour; a city with no neighbours gives false.
	 */
	public final boolean hasRetreatCity(City city, short faction) {
		// A city counts when it belongs to the faction and its generalCount is under 10, or
		// when it is unowned (ownerId 0).
		for (int i = 0; i < city.neighbourCount; i++) {
			City neighbour;
			if ((neighbour = GameData.cities[city.neighbourIds[i]]).ownerId == faction
					&& neighbour.generalCount < 10 || neighbour.ownerId == 0)
				return true;
		}
		return false;
	}
	public abstract void setMoveTarget(byte unit, byte target, MovePlan plan);
	public abstract int pickTactic(int enemy, int target);
	/**
	 * steps is sized for every player unit and plan.count is only appended to, so count must start
	 * at 0. Units are added in index order when they are within 5 tiles on both axes and
	 * pickTactic accepts them.
	 */
	public final void collectNearbyTargets(byte enemy, MovePlan plan) {
		plan.steps = new byte[battle.playerUnitCount];
		for (byte i = 0; i < battle.playerUnitCount; i++) {
			if (battle.playerStates[i] <= 0 || battle.playerStates[i] >= 4) {
				int dx = Math.abs(battle.enemyPositions[enemy].x - battle.playerPositions[i].x);
				int dy = Math.abs(battle.enemyPositions[enemy].y - battle.playerPositions[i].y);
				if (dx <= 5 && dy <= 5) {
					if (pickTactic(enemy, i) >= 0) {
						plan.steps[plan.count] = i;
						plan.count++;
					}
				}
			}
		}
	}
	/**
	 * Eligibility is tested with a 3-tile box around enemy 0, but the pick uses the Manhattan
	 * distance from the given enemy. A unit at dx 2, dy 1 scores 3 and beats one scoring 4. With
	 * no eligible unit, count and action stay untouched.
	 */
	public final void findNearestTarget(int enemy, MovePlan plan) {
		int min = 100;
		plan.steps = new byte[1];
		for (byte i = 0; i < battle.playerUnitCount; ++i) {
			if (battle.playerStates[i] <= 0 || battle.playerStates[i] >= 4) {
				int dx = Math.abs(battle.enemyPositions[0].x - battle.playerPositions[i].x);
				int dy = Math.abs(battle.enemyPositions[0].y - battle.playerPositions[i].y);
				if (dx <= 3 && dy <= 3) {
					plan.count = 1;
					dx = Math.abs(battle.enemyPositions[enemy].x - battle.playerPositions[i].x);
					dy = Math.abs(battle.enemyPositions[enemy].y - battle.playerPositions[i].y);
					if (min > dx + dy) {
						min = dx + dy;
						plan.steps[0] = i;
						plan.action = 1;
					}
				}
			}
		}
	}
	/**
	 * A state-0 enemy first looks for a unit to walk to and hands it to setMoveTarget. Otherwise
	 * it gathers tactic targets, and with none, plan.action keeps its prior value.
	 */
	public final void chooseAction(byte enemy, MovePlan plan) {
		if (battle.enemyStates[enemy] == 0) {
			findNearestTarget(enemy, plan);
			if (plan.action == 1) {
				setMoveTarget(enemy, plan.steps[0], plan);
				return;
			}
		}
		collectNearbyTargets(enemy, plan);
		if (plan.count > 0)
			plan.action = 2;
	}
	public final void decideStance(byte unit, MovePlan plan) {
		// Any of the low seven state bits set means hold; a clear state heads toward player unit
		// 0.
		if ((battle.enemyStates[unit] & 127) != 0) {
			plan.action = 0;
			return;
		}
		plan.action = 1;
		setMoveTarget(unit, (byte)0, plan);
	}
	public abstract void advanceOneStep(int enemy, MovePlan plan);
	public final synchronized void playBattleScene(int target, int enemy) {
		try {
			battle.canvas.messageId = 2;
			battle.canvas.repaint();
			battle.wait();
			System.gc();
			// The terrain is the low four bits of the tile under the player unit.
			battle.skirmish = new BattleStage(battle.canvas, battle.evsaria, battle.playerUnits[target], battle.enemyUnits[enemy], false, 
					(byte)(TileGrid.grid[battle.playerPositions[target].y][battle.playerPositions[target].x] & 15)); /* terrain */
			battle.skirmishCanvas = new BattleCanvas(battle.skirmish, battle.playerUnits[target], battle.enemyUnits[enemy], 
					(byte)(TileGrid.grid[battle.playerPositions[target].y][battle.playerPositions[target].x] & 15)); /* terrain */
			// The stage needs its canvas link before the display switches to it.
			battle.skirmish.canvas = battle.skirmishCanvas;
			Display.getDisplay(battle.evsaria).setCurrent(battle.skirmishCanvas);
			// Waits until notified that the skirmish has ended, then drops both references for
			// collection. Any exception, including an interrupted wait, ends the scene at that
			// point.
			battle.wait();
			Thread.sleep(100);
			battle.skirmish = null;
			battle.skirmishCanvas = null;
			System.gc();
		} catch (Exception ex) {
		}
	}
	public final void useTactic(int enemy, MovePlan plan) {
		// plan.count must be positive here, or the modulo divides by zero.
		byte target = plan.steps[GameData.rules.next() % plan.count];
		byte tactic;
		// A refused target returns before any mobility is spent.
		if ((tactic = (byte)pickTactic(enemy, target)) < 0)
			return;
		// Mobility is charged before the outcome, so a failed tactic still costs it.
		battle.enemyMobility -= battle.getSkillCost(tactic);
		int effect;
		if ((effect = battle.computeBattleEffect(battle.enemyUnits[enemy], battle.playerUnits[target], tactic, battle.playerFood)) > 0) {
			battle.setResultMessage(effect, tactic);
			short oldTroops = battle.playerUnits[target].troops;
			battle.applyEffect(battle.playerUnits[target], battle.playerStates, target, (byte)enemy, effect, false);
			// Rank points equal the troops the target lost: 1200 before and 900 after adds 300.
			battle.enemyUnits[enemy].rankPoints += oldTroops - battle.playerUnits[target].troops;
			GameData.rules.updateRank(battle.enemyUnits[enemy]);
		}
		else battle.message = "计策失败！";
		// Message 4 shows the result in either case, then waits for acknowledgement.
		battle.canvas.messageId = 4;
		battle.canvas.repaint();
		try {
			battle.wait();
		} catch (Exception ex) {
		}
		battle.canvas.repaint();
	}
	public final synchronized void retreatUnit(int enemy) {
		try {
			battle.canvas.messageId = 3;
			battle.canvas.repaint();
			battle.wait();
			// The destination comes from pickRetreatCity after message 3 is acknowledged.
			battle.sendUnitToCity(battle.enemyUnits[enemy], pickRetreatCity(), false);
			battle.canvas.repaint();
		} catch (Exception ex) {
		}
	}
	public final void runAction(int enemy, MovePlan plan) {
		// Codes 1, 2 and 3 step, use a tactic and retreat; other codes do nothing, and every
		// action is followed by a 500 ms pause.
		switch (plan.action) {
		case 1:
			advanceOneStep(enemy, plan);
			break;
		case 2:
			useTactic(enemy, plan);
			break;
		case 3:
			retreatUnit(enemy);
			break;
		default:
			break;
		}
		try {
			Thread.sleep(500);
		} catch (Exception ex) {
		}
	}
	public final void reduceTroops(General unit) {
		int troops;
		// 1000 troops with a remainder of 30 loses 530. With 300 troops, 150 + 30 falls under 200,
		// so it becomes 200 plus a fresh remainder, then is capped at 300.
		if ((troops = (unit.troops / 2 + GameData.rules.next() % 100)) < 200)
			troops = (200 + GameData.rules.next() % 100);
		if (troops > unit.troops)
			troops = unit.troops;
		unit.troops -= troops;
	}
	public final byte pickRetreatCity() {
		byte count = 0;
		City battleField = battle.battleField;
		// One slot per neighbour is enough, since each neighbour adds at most once.
		City[] targets = new City[battle.battleField.neighbourCount];
		for (int i = 0; i < battleField.neighbourCount; ++i) {
			City neighbour;
			// Uses the same rule as hasRetreatCity, applied to enemyFaction.
			if ((neighbour = GameData.cities[battleField.neighbourIds[i]]).ownerId == battle.enemyFaction
					&& neighbour.generalCount < 10 || neighbour.ownerId == 0)
				targets[count++] = neighbour;
		}
		if (count > 0)
			return GameData.rules.chooseTarget(battle.enemyFaction, targets, count, battleField);
		return -1;
	}
	/**
	 * Cells are indexed x + 8y inside the window. An enemy at (10,5) with scope (7,2) starts at 3
	 * + 3*8 = 27.
	 */
	public final Reward[] computePath(byte enemy, byte target, MovePlan plan) {
		Slot[][] edges = new Slot[64][];
		Reward[] cells = new Reward[64];
		for (byte i = 0; i < 64; ++i) {
			edges[i] = new Slot[4];
			cells[i] = new Reward();
			for (byte j = 0; j < 4; ++j)
				edges[i][j] = new Slot();
		}
		byte scopeX = clampViewport(battle.enemyPositions[enemy].x, battle.playerPositions[target].x, TileGrid.cols);
		byte scopeY = clampViewport(battle.enemyPositions[enemy].y, battle.playerPositions[target].y, TileGrid.rows);
		setTerrainCosts(battle.enemyUnits[enemy].troopType, scopeX, scopeY, edges);
		byte from = (byte)(battle.enemyPositions[enemy].x - scopeX + (battle.enemyPositions[enemy].y - scopeY) * 8);
		byte to = computeDestinationCell(enemy, target, scopeX, scopeY);
		for (byte i = 0; i < 64; ++i) {
			// Every cell starts at distance 255 with its predecessor set to the start, so an
			// unreached cell traces straight back to from.
			cells[i].distance = 255;
			cells[i].previous = from;
		}
		runShortestPath(cells, edges, from, to, plan);
		return cells;
	}
	/**
	 * The mover at 10 with the target at 14 gives 25 / 2 - 4 = 8, a window of 8..15 holding both.
	 * With the target at 20 (more than 6 ahead), the window starts at 9, just behind the mover. A
	 * target 7 or more behind gives a window that ends one past the mover.
	 */
	public final byte clampViewport(byte currentX, byte targetX, byte limit) {
		int x = 0;
		if (targetX - currentX > 6) {
			if ((x = currentX - 1) < 0)
				x = 0;
		} else if (targetX - currentX >= 0) {
			if ((x = (currentX + targetX + 1) / 2 - 4) < 0)
				x = 0;
			else if (x + 7 >= limit)
				x = (limit - 8);
		} else if (targetX - currentX > -7) {
			if ((x = (currentX + targetX) / 2 - 3) < 0)
				x = 0;
			else if (x + 7 >= limit)
				x = (limit - 8);
		} else if ((x = currentX - 6) + 7 >= limit)
			x = (limit - 8);
		return (byte)x;
	}
	/**
	 * Each tile's cost goes on the edges entering it, so a step costs the tile stepped into. Tiles
	 * with either top bit set, or with codes above 12, cost 100. Codes 2 and 5 cost 6 and 5 for
	 * every class, and an unknown unit class leaves the other costs at 0.
	 */
	public final void setTerrainCosts(byte unitClass, byte scopeX, byte scopeY, Slot[][] edges) {
		int plainCost = 0, terrainCost = 0, waterCost = 0;
		final int obstacleCost = 100;
		switch (unitClass) { /* unit class */
		case 1:
			plainCost = 2;
			terrainCost = 5;
			waterCost = 5;
			break;
		case 2:
			plainCost = 3;
			terrainCost = 6;
			waterCost = 3;
			break;
		case 3:
			plainCost = 3; /* plain cost */
			terrainCost = 3; /* terrain cost */
			waterCost = 6;
			break;
		}
		for (byte i = 0; i < 8; i++)
			for (byte j = 0; j < 8; j++) {
				byte terrain;
				if (((terrain = TileGrid.grid[i + scopeY][j + scopeX]) & 0xc0) != 0)
					setNeighborCosts(i, j, obstacleCost, edges);
				else switch (terrain & 31) {
				case 0:
				case 1:
				case 3:
				case 4:
					setNeighborCosts(i, j, plainCost, edges);
					break;
				case 2:
					setNeighborCosts(i, j, 6, edges);
					break;
				case 5:
					setNeighborCosts(i, j, 5, edges);
					break;
				case 6:
					setNeighborCosts(i, j, waterCost, edges);
					break;
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
					setNeighborCosts(i, j, terrainCost, edges);
					break;
				default:
					setNeighborCosts(i, j, obstacleCost, edges);
					break;
				}
			}
	}
	/* destination cell inside the 8x8 viewport, at most 6 tiles away along the main axis */
	public final byte computeDestinationCell(int enemy, int target, byte scopeX, byte scopeY) {
		byte destX = 0, destY = 0;
		byte dx = (byte)(battle.playerPositions[target].x - battle.enemyPositions[enemy].x);
		byte dy = (byte)(battle.playerPositions[target].y - battle.enemyPositions[enemy].y);
		// dx 12, dy 4 aims 6 along x and 6*4/12 = 2 along y. dx -12, dy 4 gives y - (-2), still 2
		// down.
		if (Math.abs(dx) <= 6 && Math.abs(dy) <= 6) {
			destX = battle.playerPositions[target].x;
			destY = battle.playerPositions[target].y;
		} else if (Math.abs(dx) >= Math.abs(dy)) {
			if (dx > 0) {
				destX = (byte)(battle.enemyPositions[enemy].x + 6);
				destY = (byte)(battle.enemyPositions[enemy].y + 6 * dy / dx);
			} else if (dx < 0) {
				destX = (byte)(battle.enemyPositions[enemy].x - 6);
				destY = (byte)(battle.enemyPositions[enemy].y - 6 * dy / dx);
			}
		} else if (dy > 0) {
			destY = (byte)(battle.enemyPositions[enemy].y + 6);
			destX = (byte)(battle.enemyPositions[enemy].x + 6 * dx / dy);
		} else {
			destY = (byte)(battle.enemyPositions[enemy].y - 6);
			destX = (byte)(battle.enemyPositions[enemy].x - 6 * dx / dy);
		}
		return (byte)(destX - scopeX + (destY - scopeY) * 8);
	}
	/**
	 * Dijkstra over the 64 viewport cells; bit 256 of distance marks a visited cell and the low 8
	 * bits hold the distance, so distances above 255 do not fit.
	 */
	public final void runShortestPath(Reward[] cells, Slot[][] edges, byte from, byte to, MovePlan plan) {
		byte i = 0, j = 0;
		// Seeds the start's four neighbours with their direct edge costs.
		for (i = 0; i < 4; ++i) {
			j = edges[from][i].neighbor;
			cells[j].distance = edges[from][i].cost;
			cells[j].previous = from;
		}
		cells[from].distance |= 256;
		// Each of the 63 rounds finalises one more cell.
		for (i = 0; i < 63; ++i) {
			j = findClosestUnvisited(cells, from);
			cells[j].distance |= 256;
			relaxEdges(cells, edges, from, j);
		}
		plan.count = 0;
		j = to;
		// Counts hops back from to until from is reached.
		for (i = 0; i < 63; ++i) {
			j = cells[j].previous;
			++plan.count;
			if (j == from) break;
		}
		plan.steps = new byte[plan.count];
		j = to;
		// Codes run from the destination backwards, so steps[0] enters to: 1 up, 2 down, 3 left, 4
		// right. From 27 to 29 via 28, both codes are 4.
		for (i = 0; i < plan.count; ++i) {
			byte nextCell = j;
			j = cells[j].previous;
			if (nextCell == j - 8)
				plan.steps[i] = 1;
			else if (nextCell == j + 8)
				plan.steps[i] = 2;
			else if (nextCell == j - 1)
				plan.steps[i] = 3;
			else if (nextCell == j + 1)
				plan.steps[i] = 4;
		}
	}
	public final void setNeighborCosts(byte i, byte j, int cost, Slot[][] edges) {
		// Slot 0 of a cell leads right, 1 left, 2 down and 3 up. A border cell's outward slot
		// becomes a self-loop of cost 255, so every slot has a neighbour.
		byte x = (byte)(i * 8 + j);
		byte penalty = (byte)cost;
		if (j > 0) {
			edges[x - 1][0].cost = penalty;
			edges[x - 1][0].neighbor = x;
		} else {
			edges[x][1].cost = 255;
			edges[x][1].neighbor = x;
		}
		if (j < 7) {
			edges[x + 1][1].cost = penalty;
			edges[x + 1][1].neighbor = x;
		} else {
			edges[x][0].cost = 255;
			edges[x][0].neighbor = x;
		}
		if (i > 0) {
			edges[x - 8][2].cost = penalty;
			edges[x - 8][2].neighbor = x;
		} else {
			edges[x][3].cost = 255;
			edges[x][3].neighbor = x;
		}
		if (i < 7) {
			edges[x + 8][3].cost = penalty;
			edges[x + 8][3].neighbor = x;
		} else {
			edges[x][2].cost = 255;
			edges[x][2].neighbor = x;
		}
	}
	/**
	 * Index 0 is the starting guess, so cell 0 can win even when already visited if no unvisited
	 * cell has a lower distance.
	 */
	public final byte findClosestUnvisited(Reward[] cells, byte from) {
		int min = 0;
		// Ties keep the lower index because the comparison is strict.
		for (int i = 1; i < 64; ++i)
			if ((cells[i].distance & 256) == 0 && (cells[i].distance < cells[min].distance))
				min = i;
		return (byte)min;
	}
	public final void relaxEdges(Reward[] cells, Slot[][] edges, byte from, byte cell) {
		short x = 0, distance = 0;
		for (byte i = 0; i < 4; i++) {
			x = edges[cell][i].neighbor;
			if ((cells[x].distance & 256) == 0) {
				// The mask strips the visited mark. A distance of 7 plus cost 3 replaces a
				// neighbour's 12 with 10.
				distance = (short)(cells[cell].distance & 255);
				if (cells[x].distance > distance + edges[cell][i].cost) {
					cells[x].distance = (short)(distance + edges[cell][i].cost);
					cells[x].previous = cell;
				}
			}
		}
	}
}

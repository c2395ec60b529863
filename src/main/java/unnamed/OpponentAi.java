/*
 * Chooses what defender-side units do on a grid of 7 rows (y 0 to 6) and 16 columns (x 0 to 15),
 * where direction 0 is up (y-1), 1 down, 2 left and 3 right. planStrategy, planStrategyDispatch
 * and planStrategyDispatchAlt each pick one plan by GameData.mode. That plan writes an order into
 * every defender unit (2 means retreat) and may spend CombatUnit.defenderBonus to set
 * game.defenderEffect or start a blast countdown. advance, hold and retreat then act for a single
 * unit, steering toward attacker 0 through chooseDirection and attacking through game.meleeAttack
 * or game.rangedAttack. The advancing flag carries over between turns and changes how the medium
 * and hard plans give orders.
 */
package unnamed;

public final class OpponentAi {

    /**
     * Shared battle state: every method reads its grid bit flags and its attacker and defender
     * unit arrays, and several write to them.
     */
    public BattleStage game;
    /**
     * Set true by planStrategyMedium, planStrategyHard and checkFlanking. Nothing in this class
     * sets it back to false, so once it is true those two plans stop rewriting orders.
     */
    public boolean advancing;

    public OpponentAi(BattleStage game) {
        this.game = game;
        advancing = false;
    }

    // Grid flag 64 marks cells held by attacker units, 128 cells held by defender units.
    public final byte pickRangedDirection(CombatUnit unit, byte moveDirection) {
        // At most one entry per direction, so count ends between 0 and 4.
        byte[] dirs = new byte[4];
        // The scan checks distances 1 to scanRange-1, so 1 to 4 cells, or 1 to 6 cells while
        // defenderEffect's high nibble is 0x30.
        int scanRange = 5;
        int count = 0;

        // A touching attacker that stands in the planned step is shot at once with no roll, so a
        // unit whose path is blocked fires instead of bumping into it.
        if (unit.position.y > 0 && (game.grid[unit.position.y - 1][unit.position.x] & 64) != 0 && moveDirection == 0) {
            return 0;
        }
        if (unit.position.y < 6 && (game.grid[unit.position.y + 1][unit.position.x] & 64) != 0 && moveDirection == 1) {
            return 1;
        }
        if (unit.position.x > 0 && (game.grid[unit.position.y][unit.position.x - 1] & 64) != 0 && moveDirection == 2) {
            return 2;
        }
        if (unit.position.x < 15 && (game.grid[unit.position.y][unit.position.x + 1] & 64) != 0 && moveDirection == 3) {
            return 3;
        }
        if ((game.defenderEffect & 240) == 48) {
            scanRange = 7;
        }
        // Only the attacker bit is tested, so cells in between, even ones with defenders, do not
        // stop the scan. Each scan records only the nearest hit. Example: at y 2 with scanRange 5
        // this loop tries s 1 and 2 only, because y >= s fails at 3.
        for (int s = 1; s < scanRange && unit.position.y >= s; s++) {
            if ((game.grid[unit.position.y - s][unit.position.x] & 64) != 0) {
                dirs[count++] = 0;
                break;
            }
        }
        for (int s = 1; s < scanRange && unit.position.y + s <= 6; s++) {
            if ((game.grid[unit.position.y + s][unit.position.x] & 64) != 0) {
                dirs[count++] = 1;
                break;
            }
        }
        for (int s = 1; s < scanRange && unit.position.x >= s; s++) {
            if ((game.grid[unit.position.y][unit.position.x - s] & 64) != 0) {
                dirs[count++] = 2;
                break;
            }
        }
        for (int s = 1; s < scanRange && unit.position.x + s <= 15; s++) {
            if ((game.grid[unit.position.y][unit.position.x + s] & 64) != 0) {
                dirs[count++] = 3;
                break;
            }
        }
        // When moveDirection is -1 a found target is always used. Otherwise a roll of nextInt()%10 of
        // 2 or more (8 in 10) picks a random target direction. With the remaining 2 in 10 the
        // method returns -1 and the caller moves instead. Math.abs(Integer.MIN_VALUE) stays
        // negative, so this rare roll also falls through to -1.
        if (count > 0 && (moveDirection == -1 || Math.abs(GameData.rules.random.nextInt()) % 10 >= 2)) {
            return dirs[Math.abs(GameData.rules.random.nextInt()) % count];
        }
        return -1;
    }

    /**
     * Same as pickRangedDirection but looks only at the four touching cells. A touching cell in
     * moveDirection, or that holds attacker 0 while unit.unitType is 0, wins straight away.
     * Otherwise the random pick uses 7 in 10 odds (roll of 3 or more).
     */
    public final byte pickMeleeDirection(CombatUnit unit, byte moveDirection) {
        byte[] dirs = new byte[4];
        int count = 0;

        // Each touching attacker is recorded unless it is on the planned step or is attacker 0
        // next to a unitType 0 unit, which return at once.
        if (unit.position.y > 0 && (game.grid[unit.position.y - 1][unit.position.x] & 64) != 0) {
            if (moveDirection == 0 || (unit.unitType == 0 && game.attackerUnits[0].position.x == unit.position.x && game.attackerUnits[0].position.y == unit.position.y - 1)) {
                return 0;
            }
            dirs[count++] = 0;
        }
        if (unit.position.y < 6 && (game.grid[unit.position.y + 1][unit.position.x] & 64) != 0) {
            if (moveDirection == 1 || (unit.unitType == 0 && game.attackerUnits[0].position.x == unit.position.x && game.attackerUnits[0].position.y == unit.position.y + 1)) {
                return 1;
            }
            dirs[count++] = 1;
        }
        if (unit.position.x > 0 && (game.grid[unit.position.y][unit.position.x - 1] & 64) != 0) {
            if (moveDirection == 2 || (unit.unitType == 0 && game.attackerUnits[0].position.x == unit.position.x - 1 && game.attackerUnits[0].position.y == unit.position.y)) {
                return 2;
            }
            dirs[count++] = 2;
        }
        if (unit.position.x < 15 && (game.grid[unit.position.y][unit.position.x + 1] & 64) != 0) {
            if (moveDirection == 3 || (unit.unitType == 0 && game.attackerUnits[0].position.x == unit.position.x + 1 && game.attackerUnits[0].position.y == unit.position.y)) {
                return 3;
            }
            dirs[count++] = 3;
        }
        // Example: with two touching attackers and moveDirection 3 (not among them), a roll of 5
        // passes the >= 3 test, and a second roll of 7 gives 7 % 2 = 1, so dirs[1] is returned.
        if (count > 0 && (moveDirection == -1 || Math.abs(GameData.rules.random.nextInt()) % 10 >= 3)) {
            return dirs[Math.abs(GameData.rules.random.nextInt()) % count];
        }
        return -1;
    }

    /**
     * Picks a goal cell beside attacker 0 and returns one step toward it, trying right, left,
     * down, then up, and finally a sidestep. A cell counts as open only when bits 32 and 128 (mask
     * 160) are both clear. A horizontal step onto attacker 0's own cell is held back in result so
     * that a vertical step can still win. Returns -1 when no step fits.
     */
    public final byte chooseDirection(CombatUnit unit) {
        byte targetX = game.attackerUnits[0].position.x;
        byte targetY = game.attackerUnits[0].position.y;
        byte selfX = unit.position.x;
        byte selfY = unit.position.y;
        byte result = -1;

        // When the unit is not in attacker 0's row, the cell left of attacker 0 is the first
        // choice. Example: attacker 0 at (8,3) and the unit at (12,5), with (7,3) open, give goal
        // (7,3). Then 7-12 < 0, and if (11,5) is open the method returns 2.
        if (targetX > 0 && (game.grid[targetY][targetX - 1] & 160) == 0 && targetY - selfY != 0) {
            targetX--;
        } else if (targetY - selfY > 0) {
            if (targetY < 6 && (game.grid[targetY + 1][targetX] & 160) == 0) {
                targetY++;
            } else if (targetY > 0 && (game.grid[targetY - 1][targetX] & 160) == 0) {
                targetY--;
            } else if (targetX < 15 && (game.grid[targetY][targetX + 1] & 160) == 0) {
                targetX++;
            }
        } else if (targetY > 0 && (game.grid[targetY - 1][targetX] & 160) == 0) {
            targetY--;
        } else if (targetY < 6 && (game.grid[targetY + 1][targetX] & 160) == 0) {
            targetY++;
        } else if (targetX < 15 && (game.grid[targetY][targetX + 1] & 160) == 0) {
            targetX++;
        }
        if (selfX < 15 && (targetX - selfX > 0) && (game.grid[selfY][selfX + 1] & 160) == 0) {
            // Only a step onto attacker 0's cell is deferred. Any other open right step returns at
            // once.
            if (game.attackerUnits[0].position.x != selfX + 1 || game.attackerUnits[0].position.y != selfY) {
                return 3;
            }
            result = 3;
        }
        if (selfX > 0 && (targetX - selfX < 0) && (game.grid[selfY][selfX - 1] & 160) == 0) {
            if (game.attackerUnits[0].position.x != selfX - 1 || game.attackerUnits[0].position.y != selfY) {
                return 2;
            }
            result = 2;
        }
        if (selfY < 6 && (targetY - selfY > 0) && (game.grid[selfY + 1][selfX] & 160) == 0) {
            return 1;
        }
        if (selfY > 0 && (targetY - selfY < 0) && (game.grid[selfY - 1][selfX] & 160) == 0) {
            return 0;
        }
        // Already in the goal's column, so the unit sidesteps horizontally, at random when both
        // sides are open. Example: next() % 2 of 1 gives 2+1 = 3.
        if (targetX - selfX == 0) {
            if (selfX < 15 && selfX > 0 && (game.grid[selfY][selfX + 1] & 160) == 0 && (game.grid[selfY][selfX - 1] & 160) == 0) {
                return (byte) (2 + GameData.rules.next() % 2);
            } else if (selfX < 15 && (game.grid[selfY][selfX + 1] & 160) == 0) {
                return 3;
            } else if (selfX > 0 && (game.grid[selfY][selfX - 1] & 160) == 0) {
                return 2;
            }
        }
        if (targetY - selfY == 0) {
            if (selfY > 0 && selfY < 6 && (game.grid[selfY + 1][selfX] & 160) == 0 && (game.grid[selfY - 1][selfX] & 160) == 0) {
                // next() % 2 gives 0 (up) or 1 (down), both open here.
                return (byte) (GameData.rules.next() % 2);
            } else if (selfY < 6 && (game.grid[selfY + 1][selfX] & 160) == 0) {
                return 1;
            } else if (selfY > 0 && (game.grid[selfY - 1][selfX] & 160) == 0) {
                return 0;
            }
        }
        // Either -1, or 3 or 2 when the only step found was onto attacker 0's cell.
        return result;
    }

    /**
     * Ranged version of a turn. The planned move direction is passed as moveDirection, so an attacker
     * blocking that path is shot first. Returns false only when there is nothing to attack and no
     * move.
     */
    public final boolean advanceRanged(CombatUnit unit) {
        byte moveDir = chooseDirection(unit);
        byte attackDir;
        // The attack pick is given the planned move direction, so the move is tested against
        // targets first, and the unit either attacks or moves, never both.
        if ((attackDir = pickRangedDirection(unit, moveDir)) >= 0) {
            game.rangedAttack(unit, attackDir, true);
        } else if (moveDir < 0) {
            return false;
        } else {
            game.moveUnit(unit, moveDir);
        }
        return true;
    }

    /**
     * Melee version of advanceRanged. Any touching attacker can be struck in place of the move.
     */
    public final boolean advanceMelee(CombatUnit unit) {
        byte moveDir = chooseDirection(unit);
        byte attackDir;
        // A touching attacker can take the place of the move even when moveDir is -1, because
        // pickMeleeDirection then always uses a target it finds.
        if ((attackDir = pickMeleeDirection(unit, moveDir)) >= 0) {
            game.meleeAttack(unit, attackDir, true);
        } else if (moveDir < 0) {
            return false;
        } else {
            game.moveUnit(unit, moveDir);
        }
        return true;
    }

    /**
     * Melee strike on a random touching attacker. Returns false without acting when no neighbour
     * holds one.
     */
    public final boolean attackRandomNeighbor(CombatUnit unit) {
        // Same four-neighbour test as pickMeleeDirection, but with no planned move and no roll:
        // any touching attacker found is struck.
        byte[] dirs = new byte[4];
        int count = 0;
        if (unit.position.y > 0 && (game.grid[unit.position.y - 1][unit.position.x] & 64) != 0) {
            dirs[count++] = 0;
        }
        if (unit.position.y < 6 && (game.grid[unit.position.y + 1][unit.position.x] & 64) != 0) {
            dirs[count++] = 1;
        }
        if (unit.position.x > 0 && (game.grid[unit.position.y][unit.position.x - 1] & 64) != 0) {
            dirs[count++] = 2;
        }
        if (unit.position.x < 15 && (game.grid[unit.position.y][unit.position.x + 1] & 64) != 0) {
            dirs[count++] = 3;
        }
        if (count == 0) {
            return false;
        }
        game.meleeAttack(unit, dirs[Math.abs(GameData.rules.random.nextInt()) % count], true);
        return true;
    }

    /**
     * Ranged strike on a random attacker in line, using the same reach as pickRangedDirection.
     * Returns false when none is in reach.
     */
    public final boolean attackRandomInRange(CombatUnit unit) {
        byte[] dirs = new byte[4];
        int count = 0;
        int scanRange = 5;
        if ((game.defenderEffect & 240) == 48) {
            scanRange = 7;
        }
        // Same reach as pickRangedDirection: distances 1 to 4, or 1 to 6 while defenderEffect's
        // high nibble is 0x30. Each direction stops at its nearest attacker.
        for (byte s = 1; s < scanRange && unit.position.y >= s; s++) {
            if ((game.grid[unit.position.y - s][unit.position.x] & 64) != 0) {
                dirs[count++] = 0;
                break;
            }
        }
        for (byte s = 1; s < scanRange && unit.position.y + s <= 6; s++) {
            if ((game.grid[unit.position.y + s][unit.position.x] & 64) != 0) {
                dirs[count++] = 1;
                break;
            }
        }
        for (byte s = 1; s < scanRange && unit.position.x >= s; s++) {
            if ((game.grid[unit.position.y][unit.position.x - s] & 64) != 0) {
                dirs[count++] = 2;
                break;
            }
        }
        for (byte s = 1; s < scanRange && unit.position.x + s <= 15; s++) {
            if ((game.grid[unit.position.y][unit.position.x + s] & 64) != 0) {
                dirs[count++] = 3;
                break;
            }
        }
        if (count == 0) {
            return false;
        }
        // No chance of holding fire: any target in reach is shot.
        game.rangedAttack(unit, dirs[Math.abs(GameData.rules.random.nextInt()) % count], true);
        return true;
    }

    /**
     * Walks the unit one column right per call and takes it off the grid from column 15. Returns
     * false without moving when the cell to the right has bit 32, 64 or 128 set (mask 224).
     */
    public final boolean retreat(CombatUnit unit) {
        if (unit.position.x < 15 && (game.grid[unit.position.y][unit.position.x + 1] & 224) != 0) {
            return false;
        }
        // At the right edge the unit leaves play: its cell keeps only bits 2, 16 and 32, its
        // position becomes -1,-1 and canMove is cleared.
        if (unit.position.x == 15) {
            game.grid[unit.position.y][unit.position.x] &= 50;
            unit.position.x = -1;
            unit.position.y = -1;
            unit.canMove = false;
            return true;
        }
        unit.moveRight(game.grid);
        return true;
    }

    /**
     * Damages every attacker in a 3 by 3 block directly left of defender 0: columns x-1 to x-3 and
     * rows y-1 to y+1, cut to the grid.
     */
    public final void blast() {
        byte selfX = game.defenderUnits[0].position.x;
        byte selfY = game.defenderUnits[0].position.y;

        for (int i = selfX - 1; i > selfX - 4; i--) {
            if (i < 0) {
                // Columns only decrease from here, so the first one below 0 ends the whole blast.
                return;
            }
            for (int j = selfY - 1; j < selfY + 2; j++) {
                if (j < 0) {
                    continue;
                }
                if (j > 6) {
                    // Rows only increase, so once past row 6 the rest of this column is skipped.
                    break;
                }
                for (int target = 0; target < game.attackerCount; target++) {
                    if (game.attackerUnits[target].position.x == i && game.attackerUnits[target].position.y == j) {
                        // Attacker 0 is hit through the shared CombatUnit.attacker health, 30 plus
                        // next() % 21, so 30 to 50 when next() is not negative. At zero it only
                        // loses canMove and keeps its grid cell.
                        if (target == 0) {
                            CombatUnit.attacker.health -= 30 + GameData.rules.next() % 21;
                            if (CombatUnit.attacker.health <= 0) {
                                CombatUnit.attacker.health = 0;
                                game.attackerUnits[0].canMove = false;
                            }
                        } else if (game.attackerUnits[target].canMove) {
                            game.attackerUnits[target].health -= 60 + GameData.rules.next() % 21;
                            if (game.attackerUnits[target].health <= 0) {
                                game.grid[game.attackerUnits[target].position.y][game.attackerUnits[target].position.x] &= 63;
                                game.attackerUnits[target].health = 0;
                                game.attackerUnits[target].canMove = false;
                                game.attackerUnits[target].position.x = -1;
                                game.attackerUnits[target].position.y = -1;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs one melee or ranged turn, chosen by unit.unitType, where 2 means ranged. Units that
     * cannot move do nothing and return false.
     */
    public final boolean advance(CombatUnit unit) {
        if (!unit.canMove) {
            return false;
        }
        // lastDirection changes only when a step exists. advanceMelee and advanceRanged call
        // chooseDirection again themselves.
        if (chooseDirection(unit) >= 0) {
            unit.lastDirection = chooseDirection(unit);
        }
        // unitType 0, 1 and 3 fight in melee and 2 fires at range. Any other type does nothing and
        // returns false.
        switch (unit.unitType) {
            case 0:
            case 1:
            case 3:
                return advanceMelee(unit);

            case 2:
                return advanceRanged(unit);
        }
        return false;
    }

    /**
     * Attacks without moving: melee types strike a touching attacker and ranged units a random one
     * in reach. Returns false when the unit cannot move or no target exists.
     */
    public final boolean hold(CombatUnit unit) {
        if (!unit.canMove) {
            return false;
        }
        switch (unit.unitType) {
            case 0:
            case 1:
            case 3:
                return attackRandomNeighbor(unit);
            case 2:
                return attackRandomInRange(unit);
        }
        return false;
    }

    /**
     * The defender orders all units to retreat (order 2) when already told to, or when attacker
     * troops, leaving out index 0, total more than 300 health while defender troops total less
     * than 100. Example: 320 against 90 gives true, and 300 against 0 gives false.
     */
    public final boolean shouldRetreat() {
        short attackerStrength = 0;
        short defenderStrength = 0;

        if (game.defenderUnits[0].order == 2) {
            return true;
        }
        // Index 0 is left out on both sides, so only the troops count.
        for (int i = 1; i < game.attackerCount; i++) {
            if (game.attackerUnits[i].canMove) {
                attackerStrength += game.attackerUnits[i].health;
            }
        }
        for (int i = 1; i < game.defenderCount; i++) {
            if (game.defenderUnits[i].canMove) {
                defenderStrength += game.defenderUnits[i].health;
            }
        }
        return attackerStrength > 300 && defenderStrength < 100;
    }

    /**
     * Easiest plan. From turn 4, if shouldRetreat, everyone retreats. Otherwise defender 0 holds
     * (order 1) until turn 7 and then switches to order 0, while all troops use order 0.
     */
    public final void planStrategyEasy(int turnCount) {
        // This plan gives no retreat orders before turn 4, whatever the strengths.
        if (shouldRetreat() && turnCount >= 4) {
            for (int i = 0; i < game.defenderCount; i++) {
                game.defenderUnits[i].order = 2;
            }
            return;
        }
        if (turnCount >= 7) {
            game.defenderUnits[0].order = 0;
        } else {
            game.defenderUnits[0].order = 1;
        }
        for (int i = 1; i < game.defenderCount; i++) {
            game.defenderUnits[i].order = 0;
        }
    }

    /**
     * Spends CombatUnit.defenderBonus on at most one effect per call, looking only at defender and
     * attacker troops from index 1 up. With a bonus of exactly 7, a ranged defender with a movable
     * attacker 5 or 6 cells to its left in the same row costs 7 and sets effect 51. With 8 or
     * more, the attacker found that way must also be ranged. Failing that, any movable defender
     * touching an attacker costs 8 and sets effect 68.
     */
    public final void tryTactics() {
        if (CombatUnit.defenderBonus < 7) {
            return;
        }
        byte i;
        byte j;
        byte enemyX;
        byte enemyY;
        if (CombatUnit.defenderBonus < 8) {
            for (i = 1; i < game.defenderCount; i++) {
                if (game.defenderUnits[i].canMove && game.defenderUnits[i].unitType == 2) {
                    // Only distances 5 and 6 are checked, just beyond the normal ranged reach of
                    // 4. Effect 51 has high nibble 0x30, which widens that reach to 6.
                    for (j = 5; j < 7; j++) {
                        enemyX = (byte) (game.defenderUnits[i].position.x - j);
                        enemyY = game.defenderUnits[i].position.y;
                        // enemyX only falls as j grows, so once it leaves the grid the rest is
                        // off-grid too.
                        if (enemyX < 0) {
                            break;
                        }
                        if ((game.grid[enemyY][enemyX] & 64) != 0) {
                            // The grid bit alone is not enough: a movable attacker troop at that
                            // cell must be found, so attacker 0 standing there does not count.
                            for (byte k = 1; k < game.attackerCount; k++) {
                                if (game.attackerUnits[k].canMove && game.attackerUnits[k].position.x == enemyX && game.attackerUnits[k].position.y == enemyY) {
                                    CombatUnit.defenderBonus -= 7;
                                    game.defenderEffect = 51;
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        } else {
            for (i = 1; i < game.defenderCount; i++) {
                if (game.defenderUnits[i].canMove && game.defenderUnits[i].unitType == 2) {
                    for (j = 5; j < 7; j++) {
                        enemyX = (byte) (game.defenderUnits[i].position.x - j);
                        enemyY = game.defenderUnits[i].position.y;
                        if (enemyX < 0) {
                            break;
                        }
                        if ((game.grid[enemyY][enemyX] & 64) != 0) {
                            for (byte k = 1; k < game.attackerCount; k++) {
                                if (game.attackerUnits[k].canMove && game.attackerUnits[k].position.x == enemyX && game.attackerUnits[k].position.y == enemyY && game.attackerUnits[k].unitType == 2) {
                                    CombatUnit.defenderBonus -= 7;
                                    game.defenderEffect = 51;
                                    return;
                                }
                            }
                        }
                    }
                }
            }
            for (i = 1; i < game.defenderCount; i++) {
                if (game.defenderUnits[i].canMove) {
                    byte defenderX = game.defenderUnits[i].position.x;
                    byte defenderY;
                    // Skips defenders with no attacker on any of the four touching cells. Edge
                    // cells count as empty.
                    if (((defenderY = game.defenderUnits[i].position.y) <= 0 || (game.grid[defenderY - 1][defenderX] & 64) == 0) && (defenderY >= 6 || (game.grid[defenderY + 1][defenderX] & 64) == 0) && (defenderX <= 0 || (game.grid[defenderY][defenderX - 1] & 64) == 0) && (defenderX >= 15 || (game.grid[defenderY][defenderX + 1] & 64) == 0)) {
                        continue;
                    }
                    CombatUnit.defenderBonus -= 8;
                    game.defenderEffect = 68;
                    return;
                }
            }
        }
    }

    /**
     * While advancing is false, everyone gets order 1 each turn. Once this side's strength, read
     * as game.armyStrength(true), drops below the enemy's, or checkFlanking finds contact, troops
     * switch to order 0. tryTactics runs every turn that does not retreat.
     */
    public final void planStrategyMedium(int turnCount) {
        if (shouldRetreat() && turnCount >= 4) {
            for (byte i = 0; i < game.defenderCount; i++) {
                game.defenderUnits[i].order = 2;
            }
            return;
        }
        short myArmyStrength = game.armyStrength(true);
        short enemyArmyStrength = game.armyStrength(false);
        tryTactics();
        // When advancing is already true, no order is written here, so the troops keep order 0 and
        // defender 0 keeps order 1 from the turn the flag flipped.
        if (!advancing) {
            for (byte i = 0; i < game.defenderCount; i++) {
                game.defenderUnits[i].order = 1;
            }
            if (enemyArmyStrength > myArmyStrength) {
                advancing = true;
            } else {
                checkFlanking();
            }
            if (advancing) {
                for (byte i = 1; i < game.defenderCount; i++) {
                    game.defenderUnits[i].order = 0;
                }
            }
        }
    }

    /**
     * Adds three things to the medium plan: a blast trigger for defender 0, a doubled threshold
     * for advancing, and a late charge by defender 0.
     */
    public final void planStrategyHard(int turnCount) {
        byte selfX = game.defenderUnits[0].position.x;
        byte selfY = game.defenderUnits[0].position.y;
        // Defender 0 must be off the top and bottom rows and at x 2 or more, so that all six cells
        // checked (two columns to its left, rows y-1 to y+1) lie on the grid. It then pays 12,
        // shows its marker and sets defenderBlastCountdown to 40.
        if (CombatUnit.defenderBonus >= 12 && selfY > 0 && selfY < 6 && selfX > 1) {
            if ((game.grid[selfY - 1][selfX - 2] & 64) != 0 || (game.grid[selfY][selfX - 2] & 64) != 0 || (game.grid[selfY + 1][selfX - 2] & 64) != 0 || (game.grid[selfY - 1][selfX - 1] & 64) != 0 || (game.grid[selfY][selfX - 1] & 64) != 0 || (game.grid[selfY + 1][selfX - 1] & 64) != 0) {
                CombatUnit.defenderBonus -= 12;
                game.canvas.showDefenderMarker = true;
                game.defenderBlastCountdown = 40;
            }
        }
        // With bonus still saved up, the retreat waits until an attacker is near, so the
        // special effect gets a chance to fire first.
        if (shouldRetreat() && turnCount >= 4 && (CombatUnit.defenderBonus < 12 || isNearbyThreat())) {
            for (byte i = 0; i < game.defenderCount; i++) {
                game.defenderUnits[i].order = 2;
            }
            return;
        }
        short myArmyStrength = game.armyStrength(true);
        short enemyArmyStrength = game.armyStrength(false);
        tryTactics();
        if (!advancing) {
            for (byte i = 0; i < game.defenderCount; i++) {
                game.defenderUnits[i].order = 1;
            }
            // Example: enemy 90 against ours 40 gives 90 > 80, so troops advance. Against ours 45
            // they keep holding unless checkFlanking finds contact.
            if (enemyArmyStrength > myArmyStrength * 2) {
                advancing = true;
            } else {
                checkFlanking();
            }
            if (advancing) {
                for (byte i = 1; i < game.defenderCount; i++) {
                    game.defenderUnits[i].order = 0;
                }
            }
        }
        // Defender 0 charges on its own when its troops total under 50 but it beats attacker 0 by
        // more than 20 strength (70 against 45 passes, since 70 > 65) and has at least as much
        // health.
        if (myArmyStrength < 50 && CombatUnit.defender.strength > CombatUnit.attacker.strength + 20 && CombatUnit.defender.health >= CombatUnit.attacker.health) {
            game.defenderUnits[0].order = 0;
        }
    }

    /**
     * True when an attacker bit lies one or two cells left or right of defender 0 in its own row.
     * Rows above and below are not checked, and cells off the grid are treated as empty.
     */
    public final boolean isNearbyThreat() {
        byte selfX = game.defenderUnits[0].position.x;
        byte selfY = game.defenderUnits[0].position.y;
        if ((selfX < 2 || (game.grid[selfY][selfX - 2] & 64) == 0) && (selfX < 1 || (game.grid[selfY][selfX - 1] & 64) == 0) && (selfX >= 14 || (game.grid[selfY][selfX + 2] & 64) == 0) && (selfX >= 15 || (game.grid[selfY][selfX + 1] & 64) == 0)) {
            return false;
        }
        return true;
    }

    /**
     * Sets advancing when a movable attacker troop has a movable, non-ranged defender troop 1 to 4
     * cells away in a straight line. Cells in between are not checked, and units at index 0 on
     * either side are ignored.
     */
    public final void checkFlanking() {
        byte i;
        byte j;
        byte x;
        byte y;
        for (i = 1; i < game.attackerCount; i++) {
            if (game.attackerUnits[i].canMove) {
                x = game.attackerUnits[i].position.x;
                y = game.attackerUnits[i].position.y;
                for (j = 1; j < 5; j++) {
                    byte k;
                    if (y >= j && (game.grid[y - j][x] & 128) != 0) {
                        for (k = 1; k < game.defenderCount; k++) {
                            if (game.defenderUnits[k].canMove && game.defenderUnits[k].position.x == x && game.defenderUnits[k].position.y == y - j) {
                                // A ranged defender at that cell stops this search only. The other
                                // directions and distances are still tried.
                                if (game.defenderUnits[k].unitType == 2) {
                                    break;
                                }
                                advancing = true;
                                return;
                            }
                        }
                    }
                    if (y + j <= 6 && (game.grid[y + j][x] & 128) != 0) {
                        for (k = 1; k < game.defenderCount; k++) {
                            if (game.defenderUnits[k].canMove && game.defenderUnits[k].position.x == x && game.defenderUnits[k].position.y == y + j) {
                                if (game.defenderUnits[k].unitType == 2) {
                                    break;
                                }
                                advancing = true;
                                return;
                            }
                        }
                    }
                    if (x >= j && (game.grid[y][x - j] & 128) != 0) {
                        for (k = 1; k < game.defenderCount; k++) {
                            if (game.defenderUnits[k].canMove && game.defenderUnits[k].position.x == x - j && game.defenderUnits[k].position.y == y) {
                                if (game.defenderUnits[k].unitType == 2) {
                                    break;
                                }
                                advancing = true;
                                return;
                            }
                        }
                    }
                    if (x + j <= 15 && (game.grid[y][x + j] & 128) != 0) {
                        for (k = 1; k < game.defenderCount; k++) {
                            if (game.defenderUnits[k].canMove && game.defenderUnits[k].position.x == x + j && game.defenderUnits[k].position.y == y) {
                                if (game.defenderUnits[k].unitType == 2) {
                                    break;
                                }
                                advancing = true;
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Mode 1 is easy and mode 2 medium. Any other value gets the hard plan.
     */
    public final void planStrategy(int turnCount) {
        if (GameData.mode == 1) {
            planStrategyEasy(turnCount);
        } else if (GameData.mode == 2) {
            planStrategyMedium(turnCount);
        } else {
            planStrategyHard(turnCount);
        }
    }

    /**
     * Same retreat rule as the other plans, and otherwise all units hold. No effects are spent.
     */
    public final void planStrategyOpen(int turnCount) {
        if (shouldRetreat() && turnCount >= 4) {
            for (int i = 0; i < game.defenderCount; i++) {
                game.defenderUnits[i].order = 2;
            }
            return;
        }
        for (int i = 0; i < game.defenderCount; i++) {
            game.defenderUnits[i].order = 1;
        }
    }

    /**
     * Retreat rule first, then tryTactics may spend bonus, and every unit, defender 0 included, is
     * told to hold.
     */
    public final void planStrategyCautious(int turnCount) {
        if (shouldRetreat() && turnCount >= 4) {
            for (byte i = 0; i < game.defenderCount; i++) {
                game.defenderUnits[i].order = 2;
            }
            return;
        }
        tryTactics();
        for (byte i = 0; i < game.defenderCount; i++) {
            game.defenderUnits[i].order = 1;
        }
    }

    /**
     * Measures positions from attacker 0, not defender 0. When triggered it takes 12 from
     * defenderBonus.
     */
    public final void planStrategyAggressive(int turnCount) {
        // As in planStrategyHard, attacker 0 must be off the top and bottom rows and at x 2 or
        // more for the six-cell check to stay on the grid.
        byte attackerX = game.attackerUnits[0].position.x;
        byte attackerY = game.attackerUnits[0].position.y;
        if (CombatUnit.defenderBonus >= 12 && attackerY > 0 && attackerY < 6 && attackerX > 1) {
            if ((game.grid[attackerY - 1][attackerX - 2] & 64) != 0 || (game.grid[attackerY][attackerX - 2] & 64) != 0 || (game.grid[attackerY + 1][attackerX - 2] & 64) != 0 || (game.grid[attackerY - 1][attackerX - 1] & 64) != 0 || (game.grid[attackerY][attackerX - 1] & 64) != 0 || (game.grid[attackerY + 1][attackerX - 1] & 64) != 0) {
                CombatUnit.defenderBonus -= 12;
                game.canvas.showDefenderMarker = true;
                game.defenderBlastCountdown = 40;
            }
        }
        // Both strengths are read before any retreat or effect, so they reflect the state at the
        // start of this plan.
        short myArmyStrength = game.armyStrength(true);
        short enemyArmyStrength = game.armyStrength(false);
        // When attackers are strong and one is next to defender 0, everyone retreats straight away,
        // before the shouldRetreat test.
        if (enemyArmyStrength > 100 && isNearbyThreat()) {
            for (byte i = 0; i < game.defenderCount; i++) {
                game.defenderUnits[i].order = 2;
            }
            return;
        }
        if (shouldRetreat() && turnCount >= 4 && (CombatUnit.defenderBonus < 12 || isNearbyThreat())) {
            for (byte i = 0; i < game.defenderCount; i++) {
                game.defenderUnits[i].order = 2;
            }
            return;
        }
        // With 10 or more bonus, effect 83 fires when an attacker is in columns 7 and 8 of rows 2
        // to 4. Below 10, tryTactics runs instead.
        if (CombatUnit.defenderBonus >= 10) {
            // These six cells are fixed grid positions and do not depend on where any unit stands.
            if ((game.grid[2][7] & 64) != 0 || (game.grid[2][8] & 64) != 0 || (game.grid[3][7] & 64) != 0 || (game.grid[3][8] & 64) != 0 || (game.grid[4][7] & 64) != 0 || (game.grid[4][8] & 64) != 0) {
                CombatUnit.defenderBonus -= 10;
                game.defenderEffect = 83;
            }
        } else {
            tryTactics();
        }
        // No advancing step here: unless it retreated, every unit holds, and only the charge rule
        // below can send defender 0 in.
        for (byte i = 0; i < game.defenderCount; i++) {
            game.defenderUnits[i].order = 1;
        }
        if (myArmyStrength < 50 && CombatUnit.defender.strength > CombatUnit.attacker.strength + 20 && CombatUnit.defender.health >= CombatUnit.attacker.health) {
            game.defenderUnits[0].order = 0;
        }
    }

    /**
     * Mode 1 is the open plan and mode 2 the cautious one. Any other value gets the aggressive
     * plan.
     */
    public final void planStrategyDispatch(int turnCount) {
        if (GameData.mode == 1) {
            planStrategyOpen(turnCount);
        } else if (GameData.mode == 2) {
            planStrategyCautious(turnCount);
        } else {
            planStrategyAggressive(turnCount);
        }
    }

    /**
     * Defender 0 holds while troops take order 0, unless the retreat rule applies first.
     */
    public final void planStrategyDefensive(int turnCount) {
        if (shouldRetreat() && turnCount >= 4) {
            for (byte i = 0; i < game.defenderCount; i++) {
                game.defenderUnits[i].order = 2;
            }
            return;
        }
        // Bonus may be spent on an effect before the orders are written.
        tryTactics();
        game.defenderUnits[0].order = 1;
        for (byte i = 1; i < game.defenderCount; i++) {
            game.defenderUnits[i].order = 0;
        }
    }

    /**
     * Like planStrategyAggressive's special-effect opener: it also measures from attacker 0 and
     * takes 12 from defenderBonus.
     */
    public final void planStrategyDefensiveAlt(int turnCount) {
        byte attackerX = game.attackerUnits[0].position.x;
        byte attackerY = game.attackerUnits[0].position.y;
        if (CombatUnit.defenderBonus >= 12 && attackerY > 0 && attackerY < 6 && attackerX > 1) {
            if ((game.grid[attackerY - 1][attackerX - 2] & 64) != 0 || (game.grid[attackerY][attackerX - 2] & 64) != 0 || (game.grid[attackerY + 1][attackerX - 2] & 64) != 0 || (game.grid[attackerY - 1][attackerX - 1] & 64) != 0 || (game.grid[attackerY][attackerX - 1] & 64) != 0 || (game.grid[attackerY + 1][attackerX - 1] & 64) != 0) {
                CombatUnit.defenderBonus -= 12;
                game.canvas.showDefenderMarker = true;
                game.defenderBlastCountdown = 40;
            }
        }
        if (shouldRetreat() && turnCount >= 4 && (CombatUnit.defenderBonus < 12 || isNearbyThreat())) {
            for (byte i = 0; i < game.defenderCount; i++) {
                game.defenderUnits[i].order = 2;
            }
            return;
        }
        // Only this side's strength is needed here, for the charge rule. Troops always get order
        // 0, so there is no advancing test.
        short myArmyStrength = game.armyStrength(true);
        tryTactics();
        for (byte i = 1; i < game.defenderCount; i++) {
            game.defenderUnits[i].order = 0;
        }
        game.defenderUnits[0].order = 1;
        if (myArmyStrength < 50 && CombatUnit.defender.strength > CombatUnit.attacker.strength + 20 && CombatUnit.defender.health >= CombatUnit.attacker.health) {
            game.defenderUnits[0].order = 0;
        }
    }

    /**
     * Mode 1 reuses the easy plan and mode 2 the defensive one. Any other value gets
     * planStrategyDefensiveAlt.
     */
    public final void planStrategyDispatchAlt(int turnCount) {
        if (GameData.mode == 1) {
            planStrategyEasy(turnCount);
        } else if (GameData.mode == 2) {
            planStrategyDefensive(turnCount);
        } else {
            planStrategyDefensiveAlt(turnCount);
        }
    }
}

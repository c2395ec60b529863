package unnamed;

/**
 * Enemy AI for battles: plans and carries out the enemy units' actions each turn.
 * Each enemy unit can have an assigned player unit as its target.
 */
public final class UnitPlanner extends BattleController
{
    /** Times playAttackerTurn() has run; from the fourth call on, the lead unit uses planAttackTurn. */
    public int turnCount;
    /** Per-unit target assignments: targets[unitIndex] = player unit index to target. */
    public byte[] targets;
    
    /**
     * Each enemy unit starts targeting player unit 0 until setMoveTarget assigns another.
     */
    public UnitPlanner(BattleThread battle, BattleCanvas2 canvas)
    {
        super(battle, canvas);
        targets = new byte[battle.enemyUnitCount];
        for(byte unit = 0; unit < battle.enemyUnitCount; unit++)
            targets[unit] = 0;
        
        turnCount = 0;
    }
    /** Sums troop count plus a 500 baseline for each player unit whose state is not 1..3. */
    public final short sumPlayerStrength()
    {
        // States 1..3 are skipped; every other state, including 0 and 4 or more, adds at least 500
        // to the total.
        short total = 0;
        for(byte unit = 0; unit < battle.playerUnitCount; unit++)
        {
            if(battle.playerStates[unit] <= 0 || battle.playerStates[unit] >= 4)
                total += 500 + battle.playerUnits[unit].troops;
        }
        return total;
    }
    /** Sums troop count plus a 500 baseline for each enemy unit whose state is not 1..3. */
    public final short sumEnemyStrength()
    {
        short total = 0;
        for(byte unit = 0; unit < battle.enemyUnitCount; unit++)
        {
            if(battle.enemyStates[unit] <= 0 || battle.enemyStates[unit] >= 4)
                total += 500 + battle.enemyUnits[unit].troops;
        }
        return total;
    }
    
    /** Returns true when the lead enemy unit should retreat due to unfavorable odds. */
    public final boolean shouldWithdraw()
    {
        if(!hasRetreatCity(battle.battleField, battle.enemyFaction))
            return false;
        
        short playerSum = sumPlayerStrength();
        short enemySum = sumEnemyStrength();
        // With a player total of 2000, the enemy withdraws once its own total drops below 500.
        if((enemySum < (playerSum / 4)))
        {
            return true;
        }
        
        // Only the lead enemy unit (index 0) is checked. Both conditions must hold, so 90 troops
        // with loyalty 50 does not withdraw.
        if((battle.enemyUnits[0].troops < 100 && battle.enemyUnits[0].loyalty < 40))
        {
            return true;
        }
        
        return false;
    }
    
    /**
     * Returns true when the enemy unit {@code unit} has fewer than 400 troops
     * and is weak compared with the player's total strength.
     */
    public final boolean isWeak(int unit)
    {
        if(!hasRetreatCity(battle.battleField, battle.battleField.ownerId))
            return false;
        
        if(battle.enemyUnits[unit].troops >= 400)
            return false;
        
        short playerSum = sumPlayerStrength();
        short unitTroops = battle.enemyUnits[unit].troops;
        // Integer division: a player total of 3300 gives 6600 / 33 = 200, so a unit with fewer
        // than 200 troops qualifies.
        if(((playerSum * 2) / 33) > unitTroops)
            return true;
        
        return false;
    }
    
    /**
     * Selects a random affordable strategy from the unit's strategy pool
     * for attacking the player unit at {@code playerTarget}, or -1 if none fits.
     * Excludes strategies 8 and 11; filters by defense, mobility cost and usability.
     */
    public final int pickTactic(int enemyIndex, int playerTarget)
    {
        byte maxStrategy = battle.getSkillCount(battle.enemyUnits[enemyIndex]);
        // Each strategy index is added at most once per call.
        byte[] candidates = new byte[16];
        byte candidateCount = 0;
        for(byte strategy = 0; strategy < maxStrategy; strategy++)
        {
            if(strategy == 8 || strategy == 11)
                continue;
            
            // Strategies 0, 3 and 4 are only offered against a target with a nonzero troop count.
            if(!(battle.playerUnits[playerTarget].troops != 0 || (strategy != 0 && strategy != 3 && strategy != 4)))
            {
                continue;
            }
            
            // The attacker's defense must be strictly greater than the target's; a tie yields no
            // candidates.
            if(battle.enemyUnits[enemyIndex].intellect > battle.playerUnits[playerTarget].intellect)
            {
                if(battle.canUseSkill(enemyIndex, playerTarget, strategy, false))
                {
                    if(battle.getSkillCost(strategy) <= battle.enemyMobility)
                    {
                        candidates[candidateCount++] = strategy;
                    }
                }
            }
        }
        if(candidateCount == 0)
            return -1;
        
        // The pick falls in 0..candidateCount-1, and each candidate has the same chance.
        int pick = Math.abs(GameData.rules.random.nextInt()) % candidateCount;
        return candidates[pick];
    }
    /**
     * Plans the lead unit: withdraws (action=3) when shouldWithdraw is true,
     * otherwise searches for a path and marks a move (action=2) when one is found.
     */
    public final void planTurn(MovePlan plan)
    {
        if(shouldWithdraw())
        {
            plan.action = 3;
            return;
        }
        
        collectNearbyTargets((byte) 0, plan);
        // When no path is found, action keeps the caller's value; playAttackerTurn sets it to 0.
        if(plan.count > 0)
        {
            plan.action = 2;
            return;
        }
    }
    /**
     * Plans the lead unit once {@code turnCount >= 4}.
     * If withdrawal is warranted, withdraws. Otherwise searches for a path;
     * if none is found, falls back to decideStance.
     */
    public final void planAttackTurn(MovePlan plan)
    {
        if(shouldWithdraw())
        {
            plan.action = 3;
            return;
        }
        
        collectNearbyTargets((byte) 0, plan);
        if(plan.count > 0)
        {
            plan.action = 2;
            return;
        }
        
        decideStance((byte) 0, plan);
    }
    /**
     * Moves an enemy unit one step along its planned path.
     * If the unit is adjacent to its assigned target, attacks instead for 2 mobility points.
     * A move costs the terrain's move cost; entering a tile with bit 0x20 set triggers an ambush.
     */
    public final void advanceOneStep(int unitIndex, MovePlan plan)
    {
        Cell dest = new Cell();
        // Attacking costs 2 mobility points, so a unit with fewer points does nothing.
        if(battle.enemyMobility < 2)
            return;
        
        for(byte player = 0; player < battle.playerUnitCount; player++)
        {
            // Only player units whose state is outside 1..3 can be attacked.
            if(!(battle.playerStates[player] <= 0 || battle.playerStates[player] >= 4))
                continue;
            
            byte distanceX = (byte) Math.abs(battle.playerPositions[player].x - battle.enemyPositions[unitIndex].x);
            byte distanceY = (byte) Math.abs(battle.playerPositions[player].y - battle.enemyPositions[unitIndex].y);
            // Attacks only when the unit is orthogonally adjacent (Manhattan distance 1) and the
            // player is its assigned target. An adjacent non-target is passed by.
            if(distanceX + distanceY == 1 && player == targets[unitIndex])
            {
                battle.enemyMobility -= 2;
                playBattleScene(player, unitIndex);
                return;
            }
        }
        // The path is consumed from the end, so the next step is at steps - 1. Codes are 1 = up, 2
        // = down, 3 = left, 4 = right.
        switch(plan.steps[plan.count - 1])
        {
            case 1:
                dest.x = battle.enemyPositions[unitIndex].x;
                dest.y = (byte)((battle.enemyPositions[unitIndex].y - 1));
                break;
            case 2:
                dest.x = battle.enemyPositions[unitIndex].x;
                dest.y = (byte)((battle.enemyPositions[unitIndex].y + 1));
                break;
            case 3:
                dest.x = (byte)((battle.enemyPositions[unitIndex].x - 1));
                dest.y = battle.enemyPositions[unitIndex].y;
                break;
            case 4:
                dest.x = (byte)((battle.enemyPositions[unitIndex].x + 1));
                dest.y = battle.enemyPositions[unitIndex].y;
        }
        // The grid is indexed [y][x]; the cost depends on both the destination tile and the unit's
        // move type.
        byte cost = (byte) battle.getMoveCost(TileGrid.grid[dest.y][dest.x], battle.enemyUnits[unitIndex].troopType);
        // If the step is unaffordable, the unit stays put and steps is left unchanged.
        if(battle.enemyMobility < cost)
            return;
        
        battle.enemyMobility -= cost;
        // Clears the top two bits on the old cell and sets 0x80 on the new one, so the occupant
        // mark moves with the unit.
        TileGrid.grid[battle.enemyPositions[unitIndex].y][battle.enemyPositions[unitIndex].x] &= 63;
        TileGrid.grid[dest.y][dest.x] |= 128;
        battle.enemyPositions[unitIndex].x = dest.x;
        battle.enemyPositions[unitIndex].y = dest.y;
        // One step is consumed only after the move has been applied.
        plan.count--;
        super.canvas.repaint();
        // Bit 0x20 on the destination tile springs the ambush after the unit has already moved
        // there.
        if(((TileGrid.grid[dest.y][dest.x] & 32) != 0))
        {
            battle.message = "\u4e2d\u8ba1\u8c0b\u5341\u9762\u57cb\u4f0f";
            battle.canvas.messageId = 4;
            battle.canvas.repaint();
            reduceTroops(battle.enemyUnits[unitIndex]);
            try
            {
                // Blocks until the battle object is notified; any exception is swallowed and the
                // unit's move still ends here.
                battle.wait();
            }
            catch(Exception e)
            {
            }
            return;
        }
    }
    /**
     * Main AI turn: loops while mobility points remain and keep changing.
     * The first three calls plan the lead unit with planTurn, later ones with planAttackTurn.
     * Returns when the lead unit withdraws, the battle ends, or either lead unit enters state 1..3.
     */
    public final void playAttackerTurn()
    {
        // Starting at -1 lets the first pass run whenever at least 2 mobility points remain.
        byte prevPoints = -1;
        MovePlan[] movePlans = new MovePlan[battle.enemyUnitCount];
        // Counts calls, not passes, so the first three calls use planTurn.
        turnCount++;
        // Stops once a whole pass spends no mobility points, which prevents an endless loop when
        // no unit can act.
        while(prevPoints != battle.enemyMobility && battle.enemyMobility >= 2)
        {
            System.gc();
            prevPoints = battle.enemyMobility;
            for(byte unit = 0; unit < battle.enemyUnitCount; unit++)
            {
                // Plans are rebuilt every pass, so paths never carry over between passes.
                movePlans[unit] = new MovePlan();
                movePlans[unit].action = 0;
            }
            if(turnCount < 4)
                planTurn(movePlans[0]);
            else
                planAttackTurn(movePlans[0]);
            
            if(movePlans[0].action == 3)
            {
                battle.canvas.messageId = 5;
                battle.canvas.repaint();
                try
                {
                    battle.wait();
                }
                catch(Exception e)
                {
                }
                return;
            }
            for(byte unit = 1; unit < battle.enemyUnitCount; unit++)
            {
                if(!(unit == 0 && turnCount < 4))
                {
                    // A unit with any of the low five state bits set is skipped.
                    if(!((battle.enemyStates[unit] & 0x1F) != 0))
                    {
                        // A unit for which isWeak is true is marked to withdraw (action 3)
                        // instead of being planned.
                        if(!(unit != 0 && isWeak(unit)))
                        {
                            collectNearbyTargets(unit, movePlans[unit]);
                            if(movePlans[unit].count > 0)
                                movePlans[unit].action = 2;
                            else
                            {
                                decideStance(unit, movePlans[unit]);
                            }
                        }
                        else
                        {
                            movePlans[unit].action = 3;
                        }
                    }
                }
            }
            for(byte unit = 0; unit < battle.enemyUnitCount; unit++)
            {
                System.gc();
                if(!((battle.enemyStates[unit] & 0x1F) != 0))
                {
                    runAction(unit, movePlans[unit]);
                    // A true result from handleAction ends the whole turn.
                    if(battle.handleAction(unit))
                        return;
                    
                    // If neither lead unit is in state 1..3, the next unit acts. If only the
                    // player lead is, it returns at once. If the enemy lead is, it repaints
                    // and waits first.
                    if(!(battle.enemyStates[0] > 0 && battle.enemyStates[0] <= 3))
                    {
                        if(!(battle.playerStates[0] > 0 && battle.playerStates[0] <= 3))
                            continue;
                        
                        return;
                    }
                    battle.canvas.repaint();
                    try
                    {
                        battle.wait();
                    }
                    catch(Exception e)
                    {
                    }
                    return;
                }
            }
            System.gc();
        }
        
    }
    
    /**
     * Alternative AI turn: the lead unit is planned with planTurn; other units withdraw
     * (action=3) when isWeak is true, otherwise use decideStance or chooseAction
     * depending on how they compare with the player's lead unit.
     */
    public final void playDefenderTurn()
    {
        byte prevPoints = -1;
        MovePlan[] movePlans = new MovePlan[battle.enemyUnitCount];
        // Same loop rule as playAttackerTurn: stops when a pass spends no points or fewer than 2 remain.
        while(prevPoints != battle.enemyMobility && battle.enemyMobility >= 2)
        {
            System.gc();
            prevPoints = battle.enemyMobility;
            for(byte unit = 0; unit < battle.enemyUnitCount; unit++)
            {
                movePlans[unit] = new MovePlan();
                movePlans[unit].action = 0;
            }
            planTurn(movePlans[0]);
            if(movePlans[0].action == 3)
            {
                battle.canvas.messageId = 5;
                battle.canvas.repaint();
                try
                {
                    battle.wait();
                }
                catch(Exception e)
                {
                }
                return;
            }
            for(byte unit = 1; unit < battle.enemyUnitCount; unit++)
            {
                if(!((battle.enemyStates[unit] & 0x1F) != 0))
                {
                    if(isWeak(unit))
                    {
                        movePlans[unit].action = 3;
                    }
                    else if((battle.playerUnits[0].strength <= battle.enemyUnits[unit].strength && battle.playerUnits[0].troops <= battle.enemyUnits[unit].troops) && battle.playerUnits[0].intellect < battle.enemyUnits[unit].intellect)
                    {
                        decideStance(unit, movePlans[unit]);
                    }
                    else
                    {
                        chooseAction(unit, movePlans[unit]);
                    }
                }
            }
            for(byte unit = 0; unit < battle.enemyUnitCount; unit++)
            {
                System.gc();
                if(!((battle.enemyStates[unit] & 0x1F) != 0))
                {
                    runAction(unit, movePlans[unit]);
                    // The enemy lead entering state 1..3 ends the turn after a repaint and wait;
                    // the player lead entering it ends the turn at once.
                    if(battle.enemyStates[0] > 0 && battle.enemyStates[0] <= 3)
                    {
                        battle.canvas.repaint();
                        try
                        {
                            battle.wait();
                        }
                        catch(Exception e)
                        {
                        }
                        return;
                    }
                    if(battle.playerStates[0] > 0 && battle.playerStates[0] <= 3)
                        return;
                }
            }
        }
        System.gc();
    }
    
    /** Stores the target index for the unit in the targets array and computes its path. */
    public final void setMoveTarget(byte unitIndex, byte target, MovePlan plan)
    {
        // The target is recorded before pathing because advanceOneStep only attacks the unit
        // stored in targets.
        targets[unitIndex] = target;
        computePath(unitIndex, target, plan);
    }
}

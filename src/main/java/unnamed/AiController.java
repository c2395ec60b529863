/*
 * Drives the computer side of a battle by spending the shared enemyMobility pool on retreats,
 * tactics, attacks and one-tile moves. It stops once a pass spends nothing or fewer than 2 points
 * remain. Unit worth comes from intellect, strength and troops, with stat-based multipliers and
 * bonuses, and these scores decide retreat, tactic choice and which unit moves. playAttackerTurn
 * and playDefenderTurn are the turn drivers. Each rebuilds one MovePlan per enemy unit on every
 * pass and hands the plans to the inherited path, stance and action helpers. The assigned array,
 * written by scoreAssignment and setMoveTarget, tells advanceOneStep which adjacent player unit a
 * moving unit strikes.
 */
package unnamed;

public final class AiController extends BattleController
{
    /**
     * Holds, for each enemy unit, the index of the player unit it is sent against. This
     * initializer runs after the superclass constructor returns, so battle must already be set by
     * then or the allocation throws.
     */
    public byte[] assigned = new byte[this.battle.enemyUnitCount];
    /**
     * Counts calls to playAttackerTurn. It is 1 during the first call, which makes the leader plan
     * a tactic instead of advancing.
     */
    public int turnsPlayed;

    public AiController(BattleThread battleThread, BattleCanvas2 battleCanvas)
    {
        super(battleThread, battleCanvas);

        // Every enemy unit starts out assigned to player unit 0, the player leader.
        for (byte unit = 0; unit < this.battle.enemyUnitCount; ++unit)
        {
            this.assigned[unit] = 0;
        }
    }

    /**
     * Multiplies value by a factor chosen from stat: above 95 gives ×2, above 90 gives ×1.8, above
     * 85 gives ×1.5, above 50 gives ×1.2, and 50 or less leaves it unchanged. Multiplying before
     * the integer division keeps precision, so value 1000 with stat 92 gives 18000 / 10 = 1800.
     */
    public final int scaleByStat(byte stat, int value)
    {
        if (stat > 95)
        {
            return value * 2;
        }
        else if (stat > 90)
        {
            return value * 18 / 10;
        }
        else if (stat > 85)
        {
            return value * 15 / 10;
        }
        else
        {
            return stat > 50 ? value * 12 / 10 : value;
        }
    }

    /**
     * Computes (intellect + strength) × (troops + 150), then scales the result once by intellect
     * and once by strength. Example: intellect 92, strength 60 and 200 troops give 152 × 350 =
     * 53200, then 95760 after the intellect step and 114912 after the strength step. The +150
     * keeps a general with no troops worth something.
     */
    public final int scoreGeneral(General general)
    {
        int score = (general.intellect + general.strength) * (general.troops + 150);
        score = scaleByStat(general.intellect, score);
        score = scaleByStat(general.strength, score);
        return score;
    }

    /**
     * Adds scoreGeneral over the first count units and skips any unit in state 1, 2 or 3. units
     * and states must each hold at least count entries.
     */
    public final int sumTroopValue(General[] units, int count, byte[] states)
    {
        int total = 0;

        for (int unit = 0; unit < count; ++unit)
        {
            if (states[unit] <= 0 || states[unit] >= 4)
            {
                total += this.scoreGeneral(units[unit]);
            }
        }

        return total;
    }

    public final boolean shouldRetreat()
    {
        // Never retreats when hasRetreatCity finds no city for the enemy faction to fall back to.
        if (!this.hasRetreatCity(this.battle.battleField, this.battle.enemyFaction))
        {
            return false;
        }
        else
        {
            int playerValue = this.sumTroopValue(this.battle.playerUnits, this.battle.playerUnitCount, this.battle.playerStates);
            int enemyValue = this.sumTroopValue(this.battle.enemyUnits, this.battle.enemyUnitCount, this.battle.enemyStates);
            // Unit 0 gets an extra strength × troops × 3 / 2, scaled by its strength, on top of
            // any share it already has in the sum. Strength 80 and 300 troops add 36000 × 1.2 =
            // 43200.
            int leaderBonus = this.battle.enemyUnits[0].strength * this.battle.enemyUnits[0].troops * 3 / 2;
            enemyValue += this.scaleByStat(this.battle.enemyUnits[0].strength, leaderBonus);

            // Retreat when the enemy total is less than two thirds of the player's. It is also
            // triggered when the enemy leader is below 100 soldiers and below 40 loyalty.
            if (enemyValue * 3 < playerValue * 2)
            {
                return true;
            }
            else
            {
                return this.battle.enemyUnits[0].troops < 100 && this.battle.enemyUnits[0].loyalty < 40;
            }
        }
    }

    /**
     * A unit counts as weak only when hasRetreatCity finds a city for the battlefield's owner and
     * the unit has 50 troops or fewer.
     */
    public final boolean isWeak(int unit)
    {
        if (!this.hasRetreatCity(this.battle.battleField, this.battle.battleField.ownerId))
        {
            return false;
        }
        else
        {
            if (this.battle.enemyUnits[unit].troops <= 50)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns 8, a random usable skill index, or -1 when none fits. The loop never picks skills 8
     * or 11, so 8 can only come from the threat check below.
     */
    public final int pickTactic(int enemyIndex, int playerIndex)
    {
        byte skillCount = this.battle.getSkillCount(this.battle.enemyUnits[enemyIndex]);
        // Holds at most 16 candidates, so getSkillCount must not report more than 16.
        byte[] candidates = new byte[16];
        byte candidateCount = 0;

        // Returning 8 means the target can be taken outright. This needs 10 or more mobility
        // points, and the target must not be the player leader.
        if (playerIndex != 0 && GameData.rules.checkThreat(this.battle.enemyUnits[enemyIndex], this.battle.playerUnits[playerIndex]) && this.battle.enemyMobility >= 10)
        {
            return 8;
        }

        for (byte skill = 0; skill < skillCount; ++skill)
        {
            if (skill != 11 && skill != 8)
            {
                // Skills 2 and 10 are dropped when any of the target's low 7 state bits is set.
                // Skills 0, 3 and 4 are dropped when the target has no troops.
                if (((this.battle.playerStates[playerIndex] & 127) == 0 || skill != 2 && skill != 10) && (this.battle.playerUnits[playerIndex].troops != 0 || skill != 0 && skill != 3 && skill != 4))
                {
                    // Every remaining skill also needs the acting unit's intellect to be strictly
                    // above the target's, must pass canUseSkill, and must cost no more than the
                    // remaining mobility.
                    if (this.battle.enemyUnits[enemyIndex].intellect > this.battle.playerUnits[playerIndex].intellect)
                    {
                        if (this.battle.canUseSkill(enemyIndex, playerIndex, skill, false))
                        {
                            if (this.battle.getSkillCost(skill) <= this.battle.enemyMobility)
                            {
                                candidates[candidateCount] = skill;
                                ++candidateCount;
                            }
                        }
                    }
                }
            }
        }

        // Picks a candidate uniformly at random. With 3 candidates, a draw whose absolute value is
        // 7 selects candidates[1].
        return candidateCount == 0 ? -1 : candidates[Math.abs(GameData.rules.random.nextInt()) % candidateCount];
    }

    /**
     * Sets action 3 when shouldRetreat holds. Otherwise it sets action 2 when collectNearbyTargets
     * finds at least one target for unit 0, and leaves the caller's action unchanged when none is
     * found.
     */
    public final void planTactic(MovePlan plan)
    {
        if (this.shouldRetreat())
        {
            plan.action = 3;
        }
        else
        {
            this.collectNearbyTargets((byte)0, plan);

            if (plan.count > 0)
            {
                plan.action = 2;
            }
        }
    }

    /**
     * Sets action 3 on retreat; otherwise decideStance fills the plan for unit 0.
     */
    public final void planAdvance(MovePlan plan)
    {
        if (this.shouldRetreat())
        {
            plan.action = 3;
        }
        else
        {
            this.decideStance((byte)0, plan);
        }
    }

    /**
     * Moves enemy unit index one tile along plan, or strikes its assigned target if that target is
     * adjacent. The step comes from the last entry of plan.steps, so plan.count must be at least 1
     * and steps are used from the end.
     */
    public final void advanceOneStep(int index, MovePlan plan)
    {
        Cell next = new Cell();

        // Each move or attack costs at least 2 mobility points.
        if (this.battle.enemyMobility < 2)
        {
            return;
        }

        // attack the assigned target right away when it is adjacent
        for (byte unit = 0; unit < this.battle.playerUnitCount; ++unit)
        {
            // Only an active player unit at Manhattan distance 1 that equals assigned[index] is
            // struck. Any other adjacent unit is ignored.
            if ((this.battle.playerStates[unit] <= 0 || this.battle.playerStates[unit] >= 4) && (byte)Math.abs(this.battle.playerPositions[unit].x - this.battle.enemyPositions[index].x) + (byte)Math.abs(this.battle.playerPositions[unit].y - this.battle.enemyPositions[index].y) == 1 && unit == this.assigned[index])
            {
                this.battle.enemyMobility -= 2;
                this.playBattleScene(unit, index);
                return;
            }
        }

        // Step codes: 1 is up (y - 1), 2 is down, 3 is left and 4 is right.
        switch (plan.steps[plan.count - 1])
        {
            case 1:
                next.x = this.battle.enemyPositions[index].x;
                next.y = (byte)(this.battle.enemyPositions[index].y - 1);
                break;

            case 2:
                next.x = this.battle.enemyPositions[index].x;
                next.y = (byte)(this.battle.enemyPositions[index].y + 1);
                break;

            case 3:
                next.x = (byte)(this.battle.enemyPositions[index].x - 1);
                next.y = this.battle.enemyPositions[index].y;
                break;

            case 4:
                next.x = (byte)(this.battle.enemyPositions[index].x + 1);
                next.y = this.battle.enemyPositions[index].y;
                break;

            default:
                break;
        }

        // The cost depends on the destination tile and the unit's troop type. When the cost
        // exceeds the remaining mobility, nothing moves and plan.count stays the same.
        byte cost = (byte)this.battle.getMoveCost(TileGrid.grid[next.y][next.x], this.battle.enemyUnits[index].troopType);

        if (this.battle.enemyMobility >= cost)
        {
            this.battle.enemyMobility -= cost;
            // Masking with 63 clears the 64 and 128 occupancy bits on the old cell. Setting 128
            // marks the new cell as holding an enemy unit, matching how enemy units are placed at
            // deployment.
            TileGrid.grid[this.battle.enemyPositions[index].y][this.battle.enemyPositions[index].x] &= 63;
            TileGrid.grid[next.y][next.x] |= 128;
            this.battle.enemyPositions[index].x = next.x;
            this.battle.enemyPositions[index].y = next.y;
            // Dropping the step just taken makes the next call use the previous entry.
            --plan.count;
            this.canvas.repaint();

            // the cell holds an ambush
            if ((TileGrid.grid[next.y][next.x] & 32) != 0)
            {
                this.battle.message = "中计谋十面埋伏";
                this.battle.canvas.messageId = 4;
                this.battle.canvas.repaint();
                this.reduceTroops(this.battle.enemyUnits[index]);

                try
                {
                    // Blocks on the battle object until notified. Whether the wait returns or
                    // throws, the step ends here.
                    this.battle.wait();
                    return;
                }
                catch (Exception e)
                {
                    return;
                }
            }
        }
    }

    /**
     * Sleeps for millis milliseconds. An interrupt only ends the pause early.
     */
    public final void pause(int millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (Exception e)
        {
            return;
        }
    }

    /**
     * Runs the turn when the computer attacks. Each pass rebuilds plans, sends weak units home and
     * plans the leader. It then either uses the best tactic or runs every able unit's action. The
     * turn returns early on a leader retreat, a handleAction finish, or either leader reaching
     * state 1 to 3.
     */
    public final void playAttackerTurn()
    {
        byte lastFormation = -1;
        ++this.turnsPlayed;
        MovePlan[] plans = new MovePlan[this.battle.enemyUnitCount];

        // keep acting while moves still spend mobility points
        while (lastFormation != this.battle.enemyMobility && this.battle.enemyMobility >= 2)
        {
            System.gc();
            // Records mobility at the start of the pass, so a pass that spends nothing ends the
            // loop.
            lastFormation = this.battle.enemyMobility;
            byte unit;

            for (unit = 0; unit < this.battle.enemyUnitCount; ++unit)
            {
                plans[unit] = new MovePlan();
                plans[unit].action = 0;
            }

            // Starts at 1, so the leader never goes through retreatUnit; its retreat goes through
            // action 3 below.
            for (unit = 1; unit < this.battle.enemyUnitCount; ++unit)
            {
                if (this.battle.enemyStates[unit] <= 0 || this.battle.enemyStates[unit] > 3)
                {
                    if (this.isWeak(unit))
                    {
                        this.retreatUnit(unit);
                        this.pause(500);
                    }
                }
            }

            // The leader plans a tactic on the first turn only. On later turns it advances.
            if (this.turnsPlayed > 1)
            {
                this.planAdvance(plans[0]);
            }
            else
            {
                this.planTactic(plans[0]);
            }

            // Action 3 from the leader withdraws the whole side: message 5 is shown, the turn
            // waits on the battle object, and then it ends.
            if (plans[0].action == 3)
            {
                this.battle.canvas.messageId = 5;
                this.battle.canvas.repaint();

                try
                {
                    this.battle.wait();
                    return;
                }
                catch (Exception e)
                {
                    return;
                }
            }

            // A tactic spends mobility, so the pass restarts with fresh plans instead of acting on
            // stale ones.
            if (this.useBestTactic(plans))
            {
                this.pause(500);
                continue;
            }

            for (unit = 0; unit < this.battle.enemyUnitCount; ++unit)
            {
                // Low 5 state bits clear means the unit can still act. The leader acts here only
                // from the second turn on.
                if ((unit != 0 || this.turnsPlayed >= 2) && (this.battle.enemyStates[unit] & 31) == 0)
                {
                    // A weak non-leader gets action 3 instead of a stance.
                    if (unit != 0 && this.isWeak(unit))
                    {
                        plans[unit].action = 3;
                    }
                    else
                    {
                        this.decideStance(unit, plans[unit]);
                    }
                }
            }

            for (unit = 0; unit < this.battle.enemyUnitCount; ++unit)
            {
                System.gc();

                if ((this.battle.enemyStates[unit] & 31) == 0)
                {
                    // After each unit acts, the turn ends if handleAction returns true, if the
                    // enemy leader is in state 1 to 3 (after a repaint and a wait), or if the
                    // player leader is.
                    this.runAction(unit, plans[unit]);

                    if (this.battle.handleAction(unit))
                    {
                        return;
                    }

                    if (this.battle.enemyStates[0] > 0 && this.battle.enemyStates[0] <= 3)
                    {
                        this.battle.canvas.repaint();

                        try
                        {
                            this.battle.wait();
                            return;
                        }
                        catch (Exception e)
                        {
                            return;
                        }
                    }

                    if (this.battle.playerStates[0] > 0 && this.battle.playerStates[0] <= 3)
                    {
                        return;
                    }
                }
            }
        }

        System.gc();
    }

    /**
     * Runs the turn when the computer defends. Each pass checks both leaders, sends weak units
     * home and lets the leader retreat. It then tries, in order: an immediate tactic 8 on the
     * threat, a step by a strong unit, the sharpest unit's tactic, and the strongest reachable
     * unit's step. It falls back to useBestTactic and stops when that fails.
     */
    public final void playDefenderTurn()
    {
        byte lastFormation = -1;
        MovePlan[] plans = new MovePlan[this.battle.enemyUnitCount];
        // Holds the ids of units judged strong enough against the current threat. Only the first
        // candidateCount entries count on each pass.
        byte[] candidates = new byte[this.battle.enemyUnitCount];

        while (lastFormation != this.battle.enemyMobility && this.battle.enemyMobility >= 2)
        {
            this.pause(500);
            System.gc();
            lastFormation = this.battle.enemyMobility;

            if (this.battle.enemyStates[0] > 0 && this.battle.enemyStates[0] <= 3)
            {
                this.battle.canvas.repaint();

                try
                {
                    this.battle.wait();
                    return;
                }
                catch (Exception e)
                {
                    return;
                }
            }

            if (this.battle.playerStates[0] > 0 && this.battle.playerStates[0] <= 3)
            {
                return;
            }

            byte unit;

            for (unit = 0; unit < this.battle.enemyUnitCount; ++unit)
            {
                plans[unit] = new MovePlan();
                plans[unit].action = 0;
            }

            for (unit = 1; unit < this.battle.enemyUnitCount; ++unit)
            {
                if (this.battle.enemyStates[unit] <= 0 || this.battle.enemyStates[unit] > 3)
                {
                    if (this.isWeak(unit))
                    {
                        this.retreatUnit(unit);
                    }
                }
            }

            this.planTactic(plans[0]);

            if (plans[0].action == 3)
            {
                this.battle.canvas.messageId = 5;
                this.battle.canvas.repaint();

                try
                {
                    this.battle.wait();
                    return;
                }
                catch (Exception e)
                {
                    return;
                }
            }

            byte target;

            // target is the nearest strong player unit near the enemy leader. A value of -1 skips
            // straight to useBestTactic.
            if ((target = this.findNearestThreat()) >= 0)
            {
                for (unit = 0; unit < this.battle.enemyUnitCount; ++unit)
                {
                    if (this.battle.enemyStates[unit] <= 0 || this.battle.enemyStates[unit] > 3)
                    {
                        int dx = Math.abs(this.battle.enemyPositions[unit].x - this.battle.playerPositions[target].x);
                        int dy = Math.abs(this.battle.enemyPositions[unit].y - this.battle.playerPositions[target].y);

                        // A unit within 5 tiles on both axes whose pickTactic returns 8 uses its
                        // tactic at once. The break leaves unit below enemyUnitCount.
                        if (dx <= 5 && dy <= 5 && this.pickTactic(unit, target) == 8)
                        {
                            plans[unit].steps = new byte[1];
                            plans[unit].count = 1;
                            plans[unit].steps[0] = target;
                            this.useTactic(unit, plans[unit]);
                            break;
                        }
                    }
                }

                // unit below the count means the break above fired, so the next pass starts.
                if (unit < this.battle.enemyUnitCount)
                {
                    continue;
                }

                // units strong enough to take on the target
                byte candidateCount = 0;

                for (byte candidate = 1; candidate < this.battle.enemyUnitCount; ++candidate)
                {
                    // Compares strength × troops / target strength with target strength × target
                    // troops / candidate strength. A candidate with strength 80 and 300 troops
                    // gets 24000 / 60 = 400, which beats 12000 / 80 = 150 for a target with
                    // strength 60 and 200 troops. The leader is never a candidate here.
                    if ((this.battle.enemyStates[candidate] & 127) == 0 && this.battle.enemyUnits[candidate].strength * this.battle.enemyUnits[candidate].troops / this.battle.playerUnits[target].strength >= this.battle.playerUnits[target].strength * this.battle.playerUnits[target].troops / this.battle.enemyUnits[candidate].strength)
                    {
                        candidates[candidateCount++] = candidate;
                    }
                }

                if (candidateCount > 0)
                {
                    // Costs above mobility + 2 are rejected. Because the test uses <=, the last of
                    // several equal costs wins.
                    int bestCost = this.battle.enemyMobility + 2;
                    byte best = -1;

                    for (byte index = 0; index < candidateCount; ++index)
                    {
                        int cost;

                        // scoreAssignment also sets assigned for each candidate and fills
                        // plans[index], so plans[best] holds the path for candidates[best].
                        if ((cost = this.scoreAssignment(candidates[index], target, plans[index])) <= bestCost)
                        {
                            bestCost = cost;
                            best = index;
                        }
                    }

                    // best is an index into candidates, not a unit id.
                    if (best >= 0)
                    {
                        this.advanceOneStep(candidates[best], plans[best]);
                        continue;
                    }
                }

                byte attacker = -1;
                // An attacker needs at least 10 more intellect than the target. Each later match
                // only has to equal the best so far, so ties go to the later unit.
                int bestIntellect = this.battle.playerUnits[target].intellect + 10;

                for (byte candidate = 0; candidate < this.battle.enemyUnitCount; ++candidate)
                {
                    if (this.battle.enemyStates[candidate] <= 0 || this.battle.enemyStates[candidate] > 3)
                    {
                        int dx = Math.abs(this.battle.enemyPositions[candidate].x - this.battle.playerPositions[target].x);
                        int dy = Math.abs(this.battle.enemyPositions[candidate].y - this.battle.playerPositions[target].y);

                        // pickTactic may draw a random number here, although only whether its
                        // result is non-negative is used.
                        if (dx <= 5 && dy <= 5 && this.pickTactic(candidate, target) >= 0 && this.battle.enemyUnits[candidate].intellect >= bestIntellect)
                        {
                            attacker = candidate;
                            bestIntellect = this.battle.enemyUnits[candidate].intellect;
                        }
                    }
                }

                if (attacker >= 0)
                {
                    plans[attacker].steps = new byte[1];
                    plans[attacker].count = 1;
                    plans[attacker].steps[0] = target;
                    this.useTactic(attacker, plans[attacker]);
                    continue;
                }

                // As the last step for the threat, the non-leader with the largest strength ×
                // troops whose path costs at most mobility + 2 takes one step. The strict test
                // keeps the earlier unit on ties.
                int maxCost = this.battle.enemyMobility + 2;
                int bestStrength = 0;
                byte mover = -1;

                for (byte candidate = 1; candidate < this.battle.enemyUnitCount; ++candidate)
                {
                    int cost;
                    int strength;

                    if ((this.battle.enemyStates[candidate] & 127) == 0 && (cost = this.scoreAssignment(candidate, target, plans[candidate])) <= maxCost && (strength = this.battle.enemyUnits[candidate].strength * this.battle.enemyUnits[candidate].troops) > bestStrength)
                    {
                        bestStrength = strength;
                        mover = candidate;
                    }
                }

                if (mover > 0)
                {
                    this.advanceOneStep(mover, plans[mover]);
                    continue;
                }
            }

            // Reached when there is no threat or every option above failed. If no tactic scores
            // above 0, the turn ends.
            if (!this.useBestTactic(plans))
            {
                break;
            }
        }

        System.gc();
    }

    /**
     * Uses the highest-scoring tactic among all active units against targets found by
     * collectNearbyTargets and returns true. It returns false when no score is above 0. Every
     * unit's count is reset first, even for inactive units, so stale targets are not reused.
     */
    public final boolean useBestTactic(MovePlan[] plans)
    {
        byte bestUnit = -1;
        byte bestTarget = -1;
        int bestScore = -1;

        for (byte unit = 0; unit < this.battle.enemyUnitCount; ++unit)
        {
            plans[unit].count = 0;

            if (this.battle.enemyStates[unit] <= 0 || this.battle.enemyStates[unit] > 3)
            {
                this.collectNearbyTargets(unit, plans[unit]);

                if (plans[unit].count > 0)
                {
                    byte step;

                    for (step = 0; step < plans[unit].count; ++step)
                    {
                        // Tactic 8 means an outright win. It is taken at once and the search
                        // over other units stops.
                        if (this.pickTactic(unit, plans[unit].steps[step]) == 8)
                        {
                            // 10000 only has to be above 0 so that the tactic is used below.
                            bestUnit = unit;
                            bestTarget = plans[unit].steps[step];
                            bestScore = 10000;
                            break;
                        }

                        int score;

                        if ((score = this.scoreAttack(unit, plans[unit].steps[step])) > bestScore)
                        {
                            bestUnit = unit;
                            bestTarget = plans[unit].steps[step];
                            bestScore = score;
                        }
                    }

                    // step stopping short of count means tactic 8 was found, which also ends the
                    // search over units.
                    if (step < plans[unit].count)
                    {
                        break;
                    }
                }
            }
        }

        if (bestScore > 0)
        {
            // Cuts the plan to the one chosen target and reuses the steps array filled by
            // collectNearbyTargets.
            plans[bestUnit].count = 1;
            plans[bestUnit].steps[0] = bestTarget;
            this.useTactic(bestUnit, plans[bestUnit]);
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Computes weight × min(advantage, 50) × target troops + advantage. advantage is the intellect
     * gap, and weight is 100 plus the target's intellect and strength bonuses. Example: a gap of
     * 20 against intellect 85 and strength 72 gives weight 160, so 300 troops score 3200 × 300 +
     * 20 = 960020. With troops of 0 or more, a gap of 0 or less never scores above 0.
     */
    public final int scoreAttack(byte enemyIndex, byte playerIndex)
    {
        General target = this.battle.playerUnits[playerIndex];
        int advantage = this.battle.enemyUnits[enemyIndex].intellect - target.intellect;
        int weight = 100 + this.statBonus(target.intellect);
        weight += this.statBonus(target.strength);
        int score;

        if (advantage >= 50)
        {
            score = weight * 50;
        }
        else
        {
            score = weight * advantage;
        }

        score *= target.troops;
        score += advantage;
        return score;
    }

    /**
     * Returns 100 for a stat of 95 or more, 80 for 90 or more, 50 for 80 or more, 10 for 70 or
     * more, and 0 below that. These bounds are inclusive, unlike those in scaleByStat.
     */
    public final int statBonus(byte stat)
    {
        if (stat >= 95)
        {
            return 100;
        }
        else if (stat >= 90)
        {
            return 80;
        }
        else if (stat >= 80)
        {
            return 50;
        }
        else
        {
            return stat >= 70 ? 10 : 0;
        }
    }

    /**
     * Looks for an active player unit whose strength × troops beats the enemy leader's and that
     * lies within 3 tiles of the leader on both axes. Among these it picks the smallest dx + dy,
     * and ties keep the earlier unit. Returns -1 when no unit qualifies.
     */
    public final byte findNearestThreat()
    {
        byte nearest = -1;
        int bestDistance = 100;

        for (byte unit = 0; unit < this.battle.playerUnitCount; ++unit)
        {
            if ((this.battle.playerStates[unit] & 127) == 0 && this.battle.playerUnits[unit].troops * this.battle.playerUnits[unit].strength > this.battle.enemyUnits[0].troops * this.battle.enemyUnits[0].strength)
            {
                int dx = Math.abs(this.battle.enemyPositions[0].x - this.battle.playerPositions[unit].x);
                int dy = Math.abs(this.battle.enemyPositions[0].y - this.battle.playerPositions[unit].y);
                // Prints each qualifying unit's offsets to standard output.
                System.out.println("" + dx + ", " + dy);

                if (dx <= 3 && dy <= 3)
                {
                    if (bestDistance > dx + dy)
                    {
                        nearest = unit;
                        bestDistance = dx + dy;
                    }
                }
            }
        }

        return nearest;
    }

    /**
     * Records target as the unit's assignment and lets computePath fill plan with the route.
     */
    public final void setMoveTarget(byte unit, byte target, MovePlan plan)
    {
        this.assigned[unit] = target;
        this.computePath(unit, target, plan);
    }

    /**
     * Assigns target to unit, computes the path into plan and sums the distance of every path
     * entry except the last. A plan with count 0 or 1 therefore costs 0. The assignment stays even
     * if the caller does not choose this unit.
     */
    public final int scoreAssignment(byte unit, byte target, MovePlan plan)
    {
        int cost = 0;
        this.assigned[unit] = target;
        Reward[] path = this.computePath(unit, target, plan);

        for (byte step = 0; step < plan.count - 1; ++step)
        {
            cost += path[step].distance;
        }

        return cost;
    }
}

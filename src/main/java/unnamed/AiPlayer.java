package unnamed;

public final class AiPlayer extends BattleController
{

    public AiPlayer(BattleThread battle, BattleCanvas2 canvas)
    {
        super(battle, canvas);
    }

    /**
     * Leader danger means fewer than 100 troops and loyalty below 40. Both checks return false when
     * the enemy faction has no city to retreat to.
     */
    public final boolean isLeaderInDanger()
    {
        if(!hasRetreatCity(battle.battleField, battle.enemyFaction))
        {
            return false;
        }
        if(battle.enemyUnits[0].troops < 100 && battle.enemyUnits[0].loyalty < 40)
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Other units use a looser loyalty threshold of 50 than the leader's 40.
     */
    public final boolean isUnitInDanger(int i)
    {
        if(!hasRetreatCity(battle.battleField, battle.enemyFaction))
        {
            return false;
        }
        if(battle.enemyUnits[i].troops < 100 && battle.enemyUnits[i].loyalty < 50)
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Picks a random skill index below getSkillCount that the enemy unit could use on the player
     * unit. It returns -1 when none qualifies. Skills 8 and 11 are never chosen. Skills 0, 3 and 4
     * are skipped when the target has no troops. A skill is also skipped when its cost is more
     * than the remaining mobility points.
     */
    public final int pickTactic(int unit, int target)
    {
        byte maxskill = battle.getSkillCount(battle.enemyUnits[unit]);
        byte skills[] = new byte[16];
        byte skillCount = 0;
        for(byte s = 0; s < maxskill; s++)
        {
            if(s == 8 || s == 11)
            {
                continue;
            }
            if(battle.playerUnits[target].troops == 0 && (s == 0 || s == 3 || s == 4))
            {
                continue;
            }
            if(!battle.canUseSkill(unit, target, s, false))
            {
                continue;
            }
            if(battle.getSkillCost(s) > battle.enemyMobility)
            {
                continue;
            }
            skills[skillCount++] = s;
        }

        if(skillCount == 0)
        {
            return -1;
        }
        return skills[Math.abs(GameData.rules.random.nextInt() % skillCount)];
    }

    /**
     * Action 3 asks for a retreat. Action 2 is set only when collectNearbyTargets produced at
     * least one step.
     */
    public final void planTactic(MovePlan movePlan)
    {
        if(isLeaderInDanger())
        {
            movePlan.action = 3;
            return;
        }
        collectNearbyTargets((byte)0, movePlan);
        if(movePlan.count > 0)
        {
            movePlan.action = 2;
        }
    }

    public final void planAdvance(MovePlan movePlan)
    {
        if(isLeaderInDanger())
        {
            movePlan.action = 3;
            return;
        } else
        {
            decideStance((byte)0, movePlan);
            return;
        }
    }

    /**
     * Carries out one step of the plan for an enemy unit, and only when at least 2 mobility
     * points remain. An adjacent player unit is attacked first, and that attack costs 2 points.
     * Otherwise the last entry of steps is taken as the next move.
     */
    public final void advanceOneStep(int unit, MovePlan movePlan)
    {
        Cell point = new Cell();
        if(battle.enemyMobility < 2)
        {
            return;
        }
        for(byte pl = 0; pl < battle.playerUnitCount; pl++)
        {
            // Player units whose state is 1 to 3 are passed over as targets.
            if((battle.playerStates[pl] > 0) && (battle.playerStates[pl] < 4))
            {
                continue;
            }
            // Adjacent means a Manhattan distance of exactly 1, so diagonal neighbours are not
            // attacked.
            if(
                (byte)Math.abs(battle.playerPositions[pl].x - battle.enemyPositions[unit].x) + (byte)Math.abs(battle.playerPositions[pl].y - battle.enemyPositions[unit].y) == 1)
            {
                battle.enemyMobility -= 2;
                playBattleScene(pl, unit);
                return;
            }
        }
        // This reads steps[count - 1], so count must be at least 1 here. buildPath stores
        // its steps in reverse for this reason.
        switch(movePlan.steps[movePlan.count - 1])
        {
            case 1: // '\001'
                point.x = battle.enemyPositions[unit].x;
                point.y = (byte)(battle.enemyPositions[unit].y - 1);
                break;

            case 2: // '\002'
                point.x = battle.enemyPositions[unit].x;
                point.y = (byte)(battle.enemyPositions[unit].y + 1);
                break;

            case 3: // '\003'
                point.x = (byte)(battle.enemyPositions[unit].x - 1);
                point.y = battle.enemyPositions[unit].y;
                break;

            case 4: // '\004'
                point.x = (byte)(battle.enemyPositions[unit].x + 1);
                point.y = battle.enemyPositions[unit].y;
                break;
        }

        // The move is made only if the remaining mobility points cover the terrain cost of the
        // tile being entered. If they do not, the plan is left unchanged.
        byte moveCost = (byte)battle.getMoveCost(TileGrid.grid[point.y][point.x], battle.enemyUnits[unit].troopType);
        if(battle.enemyMobility >= moveCost)
        {
            battle.enemyMobility -= moveCost;
            // The top two bits are cleared on the old tile (mask 63). Bit 7 is then set on the new
            // tile, since the byte value -128 is 0x80. This keeps the occupancy marks that
            // buildPath tests with mask 192 in step with the unit's position.
            TileGrid.grid[battle.enemyPositions[unit].y][battle.enemyPositions[unit].x] &= 63;
            TileGrid.grid[point.y][point.x] |= -128;
            battle.enemyPositions[unit].x = point.x;
            battle.enemyPositions[unit].y = point.y;
            movePlan.count--;
            canvas.repaint();
            // tile flag 0x20 marks a hidden trap
            if((TileGrid.grid[point.y][point.x] & 32) != 0)
            {
                battle.message = "\u4E2D\u8BA1\u8C0B\u5341\u9762\u57CB\u4F0F";
                battle.canvas.messageId = 4;
                battle.canvas.repaint();
                reduceTroops(battle.enemyUnits[unit]);
                try
                {
                    // Blocks until the display thread notifies the battle monitor. Any exception
                    // from the wait is ignored.
                    battle.wait();
                }
                catch(Exception e) { }
            }
        }
    }

    /**
     * Runs enemy passes until mobility points drop below 2 or a full pass spends none. The second
     * condition stops the loop when no unit can act. The turn also ends early if the leader
     * retreats, if handleAction reports true, or if either side's unit 0 reaches state 1 to 3.
     */
    public final void playAttackerTurn()
    {
        byte lastFormation = -1;
        MovePlan plans[] = new MovePlan[battle.enemyUnitCount];
        do
        {
            if(lastFormation == battle.enemyMobility || battle.enemyMobility < 2)
            {
                break;
            }
            System.gc();
            lastFormation = battle.enemyMobility;
            byte u;
            for(u = 0; u < battle.enemyUnitCount; u++)
            {
                plans[u] = new MovePlan();
                plans[u].action = 0;
            }

            // Only the leader (unit 0) is planned through planAdvance. Units 1 and up get their
            // own danger check here.
            planAdvance(plans[0]);
            if(plans[0].action == 3)
            {
                battle.canvas.messageId = 5;
                battle.canvas.repaint();
                try
                {
                    battle.wait();
                }
                catch(Exception e) { }
                return;
            }
            for(u = 1; u < battle.enemyUnitCount; u++)
            {
                // A unit with any of the low five state bits set is skipped, both when planning
                // and when acting.
                if((battle.enemyStates[u] & 31) != 0)
                {
                    continue;
                }
                if(isUnitInDanger(u))
                {
                    plans[u].action = 3;
                } else
                {
                    decideStance(u, plans[u]);
                }
            }

            for(u = 0; u < battle.enemyUnitCount; u++)
            {
                System.gc();
                if((battle.enemyStates[u] & 31) == 0)
                {
                    runAction(u, plans[u]);
                    if(battle.handleAction(u))
                    {
                        return;
                    }
                    // State 1 to 3 on unit 0 of either side ends the turn at once. On the enemy
                    // side the battle waits for the display before returning.
                    if(battle.enemyStates[0] > 0 && battle.enemyStates[0] <= 3)
                    {
                        battle.canvas.repaint();
                        try
                        {
                            battle.wait();
                        }
                        catch(Exception e) { }
                        return;
                    }
                    if(battle.playerStates[0] > 0 && battle.playerStates[0] <= 3)
                    {
                        return;
                    }
                }
            }

            System.gc();
        } while(true);
    }

    /**
     * Same pass loop as playAttackerTurn, but the leader uses planTactic and handleAction is not
     * checked after each action.
     */
    public final void playDefenderTurn()
    {
        byte lastFormation = -1;
        MovePlan plans[] = new MovePlan[battle.enemyUnitCount];
        do
        {
            if(lastFormation == battle.enemyMobility || battle.enemyMobility < 2)
            {
                break;
            }
            System.gc();
            lastFormation = battle.enemyMobility;
            byte u;
            for(u = 0; u < battle.enemyUnitCount; u++)
            {
                plans[u] = new MovePlan();
                plans[u].action = 0;
            }

            planTactic(plans[0]);
            if(plans[0].action == 3)
            {
                battle.canvas.messageId = 5;
                battle.canvas.repaint();
                try
                {
                    battle.wait();
                }
                catch(Exception e) { }
                return;
            }
            for(u = 1; u < battle.enemyUnitCount; u++)
            {
                if((battle.enemyStates[u] & 31) != 0)
                {
                    continue;
                }
                if(isUnitInDanger(u))
                {
                    plans[u].action = 3;
                } else
                {
                    decideStance(u, plans[u]);
                }
            }

            for(u = 0; u < battle.enemyUnitCount; u++)
            {
                System.gc();
                if((battle.enemyStates[u] & 31) == 0)
                {
                    runAction(u, plans[u]);
                    if(battle.enemyStates[0] > 0 && battle.enemyStates[0] <= 3)
                    {
                        battle.canvas.repaint();
                        try
                        {
                            battle.wait();
                        }
                        catch(Exception e) { }
                        return;
                    }
                    if(battle.playerStates[0] > 0 && battle.playerStates[0] <= 3)
                    {
                        return;
                    }
                }
            }

        } while(true);
        System.gc();
    }

    /**
     * Plans a path from (startx, starty) toward a free tile beside (endx, endy). Step codes match
     * advanceOneStep: 1 is row - 1, 2 is row + 1, 3 is col - 1 and 4 is col + 1. At most 16 steps are
     * stored, so a longer route is cut short and the unit ends its path partway.
     */
    public final void buildPath(byte startx, byte starty, byte endx, byte endy, MovePlan movePlan)
    {
        int rx = endx - startx;
        int ry = endy - starty;
        byte targetx = endx;
        byte targety = endy;
        movePlan.steps = new byte[16];
        movePlan.count = 0;
        // aim at a free tile next to the destination, preferring the side facing the start
        if(rx >= 0 && ry >= 0)
        {
            if(rx - ry >= 0)
            {
                if(endx > 0 && battle.getOccupant(TileGrid.grid[endy][endx - 1]) == 0)
                {
                    targetx--;
                } else
                if(endy > 0 && battle.getOccupant(TileGrid.grid[endy - 1][endx]) == 0)
                {
                    targety--;
                } else
                if(endy < TileGrid.rows - 1 && battle.getOccupant(TileGrid.grid[endy + 1][endx]) == 0)
                {
                    targety++;
                } else
                if(endx < TileGrid.cols - 1 && battle.getOccupant(TileGrid.grid[endy][endx + 1]) == 0)
                {
                    targetx++;
                }
            } else
            if(endy > 0 && battle.getOccupant(TileGrid.grid[endy - 1][endx]) == 0)
            {
                targety--;
            } else
            if(endx > 0 && battle.getOccupant(TileGrid.grid[endy][endx - 1]) == 0)
            {
                targetx--;
            } else
            if(endx < TileGrid.cols - 1 && battle.getOccupant(TileGrid.grid[endy][endx + 1]) == 0)
            {
                targetx++;
            } else
            if(endy < TileGrid.rows - 1 && battle.getOccupant(TileGrid.grid[endy + 1][endx]) == 0)
            {
                targety++;
            }
        } else
        if(rx < 0 && ry >= 0)
        {
            if(rx + ry < 0)
            {
                if(endx < TileGrid.cols - 1 && battle.getOccupant(TileGrid.grid[endy][endx + 1]) == 0)
                {
                    targetx++;
                } else
                if(endy > 0 && battle.getOccupant(TileGrid.grid[endy - 1][endx]) == 0)
                {
                    targety--;
                } else
                if(endy < TileGrid.rows - 1 && battle.getOccupant(TileGrid.grid[endy + 1][endx]) == 0)
                {
                    targety++;
                } else
                if(endx > 0 && battle.getOccupant(TileGrid.grid[endy][endx - 1]) == 0)
                {
                    targetx--;
                }
            } else
            if(endy > 0 && battle.getOccupant(TileGrid.grid[endy - 1][endx]) == 0)
            {
                targety--;
            } else
            if(endx < TileGrid.cols - 1 && battle.getOccupant(TileGrid.grid[endy][endx + 1]) == 0)
            {
                targetx++;
            } else
            if(endx > 0 && battle.getOccupant(TileGrid.grid[endy][endx - 1]) == 0)
            {
                targetx--;
            } else
            if(endy < TileGrid.rows - 1 && battle.getOccupant(TileGrid.grid[endy + 1][endx]) == 0)
            {
                targety++;
            }
        } else
        if(rx >= 0 && ry < 0)
        {
            if(rx + ry >= 0)
            {
                if(endx > 0 && battle.getOccupant(TileGrid.grid[endy][endx - 1]) == 0)
                {
                    targetx--;
                } else
                if(endy < TileGrid.rows - 1 && battle.getOccupant(TileGrid.grid[endy + 1][endx]) == 0)
                {
                    targety++;
                } else
                if(endy > 0 && battle.getOccupant(TileGrid.grid[endy - 1][endx]) == 0)
                {
                    targety--;
                } else
                if(endx < TileGrid.cols - 1 && battle.getOccupant(TileGrid.grid[endy][endx + 1]) == 0)
                {
                    targetx++;
                }
            } else
            if(endy < TileGrid.rows - 1 && battle.getOccupant(TileGrid.grid[endy + 1][endx]) == 0)
            {
                targety++;
            } else
            if(endx > 0 && battle.getOccupant(TileGrid.grid[endy][endx - 1]) == 0)
            {
                targetx--;
            } else
            if(endx < TileGrid.cols - 1 && battle.getOccupant(TileGrid.grid[endy][endx + 1]) == 0)
            {
                targetx++;
            } else
            if(endy > 0 && battle.getOccupant(TileGrid.grid[endy - 1][endx]) == 0)
            {
                targety--;
            }
        } else
        if(rx < 0 && ry < 0)
        {
            if(rx - ry < 0)
            {
                if(endx < TileGrid.cols - 1 && battle.getOccupant(TileGrid.grid[endy][endx + 1]) == 0)
                {
                    targetx++;
                } else
                if(endy < TileGrid.rows - 1 && battle.getOccupant(TileGrid.grid[endy + 1][endx]) == 0)
                {
                    targety++;
                } else
                if(endy > 0 && battle.getOccupant(TileGrid.grid[endy - 1][endx]) == 0)
                {
                    targety--;
                } else
                if(endx > 0 && battle.getOccupant(TileGrid.grid[endy][endx - 1]) == 0)
                {
                    targetx--;
                }
            } else
            if(endy < TileGrid.rows - 1 && battle.getOccupant(TileGrid.grid[endy + 1][endx]) == 0)
            {
                targety++;
            } else
            if(endx < TileGrid.cols - 1 && battle.getOccupant(TileGrid.grid[endy][endx + 1]) == 0)
            {
                targetx++;
            } else
            if(endx > 0 && battle.getOccupant(TileGrid.grid[endy][endx - 1]) == 0)
            {
                targetx--;
            } else
            if(endy > 0 && battle.getOccupant(TileGrid.grid[endy - 1][endx]) == 0)
            {
                targety--;
            }
        }
        endx = targetx;
        endy = targety;
        do
        {
            if(startx == endx && starty == endy)
            {
                break;
            }
            rx = endx - startx;
            ry = endy - starty;
            // The longer axis is walked first. A tile counts as blocked when either of its top two
            // bits (mask 192) is set. When the preferred tile is blocked, the step is taken along
            // the other axis without checking that tile, away from the edge when both ways are even.
            if(Math.abs(rx) - Math.abs(ry) >= 0)
            {
                if(rx >= 0 && (TileGrid.grid[starty][startx + 1] & 192) == 0)
                {
                    movePlan.steps[movePlan.count] = 4;
                    startx++;
                } else
                if(rx < 0 && (TileGrid.grid[starty][startx - 1] & 192) == 0)
                {
                    movePlan.steps[movePlan.count] = 3;
                    startx--;
                } else
                if(ry > 0 || ry == 0 && starty < TileGrid.rows - 1)
                {
                    movePlan.steps[movePlan.count] = 2;
                    starty++;
                } else
                {
                    movePlan.steps[movePlan.count] = 1;
                    starty--;
                }
            } else
            if(ry >= 0 && (TileGrid.grid[starty + 1][startx] & 192) == 0)
            {
                movePlan.steps[movePlan.count] = 2;
                starty++;
            } else
            if(ry < 0 && (TileGrid.grid[starty - 1][startx] & 192) == 0)
            {
                movePlan.steps[movePlan.count] = 1;
                starty--;
            } else
            if(rx > 0 || rx == 0 && startx < TileGrid.cols - 1)
            {
                movePlan.steps[movePlan.count] = 4;
                startx++;
            } else
            {
                movePlan.steps[movePlan.count] = 3;
                startx--;
            }
            movePlan.count++;
            // This cap matches the 16-byte steps array allocated above. Without it, the next write
            // would run past the array.
            if(movePlan.count == 16)
            {
                break;
            }
        } while(true);
        // steps are consumed from the end, so store them in reverse
        for(byte s = 0; s < movePlan.count / 2; s++)
        {
            byte step = movePlan.steps[s];
            movePlan.steps[s] = movePlan.steps[movePlan.count - s - 1];
            movePlan.steps[movePlan.count - s - 1] = step;
        }

    }

    public final void setMoveTarget(byte unit, byte target, MovePlan movePlan)
    {
        buildPath(battle.enemyPositions[unit].x, battle.enemyPositions[unit].y, battle.playerPositions[target].x, battle.playerPositions[target].y, movePlan);
    }
}

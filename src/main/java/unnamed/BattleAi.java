/*
 * Chooses actions for a computer-controlled faction by scoring cities and generals and writing the
 * choice into the inherited battle object: attacker, target, actor and an actionType code (1, 2,
 * 3, 8, 12 or 19, or -1 for none). scoreAttack is the shared measure that pickTarget,
 * executeAction and worstThreat reuse, and pickTarget must set battle.attacker and battle.target
 * before pickTier and pickGroup read them. pickGroup and moveTo move generals between cities by
 * nulling source slots, adjusting generalCount and then calling compactGenerals. The donor pickers
 * report whether the chosen neighbour has a foreign neighbour, and useTransport uses a random roll
 * to choose among moving generals, trading, training, swaps, recruiting and investment. Every
 * random choice draws from GameData.rules.next(), and the front and back city lists are inherited.
 */
package unnamed;

public final class BattleAi extends AiController2 {
    public BattleAi(final GameThread thread, final GameMain player) {
        super(thread, player);
    }

    @Override
    public final void chooseAction(final Faction faction) {
        // Only the inherited splitCities runs for the faction; none of the pickers in this class
        // is called from here.
        splitCities(faction);
    }

    // strength of the attacking city minus the strength needed to take the target
    public final int scoreAttack(final City from, final City to) {
        // score and defensePower stay 0 unless the owner checks below fill them, so an unowned
        // source against an unowned target scores 0.
        int score = 0;
        int defensePower = 0;
        // Cost of an attack scales with troops; e.g. troops 5000 gives 4*5000*30/1000 = 600
        // food.
        final int attackCost = (4 * from.troops) * 30 / 1000;
        // An owner id of 0 or below marks an unowned city; such a source adds no power, so the
        // result is 0 or the negated defence.
        if (from.ownerId>0) {
            score = sumPower(from.generals, from.generalCount);
        }
        // Short on food, the attacker's power is scaled down in proportion; e.g. 300 food against
        // a cost of 600 halves the score.
        if (attackCost>from.food) {
            // Integer arithmetic: e.g. score 120000, food 300 and cost 600 give 120000*300/600 =
            // 60000; food 0 drops the score to 0.
            score = score*from.food/attackCost;
        }
        if (to.ownerId>0) {
            defensePower = sumPower(to.generals, to.generalCount);
            // Besides the summed power of every defender, the general in slot 0 adds a scaleByTier
            // term built from strength*troops*3/2; e.g. strength 80 and troops 1000 give 120000.
            // An owned target must therefore have a general in slot 0.
            defensePower += scaleByTier(to.generals[0].strength, to.generals[0].strength*to.generals[0].troops*3/2);
            score -= defensePower;
        }
        return score;
    }

    // find the best attacker and target pair
    public final int pickTarget(final Faction faction) {
        // bestTarget is shared across all source cities and only belongs to the source that last
        // raised maxScore.
        City bestTarget = null;
        // Starting at 99999 means only a pair scoring 100000 or more is ever stored; the method
        // returns 99999 when none is.
        int maxScore = 99999;
        boolean alliedWithPlayer = false;
        // alliedWithPlayer becomes true when any of the UnitStats.count alliance entries carries
        // this faction's id; it then keeps cities of game.faction out of the targets.
        for (byte count = 0; count<UnitStats.count; ++count) {
            if (GameData.alliances[count].factionId==faction.factionId) {
                alliedWithPlayer = true;
                break;
            }
        }
        // actionType is cleared first so the caller sees -1 unless an accepted pair raises it to 3
        // at the end; battle.attacker and battle.target keep older values when nothing is
        // accepted.
        battle.actionType = -1;
        for (byte i = 0; i<frontCount; ++i) {
            final City source = frontCities[i];
            // A source needs at least two generals; pickGroup later leaves at least one of them
            // behind.
            if (source.generalCount<=1) {
                continue;
            }
            // Skips cities whose food cannot cover the attack cost: food/4*1000/45 below troops
            // means too little food for the troops.
            if (source.food/4*1000/45<source.troops) {
                continue;
            }
            // Because sourceScore starts at maxScore, each neighbour must beat the best score over
            // all earlier sources, not just this source's own best.
            int sourceScore = maxScore;
            int maxOtherPower = -10000;
            City neighbor;
            for (byte count = 0; count<source.neighbourCount; ++count) {
                neighbor = GameData.cities[source.neighbourIds[count]];
                // Same-owner neighbours are never targets, and neither are cities of game.faction
                // when alliedWithPlayer is set.
                if (source.ownerId==neighbor.ownerId || (alliedWithPlayer && neighbor.ownerId==game.faction.ownerId)) {
                    continue;
                }
                final int score = scoreAttack(source, neighbor);
                if (score>sourceScore) {
                    sourceScore = score;
                    bestTarget = neighbor;
                }
            }
            if (sourceScore>maxScore) { // penalty for the strongest other hostile neighbour
                // This second pass runs only when the source found a new best neighbour, and scans
                // its neighbours again for the strongest city of another owner besides the chosen
                // target.
                for (byte count = 0; count<source.neighbourCount; ++count) {
                    neighbor = GameData.cities[source.neighbourIds[count]];
                    // Unlike the first pass, cities of game.faction are not skipped here, so they
                    // can raise the penalty even when they could not be targets.
                    if ((source.ownerId==neighbor.ownerId)
                        || (neighbor.cityId==bestTarget.cityId)) {
                        continue;
                    }
                    final int defense = sumPower(neighbor.generals, neighbor.generalCount);
                    if (defense>maxOtherPower) {
                        maxOtherPower = defense;
                    }
                }
                // maxOtherPower starts at -10000, so with no other neighbour the penalty is
                // negative and ignored; e.g. a strongest other neighbour of 130000 takes 30000
                // off.
                int penalty = maxOtherPower-100000;
                if (penalty>0) {
                    sourceScore -= penalty;
                }
                // The pair is stored only if the score still beats maxScore after the penalty;
                // otherwise the previous pair in battle stays.
                if (sourceScore>maxScore) {
                    maxScore = sourceScore;
                    battle.attacker = source;
                    battle.target = bestTarget;
                }
            }
        }
        // maxScore only grows past 99999 when a pair is stored, so this test holds exactly when
        // some pair was accepted.
        if (maxScore>=100000) {
            battle.actionType = 3;
        }
        return maxScore;
    }

    /**
     * Maps a score to tier score/100000 and may cancel the chosen attack: a draw modulo 100 above
     * the tier's threshold sets actionType back to -1. Tier 1 uses 50, tier 2 uses 80, and every
     * other tier, including 0 and 3 or more, uses 90; e.g. score 250000 gives tier 2 and is
     * cancelled on draws 81 to 99. The tier is returned even when the attack is cancelled.
     */
    public final int pickTier(int score) {
        int threshold;
        switch (score/100000) {
        case 1: threshold = 50; break;
        case 2: threshold = 80; break;
        default: threshold = 90; break;
        }
        if (GameData.rules.next()%100>threshold) {
            battle.actionType = -1;
        }
        return score/100000;
    }

    /**
     * Chooses the governor among the first count generals, records its id and name on the city,
     * and moves it to slot 0 while keeping the others in order. count must be at least 1 and every
     * slot below it must hold a general.
     */
    public final void appointGovernor(City city, General generals[], byte count) {
        byte pickIdx = 0;
        int maxValue = 0;
        // The first pass picks the general with loyalty 70 or more and the largest attack plus
        // defense.
        General defender = null; // highest loyalty, front priority
        for (byte idx = 0; idx<count; ++idx) {
            if ((generals[idx].loyalty>=70)&&(maxValue<(generals[idx].intellect+generals[idx].strength))) {
                maxValue = generals[idx].intellect+generals[idx].strength;
                pickIdx = idx;
                defender = generals[idx];
            }
        }
        // maxValue stays 0 only when no general with a positive intellect plus strength reached
        // loyalty 70; the fallback takes the highest loyalty, keeping the earliest slot on ties.
        if (maxValue==0) { // no defender with enough loyalty
            pickIdx = 0;
            defender = generals[0];
            General candidateFront = defender;
            for (byte idx = 1; idx<count; ++idx) {
                // higher loyalty
                if ((candidateFront.loyalty<generals[idx].loyalty)) {
                    candidateFront = generals[idx];
                    pickIdx = idx;
                }
            }
            defender = candidateFront;
        }
        city.governorId = defender.id;
        city.governorName = defender.name;
        // Shifting slots pickIdx-1 down to 0 up by one keeps the rest in order; e.g. pickIdx 2
        // turns a, b, c, d into c, a, b, d.
        for (byte idx = pickIdx; idx>0; --idx) {
            generals[idx] = generals[idx-1];
        }
        generals[0] = defender;
    }

    /**
     * Runs after generals were taken out of a city and their slots nulled. appointGovernor reads
     * slots 0 to generalCount-1, so it runs only after fillSlots, and only when slot 0, where
     * appointGovernor places the governor, was emptied.
     */
    public final void compactGenerals(City city) {
        if (city.generals[0]==null) {
            fillSlots(city, city.generals, city.generalCount);
            appointGovernor(city, city.generals, city.generalCount);
        } else {
            fillSlots(city, city.generals, city.generalCount);
        }
    }

    // splits the generals into attackers, defenders and the rest, each sorted strongest first
    public final byte[] partitionSlots(City city, byte attacking[], byte defending[], byte indefend[]) {
        // Counts for attackers, defenders and the rest; the three arrays must each be at least
        // generalCount long.
        byte counts[] = {0, 0, 0};
        // The arrays receive slot indices into city.generals, and each slot lands in exactly one
        // group. E.g. strength 85 with intellect 90 fails the first test and goes to defending;
        // strength 75 with intellect 70 goes to the rest.
        for (byte i = 0; i<city.generalCount; ++i) {
            if (city.generals[i].strength>=city.generals[i].intellect&&
                city.generals[i].strength>=80) {
                attacking[counts[0]++] = i;
            }
            else
            if (city.generals[i].intellect>=80) {
                defending[counts[1]++] = i;
            }
            else {
                indefend[counts[2]++] = i;
            }
        }
        byte sortedIndex;
        // Exchange sort with the highest strength first, so the last attacking entry is the
        // weakest; pickGroup and moveTo rely on both ends of this order.
        for (byte idx = 0; idx<counts[0]-1; ++idx) {
            for (int next = idx+1; next<counts[0]; ++next) {
                if (city.generals[attacking[idx]].strength<city.generals[attacking[next]].strength) {
                    sortedIndex = attacking[idx];
                    attacking[idx] = attacking[next];
                    attacking[next] = sortedIndex;
                }
            }
        }
        // Defending slots are ordered by intellect, highest first.
        for (byte idx = 0; idx<counts[1]-1; ++idx) {
            for (int next = idx+1; next<counts[1]; ++next) {
                if (city.generals[defending[idx]].intellect<city.generals[defending[next]].intellect) {
                    sortedIndex = defending[idx];
                    defending[idx] = defending[next];
                    defending[next] = sortedIndex;
                }
            }
        }
        // The rest are ordered by intellect plus strength, highest first; e.g. sums 150, 170 and
        // 120 end as 170, 150, 120.
        for (byte idx = 0; idx<counts[2]-1; ++idx) {
            for (int next = idx+1; next<counts[2]; ++next) {
                if ((city.generals[indefend[idx]].intellect+city.generals[indefend[idx]].strength)<(city.generals[indefend[next]].intellect+city.generals[indefend[next]].strength)) {
                    sortedIndex = indefend[idx];
                    indefend[idx] = indefend[next];
                    indefend[next] = sortedIndex;
                }
            }
        }
        // counts[0], counts[1] and counts[2] are the filled lengths of attacking, defending and
        // indefend; entries past them are unused.
        return counts;
    }

    /**
     * Moves one general of the picked group to slot 0 of the passed array. A general whose id
     * equals battle.attacker.ownerId wins at once; otherwise generals are ranked by intellect tier
     * (90 and up, 80 to 89, 70 to 79, then any), by intellect inside the top tier and by intellect
     * plus strength inside the others. The chosen general swaps places with slot 0.
     */
    public final void pickFront(General generals[], byte count) {
        General frontliner = generals[0];
        byte maxIntellect = -1;
        int linePower = -1;
        byte pivot = 0;
        for (byte idx = 0; idx<count; ++idx) {
            // A matching id ends the search before any ranking, even when a better-ranked general
            // came earlier.
            if (generals[idx].id==battle.attacker.ownerId) {
                General swap = generals[0];
                generals[0] = generals[idx];
                generals[idx] = swap;
                return;
            }
            // Tiers by defense: a defender of 90 or more beats any lower tier; maxIntellect records
            // the tier reached so lower tiers cannot displace it.
            if (generals[idx].intellect>=90) {
                if (generals[idx].intellect>maxIntellect) {
                    maxIntellect = generals[idx].intellect;
                    frontliner = generals[idx];
                    pivot = idx;
                }
            } else
            if (generals[idx].intellect>=80 && maxIntellect<90) {
                if ((generals[idx].intellect+generals[idx].strength)>linePower) {
                    linePower = generals[idx].intellect+generals[idx].strength;
                    maxIntellect = generals[idx].intellect;
                    frontliner = generals[idx];
                    pivot = idx;
                }
            } else
            if (generals[idx].intellect>=70 && maxIntellect<80) {
                if ((generals[idx].intellect+generals[idx].strength)>linePower) {
                    linePower = generals[idx].intellect+generals[idx].strength;
                    maxIntellect = generals[idx].intellect;
                    frontliner = generals[idx];
                    pivot = idx;
                }
            } else
            if (maxIntellect<70) {
                if ((generals[idx].intellect+generals[idx].strength)>linePower) {
                    linePower = generals[idx].intellect+generals[idx].strength;
                    frontliner = generals[idx];
                    pivot = idx;
                }
            }
        }
        // The old slot 0 moves to pivot; with pivot 0 both writes store the same general, since
        // frontliner and pivot are always updated together.
        generals[pivot] = generals[0];
        generals[0] = frontliner;
    }

    /**
     * Moves generals from battle.attacker into the passed array and returns how many moved;
     * battle.attacker and battle.target must already be set, as pickTarget does. Each moved slot
     * is nulled, generalCount is lowered by the number moved, compactGenerals tidies the city and
     * pickFront orders the group. The passed array must have room for every general that may be
     * sent.
     */
    public final byte pickGroup(General generals[], final int tier) {
        // The three index arrays are sized to the current count so partitionSlots can place every
        // slot.
        byte attacking[] = new byte[battle.attacker.generalCount];
        byte defending[] = new byte[battle.attacker.generalCount];
        byte indefend[] = new byte[battle.attacker.generalCount];
        byte picked = 0;
        int powerBudget = 0;
        byte[] counts = partitionSlots(battle.attacker, attacking, defending, indefend);
        byte attackCount = counts[0];
        byte defendCount = counts[1];
        byte restCount = counts[2];
        // For an unowned target the loop stops at the first of its neighbours not owned by the
        // attacking city's owner; count reaches neighbourCount only when every neighbour is owned
        // by it.
        if (battle.target.ownerId==0) {
            byte count;
            for (count = 0; count<battle.target.neighbourCount; ++count) {
                if (GameData.cities[battle.target.neighbourIds[count]].ownerId==battle.attacker.ownerId) {
                    continue;
                }
                break;
            }
            if (count==battle.target.neighbourCount) {
                // neutral target surrounded by own cities: send only the weakest general
                if (restCount>0) {
                    generals[0] = battle.attacker.generals[indefend[restCount-1]];
                    battle.attacker.generals[indefend[restCount-1]] = null;
                } else
                if (defendCount>0) {
                    generals[0] = battle.attacker.generals[defending[defendCount-1]];
                    battle.attacker.generals[defending[defendCount-1]] = null;
                } else {
                    generals[0] = battle.attacker.generals[attacking[attackCount-1]];
                    battle.attacker.generals[attacking[attackCount-1]] = null;
                }
                // The count drops by one before compactGenerals, which then sees one nulled slot
                // and the reduced count.
                battle.attacker.generalCount--;
                compactGenerals(battle.attacker);
                return 1;
            }
        }
        int foreignCount = 0;
        // foreignCount counts neighbours of the attacking city held by another owner, the target
        // included when it is foreign.
        for (byte i = 0; i < battle.attacker.neighbourCount; ++i) {
            if (GameData.cities[battle.attacker.neighbourIds[i]].ownerId == battle.attacker.ownerId) continue;
            foreignCount++;
        }
        // With one foreign neighbour every general but one is sent; e.g. five generals send four.
        if (foreignCount==1) {
            byte keepSlot;
            // the weakest general stays behind
            if (restCount>0) {
                keepSlot = indefend[restCount-1];
            } else
            if (defendCount>0) {
                keepSlot = defending[defendCount-1];
            } else {
                // The attacking group is non-empty here because every slot falls into one of the
                // three groups and the city has a general.
                keepSlot = attacking[attackCount-1];
            }
            // move all the others
            for (byte i = 0; i<battle.attacker.generalCount; ++i) {
                if (i==keepSlot) {
                    continue;
                }
                // picked advances only for moved slots, so the passed array fills from index 0 in
                // source slot order.
                generals[picked++] = battle.attacker.generals[i];
                battle.attacker.generals[i] = null;
            }
            // Emptied slots are nulled first; compactGenerals then compacts the survivors using the
            // reduced count.
            battle.attacker.generalCount -= picked;
            compactGenerals(battle.attacker);
            pickFront(generals, picked);
            return picked;
        }
        if (battle.target.ownerId>0) {
            // The budget to beat is the same defence term scoreAttack uses: summed power of the
            // target's generals plus the slot 0 extra via scaleByTier; an unowned target leaves it
            // at 0.
            powerBudget = sumPower(battle.target.generals, battle.target.generalCount);
            final int weighted = battle.target.generals[0].strength*battle.target.generals[0].troops*3/2;
            powerBudget += scaleByTier(battle.target.generals[0].strength, weighted);
        }
        // The tier argument raises the budget by its value before any general is subtracted.
        powerBudget += tier;
        byte attackIdx = 0;
        int defendIdx = 0;
        // generalCount is not changed inside these loops, so picked stays below the original count
        // minus one and at least one general always stays in the city.
        while (picked<battle.attacker.generalCount-1) {
            if (attackIdx<attackCount) {
                generals[picked] = battle.attacker.generals[attacking[attackIdx]];
                battle.attacker.generals[attacking[attackIdx]] = null;
                // the second strongest stays behind
                if (attackIdx==0) {
                    attackIdx += 2;
                } else {
                    attackIdx++;
                }
                // Each general lowers the budget by computePower, and the group leaves as soon as
                // the budget reaches 0 or below.
                powerBudget -= computePower(generals[picked++]);
                if (powerBudget<=0) {
                    battle.attacker.generalCount -= picked;
                    compactGenerals(battle.attacker);
                    pickFront(generals, picked);
                    return picked;
                }
            }
            // The picked limit is checked again because the attacking pick above may have reached
            // it in this same pass.
            if (defendIdx<defendCount && picked<battle.attacker.generalCount-1) {
                generals[picked] = battle.attacker.generals[defending[defendIdx]];
                battle.attacker.generals[defending[defendIdx]] = null;
                // As with the attacking group, index 1 is skipped so the second-best defender
                // stays; e.g. with three defenders only indices 0 and 2 go.
                if (defendIdx==0) {
                    defendIdx += 2;
                } else {
                    defendIdx++;
                }
                powerBudget -= computePower(generals[picked++]);
                if (powerBudget<=0) {
                    battle.attacker.generalCount -= picked;
                    compactGenerals(battle.attacker);
                    pickFront(generals, picked);
                    return picked;
                }
            }
            // Stops once both groups are used up; the skipped index 1 entries are never sent.
            if ((attackIdx>=attackCount)
                 && (defendIdx>=defendCount)) {
                break;
            }
        }
        // Rest generals go strongest first, without skipping, until the budget is spent or only
        // one general would remain.
        byte indefendIdx = 0;
        while (picked<battle.attacker.generalCount-1 && indefendIdx<restCount) {
            generals[picked] = battle.attacker.generals[indefend[indefendIdx]];
            battle.attacker.generals[indefend[indefendIdx]] = null;
            indefendIdx++;
            powerBudget -= computePower(generals[picked++]);
            if (powerBudget<=0) {
                battle.attacker.generalCount -= picked;
                compactGenerals(battle.attacker);
                pickFront(generals, picked);
                return picked;
            }
        }
        // When the budget is never used up, the generals picked so far are sent anyway.
        battle.attacker.generalCount -= picked;
        compactGenerals(battle.attacker);
        pickFront(generals, picked);
        return picked;
    }

    /**
     * Finds the under-manned front city facing the greatest threat and marks it with actionType 2.
     * battle.attacker is cleared first and stays null when no city qualifies, in which case
     * actionType is left unchanged.
     */
    public final void executeAction(final Faction faction) {
        battle.attacker = null;
        int maxScore = -10000000;
        int shortfall;
        City city;
        for (byte i = 0; i<frontCount; ++i) {
            city = frontCities[i];
            // Only cities with troops below 1000 per general are considered, and they still
            // need 50 money or some reserveTroops.
            if ((shortfall = 1000*city.generalCount-city.troops)>0) {
                if ((city.money<50)
                    && (city.reserveTroops<=0)) {
                    continue;
                }
                // Threat is scored with the neighbour as the source; maxScore starts at -10000000,
                // so any foreign neighbour can make its city the pick.
                for (byte count = 0; count<city.neighbourCount; ++count) {
                    City neighbor = GameData.cities[city.neighbourIds[count]];
                    if (city.ownerId==neighbor.ownerId) {
                        continue;
                    }
                    int threat = scoreAttack(neighbor, city);
                    if (threat>maxScore) {
                        maxScore = threat;
                        // Only the threatened city is kept; the neighbour that produced the threat
                        // is not stored.
                        battle.attacker = city;
                    }
                }
            }
        }
        if (battle.attacker!=null) {
            battle.actionType = 2;
        }
        return;
    }

    /**
     * Spreads battle.attacker.troops over its generals in slot order; the city needs at least
     * troops/1000 generals, since each of those slots is written.
     */
    public final void distributeTroops() {
        byte i;
        // Each full 1000 of troops fills one general with 1000 soldiers; the remainder goes to
        // the next one, e.g. 2500 gives 1000, 1000 and 500.
        for (i = 0; i<battle.attacker.troops/1000; ++i) {
            battle.attacker.generals[i].troops = 1000;
        }
        // The remainder goes only to a slot below generalCount; e.g. 2000 troops and four generals
        // give 1000, 1000 and 0 and leave the fourth unchanged, while 2500 troops and two generals
        // give no slot the 500.
        if (i<battle.attacker.generalCount) {
            battle.attacker.generals[i].troops = (short)(battle.attacker.troops%1000);
        }
    }

    // Return threat
    public final int worstThreat(City city) {
        // Takes the highest scoreAttack by any neighbour of another owner against the city; with
        // no such neighbour the result stays -10000000.
        int threat = -10000000;
        City neighbor;
        for (byte i = 0; i<city.neighbourCount; ++i) {
            neighbor = GameData.cities[city.neighbourIds[i]];
            if (neighbor.ownerId==city.ownerId) {
                continue;
            }
            int score = scoreAttack(neighbor, city);
            if (threat<score) {
                threat = score;
            }
        }
        return threat;
    }

    /**
     * Picks a same-owner neighbour of city with more than one general as battle.target and returns
     * a nonzero amount when one is found. Neighbours without a foreign neighbour win by general
     * count; threatened neighbours count only before any of those is found and only when ownThreat
     * is positive, and the one with the lowest worst threat is taken. battle.target is written
     * only when the result is nonzero.
     */
    public final int estimateGain(City city, int ownThreat) {
        byte maxGeneralCount = 1;
        // The threat to beat starts at ownThreat minus 199999, so a neighbour is chosen only if its
        // own worst threat is lower.
        int threat = ownThreat - 199999;
        City neighbor;
        for (byte i = 0; i<city.neighbourCount; ++i) {
            neighbor = GameData.cities[city.neighbourIds[i]];
            if (neighbor.ownerId!=city.ownerId) {
                continue;
            }
            if (neighbor.generalCount<=1) {
                continue;
            }
            if (hasForeignNeighbour(neighbor)) {
                // Once a neighbour without a foreign neighbour and over one general has been found,
                // threatened neighbours are no longer considered.
                if (maxGeneralCount==1) {
                    if (ownThreat>0) {
                        int neighborThreat = worstThreat(neighbor);
                        if (neighborThreat<threat) {
                            threat = neighborThreat;
                            battle.target = neighbor;
                        }
                    }
                }
            } else {
                // E.g. neighbours without foreign neighbours holding 3 and 5 generals leave
                // maxGeneralCount at 5 and the return value 4.
                if (neighbor.generalCount>maxGeneralCount) {
                    maxGeneralCount = neighbor.generalCount;
                    battle.target = neighbor;
                }
            }
        }
        if (maxGeneralCount>1) {
            return maxGeneralCount-1;
        }
        if (threat<ownThreat-199999) {
            // Half the gap between threats, never more than ownThreat; e.g. ownThreat 300000 and
            // threat 100000 give 100000.
            int gain = (ownThreat-threat)/2;
            if (gain>ownThreat) {
                gain = ownThreat;
            }
            return gain;
        }
        // 0 means no neighbour qualified and this call left battle.target untouched.
        return 0;
    }

    /**
     * Picks the front city under the greatest threat that has a donor neighbour and sets
     * actionType 1; returns that city's estimate, or 0 with attacker and target null.
     */
    public final int selectMove(final Faction faction) {
        int gain = 0;
        int estimate;
        // Threats must exceed -20000, so a city with no foreign neighbour, whose threat is
        // -10000000, is never chosen.
        int maxThreat = -20000;
        battle.attacker = null;
        battle.target = null;
        City frontLine;
        for (byte i = 0; i<frontCount; ++i) {
            frontLine = frontCities[i];
            // Cities already holding 10 generals are skipped; 10 is also the cap moveTo keeps.
            if (frontLine.generalCount==10) {
                continue;
            }
            final int threat = worstThreat(frontLine);
            if (threat>maxThreat) {
                // estimateGain writes battle.target only when it returns nonzero, so target and
                // attacker always belong to the same accepted city.
                if ((estimate = estimateGain(frontLine, threat))!=0) {
                    gain = estimate;
                    battle.attacker = frontLine;
                    battle.actionType = 1;
                    maxThreat = threat;
                }
            }
        }
        return gain;
    }

    /**
     * Moves generals out of battle.target into battle.attacker, appending at slot generalCount and
     * never filling past 10. A budget below 50 keeps one general in the source and moves the
     * others; otherwise generals move until their computePower total uses up the budget. Both
     * cities are compacted at the end.
     */
    public final void moveTo(int budget) {
        byte attacking[] = new byte[battle.target.generalCount];
        byte defending[] = new byte[battle.target.generalCount];
        byte indefend[] = new byte[battle.target.generalCount];
        byte tmp[];
        byte attackCount, defendCount, restCount;
        tmp = partitionSlots(battle.target, attacking, defending, indefend);
        attackCount = tmp[0];
        defendCount = tmp[1];
        restCount = tmp[2];
        // With a budget below 50 the target keeps one general with loyalty 70 or more, checked from
        // the weakest end of the rest group first, and sends everyone else while the attacker has
        // room.
        if (budget<50) {
            int count;
            byte group[] = indefend;
            // count ends at the index of the first qualifying general found from the weakest end,
            // or -1 when the group has none.
            for (count = restCount-1; count>=0; --count) {
                if (battle.target.generals[indefend[count]].loyalty>=70) {
                    break;
                }
            }
            if (count<0) {
                group = defending;
                for (count = defendCount-1; count>=0 && battle.target.generals[defending[count]].loyalty<70; --count) {
                }
            }
            if (count<0) {
                group = attacking;
                for (count = attackCount-1; count>=0 && battle.target.generals[attacking[count]].loyalty<70; --count) {
                }
            }
            int keepSlot;
            // Here count is -1 and every general has loyalty below 70, so the slot with the highest
            // loyalty is kept instead.
            if (count<0) { // no general with enough loyalty: keep the one with the highest
                byte bestLoyalty = battle.target.generals[0].loyalty;
                keepSlot = 0;
                for (int i = 1; i<battle.target.generalCount; ++i)
                if (bestLoyalty<battle.target.generals[i].loyalty) {
                    keepSlot = i;
                    bestLoyalty = battle.target.generals[i].loyalty;
                }
            } else {
                keepSlot = group[count];
            }
            // Attacking slots go strongest first; the kept slot is skipped, and each move lowers
            // the source count and raises the receiving count.
            for (int i = 0; (i<attackCount)&& (battle.attacker.generalCount < 10); ++i) {
                if (attacking[i] == keepSlot) continue;
                battle.target.generalCount--;
                battle.attacker.generals[battle.attacker.generalCount] = battle.target.generals[attacking[i]];
                battle.target.generals[attacking[i]] = null;
                battle.attacker.generalCount ++;
            }
            for (int i = 0; (i<defendCount)&& (battle.attacker.generalCount < 10); ++i) {
                if (defending[i] == keepSlot) continue;
                battle.target.generalCount--;
                battle.attacker.generals[battle.attacker.generalCount] = battle.target.generals[defending[i]];
                battle.target.generals[defending[i]] = null;
                battle.attacker.generalCount ++;
            }
            for (int i = 0; (i<restCount)&& (battle.attacker.generalCount < 10); ++i) {
                if (indefend[i] == keepSlot) continue;
                battle.target.generalCount--;
                battle.attacker.generals[battle.attacker.generalCount] = battle.target.generals[indefend[i]];
                battle.target.generals[indefend[i]] = null;
                battle.attacker.generalCount ++;
            }
        } else {
            // take every second general of each group until the budget is spent
            for (int attackIdx = 1; (attackIdx<attackCount)&&(battle.attacker.generalCount < 10)&&(budget>0); attackIdx+=2) {
                battle.target.generalCount--;
                battle.attacker.generals[battle.attacker.generalCount] = battle.target.generals[attacking[attackIdx]];
                budget -= computePower(battle.target.generals[attacking[attackIdx]]);
                battle.target.generals[attacking[attackIdx]] = null;
                battle.attacker.generalCount ++;
            }
            for (int defendIdx = 1; (defendIdx<defendCount)&&(battle.attacker.generalCount < 10)&&(budget>0); defendIdx+=2) {
                battle.target.generalCount--;
                battle.attacker.generals[battle.attacker.generalCount] = battle.target.generals[defending[defendIdx]];
                budget -= computePower(battle.target.generals[defending[defendIdx]]);
                battle.target.generals[defending[defendIdx]] = null;
                battle.attacker.generalCount ++;
            }
            for (int indefendIdx = 0; (indefendIdx<restCount)&&(battle.attacker.generalCount < 10)&&(budget>0); indefendIdx+=2) {
                battle.target.generalCount--;
                battle.attacker.generals[battle.attacker.generalCount] = battle.target.generals[indefend[indefendIdx]];
                budget -= computePower(battle.target.generals[indefend[indefendIdx]]);
                battle.target.generals[indefend[indefendIdx]] = null;
                battle.attacker.generalCount ++;
            }
            // A last pass walks the rest group from the weakest end, taking entries the even-index
            // pass left, while the source keeps more than one general; the null test skips slots
            // already moved.
            for (int i = restCount-1; (i>=0)&&(battle.attacker.generalCount < 10)&&(budget>0)&&(battle.target.generalCount>1); --i) {
                if (battle.target.generals[indefend[i]]==null) continue;
                battle.target.generalCount--;
                battle.attacker.generals[battle.attacker.generalCount] = battle.target.generals[indefend[i]];
                budget -= computePower(battle.target.generals[indefend[i]]);
                battle.target.generals[indefend[i]] = null;
                battle.attacker.generalCount ++;
            }
        }
        // compactGenerals on the source appoints a new governor when its slot 0 was emptied.
        compactGenerals(battle.attacker);
        compactGenerals(battle.target);
    }

    /**
     * Chooses, across front cities with facilities bit 4 and at least 100 money, the general more
     * than 30 below maxHealth whose larger of intellect and strength is highest, and sets
     * actionType 19. E.g. maxHealth 100 with health 69 qualifies; health 70 does not.
     */
    public final void useHealing(final Faction faction) {
        // Starting at -1 lets any rating of 0 or more be taken; it stays -1 when nobody qualifies,
        // and actionType is then untouched.
        byte bestRating = -1;
        byte i;
        for (i = 0; i<frontCount; ++i) {
            final City city = frontCities[i];
            // Bit value 4 of facilities must be set for this action.
            if ((city.facilities&4)
                !=4) {
                continue;
            }
            if (city.money<100) {
                continue;
            }
            for (byte count = 0; count<city.generalCount; ++count) {
                if (city.generals[count].maxHealth-30<=city.generals[count].health) {
                    continue;
                }
                if (city.generals[count].intellect>city.generals[count].strength) {
                    if (city.generals[count].intellect>bestRating) {
                        bestRating = city.generals[count].intellect;
                        battle.attacker = city;
                        battle.actor = city.generals[count];
                    }
                } else {
                    if (city.generals[count].strength>bestRating) {
                        bestRating = city.generals[count].strength;
                        battle.attacker = city;
                        battle.actor = city.generals[count];
                    }
                }
            }
        }
        if (bestRating>=0) {
            battle.actionType = 19;
        }
        return;
    }

    /**
     * Ranks a general for restock from 8 down to 1, mainly by low loyalty and a high rating, the
     * larger of intellect and strength; 0 means no rank. Most ranks need a rating above
     * bestRating, rank 1 only an equal one. E.g. rating 85, loyalty 60, bestRating 70 and bestRank
     * 0 fail ranks 8, 7 and 6 and get 5.
     */
    public final byte rankUnit(General unit, byte bestRating, byte bestRank)
    {
        byte rating;
        if (unit.intellect>unit.strength) {
            rating = unit.intellect;
        } else {
            rating = unit.strength;
        }
        // Checks run from rank 8 down; once the passed rank is reached, a lower one for this
        // general cannot replace it, and 0 is returned.
        if ((rating>=80)
            && (rating>bestRating)
            && (unit.loyalty<=35))
        return 8;
        // A rank equal to bestRank can still be returned, since each rank's own test comes before
        // its bestRank check, so the caller's rank never drops.
        if (bestRank>=8) {
            return 0;
        }
        if ((rating>=80)
            && (rating>bestRating)
            && (unit.loyalty<=50))
        return 7;
        if (bestRank>=7) {
            return 0;
        }
        if ((rating>bestRating)
            && (unit.loyalty<=35))
        return 6;
        if (bestRank>=6) {
            return 0;
        }
        if ((rating>=80)
            && (rating>bestRating)
            && (unit.loyalty<=70))
        return 5;
        if (bestRank>=5) {
            return 0;
        }
        if ((rating>bestRating)
            && (unit.loyalty<50))
        return 4;
        if (bestRank>=4) {
            return 0;
        }
        if ((rating>=90)
            && (rating>bestRating)
            && (unit.loyalty<90))
        return 3;
        if (bestRank>=3) {
            return 0;
        }
        if ((rating>=80)
            && (rating>bestRating)
            && (unit.loyalty<90))
        return 2;
        if (bestRank>=2) {
            return 0;
        }
        if ((rating>=bestRating)
            && (unit.loyalty<70))
        return 1;
        return 0;
    }

    /**
     * Half the draws return at once; otherwise it finds, over the faction's cities with 200 money
     * or any treasures, the best-ranked general, stores it as battle.actor with its city as
     * battle.attacker, and sets actionType 8 with a chance that grows with the rank.
     */
    public final void restock(final Faction faction) {
        byte bestRating = -1;
        byte rank = 0;
        City city;
        if (GameData.rules.next()%2>0) {
            return;
        }
        for (byte i = 0; i<faction.cityCount; ++i) {
            city = faction.cities[i];
            if ((city.money<200)
                && (city.treasures==0))
            continue;
            for (byte count = 0; count<city.generalCount; ++count) {
                byte candidate;
                // bestRating and rank carry over between cities, so each candidate must beat the
                // best found so far.
                if ((candidate = rankUnit(city.generals[count], bestRating, rank))>0) {
                    battle.attacker = city;
                    battle.actor = city.generals[count];
                    if (battle.actor.intellect>battle.actor.strength) {
                        bestRating = battle.actor.intellect;
                    } else {
                        bestRating = battle.actor.strength;
                    }
                    rank = candidate;
                }
            }
        }
        byte roll = (byte)(GameData.rules.next()%10);
        // For a non-negative draw, rank 1 or 2 goes ahead only on roll 9, rank 3 or 4 on 7 to 9,
        // rank 5 on 5 to 9, and rank 6 or more always; battle.attacker and battle.actor keep the
        // candidate even when the roll returns.
        switch (rank) {
        case 0: return;
        case 1:
        case 2: if (roll<9) return; break;
        case 3:
        case 4: if (roll<7) return; break;
        case 5: if (roll<5) return; break;
        default: break;
        }
        battle.actionType = 8;
        return;
    }

    /**
     * Thresholds used by the donor pickers: 1000 for a neighbour with no foreign neighbour to be
     * enough alone, a lead of 500 and a minimum of 600 for a threatened one; pickHighestSum raises
     * them.
     */
    private final static int SAFE_DONOR_ENOUGH = 200+800;
    private final static int FRONT_DONOR_MARGIN = 500;
    private final static int FRONT_DONOR_MIN = 600;

    /**
     * Looks among same-owner neighbours of city for a food donor, stores it in battle.target and
     * returns 0 for one without a foreign neighbour, 1 for one with a foreign neighbour, or -1
     * with battle.target untouched when none is good enough.
     */
    public final int pickHighestFood(City city) {
        City neighbor;
        City safeDonor = null;
        City threatenedDonor = null;
        short bestSafe = -1;
        short bestThreatened = -1;
        for (byte i = 0; i<city.neighbourCount; ++i) {
            neighbor = GameData.cities[city.neighbourIds[i]];
            if (neighbor.ownerId!=city.ownerId) continue;
            if (!hasForeignNeighbour(neighbor)) {
                // bestSafe and bestThreatened are short; food values beyond that range would wrap.
                if (neighbor.food>bestSafe) {
                    bestSafe = neighbor.food;
                    safeDonor = neighbor;
                }
            } else
            if (bestSafe<SAFE_DONOR_ENOUGH) {
                if (neighbor.food>bestThreatened) {
                    bestThreatened = neighbor.food;
                    threatenedDonor = neighbor;
                }
            }
        }
        if (bestSafe>=SAFE_DONOR_ENOUGH) {
            battle.target = safeDonor;
            return 0;
        }
        // E.g. best interior food 300 and best threatened 900: the lead of 600 is at least 500 and
        // 900 is at least 600, so the threatened neighbour is used. With no interior neighbour the
        // interior best stays -1 and the lead is measured from -1.
        if ((bestThreatened-bestSafe)>=FRONT_DONOR_MARGIN
             && (bestThreatened>=FRONT_DONOR_MIN)) {
            battle.target = threatenedDonor;
            return 1;
        }
        // Fallback: an interior neighbour with 400 food or more.
        if (bestSafe>=400) {
            battle.target = safeDonor;
            return 0;
        }
        return -1;
    }

    /**
     * Same choice as pickHighestFood but on money, with the same thresholds and return codes.
     */
    public final int pickHighestMoney(City city) {
        City neighbor;
        City safeDonor = null;
        City threatenedDonor = null;
        short bestSafe = -1;
        short bestThreatened = -1;
        for (byte i = 0; i<city.neighbourCount; ++i) {
            neighbor = GameData.cities[city.neighbourIds[i]];
            if (neighbor.ownerId!=city.ownerId) continue;
            if (!hasForeignNeighbour(neighbor)) {
                if (neighbor.money>bestSafe) {
                    bestSafe = neighbor.money;
                    safeDonor = neighbor;
                }
            } else
            if (bestSafe<SAFE_DONOR_ENOUGH) {
                if (neighbor.money>bestThreatened) {
                    bestThreatened = neighbor.money;
                    threatenedDonor = neighbor;
                }
            }
        }
        if (bestSafe>=SAFE_DONOR_ENOUGH) {
            battle.target = safeDonor;
            return 0;
        }
        if ((bestThreatened-bestSafe)>=FRONT_DONOR_MARGIN
             && (bestThreatened>=FRONT_DONOR_MIN)) {
            battle.target = threatenedDonor;
            return 1;
        }
        if (bestSafe>=400) {
            battle.target = safeDonor;
            return 0;
        }
        return -1;
    }

    /**
     * Same scheme on money plus food with raised thresholds: 1500 for an interior neighbour to be
     * enough, a lead of 800 and at least 1500 for a threatened one, and 800 for the interior
     * fallback; totals are kept in int.
     */
    public final int pickHighestSum(City city) {
        City neighbor;
        City safeDonor = null;
        City threatenedDonor = null;
        int bestSafe = -1;
        int bestThreatened = -1;
        for (byte i = 0; i<city.neighbourCount; ++i) {
            neighbor = GameData.cities[city.neighbourIds[i]];
            if (neighbor.ownerId!=city.ownerId) continue;
            if (!hasForeignNeighbour(neighbor)) {
                if ((neighbor.money+neighbor.food)>bestSafe) {
                    bestSafe = neighbor.money+neighbor.food;
                    safeDonor = neighbor;
                }
            } else
            if (bestSafe<SAFE_DONOR_ENOUGH+500) {
                if ((neighbor.money+neighbor.food)>bestThreatened) {
                    bestThreatened = neighbor.money+neighbor.food;
                    threatenedDonor = neighbor;
                }
            }
        }
        if (bestSafe>=(SAFE_DONOR_ENOUGH+500)) {
            battle.target = safeDonor;
            return 0;
        }
        if ((bestThreatened-bestSafe)>=FRONT_DONOR_MARGIN+300
             && (bestThreatened>=FRONT_DONOR_MIN+900)) {
            battle.target = threatenedDonor;
            return 1;
        }
        if (bestSafe>=(400+400)) {
            battle.target = safeDonor;
            return 0;
        }
        return -1;
    }

    // like pickHighestSum, but over all neighbours regardless of owner
    public final int pickHighestSumAnyOwner(City city) {
        // Thresholds here are 2000 for an interior neighbour, 3000 and a lead of 1000 over the
        // city's own total for a threatened one, and 1000 for the fallback. E.g. a city total of
        // 1500 and a threatened 3200 give a lead of 1700, so that neighbour is used when no
        // interior neighbour reaches 2000.
        City neighbor;
        City safeDonor = null;
        City threatenedDonor = null;
        int bestSafe = -1;
        int bestThreatened = -1;
        for (byte i = 0; i<city.neighbourCount; ++i) {
            neighbor = GameData.cities[city.neighbourIds[i]];
            if (!hasForeignNeighbour(neighbor)) {
                if ((neighbor.money+neighbor.food)>bestSafe) {
                    bestSafe = neighbor.money+neighbor.food;
                    safeDonor = neighbor;
                }
            } else
            if (bestSafe<2000) {
                if ((neighbor.money+neighbor.food)>bestThreatened) {
                    bestThreatened = neighbor.money+neighbor.food;
                    threatenedDonor = neighbor;
                }
            }
        }
        if (bestSafe>=1000+1000) {
            battle.target = safeDonor;
            return 0;
        }
        // Here the threatened neighbour is compared with the city's own money plus food, not with
        // the best safe neighbour.
        if ((bestThreatened-city.money-city.food)>=1000
             && (bestThreatened>=2000+1000)) {
            battle.target = threatenedDonor;
            return 1;
        }
        if (bestSafe>=1000) {
            battle.target = safeDonor;
            return 0;
        }
        return -1;
    }

    // finds a city short of food or money and a neighbour to supply it
    public final int selectTransport(final Faction faction) {
        // lowestStock tracks the lowest shortage so far; food shortages have priority 4 and can
        // override money (3), total (2) or any-neighbour (1) choices.
        short lowestStock = 10000;
        int donorKind;
        int priority = 0;
        int balanceMode=0;
        City city;
        battle.attacker = null;
        battle.target = null;
        for (byte i = 0; i<frontCount; ++i) {
            city = frontCities[i];
            // The donor search is the last test in each condition, so battle.target is written
            // only for a city that is then accepted as battle.attacker.
            if (city.food<200
                 && (city.food<lowestStock)
                 && ((donorKind = pickHighestFood(city))>=0)) {
                lowestStock = city.food;
                battle.attacker = city;
                priority = 4;
                balanceMode = donorKind;
                continue;
            }
            // A money shortage counts only while no food-short city has been accepted, and must be
            // below lowestStock, which may hold a food value.
            if ((priority<4)
                 && city.money<200
                 && (city.money<lowestStock)
                 && ((donorKind = pickHighestMoney(city))>=0)) {
                lowestStock = city.money;
                battle.attacker = city;
                priority = 3;
                balanceMode = donorKind;
                continue;
            }
            // Cities whose total is not below lowestStock are skipped for both total-based
            // choices; e.g. after a food pick of 150 a city needs under 150 money plus food.
            if (city.money+city.food>=lowestStock) {
                continue;
            }
            if ((priority<3)
                 && ((city.money+city.food)<1000)
                 && ((donorKind = pickHighestSum(city))>=0)) {
                // The cast fits because the total is under 1000 here.
                lowestStock = (short)(city.money+city.food);
                battle.attacker = city;
                priority = 2;
                balanceMode = donorKind;
                continue;
            }
            if ((priority<2)
                 && ((city.money+city.food)<4000)
                 && ((donorKind = pickHighestSumAnyOwner(city))>=0)) {
                // The total is under 4000 here, which also fits in a short.
                lowestStock = (short)(city.money+city.food);
                battle.attacker = city;
                priority = 1;
                balanceMode = donorKind;
                continue;
            }
        }
        // Priority 3 or 4 always acts; priority 2 acts on a draw with remainder 1 modulo 2, and
        // priority 1 only when the draw modulo 5 is 4.
        if (priority>2
            || ((priority==2)&&((GameData.rules.next()%2)>0))
            || ((priority==1)&&((GameData.rules.next()%5)>3))) {
            battle.actionType = 12;
        }
        // The return is the last accepted pick's code, 0 for an interior donor and 1 for one with
        // a foreign neighbour; it is 0 when nothing was accepted.
        return balanceMode;
    }

    // true when generals were moved towards a city with a foreign neighbour
    public final boolean tryAttack(final Faction faction) {
        // First pass: for each back city with two or more generals, the first neighbour that has a
        // foreign neighbour, or else the first neighbour with such a city one step further,
        // receives generals via moveTo, with the back city as battle.target and the neighbour as
        // battle.attacker.
        City neighbor;
        boolean foundThreatened = false;
        int lowestThreatened = 20000;
        int lowestAny = 20000;
        for (byte i = 0; i<backCount; ++i) {
            if (backCities[i].generalCount<=1) {
                continue;
            }
            for (byte count = 0; count<backCities[i].neighbourCount; ++count) {
                neighbor = GameData.cities[backCities[i].neighbourIds[count]];
                if (hasForeignNeighbour(neighbor)) {
                    battle.target = backCities[i];
                    battle.attacker = neighbor;
                    // The budget generalCount-1 is below 50 for any count up to 50, so moveTo
                    // keeps one loyal general, or the most loyal one, and sends the others within
                    // the cap of 10.
                    moveTo(backCities[i].generalCount-1);
                    return true;
                }
            }
            for (byte count = 0; count<backCities[i].neighbourCount; ++count) {
                neighbor = GameData.cities[backCities[i].neighbourIds[count]];
                for (byte next = 0; next<neighbor.neighbourCount; ++next) {
                    if (hasForeignNeighbour(GameData.cities[neighbor.neighbourIds[next]])) {
                        battle.target = backCities[i];
                        battle.attacker = neighbor;
                        moveTo(backCities[i].generalCount-1);
                        return true;
                    }
                }
            }
        }
        // Second pass: back cities with over 4000 money or food look for a neighbour not above
        // 3000 in both; one with a foreign neighbour and the lowest total wins, and before any
        // such is found the lowest total of any kind.
        for (byte i = 0; i<backCount; ++i) {
            if (backCities[i].money>4000 || backCities[i].food>4000) {
                for (byte count = 0; count<backCities[i].neighbourCount; ++count) {
                    neighbor = GameData.cities[backCities[i].neighbourIds[count]];
                    if ((neighbor.money>3000)
                         && (neighbor.food>3000)) {
                        continue;
                    }
                    if ((hasForeignNeighbour(neighbor))
                         && (lowestThreatened>(neighbor.money+neighbor.food))) {
                        foundThreatened = true;
                        lowestThreatened = neighbor.money+neighbor.food;
                        battle.attacker = neighbor;
                        battle.target = backCities[i];
                    }
                    // Once foundThreatened is true this branch stops, so a later neighbour without
                    // a foreign neighbour cannot replace the stored pair.
                    if ((!foundThreatened)
                         && (lowestAny>(neighbor.money+neighbor.food))) {
                        lowestAny = neighbor.money+neighbor.food;
                        battle.attacker = neighbor;
                        battle.target = backCities[i];
                    }
                }
            }
        }
        // The best pair over all back cities balances its money and food once.
        if ((lowestThreatened<20000)||(lowestAny<20000)) {
            transportSupplies(1);
        }
        // false is returned even after transportSupplies ran, so useTransport goes on to its other
        // actions.
        return false;
    }

    // true when a city's resources were rebalanced or a general was trained
    public final boolean tryTradeOrTrain() {
        short bestStrength;
        City city = null;
        General unit = null;
        short lowestStock = 10000;
        // First pass: front cities with facilities bit 8, under 200 food and at least 500 money;
        // the one with the least food is converted.
        for (byte i = 0; i<frontCount; ++i) {
            if ((frontCities[i].facilities&8)
                !=8) {
                continue;
            }
            if ((frontCities[i].food>=200)
                 || (frontCities[i].money<500)) {
                continue;
            }
            if (frontCities[i].food<lowestStock) {
                lowestStock = frontCities[i].food;
                city = frontCities[i];
            }
        }
        // The food-short city trades a third of its money for 4/9 of it as food; e.g. 900 money
        // gives 400 food and leaves 600.
        if (lowestStock<200) {
            city.food += city.money*4/9;
            city.money -= city.money/3;
            return true;
        }
        for (byte i = 0; i<frontCount; ++i) {
            if ((frontCities[i].facilities&8)
                !=8) {
                continue;
            }
            if ((frontCities[i].money>=200)
                 || (frontCities[i].food<500)) {
                continue;
            }
            if (frontCities[i].money<lowestStock) {
                lowestStock = frontCities[i].money;
                city = frontCities[i];
            }
        }
        // lowestStock keeps the lowest food from the first loop, so a money-short city must have
        // even less money to be chosen.
        if (lowestStock<200) {
            // The money-short city gets a quarter of its food as money and loses a third; e.g. 900
            // food gives 225 money and leaves 600.
            city.money += city.food/4;
            city.food -= city.food/3;
            return true;
        }
        // Training runs only when neither trade happened.
        bestStrength = 0;
        for (byte i = 0; i<frontCount; ++i) {
            for (byte count = 0; count<frontCities[i].generalCount; ++count) {
                // Bit value 2 of facilities and at least 100 money are needed; trainIntellect then
                // gets the highest-attack general with defense under 80 and loyalty 70 or more.
                if ((frontCities[i].facilities&2)
                    !=2) {
                    continue;
                }
                if (frontCities[i].money<100) {
                    continue;
                }
                if (frontCities[i].generals[count].strength>bestStrength
                    && (frontCities[i].generals[count].intellect<80)
                    && (frontCities[i].generals[count].loyalty>=70)) {
                    city = frontCities[i];
                    unit = frontCities[i].generals[count];
                    bestStrength = unit.strength;
                }
            }
        }
        // bestStrength above 0 means some general qualified; trainIntellect gets it together with
        // its city.
        if (bestStrength>0) {
            trainIntellect(city, unit);
            return true;
        }
        return false;
    }

    // strongest attacker of the current side whose defense and loyalty make it a target for the given defense
    public final General findWeakGeneral(byte bestIntellect) {
        // Scans the cities of game.faction and returns null when no general passes. E.g.
        // bestIntellect 95: a loyalty-80 general needs intellect 75 or less, a loyalty-95 one 55
        // or less.
        General weak = null;
        byte maxStrength = 0;
        for (byte i = 0; i<game.faction.cityCount; ++i) {
            for (byte count = 0; count<game.faction.cities[i].generalCount; ++count) {
                General general = game.faction.cities[i].generals[count];
                // Higher loyalty demands a larger defense gap: up to 89 needs 20 below bestIntellect,
                // 90-96 needs 40, 97-99 needs 70; loyalty 100 never qualifies.
                if (general.strength>maxStrength
                    && general.loyalty<100
                    && (general.loyalty<=96 || general.intellect+70<=bestIntellect)
                    && (general.loyalty<=89 || general.intellect+40<=bestIntellect)
                    && general.intellect+20<=bestIntellect) {
                    weak = general;
                    maxStrength = general.strength;
                }
            }
        }
        return weak;
    }

    /**
     * Finds the enemy general with the lowest loyalty in cities 1 to 36 not owned by the faction
     * and this faction's general with the highest intellect, then calls transferUnit with both
     * when that loyalty is under 35, or sowDiscord on the enemy city with a general from
     * findWeakGeneral. Returns true when one of those calls ran.
     */
    public final boolean trySwapWeakest(final Faction faction) {
        City enemy;
        City enemyCity = null;
        City city = null;
        General enemyGeneral = null;
        General ownGeneral = null;
        byte lowestLoyalty = 100;
        // A general replaces the pick only with strictly lower loyalty, so ties keep the first
        // found.
        for (byte i = 1; i<37; ++i) {
            enemy = GameData.cities[i];
            if (enemy.ownerId==faction.ownerId) {
                continue;
            }
            for (byte count = 0; count<enemy.generalCount; ++count) {
                if (lowestLoyalty>enemy.generals[count].loyalty) {
                    enemyCity = enemy;
                    enemyGeneral = enemy.generals[count];
                    lowestLoyalty = enemyGeneral.loyalty;
                }
            }
        }
        // Loyalty of 100 or more on every enemy general leaves lowestLoyalty at 100 and nothing is done.
        if (lowestLoyalty==100) {
            return false;
        }
        byte bestIntellect = 0;
        // ownGeneral and city are set here only when some general has intellect above 0.
        for (byte i = 0; i<faction.cityCount; ++i) {
            for (byte count = 0; count<faction.cities[i].generalCount; ++count) {
                if (faction.cities[i].generals[count].intellect>bestIntellect) {
                    city = faction.cities[i];
                    ownGeneral = city.generals[count];
                    bestIntellect = ownGeneral.intellect;
                }
            }
        }
        // An enemy general with loyalty under 35 is swapped directly with this side's best
        // defender.
        if (enemyGeneral.loyalty<35) {
            transferUnit(city, enemyCity, ownGeneral, enemyGeneral);
            return true;
        }
        General weak = findWeakGeneral(bestIntellect);
        if (weak!=null) {
            sowDiscord(enemyCity, ownGeneral, weak);
            return true;
        }
        return false;
    }

    /**
     * Highest command in the city, earliest slot on ties; slot 0 must hold a general.
     */
    public final General findStrongest(City city) {
        General strongest = city.generals[0];
        byte maxCommand = strongest.command;
        for (byte count = 1; count<city.generalCount; ++count) {
            if (maxCommand<city.generals[count].command) {
                strongest = city.generals[count];
                maxCommand = strongest.command;
            }
        }
        return strongest;
    }

    /**
     * Scores intellect plus half the command, rounded down; e.g. intellect 70 and command 61 score
     * 100. The earliest slot wins ties.
     */
    public final General findBestByScore(City city) {
        General best = city.generals[0];
        int bestScore = best.intellect+best.command/2;
        for (byte count = 1; count<city.generalCount; ++count) {
            if (bestScore<city.generals[count].intellect+city.generals[count].command/2) {
                best = city.generals[count];
                bestScore = best.intellect+best.command/2;
            }
        }
        return best;
    }

    /**
     * With fewer than 10 generals and at least one wanderer, a random wanderer is recruited using
     * the highest-command general; otherwise the general scored by findBestByScore searches the
     * city.
     */
    public final void recruitOrSearch(City city) {
        if (city.generalCount<10
             && (city.wandererCount>0))
        recruitWanderer(city, findStrongest(city), city.wanderers[GameData.rules.next()%city.wandererCount]);
        else
        searchCity(city, findBestByScore(city));
    }

    /**
     * Highest intellect in the city, earliest slot on ties.
     */
    public final General findMaxIntellect(City city) {
        General best = city.generals[0];
        byte maxIntellect = best.intellect;
        for (byte count = 1; count<city.generalCount; ++count) {
            if (maxIntellect<city.generals[count].intellect) {
                best = city.generals[count];
                maxIntellect = best.intellect;
            }
        }
        return best;
    }

    /**
     * The highest-intellect general invests in one field: flood control while disasterPrevention
     * is under 60; otherwise, on an odd draw, agriculture or commerce below 999; then development
     * while population is under 990000; else flood control.
     */
    public final void investInCity(City city) {
        General general = findMaxIntellect(city);
        if (city.disasterPrevention<60) {
            investFloodControl(city, general);
            return;
        }
        // An even draw goes straight to development or flood control, even when agriculture or
        // commerce is below 999.
        if ((GameData.rules.next()%2)>0) {
            if ((city.agriculture<999)&&(city.commerce<999)) {
                // Seasons 4 to 9 invest in commerce; others in farming.
                if ((GameData.month>=4)&&(GameData.month<10)) {
                    investCommerce(city, general);
                } else {
                    investFarming(city, general);
                }
                return;
            }
            if ((city.agriculture<999)) {
                investFarming(city, general);
                return;
            }
            if ((city.commerce<999)) {
                investCommerce(city, general);
                return;
            }
        }
        if ((city.population<990000)) {
            investDevelopment(city, general);
            return;
        }
        investFloodControl(city, general);
    }

    public final void useTransport(final Faction faction) {
        City city;
        // A draw of 8 or 9 out of 10 takes a random back city when there is one; otherwise a
        // random front city is used, so frontCount must be positive.
        if (((GameData.rules.next()%10)>7) && (backCount>0)) {
            city = backCities[GameData.rules.next()%backCount];
        } else {
            city = frontCities[GameData.rules.next()%frontCount];
        }
        int range;
        // Range 500 applies when the city has 50 money and any of agriculture, commerce,
        // population or disasterPrevention is below its cap; only then can the roll reach
        // investInCity.
        if ((city.money>=50)
             && ((city.agriculture<999)
                  || (city.commerce<999)
                  || (city.population<990000)
                  || (city.disasterPrevention<99))) {
            range = 500;
        } else {
            range = 300;
        }
        int roll;
        // A roll under 40 tries tryAttack first; when that returns false the roll steers which of
        // the cheaper actions runs.
        while ((roll = GameData.rules.next()%range)>=40 || !tryAttack(faction)) {
            // A roll falls through to the next action when the one before it does nothing; with
            // range 300 investInCity is never drawn.
            if (roll<100) {
                if (tryTradeOrTrain()) {
                    return;
                }
            }
            if (roll<200) {
                if (trySwapWeakest(faction)) {
                    return;
                }
            }
            // Any roll below 300 ends here; with range 300 that is every roll, so the loop body
            // never runs twice.
            if (roll<300) {
                recruitOrSearch(city);
                return;
            }
            // Rolls of 300 to 499, possible only with range 500, end here.
            if (roll<500) {
                investInCity(city);
                return;
            }
        }
    }

}

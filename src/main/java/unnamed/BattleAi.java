package unnamed;

public final class BattleAi extends AiController2 {
    public BattleAi(final GameThread thread, final GameMain game) {
        super(thread, game);
    }

    @Override
    public final void chooseAction(final Faction s) {
        splitUnits(s);
    }

    // strength of the attacking city minus the strength needed to take the target
    public final int scoreAttack(final City from, final City to) {
        int score = 0;
        int territorySum = 0;
        // Cost of an attack scales with wallLevel; e.g. wallLevel 5000 gives 4*5000*30/1000 = 600
        // gold.
        final int attackCost = (4 * from.troops) * 30 / 1000;
        if (from.ownerId>0) {
            score = sumPower(from.generals, from.generalCount);
        }
        // Short on gold, the attacker's power is scaled down in proportion; e.g. 300 gold against
        // a cost of 600 halves the score.
        if (attackCost>from.food) {
            score = score*from.food/attackCost;
        }
        // A target with ownerId 0 adds no defence, so the score is the attacker's power alone.
        if (to.ownerId>0) {
            territorySum = sumPower(to.generals, to.generalCount);
            // The defender's front general adds extra weight of 1.5 times attack times soldiers,
            // passed through scaleByTier.
            territorySum += scaleByTier(to.generals[0].strength, to.generals[0].strength*to.generals[0].troops*3/2);
            score -= territorySum;
        }
        return score;
    }

    // find the best attacker and target pair
    public final int pickTarget(final Faction s) {
        City capital = null;
        int maxScore = 99999;
        boolean forceAlly = false;
        // When the current side's faction appears in the faction table, cities of the current
        // side's owner are skipped as targets.
        for (byte count = 0; count<UnitStats.count; ++count) {
            if (GameData.alliances[count].factionId==s.factionId) {
                forceAlly = true;
                break;
            }
        }
        battle.actionType = -1;
        for (byte iTutor = 0; iTutor<frontCount; ++iTutor) {
            final City tutor = frontUnits[iTutor];
            if (tutor.generalCount<=1) {
                continue;
            }
            // Skips cities whose gold cannot cover the attack cost: gold/4*1000/45 below wallLevel
            // means too little gold for the troops.
            if (tutor.food/4*1000/45<tutor.troops) {
                continue;
            }
            // Each city starts from the best score found so far, so only targets beating every
            // previous pair are taken.
            int dreamlandScore = maxScore;
            int province = -10000;
            City territory;
            for (byte count = 0; count<tutor.neighbourCount; ++count) {
                territory = GameData.cities[tutor.neighbourIds[count]];
                if (tutor.ownerId==territory.ownerId || (forceAlly && territory.ownerId==game.faction.ownerId)) {
                    continue;
                }
                final int score = scoreAttack(tutor, territory);
                if (score>dreamlandScore) {
                    dreamlandScore = score;
                    capital = territory;
                }
            }
            // The strongest remaining hostile neighbour reduces the score by however much its
            // power exceeds 100000, since the attack would leave the city exposed to it.
            if (dreamlandScore>maxScore) { // penalty for the strongest other hostile neighbour
                for (byte count = 0; count<tutor.neighbourCount; ++count) {
                    territory = GameData.cities[tutor.neighbourIds[count]];
                    if ((tutor.ownerId==territory.ownerId)
                        || (territory.cityId==capital.cityId)) {
                        continue;
                    }
                    final int defense = sumPower(territory.generals, territory.generalCount);
                    if (defense>province) {
                        province = defense;
                    }
                }
                int bonus = province-100000;
                if (bonus>0) {
                    dreamlandScore -= bonus;
                }
                if (dreamlandScore>maxScore) {
                    maxScore = dreamlandScore;
                    battle.attacker = tutor;
                    battle.target = capital;
                }
            }
        }
        // An action is chosen only when the best score reaches 100000; otherwise actionType stays
        // -1.
        if (maxScore>=100000) {
            battle.actionType = 3;
        }
        return maxScore;
    }

    public final int pickTier(int score) {
        int threshold;
        // Each full 100000 of score is one tier; tier 1 proceeds with about 51% chance, tier 2
        // about 81%, higher about 91%, assuming next() gives non-negative values.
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

    public final void orderDefenders(City target, General generals[], byte count) {
        byte pickIdx = 0;
        int maxValue = 0;
        // The first pass picks the general with morale 70 or more and the largest attack plus
        // defense.
        General defender = null; // highest morale, front priority
        for (byte idx = 0; idx<count; ++idx) {
            if ((generals[idx].loyalty>=70)&&(maxValue<(generals[idx].intellect+generals[idx].strength))) {
                maxValue = generals[idx].intellect+generals[idx].strength;
                pickIdx = idx;
                defender = generals[idx];
            }
        }
        // A maxValue of 0 also occurs when every qualifying general has attack plus defense of 0.
        if (maxValue==0) { // no defender with enough morale
            pickIdx = 0;
            defender = generals[0];
            General candidateFront = defender;
            for (byte idx = 1; idx<count; ++idx) {
                // higher morale
                if ((candidateFront.loyalty<generals[idx].loyalty)) {
                    candidateFront = generals[idx];
                    pickIdx = idx;
                }
            }
            defender = candidateFront;
        }
        target.governorId = defender.id;
        target.governorName = defender.name;
        // Generals before the chosen slot shift back by one so the chosen general can take slot 0
        // without reordering the others.
        for (byte idx = pickIdx; idx>0; --idx) {
            generals[idx] = generals[idx-1];
        }
        generals[0] = defender;
    }

    public final void sortUnits(City target) {
        // Only a city whose slot 0 was emptied gets a new governor; otherwise the gaps are just
        // filled.
        if (target.generals[0]==null) {
            fillSlots(target, target.generals, target.generalCount);
            orderDefenders(target, target.generals, target.generalCount);
        } else {
            fillSlots(target, target.generals, target.generalCount);
        }
    }

    // splits the generals into attackers, defenders and the rest, each sorted strongest first
    public final byte[] partitionSlots(City defense, byte attacking[], byte defending[], byte indefend[]) {
        // Counts for attackers, defenders and the rest; the three arrays must each be at least
        // agricultureLevel long.
        byte counts[] = {0, 0, 0};
        for (byte iTutor = 0; iTutor<defense.generalCount; ++iTutor) {
            // An attacker needs attack of 80 or more and no lower than its defense; ties between
            // attack and defense go to the attackers.
            if (defense.generals[iTutor].strength>=defense.generals[iTutor].intellect&&
                defense.generals[iTutor].strength>=80) {
                attacking[counts[0]++] = iTutor;
            }
            else
            if (defense.generals[iTutor].intellect>=80) {
                defending[counts[1]++] = iTutor;
            }
            else {
                indefend[counts[2]++] = iTutor;
            }
        }
        byte sortedIndex;
        // Simple exchange sort, strongest first; the order is relied on elsewhere, where index 0
        // is the strongest and the last index the weakest.
        for (byte idx = 0; idx<counts[0]-1; ++idx) {
            for (int next = idx+1; next<counts[0]; ++next) {
                if (defense.generals[attacking[idx]].strength<defense.generals[attacking[next]].strength) {
                    sortedIndex = attacking[idx];
                    attacking[idx] = attacking[next];
                    attacking[next] = sortedIndex;
                }
            }
        }
        for (byte idx = 0; idx<counts[1]-1; ++idx) {
            for (int next = idx+1; next<counts[1]; ++next) {
                if (defense.generals[defending[idx]].intellect<defense.generals[defending[next]].intellect) {
                    sortedIndex = defending[idx];
                    defending[idx] = defending[next];
                    defending[next] = sortedIndex;
                }
            }
        }
        for (byte idx = 0; idx<counts[2]-1; ++idx) {
            for (int next = idx+1; next<counts[2]; ++next) {
                if ((defense.generals[indefend[idx]].intellect+defense.generals[indefend[idx]].strength)<(defense.generals[indefend[next]].intellect+defense.generals[indefend[next]].strength)) {
                    sortedIndex = indefend[idx];
                    indefend[idx] = indefend[next];
                    indefend[next] = sortedIndex;
                }
            }
        }
        return counts;
    }

    public final void pickFront(General generals[], byte roomIndex) {
        General frontliner = generals[0];
        byte attackMax = -1;
        int linePower = -1;
        byte pivot = 0;
        for (byte idx = 0; idx<roomIndex; ++idx) {
            // A general whose id matches the attacker's owner always goes to the front, ending the
            // search.
            if (generals[idx].id==battle.attacker.ownerId) {
                General swap = generals[0];
                generals[0] = generals[idx];
                generals[idx] = swap;
                return;
            }
            // Tiers by defense: a defender of 90 or more beats any lower tier; attackMax records
            // the tier reached so lower tiers cannot displace it.
            if (generals[idx].intellect>=90) {
                if (generals[idx].intellect>attackMax) {
                    attackMax = generals[idx].intellect;
                    frontliner = generals[idx];
                    pivot = idx;
                }
            } else
            if (generals[idx].intellect>=80 && attackMax<90) {
                if ((generals[idx].intellect+generals[idx].strength)>linePower) {
                    linePower = generals[idx].intellect+generals[idx].strength;
                    attackMax = generals[idx].intellect;
                    frontliner = generals[idx];
                    pivot = idx;
                }
            } else
            if (generals[idx].intellect>=70 && attackMax<80) {
                if ((generals[idx].intellect+generals[idx].strength)>linePower) {
                    linePower = generals[idx].intellect+generals[idx].strength;
                    attackMax = generals[idx].intellect;
                    frontliner = generals[idx];
                    pivot = idx;
                }
            } else
            if (attackMax<70) {
                if ((generals[idx].intellect+generals[idx].strength)>linePower) {
                    linePower = generals[idx].intellect+generals[idx].strength;
                    frontliner = generals[idx];
                    pivot = idx;
                }
            }
        }
        // Swap rather than shift: the old front general moves to the chosen slot.
        generals[pivot] = generals[0];
        generals[0] = frontliner;
    }

    public final byte pickGroup(General generals[], final int budget) {
        byte attacking[] = new byte[battle.attacker.generalCount];
        byte defending[] = new byte[battle.attacker.generalCount];
        byte indefend[] = new byte[battle.attacker.generalCount];
        byte picked = 0;
        int powerBudget = 0;
        byte[] tmp = partitionSlots(battle.attacker, attacking, defending, indefend);
        byte lThreat = tmp[0];
        byte attacker = tmp[1];
        byte iCount = tmp[2];
        // An unowned target whose every neighbour belongs to the attacker cannot be reached by
        // anyone else, so a single general is enough.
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
                if (iCount>0) {
                    // Each partition is sorted strongest first, so the last entry of the first
                    // non-empty group (rest, then defending, then attacking) is the weakest
                    // general sent.
                    generals[0] = battle.attacker.generals[indefend[iCount-1]];
                    battle.attacker.generals[indefend[iCount-1]] = null;
                } else
                if (attacker>0) {
                    generals[0] = battle.attacker.generals[defending[attacker-1]];
                    battle.attacker.generals[defending[attacker-1]] = null;
                } else {
                    generals[0] = battle.attacker.generals[attacking[lThreat-1]];
                    battle.attacker.generals[attacking[lThreat-1]] = null;
                }
                battle.attacker.generalCount--;
                sortUnits(battle.attacker);
                return 1;
            }
        }
        int foreignCount = 0;
        for (byte iSub = 0; iSub < battle.attacker.neighbourCount; ++iSub) {
            if (GameData.cities[battle.attacker.neighbourIds[iSub]].ownerId == battle.attacker.ownerId) continue;
            foreignCount++;
        }
        // When the target is the attacker's only foreign neighbour nothing else threatens the
        // city, so all generals but one leave.
        if (foreignCount==1) {
            byte valuable;
            // the weakest general stays behind
            if (iCount>0) {
                valuable = indefend[iCount-1];
            } else
            if (attacker>0) {
                valuable = defending[attacker-1];
            } else {
                valuable = attacking[lThreat-1];
            }
            // move all the others
            for (byte iTutor = 0; iTutor<battle.attacker.generalCount; ++iTutor) {
                if (iTutor==valuable) {
                    continue;
                }
                generals[picked++] = battle.attacker.generals[iTutor];
                battle.attacker.generals[iTutor] = null;
            }
            // Emptied slots are nulled first; sortUnits then compacts the survivors using the
            // reduced count.
            battle.attacker.generalCount -= picked;
            sortUnits(battle.attacker);
            pickFront(generals, picked);
            return picked;
        }
        if (battle.target.ownerId>0) {
            powerBudget = sumPower(battle.target.generals, battle.target.generalCount);
            final int weighted = battle.target.generals[0].strength*battle.target.generals[0].troops*3/2;
            powerBudget += scaleByTier(battle.target.generals[0].strength, weighted);
        }
        powerBudget += budget;
        byte attackIdx = 0;
        int defendIdx = 0;
        // At least one general always stays in the attacker city: picking stops one short of its
        // count.
        while (picked<battle.attacker.generalCount-1) {
            if (attackIdx<lThreat) {
                generals[picked] = battle.attacker.generals[attacking[attackIdx]];
                battle.attacker.generals[attacking[attackIdx]] = null;
                final int power = computePower(generals[picked]);
                picked++;
                // the second strongest stays behind
                if (attackIdx==0) {
                    attackIdx += 2;
                } else {
                    attackIdx++;
                }
                // The budget starts at the target's defence power plus the caller's margin; each
                // sent general subtracts its power, and reaching zero or below means enough force
                // has been sent.
                powerBudget -= power;
                if (powerBudget<=0) {
                    battle.attacker.generalCount -= picked;
                    sortUnits(battle.attacker);
                    pickFront(generals, picked);
                    return picked;
                }
            }
            if (defendIdx<attacker && picked<battle.attacker.generalCount-1) {
                generals[picked] = battle.attacker.generals[defending[defendIdx]];
                battle.attacker.generals[defending[defendIdx]] = null;
                final int power = computePower(generals[picked]);
                picked++;
                // Same rule for the defending group: defending[1] stays home.
                if (defendIdx==0) {
                    defendIdx += 2;
                } else {
                    defendIdx++;
                }
                powerBudget -= power;
                if (powerBudget<=0) {
                    battle.attacker.generalCount -= picked;
                    sortUnits(battle.attacker);
                    pickFront(generals, picked);
                    return picked;
                }
            }
            if ((attackIdx>=lThreat)
                 && (defendIdx>=attacker)) {
                break;
            }
        }
        byte indefendIdx = 0;
        while (picked<battle.attacker.generalCount-1 && indefendIdx<iCount) {
            generals[picked] = battle.attacker.generals[indefend[indefendIdx]];
            battle.attacker.generals[indefend[indefendIdx]] = null;
            final int power = computePower(generals[picked]);
            picked++;
            indefendIdx++;
            powerBudget -= power;
            if (powerBudget<=0) {
                battle.attacker.generalCount -= picked;
                sortUnits(battle.attacker);
                pickFront(generals, picked);
                return picked;
            }
        }
        battle.attacker.generalCount -= picked;
        sortUnits(battle.attacker);
        pickFront(generals, picked);
        return picked;
    }

    public final void executeAction(final Faction s) {
        battle.attacker = null;
        int maxScore = -10000000;
        int warScore;
        City tutor;
        for (byte iTutor = 0; iTutor<frontCount; ++iTutor) {
            tutor = frontUnits[iTutor];
            // Only cities with wallLevel below 1000 per general are considered, and they still
            // need 50 grain or some horses.
            if ((warScore = 1000*tutor.generalCount-tutor.troops)>0) {
                if ((tutor.money<50)
                    && (tutor.reserveTroops<=0)) {
                    continue;
                }
                for (byte count = 0; count<tutor.neighbourCount; ++count) {
                    City capital = GameData.cities[tutor.neighbourIds[count]];
                    if (tutor.ownerId==capital.ownerId) {
                        continue;
                    }
                    // Arguments are reversed here: the neighbour is scored attacking this city,
                    // and the city facing the strongest threat is picked.
                    int p = scoreAttack(capital, tutor);
                    if (p>maxScore) {
                        maxScore = p;
                        battle.attacker = tutor;
                    }
                }
            }
        }
        if (battle.attacker!=null) {
            battle.actionType = 2;
        }
        return;
    }

    public final void prepareRound() {
        byte iTutor;
        // Each full 1000 of wallLevel fills one general with 1000 soldiers; the remainder goes to
        // the next one, e.g. 2500 gives 1000, 1000 and 500.
        for (iTutor = 0; iTutor<battle.attacker.troops/1000; ++iTutor) {
            battle.attacker.generals[iTutor].troops = 1000;
        }
        if (iTutor<battle.attacker.generalCount) {
            battle.attacker.generals[iTutor].troops = (short)(battle.attacker.troops%1000);
        }
    }

    // Return threat
    public final int worstThreat(City defense) {
        // Returns -10000000 when every neighbour has the same owner.
        int threat = -10000000;
        City attacker;
        for (byte iTutor = 0; iTutor<defense.neighbourCount; ++iTutor) {
            attacker = GameData.cities[defense.neighbourIds[iTutor]];
            if (attacker.ownerId==defense.ownerId) {
                continue;
            }
            int p = scoreAttack(attacker, defense);
            if (threat<p) {
                threat = p;
            }
        }
        return threat;
    }

    public final int estimateGain(City target, int lThreat) {
        byte baseExperience = 1;
        // The threat to beat starts at lThreat minus 199999, so a neighbour is chosen only if its
        // own worst threat is lower.
        int threat = lThreat - 199999;
        City tutor;
        for (byte iTutor = 0; iTutor<target.neighbourCount; ++iTutor) {
            tutor = GameData.cities[target.neighbourIds[iTutor]];
            if (tutor.ownerId!=target.ownerId) {
                continue;
            }
            if (tutor.generalCount<=1) {
                continue;
            }
            if (hasForeignUnits(tutor)) {
                // Once a neighbour without foreign units and more than one general has been found,
                // threatened neighbours are no longer considered.
                if (baseExperience==1) {
                    if (lThreat>0) {
                        int scope = worstThreat(tutor);
                        if (scope<threat) {
                            threat = scope;
                            battle.target = tutor;
                        }
                    }
                }
            } else {
                if (tutor.generalCount>baseExperience) {
                    baseExperience = tutor.generalCount;
                    battle.target = tutor;
                }
            }
        }
        // A safe neighbour with several generals wins: the result is its count minus one, the most
        // that can move while one stays.
        if (baseExperience>1) {
            return baseExperience-1;
        }
        if (threat<lThreat-199999) {
            // Half the gap between threats, never more than lThreat; e.g. lThreat 300000 and
            // threat 100000 give 100000.
            int gain = (lThreat-threat)/2;
            if (gain>lThreat) {
                gain = lThreat;
            }
            return gain;
        }
        return 0;
    }

    public final int selectMove(final Faction s) {
        int gain = 0;
        int estimate;
        int maxThreat = -20000;
        battle.attacker = null;
        battle.target = null;
        City frontLine;
        for (byte iTutor = 0; iTutor<frontCount; ++iTutor) {
            frontLine = frontUnits[iTutor];
            // A city already holding 10 generals is full and cannot receive more.
            if (frontLine.generalCount==10) {
                continue;
            }
            final int lThreat = worstThreat(frontLine);
            if (lThreat>maxThreat) {
                if ((estimate = estimateGain(frontLine, lThreat))!=0) {
                    gain = estimate;
                    battle.attacker = frontLine;
                    battle.actionType = 1;
                    maxThreat = lThreat;
                }
            }
        }
        return gain;
    }

    public final void moveTo(int budget) {
        byte attacking[] = new byte[battle.target.generalCount];
        byte defending[] = new byte[battle.target.generalCount];
        byte indefend[] = new byte[battle.target.generalCount];
        byte tmp[];
        byte lThreat, attacker, iCount;
        tmp = partitionSlots(battle.target, attacking, defending, indefend);
        lThreat = tmp[0];
        attacker = tmp[1];
        iCount = tmp[2];
        // With a budget below 50 the target keeps one general with morale 70 or more, checked from
        // the weakest end of the rest group first, and sends everyone else while the attacker has
        // room.
        if (budget<50) {
            int count;
            byte group[] = indefend;
            for (count = iCount-1; count>=0; --count) {
                if (battle.target.generals[indefend[count]].loyalty>=70) {
                    break;
                }
            }
            if (count<0) {
                group = defending;
                for (count = attacker-1; count>=0 && battle.target.generals[defending[count]].loyalty<70; --count) {
                }
            }
            if (count<0) {
                group = attacking;
                for (count = lThreat-1; count>=0 && battle.target.generals[attacking[count]].loyalty<70; --count) {
                }
            }
            int pickSlot;
            // Here count is -1 and every general has morale below 70, so the slot with the highest
            // morale is kept instead.
            if (count<0) { // no general with enough morale: keep the one with the highest
                byte bestMorale = battle.target.generals[0].loyalty;
                pickSlot = 0;
                for (int i = 1; i<battle.target.generalCount; ++i)
                if (bestMorale<battle.target.generals[i].loyalty) {
                    pickSlot = i;
                    bestMorale = battle.target.generals[i].loyalty;
                }
            } else {
                pickSlot = group[count];
            }
            // Each move takes the general out of the target and appends it at the attacker's
            // current count, so both counts stay equal to the number of filled slots.
            for (int i = 0; (i<lThreat)&& (battle.attacker.generalCount < 10); ++i) {
                if (attacking[i] == pickSlot) continue;
                battle.target.generalCount--;
                battle.attacker.generals[battle.attacker.generalCount] = battle.target.generals[attacking[i]];
                battle.target.generals[attacking[i]] = null;
                battle.attacker.generalCount ++;
            }
            for (int i = 0; (i<attacker)&& (battle.attacker.generalCount < 10); ++i) {
                if (defending[i] == pickSlot) continue;
                battle.target.generalCount--;
                battle.attacker.generals[battle.attacker.generalCount] = battle.target.generals[defending[i]];
                battle.target.generals[defending[i]] = null;
                battle.attacker.generalCount ++;
            }
            for (int i = 0; (i<iCount)&& (battle.attacker.generalCount < 10); ++i) {
                if (indefend[i] == pickSlot) continue;
                battle.target.generalCount--;
                battle.attacker.generals[battle.attacker.generalCount] = battle.target.generals[indefend[i]];
                battle.target.generals[indefend[i]] = null;
                battle.attacker.generalCount ++;
            }
        } else {
            // take every second general of each group until the budget is spent
            for (int attackIdx = 1; (attackIdx<lThreat)&&(battle.attacker.generalCount < 10)&&(budget>0); attackIdx+=2) {
                battle.target.generalCount--;
                battle.attacker.generals[battle.attacker.generalCount] = battle.target.generals[attacking[attackIdx]];
                budget -= computePower(battle.target.generals[attacking[attackIdx]]);
                battle.target.generals[attacking[attackIdx]] = null;
                battle.attacker.generalCount ++;
            }
            for (int defendIdx = 1; (defendIdx<attacker)&&(battle.attacker.generalCount < 10)&&(budget>0); defendIdx+=2) {
                battle.target.generalCount--;
                battle.attacker.generals[battle.attacker.generalCount] = battle.target.generals[defending[defendIdx]];
                budget -= computePower(battle.target.generals[defending[defendIdx]]);
                battle.target.generals[defending[defendIdx]] = null;
                battle.attacker.generalCount ++;
            }
            // The rest group starts at index 0, so unlike the other two groups its strongest
            // general can be moved.
            for (int indefendIdx = 0; (indefendIdx<iCount)&&(battle.attacker.generalCount < 10)&&(budget>0); indefendIdx+=2) {
                battle.target.generalCount--;
                battle.attacker.generals[battle.attacker.generalCount] = battle.target.generals[indefend[indefendIdx]];
                budget -= computePower(battle.target.generals[indefend[indefendIdx]]);
                battle.target.generals[indefend[indefendIdx]] = null;
                battle.attacker.generalCount ++;
            }
            // Second pass over the rest group, weakest first, takes what the stride-2 pass
            // skipped; it leaves at least one general in the target and skips slots already
            // emptied.
            for (int i = iCount-1; (i>=0)&&(battle.attacker.generalCount < 10)&&(budget>0)&&(battle.target.generalCount>1); --i) {
                if (battle.target.generals[indefend[i]]==null) continue;
                battle.target.generalCount--;
                battle.attacker.generals[battle.attacker.generalCount] = battle.target.generals[indefend[i]];
                budget -= computePower(battle.target.generals[indefend[i]]);
                battle.target.generals[indefend[i]] = null;
                battle.attacker.generalCount ++;
            }
        }
        // Both cities are reordered only after all moves, because the partition arrays hold slot
        // indices that a sort would invalidate.
        sortUnits(battle.attacker);
        sortUnits(battle.target);
    }

    public final void useHealing(final Faction s) {
        byte trace = -1;
        byte iTutor;
        for (iTutor = 0; iTutor<frontCount; ++iTutor) {
            final City capital = frontUnits[iTutor];
            // Bit value 4 of educationLevel must be set for this action.
            if ((capital.facilities&4)
                !=4) {
                continue;
            }
            if (capital.money<100) {
                continue;
            }
            for (byte count = 0; count<capital.generalCount; ++count) {
                // Only generals whose fatigue is more than 30 below their skill qualify.
                if (capital.generals[count].maxHealth-30<=capital.generals[count].health) {
                    continue;
                }
                if (capital.generals[count].intellect>capital.generals[count].strength) {
                    if (capital.generals[count].intellect>trace) {
                        trace = capital.generals[count].intellect;
                        battle.attacker = capital;
                        battle.actor = capital.generals[count];
                    }
                } else {
                    if (capital.generals[count].strength>trace) {
                        trace = capital.generals[count].strength;
                        battle.attacker = capital;
                        battle.actor = capital.generals[count];
                    }
                }
            }
        }
        if (trace>=0) {
            battle.actionType = 19;
        }
        return;
    }

    public final byte rankUnit(General unit, byte trace, byte liberation)
    {
        byte experience;
        if (unit.intellect>unit.strength) {
            experience = unit.intellect;
        } else {
            experience = unit.strength;
        }
        // Checks run from rank 8 down; once the passed rank is reached, a lower one for this
        // general cannot replace it, and 0 is returned.
        if ((experience>=80)
            && (experience>trace)
            && (unit.loyalty<=35))
        return 8;
        if (liberation>=8) {
            return 0;
        }
        if ((experience>=80)
            && (experience>trace)
            && (unit.loyalty<=50))
        return 7;
        if (liberation>=7) {
            return 0;
        }
        if ((experience>trace)
            && (unit.loyalty<=35))
        return 6;
        if (liberation>=6) {
            return 0;
        }
        if ((experience>=80)
            && (experience>trace)
            && (unit.loyalty<=70))
        return 5;
        if (liberation>=5) {
            return 0;
        }
        if ((experience>trace)
            && (unit.loyalty<50))
        return 4;
        if (liberation>=4) {
            return 0;
        }
        if ((experience>=90)
            && (experience>trace)
            && (unit.loyalty<90))
        return 3;
        if (liberation>=3) {
            return 0;
        }
        if ((experience>=80)
            && (experience>trace)
            && (unit.loyalty<90))
        return 2;
        if (liberation>=2) {
            return 0;
        }
        // Rank 1 uses >= so a tie with the current best can still qualify.
        if ((experience>=trace)
            && (unit.loyalty<70))
        return 1;
        return 0;
    }

    public final void restock(final Faction s) {
        byte trace = -1;
        byte rank = 0;
        City tutor;
        // Half of the turns do nothing here, assuming next() gives non-negative values.
        if (GameData.rules.next()%2>0) {
            return;
        }
        for (byte iTutor = 0; iTutor<s.cityCount; ++iTutor) {
            tutor = s.cities[iTutor];
            if ((tutor.money<200)
                && (tutor.treasures==0))
            continue;
            for (byte count = 0; count<tutor.generalCount; ++count) {
                byte candidate;
                if ((candidate = rankUnit(tutor.generals[count], trace, rank))>0) {
                    battle.attacker = tutor;
                    battle.actor = tutor.generals[count];
                    if (battle.actor.intellect>battle.actor.strength) {
                        trace = battle.actor.intellect;
                    } else {
                        trace = battle.actor.strength;
                    }
                    rank = candidate;
                }
            }
        }
        // Higher ranks act more often: ranks 1-2 one time in ten, 3-4 three in ten, 5 half the
        // time, 6 and above always.
        byte roll = (byte)(GameData.rules.next()%10);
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

    private final static int FUND_MIN = 200+800;
    private final static int FUND_BY_PVP = 500;
    private final static int FUND_BY_PVP_MIN = 600;

    public final int pickHighestHp(City city) {
        City tutor;
        City ownLevel = null;
        City foreign = null;
        short selectLevel = -1;
        short selectGrain = -1;
        for (byte iTutor = 0; iTutor<city.neighbourCount; ++iTutor) {
            tutor = GameData.cities[city.neighbourIds[iTutor]];
            if (tutor.ownerId!=city.ownerId) continue;
            if (!hasForeignUnits(tutor)) {
                // selectLevel and selectGrain are short; gold values beyond that range would wrap.
                if (tutor.food>selectLevel) {
                    selectLevel = tutor.food;
                    ownLevel = tutor;
                }
            } else
            if (selectLevel<FUND_MIN) {
                if (tutor.food>selectGrain) {
                    selectGrain = tutor.food;
                    foreign = tutor;
                }
            }
        }
        // A safe neighbour with 1000 or more is preferred; otherwise a threatened one that has at
        // least 500 more and at least 600 in total; otherwise a safe one with 400 or more. Returns
        // 0 for safe, 1 for threatened, -1 for none.
        if (selectLevel>=1000) {
            battle.target = ownLevel;
            return 0;
        }
        if ((selectGrain-selectLevel)>=FUND_BY_PVP
             && (selectGrain>=FUND_BY_PVP_MIN)) {
            battle.target = foreign;
            return 1;
        }
        if (selectLevel>=400) {
            battle.target = ownLevel;
            return 0;
        }
        return -1;
    }

    public final int pickHighestAttack(City city) {
        City tutor;
        City quest = null;
        City foreign = null;
        short selectLevel = -1;
        short selectGrain = -1;
        for (byte iTutor = 0; iTutor<city.neighbourCount; ++iTutor) {
            tutor = GameData.cities[city.neighbourIds[iTutor]];
            if (tutor.ownerId!=city.ownerId) continue;
            if (!hasForeignUnits(tutor)) {
                if (tutor.money>selectLevel) {
                    selectLevel = tutor.money;
                    quest = tutor;
                }
            } else
            if (selectLevel<FUND_MIN) {
                if (tutor.money>selectGrain) {
                    selectGrain = tutor.money;
                    foreign = tutor;
                }
            }
        }
        if (selectLevel>=1000) {
            battle.target = quest;
            return 0;
        }
        if ((selectGrain-selectLevel)>=FUND_BY_PVP
             && (selectGrain>=FUND_BY_PVP_MIN)) {
            battle.target = foreign;
            return 1;
        }
        if (selectLevel>=400) {
            battle.target = quest;
            return 0;
        }
        return -1;
    }

    public final int pickHighestSum(City city) {
        City tutor;
        City terminology = null;
        City foreign = null;
        int selectLevel = -1;
        int selectGrain = -1;
        for (byte iTutor = 0; iTutor<city.neighbourCount; ++iTutor) {
            tutor = GameData.cities[city.neighbourIds[iTutor]];
            if (tutor.ownerId!=city.ownerId) continue;
            if (!hasForeignUnits(tutor)) {
                if ((tutor.money+tutor.food)>selectLevel) {
                    selectLevel = tutor.money+tutor.food;
                    terminology = tutor;
                }
            } else
            if (selectLevel<FUND_MIN+500) {
                if ((tutor.money+tutor.food)>selectGrain) {
                    selectGrain = tutor.money+tutor.food;
                    foreign = tutor;
                }
            }
        }
        if (selectLevel>=(1000+500)) {
            battle.target = terminology;
            return 0;
        }
        if ((selectGrain-selectLevel)>=FUND_BY_PVP+300
             && (selectGrain>=FUND_BY_PVP_MIN+900)) {
            battle.target = foreign;
            return 1;
        }
        if (selectLevel>=(400+400)) {
            battle.target = terminology;
            return 0;
        }
        return -1;
    }

    // like pickHighestSum, but over all neighbours regardless of owner
    public final int pickHighestSumAlt(City city) {
        City tutor;
        City terminology = null;
        City foreign = null;
        int selectLevel = -1;
        int selectGrain = -1;
        for (byte iTutor = 0; iTutor<city.neighbourCount; ++iTutor) {
            tutor = GameData.cities[city.neighbourIds[iTutor]];
            if (!hasForeignUnits(tutor)) {
                if ((tutor.money+tutor.food)>selectLevel) {
                    selectLevel = tutor.money+tutor.food;
                    terminology = tutor;
                }
            } else
            if (selectLevel<2000) {
                if ((tutor.money+tutor.food)>selectGrain) {
                    selectGrain = tutor.money+tutor.food;
                    foreign = tutor;
                }
            }
        }
        if (selectLevel>=1000+1000) {
            battle.target = terminology;
            return 0;
        }
        // Here the threatened neighbour is compared with the city's own grain plus gold, not with
        // the best safe neighbour.
        if ((selectGrain-city.money-city.food)>=1000
             && (selectGrain>=2000+1000)) {
            battle.target = foreign;
            return 1;
        }
        if (selectLevel>=1000) {
            battle.target = terminology;
            return 0;
        }
        return -1;
    }

    // finds a city short of gold or grain and a neighbour to supply it
    public final int selectSkill(final Faction s) {
        // selectSum tracks the lowest shortage so far; gold shortages have priority 4 and can
        // override grain (3), total (2) or any-neighbour (1) choices.
        short selectSum = 10000;
        int rewardSlot;
        int perkValue = 0;
        int reward=0;
        City tutor;
        battle.attacker = null;
        battle.target = null;
        for (byte iTutor = 0; iTutor<frontCount; ++iTutor) {
            tutor = frontUnits[iTutor];
            if (tutor.food<200
                 && (tutor.food<selectSum)
                 && ((rewardSlot = pickHighestHp(tutor))>=0)) {
                selectSum = tutor.food;
                battle.attacker = tutor;
                perkValue = 4;
                reward = rewardSlot;
                continue;
            }
            if ((perkValue<4)
                 && tutor.money<200
                 && (tutor.money<selectSum)
                 && ((rewardSlot = pickHighestAttack(tutor))>=0)) {
                selectSum = tutor.money;
                battle.attacker = tutor;
                perkValue = 3;
                reward = rewardSlot;
                continue;
            }
            // A later city only replaces the choice if its total is below the running minimum.
            if (tutor.money+tutor.food>=selectSum) {
                continue;
            }
            if ((perkValue<3)
                 && ((tutor.money+tutor.food)<1000)
                 && ((rewardSlot = pickHighestSum(tutor))>=0)) {
                selectSum = (short)(tutor.money+tutor.food);
                battle.attacker = tutor;
                perkValue = 2;
                reward = rewardSlot;
                continue;
            }
            if ((perkValue<2)
                 && ((tutor.money+tutor.food)<4000)
                 && ((rewardSlot = pickHighestSumAlt(tutor))>=0)) {
                selectSum = (short)(tutor.money+tutor.food);
                battle.attacker = tutor;
                perkValue = 1;
                reward = rewardSlot;
                continue;
            }
        }
        // Priorities 3 and 4 always act; 2 acts about half the time and 1 about one time in five.
        if (perkValue>2
            || ((perkValue==2)&&((GameData.rules.next()%2)>0))
            || ((perkValue==1)&&((GameData.rules.next()%5)>3))) {
            battle.actionType = 12;
        }
        return reward;
    }

    // true when generals were moved towards a city with foreign units
    public final boolean tryAttack(final Faction s) {
        City tutor;
        boolean dumbFlag = false;
        int liberation = 20000;
        int trace = 20000;
        for (byte iTutor = 0; iTutor<backCount; ++iTutor) {
            if (backUnits[iTutor].generalCount<=1) {
                continue;
            }
            for (byte count = 0; count<backUnits[iTutor].neighbourCount; ++count) {
                tutor = GameData.cities[backUnits[iTutor].neighbourIds[count]];
                if (hasForeignUnits(tutor)) {
                    battle.target = backUnits[iTutor];
                    battle.attacker = tutor;
                    // The budget is one less than the back city's count, so moveTo keeps at least
                    // one general there.
                    moveTo(backUnits[iTutor].generalCount-1);
                    return true;
                }
            }
            for (byte count = 0; count<backUnits[iTutor].neighbourCount; ++count) {
                tutor = GameData.cities[backUnits[iTutor].neighbourIds[count]];
                for (byte next = 0; next<tutor.neighbourCount; ++next) {
                    if (hasForeignUnits(GameData.cities[tutor.neighbourIds[next]])) {
                        battle.target = backUnits[iTutor];
                        battle.attacker = tutor;
                        moveTo(backUnits[iTutor].generalCount-1);
                        return true;
                    }
                }
            }
        }
        for (byte iTutor = 0; iTutor<backCount; ++iTutor) {
            if (backUnits[iTutor].money>4000 || backUnits[iTutor].food>4000) {
                for (byte count = 0; count<backUnits[iTutor].neighbourCount; ++count) {
                    tutor = GameData.cities[backUnits[iTutor].neighbourIds[count]];
                    if ((tutor.money>3000)
                         && (tutor.food>3000)) {
                        continue;
                    }
                    if ((hasForeignUnits(tutor))
                         && (liberation>(tutor.money+tutor.food))) {
                        dumbFlag = true;
                        liberation = tutor.money+tutor.food;
                        battle.attacker = tutor;
                        battle.target = backUnits[iTutor];
                    }
                    if ((!dumbFlag)
                         && (trace>(tutor.money+tutor.food))) {
                        trace = tutor.money+tutor.food;
                        battle.attacker = tutor;
                        battle.target = backUnits[iTutor];
                    }
                }
            }
        }
        // The best pair over all back cities balances its grain and gold once.
        if ((liberation<20000)||(trace<20000)) {
            balanceSides(1);
        }
        return false;
    }

    // true when a city's resources were rebalanced or a general was trained
    public final boolean tryHeal() {
        short tutor;
        City city = null;
        General unit = null;
        short selectSum = 10000;
        for (byte iTutor = 0; iTutor<frontCount; ++iTutor) {
            if ((frontUnits[iTutor].facilities&8)
                !=8) {
                continue;
            }
            if ((frontUnits[iTutor].food>=200)
                 || (frontUnits[iTutor].money<500)) {
                continue;
            }
            if (frontUnits[iTutor].food<selectSum) {
                selectSum = frontUnits[iTutor].food;
                city = frontUnits[iTutor];
            }
        }
        // The gold-short city trades a third of its grain for 4/9 of it as gold; e.g. 900 grain
        // gives 400 gold and leaves 600.
        if (selectSum<200) {
            city.food += city.money*4/9;
            city.money -= city.money/3;
            return true;
        }
        for (byte iTutor = 0; iTutor<frontCount; ++iTutor) {
            if ((frontUnits[iTutor].facilities&8)
                !=8) {
                continue;
            }
            if ((frontUnits[iTutor].money>=200)
                 || (frontUnits[iTutor].food<500)) {
                continue;
            }
            if (frontUnits[iTutor].money<selectSum) {
                selectSum = frontUnits[iTutor].money;
                city = frontUnits[iTutor];
            }
        }
        // selectSum keeps the lowest gold from the first loop, so a grain-short city must have
        // even less grain to be chosen.
        if (selectSum<200) {
            // The grain-short city gets a quarter of its gold as grain and loses a third; e.g. 900
            // gold gives 225 grain and leaves 600.
            city.money += city.food/4;
            city.food -= city.food/3;
            return true;
        }
        tutor = 0;
        for (byte iTutor = 0; iTutor<frontCount; ++iTutor) {
            for (byte count = 0; count<frontUnits[iTutor].generalCount; ++count) {
                // Bit value 2 of educationLevel and at least 100 grain are needed; attackUnit then
                // gets the highest-attack general with defense under 80 and morale 70 or more.
                if ((frontUnits[iTutor].facilities&2)
                    !=2) {
                    continue;
                }
                if (frontUnits[iTutor].money<100) {
                    continue;
                }
                if (frontUnits[iTutor].generals[count].strength>tutor
                    && (frontUnits[iTutor].generals[count].intellect<80)
                    && (frontUnits[iTutor].generals[count].loyalty>=70)) {
                    city = frontUnits[iTutor];
                    unit = frontUnits[iTutor].generals[count];
                    tutor = (short)unit.strength;
                }
            }
        }
        if (tutor>0) {
            attackUnit(city, unit);
            return true;
        }
        return false;
    }

    // strongest attacker of the current side whose defense and morale make it a target for the given defense
    public final General findWeakGeneral(byte front) {
        General weak = null;
        byte attackLevel = 0;
        for (byte iTutor = 0; iTutor<game.faction.cityCount; ++iTutor) {
            for (byte count = 0; count<game.faction.cities[iTutor].generalCount; ++count) {
                General formerBoss = game.faction.cities[iTutor].generals[count];
                // Higher morale demands a larger defense gap: up to 89 needs 20 below front, 90-96
                // needs 40, 97-99 needs 70; morale 100 never qualifies.
                if (formerBoss.strength>attackLevel
                    && formerBoss.loyalty<100
                    && (formerBoss.loyalty<=96 || formerBoss.intellect+70<=front)
                    && (formerBoss.loyalty<=89 || formerBoss.intellect+40<=front)
                    && formerBoss.intellect+20<=front) {
                    weak = formerBoss;
                    attackLevel = formerBoss.strength;
                }
            }
        }
        return weak;
    }

    public final boolean trySwapWeakest(final Faction s) {
        City enemy;
        City enemyPlace = null;
        City city = null;
        General enemyWarrior = null;
        General cWarrior = null;
        byte target = 100;
        // Cities 1 to 36 are scanned; slot 0 is not.
        for (byte iTutor = 1; iTutor<37; ++iTutor) {
            enemy = GameData.cities[iTutor];
            if (enemy.ownerId==s.ownerId) {
                continue;
            }
            for (byte count = 0; count<enemy.generalCount; ++count) {
                if (target>enemy.generals[count].loyalty) {
                    enemyPlace = enemy;
                    enemyWarrior = enemy.generals[count];
                    target = enemyWarrior.loyalty;
                }
            }
        }
        // A morale of 100 or more on every enemy general leaves target at 100 and nothing is done.
        if (target==100) {
            return false;
        }
        byte front = 0;
        for (byte iTutor = 0; iTutor<s.cityCount; ++iTutor) {
            for (byte count = 0; count<s.cities[iTutor].generalCount; ++count) {
                if (s.cities[iTutor].generals[count].intellect>front) {
                    city = s.cities[iTutor];
                    cWarrior = city.generals[count];
                    front = cWarrior.intellect;
                }
            }
        }
        // An enemy general with morale under 35 is swapped directly with this side's best
        // defender.
        if (enemyWarrior.loyalty<35) {
            transferUnit(city, enemyPlace, cWarrior, enemyWarrior);
            return true;
        }
        General weak = findWeakGeneral(front);
        if (weak!=null) {
            counterAttack(enemyPlace, cWarrior, weak);
            return true;
        }
        return false;
    }

    public final General findStrongest(City city) {
        General strongest = city.generals[0];
        byte target = strongest.command;
        for (byte count = 1; count<city.generalCount; ++count) {
            if (target<city.generals[count].command) {
                strongest = city.generals[count];
                target = strongest.command;
            }
        }
        return strongest;
    }

    public final General findBestByScore(City city) {
        General frontLine = city.generals[0];
        int elite = frontLine.intellect+frontLine.command/2;
        for (byte count = 1; count<city.generalCount; ++count) {
            if (elite<city.generals[count].intellect+city.generals[count].command/2) {
                frontLine = city.generals[count];
                elite = frontLine.intellect+frontLine.command/2;
            }
        }
        return frontLine;
    }

    public final void useOnUnit(City city) {
        if (city.generalCount<10
             && (city.wandererCount>0))
        recruitWanderer(city, findStrongest(city), city.wanderers[GameData.rules.next()%city.wandererCount]);
        else
        applyItem(city, findBestByScore(city));
    }

    public final General findMaxFront(City city) {
        General frontLine = city.generals[0];
        byte maxDefense = frontLine.intellect;
        for (byte count = 1; count<city.generalCount; ++count) {
            if (maxDefense<city.generals[count].intellect) {
                frontLine = city.generals[count];
                maxDefense = frontLine.intellect;
            }
        }
        return frontLine;
    }

    public final void actOnUnit(City city) {
        General frontLine = findMaxFront(city);
        if (city.disasterPrevention<60) {
            applyStun(city, frontLine);
            return;
        }
        if ((GameData.rules.next()%2)>0) {
            if ((city.agriculture<999)&&(city.commerce<999)) {
                // Seasons 4 to 9 use frost; others use burn.
                if ((GameData.month>=4)&&(GameData.month<10)) {
                    applyFrost(city, frontLine);
                } else {
                    applyBurn(city, frontLine);
                }
                return;
            }
            if ((city.agriculture<999)) {
                applyBurn(city, frontLine);
                return;
            }
            if ((city.commerce<999)) {
                applyFrost(city, frontLine);
                return;
            }
        }
        if ((city.population<990000)) {
            applyBlight(city, frontLine);
            return;
        }
        applyStun(city, frontLine);
    }

    public final void useTransport(final Faction s) {
        City city;
        if (((GameData.rules.next()%10)>7) && (backCount>0)) {
            int iTutor = GameData.rules.next()%backCount;
            city = backUnits[iTutor];
        } else {
            int iTutor = GameData.rules.next()%frontCount;
            city = frontUnits[iTutor];
        }
        int range;
        if ((city.money>=50)
             && ((city.agriculture<999)
                  || (city.commerce<999)
                  || (city.population<990000)
                  || (city.disasterPrevention<99))) {
            range = 500;
        } else {
            range = 300;
        }
        int cResult;
        // A roll under 40 tries tryAttack first; when that returns false the roll steers which of
        // the cheaper actions runs.
        while ((cResult = GameData.rules.next()%range)>=40 || !tryAttack(s)) {
            // A roll falls through to the next action when the one before it does nothing; with
            // range 300 actOnUnit is never drawn.
            if (cResult<100) {
                if (tryHeal()) {
                    return;
                }
            }
            if (cResult<200) {
                if (trySwapWeakest(s)) {
                    return;
                }
            }
            if (cResult<300) {
                useOnUnit(city);
                return;
            }
            if (cResult<500) {
                actOnUnit(city);
                return;
            }
        }
    }

}

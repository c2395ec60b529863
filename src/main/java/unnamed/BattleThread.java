/*
 * Runs one battle on its own thread. initBattle loads the map, calls the abstract deployUnits,
 * shows the battle canvas and picks a controller from GameData.mode. run then alternates a player
 * phase, which blocks in wait() until resumeBattle calls notifyAll, with runEnemyTurn, status
 * decay and food upkeep. Each side is held as parallel arrays of generals, grid cells and state
 * bytes. The static TileGrid.grid keeps terrain in its low five bits and the occupying side in
 * bits 6 and 7, which the mark and capture methods clear or rewrite. Skills pass through
 * canUseSkill, computeBattleEffect, applyEffect and setResultMessage, and a lost leader starts a
 * retreat walk that advanceRetreat drives unit by unit.
 */
package unnamed;

import javax.microedition.lcdui.Display;

import evsaria.Evsaria;

/**
 * Subclasses supply deployUnits, runEnemyTurn, handleResult, cleanup and handleAction; every other
 * method here is final.
 */
public abstract class BattleThread extends Thread {
    public Evsaria evsaria;
    public BattleStage skirmish;
    public BattleController controller;
    public GameMain gameState;
    public BattleCanvas skirmishCanvas;
    public BattleCanvas2 canvas;
    public City battleField;
    /**
     * playerUnits, playerPositions and playerStates are parallel arrays indexed by unit slot and
     * valid below playerUnitCount, and the enemy arrays work the same way. finishPhase,
     * markUnitKilled and markUnitCaptured treat slot 0 as the side's leader.
     */
    public General[] playerUnits;
    public General[] enemyUnits;
    public Cell[] playerPositions;
    public Cell[] enemyPositions;
    /**
     * Values 1, 2 and 3 are written by markUnitRetreated, markUnitCaptured and markUnitKilled.
     * Values of 4 and above are timed statuses that decayStatus counts down. A unit in state 0 or
     * above 3 counts as active in sumActiveTroops and in the retreat walk.
     */
    public byte[] playerStates;
    public byte[] enemyStates;
    /**
     * Within this class only advanceRetreat sets this, once every unit has been placed. run checks
     * it after the player phase and again after runEnemyTurn.
     */
    public boolean battleOver = false;
    /**
     * Holds the text that setResultMessage builds for the last skill result.
     */
    public String message = "";
    public byte playerUnitCount;
    public byte enemyUnitCount;
    /**
     * Cursor for the retreat walk. Values below playerUnitCount select a player slot, and the next
     * enemyUnitCount values select enemy slots offset by playerUnitCount. 21 is written when no
     * player unit is left to place.
     */
    public byte activeIndex = 0;
    public short playerFaction;
    public short enemyFaction;
    /**
     * Both food totals drop each turn through upkeep in run and through type 3 skill effects. A
     * player total that falls to zero or below triggers finishPhase.
     */
    public short playerFood;
    public short enemyFood;
    public short enemyMoney;
    public short playerMoney;
    public byte turnCount = 0;
    /**
     * Holds the balance carried between turns; computeFormationLimit adds the new bonus to it and
     * caps the sum.
     */
    public byte playerMobility;
    public byte enemyMobility;
    public boolean turnActive = true;
    /**
     * Set when the player leader is killed or captured, so advanceRetreat adds the player's
     * remaining money and food to the field.
     */
    public boolean suppliesLeftBehind = false;
    public byte candidateCount;
    /**
     * Filled by collectCandidates with neighbouring city ids; the slot after the last candidate
     * holds -1.
     */
    public byte[] candidateIds;

    public final void initBattle() {
        // The map is loaded before deployUnits runs, and the canvas is built before the controller
        // because each controller receives it.
        GameData.rules.loadMap(battleField.cityId);
        deployUnits();
        BattleCanvas2 dialog = new BattleCanvas2(this, evsaria);
        this.canvas = dialog;
        // Field images replace the common image set before the canvas is made current on the
        // display.
        ImageBank.releaseCommonImages();
        ImageBank.loadFieldImages();
        Display.getDisplay(evsaria).setCurrent(dialog);

        // Modes other than 1, 2 and 3 leave controller unchanged, which is null on a new instance.
        if (GameData.mode == 1) {
            this.controller = new AiPlayer(this, dialog);
        } else if (GameData.mode == 2) {
            this.controller = new UnitPlanner(this, dialog);
        } else if (GameData.mode == 3) {
            this.controller = new AiController(this, dialog);
        }
    }

    public abstract void deployUnits();

    /**
     * Sums troops over slots below count whose state is 0 or above 3, so retreated, captured and
     * killed units (1 to 3) are skipped. For example, troops 1200, 800 and 500 with states 0, 3
     * and 5 give 1700.
     */
    public final short sumActiveTroops(General[] units, byte count, byte[] states) {
        short total = 0;
        for (byte i = 0; i < count; i = (byte) (i + 1)) {
            if (states[i] == 0 || states[i] > 3) {
                total = (short) (total + units[i].troops);
            }
        }
        return total;
    }

    /**
     * New mobility points are the soldier bonus for the side's total troops plus the carried
     * balance, capped by the command limit. For example, 2500 troops and a balance of 15 give
     * 20+15=35, capped at 32.
     */
    public final byte computeFormationLimit(General[] units, byte count, byte[] states, byte current) {
        short total = sumActiveTroops(units, count, states);
        byte limit = (byte) (getSoldierCapacity(total) + current);
        byte cap = getCommandCapacity(total);
        if (limit > cap) {
            limit = cap;
        }
        return limit;
    }

    /**
     * Wakes whichever wait() in run, showWeaponShop or showMarket is blocked on this thread's
     * monitor. Unless the canvas is in its main retreat, canvas states are reset first.
     */
    public final synchronized void resumeBattle() {
        if (!canvas.retreatingMain) {
            canvas.resetStates();
        }
        notifyAll();
    }

    /**
     * Called from run, which holds this thread's monitor, so wait() releases it and blocks until
     * resumeBattle calls notifyAll. An exception during the wait is swallowed and the method
     * simply returns.
     */
    public final void showWeaponShop() {
        WeaponShopCanvas dialog = new WeaponShopCanvas(this);
        dialog.openBattleShop(canvas.selectedGeneral, battleField);
        Display.getDisplay(gameState.midlet).setCurrent(dialog);
        try {
            wait();
        } catch (Exception e) {
        }
    }

    /**
     * Shows the trade dialog and blocks in the same way as showWeaponShop until resumeBattle wakes
     * it.
     */
    public final void showMarket() {
        TradeCanvas dialog = new TradeCanvas(this);
        Display.getDisplay(gameState.midlet).setCurrent(dialog);
        try {
            wait();
        } catch (Exception e) {
        }
    }

    /**
     * The action that opened the dialog becomes canvas.messageId. pendingAction is then cleared so
     * the inner loop in run waits for a fresh action.
     */
    public final void returnToBattle() {
        canvas.messageId = pendingAction;
        Display.getDisplay(gameState.midlet).setCurrent(canvas);
        canvas.repaint();
        pendingAction = 0;
    }

    /**
     * Each outer pass is one turn. The inner loop handles dialogs until an action of 0 arrives.
     * The upkeep that follows can end the battle through playerFood or enemyFood.
     */
    public final synchronized void run() {
        System.out.println("before init");
        initBattle();
        System.out.println("finish init");
        while (true) {
            turnCount = (byte) (turnCount + 1);
            // Player mobility is refreshed at the start of each turn, before the repaint, so the
            // player phase sees the new balance.
            playerMobility = computeFormationLimit(playerUnits, playerUnitCount, playerStates, playerMobility);
            turnActive = true;
            canvas.repaint();
            // Cleared before the first wait so that an action left over from the last turn is not
            // handled again.
            pendingAction = 0;
            while (true) {
                try {
                    // wait() releases the monitor so resumeBattle can run. After notifyAll,
                    // pendingAction decides the next step: 0 ends the phase, 1 opens the weapon
                    // shop, 3 opens the market, and any other value loops back to wait.
                    wait();
                } catch (Exception e) {
                }
                if (pendingAction == 0) {
                    break;
                }
                switch (pendingAction) {
                    case 1:
                        showWeaponShop();
                        returnToBattle();
                        break;
                    case 3:
                        showMarket();
                        returnToBattle();
                }
            }
            // The battle can end during the player phase through advanceRetreat; in that case the
            // enemy turn is skipped.
            if (battleOver) {
                break;
            }
            // Player statuses decay before enemy mobility is computed and the enemy acts. Enemy
            // statuses decay only after its turn and only when message 21 is not showing.
            decayStatus(playerUnits, playerUnitCount, playerStates);
            enemyMobility = computeFormationLimit(enemyUnits, enemyUnitCount, enemyStates, enemyMobility);
            // Collects garbage around runEnemyTurn, which may allocate heavily, to keep the heap
            // small.
            System.gc();
            runEnemyTurn();
            System.gc();
            // Ending here clears canvas before cleanup and returns without reaching the tail after
            // the loop.
            if (battleOver) {
                turnActive = false;
                canvas = null;
                System.gc();
                cleanup();
                return;
            }
            // Message 21 skips enemy decay and food upkeep for this turn and calls finishPhase
            // with reason 9.
            if (canvas.messageId == 21) {
                finishPhase((byte) 9);
            } else {
                decayStatus(enemyUnits, enemyUnitCount, enemyStates);
                // Upkeep is one food per started 250 active troops. For example, 1000 troops cost
                // (999/250)+1 = 4, 1001 troops cost 5, and 0 troops still cost 1, because -1/250
                // truncates to 0.
                playerFood = (short) (playerFood - (((sumActiveTroops(playerUnits, playerUnitCount, playerStates) - 1) / 250) + 1));
                enemyFood = (short) (enemyFood - (((sumActiveTroops(enemyUnits, enemyUnitCount, enemyStates) - 1) / 250) + 1));
                // The player is checked first, so if both sides run out on the same turn only the
                // player branch runs. An empty enemy store only sets message 6 and clamps the
                // total to 0.
                if (playerFood <= 0) {
                    playerFood = 0;
                    canvas.messageId = 19;
                    finishPhase((byte) 7);
                } else if (enemyFood <= 0) {
                    enemyFood = 0;
                    canvas.messageId = 6;
                }
            }
        }
        // Reached only through the break after the player phase.
        turnActive = false;
        canvas = null;
        cleanup();
    }

    /**
     * Acts only when the leader's loyalty is exactly 100. It fills the candidate list and, if no
     * neighbouring city qualifies, the player side abandons the field. Captured enemies in state 2
     * return to 0, the leader gets state 1, and every other active player unit is retreated into
     * hiddenGenerals. activeIndex then becomes 21 and the canvas shows reason. When candidates
     * exist, only candidateIds and candidateCount change.
     */
    public final void finishPhase(byte reason) {
        if (playerUnits[0].loyalty == 100) {
            collectCandidates(battleField);
            if (candidateCount == 0) {
                gameState.battleEndType = 2;
                playerStates[0] = 1;
                for (byte i = 0; i < enemyUnitCount; i++) {
                    if (enemyStates[i] == 2) {
                        enemyStates[i] = 0;
                    }
                }
                for (byte i2 = 1; i2 < playerUnitCount; i2++) {
                    if (playerStates[i2] == 0 || playerStates[i2] > 3) {
                        playerStates[i2] = 1;
                        battleField.hiddenGenerals = GameData.appendGeneral(battleField.hiddenGenerals, battleField.hiddenCount, playerUnits[i2]);
                        battleField.hiddenCount++;
                    }
                }
                activeIndex = 21;
                canvas.messageId = reason;
            }
        }
    }

    /**
     * Only states of 4 and above change. A state above 7 first costs 100 troops, with a floor of
     * 0. States 4, 5 and 8 then reset to 0, and any other state drops by one. For example, 17
     * drains 100 troops on each of ten decays (17 down to 8) before reaching 0, while 7 goes to 6,
     * then 5, then 0 with no troop loss.
     */
    public final void decayStatus(General[] units, byte count, byte[] states) {
        for (byte i = 0; i < count; i++) {
            if (states[i] >= 4) {
                if (states[i] > 7) {
                    units[i].troops = (short) (units[i].troops - 100);
                    if (units[i].troops < 0) {
                        units[i].troops = 0;
                    }
                }
                if (states[i] == 4 || states[i] == 5 || states[i] == 8) {
                    states[i] = 0;
                } else {
                    states[i] = (byte) (states[i] - 1);
                }
            }
        }
    }

    public abstract void runEnemyTurn();

    /**
     * Reads the side bits: 0x40 alone gives 1 and 0x80 alone gives 2, matching the bits
     * applyEffect writes for player and enemy captures. A tile with neither bit, or with both,
     * gives 0.
     */
    public final int getOccupant(byte tile) {
        int flag = tile & 0xc0;
        if (flag == 64) {
            return 1;
        }
        if (flag == 128) {
            return 2;
        }
        return 0;
    }

    /**
     * Brackets troops by the thousand, with 9 and 10 thousand sharing 42. For example, 4999 troops
     * give level 4 and 28. Levels outside 0 to 10 return 0.
     */
    public final int getSoldierCapacity(short troops) {
        int level = troops / 1000;
        switch (level) {
            case 0:
                return 10;
            case 1:
                return 16;
            case 2:
                return 20;
            case 3:
                return 24;
            case 4:
                return 28;
            case 5:
                return 32;
            case 6:
                return 35;
            case 7:
                return 37;
            case 8:
                return 40;
            case 9:
            case 10:
                return 42;
            default:
                return 0;
        }
    }

    /**
     * Uses the same thousand brackets as getSoldierCapacity. At every level from 0 to 10 the cap
     * exceeds the bonus (20 over 10 up to 60 over 42), so a carried balance of 0 is never clipped.
     */
    public final byte getCommandCapacity(short troops) {
        int level = troops / 1000;
        switch (level) {
            case 0:
                return 20;
            case 1:
                return 26;
            case 2:
                return 32;
            case 3:
                return 36;
            case 4:
                return 42;
            case 5:
                return 46;
            case 6:
                return 51;
            case 7:
                return 53;
            case 8:
                return 58;
            case 9:
            case 10:
                return 60;
            default:
                return 0;
        }
    }

    /**
     * Any side bit makes a tile cost 100. Otherwise the terrain in the low five bits is looked up
     * per move type: terrain 2 costs 6 for all three types, and terrain 6 costs 5, 6 and 3 for
     * types 1, 3 and 2. Terrain above 12 or any other move type also costs 100.
     */
    public final int getMoveCost(byte tile, byte moveType) {
        if ((tile & 0xc0) != 0) {
            return 100;
        }
        byte terrain = (byte) (tile & 0x1f);
        if (moveType == 1) {
            switch (terrain) {
                case 0:
                case 1:
                case 3:
                case 4:
                    return 2;
                case 2:
                    return 6;
                case 5:
                    return 5;
                case 6:
                    return 5;
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                    return 5;
            }
        } else if (moveType == 3) {
            switch (terrain) {
                case 0:
                case 1:
                case 3:
                case 4:
                    return 3;
                case 2:
                    return 6;
                case 5:
                    return 5;
                case 6:
                    return 6;
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                    return 3;
            }
        } else if (moveType == 2) {
            switch (terrain) {
                case 0:
                case 1:
                case 3:
                case 4:
                    return 3;
                case 2:
                    return 6;
                case 5:
                    return 5;
                case 6:
                    return 3;
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                    return 6;
            }
        }
        return 100;
    }

    /**
     * Thresholds are tested from the top and the first match wins. For example, intellect 95 at
     * level 3 fails the level-4 rule and gets 10, while intellect 95 at level 4 gets 12.
     */
    public final byte getSkillCount(General general) {
        byte intellect = general.intellect;
        byte level = general.level;
        if (intellect >= 99 && level >= 8) {
            return 16;
        }
        if (intellect >= 98 && level >= 7) {
            return 15;
        }
        if (intellect >= 97 && level >= 5) {
            return 14;
        }
        if (intellect >= 93 && level >= 4) {
            return 12;
        }
        if (intellect >= 85) {
            return 10;
        }
        if (intellect >= 80) {
            return 8;
        }
        if (intellect >= 60) {
            return 6;
        }
        if (intellect >= 40) {
            return 4;
        }
        return 2;
    }

    /**
     * Costs range from 4 to 12 for skill types 0 to 15; any other type falls back to 100.
     */
    public final byte getSkillCost(byte skillType) {
        switch (skillType) {
            case 0:
            case 3:
                return 6;
            case 1:
                return 5;
            case 2:
                return 4;
            case 4:
                return 7;
            case 5:
            case 6:
            case 7:
            case 13:
                return 8;
            case 8:
            case 10:
            case 11:
            case 12:
            case 15:
                return 10;
            case 9:
                return 9;
            case 14:
                return 12;
            default:
                return 100;
        }
    }

    // Result packs the effect type in the top byte, stamina loss in bits 16-23 and the amount in the low 16 bits.
    public final int computeBattleEffect(General attacker, General defender, byte skillType, short targetFood) {
        int difficulty = 0;
        // Skill 8 works only against a general who is in neither side's slot 0, and only when
        // checkThreat passes. Success packs type 5 with no amount and no roll; failure returns -1.
        if (skillType == 8) {
            if (defender.id != playerUnits[0].id && defender.id != enemyUnits[0].id && GameData.rules.checkThreat(attacker, defender)) {
                return 83886080;
            }
            return -1;
        }
        // Skill 11 always returns type 10 with no amount and no roll.
        if (skillType == 11) {
            return 167772160;
        }
        // Each skill gets a difficulty; a higher value makes the random test below harder to pass.
        switch (skillType) {
            case 0:
            case 1:
                difficulty = 40;
                break;
            case 2:
            case 7:
            case 9:
                difficulty = 56;
                break;
            case 3:
            case 4:
            case 5:
                difficulty = 48;
                break;
            case 6:
            case 10:
            case 12:
            case 13:
                difficulty = 64;
                break;
            case 14:
            case 15:
                difficulty = 72;
                break;
        }
        // Level difference scales by the stronger side's intellect. For example, attacker
        // intellect 80 at level 5 against intellect 60 at level 3 gives 80+16-60 = 36. The same
        // generals with the levels swapped give 20-12 = 8.
        int score = attacker.level >= defender.level
                ? attacker.intellect + (((attacker.level - defender.level) * attacker.intellect) / 10) - defender.intellect
                : (attacker.intellect - defender.intellect) - (((defender.level - attacker.level) * defender.intellect) / 10);

        // If score is at least difficulty the skill always lands; otherwise it lands when a
        // random number below difficulty is under score. For example, with difficulty 40 and score 10, about
        // a quarter of tries succeed.
        if (score < difficulty && Math.abs(GameData.rules.random.nextInt()) % difficulty >= score) {
            return -1;
        }
        // nextInt() % 4 lies between -3 and 3, so the loss is 17 to 23. The cap at health-1 keeps
        // the defender's health above zero.
        int staminaLoss = 20 + (GameData.rules.random.nextInt() % 4);
        if (staminaLoss >= defender.health) {
            staminaLoss = defender.health - 1;
        }
        int encoded = (staminaLoss << 16);
        // Skill 1 returns type 2 with only the stamina loss and no amount.
        if (skillType == 1) {
            return encoded | 0x2000000;
        }
        // Each category is a type in the top byte: 16777216 is 1<<24 for troop loss, 50331648 is
        // 3<<24 for food, 67108864 is 4<<24 for troops plus stamina, and 100663296 is 6<<24 for
        // troop loss with splash. Skills 2, 10 and 15 return types 7, 8 and 9 directly, with no
        // amount.
        int category = 0;
        switch (skillType) {
            case 0:
            case 3:
            case 4:
            case 7:
                score = 100;
                category = 16777216;
                break;
            case 2:
                return 117440512;
            case 5:
                score = 160;
                category = 50331648;
                break;
            case 6:
                score = 150;
                category = 100663296;
                break;
            case 9:
                score = 150;
                category = 67108864;
                break;
            case 10:
                return 134217728;
            case 12:
                score = 180;
                category = 100663296;
                break;
            case 13:
            case 14:
                score = 200;
                category = 100663296;
                break;
            case 15:
                return 150994944;
        }
        if (attacker.level > defender.level) {
            // Below a 10-level gap the division yields 0, so the base simply doubles; for example,
            // 100 becomes 200. A gap of 10 or more triples it.
            score = score + score * (1 + ((attacker.level - defender.level) / 10));
        }
        // The random term lies between -29 and 29, so a base of 200 gives 171 to 229. The result
        // is then capped by the target's food for skill 5, or by the defender's troops for every
        // other skill.
        int damage = score + (GameData.rules.random.nextInt() % 30);
        if (skillType == 5) {
            if (damage > targetFood) {
                damage = targetFood;
            }
        } else if (damage > defender.troops) {
            damage = defender.troops;
        }
        // Only skill 9 carries the stamina loss together with its amount.
        if (skillType == 9) {
            damage |= encoded;
        }
        return damage | category;
    }

    /**
     * Unpacks the same fields as applyEffect and picks the text by skill type. Types without a
     * case leave message as it was.
     */
    public final void setResultMessage(int packed, byte skillType) {
        short amount = (short) (packed & 65535);
        byte staminaLoss = (byte) ((packed >> 16) & 255);
        switch (skillType) {
            case 0:
            case 3:
            case 4:
            case 6:
            case 7:
            case 12:
            case 13:
            case 14:
                message = new StringBuffer().append("士兵数减少 ").append(amount).toString();
                break;
            case 1:
                message = new StringBuffer().append("武将体力减少 ").append(staminaLoss).toString();
                break;
            case 2:
                message = "军队中计被困";
                break;
            case 5:
                message = new StringBuffer().append("粮食减少 ").append(amount).toString();
                break;
            case 8:
                message = "成功笼络武将!";
                break;
            case 9:
                message = new StringBuffer().append("将体力减少 ").append(staminaLoss).append(",兵数减少 ").append(amount).toString();
                break;
            case 10:
                message = "军队中计, 被困三天";
                break;
            case 11:
                message = "军队埋伏完毕!";
                break;
            case 15:
                message = "奇门遁甲施展成功!";
                break;
        }
    }

    /**
     * unit is the target, states is the target side's state array, targetIndex is a slot on the
     * target side and sourceIndex a slot on the acting side. isPlayerTurn decides which side is
     * which. A failed roll of -1 decodes to type -1, matches no case and changes nothing.
     */
    public final void applyEffect(General unit, byte[] states, byte targetIndex, byte sourceIndex, int packed, boolean isPlayerTurn) {
        short amount = (short) (packed & 65535);
        byte staminaLoss = (byte) ((packed >> 16) & 255);
        byte type = (byte) ((packed >> 24) & 255);
        switch (type) {
            case 1:
                // No clamp is applied here; computeBattleEffect has already capped the amount at
                // the defender's troops.
                unit.troops = (short) (unit.troops - amount);
                break;
            case 2:
                unit.health = (byte) (unit.health - staminaLoss);
                break;
            // Food loss always hits the side that did not act: enemy food on the player's turn,
            // player food otherwise.
            case 3:
                if (isPlayerTurn) {
                    enemyFood = (short) (enemyFood - amount);
                } else {
                    playerFood = (short) (playerFood - amount);
                }
                break;
            case 4:
                unit.troops = (short) (unit.troops - amount);
                unit.health = (byte) (unit.health - staminaLoss);
                break;
            // A captured unit becomes state 3 on its own side and moves to the capturer's arrays,
            // up to 10 slots. If the capturer's side is full, it goes to the field's hiddenGenerals
            // instead. The grid occupant bits are rewritten to the new side.
            case 5:
                states[targetIndex] = 3;
                if (isPlayerTurn) {
                    if (playerUnitCount == 10) {
                        battleField.hiddenGenerals = GameData.appendGeneral(battleField.hiddenGenerals, battleField.hiddenCount, unit);
                        battleField.hiddenCount = (byte) (battleField.hiddenCount + 1);
                        TileGrid.grid[enemyPositions[targetIndex].y][enemyPositions[targetIndex].x] = (byte) (TileGrid.grid[enemyPositions[targetIndex].y][enemyPositions[targetIndex].x] & 0x3f);
                    } else {
                        playerUnits[playerUnitCount] = enemyUnits[targetIndex];
                        playerPositions[playerUnitCount] = enemyPositions[targetIndex];
                        playerStates[playerUnitCount] = 0;
                        TileGrid.grid[enemyPositions[targetIndex].y][enemyPositions[targetIndex].x] = (byte) (TileGrid.grid[enemyPositions[targetIndex].y][enemyPositions[targetIndex].x] & 0x3f);
                        // Clearing both side bits and then setting 0x40 makes the tile read as
                        // player-occupied in getOccupant. The captured unit stays on its cell.
                        TileGrid.grid[enemyPositions[targetIndex].y][enemyPositions[targetIndex].x] = (byte) (TileGrid.grid[enemyPositions[targetIndex].y][enemyPositions[targetIndex].x] | 0x40);
                        playerUnitCount = (byte) (playerUnitCount + 1);
                    }
                } else if (enemyUnitCount == 10) {
                    battleField.hiddenGenerals = GameData.appendGeneral(battleField.hiddenGenerals, battleField.hiddenCount, unit);
                    battleField.hiddenCount = (byte) (battleField.hiddenCount + 1);
                    TileGrid.grid[playerPositions[targetIndex].y][playerPositions[targetIndex].x] = (byte) (TileGrid.grid[playerPositions[targetIndex].y][playerPositions[targetIndex].x] & 0x3f);
                } else {
                    enemyUnits[enemyUnitCount] = playerUnits[targetIndex];
                    enemyPositions[enemyUnitCount].x = playerPositions[targetIndex].x;
                    enemyPositions[enemyUnitCount].y = playerPositions[targetIndex].y;
                    TileGrid.grid[playerPositions[targetIndex].y][playerPositions[targetIndex].x] = (byte) (TileGrid.grid[playerPositions[targetIndex].y][playerPositions[targetIndex].x] & 0x3f);
                    // The same rewrite as above, with 0x80 marking the tile as enemy-occupied.
                    TileGrid.grid[playerPositions[targetIndex].y][playerPositions[targetIndex].x] = (byte) (TileGrid.grid[playerPositions[targetIndex].y][playerPositions[targetIndex].x] | 0x80);
                    enemyStates[enemyUnitCount] = 0;
                    enemyUnitCount = (byte) (enemyUnitCount + 1);
                }
                break;
            case 6:
                // The target loses the amount without a clamp. Each active unit on its side at
                // Manhattan distance 1 also loses it, with a floor of zero. The target sits at
                // distance 0, so it is never hit twice.
                unit.troops = (short) (unit.troops - amount);
                if (isPlayerTurn) {
                    for (byte i = 0; i < enemyUnitCount; i++) {
                        if ((enemyStates[i] <= 0 || enemyStates[i] >= 4) && (Math.abs(enemyPositions[i].x - enemyPositions[targetIndex].x) + Math.abs(enemyPositions[i].y - enemyPositions[targetIndex].y)) == 1) {
                            if (enemyUnits[i].troops >= amount) {
                                enemyUnits[i].troops = (short) (enemyUnits[i].troops - amount);
                            } else {
                                enemyUnits[i].troops = 0;
                            }
                        }
                    }
                } else {
                    for (byte j = 0; j < playerUnitCount; j++) {
                        if ((playerStates[j] <= 0 || playerStates[j] >= 4) && (Math.abs(playerPositions[j].x - playerPositions[targetIndex].x) + Math.abs(playerPositions[j].y - playerPositions[targetIndex].y)) == 1) {
                            if (playerUnits[j].troops >= amount) {
                                playerUnits[j].troops = (short) (playerUnits[j].troops - amount);
                            } else {
                                playerUnits[j].troops = 0;
                            }
                        }
                    }
                }
                break;
            case 7:
                // State 4 resets to 0 on the next decayStatus.
                states[targetIndex] = 4;
                break;
            case 8:
                // State 7 spreads to the target's active orthogonal neighbours and lasts three
                // decays: 7 to 6, 6 to 5, then 5 to 0.
                states[targetIndex] = 7;
                if (isPlayerTurn) {
                    for (byte k = 0; k < enemyUnitCount; k++) {
                        if ((enemyStates[k] <= 0 || enemyStates[k] >= 4) && (Math.abs(enemyPositions[k].x - enemyPositions[targetIndex].x) + Math.abs(enemyPositions[k].y - enemyPositions[targetIndex].y)) == 1) {
                            enemyStates[k] = 7;
                        }
                    }
                } else {
                    for (byte k2 = 0; k2 < playerUnitCount; k2++) {
                        if ((playerStates[k2] <= 0 || playerStates[k2] >= 4) && (Math.abs(playerPositions[k2].x - playerPositions[targetIndex].x) + Math.abs(playerPositions[k2].y - playerPositions[targetIndex].y)) == 1) {
                            playerStates[k2] = 7;
                        }
                    }
                }
                break;
            case 9:
                // State 17 drains 100 troops on each of ten decays before resetting; see
                // decayStatus.
                states[targetIndex] = 17;
                break;
            case 11:
                // The splash is centred on the acting unit's cell at sourceIndex rather than on a
                // target, hitting opponents adjacent to it, with a floor of zero.
                if (isPlayerTurn) {
                    for (byte k3 = 0; k3 < enemyUnitCount; k3++) {
                        if ((enemyStates[k3] <= 0 || enemyStates[k3] >= 4) && (Math.abs(playerPositions[sourceIndex].x - enemyPositions[k3].x) + Math.abs(playerPositions[sourceIndex].y - enemyPositions[k3].y)) == 1) {
                            if (enemyUnits[k3].troops >= amount) {
                                enemyUnits[k3].troops = (short) (enemyUnits[k3].troops - amount);
                            } else {
                                enemyUnits[k3].troops = 0;
                            }
                        }
                    }
                } else {
                    for (byte l = 0; l < playerUnitCount; l++) {
                        if ((playerStates[l] <= 0 || playerStates[l] >= 4) && (Math.abs(enemyPositions[sourceIndex].x - playerPositions[l].x) + Math.abs(enemyPositions[sourceIndex].y - playerPositions[l].y)) == 1) {
                            if (playerUnits[l].troops >= amount) {
                                playerUnits[l].troops = (short) (playerUnits[l].troops - amount);
                            } else {
                                playerUnits[l].troops = 0;
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Checks faction slots 1 to 8 and returns the factionId stored in the first slot whose owner
     * matches. Slot 0 is never checked, and -1 means no match.
     */
    public final byte findFactionIndex(short ownerId) {
        for (byte i = 1; i < 9; i++) {
            if (GameData.factions[i].ownerId == ownerId) {
                return GameData.factions[i].factionId;
            }
        }
        return -1;
    }

    /**
     * A square test on both axes. For example, cells (2,3) and (7,5) differ by 5 and 2, so they
     * are within range 5 but not within range 4.
     */
    public final boolean isWithinRange(Cell a, Cell b, int range) {
        return Math.abs(a.x - b.x) <= range && Math.abs(a.y - b.y) <= range;
    }

    /**
     * allyAttacking makes the player side the attacker, and the two indexes point into the
     * attacker's and defender's position arrays. The pair must lie within the 5-tile square. After
     * that, the defender's terrain lists the allowed skills, and skills 13, 9 and 14 have extra
     * checks after the switch. For example, skill 0 is allowed against a defender on terrain 3 but
     * not against one on terrain 2.
     */
    public final boolean canUseSkill(int attackerIndex, int defenderIndex, byte skillId, boolean allyAttacking) {
        Cell[] attackerCells = allyAttacking ? playerPositions : enemyPositions;
        Cell[] defenderCells = allyAttacking ? enemyPositions : playerPositions;
        byte attackCol = attackerCells[attackerIndex].x;
        byte attackRow = attackerCells[attackerIndex].y;
        byte defenseCol = defenderCells[defenderIndex].x;
        byte defenseRow = defenderCells[defenderIndex].y;

        // Only the low five terrain bits are compared; the side bits are masked off.
        byte attackerTerrain = (byte) (TileGrid.grid[attackRow][attackCol] & 0x1f);
        byte defenderTerrain = (byte) (TileGrid.grid[defenseRow][defenseCol] & 0x1f);

        if (!isWithinRange(attackerCells[attackerIndex], defenderCells[defenderIndex], 5)) {
            return false;
        }

        switch (defenderTerrain) {
            case 0:
            case 1:
            case 3:
            case 4:
                if (skillId == 0 || skillId == 8 || skillId == 15) {
                    return true;
                }
                break;
            case 2:
                if (skillId == 7 && isWithinRange(attackerCells[attackerIndex], defenderCells[defenderIndex], 1)) {
                    return true;
                }
                break;
            case 5:
                if ((skillId >= 0 && skillId <= 3) || skillId == 5 || skillId == 8 || skillId == 15) {
                    return true;
                }
                break;
            case 6:
                if (skillId == 4 || skillId == 8) {
                    return true;
                }
                // Bit 0 of the mask requires the defender to have an orthogonal neighbour from its
                // own side.
                if ((skillId == 10 || skillId == 12) && (getAdjacencyMask(defenseCol, defenseRow) & 1) != 0) {
                    return true;
                }
                break;
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                if ((skillId >= 1 && skillId <= 3) || skillId == 8 || skillId == 15) {
                    return true;
                }
                if (skillId == 6 && (getAdjacencyMask(defenseCol, defenseRow) & 1) != 0 && isWithinRange(attackerCells[attackerIndex], defenderCells[defenderIndex], 1)) {
                    return true;
                }
                break;
        }

        // Skill 13 needs the attacker on terrain 2. Skill 9 needs the attacker on terrain 7 to 12
        // and the defender off terrain 2. Both also need the pair to be within one tile.
        if ((skillId == 13 && attackerTerrain == 2) || (skillId == 9 && attackerTerrain >= 7 && attackerTerrain <= 12 && defenderTerrain != 2)) {
            if (isWithinRange(attackerCells[attackerIndex], defenderCells[defenderIndex], 1)) {
                return true;
            }
        }

        if (skillId == 14 && defenderTerrain >= 5 && defenderTerrain <= 12 && (getAdjacencyMask(defenseCol, defenseRow) & 1) != 0) {
            return true;
        }

        return false;
    }

    // Bit 4: a neighbouring tile holds the other side; bit 0: a neighbouring tile holds the same side.
    public final byte getAdjacencyMask(byte col, byte row) {
        byte result = 0;
        if (col > 0) {
            if (((TileGrid.grid[row][col] | TileGrid.grid[row][col - 1]) & 0xc0) == 192) {
                result = 16;
            } else if ((TileGrid.grid[row][col] & TileGrid.grid[row][col - 1] & 0xc0) != 0) {
                result = 1;
            }
        }

        if (col < TileGrid.cols - 1) {
            if (((TileGrid.grid[row][col] | TileGrid.grid[row][col + 1]) & 0xc0) == 192) {
                result = (byte) (result | 16);
            } else if ((TileGrid.grid[row][col] & TileGrid.grid[row][col + 1] & 0xc0) != 0) {
                result = (byte) (result | 1);
            }
        }

        if (row > 0) {
            if (((TileGrid.grid[row][col] | TileGrid.grid[row - 1][col]) & 0xc0) == 192) {
                result = (byte) (result | 16);
            } else if ((TileGrid.grid[row][col] & TileGrid.grid[row - 1][col] & 0xc0) != 0) {
                result = (byte) (result | 1);
            }
        }

        if (row < TileGrid.rows - 1) {
            if (((TileGrid.grid[row][col] | TileGrid.grid[row + 1][col]) & 0xc0) == 192) {
                result = (byte) (result | 16);
            } else if ((TileGrid.grid[row][col] & TileGrid.grid[row + 1][col] & 0xc0) != 0) {
                result = (byte) (result | 1);
            }
        }
        return result;
    }

    /**
     * Gives the field the same array reference and count, and recounts its troops through
     * GameData.sumSoldiers.
     */
    public final void setBattleUnits(byte[] states, General[] units, byte count) {
        battleField.troops = 0;
        battleField.troops = GameData.sumSoldiers(units, count);
        battleField.generalCount = count;
        battleField.generals = units;
    }

    /**
     * Finds the first unit on the chosen side whose id matches, sets its state to 1 and clears its
     * side bits. An unknown id changes nothing.
     */
    public final void markUnitRetreated(General unit, boolean isPlayerUnit) {
        if (!isPlayerUnit) {
            for (byte i = 0; i < enemyUnitCount; i++) {
                if (enemyUnits[i].id == unit.id) {
                    enemyStates[i] = 1;
                    TileGrid.grid[enemyPositions[i].y][enemyPositions[i].x] = (byte) (TileGrid.grid[enemyPositions[i].y][enemyPositions[i].x] & 0x3f);
                    return;
                }
            }
        } else {
            for (byte i2 = 0; i2 < playerUnitCount; i2++) {
                if (playerUnits[i2].id == unit.id) {
                    playerStates[i2] = 1;
                    TileGrid.grid[playerPositions[i2].y][playerPositions[i2].x] = (byte) (TileGrid.grid[playerPositions[i2].y][playerPositions[i2].x] & 0x3f);
                    return;
                }
            }
        }
    }

    /**
     * If the player leader in slot 0 falls, the player drops its supplies, forces a retreat and
     * frees enemy units in state 2. It then starts the retreat walk at the first active player
     * slot from 1. If there is none, activeIndex becomes 21 and handleResult ends the battle;
     * otherwise the retreat menu opens for that unit.
     */
    public final void markUnitKilled(General unit, boolean isPlayerUnit) {
        if (isPlayerUnit) {
            if (unit.id == playerUnits[0].id) {
                playerStates[0] = 3;
                TileGrid.grid[playerPositions[0].y][playerPositions[0].x] = (byte) (TileGrid.grid[playerPositions[0].y][playerPositions[0].x] & 0x3f);
                suppliesLeftBehind = true;
                canvas.retreatForced = true;
                // battleEndType changes only when the fallen leader's id equals playerFaction.
                if (playerUnits[0].id == playerFaction) {
                    gameState.battleEndType = 2;
                }
                for (byte i = 0; i < enemyUnitCount; i++) {
                    if (enemyStates[i] == 2) {
                        enemyStates[i] = 0;
                    }
                }
                activeIndex = 1;
                byte i2 = 1;
                while (true) {
                    if (i2 >= playerUnitCount) {
                        break;
                    }
                    if (playerStates[i2] == 0 || playerStates[i2] > 3) {
                        activeIndex = i2;
                        break;
                    } else {
                        i2++;
                    }
                }
                if (i2 == playerUnitCount) {
                    activeIndex = 21;
                    handleResult(isPlayerUnit);
                    return;
                } else {
                    canvas.selectedGeneral = playerUnits[activeIndex];
                    canvas.openRetreatMenu();
                    return;
                }
            }
            // Non-leader player units are searched from slot 1, because slot 0 was handled above.
            for (byte i3 = 1; i3 < playerUnitCount; i3++) {
                if (playerUnits[i3].id == unit.id) {
                    playerStates[i3] = 3;
                    TileGrid.grid[playerPositions[i3].y][playerPositions[i3].x] = (byte) (TileGrid.grid[playerPositions[i3].y][playerPositions[i3].x] & 0x3f);
                    return;
                }
            }
            return;
        }
        // If the enemy leader falls, player units in slot 1 and above that are in state 2 return
        // to 0, and message 5 is shown. No retreat walk starts.
        if (unit.id == enemyUnits[0].id) {
            enemyStates[0] = 3;
            TileGrid.grid[enemyPositions[0].y][enemyPositions[0].x] = (byte) (TileGrid.grid[enemyPositions[0].y][enemyPositions[0].x] & 0x3f);
            for (byte i4 = 1; i4 < playerUnitCount; i4++) {
                if (playerStates[i4] == 2) {
                    playerStates[i4] = 0;
                }
            }
            canvas.messageId = 5;
            return;
        }
        for (byte i5 = 1; i5 < enemyUnitCount; i5++) {
            if (enemyUnits[i5].id == unit.id) {
                enemyStates[i5] = 3;
                TileGrid.grid[enemyPositions[i5].y][enemyPositions[i5].x] = (byte) (TileGrid.grid[enemyPositions[i5].y][enemyPositions[i5].x] & 0x3f);
                return;
            }
        }
    }

    /**
     * Same flow as markUnitKilled, but uses state 2, which advanceRetreat later treats as
     * captured by the enemy.
     */
    public final void markUnitCaptured(General unit, boolean isPlayerUnit) {
        if (isPlayerUnit) {
            if (unit.id == playerUnits[0].id) {
                playerStates[0] = 2;
                TileGrid.grid[playerPositions[0].y][playerPositions[0].x] = (byte) (TileGrid.grid[playerPositions[0].y][playerPositions[0].x] & 0x3f);
                suppliesLeftBehind = true;
                canvas.retreatForced = true;
                // Unlike markUnitKilled, a captured player leader leaves gameState.battleEndType
                // untouched.
                for (byte i = 0; i < enemyUnitCount; i++) {
                    if (enemyStates[i] == 2) {
                        enemyStates[i] = 0;
                    }
                }
                activeIndex = 1;
                byte i2 = 1;
                while (true) {
                    if (i2 >= playerUnitCount) {
                        break;
                    }
                    if (playerStates[i2] == 0 || playerStates[i2] > 3) {
                        activeIndex = i2;
                        break;
                    } else {
                        i2++;
                    }
                }
                if (i2 == playerUnitCount) {
                    activeIndex = 21;
                    handleResult(isPlayerUnit);
                    return;
                } else {
                    canvas.selectedGeneral = playerUnits[activeIndex];
                    canvas.openRetreatMenu();
                    return;
                }
            }
            for (byte i3 = 1; i3 < playerUnitCount; i3++) {
                if (playerUnits[i3].id == unit.id) {
                    playerStates[i3] = 2;
                    TileGrid.grid[playerPositions[i3].y][playerPositions[i3].x] = (byte) (TileGrid.grid[playerPositions[i3].y][playerPositions[i3].x] & 0x3f);
                    return;
                }
            }
            return;
        }
        if (unit.id == enemyUnits[0].id) {
            enemyStates[0] = 2;
            TileGrid.grid[enemyPositions[0].y][enemyPositions[0].x] = (byte) (TileGrid.grid[enemyPositions[0].y][enemyPositions[0].x] & 0x3f);
            for (byte i4 = 1; i4 < playerUnitCount; i4++) {
                if (playerStates[i4] == 2) {
                    playerStates[i4] = 0;
                }
            }
            canvas.messageId = 5;
            return;
        }
        for (byte i5 = 1; i5 < enemyUnitCount; i5++) {
            if (enemyUnits[i5].id == unit.id) {
                enemyStates[i5] = 2;
                TileGrid.grid[enemyPositions[i5].y][enemyPositions[i5].x] = (byte) (TileGrid.grid[enemyPositions[i5].y][enemyPositions[i5].x] & 0x3f);
                return;
            }
        }
    }

    /**
     * Builds a fresh list of neighbouring cities that are either owned by the player faction with
     * fewer than 10 generals, or unowned (ownerId 0). For example, neighbours A (player, 9
     * generals), B (other owner) and C (unowned) give [A, C, -1] with a count of 2.
     */
    public final void collectCandidates(City city) {
        candidateIds = new byte[8];
        byte count = 0;
        for (byte i = 0; i < city.neighbourCount; i++) {
            byte cityId = city.neighbourIds[i];
            if ((playerFaction == GameData.cities[cityId].ownerId && GameData.cities[cityId].generalCount < 10) || GameData.cities[cityId].ownerId == 0) {
                candidateIds[count++] = cityId;
            }
        }
        // The -1 after the last candidate means that a retreatIndex equal to candidateCount reads
        // -1, which sendUnitToCity treats as no city.
        candidateIds[count] = -1;
        candidateCount = count;
    }

    /**
     * Adds the general to the city and its troop total. An unowned city is claimed for the faction
     * matching ownerId.
     */
    public final void addUnitToCity(General general, byte cityIndex, short ownerId) {
        // Appends at generalCount, so the caller must make sure the city has room;
        // collectCandidates admits player cities only while they hold fewer than 10 generals.
        City city = GameData.cities[cityIndex];
        city.generals[city.generalCount] = general;
        city.generalCount = (byte) (city.generalCount + 1);
        city.troops = (short) (city.troops + general.troops);
        // An unowned city is added to the faction's city list, takes its owner and name, and makes
        // this general governor.
        if (city.ownerId == 0) {
            Faction faction = GameData.factions[findFactionIndex(ownerId)];
            faction.cities[faction.cityCount] = city;
            faction.cityCount = (byte) (faction.cityCount + 1);
            city.ownerId = faction.ownerId;
            city.lordName = faction.name;
            city.governorId = general.id;
            city.governorName = general.name;
        } else if (city.ownerId == general.id) {
            city.governorId = general.id;
            city.governorName = general.name;
            GameData.rules.moveLeaderFirst(city);
        }
    }

    /**
     * A positive city index sends the unit to that city; otherwise it joins this field's hiddenGenerals.
     * In both cases its tile is cleared.
     */
    public final void sendUnitToCity(General general, byte cityIndex, boolean isPlayerUnit) {
        if (cityIndex > 0) {
            if (isPlayerUnit) {
                addUnitToCity(general, cityIndex, playerFaction);
            } else {
                addUnitToCity(general, cityIndex, enemyFaction);
            }
        } else {
            battleField.hiddenGenerals = GameData.appendGeneral(battleField.hiddenGenerals, battleField.hiddenCount, general);
            battleField.hiddenCount = (byte) (battleField.hiddenCount + 1);
        }
        // Retreating sets state 1 and clears the unit's tile. Resetting retreatIndex starts the
        // next unit's choice at the first candidate.
        markUnitRetreated(general, isPlayerUnit);
        canvas.retreatIndex = 0;
    }

    /**
     * Returns true while another unit still needs a choice on the canvas, and false after the
     * final settlement.
     */
    public final boolean advanceRetreat() {
        // Only when the leader moves to a real city do the player's food and money go with it,
        // each capped at 9999. Picking the -1 slot skips this.
        if (activeIndex == 0 && candidateCount != canvas.retreatIndex) {
            GameData.cities[candidateIds[canvas.retreatIndex]].food += playerFood;
            GameData.cities[candidateIds[canvas.retreatIndex]].money += playerMoney;
            if (GameData.cities[candidateIds[canvas.retreatIndex]].food > 9999) {
                GameData.cities[candidateIds[canvas.retreatIndex]].food = 9999;
            }
            if (GameData.cities[candidateIds[canvas.retreatIndex]].money > 9999) {
                GameData.cities[candidateIds[canvas.retreatIndex]].money = 9999;
            }
        }
        // For example, with 4 player and 3 enemy units, activeIndex 0 to 3 selects player slots
        // and 4 to 6 selects enemy slots 0 to 2.
        if (activeIndex < playerUnitCount) {
            sendUnitToCity(playerUnits[activeIndex], candidateIds[canvas.retreatIndex], true);
            activeIndex = (byte) (activeIndex + 1);
        } else if (activeIndex < playerUnitCount + enemyUnitCount) {
            sendUnitToCity(enemyUnits[activeIndex - playerUnitCount], candidateIds[canvas.retreatIndex], true);
            activeIndex = (byte) (activeIndex + 1);
        }
        // Skips to the next active player unit, shows it and returns so the player can choose its
        // destination.
        while (activeIndex < playerUnitCount) {
            if (playerStates[activeIndex] == 0 || playerStates[activeIndex] > 3) {
                canvas.selectedGeneral = playerUnits[activeIndex];
                canvas.repaint();
                return true;
            }
            activeIndex = (byte) (activeIndex + 1);
        }
        // Next come enemy units in state 2, one at a time, each with its loyalty randomized before
        // it is shown.
        while (activeIndex < playerUnitCount + enemyUnitCount) {
            if (enemyStates[activeIndex - playerUnitCount] == 2) {
                canvas.selectedGeneral = enemyUnits[activeIndex - playerUnitCount];
                GameData.rules.randomizeLoyalty(canvas.selectedGeneral);
                canvas.repaint();
                return true;
            }
            activeIndex = (byte) (activeIndex + 1);
        }
        // Only active enemies stay; player units in state 2 join them up to 10, and the rest
        // go to hiddenGenerals.
        General[] remaining = new General[10];
        byte count = 0;
        for (byte i3 = 0; i3 < enemyUnitCount; i3++) {
            if (enemyStates[i3] == 0 || enemyStates[i3] > 3) {
                remaining[count++] = enemyUnits[i3];
            }
        }
        enemyUnits = remaining;
        enemyUnitCount = count;
        for (byte i4 = 0; i4 < playerUnitCount; i4++) {
            if (playerStates[i4] == 2) {
                if (enemyUnitCount < 10) {
                    GameData.rules.randomizeLoyalty(playerUnits[i4]);
                    enemyUnits[enemyUnitCount] = playerUnits[i4];
                    enemyUnitCount = (byte) (enemyUnitCount + 1);
                } else {
                    battleField.hiddenGenerals = GameData.appendGeneral(battleField.hiddenGenerals, battleField.hiddenCount, playerUnits[i4]);
                    battleField.hiddenCount = (byte) (battleField.hiddenCount + 1);
                }
            }
        }
        // The field keeps the enemy's money and food. If the player dropped its supplies, those
        // are added too, each capped at 9999.
        battleField.money = enemyMoney;
        battleField.food = enemyFood;
        if (suppliesLeftBehind) {
            battleField.money = (short) (battleField.money + playerMoney);
            battleField.food = (short) (battleField.food + playerFood);
            if (battleField.money > 9999) {
                battleField.money = 9999;
            }
            if (battleField.food > 9999) {
                battleField.food = 9999;
            }
        }
        // The surviving enemies become the field's garrison. battleOver lets run leave its loop,
        // and the retreat view is closed.
        setBattleUnits(enemyStates, enemyUnits, enemyUnitCount);
        battleOver = true;
        canvas.showingRetreat = false;
        return false;
    }

    /**
     * Called with true by markUnitKilled and markUnitCaptured when no player unit is left to
     * retreat.
     */
    public abstract void handleResult(boolean playerLost);

    /**
     * run calls this last, after it has cleared canvas.
     */
    public abstract void cleanup();

    public abstract boolean handleAction(byte unitIndex);

    /**
     * Set outside run and read after each wake-up: 0 ends the player phase, 1 opens the weapon
     * shop and 3 opens the market. returnToBattle copies it into canvas.messageId.
     */
    public byte pendingAction = 0;
    public byte columnSign = 1;
    public byte rowSign = 1;
    public boolean playerDefending;
    public byte enemyHorizontalSide = 1;
    public byte enemyVerticalSide = 1;
}

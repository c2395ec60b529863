/*
 * Drives the game end to end through the Handset harness: each case starts a new game as ruler 7,
 * presses keys, reads and sets fields by dotted paths such as "enemyUnits.0", and polls with
 * deadlines until threads or screens reach the expected state. The cases cover marching, the grid
 * battle, the 16 × 7 skirmish, the duel, tactics, retreats, food, the month limit and defence
 * against a faction-3 attack. Helpers near the end build these steps from one another: battle
 * calls march, attack calls free and aim, and awaitAttackOn15 calls prepareAttackOn15 and march.
 * Battle positions come from the dice, so cells are read from the engine instead of being fixed.
 */
package evsaria;

import static evsaria.Handset.*;
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The war command (军事/战争) played as ruler 7 from 成都 (city 15): 14 is empty, 11 belongs to
 * faction 3. Battle positions vary with the dice, so units are found by reading the engine.
 */
public class BattleTest {

    /**
     * An empty target city is taken without a fight: the general moves, 100 food moves with him
     * and money stays put.
     */
    @Test
    public void marchTakesAnEmptyCity() {
        Handset h = newGame(7);
        // The before-values let the assertions show that exactly 100 food moved and that money did
        // not change.
        int food15 = h.num("GameData.cities.15.food"), food14 = h.num("GameData.cities.14.food");
        int money15 = h.num("GameData.cities.15.money"), money14 = h.num("GameData.cities.14.money");
        int generals = h.num("GameData.cities.15.generalCount");
        // List index 1 is the general march(h, 14, 1) sends, and assertSame checks it is the same
        // object that arrives.
        Object general = h.stat("GameData.cities.15.generals.1");
        march(h, 14, 1);
        // With nobody to fight, a result screen comes up instead of the battle grid.
        assertEquals("ResultCanvas3", h.screen());
        h.keys(FIRE);
        assertEquals(1, h.num("GameData.cities.14.ownerId"));
        assertEquals(1, h.num("GameData.cities.14.generalCount"));
        assertSame(general, h.stat("GameData.cities.14.generals.0"));
        assertEquals(food14 + 100, h.num("GameData.cities.14.food"));
        assertEquals(food15 - 100, h.num("GameData.cities.15.food"));
        assertEquals(money14, h.num("GameData.cities.14.money"));
        assertEquals(money15, h.num("GameData.cities.15.money"));
        assertEquals(generals - 1, h.num("GameData.cities.15.generalCount"));
    }

    /**
     * A killed enemy leader ends the grid battle with the target city taken.
     */
    @Test
    public void gridBattleEndsInTheCityTaken() {
        Handset h = newGame(7);
        Object e = battle(h, 11);
        Object leader = get(e, "enemyUnits.0");
        // Against only 30 troops the enemy leader, with his 500, sees no cause to retreat; he holds his post and is cut down.
        set(leader, "health", 1);
        set(leader, "troops", 500);
        set(get(e, "playerUnits.0"), "troops", 30);
        // Puts the player's leader beside enemy 0, chooses 攻击 and opens the skirmish.
        attack(h, e, 0);
        skirmish(h);
        assertEquals("BattleCanvas2", h.screen());
        // Enemy state 3 is what the grid records for a leader killed in the skirmish, and his cell
        // loses both side bits (0xC0).
        assertEquals(3, num(e, "enemyStates.0"));
        assertEquals(0, ((byte[][]) h.stat("TileGrid.grid"))[num(e, "enemyPositions.0.y")][num(e, "enemyPositions.0.x")] & 0xC0);
        // Message 5 comes before the map, where city 11 now has owner 1 and faction 7 has four
        // cities.
        assertEquals(5, num(h.current(), "messageId"));
        h.keys(FIRE);
        h.waitFor("MapCanvas", 10000);
        assertEquals(1, h.num("GameData.cities.11.ownerId"));
        assertEquals(4, h.num("GameData.factions.7.cityCount"));
    }

    /**
     * An enemy leader who flees the skirmish (result 5) costs him stamina, and the player's
     * surviving units return as troops.
     */
    @Test
    public void skirmishResultReachesTheGridBattle() {
        Handset h = newGame(7);
        Object e = battle(h, 11);
        Object leader = get(e, "enemyUnits.0");
        // Without troops against 700 the enemy leader soon orders the retreat and leaves by the right edge.
        set(get(e, "playerUnits.0"), "troops", 700);
        set(leader, "troops", 0);
        set(leader, "health", 40);
        int mobility = num(e, "playerMobility");
        attack(h, e, 0);
        // Choosing an attack on the grid costs 2 mobility.
        assertEquals(mobility - 2, num(e, "playerMobility"));
        Object canvas = h.current();
        Object stage = skirmish(h);
        assertEquals(5, num(stage, "resultCode"));
        // Stamina loss is maxHealth minus current health: with health 40 it is maxHealth - 40.
        assertEquals(num(leader, "maxHealth") - 40, num(stage, "staminaLoss"));
        assertEquals("敌将逃窜! 体力减少" + num(stage, "staminaLoss"), get(canvas, "message"));
        // Units 1 to 3 shared the leader's troops at placement, and their remaining health is what
        // he keeps.
        assertEquals(num(get(stage, "attackerUnits.1"), "health") + num(get(stage, "attackerUnits.2"), "health")
                + num(get(stage, "attackerUnits.3"), "health"), num(e, "playerUnits.0.troops"));
        Object map = h.current();
        assertEquals("BattleCanvas2", h.screen());
        // State 1 marks a leader who retreated, as opposed to 2 (captured) and 3 (killed).
        assertEquals(1, num(e, "enemyStates.0"));
        assertEquals(0, ((byte[][]) h.stat("TileGrid.grid"))[num(e, "enemyPositions.0.y")][num(e, "enemyPositions.0.x")] & 0xC0);
        // The player started this battle and no retreat menu is open, so the grid gives the keys
        // back: attackMode off and idle on.
        assertEquals(false, get(map, "attackMode"));
        assertEquals(true, get(map, "idle"));
        // the fled leader has gone to another city of his side
        boolean placed = false;
        // Looks in every city except 11 for the fled leader.
        for (int c = 1; c <= 36; c++) {
            for (int i = 0; c != 11 && i < h.num("GameData.cities." + c + ".generalCount"); i++) {
                placed |= h.stat("GameData.cities." + c + ".generals." + i) == leader;
            }
        }
        assertTrue(placed);
    }

    /**
     * A leader ordered to withdraw who steps off the left edge ends the skirmish with result 6,
     * and the grid's retreat menu then sends him and his army to the chosen city.
     */
    @Test
    public void leaderWithdrawnFromASkirmishTakesTheArmyToTheCityPicked() {
        Handset h = newGame(7);
        Object e = battle(h, 11);
        Object leader = get(e, "playerUnits.0");
        attack(h, e, 0);
        Object stage = get(h.current(), "battle");
        // formation and order editing, where the units hold still: the leader on the left edge is ordered 撤退
        h.keys(FIRE, FIRE, RIGHT, RIGHT);
        byte[][] grid = (byte[][]) get(stage, "grid");
        int y = num(stage, "attackerUnits.0.position.y");
        // Masking with 63 clears both side bits on the leader's old cell.
        grid[y][num(stage, "attackerUnits.0.position.x")] &= 63;
        // Masking with 31 drops the wall bit 32 and any side bits on column 0, then bit 64 marks
        // side A there.
        grid[y][0] = (byte) (grid[y][0] & 31 | 64);
        set(stage, "attackerUnits.0.position.x", 0);
        // Leaves order editing so the units act; at column 0 the withdraw order takes him off the
        // field, and the end check records result 6.
        h.keys(FIRE);
        long end = System.currentTimeMillis() + 20000;
        // The result message appears only when the canvas paints, so this loop paints until it is
        // showing.
        while (!get(h.current(), "messageShowing").equals(true)) {
            assertTrue("no withdrawal", System.currentTimeMillis() < end);
            h.paint();
        }
        assertEquals(6, num(stage, "resultCode"));
        h.keys(FIRE);
        assertEquals(true, get(h.current(), "retreatingMain"));
        retreatTo(h, e, leader);
    }

    /**
     * With two generals marching, a leader killed in the skirmish he started leaves the open
     * retreat menu to general 1.
     */
    @Test
    public void leaderFallenInASkirmishHeStartedLeavesTheRetreatMenuToTheOtherGeneral() {
        Handset h = newGame(7);
        Object e = battle(h, 11, 2);
        Object other = get(e, "playerUnits.1");
        attack(h, e, 0);
        // A zero health on side A's general makes the end check record result 2 on its next pass.
        h.setStat("CombatUnit.attacker.health", 0);
        assertEquals(2, num(skirmish(h), "resultCode"));
        retreatTo(h, e, other);
    }

    /**
     * A tactic that always succeeds, followed by 挑战, opens the duel, and winning it kills the
     * enemy leader.
     */
    @Test
    public void duelKillsTheEnemyLeader() {
        Handset h = newGame(7);
        Object e = battle(h, 11);
        set(get(e, "playerUnits.0"), "intellect", 100);
        set(get(e, "enemyUnits.0"), "intellect", 0);
        set(get(e, "enemyUnits.0"), "health", 1);
        attack(h, e, 0);
        Object canvas = h.current(), stage = get(canvas, "battle");
        // formation, order editing, unit 0 to 计策, the tactic menu, 挑战, and the message
        h.keys(FIRE, FIRE, RIGHT, RIGHT, RIGHT, RIGHT);
        // Order 4 on unit 0 is the entry that leads into the tactic menu.
        assertEquals(4, ((byte[]) get(stage, "orders"))[0]);
        h.keys(FIRE, RIGHT, FIRE);
        // The bonus pool starts at 13 and the chosen tactic costs 5; its effect keeps tactic 1's
        // number in the high nibble (0x20).
        assertEquals(13 - 5, h.num("CombatUnit.attackerBonus"));
        assertEquals(0x20, num(stage, "attackerEffect") & 0xF0);
        h.keys(FIRE);
        assertEquals("BattleCanvas3", h.screen());
        // a direction key while the chosen attack plays leaves it an attack
        Object duel = h.current();
        h.keys(FIRE);
        call(duel, "keyPressed", RIGHT);
        assertEquals(false, get(duel, "planningPhase"));
        assertEquals(0, num(duel, "cursorIndex"));
        long end = System.currentTimeMillis() + 30000;
        // FIRE every 50 ms plays the duel out, with a 30-second limit.
        while (h.screen().equals("BattleCanvas3")) {
            assertTrue("duel too long", System.currentTimeMillis() < end);
            h.keys(FIRE);
            pause(50);
        }
        // The duel hands back the same skirmish canvas, where the dead enemy leader has set result
        // 1.
        assertSame(canvas, h.current());
        assertEquals(1, num(stage, "resultCode"));
        h.keys(FIRE);
        assertEquals("BattleCanvas2", h.screen());
        assertEquals(3, num(e, "enemyStates.0"));
    }

    /**
     * After one turn, an enemy unit that cannot beat the player's leader has moved closer to the
     * nearest player unit.
     */
    @Test
    public void enemyUnitClosingOnTheNearestPlayerUnitStepsTowardHim() {
        Handset h = newGame(7);
        Object e = battle(h, 11);
        h.keys(FIRE);
        // no tactics on the enemy side, and unit 1 is no match for the leader: it closes on the nearest player unit
        set(get(e, "enemyUnits.0"), "intellect", 0);
        set(get(e, "enemyUnits.1"), "intellect", 0);
        set(get(e, "enemyUnits.0"), "troops", 1000);
        set(get(e, "enemyUnits.1"), "troops", 1000);
        int[] at = free(h, e, 0);
        byte[][] grid = (byte[][]) h.stat("TileGrid.grid");
        // The player's leader is moved to a free cell beside enemy 0: the old cell loses its side
        // bits and the new one gains side A's bit 64.
        grid[num(e, "playerPositions.0.y")][num(e, "playerPositions.0.x")] &= 63;
        grid[at[1]][at[0]] |= 64;
        set(e, "playerPositions.0.x", at[0]);
        set(e, "playerPositions.0.y", at[1]);
        // Distance is Manhattan, in grid cells.
        int before = Math.abs(num(e, "enemyPositions.1.x") - at[0]) + Math.abs(num(e, "enemyPositions.1.y") - at[1]);
        waitTurn(h, e);
        // A sum above 0 rules out a unit left at the corner or taken off the map with negative
        // coordinates.
        assertTrue(num(e, "enemyPositions.1.x") + num(e, "enemyPositions.1.y") > 0);
        assertTrue(Math.abs(num(e, "enemyPositions.1.x") - at[0]) + Math.abs(num(e, "enemyPositions.1.y") - at[1]) < before);
    }

    /**
     * At a village tile the army's 300 money is traded for food, after an empty purchase has first
     * been refused with a warning.
     */
    @Test
    public void villageMarketTradesTheArmysMoneyForFood() {
        Handset h = newGame(7);
        Object e = battle(h, 11);
        byte[][] grid = (byte[][]) h.stat("TileGrid.grid");
        // Tile types sit in the low nibble; the cell at row 8, column 13 must be type 3.
        assertEquals(3, grid[8][13] & 15);
        // Clears the high bits of the cell below it so the leader can be placed there at (13, 9).
        grid[9][13] &= 15;
        set(h.current(), "unitX", 13);
        set(h.current(), "unitY", 9);
        h.keys(FIRE);
        set(get(e, "playerUnits.0"), "troopType", 1);
        set(e, "playerMoney", 300);
        aim(h, 13, 9);
        h.keys(FIRE, FIRE, UP, FIRE, FIRE);
        h.waitFor("TradeCanvas", 5000);
        Object trade = h.current();
        // buying nothing is refused with a warning, which draws while the battle has released the common images
        h.keys(FIRE, FIRE, FIRE);
        assertEquals(true, get(trade, "showWarning"));
        // Paints into an off-screen 176 × 208 image to show the warning draws without the common
        // images.
        call(trade, "paint", javax.microedition.lcdui.Image.createImage(176, 208).getGraphics());
        h.keys(FIRE, LEFT, LEFT, UP, UP, UP, UP, FIRE, FIRE);
        h.waitFor("BattleCanvas2", 5000);
        assertEquals(0, num(e, "playerMoney"));
        // The march brought 100 food; the trade adds 400 and takes all 300 money.
        assertEquals(100 + 400, num(e, "playerFood"));
        assertEquals(14, num(h.current(), "messageId"));
    }

    /**
     * 撤退 on the leader, confirmed in the retreat menu, ends the battle with every general and the
     * marched food back in 成都 and city 11 still held by faction 3.
     */
    @Test
    public void retreatBringsTheArmyHome() {
        Handset h = newGame(7);
        int food15 = h.num("GameData.cities.15.food"), generals = h.num("GameData.cities.15.generalCount");
        Object e = battle(h, 11);
        Object c = h.current();
        h.keys(FIRE);
        aim(h, num(e, "playerPositions.0.x"), num(e, "playerPositions.0.y"));
        h.keys(FIRE, RIGHT, RIGHT, RIGHT, RIGHT, FIRE);
        // Four RIGHTs in the unit menu reach 撤退; retreatingMain shows the leader's retreat takes
        // the whole army.
        assertEquals(true, get(c, "retreatingMain"));
        h.keys(FIRE);
        h.waitFor("MapCanvas", 10000);
        assertEquals(1, num(e, "playerStates.0"));
        assertEquals(generals, h.num("GameData.cities.15.generalCount"));
        assertEquals(food15, h.num("GameData.cities.15.food"));
        assertEquals(3, h.num("GameData.cities.11.ownerId"));
    }

    /**
     * Plays through a faction-3 attack on 成都 until the player's turn returns, checking that the
     * city holds and the AI thread lives on.
     */
    @Test
    public void defenceAgainstAnAiAttack() {
        Handset h = newGame(7);
        long end = System.currentTimeMillis() + 240000;
        awaitAttackOn15(h, end);
        Object e = get(h.current(), "engine");
        assertEquals("CombatTurn", e.getClass().getSimpleName());
        // The AI's thread is kept so its WAITING state can tell when the attacks are over.
        Thread ai = (Thread) get(e, "gameHost");
        Object city = get(e, "battleField");
        // Faction 3 may attack again in the same month: every battle is defended the same way until
        // the player's turn comes back.
        java.util.Set<Object> engines = new java.util.HashSet<Object>();
        int skirmishes = 0;
        while (true) {
            Object c = h.current();
            String screen = c.getClass().getSimpleName();
            if (System.currentTimeMillis() > end) {
                String d = screen;
                // On timeout these fields are read where present, and read failures ignored, to
                // show where the loop stuck.
                for (String f : new String[] { "messageId", "idle", "pendingAction", "moving", "actionPhase", "showingRetreat", "commandMenu", "engine.turnActive", "engine.turnCount", "newsAlert", "mode" }) {
                    try {
                        d += " " + f + "=" + get(c, f);
                    } catch (Throwable x) {
                    }
                }
                fail("defence too long: " + d);
            }
            if (screen.equals("BattleCanvas")) {
                // Every skirmish in a defence is started by the enemy, and the weakened attacking
                // leader must die (result 1).
                assertEquals(false, get(c, "battle.playerInitiated"));
                assertEquals(1, num(skirmish(h), "resultCode"));
                skirmishes++;
            } else if (screen.equals("BattleCanvas2")) {
                e = get(c, "engine");
                // Each new engine, one per attack, is weakened once; later passes only press keys.
                if (engines.add(e)) {
                    // weak attackers against strong defenders, both with few troops, and no food left in 11 for another march
                    h.setStat("GameData.cities.11.food", 0);
                    for (int i = 0; i < num(e, "enemyUnitCount"); i++) {
                        set(get(e, "enemyUnits." + i), "health", 1);
                        set(get(e, "enemyUnits." + i), "strength", 1);
                        set(get(e, "enemyUnits." + i), "troops", 30);
                    }
                    for (int i = 0; i < num(e, "playerUnitCount"); i++) {
                        set(get(e, "playerUnits." + i), "health", 100);
                        set(get(e, "playerUnits." + i), "strength", 100);
                        set(get(e, "playerUnits." + i), "troops", 30);
                    }
                }
                // FIRE runs through the phase before actions and dismisses messages; on an idle
                // turn the first unit still in state 0 chooses 待机 with LEFT, FIRE.
                if (get(c, "actionPhase").equals(false)) {
                    h.keys(FIRE);
                } else if (num(c, "messageId") > 0) {
                    h.keys(FIRE);
                } else if (get(e, "turnActive").equals(true) && get(c, "idle").equals(true)) {
                    for (int i = 0; i < num(e, "playerUnitCount"); i++) {
                        if (num(e, "playerStates." + i) == 0) {
                            aim(h, num(e, "playerPositions." + i + ".x"), num(e, "playerPositions." + i + ".y"));
                            h.keys(FIRE, LEFT, FIRE);
                            break;
                        }
                    }
                }
            } else if (screen.equals("EventCanvas") || screen.equals("StrategyCanvas")
                    && (get(c, "newsAlert").equals(true) || get(c, "allianceAlert").equals(true))) {
                // News and alliance alerts on the strategy screen are dismissed too.
                h.keys(FIRE);
            } else if (screen.equals("StrategyCanvas") && get(c, "controller.gameThread.currentFaction") == get(c, "controller.gameThread.faction")
                    && ai.getState() == Thread.State.WAITING) {
                // The strategy screen for the player's own faction with the AI thread WAITING
                // means every attack this month is over.
                break;
            }
            pause(50);
        }
        assertTrue(skirmishes > 0);
        assertEquals(1, num(city, "ownerId"));
        assertTrue(ai.isAlive());
    }

    /**
     * A ruler killed defending 成都 is replaced by the general picked from the successor list.
     */
    @Test
    public void aRulerFallenInADefenceIsSucceededFromAList() {
        Handset h = newGame(7);
        long end = System.currentTimeMillis() + 240000;
        awaitAttackOn15(h, end);
        Object e = get(h.current(), "engine");
        // the ruler, weak, meets the attack's strong leader; the attackers keep troops the grid draws
        set(get(e, "playerUnits.0"), "health", 1);
        set(get(e, "playerUnits.0"), "strength", 1);
        set(get(e, "enemyUnits.0"), "health", 100);
        set(get(e, "enemyUnits.0"), "strength", 100);
        for (int i = 0; i < num(e, "enemyUnitCount"); i++) {
            set(get(e, "enemyUnits." + i), "troops", 30);
        }
        // Starts the skirmish against the strong attacking leader, which the weakened ruler loses.
        attack(h, e, 0);
        skirmish(h);
        // Each screen is painted before its FIRE, the order in which the player would see it,
        // until the successor list opens.
        while (!h.screen().equals("TroopSelectCanvas")) {
            assertTrue("no successor list", System.currentTimeMillis() < end);
            // each screen is drawn before its key, as the player sees it
            h.paint();
            h.keys(FIRE);
            pause(50);
        }
        // the list draws on the common images, which the battle released
        call(h.current(), "paint", javax.microedition.lcdui.Image.createImage(176, 208).getGraphics());
        Object successor = get(h.current(), "city.generals.0");
        pick(h, 0);
        h.untilPlayerTurn(60000);
        // The faction's new ruler id is the id of the first general in the list, the one picked.
        assertEquals(num(successor, "id"), h.num("GameData.factions.7.ownerId"));
    }

    // ---- the rules the battles rest on ----

    @Test
    public void marchRefusesAnAllyAndMoreFoodThanTheCityHolds() {
        // A pact with faction 3 makes city 11 an ally that cannot be picked, and 100 food cannot
        // be taken from a city holding 99.
        Handset h = newGame(7);
        Object pact;
        try {
            // UnitStats is built by reflection and placed in alliance slot 0 with its count set to
            // 1, so isAllied compares faction 3's owner with the city's.
            pact = h.type("UnitStats").newInstance();
        } catch (Exception x) {
            throw new AssertionError(x);
        }
        set(pact, "factionId", 3);
        ((Object[]) h.stat("GameData.alliances"))[0] = pact;
        h.setStat("UnitStats.count", 1);
        h.setStat("GameData.cities.15.food", 99);
        int food14 = h.num("GameData.cities.14.food");
        h.command(0, 1);
        // Choosing allied city 11 leaves the strategy screen open instead of moving on to troop
        // selection.
        pickCity(h, 11);
        assertEquals("StrategyCanvas", h.screen());
        // 14 is taken instead; the hundreds digit of the food cannot rise above the city's 99
        march(h, 14, 1);
        h.keys(FIRE);
        // The food step of march is refused, so neither city's food changes.
        assertEquals(food14, h.num("GameData.cities.14.food"));
        assertEquals(99, h.num("GameData.cities.15.food"));
    }

    /**
     * Moves spend mobility, blocked steps cost nothing, a cancel refunds the moves, and two edge
     * cases of the grid helpers are checked.
     */
    @Test
    public void moveCostsSpendMobilityAndCancelRefundsIt() {
        Handset h = newGame(7);
        Object e = battle(h, 11);
        Object c = h.current();
        h.keys(FIRE);
        int x = num(e, "playerPositions.0.x"), y = num(e, "playerPositions.0.y");
        byte[][] grid = (byte[][]) h.stat("TileGrid.grid");
        // Two free cells to the left and an enemy-marked cell (0x80) to the right frame the moves.
        grid[y][x - 1] = 0;
        grid[y][x - 2] = 0;
        grid[y][x + 1] = (byte) 0x80;
        set(get(e, "playerUnits.0"), "troopType", 1);
        set(e, "playerMobility", 3);
        aim(h, x, y);
        h.keys(FIRE, FIRE);
        assertEquals(true, get(c, "moving"));
        // The step right is blocked by the enemy bit, so he stays at x.
        h.keys(RIGHT);
        assertEquals(x, num(e, "playerPositions.0.x"));
        h.keys(LEFT);
        assertEquals(x - 1, num(e, "playerPositions.0.x"));
        // One step left cost 2 of 3 points; the next step left needs 2 with only 1 left and is
        // refused.
        assertEquals(1, num(e, "playerMobility"));
        h.keys(LEFT);
        assertEquals(x - 1, num(e, "playerPositions.0.x"));
        // SOFT2 cancels the move: he goes back to x and the full 3 points are refunded.
        h.keys(SOFT2);
        assertEquals(x, num(e, "playerPositions.0.x"));
        assertEquals(3, num(e, "playerMobility"));
        // the adjacency test that guards 攻击 stays on the map at its last column and row
        assertEquals(0, ((Number) call(e, "getAdjacencyMask", (byte) 31, (byte) 18)).intValue());
        // 14 takes a defender on terrain 5 to 12 with one of his own beside him
        grid[y][x + 2] = (byte) 0x85;
        set(e, "enemyPositions.0.x", x + 2);
        set(e, "enemyPositions.0.y", y);
        assertEquals(true, call(e, "canUseSkill", 0, 0, (byte) 14, true));
    }

    /**
     * Cancelling the leader's retreat with SOFT2 closes the menu, so a later retreat by general 1
     * sends only him.
     */
    @Test
    public void aRetreatCancelledForTheLeaderLeavesTheNextOneToTheGeneralAlone() {
        Handset h = newGame(7);
        Object e = battle(h, 11, 2);
        Object c = h.current(), other = get(e, "playerUnits.1");
        while (get(c, "actionPhase").equals(false)) {
            h.keys(FIRE);
        }
        aim(h, num(e, "playerPositions.0.x"), num(e, "playerPositions.0.y"));
        h.keys(FIRE, RIGHT, RIGHT, RIGHT, RIGHT, FIRE, SOFT2);
        assertEquals(false, get(c, "showingRetreat"));
        aim(h, num(e, "playerPositions.1.x"), num(e, "playerPositions.1.y"));
        h.keys(FIRE, RIGHT, RIGHT, RIGHT, RIGHT, FIRE);
        // With general 1 retreating, retreatingMain is false and only his state turns to 1 while
        // the leader's stays 0.
        assertEquals(false, get(c, "retreatingMain"));
        int city = num(e, "candidateIds." + num(c, "retreatIndex"));
        h.keys(FIRE);
        assertEquals("BattleCanvas2", h.screen());
        assertEquals(1, num(e, "playerStates.1"));
        assertEquals(0, num(e, "playerStates.0"));
        // He is appended last to the city picked in the menu.
        assertSame(other, h.stat("GameData.cities." + city + ".generals." + (h.num("GameData.cities." + city + ".generalCount") - 1)));
    }

    /**
     * In mode 1 the enemy's path planner steps around a blocked cell on the bottom row.
     */
    @Test
    public void theMode1EnemyStepsAroundABlockOnTheBottomRow() {
        Handset h = newGame(7);
        h.setStat("GameData.mode", 1);
        Object ai = get(battle(h, 11), "controller");
        byte[][] grid = (byte[][]) h.stat("TileGrid.grid");
        for (int x = 5; x <= 8; x++) {
            // Rows 17 and 18, columns 5 to 8, are cleared, then an enemy at (6, 18) blocks the way
            // and a player unit marks (8, 18).
            grid[17][x] = 0;
            grid[18][x] = 0;
        }
        grid[18][6] = (byte) 0x80;
        grid[18][8] = (byte) 0x40;
        Object plan;
        try {
            plan = h.type("MovePlan").newInstance();
        } catch (Exception x) {
            throw new AssertionError(x);
        }
        // From (5, 18) the path runs up to (5, 17), right twice to (7, 17), then down to (7, 18)
        // beside the target.
        call(ai, "buildPath", (byte) 5, (byte) 18, (byte) 8, (byte) 18, plan);
        // up, right, right and down beside the target; the first step is stored last
        assertEquals(4, num(plan, "count"));
        // The first step, up, is stored in the last slot as direction 1.
        assertEquals(1, ((byte[]) get(plan, "steps"))[3]);
    }

    /**
     * A failed tactic still spends its points, a successful 咒缚 runs out after its rounds, and 爆炎
     * needs 12 points and hurts a unit near the leader.
     */
    @Test
    public void tacticsCostTheirPointsAndRunOut() {
        Handset h = newGame(7);
        Object e = battle(h, 11);
        Object me = get(e, "playerUnits.0"), foe = get(e, "enemyUnits.0");
        set(me, "intellect", 0);
        set(foe, "intellect", 100);
        attack(h, e, 0);
        Object canvas = h.current(), stage = get(canvas, "battle");
        assertEquals(0, h.num("CombatUnit.attackerBonus"));
        h.setStat("CombatUnit.attackerBonus", 13);
        // 咒缚 against a wiser general fails, and its 3 points are spent all the same
        h.keys(FIRE, FIRE, RIGHT, RIGHT, RIGHT, RIGHT, FIRE, FIRE);
        assertEquals("计策[咒缚] 施用失败！", get(canvas, "message"));
        // The 3 points for 咒缚 are spent anyway: 13 becomes 10.
        assertEquals(10, h.num("CombatUnit.attackerBonus"));
        assertEquals(0, num(stage, "attackerEffect"));
        h.keys(FIRE);
        set(me, "intellect", 100);
        set(foe, "intellect", 0);
        h.keys(FIRE, RIGHT, RIGHT, RIGHT, FIRE, FIRE);
        assertEquals("计策[咒缚] 施用成功！", get(canvas, "message"));
        assertEquals(7, h.num("CombatUnit.attackerBonus"));
        // Now the limit is 150 and it succeeds: 10 becomes 7, and the effect is tactic 1 in the
        // high nibble with 3 rounds in the low one (0x13).
        assertEquals(0x13, num(stage, "attackerEffect"));
        h.keys(FIRE);
        long end = System.currentTimeMillis() + 10000;
        // Each unit round lowers the low nibble, from 0x13 to 0x12 to 0x11, then to 0. While the
        // high nibble is 1, side B's units stand still.
        while (num(stage, "attackerEffect") != 0) {
            assertTrue("咒缚 never ran out", System.currentTimeMillis() < end);
            pause(50);
        }
        // 爆炎 needs 12
        h.keys(FIRE, RIGHT, RIGHT, RIGHT, FIRE, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, FIRE);
        // With 7 points the 12-point 爆炎 is refused and nothing is spent.
        assertEquals("战术能力不够", get(canvas, "message"));
        assertEquals(7, h.num("CombatUnit.attackerBonus"));
        h.keys(FIRE);
        h.setStat("CombatUnit.attackerBonus", 12);
        // a defender put two cells right of the leader is caught in the blast
        Object target = get(stage, "defenderUnits.1");
        byte[][] grid = (byte[][]) get(stage, "grid");
        int ax = num(stage, "attackerUnits.0.position.x"), ay = num(stage, "attackerUnits.0.position.y");
        // Defender unit 1 is moved two columns right of side A's leader, inside the blast's area
        // of columns 1 to 3 and rows -1 to 1.
        grid[num(target, "position.y")][num(target, "position.x")] &= 63;
        grid[ay][ax + 2] = (byte) (grid[ay][ax + 2] | 128);
        set(target, "position.x", ax + 2);
        set(target, "position.y", ay);
        int health = num(target, "health");
        h.keys(FIRE, RIGHT, RIGHT, RIGHT, FIRE, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, FIRE);
        // The marker shows while the blast counts down, and the 10-second deadline from the 咒缚
        // wait covers this wait as well.
        assertEquals(true, get(canvas, "showMarker"));
        assertEquals(0, h.num("CombatUnit.attackerBonus"));
        while (get(canvas, "showMarker").equals(true)) {
            assertTrue("爆炎 never went off", System.currentTimeMillis() < end);
            pause(50);
        }
        // A non-leader unit takes 60 to 80 from the blast.
        assertTrue(health - num(target, "health") >= 60);
    }

    /**
     * An enemy leader boxed in by side A is captured (result 3), loses his troops and joins the
     * winner's city after the battle.
     */
    @Test
    public void hemmedInLeaderIsCapturedAndJoinsTheWinner() {
        Handset h = newGame(7);
        Object e = battle(h, 11);
        Object leader = get(e, "enemyUnits.0");
        attack(h, e, 0);
        Object stage = get(h.current(), "battle");
        // formation, then order editing, which holds the units still
        h.keys(FIRE, FIRE);
        // State 2 is order editing, where the skirmish loop moves no units, so the ring stays as
        // set.
        assertEquals(2, num(stage, "state"));
        byte[][] grid = (byte[][]) get(stage, "grid");
        int x = num(stage, "defenderUnits.0.position.x"), y = num(stage, "defenderUnits.0.position.y");
        for (int[] v : new int[][] { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 } }) {
            // Only neighbours on the field are marked; hemmedIn counts the field's edges as closed
            // sides already.
            if (x + v[0] >= 0 && x + v[0] < 16 && y + v[1] >= 0 && y + v[1] < 7) {
                grid[y + v[1]][x + v[0]] |= 64;
            }
        }
        long end = System.currentTimeMillis() + 5000;
        while (num(stage, "resultCode") == 0) {
            assertTrue(System.currentTimeMillis() < end);
            pause(20);
        }
        assertEquals(3, num(stage, "resultCode"));
        assertEquals(0, num(leader, "troops"));
        // the enemy's step towards a leader in the last column looks beside him, not off the field
        Object ai = newInstance(h.type("OpponentAi"), stage);
        Object unit = get(stage, "defenderUnits.1");
        set(stage, "attackerUnits.0.position.x", 15);
        set(stage, "attackerUnits.0.position.y", num(unit, "position.y") == 0 ? 1 : 0);
        call(ai, "chooseDirection", unit);
        h.paint();
        h.keys(FIRE);
        // State 2 on the grid marks the captured leader.
        assertEquals(2, num(e, "enemyStates.0"));
        assertEquals(5, num(h.current(), "messageId"));
        h.keys(FIRE);
        h.waitFor("MapCanvas", 10000);
        assertEquals(1, h.num("GameData.cities.11.ownerId"));
        boolean joined = false;
        for (int i = 0; i < h.num("GameData.cities.11.generalCount"); i++) {
            joined |= h.stat("GameData.cities.11.generals." + i) == leader;
        }
        assertTrue(joined);
    }

    /**
     * Food is eaten each turn, and running out shows message 19, opens the retreat menu and brings
     * the army home.
     */
    @Test
    public void foodIsEatenEachTurnAndItsEndSendsTheArmyHome() {
        Handset h = newGame(7);
        int generals = h.num("GameData.cities.15.generalCount");
        Object e = battle(h, 11);
        Object c = h.current();
        h.keys(FIRE);
        set(get(e, "playerUnits.0"), "troops", 700);
        set(e, "playerFood", 10);
        waitTurn(h, e);
        // troops eat (troops - 1) / 250 + 1 a turn: 3 for 700, unless the enemy's tactics thinned them
        assertEquals(10 - ((num(e, "playerUnits.0.troops") - 1) / 250 + 1), num(e, "playerFood"));
        set(e, "playerFood", 1);
        waitTurn(h, e);
        assertEquals(0, num(e, "playerFood"));
        // Food at 0 brings message 19, then the retreat menu, then the map with every general back
        // in 成都.
        assertEquals(19, num(c, "messageId"));
        h.keys(FIRE);
        assertEquals(true, get(c, "showingRetreat"));
        h.keys(FIRE);
        h.waitFor("MapCanvas", 10000);
        assertEquals(generals, h.num("GameData.cities.15.generalCount"));
    }

    /**
     * Past day 30 the grid ends the battle and the city stays with its owner.
     */
    @Test
    public void battleEndsAfterThirtyDays() {
        Handset h = newGame(7);
        Object e = battle(h, 11);
        Object c = h.current();
        h.keys(FIRE);
        set(e, "turnCount", 31);
        // Painting with turnCount 31 shows message 20 and caps the count at 30.
        h.paint();
        assertEquals(20, num(c, "messageId"));
        assertEquals(30, num(e, "turnCount"));
        h.keys(FIRE, FIRE);
        h.waitFor("MapCanvas", 10000);
        assertEquals(3, h.num("GameData.cities.11.ownerId"));
    }

    // ---- helpers ----

    /** 军事/战争 from the selected city against city target with its general at list index g, carrying 100 food. */
    static void march(Handset h, int target, int g) {
        // Opens 军事/战争 unless the strategy screen is already in mode 3 from an earlier refused
        // choice.
        if (!h.screen().equals("StrategyCanvas") || num(h.current(), "mode") != 3) {
            h.command(0, 1);
        }
        pickCity(h, target);
        assertEquals("TroopSelectCanvas", h.screen());
        // Marks generals 1 to g, then moves on past the rest of 成都's list before confirming.
        for (int i = 0; i < g; i++) {
            h.keys(DOWN, FIRE);
        }
        for (int i = g; i < h.num("GameData.cities.15.generalCount"); i++) {
            h.keys(DOWN);
        }
        h.keys(FIRE, FIRE);
        if (g > 1) {
            // the leader list: general 1, 决定 and OK
            h.keys(FIRE);
            for (int i = 0; i < g; i++) {
                h.keys(DOWN);
            }
            h.keys(FIRE, FIRE);
        }
        assertEquals("GameScreen", h.screen());
        // money stays 0; food: side 1, hundreds digit up once; back to side 0, then down and confirm
        h.keys(FIRE, RIGHT, FIRE, LEFT, LEFT, UP, FIRE, LEFT, DOWN, FIRE);
    }

    /** Puts the city view's cursor on city id and confirms it. */
    static void pickCity(Handset h, int id) {
        cursorOn(h, id);
        h.keys(FIRE);
    }

    /** Puts the cursor of the city view or the city choice on city id. */
    static void cursorOn(Handset h, int id) {
        // Looks up the city's cell in the grid built by GameData.loadAll: city 15 is at row 12,
        // column 12, and city 11 at row 7, column 22.
        byte[][] grid = (byte[][]) h.stat("GameData.cityGrid");
        for (int r = 0; r < grid.length; r++) {
            for (int c = 0; c < grid[r].length; c++) {
                if (grid[r][c] == id) {
                    set(h.current(), "cursorX", c);
                    set(h.current(), "cursorY", r);
                }
            }
        }
    }

    /**
     * One general, general 1, marches.
     */
    static Object battle(Handset h, int target) {
        return battle(h, target, 1);
    }

    /** Marches generals 1 to g of 成都 on city target, general 1 leading; returns the battle engine. */
    static Object battle(Handset h, int target, int g) {
        march(h, target, g);
        // FIRE confirms the march. The battle screen comes up, and the engine thread is waited on
        // until it is WAITING, so the player's turn is open.
        h.keys(FIRE);
        h.waitFor("BattleCanvas2", 10000);
        Object e = get(h.current(), "engine");
        while (!"Thread.State.WAITING".endsWith(((Thread) e).getState().toString())) {
            pause(20);
        }
        h.settle();
        return e;
    }

    /** Places the player's leader beside enemy i, selects him, chooses 攻击 and aims at the enemy. */
    static int[] attack(Handset h, Object e, int i) {
        // Puts the selection cursor directly on the free cell, then presses FIRE until the action
        // phase begins.
        int[] at = free(h, e, i);
        set(h.current(), "unitX", at[0]);
        set(h.current(), "unitY", at[1]);
        h.keys(FIRE);
        // the other generals stay where they start
        while (get(h.current(), "actionPhase").equals(false)) {
            h.keys(FIRE);
        }
        aim(h, at[0], at[1]);
        // In the unit menu, two RIGHTs reach 攻击; the second aim and FIRE pick enemy i as target.
        h.keys(FIRE, RIGHT, RIGHT, FIRE);
        aim(h, num(e, "enemyPositions." + i + ".x"), num(e, "enemyPositions." + i + ".y"));
        h.keys(FIRE);
        assertEquals("BattleCanvas", h.screen());
        return at;
    }

    /** Picks the first formation, lets the skirmish run to its result and dismisses it. */
    static Object skirmish(Handset h) {
        // FIRE picks the first formation; after that the skirmish runs by itself, and result codes
        // are polled for up to 60 seconds.
        Object stage = get(h.current(), "battle");
        h.keys(FIRE);
        long end = System.currentTimeMillis() + 60000;
        while (num(stage, "resultCode") == 0) {
            assertTrue("skirmish too long", System.currentTimeMillis() < end);
            pause(100);
        }
        // The result message appears only on paint, so painting goes on until it shows; the final
        // FIRE dismisses it.
        while (!get(h.current(), "messageShowing").equals(true)) {
            assertTrue("result not shown", System.currentTimeMillis() < end);
            h.paint();
        }
        h.keys(FIRE);
        return stage;
    }

    /** FIRE on the grid's open retreat menu ends the battle on the map with general last in the city picked. */
    static void retreatTo(Handset h, Object e, Object general) {
        Object map = h.current();
        assertEquals(true, get(map, "showingRetreat"));
        // The city id is read from the candidate under the menu's cursor before FIRE confirms it.
        int city = num(e, "candidateIds." + num(map, "retreatIndex"));
        h.keys(FIRE);
        h.waitFor("MapCanvas", 10000);
        int n = h.num("GameData.cities." + city + ".generalCount");
        assertSame(general, h.stat("GameData.cities." + city + ".generals." + (n - 1)));
    }

    /** Plays turns as ruler 7, each a march on an empty city, until faction 3 attacks 成都 on the grid. */
    static void awaitAttackOn15(Handset h, long end) {
        // The AI's choice is rolled (here with fixed dice), so further turns are played (each a march
        // on an empty city) until it comes.
        h.setStat("GameData.rules.random", new java.util.Random(1));
        for (int round = 0; !h.screen().equals("BattleCanvas2"); round++) {
            // Four rounds are allowed before the attack must have come.
            assertTrue("no attack", round < 4);
            prepareAttackOn15(h);
            Object gameMain = get(h.current(), "controller");
            set(gameMain, "moveCount", 1);
            int empty = 0;
            // Takes the last of 成都's neighbours with ownerId 0; if there is none, empty stays 0.
            for (int i = 0; i < h.num("GameData.cities.15.neighbourCount"); i++) {
                int n = h.num("GameData.cities.15.neighbourIds." + i);
                if (h.num("GameData.cities." + n + ".ownerId") == 0) {
                    empty = n;
                }
            }
            set(h.current(), "sourceCity", h.stat("GameData.cities.15"));
            march(h, empty, 1);
            h.keys(FIRE);
            Thread ai = (Thread) get(gameMain, "gameThread");
            // Plays on through the other factions' turns and stops when the battle grid opens or
            // the player's turn is back.
            while (!h.screen().equals("BattleCanvas2")) {
                assertTrue("defence too long", System.currentTimeMillis() < end);
                Object c = h.current();
                if (h.screen().equals("EventCanvas") || h.screen().equals("StrategyCanvas")
                        && (get(c, "newsAlert").equals(true) || get(c, "allianceAlert").equals(true))) {
                    h.keys(FIRE);
                } else if (h.screen().equals("StrategyCanvas") && get(ai, "currentFaction") == get(ai, "faction")
                        && ai.getState() == Thread.State.WAITING) {
                    break;
                }
                pause(50);
            }
        }
    }

    /** No pacts; faction 3's city 11 gets three generals and a strong, well-fed army and 成都 is left bare. */
    static void prepareAttackOn15(Handset h) {
        // Pacts are cleared so faction 3 is free to attack, and city 18 is handed to it.
        h.setStat("UnitStats.count", 0);
        h.setStat("GameData.cities.18.ownerId", 3);
        h.setStat("GameData.cities.11.food", 9999);
        for (int k = 0; k < h.num("GameData.factions.3.cityCount"); k++) {
            int from = h.num("GameData.factions.3.cities." + k + ".cityId");
            // Moves the last general of each other faction-3 city into city 11 until it has three,
            // always leaving the source city at least one.
            while (from != 11 && h.num("GameData.cities.11.generalCount") < 3 && h.num("GameData.cities." + from + ".generalCount") > 1) {
                int n = h.num("GameData.cities." + from + ".generalCount") - 1, m = h.num("GameData.cities.11.generalCount");
                ((Object[]) h.stat("GameData.cities.11.generals"))[m] = h.stat("GameData.cities." + from + ".generals." + n);
                h.setStat("GameData.cities.11.generalCount", m + 1);
                h.setStat("GameData.cities." + from + ".generalCount", n);
            }
        }
        // Strong attackers with 3000 troops each against 10 per general in 成都.
        for (int i = 0; i < h.num("GameData.cities.11.generalCount"); i++) {
            h.setStat("GameData.cities.11.generals." + i + ".troops", 3000);
        }
        for (int i = 0; i < h.num("GameData.cities.15.generalCount"); i++) {
            h.setStat("GameData.cities.15.generals." + i + ".troops", 10);
        }
        h.setStat("GameData.cities.11.troops", 9000);
        h.setStat("GameData.cities.15.troops", 40);
    }

    /**
     * The player's leader waits (待机), ending the turn; returns once the enemy turn is over, answering
     * the enemy's tactic and attack messages and playing any skirmish it starts.
     */
    static void waitTurn(Handset h, Object e) {
        // LEFT, FIRE in the leader's menu is 待机.
        aim(h, num(e, "playerPositions.0.x"), num(e, "playerPositions.0.y"));
        h.keys(FIRE, LEFT, FIRE);
        long end = System.currentTimeMillis() + 30000;
        // Returns when the engine is WAITING with a turn active again, meaning the player's next
        // turn has begun.
        while (get(e, "turnActive").equals(false) || ((Thread) e).getState() != Thread.State.WAITING) {
            assertTrue("enemy turn too long", System.currentTimeMillis() < end);
            Object c = h.current();
            if (c.getClass().getSimpleName().equals("BattleCanvas")) {
                skirmish(h);
            } else if (c == get(e, "canvas") && "2348".indexOf('0' + num(c, "messageId")) >= 0 && ((Thread) e).getState() == Thread.State.WAITING) {
                h.keys(FIRE);
            }
            pause(20);
        }
        h.settle();
    }

    static Object newInstance(Class<?> type, Object arg) {
        try {
            // Uses whichever constructor reflection lists first, so the type should have one
            // public constructor.
            return type.getConstructors()[0].newInstance(arg);
        } catch (Exception x) {
            throw new AssertionError(x);
        }
    }

    static int num(Object o, String path) {
        // The value read by get must be a Number; anything else fails on the cast.
        return ((Number) get(o, path)).intValue();
    }

    /** A free cell beside enemy i. */
    static int[] free(Handset h, Object e, int i) {
        // Tries right, below, above and left in that order; a cell is free when neither side bit
        // (0xC0) is set, inside the 32 × 19 map.
        byte[][] g = (byte[][]) h.stat("TileGrid.grid");
        int x = num(e, "enemyPositions." + i + ".x"), y = num(e, "enemyPositions." + i + ".y");
        int[][] d = { { 1, 0 }, { 0, 1 }, { 0, -1 }, { -1, 0 } };
        for (int[] v : d) {
            int nx = x + v[0], ny = y + v[1];
            if (nx >= 0 && ny >= 0 && nx < 32 && ny < 19 && (g[ny][nx] & 0xC0) == 0) {
                return new int[] { nx, ny };
            }
        }
        throw new AssertionError("no free cell");
    }

    /** Moves the battle map's camera and cursor onto map cell (x, y). */
    static void aim(Handset h, int x, int y) {
        Object c = h.current();
        // The camera is clamped to 0 to 21 across and 0 to 6 down, and the cursor is the rest: x =
        // 25 gives camera 21 and cursor 4, x = 2 gives camera 0 and cursor 2.
        int cx = Math.max(0, Math.min(21, x - 3)), cy = Math.max(0, Math.min(6, y - 3));
        set(c, "cameraX", cx);
        set(c, "cameraY", cy);
        set(c, "cursorX", x - cx);
        set(c, "cursorY", y - cy);
    }
}

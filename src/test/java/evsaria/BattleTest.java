package evsaria;

import static evsaria.Handset.*;
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The war command (军事/战争) played as ruler 7 from 成都 (city 15): 14 is empty, 11 belongs to
 * faction 3. Battle positions vary with the dice, so units are found by reading the engine.
 */
public class BattleTest {

    @Test
    public void marchTakesAnEmptyCity() {
        Handset h = game(7);
        int food15 = h.num("GameData.cities.15.gold"), food14 = h.num("GameData.cities.14.gold");
        Object general = h.stat("GameData.cities.15.generals.1");
        march(h, 14, 1);
        assertEquals("ResultCanvas3", h.screen());
        h.keys(FIRE);
        assertEquals(1, h.num("GameData.cities.14.ownerId"));
        assertEquals(1, h.num("GameData.cities.14.agricultureLevel"));
        assertSame(general, h.stat("GameData.cities.14.generals.0"));
        assertEquals(food14 + 100, h.num("GameData.cities.14.gold"));
        assertEquals(food15 - 100, h.num("GameData.cities.15.gold"));
        assertEquals(3, h.num("GameData.cities.15.agricultureLevel"));
    }

    @Test
    public void gridBattleEndsInTheCityTaken() {
        Handset h = game(7);
        Object e = battle(h, 11);
        Object leader = get(e, "enemyUnits.0");
        // A lone defender with a few troops left keeps his post, so the attackers reach and kill him.
        set(leader, "health", 1);
        set(get(e, "playerUnits.0"), "troops", 30);
        int[] at = attack(h, e, 0);
        skirmish(h);
        assertEquals("BattleCanvas2", h.screen());
        assertEquals(3, num(e, "enemyStates.0"));
        assertEquals(0, ((byte[][]) h.stat("TileGrid.grid"))[num(e, "enemyPositions.0.y")][num(e, "enemyPositions.0.x")] & 0xC0);
        assertEquals(5, num(h.current(), "messageId"));
        h.keys(FIRE);
        h.waitFor("MapCanvas", 10000);
        assertEquals(1, h.num("GameData.cities.11.ownerId"));
        assertEquals(4, h.num("GameData.factions.7.cityCount"));
    }

    @Test
    public void retreatBringsTheArmyHome() {
        Handset h = game(7);
        int food15 = h.num("GameData.cities.15.gold");
        Object e = battle(h, 11);
        Object c = h.current();
        h.keys(FIRE);
        aim(h, num(e, "playerPositions.0.x"), num(e, "playerPositions.0.y"));
        h.keys(FIRE, RIGHT, RIGHT, RIGHT, RIGHT, FIRE);
        assertEquals(true, get(c, "retreatingMain"));
        h.keys(FIRE);
        h.waitFor("MapCanvas", 10000);
        assertEquals(1, num(e, "playerStates.0"));
        assertEquals(4, h.num("GameData.cities.15.agricultureLevel"));
        assertEquals(food15, h.num("GameData.cities.15.gold"));
        assertEquals(3, h.num("GameData.cities.11.ownerId"));
    }

    @Test
    public void defenceAgainstAnAiAttack() {
        Handset h = game(7);
        // Faction 3's only front city 11 is strong and 成都 bare, so faction 3 marches on it.
        h.setStat("GameData.cities.18.ownerId", 3);
        h.setStat("GameData.cities.11.gold", 9999);
        for (int from : new int[] { 7, 16 }) {
            while (h.num("GameData.cities.11.agricultureLevel") < 3 && h.num("GameData.cities." + from + ".agricultureLevel") > 1) {
                int n = h.num("GameData.cities." + from + ".agricultureLevel") - 1, m = h.num("GameData.cities.11.agricultureLevel");
                h.setStat("GameData.cities.11.generals." + m, h.stat("GameData.cities." + from + ".generals." + n));
                h.setStat("GameData.cities.11.agricultureLevel", m + 1);
                h.setStat("GameData.cities." + from + ".agricultureLevel", n);
            }
        }
        for (int i = 0; i < h.num("GameData.cities.11.agricultureLevel"); i++) {
            h.setStat("GameData.cities.11.generals." + i + ".troops", 3000);
        }
        for (int i = 0; i < h.num("GameData.cities.15.agricultureLevel"); i++) {
            h.setStat("GameData.cities.15.generals." + i + ".troops", 10);
        }
        h.setStat("GameData.cities.11.wallLevel", 9000);
        h.setStat("GameData.cities.15.wallLevel", 40);
        set(get(h.current(), "controller"), "moveCount", 1);
        march(h, 14, 1);
        h.keys(FIRE);
        long end = System.currentTimeMillis() + 120000;
        while (!h.screen().equals("BattleCanvas2")) {
            assertTrue("no attack, " + h.screen(), System.currentTimeMillis() < end);
            Object c = h.current();
            if (h.screen().equals("EventCanvas") || h.screen().equals("StrategyCanvas")
                    && (get(c, "newsAlert").equals(true) || get(c, "allianceAlert").equals(true))) {
                h.keys(FIRE);
            }
            pause(50);
        }
        Object e = get(h.current(), "engine");
        assertEquals("CombatTurn", e.getClass().getSimpleName());
        Thread ai = (Thread) get(get(h.current(), "engine"), "gameHost");
        for (int i = 0; i < num(e, "enemyUnitCount"); i++) {
            set(get(e, "enemyUnits." + i), "health", 1);
            set(get(e, "enemyUnits." + i), "troops", 0);
        }
        for (int i = 0; i < num(e, "playerUnitCount"); i++) {
            set(get(e, "playerUnits." + i), "troops", 30);
            h.keys(FIRE);
        }
        int skirmishes = 0;
        while (true) {
            assertTrue("defence too long", System.currentTimeMillis() < end);
            Object c = h.current();
            String screen = c.getClass().getSimpleName();
            if (screen.equals("BattleCanvas")) {
                assertEquals(false, get(c, "battle.playerInitiated"));
                skirmish(h);
                skirmishes++;
            } else if (!screen.equals("BattleCanvas2")) {
                break;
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
            pause(50);
        }
        assertTrue(skirmishes > 0);
        h.untilPlayerTurn(120000);
        assertEquals(1, h.num("GameData.cities.15.ownerId"));
        assertTrue(ai.isAlive());
    }

    // ---- helpers ----

    /** A new game as ruler row, through any reports to the player's first turn. */
    static Handset game(int row) {
        Handset h = Handset.rulerList();
        for (int i = 1; i < row; i++) {
            h.keys(DOWN);
        }
        h.keys(FIRE);
        return h.untilPlayerTurn(120000);
    }

    /** 军事/战争 from the selected city against city target with its general at list index g, carrying 100 food. */
    static void march(Handset h, int target, int g) {
        h.command(0, 1);
        byte[][] grid = (byte[][]) h.stat("GameData.cityGrid");
        for (int r = 0; r < grid.length; r++) {
            for (int c = 0; c < grid[r].length; c++) {
                if (grid[r][c] == target) {
                    set(h.current(), "cursorX", c);
                    set(h.current(), "cursorY", r);
                }
            }
        }
        h.keys(FIRE);
        assertEquals("TroopSelectCanvas", h.screen());
        for (int i = 0; i < g; i++) {
            h.keys(DOWN);
        }
        h.keys(FIRE);
        for (int i = g; i < h.num("GameData.cities.15.agricultureLevel"); i++) {
            h.keys(DOWN);
        }
        h.keys(FIRE, FIRE);
        assertEquals("GameScreen", h.screen());
        // money stays 0; food: side 1, hundreds digit up once; then down and confirm
        h.keys(FIRE, RIGHT, FIRE, LEFT, LEFT, UP, FIRE, DOWN, FIRE);
    }

    /** Marches general 1 of 成都 on city target and places him; returns the battle engine. */
    static Object battle(Handset h, int target) {
        march(h, target, 1);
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
        int[] at = free(h, e, i);
        set(h.current(), "unitX", at[0]);
        set(h.current(), "unitY", at[1]);
        h.keys(FIRE);
        aim(h, at[0], at[1]);
        h.keys(FIRE, RIGHT, RIGHT, FIRE);
        aim(h, num(e, "enemyPositions." + i + ".x"), num(e, "enemyPositions." + i + ".y"));
        h.keys(FIRE);
        assertEquals("BattleCanvas", h.screen());
        return at;
    }

    /** Picks the first formation, lets the skirmish run to its result and dismisses it. */
    static Object skirmish(Handset h) {
        Object stage = get(h.current(), "battle");
        h.keys(FIRE);
        long end = System.currentTimeMillis() + 60000;
        while (num(stage, "resultCode") == 0) {
            assertTrue("skirmish too long", System.currentTimeMillis() < end);
            pause(100);
        }
        while (!get(h.current(), "messageShowing").equals(true)) {
            assertTrue("result not shown", System.currentTimeMillis() < end);
            h.paint();
        }
        h.keys(FIRE);
        return stage;
    }

    static int num(Object o, String path) {
        return ((Number) get(o, path)).intValue();
    }

    /** A free cell beside enemy i. */
    static int[] free(Handset h, Object e, int i) {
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
        int cx = Math.max(0, Math.min(21, x - 3)), cy = Math.max(0, Math.min(6, y - 3));
        set(c, "cameraX", cx);
        set(c, "cameraY", cy);
        set(c, "cursorX", x - cx);
        set(c, "cursorY", y - cy);
    }
}

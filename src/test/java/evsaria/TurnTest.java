package evsaria;

import static evsaria.Handset.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class TurnTest {
    /** Spends every move of the player's turn on 征兵 without recruiting: confirm nothing, then leave the assignment. */
    static void spendMoves(Handset h) {
        Object game = get(h.current(), "controller");
        int moves = ((Number) get(game, "moveCount")).intValue();
        for (int m = moves; m > 0; m--) {
            if (h.screen().equals("StrategyCanvas")) {
                h.keys(FIRE);
            }
            h.keys(UP, RIGHT, RIGHT, FIRE);
            assertEquals("TroopCanvas", h.screen());
            h.keys(FIRE, FIRE, SOFT2);
            assertEquals(m - 1, ((Number) get(game, "moveCount")).intValue());
        }
    }

    /** Answers the reports with fire until an event of the given type is shown. */
    static Object untilEvent(Handset h, int type) {
        long end = System.currentTimeMillis() + 120000;
        while (System.currentTimeMillis() < end) {
            if (h.screen().equals("EventCanvas")) {
                if (((Number) get(h.current(), "eventType")).intValue() == type) {
                    return h.current();
                }
                h.keys(FIRE);
            } else if (h.screen().equals("StrategyCanvas") && get(h.current(), "newsAlert").equals(true)) {
                h.keys(FIRE);
            }
            pause(20);
        }
        throw new AssertionError("no event " + type + ", showing " + h.screen());
    }

    static String cities(Handset h) {
        StringBuilder b = new StringBuilder();
        for (int c = 1; c <= 36; c++) {
            Object city = h.stat("GameData.cities." + c);
            for (String f : new String[] { "ownerId", "grain", "gold", "wallLevel", "horses", "grainRate", "goldRate", "population", "agricultureLevel" }) {
                b.append(get(city, f)).append(',');
            }
            b.append(';');
        }
        return b.toString();
    }

    @Test
    public void newGameShowsTheRulersCitiesOnTheCityView() {
        Handset h = Handset.newGame(1);
        Object game = get(h.current(), "controller");
        Object faction = h.stat("GameData.factions.1");
        assertSame(faction, get(game, "faction"));
        assertEquals("BattlePlanner", h.stat("GameData.random").getClass().getSimpleName());
        assertEquals("BattleAi2", get(game, "gameMain.aiController").getClass().getSimpleName());
        assertEquals(3, ((Number) get(game, "moveCount")).intValue());
        Object capital = h.stat("GameData.cities.1");
        assertSame(capital, get(game, "currentCity"));
        assertEquals(h.stat("GameData.factions.1.ownerId"), get(capital, "ownerId"));
        assertEquals(0, ((Number) get(h.current(), "mode")).intValue());
        assertTrue(String.valueOf(get(h.current(), "infoText")).startsWith("城池: 敦煌"));

        // the moves follow the city count, between three and eight
        for (int[] c : new int[][] { { 1, 3 }, { 5, 5 }, { 12, 8 } }) {
            set(faction, "cityCount", c[0]);
            assertEquals(c[1], ((Number) call(game, "getFactionLevel", faction)).intValue());
        }
    }

    @Test
    public void whenTheMovesAreSpentTheAiFactionsPlayTheMonth() {
        Handset h = Handset.newGame(1);
        String before = cities(h);
        int month = h.num("GameData.month");
        spendMoves(h);
        h.untilPlayerTurn(180000);
        assertEquals(month + 1, h.num("GameData.month"));
        assertNotEquals(before, cities(h));
        int owned = 0;
        for (int f = 1; f <= 8; f++) {
            owned += h.num("GameData.factions." + f + ".cityCount");
        }
        int withOwner = 0;
        for (int c = 1; c <= 36; c++) {
            withOwner += h.num("GameData.cities." + c + ".ownerId") > 0 ? 1 : 0;
        }
        assertEquals(withOwner, owned);
    }

    @Test
    public void theMonthEndsWithHarvestRecoveryAndTheAllianceCountdown() throws Exception {
        Handset h = Handset.newGame(1);
        h.setStat("GameData.month", 3);
        Object general = h.stat("GameData.generals.4");
        int max = ((Number) get(general, "maxHealth")).intValue();
        set(general, "health", 10);
        Object alliance = h.type("UnitStats").newInstance();
        set(alliance, "tier", 2);
        set(alliance, "weight", 1);
        ((Object[]) h.stat("GameData.alliances"))[0] = alliance;
        h.setStat("UnitStats.nextId", 1);
        spendMoves(h);

        Object event = untilEvent(h, 10);
        assertEquals("收金的季节到了!", get(event, "message"));
        assertEquals(4, h.num("GameData.month"));
        h.keys(FIRE);
        h.waitUntil("allianceAlert == true", 30000);
        assertEquals(h.stat("GameData.factions.2.name") + "　同盟解除!", get(h.current(), "message"));
        assertEquals(10 + max / 10, ((Number) get(general, "health")).intValue());
        h.keys(FIRE);
        h.untilPlayerTurn(180000);
        assertEquals(0, h.num("UnitStats.nextId"));
        assertNull(((Object[]) h.stat("GameData.alliances"))[0]);
    }

    @Test
    public void theNewYearBringsTheGeneralsOfTheYear() {
        Handset h = Handset.newGame(4);
        h.setStat("GameData.year", 191);
        h.setStat("GameData.month", 12);
        Object ruler = h.stat("GameData.generals.69");
        Object follower = h.stat("GameData.generals.138");
        Object talent = h.stat("GameData.generals.103");
        assertEquals(192, ((Number) get(talent, "marker")).intValue());
        Object talentCity = h.stat("GameData.cities." + get(talent, "cityIndex"));
        int hidden = ((Number) get(talentCity, "defenseLevel")).intValue();
        spendMoves(h);

        Object event = untilEvent(h, 12);
        assertSame(follower, get(event, "follower"));
        assertSame(ruler, get(event, "leader"));
        assertEquals(192, h.num("GameData.year"));
        assertEquals(1, h.num("GameData.month"));
        Object capital = h.stat("GameData.cities.25");
        int count = ((Number) get(capital, "agricultureLevel")).intValue();
        assertSame(follower, get(capital, "generals." + (count - 1)));
        assertEquals(hidden + 1, ((Number) get(talentCity, "defenseLevel")).intValue());
        assertTrue(Arrays.asList((Object[]) get(talentCity, "officers")).contains(talent));
        h.keys(FIRE);
        h.untilPlayerTurn(180000);
    }

    @Test
    public void anAiMoveOfMoreGeneralsThanTheCityHasLeavesItTheLast() {
        Handset h = Handset.newGame(1);
        Object ai = get(h.current(), "controller.gameMain.aiController");
        Object giver = null;
        int given = 0;
        for (int k = 0; k < h.num("GameData.factions.2.cityCount"); k++) {
            Object city = h.stat("GameData.factions.2.cities." + k);
            if (((Number) get(city, "agricultureLevel")).intValue() > given) {
                giver = city;
                given = ((Number) get(city, "agricultureLevel")).intValue();
            }
        }
        Object taker = h.stat("GameData.factions.2.cities.0") == giver ? h.stat("GameData.factions.2.cities.1") : h.stat("GameData.factions.2.cities.0");
        int had = ((Number) get(taker, "agricultureLevel")).intValue();
        Object owner = get(giver, "ownerId"), last = get(giver, "generals.1");
        assertTrue(given >= 2);
        set(ai, "battle.target", giver);
        set(ai, "battle.attacker", taker);
        call(ai, "moveTo", given + 2);
        assertEquals(1, ((Number) get(giver, "agricultureLevel")).intValue());
        assertEquals(owner, get(giver, "ownerId"));
        assertEquals(had + given - 1, ((Number) get(taker, "agricultureLevel")).intValue());
        assertSame(last, get(taker, "generals." + (had + given - 2)));
    }

    @Test
    public void owningEveryCityWinsAndTheGameEnds() {
        Handset h = Handset.newGame(1);
        Object thread = get(h.current(), "controller.gameMain");
        Object faction = h.stat("GameData.factions.1");
        assertEquals(false, call(thread, "ownsAllCities"));
        assertEquals(false, call(thread, "isDefeated"));
        set(faction, "cityCount", 0);
        assertEquals(true, call(thread, "isDefeated"));
        set(faction, "cityCount", 3);

        for (int c = 1; c <= 36; c++) {
            set(h.stat("GameData.cities." + c), "ownerId", get(faction, "ownerId"));
        }
        for (int f = 2; f <= 8; f++) {
            set(h.stat("GameData.factions." + f), "factionId", 0);
        }
        assertEquals(true, call(thread, "ownsAllCities"));
        spendMoves(h);
        h.waitFor("ResultCanvas2", 30000);
        Object result = h.current();
        assertEquals(0, ((Number) get(result, "endingType")).intValue());
        assertEquals(h.stat("GameData.factions.1.name") + " 经过多年征战,终于实现了宇内混一!", get(result, "text"));
        for (int i = 0; i < 10 && get(result, "inputEnabled").equals(true); i++) {
            h.keys(FIRE);
        }
        assertEquals(false, get(result, "inputEnabled"));
        pause(3000);
        assertTrue(org.microemu.MIDletBridge.getMIDletContext().isLauncher());
    }
}

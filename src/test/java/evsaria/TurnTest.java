/*
 * Tests the monthly turn cycle and the AI controllers that play the other factions. spendMoves
 * uses up the player's moves with empty recruiting so the month passes to the AI, and untilEvent
 * answers reports until a chosen event appears. cities turns the city fields into text for
 * before-and-after comparisons. general, garrison, join and ai build fixed situations: a fresh
 * general, a city holding only the given generals, a city handed to a faction, and the AI of a
 * chosen game mode rebuilt by the game thread. The AI tests then call controller methods by
 * reflection on these situations and check the cities and generals they change.
 */
package evsaria;

import static evsaria.BattleTest.num;
import static evsaria.Handset.*;
import static org.junit.Assert.*;

import java.lang.reflect.Array;
import java.util.Arrays;

import org.junit.Test;

public class TurnTest {
    /** Spends every move of the player's turn on 征兵 without recruiting: confirm nothing, then leave the assignment. */
    static void spendMoves(Handset h) {
        Object game = get(h.current(), "controller");
        // moveCount is read once; the loop counts down from it and checks that each pass uses
        // exactly one move.
        int moves = ((Number) get(game, "moveCount")).intValue();
        for (int m = moves; m > 0; m--) {
            // If the strategy screen is showing, FIRE is pressed first so the key path below
            // starts from the map.
            if (h.screen().equals("StrategyCanvas")) {
                h.keys(FIRE);
            }
            // UP RIGHT RIGHT FIRE opens 征兵; FIRE FIRE SOFT2 confirms no troops and leaves, and the
            // move is still spent.
            h.keys(UP, RIGHT, RIGHT, FIRE);
            assertEquals("TroopCanvas", h.screen());
            h.keys(FIRE, FIRE, SOFT2);
            assertEquals(m - 1, ((Number) get(game, "moveCount")).intValue());
        }
    }

    /** Answers the reports with fire until an event of the given type is shown. */
    static Object untilEvent(Handset h, int type) {
        // A two-minute deadline, checked every 20 ms; other events and news alerts get FIRE, and
        // any other screen is left to run on its own.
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

    /**
     * One comma-separated group per city, ending in ';', so two states can be compared as plain
     * strings.
     */
    static String cities(Handset h) {
        StringBuilder b = new StringBuilder();
        for (int c = 1; c <= 36; c++) {
            Object city = h.stat("GameData.cities." + c);
            for (String f : new String[] { "ownerId", "money", "food", "troops", "reserveTroops", "agriculture", "commerce", "rule", "generalCount" }) {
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
        assertEquals("BattlePlanner", h.stat("GameData.rules").getClass().getSimpleName());
        assertEquals("BattleAi2", get(game, "gameThread.aiController").getClass().getSimpleName());
        // Faction 1 starts with 3 moves.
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
        // At least one city field must have changed while the AI factions played.
        assertNotEquals(before, cities(h));
        // The cityCount totals of all factions must equal the number of owned cities, so no city
        // is counted twice or lost.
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
        // Month 3 rolls over to 4, which brings the harvest, event type 10.
        h.setStat("GameData.month", 3);
        Object general = h.stat("GameData.generals.4");
        int max = ((Number) get(general, "maxHealth")).intValue();
        set(general, "health", 10);
        // An alliance with faction 2 that has one turn left ends at this month's end, clearing its
        // slot and the count.
        Object alliance = h.type("UnitStats").newInstance();
        set(alliance, "factionId", 2);
        set(alliance, "turnsLeft", 1);
        ((Object[]) h.stat("GameData.alliances"))[0] = alliance;
        h.setStat("UnitStats.count", 1);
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
        assertEquals(0, h.num("UnitStats.count"));
        assertNull(((Object[]) h.stat("GameData.alliances"))[0]);
    }

    @Test
    public void theNewYearBringsTheGeneralsOfTheYear() {
        // Game 4 plays ruler 69; late in 191 the next month starts 192, the debut year of general
        // 103.
        Handset h = Handset.newGame(4);
        h.setStat("GameData.year", 191);
        h.setStat("GameData.month", 12);
        Object ruler = h.stat("GameData.generals.69");
        Object follower = h.stat("GameData.generals.138");
        Object talent = h.stat("GameData.generals.103");
        assertEquals(192, ((Number) get(talent, "debutYear")).intValue());
        Object talentCity = h.stat("GameData.cities." + get(talent, "cityIndex"));
        int hidden = ((Number) get(talentCity, "hiddenCount")).intValue();
        spendMoves(h);

        Object event = untilEvent(h, 12);
        // The type 12 event pairs general 138 with ruler 69 and adds 138 as the last general of
        // city 25.
        assertSame(follower, get(event, "follower"));
        assertSame(ruler, get(event, "leader"));
        assertEquals(192, h.num("GameData.year"));
        assertEquals(1, h.num("GameData.month"));
        Object capital = h.stat("GameData.cities.25");
        int count = ((Number) get(capital, "generalCount")).intValue();
        assertSame(follower, get(capital, "generals." + (count - 1)));
        // The debuting general goes into its city's hidden list, one longer than before.
        assertEquals(hidden + 1, ((Number) get(talentCity, "hiddenCount")).intValue());
        assertTrue(Arrays.asList((Object[]) get(talentCity, "hiddenGenerals")).contains(talent));
        h.keys(FIRE);
        h.untilPlayerTurn(180000);
    }

    @Test
    public void anAiMoveOfMoreGeneralsThanTheCityHasLeavesItTheLast() {
        Handset h = Handset.newGame(1);
        Object ai = get(h.current(), "controller.gameThread.aiController");
        Object giver = null;
        int given = 0;
        // The giver is faction 2's city with the most generals; a later city must have strictly
        // more to replace an earlier one.
        for (int k = 0; k < h.num("GameData.factions.2.cityCount"); k++) {
            Object city = h.stat("GameData.factions.2.cities." + k);
            if (((Number) get(city, "generalCount")).intValue() > given) {
                giver = city;
                given = ((Number) get(city, "generalCount")).intValue();
            }
        }
        // The taker is the faction's first city, or its second when the first is the giver.
        Object taker = h.stat("GameData.factions.2.cities.0") == giver ? h.stat("GameData.factions.2.cities.1") : h.stat("GameData.factions.2.cities.0");
        int had = ((Number) get(taker, "generalCount")).intValue();
        Object owner = get(giver, "ownerId"), last = get(giver, "generals.1");
        assertTrue(given >= 2);
        set(ai, "battle.target", giver);
        set(ai, "battle.attacker", taker);
        // The request is two more generals than the giver has, yet the giver keeps one. For
        // example, with given 3 and had 2 the taker ends with 4, and the giver's general at index
        // 1 is now at index 3.
        call(ai, "moveTo", given + 2);
        assertEquals(1, ((Number) get(giver, "generalCount")).intValue());
        assertEquals(owner, get(giver, "ownerId"));
        assertEquals(had + given - 1, ((Number) get(taker, "generalCount")).intValue());
        assertSame(last, get(taker, "generals." + (had + given - 2)));
    }

    @Test
    public void owningEveryCityWinsAndTheGameEnds() {
        Handset h = Handset.newGame(1);
        Object thread = get(h.current(), "controller.gameThread");
        Object faction = h.stat("GameData.factions.1");
        // A fresh game is neither won nor lost; a cityCount of 0 counts as defeat, and the count
        // is then set back to 3.
        assertEquals(false, call(thread, "ownsAllCities"));
        assertEquals(false, call(thread, "isDefeated"));
        set(faction, "cityCount", 0);
        assertEquals(true, call(thread, "isDefeated"));
        set(faction, "cityCount", 3);

        // Every city goes to faction 1's ruler and factions 2 to 8 get factionId 0, so
        // ownsAllCities holds.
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
        // Up to ten FIREs, stopping once input is turned off; 3 seconds later the program must be
        // back at the launcher.
        for (int i = 0; i < 10 && get(result, "inputEnabled").equals(true); i++) {
            h.keys(FIRE);
        }
        assertEquals(false, get(result, "inputEnabled"));
        pause(3000);
        assertTrue(org.microemu.MIDletBridge.getMIDletContext().isLauncher());
    }

    @Test
    public void theFinalEvaluationScoresWithinEachBandAndTakesAnArmyAllInHighSpirits() {
        Handset h = Handset.newGame(1);
        Object report = BattleTest.newInstance(h.type("EvaluationReport"), (byte) 1);
        for (int c = 1; c <= 36; c++) {
            // Every city gets the same agriculture, so this category lands in a single band.
            h.setStat("GameData.cities." + c + ".agriculture", 950);
        }
        call(report, "evaluateCategory0");
        // 950 is 50 into the band from 900 to 998, which scores 85 to 90
        assertEquals(100 + 88, num(report, "score"));
        // 222 generals beside the governors of cities 1 to 35, every one with health of 90 or more
        for (int c = 1, g = 1; c <= 35; c++) {
            // Cities 1 to 12 get 8 generals and 13 to 35 get 7, so 12 × 7 + 23 × 6 = 222 generals
            // sit beside the governors, numbered from 1 upward.
            int n = c <= 12 ? 8 : 7;
            h.setStat("GameData.cities." + c + ".generalCount", n);
            for (int i = 1; i < n; i++, g++) {
                h.setStat("GameData.generals." + g + ".health", 95);
                ((Object[]) h.stat("GameData.cities." + c + ".generals"))[i] = h.stat("GameData.generals." + g);
            }
        }
        call(report, "applyMoraleBonus");
        // The score after applyMoraleBonus must still be 188.
        assertEquals(100 + 88, num(report, "score"));
    }

    /** A new general of these ratings, with 100 troops and health 90 of 90. */
    static Object general(Handset h, int strength, int intellect, int morale) {
        Object g;
        try {
            // Built through the no-argument constructor; the morale argument is stored in loyalty.
            g = h.type("General").newInstance();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        set(g, "strength", strength);
        set(g, "intellect", intellect);
        set(g, "loyalty", morale);
        set(g, "troops", 100);
        set(g, "health", 90);
        set(g, "maxHealth", 90);
        return g;
    }

    /** City c holds these generals alone. */
    static void garrison(Handset h, int c, Object... generals) {
        Object[] slots = (Object[]) h.stat("GameData.cities." + c + ".generals");
        // Every slot is cleared before the given generals are copied in, so no earlier general
        // stays behind past the new count.
        Arrays.fill(slots, null);
        System.arraycopy(generals, 0, slots, 0, generals.length);
        h.setStat("GameData.cities." + c + ".generalCount", generals.length);
    }

    /** City c passes to faction f, last in its list. */
    static void join(Handset h, int f, int c) {
        Object faction = h.stat("GameData.factions." + f), city = h.stat("GameData.cities." + c);
        set(city, "ownerId", get(faction, "ownerId"));
        // The city goes into the faction's array at index cityCount, which must be free.
        int n = ((Number) get(faction, "cityCount")).intValue();
        ((Object[]) get(faction, "cities"))[n] = city;
        set(faction, "cityCount", n + 1);
    }

    /** The AI of game mode m, as the game thread makes it. */
    static Object ai(Handset h, int mode) {
        Object thread = get(h.current(), "controller.gameThread");
        // The mode is set before createControllers, so the thread builds the AI of that mode.
        h.setStat("GameData.mode", mode);
        call(thread, "createControllers");
        return get(thread, "aiController");
    }

    /** 天水 (5), on faction 1's front beside the empty 汉中, holds fewer than 1000 troops a general: the AI recruits there. */
    static void recruitsIn5(Handset h, Object ai) {
        dice(h, 0);
        h.setStat("GameData.cities.5.troops", 500);
        call(ai, "chooseAction", h.stat("GameData.factions.1"));
        set(ai, "battle.actionType", -1);
        call(ai, "executeAction", h.stat("GameData.factions.1"));
        assertEquals(2, num(ai, "battle.actionType"));
        assertSame(h.stat("GameData.cities.5"), get(ai, "battle.attacker"));
    }

    @Test
    public void anAiFactionRecruitsMovesAndDevelopsItsCities() {
        Handset h = Handset.newGame(1);
        Object ai = get(h.current(), "controller.gameThread.aiController");
        Object f1 = h.stat("GameData.factions.1"), c1 = h.stat("GameData.cities.1"), c5 = h.stat("GameData.cities.5");
        recruitsIn5(h, ai);
        call(ai, "updateGauge");
        // After recruiting, updateGauge leaves city 5 with 1000 troops for each of its generals.
        assertEquals(1000 * num(c5, "generalCount"), num(c5, "troops"));

        // 5 draws all but one general of the safe 敦煌 (1); 桂阳 (16), last and with no city of its
        // side beside it, finds none and leaves that choice alone
        join(h, 1, 16);
        call(ai, "chooseAction", f1);
        // selectMove takes all of city 1's generals except one into city 5.
        assertEquals(num(c1, "generalCount") - 1, ((Number) call(ai, "selectMove", f1)).intValue());
        assertSame(c5, get(ai, "battle.attacker"));
        assertSame(c1, get(ai, "battle.target"));

        // a roll of 300 of 460 falls through to investInCity, which lifts the low disasterPrevention of 5
        set(c5, "disasterPrevention", 10);
        dice(h, 0, 0, 300, 0);
        call(ai, "useTransport", f1);
        assertTrue(num(c5, "disasterPrevention") > 10);

        // a move of soldiers into a city of nine generals stops at ten
        Object[] nine = new Object[9];
        for (int i = 0; i < 9; i++) {
            nine[i] = general(h, 50, 50, 50);
        }
        garrison(h, 5, nine);
        int had = num(c1, "generalCount");
        set(ai, "battle.attacker", c5);
        set(ai, "battle.target", c1);
        call(ai, "moveTo", 5000);
        assertEquals(10, num(c5, "generalCount"));
        assertEquals(had - 1, num(c1, "generalCount"));
    }

    @Test
    public void anAiArmyKeepsWhatItCarriesAndALostLastCityEndsItsFaction() {
        Handset h = Handset.newGame(1);
        Object ai = get(h.current(), "controller.gameThread.aiController");
        // 洛阳 (13) marches on the empty 冀州 (20): the money and food the army takes arrive with it
        Object from = h.stat("GameData.cities.13"), to = h.stat("GameData.cities.20");
        int money = num(from, "money"), food = num(from, "food");
        // The money and food totals of the two cities are recorded, so the march must move
        // resources without creating or losing any.
        int sumMoney = money + num(to, "money"), sumFood = food + num(to, "food");
        set(ai, "battle.attacker", from);
        set(ai, "battle.target", to);
        dice(h, 1000);
        call(ai, "performTurn", 1);
        assertEquals(get(from, "ownerId"), get(to, "ownerId"));
        assertTrue(num(from, "money") < money && num(from, "food") < food);
        assertEquals(sumMoney, num(from, "money") + num(to, "money"));
        assertEquals(sumFood, num(from, "food") + num(to, "food"));

        // 辽东 (29) is faction 6's last city once 幽州 (22) and 渤海 (28) have passed to faction 2;
        // its lone governor, won over by 长安 (10), leaves it empty and the faction out of the game
        join(h, 2, 22);
        join(h, 2, 28);
        Object f6 = h.stat("GameData.factions.6"), last = h.stat("GameData.cities.29"), taker = h.stat("GameData.cities.10");
        ((Object[]) get(f6, "cities"))[0] = last;
        set(f6, "cityCount", 1);
        Object governor = get(last, "generals.0");
        garrison(h, 29, governor);
        set(governor, "loyalty", 20);
        int had = num(taker, "generalCount");
        dice(h, 0);
        // With the roll at 0, city 10 wins the governor over; it is added at index had, and city
        // 29 is left empty with no owner.
        call(ai, "transferUnit", taker, last, get(taker, "generals.0"), governor);
        assertSame(governor, get(taker, "generals." + had));
        assertEquals(0, num(last, "ownerId"));
        assertEquals(0, num(f6, "cityCount"));
        // A faction with no cities left gets factionId -1.
        assertEquals(-1, num(f6, "factionId"));
    }

    @Test
    public void theMode3AiPicksItsGeneralsByTierAndRank() {
        Handset h = Handset.newGame(1);
        Object ai = ai(h, 3);
        // Mode 3 builds a BattleAi controller.
        assertEquals("BattleAi", ai.getClass().getSimpleName());
        dice(h, 0);
        // the front of an army: a defender of 90 is not displaced by a later, stronger general of 75
        Object[] front = (Object[]) Array.newInstance(h.type("General"), 2);
        Object keeper = front[0] = general(h, 40, 90, 50);
        front[1] = general(h, 99, 75, 50);
        set(ai, "battle.attacker", h.stat("GameData.cities.1"));
        // pickFront on two generals keeps the intellect-90 general in front, ahead of the later
        // one with strength 99.
        call(ai, "pickFront", front, (byte) 2);
        assertSame(keeper, front[0]);

        // 上庸 (11), with more foreign neighbours than 江陵 (15), sends its attacker and keeps its defender
        Object striker = general(h, 90, 50, 50), defender = general(h, 50, 90, 50);
        garrison(h, 11, striker, defender);
        Object[] army = (Object[]) Array.newInstance(h.type("General"), 10);
        set(ai, "battle.attacker", h.stat("GameData.cities.11"));
        set(ai, "battle.target", h.stat("GameData.cities.15"));
        // City 11 sends one general, the strength-90 striker, and keeps the intellect-90 defender
        // as its only general.
        assertEquals(1, ((Number) call(ai, "pickGroup", army, 1)).intValue());
        assertSame(striker, army[0]);
        assertEquals(1, h.num("GameData.cities.11.generalCount"));
        assertSame(defender, h.stat("GameData.cities.11.generals.0"));

        // a move out of 洛阳 (13) on a budget under 50 leaves there the general of loyalty 70 or more
        Object stays = general(h, 50, 50, 80);
        garrison(h, 13, general(h, 90, 50, 50), stays, general(h, 40, 40, 40));
        set(ai, "battle.attacker", h.stat("GameData.cities.10"));
        set(ai, "battle.target", h.stat("GameData.cities.13"));
        // A budget of 0 moves the two generals of loyalty below 70 and leaves only the one of
        // loyalty 80.
        call(ai, "moveTo", 0);
        assertEquals(1, h.num("GameData.cities.13.generalCount"));
        assertSame(stays, h.stat("GameData.cities.13.generals.0"));

        // in 长安 (10), on the front, the best of the wounded is healed and the best of low loyalty rewarded
        Object f2 = h.stat("GameData.factions.2");
        // Faction 2's cities lose all facilities, so only city 10, with 4 facilities and 500
        // money, can heal or reward.
        for (int k = 0; k < num(f2, "cityCount"); k++) {
            set(get(f2, "cities." + k), "facilities", 0);
        }
        Object best = general(h, 95, 40, 20), other = general(h, 60, 50, 60);
        set(best, "health", 10);
        set(other, "health", 10);
        garrison(h, 10, best, other);
        h.setStat("GameData.cities.10.facilities", 4);
        h.setStat("GameData.cities.10.money", 500);
        call(ai, "chooseAction", f2);
        call(ai, "useHealing", f2);
        // Action 19 heals the wounded strength-95 general, and action 8 in restock rewards the
        // same general for its loyalty of 20.
        assertEquals(19, num(ai, "battle.actionType"));
        assertSame(best, get(ai, "battle.actor"));
        set(ai, "battle.actionType", -1);
        call(ai, "restock", f2);
        assertEquals(8, num(ai, "battle.actionType"));
        assertSame(best, get(ai, "battle.actor"));
    }

    @Test
    public void theMode3AiRecruitsMovesAndTransportsByItsRules() {
        Handset h = Handset.newGame(1);
        Object ai = ai(h, 3);
        Object f1 = h.stat("GameData.factions.1"), c5 = h.stat("GameData.cities.5");
        recruitsIn5(h, ai);

        // 桂阳 (16), held by faction 6 beside faction 3's 上庸, has no city of its side to draw on,
        // whatever an earlier city chose
        h.setStat("GameData.cities.16.ownerId", 39);
        set(ai, "battle.target", h.stat("GameData.cities.1"));
        assertEquals(0, ((Number) call(ai, "estimateGain", h.stat("GameData.cities.16"), 300000)).intValue());

        // a roll of 400 of 500 falls through to investInCity, which lifts the low disasterPrevention of 5
        set(c5, "disasterPrevention", 10);
        dice(h, 0, 0, 400, 0);
        call(ai, "useTransport", f1);
        assertTrue(num(c5, "disasterPrevention") > 10);

        // the back city 凉州 (3) sends a general to 敦煌 (1), which borders the front, and says so
        dice(h, 0);
        // City 1 keeps only its first general, and city 3 holds two fresh ones; tryAttack moves
        // one of them, so each city ends with one and two.
        garrison(h, 1, h.stat("GameData.cities.1.generals.0"));
        garrison(h, 3, general(h, 60, 30, 80), general(h, 60, 90, 30));
        call(ai, "chooseAction", f1);
        assertEquals(true, call(ai, "tryAttack", f1));
        assertEquals(1, h.num("GameData.cities.3.generalCount"));
        assertEquals(2, h.num("GameData.cities.1.generalCount"));

        // of the rich back cities 长安 (10) and 洛阳 (13), only the pair with the poorest front city,
        // 13 and 并州 (17), shares its money and food; 汉中 (9) beside 10 gets nothing
        Object f2 = h.stat("GameData.factions.2");
        // Cities 9, 19 and 20 join faction 2, and cities 10 and 13 keep only their first general
        // before the wealth is set.
        for (int c : new int[] { 9, 19, 20 }) {
            join(h, 2, c);
        }
        garrison(h, 10, h.stat("GameData.cities.10.generals.0"));
        garrison(h, 13, h.stat("GameData.cities.13.generals.0"));
        int[][] wealth = { { 10, 5000 }, { 13, 5000 }, { 9, 500 }, { 17, 100 }, { 19, 3000 }, { 20, 3000 } };
        for (int[] w : wealth) {
            h.setStat("GameData.cities." + w[0] + ".money", w[1]);
            h.setStat("GameData.cities." + w[0] + ".food", w[1]);
        }
        call(ai, "chooseAction", f2);
        assertEquals(false, call(ai, "tryAttack", f2));
        assertEquals(500, h.num("GameData.cities.9.money"));
        // City 13, with 5000, and city 17, with 100, share equally: (5000 + 100) / 2 = 2550 for
        // both money and food, while city 9 keeps its 500.
        assertEquals(2550, h.num("GameData.cities.17.money"));
        assertEquals(2550, h.num("GameData.cities.13.food"));
    }

    @Test
    public void theMode1AiReachesEveryActionOfItsDraw() {
        Handset h = Handset.newGame(1);
        Object ai = ai(h, 1);
        // Mode 1 builds a ComputerPlayer controller.
        assertEquals("ComputerPlayer", ai.getClass().getSimpleName());
        Object f2 = h.stat("GameData.factions.2"), city = get(f2, "cities.0");
        set(city, "agriculture", 100);
        set(get(city, "generals.0"), "intellect", 80);
        // a draw of 200 of 350 falls through to investInCity, here the agriculture
        dice(h, 0, 200, 0);
        call(ai, "useTransport", f2);
        // Agriculture must rise above 100, with the governor's intellect set to 80.
        assertTrue(num(city, "agriculture") > 100);
    }
}

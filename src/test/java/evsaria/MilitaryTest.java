/*
 * Drives the military commands of a new game as ruler row 1 through Handset key presses, then
 * reads city fields, faction fields and the controller's moveCount by reflection to check the
 * effects. Each test starts a fresh MIDlet with newGame(1) and records values before the command.
 * It then opens the command with command(row, col), moves to a target city with cursorTo where one
 * is needed, and walks the list or digit screens with fixed key sequences. The key counts depend
 * on the order of rows and digits on each screen, so a change of layout shifts every DOWN, LEFT
 * and UP below.
 */
package evsaria;

import static evsaria.Handset.*;
import static org.junit.Assert.*;

import java.lang.reflect.Array;

import org.junit.Test;

/** 军事: 移动, 征兵, 输送 from the command menu of faction 1 (cities 1, 3, 5; city 1 neighbours 3 and 5). */
public class MilitaryTest {

    /**
     * Reads an int from GameData.cities, so n(h, "3.troops") is city 3's troops.
     */
    static int n(Handset h, String path) {
        return h.num("GameData.cities." + path);
    }

    /**
     * Fails unless ResultCanvas3 is showing, then returns the text it displays.
     */
    static String text(Handset h) {
        assertEquals("ResultCanvas3", h.screen());
        return (String) get(h.current(), "resultText");
    }

    /** Ticks list rows (from the top) on TroopSelectCanvas mode 1, then goes to 决定 and confirms. */
    static void tickAndConfirm(Handset h, int count, int... rows) {
        // at tracks the cursor's row; rows must be ascending, because the cursor only moves down
        // and a row at or above the cursor is ticked where it stands.
        int at = 0;
        for (int row : rows) {
            for (; at < row; at++) h.keys(DOWN);
            h.keys(FIRE);
        }
        // Row count is 决定, just below the count list rows; the two FIREs press it and answer the
        // question that follows. With count 4 and rows 1 and 2 the keys are DOWN, FIRE, DOWN,
        // FIRE, DOWN, DOWN, FIRE, FIRE.
        for (; at < count; at++) h.keys(DOWN);
        h.keys(FIRE, FIRE);
    }

    @Test
    public void moveTakesTwoGeneralsToANeighbour() {
        Handset h = Handset.newGame(1);
        // The controller holds moveCount, the moves left this turn; a completed command lowers it
        // by one and a refused one leaves it.
        Object gm = get(h.current(), "controller");
        int moves = ((Number) get(gm, "moveCount")).intValue();
        int count3 = n(h, "3.generalCount"), troops1 = n(h, "1.troops"), troops3 = n(h, "3.troops");
        // The generals at list rows 1 and 2 of city 1, the rows ticked below; their troops travel
        // with them.
        Object g7 = h.stat("GameData.cities.1.generals.1"), g161 = h.stat("GameData.cities.1.generals.2");
        int moved = ((Number) get(g7, "troops")).intValue() + ((Number) get(g161, "troops")).intValue();

        h.command(0, 0);
        assertEquals("StrategyCanvas", h.screen());
        // Mode 1 is the city view choosing the destination of 移动.
        assertEquals(1, ((Number) get(h.current(), "mode")).intValue());
        cursorTo(h, 3);
        h.keys(FIRE);
        assertEquals("TroopSelectCanvas", h.screen());
        // City 1 lists 4 generals; rows 1 and 2 go and row 0, the governor, stays.
        tickAndConfirm(h, 4, 1, 2);
        assertEquals("末将即刻出发!", text(h));
        assertEquals(2, n(h, "1.generalCount"));
        assertEquals(count3 + 2, n(h, "3.generalCount"));
        // Moved generals are appended after city 3's own, in the order they were ticked.
        assertSame(g7, h.stat("GameData.cities.3.generals." + count3));
        assertSame(g161, h.stat("GameData.cities.3.generals." + (count3 + 1)));
        // City troop totals follow the troops of the generals who moved.
        assertEquals(troops1 - moved, n(h, "1.troops"));
        assertEquals(troops3 + moved, n(h, "3.troops"));
        assertEquals(4, n(h, "1.governorId"));
        h.keys(FIRE);
        assertEquals("MapCanvas", h.screen());
        // One move pays for both generals.
        assertEquals(moves - 1, ((Number) get(gm, "moveCount")).intValue());
    }

    @Test
    public void movingTheGovernorAsksForANewOne() {
        Handset h = Handset.newGame(1);
        h.command(0, 0);
        cursorTo(h, 5);
        h.keys(FIRE);
        // Ticks only row 0, the governor.
        tickAndConfirm(h, 4, 0);
        // ruler 4 arrives in city 5 and governs it; city 1 needs a new governor
        assertEquals(4, n(h, "5.governorId"));
        assertEquals(4, n(h, "5.generals.0.id"));
        h.keys(FIRE);
        // Mode 100 is the list for choosing city 1's new governor.
        assertEquals(100, ((Number) get(h.current(), "mode")).intValue());
        // Read before the keys: DOWN, FIRE marks this row 1 general, and the two DOWNs reach the
        // confirming entry.
        int newGovernor = n(h, "1.generals.1.id");
        h.keys(DOWN, FIRE, DOWN, DOWN, FIRE);
        assertEquals(" 吾誓与此城同命!", text(h));
        assertEquals(newGovernor, n(h, "1.governorId"));
        // The chosen governor also moves to the front of the list.
        assertEquals(newGovernor, n(h, "1.generals.0.id"));
        h.keys(FIRE);
        assertEquals("MapCanvas", h.screen());
    }

    @Test
    public void moveChecksFullCityAndAsksBeforeGivingUpACity() {
        Handset h = Handset.newGame(1);
        Object gm = get(h.current(), "controller");
        int moves = ((Number) get(gm, "moveCount")).intValue();
        // city 3 holds 9 generals: two more from city 1 would pass 10
        Object city3 = h.stat("GameData.cities.3");
        Object gens = get(city3, "generals");
        // Fills city 3's empty slots up to 9 with generals from index 100 onward; with 3 generals,
        // indexes 103 to 108 fill slots 3 to 8.
        for (int i = n(h, "3.generalCount"); i < 9; i++) Array.set(gens, i, h.stat("GameData.generals." + (100 + i)));
        set(city3, "generalCount", 9);
        h.command(0, 0);
        cursorTo(h, 3);
        h.keys(FIRE);
        tickAndConfirm(h, 4, 1, 2);
        // Refused: city 1 keeps all 4 generals and no move is spent.
        assertEquals("本城置吏已足!", text(h));
        assertEquals(4, n(h, "1.generalCount"));
        h.keys(FIRE);
        assertEquals("MapCanvas", h.screen());
        assertEquals(moves, ((Number) get(gm, "moveCount")).intValue());

        // city 5's only general leaves: "是否放弃此城市?", cancel keeps the list usable, then yes
        h.keys(SOFT2);
        // SOFT2 has left the menu for the city view, so the cursor can go to city 5 before its
        // menu opens.
        cursorTo(h, 5);
        h.command(0, 0);
        cursorTo(h, 1);
        h.keys(FIRE);
        // City 5 lists one general, so 决定 sits at row 1.
        tickAndConfirm(h, 1, 0);
        // The list screen stays current through the question, so confirmStep can be read before
        // and after each answer.
        Object list = h.current();
        assertEquals(true, get(list, "confirmStep"));
        // RIGHT selects the other answer; FIRE on it cancels, and city 5 keeps its general.
        h.keys(RIGHT, FIRE);
        assertEquals(false, get(list, "confirmStep"));
        assertEquals(1, n(h, "5.generalCount"));
        // 决定 and yes again bring the question back; the FIRE after it, with no RIGHT, gives the
        // city up.
        h.keys(FIRE, FIRE);
        assertEquals(true, get(list, "confirmStep"));
        h.keys(FIRE);
        assertEquals("末将即刻出发!", text(h));
        // City 5, left without generals, becomes owner 0 with no troops, and faction 1 drops to
        // two cities.
        assertEquals(0, n(h, "5.ownerId"));
        assertEquals(0, n(h, "5.generalCount"));
        assertEquals(0, n(h, "5.troops"));
        assertEquals(5, n(h, "1.generalCount"));
        assertEquals(2, h.num("GameData.factions.1.cityCount"));
        h.keys(FIRE);
        // Only the completed move is counted; the full-city refusal and the cancelled question
        // cost nothing.
        assertEquals(moves - 1, ((Number) get(gm, "moveCount")).intValue());
    }

    @Test
    public void noOwnNeighbourForMoveOrTransport() {
        Handset h = Handset.newGame(1);
        Object gm = get(h.current(), "controller");
        int moves = ((Number) get(gm, "moveCount")).intValue();
        // With cities 3 and 5 unowned, city 1 has no own neighbour for 移动 or 输送 to target.
        h.setStat("GameData.cities.3.ownerId", 0);
        h.setStat("GameData.cities.5.ownerId", 0);
        h.command(0, 0);
        assertEquals("当前无可移动的城!", text(h));
        h.keys(FIRE);
        assertEquals("MapCanvas", h.screen());
        h.command(0, 3);
        assertEquals("当前无可输送的城!", text(h));
        h.keys(FIRE);
        assertEquals("MapCanvas", h.screen());
        // Neither refusal uses a move.
        assertEquals(moves, ((Number) get(gm, "moveCount")).intValue());
    }

    @Test
    public void recruitBuysReservesAndAssignsThem() {
        Handset h = Handset.newGame(1);
        Object gm = get(h.current(), "controller");
        int moves = ((Number) get(gm, "moveCount")).intValue();
        int money = n(h, "1.money"), people = n(h, "1.population"), reserve = n(h, "1.reserveTroops"), troops = n(h, "1.troops");
        int t7 = n(h, "1.generals.1.troops");
        h.command(0, 2);
        // 征兵, entry 2, opens TroopCanvas.
        assertEquals("TroopCanvas", h.screen());
        // 300 soldiers: hundreds digit up three times, then yes
        h.keys(LEFT, LEFT, UP, UP, UP, FIRE, FIRE);
        // 300 soldiers cost 60 money, five per money, and pass from the population into the
        // reserve.
        assertEquals(money - 60, n(h, "1.money"));
        assertEquals(people - 300, n(h, "1.population"));
        assertEquals(reserve + 300, n(h, "1.reserveTroops"));
        // second general: edit, hundreds digit +2, done; then 决定 and yes
        h.keys(DOWN, FIRE, LEFT, LEFT, UP, UP, FIRE, DOWN, DOWN, DOWN, FIRE, FIRE);
        // The 200 go from the reserve to general row 1, so the reserve keeps 300 - 200 = 100 of
        // the new soldiers and city troops rise by 200.
        assertEquals(t7 + 200, n(h, "1.generals.1.troops"));
        assertEquals(troops + 200, n(h, "1.troops"));
        assertEquals(reserve + 100, n(h, "1.reserveTroops"));
        assertEquals("MapCanvas", h.screen());
        // Buying and assigning together use one move.
        assertEquals(moves - 1, ((Number) get(gm, "moveCount")).intValue());
    }

    @Test
    public void recruitRefusesAmountsOverTheLimits() {
        Handset h = Handset.newGame(1);
        // At five soldiers per money, as in the test above, 10 money buys 50.
        h.setStat("GameData.cities.1.money", 10);
        h.command(0, 2);
        Object screen = h.current();
        // 10 money buys at most 50 soldiers
        h.keys(LEFT, LEFT, UP);
        // decodeDigits on the rules object turns the screen's digit array into a number; the step
        // to 100 was refused, so it reads 0.
        assertEquals(0, ((Number) call(h.stat("GameData.rules"), "decodeDigits", get(screen, "reserve"))).intValue());
        // The tens digit goes up six times; 60 is refused, so it stops at 50.
        h.keys(RIGHT, UP, UP, UP, UP, UP, UP);
        assertEquals(50, ((Number) call(h.stat("GameData.rules"), "decodeDigits", get(screen, "reserve"))).intValue());
        h.keys(FIRE, FIRE);
        // Buying 50 spends all 10 money.
        assertEquals(0, n(h, "1.money"));
        // a general holds at most 1000: 400 + 1000 is refused, 400 + 200 is taken
        assertEquals(400, n(h, "1.generals.1.troops"));
        // Thousands up once would make this general 1400, over the 1000 cap.
        h.keys(DOWN, FIRE, LEFT, LEFT, LEFT, UP);
        Object row = get(screen, "allocations.1");
        // The allocation row holds the general's whole total in digits, so it still reads 400.
        assertEquals(400, ((Number) call(h.stat("GameData.rules"), "decodeDigits", row)).intValue());
        int remaining = ((Number) get(screen, "remaining")).intValue();
        h.keys(RIGHT, UP, UP);
        assertEquals(600, ((Number) call(h.stat("GameData.rules"), "decodeDigits", row)).intValue());
        // The 200 added come out of remaining.
        assertEquals(remaining - 200, ((Number) get(screen, "remaining")).intValue());
    }

    @Test
    public void transportSendsMoneyAndFood() {
        Handset h = Handset.newGame(1);
        Object gm = get(h.current(), "controller");
        int moves = ((Number) get(gm, "moveCount")).intValue();
        int money1 = n(h, "1.money"), food1 = n(h, "1.food"), money3 = n(h, "3.money"), food3 = n(h, "3.food");
        h.command(0, 3);
        // Mode 12 on the city view chooses the city that receives the goods.
        assertEquals(12, ((Number) get(h.current(), "mode")).intValue());
        cursorTo(h, 3);
        h.keys(FIRE);
        assertEquals("TransferCanvas", h.screen());
        Object screen = h.current();
        // money 200; food 1200, then opened and closed again (S3: 1200 must not become 1000)
        h.keys(FIRE, LEFT, LEFT, UP, UP, FIRE);
        // Row 1 holds food; these keys set one thousand and two hundreds.
        h.keys(DOWN, FIRE, LEFT, UP, RIGHT, UP, UP, FIRE);
        assertEquals(1200, ((Number) get(screen, "transferAmounts.1")).intValue());
        // Opening and closing the edit again leaves the amount at 1200.
        h.keys(FIRE, FIRE);
        assertEquals(1200, ((Number) get(screen, "transferAmounts.1")).intValue());
        // DOWN, DOWN reach the confirming entry, and a single FIRE sends.
        h.keys(DOWN, DOWN, FIRE);
        assertEquals("末将即刻出发!", text(h));
        // Both amounts leave city 1 and reach city 3 unchanged.
        assertEquals(money1 - 200, n(h, "1.money"));
        assertEquals(food1 - 1200, n(h, "1.food"));
        assertEquals(money3 + 200, n(h, "3.money"));
        assertEquals(food3 + 1200, n(h, "3.food"));
        h.keys(FIRE);
        assertEquals("MapCanvas", h.screen());
        assertEquals(moves - 1, ((Number) get(gm, "moveCount")).intValue());
    }

    @Test
    public void transportRefusesZeroAndTooMuch() {
        Handset h = Handset.newGame(1);
        h.setStat("GameData.cities.1.money", 800);
        h.command(0, 3);
        cursorTo(h, 3);
        h.keys(FIRE);
        Object screen = h.current();
        // Confirming with both amounts at zero raises showingWarning; the next FIRE closes it.
        h.keys(DOWN, DOWN, DOWN, FIRE);
        assertEquals(true, get(screen, "showingWarning"));
        h.keys(FIRE);
        assertEquals(false, get(screen, "showingWarning"));
        // city 1 holds 800 money: 1000 is refused
        h.keys(FIRE, LEFT, LEFT, LEFT, UP, FIRE);
        // transferAmounts.0 is the money row, left at 0 after the refused step.
        assertEquals(0, ((Number) get(screen, "transferAmounts.0")).intValue());
        // SOFT2 leaves without sending, so the money is untouched.
        h.keys(SOFT2);
        assertEquals("MapCanvas", h.screen());
        assertEquals(800, n(h, "1.money"));
    }
}

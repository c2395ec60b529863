/*
 * Starts a new game as faction 1 and runs the city commands of the 内政 and 集市 columns in city 1,
 * checking money, the raised field, the rule value and the move count after each one. invest
 * carries one 内政 command from start to end through pick. It returns the rise, the cost and the
 * acting general's intellect, and each test works out from these the bounds the rise must fall
 * within. The market tests cover trade, weapons, school and hospital. The last two tests check
 * that refusals for lack of money, a field at its cap or a missing building leave the move count
 * unchanged.
 */
package evsaria;

import static evsaria.Handset.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** 内政 (开垦 劝商 治水 巡查) and 集市 (金粮 武器 学院 医馆) in city 1 of faction 1, which has all four buildings. */
public class DomesticTest {

    private static int n(Handset h, String path) {
        return h.num("GameData.cities." + path);
    }

    private static String text(Handset h) {
        // Checking the screen first makes a wrong screen fail here, instead of as a null or wrong
        // message.
        assertEquals("ResultCanvas3", h.screen());
        return (String) get(h.current(), "resultText");
    }

    /** Picks list row `row` of `count` on TroopSelectCanvas: tick it, go to 决定, open the choice and take yes. */
    private static void pick(Handset h, int row, int count) {
        assertEquals("TroopSelectCanvas", h.screen());
        for (int i = 0; i < row; i++) h.keys(DOWN);
        h.keys(FIRE);
        // The 决定 entry sits one row below the last list row, so count minus row presses reach it;
        // for example, row 0 of 1 gives FIRE, DOWN, FIRE, FIRE.
        for (int i = row; i < count; i++) h.keys(DOWN);
        h.keys(FIRE, FIRE);
    }

    /** Runs 内政 entry col with general 0 of city 1; returns {rise of the field, cost, intellect}. */
    private static int[] invest(Handset h, int col, String field, String message) {
        // The controller is read once and kept, so its moveCount can still be checked after the
        // screens change.
        Object gm = get(h.current(), "controller");
        int moves = ((Number) get(gm, "moveCount")).intValue();
        int money = n(h, "1.money"), before = n(h, "1." + field), rule = n(h, "1.rule");
        int intellect = n(h, "1.generals.0.intellect");
        h.command(2, col);
        // Columns 0 to 3 map to modes 10, 11, 13 and 14, and 12 is skipped.
        assertEquals(col == 0 ? 10 : col == 1 ? 11 : col == 2 ? 13 : 14, ((Number) get(h.current(), "mode")).intValue());
        pick(h, 0, n(h, "1.generalCount"));
        assertEquals("CityInfoCanvas", h.screen());
        // The cost shown on CityInfoCanvas is read before confirming and is later checked against
        // the drop in money.
        int cost = ((Number) get(h.current(), "cost")).intValue();
        h.keys(FIRE);
        assertEquals(message, text(h));
        assertEquals(money - cost, n(h, "1.money"));
        // The rule value rises by one for every column except 2 (治水), which leaves it as it was.
        assertEquals(col == 2 ? rule : rule + 1, n(h, "1.rule"));
        h.keys(FIRE);
        assertEquals("MapCanvas", h.screen());
        // Each command that succeeds uses exactly one move.
        assertEquals(moves - 1, ((Number) get(gm, "moveCount")).intValue());
        return new int[] { n(h, "1." + field) - before, cost, intellect };
    }

    @Test
    public void farmingRaisesAgriculture() {
        Handset h = Handset.newGame(1);
        int[] r = invest(h, 0, "agriculture", "本城农业水平提高了!");
        // calc is intellect times cost over 100; for example, intellect 80 and cost 20 give 16, so
        // the rise must lie in 11..16, since 16*7/10 is 11 in integer arithmetic.
        int calc = r[2] * r[1] / 100;
        assertTrue("cost " + r[1], r[1] >= 18 && r[1] <= 26);
        assertTrue("rise " + r[0], r[0] >= calc * 7 / 10 && r[0] <= calc);
    }

    @Test
    public void commerceRaisesCommerce() {
        Handset h = Handset.newGame(1);
        int[] r = invest(h, 1, "commerce", "城市的经济迅猛发展!");
        int calc = r[2] * r[1] / 100;
        assertTrue("rise " + r[0], r[0] >= calc * 7 / 10 && r[0] <= calc);
    }

    @Test
    public void floodWorksRaiseDisasterProtection() {
        Handset h = Handset.newGame(1);
        int[] r = invest(h, 2, "disasterPrevention", "本城抗灾能力提高");
        int calc = r[2] * r[1] / 100;
        assertTrue("cost " + r[1], r[1] >= 6 && r[1] <= 12);
        // Flood works allow a wider band down to half: calc 10 accepts a rise of 5..10.
        assertTrue("rise " + r[0], r[0] >= calc / 2 && r[0] <= calc);
    }

    @Test
    public void patrolRaisesPopulation() {
        Handset h = Handset.newGame(1);
        int[] r = invest(h, 3, "population", "城市秩序更加稳定");
        int calc = r[2] * r[1] / 100;
        // Population moves in hundreds: calc 10 accepts a rise of 500..900, that is calc/2*100 up
        // to (calc-1)*100.
        assertTrue("rise " + r[0], r[0] >= calc / 2 * 100 && r[0] <= (calc - 1) * 100);
    }

    @Test
    public void foodTradeBuysFoodForMoney() {
        Handset h = Handset.newGame(1);
        Object gm = get(h.current(), "controller");
        int moves = ((Number) get(gm, "moveCount")).intValue();
        int money = n(h, "1.money"), food = n(h, "1.food");
        h.command(4, 0);
        assertEquals("TradeCanvas", h.screen());
        // 购买粮食, 300 money
        h.keys(FIRE, LEFT, LEFT, UP, UP, UP, FIRE, FIRE);
        assertEquals("交易成功", text(h));
        assertEquals(money - 300, n(h, "1.money"));
        // The 300 money spent here brings in 400 food.
        assertEquals(food + 400, n(h, "1.food"));
        h.keys(FIRE);
        assertEquals("MapCanvas", h.screen());
        assertEquals(moves - 1, ((Number) get(gm, "moveCount")).intValue());
    }

    @Test
    public void foodTradeRefusesZeroAndTooMuch() {
        Handset h = Handset.newGame(1);
        h.setStat("GameData.cities.1.money", 50);
        h.command(4, 0);
        Object screen = h.current();
        // Confirming with no amount entered raises the warning instead of trading.
        h.keys(FIRE, FIRE, FIRE);
        assertEquals(true, get(screen, "showWarning"));
        h.keys(FIRE);
        assertEquals(false, get(screen, "showWarning"));
        // 50 money: 100 is refused, 50 is taken
        h.keys(LEFT, LEFT, UP);
        // After the digit moves, decodeDigits on the screen's digit array turns the entry back
        // into a number; raising the hundreds digit leaves 0 because 100 is more than the 50
        // money.
        assertEquals(0, ((Number) call(h.stat("GameData.rules"), "decodeDigits", get(screen, "digits"))).intValue());
        h.keys(RIGHT, UP, UP, UP, UP, UP, UP);
        // Six UP presses on the next digit still decode to 50, the money set above.
        assertEquals(50, ((Number) call(h.stat("GameData.rules"), "decodeDigits", get(screen, "digits"))).intValue());
        // SOFT2 leaves without buying, so the money stays at 50.
        h.keys(SOFT2);
        assertEquals("MapCanvas", h.screen());
        assertEquals(50, n(h, "1.money"));
    }

    @Test
    public void weaponShopEquipsTheGeneral() {
        Handset h = Handset.newGame(1);
        Object gm = get(h.current(), "controller");
        int moves = ((Number) get(gm, "moveCount")).intValue();
        int money = n(h, "1.money");
        h.command(4, 1);
        assertEquals(16, ((Number) get(h.current(), "mode")).intValue());
        pick(h, 0, n(h, "1.generalCount"));
        assertEquals("WeaponShopCanvas", h.screen());
        Object shop = h.current();
        // The shop shows the table picked by the city's shopTable index, and it is the same object
        // held in GameData.
        assertSame(h.stat("GameData.shopTables." + n(h, "1.shopTable")), get(shop, "table"));
        h.keys(DOWN);
        // After one DOWN, unitAt(0, 1) gives the weapon under the cursor, and its price comes from
        // weaponTypes.
        int item = ((Number) call(shop, "unitAt", (byte) 0, (byte) 1)).intValue();
        int cost = ((Number) h.stat("GameData.weaponTypes." + item + ".cost")).intValue();
        h.keys(FIRE, FIRE);
        assertEquals("成功购得武器", text(h));
        assertEquals(item, n(h, "1.generals.0.weapon"));
        assertEquals(money - cost, n(h, "1.money"));
        h.keys(FIRE);
        assertEquals("MapCanvas", h.screen());
        assertEquals(moves - 1, ((Number) get(gm, "moveCount")).intValue());
    }

    @Test
    public void schoolRaisesIntellect() {
        Handset h = Handset.newGame(1);
        Object gm = get(h.current(), "controller");
        int moves = ((Number) get(gm, "moveCount")).intValue();
        int money = n(h, "1.money"), intellect = n(h, "1.generals.0.intellect");
        // The fee and the least rise both depend on intellect; for example, intellect 65 gives fee
        // 10 and least 13, so the rise must be 13..16.
        int fee = intellect < 30 ? 30 : intellect < 60 ? 20 : 10, least = intellect > 70 ? 16 : intellect > 50 ? 13 : 10;
        h.command(4, 2);
        assertEquals(18, ((Number) get(h.current(), "mode")).intValue());
        // The school list is sized by candidateCount rather than generalCount, so not every
        // general need appear in it.
        pick(h, 0, ((Number) get(h.current(), "candidateCount")).intValue());
        assertEquals("武将智力得到提高", text(h));
        assertEquals(money - fee, n(h, "1.money"));
        int rise = n(h, "1.generals.0.intellect") - intellect;
        assertTrue("rise " + rise, rise >= least && rise <= least + 3);
        h.keys(FIRE);
        assertEquals("MapCanvas", h.screen());
        assertEquals(moves - 1, ((Number) get(gm, "moveCount")).intValue());
    }

    @Test
    public void hospitalRestoresHealth() {
        Handset h = Handset.newGame(1);
        Object gm = get(h.current(), "controller");
        int moves = ((Number) get(gm, "moveCount")).intValue();
        int money = n(h, "1.money"), max = n(h, "1.generals.1.maxHealth");
        // Dropping general 1 to 40 health makes it the only patient, which candidateCount of 1
        // confirms.
        h.setStat("GameData.cities.1.generals.1.health", 40);
        h.command(4, 3);
        assertEquals(19, ((Number) get(h.current(), "mode")).intValue());
        assertEquals(1, ((Number) get(h.current(), "candidateCount")).intValue());
        pick(h, 0, 1);
        assertEquals("体力恢复了", text(h));
        assertEquals(money - 50, n(h, "1.money"));
        int health = n(h, "1.generals.1.health");
        // Health ends in 75..91 capped at maxHealth; for example, a maximum of 80 accepts 75..80.
        assertTrue("health " + health, health >= Math.min(max, 75) && health <= Math.min(max, 91));
        h.keys(FIRE);
        assertEquals("MapCanvas", h.screen());
        assertEquals(moves - 1, ((Number) get(gm, "moveCount")).intValue());
    }

    @Test
    public void notEnoughMoneyOrACapIsRefusedWithoutUsingAMove() {
        Handset h = Handset.newGame(1);
        Object gm = get(h.current(), "controller");
        int moves = ((Number) get(gm, "moveCount")).intValue();
        h.setStat("GameData.cities.1.money", 0);
        // With no money, 内政 refuses at once, before any general is picked.
        h.command(2, 0);
        assertEquals("资财不足", text(h));
        h.keys(FIRE);
        assertEquals("MapCanvas", h.screen());
        h.command(4, 1);
        pick(h, 0, n(h, "1.generalCount"));
        // The weapon shop refuses only after the general and the weapon are chosen.
        h.keys(FIRE, FIRE);
        assertEquals("资财不足", text(h));
        h.keys(FIRE);
        assertEquals("MapCanvas", h.screen());
        // U3: not enough for the school goes straight back to the map
        h.setStat("GameData.cities.1.money", 5);
        h.command(4, 2);
        pick(h, 0, ((Number) get(h.current(), "candidateCount")).intValue());
        assertEquals("资财不足", text(h));
        h.keys(FIRE);
        assertEquals("MapCanvas", h.screen());
        // The 40 money is below the hospital's 50 fee, and the health check below shows the
        // treatment did not happen.
        h.setStat("GameData.cities.1.money", 40);
        h.setStat("GameData.cities.1.generals.1.health", 40);
        h.command(4, 3);
        pick(h, 0, 1);
        assertEquals("资财不足", text(h));
        h.keys(FIRE);
        assertEquals("MapCanvas", h.screen());
        assertEquals(40, n(h, "1.generals.1.health"));
        // a field at its cap
        h.setStat("GameData.cities.1.agriculture", 999);
        h.command(2, 0);
        assertEquals("此城田土广辟", text(h));
        h.keys(FIRE);
        assertEquals("MapCanvas", h.screen());
        assertEquals(40, n(h, "1.money"));
        assertEquals(moves, ((Number) get(gm, "moveCount")).intValue());
    }

    @Test
    public void aCityWithoutTheBuildingsRefusesTheMarket() {
        Handset h = Handset.newGame(1);
        Object gm = get(h.current(), "controller");
        int moves = ((Number) get(gm, "moveCount")).intValue();
        // City 3 has a facilities value of 0, which the test takes as having none of the four
        // buildings.
        assertEquals(0, n(h, "3.facilities"));
        cursorTo(h, 3);
        String[] refusals = { "本城无粮店,无法买卖粮草", "本城无武器店,无法购入武器", "本城无学堂,无法修习智力", "本城无医院,无法治疗武将" };
        for (int col = 0; col < 4; col++) {
            h.command(4, col);
            // cursorTo moves the controller's current city to 3, so each market entry below acts
            // on that city.
            assertEquals(3, ((Number) get(gm, "currentCity.cityId")).intValue());
            assertEquals(refusals[col], text(h));
            h.keys(FIRE);
            assertEquals("MapCanvas", h.screen());
        }
        assertEquals(moves, ((Number) get(gm, "moveCount")).intValue());
    }
}

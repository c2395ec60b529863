/*
 * Checks the personnel commands search, hire, reward and appoint by pressing keys in a fresh game
 * and reading city, wanderer and general fields through reflection. All tests but appointGovernor
 * play ruler row 1; that one plays row 7 and looks up a suitable city at run time. dice fixes the
 * rolls of the rules object before a command, so search and reward results follow from the numbers
 * given beside each call. After a result has closed back to MapCanvas, tests reach further
 * personnel entries with RIGHT, UP and then RIGHT per column, without command's opening FIRE.
 */
package evsaria;

import static evsaria.Handset.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** 人事: 搜索, 登用, 奖赏, 任命 from the city menu (faction 1, capital city 1; faction 7, city 14). */
public class PersonnelTest {
    /**
     * The game controller, holder of moveCount, reached from the current screen.
     */
    private static Object game(Handset h) {
        return get(h.current(), "controller");
    }

    @Test
    public void searchFindsHiddenTalent() {
        Handset h = newGame(1);
        Object gm = game(h);
        int moves = ((Number) get(gm, "moveCount")).intValue();
        dice(h, 65); // roll 65 <= intellect 73 of the searcher, in 60..79: a person, hidden general 65 % 1 = 0
        h.command(1, 0);
        assertEquals("TroopSelectCanvas", h.screen());
        // Mode 6 lists the city's generals for choosing the searcher; pick(h, 0) takes row 0.
        assertEquals(6, ((Number) get(h.current(), "mode")).intValue());
        pick(h, 0);
        assertEquals("ResultCanvas", h.screen());
        // Result type 3 goes with finding a person: the hidden general leaves hiddenCount and
        // joins the wanderers.
        assertEquals(3, ((Number) get(h.current(), "resultType")).intValue());
        assertEquals(0, h.num("GameData.cities.1.hiddenCount"));
        assertEquals(1, h.num("GameData.cities.1.wandererCount"));
        assertEquals(84, h.num("GameData.cities.1.wanderers.0.id"));
        h.keys(FIRE);
        assertEquals("MapCanvas", h.screen());
        // One move is spent.
        assertEquals(moves - 1, ((Number) get(gm, "moveCount")).intValue());
    }

    @Test
    public void searchFindsFoodOrNothing() {
        Handset h = newGame(1);
        dice(h, 20); // even roll under 60: type 1, (command*12/10 + 20 % spread) * 6 / 10 added to food
        int command = h.num("GameData.cities.1.generals.0.command");
        int gold = h.num("GameData.cities.1.food");
        h.command(1, 0);
        pick(h, 0);
        assertEquals(1, ((Number) get(h.current(), "resultType")).intValue());
        // Mirrors the rule's arithmetic; spread is zero for a command below 2, where 20 % spread
        // would throw. With command 80: lo 96, spread 40, (96 + 20) * 6 / 10 = 69 food.
        int lo = command * 12 / 10, spread = command * 17 / 10 - lo;
        assertEquals(gold + (lo + 20 % spread) * 6 / 10, h.num("GameData.cities.1.food"));
        h.keys(FIRE);
        dice(h, 119); // above every intellect: nothing
        int grain = h.num("GameData.cities.1.money");
        gold = h.num("GameData.cities.1.food");
        // From MapCanvas, RIGHT, UP, FIRE opens search again.
        h.keys(RIGHT, UP, FIRE);
        pick(h, 0);
        // Type 0 finds nothing, and money and food stay as they were.
        assertEquals(0, ((Number) get(h.current(), "resultType")).intValue());
        assertEquals(grain, h.num("GameData.cities.1.money"));
        assertEquals(gold, h.num("GameData.cities.1.food"));
    }

    @Test
    public void employWanderer() {
        Handset h = newGame(1);
        Object gm = game(h);
        int n = h.num("GameData.cities.1.generalCount");
        // The same roll as searchFindsHiddenTalent, so wanderer 84 appears first.
        dice(h, 65);
        h.command(1, 0);
        pick(h, 0);
        h.keys(FIRE);
        set(gm, "moveCount", 3);
        // only a general of loyalty 35 or less will serve
        h.setStat("GameData.cities.1.wanderers.0.loyalty", 81);
        // RIGHT, UP, RIGHT reach 登用, column 1 of the personnel row.
        h.keys(RIGHT, UP, RIGHT, FIRE);
        // The first pick chooses the wanderer on the mode 7 list, the second the general who asks,
        // on the mode 6 list.
        pick(h, 0);
        pick(h, 0);
        assertEquals("登用失败", get(h.current(), "resultText"));
        // After a failure the wanderer stays.
        assertEquals(1, h.num("GameData.cities.1.wandererCount"));
        h.keys(FIRE);
        h.setStat("GameData.cities.1.wanderers.0.loyalty", 30); // as the data have it
        h.keys(RIGHT, UP, RIGHT, FIRE);
        assertEquals(7, ((Number) get(h.current(), "mode")).intValue());
        pick(h, 0);
        assertEquals(6, ((Number) get(h.current(), "mode")).intValue());
        pick(h, 0);
        assertEquals("ResultCanvas3", h.screen());
        assertEquals("登用成功", get(h.current(), "resultText"));
        assertEquals(n + 1, h.num("GameData.cities.1.generalCount"));
        // The hired general is appended at index n, the old count.
        assertEquals(84, h.num("GameData.cities.1.generals." + n + ".id"));
        assertEquals(0, h.num("GameData.cities.1.wandererCount"));
        h.keys(FIRE);
        assertEquals("MapCanvas", h.screen());
        // From 3 down to 1: the failed and the successful attempt each used a move.
        assertEquals(1, ((Number) get(gm, "moveCount")).intValue());
        // no wanderer left: 野无遗贤!, no move used
        h.keys(RIGHT, UP, RIGHT, FIRE);
        assertEquals("野无遗贤!", get(h.current(), "resultText"));
        h.keys(FIRE);
        assertEquals("MapCanvas", h.screen());
        // The empty-field message spends no move.
        assertEquals(1, ((Number) get(gm, "moveCount")).intValue());
    }

    @Test
    public void rewardWithMoneyAndTreasure() {
        Handset h = newGame(1);
        dice(h, 1); // rollLoyaltyGain(10): 10 / 8 = 1, plus 1 as 1 < 10 % 8; rollLoyaltyGain(200): 11 + 1 % 8
        int grain = h.num("GameData.cities.1.money");
        h.command(1, 2);
        assertEquals(8, ((Number) get(h.current(), "mode")).intValue());
        // The candidate list leaves out loyalty 90 or more and general id 4, city 1's governor.
        int count = ((Number) get(h.current(), "candidateCount")).intValue();
        for (int i = 0; i < count; i++) {
            assertTrue(((Number) get(h.current(), "candidates." + i + ".loyalty")).intValue() < 90);
            assertTrue(((Number) get(h.current(), "candidates." + i + ".id")).intValue() != 4);
        }
        // Kept as an object so its loyalty can be read again after both rewards.
        Object general = get(h.current(), "candidates.0");
        int morale = ((Number) get(general, "loyalty")).intValue();
        pick(h, 0);
        assertEquals("PrizeCanvas", h.screen());
        h.keys(FIRE, LEFT, UP, FIRE, DOWN, FIRE); // edit, tens digit to 1, end edit, confirm, yes
        assertEquals("ResultCanvas3", h.screen());
        // 10 money gives +2 with the roll fixed above.
        assertEquals(morale + 2, ((Number) get(general, "loyalty")).intValue());
        assertEquals(grain - 10, h.num("GameData.cities.1.money"));
        h.keys(FIRE);
        assertEquals("MapCanvas", h.screen());
        // One treasure makes the treasure item selectable on PrizeCanvas.
        h.setStat("GameData.cities.1.treasures", 1);
        h.keys(RIGHT, UP, RIGHT, RIGHT, FIRE);
        pick(h, 0);
        h.keys(RIGHT, DOWN, FIRE); // the treasure, confirm, yes
        // The treasure adds 12 more, 14 in all, and costs no money.
        assertEquals(morale + 14, ((Number) get(general, "loyalty")).intValue());
        assertEquals(0, h.num("GameData.cities.1.treasures"));
        assertEquals(grain - 10, h.num("GameData.cities.1.money"));
    }

    @Test
    public void rewardRefusals() {
        Handset h = newGame(1);
        int moves = ((Number) get(game(h), "moveCount")).intValue();
        h.command(1, 2);
        pick(h, 0);
        Object prize = h.current();
        h.keys(RIGHT); // city 1 holds no treasure: the item stays money
        assertEquals(0, ((Number) get(prize, "itemType")).intValue());
        h.keys(FIRE, LEFT, LEFT, UP, UP); // 100, then 200 is over the cap and undone
        // decodeDigits reads PrizeCanvas's digits; the cap lies between 100 and 200.
        assertEquals(100, ((Number) call(h.stat("GameData.rules"), "decodeDigits", get(prize, "digits"))).intValue());
        h.keys(DOWN); // 000
        h.keys(FIRE, DOWN, FIRE);
        // Confirming a zero reward raises warning and stays on PrizeCanvas.
        assertEquals(true, get(prize, "warning"));
        assertEquals("PrizeCanvas", h.screen());
        h.keys(SOFT2, SOFT2); // the first key only closes the warning
        assertEquals("MapCanvas", h.screen());
        // all loyal: 吏士皆忠心不贰!
        for (int i = 0; i < h.num("GameData.cities.1.generalCount"); i++) {
            h.setStat("GameData.cities.1.generals." + i + ".loyalty", 95);
        }
        h.keys(RIGHT, UP, RIGHT, RIGHT, FIRE);
        assertEquals("吏士皆忠心不贰!", get(h.current(), "resultText"));
        h.keys(FIRE);
        assertEquals("MapCanvas", h.screen());
        // The refusals, the cancel and the empty list together spend no move.
        assertEquals(moves, ((Number) get(get(h.current(), "controller"), "moveCount")).intValue());
    }

    @Test
    public void appointGovernor() {
        Handset h = newGame(7);
        Object gm = game(h);
        int city = 0;
        // Takes the first of cities 1 to 36 with owner 1, a governor other than id 1 and at least
        // two generals; city stays 0 if none matches.
        for (int c = 1; c <= 36 && city == 0; c++) {
            if (h.num("GameData.cities." + c + ".ownerId") == 1 && h.num("GameData.cities." + c + ".governorId") != 1
                    && h.num("GameData.cities." + c + ".generalCount") >= 2) {
                city = c;
            }
        }
        assertTrue("a city of ruler 1 with a governor and another general", city > 0);
        cursorTo(h, city);
        int moves = ((Number) get(gm, "moveCount")).intValue();
        String p = "GameData.cities." + city;
        // The row 1 general, the one pick(h, 1) chooses below.
        int next = h.num(p + ".generals.1.id");
        h.command(1, 3);
        assertEquals(9, ((Number) get(h.current(), "mode")).intValue());
        pick(h, 1);
        assertEquals("ResultCanvas3", h.screen());
        // The new governor moves to row 0, and governorName matches the record at index next of
        // GameData.generals.
        assertEquals(next, h.num(p + ".governorId"));
        assertEquals(h.stat("GameData.generals." + next + ".name"), h.stat(p + ".governorName"));
        assertEquals(next, h.num(p + ".generals.0.id"));
        h.keys(FIRE);
        assertEquals("MapCanvas", h.screen());
        // Appointing spends no move.
        assertEquals(moves, ((Number) get(gm, "moveCount")).intValue());
    }

    @Test
    public void appointRefusedInCapital() {
        Handset h = newGame(1);
        // In the capital 任命 answers at once with a refusal, without a list, and governor 4 stays.
        h.command(1, 3);
        assertEquals("ResultCanvas3", h.screen());
        assertEquals("此城乃君主治所!", get(h.current(), "resultText"));
        h.keys(FIRE);
        assertEquals("MapCanvas", h.screen());
        assertEquals(4, h.num("GameData.cities.1.governorId"));
    }
}

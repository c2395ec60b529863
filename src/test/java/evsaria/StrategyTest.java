/*
 * Runs the four strategy commands of menu 3 — alliance, sow discord, entice and intelligence — for
 * faction 1, pressing keys through their screens with the dice fixed so each outcome is known.
 * enemyCity and unownedCity choose target cities from the starting map, and moves reads how many
 * moves are left. Each success costs one move, while refusals and intelligence cost none. Recorder
 * stands in for Graphics, so the order in which a paint draws things can be checked.
 */
package evsaria;

import static evsaria.Handset.*;
import static org.junit.Assert.*;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** 战略: 同盟, 离间, 招揽, 情报 from the city menu, as faction 1 (ruler 4, capital city 1). */
public class StrategyTest {

    /** The first enemy city with two generals or more, the first of them its governor, not its ruler. */
    private static int enemyCity(Handset h) {
        for (int k = 1; k <= 36; k++) {
            int owner = h.num("GameData.cities." + k + ".ownerId");
            // Owner 4 is faction 1's ruler and is skipped; the first general must be the governor
            // but not the ruler, so discord and enticement never aim at a ruler.
            if (owner > 0 && owner != 4 && h.num("GameData.cities." + k + ".generalCount") >= 2
                    && h.num("GameData.cities." + k + ".generals.0.id") != owner
                    && h.num("GameData.cities." + k + ".generals.0.id") == h.num("GameData.cities." + k + ".governorId")) {
                return k;
            }
        }
        // The test fails here if the starting map has no city of that shape.
        throw new AssertionError("no enemy city with two generals");
    }

    private static int unownedCity(Handset h) {
        for (int k = 1; k <= 36; k++) {
            // The first city with ownerId 0 is returned, i.e. the lowest-numbered city no faction
            // holds.
            if (h.num("GameData.cities." + k + ".ownerId") == 0) {
                return k;
            }
        }
        throw new AssertionError("no unowned city");
    }

    private static int moves(Handset h) {
        return ((Number) get(h.current(), "controller.moveCount")).intValue();
    }

    private static Object city(Handset h, int k) {
        return h.stat("GameData.cities." + k);
    }

    @Test
    public void allianceReachesTheMonthlyCountdown() {
        Handset h = newGame(1);
        set(get(h.current(), "controller"), "moveCount", 1); // the alliance ends the turn
        h.setStat("GameData.generals.4.command", 90); // 90 * 90 / 100 - 26 (intellect of ruler 69) > 0
        dice(h, 0);
        h.command(3, 0);
        assertEquals("MenuCanvas", h.screen());
        // Six candidate factions, every faction in the list except the player's own.
        assertEquals(6, ((Number) get(h.current(), "count")).intValue());
        h.keys(DOWN, DOWN); // factions 2, 3, 4: ruler 69
        assertEquals(69, ((Number) get(h.current(), "candidates.2.ownerId")).intValue());
        // The first FIRE chooses faction 4 and the second confirms, which opens envoy selection in
        // mode 5.
        h.keys(FIRE, FIRE);
        assertEquals("TroopSelectCanvas", h.screen());
        assertEquals(5, ((Number) get(h.current(), "mode")).intValue());
        pick(h, 0);
        assertEquals("ResultCanvas3", h.screen());
        assertEquals("成功结盟", get(h.current(), "resultText"));
        assertEquals(1, h.num("UnitStats.count"));
        assertEquals(4, h.num("GameData.alliances.0.factionId"));
        // A new alliance runs for 12 turns; isAllied then holds for city 25.
        assertEquals(12, h.num("GameData.alliances.0.turnsLeft"));
        assertEquals(true, call(h.type("GameData"), "isAllied", city(h, 25)));
        set(h.stat("GameData.rules"), "random", new Random());
        h.keys(FIRE);
        h.untilPlayerTurn(120000);
        // One month later the countdown has gone from 12 to 11.
        assertEquals(11, h.num("GameData.alliances.0.turnsLeft"));
        for (int k = 1; k <= 36; k++) {
            // The first city ruled by general 69 is used, and its info line must end with the
            // alliance mark.
            if (h.num("GameData.cities." + k + ".ownerId") == 69) {
                cursorTo(h, k);
                assertTrue(((String) get(h.current(), "infoText")).endsWith("(盟)"));
                break;
            }
        }
    }

    @Test
    public void allianceRefusals() {
        Handset h = newGame(1);
        dice(h, 99); // no envoy's margin exceeds 99
        h.command(3, 0);
        h.keys(FIRE, FIRE);
        pick(h, 0);
        assertEquals("同盟失败", get(h.current(), "resultText"));
        // A refused alliance leaves the alliance count at 0.
        assertEquals(0, h.num("UnitStats.count"));
        h.keys(FIRE);
        // allied with every other faction: the list would be empty
        Object[] all = (Object[]) h.stat("GameData.alliances");
        // Slots 0 to 5 get factions 2 to 7, and the count is set to 6, so no candidate faction is
        // left.
        for (int i = 0; i < 6; i++) {
            try {
                all[i] = h.type("UnitStats").newInstance();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            set(all[i], "factionId", 2 + i);
            set(all[i], "turnsLeft", 12);
        }
        h.setStat("UnitStats.count", 6);
        int moves = moves(h);
        // This key path from the map reaches the alliance command; it is refused before any list
        // appears and costs no move.
        h.keys(RIGHT, RIGHT, RIGHT, UP, FIRE);
        assertEquals("ResultCanvas3", h.screen());
        assertEquals("已与所有势力同盟", get(h.current(), "resultText"));
        h.keys(FIRE);
        assertEquals("MapCanvas", h.screen());
        assertEquals(moves, moves(h));
    }

    @Test
    public void sowDiscord() {
        Handset h = newGame(1);
        int moves = moves(h);
        int city = enemyCity(h);
        Object target = h.stat("GameData.cities." + city + ".generals.0");
        set(target, "loyalty", 30);
        set(target, "intellect", 35);
        h.setStat("GameData.generals.4.intellect", 73);
        dice(h, 25); // intellect 73 - 35 = 38 > 25 % 30; loss 25 % 38 / 10 + 1 = 3
        h.command(3, 1);
        assertEquals("StrategyCanvas", h.screen());
        assertEquals(20, ((Number) get(h.current(), "mode")).intValue());
        // The cursor goes to the enemy city found above, whose first general is the target.
        cursorTo(h, city);
        h.keys(FIRE);
        assertEquals(20, ((Number) get(h.current(), "mode")).intValue());
        // The first candidate is the very general object set up above, so the rolls apply to it.
        assertSame(target, get(h.current(), "candidates.0"));
        pick(h, 0);
        // Mode 6 then chooses which of the player's generals carries out the plan.
        assertEquals(6, ((Number) get(h.current(), "mode")).intValue());
        pick(h, 0);
        assertEquals("离间成功", get(h.current(), "resultText"));
        // Loyalty 30 minus the loss of 3 worked out above gives 27.
        assertEquals(27, ((Number) get(target, "loyalty")).intValue());
        h.keys(FIRE);
        assertEquals("MapCanvas", h.screen());
        // A success costs one move.
        assertEquals(moves - 1, moves(h));
    }

    @Test
    public void sowDiscordTargetsOnlyEnemyCities() {
        Handset h = newGame(1);
        int moves = moves(h);
        h.command(3, 1);
        // FIRE on the player's own city 1, and then on an unowned city, is refused, so the screen
        // stays on StrategyCanvas; SOFT2 then cancels without using a move.
        h.keys(FIRE); // own city 1
        cursorTo(h, unownedCity(h));
        h.keys(FIRE);
        assertEquals("StrategyCanvas", h.screen());
        h.keys(SOFT2);
        assertEquals("MapCanvas", h.screen());
        assertEquals(moves, moves(h));
    }

    @Test
    public void enticeLowLoyaltyGeneral() {
        Handset h = newGame(1);
        int moves = moves(h);
        int city = enemyCity(h);
        String p = "GameData.cities." + city;
        Object target = h.stat(p + ".generals.0");
        set(target, "loyalty", 30);
        // Counts, the next general's id and the troop totals are taken before the action, so the
        // transfer can be checked against them.
        int n = h.num(p + ".generalCount"), next = h.num(p + ".generals.1.id"), troops = h.num(p + ".generals.0.troops");
        int wall = h.num(p + ".troops"), ownWall = h.num("GameData.cities.1.troops"), own = h.num("GameData.cities.1.generalCount");
        dice(h, 0);
        h.command(3, 2);
        assertEquals(21, ((Number) get(h.current(), "mode")).intValue());
        cursorTo(h, city);
        h.keys(FIRE);
        pick(h, 0);
        pick(h, 0);
        assertEquals("招揽成功", get(h.current(), "resultText"));
        assertEquals(own + 1, h.num("GameData.cities.1.generalCount"));
        // The enticed general is added at index own, right after the city's old generals.
        assertSame(target, h.stat("GameData.cities.1.generals." + own));
        // Its troops move with it: the player's city gains them and the enemy city loses the same
        // amount.
        assertEquals(ownWall + troops, h.num("GameData.cities.1.troops"));
        assertEquals(n - 1, h.num(p + ".generalCount"));
        assertEquals(next, h.num(p + ".generals.0.id"));
        assertEquals(next, h.num(p + ".governorId")); // the governor left: the next general governs
        assertEquals(h.stat("GameData.generals." + next + ".name"), h.stat(p + ".governorName"));
        assertEquals(wall - troops, h.num(p + ".troops"));
        assertEquals(60, ((Number) get(target, "loyalty")).intValue()); // re-rolled to the other side of 50
        h.keys(FIRE);
        assertEquals("MapCanvas", h.screen());
        assertEquals(moves - 1, moves(h));
    }

    @Test
    public void enticeRefusals() {
        Handset h = newGame(1);
        int city = enemyCity(h);
        String p = "GameData.cities." + city;
        int n = h.num(p + ".generalCount");
        set(h.stat(p + ".generals.0"), "loyalty", 36);
        dice(h, 0);
        h.command(3, 2);
        cursorTo(h, city);
        h.keys(FIRE);
        pick(h, 0);
        pick(h, 0);
        assertEquals("招揽失败", get(h.current(), "resultText"));
        assertEquals(n, h.num(p + ".generalCount"));
        h.keys(FIRE);
        // a full city (ten generals) is refused before any screen
        int own = h.num("GameData.cities.1.generalCount");
        // Ten General slots: city 1's own generals first, then generals 100 and up fill the rest,
        // making the city full.
        Object full = Array.newInstance(h.type("General"), 10);
        for (int i = 0; i < 10; i++) {
            Array.set(full, i, i < own ? h.stat("GameData.cities.1.generals." + i) : h.stat("GameData.generals." + (100 + i)));
        }
        set(city(h, 1), "generals", full);
        set(city(h, 1), "generalCount", 10);
        int moves = moves(h);
        // The key path to the entice command, which refuses the full city before any screen and
        // costs no move.
        h.keys(RIGHT, RIGHT, RIGHT, UP, RIGHT, RIGHT, FIRE);
        assertEquals("ResultCanvas3", h.screen());
        assertEquals("本城置吏已足!", get(h.current(), "resultText"));
        h.keys(FIRE);
        assertEquals("MapCanvas", h.screen());
        assertEquals(moves, moves(h));
    }

    /** Records the strings drawn, and the images as "image". */
    static final class Recorder extends Graphics {
        /**
         * Strings and image markers in the order they were drawn, so later checks can compare
         * positions.
         */
        final List<String> drawn = new ArrayList<String>();
        /**
         * The image that is logged as "background" instead of "image".
         */
        Image watch;

        public void drawString(String s, int x, int y, int anchor) {
            drawn.add(s);
        }

        public void drawImage(Image img, int x, int y, int anchor) {
            drawn.add(img == watch ? "background" : "image");
        }
    }

    @Test
    public void intelligencePages() {
        Handset h = newGame(1);
        int moves = moves(h);
        h.command(3, 3);
        Recorder r = new Recorder();
        assertEquals(4, ((Number) get(h.current(), "mode")).intValue());
        int city = enemyCity(h);
        cursorTo(h, city);
        // FIRE on an enemy city opens the map in screenState 4 for that city instead of the
        // strategy screen.
        h.keys(FIRE);
        assertEquals("MapCanvas", h.screen());
        Object map = h.current();
        assertEquals(4, ((Number) get(map, "screenState")).intValue());
        assertEquals(city, ((Number) get(map, "currentCity.cityId")).intValue());
        int last = h.num("GameData.cities." + city + ".generalCount") - 1;
        h.keys(FIRE);
        // One DOWN more than needed; the index still ends at last, so paging stops at the final
        // general. For example, with 3 generals last is 2, three DOWNs are pressed, and heroIndex
        // is 2.
        for (int i = 0; i <= last; i++) {
            h.keys(DOWN);
        }
        assertEquals(true, get(map, "detailOpen"));
        assertEquals(last, ((Number) get(map, "heroIndex")).intValue());
        // The page's own background is marked so its draw can be told apart from other images.
        r.watch = (Image) get(map, "detailBackground");
        call(map, "paint", r);
        // The background must be drawn before the hint text, otherwise it would cover it.
        assertTrue(r.drawn.indexOf("background") < r.drawn.indexOf("该城武将信息,上下键翻页"));
        assertTrue(r.drawn.contains(h.stat("GameData.cities." + city + ".generals." + last + ".name")));
        // The same number of UPs brings the index back to 0, so paging stops at the first general
        // as well.
        for (int i = 0; i <= last; i++) {
            h.keys(UP);
        }
        assertEquals(0, ((Number) get(map, "heroIndex")).intValue());
        h.keys(FIRE, RIGHT, FIRE); // close the page, 返回
        assertEquals("StrategyCanvas", h.screen());
        assertEquals(4, ((Number) get(h.current(), "mode")).intValue());
        cursorTo(h, unownedCity(h)); // an unowned city shows its information page only
        h.keys(FIRE);
        // An unowned city opens straight to its information page, detailToggle 1, with no general
        // pages.
        assertEquals(1, ((Number) get(h.current(), "detailToggle")).intValue());
        h.keys(FIRE, SOFT2);
        assertEquals("MapCanvas", h.screen());
        assertEquals(0, ((Number) get(h.current(), "screenState")).intValue());
        // Intelligence uses no move.
        assertEquals(moves, moves(h));
        r.drawn.clear();
        // A paint of the plain map screen must draw faction 1's name.
        call(h.current(), "paint", r);
        assertTrue(r.drawn.toString(), r.drawn.contains(h.stat("GameData.factions.1.name")));
    }
}

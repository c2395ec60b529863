/*
 * Drives the emulated handset through creating a custom general from the title screen, then checks
 * where that general shows up. enterName and create are key sequences the tests share: enterName
 * fills the name form by reaching into its listener and firing its ok command, and create carries
 * on through the edit canvas until the title returns. The tests check the stored stats, the ruler
 * list, a whole game played as the self-built faction with a save and a reload across a restart,
 * and the refusals for an empty name, a taken name and a full roster.
 */
package evsaria;

import static evsaria.Handset.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class CustomGeneralTest {
    /** From the title: entry 4, sub-menu entry 1, the name typed and 确定 given. */
    private static void enterName(Handset h, String name) {
        h.keys(DOWN, DOWN, DOWN, FIRE, FIRE);
        assertEquals("Form", h.screen());
        Displayable form = h.current();
        // The form's listener owns the name field and the ok command, so the test sets the field
        // and calls commandAction on the listener rather than typing text with keys.
        Object deploy = get(form, "listener");
        ((TextField) get(deploy, "nameField")).setString(name);
        ((CommandListener) deploy).commandAction((Command) get(deploy, "okCommand"), form);
        // The screen checks that follow need the command to have been handled, so settle runs
        // before returning.
        h.settle();
    }

    /** Creates a general on the first preset, one point moved to 武力 and the second avatar. */
    private static void create(Handset h, String name) {
        enterName(h, name);
        assertEquals("GeneralEditCanvas", h.screen());
        h.keys(DOWN, FIRE, DOWN, FIRE); // fields, avatar row: next avatar
        h.keys(RIGHT, RIGHT, FIRE, UP, UP, DOWN, FIRE); // first stat box: +2 -1
        h.keys(DOWN, FIRE); // confirm, 确定
        h.waitFor("MainCanvas", 5000);
    }

    /**
     * A message field left behind by an earlier dialog reads as null here unless messageShown is
     * true at the time of the call.
     */
    private static String message(Handset h) {
        return get(h.current(), "messageShown").equals(true) ? (String) get(h.current(), "message") : null;
    }

    @Test
    public void createdGeneralIsListed() {
        Handset h = Handset.start();
        h.keys(FIRE);
        create(h, "新将");
        assertEquals(1, h.num("GameData.customCount"));
        assertEquals(0, h.num("GameData.mainCanvas.state"));
        // The new general is read at index 229 of GameData.generals, and its own id field is
        // checked against that index.
        Object g = h.stat("GameData.generals.229");
        assertEquals(229, ((Number) get(g, "id")).intValue());
        assertEquals("新将", get(g, "name"));
        assertEquals(21, ((Number) get(g, "strength")).intValue());
        assertEquals(80, ((Number) get(g, "intellect")).intValue());
        assertEquals(60, ((Number) get(g, "health")).intValue());
        // Avatar 25 follows from the single next-avatar press that create makes on the avatar row.
        assertEquals(25, h.num("GameData.avatarTable.0"));

        h.keys(FIRE, FIRE); // main menu, ruler list
        // From the main menu, seven DOWN presses and FIRE reach the ruler list; refusals uses the
        // same sequence to get the message shown when no custom general exists.
        h.keys(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
        assertEquals("RulerSelectCanvas", h.screen());
        assertEquals(1, ((Number) get(h.current(), "generalCount")).intValue());
        // assertSame shows that the ruler list holds the very general object stored in GameData,
        // not an equal one.
        assertSame(g, get(h.current(), "generals.0"));
    }

    @Test
    public void gameAsTheSelfBuiltFaction() {
        Handset h = Handset.start();
        h.keys(FIRE);
        create(h, "新将");
        // FIRE twice and the same seven DOWN presses open the ruler list from the title.
        h.keys(FIRE, FIRE, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
        h.keys(FIRE, DOWN, FIRE, FIRE); // mark the general, 决定, 确定
        assertEquals("CitySelectCanvas", h.screen());
        // Faction 8 is the slot that takes the custom general as its owner.
        assertEquals(229, h.num("GameData.factions.8.ownerId"));
        h.keys(LEFT, LEFT, LEFT, LEFT, LEFT, FIRE); // city 13 is owned
        assertEquals("CitySelectCanvas", h.screen());
        // The screen stays on CitySelectCanvas and is still active, so a city that is already
        // owned cannot be taken as the start.
        assertEquals(true, get(h.current(), "active"));
        // city 36 is not, and no AI city borders it, so no attack comes in the first month
        BattleTest.cursorOn(h, 36);
        h.startGame();
        h.waitFor("StrategyCanvas", 20000);
        h.untilPlayerTurn(120000);

        Thread game = (Thread) get(h.current(), "controller.gameThread");
        assertSame(h.stat("GameData.factions.8"), get(game, "faction"));
        assertEquals(8, h.num("GameData.factions.8.factionId"));
        assertEquals(229, h.num("GameData.cities.36.ownerId"));
        assertSame(h.stat("GameData.generals.229"), h.stat("GameData.cities.36.generals.0"));
        assertSame(h.stat("GameData.cities.36"), get(h.current(), "controller.currentCity"));
        int month = h.num("GameData.month");
        set(h.current(), "controller.moveCount", 1); // the turn's last move
        call(get(h.current(), "controller"), "advanceMove");
        h.untilPlayerTurn(120000);
        assertEquals(month + 1, h.num("GameData.month"));
        assertEquals(8, h.num("GameData.factions.8.factionId"));

        // saved in slot 0 and loaded from the title after a restart
        h.command(5, 0);
        h.keys(FIRE);
        SaveLoadTest.confirmFromPaint(h);
        h.waitFor("MapCanvas", 10000);
        // The snapshot is taken before the restart, so the reload below can be compared against it
        // field by field.
        String saved = selfBuilt(h);
        // The record stores are read from the manager before Handset.start and put back after it,
        // so the restarted handset can see slot 0.
        Object stores = get(MIDletBridge.getRecordStoreManager(), "recordStores");
        Handset t = Handset.start();
        set(MIDletBridge.getRecordStoreManager(), "recordStores", stores);
        // FIRE, DOWN, FIRE from the title leads to the load list, where slot 0 already names the
        // custom ruler.
        t.keys(FIRE, DOWN, FIRE);
        assertEquals("新将", t.stat("GameData.saveSlots.0.rulerName"));
        t.keys(FIRE, FIRE);
        t.waitFor("MapCanvas", 20000);
        assertEquals(saved, selfBuilt(t));
    }

    /**
     * Joins each listed GameData path and its value, one per line, so two runs compare as a single
     * string and a failure names the field that differs.
     */
    private static String selfBuilt(Handset h) {
        StringBuilder s = new StringBuilder();
        for (String p : new String[] { "customCount", "avatarTable.0", "factions.8.factionId", "factions.8.ownerId", "factions.8.name",
                "factions.8.cityCount", "factions.8.cities.0.cityId", "cities.36.ownerId", "cities.36.lordName", "cities.36.governorId",
                "cities.36.governorName", "cities.36.generalCount", "cities.36.generals.0.id", "generals.229.name",
                "generals.229.level", "generals.229.troops", "generals.229.health", "generals.229.maxHealth", "generals.229.strength",
                "generals.229.intellect", "generals.229.command", "generals.229.loyalty", "generals.229.armor" }) {
            s.append(p).append('=').append(h.stat("GameData." + p)).append('\n');
        }
        return s.toString();
    }

    @Test
    public void refusals() {
        Handset h = Handset.start();
        h.keys(FIRE);
        h.keys(FIRE, FIRE, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
        // With no custom general, the ruler list does not open; this message is shown in its
        // place.
        assertEquals("尚无创建新武将!", message(h));
        h.keys(FIRE, RIGHT, FIRE); // dismiss, 返回 to the title

        // An empty name is refused, and the screen drops back to MainCanvas rather than opening
        // the edit canvas.
        enterName(h, "");
        assertEquals("MainCanvas", h.screen());
        assertEquals("此名不能创建!", message(h));
        h.keys(FIRE, FIRE); // dismiss; title entry 1 opens the main menu, not the creation sub-menu
        assertEquals(1, h.num("GameData.mainCanvas.state"));
        assertEquals(false, h.stat("GameData.mainCanvas.inSubMenu"));
        h.keys(SOFT2);
        // The name of built-in general 4 is refused in the same way as the empty one.
        enterName(h, (String) h.stat("GameData.generals.4.name"));
        assertEquals("此名不能创建!", message(h));
        h.keys(FIRE);
        create(h, "新将");
        // A second creation under the name of the custom general made just before is refused as
        // well.
        enterName(h, "新将");
        assertEquals("此名不能创建!", message(h));
        h.keys(FIRE);

        // With customCount forced to 3, the sub-menu entry refuses before any form opens, so the
        // roster limit is no more than 3.
        h.setStat("GameData.customCount", 3);
        h.keys(DOWN, DOWN, DOWN, FIRE, FIRE);
        assertEquals("MainCanvas", h.screen());
        assertEquals("武将数额已满!", message(h));
    }
}

/*
 * Checks that a saved game comes back field for field, first within the same run and then after a
 * fresh start that is handed the same record stores, and that the options screen and the quit
 * command take effect. Each save test alters values through changeState, saves to slot 3 through
 * the system menu, and records the saved fields as text with state. After loading it compares a
 * new snapshot with that text. Handset drives the keys and reads or writes game fields by dotted
 * paths. Each snapshot is taken only once the map screen is back, so it never catches a save or
 * load halfway.
 */
package evsaria;

import static evsaria.Handset.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SaveLoadTest {
    /**
     * Fields written for each of cities 1 to 36, in this order; any name ending in Name is printed
     * as a dash for a city whose ownerId is 0.
     */
    private static final String[] CITY = { "ownerId", "lordName", "governorId", "governorName", "rule", "money", "food",
            "agriculture", "commerce", "population", "disasterPrevention", "generalCount", "hiddenCount", "wandererCount",
            "troops", "reserveTroops", "treasures", "facilities", "shopTable" };
    /**
     * Fields written for every general, the 228 built-in ones and the self-made ones alike.
     */
    private static final String[] GENERAL = { "troopType", "level", "troops", "health", "intellect", "loyalty", "rankPoints",
            "weapon", "armor" };
    /**
     * Extra fields written only for generals numbered above 228, the ones that customCount adds.
     */
    private static final String[] CUSTOM = { "id", "name", "maxHealth", "strength", "command", "debutYear", "cityIndex" };

    /** Every value a save holds, as text. */
    private static String state(Handset h) {
        // One text line per top-level value, city, general, faction and alliance, so two snapshots
        // are equal only if every listed field matches.
        StringBuilder s = new StringBuilder();
        // Top-level values, each written as path=value on its own line.
        for (String p : new String[] { "month", "year", "mode", "customCount", "avatarTable.0", "avatarTable.1",
                "avatarTable.2", "sound.musicOn", "sound.effectsOff", "sound.volumeLevel" }) {
            s.append(p).append('=').append(h.stat("GameData." + p)).append('\n');
        }
        for (int c = 1; c <= 36; c++) {
            Object city = h.stat("GameData.cities." + c);
            s.append("city ").append(c);
            // an unowned city's lord and governor names are not saved
            for (String f : CITY) s.append(' ').append(f.endsWith("Name") && get(city, "ownerId").equals((short) 0) ? "-" : get(city, f));
            // Each pair names a general list and the count that limits it, so ids stored past the
            // count are never compared.
            String[][] lists = { { "generals", "generalCount" }, { "wanderers", "wandererCount" }, { "hiddenGenerals", "hiddenCount" } };
            for (String[] l : lists) {
                s.append(" |");
                // The count comes back boxed, so it is read through Number; for example a
                // generalCount of 3 writes the ids of generals 0, 1 and 2.
                for (int i = 0; i < ((Number) get(city, l[1])).intValue(); i++) s.append(' ').append(get(city, l[0] + "." + i + ".id"));
            }
            s.append('\n');
        }
        // With customCount 1 this runs to general 229, so the general that changeState builds is
        // part of the snapshot.
        int last = 228 + h.num("GameData.customCount");
        for (int g = 1; g <= last; g++) {
            Object gen = h.stat("GameData.generals." + g);
            s.append("general ").append(g);
            for (String f : GENERAL) s.append(' ').append(get(gen, f));
            if (g > 228) for (String f : CUSTOM) s.append(' ').append(get(gen, f));
            s.append('\n');
        }
        // All eight faction slots, including any that a new game leaves unused.
        for (int f = 1; f <= 8; f++) {
            Object fa = h.stat("GameData.factions." + f);
            s.append("faction ").append(f).append(' ').append(get(fa, "factionId")).append(' ').append(get(fa, "ownerId"))
                    .append(' ').append(get(fa, "name")).append(' ').append(get(fa, "cityCount")).append('\n');
        }
        // Only as many alliances as UnitStats.count reports; after changeState that is 1, giving
        // one alliance line.
        for (int a = 0; a < h.num("UnitStats.count"); a++) {
            s.append("alliance ").append(h.stat("GameData.alliances." + a + ".factionId")).append(' ')
                    .append(h.stat("GameData.alliances." + a + ".turnsLeft")).append('\n');
        }
        return s.toString();
    }

    private static Object game(Handset h) {
        return get(h.current(), "controller.gameThread");
    }

    /** Changes values a fresh game would not have: a city, a general, the settings, an alliance, a self-made general. */
    private static void changeState(Handset h) {
        h.setStat("GameData.cities.1.money", 1234);
        h.setStat("GameData.cities.1.population", 654321);
        h.setStat("GameData.generals.4.rankPoints", 777);
        h.setStat("GameData.sound.volumeLevel", 3);
        h.setStat("GameData.sound.effectsOff", true);
        ((short[]) h.stat("GameData.avatarTable"))[0] = 138;
        // An alliance is built only when slot 0 is empty, so an existing one is kept and the count
        // of 1 set below still covers slot 0.
        Object ally = h.stat("GameData.alliances.0");
        if (ally == null) {
            try {
                // The no-argument constructor is called by reflection; any failure is rethrown as
                // an AssertionError so the test fails at this point.
                Object u = h.type("UnitStats").getDeclaredConstructor().newInstance();
                set(u, "factionId", 3);
                set(u, "turnsLeft", 5);
                ((Object[]) h.stat("GameData.alliances"))[0] = u;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        h.setStat("UnitStats.count", 1);
        // General 229 is the first slot after the 228 built-in generals; its fields are filled
        // before customCount makes it part of the game.
        Object g = h.stat("GameData.generals.229");
        set(g, "name", "新将");
        set(g, "troopType", 1);
        set(g, "level", 2);
        set(g, "troops", 500);
        set(g, "health", 70);
        set(g, "maxHealth", 70);
        set(g, "strength", 81);
        set(g, "intellect", 42);
        set(g, "command", 63);
        set(g, "loyalty", 99);
        set(g, "armor", 24);
        h.setStat("GameData.customCount", 1);
    }

    /** 系统/存储 into slot: the slot list, down to the slot, confirm twice. */
    private static void save(Handset h, int slot) {
        h.command(5, 0);
        assertEquals("RecordCanvas", h.screen());
        // Each DOWN moves the selection one slot; the assert checks it landed on the slot asked
        // for, e.g. three presses for slot 3.
        for (int i = 0; i < slot; i++) h.keys(DOWN);
        assertEquals(slot, ((Number) get(h.current(), "selectedIndex")).intValue());
        // This FIRE chooses the slot; the second confirm goes through confirmFromPaint.
        h.keys(FIRE);
        confirmFromPaint(h);
        // Waits up to 10 seconds for the map, so nothing reads the game data before the save has
        // finished.
        h.waitFor("MapCanvas", 10000);
    }

    /**
     * The second confirm on RecordCanvas: the slot is handed back from paint, so the program's own
     * repaint is left to do it, with no second paint from here running beside it.
     */
    static void confirmFromPaint(Handset h) {
        h.display().keyPressed(FIRE);
        h.display().keyReleased(FIRE);
    }

    @Test
    public void saveThenLoadInGame() {
        Handset h = Handset.newGame(1);
        changeState(h);
        save(h, 3);
        // Taken after the save, so it holds exactly the values that went into slot 3.
        String saved = state(h);
        // A positive rulerId marks slot 3 as filled, and its header must name faction 1.
        assertEquals(1, h.num("GameData.saveSlots.3.rulerId") > 0 ? 1 : 0);
        assertEquals(h.stat("GameData.factions.1.name"), h.stat("GameData.saveSlots.3.rulerName"));

        // These values are moved away from the saved ones, e.g. money 1234 to 5, so a load that
        // restored nothing would fail the final comparison.
        h.setStat("GameData.cities.1.money", 5);
        h.setStat("GameData.generals.4.rankPoints", 1);
        h.setStat("GameData.sound.volumeLevel", 0);
        h.setStat("UnitStats.count", 0);
        h.setStat("GameData.customCount", 0);
        // SOFT2 leaves the map for the strategy screen, where the menu commands are issued.
        h.keys(SOFT2);
        h.waitFor("StrategyCanvas", 5000);
        h.command(5, 1);
        assertEquals("RecordCanvas", h.screen());
        // FIRE on slot 0, which is empty in this run, must not select it, so choosing stays false.
        h.keys(FIRE);
        assertEquals("empty slot refused", false, get(h.current(), "choosing"));
        // Three DOWNs reach slot 3, FIRE chooses it, and the confirm from paint starts the load.
        h.keys(DOWN, DOWN, DOWN, FIRE);
        confirmFromPaint(h);
        h.waitFor("MapCanvas", 10000);
        assertEquals(saved, state(h));
    }

    /**
     * Headless keeps record stores in memory, one store manager per start, so a second start finds
     * no saves: the saved stores are handed to the new start's manager, as a phone keeps them.
     */
    @Test
    public void loadFromTheTitleAfterARestart() {
        Handset h = Handset.newGame(1);
        changeState(h);
        save(h, 3);
        // moveCount and the current city id are added, so the controller's turn state must also
        // come back from the saved stores.
        String saved = state(h) + get(h.current(), "controller.moveCount") + " " + get(h.current(), "controller.currentCity.cityId");
        // The stores of this start's manager are taken before the restart and put into the new
        // manager afterwards.
        Object stores = get(MIDletBridge.getRecordStoreManager(), "recordStores");

        Handset t = Handset.start();
        set(MIDletBridge.getRecordStoreManager(), "recordStores", stores);
        // FIRE leaves the title screen, and DOWN then FIRE picks the second main-menu entry, which
        // opens the slot list.
        t.keys(FIRE, DOWN, FIRE);
        assertEquals("ArmyScreen", t.screen());
        // The slot header is already read from the handed-over stores: month 1 of 189, the date a
        // new game starts on.
        assertEquals(1, t.num("GameData.saveSlots.3.month"));
        assertEquals(189, t.num("GameData.saveSlots.3.year"));
        t.keys(FIRE);
        assertEquals("empty slot refused", false, get(t.current(), "slotSelected"));
        // Three DOWNs reach slot 3, then one FIRE chooses it and a second confirms; the load may
        // take up to 20 seconds.
        t.keys(DOWN, DOWN, DOWN, FIRE, FIRE);
        t.waitFor("MapCanvas", 20000);
        assertEquals(saved, state(t) + get(t.current(), "controller.moveCount") + " " + get(t.current(), "controller.currentCity.cityId"));
        Thread game = (Thread) get(t.current(), "controller.gameThread");
        // The game thread's faction must be the same object as faction 1 in GameData, not a
        // separate one.
        assertSame(get(game, "faction"), t.stat("GameData.factions.1"));
        // Polls at most 250 times 20 ms, about 5 seconds, for the game thread to go into WAITING.
        for (int i = 0; i < 250 && game.getState() != Thread.State.WAITING; i++) {
            Handset.pause(20);
        }
        assertEquals(Thread.State.WAITING, game.getState());
    }

    /** 系统/环境: sound and effects off and volume 3 reach the music player and the turn goes on; 系统/退出 ends the program. */
    @Test
    public void optionsThenQuit() {
        Handset h = Handset.newGame(1);
        // Track 0 plays before the options screen, and opening it switches to track 1.
        assertEquals(0, h.num("GameData.sound.currentTrack"));
        h.command(5, 2);
        assertEquals("OptionsCanvas", h.screen());
        assertEquals("the map's track", 1, h.num("GameData.sound.currentTrack"));
        // These presses leave music off, effects off and volume at 3, as the asserts below check,
        // and the two FIREs close the screen.
        h.keys(RIGHT, DOWN, RIGHT, DOWN, RIGHT, RIGHT, FIRE, FIRE);
        h.waitFor("MapCanvas", 5000);
        assertEquals(false, h.stat("GameData.sound.musicOn"));
        assertEquals(true, h.stat("GameData.sound.effectsOff"));
        assertEquals(3, h.num("GameData.sound.volumeLevel"));

        // The thread is taken now, so its state can still be checked after the program has ended.
        Thread game = (Thread) get(h.current(), "controller.gameThread");
        h.keys(SOFT2);
        h.waitFor("StrategyCanvas", 5000);
        h.command(5, 2);
        // Reopening the options shows effects off as 1 at index 1, so the screen takes its rows
        // from the stored settings.
        assertEquals(1, ((byte[]) get(h.current(), "options"))[1]);
        h.keys(SOFT2);
        h.waitFor("MapCanvas", 5000);
        h.keys(SOFT2);
        h.waitFor("StrategyCanvas", 5000);
        // FIRE on the strategy screen goes back to the map, where the cursor is then moved to 退出.
        h.keys(FIRE);
        h.waitFor("MapCanvas", 5000);
        h.keys(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, UP, RIGHT, RIGHT, RIGHT);
        h.display().keyPressed(FIRE); // 退出: no key release or paint after the program ends
        Handset.pause(300);
        // Once the program has ended, the emulator context is the launcher again and the game
        // thread has stopped.
        assertTrue(MIDletBridge.getMIDletContext().isLauncher());
        assertFalse(game.isAlive());
    }
}

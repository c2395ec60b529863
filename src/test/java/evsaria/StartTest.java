/*
 * Walks through the title screen, the main menu and the ruler list of a fresh start and checks the
 * game data loaded with them. That data includes the calendar, five save slots with the last one
 * empty, each of the 36 cities placed exactly once on the map grid, and factions 1 to 7 each led
 * by a ruler of loyalty 100 who gives it its name. The title object's state, cursor and column
 * fields are then followed through the menu keys, and the last entry quits to the launcher.
 */
package evsaria;

import static evsaria.Handset.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {
    @Test
    public void titleMainMenuAndRulerList() {
        Handset h = Handset.start();
        assertEquals("StartCanvas", h.screen());
        h.keys(FIRE);
        assertEquals("MainCanvas", h.screen());
        Object title = h.current();
        // The title object is kept, so the same instance's state can be read after each later key.
        assertEquals(0, ((Number) get(title, "state")).intValue());
        assertEquals(true, h.stat("GameData.sound.musicOn"));
        assertEquals(0, h.num("GameData.sound.currentTrack"));
        assertEquals(1, h.num("GameData.month"));
        assertEquals(189, h.num("GameData.year"));
        // Five slots in all; a rulerId of 0 in slot 4 means nothing is saved there.
        assertEquals(5, h.num("GameData.saveSlots.length"));
        assertEquals(0, h.num("GameData.saveSlots.4.rulerId"));
        for (int k = 1; k <= 36; k++) {
            assertEquals(k, h.num("GameData.cities." + k + ".cityId"));
            int found = 0;
            byte[][] grid = (byte[][]) h.stat("GameData.cityGrid");
            // Every cell of the grid is scanned; a count of exactly one means the city is neither
            // missing nor placed twice.
            for (byte[] row : grid) for (byte b : row) if (b == k) found++;
            assertEquals("city " + k + " on the map", 1, found);
        }
        for (int f = 1; f <= 7; f++) {
            // A faction's ownerId is its ruler's general id, which is why loyalty and name are
            // looked up through it.
            int ruler = h.num("GameData.factions." + f + ".ownerId");
            assertEquals(100, h.num("GameData.generals." + ruler + ".loyalty"));
            assertEquals(h.stat("GameData.generals." + ruler + ".name"), h.stat("GameData.factions." + f + ".name"));
            assertTrue(h.num("GameData.factions." + f + ".cityCount") >= 2);
        }

        // FIRE opens state 1 and SOFT2 returns to 0, so the submenu can be left without choosing
        // anything.
        h.keys(FIRE);
        assertEquals(1, ((Number) get(title, "state")).intValue());
        h.keys(SOFT2);
        assertEquals(0, ((Number) get(title, "state")).intValue());
        // FIRE, two DOWNs and FIRE reach state 2 and set mode 2 along the way.
        h.keys(FIRE, DOWN, DOWN, FIRE);
        assertEquals(2, ((Number) get(title, "state")).intValue());
        assertEquals(2, h.num("GameData.mode"));
        // Eight DOWNs put the cursor on row 8, and RIGHT moves to column 1.
        h.keys(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN);
        assertEquals(8, ((Number) get(title, "cursor")).intValue());
        h.keys(RIGHT);
        assertEquals(1, ((Number) get(title, "column")).intValue());
        h.keys(LEFT, RIGHT, FIRE);
        assertEquals(0, ((Number) get(title, "state")).intValue());

        // Two DOWNs and FIRE choose the third main-menu entry, which ends the program; the 300 ms
        // pause gives it time to return to the launcher.
        h.keys(DOWN, DOWN, FIRE);
        Handset.pause(300);
        assertTrue(MIDletBridge.getMIDletContext().isLauncher());
    }
}

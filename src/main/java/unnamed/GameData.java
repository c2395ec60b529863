/*
 * Static tables and settings that the rest of the game reads and writes: cities, generals,
 * factions, alliances, the rules object, the calendar and the sound player. The helpers copy
 * general lists into new arrays, sum troops, test alliance and adjacency, and move generals whose
 * debut year has come into their city's hidden list. writeRoster and readRoster share one byte
 * layout for the self-made generals from index 229 on, so a change to one needs the same change in
 * the other. loadAll reads built-in generals' names, so the generals array must be filled before
 * it runs.
 */
package unnamed;

import java.util.Random;

import javax.microedition.rms.RecordStore;

/**
 * The game's shared state: cities, generals, factions, the rules object, the date and settings.
 */
public final class GameData {
	public static City[] cities;
	public static General[] generals;
	public static Faction[] factions;
	public static BattleBase rules;
	public static UnitType[] weaponTypes;
	public static UnitStats[] alliances;
	public static MainCanvas mainCanvas;
	public static MapNode[] generalArrivals;
	public static GameSave[] shopTables;
	public static byte[][] cityGrid;
	public static byte customCount;
	public static byte mode;
	public static byte month;
	public static short year;
	public static MusicPlayer sound;
	public static short[] avatarTable;
	public static Notice[] saveSlots;
	public static String newGeneralName;
	public static byte[][] baseStats;

	/**
	 * Copies only the first count entries, so a list longer than count loses its tail; with count
	 * 2 the result has three slots and g in slot 2.
	 */
	public static General[] appendGeneral(General[] list, int count, General g) {
		General[] out = new General[count + 1];
		for (int i = 0; i < count; i++) {
			out[i] = list[i];
		}
		out[count] = g;
		return out;
	}

	/**
	 * Entries equal to g by reference are skipped. The k < count - 1 guard keeps the copy inside
	 * out, so if g is absent the last of the count entries is dropped. A count of 0 gives a
	 * negative array size and throws.
	 */
	public static General[] removeGeneral(General[] list, int count, General g) {
		General[] out = new General[count - 1];
		int k = 0;
		for (int i = 0; i < count; i++) {
			if (list[i] != g && k < count - 1) {
				out[k++] = list[i];
			}
		}
		return out;
	}

	public static short sumSoldiers(General[] list, int count) {
		// Summed in an int, but the cast on return wraps any total above 32767 into a negative
		// short.
		int sum = 0;
		for (int i = 0; i < count; i++) {
			sum += list[i].troops;
		}
		return (short) sum;
	}

	public static boolean isAllied(City c) {
		// Only the first UnitStats.count pacts are read; each pact's factionId picks a faction,
		// whose ownerId is compared with the city's owner.
		for (int j = 0; j < UnitStats.count; j++) {
			if (factions[alliances[j].factionId].ownerId == c.ownerId) {
				return true;
			}
		}
		return false;
	}

	public static boolean areAdjacent(City a, City b) {
		// Only a's neighbour list is searched, so the answer depends on the order of the arguments
		// if the lists disagree.
		for (int j = 0; j < a.neighbourCount; j++) {
			if (a.neighbourIds[j] == b.cityId) {
				return true;
			}
		}
		return false;
	}

	public static void prepareTurn(short year) {
		// Index 0 and the self-made generals from 229 up are never checked. The count goes up
		// after the append because appendGeneral copies only the old count entries.
		for (short i = 1; i < 229; i++) {
			if (generals[i].debutYear == year) {
				City city = cities[generals[i].cityIndex];
				city.hiddenGenerals = appendGeneral(city.hiddenGenerals, city.hiddenCount, generals[i]);
				city.hiddenCount++;
			}
		}
	}

	/**
	 * The self-made generals after the 11-byte records: the count, then per general its name
	 * (length byte, UTF-16LE), the record fields and the fields the record leaves out.
	 */
	public static short writeRoster(byte[] buf, short off) {
		// Each general takes 1 + 2 × name length + 17 bytes; a two-letter name uses 22. Shorts go
		// low byte first, and the return value is the offset just past the last byte written.
		buf[off++] = customCount;
		for (short i = 229; i < 229 + customCount; i++) {
			General g = generals[i];
			buf[off++] = (byte) g.name.length();
			for (int c = 0; c < g.name.length(); c++) {
				buf[off++] = (byte) (g.name.charAt(c) & 255);
				buf[off++] = (byte) (g.name.charAt(c) >> 8);
			}
			buf[off++] = g.troopType;
			buf[off++] = g.level;
			buf[off++] = (byte) (g.troops & 255);
			buf[off++] = (byte) (g.troops >> 8);
			buf[off++] = g.health;
			buf[off++] = g.intellect;
			buf[off++] = g.loyalty;
			buf[off++] = (byte) (g.rankPoints & 255);
			buf[off++] = (byte) (g.rankPoints >> 8);
			buf[off++] = g.weapon;
			buf[off++] = g.armor;
			buf[off++] = g.maxHealth;
			buf[off++] = g.strength;
			buf[off++] = g.command;
			buf[off++] = (byte) (g.debutYear & 255);
			buf[off++] = (byte) (g.debutYear >> 8);
			buf[off++] = g.cityIndex;
		}
		return off;
	}

	/**
	 * Fills the General objects already in slots 229 and up instead of making new ones, so
	 * generals must be that long.
	 */
	public static int readRoster(byte[] buf, int off) {
		customCount = buf[off++];
		for (short i = 229; i < 229 + customCount; i++) {
			General g = generals[i];
			g.id = i;
			// The length byte is signed, so a stored length above 127 reads as negative and the
			// allocation throws.
			char[] name = new char[buf[off++]];
			for (int c = 0; c < name.length; c++) {
				name[c] = (char) ((buf[off] & 255) | ((buf[off + 1] & 255) << 8));
				off += 2;
			}
			g.name = new String(name);
			g.troopType = buf[off++];
			g.level = buf[off++];
			// The low byte is masked and the high byte kept signed, so the short's sign survives:
			// bytes 0xF4 then 0x01 read as 500.
			g.troops = (short) ((buf[off + 1] << 8) | (buf[off] & 255));
			off += 2;
			g.health = buf[off++];
			g.intellect = buf[off++];
			g.loyalty = buf[off++];
			g.rankPoints = (short) ((buf[off + 1] << 8) | (buf[off] & 255));
			off += 2;
			g.weapon = buf[off++];
			g.armor = buf[off++];
			g.maxHealth = buf[off++];
			g.strength = buf[off++];
			g.command = buf[off++];
			g.debutYear = (short) ((buf[off + 1] << 8) | (buf[off] & 255));
			off += 2;
			g.cityIndex = buf[off++];
		}
		return off;
	}

	/**
	 * Runs once the data files are read: music, the save-slot overviews, the start date and the
	 * cities' places on the strategic map.
	 */
	public static void loadAll() {
		sound = new MusicPlayer();
		sound.musicOn = true;
		saveSlots = new Notice[5];
		for (byte i = 0; i < 5; i++) {
			saveSlots[i] = new Notice();
			try {
				// Opening with false throws when the store does not exist; the catch below handles
				// that.
				RecordStore store = RecordStore.openRecordStore("overview" + i, false);
				byte[] overview = store.getRecord(1);
				store.closeRecordStore();
				// The overview record holds the ruler id in bytes 0 and 1, the month in byte 2,
				// the year in bytes 3 and 4, and, for self-made rulers, a byte count in byte 5
				// with UTF-16LE characters from byte 6.
				saveSlots[i].rulerId = (short) ((overview[1] << 8) | (overview[0] & 255));
				saveSlots[i].month = overview[2];
				saveSlots[i].year = (short) ((overview[4] << 8) | (overview[3] & 255));
				if (saveSlots[i].rulerId > 228) {
					// Byte 5 counts bytes, so it is halved to get characters.
					char[] name = new char[overview[5] / 2];
					for (int c = 0; c < name.length; c++) {
						name[c] = (char) ((overview[6 + 2 * c] & 255) | ((overview[7 + 2 * c] & 255) << 8));
					}
					saveSlots[i].rulerName = new String(name);
				} else {
					saveSlots[i].rulerName = generals[saveSlots[i].rulerId].name;
				}
			} catch (Exception e) {
				// Any failure, including a record too short for the reads above, leaves the slot's
				// rulerId at 0.
				saveSlots[i].rulerId = 0;
			}
		}
		avatarTable = new short[3];
		// Rows 0 and 1 are fixed stat sets; row 2 is filled by rollStats.
		baseStats = new byte[][] { { 20, 80, 60, 60 }, { 80, 20, 80, 50 }, { 0, 0, 0, 0 } };
		customCount = 0;
		month = 1;
		year = 189;
		// City k sits on a 6 x 6 layout of 5-cell steps, from cell (2, 2).
		cityGrid = new byte[32][29];
		for (byte k = 1; k < 37; k++) {
			// City 1 lands at row 2, column 2; city 7 at row 7, column 2; city 36 at row 27,
			// column 27, which fits the 32 × 29 array.
			cityGrid[2 + 5 * ((k - 1) / 6)][2 + 5 * ((k - 1) % 6)] = k;
		}
	}

	/** A name must not be empty or one a general already has. */
	public static boolean isValidName(String name) {
		if (name == null || name.trim().length() == 0) {
			return false;
		}
		// Starts at 1, so general 0's name is never compared. The name is trimmed only for the
		// emptiness test, so a name with added spaces differs from a stored one.
		for (short i = 1; i < 229 + customCount; i++) {
			if (name.equals(generals[i].name)) {
				return false;
			}
		}
		return true;
	}

	/** Four stats of 20..99 for the rolled column of the general editor. */
	public static byte[] rollStats() {
		Random rng = new Random();
		for (byte i = 0; i < 4; i++) {
			// The remainder is 0 to 79, giving 20 to 99. The values overwrite row 2 in place, and
			// the caller gets that same shared row back.
			baseStats[2][i] = (byte) (20 + Math.abs(rng.nextInt()) % 80);
		}
		return baseStats[2];
	}
}

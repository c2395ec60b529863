package unnamed;

/**
 * The game's shared state: cities, generals, factions, the rules object, the date and settings.
 */
public final class GameData {
	public static City[] cities;
	public static General[] generals;
	public static Faction[] factions;
	public static BattleBase random;
	public static UnitType[] weaponTypes;
	public static UnitStats[] alliances;
	public static MainCanvas mainCanvas;
	public static MapNode[] mapNodes;
	public static GameSave[] unitTables;
	public static byte[][] cityGrid;
	public static byte customCount;
	public static byte mode;
	public static byte month;
	public static short year;
	public static MusicPlayer sound;
	public static short[] avatarTable;
	public static Notice[] saveSlots;
	public static String playerName;
	public static byte[][] baseStats;

	public static General[] appendGeneral(General[] list, int count, General g) {
		General[] out = new General[count + 1];
		for (int i = 0; i < count; i++) {
			out[i] = list[i];
		}
		out[count] = g;
		return out;
	}

	public static General[] removeUnit(General[] list, int count, General g) {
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
		int sum = 0;
		for (int i = 0; i < count; i++) {
			sum += list[i].troops;
		}
		return (short) sum;
	}

	public static boolean isAllied(City c) {
		for (int j = 0; j < UnitStats.nextId; j++) {
			if (factions[alliances[j].tier].ownerId == c.ownerId) {
				return true;
			}
		}
		return false;
	}

	public static boolean areAllied(City a, City b) {
		for (int j = 0; j < a.cityFlags; j++) {
			if (a.garrisonData[j] == b.cityId) {
				return true;
			}
		}
		return false;
	}

	public static void prepareTurn(short year) {
	}

	public static short writeRoster(byte[] buf, short off) {
		return off;
	}

	public static int readRoster(byte[] buf, int off) {
		return off;
	}

	public static void loadAll() {
	}

	public static boolean isValidName(String s) {
		return true;
	}

	public static byte[] rollStats() {
		return baseStats[2];
	}
}

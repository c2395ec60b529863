package unnamed;

public final class Chooser extends BattleBase
{
	// 选定军团目标
	public final void chooseSuccessor(byte factionIndex)
	{
		// Scans every city of the faction once per idIndex; the first general matching the id at that
		// index is engaged at once, otherwise the highest scorer is.
		Faction faction = GameData.factions[factionIndex];
		int bestScore = -1;
		General bestGeneral = null;
		City bestCity = null;

		for (int idIndex = 0; idIndex < faction.generalCount; ++idIndex)
		{
			for (int cityIndex = 0; cityIndex < faction.cityCount; ++cityIndex)
			{
				City city = faction.cities[cityIndex];

				for (int generalIndex = 0; generalIndex < city.generalCount; ++generalIndex)
				{
					General general = city.generals[generalIndex];
					int score = evaluate(general);

					// Strict comparison keeps the earliest general on a tie.
					if (score > bestScore)
					{
						bestScore = score;
						bestGeneral = general;
						bestCity = city;
					}

					if (general.id == faction.generalIds[idIndex])
					{
						setLeader(faction, city, general);
						return;
					}
				}
			}
		}

		// If nothing was scanned, best city and general stay null.
		setLeader(faction, bestCity, bestGeneral);
	}

	// 选择目标城市
	public final byte chooseTarget(short ownerId, City[] candidates, byte count, City origin)
	{
		City[] owned = new City[count];
		byte ownedCount = 0;

		for (byte index = 0; index < count; ++index)
		{
			if (candidates[index].ownerId == ownerId)
			{
				owned[ownedCount] = candidates[index];
				++ownedCount;
			}
		}

		// Among candidates owned by ownerId, the one with the lowest generalCount wins, the
		// earliest on a tie.
		if (ownedCount > 0)
		{
			City smallest = owned[0];

			for (byte index = 1; index < ownedCount; ++index)
			{
				if (smallest.generalCount > owned[index].generalCount)
				{
					smallest = owned[index];
				}
			}
			return smallest.cityId;
		}

		if (count > 0)
		{
			for (byte index = 0; index < count; ++index)
			{
				for (byte link = 0; link < candidates[index].neighbourCount; ++link)
				{
					// Otherwise the first candidate linked to another city of ownerId, other than
					// origin, whose generalCount is below 10 is chosen; failing that, a random
					// candidate.
					City neighbour = GameData.cities[candidates[index].neighbourIds[link]];
					if (neighbour.cityId != origin.cityId && neighbour.ownerId == ownerId && neighbour.generalCount < 10)
					{
						return candidates[index].cityId;
					}
				}
			}
			return candidates[GameData.rules.next() % count].cityId;
		}

		// With no candidates, -1 is returned.
		return -1;
	}

	// 武将评价计算（用于选人选城）
	public final int evaluate(General general)
	{
		// Sum of the three stats plus a bonus for each stat from its highest threshold reached:
		// force 95 adds 100, intellect or leadership 95 adds 50. For example, force 92, intellect
		// 75 and leadership 60 give 227+70+10=307.
		int score = general.strength + general.intellect + general.command;
		if (general.strength >= 95)
		{
			score += 100;
		}
		else if (general.strength >= 90)
		{
			score += 70;
		}
		else if (general.strength >= 80)
		{
			score += 40;
		}
		else if (general.strength >= 70)
		{
			score += 20;
		}
		if (general.intellect >= 95)
		{
			score += 50;
		}
		else if (general.intellect >= 90)
		{
			score += 30;
		}
		else if (general.intellect >= 80)
		{
			score += 20;
		}
		else if (general.intellect >= 70)
		{
			score += 10;
		}
		if (general.command >= 95)
		{
			score += 50;
		}
		else if (general.command >= 90)
		{
			score += 40;
		}
		else if (general.command >= 80)
		{
			score += 20;
		}
		else if (general.command >= 70)
		{
			score += 10;
		}
		return score;
	}
}

package unnamed;

public final class BattlePlanner extends BattleBase
{


	/**
	 * Issues an order for the first city general whose id matches the faction's general id list;
	 * failing that, for the general with the top strength plus command plus politics.
	 */
	public final void chooseSuccessor(byte factionIndex)
	{
		Faction faction = GameData.factions[factionIndex];

		int bestScore = -1;
		General bestGeneral = null;
		City bestCity = null;
		for (int j = 0; j < faction.generalCount; j++)
		{
			for (int k = 0; k < faction.cityCount; k++)
			{
				City city = faction.cities[k];
				for (int m = 0; m < city.generalCount; m++)
				{
					General general = city.generals[m];
					int score = general.strength + general.command + general.intellect;
					if (score > bestScore)
					{
						bestScore = score;
						bestGeneral = general;
						bestCity = city;
					}

					if (general.id == faction.generalIds[j])
					{
						setLeader(faction, city, general);
						return;
					}
				}
			}
		}
		// Both arguments are null if the faction has no generals or cities.
		setLeader(faction, bestCity, bestGeneral);
	}

	// Picks a random city owned by the given id, otherwise any random city
	public final byte chooseTarget(short ownerId, City[] candidates, byte count, City origin)
	{
		// count is the number of entries of candidates to consider.
		City[] owned = new City[count];
		byte ownedCount = 0;

		int i;
		for (i = 0; i < count; i++)
		{
			if (candidates[i].ownerId == ownerId) { owned[(ownedCount++)] = candidates[i]; }
		}
		if (ownedCount > 0)
		{
			// Assumes next() returns a non-negative value so the index stays in range.
			return owned[(GameData.rules.next() % ownedCount)].cityId;
		}
		if (count > 0)
		{
			return candidates[(GameData.rules.next() % count)].cityId;
		}
		// Returned only when the list is empty.
		return -1;
	}
}

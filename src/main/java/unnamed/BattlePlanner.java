package unnamed;

public final class BattlePlanner extends BattleBase
{


	/**
	 * Issues an order for the first city general whose id matches the faction's general id list;
	 * failing that, for the general with the top strength plus command plus politics.
	 */
	public final void selectTarget(byte paramByte)
	{
		Faction localFaction = GameData.factions[paramByte];

		int i = -1;
		General localObject1 = null;
		City localObject2 = null;
		for (int j = 0; j < localFaction.generalCount; j++)
		{
			for (int k = 0; k < localFaction.cityCount; k++)
			{
				City localCity = localFaction.cities[k];
				// agricultureLevel is used as the count of generals held in the city.
				for (int m = 0; m < localCity.generalCount; m++)
				{
					General localGeneral = localCity.generals[m];
					int n = localGeneral.strength + localGeneral.command + localGeneral.intellect;
					if (n > i)
					{
						i = n;
						localObject1 = localGeneral;
						localObject2 = localCity;
					}

					if (localGeneral.id == localFaction.generalIds[j])
					{
						setLeader(localFaction, localCity, localGeneral);
						return;
					}
				}
			}
		}
		// Both arguments are null if the faction has no generals or cities.
		setLeader(localFaction, localObject2, localObject1);
	}

	// Picks a random city owned by the given id, otherwise any random city
	public final byte chooseTarget(short paramShort, City[] paramArrayOfCity, byte paramByte, City paramCity)
	{
		// paramByte is the number of entries of paramArrayOfCity to consider.
		City[] arrayOfCity = new City[paramByte];
		byte b = 0;

		int i;
		for (i = 0; i < paramByte; i++)
		{
			if (paramArrayOfCity[i].ownerId == paramShort) { arrayOfCity[(b++)] = paramArrayOfCity[i]; }
		}
		if (b > 0)
		{
			// Assumes nextRandom returns a non-negative value so the index stays in range.
			return arrayOfCity[(GameData.rules.next() % b)].cityId;
		}
		if (paramByte > 0)
		{
			return paramArrayOfCity[(GameData.rules.next() % paramByte)].cityId;
		}
		// Returned only when the list is empty.
		return -1;
	}
}

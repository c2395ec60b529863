package unnamed;

public final class TargetPicker extends BattleBase {
	
	/**
	 * Picks a general for the faction. The first general whose id appears in faction.generalIds, checked in
	 * target order, wins. Otherwise the highest-loyalty general seen is used.
	 */
	public final void chooseSuccessor(byte factionIndex) {
		int k = 0;
		int l = 0;
		Faction faction;
		City city;
		General general;
		byte bestLoyalty = -1;
		General bestGeneral = null;
		City bestCity = null;
		faction = GameData.factions[factionIndex];
		
		for (; k < faction.generalCount; k++) {
			for (l = 0; l < faction.cityCount; l++) {
				city = faction.cities[l];
				
				for (int j = 0; j < city.generalCount; j++) {
					// The test is strictly greater, so the first general with the top loyalty is
					// kept.
					if ((general = city.generals[j]).loyalty > bestLoyalty) {
						bestLoyalty = general.loyalty;
						bestGeneral = general;
						bestCity = city;
					}
					
					if (general.id == faction.generalIds[k]) {
						setLeader(faction, city, general);
						return;
					}
				}
			}
		}
		
		// No target found: fall back to the general with the highest loyalty
		setLeader(faction, bestCity, bestGeneral);
	}
	
	public final byte chooseTarget(short ownerId, City[] cities, byte count, City city) {
		return cities[next() % count].cityId;
	}
}

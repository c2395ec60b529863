/*
 * Plain record of one faction's id, owner, name, cities and generals; battle code reads cities
 * only below cityCount.
 */
package unnamed;

public final class Faction{

	public byte factionId;
	public short ownerId;
	public String name;
	public byte cityCount;
	public City[] cities;
	public byte generalCount;
	public short[] generalIds;
}

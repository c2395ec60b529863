package unnamed;

/**
 * In the given year, general generalId joins the city of general targetGeneralId.
 */
public final class MapNode {
	public short year;
	public short generalId;
	public short targetGeneralId;

	/**
	 * Values are narrowed to short, so anything above 32767 wraps.
	 */
	public MapNode(int year, int generalId, int targetGeneralId) {
		this.year = (short) year;
		this.generalId = (short) generalId;
		this.targetGeneralId = (short) targetGeneralId;
	}
}

package unnamed;

/**
 * In year turn, general generalId joins the city of general targetGeneralId.
 */
public final class MapNode {
	public short turn;
	public short generalId;
	public short targetGeneralId;

	public MapNode(int turn, int generalId, int targetGeneralId) {
		this.turn = (short) turn;
		this.generalId = (short) generalId;
		this.targetGeneralId = (short) targetGeneralId;
	}
}

package unnamed;

/**
 * A battle unit's planned action: 0 none, 1 move, 2 attack, 3 withdraw or skill;
 * steps holds count target indices or path directions, used from the end.
 */
public final class MovePlan {
	public byte action;
	public byte count;
	/**
	 * The first step taken is steps[count - 1].
	 */
	public byte[] steps;
}

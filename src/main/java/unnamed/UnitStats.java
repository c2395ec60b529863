package unnamed;

public final class UnitStats {
	public static byte nextId;
	public byte tier;
	public byte weight;
}

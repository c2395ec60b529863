package unnamed;

// 一对字节值
public final class Cell {

	public byte first;
	public byte second;
	public Cell() {
	}
}

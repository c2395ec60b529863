/*
 * Mutable holder of two public byte fields, both zero after construction.
 */
package unnamed;

// 一对字节值
public final class Cell {

	public byte x;
	public byte y;
	public Cell() {
	}
}

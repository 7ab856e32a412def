/*
 * An Item whose getKind always returns 42; the constructor passes its argument to Item.
 */
package unnamed;

public final class FixedItem extends Item {
	
	public FixedItem(int line) {
		super(line);
	}
	
	public final int getKind() {
		return 42;
	}
}

package unnamed;

public final class FixedItem extends Item {
	
	public FixedItem(int quality) {
		super(quality);
	}
	
	public final int getKind() {
		return 42;
	}
}

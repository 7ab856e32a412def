package unnamed;

/** root of the script syntax tree; every node keeps the source line it starts on. */
abstract class Item {

	private int line;

	protected Item(int line) {
		this.line = line;
	}

	public final int getLine() {
		return line;
	}

	public abstract int getKind();
}

package unnamed;

import java.util.Vector;

/** name reference a.b(x).c[i], optionally ending in :attribute */
final class PathNode extends BaseLayer {

	/**
	 * TypedName segments in source order, appended by add().
	 */
	Vector parts = new Vector();
	String attribute;

	public PathNode(int line) {
		super(line);
	}

	public final int getKind() {
		return 29;
	}

	final void add(TypedName part) {
		parts.addElement(part);
	}
}

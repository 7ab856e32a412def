package unnamed;

import java.util.Vector;

/** argument expressions of a call, or parameter names of a function. */
final class Arguments {

	Vector items = new Vector();

	/**
	 * The line argument is not stored; items keep the order they were added in.
	 */
	Arguments(int line) {
	}

	final void add(Object item) {
		items.addElement(item);
	}
}

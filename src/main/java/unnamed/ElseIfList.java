package unnamed;

import java.util.Vector;

/** the case clauses of a switch statement. */
final class ElseIfList {

	Vector children = new Vector();

	/**
	 * The line argument is not stored; children start empty.
	 */
	ElseIfList(int line) {
	}
}

/*
 * Parsed assignment node: path target, optional attribute and value, reported as kind 5.
 */
package unnamed;

/** assignment statement: target[:attribute] = value */
final class MacroStatement extends Item {

	PathNode target;
	String attribute;
	BaseLayer value;

	public MacroStatement(int line) {
		super(line);
	}

	public final int getKind() {
		return 5;
	}
}

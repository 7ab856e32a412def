/*
 * Parse node pairing a case condition with its body; the line argument is dropped.
 */
package unnamed;

/** case condition { body } */
final class ElseIfClause {

	BaseLayer condition;
	ContainerNode body;

	ElseIfClause(int line, BaseLayer condition, ContainerNode body) {
		this.condition = condition;
		this.body = body;
	}
}

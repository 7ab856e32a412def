/*
 * Parse node keeping a default branch's body; the line argument is dropped.
 */
package unnamed;

/** default { body } */
final class ElseClause {

	ContainerNode body;

	ElseClause(int line, ContainerNode body) {
		this.body = body;
	}
}

package unnamed;

/** default { children } */
final class ElseClause {

	ContainerNode children;

	ElseClause(int line, ContainerNode children) {
		this.children = children;
	}
}

package unnamed;

/** for each [source] variable in iterable { body } */
final class ForEachNode extends Item {

	TypedName variable;
	TypedName source;
	BaseLayer iterable;
	ContainerNode body;

	public ForEachNode(int line) {
		super(line);
	}

	/**
	 * Fixed kind code that identifies this node type.
	 */
	public final int getKind() {
		return 38;
	}
}

package unnamed;

/** for variable = start to end [step step] { body } */
final class ForNode extends Item {

	TypedName variable;
	BaseLayer start;
	BaseLayer end;
	BaseLayer step;
	ContainerNode body;

	public ForNode(int line) {
		super(line);
	}

	/**
	 * Fixed kind code that identifies this node type.
	 */
	public final int getKind() {
		return 41;
	}
}

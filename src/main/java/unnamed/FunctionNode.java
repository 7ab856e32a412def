package unnamed;

/** a compiled script function: its parameter names and its body. */
final class FunctionNode extends Item {

	/**
	 * Starts with an empty parameter list.
	 */
	Arguments arguments = new Arguments(0);
	ContainerNode body;

	public FunctionNode(int line) {
		super(line);
	}

	public final int getKind() {
		return 28;
	}
}

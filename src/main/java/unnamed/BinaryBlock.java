package unnamed;

/** binary node with two branch elements. */
final class BinaryBlock extends BaseLayer {

	/** left branch element. */
	BaseLayer first;

	/** right branch element. */
	BaseLayer second;

    private int code;

	/**  constructor creates a binary block element with two child elements. */
	BinaryBlock(int lineNumber, int code, BaseLayer left, BaseLayer right) {
        super(lineNumber);
        this.code = code;
		this.first = left;
		this.second = right;
	}

    /**
     * Returns the kind code passed to the constructor, unlike ContainerNode, whose kind is fixed.
     */
    public final int getKind() {
        return code;
    }
}

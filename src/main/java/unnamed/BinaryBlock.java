package unnamed;

/** binary node with two branch elements. */
final class BinaryBlock extends ExpressionNode {

	/** left branch element. */
	ExpressionNode first;

	/** right branch element. */
	ExpressionNode second;

    private int code;

	/**  constructor creates a binary block element with two child elements. */
	BinaryBlock(int lineNumber, int code, ExpressionNode left, ExpressionNode right) {
        super(lineNumber);
        this.code = code;
		this.first = left;
		this.second = right;
	}

    public final int getCode() {
        return code;
    }
}

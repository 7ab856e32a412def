package unnamed;

/**
 * Unchecked exception raised by the JSON classes (bad JSON text, missing key, wrong type).
 */
public class BridgeException extends RuntimeException {

	/**
	 * Without a message, getMessage returns null.
	 */
	public BridgeException() {
		super();
	}

	public BridgeException(String message) {
		super(message);
	}
}

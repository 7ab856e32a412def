/*
 * Stand-in for JSR-211 (CHAPI) javax.microedition.content.ContentHandlerException,
 * which MicroEmulator 2.0.4 lacks.
 */
package javax.microedition.content;

import java.io.IOException;

public class ContentHandlerException extends IOException {

	/** No registered handler takes the request. */
	public static final int NO_REGISTERED_HANDLER = 1;

	/** The type of the content could not be found. */
	public static final int TYPE_UNKNOWN = 2;

	/** The ID is already taken by another handler. */
	public static final int AMBIGUOUS = 3;

	private final int errcode;

	public ContentHandlerException(String reason, int errcode) {
		super(reason);
		this.errcode = errcode;
	}

	public int getErrorCode() {
		return errcode;
	}
}

/*
 * Stand-in for JSR-211 (CHAPI) javax.microedition.content.Invocation,
 * which MicroEmulator 2.0.4 lacks: the parameters of one request to a content
 * handler (value holder). open() goes through javax.microedition.io.Connector.
 */
package javax.microedition.content;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.Connector;

public class Invocation {

	/** Created, not yet invoked. */
	public static final int INIT = 1;

	/** Handed to a content handler, which has not finished it yet. */
	public static final int ACTIVE = 2;

	/** Passed on to the phone, which gives no response. */
	public static final int OK = 5;

	private String url;

	private String type;

	private String id;

	private String action;

	private String[] args = new String[0];

	private byte[] data = new byte[0];

	private boolean responseRequired = true;

	private int status = INIT;

	private Invocation previous;

	private String username;

	private char[] password;

	public Invocation() {
	}

	public Invocation(String url) {
		this.url = url;
	}

	public Invocation(String url, String type) {
		this.url = url;
		this.type = type;
	}

	public Invocation(String url, String type, String ID) {
		this.url = url;
		this.type = type;
		this.id = ID;
	}

	public Invocation(String url, String type, String ID, boolean responseRequired, String action) {
		this.url = url;
		this.type = type;
		this.id = ID;
		this.responseRequired = responseRequired;
		this.action = action;
	}

	public String getURL() {
		return url;
	}

	public void setURL(String url) {
		this.url = url;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getID() {
		return id;
	}

	public void setID(String ID) {
		this.id = ID;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	/** The arguments; never null (an empty array when none were set). */
	public String[] getArgs() {
		return args;
	}

	public void setArgs(String[] args) {
		this.args = args == null ? new String[0] : args;
	}

	/** The data; never null (an empty array when none was set). */
	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data == null ? new byte[0] : data;
	}

	public boolean getResponseRequired() {
		return responseRequired;
	}

	public void setResponseRequired(boolean responseRequired) {
		this.responseRequired = responseRequired;
	}

	public int getStatus() {
		return status;
	}

	void setStatus(int status) {
		this.status = status;
	}

	/** The invocation this one was chained to by Registry.invoke(Invocation, Invocation). */
	public Invocation getPrevious() {
		return previous;
	}

	void setPrevious(Invocation previous) {
		this.previous = previous;
	}

	/** Set only for requests a handler receives; the invoking application here is always this one. */
	public String getInvokingID() {
		return null;
	}

	public String getInvokingAppName() {
		return null;
	}

	public String getInvokingAuthority() {
		return null;
	}

	/**
	 * The content type: the type already set, else the type the server reports
	 * for the URL (which is then kept).
	 */
	public String findType() throws IOException, ContentHandlerException {
		if (type != null) {
			return type;
		}
		if (url == null) {
			throw new IllegalArgumentException("no URL");
		}
		Connection connection = open(true);
		try {
			if (connection instanceof ContentConnection) {
				type = ((ContentConnection) connection).getType();
			}
		} finally {
			connection.close();
		}
		if (type == null) {
			throw new ContentHandlerException("type unknown: " + url, ContentHandlerException.TYPE_UNKNOWN);
		}
		return type;
	}

	/** Opens the URL for reading. */
	public Connection open(boolean timeouts) throws IOException {
		if (url == null) {
			throw new IllegalArgumentException("no URL");
		}
		return Connector.open(url, Connector.READ, timeouts);
	}

	/** Keeps the user name and password a handler may need for the URL. */
	public void setCredentials(String username, char[] password) {
		this.username = username;
		this.password = password;
	}
}

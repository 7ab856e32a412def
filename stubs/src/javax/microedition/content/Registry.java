/*
 * Stand-in for JSR-211 (CHAPI) javax.microedition.content.Registry, which
 * MicroEmulator 2.0.4 lacks: a small in-memory registry of content handlers.
 * An invocation that no registered handler takes is handed to the phone
 * through MIDlet.platformRequest of the running MIDlet.
 */
package javax.microedition.content;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

public class Registry {

	/** Registry per application class name. */
	private static final Hashtable registries = new Hashtable();

	/** Every registered Handler. */
	private static final Vector handlers = new Vector();

	private final String classname;

	private ResponseListener listener;

	private boolean cancelled;

	private Registry(String classname) {
		this.classname = classname;
	}

	/** The registry of the application whose class is classname. */
	public static Registry getRegistry(String classname) {
		if (classname == null) {
			throw new NullPointerException("classname");
		}
		synchronized (registries) {
			Registry registry = (Registry) registries.get(classname);
			if (registry == null) {
				registry = new Registry(classname);
				registries.put(classname, registry);
			}
			return registry;
		}
	}

	/** The handler registered for classname. */
	public static ContentHandlerServer getServer(String classname) throws ContentHandlerException {
		Handler handler = handlerOf(classname);
		if (handler == null) {
			throw new ContentHandlerException("no handler registered for " + classname,
					ContentHandlerException.NO_REGISTERED_HANDLER);
		}
		return handler;
	}

	/**
	 * Registers classname as the handler of the given types, suffixes and
	 * actions (null means none), replacing its earlier registration. A null ID
	 * stands for classname.
	 */
	public ContentHandlerServer register(String classname, String[] types, String[] suffixes, String[] actions,
			ActionNameMap[] actionnames, String ID, String[] accessAllowed) throws ContentHandlerException {
		if (classname == null) {
			throw new NullPointerException("classname");
		}
		// The actionnames and accessAllowed arguments are ignored, and any classname is accepted.
		// In JSR-211 they give the localized action names and limit which applications may invoke
		// the handler, and the classname must be an application class of the suite.
		Handler handler = new Handler(classname, ID == null ? classname : ID, types, suffixes, actions);
		synchronized (handlers) {
			for (int i = 0; i < handlers.size(); i++) {
				Handler other = (Handler) handlers.elementAt(i);
				if (other.id.equals(handler.id) && !other.classname.equals(classname)) {
					throw new ContentHandlerException("ID already registered: " + handler.id,
							ContentHandlerException.AMBIGUOUS);
				}
			}
			unregister(classname);
			handlers.addElement(handler);
		}
		return handler;
	}

	/** Removes the registration of classname; false if there was none. */
	public boolean unregister(String classname) {
		synchronized (handlers) {
			Handler handler = handlerOf(classname);
			return handler != null && handlers.removeElement(handler);
		}
	}

	/** All registered types, each once. */
	public String[] getTypes() {
		return collect(0);
	}

	/** All registered IDs. */
	public String[] getIDs() {
		return collect(1);
	}

	/** All registered actions, each once. */
	public String[] getActions() {
		return collect(2);
	}

	/** All registered suffixes, each once. */
	public String[] getSuffixes() {
		return collect(3);
	}

	/** The handler ID of this registry's application, or null if it is not registered. */
	public String getID() {
		Handler handler = handlerOf(classname);
		return handler == null ? null : handler.id;
	}

	public ContentHandler[] forType(String type) {
		return select(0, type);
	}

	public ContentHandler[] forAction(String action) {
		return select(2, action);
	}

	public ContentHandler[] forSuffix(String suffix) {
		return select(3, suffix);
	}

	/** The handler with that ID; unless exact, also one whose ID is a prefix of it or the other way round. */
	public ContentHandler forID(String ID, boolean exact) {
		synchronized (handlers) {
			for (int i = 0; i < handlers.size(); i++) {
				Handler handler = (Handler) handlers.elementAt(i);
				if (handler.id.equals(ID) || (!exact && (handler.id.startsWith(ID) || ID.startsWith(handler.id)))) {
					return handler;
				}
			}
		}
		return null;
	}

	/** The handlers that take the invocation (by ID, else type, else URL suffix; and action). */
	public ContentHandler[] findHandler(Invocation invocation) throws IOException, ContentHandlerException {
		Vector found = match(invocation);
		if (found.isEmpty()) {
			throw new ContentHandlerException("no handler for the invocation",
					ContentHandlerException.NO_REGISTERED_HANDLER);
		}
		ContentHandler[] result = new ContentHandler[found.size()];
		found.copyInto(result);
		return result;
	}

	public boolean invoke(Invocation invocation) throws IOException, ContentHandlerException {
		return invoke(invocation, null);
	}

	/**
	 * Hands the invocation to the first handler that takes it; when none does,
	 * its URL goes to the phone (platformRequest).
	 *
	 * @return true if this MIDlet must exit before the phone can handle the URL
	 */
	public boolean invoke(Invocation invocation, Invocation previous) throws IOException, ContentHandlerException {
		if (invocation.getID() == null && invocation.getType() == null && invocation.getURL() == null) {
			throw new IllegalArgumentException("no ID, type or URL");
		}
		invocation.setPrevious(previous);
		Vector found = match(invocation);
		if (!found.isEmpty()) {
			((Handler) found.elementAt(0)).requests.addElement(invocation);
			invocation.setStatus(Invocation.ACTIVE);
			return false;
		}
		// When nothing matches, JSR-211 throws NO_REGISTERED_HANDLER. This stub first passes the
		// URL to platformRequest.
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		if (invocation.getURL() == null || midlet == null) {
			throw new ContentHandlerException("no handler for the invocation",
					ContentHandlerException.NO_REGISTERED_HANDLER);
		}
		boolean mustExit = midlet.platformRequest(invocation.getURL());
		invocation.setStatus(Invocation.OK);
		return mustExit;
	}

	/** Hands the invocation on again, keeping the invocation it was chained to. */
	public boolean reinvoke(Invocation invocation) throws IOException, ContentHandlerException {
		return invoke(invocation, invocation.getPrevious());
	}

	/**
	 * No handler on this phone ever sends a response back, so there is never
	 * one: null at once, or (wait) after cancelGetResponse().
	 */
	public Invocation getResponse(boolean wait) {
		synchronized (this) {
			cancelled = false;
			while (wait && !cancelled) {
				try {
					wait();
				} catch (InterruptedException e) {
					return null;
				}
			}
		}
		return null;
	}

	/** Ends a getResponse(true) that is waiting. */
	public void cancelGetResponse() {
		synchronized (this) {
			cancelled = true;
			notifyAll();
		}
	}

	/** The listener to tell when a response arrives (see getResponse: none does). */
	public void setListener(ResponseListener listener) {
		this.listener = listener;
	}

	private static Handler handlerOf(String classname) {
		synchronized (handlers) {
			for (int i = 0; i < handlers.size(); i++) {
				Handler handler = (Handler) handlers.elementAt(i);
				if (handler.classname.equals(classname)) {
					return handler;
				}
			}
		}
		return null;
	}

	/** what: 0 types, 1 IDs, 2 actions, 3 suffixes. */
	private static String[] collect(int what) {
		Vector values = new Vector();
		synchronized (handlers) {
			for (int i = 0; i < handlers.size(); i++) {
				Handler handler = (Handler) handlers.elementAt(i);
				String[] own = what == 1 ? new String[] { handler.id } : handler.values(what);
				for (int j = 0; j < own.length; j++) {
					if (!values.contains(own[j])) {
						values.addElement(own[j]);
					}
				}
			}
		}
		String[] result = new String[values.size()];
		values.copyInto(result);
		return result;
	}

	/** what: 0 type, 2 action, 3 suffix. */
	private static ContentHandler[] select(int what, String value) {
		Vector found = new Vector();
		synchronized (handlers) {
			for (int i = 0; i < handlers.size(); i++) {
				Handler handler = (Handler) handlers.elementAt(i);
				if (what == 0 ? handler.hasType(value) : what == 2 ? handler.hasAction(value) : handler.hasSuffix(value)) {
					found.addElement(handler);
				}
			}
		}
		ContentHandler[] result = new ContentHandler[found.size()];
		found.copyInto(result);
		return result;
	}

	private static Vector match(Invocation invocation) {
		Vector found = new Vector();
		String url = invocation.getURL();
		synchronized (handlers) {
			for (int i = 0; i < handlers.size(); i++) {
				Handler handler = (Handler) handlers.elementAt(i);
				boolean takes;
				if (invocation.getID() != null) {
					takes = handler.id.equals(invocation.getID());
				} else if (invocation.getType() != null) {
					takes = handler.hasType(invocation.getType());
				} else {
					takes = url != null && handler.takesSuffixOf(url);
				}
				if (takes && (invocation.getAction() == null || handler.hasAction(invocation.getAction()))) {
					found.addElement(handler);
				}
			}
		}
		return found;
	}

	/** One registration. */
	private static final class Handler implements ContentHandlerServer {

		final String classname;

		final String id;

		private final String[] types;

		private final String[] actions;

		private final String[] suffixes;

		/** Invocations handed to this handler. */
		final Vector requests = new Vector();

		Handler(String classname, String id, String[] types, String[] suffixes, String[] actions) {
			this.classname = classname;
			this.id = id;
			this.types = types == null ? new String[0] : types;
			this.suffixes = suffixes == null ? new String[0] : suffixes;
			this.actions = actions == null ? new String[0] : actions;
		}

		String[] values(int what) {
			return what == 0 ? types : what == 2 ? actions : suffixes;
		}

		public String getID() {
			return id;
		}

		/** Types compare without case. */
		public boolean hasType(String type) {
			for (int i = 0; i < types.length; i++) {
				if (types[i].equalsIgnoreCase(type)) {
					return true;
				}
			}
			return false;
		}

		/** Suffixes compare without case. */
		public boolean hasSuffix(String suffix) {
			for (int i = 0; i < suffixes.length; i++) {
				if (suffixes[i].equalsIgnoreCase(suffix)) {
					return true;
				}
			}
			return false;
		}

		public boolean hasAction(String action) {
			for (int i = 0; i < actions.length; i++) {
				if (actions[i].equals(action)) {
					return true;
				}
			}
			return false;
		}

		boolean takesSuffixOf(String url) {
			String lower = url.toLowerCase();
			for (int i = 0; i < suffixes.length; i++) {
				if (lower.endsWith(suffixes[i].toLowerCase())) {
					return true;
				}
			}
			return false;
		}
	}
}

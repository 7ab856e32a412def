/*
 * Stand-in for JSR-211 (CHAPI) javax.microedition.content.ActionNameMap,
 * which MicroEmulator 2.0.4 lacks: the user-visible names of a handler's
 * actions in one locale.
 */
package javax.microedition.content;

public final class ActionNameMap {

	private final String[] actions;

	private final String[] actionnames;

	private final String locale;

	public ActionNameMap(String[] actions, String[] actionnames, String locale) {
		if (actions.length != actionnames.length || locale == null) {
			throw new IllegalArgumentException();
		}
		this.actions = actions;
		this.actionnames = actionnames;
		this.locale = locale;
	}

	/** The name shown for the action, or null. */
	public String getActionName(String action) {
		for (int i = 0; i < actions.length; i++) {
			if (actions[i].equals(action)) {
				return actionnames[i];
			}
		}
		return null;
	}

	public String getLocale() {
		return locale;
	}
}

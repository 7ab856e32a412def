/*
 * Stand-in for com.sonyericsson.ams.Application, Sony Ericsson's proprietary
 * view of an installed MIDlet suite, which MicroEmulator 2.0.4 lacks. Its
 * properties are the attributes of the suite's JAD.
 */
package com.sonyericsson.ams;

import java.util.Hashtable;

public class Application {

	private final Hashtable properties;

	Application(Hashtable properties) {
		this.properties = properties;
	}

	/** The JAD attribute of that name (e.g. "MIDlet-Version"), or null. */
	public String getProperty(String key) {
		return (String) properties.get(key);
	}
}

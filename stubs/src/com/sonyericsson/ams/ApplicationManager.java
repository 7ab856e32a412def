/*
 * Stand-in for com.sonyericsson.ams.ApplicationManager, Sony Ericsson's
 * proprietary application manager, which MicroEmulator 2.0.4 lacks.
 * It knows no application at first; installApplication records the JAD and
 * JAR locations it is handed and, from the JAD's MIDlet-Name, MIDlet-Vendor
 * (and other attributes), knows the application from then on.
 */
package com.sonyericsson.ams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;

public class ApplicationManager {

	private static ApplicationManager instance;

	/** "name\nvendor" -> Application. */
	private final Hashtable applications = new Hashtable();

	private String installedJad;

	private volatile String installedJar;

	private boolean installedFlag;

	private ApplicationManager() {
	}

	public static synchronized ApplicationManager getApplicationManager() {
		if (instance == null) {
			instance = new ApplicationManager();
		}
		return instance;
	}

	/** The installed application of that name and vendor, or null. */
	public Application getApplication(String name, String vendor) {
		return (Application) applications.get(name + "\n" + vendor);
	}

	/**
	 * Installs the suite described by the JAD at jadLocation (a GCF URL,
	 * e.g. file:///e:/WNW4/WNW4BG.jad) whose JAR is at jarLocation.
	 */
	public void installApplication(String jadLocation, String jarLocation, boolean flag) throws IOException {
		Hashtable properties = parseJad(read(jadLocation));
		String name = (String) properties.get("MIDlet-Name");
		String vendor = (String) properties.get("MIDlet-Vendor");
		if (name == null || vendor == null) {
			throw new IOException("JAD without MIDlet-Name or MIDlet-Vendor: " + jadLocation);
		}
		applications.put(name + "\n" + vendor, new Application(properties));
		installedJad = jadLocation;
		installedFlag = flag;
		installedJar = jarLocation;
	}

	/** The JAD location of the last installApplication, or null. */
	public String getInstalledJad() {
		return installedJad;
	}

	/** The JAR location of the last installApplication, or null. */
	public String getInstalledJar() {
		return installedJar;
	}

	/** The flag of the last installApplication. */
	public boolean getInstalledFlag() {
		return installedFlag;
	}

	private static String read(String location) throws IOException {
		InputStream in = Connector.openInputStream(location);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return new String(out.toByteArray(), "UTF-8");
		} finally {
			in.close();
		}
	}

	/** "Key: value" lines; the first colon splits, blanks around the value go. */
	private static Hashtable parseJad(String text) {
		Hashtable properties = new Hashtable();
		int start = 0;
		while (start < text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			String line = text.substring(start, end);
			int colon = line.indexOf(':');
			if (colon > 0) {
				properties.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
			}
			start = end + 1;
		}
		return properties;
	}
}

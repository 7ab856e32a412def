/*
 * Stand-in for JSR-179 (Location API) javax.microedition.location.AddressInfo,
 * which MicroEmulator 2.0.4 lacks: textual address fields, numbered
 * 1 (EXTENSION) .. 17 (PHONE_NUMBER) as in the JSR.
 */
package javax.microedition.location;

public class AddressInfo {

	private static final int FIELD_COUNT = 17;

	private final String[] fields = new String[FIELD_COUNT];

	public AddressInfo() {
	}

	/** Returns the value of the field, or null if it is not set. */
	public String getField(int field) {
		return fields[index(field)];
	}

	/** Sets a field; null clears it. */
	public void setField(int field, String value) {
		fields[index(field)] = value;
	}

	private static int index(int field) {
		if (field < 1 || field > FIELD_COUNT) {
			throw new IllegalArgumentException("unknown address field: " + field);
		}
		return field - 1;
	}
}

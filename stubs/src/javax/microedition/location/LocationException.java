/*
 * Stand-in for JSR-179 (Location API) javax.microedition.location.LocationException,
 * which MicroEmulator 2.0.4 lacks.
 */
package javax.microedition.location;

public class LocationException extends Exception {

	public LocationException() {
		super();
	}

	public LocationException(String s) {
		super(s);
	}
}

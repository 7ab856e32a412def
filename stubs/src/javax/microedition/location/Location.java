/*
 * Stand-in for JSR-179 (Location API) javax.microedition.location.Location,
 * which MicroEmulator 2.0.4 lacks: one position fix as handed out by
 * LocationProvider (value class).
 */
package javax.microedition.location;

public class Location {

	private final QualifiedCoordinates coordinates;

	private final long timestamp;

	/** A fix at the given coordinates (null for an invalid fix), taken at timestamp (ms). */
	protected Location(QualifiedCoordinates coordinates, long timestamp) {
		this.coordinates = coordinates;
		this.timestamp = timestamp;
	}

	/** True when the fix holds coordinates. */
	public boolean isValid() {
		return coordinates != null;
	}

	/** Time of the fix, milliseconds since 1970-01-01 UTC. */
	public long getTimestamp() {
		return timestamp;
	}

	public QualifiedCoordinates getQualifiedCoordinates() {
		return coordinates;
	}

	/** Ground speed in m/s; Float.NaN, the setting gives no speed. */
	public float getSpeed() {
		return Float.NaN;
	}

	/** Course in degrees from true north; Float.NaN, the setting gives no course. */
	public float getCourse() {
		return Float.NaN;
	}

	/** Street address of the fix; null, the setting gives none. */
	public AddressInfo getAddressInfo() {
		return null;
	}
}

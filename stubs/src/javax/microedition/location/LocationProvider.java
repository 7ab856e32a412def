/*
 * Stand-in for JSR-179 (Location API) javax.microedition.location.LocationProvider,
 * which MicroEmulator 2.0.4 lacks. It plays the phone's positioning device:
 * the position comes from the system property "wnw.location" = "lat,lon[,alt]"
 * (degrees, degrees, metres), e.g. -Dwnw.location=52.5163,13.3777,34.
 * While the property is unset (or unreadable) there is no fix.
 */
package javax.microedition.location;

public class LocationProvider {

	public static final int AVAILABLE = 1;

	public static final int TEMPORARILY_UNAVAILABLE = 2;

	public static final int OUT_OF_SERVICE = 3;

	/** Name of the system property that holds the position. */
	public static final String POSITION_PROPERTY = "wnw.location";

	protected LocationProvider() {
	}

	/** The phone has one provider, whatever the criteria ask for. */
	public static LocationProvider getInstance(Criteria criteria) throws LocationException {
		return new LocationProvider();
	}

	/** The position of the setting, or null when there is none. */
	public static Location getLastKnownLocation() {
		QualifiedCoordinates coordinates = readSetting();
		return coordinates == null ? null : new Location(coordinates, System.currentTimeMillis());
	}

	/** AVAILABLE while the setting holds a position, else TEMPORARILY_UNAVAILABLE. */
	public int getState() {
		return readSetting() != null ? AVAILABLE : TEMPORARILY_UNAVAILABLE;
	}

	/**
	 * @param timeout seconds, or -1 for the default
	 * @throws LocationException when the setting holds no position
	 */
	public Location getLocation(int timeout) throws LocationException, InterruptedException {
		// Answers at once; a real provider may block for up to timeout seconds while it waits for
		// a fix.
		if (timeout == 0 || timeout < -1) {
			throw new IllegalArgumentException("timeout: " + timeout);
		}
		Location location = getLastKnownLocation();
		if (location == null) {
			throw new LocationException("no position (set " + POSITION_PROPERTY + "=lat,lon[,alt])");
		}
		return location;
	}

	/** Nothing is ever pending, so there is nothing to abort. */
	public void reset() {
	}

	private static QualifiedCoordinates readSetting() {
		String value = System.getProperty(POSITION_PROPERTY);
		if (value == null) {
			return null;
		}
		try {
			int c1 = value.indexOf(',');
			int c2 = value.indexOf(',', c1 + 1);
			double latitude = Double.parseDouble(value.substring(0, c1).trim());
			double longitude = Double.parseDouble((c2 < 0 ? value.substring(c1 + 1) : value.substring(c1 + 1, c2)).trim());
			float altitude = c2 < 0 ? Float.NaN : Float.parseFloat(value.substring(c2 + 1).trim());
			return new QualifiedCoordinates(latitude, longitude, altitude, Float.NaN, Float.NaN);
		} catch (RuntimeException e) {
			return null;
		}
	}
}

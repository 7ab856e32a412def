/*
 * Stand-in for JSR-179 (Location API) javax.microedition.location.Coordinates,
 * which MicroEmulator 2.0.4 lacks. Distance and azimuth are computed on a
 * sphere of the mean earth radius; convert() reads and writes the
 * "DD:MM.mm" and "DD:MM:SS.ss" forms.
 */
package javax.microedition.location;

public class Coordinates {

	/** convert() output: degrees, minutes, seconds ("DD:MM:SS.sss"). */
	public static final int DD_MM_SS = 1;

	/** convert() output: degrees, decimal minutes ("DD:MM.mmmmm"). */
	public static final int DD_MM = 2;

	/** Mean earth radius in metres. */
	private static final double EARTH_RADIUS = 6371000.0;

	private double latitude;

	private double longitude;

	private float altitude;

	/**
	 * @param latitude  -90.0 .. 90.0 degrees
	 * @param longitude -180.0 .. 180.0 (exclusive) degrees
	 * @param altitude  metres above the WGS84 ellipsoid, Float.NaN if unknown
	 */
	public Coordinates(double latitude, double longitude, float altitude) {
		setLatitude(latitude);
		setLongitude(longitude);
		this.altitude = altitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public float getAltitude() {
		return altitude;
	}

	public void setAltitude(float altitude) {
		this.altitude = altitude;
	}

	public void setLatitude(double latitude) {
		if (!(latitude >= -90.0 && latitude <= 90.0)) {
			throw new IllegalArgumentException("latitude out of range: " + latitude);
		}
		this.latitude = latitude;
	}

	public void setLongitude(double longitude) {
		if (!(longitude >= -180.0 && longitude < 180.0)) {
			throw new IllegalArgumentException("longitude out of range: " + longitude);
		}
		this.longitude = longitude;
	}

	/** Great-circle distance to another point, in metres (altitude is ignored). */
	public float distance(Coordinates to) {
		double lat1 = Math.toRadians(latitude);
		double lat2 = Math.toRadians(to.latitude);
		double dLat = lat2 - lat1;
		double dLon = Math.toRadians(to.longitude - longitude);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		// This uses a sphere of mean radius, while JSR-179 computes on the WGS84 ellipsoid, so
		// distances differ slightly from a phone's.
		return (float) (2 * EARTH_RADIUS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
	}

	/**
	 * Initial bearing of the great circle towards another point, in degrees
	 * clockwise from north, 0.0 .. 360.0 (exclusive). Points at a pole give
	 * 180 (from the north pole) or 0 (from the south pole); equal points give 0.
	 */
	public float azimuthTo(Coordinates to) {
		if (to == null) {
			throw new NullPointerException();
		}
		if (latitude == 90.0) {
			return 180.0f;
		}
		if (latitude == -90.0) {
			return 0.0f;
		}
		// The bearing is on the sphere too, unlike JSR-179's ellipsoid.
		double lat1 = Math.toRadians(latitude);
		double lat2 = Math.toRadians(to.latitude);
		double dLon = Math.toRadians(to.longitude - longitude);
		double y = Math.sin(dLon) * Math.cos(lat2);
		double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);
		if (x == 0.0 && y == 0.0) {
			return 0.0f;
		}
		double deg = Math.toDegrees(Math.atan2(y, x));
		if (deg < 0) {
			deg += 360.0;
		}
		float az = (float) deg;
		return az >= 360.0f ? 0.0f : az;
	}

	/**
	 * Reads "[-]DDD:MM[.mmmmm]" or "[-]DDD:MM:SS[.sss]" and returns decimal
	 * degrees. Degrees -180..179, minutes and seconds 00..59(.9).
	 */
	public static double convert(String coordinate) {
		if (coordinate == null) {
			throw new NullPointerException();
		}
		String s = coordinate;
		boolean negative = s.startsWith("-");
		if (negative) {
			s = s.substring(1);
		}
		int c1 = s.indexOf(':');
		if (c1 < 1 || c1 > 3) {
			throw new IllegalArgumentException(coordinate);
		}
		int c2 = s.indexOf(':', c1 + 1);
		String degText = s.substring(0, c1);
		String minText = c2 < 0 ? s.substring(c1 + 1) : s.substring(c1 + 1, c2);
		String secText = c2 < 0 ? null : s.substring(c2 + 1);
		int deg = parseDigits(degText, coordinate);
		double min;
		double sec = 0.0;
		if (secText == null) {
			min = parseNumber(minText, 5, coordinate);
		} else {
			min = parseDigits(minText, coordinate);
			sec = parseNumber(secText, 3, coordinate);
		}
		if (minText.length() < 2 || (secText != null && minText.length() != 2)) {
			throw new IllegalArgumentException(coordinate);
		}
		if (min >= 60.0 || sec >= 60.0) {
			throw new IllegalArgumentException(coordinate);
		}
		double value = deg + min / 60.0 + sec / 3600.0;
		if (value > 180.0 || (value == 180.0 && !negative)) {
			throw new IllegalArgumentException(coordinate);
		}
		return negative ? -value : value;
	}

	/**
	 * Writes decimal degrees (-180.0 .. 180.0 exclusive) as "[-]DD:MM:SS.sss"
	 * (DD_MM_SS) or "[-]DD:MM.mmmmm" (DD_MM); trailing zero decimals are left out.
	 */
	public static String convert(double coordinate, int outputType) {
		if (!(coordinate >= -180.0 && coordinate < 180.0)) {
			throw new IllegalArgumentException("coordinate out of range: " + coordinate);
		}
		long perDegree;
		long perMinute;
		int decimals;
		if (outputType == DD_MM_SS) {
			decimals = 3;
			perMinute = 60 * 1000;
		} else if (outputType == DD_MM) {
			decimals = 5;
			perMinute = 100000;
		} else {
			throw new IllegalArgumentException("unknown output type: " + outputType);
		}
		perDegree = 60 * perMinute;
		long units = Math.round(Math.abs(coordinate) * perDegree);
		StringBuffer sb = new StringBuffer();
		if (coordinate < 0 && units != 0) {
			sb.append('-');
		}
		sb.append(units / perDegree).append(':');
		long rest = units % perDegree;
		if (outputType == DD_MM_SS) {
			appendTwoDigits(sb, rest / perMinute);
			sb.append(':');
			rest = rest % perMinute;
			appendTwoDigits(sb, rest / 1000);
			appendDecimals(sb, rest % 1000, decimals);
		} else {
			appendTwoDigits(sb, rest / perMinute);
			appendDecimals(sb, rest % perMinute, decimals);
		}
		return sb.toString();
	}

	private static int parseDigits(String text, String coordinate) {
		if (text.length() == 0) {
			throw new IllegalArgumentException(coordinate);
		}
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) < '0' || text.charAt(i) > '9') {
				throw new IllegalArgumentException(coordinate);
			}
		}
		return Integer.parseInt(text);
	}

	private static double parseNumber(String text, int maxDecimals, String coordinate) {
		int dot = text.indexOf('.');
		if (dot < 0) {
			if (text.length() != 2) {
				throw new IllegalArgumentException(coordinate);
			}
			return parseDigits(text, coordinate);
		}
		String whole = text.substring(0, dot);
		String fraction = text.substring(dot + 1);
		if (whole.length() != 2 || fraction.length() == 0 || fraction.length() > maxDecimals) {
			throw new IllegalArgumentException(coordinate);
		}
		parseDigits(fraction, coordinate);
		return parseDigits(whole, coordinate) + Double.parseDouble("0." + fraction);
	}

	private static void appendTwoDigits(StringBuffer sb, long value) {
		if (value < 10) {
			sb.append('0');
		}
		sb.append(value);
	}

	private static void appendDecimals(StringBuffer sb, long value, int decimals) {
		if (value == 0) {
			return;
		}
		String digits = String.valueOf(value);
		while (digits.length() < decimals) {
			digits = "0" + digits;
		}
		int end = digits.length();
		while (digits.charAt(end - 1) == '0') {
			end--;
		}
		sb.append('.').append(digits.substring(0, end));
	}
}

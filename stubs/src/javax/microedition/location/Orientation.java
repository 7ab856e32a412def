/*
 * Stand-in for JSR-179 (Location API) javax.microedition.location.Orientation,
 * which MicroEmulator 2.0.4 lacks. The emulated phone has no compass, so
 * getOrientation() reports that orientation is not supported.
 */
package javax.microedition.location;

public class Orientation {

	private final float azimuth;

	private final boolean magnetic;

	private final float pitch;

	private final float roll;

	/**
	 * @param azimuth  compass azimuth in degrees, 0.0 .. 360.0
	 * @param magnetic true if the azimuth is relative to magnetic north
	 * @param pitch    degrees, -90.0 .. 90.0, or Float.NaN
	 * @param roll     degrees, -180.0 .. 180.0, or Float.NaN
	 */
	public Orientation(float azimuth, boolean magnetic, float pitch, float roll) {
		this.azimuth = azimuth;
		this.magnetic = magnetic;
		this.pitch = pitch;
		this.roll = roll;
	}

	/** The device's current orientation; this device has no compass. */
	public static Orientation getOrientation() throws LocationException {
		throw new LocationException("orientation is not supported");
	}

	public float getCompassAzimuth() {
		return azimuth;
	}

	public boolean isOrientationMagnetic() {
		return magnetic;
	}

	public float getPitch() {
		return pitch;
	}

	public float getRoll() {
		return roll;
	}
}

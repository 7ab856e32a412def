/*
 * Stand-in for JSR-179 (Location API) javax.microedition.location.QualifiedCoordinates,
 * which MicroEmulator 2.0.4 lacks: Coordinates plus their accuracy.
 */
package javax.microedition.location;

public class QualifiedCoordinates extends Coordinates {

	private float horizontalAccuracy;

	private float verticalAccuracy;

	/**
	 * @param horizontalAccuracy metres (1 sigma), Float.NaN if unknown
	 * @param verticalAccuracy   metres (1 sigma), Float.NaN if unknown
	 */
	public QualifiedCoordinates(double latitude, double longitude, float altitude,
			float horizontalAccuracy, float verticalAccuracy) {
		super(latitude, longitude, altitude);
		setHorizontalAccuracy(horizontalAccuracy);
		setVerticalAccuracy(verticalAccuracy);
	}

	public float getHorizontalAccuracy() {
		return horizontalAccuracy;
	}

	public float getVerticalAccuracy() {
		return verticalAccuracy;
	}

	public void setHorizontalAccuracy(float horizontalAccuracy) {
		if (horizontalAccuracy < 0.0f) {
			throw new IllegalArgumentException("negative accuracy");
		}
		this.horizontalAccuracy = horizontalAccuracy;
	}

	public void setVerticalAccuracy(float verticalAccuracy) {
		if (verticalAccuracy < 0.0f) {
			throw new IllegalArgumentException("negative accuracy");
		}
		this.verticalAccuracy = verticalAccuracy;
	}
}

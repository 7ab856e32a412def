/*
 * Stand-in for JSR-179 (Location API) javax.microedition.location.Criteria,
 * which MicroEmulator 2.0.4 lacks: what the application asks of a location
 * provider (value class; 0 means "no requirement").
 */
package javax.microedition.location;

/**
 * Holds the request as plain fields whose setters store any value unchecked; a new object asks for
 * nothing and allows cost.
 */
public class Criteria {

	private int horizontalAccuracy = 0;

	private int verticalAccuracy = 0;

	private int preferredResponseTime = 0;

	private int preferredPowerConsumption = 0;

	private boolean costAllowed = true;

	private boolean speedAndCourseRequired = false;

	private boolean altitudeRequired = false;

	private boolean addressInfoRequired = false;

	public Criteria() {
	}

	public int getHorizontalAccuracy() {
		return horizontalAccuracy;
	}

	public void setHorizontalAccuracy(int accuracy) {
		horizontalAccuracy = accuracy;
	}

	public int getVerticalAccuracy() {
		return verticalAccuracy;
	}

	public void setVerticalAccuracy(int accuracy) {
		verticalAccuracy = accuracy;
	}

	public int getPreferredResponseTime() {
		return preferredResponseTime;
	}

	public void setPreferredResponseTime(int time) {
		preferredResponseTime = time;
	}

	public int getPreferredPowerConsumption() {
		return preferredPowerConsumption;
	}

	public void setPreferredPowerConsumption(int level) {
		preferredPowerConsumption = level;
	}

	public boolean isAllowedToCost() {
		return costAllowed;
	}

	public void setCostAllowed(boolean costAllowed) {
		this.costAllowed = costAllowed;
	}

	public boolean isSpeedAndCourseRequired() {
		return speedAndCourseRequired;
	}

	public void setSpeedAndCourseRequired(boolean speedAndCourseRequired) {
		this.speedAndCourseRequired = speedAndCourseRequired;
	}

	public boolean isAltitudeRequired() {
		return altitudeRequired;
	}

	public void setAltitudeRequired(boolean altitudeRequired) {
		this.altitudeRequired = altitudeRequired;
	}

	public boolean isAddressInfoRequired() {
		return addressInfoRequired;
	}

	public void setAddressInfoRequired(boolean addressInfoRequired) {
		this.addressInfoRequired = addressInfoRequired;
	}
}

package unnamed;

import javax.microedition.location.Orientation;

/**
 * This class abstracts the logical orientation of the mobile device.
 * It allows various physical device positions (orientations) to be 
 * translated into the direction and pitch. 
 * 
 */ 
public final class OrientationWrapper extends BaseInterpreter
{
	private Orientation orientation = null;
	
  /**
   * Creates a new instance of Orientation with the given orientation attributes.
   * 
   * @param compassAzimuth compass azimuth value in degrees
   * @param isOrientationMagnetic boolean parameter defining whether   the compassAzimuth is magnetic
   * @param pitch pitch in degrees
   * @param roll roll in degrees
   */
	public OrientationWrapper(float compassAzimuth, boolean isOrientationMagnetic, float pitch, float roll)
	{
		orientation = new Orientation(compassAzimuth, isOrientationMagnetic, pitch, roll);
	}
	/**
	 * Wraps an existing Orientation so callMethod can return the device's current reading as
	 * another script object.
	 */
	private OrientationWrapper(Orientation orientation)
	{
		this.orientation = orientation;
	}
	public final Object callMethod(String name, Object[] args, ScriptContext context)
	{
		// dispatch on the hash code of the method name
		int hash = name != null ? name.hashCode() : 0;
		// Any exception from the platform call is printed and swallowed, so the caller gets null.
		try
		{
	        if (hash == 909530352) return new Double(orientation.getCompassAzimuth());
	        else if (hash == 1704089337) return new OrientationWrapper(Orientation.getOrientation());
	        else if (hash == 1962502538) return new Double(orientation.getPitch());
	        else if (hash == -75175693) return new Double(orientation.getRoll());
	        else if (hash == -786183574) return new Boolean(orientation.isOrientationMagnetic());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Also reached for a null or unrecognised name, so null means either no match or failure.
		return null;
	}
	
	
}

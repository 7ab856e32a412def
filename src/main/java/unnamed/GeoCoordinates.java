/*
 * Exposes javax.microedition.location.Coordinates to the script interpreter. callMethod picks an
 * operation by the hash of the method name and covers getters, setters, distance, azimuth and the
 * static convert helpers. Instances made with the no-argument constructor have no coordinates, so
 * their instance operations fail inside the try block and return null. Numeric arguments must be
 * Double objects, and any failure is printed with null returned.
 */
package unnamed;

import javax.microedition.location.Coordinates;

public final class GeoCoordinates
extends BaseInterpreter
{
	private Coordinates coordinates = null;

	public GeoCoordinates() 
	{

	}
	

	public GeoCoordinates(double latitude, double longitude, float altitude) 
	{
		coordinates = new Coordinates(latitude, longitude, altitude);
	}
	

	/**
	 * Setters and unknown names return null, as do bad argument types, which are caught below.
	 */
	public final Object callMethod(String name, Object[] arguments, ScriptContext attributes) 
	{
		try 
		{
			// dispatch on the hash of the method name
			switch (name.hashCode()) {
				case -269096668:
					coordinates.setAltitude(((Double)arguments[0]).floatValue());
					break;
				case 127761145:
					return new Double(coordinates.getLongitude());
				case 288459765:
					return new Double(coordinates.distance(((GeoCoordinates)arguments[0]).coordinates));
				case 549341934:
					coordinates.setLatitude(((Double)arguments[0]).doubleValue());
					break;
				case 575866119:
					return new Double(coordinates.azimuthTo(((GeoCoordinates)arguments[0]).coordinates));
				case 637921762:
					return new Double(coordinates.getLatitude());
				case 1676753773:
					coordinates.setLongitude(((Double)arguments[0]).doubleValue());
					break;
				case 951590323:
					// With two arguments, a Double value and an Integer format go to the
					// formatting convert, which returns a String. With one argument, a String is
					// parsed into a Double.
					if (arguments.length == 2) {
						return Coordinates.convert(((Double)arguments[0]).doubleValue(), ((Integer)arguments[1]).intValue());
					}
					return new Double(Coordinates.convert((String)arguments[0]));
				case -180516840:
					return new Double(coordinates.getAltitude());
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return null;
	}
}

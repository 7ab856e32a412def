/*
 * Script-facing wrapper around one QualifiedCoordinates value. callMethod maps name hash codes to
 * its getters and setters, to the azimuth and distance to another GeoPoint, and to
 * Coordinates.convert.
 */
package unnamed;

import javax.microedition.location.Coordinates;
import javax.microedition.location.QualifiedCoordinates;

public final class GeoPoint extends BaseInterpreter
{
	private QualifiedCoordinates coords;

	public GeoPoint(double latitude, double longitude, float altitude, float horizontalAccuracy, float verticalAccuracy)
	{
		super();
		coords = null;
		coords = new QualifiedCoordinates(latitude, longitude, altitude, horizontalAccuracy, verticalAccuracy);
	}

	public GeoPoint(QualifiedCoordinates coords)
	{
		super();
		this.coords = null;
		this.coords = coords;
	}

	public final QualifiedCoordinates getCoords()
	{
		return coords;
	}

	public final Object callMethod(String name, Object args[], ScriptContext context)
	{
		int hash = name.hashCode();
		try
		{
			if(hash == 575866119) return new Double(coords.azimuthTo(((GeoPoint)args[0]).coords));
			if(hash == 951590323)
			{
				// With two arguments, formats a degree value as a String in the given format; with
				// one, parses a String into degrees.
				if(args.length == 2)
					return Coordinates.convert(((Double)args[0]).doubleValue(), ((Integer)args[1]).intValue());
				else
					return new Double(Coordinates.convert((String)args[0]));
			}
			if(hash == 288459765) return new Double(coords.distance(((GeoPoint)args[0]).coords));
			if(hash == -180516840) return new Double(coords.getAltitude());
			if(hash == -1406097613) return new Double(coords.getHorizontalAccuracy());
			if(hash == 445912581) return new Double(coords.getVerticalAccuracy());
			if(hash == 637921762) return new Double(coords.getLatitude());
			if(hash == 127761145) return new Double(coords.getLongitude());
			// Setters return null, and the altitude and accuracy values are narrowed from Double
			// to float.
			if(hash == -269096668) coords.setAltitude(((Double)args[0]).floatValue());
			if(hash == 1130113343) coords.setHorizontalAccuracy(((Double)args[0]).floatValue());
			if(hash == -1097815279) coords.setVerticalAccuracy(((Double)args[0]).floatValue());
			if(hash == 549341934) coords.setLatitude(((Double)args[0]).doubleValue());
			if(hash == 1676753773) coords.setLongitude(((Double)args[0]).doubleValue());
		}
		catch(Exception ex)
		{
			// Any failure, such as a bad cast or a coordinate out of range, is printed and the
			// call returns null.
			ex.printStackTrace();
		}
		return null;
	}
}

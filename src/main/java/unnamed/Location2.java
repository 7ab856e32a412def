/*
 * Wraps one location fix so scripts can call its accessors by name: callMethod matches the name's
 * hash code, turns the result into a script value (GeoPoint, AddressInfoProxy or a boxed number or
 * flag) and returns it.
 */
package unnamed;

import javax.microedition.location.Location;

/**
 * Exposes a javax.microedition.location.Location (one position fix) to scripts.
 */
public final class Location2 extends BaseInterpreter
{
	private Location location = null;

	public Location2(Location location)
	{
		this.location = location;
	}

	public final Location getLocation()
	{
		return location;
	}

	public final Object callMethod(String name, Object[] args, ScriptContext context)
	{
		int hash = name.hashCode();
		// Any failure, a null fix included, is printed and gives null; a name matching none of the
		// six also gives null instead of reaching the superclass.
		try
		{
			if (hash == "getQualifiedCoordinates".hashCode()) return new GeoPoint(location.getQualifiedCoordinates());
			if (hash == "getAddressInfo".hashCode()) return new AddressInfoProxy(location.getAddressInfo());
			if (hash == "getSpeed".hashCode()) return new Double(location.getSpeed());
			if (hash == "getCourse".hashCode()) return new Double(location.getCourse());
			if (hash == "getTimestamp".hashCode()) return new Long(location.getTimestamp());
			if (hash == "isValid".hashCode()) return new Boolean(location.isValid());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
}

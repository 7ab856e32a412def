/*
 * Lets scripts reach a LocationProvider: callMethod picks an action by name hash, wrapping
 * locations in Location2 and the provider state in an Integer.
 */
package unnamed;

import javax.microedition.location.LocationProvider;

public final class LocationBridge extends BaseInterpreter
{
  private LocationProvider provider = null;

  public final Object callMethod(String name, Object[] args, ScriptContext attributes)
  {
    try
    {
      switch (name.hashCode())
      {
      case -3531668:
        return new Location2(LocationProvider.getLastKnownLocation());
      case 108404047:
        this.provider.reset();
        break;
      case 1965583067:
        return new Integer(this.provider.getState());
      case -1483784181:
        break;
      case -1478113358:
        break;
      case 122006063:
        break;
      case -316023509:
        // args[0] is the timeout handed to getLocation.
        return new Location2(this.provider.getLocation(((Integer)args[0]).intValue()));
      }
    }
    catch (Exception e)
    {
      // Any failure, including a bad cast or a location timeout, is printed and null is returned.
      e.printStackTrace();
    }
    return null;
  }

  public LocationBridge(LocationProvider provider)
  {
    this.provider = provider;
  }
}

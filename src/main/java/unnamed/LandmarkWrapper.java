/*
 * Exposes a location-API Landmark to scripts. The constructor builds it from a name, a description
 * and the wrapped coordinate and address objects. callMethod maps hash codes of method names onto
 * the Landmark's getters and setters, wrapping returned coordinates and address info in GeoPoint
 * and AddressInfoProxy.
 */
package unnamed;

import javax.microedition.location.Landmark;

public final class LandmarkWrapper extends BaseInterpreter {
    public Landmark landmark = null;

    public LandmarkWrapper(String name, String description, GeoPoint coordinates, AddressInfoProxy address) {
        this.landmark = new Landmark(name, description, coordinates.getCoords(), address.addressInfo);
    }

    /**
     * Getters return wrapped values, while setters unwrap params[0] and return null. Any
     * exception, such as a missing or wrongly typed argument, is printed and swallowed, so it also
     * yields null, as does an unknown name.
     */
    public final Object callMethod(String method, Object[] params, ScriptContext attributes) {
        int hashCode = method.hashCode();
        try {
            switch(hashCode) {
                case -2017877620:
                    return new AddressInfoProxy(this.landmark.getAddressInfo());
                case 1930152646:
                    return this.landmark.getDescription();
                case -75308287:
                    return this.landmark.getName();
                case 1381332021:
                    return new GeoPoint(this.landmark.getQualifiedCoordinates());
                case 505353472:
                    this.landmark.setAddressInfo(((AddressInfoProxy)params[0]).addressInfo);
                    break;
                case 158416442:
                    this.landmark.setDescription((String)params[0]);
                    break;
                case 1984801293:
                    this.landmark.setName((String)params[0]);
                    break;
                case -861363391:
                    this.landmark.setQualifiedCoordinates(((GeoPoint)params[0]).getCoords());
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}

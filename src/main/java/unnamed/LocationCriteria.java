/*
 * Lets scripts read and change a javax.microedition.location Criteria through callMethod, which
 * picks a getter or setter from the hash code of the method name. Getters return boxed Boolean or
 * Integer values. Setters, unmatched names and failed calls return null, and a failure's stack
 * trace is printed. getCriteria returns the same object the setters change.
 */
package unnamed;

import javax.microedition.location.Criteria;

public final class LocationCriteria extends BaseInterpreter {
    /**
     * Created once with the library defaults and never replaced, so a Criteria obtained from
     * getCriteria reflects setter calls made after it was fetched.
     */
    private Criteria criteria;

    public LocationCriteria() {
        criteria = new Criteria();
    }

    public final Criteria getCriteria() {
        return criteria;
    }

    /**
     * Setter arguments are auto-unboxed from Boolean or Integer; a null or wrongly typed argument
     * throws inside the try, leaves the criteria unchanged and returns null.
     */
    public final Object callMethod(String method, Object[] params, ScriptContext callContext) {
        try {
            switch (method.hashCode()) {
                case -178991369:
                    return new Boolean(criteria.isAddressInfoRequired());

                case 55763878:
                    return new Boolean(criteria.isAllowedToCost());

                case -1743006293:
                    return new Boolean(criteria.isAltitudeRequired());

                case 621935316:
                    return new Boolean(criteria.isSpeedAndCourseRequired());

                case -1406097613:
                    return new Integer(criteria.getHorizontalAccuracy());

                case 445912581:
                    return new Integer(criteria.getVerticalAccuracy());

                case -1411417791:
                    return new Integer(criteria.getPreferredPowerConsumption());

                case 468929561:
                    return new Integer(criteria.getPreferredResponseTime());

                case 413508799:
                    criteria.setAddressInfoRequired((Boolean) params[0]);
                    break;

                case 973608163:
                    criteria.setAltitudeRequired((Boolean) params[0]);
                    break;

                case -902712487:
                    criteria.setCostAllowed((Boolean) params[0]);
                    break;

                case 1130113343:
                    criteria.setHorizontalAccuracy((Integer) params[0]);
                    break;

                case -173289035:
                    criteria.setPreferredPowerConsumption((Integer) params[0]);
                    break;

                case -335151475:
                    criteria.setPreferredResponseTime((Integer) params[0]);
                    break;

                case -521146356:
                    criteria.setSpeedAndCourseRequired((Boolean) params[0]);
                    break;

                case -1097815279:
                    // As the last case it needs no break; control falls to the final return null
                    // like the other setters.
                    criteria.setVerticalAccuracy((Integer) params[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}

/*
 * Lets script code read and write the fields of a location AddressInfo, either a new one or one
 * passed in, by picking the operation from the hash of the called name.
 */
package unnamed;

import javax.microedition.location.AddressInfo;

public final class AddressInfoProxy extends BaseInterpreter {
	
    AddressInfo addressInfo = null;

    public AddressInfoProxy() {
    	addressInfo = new AddressInfo();
    }

    public AddressInfoProxy(AddressInfo addressInfo) {
    	this.addressInfo = addressInfo;
    }

	public final Object callMethod(String name, Object[] args, ScriptContext context) {
		// dispatch on the hash of the called method's name
		int hash = name != null ? name.hashCode() : 0;
    	try {
			if(hash == 1953253188){
				// args[0] must be an Integer field id.
				return addressInfo.getField(((Integer)args[0]).intValue());
			}
			if(hash == 1392140728){
				addressInfo.setField(((Integer)args[0]).intValue(),(String)args[1]);
			}
		} catch (Exception e) {
	        e.printStackTrace();
		}

    	return null;
	}

}

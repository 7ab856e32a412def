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

	public final Object callMethod(String attrName, Object[] attrs, ScriptContext ctx) {
		// dispatch on the hash of the called method's name
		int addressBuilder = attrName != null ? attrName.hashCode() : 0;
    	try {
			if(addressBuilder == 1953253188){
				return addressInfo.getField(((Integer)attrs[0]).intValue());
			}
			if(addressBuilder == 1392140728){
				addressInfo.setField(((Integer)attrs[0]).intValue(),(String)attrs[1]);
			}
		} catch (Exception e) {
	        e.printStackTrace();
		}

    	return null;
	}

}

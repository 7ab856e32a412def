/*
 * Keeps an in-memory list of cookies as name=value strings, fills it from HTTP Set-Cookie response
 * headers, writes it back as a cookie request header, and stores it in a record store with one
 * entry per cookie. load and save go through the inherited record store wrapper and close it
 * afterwards. extractCookies and applyCookies work only on the list, so cookies persist between
 * sessions only after save is called. Scripts drive all of it through callMethod.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

public final class CookieManager extends RecordStoreWrapper implements ScriptBridge {
	
    /**
     * Entries hold the trimmed name=value text of each cookie. extractCookies replaces an entry
     * whose name matches, while load appends to whatever is already held.
     */
    private Vector cookies = new Vector();	

	/**
	 * Returns -1 if the store cannot be opened or anything throws, otherwise the list size.
	 * Indices run from getRecordCount() down to 1, and records that come back null are skipped.
	 */
	public final int load(String appName, boolean createIfNecessary) {
		String cookie;
		byte[] encodedCookie;
		int cookieCount;
		try {
			if(super.open(appName, createIfNecessary) != 0)
				return -1;
			
			cookieCount = getRecordCount();
			while(cookieCount > 0) {
				encodedCookie = super.getRecord(cookieCount);
				
				if(encodedCookie != null) {
					cookie = decodeCookie(encodedCookie);
					cookies.addElement(cookie);
				}
				
				--cookieCount;
			}				
			close();
			return cookies.size();
			
		} catch(Exception ex){
			return -1;
		}
	}

	/**
	 * Joins every cookie whose name is not in names, each followed by "; ". With cookies a=1 and
	 * b=2 and names {"a"}, the header is "b=2; ". Nothing is set when the list is empty or every
	 * cookie is excluded. This must run before the request is sent, because HttpConnection rejects
	 * request properties once connected.
	 */
	public final void applyCookies(HttpConnection connection, String[] names) throws java.io.IOException {
		String header;
		boolean discard;		
		StringBuffer cookieList = new StringBuffer();
		for(int i = 0; i < cookies.size(); i++) {
			discard = false;
			if(names != null){
				for(int index = 0; index < names.length; index++) {					
					if(((String)cookies.elementAt(i)).startsWith(names[index] + "=")) {
						discard = true;
						break;
					}
				}
			}
			if(discard == false){
				cookieList.append(cookies.elementAt(i));
				cookieList.append("; ");
			}
		}
		if((header = cookieList.toString()) != null && !header.equals(""))
			connection.setRequestProperty("cookie", header);
	}

    /**
     * Counts header fields whose key is Set-Cookie in any letter case, scanning keys from index 0
     * until one is null. Returns -1 if the connection throws.
     */
    private static int countSetCookies(HttpConnection connection) {
    	int fieldCount;
    	int setCookieCount;
    	String headerKey;
    	setCookieCount = 0;
    	fieldCount = 0;
        try {
        	while(connection.getHeaderFieldKey(fieldCount) != null) {
        		headerKey = connection.getHeaderFieldKey(fieldCount);
        		if (headerKey.equalsIgnoreCase("set-cookie")) {
        			setCookieCount++;
				}
				fieldCount++;
			}
		} catch (Exception ex) {
			return -1;
		}
		return setCookieCount;
    }

    /**
     * Returns the number of header fields scanned, or 0 on any exception, not the number of
     * cookies stored. With resetCookies false, existing cookies stay and any with the same name
     * are replaced.
     */
    public final int extractCookies(HttpConnection connection, boolean resetCookies) {
        int fieldCount;        
        int index, currIndex;
        String headerKey, headerField, cookie;
        String cookieName;
        fieldCount = 0;
        if(resetCookies)
        	cookies.removeAllElements();
        try {
        	while(connection.getHeaderFieldKey(fieldCount) != null) {
        		headerKey = connection.getHeaderFieldKey(fieldCount);
        		headerField = connection.getHeaderField(fieldCount);
				if (headerKey.equalsIgnoreCase("set-cookie")) {
					index = currIndex = 0;
					while(index > -1) {
						// Each Set-Cookie value is split at semicolons. After the last segment,
						// index is -1, which ends the loop.
						index = headerField.indexOf(";", currIndex);
						if(index > -1 || currIndex < headerField.length()){
							cookie = headerField.substring(currIndex, index > -1 ? index : headerField.length());
							currIndex = index + 1;	
							// Strip path, domain and expires attributes until none is left
							while(true) {
								// A segment starting with path=, domain= or expires= is cut from
								// that attribute up to the next comma, and the rest is filtered
								// again. This lets a second cookie folded in after a comma
								// survive: " path=/, b=2" becomes "  b=2" and then "b=2". With no
								// comma the segment is dropped, as is any segment without an
								// equals sign.
								int attributeStart = -1;
								if(cookie.trim().toLowerCase().startsWith("path="))
									attributeStart = cookie.indexOf("ath") - 1;
								if(cookie.trim().toLowerCase().startsWith("domain="))
									attributeStart = cookie.indexOf("omain") - 1;
								if(cookie.trim().toLowerCase().startsWith("expires="))
									attributeStart = cookie.indexOf("xpires") - 1;					
								if(cookie.indexOf("=") == -1){
									cookie = null;
								}
								else{
									if(attributeStart > -1){
										int commaIndex = cookie.indexOf(",", attributeStart);
										if(commaIndex == -1){
											cookie = null;
										}
										else{
											// Cut the attribute up to the next comma and filter again
											cookie = new StringBuffer(cookie.substring(0, attributeStart)).append(cookie.substring(commaIndex + 1)).toString();
											continue;
										}
									}
								}
								if(cookie != null) {
									cookie = cookie.trim();
									cookieName = cookie.substring(0, cookie.indexOf("="));
									boolean replaced = false;
									// A stored cookie with the same name is removed and the new
									// one appended, so a replaced cookie moves to the end of the
									// list.
									for(int c = 0; c < cookies.size(); c++){
										if(((String)cookies.elementAt(c)).startsWith(cookieName + "=")){
											cookies.removeElementAt(c);
											cookies.addElement(cookie);	
											replaced = true;
											GameScreen.logStream.println("Replacing Cookies - " + cookieName);
											break;
										}
									}
									if(!replaced){
										cookies.addElement(cookie);				
										GameScreen.logStream.println("Extract Cookies - " + cookieName);
									}
								}
								break;
							}
						}
					}	
				}                
                fieldCount++;
			}
		} catch (Exception ex) {
			return 0;
		}
		return fieldCount;
    }
	
	private int extractCookiesFrom(HttpConnection connection) {
		return extractCookies(connection, false);
	}

	/**
	 * Opens the store only if none is open, and calls recreate before adding one writeUTF-encoded
	 * entry per cookie in list order. Returns 0 on success or -1 on any failure.
	 */
	public final int save(String appName, boolean createIfNecessary) {
		try {
			if(super.store == null && super.open(appName, createIfNecessary) != 0)
				return -1;
			
			super.recreate();
			
			for(int i = 0; i < cookies.size(); ++i)
				super.addRecord(encodeCookie((String)cookies.elementAt(i)));
			
			close();
			return 0;
			
		} catch(Exception ex){
			return -1;
		}		
	}

    /**
     * Reverses encodeCookie: each record holds a length-prefixed modified UTF-8 string written by
     * DataOutputStream.writeUTF. Unreadable bytes give null.
     */
    private static String decodeCookie(byte[] encodedCookie){
    	String cookie = null;
    	ByteArrayInputStream bais = new ByteArrayInputStream(encodedCookie);
    	DataInputStream dis = new DataInputStream(bais);
    	try {
    		cookie = dis.readUTF();
		} catch (Exception ex) {
			cookie = null;
		}
    	return cookie;
    }
    
    private static byte[] encodeCookie(String cookie){
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	DataOutputStream dos = new DataOutputStream(baos);
    	try {
			dos.writeUTF(cookie);
			dos.flush();
		} catch (Exception ex) {
			return null;
		}
    	return baos.toByteArray();
    }		

	/**
	 * Of the bridge methods, only callMethod does work; the lookups return null and the two
	 * setters do nothing.
	 */
	public final EntryIterator getRootObject() {
		return null;
	}

	public final EntryIterator findObject(String path) {
		return null;
	}

	public final Hashtable getMethodMap() {
		return null;
	}

	public final Hashtable getPropertyMap() {
		return null;
	}

	public final String getText(String key) {
		return null;
	}

	public final Object getScriptValue(String objKey, String valKey, ScriptContext context) {
		return null;
	}

	public final Object getObjectValue(Object obj, String key, ScriptContext context) {
		return null;
	}	

	public final Object callMethod(String name, Object[] args, ScriptContext context) {
		
		// methods are looked up by the hash of their name
		try {
			// Dispatches on the hash of the method name. A NullMarker as the second argument to
			// the applyCookies case means no exclusion list. Exceptions are printed and, like
			// unknown names, give null.
			switch(name.hashCode()) {
				case 1989049945:
					return new Integer(load((String)args[0], ((Boolean)args[1]).booleanValue()));
				case 1642848850:
					return new Integer(save((String)args[0], ((Boolean)args[1]).booleanValue()));				
				case -1434543442:
					applyCookies((HttpConnection)args[0], 
							(args[1] instanceof NullMarker) ? null : (String[])args[1]);
					break;
				case 1217338062:
					return new Integer(extractCookies((HttpConnection)args[0], 
							((Boolean)args[1]).booleanValue()));
				case -543761018:
					return new Integer(extractCookiesFrom((HttpConnection)args[0]));
				case -1310390635:
					return new Integer(countSetCookies((HttpConnection)args[0]));
				case 928375682:
					cookies.removeAllElements();
					break;
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	public final void setScriptValue(String objId, String evId, Object evt, ScriptContext context) { }

	public final void setObjectValue(Object obj, String eventId, Object evt, ScriptContext context) { }

}

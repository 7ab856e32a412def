/*
 * Wraps a Content Handler API Invocation so scripts can drive it by name. Each constructor builds
 * the Invocation from its arguments, and callMethod maps a method-name string onto the matching
 * Invocation getter or setter. Getters return their value, with boolean and int results boxed;
 * setters return null. Any exception the Invocation raises is logged and turned into a null
 * result. getInvocation hands the wrapped object to Java code that needs it directly.
 */
package unnamed;

import javax.microedition.content.Invocation;

public final class ChapiInvocationWrapper extends BaseInterpreter {

  private Invocation invocation = null;
  /* Default Constructor */
  public ChapiInvocationWrapper() {
    invocation = new Invocation();
  }

  public ChapiInvocationWrapper(String url) {
    invocation = new Invocation(url);
  }

  public ChapiInvocationWrapper(String url, String type) {
    invocation = new Invocation(url, type);
  }

  public ChapiInvocationWrapper(String url, String type, String id) {
    invocation = new Invocation(url, type, id);
  }

  public ChapiInvocationWrapper(String url, String type, String id, boolean responseRequired, String action) {
    invocation = new Invocation(url, type, id, responseRequired, action);
  }

  public final Object callMethod(String method, Object[] args, ScriptContext context) {
    // Names are compared by String hash code, computed again for each branch; the chain is tried
    // top to bottom and the first equal hash wins.
    int hash = method.hashCode();
    try {
      if (hash == "findType".hashCode()) {
        return invocation.findType();
      }
      else if (hash == "getAction".hashCode()) {
        return invocation.getAction();
      }
      else if (hash == "getArgs".hashCode()) {
        return invocation.getArgs();
      }
      else if (hash == "getData".hashCode()) {
        return invocation.getData();
      }
      else if (hash == "getID".hashCode()) {
        return invocation.getID();
      }
      else if (hash == "getInvokingAppName".hashCode()) {
        return invocation.getInvokingAppName();
      }
      else if (hash == "getInvokingAuthority".hashCode()) {
        return invocation.getInvokingAuthority();
      }
      else if (hash == "getInvokingID".hashCode()) {
        return invocation.getInvokingID();
      }
      else if (hash == "getPrevious".hashCode()) {
        return invocation.getPrevious();
      }
      else if (hash == "getResponseRequired".hashCode()) {
        return new Boolean(invocation.getResponseRequired());
      }
      else if (hash == "getStatus".hashCode()) {
        return new Integer(invocation.getStatus());
      }
      else if (hash == "getType".hashCode()) {
        return invocation.getType();
      }
      else if (hash == "getURL".hashCode()) {
        return invocation.getURL();
      }
      else if (hash == "open".hashCode()) {
        // args[0] must be a Boolean; it is unboxed for open, and the boolean result is autoboxed
        // on return.
        return invocation.open((Boolean)args[0]);
      }
      else if (hash == "setAction".hashCode()) {
        invocation.setAction((String)args[0]);
      }
      else if (hash == "setArgs".hashCode()) {
        invocation.setArgs((String[])args[0]);
      }
      else if (hash == "setCredentials".hashCode()) {
        // The password arrives as a String in args[1] and is copied into a char array of the same
        // length, because setCredentials takes a char[]; args[0] is the username.
        char[] password = new char[((String)args[1]).length()];
        ((String)args[1]).getChars(0, password.length, password, 0);
        invocation.setCredentials((String)args[0], password);
      }
      else if (hash == "setData".hashCode()) {
        invocation.setData((byte[])args[0]);
      }
      else if (hash == "setID".hashCode()) {
        invocation.setID((String)args[0]);
      }
      else if (hash == "setResponseRequired".hashCode()) {
        invocation.setResponseRequired((Boolean)args[0]);
      }
      else if (hash == "setType".hashCode()) {
        invocation.setType((String)args[0]);
      }
      else if (hash == "setURL".hashCode()) {
        invocation.setURL((String)args[0]);
      }
    }
    catch (Exception e) {
      GameScreen.logStream.println("ChapiInvocation: method - " + method + " threw exception");
      e.printStackTrace();
    }

    // Reached by every setter, by any caught exception and by unknown method names, which are not
    // passed on to the superclass.
    return null;
  }

  public final Invocation getInvocation() {
    return invocation;
  }
}

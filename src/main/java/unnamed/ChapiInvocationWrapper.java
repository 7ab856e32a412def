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
    int my = method.hashCode();
    try {
      if (my == "findType".hashCode()) {
        return invocation.findType();
      }
      else if (my == "getAction".hashCode()) {
        return invocation.getAction();
      }
      else if (my == "getArgs".hashCode()) {
        return invocation.getArgs();
      }
      else if (my == "getData".hashCode()) {
        return invocation.getData();
      }
      else if (my == "getID".hashCode()) {
        return invocation.getID();
      }
      else if (my == "getInvokingAppName".hashCode()) {
        return invocation.getInvokingAppName();
      }
      else if (my == "getInvokingAuthority".hashCode()) {
        return invocation.getInvokingAuthority();
      }
      else if (my == "getInvokingID".hashCode()) {
        return invocation.getInvokingID();
      }
      else if (my == "getPrevious".hashCode()) {
        return invocation.getPrevious();
      }
      else if (my == "getResponseRequired".hashCode()) {
        return new Boolean(invocation.getResponseRequired());
      }
      else if (my == "getStatus".hashCode()) {
        return new Integer(invocation.getStatus());
      }
      else if (my == "getType".hashCode()) {
        return invocation.getType();
      }
      else if (my == "getURL".hashCode()) {
        return invocation.getURL();
      }
      else if (my == "open".hashCode()) {
        return invocation.open((Boolean)args[0]);
      }
      else if (my == "setAction".hashCode()) {
        invocation.setAction((String)args[0]);
      }
      else if (my == "setArgs".hashCode()) {
        invocation.setArgs((String[])args[0]);
      }
      else if (my == "setCredentials".hashCode()) {
        char[] password = new char[((String)args[1]).length()];
        ((String)args[1]).getChars(0, password.length, password, 0);
        invocation.setCredentials((String)args[0], password);
      }
      else if (my == "setData".hashCode()) {
        invocation.setData((byte[])args[0]);
      }
      else if (my == "setID".hashCode()) {
        invocation.setID((String)args[0]);
      }
      else if (my == "setResponseRequired".hashCode()) {
        invocation.setResponseRequired((Boolean)args[0]);
      }
      else if (my == "setType".hashCode()) {
        invocation.setType((String)args[0]);
      }
      else if (my == "setURL".hashCode()) {
        invocation.setURL((String)args[0]);
      }
    }
    catch (Exception e) {
      GameScreen.logStream.println("ChapiInvocation: method - " + method + " threw exception");
      e.printStackTrace();
    }

    return null;
  }

  public final Invocation getInvocation() {
    return invocation;
  }
}

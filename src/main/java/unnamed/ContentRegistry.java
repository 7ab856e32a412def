/*
 * Lets scripts call methods on a javax.microedition.content Registry. The constructor looks up the
 * registry for a class name, and callMethod picks a case from the hash code of the method name the
 * script supplies. Invocation arguments arrive as ChapiInvocationWrapper objects and are unwrapped
 * before the call, and boolean results come back boxed. Void operations, names that match no case
 * and calls that throw all return null; a thrown exception is first logged with the method name
 * and its stack trace.
 */
package unnamed;

import javax.microedition.content.ActionNameMap;
import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;
import javax.microedition.content.ResponseListener;

public final class ContentRegistry extends BaseInterpreter {
    /**
     * Registry bound to the class name given at construction; every instance call goes through it,
     * while the two static lookups return other registries without replacing this one.
     */
    private Registry registry;

    public ContentRegistry(String classname) {
        registry = Registry.getRegistry(classname);
    }

    /**
     * Arguments are cast by position with no count or type check, so a missing or mistyped
     * argument throws inside the try and the call yields null.
     */
    public final Object callMethod(String methodName, Object[] params, ScriptContext callContext) {
        try {
            switch (methodName.hashCode()) {

                case 1528809297:
                    return registry.findHandler(((ChapiInvocationWrapper) params[0]).getInvocation());

                case 553745503:
                    return registry.forAction((String) params[0]);

                case 97617828:
                    return registry.forID((String) params[0], (Boolean) params[1]);

                case 1085273466:
                    return registry.forSuffix((String) params[0]);

                case -678165597:
                    return registry.forType((String) params[0]);

                case -124943161:
                    return registry.getActions();

                case 98245361:
                    return registry.getID();

                case -1249360990:
                    return registry.getIDs();

                case 1737576887:
                    return registry.getResponse((Boolean) params[0]);

                case 118993205:
                    return registry.getSuffixes();

                case 1966669507:
                    return registry.getTypes();

                case -1029645603:
                    registry.cancelGetResponse();
                    return null;

                case -959487178:
                    registry.setListener((ResponseListener) params[0]);
                    return null;

                // Static lookups take the class name from the script rather than using the stored
                // registry.
                case 1387687347:
                    return Registry.getRegistry((String) params[0]);

                case 790188601:
                    return Registry.getServer((String) params[0]);

                case 836015164:
                    registry.unregister((String) params[0]);
                    return null;

                case -1183693704:
                    // With one wrapper the invocation is started on its own; with two, the second
                    // is passed as the previous invocation it chains from; any other count returns
                    // null without invoking.
                    if (params.length == 1)
                        return new Boolean(registry.invoke(((ChapiInvocationWrapper) params[0]).getInvocation()));

                    if (params.length == 2)
                        return new Boolean(
                                registry.invoke(((ChapiInvocationWrapper) params[0]).getInvocation(),
                                        ((ChapiInvocationWrapper) params[1]).getInvocation()));
                    return null;

                case -628252565:
                    return new Boolean(registry.reinvoke(((ChapiInvocationWrapper) params[0]).getInvocation()));

                case -690213213:
                    // a script's null (NullMarker) stands for "none" among the arrays and the ID
                    for (int i = 0; i < params.length; i++) if (params[i] instanceof NullMarker) params[i] = null;
                    // Positions follow Registry.register: class name, types, suffixes, actions,
                    // action name maps, ID, access list; the NullMarker swap above writes into the
                    // caller's own array.
                    return registry.register((String) params[0], (String[]) params[1], (String[]) params[2], (String[]) params[3], (ActionNameMap[]) params[4], (String) params[5], (String[]) params[6]);
            }
        } catch (Exception e) {
            // Logging happens before the stack trace so the failing method name precedes it in the
            // output.
            GameScreen.logStream.println("ChapiRegistry: method - " + methodName + " threw exception");
            e.printStackTrace();
        }

        return null;
    }
}

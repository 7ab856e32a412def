package unnamed;

/**
 * Interface through which scripts access application objects.
 */
public interface ScriptBridge
{
    /**
     * Get the root object associated with the bridge.
     * @return EntryIterator
     */
    EntryIterator getRootObject();

    /**
     * Find an object by the given id relative to the parent node.
     * @param id String
     * @return EntryIterator
     */
    EntryIterator findObject(String id);
            
    /**
     * Retrieves a script value (property, attribute) on a given object.
     * @param id String
     * @param name String
     * @param scope ScriptContext
     * @return Object
     * @throws ScriptException
     */
    Object getScriptValue(String id, String name, ScriptContext scope) throws ScriptException;

    /**
     * Retrieves a value on a given object.
     * @param object Object
     * @param name String
     * @param scope ScriptContext
     * @return Object
     */
    Object getObjectValue(Object object, String name, ScriptContext scope);

    /**
     * Calls the specified method on an object with the given parameters.
     * @param name String
     * @param args Object[]
     * @param scope ScriptContext
     * @return Object
     */
    Object callMethod(String name, Object[] args, ScriptContext scope);

    /**
     * Dispatches the specified script event to the given target.
     * @param targetid String
     * @param eventType String
     * @param eventArgument Object
     * @param scope ScriptContext
     * @throws ScriptException
     */
    void dispatchEvent(String targetid, String eventType, Object eventArgument, ScriptContext scope) throws ScriptException;

    /**
     * Dispatches the specified script event on a given object.
     * @param object Object
     * @param eventType String
     * @param eventArgument Object
     * @param scope ScriptContext
     */
    void dispatchObjectEvent(Object object, String eventType, Object eventArgument, ScriptContext scope);

    /**
     * Get the root object associated with the bridge.
     * @return EntryIterator
     */
}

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
     * Sets a script value (property, attribute) on a given object.
     * @param id String
     * @param name String
     * @param value Object
     * @param scope ScriptContext
     * @throws ScriptException
     */
    void setScriptValue(String id, String name, Object value, ScriptContext scope) throws ScriptException;

    /**
     * Sets a value on a given object.
     * @param object Object
     * @param name String
     * @param value Object
     * @param scope ScriptContext
     */
    void setObjectValue(Object object, String name, Object value, ScriptContext scope);
}

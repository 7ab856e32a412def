package unnamed;

/**
 * Exception raised by script bridge operations.
 */
public final class ScriptException 
	extends Exception
{	
    /**
     * <init>
     * @param message String
     */
    public ScriptException(String message)
    {
        // The message passes unchanged to Exception, with no cause attached.
        super(message);
    }
}

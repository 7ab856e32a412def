/*
 * Checked exception that carries no message or cause, only its type.
 */
package unnamed;

/**
 * ScriptStopException
 */
public final class ScriptStopException
        extends Exception
{
    /**
     * <init>
     */
    public ScriptStopException()
    {
        super();
    }
}

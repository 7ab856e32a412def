package unnamed;

/**
 * BaseLayer
 */
abstract class BaseLayer 
	extends Item
{   
    
	/**
     * BaseLayer
     * 
     * @param line int
     */
    protected BaseLayer( int line )
    {
    	// The line value goes unchanged to Item, and BaseLayer adds no state of its own.
    	super( line );
    }
}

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
     * @param flags int
     */
    protected BaseLayer( int flags )
    {
    	super( flags );
    }
}

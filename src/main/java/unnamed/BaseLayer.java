package unnamed;

/**
 * BaseLayer
 */
abstract class BaseLayer 
	extends BaseComponent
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

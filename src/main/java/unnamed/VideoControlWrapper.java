/*
 * Lets scripts call VideoControl methods by name: callMethod matches the hash of the name and
 * forwards unpacked arguments to the wrapped control.
 */
package unnamed;

import javax.microedition.media.Control;
import javax.microedition.media.control.VideoControl;

/**
 * Exposes the methods of a VideoControl to scripts.
 */
public final class VideoControlWrapper
        extends ControlWrapper
{
    /**
     * Wraps the given VideoControl.
     * @param control Control
     */
    public VideoControlWrapper( Control control )
    {
        super(control);
    }
    
    /**
     * Calls the named method in the control and returns the result.
     * @param name
     * @param args
     * @param scope ScriptContext
     * @return
     */
    public final Object callMethod( String name, Object[] args, ScriptContext scope )
    {
        // Only the hash is compared, so any name with the same hash as a listed one triggers that
        // call.
        int hash = name.hashCode();
        
        // Any exception, such as a cast failure from a wrong argument type, a missing argument, or
        // a MediaException from getSnapshot, is printed and null is returned.
        try
        {
	        if( hash == 1038694611 ) // getDisplayHeight
	        {
	        	// int results are boxed in Integer so they can go back to the script as objects.
	        	return new Integer(((VideoControl)this.control).getDisplayHeight());
	        }
	        else if( hash == -1060904806 ) // getDisplayWidth
	        {
	        	return new Integer(((VideoControl)this.control).getDisplayWidth());
	        }
	        else if( hash == -1931985588 ) // getDisplayX
	        {
	        	return new Integer(((VideoControl)this.control).getDisplayX());
	        }
	        else if( hash == -1931985587 ) // getDisplayY
	        {
	        	return new Integer(((VideoControl)this.control).getDisplayY());
	        }
	        else if( hash == -1932192966 ) // getSnapshot
	        {
	        	// The first argument is the image type string passed straight to getSnapshot, and
	        	// the returned byte array goes back to the script.
	        	return ((VideoControl)this.control).getSnapshot((String)args[0]);
	        }
	        else if( hash == -1669679208 ) // getSourceHeight
	        {
	        	return new Integer(((VideoControl)this.control).getSourceHeight());
	        }
	        else if( hash == -732629707 ) // getSourceWidth
	        {
	        	return new Integer(((VideoControl)this.control).getSourceWidth());
	        }
	        else if( hash == 35458645 ) // initDisplayMode
	        {
	        	// The first argument is the display mode and the second goes through unchanged;
	        	// the call returns the GUI object or null depending on the mode.
	        	return ((VideoControl)this.control).initDisplayMode(((Integer)args[0]).intValue(), args[1]);
	        }
	        else if( hash == -1794677253 ) // setDisplayFullScreen
	        {
	        	((VideoControl)this.control).setDisplayFullScreen(((Boolean)args[0]).booleanValue());
	        }
	        else if( hash == 1162585557 ) // setDisplayLocation
	        {
	        	((VideoControl)this.control).setDisplayLocation(((Integer)args[0]).intValue(), ((Integer)args[1]).intValue());
	        }
	        else if( hash == -697698783 ) // setDisplaySize
	        {
	        	((VideoControl)this.control).setDisplaySize(((Integer)args[0]).intValue(), ((Integer)args[1]).intValue());
	        }
	        else if( hash == -854558288 ) // setVisible
	        {
	        	((VideoControl)this.control).setVisible(((Boolean)args[0]).booleanValue());
	        }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        
        // Setters, unknown names and failed calls all return null.
        return null; 
    }
}

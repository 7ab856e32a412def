package unnamed;

import java.io.OutputStream;

import javax.microedition.media.Control;
import javax.microedition.media.control.RecordControl;

/**
 * Class to access RecordControl functions
 */
public final class RecordControlWrapper extends ControlWrapper {
    /**
     * Constructor
     * @param control the RecordControl to wrap
     */
    public RecordControlWrapper(Control control) {
        super(control);
    }

    /**
     * The callMethod() interface that accepts all incoming function calls
     * from a client
     * @param method the method to execute
     * @param args the parameters to pass to the method
     * @param context not used
     * @return the return value of the method, if applicable
     *         otherwise, null; also null if an error was encountered
     */
    public final Object callMethod(String method, Object[] args, ScriptContext context) {
        try {
            // Dispatches on the hash of the method name. The control is cast to RecordControl on
            // every call, so any other Control type ends in the catch block and returns null.
            switch(method.hashCode()) {
            case -1909077165:
                ((RecordControl)this.control).startRecord();
                return null;
            case -1391995149:
                ((RecordControl)this.control).stopRecord();
                return null;
            case -1029400035:
                return ((RecordControl)this.control).getContentType();
            case 85193907:
                ((RecordControl)this.control).setRecordStream((OutputStream)args[0]);
                return null;
            case 108404047:
                ((RecordControl)this.control).reset();
                return null;
            case 377078824:
                ((RecordControl)this.control).setRecordLocation((String)args[0]);
                return null;
            case 480624167:
                // Returns the size limit the control actually set, boxed, which may differ from
                // the requested value.
                return new Integer(((RecordControl)this.control).setRecordSizeLimit((Integer)args[0]));
            case -1354815177:
                ((RecordControl)this.control).commit();
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}

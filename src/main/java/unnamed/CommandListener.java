/*
 * Callback that receives a widget's event code, the widget and extra arguments.
 */
package unnamed;

public interface CommandListener {
    public void onItemEvent(int event, Widget source, Object[] args);
}

/*
 * Callback that receives an alert widget and a result code from it.
 */
package unnamed;

public interface DialogListener {
    public void onAlertResult(AlertWidget sender, int code);
}

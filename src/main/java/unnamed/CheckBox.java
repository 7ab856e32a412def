/*
 * A labelled toggle that registers itself as its own command listener, so every item event passes
 * through onItemEvent first. That method flips the checked flag on event type -1, then forwards
 * the event to the listener given at construction with the current state as its only argument.
 * Scripts read or set the state through callMethod.
 */
package unnamed;

public class CheckBox extends ScrollingLabel implements CommandListener {
    boolean checked;
    private CommandListener listener;
    protected NinePatch[] darkMarkStyles = new NinePatch[]{new NinePatch(new int[]{4210752, 4210752, 16777215}), new NinePatch(new int[]{16777215, 4210752})};
    protected NinePatch[] lightMarkStyles = new NinePatch[]{new NinePatch(new int[]{14737632, 14737632, 16777215}), new NinePatch(new int[]{16777215, 14737632})};

    public CheckBox(float x, float y, float width, float height, String text, CommandListener listener, int mode) {
        super(x, y, width, height, text, null, mode);
        // The outer listener is kept in its own field and the superclass receives null, so the
        // flag is always updated before the outer listener hears of the event.
        this.setCommandListener(this);
        this.listener = listener;
    }

    public void onItemEvent(int eventType, Widget source, Object[] args) {
        if (eventType == -1) {
            this.checked = !this.checked;
        }

        if (this.listener != null) {
            // The incoming args are replaced by the state alone, so activating an unchecked box
            // passes a Boolean true to the listener.
            this.listener.onItemEvent(eventType, source, new Object[]{new Boolean(this.checked)});
        }

    }

    public final boolean isChecked() {
        return this.checked;
    }

    public final void setChecked(boolean checked) {
        this.checked = checked;
        GameScreen.logStream.println(this + " " + checked);
    }

    /**
     * Dispatches on the hash code of the name. One code returns the state. Another sets it from
     * args[0] and still goes on to the superclass call.
     */
    public Object callMethod(String function, Object[] args, ScriptContext context) {
        int hashCode;
        if ((hashCode = function.hashCode()) == 2071163271) {
            return new Boolean(this.checked);
        } else {
            if (hashCode == 1404470607) {
                this.setChecked((Boolean) args[0]);
            }

            return super.callMethod(function, args, context);
        }
    }
}

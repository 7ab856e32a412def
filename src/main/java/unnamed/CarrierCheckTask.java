package unnamed;

import java.util.TimerTask;

// hourly widget upgrade check, scheduled by the home screen while on the operator's network
public final class CarrierCheckTask extends TimerTask {
    private Screen owner;

    /**
     * The first Screen argument is not stored.
     */
    public CarrierCheckTask(Screen screen, Screen owner) {
        this.owner = owner;
    }

    public final void run() {
        // only the home screen on display checks (each Screen starts its own timer)
        if (WNW4.WnwApp.getInstance2().game != this.owner) {
            return;
        }

        // Slot 0 is skipped; the widget count is read again each pass.
        for (int i = 1; i < WidgetInfoHelper.getInstance().getWidgetCount(); i++) {
            WidgetInfoHelper.getInstance().checkWidgetUpgrade((WidgetInfo) WidgetInfoHelper.getInstance().items[i], false);
        }
    }
}

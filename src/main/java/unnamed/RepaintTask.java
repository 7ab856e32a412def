/*
 * Timer task that repaints its owning screen on each run unless the screen is mid-render.
 */
package unnamed;

import java.util.TimerTask;

public final class RepaintTask extends TimerTask {
    private GameScreen owner;

    public RepaintTask(GameScreen screen, GameScreen owner) {
        this.owner = owner;
    }

    public final void run() {
        if (!this.owner.isRendering) {
            this.owner.repaint();
        }

    }
}

/*
 * Base for timed image transitions. start records a duration and start time; each paint then
 * computes elapsed time, clamps it at the duration and passes it to paintFrame, which subclasses
 * override to draw one frame. FX type 1 runs time backwards and type 2 forwards. When not running,
 * paint draws either nothing or the plain image, depending on the type and whether the run has
 * finished.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Transition extends BaseInterpreter {
    private int fxType = 0;
    private int orientation = 0;
    private int direction = 2;
    private boolean started = false;
    private boolean running = false;
    private boolean finished = false;
    private long duration = 0L;
    private long startTime = 0L;

    /**
     * Clears finished so a transition can be restarted. The duration must be nonzero because
     * getProgress divides by it.
     */
    public void start(long time) {
        this.duration = time;
        this.startTime = System.currentTimeMillis();
        this.finished = false;
        this.running = true;
    }

    public final void setOrientation(int orientation) {
        // Any value other than 0, 1 or 2 throws and leaves the field unchanged.
        if (orientation != 2 && orientation != 1 && orientation != 0) {
            throw new IllegalArgumentException("Invalid orientation");
        } else {
            this.orientation = orientation;
        }
    }

    public final void setFxType(int type) {
        if (type != 1 && type != 2 && type != 0) {
            throw new IllegalArgumentException("Invalid FX type");
        } else {
            this.fxType = type;
        }
    }

    public final void setDirection(int direction) {
        if (direction != 1 && direction != 5 && direction != 6 && direction != 2) {
            throw new IllegalArgumentException("Invalid direction");
        } else {
            this.direction = direction;
        }
    }

    /**
     * Throws while the FX type is still 0, so a subclass constructor calls it after setFxType.
     */
    protected final void checkFxType(int type) {
        if (this.fxType == 0) {
            throw new IllegalArgumentException("Invalid FX type");
        }
    }

    protected final void checkOrientation(int orientation) {
        if (this.orientation == 0) {
            throw new IllegalArgumentException("Invalid FX orientation");
        }
    }

    public final int getOrientation() {
        return this.orientation;
    }

    public final int getDirection() {
        return this.direction;
    }

    public final void paint(Graphics graphics, Image image) {
        if (!this.running) {
            // not animating: depending on FX type and state, draw nothing or the plain image
            if (this.finished && this.fxType == 2 || !this.finished && this.fxType == 1) {
                return;
            }

            // Type 1 shows the image only after finishing and type 2 only before; type 0 falls
            // through both tests and draws nothing.
            if (this.finished && this.fxType == 1 || !this.finished && this.fxType == 2) {
                graphics.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
                return;
            }
        } else {
            long elapsed;
            // Example: 1200 ms into a 1000 ms run draws the final frame at 1000 and marks the run
            // finished, so later paints take the idle branch.
            if ((elapsed = System.currentTimeMillis() - this.startTime) > this.duration) {
                elapsed = this.duration;
                this.finished = true;
                this.running = false;
            }

            if (this.fxType == 1) {
                // Example: 300 ms into a 1000 ms run of type 1 paints the frame for 700.
                elapsed = this.duration - elapsed;
            }

            this.paintFrame(graphics, image, elapsed);
        }
    }

    protected final int getProgress(long elapsed) {
        // Gives 0 to 100 for elapsed values clamped to the duration. The product is taken in long
        // so that large durations do not overflow.
        return (int) (100L * elapsed / this.duration);
    }

    public final boolean isFinished() {
        return this.finished;
    }

    protected void paintFrame(Graphics graphics, Image image, long elapsed) {
    }

    /**
     * Dispatches on the hash code of the method name. One code ends the run at once by marking it
     * finished without painting a final frame, and unknown codes return null.
     */
    public final Object callMethod(String method, Object[] params, ScriptContext context) {
        int hashCode;
        if ((hashCode = method.hashCode()) == -972195639) {
            return new Integer(this.direction);
        } else if (hashCode == 434666018) {
            return new Integer(this.fxType);
        } else if (hashCode == -2079769446) {
            return new Integer(this.orientation);
        } else if (hashCode == 2058057648) {
            return new Boolean(this.finished);
        } else if (hashCode == -229841356) {
            return new Boolean(false);
        } else if (hashCode == 971005237) {
            return new Boolean(this.running);
        } else if (hashCode == 576796989) {
            this.setDirection((Integer) params[0]);
            return null;
        } else if (hashCode == 220048942) {
            this.setFxType((Integer) params[0]);
            return null;
        } else if (hashCode == 443461646) {
            this.setOrientation((Integer) params[0]);
            return null;
        } else if (hashCode == 109757538) {
            this.start(((Integer) params[0]).intValue());
            return null;
        } else if (hashCode == 3540994) {
            this.running = false;
            this.finished = true;
            return null;
        } else {
            return null;
        }
    }
}

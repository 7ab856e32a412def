/*
 * Animates a Widget one step per update call, with bits of flags choosing the effects: bit 2 moves
 * its edges toward bounds by a fixed amount, bit 4 eases them with an optional damped bounce from
 * clip, bit 0x200 steps the widget behavior's maxValue toward threshold, and bit 8 advances sprite
 * frames. start sets state 2, stop sets 1, and update clears each bit as its effect completes,
 * setting state 0 when none remain. callMethod gives scripts the same controls, with speed,
 * tolerance and damping passed as integers scaled by 1000. Bounds must be set before playing bit 2
 * or 4, since update reads its fields.
 */
package unnamed;

public final class Tween extends BaseInterpreter {
    private Widget target;
    private Rect bounds;
    private Rect clip;
    /**
     * 0 once every flag bit has been cleared, 1 when stopped, 2 while playing; update returns it.
     */
    private int state;
    /**
     * Live effect bits, cleared one by one in update; initialFlags is the set start restores after
     * all have cleared, so a finished tween can be replayed.
     */
    private int flags;
    private int initialFlags;
    /**
     * Target for behavior.maxValue; the script setter keeps it in 0..255.
     */
    private int threshold;
    private int step = 16;
    /**
     * In bit 2 it is the distance moved per update; in bit 4 it is a divisor, so each update
     * covers 1/speed of the remaining gap.
     */
    private float speed = 1f;
    private float damping = 2f;
    /**
     * Edges closer to their target than this snap to it.
     */
    private float tolerance = 0.1f;
    /**
     * Frame range for bit 8; frame is the next frame to show and moves one step toward endFrame
     * per update.
     */
    private int startFrame = 0;
    private int frame = 0;
    private int endFrame = 0;
    private boolean looping = false;

    public Tween(Widget target, int flags) {
        initialFlags = flags;
        this.flags = flags;
        this.target = target;
        state = 1;
    }

    public final void setBounds(float x, float y, float width, float height) {
        bounds = new Rect(x, y, x + width, y + height);
    }

    public final void setClip(float l, float t, float r, float b) {
        clip = new Rect(l, t, r, b);
    }

    public final void setSpeed(float speed) {
        this.speed = speed;
    }

    public final void setDamping(float d) {
        damping = d;
    }

    public final void start() {
        // Restoring the saved bits only when all have cleared lets a stopped tween resume with its
        // remaining bits.
        if (flags == 0) flags = initialFlags;
        // Frame animation restarts from startFrame, while movement effects continue from the
        // widget's current position.
        if ((flags & 8) > 0) frame = startFrame;
        state = 2;
        GameScreen.logStream.println("Playing - " + flags);
    }

    public final void stop() {
        state = 1;
    }

    public final int update() {
        // When not playing, the widget is left untouched and the current state is returned.
        if (state != 2) return state;

        // Linear mode: each edge that differs from its target moves by speed; with left 10,
        // bounds.left 13 and speed 1, it takes three updates to match.
        if ((flags & 2) > 0) {
            if (target.getLeft() != (int) bounds.left) {
                if (Math.abs(target.getLeft() - bounds.left) < tolerance)
                    target.setLeft((int) bounds.left);
                else
                    target.setLeft((int) (target.getLeft() + (target.getLeft() - bounds.left < 0 ? speed : -speed)));
            }

            if (target.getTop() != (int) bounds.top) {
                if (Math.abs(target.getTop() - bounds.top) < tolerance)
                    target.setTop((int) bounds.top);
                else
                    target.setTop((int) (target.getTop() + (target.getTop() - (int) bounds.top < 0 ? speed : -speed)));
            }

            // Right and bottom are compared with bounds.width() and bounds.height(), not with
            // bounds.right and bounds.bottom.
            if (target.getRight() != bounds.width()) {
                if (Math.abs(target.getRight() - bounds.width()) < tolerance)
                    target.setRight(bounds.width());
                else
                    target.setRight((int) (target.getRight() + (target.getRight() - bounds.width() < 0 ? speed : -speed)));
            }

            if (target.getBottom() != bounds.height()) {
                if (Math.abs(target.getBottom() - bounds.height()) < tolerance)
                    target.setBottom(bounds.height());
                else
                    target.setBottom((int) (target.getBottom() + (target.getBottom() - bounds.height() < 0 ? speed : -speed)));
            }

            // Subtraction clears bit 2 here because this block runs only while that bit is set,
            // and only after all four edges match.
            if (target.getLeft() == (int) bounds.left && target.getTop() == (int) bounds.top &&
                    target.getRight() == bounds.width() && target.getBottom() == bounds.height())
                flags -= 2;
        }

        // Easing mode: an edge with gap 100 and speed 4 moves 25 on the first update, then a
        // quarter of what remains on each later one.
        if ((flags & 4) > 0) {
            // tmp is bounds shifted by the clip's left and top offsets, so easing aims past the
            // bounds, while the snap and finish tests still use bounds itself.
            Rect tmp = new Rect(bounds);

            if (clip != null) {
                tmp.left += clip.left;
                tmp.right += clip.left;

                tmp.top += clip.top;
                tmp.bottom += clip.top;
            }

            if (target.getLeft() != this.bounds.left) {
                if (clip != null) {
                    // Once the edge passes the offset in that offset's direction, the offset flips
                    // sign and is divided by damping, giving a shrinking bounce: with clip.left 8
                    // and damping 2 it becomes -4, then 2, then -1.
                    if ((clip.left < 0 && target.getLeft() - bounds.left < clip.left) || (clip.left > 0 && target.getLeft() - bounds.left > clip.left)) {
                        clip.left = -(clip.left / damping);
                    }

                    // Snapping needs both the remaining offset and the gap under tolerance, so the
                    // bounce has to die down before the edge settles.
                    if (Math.abs(clip.left) < tolerance && Math.abs(target.getLeft() - bounds.left) < tolerance)
                        target.setLeft(bounds.left);
                    else
                        target.setLeft(target.getLeft() - (target.getLeft() - tmp.left) / speed + clip.left / damping);
                } else {
                    if (Math.abs(target.getLeft() - bounds.left) < tolerance)
                        target.setLeft(bounds.left);
                    else
                        target.setLeft(target.getLeft() - (target.getLeft() - tmp.left) / speed);
                }
            }

            if (target.getTop() != this.bounds.top) {
                if (clip != null) {
                    if ((clip.top < 0 && target.getTop() - bounds.top < clip.top) || (clip.top > 0 && target.getTop() - bounds.top > clip.top)) {
                        clip.top = -(clip.top / damping);
                    }

                    if (Math.abs(clip.top) < tolerance && Math.abs(target.getTop() - bounds.top) < tolerance)
                        target.setTop(bounds.top);
                    else
                        target.setTop(target.getTop() - (target.getTop() - tmp.top) / speed + clip.top / damping);
                } else {
                    if (Math.abs(target.getTop() - bounds.top) < tolerance)
                        target.setTop(bounds.top);
                    else
                        target.setTop(target.getTop() - (target.getTop() - tmp.top) / speed);
                }
            }

            // Once right already matches, the clip's right offset is flipped and damped instead;
            // bottom below does the same.
            if (target.getRight() != bounds.width()) {
                if (Math.abs(target.getRight() - tmp.width()) < tolerance)
                    target.setRight(tmp.width());
                else
                    target.setRight(target.getRight() - (target.getRight() - tmp.width()) / speed);
            } else if (clip != null) clip.right = -clip.right / damping;

            if (target.getBottom() != bounds.height()) {
                if (Math.abs(target.getBottom() - tmp.height()) < tolerance)
                    target.setBottom(tmp.height());
                else
                    target.setBottom(target.getBottom() - (target.getBottom() - tmp.height()) / speed);
            } else if (clip != null) clip.bottom = -clip.bottom / damping;

            // Bit 4 clears only when all four edges exactly equal the bounds values.
            if (target.getLeft() == bounds.left && target.getTop() == bounds.top &&
                    target.getRight() == bounds.width() &&
                    target.getBottom() == bounds.height()) {
                flags -= 4;
            }
        }

        // steps the behavior value towards the threshold and snaps it once reached or passed
        if ((flags & 0x200) > 0) {
            if (target.behavior != null) {
                // Starting as true means a maxValue already equal to threshold clears the bit at
                // once.
                boolean finished = true;
                // With maxValue 100, threshold 130 and step 16: 116, then 132, which passes 130,
                // so the value is snapped to 130 and the bit is cleared.
                if (target.behavior.maxValue < threshold) {
                    target.invalidate();
                    target.behavior.maxValue += step;
                    finished = target.behavior.maxValue > threshold;
                } else if (target.behavior.maxValue > threshold) {
                    target.invalidate();
                    target.behavior.maxValue -= step;
                    finished = target.behavior.maxValue < threshold;
                }
                if (finished) {
                    // XOR clears the bit because it is known to be set inside this block.
                    flags ^= 0x200;
                    target.invalidate();
                    target.behavior.maxValue = threshold;
                }
            }
        }

        // Starting at 0 with endFrame 3 and no looping, frames 0, 1 and 2 are shown and the bit
        // clears on the third update; with looping, frame goes back to startFrame instead.
        if ((flags & 8) > 0) {
            if (target.getClass() == ContactButton.class || target.getClass() == LabelWidget.class) {
                if (startFrame < endFrame) {
                    ((ContactButton) target).setFrame(frame);
                    frame++;
                } else if (startFrame > endFrame) {
                    ((ContactButton) target).setFrame(frame);
                    frame--;
                }
            }
            if (target.getClass() == TiledImageSprite.class) {
                if (startFrame < endFrame) {
                    ((TiledImageSprite) target).setFrame(frame);
                    frame++;
                } else if (startFrame > endFrame) {
                    ((TiledImageSprite) target).setFrame(frame);
                    frame--;
                }
            }
            if (frame == endFrame && !looping)
                flags ^= 8;
            else if (frame == endFrame && looping)
                frame = startFrame;
        }

        // State falls to 0 only once every bit in flags has been cleared.
        if (flags == 0) state = 0;

        return state;
    }


    public final int getState() {
        return state;
    }

    public final void setTolerance(float tolerance) {
        this.tolerance = tolerance;
    }

    /**
     * Exceptions are swallowed and give null, as do setters and unmatched names.
     */
    public final Object callMethod(String name, Object[] params, ScriptContext callContext) {
        try {
            switch (name.hashCode()) {
                case 3443508:
                    start();
                    break;

                // Stops without touching flags, so a later start resumes the effects still
                // pending.
                case 3540994:
                    state = 1;
                    break;

                case 3540684:
                    update();
                    break;

                // Four integers are x, y, width and height; a single argument must be a Rect,
                // which is stored as given rather than copied.
                case 962512926:
                    if (params.length > 1) {
                        setBounds(
                                ((Integer) params[0]).floatValue(),
                                ((Integer) params[1]).floatValue(),
                                ((Integer) params[2]).floatValue(),
                                ((Integer) params[3]).floatValue()
                        );
                    } else
                        bounds = (Rect) params[0];
                    break;

                case 121237464:
                    setClip(
                            ((Integer) params[0]).floatValue(),
                            ((Integer) params[1]).floatValue(),
                            ((Integer) params[2]).floatValue(),
                            ((Integer) params[3]).floatValue()
                    );
                    break;

                case 1080086003:
                    // Scaled by 1000, so 4000 gives speed 4; the getter returns (int) speed
                    // unscaled, so it reads back 4.
                    setSpeed(((Integer) params[0]).floatValue() / 1000f);
                    break;

                case 1985003196:
                    // Sets both values, so a later start after completion replays this set of
                    // bits.
                    initialFlags = (Integer) params[0];
                    flags = initialFlags;
                    break;

                case -75106384:
                    return new Integer(flags);

                case 188381714:
                    return bounds;

                case 1965583067:
                    return new Integer(state);

                case -229548917:
                    int val = (Integer) params[0];
                    // Clamped to 0..255: 300 becomes 255, -5 becomes 0.
                    threshold = (val > 255) ? 255 : (val < 0) ? 0 : val;
                    break;

                case -856719233:
                    return new Integer((int) speed);

                case -1130228999:
                    // Stored as an absolute value because update takes direction from comparing
                    // maxValue with threshold.
                    step = Math.abs((Integer) params[0]);
                    break;

                case -2040981523:
                    return new Integer(step);

                case 1542187287:
                    return new Integer(threshold);

                case 1438162088:
                    // 100 gives tolerance 0.1; the getter multiplies by 1000 again.
                    tolerance = ((Integer) params[0]).floatValue() / 1000f;
                    break;

                case -498643148:
                    return new Integer((int) (tolerance * 1000));

                case 1025646539:
                    damping = ((Integer) params[0]).floatValue() / 1000f;
                    break;

                case 89463235:
                    ((Integer) params[0]).intValue();
                    break;

                case -1119918035:
                    startFrame = ((Integer) params[0]).intValue();
                    break;

                case -1894049247:
                    return new Integer(startFrame);

                case -603250732:
                    endFrame = ((Integer) params[0]).intValue();
                    break;

                case -514670904:
                    return new Integer(endFrame);

                case 1984755238:
                    looping = ((Boolean) params[0]).booleanValue();
                    break;

                case -1180327186:
                    return new Boolean(looping);
            }


        } catch (Exception e) {}
        return null;
    }

    public final void setStartFrame(int startFrame) {
        this.startFrame = startFrame;
    }

    public final void setEndFrame(int endFrame) {
        this.endFrame = endFrame;
    }

    public final void setLooping(boolean looping) {
        this.looping = looping;
    }

}

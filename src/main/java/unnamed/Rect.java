/*
 * Float rectangle given by its edges, with sizes derived from them.
 */
package unnamed;

public final class Rect {
    public float left, top, right, bottom;

    public Rect() {
    }

    public Rect(float left, float top, float right, float bottom) {
        this.left = left; this.top = top;
        this.right = right; this.bottom = bottom;
    }

    public Rect(Rect r) {
        set(r);
    }

    public final void set(Rect r) {
        this.left = r.left; this.top = r.top;
        this.right = r.right; this.bottom = r.bottom;
    }

    /**
     * Negative when the edges are out of order.
     */
    public final float width() {
        return this.right - this.left;
    }

    public final float height() {
        return this.bottom - this.top;
    }

    /**
     * Strict comparisons: rectangles that only share an edge do not intersect.
     */
    public final boolean intersects(Rect r) {
        return this.left < r.right && r.left < this.right
            && this.top < r.bottom && r.top < this.bottom;
    }
}

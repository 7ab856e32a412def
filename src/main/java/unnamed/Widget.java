/*
 * Models a tree of rectangular UI nodes, where left and top place a node relative to its parent
 * and right and bottom serve as its width and height. Only container nodes hold children, kept in
 * a Vector with a cached count, and the visible and enabled flags are checked up the parent chain.
 * Painting runs paint, then paintChildren, then paintChild for each child; paintChild narrows the
 * shared Container clip fields to the child, paints it, restores those fields and then advances
 * the child's tween. Depth-first searches find focus targets, hit targets and names, and
 * callMethod exposes the fields and operations to scripts by name hash.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Widget extends BaseInterpreter{
    private Widget parent;
    final Vector children = new Vector();
    /**
     * A cached copy of children.size(), so every method that changes the Vector must refresh it,
     * as addChild and the removeChild methods do.
     */
    private int childCount = 0;
    private Tween updater;
    /**
     * Background patches by state: 0 normal, 1 focused, 3 hidden, and 2 used by subclasses for the
     * pressed look.
     */
    protected NinePatch[] slots = new NinePatch[4];
    int margin = 0;
    protected CommandListener commandListener = null;
    protected int mode = 0;
    private boolean visible = true, enabled = true;
    /**
     * right and bottom are used as width and height, not edge coordinates; paintChild and hitTest
     * add them to left and top.
     */
    private float left, top, right, bottom;
    private boolean focusable;
    private boolean focused = false;
    
    private boolean loaded;
    /**
     * Fixed at construction. Only containers accept children, and a container starts out not
     * focusable.
     */
    private final boolean container;
    private boolean selected = false;
    private int padding = 0;

    int hitX, hitY;
    /**
     * Cleared on every focus change and by invalidate, together with cacheKey.
     */
    Image cachedImage;
    int cacheKey;
    ColorTable behavior = null;
    private String name = "";

    public final int getMode() {
        return this.mode;
    }
    
    public final void setMode(int mode) {
        this.mode = mode;
    }
    
    public final void setCommandListener(CommandListener listener) {
        this.commandListener = listener;
    }

    public final int getMargin() {
        return this.margin;
    }

    public final void setMargin(int margin) {
        this.margin = margin;
    }
    
    public NinePatch getSlot(int index) {
        return this.slots[index];
    }

    public void setSlot(int index, NinePatch slot) {
        this.slots[index] = slot;
    }
    
    public final void setSlots(NinePatch slot0,NinePatch slot1,NinePatch slot2,
                               NinePatch slot3)
    {
        this.slots[0] = slot0;
        this.slots[1] = slot1;
        this.slots[2] = slot2;
        this.slots[3] = slot3;
    }
    
    public Widget(float left, float top, float right, float bottom,
                  boolean container)
    {
        this.left = left; this.top = top;
        this.right = right; this.bottom = bottom;
        this.focusable = !container;
        this.container = container;
    }

    public void onBehaviorSet() {}

    public final String getName() {
        return this.name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final float getLeft() {
        return this.left;
    }

    public final void setLeft(float left) {
        this.left = left;
    }

    public final float getTop() {
        return this.top;
    }

    public final void setTop(float top) {
        this.top = top;
    }

    public final float getRight() {
        return this.right;
    }

    public final void setRight(float right) {
        this.right = right;
    }

    public final float getBottom() {
        return this.bottom;
    }

    public final void setBottom(float bottom) {
        this.bottom = bottom;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean flag) {
        this.enabled = flag;
    }

    public final boolean isVisible() {
        return this.visible;
    }

    public final void setVisible(boolean flag) {
        visible = flag;
    }

    public final boolean isFocusable() {
        return this.focusable;
    }

    public final void setFocusable(boolean flag) {
        this.focusable = flag;
    }

    public final boolean isLoaded() {
        return this.loaded;
    }

    /**
     * Walks from this widget up to the root, so a single disabled ancestor disables the whole
     * subtree.
     */
    private boolean isEnabledInTree() {
        Widget w = this;
        do {
            if (!w.enabled)
                return false;
        } while ((w = w.parent) != null);
        return true;
    }

    public final boolean isVisibleInTree() {
        Widget w = this;
        do {
            if (!w.visible)
                return false;
        } while ((w = w.parent) != null);
        return true;
    }

    /**
     * Containers and non-focusable widgets are never active, whatever their flags or those of
     * their ancestors.
     */
    public final boolean isActive() {
        if (this.container || !this.focusable) return false;
        Widget w = this;
        do {
            if (!w.enabled || !w.visible) return false;
        } while ((w = w.parent) != null);
        return true;
    }

    public final void addChild(Widget child) {
        // Using childCount as the index appends the child at the end.
        addChild(child, childCount);
    }

    /**
     * Inserting at an index beyond the current size makes the Vector throw, and the child's parent
     * link is set only after a successful insert.
     */
    public void addChild(Widget child, int index) {
        if (!this.container)
            throw new IllegalStateException(this + " is not a container");
        this.children.insertElementAt(child, index);
        child.parent = this;
        this.childCount = this.children.size();
    }
    
    public final int getChildCount() {
        return this.childCount;
    }
    
    /**
     * Counts only direct children, by their own enabled flag and not their ancestors'.
     */
    public final int countEnabledChildren() {
        int n = 0;
        for (int i=0; i < this.childCount; i++)
            if (((Widget) this.children.elementAt(i)).enabled)
                n++;
        return n;
    }
    
    public final Widget getChild(int index) {
        return (Widget) this.children.elementAt(index);
    }

    /**
     * Recursively takes the largest bottom of the enabled children, each measured with this
     * widget's top as its offset. For example, a leaf child with top 5 and height 20, under a
     * parent with top 10, returns 10 + 25 = 35.
     */
    public final int measure(int offset, boolean a, boolean includeOwnHeight) {
        int maxBottom = 0;
        Widget child = null;
        int index = 0;
        for (int j = this.childCount; index < j; index++) {
            int childBottom;
            if ((child = this.getChild(index)).enabled
                && (childBottom = child.measure((int) this.top, true, true)) > maxBottom)
                maxBottom = childBottom;
        }

        if (includeOwnHeight && this.top + this.bottom > maxBottom)
            maxBottom = (int) (this.top + this.bottom);

        return offset + maxBottom;
    }


    /**
     * Pre-order search: a child that qualifies is returned before its descendants are searched,
     * and a non-qualifying child's subtree is searched before the later siblings.
     */
    public final Widget findFirstFocusable() {
        Widget child = null;
        Widget w;
        for (int i = 0; i < this.childCount; i++) {
            child = this.getChild(i);
            if (child.visible && child.focusable && child.enabled)
                return child;
            if (child.childCount > 0)
                if ((w = child.findFirstFocusable()) != null)
                    return w;
        }

        return null;
    }

    /**
     * Mirrors findFirstFocusable from the last child backwards, so it finds the deepest-last
     * candidate.
     */
    public final Widget findLastFocusable() {
        Widget child = null;
        Widget w;
        for (int i = this.childCount-1; i >= 0; i--) {
            child = this.getChild(i);
            if (child.visible && child.focusable && child.enabled)
                return child;
            if (child.childCount > 0)
                if ((w = child.findLastFocusable()) != null)
                    return w;
        }

        return null;
    }

    /**
     * x and y are this widget's origin in the coordinate space of r. Only non-active children are
     * searched into, so an active child that misses r does not hide a match deeper in its own
     * subtree.
     */
    public final Widget hitTest(Container c, int x, int y, Rect r) {
        Widget child = null;
        Widget w;int i=0;
        for (; i < this.childCount; i++) {
            child = this.getChild(i);
            if (child.visible && child.focusable && child.enabled &&
                child.isActive())
            {
                // The child's box spans from its offset origin by width right and height bottom;
                // at x 10, a child with left 5 and width 20 covers 15 to 35.
                if (r.intersects(new Rect(x + child.left, y + child.top,
                                          x + child.left + child.right, y + child.top + child.bottom)))
                    return child;
            } else
            if (child.childCount > 0)
                if ((w = child.hitTest(c, (int) (x + child.left),
                                      (int) (y + child.top), r)) != null)
                    return w;
        }

        return null;
    }

    public final Widget getLastChild() {
        // Vector.lastElement throws when there are no children.
        return (Widget) this.children.lastElement();
    }


    public final int indexOfChild(Widget child) {
        return this.children.indexOf(child);
    }

    public final Widget findByName(String name) {
        return findChildByName(this, name);
    }

    private static Widget findChildByName(Widget w, String name) {
        if (w == null) return null;
        // The widget itself is compared before its children, in a depth-first pre-order search.
        if (w.name.compareTo(name) == 0) return w;
        Widget child;
        for (int i = 0; i < w.childCount; i++)
            if ((child = findChildByName(w.getChild(i), name)) != null)
                return child;
        return null;
    }

    /**
     * The parent link is cleared before the Vector entry goes, while the element is still
     * reachable by index.
     */
    public final void removeChild(int index) {
        ((Widget) this.children.elementAt(index)).parent = null;
        this.children.removeElementAt(index);
        this.childCount = this.children.size();
    }

    public final void removeChild(Object widget) {
        ((Widget) widget).parent = null;
        this.children.removeElement(widget);
        this.childCount = this.children.size();
    }

    public final void removeAllChildren() {
        // Only the list and the count are cleared here; the children's parent fields are left as
        // they are.
        this.children.removeAllElements();
        this.childCount = this.children.size();
    }

    public final Widget getParent() {
        return this.parent;
    }
    
    public final void setParent(Widget w) {
        this.parent = w;
    }

    protected boolean handleEvent(long event, Container c) {
        return false;
    }

    protected void onFocusGained() {
        focused = true;
        cachedImage = null;
    }
    
    protected void onFocusLost() {
        focused = false;
        cachedImage = null;
    }
    
    /**
     * Draws the slot for the hidden or focused state, then the children on top of it.
     */
    protected void paint(Graphics g, Container c) {
        int slotIndex;
        if (!isVisibleInTree()) slotIndex = 3;
        else
        if (c.getFocus() == this) slotIndex = 1;
        else slotIndex = 0;
        if (this.getSlot(slotIndex) != null)
            this.getSlot(slotIndex).paintFor(this, g);
        this.paintChildren(g, c);
    }
    
    protected final void paintChildren(Graphics g, Container c) {
        int i = 0;
        for (; i < this.childCount; i++)
            ((Widget) this.children.elementAt(i)).paintChild(g, c);
    }

    /**
     * The Container fields translateX, translateY, clipWidth and clipHeight hold the current
     * visible area in absolute coordinates. This method intersects that area, shrunk by the
     * parent's padding, with the child's box, paints inside it and then restores the fields, so
     * siblings all see the parent's area.
     */
    final void paintChild(Graphics g, Container c) {
        // A child that is disabled anywhere up its chain is skipped entirely, including its tween
        // update.
        if (!isEnabledInTree())
            return;
        
        // Shrink the container's clip area by the parent's padding
        int inset;
        inset = this.parent != null && this.parent.padding != 0 ? this.parent.padding : 0;
        int areaX = c.translateX + inset;
        int areaY = c.translateY + inset;
        int areaWidth = c.clipWidth - (inset << 1);
        int areaHeight = c.clipHeight - (inset << 1);
        int childX = (int) (g.getTranslateX() + this.left);
        int childY = (int) (g.getTranslateY() + this.top);
        int childWidth = (int) this.right;
        int childHeight = (int) this.bottom;
        // Example: an area at x 0 with width 100 and padding 5 gives areaX 5 and width 90; a child
        // at x 20 with width 50 gets translateX 20 and clipWidth min(95 − 20, 50) = 50.
        if (childX > areaX) {
            c.translateX = childX;
            c.clipWidth = areaX + areaWidth - childX;
            if (c.clipWidth > childWidth)
                c.clipWidth = childWidth;
        } else {
            c.translateX = areaX;
            c.clipWidth = childX + childWidth - areaX;
            if (c.clipWidth > areaWidth)
                c.clipWidth = areaWidth;
        }
        if (childY > areaY) {
            c.translateY = childY;
            c.clipHeight = areaY + areaHeight - childY;
            if (c.clipHeight > childHeight)
                c.clipHeight = childHeight;
        } else {
            c.translateY = areaY;
            c.clipHeight = childY + childHeight - areaY;
            if (c.clipHeight > areaHeight)
                c.clipHeight = areaHeight;
        }
        int dx = (int) this.left;
        int dy = (int) this.top;
        g.translate(dx, dy);
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        // Culls a child whose box lies wholly outside the parent's box in the parent's
        // coordinates; a root widget is always painted.
        if (this.parent == null ||
            (this.left <= this.parent.right &&
             this.left+this.right >= 0 &&
             this.top  <= this.parent.bottom &&
             this.top+this.bottom >= 0))
        {
            // The absolute area is turned into a clip relative to the Graphics translation that is
            // now in effect.
            g.setClip(c.translateX - g.getTranslateX(),
                      c.translateY - g.getTranslateY(),
                      c.clipWidth, c.clipHeight);
            this.paint(g, c);
            g.setClip(clipX, clipY, clipW, clipH);
        }
        g.translate(-dx, -dy);
        // Subtracting the inset recovers the values the fields had on entry, since the area values
        // were derived from them by adding it.
        c.translateX = areaX - inset;
        c.translateY = areaY - inset;
        c.clipWidth = areaWidth + (inset << 1);
        c.clipHeight = areaHeight + (inset << 1);
        
        // The tween is advanced once per paint pass, even when the child was culled above.
        if (this.updater != null)
            this.updater.update();
    }

    public final int getPadding() {
        return this.padding;
    }

    public final void setPadding(int padding) {
        this.padding = padding;
    }

    public final boolean isSelected() {
        return this.selected;
    }

    /**
     * Sums left up the parent chain to give the widget's position relative to the root.
     */
    private int getAbsoluteX() {
        float f = this.left;
        Widget w = this.parent;
        do {
            if (w == null)
                break;
            f += w.left;
        } while ((w = w.parent) != null);

        return (int) f;
    }

    private int getAbsoluteY() {
        float f = this.top;
        Widget w = this.parent;
        do {
            if (w == null)
                break;
            f += w.top;
        } while ((w = w.parent) != null);

        return (int) f;
    }
    
    // Script-callable members are dispatched by the hash of their name
    public Object callMethod(String name, Object[] params,
                               ScriptContext context)
    {
        // Integer parameters are copied into args by position; any other parameter leaves a 0 at
        // its index.
        int h = name.hashCode();
        int[] args = null;
        if (params != null) {
            args = new int[params.length];
            int i = 0;
            for (; i < params.length; i++) {
                if (params[i] instanceof Integer)
                    args[i] = ((Integer)params[i]).intValue();
            }
        }
        switch (h) {
            case -1705124264:
                return this.findFirstFocusable();
            case 1977487728:
                return this.getLastChild();
            case 700591008:
                return this.parent;
            case 2105594551:
                return new Boolean(visible);
            case -113035288:
                return new Boolean(this.enabled);
            case -319766792:
                // An Integer argument removes by index and any other argument removes that object;
                // a different number of arguments does nothing.
                if (params.length == 1) {
                    if (params[0].getClass() == Integer.class) this.removeChild(args[0]);
                    else this.removeChild(params[0]);
                }
                return null;
            case -1989766945:
                padding = args[0];
                return null;
            case -75149837:
                return this.getSlot(args[0]);
            case -2703929:
                return new Boolean(this.isEnabledInTree());
            case -2079041386:
                return new Boolean(this.isVisibleInTree());
            case 1364071551:
                visible = ((Boolean)params[0]).booleanValue();
                return null;
            case -1993680817:
                margin = ((Integer)params[0]).intValue();
                return null;
            case 1984959743: {
                // A NinePatch is stored only when its class is exactly NinePatch; any other value
                // sets the slot to null.
                if (params[1].getClass() != NinePatch.class) this.setSlot(args[0], null);
                else this.setSlot(args[0], (NinePatch)params[1]);
                return null;
            }
            // With one argument the colour table is stored before the hook runs; with none, the
            // hook runs alone.
            case 78356195:
                if (params.length == 1) {
                    behavior = (ColorTable)params[0];
                    this.onBehaviorSet();
                } else this.onBehaviorSet();
                return null;
            case 116955034:
                return new Boolean(this.loaded);
            case -436994148:
                this.removeAllChildren();
                return null;
            case 1194117481:
                // A NullMarker argument clears the updater, and any other value is cast to Tween.
                this.updater = (params[0] instanceof NullMarker)
                        ? null : (Tween) params[0];
                return null;
            case 1968952336:
                return new Integer((int) this.right);
            case 474985501:
                return new Integer((int) this.bottom);
            case 96417:
                // The optional second argument gives the insertion index, otherwise the child is
                // appended.
                if (params.length == 2) this.addChild((Widget)params[0], args[1]);
                else this.addChild((Widget)params[0]);
                return null;
            case 1407839876:
                this.right = args[0];
                return null;
            case 98245393:
                return this.name;
            case -1454800083:
                return new Boolean(this.isActive());
            case 58447160:
                this.commandListener = (CommandListener)params[0];
                return null;
            case 1965605883:
                return this.behavior;
            case -1487536088:
                return new Boolean(this.focusable);
            case -1126567952:
                this.focusable = ((Boolean)params[0]).booleanValue();
                return null;
            case 485973932:
                this.parent = (Widget)params[0];
                return null;
            case 260368425:
                this.bottom = args[0];
                return null;
            case 117596766:
                return new Boolean(this.focused);
            case 383468754:
                this.loaded = ((Boolean)params[0]).booleanValue();
                return null;
            case -1331721930:
                return new Integer(getAbsoluteX());
            case -1966703470:
                this.mode = ((Integer)params[0]).intValue();return null;
            case 1527155267:
                return new Integer(margin);
            case -1331721929:
                return new Integer(getAbsoluteY());
            case 1554132614:
                return new Integer(mode);
            case -218030741:
                return new Integer(this.padding);
            case 109327645:
                this.name = (String)params[0];
                return null;
            case 1404493423:
                this.behavior = (ColorTable)params[0];
                return null;
            case 1031402825:
                return new Integer(childCount);
            case 767463031:
                return new Boolean(this.container);
            case 3169218:
                return new Integer((int) this.left);
            case 3169219:
                return new Integer((int) this.top);
            case 3526710:
                left = args[0];
                return null;
            case 3526711:
                top = args[0];
                return null;
            case 1746181529:
                return new Integer(getKind());
            case 273064236:
                return this.commandListener;
            case 1282697309:
                return this.updater;
            case 1342860606:
                return new Boolean(this.selected);
            case -235492234:
                this.selected = ((Boolean)params[0]).booleanValue();
                return null;
            case -854558288:
                this.enabled = ((Boolean)params[0]).booleanValue();
                return null;
            case 1950456678: {
                // An Integer returns the child at that index; a widget returns its index, or -1 if
                // it is not a direct child.
                if (params.length == 1) {
                    if (params[0].getClass() == Integer.class) return getChild(args[0]);
                    return new Integer(indexOfChild((Widget)params[0]));
                }
                // With two arguments the first is a name and the search starts at this widget
                // itself and covers its whole subtree.
                String childName = (String) params[0];
                boolean recurse = ((Boolean)params[1]).booleanValue();
                return findChildByName(this, childName);
            }
        }

        // Hashes that match no case return null.
        return null;
    }
    public final Tween getUpdater() {
        return this.updater;
    }
    

    
    /**
     * Returns 0 here; subclasses can override it, and scripts read it through callMethod.
     */
    public int getKind() {
        return 0;
    }

    public final void setUpdater(Tween updater) {
        this.updater = updater;
    }
    
    public final boolean hasFocus() {
        return this.focused;
    }

    public final void invalidate() {
        // Drops the cached image and resets its key so the next draw cannot reuse a stale image.
        cachedImage = null;
        cacheKey = 0;
    }
}

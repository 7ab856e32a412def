/*
 * A vertical list widget whose children are item labels stacked top to bottom, with an optional
 * scroll bar on its right. Each paint highlights the list through one of two NinePatch slots,
 * chosen by whether the container's focus lies inside it. It then sizes unsized items, lays items
 * out so the focused or last selected one is centered, and paints only children that overlap the
 * list, followed by the scroll bar. Default skins, styles and colors live in static arrays whose
 * entries are copied into each new list at construction. callMethod exposes most fields to
 * scripts.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScrollList extends Widget implements CommandListener {

  /**
   * Default scroll bar colors: entry 0 fills the track, 3 outlines it, 2 fills the thumb and 1
   * outlines it.
   */
  static int[] palette = new int[] { 0x00FFFFFF, 0x00444444, 0x00E10074, 0x00000000 };
  /**
   * Track width; getListWidth subtracts it, together with scrollBarGap, while the bar is shown.
   */
  private int scrollBarWidth = 10;
  private int scrollBarMinHeight = 20;
  private int scrollBarGap = 1;
  /**
   * Left inset of each item, and half the width trimmed from unsized items.
   */
  private int edgeMargin = 2;
  private int[] colors = new int[] { palette[0], palette[1], palette[2], palette[3] };
  private FontText[] styles = new FontText[] { defaultStyles[0], defaultStyles[1], defaultStyles[2], defaultStyles[3] };
  private NinePatch[] skins = new NinePatch[] { itemSkins[0], itemSkins[1], itemSkins[2], itemSkins[3] };
  /**
   * Height given to items whose height is 0, both when sizing them and when stacking them in
   * centerItem.
   */
  private int itemHeight = 20;
  /**
   * Extra space added below each enabled item when stacking.
   */
  private int itemGap = 0;
  private String listName = "list";
  // index of selected item
  private int selectedIndex = 0;
  /**
   * Backgrounds for the list itself: entry 0 while one of its items has focus, entry 1 otherwise.
   */
  private static NinePatch[] highlightSkins = new NinePatch[] { new NinePatch( new int[] { 0x00E0E0E0, 0x00808080 } ), new NinePatch( new int[] { 0x00E0E0E0, 0x00808080 } ) };
  /**
   * Four text styles that layoutItem passes to each item in order.
   */
  private static FontText[] defaultStyles = new FontText[] { new FontText(0x00444444, 64, 8, 0),
                                                             new FontText(0x00000000, 64, 8, 1),
                                                             new FontText(0x00000000, 64, 8, 1),
                                                             new FontText(0x00444444, 64, 8, 0)};
  /**
   * Four item backgrounds that applyItemStyle puts into each label's slots 0 to 3.
   */
  private static NinePatch[] itemSkins = new NinePatch[] { new NinePatch( new int[] { 0x00FFFFFF, 0x00E0E0E0 } ),
                                                           new NinePatch( new int[] { 0x00E10074, 0x00000000 } ),
                                                           new NinePatch( new int[] { 0x00E0E0E0, 0x00000000 } ),
                                                           new NinePatch( new int[] { 0x00FFFFFF, 0x00E0E0E0 } ) };
  private CommandListener listener = null;
  private boolean showScrollBar = true;
  /**
   * Top-level index of the child holding the container's focus, or -1; refreshed on every paint.
   */
  private int focusedIndex = -1;

  /**
   * height is the item height, not the list height; listener receives this list's events from
   * onItemEvent.
   */
  public ScrollList(float x, float y, float dx, float dy, String name,
                    CommandListener listener, int height) {
    super(x, y, dx, dy, true);

    listName = name;
    this.listener = listener;

    // A new array, so replacing slots on one list does not affect others, though the NinePatch
    // objects themselves are shared.
    slots = new NinePatch[] { highlightSkins[0], highlightSkins[1] };

    itemHeight = height;
  }


  /**
   * The label reports to this list, so its events go through onItemEvent; styles are applied
   * before skins.
   */
  public final void addItem(String string, int id) {
    ScrollingLabel item = new ScrollingLabel(0, 0, 0, 0, string, this, id);
    addChild(item);
    layoutItem(item);
    applyItemStyle(item);
  }


  /**
   * Same as above, but the label reports straight to listener and bypasses onItemEvent.
   */
  public final void addItem(String string, int id, CommandListener listener) {
    ScrollingLabel item = new ScrollingLabel(0, 0, 0, 0, string, listener, id);
    addChild(item);
    layoutItem(item);
    applyItemStyle(item);
  }


  protected final void paint(Graphics g, Container container) {
    // the list is highlighted while one of its items holds the focus
    NinePatch slot;
    // findIndex also sets selectedIndex to the focused child's index, so the last focused item
    // stays selected after focus leaves the list.
    if(!((focusedIndex = findIndex(container.getFocus(), this)) == -1)) {
      slot = slots[0];
    } else {
      slot = slots[1];
    }

    slot.paintFor(this, g);
    // Unsized items get their size before centerItem reads their heights.
    adjustItemSizes();


    int i = focusedIndex != -1 ? focusedIndex : selectedIndex;
    // An index past the last child falls back to the first one, which keeps getChild in centerItem
    // in range.
    i = i < getChildCount() ? i : 0;
    centerItem(i);

    // Translation and clip are saved here and put back after painting, so the caller sees them
    // unchanged.
    int tx = container.translateX;
    int ty = container.translateY;
    int cw = container.clipWidth;
    int ch = container.clipHeight;

    for( int c = 0; c < getChildCount(); c++ ) {
      Widget widget = getChild( c );
      // Children wholly outside the list's box are skipped. getRight and getBottom act as width
      // and height here, so an item with top -25 and height 20 ends at -5 and is not painted.
      if( widget.getLeft() > getRight() || widget.getLeft() + widget.getRight() < 0 || widget.getTop() > getBottom() || widget.getTop() + widget.getBottom() < 0 ) {
        continue;
      }
      widget.paintChild( g, container );
    }

    if( showScrollBar ) {
      // The thumb follows the same index that was centered.
      paintScrollbar(g, i, this);
    }

    container.translateX = tx;
    container.translateY = ty;
    container.clipWidth = cw;
    container.clipHeight = ch;
  }


  // gives items without a size the list's inner width and the item height
  private void adjustItemSizes() {
    // For example, a list width of 109 with edgeMargin 2 gives items a width of 105.
    int width = (int) getListWidth();
    for( int c = 0; c < getChildCount(); c++ ) {
      if( getChild( c ).getRight() == 0.0F ) {
        getChild( c ).setRight( width - ( edgeMargin << 1 ) );
      }
      if( getChild( c ).getBottom() == 0.0F ) {
        getChild( c ).setBottom( itemHeight );
      }
    }
  }


  /**
   * Draws nothing when the list has no enabled children.
   */
  private static void paintScrollbar(Graphics g, int index, ScrollList list) {
    if( list.countEnabledChildren() >= 1 ) {
      int height = (int) list.getBottom();
      // The thumb splits the height across enabled items but never goes below scrollBarMinHeight.
      int thumbHeight = height / list.countEnabledChildren();
      if( thumbHeight < list.scrollBarMinHeight ) {
        thumbHeight = list.scrollBarMinHeight;
      }
      g.setColor( list.colors[0] );
      g.fillRect( (int) list.getListWidth(), 0, list.scrollBarWidth, height );
      g.setColor( list.colors[3] );
      g.drawRect( (int) list.getListWidth(), 0, list.scrollBarWidth, height );
      int x = (int) list.getListWidth();
      // With a single enabled item, steps is raised to 1 so the division below stays defined.
      int steps = list.countEnabledChildren() - 1;
      if( steps < 1 ) {
        steps = 1;
      }
      // position of the thumb counts only enabled items before the index
      int position = 0;
      for( int c = 0; c < index; c++ ) {
        if( list.getChild( c ).isEnabled() ) {
          position++;
        }
      }
      // Maps position 0 to the top and the last enabled item to the bottom: height 100, five
      // enabled items, thumb 20 and position 2 give 2*80*100/4/100 = 40.
      int thumbY = position * ( height - thumbHeight ) * 100 / steps / 100;
      g.setColor( list.colors[2] );
      // The thumb is inset one pixel and is 7 pixels wide whatever scrollBarWidth is.
      g.fillRect( x + 1, thumbY + 1, 7, thumbHeight - 1 );
      g.setColor( list.colors[1] );
      g.drawRect( x + 1, thumbY + 1, 7, thumbHeight - 1 );
    }
  }


  /**
   * Depth-first search for target among widget's descendants. It returns the index of the
   * top-level child that is or contains target. The outermost call assigns selectedIndex last, so
   * selectedIndex ends as that same index. When target is absent it returns -1 and leaves
   * selectedIndex unchanged.
   */
  private int findIndex( Widget target, Widget widget ) {

    int children = widget.getChildCount();
    for( int i = 0; i < children; i++ ) {
      if( widget.getChild(i) == target ) {
        selectedIndex = i;
        return i;
      }
      int index = findIndex( target,  widget.getChild( i ) );
      if( index != -1 ) {
        selectedIndex = i;
        return i;
      }
    }

    return -1;
  }


  /**
   * index must be a valid child index. Places every enabled child one under another, choosing the
   * starting offset so the item at index sits mid-list when the items do not all fit.
   */
  public final void centerItem(int index) {
    if( getChildCount() < 1 ) {
      return;
    }

    int count = getChildCount();
    int left = edgeMargin;
    // Top the item would need in order to be vertically centered.
    int centerY = (int)( getBottom() / 2 - getChild( index ).getBottom() / 2 );

    // count length up
    int upLength = 0;
    for( int i = 0; i < index; i++ ) {
      if( getChild( i ).isEnabled() ) {
        // Disabled items take no space, and items of height 0 count as itemHeight.
        upLength += ( getChild( i ).getBottom() == 0 ? itemHeight : getChild( i ).getBottom() ) + itemGap;
      }
    }

    // count length down
    int downLength = 0;
    for( int i = index + 1; i < count; i++ ) {
      if( getChild( i ).isEnabled() ) {
        downLength += ( getChild( i ).getBottom() == 0 ? itemHeight : getChild( i ).getBottom() ) + itemGap;
      }
    }

    int offset = centerY - upLength;

    // When all items fit, they are stacked from the top and no centering is done.
    if( upLength + getChild( index ).getBottom() + downLength > getBottom() ) {
      // A positive offset would leave a gap above the first item, so it is clamped to 0.
      if( offset > 0 ) {
        offset = 0;
      }

      // if list goes beyond the last item, snap the last item to the bottom of list
      int end = (int)( offset + upLength + getChild( index ).getBottom() + downLength );

      // Example: list height 100, ten 20-pixel items, no gap, index 9. Offset starts at 40 - 180 =
      // -140 and end is 60, so offset becomes -100 and the last item fills 80 to 100.
      if( end - offset > getBottom() && end < getBottom() ) {
        offset += getBottom() - end;
      }
    } else {
      offset = 0;
    }

    for( int i = 0; i < getChildCount(); i++ ) {
      if( getChild( i ).isEnabled() ) {
        getChild( i ).setTop( offset );
        // Only items at left 0 get edgeMargin, so a left set elsewhere is kept; disabled items
        // keep their old top.
        if( getChild( i ).getLeft() == 0 ) {
          getChild( i ).setLeft( left );
        }
        offset += ( getChild( i ).getBottom() == 0 ? itemHeight : getChild( i ).getBottom() ) + itemGap;
      }
    }
  }


  public final int getItemHeight() {
    return itemHeight;
  }


  /**
   * Only lists created afterwards pick these up, because each list copies the entries at
   * construction.
   */
  public static void setStyles( FontText[] styles ) {
    defaultStyles = styles;
  }


  /**
   * Like setStyles, this reaches only lists created afterwards.
   */
  public static void setItemSkins( NinePatch[] bgs ) {
    itemSkins = bgs;
  }


  public final void applyStyles() {
    for( int i = 0; i < getChildCount(); i++ ) {
      Widget widget = getChild( i );
      // Labels get all four skins and ChoiceItems only the first two; other children are left as
      // they are.
      if( !ScrollingLabel.class.isInstance( widget ) ) {
        if( ChoiceItem.class.isInstance( widget ) ) {
          ChoiceItem choiceitem = (ChoiceItem)widget;
          choiceitem.setSlot( 0, skins[ 0 ] );
          choiceitem.setSlot( 1, skins[ 1 ] );
        }
      } else {
        applyItemStyle( (ScrollingLabel)widget );
      }
    }
  }


  private void applyItemStyle(ScrollingLabel label) {
    label.setSlot(0, skins[ 0 ] );
    label.setSlot(1, skins[ 1 ] );
    label.setSlot(2, skins[ 2 ] );
    label.setSlot(3, skins[ 3 ] );
  }


  public final void layoutItems() {
    for (int c = 0; c < getChildCount(); c++) {
      // Every child must be a ScrollingLabel, otherwise the cast throws ClassCastException.
      layoutItem((ScrollingLabel) getChild(c));
    }
  }


  private void layoutItem(ScrollingLabel scrollinglabel) {
    scrollinglabel.setStyles( styles[0], styles[1], styles[2], styles[3] );
  }


  /**
   * Whichever item raised the event, the listener receives id -1, this list, and an array of the
   * selected index and the source; listener must not be null.
   */
  public final void onItemEvent(int id, Widget source, Object[] args ) {
    GameScreen.logStream.println(id + " " + source + " " + args);
    GameScreen.logStream.println("i = " + selectedIndex);

    listener.onItemEvent(-1, this, new Object[] { new Integer( selectedIndex ), source} );
  }


  // skin of the focused item in the lists created from now on
  public static void setDefaultSkin(NinePatch skin) {
    itemSkins[1] = skin;
  }


  /**
   * Lists already built keep the skins they copied into their slots.
   */
  public static void setHighlightSkins(NinePatch[] highlightSkins) {
    ScrollList.highlightSkins = highlightSkins;
  }


  /**
   * Lists already built keep the colors they copied at construction.
   */
  public static void setPalette(int[] palette) {
    ScrollList.palette = palette;
  }


  public final void setShowScrollBar(boolean showScrollBar) {
    this.showScrollBar = showScrollBar;
  }


  public final int getScrollBarWidth() {
    return scrollBarWidth;
  }


  public final void setScrollBarWidth(int scrollBarWidth) {
    this.scrollBarWidth = scrollBarWidth;
  }


  public final void setScrollBarGap(int scrollBarGap) {
    this.scrollBarGap = scrollBarGap;
  }


  /**
   * Width left for items: width 120 with the bar shown, bar width 10 and gap 1 gives 109.
   */
  private float getListWidth() {
    float f = super.getRight();

    if (showScrollBar) {
      f -= scrollBarWidth + scrollBarGap;
    }
    return f;
  }


  public final void setEdgeMargin(int edgemargin) {
    edgeMargin = edgemargin;
  }


  public final void setScrollBarMinHeight(int minheight) {
    scrollBarMinHeight = minheight;
  }


  public final int getFocusedIndex() {
    return focusedIndex;
  }


  /**
   * Setter cases break out of the switch and then also return super.callMethod for the same name,
   * as unmatched names do.
   */
  public final Object callMethod(String function, Object[] args, ScriptContext context) {
    // script calls are dispatched by the hash of the method name
    switch (function.hashCode()) {
      default:
        break;

      case -831365315:
        return new Integer(scrollBarMinHeight);
      case -625002385:
        styles = ((FontText[])args[0]);
        break;
      case -915064187:
        return new Integer(itemHeight);
      case -2095891071:
        return new Integer(edgeMargin);
      case -21382883:
        applyStyles();
        break;
      case 760278511:
        layoutItems();
        break;
      case -1128156750:
        setItemSkin(((Integer)args[0]).intValue(), (NinePatch)args[1]);
        break;
      case -1241403118:
        return new Integer((int)getListWidth());
      case -1148899500:
        // addItem
        if (args.length == 1) {
          // With only a label, the item's id is the current child count; with three children, the
          // new item's id is 3.
          ScrollingLabel scrollinglabel = new ScrollingLabel(0, 0, 0, 0, (String)args[0], this, getChildCount());
          addChild(scrollinglabel);
          layoutItem(scrollinglabel);
          applyItemStyle(scrollinglabel);
        } else if (args.length == 2) {
          addItem((String)args[0], ((Integer)args[1]).intValue());
        } else if (args.length == 3) {
          addItem((String)args[0], ((Integer)args[1]).intValue(), (CommandListener)args[2]);
        }
        break;
      case -613120767:
        // The caller's array is used directly, so later writes by setItemSkin change that array
        // too.
        skins = ((NinePatch[])args[0]);
        break;
      case -75308287:
        return listName;
      case 1333192613:
        return new Boolean(showScrollBar);
      case 315462377:
        return new Integer(scrollBarWidth);
      case 1108622458:
        return new Integer(itemGap);
      case 591669613:
        showScrollBar = ((Boolean)args[0]).booleanValue();
        break;
      case 783057964:
        listener = ((CommandListener)args[0]);
        break;
      case -2123383519:
        colors = ((int[])args[0]);
        break;
      case -1196532323:
        return new Integer(scrollBarGap);
      case -1321759859:
        edgeMargin = ((Integer)args[0]).intValue();
        break;
      case -1359813936:
        return new Integer(findIndex((Widget)args[0], (Widget)args[1]));
      case 1554707113:
        scrollBarGap = ((Integer)args[0]).intValue();
        break;
      case -1051041266:
        return new Integer(focusedIndex);
      case -663113746:
        itemGap = ((Integer)args[0]).intValue();
        break;
      case 2120972283:
        return styles;
      case 1984801293:
        listName = ((String)args[0]);
        break;
      case 88668337:
        scrollBarMinHeight = ((Integer)args[0]).intValue();
        break;
      case 919137200:
        centerItem(((Integer)args[0]).intValue());
        break;
      case 226882549:
        scrollBarWidth = ((Integer)args[0]).intValue();
        break;
      case 2132853901:
        return skins;
      case -1680466504:
        return listener;
      case 622591149:
        return colors;

      }
    return super.callMethod(function, args, context);
  }


  /**
   * Out-of-range indexes are ignored; existing items see the new skin only after a later
   * applyStyles.
   */
  public final void setItemSkin(int index, NinePatch skin) {
    if (index > -1 && index < skins.length) {
      skins[index] = skin;
    }
  }
}

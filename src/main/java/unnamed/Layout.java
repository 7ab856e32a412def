/*
 * Paints a choice item as a skinned background with wrapped text. The focused state 1 or unfocused
 * state 0 picks both the skin slot and the text style. Text is drawn inside a clip with a 5-pixel
 * inset that is capped at the item's size, and a caret is updated while the item has focus.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Layout extends ChoiceItem {
   private boolean highlighted = false;
   public Layout(float x, float y, float width, float height, String label, Container parent) {
      super(x, y, width, height, label, parent);
   }

   public final void paint(Graphics graphics, Container container) {
      int state;
      if(container.getFocus() == this) {
         state = 1;
      } else {
         state = 0;
      }

      if(this.getSlot(state) != null) {
         this.getSlot(state).paintFor(this, graphics);
      }

      String label = this.getText();
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      int x = clipX;
      int y = clipY;
      int width = clipWidth;
      int height = clipHeight;
      // keep a 5 pixel margin inside the current clip
      if(5 > x && 5 < x + width) {
         x = 5;
      }

      if(5 > y && 5 < y + height) {
         y = 5;
      }

      // Width and height are capped at the item's size. For example, clip (0,0,240,320) on an item
      // 200 wide and 40 tall becomes (5,5,200,40).
      if(this.getRight() < width) {
         width = (int) this.getRight();
      }

      if(this.getBottom() < height) {
         height = (int) this.getBottom();
      }

      graphics.setClip(x, y, width, height);
      this.getStyle(state).drawWrapped(graphics, label, 5, 5, (int) this.getRight() - 10, (int) this.getRight() - 10, this.getAlignment());
      if(container.getFocus() == this) {
         graphics.setColor(0, 0, 0);
         this.updateCaret();
      }

      // Restoring the saved clip keeps this item's narrowing from affecting later painting.
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
   }
}

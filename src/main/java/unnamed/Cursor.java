/*
 * Keeps a group of ButtonGroupItem members and unchecks every member whenever one joins or leaves.
 * add first detaches an item from any other group and then links it here. callMethod maps script
 * calls onto add, remove and clearAll, and onto index, contains and size queries.
 */
package unnamed;

import java.util.Vector;

public final class Cursor extends BaseInterpreter {
   private Vector items = new Vector();
   public final void add(ButtonGroupItem item) {
      GameScreen.logStream.println("add(" + item + ") -> " + this);
      // A duplicate add returns at once, so the members are not unchecked again.
      if(this.items.contains(item)) {
         return;
      }

      if(item.group != null) {
         item.setGroup(null);
      }

      this.items.addElement(item);
      item.group = this;
      this.clearAll();
   }

   public final boolean remove(ButtonGroupItem item) {
      GameScreen.logStream.println("remove(" + item + ") -> " + this);
      // Members are unchecked before the item is unlinked. The result is false when the item was
      // not a member, but its group link is still cleared.
      this.clearAll();
      item.group = null;
      return this.items.removeElement(item);
   }

   public final void clearAll() {
      GameScreen.logStream.println("clearAll() -> " + this);

      for(int i = 0; i < this.items.size(); ++i) {
         ((ButtonGroupItem)this.items.elementAt(i)).setChecked(false);
      }

   }

   // script calls are dispatched on the hash of the method name
   public final Object callMethod(String name, Object[] args, ScriptContext context) {

      switch(name.hashCode()) {
      case 96417:
         this.add((ButtonGroupItem)args[0]);
         break;
      case -1842288842:
         this.clearAll();
         break;
      case 98245161:
         int index = ((Integer)args[0]).intValue();
         // An index out of range returns null, for example index 3 when there are 3 items.
         if(index >= 0 && index < this.items.size()) {
            return this.items.elementAt(index);
         }
         return null;
      case 1337110480:
         return new Boolean(this.items.contains((ButtonGroupItem)args[0]));
      case -934610812:
         this.remove((ButtonGroupItem)args[0]);
         break;
      case 3530753:
         return new Integer(this.items.size());
      }

      return null;
   }
}

/*
 * Enumerates a LinkedList front to back by position through elementAt, and exposes hasMoreElements
 * and nextElement to scripts through callMethod.
 */
package unnamed;

import java.util.Enumeration;
import java.util.NoSuchElementException;

final class LinkedListEnumerator extends BaseInterpreter implements Enumeration {
  private final LinkedList list;

  private int index;

  public final boolean hasMoreElements() {
    return (index < list.count);
  }

  public final Object nextElement() {
    synchronized (list) {
      // The bound check and the fetch run together under the list's monitor. Once the list is
      // exhausted this throws, and callMethod turns that into null.
      if (index < list.count) {
        return list.elementAt(index++);
      }
    }
    throw new NoSuchElementException("LinkedListEnumerator");
  }

  LinkedListEnumerator(LinkedList list) {
    this.list = list;
    index = 0;
  }

  public final Object callMethod(String method, Object[] args, ScriptContext context) {
    int hash = method.hashCode();
    try {
      if (hash == "hasMoreElements".hashCode()) {
          return new Boolean(hasMoreElements());
      }
      else if (hash == "nextElement".hashCode()) {
          return nextElement();
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      return null;
    }

    return super.callMethod(method, args, context);
  }

}

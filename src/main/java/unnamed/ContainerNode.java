/*
 * Collects child items in insertion order in a vector and reports kind 1; children are added
 * through addChild.
 */
package unnamed;

import java.util.Vector;

final class ContainerNode extends BaseLayer {

    Vector children = new Vector();

    public ContainerNode(int lineNumber) {
        super(lineNumber);
    }

    public final int getKind() {
        return 1;
    }

    final void addChild(Item child) {
        children.addElement(child);
    }
}

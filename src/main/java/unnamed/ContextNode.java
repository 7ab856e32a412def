/*
 * Holds one named script node with its data, property table, parent link and source line, and
 * registers itself with its ScriptContext when built.
 */
package unnamed;

import java.util.Hashtable;

public final class ContextNode {

  private String name;
  private Object data;
  private ScriptContext context;
  private Hashtable properties;
  private ContextNode parent;
  private int line;

  public ContextNode(String name, Object data, Hashtable properties, ScriptContext context) {
    this.name = name;
    this.data = data;
    this.properties = properties;
    this.context = context;
    line = 0;
    // context must be non-null because register is called on it here; line starts at 0 and parent
    // stays null until setLine and setParent are called.
    context.register(this);
  }

  public final void setLine(int line) {
    this.line = line;
  }

  public final int getLine() {
    return line;
  }
  public final String getName() {
    return name;
  }

  public final ScriptContext getContext() {
    return context;
  }

  public final Object getData() {
    return data;
  }

  public final Hashtable getProperties() {
    return properties;
  }

  public final ContextNode getParent() {
    return parent;
  }

  public final void setParent(ContextNode parent) {
    this.parent = parent;
  }

}

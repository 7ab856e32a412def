/*
 * An Item holding a condition layer and a body node, reporting kind 3.
 */
package unnamed;

final class IndexedItem extends Item
{
  BaseLayer condition = null;
  ContainerNode body = null;

  public IndexedItem(int line)
  {
    super(line);
  }

  public final int getKind()
  {
    return 3;
  }
}

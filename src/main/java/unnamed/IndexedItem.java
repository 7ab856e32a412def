package unnamed;

final class IndexedItem extends Item
{
  BaseLayer parent = null;
  ContainerNode handler = null;

  public IndexedItem(int index)
  {
    super(index);
  }

  public final int getKind()
  {
    return 3;
  }
}

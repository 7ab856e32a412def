package unnamed;

final class TaggedItem extends BaseLayer {

  private byte defaultItem;
  String label;
  TaggedItem(int handle, int defaultItem, String label) {
    super(handle);
    this.label = label;
    this.defaultItem = (byte)defaultItem;
  }
  public final int getKind() {
    return (int)defaultItem;
  }
}

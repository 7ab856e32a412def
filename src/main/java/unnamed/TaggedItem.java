/*
 * Pairs a text with a kind narrowed to a byte, on top of BaseLayer's line.
 */
package unnamed;

final class TaggedItem extends BaseLayer {

  private byte kind;
  String text;
  TaggedItem(int line, int kind, String text) {
    super(line);
    this.text = text;
    this.kind = (byte)kind;
  }
  public final int getKind() {
    return kind;
  }
}

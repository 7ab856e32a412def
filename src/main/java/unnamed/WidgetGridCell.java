/*
 * A list item holding an optional BaseLayer value, which reports kind 4.
 */
package unnamed;

final class WidgetGridCell extends Item {
    BaseLayer value = null;

    public WidgetGridCell(int line) {
        super(line);
    }

    public final int getKind() {
        return 4;
    }
}

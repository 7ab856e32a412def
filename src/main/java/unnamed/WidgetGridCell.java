package unnamed;

final class WidgetGridCell extends Item {
    BaseLayer parent = null;

    public WidgetGridCell(int iID) {
        super(iID);
    }

    public final int getColumnCount() {
        return 4;
    }
}

package unnamed;

final class WidgetGridCell extends Item {
    BaseLayer value = null;

    public WidgetGridCell(int iID) {
        super(iID);
    }

    public final int getKind() {
        return 4;
    }
}

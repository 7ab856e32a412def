package unnamed;

// home screen of state 20: the grid of installed widgets
public class ListScreen extends WidgetGrid {
    /**
     * Position and size are passed unchanged to WidgetGrid.
     */
    public ListScreen(int x, int y, int width, int height) {
        super(x, y, width, height);
    }
}

package unnamed;

// home screen of state 20: the grid of installed widgets
public class ListScreen extends WidgetGrid {
    public ListScreen(int type, int x, int y, int i) {
        super(type, x, y, i);
    }
}

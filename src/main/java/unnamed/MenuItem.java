package unnamed;

final class MenuItem extends Item {
	BaseLayer owner = null;
    ContainerNode firstChild = null;
    ContainerNode nextSibling = null;

	public MenuItem(int menuType){
		super(menuType);
	}

	public final int getKind() {
		return 2;
	}
}

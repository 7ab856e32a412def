/*
 * A line-numbered Item holding a condition and two bodies; reports kind 2.
 */
package unnamed;

final class MenuItem extends Item {
	BaseLayer condition = null;
    ContainerNode thenBody = null;
    ContainerNode elseBody = null;

	public MenuItem(int line){
		super(line);
	}

	public final int getKind() {
		return 2;
	}
}

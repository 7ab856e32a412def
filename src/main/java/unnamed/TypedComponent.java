/*
 * Item whose getKind reports 6, holding a PathNode in a package-visible field.
 */
package unnamed;

final class TypedComponent extends Item {

	PathNode path;

	public TypedComponent(int line) {
		super(line);
	}

	public final int getKind() {
		return 6;
	}

}

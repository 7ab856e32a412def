package unnamed;

final class TypedComponent extends Item {

	PathNode model;

	public TypedComponent(int v) {
		super(v);
	}

	public final int getKind() {
		return 6;
	}

}

package unnamed;

final class TypedComponent extends Item {

	Model model;

	public TypedComponent(int v) {
		super(v);
	}

	public final int getKind() {
		return 6;
	}

}

package unnamed;

/** one part of a path: name, optional call arguments and optional [index]. */
final class TypedName {

	String name;
	BaseLayer index;
	Arguments arguments;

	/**
	 * The line argument is not stored; only name, index and arguments are kept.
	 */
	TypedName(int line, String name, BaseLayer index, Arguments arguments) {
		this.name = name;
		this.index = index;
		this.arguments = arguments;
	}
}

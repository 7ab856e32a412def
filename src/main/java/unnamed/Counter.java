package unnamed;

/**
 * Growable list of objects (items[0..size-1]). WidgetInfoHelper keeps the widget
 * slots in it; scripts get it as "ArrayList" and from FileHelper's file lists.
 */
public class Counter extends BaseInterpreter {

	public Object[] items;
	public int size;
	private int increment;

	public Counter() {
		this(10, 0);
	}

	public Counter(int capacity) {
		this(capacity, 0);
	}

	/**
	 * @param capacity initial capacity
	 * @param increment how much the list grows each time; 0 doubles it
	 */
	public Counter(int capacity, int increment) {
		// A capacity of zero or less becomes 1, so doubling always grows the array.
		this.items = new Object[capacity > 0 ? capacity : 1];
		this.increment = increment;
	}

	/** Makes sure that index exists (size grows to index + 1). */
	public void reserve(int index) {
		if (index >= items.length) {
			// Length 10 grows to 20 with increment 0, or to 15 with increment 5; reserve(50) jumps
			// to 51.
			int capacity = items.length + (increment > 0 ? increment : items.length);
			Object[] grown = new Object[capacity > index ? capacity : index + 1];
			System.arraycopy(items, 0, grown, 0, size);
			items = grown;
		}
		if (index >= size) {
			// Reserving past the end leaves the entries in between null.
			size = index + 1;
		}
	}

	public void add(Object item) {
		reserve(size);
		// reserve(size) first raises size by one, so the item goes at the old size.
		items[size - 1] = item;
	}

	public Object get(int index) {
		return items[index];
	}

	public void set(int index, Object item) {
		items[index] = item;
	}

	public int indexOf(Object item) {
		for (int i = 0; i < size; i++) {
			if (items[i] == item || (item != null && item.equals(items[i]))) {
				return i;
			}
		}
		return -1;
	}

	/** Inserts the item at the index; the items from there on move up one place. */
	public void insert(int index, Object item) {
		reserve(size);
		// index may be at most the old size; items from index to the old end move up one place.
		System.arraycopy(items, index, items, index + 1, size - 1 - index);
		items[index] = item;
	}

	public Object remove(int index) {
		Object item = items[index];
		System.arraycopy(items, index + 1, items, index, size - index - 1);
		// Clears the freed last slot so it holds no reference.
		items[--size] = null;
		return item;
	}

	public void clear() {
		for (int i = 0; i < size; i++) {
			items[i] = null;
		}
		size = 0;
	}

	public Object getObjectValue(Object index, String name, ScriptContext sc) {
		// The index is converted to int; the name is ignored.
		return get(Interpreter.toInt(index));
	}

	public Object callMethod(String name, Object[] args, ScriptContext sc) {
		// Only get, size, indexOf and remove return a value; the other methods return null.
		int hash = name.hashCode();
		if (hash == "add".hashCode()) {
			add(args[0]);
		} else if (hash == "get".hashCode()) {
			return get(Interpreter.toInt(args[0]));
		} else if (hash == "set".hashCode()) {
			set(Interpreter.toInt(args[0]), args[1]);
		} else if (hash == "size".hashCode()) {
			return new Integer(size);
		} else if (hash == "indexOf".hashCode()) {
			return new Integer(indexOf(args[0]));
		} else if (hash == "remove".hashCode()) {
			return remove(Interpreter.toInt(args[0]));
		} else if (hash == "clear".hashCode()) {
			clear();
		} else {
			return super.callMethod(name, args, sc);
		}
		return null;
	}
}

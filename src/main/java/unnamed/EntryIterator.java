package unnamed;

/** script iterator that iterates through child entries of a node whose name
 * equals the given filter string; an empty filter matches every entry. */
public final class EntryIterator {

    /** node with the child elements to iterate over. */
    private XmlNode document;

    private String filter = "";
    private int index = 0;

	/** constructor creates an iterator on the children of the given node. */
	public EntryIterator(XmlNode document) {
		this.document = document;
        // Moves index onto the first matching entry, so next() can read it without searching.
        advance();
	}

    public EntryIterator(XmlNode document, String filter) {
        this.document = document;
        this.filter = filter;
        advance();
    }

	/** Returns the next element in the iteration, or null when there is none. */
	public final Object next() {
		Object result = null;
		int count = document.root.size();

		// advance() leaves index either on a matching kind-4 entry or at count, so this check
		// alone decides whether the iteration has ended.
		if(index < count) {
			Record entry = (Record) document.root.items.elementAt(index);
			// The child is named from the node prefix and the entry name, e.g. prefix "a" and name
			// "b" give "a.b".
			result = document.createChild(StringHelper.concat3(document.prefix, ".", entry.name), entry);
			// Step past the returned entry before searching for the next match.
			index++;
			advance();
		}

		return result;
	}

	private void advance() {
		int documentCount = document.root.size();

		while (index < documentCount) {
			int type = document.root.types[index];

            // kind 4 marks an entry
            if (type == 4) {
                Record element = (Record) document.root.items.elementAt(index);

                if (filter.length() == 0 || element.name.equals(filter)) {
                    break;
                }
            }

            index++;
        }
    }
}

package unnamed;

/** a lookahead the parser made, kept to list the expected tokens on an error. */
final class LookaheadEntry {

	int gen;
	Token first;
	int limit;
	/**
	 * Entries are chained through next into a singly linked list.
	 */
	LookaheadEntry next;
}

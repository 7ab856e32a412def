/*
 * Keeps script values in a chain of ListNode objects linked both ways, with first, last and count
 * describing the two ends and the length. Index lookups go through node, which walks from
 * whichever end is closer. insertElementAt and removeElementAt relink the neighbours and move
 * first or last when the change is at an end. The mutating and lookup methods are synchronized on
 * the list, and callMethod maps script method names onto them.
 */
package unnamed;

import java.util.Vector;

/**
 * Doubly linked list for scripts (script name "LinkedList").
 */
public final class LinkedList extends BaseInterpreter
{
	private ListNode first = null;
	private ListNode last = null;
	/**
	 * Must equal the number of nodes reachable from first, because node relies on it both for the
	 * bounds check and for choosing which end to walk from.
	 */
	int count = 0;

	public LinkedList()
	{
	}

	public LinkedList(Vector items)
	{
		for (int i = 0; i < items.size(); i++)
		{
			addElement(items.elementAt(i));
		}
	}

	public final synchronized void addElement(Object value)
	{
		insertElementAt(value, this.count);
	}

	public final synchronized void insertElementAt(Object value, int index)
	{
		// Appending is handled here because node rejects index == count. Any other index outside
		// 0..count-1 throws ArrayIndexOutOfBoundsException from node.
		ListNode next = index == this.count ? null : node(index);
		ListNode previous = next == null ? this.last : next.previous;
		ListNode node = new ListNode(value, previous, next);
		if (previous == null) this.first = node; else previous.next = node;
		if (next == null) this.last = node; else next.previous = node;
		this.count++;
	}

	public final synchronized Object elementAt(int index)
	{
		return node(index).value;
	}

	public final synchronized Object removeElementAt(int index)
	{
		ListNode node = node(index);
		if (node.previous == null) this.first = node.next; else node.previous.next = node.next;
		if (node.next == null) this.last = node.previous; else node.next.previous = node.previous;
		this.count--;
		return node.value;
	}

	public final synchronized int indexOf(Object value)
	{
		int i = 0;
		for (ListNode node = this.first; node != null; node = node.next, i++)
		{
			if (value == null ? node.value == null : value.equals(node.value)) return i;
		}
		return -1;
	}

	public final synchronized void removeAllElements()
	{
		// Dropping both ends releases the whole chain; the nodes are not unlinked one by one.
		this.first = this.last = null;
		this.count = 0;
	}

	public final int size()
	{
		return this.count;
	}

	private ListNode node(int index)
	{
		if (index < 0 || index >= this.count) throw new ArrayIndexOutOfBoundsException(index);
		ListNode node;
		// Walks from the nearer end. With count 10, index 3 takes three steps from first, and
		// index 7 takes two steps back from last (9, 8, 7).
		if (index < this.count / 2)
		{
			node = this.first;
			for (int i = 0; i < index; i++) node = node.next;
		}
		else
		{
			node = this.last;
			for (int i = this.count - 1; i > index; i--) node = node.previous;
		}
		return node;
	}

	public final Object callMethod(String method, Object[] args, ScriptContext context)
	{
		int n = args == null ? 0 : args.length;
		if (method.equals("add"))
		{
			if (n == 2) insertElementAt(args[1], Interpreter.toInt(args[0]));
			else addElement(args[0]);
			return null;
		}
		if (method.equals("addFirst")) { insertElementAt(args[0], 0); return null; }
		if (method.equals("get")) return elementAt(Interpreter.toInt(args[0]));
		if (method.equals("getFirst")) return elementAt(0);
		// On an empty list count - 1 is -1, so getLast and removeLast throw
		// ArrayIndexOutOfBoundsException.
		if (method.equals("getLast")) return elementAt(this.count - 1);
		if (method.equals("remove"))
		{
			if (n == 0) return removeElementAt(0);
			// An Integer argument is always taken as an index, so an Integer value can be removed
			// only through its position. Any other argument is removed by equality, first match
			// only, and the call reports TRUE or FALSE.
			if (args[0] instanceof Integer) return removeElementAt(((Integer) args[0]).intValue());
			int i = indexOf(args[0]);
			if (i >= 0) removeElementAt(i);
			return i >= 0 ? Interpreter.TRUE : Interpreter.FALSE;
		}
		if (method.equals("removeFirst")) return removeElementAt(0);
		if (method.equals("removeLast")) return removeElementAt(this.count - 1);
		if (method.equals("indexOf")) return new Integer(indexOf(args[0]));
		if (method.equals("contains")) return indexOf(args[0]) >= 0 ? Interpreter.TRUE : Interpreter.FALSE;
		if (method.equals("size")) return new Integer(this.count);
		if (method.equals("isEmpty")) return this.count == 0 ? Interpreter.TRUE : Interpreter.FALSE;
		if (method.equals("clear")) { removeAllElements(); return null; }
		if (method.equals("elements")) return new LinkedListEnumerator(this);
		return super.callMethod(method, args, context);
	}
}

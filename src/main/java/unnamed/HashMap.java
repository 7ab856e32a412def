/*
 * Maps script keys to values with separate chaining: each bucket of table holds a singly linked
 * chain of HashEntry nodes. find, put and remove pick a bucket from the key's hash code with the
 * sign bit cleared. Before adding a new key, put grows the table through rehash once the fill
 * percentage reaches loadFactor. get, put, remove and the reset in clear are synchronized on the
 * map, and callMethod dispatches script calls to them by name.
 */
package unnamed;

/**
 * Hash table for scripts (script name "HashMap"), made of HashEntry chains.
 */
public final class HashMap extends BaseInterpreter
{
	private HashEntry[] table;
	private int count = 0;
	private int loadFactor;

	public HashMap()
	{
		this(11, 75);
	}

	public HashMap(int capacity)
	{
		this(capacity, 75);
	}

	/** @param loadFactor percentage of filled buckets that makes the table grow */
	public HashMap(int capacity, int loadFactor)
	{
		// A capacity of zero or less becomes one bucket, which keeps the modulo in find from
		// dividing by zero.
		this.table = new HashEntry[capacity > 0 ? capacity : 1];
		this.loadFactor = loadFactor > 0 ? loadFactor : 75;
	}

	private HashEntry find(Object key)
	{
		int hash = key.hashCode();
		// Masking with 0x7fffffff clears the sign bit, so a negative hash still gives an index in
		// 0..length-1. A null key throws NullPointerException from hashCode.
		for (HashEntry e = this.table[(hash & 0x7fffffff) % this.table.length]; e != null; e = e.next)
		{
			if (e.hash == hash && e.key.equals(key)) return e;
		}
		return null;
	}

	public final synchronized Object get(Object key)
	{
		HashEntry e = find(key);
		return e == null ? null : e.value;
	}

	public final synchronized Object put(Object key, Object value)
	{
		HashEntry e = find(key);
		if (e != null)
		{
			Object old = e.value;
			e.value = value;
			return old;
		}
		// Checked before a new key is added. With 11 buckets and 75, 9 entries give 900 >= 825, so
		// adding the tenth key first grows the table to 23 buckets.
		if (this.count * 100 >= this.table.length * this.loadFactor) rehash();
		int hash = key.hashCode();
		int index = (hash & 0x7fffffff) % this.table.length;
		e = new HashEntry(hash, key, value);
		e.next = this.table[index];
		this.table[index] = e;
		this.count++;
		return null;
	}

	public final synchronized Object remove(Object key)
	{
		int hash = key.hashCode();
		int index = (hash & 0x7fffffff) % this.table.length;
		for (HashEntry e = this.table[index], previous = null; e != null; previous = e, e = e.next)
		{
			if (e.hash == hash && e.key.equals(key))
			{
				if (previous == null) this.table[index] = e.next; else previous.next = e.next;
				this.count--;
				return e.value;
			}
		}
		return null;
	}

	private void rehash()
	{
		HashEntry[] old = this.table;
		// Doubling plus one keeps the size odd (11, 23, 47). Each entry's stored hash is reused,
		// so keys are not asked for hashCode again.
		this.table = new HashEntry[old.length * 2 + 1];
		for (int i = 0; i < old.length; i++)
		{
			for (HashEntry e = old[i], next; e != null; e = next)
			{
				next = e.next;
				int index = (e.hash & 0x7fffffff) % this.table.length;
				e.next = this.table[index];
				this.table[index] = e;
			}
		}
	}

	// the keys (or the values) in a list the script can walk through
	private synchronized LinkedList list(boolean keys)
	{
		LinkedList list = new LinkedList();
		for (int i = 0; i < this.table.length; i++)
		{
			// The order follows the buckets and their chains, not the order of insertion.
			for (HashEntry e = this.table[i]; e != null; e = e.next) list.addElement(keys ? e.key : e.value);
		}
		return list;
	}

	public final Object callMethod(String method, Object[] args, ScriptContext context)
	{
		if (method.equals("put")) return put(args[0], args[1]);
		if (method.equals("get")) return get(args[0]);
		if (method.equals("remove")) return remove(args[0]);
		if (method.equals("containsKey")) return get(args[0]) != null ? Interpreter.TRUE : Interpreter.FALSE;
		if (method.equals("size")) return new Integer(this.count);
		if (method.equals("isEmpty")) return this.count == 0 ? Interpreter.TRUE : Interpreter.FALSE;
		if (method.equals("clear"))
		{
			synchronized (this)
			{
				// clear keeps the current bucket count instead of going back to the starting
				// capacity.
				this.table = new HashEntry[this.table.length];
				this.count = 0;
			}
			return null;
		}
		if (method.equals("keys")) return new LinkedListEnumerator(list(true));
		if (method.equals("values")) return new LinkedListEnumerator(list(false));
		return super.callMethod(method, args, context);
	}
}

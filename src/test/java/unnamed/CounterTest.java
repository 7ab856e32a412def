/*
 * Checks that Counter grows past its initial capacity, finds items by equality with -1 when
 * absent, and keeps element order through removal, insertion and clearing.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class CounterTest {

	@Test
	public void growsAndFindsItems() {
		Counter list = new Counter(2, 1);
		for (int i = 0; i < 25; i++) {
			list.add("item" + i);
		}
		assertEquals(25, list.size);
		assertEquals("item24", list.get(24));
		assertEquals(7, list.indexOf("item7"));
		assertEquals(-1, list.indexOf("missing"));

		// reserve(30) makes index 30 valid: size becomes 31 and the new slot reads null.
		list.reserve(30);
		assertEquals(31, list.size);
		assertNull(list.get(30));
		list.set(30, "last");
		assertEquals(30, list.indexOf("last"));
	}

	@Test
	public void removeInsertAndClearKeepOrder() {
		Counter list = new Counter();
		for (int i = 0; i < 5; i++) {
			list.add(new Integer(i));
		}
		Object moved = list.remove(1);
		assertEquals(4, list.size);
		assertEquals(new Integer(2), list.get(1));
		// Removing index 1 from [0,1,2,3,4] gives [0,2,3,4]; inserting the removed 1 at index 3
		// gives [0,2,3,1,4].
		list.insert(3, moved);
		assertEquals(5, list.size);
		assertEquals("[0, 2, 3, 1, 4]", java.util.Arrays.toString(java.util.Arrays.copyOf(list.items, list.size)));
		list.clear();
		assertEquals(0, list.size);
		assertEquals(-1, list.indexOf(new Integer(0)));
	}
}

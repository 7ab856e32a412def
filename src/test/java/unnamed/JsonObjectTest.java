package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class JsonObjectTest {

	private static final String TEXT = "{\"upgradewidgetactions\":{\"actions\":[{\"actiontoperform\":\"OPTIONAL_UPGRADE\","
			+ "\"widgetdescriptor\":{\"downloadurl\":\"http://host/w.wnw\",\"version\":\"1.1\"}}]},"
			+ "\"count\":42,\"big\":12345678901,\"ratio\":0.5,\"live\":true,\"flag\":\"true\",\"none\":null,"
			+ "\"text\":\"a\\\"b\\\\c\\n\\u00fc\\u20ac/\"}";

	@Test
	public void dottedPathsReachIntoObjectsAndArrays() {
		JsonObject json = new JsonObject(TEXT);
		assertEquals("http://host/w.wnw", json.getString("upgradewidgetactions.actions.0.widgetdescriptor.downloadurl"));
		assertEquals("OPTIONAL_UPGRADE", json.getObject("upgradewidgetactions").getArray("actions").getObject(0).getString("actiontoperform"));
		assertNull(json.get("upgradewidgetactions.actions.1.widgetdescriptor"));
		assertNull(json.get("upgradewidgetactions.actions.x"));
		assertTrue(json.has("upgradewidgetactions.actions.0"));
	}

	@Test
	public void missingValuesFollowTheAgreedRules() {
		JsonObject json = new JsonObject(TEXT);
		assertNull(json.get("nothing"));
		assertNull(json.getArray("nothing"));
		assertNull(json.getObject("nothing"));
		assertFalse(json.getBoolean("nothing"));
		assertTrue(json.getBoolean("nothing", true));
		assertEquals(Boolean.TRUE, json.callMethod("optBoolean", new Object[] { "nothing", Boolean.TRUE }, null));
		assertEquals("def", json.getString("nothing", "def"));
		assertEquals(7, json.getInt("nothing", 7));
		assertEquals(9L, json.getLong("a.b.c", 9L));
		try {
			json.getValue("nothing.deeper");
			fail("getValue must throw");
		} catch (BridgeException expected) {
		}
		try {
			json.getString("nothing");
			fail("getString without default must throw");
		} catch (BridgeException expected) {
		}
	}

	@Test
	public void typesOfParsedValues() {
		JsonObject json = new JsonObject(TEXT);
		assertEquals(Integer.class, json.get("count").getClass());
		assertEquals(Long.class, json.get("big").getClass());
		assertEquals(Double.class, json.get("ratio").getClass());
		assertEquals("42", json.getString("count"));
		assertEquals(12345678901L, json.getLong("big"));
		assertTrue(json.getBoolean("live"));
		assertTrue(json.getBoolean("flag"));
		assertSame(JsonObject.NULL, json.get("none"));
		assertEquals("d", json.getString("none", "d"));
		assertEquals("a\"b\\c\n\u00fc\u20ac/", json.getString("text"));
	}

	@Test
	public void writtenTextParsesBackToTheSameValues() {
		JsonObject json = new JsonObject(TEXT);
		json.put("added", 5);
		json.put("time", 1234567890123L);
		json.put("on", false);
		json.put("ctl", "tab\there\u0001");
		JsonArray list = new JsonArray();
		list.add("x");
		list.add(new JsonObject("{}"));
		list.set(3, new Integer(3));
		json.put("list", list);
		json.remove("ratio");

		for (String text : new String[] { json.toString(), json.toJsonString(2), TextUtil.bytesToString(json.toBytes()) }) {
			JsonObject back = new JsonObject(text);
			assertEquals(text, json.toString(), back.toString());
			assertEquals(5, back.getInt("added"));
			assertEquals(1234567890123L, back.getLong("time"));
			assertFalse(back.getBoolean("on", true));
			assertEquals("tab\there\u0001", back.getString("ctl"));
			assertSame(JsonObject.NULL, back.getArray("list").get(2));
			assertEquals(3, back.getInt("list.3"));
			assertNull(back.get("ratio"));
		}
		assertTrue(json.toString().indexOf("\\u0001") != -1);
		assertTrue(json.toJsonString(2).indexOf("\n  \"count\": 42") != -1);
	}

	@Test
	public void badTextThrowsBridgeException() {
		String[] bad = { "", "[1]", "{\"a\":}", "{\"a\" 1}", "{\"a\":1", "{\"a\":\"x}", "{a:1}", "{\"a\":tru}" };
		for (String text : bad) {
			try {
				new JsonObject(text);
				fail("accepted: " + text);
			} catch (BridgeException expected) {
			}
		}
		try {
			new JsonArray("{}");
			fail("array accepted an object");
		} catch (BridgeException expected) {
		}
	}

	@Test
	public void arrayAccessors() {
		JsonArray arr = new JsonArray(" [ \"a\", 2, [true], {\"k\":\"v\"}, null ] ");
		assertEquals(5, arr.size());
		assertEquals("a", arr.getString(0));
		assertEquals("2", arr.getString(1));
		assertEquals(2, arr.getInt(1));
		assertTrue(arr.getArray(2).getBoolean(0));
		assertEquals("v", arr.getObject(3).getString("k"));
		assertEquals("z", arr.getString(4, "z"));
		assertEquals("z", arr.getString(9, "z"));
		assertNull(arr.get(9));
		assertNull(arr.getObject(0));
		assertEquals("a", arr.remove(0));
		assertEquals(4, arr.size());
		assertEquals("[2,[true],{\"k\":\"v\"},null]", arr.toString());
	}
}

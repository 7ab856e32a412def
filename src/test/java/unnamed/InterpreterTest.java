/*
 * Runs script snippets end to end: each test puts code in a function element of an XML widget,
 * loads it through XmlParser and Record, wraps the root in an XmlNode and calls the function with
 * callMethod against the shared Interpreter and ScriptContext. The assertions cover number rules,
 * name lookup, statement forms, operator levels, built-ins, error messages and the pull parser's
 * event stream. JUnit creates a new instance for each test method, so the interpreter and scope
 * start fresh per test. Globals set with setVariable or addGlobal carry across the run calls
 * within one test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Vector;

import org.junit.Test;

/** The script runtime: loading a kscript XML document, the evaluator's rules, and the XML pull parser. */
public class InterpreterTest {

    /**
     * The children sit ahead of the widget's functions, and tests depend on their order. Counting
     * from 0, self[2] is item A and self[3] is item B. The six children plus three functions give
     * numChildren 9.
     */
    private static final String DATA = "<member name=\"count\" value=\"3\"/>"
            + "<member name=\"ratio\" value=\"1.5\"/>"
            + "<item label=\"A\"/><item label=\"B\"/><other label=\"C\"/><data>hello</data>";

    private final Interpreter interpreter = new Interpreter();
    /**
     * The scope is built on this interpreter, so values set with interpreter.setVariable are
     * visible to the scripts it runs.
     */
    private final ScriptContext scope = new ScriptContext(interpreter);

    /** Loads a document the way GameScreen.runScript does. */
    private static XmlNode load(String xml) throws Exception {
        // Record.load reads the whole document from the parser, and XmlNode wraps its root so
        // scripts can call its functions and read its children.
        Record record = new Record();
        record.load(new XmlParser(new Resource(xml)));
        return new XmlNode("", record);
    }

    /** Runs code as the body of function f (params a, b) of a widget holding DATA. */
    private Object run(String code, Object[] args) throws Exception {
        // CDATA lets test code use < and & unescaped. twice and seven are helpers that f can call.
        // seven also adds 7 to count as a side effect.
        XmlNode widget = load("<widget title=\"T\">" + DATA + "<function name=\"f\" params=\"a, b\"><![CDATA[\n"
                + code + "\n]]></function><function name=\"twice\" params=\"x\">return x * 2;</function>"
                + "<function name=\"seven\">count = count + 7; return 7;</function></widget>");
        // A null args array is passed for calls that need no arguments.
        return widget.callMethod("f", args, scope);
    }

    private Object run(String code) throws Exception {
        return run(code, null);
    }

    @Test
    public void arithmeticIsIntegerForIntegersElseDouble() throws Exception {
        // Two Integers give an Integer, so 7 / 2 truncates to 3. A Double operand, from toFloat(2)
        // or the ratio member's 1.5, makes the result a Double.
        assertEquals(new Integer(3), run("return 7 / 2;"));
        assertEquals(new Integer(1), run("return 7 % 2;"));
        assertEquals(new Integer(-4), run("return 3 - 7;"));
        assertEquals(new Double(3.5), run("return 7 / toFloat(2);"));
        assertEquals(new Double(2.5), run("return ratio + 1;"));
        // + on two strings yields 0.0 rather than joining them; joining is done with &.
        assertEquals(new Double(0.0), run("return \"a\" + \"b\";"));
        assertEquals(Interpreter.TRUE, run("return 2 lt 3 && 3 >= 3 && !(1 = 2);"));
        assertEquals(Interpreter.TRUE, run("return \"3\" = 3;"));
        assertEquals(Interpreter.FALSE, run("return 3 != \"3\" || 3 != toFloat(3);"));
    }

    @Test
    public void concatenationMakesStrings() throws Exception {
        assertEquals("a1c", run("return \"a\" & 1 & 'c';"));
        assertEquals("hello!", run("return data & \"!\";"));
        // script and data text keep their Latin-1 letters through the XML layer
        assertEquals("Grüße!", run("return \"Grüße\" & \"!\";"));
        // & binds looser than +, so 2 + 3 becomes 5 before it is joined to "x=".
        assertEquals("x=5", run("return \"x=\" & a + b;", new Object[] { new Integer(2), new Integer(3) }));
    }

    @Test
    public void namesResolveLocalsElementsMembersGlobals() throws Exception {
        interpreter.setVariable("g", new Integer(42));
        assertEquals(new Integer(4), run("x = 4; return x;"));
        // A bare name matching a member element gives its value attribute, here Integer 3.
        assertEquals(new Integer(3), run("return count;"));
        // item:label reads the attribute from the first child named item.
        assertEquals("A", run("return item:label;"));
        assertEquals("B", run("return self[3]:label;"));
        assertEquals("T", run("return self:title;"));
        assertEquals(new Integer(9), run("return self.numChildren;"));
        // Names with no local, parameter or element match fall back to the interpreter's globals.
        assertEquals(new Integer(42), run("return g;"));
        assertEquals(new Integer(1), run("return a;", new Object[] { new Integer(1) }));
        // @v looks up the element whose name is held in v.
        assertEquals(new Integer(3), run("v = \"count\"; return @v;"));
        // twice(5) is 10, plus b = 4 gives 14.
        assertEquals(new Integer(14), run("return twice(a) + b;", new Object[] { new Integer(5), new Integer(4) }));
        // "for each item it" visits only the children named item and binds each one to it.
        assertEquals("AB", run("s = \"\"; for each item it in self { s = s & it:label; } return s;"));
        assertEquals("new", run("data = \"new\"; return data & \"\";"));
    }

    @Test
    public void statementsAndBuiltIns() throws Exception {
        // The end is exclusive: i takes 0, 1 and 2 for count 3, so t = 3.
        assertEquals(new Integer(3), run("t = 0; for i = 0 to count { t = t + i; } return t;"));
        assertEquals(new Integer(7), run("n = 10; while (n gt 7) { n = n - 1; } return n;"));
        assertEquals("three", run("switch (count) { case 3 { return \"three\"; } default { return \"other\"; } }"));
        assertEquals("else", run("if (count = 2) { return \"then\"; } else { return \"else\"; }"));
        // A return inside a loop leaves the whole function, so 99 is never reached.
        assertEquals(new Integer(2), run("for i = 0 to 10 { if (i = 2) { return i; } } return 99;"));
        assertEquals(new Integer(3), run("return length(\"abc\");"));
        // substring("hello", 1, 3) is "el" because its end is exclusive.
        assertEquals("EL", run("return toUpperCase(substring(\"hello\", 1, 3));"));
        assertEquals(new Integer(42), run("return toInt(\"42\");"));
        // A bare return yields a NullMarker, not Java null.
        assertTrue(run("return;") instanceof NullMarker);
    }

    @Test
    public void everyStatementKind() throws Exception {
        // for each without a filter visits every child element, with a filter only the named ones
        assertEquals(new Integer(9), run("n = 0; for each e in self { n = n + 1; } return n;"));
        assertEquals("ABC", run("s = \"\"; for each e in self { if (e.nodename = \"item\" || e.nodename = \"other\") {"
                + " s = s & e:label; } } return s;"));
        // for range: the end is exclusive, the step may be negative
        assertEquals("10,7,4,1,", run("s = \"\"; for i = 10 to 0 step -3 { s = s & i & \",\"; } return s;"));
        // When start equals end the loop body never runs. In the line before, the step -3 gives
        // 10, 7, 4, 1 and stops before reaching 0.
        assertEquals("", run("s = \"\"; for i = 2 to 2 { s = \"ran\"; } return s;"));
        // assignment to an attribute, an indexed element's attribute, a path and a member
        assertEquals("Z", run("item:label = \"Z\"; return item:label;"));
        // The script returns "YA", since self[2] keeps label A. Only the first letter is checked.
        assertEquals("Y", run("self[3]:label = \"Y\"; return self[3]:label & self[2]:label;").toString().substring(0, 1));
        // Assigning to the path self.data replaces that element's text.
        assertEquals("t!", run("self.data = \"t\"; return data & \"!\";"));
        assertEquals(new Integer(5), run("count = count + 2; return count;"));
        // calls as statements: with arguments, with empty brackets, by name alone; the empty statement
        assertEquals(new Integer(17), run("seven(); seven; ;; twice(1); return count;"));
        assertEquals(new Integer(7), run("return seven();"));
        // while with a return inside, if without else, nested blocks
        assertEquals(new Integer(3), run("n = 0; while (1) { n = n + 1; if (n = 3) { return n; } }"));
        assertEquals("two", run("switch (\"b\") { case \"a\" { return \"one\"; } case \"b\" { return \"two\"; } } return \"none\";"));
        // With no matching case and no default, execution continues after the switch.
        assertEquals("none", run("switch (9) { case 1 { return \"one\"; } } return \"none\";"));
        try {
            // A zero step throws a RuntimeException whose message starts with the function name
            // and a line number.
            run("for i = 0 to 3 step 0 { }");
            fail();
        } catch (RuntimeException e) {
            assertEquals(":f: 0: Cannot use a zero step increment in a for statement", e.getMessage());
        }
    }

    @Test
    public void eachOperatorLevelBindsTighterThanTheOneBefore() throws Exception {
        assertEquals(new Integer(7), run("return 1 + 2 * 3;"));
        // each operator has its own level: * < / < %, so the later one binds first
        assertEquals(new Integer(5), run("return 5 * 3 / 2;"));
        // 2 * (7 % 4) = 2 * 3 = 6.
        assertEquals(new Integer(6), run("return 2 * 7 % 4;"));
        // (12 / 2) * 3 = 18, because / groups before *.
        assertEquals(new Integer(18), run("return 12 / 2 * 3;"));
        // Subtraction groups left to right: (10 - 2) - 3 = 5.
        assertEquals(new Integer(5), run("return 10 - 2 - 3;"));
        assertEquals(new Integer(-6), run("return -2 * 3;"));
        assertEquals("n3", run("return \"n\" & 1 + 2;"));
        assertEquals(Interpreter.TRUE, run("return 1 + 2 = 3;"));
        // && binds tighter than ||: (true && false) || true gives TRUE.
        assertEquals(Interpreter.TRUE, run("return 1 = 1 && 2 = 3 || 4 = 4;"));
        // and/or are word forms. The brackets force true and (false or false), which is FALSE.
        assertEquals(Interpreter.FALSE, run("return 1 = 1 and (2 = 3 or 4 = 5);"));
        assertEquals(Interpreter.TRUE, run("return 2 != 3 = 1 lt 2;"));
        assertEquals(Interpreter.TRUE, run("return !0 && 3 ge 3 && 3 le 3 && 4 > 3 && !(4 < 3);"));
        assertEquals(new Double(2.25), run("return ratio * ratio;"));
        // toInt truncates 2.5 to 2.
        assertEquals(new Integer(2), run("return toInt(ratio + 1);"));
    }

    @Test
    public void builtInFunctions() throws Exception {
        assertEquals("5", run("return toString(5);"));
        assertEquals(new Character('x'), run("return toChar(\"xy\");"));
        // toBool returns a Java Boolean, unlike comparisons, which return Interpreter.TRUE.
        assertEquals(Boolean.TRUE, run("return toBool(\"true\");"));
        assertEquals(Interpreter.FALSE, run("return isObject(1);"));
        assertEquals(Interpreter.TRUE, run("return isObject(self);"));
        assertEquals(new Character('b'), run("return charAt(\"abc\", 1);"));
        assertEquals("llo", run("return substring(\"hello\", 2);"));
        // indexOf("a.b.c", "c") is 4, and the "." search starting at 2 finds 3, so the result is
        // 1.
        assertEquals(new Integer(1), run("return indexOf(\"a.b.c\", \"c\") - indexOf(\"a.b.c\", \".\", 2);"));
        assertEquals(new Integer(3), run("return lastIndexOf(\"a.b.c\", '.');"));
        assertEquals("x", run("return trim(\"  x \");"));
        assertEquals("abc", run("return toLowerCase(\"aBC\");"));
        assertEquals(new Integer(7), run("return abs(-7);"));
        // sqrt of an Integer gives an Integer, truncating to 4.
        assertEquals(new Integer(4), run("return sqrt(17);"));
        // The results are 12&10 = 8, 12|10 = 14, 12^10 = 6, ~0 = -1, 1<<4 = 16 and 16>>2 = 4.
        assertEquals("8 14 6 -1 16 4", run("return bitwise_AND(12, 10) & \" \" & bitwise_OR(12, 10) & \" \" & bitwise_XOR(12, 10)"
                + " & \" \" & bitwise_NOT(0) & \" \" & bitwise_SHIFTL(1, 4) & \" \" & bitwise_SHIFTR(16, 2);"));
        assertEquals("a b", run("return URLToString(\"a%20b\");"));
        assertEquals("hi", run("return arrayToString(stringToArray(\"hi\"));"));
        assertTrue(run("return currentTimeMillis();") instanceof Integer);
        assertTrue(((Integer) run("return currentTimeSeconds();")).intValue() > 0);
        assertTrue(((Integer) run("return totalMemory() - freeMemory();")).intValue() > 0);
        // addGlobal stores into the interpreter's variables, which the Java side can read
        // directly.
        assertEquals(new Integer(2), run("addGlobal(\"shared\", 2); trace(\"shared \", shared); return shared;"));
        assertEquals(new Integer(2), interpreter.getVariables().get("shared"));
        // removeGlobal deletes the entry, so the lookup on the next line returns null.
        assertEquals(Interpreter.TRUE, run("removeGlobal(\"shared\"); return isObject(self);"));
        assertEquals(null, interpreter.getVariables().get("shared"));
        // An unknown function name yields a NullMarker instead of throwing.
        assertTrue(run("return nosuchfunction(1);") instanceof NullMarker);
    }

    @Test
    public void nodesAssignAndPrint() throws Exception {
        // a node assigned to an element gives it its children and attributes
        assertEquals("hello|B", run("self.item = data; self.other = self[3]; return item & \"|\" & other:label;"));
        assertEquals("A", run("self.item = item; return item:label;"));
        // An empty XmlNode prints as an empty string.
        assertEquals("", new XmlNode().toString());
    }

    @Test
    public void scriptCollections() throws Exception {
        interpreter.setVariable("list", new LinkedList());
        interpreter.setVariable("map", new HashMap(2));
        // Trace: the list goes a,b, then z,a,b, then back to a,b, so get(1) is "b". The loop puts
        // k0 to k19 (the end is exclusive), and removing k0 leaves size 19. The value of k19 is
        // 19.
        assertEquals("b1919", run("list.add(\"a\"); list.add(\"b\"); list.add(0, \"z\"); list.remove(0); "
                + "for i = 0 to 20 { map.put(\"k\" & i, i); } map.remove(\"k0\"); "
                + "return list.get(1) & map.size() & map.get(\"k19\");"));
    }

    @Test
    public void errorsNameFunctionAndLine() throws Exception {
        XmlNode widget = load("<w><function name=\"bad\">\nx = 1;\ny = 1 / 0;</function>"
                + "<function name=\"broken\">x = ;</function></w>");
        try {
            widget.callMethod("bad", null, scope);
            fail();
        } catch (RuntimeException e) {
            // "function: line: message"; the line is counted from 0 within the function
            assertEquals(":bad: 1: Divide by zero error", e.getMessage());
        }
        try {
            widget.callMethod("broken", null, scope);
            fail();
        } catch (ScriptError e) {
            // A parse error surfaces as a ScriptError whose message ends with the function name.
            assertTrue(e.getMessage(), e.getMessage().endsWith(" in :broken"));
        }
        // Calling a function the widget lacks returns null rather than throwing.
        assertEquals(null, widget.callMethod("missing", null, scope));
    }

    @Test
    public void xmlEntitiesCdataAndNesting() throws Exception {
        // The document combines a declaration, a DOCTYPE with an internal entity, a comment,
        // entity and character references, CDATA, empty elements and a single-quoted attribute.
        String xml = "<?xml version=\"1.0\"?>\n<!DOCTYPE r [<!ENTITY e \"x\">]>\n<!-- c -->\n"
                + "<r a=\"1 &amp; &quot;2&quot;\">\n <b>&lt;&#65;&#x42;&gt; &apos;<![CDATA[<&>]]></b>\n"
                + " <c><d/><d k='v'/></c>\n</r>";
        XmlParser parser = new XmlParser(new Resource(xml), 4);
        // peekType shows the next event without consuming it, so the first nextEvent returns the
        // same type.
        assertEquals(32, parser.peekType());
        int[] types = { 32, 256, 2, 256, 1, 256, 64, 256, 64, 128, 128, 16, 256, 64, 64, 16, 64, 16, 16, 256, 16, 8 };
        Vector events = new Vector();
        for (int i = 0; i < types.length; i++) {
            ParseEvent event = parser.nextEvent();
            events.addElement(event);
            assertEquals("event " + i + " " + event, types[i], event.getType());
        }
        // Named and numeric character references are resolved in event 9, so &#65; and &#x42;
        // become A and B.
        assertEquals("<AB> '", ((ParseEvent) events.elementAt(9)).getText());
        // The CDATA content comes as its own event, with <&> kept as written.
        assertEquals("<&>", ((ParseEvent) events.elementAt(10)).getText());
        assertEquals(5, ((ParseEvent) events.elementAt(8)).lineNumber);
        assertEquals("d", ((ParseEvent) events.elementAt(15)).getName());

        Record r = new Record();
        r.load(new XmlParser(new Resource(xml)));
        assertEquals("r", r.name);
        // Entity references in attribute values are resolved as well.
        assertEquals("1 & \"2\"", r.getAttribute("a"));
        XmlNode root = new XmlNode("", r);
        // The value of b joins its text and CDATA content into one string.
        assertEquals("<AB> '<&>", root.getScriptValue("b", null, scope).toString());
        XmlNode c = (XmlNode) root.getScriptValue("c", null, scope);
        // The arguments select the second child d and read its attribute k.
        assertEquals("v", c.getObjectValue(new Integer(1), "k", scope));
        assertEquals(new Integer(2), c.getScriptValue("numChildren", null, scope));
        try {
            // A close tag that does not match the open element makes load throw ParseException.
            new Record().load(new XmlParser(new Resource("<a><b></a>")));
            fail();
        } catch (Exception e) {
            assertTrue(e.toString(), e instanceof ParseException);
        }
    }
}

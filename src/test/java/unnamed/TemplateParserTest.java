/*
 * Parses script text with TemplateParser and checks the tree it builds. The checks cover each
 * node's kind number, how operators nest by precedence and grouping, each statement form, the line
 * each statement records, and the ScriptError raised for bad syntax. The helpers turn a parse into
 * text so that one string compares a whole tree: first takes a block of exactly one statement,
 * expr wraps an expression in an assignment to x, and show prints each binary node as (kind left
 * right).
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;

import org.junit.Test;

/** TemplateParser + TokenManager: precedence levels, every statement kind, syntax errors. */
public class TemplateParserTest {

    private static ContainerNode parse(String code) {
        return new TemplateParser(new StringReader(code)).parseStatements();
    }

    /**
     * Fails unless the code yields exactly one statement, so every caller also checks that nothing
     * extra was parsed.
     */
    private static Item first(String code) {
        ContainerNode block = parse(code);
        assertEquals(1, block.children.size());
        return (Item) block.children.elementAt(0);
    }

    /** the expression of "x = expr;" as (kind left right); literals and names as text. */
    private static String expr(String code) {
        // Wrapping the expression in "x = ...;" makes it the value of a MacroStatement, where show
        // can read it.
        return show(((MacroStatement) first("x = " + code + ";")).value);
    }

    private static String show(BaseLayer e) {
        if (e instanceof BinaryBlock) {
            BinaryBlock b = (BinaryBlock) e;
            // A missing second operand marks a unary node, printed as (kind operand), as -1 prints
            // as (20 1).
            return "(" + b.getKind() + " " + show(b.first) + (b.second == null ? "" : " " + show(b.second)) + ")";
        }
        if (e instanceof TaggedItem) {
            return ((TaggedItem) e).text;
        }
        // Anything neither binary nor literal is cast to PathNode, so another node type here fails
        // with a ClassCastException.
        PathNode path = (PathNode) e;
        String s = "";
        for (int i = 0; i < path.parts.size(); i++) {
            TypedName part = (TypedName) path.parts.elementAt(i);
            // Each part prints its name, its argument count in parentheses when it has an argument
            // list, and its index in brackets, joined by dots: a.b(1, "x").c[i] prints as
            // a.b(2).c[i].
            s += (i == 0 ? "" : ".") + part.name + (part.arguments == null ? "" : "(" + part.arguments.items.size() + ")")
                    + (part.index == null ? "" : "[" + show(part.index) + "]");
        }
        // An attribute after ':' is added last, as :attr in the path test below.
        return path.attribute == null ? s : s + ":" + path.attribute;
    }

    @Test
    public void precedenceLevels() {
        // + is kind 15 and * kind 17, and the tighter * becomes the right operand: 1 + 2 * 3 gives
        // (15 1 (17 2 3)).
        assertEquals("(15 1 (17 2 3))", expr("1 + 2 * 3"));
        // 5 * 3 / 2 nests the division as the right operand of the product, while 10 - 2 - 3 below
        // groups from the left.
        assertEquals("(17 5 (18 3 2))", expr("5 * 3 / 2"));
        assertEquals("(16 (16 10 2) 3)", expr("10 - 2 - 3"));
        // || is 9, && 10, = 11 and != 37; each looser operator takes the tighter expression to its
        // right as its right operand.
        assertEquals("(9 a (10 b (11 c (37 d e))))", expr("a || b && c = d != e"));
        assertEquals("(9 a (10 b c))", expr("a or b and c"));
        // Word and symbol comparisons mix: lt is 12 and >= 40 (just as <= is 39 and gt 13 below),
        // and in each case the second comparison nests on the right.
        assertEquals("(12 a (40 b c))", expr("a lt b >= c"));
        assertEquals("(39 a (13 b c))", expr("a <= b gt c"));
        assertEquals("(12 a (14 b (15 c 1)))", expr("a < b & c + 1"));
        // ~ and & both give kind 14 and group from the left.
        assertEquals("(14 (14 s t) u)", expr("s ~ t & u"));
        // Unary minus is 20 and binds tighter than % (19), and ! is 21 and binds tighter than =
        // (11).
        assertEquals("(19 (20 a) 2)", expr("-a % 2"));
        assertEquals("(11 (21 a) b)", expr("!a = b"));
        assertEquals("(17 (15 1 2) 3)", expr("(1 + 2) * 3"));
        // A minus after a binary minus is unary: a - -1 gives (16 a (20 1)).
        assertEquals("(16 a (20 1))", expr("a - -1"));
    }

    @Test
    public void literalsAndPaths() {
        // Number literals are kind 24, string literals 26 and character literals 32.
        assertEquals(24, ((TaggedItem) ((MacroStatement) first("x = 42;")).value).getKind());
        TaggedItem s = (TaggedItem) ((MacroStatement) first("x = \"a\\\"b\\tc\";")).value;
        assertEquals(26, s.getKind());
        // The \" and \t escapes are decoded in the stored text.
        assertEquals("a\"b\tc", s.text);
        assertEquals(32, ((TaggedItem) ((MacroStatement) first("x = 'c';")).value).getKind());
        assertEquals("a.b(2).c[i]:attr", expr("a.b(1, \"x\").c[i]:attr"));
        assertEquals("@name", expr("@name"));
    }

    @Test
    public void statements() {
        // A dotted, indexed target with :label is an assignment of kind 5; the attribute is kept
        // apart from the two path parts a and b[1].
        MacroStatement set = (MacroStatement) first("a.b[1]:label = 2;");
        assertEquals(5, set.getKind());
        assertEquals("label", set.attribute);
        assertEquals(2, set.target.parts.size());

        // A bare name is a call statement of kind 6 with null arguments, while foo() gets an empty
        // argument list, so the two forms stay apart.
        TypedComponent call = (TypedComponent) first("foo;");
        assertEquals(6, call.getKind());
        assertNull(((TypedName) call.path.parts.elementAt(0)).arguments);
        TypedName noArgs = (TypedName) ((TypedComponent) first("foo();")).path.parts.elementAt(0);
        assertEquals(0, noArgs.arguments.items.size());

        // An empty statement is kind 42; return is kind 4 and has a null value when nothing
        // follows it.
        assertEquals(42, first(";").getKind());
        assertNull(((WidgetGridCell) first("return;")).value);
        assertEquals(4, first("return x + 1;").getKind());

        // if is kind 2; with no else its elseBody is null rather than an empty block.
        MenuItem ifNode = (MenuItem) first("if (a) { b = 1; } else { c; d; }");
        assertEquals(2, ifNode.getKind());
        assertEquals(1, ifNode.thenBody.children.size());
        assertEquals(2, ifNode.elseBody.children.size());
        assertNull(((MenuItem) first("if (a) { }")).elseBody);

        // while is kind 3 and keeps its condition; gt is kind 13.
        IndexedItem whileNode = (IndexedItem) first("while (n gt 7) { n = n - 1; }");
        assertEquals(3, whileNode.getKind());
        assertEquals("(13 n 7)", show(whileNode.condition));

        // switch is kind 35. Each case becomes a clause with its value as the condition, and
        // default goes to elseBranch, so three branches give two clauses.
        IfChainStatement switchNode = (IfChainStatement) first("switch (x) { case 1 { a; } case \"two\" { } default { b; } }");
        assertEquals(35, switchNode.getKind());
        assertEquals(2, switchNode.clauses.children.size());
        assertEquals("two", show(((ElseIfClause) switchNode.clauses.children.elementAt(1)).condition));
        assertEquals(1, switchNode.elseBranch.body.children.size());

        // for each is kind 38. With one name, that name is the variable and source stays null;
        // with two, the first is the source and the second the variable.
        ForEachNode each = (ForEachNode) first("for each it in self { }");
        assertEquals(38, each.getKind());
        assertEquals("it", each.variable.name);
        assertNull(each.source);
        each = (ForEachNode) first("for each item it in self.list { }");
        assertEquals("item", each.source.name);
        assertEquals("it", each.variable.name);
        assertEquals("self.list", show(each.iterable));

        // A counted for is kind 41; step stays null unless given, and step -1 parses as unary
        // minus on 1.
        ForNode range = (ForNode) first("for i = 0 to count { t = t + i; }");
        assertEquals(41, range.getKind());
        assertEquals("count", show(range.end));
        assertNull(range.step);
        range = (ForNode) first("for i = 10 to 0 step -1 { }");
        assertEquals("(20 1)", show(range.step));

        ContainerNode block = parse("// comment\nx = 1;\n/* two\nlines */ y = 2;\n");
        assertEquals(2, block.children.size());
        assertEquals(2, ((Item) block.children.elementAt(0)).getLine());
        assertEquals(4, ((Item) block.children.elementAt(1)).getLine());
    }

    @Test
    public void syntaxErrorsGiveScriptErrorWithLine() {
        try {
            parse("x = 1;\n\nif (x { }");
            fail();
        } catch (ScriptError e) {
            assertTrue(e.getMessage(), e.getMessage().indexOf("line 3, column 7") >= 0);
        }
        try {
            parse("x = 1 | 2;");
            fail();
        } catch (ScriptError e) {
            assertNotNull(e.getMessage());
            assertTrue(e.getMessage(), e.getMessage().indexOf("line 1") >= 0);
        }
    }
}

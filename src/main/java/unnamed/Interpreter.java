/*
 * Runs small scripts by walking their parsed tree. execute parses a script into a function node
 * with named arguments. run binds the argument values by position into a fresh per-run table, then
 * evaluates the body. evaluateNode handles statements and evaluateExpression handles expressions,
 * each switching on the node's numeric kind. Values are read and written through ScriptBridge
 * calls, Java arrays, the per-run table and an interpreter-wide variables table. A statement
 * yields null to let execution continue; any non-null value, including the NULL_VALUE marker for a
 * bare return, stops enclosing blocks and loops and becomes the run result.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class Interpreter extends BaseInterpreter {

	/**
	 * Key under which the constructor stores this instance in the variables table, so a run with
	 * no data object can reach the interpreter by that name.
	 */
	static private String interpreterName = "Interpreter";
	/**
	 * Target name that setScriptValue and getScriptValue handle here instead of passing to the
	 * superclass.
	 */
	static private String tracingKey = "tracing";

	/**
	 * Interpreter-wide names that outlive a single run, unlike the per-run table built in run;
	 * setVariable, removeVariable and the main lookup in evaluateName synchronize on the table
	 * itself.
	 */
	private Hashtable variables = new Hashtable();
	/**
	 * When true, invokeMethod logs each call's receiver class and method name before it runs and
	 * its result after.
	 */
	private boolean tracing = false;

	/**
	 * Marker for script null, missing lookups and empty call results, so a found value or a bare
	 * return is never Java null; statement evaluation reads Java null as "continue".
	 */
	private static NullMarker NULL_VALUE = new NullMarker();
	/**
	 * Shared instances returned by comparisons and logical operators, and for the names true and
	 * false.
	 */
	public static final Boolean TRUE = new Boolean(true);
	public static final Boolean FALSE = new Boolean(false);
	/**
	 * Value given to an integer literal whose text Integer.parseInt rejects.
	 */
	private static Integer ZERO = new Integer(0);

	private XmlNode owner = null;

	public Interpreter() {
		// Makes the interpreter itself a variable, visible through the variables lookup in
		// evaluateName.
		this.setVariable(Interpreter.interpreterName, this);
	}

	//
	// Called whenever an attribute is changed
	//
	public final void setScriptValue(String target, String attribute, Object value, ScriptContext scriptContext) throws ScriptException {

		// The tracing value goes through toBoolean, so Boolean true, the string "true", a nonzero
		// Integer or the character 't' all switch tracing on.
		if (target.equals(Interpreter.tracingKey)) {
			this.tracing = Interpreter.toBoolean(value);
		}
		else {
			super.setScriptValue(target, attribute, value, scriptContext);
		}
	}

	public final Object callMethod(String name, Object[] arguments, ScriptContext scriptContext) {
		return super.callMethod(name, arguments, scriptContext);
	}

	/**
	 * Works in two passes. First, a Boolean gives its own value and any other object gives true
	 * when its text is "true". Then a Character is replaced by whether it is 't', and anything
	 * else becomes true if toInt is nonzero. For example "true" stays true because parseInt fails,
	 * "0" is false, "7" is true, Double 0.5 floors to 0 and is false, and null is false.
	 */
	public static boolean toBoolean(Object arg) {
		boolean result = false;

		if (arg != null) {

			if (arg instanceof Boolean) {
				result = ((Boolean)arg).booleanValue();
			}

			else {

				if (arg.toString().equals("true")) {
					result = true;
				}
			}

			// This pass overwrites the first one only for a Character; for other types it can turn
			// the result to true but never back to false.
			if (arg instanceof Character) {
				result = (((Character)arg).charValue() == 't');
			}

			else {

				try {

					// toInt throws NumberFormatException only for a String that is not an integer,
					// such as "abc" or "1.5", and that case is caught below.
					if (Interpreter.toInt(arg) != 0) {
						result = true;
					}
				}
				catch (NumberFormatException e) {
					// non-numeric strings keep the result from above
				}
			}
		}

		return result;
	}

	public static int toInt(Object arg) {
		int result = 0;

		if (arg instanceof Integer) {
			result = ((Integer)arg).intValue();
		}

		else {

			if (arg instanceof Boolean) {

				if (((Boolean)arg).booleanValue()) {
					result = 1;
				}
			}

			else {

				if (arg instanceof Character) {
					result = (((Character)arg).charValue());
				}

				else {

					if (arg instanceof String) {
						result = Integer.parseInt((String)arg);
					}

					else {

						try {
							// Java narrows out-of-range doubles, so 1e12 becomes Integer.MAX_VALUE
							// and NaN becomes 0.
							result = (int)Math.floor(Interpreter.toDouble(arg));
						}
						catch (Exception e) {
						}
					}
				}
			}
		}

		return result;
	}

	/** The script's equality: the second value is converted to the first one's type. */
	private static boolean valuesEqual(Object op1, Object op2) {
		// Conversion follows op1's type, so operand order matters: Double 2.0 against "2" parses
		// "2" and is equal, but "2" against Double 2.0 compares "2" with "2.0" and is not.
		boolean equal = false;

		if (op1 instanceof String) {
			equal = ((String)op1).equals(op2.toString());
		}

		else {

			if (op1 instanceof Integer) {
				equal = (((Integer)op1).intValue() == Interpreter.toInt(op2));
			}

			else {

				if (op1 instanceof Double) {
					equal = (((Double)op1).doubleValue() == Interpreter.toDouble(op2));
				}

				else {

					if (op1 instanceof Boolean) {
						equal = (((Boolean)op1).booleanValue() == Interpreter.toBoolean(op2));
					}

					else {
						// Other types fall back to equals, so a Character matches only an equal
						// Character.
						equal = op1.equals(op2);
					}
				}
			}
		}

		return equal;
	}

	/**
	 * Double as is, Boolean as 1.0 or 0.0, Character as its code, anything else parsed from its
	 * toString. Unparsable text and null both give 0.0 because the parse exception is swallowed.
	 */
	public static double toDouble(Object arg) {
		double result = 0.0;

		if (arg instanceof Double) {
			result = ((Double)arg).doubleValue();
		}

		else {

			if (arg instanceof Boolean) {

				if (((Boolean)arg).booleanValue()) {
					result = 1.0;
				}
			}

			else {

				if (arg instanceof Character) {
					result = (double)(((Character)arg).charValue());
				}

				else {

					try {
						result = Double.parseDouble(arg.toString());
					}
					catch (Exception e) {
					}
				}
			}
		}

		return result;
	}

	//
	// Generic call to get the value of an object attribute
	//
	public final Object getObjectValue(Object object, String attribute, ScriptContext scriptContext) {
		return null;
	}

	//
	// Called whenever an object attribute is changed
	//
	public final void setObjectValue(Object object, String attribute, Object value, ScriptContext scriptContext) {
	}

	//
	// Called whenever an attribute is queried
	//
	public final Object getScriptValue(String target, String attribute, ScriptContext scriptContext) throws ScriptException {
		Object result = null;

		if (target.equals(Interpreter.tracingKey)) {
			result = new Boolean(this.tracing);
		}

		else {
			result = super.getScriptValue(target, attribute, scriptContext);
		}

		return result;
	}

	private Object evaluateNode(ContextNode context, Item item) {
		Object result = null;

		// The context keeps the line of the most recently started statement, minus one, for
		// throwError and reportError messages; expressions do not update it.
		context.setLine(item.getLine() - 1);

		// Each case leaves result null to let the enclosing block go on, or sets it non-null to
		// stop enclosing blocks and loops; if, loop and switch statements pass up whatever their
		// body produced.
		switch (item.getKind()) {

		// { statements }

		case 1 :
			{
			result = this.evaluateBlock(context, (ContainerNode)item);
			}
			;
			break;

		// if (x == y) {
		//   y = -x
		// }
		// else {
		//   y = x
		// }

		case 2 :
			{

			MenuItem use = (MenuItem)item;

			// Any value works as a condition through toBoolean, so the string "true" or a nonzero
			// Integer selects the then branch.
			if (Interpreter.toBoolean(this.evaluateExpression(context, use.condition))) {

				if (use.thenBody != null) {
					result = this.evaluateNode(context, use.thenBody);
				}
			}

			else {

				if (use.elseBody != null) {
					result = this.evaluateNode(context, use.elseBody);
				}
			}
			}
			;
			break;

		// while (x != y) {
		//   x = x * 2
		// }

		case 3 :
			{
			result = this.evaluateWhile(context, (IndexedItem)item);
			}
			;
			break;

		// return x

		case 4 :
			{
			WidgetGridCell use = (WidgetGridCell)item;
			// A bare return yields the NULL_VALUE marker rather than Java null, which is what
			// makes evaluateBlock and the loops stop on it.
			Object value = Interpreter.NULL_VALUE;

			if (use.value != null) {
				value = this.evaluateExpression(context, use.value);
			}

			return value;
			}

		// x = 1

		case 5 :
			{

			MacroStatement use = (MacroStatement)item;

			// The right-hand side is evaluated before the target is resolved, so its side effects
			// happen first and an '@' target name sees their results.
			Object value = this.evaluateExpression(context, use.value);

			// Only the last path part is assigned to; for longer paths the earlier parts are
			// walked by evaluateReference to find the object holding it.
			TypedName target = (TypedName)use.target.parts.elementAt(use.target.parts.size() - 1);
			String name = this.resolveString(context, target.name);

			if (use.target.parts.size() == 1) {

				if (name.equals("self")) {

					try {

						// self[x] = 1

						if (target.index != null) {
							// On self, an index writes into the data object through setIndexed,
							// while an attribute goes to setAttributeValue with no field name.
							this.setIndexed(context, context.getData(), target.index, use.attribute, value);
						}

						// attribute on self

						else {
							this.setAttributeValue(context, context.getData(), null, use.attribute, value);
						}
					}

					catch (Exception e) {
						this.reportError(context, StringHelper.concat4(StringReplacer.fillTemplate("Could not set attribute \"$1\" on class \"$2\"", use.attribute, context.getData().getClass().getName()), " (", e.toString(), ")"), e);
					}
				}

				else {
					Object data = context.getData();

					try {

						// xyz[x] = 1

						if (target.index != null) {
							// The named object is read first and the index is written into it, so
							// list[2] = v changes an element of list, not list itself.
							data = this.evaluateName(context, name, null, null);
							this.setIndexed(context, data, target.index, use.attribute, value);
						}

						else {

							// attribute on abc

							if (use.attribute != null) {
								this.setAttributeValue(context, context.getData(), name, use.attribute, value);
							}

							// x = 1

							else {
								this.setAttributeValue(context, context.getData(), name, use.attribute, value);
							}
						}
					}

					catch (ScriptException e) {
						// A ScriptException from the data object's setScriptValue stores the value
						// as a local in the per-run properties instead, so a plain x = 1 still
						// takes effect.
						context.getProperties().put(name, value);
					}

					catch (Exception e) {
						this.reportError(context, StringHelper.concat4(StringReplacer.fillTemplateWithThird("Could not set field \"$1:$2\" on class \"$3\"", name, use.attribute, data.getClass().getName()), " (", e.toString(), ")"), e);
					}
				}
			}

			else {

				// abc.x.y.z[1] = 1

				Object data = this.evaluateReference(context, use.target);

				try {

					// data holds the object named by every part but the last. With an index, the
					// last part is read from it and then indexed into; otherwise the value is set
					// on it directly.
					if (target.index != null) {
						data = this.getAttributeValue(context, data, name, null);
						this.setIndexed(context, data, target.index, use.attribute, value);
					}

					else {
						this.setAttributeValue(context, data, name, use.attribute, value);
					}
				}

				catch (Exception e) {
					this.reportError(context, StringHelper.concat4(StringReplacer.fillTemplateWithThird("Could not set field \"$1:$2\" on class \"$3\"", name, use.attribute, data.getClass().getName()), " (", e.toString(), ")"), e);
				}
			}
			}
			;
			break;

		// x.y.z() as a statement, the returned value is discarded

		case 6 :
			{

			// The call's value is not kept, so result stays null and the enclosing block carries
			// on.
			PathNode use = ((TypedComponent)item).path;
			TypedName target = (TypedName)use.parts.elementAt(use.parts.size() - 1);
			String name = target.name;

			if (use.parts.size() == 1) {
				this.invokeMethod(context, context.getData(), name, target.index, use.attribute, target.arguments);
			}

			else {
				this.invokeMethod(context, this.evaluateReference(context, use), name, target.index, use.attribute, target.arguments);
			}
			}
			;
			break;

		// run the first clause whose value equals the subject, else the else branch

		case 35 :
			{
			result = this.evaluateSwitch(context, (IfChainStatement)item);
			}
			;
			break;

		// for (variable on source) {
		//   x = x * 2
		// }

		case 38 :
			{
			result = this.evaluateForEach(context, (ForEachNode)item);
			}
			;
			break;

		// for (variable = 0 to 100) {
		//   x = x * 2
		// }

		case 41 :
			{
			// The loop variable may use '@' indirection; start, end and step are each evaluated
			// once, before the loop, and converted with toInt.
			ForNode use = (ForNode)item;
			String var = this.resolveString(context, use.variable.name);

			int start = Interpreter.toInt(this.evaluateExpression(context, use.start));

			int end = Interpreter.toInt(this.evaluateExpression(context, use.end));

			int increment = 1;

			if (use.step != null) {
				increment = Interpreter.toInt(this.evaluateExpression(context, use.step));
			}

			// The end is exclusive and the step's sign must match the direction: 0 to 10 step 3
			// gives 0, 3, 6, 9; 10 to 0 step -4 gives 10, 6, 2; equal start and end run nothing; 0
			// to 10 step -1, or a zero step, raises an error.
			if (end != start) {

				if (increment > 0) {

					if (end > start) {

						for (int i = start; i < end; i += increment) {
							// The variable is rewritten from i on each pass, so changes made by
							// the body do not affect the count, and it keeps its last value after
							// the loop.
							context.getProperties().put(var, new Integer(i));

							if (use.body != null) {

								// A non-null body result, such as from a return, ends the loop and
								// becomes the statement's result.
								if ((result = this.evaluateNode(context, use.body)) != null) {
									break;
								}
							}
						}
					}

					else {
						this.throwError(context, "End value is not greater than the start value in a for statement");
					}
				}

				else {

					if (increment < 0) {

						if (start > end) {

							for (int i = start; i > end; i += increment) {
								context.getProperties().put(var, new Integer(i));

								if (use.body != null) {

									if ((result = this.evaluateNode(context, use.body)) != null) {
										break;
									}
								}
							}
						}

						else {
							this.throwError(context, "Start value is not greater than the end value in a for statement");
						}
					}

					else {
						this.throwError(context, "Cannot use a zero step increment in a for statement");
					}
				}
			}

			// Else end = start, fall through and do nothing
			}
			;
			break;

		case 42 :
			{
			result = null;
			}
			;
			break;

		}

		return result;
	}

	private Object evaluateBlock(ContextNode context, ContainerNode block) {
		Object result = null;

		int n = block.children.size();

		for (int i = 0; i < n; i++) {
			Item item = (Item)block.children.elementAt(i);

			// The first statement that yields a non-null value stops the block and its value is
			// passed up, which is how a return inside nested blocks reaches run.
			if ((result = this.evaluateNode(context, item)) != null) {
				break;
			}
		}

		return result;
	}

	public final void setVariable(String name, Object arg) {

		// Writers take the same lock as the synchronized lookup in evaluateName.
		synchronized (this.variables) {
			this.variables.put(name, arg);
		}
	}

	public final void removeVariable(String name) {

		synchronized (this.variables) {
			this.variables.remove(name);
		}
	}

	private Object evaluateWhile(ContextNode context, IndexedItem item) {

		Object result = null;

		// The condition is re-evaluated before each pass; the loop ends when it is false or when
		// the body yields a non-null value, which is returned.
		while (result == null && Interpreter.toBoolean(this.evaluateExpression(context, item.condition))) {

			if (item.body != null) {
				result = this.evaluateNode(context, item.body);
			}
		}

		return result;
	}

	private Object evaluateForEach(ContextNode context, ForEachNode item) {

		Object result = null;

		// The variable name is resolved once, before the iterable is evaluated.
		String var = this.resolveString(context, item.variable.name);

		Object arg = this.evaluateExpression(context, item.iterable);

		// Only ScriptBridge values can be iterated. With a source name, the iterator comes from
		// findObject for that name; otherwise it comes from getRootObject.
		if (arg instanceof ScriptBridge) {
			Object object = null;
			EntryIterator iterator = null;

			// for (x in items.values)
			if (item.source != null) {
				iterator = ((ScriptBridge)arg).findObject(item.source.name);
			}

			// for (x in data.items)
			else {
				iterator = ((ScriptBridge)arg).getRootObject();
			}

			if (iterator != null) {

				// Iteration ends at the first null from next, so a null element never reaches the
				// body; a non-null body result also ends it.
				while (result == null && (object = iterator.next()) != null) {
					// Each element is stored in the per-run properties under the loop variable and
					// stays there after the loop.
					context.getProperties().put(var, object);

					if (item.body != null) {
						result = this.evaluateNode(context, item.body);
					}
				}
			}

			else {
				this.throwError(context, "Object could not create an iterator, in a foreach statement");
			}
		}

		else {
			this.throwError(context, "Cannot apply foreach to a non-executable object");
		}

		return result;
	}

	private Object evaluateSwitch(ContextNode context, IfChainStatement item) {

		Object result = null;

		// The subject is evaluated once, and clause conditions only until one matches, so later
		// clauses' side effects do not happen.
		Object subject = this.evaluateExpression(context, item.subject);

		ElseIfClause target = null;

		for (int i = 0; i < item.clauses.children.size(); i++) {
			ElseIfClause use = (ElseIfClause)item.clauses.children.elementAt(i);

			Object value = this.evaluateExpression(context, use.condition);

			// Matching uses plain equals with no conversion, unlike the == operator, so Integer 1
			// matches neither Double 1.0 nor the string "1".
			if ((subject == null && value == null) || (subject != null && subject.equals(value))) {
				target = use;

				break;
			}
		}

		if (target != null) {
			result = this.evaluateNode(context, target.body);
		}

		else {

			if (item.elseBranch != null) {
				result = this.evaluateNode(context, item.elseBranch.body);
			}
		}

		return result;
	}

	// A name starting with '@' is replaced by the value of the named field
	private String resolveString(ContextNode context, String name) {

		// A leading '@' makes the rest a name to look up, and the found value's text becomes the
		// name: if property p holds "total", "@p" resolves to "total". evaluateName resolves its
		// own name again, so "@@p" goes through two lookups.
		if (name.length() > 0 && name.charAt(0) == '@') {
			name = name.substring(1, name.length());
			Object value;

			if ((value = this.evaluateName(context, name, null, null)) != null) {
				name = value.toString();
			}
		}

		return name;
	}

	private Object evaluateName(ContextNode context, String name, BaseLayer indexExpression, String attribute) {

		Object result = null;

		// An empty name, including one that '@' resolves to empty text, gives null.
		if ((name = this.resolveString(context, name)).length() > 0) {

			// null, self, true and false are checked before any property or variable, so a
			// property with one of these names cannot be read by it.
			if (name.equals("null")) {
				result = Interpreter.NULL_VALUE;
			}

			else {

				//
				// 'self' is special, can be used to call methods on this object
				//
				if (name.equals("self")) {

					// Attribute or index on 'self'
					if (attribute != null || indexExpression != null) {

						// self[3]
						if (indexExpression != null) {
							result = this.getIndexed(context, context.getData(), indexExpression, attribute);
						}

						else {
							result = this.getAttributeValue(context, context.getData(), null, attribute);
						}
					}

					else {
						result = context.getData();
					}
				}

				else if (name.equals("true")) {
					result = Interpreter.TRUE;
				}

				else if (name.equals("false")) {
					result = Interpreter.FALSE;
				}

				else {
					// Per-run properties come first. When the name is absent there, the current
					// data object is tried if there is one, and the interpreter variables are
					// tried when there is none or when that lookup throws.
					result = context.getProperties().get(name);

					//
					// Failed to find easy field to return, try other ways
					//
					if (result == null) {

						try {

							// Look for attribute as a field on the current data
							if (context.getData() != null) {

								// x[3]
								if (indexExpression != null) {
									result = this.getIndexedAttribute(context, context.getData(), name, indexExpression, attribute);
								}

								// x
								else {
									// For a data object that is not a ScriptBridge,
									// getAttributeValue checks the same properties again and
									// returns the NULL_VALUE marker, so an unknown name reads as
									// null rather than failing.
									result = this.getAttributeValue(context, context.getData(), name, attribute);
								}
							}

							// Look for the attribute as defined in the script scope (variables)
							else {

								synchronized (this.variables) {
									result = this.getAttributeValue(context, this.variables.get(name), null, attribute);
								}

								if (result == null) {
									this.throwError(context, StringReplacer.replaceAll("Field \"$1\" not found", "$1", name));
								}

								else {

									if (attribute != null || indexExpression != null) {

										if (indexExpression != null) {
											result = this.getIndexed(context, result, indexExpression, attribute);
										}

										else {
											result = this.getAttributeValue(context, result, null, attribute);
										}
									}
								}
							}
						}

						catch (Exception e) {
							// Any failure in the lookups above falls back to the interpreter
							// variables, read here without taking the table's lock; the original
							// error is reported with the name only when this also misses.
							result = this.variables.get(name);

							if (result == null) {
								this.reportError(context, StringHelper.concat4(StringReplacer.replaceAll("Field \"$1\" not found", "$1", name), " (", e.toString(), ")"), e);
							}

							else {

								if (attribute != null || indexExpression != null) {

									if (indexExpression != null) {
										result = this.getIndexed(context, result, indexExpression, attribute);
									}

									else {
										result = this.getAttributeValue(context, result, null, attribute);
									}
								}
							}
						}
					}

					// Attribute on field
					else {

						// A value found in the properties can still be indexed or have an
						// attribute read from it.
						if (attribute != null || indexExpression != null) {

							if (indexExpression != null) {
								result = this.getIndexed(context, result, indexExpression, attribute);
							}

							else {
								result = this.getAttributeValue(context, result, null, attribute);
							}
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Reads the named field from object, then applies the index and any attribute to that field's
	 * value: for items[2] it fetches items, then element 2.
	 */
	private Object getIndexedAttribute(ContextNode context, Object object, String name, BaseLayer indexExpression, String attribute) {
		Object result = object;

		result = this.getAttributeValue(context, result, name, null);
		result = this.getIndexed(context, result, indexExpression, attribute);

		return result;
	}

	private Object getIndexed(ContextNode context, Object object, BaseLayer indexExpression, String attribute) {
		Object result = object;

		// The index is evaluated before the target's type is checked, so its side effects happen
		// even when indexing then fails.
		Object index = this.evaluateExpression(context, indexExpression);

		// A ScriptBridge gets the raw index value; only a Java array converts it with toInt, so
		// the string "2" selects element 2.
		if (result instanceof ScriptBridge) {
			result = ((ScriptBridge)result).getObjectValue(index, attribute, context.getContext());
		}

		else {

			// Java array of objects
			if (result.getClass().isArray()) {

				if (attribute == null) {
					result = ((Object[])result)[Interpreter.toInt(index)];
				}

				else {
					this.throwError(context, "Attributes are not supported on Java arrays");
				}
			}

			else {
				this.throwError(context, "Array index only supported on Executable objects or Java arrays");
			}
		}

		// A null element or bridge result becomes the NULL_VALUE marker.
		if (result == null) {
			result = Interpreter.NULL_VALUE;
		}

		return result;
	}

	/**
	 * With an attribute, the object must be a ScriptBridge. With only a name, a ScriptBridge is
	 * asked for that name, while for any other object the name is looked up in the per-run
	 * properties. With neither, the object itself is returned. Java null becomes NULL_VALUE.
	 */
	private Object getAttributeValue(ContextNode context, Object object, String name, String attribute) {
		Object result = object;

		if (name != null) {
			// Field names go through '@' indirection here as well.
			name = this.resolveString(context, name);
		}

		if (attribute != null) {

			if (object instanceof ScriptBridge) {

				try {
					result = ((ScriptBridge)object).getScriptValue(name, attribute, context.getContext());
				}

				catch (Exception e) {
					this.throwError(context, StringHelper.concat4(StringReplacer.replaceAll("Attribute \"$1\" not found", "$1", attribute), " (", e.toString(), ")"));
				}
			}

			else {
				this.throwError(context, "Attributes not supported on non-Executable objects");
			}
		}

		else {

			// Field name
			if (name != null) {

				//
				// If data is an Executable, ask the object for its named attribute
				//
				if (object instanceof ScriptBridge) {

					try {
						result = ((ScriptBridge)object).getScriptValue(name, attribute, context.getContext());
					}

					catch (Exception e) {
						// A bridge failure on a plain field is rethrown with only its message
						// text; evaluateName catches it and tries the variables table.
						throw new RuntimeException(e.getMessage());
					}
				}

				//
				// Else look the name up in the context properties
				//
				else {

					try {
						result = context.getProperties().get(name);
					}

					catch (Exception e) {
						this.throwError(context, StringHelper.concat4(StringReplacer.replaceAll("Field \"$1\" not found", "$1", name), " (", e.toString(), ")"));
					}
				}
			}
		}

		if (result == null) {
			result = Interpreter.NULL_VALUE;
		}

		return result;
	}

	private void setAttributeValue(ContextNode context, Object object, String name, String attribute, Object value) throws ScriptException {

		// Mirrors getAttributeValue. An attribute needs a ScriptBridge; a plain name goes to the
		// bridge, or into the per-run properties for other objects, which is how ordinary script
		// locals are created. A ScriptException from the bridge goes to the caller.
		if (attribute != null) {

			if (object instanceof ScriptBridge) {
				((ScriptBridge)object).setScriptValue(name, attribute, value, context.getContext());
			}

			else {
				this.throwError(context, "Attributes not supported on non-Executable objects");
			}
		}

		else {

			//
			// If data is an Executable, set named attribute
			//
			if (object instanceof ScriptBridge) {
				((ScriptBridge)object).setScriptValue(name, attribute, value, context.getContext());
			}

			//
			// Else store the value in the context properties
			//
			else {
				context.getProperties().put(name, value);
			}
		}
	}

	private void setIndexed(ContextNode context, Object object, BaseLayer indexExpression, String attribute, Object value) {

		// The index is evaluated first. A ScriptBridge receives it unconverted through
		// setObjectValue, while a Java array stores value at toInt of it.
		Object index = this.evaluateExpression(context, indexExpression);

		if (object instanceof ScriptBridge) {
			((ScriptBridge)object).setObjectValue(index, attribute, value, context.getContext());
		}

		else {

			// Java array of objects
			if (object.getClass().isArray()) {

				if (attribute == null) {
					((Object[])object)[Interpreter.toInt(index)] = value;
				}

				else {
					this.throwError(context, "Attributes not supported on non-Executable objects");
				}
			}

			else {
				this.throwError(context, "Array index only supported on Executable objects or Java arrays");
			}
		}
	}

	private Object evaluateReference(ContextNode context, PathNode model) {

		Object result = null;

		// The first part is resolved against the current data: with arguments it is a call on the
		// data object, otherwise a name lookup that may carry an index.
		TypedName target = (TypedName)model.parts.elementAt(0);

		String name = this.resolveString(context, target.name);

		Object object = null;

		// self().x
		if (target.arguments != null) {
			object = this.invokeMethod(context, context.getData(), name, target.index, null, target.arguments);
		}

		// self.x.y.z
		else {
			object = this.evaluateName(context, name, target.index, null);
		}

		// Skip the last bit of the name, it will be processed by the calling function
		for (int i = 1; i < model.parts.size() - 1; i++) {
			// The middle parts are each applied to the previous result as a call, an indexed field
			// or a plain field. For a.b.c.d this walks a, then b, then c, and returns c, leaving d
			// to the caller; for a two-part path only the first part is evaluated.
			target = (TypedName)model.parts.elementAt(i);
			name = this.resolveString(context, target.name);

			if (target.arguments != null) {
				object = this.invokeMethod(context, object, name, target.index, null, target.arguments);
			}

			else {

				if (target.index != null) {
					object = this.getIndexedAttribute(context, object, name, target.index, null);
				}

				else {
					object = this.getAttributeValue(context, object, name, null);
				}
			}
		}

		result = object;

		return result;
	}

	/**
	 * Evaluates the arguments, calls name on a ScriptBridge, optionally indexes the returned
	 * value, and never returns Java null. Failures become a RuntimeException through reportError,
	 * which also logs them.
	 */
	private Object invokeMethod(ContextNode context, Object object, String name, BaseLayer index, String attribute, Arguments arguments) {

		Object result = null;

		name = this.resolveString(context, name);

		Object[] argumentValues = null;

		// With no argument list, or an empty one, the callee receives a null array rather than an
		// empty one.
		if (arguments != null && arguments.items.size() > 0) {
			argumentValues = new Object[arguments.items.size()];
		}

		// Set the arguments
		if (arguments != null && arguments.items != null) {

			// Arguments are evaluated left to right before the receiver is checked, so their side
			// effects happen even when the call then fails.
			for (int i = 0; i < arguments.items.size(); i++) {
				argumentValues[i] = this.evaluateExpression(context, (BaseLayer)arguments.items.elementAt(i));
			}
		}

		if (this.tracing) {
			Log.log(StringHelper.concat4("Interpreter: ", object.getClass().getName(), "::" + name, "()\n"));
		}

		// Errors raised in this block, including those from throwError, are caught by the handlers
		// below and rethrown through reportError.
		try {

			// Call through to an executable object
			if (object instanceof ScriptBridge) {
				result = ((ScriptBridge)object).callMethod(name, argumentValues, context.getContext());
			}

			else {
				this.throwError(context, StringReplacer.fillTemplate("Could not call method \"$1\" on class \"$2\"", name, object.getClass().getName()));
			}

			// Array index indirection on a method call
			if (index != null) {
				// An index after a call, as in items()[0], is applied to the returned value: a
				// bridge gets the raw index with the attribute, while an array is read at toInt of
				// the index.
				Object indexValue = this.evaluateExpression(context, index);

				if (result instanceof ScriptBridge) {
					result = ((ScriptBridge)result).getObjectValue(indexValue, attribute, context.getContext());
				}

				else {

					// Java array of objects
					if (result.getClass().isArray()) {
						result = ((Object[])result)[Interpreter.toInt(indexValue)];
					}

					else {
						this.throwError(context, "Array index only supported on Executable objects or Java arrays");
					}
				}
			}
		}

		catch (AppException e) {
			this.reportError(context, StringHelper.concat4(StringReplacer.fillTemplate("Could not call method \"$1\" on class \"$2\"", name, object.getClass().getName()), " (", e.toString(), ")"), e);
		}

		catch (Exception e) {
			this.reportError(context, e.toString(), e);
		}

		if (this.tracing) {
			Log.log("Interpreter: " + name + "() returns " + (result != null ? result.toString() : "null") + "\n");
		}

		if (result == null) {
			result = Interpreter.NULL_VALUE;
		}

		return result;
	}

	private Object evaluateExpression(ContextNode context, BaseLayer expression) {

		Object result = null;

		// Literals and names are handled here; every other kind is treated as an operator node
		// whose first operand is evaluated before the operator is examined.
		switch (expression.getKind()) {

		// integer literal
		case 24 :
			{
			try {
				// Text that does not parse as an int, such as "3000000000" which overflows,
				// becomes ZERO instead of raising an error.
				result = new Integer(Integer.parseInt(((TaggedItem)expression).text));
			}
			catch (Exception e) {
				result = Interpreter.ZERO;
			}
			}
			;
			break;

		// real literal
		case 25 :
			{
			result = Double.valueOf(((TaggedItem)expression).text);
			}
			;
			break;

		// string literal
		case 26 :
			{
			result = ((TaggedItem)expression).text;
			}
			;
			break;

		// character literal
		case 32 :
			{
			// Only the first character of the literal text is used.
			result = new Character(((TaggedItem)expression).text.charAt(0));
			}
			;
			break;

		// name, field or method call reference
		case 29 :
			{

			PathNode model = (PathNode)expression;

			// The last part is evaluated here. A single part is read or called against the current
			// data; a longer path has its earlier parts resolved by evaluateReference first.
			TypedName target = (TypedName)model.parts.elementAt(model.parts.size() - 1);
			String name = target.name;

			// x
			if (model.parts.size() == 1) {

				// x(...)
				if (target.arguments != null) {
					result = this.invokeMethod(context, context.getData(), name, target.index, model.attribute, target.arguments);
				}

				else {
					result = this.evaluateName(context, name, target.index, model.attribute);
				}
			}

			// x.y + z.foo()
			else {
				// The last part's '@' name is resolved before the earlier parts are evaluated.
				String resolvedName = this.resolveString(context, name);

				Object parent = this.evaluateReference(context, model);

				// x.y.z(...)
				if (target.arguments != null) {
					result = this.invokeMethod(context, parent, resolvedName, target.index, model.attribute, target.arguments);
				}

				// x.y.z
				else {

					// x.y.z[1]
					if (target.index != null) {
						result = this.getIndexedAttribute(context, parent, resolvedName, target.index, model.attribute);
					}

					else {
						result = this.getAttributeValue(context, parent, resolvedName, model.attribute);
					}
				}
			}
			}
			;
			break;

		default :
			{
			BinaryBlock block = (BinaryBlock)expression;

			Object op1;
			// op1 comes first for every operator, so for and/or the left side is always evaluated.
			op1 = this.evaluateExpression(context, block.first);

			switch (expression.getKind()) {

			// not
			case 21 :
				{
				// Any value counts through toBoolean, and the result is always the shared TRUE or
				// FALSE.
				result = (Interpreter.toBoolean(op1) ? Interpreter.FALSE : Interpreter.TRUE);
				}
				;
				break;

			// unary minus
			case 20 : 
				{
				if (op1 != null) {

					// A Double keeps its type; anything else goes through toInt, so negating the
					// string "5" gives Integer -5 and negating Boolean true gives -1.
					if (op1 instanceof Double) {
						result = new Double(-((Double)op1).doubleValue());
					}

					else {
						result = new Integer(-Interpreter.toInt(op1));
					}
				}

				else {
					result = null;
				}
				}
				;
				break;

			// and
			case 10 : 
				{
				// Java's && skips the right operand when the left is false, and || skips it when
				// the left is true.
				result = ((Interpreter.toBoolean(op1) && Interpreter.toBoolean(this.evaluateExpression(context, block.second))) ? Interpreter.TRUE : Interpreter.FALSE);
				}
				;
				break;

			// or
			case 9 : 
				{
				result = ((Interpreter.toBoolean(op1) || Interpreter.toBoolean(this.evaluateExpression(context, block.second))) ? Interpreter.TRUE : Interpreter.FALSE);
				}
				;
				break;

			// equals
			case 11 :
				{
				// A Java null right operand makes == false, and != true, without calling
				// valuesEqual.
				Object op2 = this.evaluateExpression(context, block.second);
				result = Interpreter.FALSE;

				if (op2 != null) {

					boolean equal = Interpreter.valuesEqual(op1, op2);

					if (equal) {
						result = Interpreter.TRUE;
					}
				}
				}
				;
				break;

			// not equals
			case 37 :
				{
				Object op2 = null;

				if ((op2 = this.evaluateExpression(context, block.second)) != null && Interpreter.valuesEqual(op1, op2)) {
					result = Interpreter.FALSE;
				}

				else {
					result = Interpreter.TRUE;
				}
				}
				;
				break;

			// string concatenation, null operands count as empty
			case 14 :
				{
				// Numbers join as text, so 1 and 2 give "12" rather than 3.
				String first = "";

				if (op1 != null) {
					first = op1.toString();
				}

				Object op2 = this.evaluateExpression(context, block.second);
				String second = "";

				if (op2 != null) {
					second = op2.toString();
				}

				result = first + second;
				}
				;
				break;

			// arithmetic and comparison
			default :
				{
				Object op2 = this.evaluateExpression(context, block.second);

				// If either operand is Java null, arithmetic and comparisons yield null rather
				// than raising an error.
				if (op1 != null && op2 != null) {

					// Integer math is used only when both operands are Integer; any other mix is
					// computed in doubles. So 7/2 gives Integer 3, 7/2.0 gives Double 3.5, and
					// "7"/2 gives 3.5.
					boolean integers = (op1 instanceof Integer && op2 instanceof Integer);

					if (integers) {

						int value1 = Interpreter.toInt(op1);
						int value2 = Interpreter.toInt(op2);

						switch (expression.getKind()) {

						// add
						case 15 :
							{
							// int addition wraps on overflow: Integer.MAX_VALUE + 1 gives
							// Integer.MIN_VALUE.
							result = new Integer(value1 + value2);
							}
							;
							break;

						// subtract
						case 16 :
							{
							result = new Integer(value1 - value2);
							}
							;
							break;

						// multiply
						case 17 :
							{
							result = new Integer(value1 * value2);
							}
							;
							break;

						// divide
						case 18 :
							{

							if (value2 != 0) {
								// Integer division truncates toward zero, so -7/2 gives -3.
								result = new Integer((int)(((long)value1) / value2));
							}

							else {
								result = new Integer(0); 
								this.throwError(context, "Divide by zero error");
							}
							}
							;
							break;

						// remainder
						case 19 :
							{
							// Java's % keeps the dividend's sign, so -7 % 2 gives -1.
							result = new Integer(value1 % value2); 
							}
							;
							break;

						// less than
						case 12 :
							{
							result = (value1 < value2 ? Interpreter.TRUE : Interpreter.FALSE);
							}
							;
							break;

						// less than or equal
						case 39 :
							{
							result = (value1 <= value2 ? Interpreter.TRUE : Interpreter.FALSE);
							}
							;
							break;

						// greater than
						case 13 :
							{
							result = (value1 > value2 ? Interpreter.TRUE : Interpreter.FALSE);
							}
							;
							break;

						// greater than or equal
						case 40 :
							{
							result = (value1 >= value2 ? Interpreter.TRUE : Interpreter.FALSE);
							}
							;
							break;

						}
					}

					else {
						double value1 = Interpreter.toDouble(op1);
						double value2 = Interpreter.toDouble(op2);

						switch (expression.getKind()) {

						// add
						case 15 :
							{
							result = new Double(value1 + value2);
							}
							;
							break;

						// subtract
						case 16 :
							{
							result = new Double(value1 - value2);
							}
							;
							break;

						// multiply
						case 17 :
							{
							result = new Double(value1 * value2);
							}
							;
							break;

						// divide
						case 18 :
							{

							// A divisor of 0.0 or -0.0 raises the divide-by-zero error instead of
							// giving infinity.
							if (value2 != 0.0) {
								result = new Double(value1 / value2);
							}

							else {
								result = new Integer(0); 
								this.throwError(context, "Divide by zero error");
							}
							}
							;
							break;

						// remainder
						case 19 :
							{
							// Floating remainder keeps the fraction: 7.5 % 2 gives 1.5.
							result = new Double(value1 % value2); 
							}
							;
							break;

						// less than
						case 12 :
							{
							result = (value1 < value2 ? Interpreter.TRUE : Interpreter.FALSE);
							}
							;
							break;

						// less than or equal
						case 39 :
							{
							result = (value1 <= value2 ? Interpreter.TRUE : Interpreter.FALSE);
							}
							;
							break;

						// greater than
						case 13 :
							{
							result = (value1 > value2 ? Interpreter.TRUE : Interpreter.FALSE);
							}
							;
							break;

						// greater than or equal
						case 40 :
							{
							result = (value1 >= value2 ? Interpreter.TRUE : Interpreter.FALSE);
							}
							;
							break;

						}
					}
				}

				else {
					result = null;
				}
				}
				;
				break;

			}
			}
			;
			break;

		}

		return result;
	}

	/**
	 * Wraps the script text in a Resource for TemplateParser and parses its statements as the body
	 * of a new FunctionNode, whose argument names come from the arguments vector.
	 */
	private Item parse(String name, Vector arguments, String script, ScriptContext scriptContext) {
		Item component = null;

		try {
			Resource resource = new Resource(script);
			TemplateParser parser = new TemplateParser(resource);
			FunctionNode function = new FunctionNode(0);

			// Typed arguments
			for (int i = 0; i < arguments.size(); i++) {
				// Names are taken in order, each element must be a String, and run later binds
				// values to them by the same positions.
				function.arguments.add(new TypedName(0, (String)arguments.elementAt(i), null, null));
			}

			try {
				function.body = parser.parseStatements();
				component = function;
			}
			catch (ScriptError e) {
				// A parse error is rethrown with " in " and the script name appended, then passes
				// through the outer catch like any other throwable.
				throw new ScriptError(StringHelper.concat3(String.valueOf(e.getMessage()), " in ", name));
			}
		}
		catch (Throwable e) {
			// sneakyThrow itself throws e; the throw keyword only tells the compiler this path
			// ends here.
			throw Interpreter.<RuntimeException>sneakyThrow(e);
		}

		return component;
	}

	//
	// Execute from a script string and an argument list
	//
	public final Result execute(String name, Object data, Vector arguments, String script, Object[] values, ScriptContext scriptContext) {

		Result result = null;

		// The script is parsed on every call, and the parsed node is handed to Result together
		// with run's value.
		Item component = this.parse(name, arguments, script, scriptContext);
		result = new Result(this.run(name, data, component, values, scriptContext), component);

		return result;
	}

	/**
	 * Run a compiled statement list
	 */
	public final Object run(String name, Object data, Item component, Object[] values, ScriptContext scriptContext) {

		Object result = null;

		// A fresh table per run holds arguments and script locals, so locals do not carry over
		// between runs; the variables table is the shared state.
		Hashtable stack = new Hashtable();

		ContextNode context = new ContextNode(name, data, stack, scriptContext);

		try {

			if (component != null) {

				// Compiled function
				if (component.getKind() == 28) {
					FunctionNode function = (FunctionNode)component;

					// Typed arguments
					if (values != null && values.length > 0) {

						// Values bind to argument names by position; extra values are ignored, and
						// argument names left without a value stay unbound.
						for (int i = 0; i < function.arguments.items.size() && i < values.length; i++) {
							TypedName arg = ((TypedName)function.arguments.items.elementAt(i));
							String argName = arg.name;
							Object argValue = values[i];

							// Fill in the arguments
							stack.put(argName, argValue);
						}
					}

					// The result is what the body yielded: null when no statement stopped it,
					// NULL_VALUE for a bare return, otherwise the returned value.
					result = this.evaluateNode(context, function.body);
				}
			}
		}

		finally {
			// The script context is released in every case, including when evaluation throws.
			scriptContext.release();
		}

		return result;
	}

	/**
	 * Always throws, with a message of the form "name: line: message" built from the run name and
	 * the line last set by evaluateNode, for example "calc: 4: Divide by zero error". Without a
	 * context the bare message is used.
	 */
	private void throwError(ContextNode context, String message) {

		if (context != null) {
			StringBuffer buffer = new StringBuffer(context.getName());

			buffer.append(": ");
			buffer.append(new Integer(context.getLine()).toString());
			buffer.append(": ");
			buffer.append(message);

			throw new RuntimeException(buffer.toString());
		}

		else {
			throw new RuntimeException(message);
		}
	}

	private void reportError(ContextNode context, String message, Exception e) {

		// Uses the same message format as throwError but logs the causing exception first; the
		// thrown RuntimeException carries only the text.
		Log.logException(e);

		if (context != null) {
			StringBuffer buffer = new StringBuffer(context.getName());

			buffer.append(": ");
			buffer.append(new Integer(context.getLine()).toString());
			buffer.append(": ");
			buffer.append(message);

			throw new RuntimeException(buffer.toString());
		}

		else {
			throw new RuntimeException(message);
		}
	}

	static String unescape(String string) {
		// Replacements run in the order \n, then \", then \t, so the text a\tb (backslash, t)
		// becomes a, a tab, and b; other backslash sequences are left as they are.
		return Interpreter.replace(Interpreter.replace(Interpreter.replace(string, "\\n", "\n"), "\\\"", "\""), "\\t", "\t");
	}

	/**
	 * Replaces every non-overlapping occurrence of from, scanning left to right, and returns the
	 * original string when there is none. replace("a--b--", "--", "+") gives "a+b+", with no tail
	 * appended because start reaches the length.
	 */
	private static String replace(String string, String from, String to) {
		String result = string;
		int next = 0;
		int start = 0;

		if ((next = string.indexOf(from)) >= 0) {
			StringBuffer buffer = new StringBuffer(string.length());

			while (next >= 0) {
				buffer.append(string.substring(start, next));
				buffer.append(to);
				start = next + from.length();
				next = string.indexOf(from, start);
			}

			if (start < string.length()) {
				buffer.append(string.substring(start));
			}

			result = buffer.toString();
		}

		return result;
	}

	public final void log(String string) {
		Log.log(string);
	}

	public static Object fail() throws ScriptException {
		// Always throws the NO_REFLECTION_ERROR instance and never returns.
		throw NO_REFLECTION_ERROR;
	}

	public final Hashtable getVariables() { 
		// Returns the live table, not a copy, so changes made through it are seen by later name
		// lookups; callers that iterate it can lock on it as setVariable does.
		return this.variables;
	}

	// Rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so any Throwable, checked or not, is thrown as it
		// is, without being declared or wrapped.
		throw (T) thrown;
	}
}

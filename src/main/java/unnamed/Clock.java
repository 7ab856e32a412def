/*
 * Exposes the date and time to scripts as a Calendar snapshot taken at construction and on every
 * update call. The field getters read that snapshot, not the current time, while getElapsed gives
 * the milliseconds from the snapshot to now. callMethod matches names by string comparison and
 * passes any other name to the base interpreter.
 */
package unnamed;

import java.util.Calendar;

/**
 * Date and time for scripts (script object "Clock"): the fields of the time
 * it was created or last updated, and the milliseconds elapsed since then.
 */
public final class Clock extends BaseInterpreter
{
	private Calendar calendar = Calendar.getInstance();
	private long time;

	public Clock()
	{
		update();
	}

	public final void update()
	{
		this.time = System.currentTimeMillis();
		this.calendar.setTime(new java.util.Date(this.time));
	}

	public final Object callMethod(String method, Object[] args, ScriptContext context)
	{
		if (method.equals("update")) { update(); return null; }
		if (method.equals("getElapsed")) return new Integer((int) (System.currentTimeMillis() - this.time));
		if (method.equals("getYear")) return new Integer(this.calendar.get(Calendar.YEAR));
		// Calendar counts months from 0, so 1 is added: January returns 1.
		if (method.equals("getMonth")) return new Integer(this.calendar.get(Calendar.MONTH) + 1);
		if (method.equals("getDay")) return new Integer(this.calendar.get(Calendar.DAY_OF_MONTH));
		if (method.equals("getDayOfWeek")) return new Integer(this.calendar.get(Calendar.DAY_OF_WEEK));
		if (method.equals("getHour")) return new Integer(this.calendar.get(Calendar.HOUR_OF_DAY));
		if (method.equals("getMinute")) return new Integer(this.calendar.get(Calendar.MINUTE));
		if (method.equals("getSecond")) return new Integer(this.calendar.get(Calendar.SECOND));
		if (method.equals("getMillis")) return new Integer(this.calendar.get(Calendar.MILLISECOND));
		return super.callMethod(method, args, context);
	}
}

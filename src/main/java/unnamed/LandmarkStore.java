package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A named store of landmarks for scripts (stands for the JSR-179 LandmarkStore).
 * Stores live in memory for the run of the application; stores of the same
 * name share their landmarks.
 */
public final class LandmarkStore extends BaseInterpreter
{
	/** store name -> Vector of { LandmarkWrapper, String category or null } */
	private static final Hashtable stores = new Hashtable();

	/**
	 * This Vector is shared with every instance opened under the same store name.
	 */
	private Vector entries = null;

	public LandmarkStore(String storeName)
	{
		// A null name shares the store of the empty name.
		String key = storeName == null ? "" : storeName;
		// The lookup and the insertion run under one lock, so two stores opened together under one
		// name share a single Vector.
		synchronized (stores)
		{
			entries = (Vector)stores.get(key);
			if (entries == null)
			{
				entries = new Vector();
				stores.put(key, entries);
			}
		}
	}

	public final Object callMethod(String name, Object[] args, ScriptContext context)
	{
		int hash = name.hashCode();
		try
		{
			// addLandmark(landmark[, category])
			if (hash == "addLandmark".hashCode())
			{
				String category = args.length > 1 && args[1] instanceof String ? (String)args[1] : null;
				// The same landmark can be added once per category, or more than once. A category
				// that is not a String is stored as none.
				entries.addElement(new Object[] { (LandmarkWrapper)args[0], category });
			}
			// deleteLandmark(landmark): out of every category
			else if (hash == "deleteLandmark".hashCode())
			{
				// The loop walks backward so that removing an element does not shift the elements
				// still to be checked. Matching is by identity.
				for (int i = entries.size() - 1; i >= 0; i--)
				{
					if (((Object[])entries.elementAt(i))[0] == args[0]) entries.removeElementAt(i);
				}
			}
			// getLandmarks([category, name]): null matches any
			else if (hash == "getLandmarks".hashCode())
			{
				String category = args != null && args.length > 0 && args[0] instanceof String ? (String)args[0] : null;
				String landmarkName = args != null && args.length > 1 && args[1] instanceof String ? (String)args[1] : null;
				Counter result = new Counter();
				for (int i = 0; i < entries.size(); i++)
				{
					Object[] entry = (Object[])entries.elementAt(i);
					LandmarkWrapper landmark = (LandmarkWrapper)entry[0];
					if ((category == null || category.equals(entry[1]))
						&& (landmarkName == null || landmarkName.equals(landmark.landmark.getName()))
						&& result.indexOf(landmark) < 0)
					{
						result.add(landmark);
					}
				}
				return result;
			}
		}
		catch (Exception e)
		{
			// Any failure, such as a wrong argument type, is printed and the call returns null.
			e.printStackTrace();
		}
		return null;
	}
}

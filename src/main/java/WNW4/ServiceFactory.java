package WNW4;

import unnamed.ObjectFactory;

/**
 * Creates createable components of the launcher.
 */
public final class ServiceFactory extends ObjectFactory {
	private static ObjectFactory instance = null;

	/**
	 * Returns the static instance of this factory.
	 * @return the factory instance
	 */
	public static ObjectFactory getInstance() {
		if (ServiceFactory.instance == null)
			ServiceFactory.instance = new ServiceFactory();
		return ServiceFactory.instance;
	}

	private ServiceFactory() {
		super();
	}

	/**
	 * Creates the object from the arguments provided.
	 * @param arguments
	 *            the first argument is the name of the object to create
	 * @return the created object
	 */
	public final Object create(final Object arguments[]) {
		// Dispatches on the hash code of the name in arguments[0]. Unmatched hashes go to the base
		// factory.
		switch (((String) arguments[0]).hashCode()) {
		case -2099042906:
			return new UrlOpenHandler();
		}
		return super.create(arguments);
	}
}

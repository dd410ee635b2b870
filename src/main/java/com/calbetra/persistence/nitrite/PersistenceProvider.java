package com.calbetra.persistence.nitrite;

import java.io.Serializable;
import java.util.Properties;

/**
 * Persistence provider abstraction to be implemented by concrete database providers. Runtime based (not checked) exceptions are thrown.
 * 
 * @param <P>
 *            The type of the backend persistence provider.
 */
public interface PersistenceProvider<P> extends Serializable {

	/**
	 * Returns the actual persistence provider, used internally by the specific implementation.
	 * 
	 * @return The actual persistence provider, used internally by the specific implementation.
	 */
	P getDatabase();

	/**
	 * Initializes this persistence provider with the given input parameters, which adapt to the concerned implementation.
	 * 
	 * @param properties
	 *            Input parameters adapted to the concerned persistence provider implementation.
	 * @throws PersistenceException
	 *             In case of any problems during the initialization phase.
	 */
	void init(Properties properties) throws PersistenceException;

	/**
	 * Closes this persistence provider and cleans up every used resource.
	 */
	void destroy();

}

/*
 * Mixin that gives persistence classes a logger without declaring a field.
 */
package com.calbetra.services.persistence;

import java.util.logging.Logger;

/**
 * Common behaviour of the classes that work on the persistence layer.
 *
 */
public interface PersistenceService {

	/**
	 * Returns the logger named after the implementing class.
	 * 
	 * @return The logger named after the implementing class.
	 */
	default Logger getLogger() {
		// Looked up on each call; the runtime class, not this interface, names it.
		return Logger.getLogger(getClass().getName());
	}
}

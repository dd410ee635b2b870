package com.calbetra.services;

import com.calbetra.component.eventbus.SerializableEventBus;
import com.calbetra.services.config.Configuration;

import java.util.Locale;

/**
 * A service that an application configures once it is built.
 *
 */
public interface ConfigurableService {

	/**
	 * Configures the service.
	 * 
	 * @param eventBus
	 *            The event bus of the application.
	 * @param configuration
	 *            The configuration of the application.
	 * @param contentVersion
	 *            The content version of the metadata the service builds.
	 * @param locale
	 *            The locale of the application.
	 * @param basePath
	 *            The base path of the cache.
	 */
	void configure(SerializableEventBus eventBus, Configuration configuration, int contentVersion, Locale locale,
			String basePath);

	/**
	 * Sets the locale.
	 * 
	 * @param locale
	 *            The locale.
	 */
	void setLocale(Locale locale);

	/**
	 * Sets the content version of the metadata the service builds.
	 * 
	 * @param contentVersion
	 *            The content version.
	 */
	void setContentVersion(int contentVersion);

	/**
	 * Sets the base path of the cache.
	 * 
	 * @param basePath
	 *            The base path.
	 */
	void setBasePath(String basePath);
}

/*
 * Keeps the state that services are configured from: one event bus made at construction, the
 * configuration, and a locale, session timeout and base path that stay changeable through public
 * setters. The constructor reads the session timeout and base path from the configuration under
 * two fixed keys, so the configuration must hold a decimal integer for the timeout before any
 * subclass can be built.
 */
package com.calbetra.services;

import com.calbetra.component.eventbus.SerializableEventBus;
import com.calbetra.services.config.ApplicationConfiguration;

import java.io.Serializable;
import java.util.Locale;

/**
 * An application: its event bus, configuration, locale, session timeout and base path.
 *
 */
public abstract class Application implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String SESSION_TIMEOUT_KEY = "application.session.timeout";

	private static final String BASE_PATH_KEY = "application.base.path";

	/**
	 * Created once per application and never replaced, so getEventBus always returns the same
	 * instance.
	 */
	private final SerializableEventBus eventBus;
	private final ApplicationConfiguration configuration;
	private Locale locale;
	private int sessionTimeout;
	private String basePath;

	/**
	 * Sets up the event bus, the configuration and the locale, then the session timeout and the
	 * base path from the configuration, through their setters.
	 * 
	 * @param locale
	 *            The locale of the application.
	 * @param configuration
	 *            The configuration of the application.
	 */
	protected Application(Locale locale, ApplicationConfiguration configuration) {
		this.eventBus = new SerializableEventBus();
		this.configuration = configuration;
		// The initial values go through the public setters, so a subclass that overrides them sees
		// these values as well.
		setLocale(locale);
		// A value that is not a decimal integer, such as "30s", makes Integer.parseInt throw
		// NumberFormatException and aborts construction; "30" gives 30.
		setSessionTimeout(Integer.parseInt(configuration.getString(SESSION_TIMEOUT_KEY)));
		// A later setBasePath call replaces this value, as the example does right after
		// construction.
		setBasePath(configuration.getString(BASE_PATH_KEY));
	}

	/**
	 * Returns the event bus.
	 * 
	 * @return The event bus.
	 */
	public SerializableEventBus getEventBus() {
		return eventBus;
	}

	/**
	 * Returns the configuration.
	 * 
	 * @return The configuration.
	 */
	public ApplicationConfiguration getConfiguration() {
		return configuration;
	}

	/**
	 * Returns the session timeout.
	 * 
	 * @return The session timeout.
	 */
	public int getSessionTimeout() {
		return sessionTimeout;
	}

	/**
	 * Sets the session timeout.
	 * 
	 * @param sessionTimeout
	 *            The session timeout.
	 */
	public void setSessionTimeout(int sessionTimeout) {
		this.sessionTimeout = sessionTimeout;
	}

	/**
	 * Returns the locale.
	 * 
	 * @return The locale.
	 */
	public Locale getLocale() {
		return locale;
	}

	/**
	 * Sets the locale.
	 * 
	 * @param locale
	 *            The locale.
	 */
	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	/**
	 * Returns the base path.
	 * 
	 * @return The base path.
	 */
	public String getBasePath() {
		return basePath;
	}

	/**
	 * Sets the base path.
	 * 
	 * @param basePath
	 *            The base path.
	 */
	public void setBasePath(String basePath) {
		this.basePath = basePath;
	}
}

/*
 * Loads application.properties once, in the constructor, and answers every lookup from that
 * in-memory Properties. Later edits to the file are not seen by an existing instance.
 */
package com.calbetra.services.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * The settings of an application, read from the resource application.properties beside this
 * class.
 *
 */
public class ApplicationConfiguration implements ServiceConfiguration, Serializable {

	private static final long serialVersionUID = 1L;

	private final Properties properties = new Properties();

	/**
	 * Loads the settings shipped with the application.
	 */
	public ApplicationConfiguration() {
		try (InputStream input = ApplicationConfiguration.class.getResourceAsStream("application.properties")) {
			properties.load(input);
		} catch (IOException e) {
			// Wrapping the error in UncheckedIOException keeps the constructor free of checked
			// exceptions, so a failed read aborts creation.
			throw new UncheckedIOException(String.format("%s#init: could not read the application settings",
					getClass().getSimpleName()), e);
		}
	}

	@Override
	public String getString(String key) {
		return properties.getProperty(key);
	}

	@Override
	public String getFormattedString(String key, Object... arguments) {
		// A value of "%d files" with argument 3 gives "3 files". A key with no value passes null
		// as the format, and String.format then throws NullPointerException.
		return String.format(getString(key), arguments);
	}
}

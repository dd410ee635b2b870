package com.calbetra.services.config;

/**
 * Read access to the settings of an application.
 *
 */
public interface Configuration {

	/**
	 * Returns the value of a setting.
	 * 
	 * @param key
	 *            The key of the setting.
	 * @return The value of the setting, or null when it is not set.
	 */
	String getString(String key);

	/**
	 * Returns the value of a setting, used as a format with the given arguments.
	 * 
	 * @param key
	 *            The key of the setting.
	 * @param arguments
	 *            The arguments of the format.
	 * @return The formatted value of the setting.
	 */
	String getFormattedString(String key, Object... arguments);
}

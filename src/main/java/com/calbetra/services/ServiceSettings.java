/*
 * Static holder of fixed service settings: the private constructor blocks instantiation. The
 * archive extension is a constant without a leading dot.
 */
package com.calbetra.services;

/**
 * Fixed settings of the services.
 *
 */
public final class ServiceSettings {

	private static final String EXTENSION_PARAMETER = "zip";

	private ServiceSettings() {
	}

	/**
	 * Returns the parameter of the setting taxcase.filename.extension: the extension of the
	 * archive file names.
	 * 
	 * @return The extension of the archive file names.
	 */
	public static String getExtensionParameter() {
		return EXTENSION_PARAMETER;
	}
}

/*
 * Checked exception of the services that always takes a message together with a cause, so the
 * underlying failure stays in the stack trace.
 */
package com.calbetra.services;

/**
 * Checked exception of the services.
 *
 */
public class ServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructor with detail message and cause.
	 * 
	 * @param message
	 *            The detail message.
	 * @param cause
	 *            The cause of the exception.
	 */
	public ServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}

package com.calbetra.persistence.nitrite;

/**
 * Runtime or unchecked exceptions for persistence providers.
 *
 */
public final class PersistenceException extends RuntimeException {

	/**
	 * This is unchecked, so PersistenceProvider methods can declare it without forcing callers to
	 * catch it.
	 */
	private static final long serialVersionUID = 6980235208158318015L;

	/**
	 * Default constructor.
	 */
	public PersistenceException() {
		super();
	}

	/**
	 * Constructor with detail message and cause.
	 * 
	 * @param message
	 *            The detail message.
	 * @param cause
	 *            The cause of the exception.
	 */
	public PersistenceException(String message, Throwable cause) {
		// Used by the Nitrite provider to wrap open or create failures while keeping the original
		// cause.
		super(message, cause);
	}

	/**
	 * Constructor with detail message.
	 * 
	 * @param message
	 *            The detail message.
	 */
	public PersistenceException(String message) {
		super(message);
	}

	/**
	 * Constructor with cause.
	 * 
	 * @param cause
	 *            The cause of the exception.
	 */
	public PersistenceException(Throwable cause) {
		super(cause);
	}
}

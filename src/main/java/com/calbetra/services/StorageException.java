/*
 * Checked exception that wraps the failure of an archive read or write. Its message is the cause's
 * toString.
 */
package com.calbetra.services;

/**
 * Failure to read or write the archives of the file system.
 *
 */
public class StorageException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructor with cause.
	 * 
	 * @param cause
	 *            The cause of the exception.
	 */
	public StorageException(Throwable cause) {
		super(cause);
	}
}

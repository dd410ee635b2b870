/*
 * Checked exception for an archive meta version this code cannot read. It carries only a message
 * and no cause.
 */
package com.calbetra.services;

/**
 * Thrown when an archive holds a product of a meta version that this code does not read.
 *
 */
public class UnsupportedMetaVersionException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructor with detail message.
	 * 
	 * @param message
	 *            The detail message.
	 */
	public UnsupportedMetaVersionException(String message) {
		super(message);
	}
}

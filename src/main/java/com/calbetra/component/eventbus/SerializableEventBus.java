/*
 * An empty serializable class with a fixed serialVersionUID; each Application builds exactly one
 * and keeps it in a final field.
 */
package com.calbetra.component.eventbus;

import java.io.Serializable;

/**
 * The event bus of an application, created by the application and handed on to its services.
 * Nothing in this library posts or subscribes to events yet.
 *
 */
public class SerializableEventBus implements Serializable {

	private static final long serialVersionUID = 1L;
}

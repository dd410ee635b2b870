package com.calbetra.services.config;

/**
 * The configuration handed to the services of an application.
 *
 */
public interface ServiceConfiguration extends Configuration {
}

package com.calbetra.services.config;

/**
 * The configuration of a core module. Webtop applications have none.
 *
 */
public interface CoreModuleConfiguration {
}

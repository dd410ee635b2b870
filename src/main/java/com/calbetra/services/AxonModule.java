package com.calbetra.services;

/**
 * A JavaEE Axon module of an application. Webtop applications are linked to none.
 *
 */
public interface AxonModule {
}

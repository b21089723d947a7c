package io.toro.integrate.core.license;

/**
 * Stands in for the host server's licence interceptors, whose creation the agent guards. It checks
 * nothing itself.
 */
public abstract class AbstractLicenseInterceptor {
}

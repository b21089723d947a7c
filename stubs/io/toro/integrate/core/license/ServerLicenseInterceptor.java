package io.toro.integrate.core.license;

/**
 * Stands in for the licence interceptor that the host server creates at its start.
 */
public class ServerLicenseInterceptor extends AbstractLicenseInterceptor {
}

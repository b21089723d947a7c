package io.toro.extension.saas.runtime;

/**
 * The debug switch and the exception of the guards. Injected into the bootstrap loader, so it uses
 * the JDK alone.
 */
public final class Exceptions {

    private Exceptions() {
    }

    /**
     * True when the system property saas.debug is "true".
     */
    public static boolean isDebugEnabled() {
        return Boolean.getBoolean("saas.debug");
    }

    public static SecurityException newSecurityException(String what) {
        return new SecurityException("Unauthorized " + what);
    }
}

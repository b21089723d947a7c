package io.toro.extension.saas.runtime;

/**
 * Makes the classes of the current stack, which SecurityManager keeps protected, readable by the
 * guards. It is never installed.
 */
public final class ClassContextAwareSecurityManager extends SecurityManager {

    @Override
    public Class<?>[] getClassContext() {
        return super.getClassContext();
    }
}

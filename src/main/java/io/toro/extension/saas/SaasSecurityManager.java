package io.toro.extension.saas;

import io.toro.extension.saas.runtime.Exceptions;

import java.security.Permission;

/**
 * The agent's security manager. It allows every permission but its own replacement, so once the
 * agent has started nothing replaces or removes it.
 */
public final class SaasSecurityManager extends SecurityManager {

    private static SaasSecurityManager instance;

    private SaasSecurityManager() {
    }

    /**
     * The first call creates and installs the one instance; later calls return it.
     */
    public static synchronized SaasSecurityManager getInstance() {
        if (instance == null) {
            instance = new SaasSecurityManager();
            System.setSecurityManager(instance);
        }
        return instance;
    }

    @Override
    public void checkPermission(Permission permission) {
        if (permission instanceof RuntimePermission && "setSecurityManager".equals(permission.getName())) {
            throw Exceptions.newSecurityException("replacement of the security manager");
        }
    }

    @Override
    public void checkPermission(Permission permission, Object context) {
        checkPermission(permission);
    }
}

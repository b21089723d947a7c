/*
 * Creates a licence interceptor, then builds and prints a package from the arguments.
 */
package io.toro.integrate.core.launch;

import io.toro.integrate.core.esbpackage.manager.impl.PackageManagerImpl;
import io.toro.integrate.core.esbpackage.model.ESBPackage;
import io.toro.integrate.core.esbpackage.model.Endpoint;
import io.toro.integrate.core.license.ServerLicenseInterceptor;

import java.util.Arrays;

/**
 * Stands in for the host server's start.
 */
public final class Main {

    public static void main(String[] args) {
        new ServerLicenseInterceptor();
        ESBPackage esbPackage = new PackageManagerImpl().createPackage(args[0], Arrays.copyOfRange(args, 1, args.length));
        System.out.println("Package " + esbPackage.getName());
        for (Endpoint endpoint : esbPackage.getEndpoints()) {
            System.out.println("Endpoint " + endpoint.getName());
        }
    }
}

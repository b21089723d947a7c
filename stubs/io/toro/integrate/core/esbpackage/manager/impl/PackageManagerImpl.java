package io.toro.integrate.core.esbpackage.manager.impl;

import io.toro.integrate.core.esbpackage.model.ESBPackage;
import io.toro.integrate.core.esbpackage.model.Endpoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the host server's package manager, one of the classes allowed to call the models'
 * setters.
 */
public class PackageManagerImpl {

    public ESBPackage createPackage(String name, String... endpointNames) {
        ESBPackage esbPackage = new ESBPackage();
        esbPackage.setName(name);
        List<Endpoint> endpoints = new ArrayList<>();
        for (String endpointName : endpointNames) {
            Endpoint endpoint = new Endpoint();
            endpoint.setName(endpointName);
            endpoints.add(endpoint);
        }
        esbPackage.setEndpoints(endpoints);
        return esbPackage;
    }
}

package io.toro.integrate.core.esbpackage.model;

import java.util.List;

/**
 * Stands in for the host server's package model, whose setters the agent guards.
 */
public class ESBPackage {

    private String name;
    private List<Endpoint> endpoints;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Endpoint> getEndpoints() {
        return endpoints;
    }

    public void setEndpoints(List<Endpoint> endpoints) {
        this.endpoints = endpoints;
    }
}

package io.toro.integrate.core.esbpackage.model;

/**
 * Stands in for the host server's endpoint model, whose setters the agent guards.
 */
public class Endpoint {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}

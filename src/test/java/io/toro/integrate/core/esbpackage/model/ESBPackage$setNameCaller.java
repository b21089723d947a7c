package io.toro.integrate.core.esbpackage.model;

/**
 * Named like a class nested in ESBPackage after its setName method: the package guard lets it call
 * the other setters, but not setName.
 */
public final class ESBPackage$setNameCaller {

    public static void setName() {
        new ESBPackage().setName("p");
    }

    public static void setEndpoints() {
        new ESBPackage().setEndpoints(null);
    }
}

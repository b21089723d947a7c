/*
 * Runs each argument as an action, in order, and prints its outcome: the value the action returns,
 * ok for an action that returns nothing, or the Throwable it threw, printed by its toString. Any
 * name that no case matches calls System.exit(3), which is how AgentIT's exit action works.
 */
package io.toro.integrate.core.esbpackage.manager.impl.sub;

import io.toro.extension.saas.SaasSecurityManager;
import io.toro.extension.saas.runtime.ILicenseInterceptor;
import io.toro.integrate.core.esbpackage.model.ESBPackage;
import io.toro.integrate.core.esbpackage.model.ESBPackage$setNameCaller;
import io.toro.integrate.core.esbpackage.model.Endpoint;
import io.toro.integrate.core.license.ServerLicenseInterceptor;

import java.lang.reflect.AccessibleObject;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Started with the agent by AgentIT: prints "action: outcome" for each action that it is given. It
 * lies in a subpackage of a package that the model guards allow.
 */
public final class Probe {

    public static void main(String[] args) {
        for (String action : args) {
            Object outcome;
            // Catches Throwable rather than Exception because refused setter calls surface as
            // IllegalAccessError; catching every failure lets the later actions still run.
            try {
                outcome = run(action);
            } catch (Throwable e) {
                outcome = e;
            }
            System.out.println(action + ": " + outcome);
        }
    }

    private static Object run(String action) throws Exception {
        switch (action) {
            case "package":
                new ESBPackage().setName("p");
                break;
            case "nestedSetName":
                ESBPackage$setNameCaller.setName();
                break;
            case "nestedSetEndpoints":
                ESBPackage$setNameCaller.setEndpoints();
                break;
            case "endpoint":
                new Endpoint().setName("e");
                break;
            case "licence":
                return new ServerLicenseInterceptor();
            case "manager":
                return System.getSecurityManager().getClass().getName();
            case "replace":
                System.setSecurityManager(null);
                break;
            case "work":
                // pom.xml is resolved against the working directory, which the child inherits from
                // the test run.
                return Files.readAllBytes(Paths.get("pom.xml")).length > 0 && System.getProperty("java.home") != null;
            case "agentField":
                SaasSecurityManager.class.getDeclaredField("instance").setAccessible(true);
                break;
            case "agentTry":
                return ILicenseInterceptor.class.getDeclaredConstructor().trySetAccessible();
            case "agentArray":
                AccessibleObject.setAccessible(SaasSecurityManager.class.getDeclaredFields(), true);
                break;
            case "hostField":
                ESBPackage.class.getDeclaredField("name").setAccessible(true);
                break;
            case "start":
                // The true command exits with 0 when the start is allowed.
                return new ProcessBuilder("true").start().waitFor();
            case "exec":
                return Runtime.getRuntime().exec("true").waitFor();
            case "forName":
                return Class.forName(SaasSecurityManager.class.getName());
            case "forNameOther":
                return Class.forName(ESBPackage.class.getName());
            case "halt":
                // If allowed, halt stops the JVM at once with status 4, so neither this outcome
                // nor any later action prints.
                Runtime.getRuntime().halt(4);
                break;
            case "runtimeExit":
                Runtime.getRuntime().exit(5);
                // Reached only if exit returns; when it is refused, the exception is printed
                // instead.
                return null;
            default:
                System.exit(3);
        }
        return "ok";
    }
}

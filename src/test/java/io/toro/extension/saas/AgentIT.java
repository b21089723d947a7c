/*
 * Each test runs a child JVM with target/saas-security.jar as its agent on target/test-classes, so
 * the jar and the test classes must be built first. Main shows that a normal start is left alone;
 * Probe runs named actions and prints one line each. With is.saas unset the model, licence,
 * manager and reflection guards still refuse; the tests expect process, exit and agent loading to
 * be refused only for TRUE, not for yes.
 */
package io.toro.extension.saas;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Starts the agent in child JVMs, on the stand-in server or on Probe, and reads what they print.
 */
public class AgentIT {

    private static final String MAIN = "io.toro.integrate.core.launch.Main";
    private static final String PROBE = "io.toro.integrate.core.esbpackage.manager.impl.sub.Probe";
    private static final String MODEL = "io.toro.integrate.core.esbpackage.model.";
    private static final String REFUSED = "java.lang.SecurityException: Unauthorized ";

    /**
     * Runs java with the agent, is.saas set to saas or unset; returns the output and exit status.
     */
    private static String run(String saas, String... arguments) throws Exception {
        // Uses the same Java installation as the test JVM.
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-javaagent:target/saas-security.jar", "-cp", "target/test-classes"));
        command.addAll(Arrays.asList(arguments));
        ProcessBuilder builder = new ProcessBuilder(command);
        // Removed first so that a value inherited from the parent environment cannot turn saas
        // mode on in the unset case.
        builder.environment().remove("is.saas");
        if (saas != null) {
            builder.environment().put("is.saas", saas);
        }
        Process process = builder.start();
        // All of standard output is read before waitFor and the exit status is appended, so an
        // expected output can end with, for example, status 0.
        return new String(process.getInputStream().readAllBytes()) + "status " + process.waitFor();
    }

    private static void assertLines(String output, String... lines) {
        for (String line : lines) {
            // Each line must be followed by a newline, so a line matches only to its end; order
            // and other lines are not checked.
            assertTrue(output, output.contains(line + "\n"));
        }
    }

    @Test
    public void serverStartsWithTheAgent() throws Exception {
        // Main prints the package, then each endpoint in argument order, with status 0 in both
        // modes.
        String expected = "Package orders\nEndpoint http-in\nEndpoint jms-out\nstatus 0";
        assertEquals(expected, run(null, MAIN, "orders", "http-in", "jms-out"));
        assertEquals(expected, run("true", MAIN, "orders", "http-in", "jms-out"));
    }

    @Test
    public void modelSettersOnlyFromAllowedClasses() throws Exception {
        String call = "Unauthorized call to [public void " + MODEL;
        // Probe lies in a subpackage of an allowed package and is still refused: a direct call
        // surfaces as IllegalAccessError, the call made from the nested-named class as
        // IllegalAccessException, and that class may call setEndpoints but not setName.
        assertLines(run(null, PROBE, "package", "nestedSetName", "nestedSetEndpoints", "endpoint"),
                "package: java.lang.IllegalAccessError: " + call + "ESBPackage.setName(java.lang.String)]",
                "nestedSetName: java.lang.IllegalAccessException: " + call + "ESBPackage.setName(java.lang.String)]",
                "nestedSetEndpoints: ok",
                "endpoint: java.lang.IllegalAccessError: " + call + "Endpoint.setName(java.lang.String)]");
    }

    @Test
    public void licenceInterceptorOnlyFromListedClasses() throws Exception {
        // Main creates the same interceptor without refusal, so the outcome depends on the
        // creating class.
        assertLines(run(null, PROBE, "licence"), "licence: " + REFUSED
                + "instantiation of LicenseInterceptor (class io.toro.integrate.core.license.ServerLicenseInterceptor)");
    }

    @Test
    public void securityManagerCannotBeReplaced() throws Exception {
        // work shows that a file read and a property read still pass under the installed manager.
        assertLines(run(null, PROBE, "manager", "replace", "work"), "manager: " + SaasSecurityManager.class.getName(),
                "replace: " + REFUSED + "replacement of the security manager", "work: true");
    }

    @Test
    public void noReflectionIntoTheAgent() throws Exception {
        String access = REFUSED + "access to [private ";
        String instance = access + "static " + SaasSecurityManager.class.getName() + " "
                + SaasSecurityManager.class.getName() + ".instance]";
        // trySetAccessible throws rather than returning false, the array form of setAccessible is
        // refused too, and a field of a host model stays open.
        assertLines(run(null, PROBE, "agentField", "agentTry", "agentArray", "hostField"), "agentField: " + instance,
                "agentTry: " + access + "io.toro.extension.saas.runtime.ILicenseInterceptor()]", "agentArray: " + instance, "hostField: ok");
    }

    @Test
    public void saasModeRefusesExitProcessesAndLoadingTheAgent() throws Exception {
        String call = REFUSED + "call to [public ";
        // Probe catches each refusal, so the loop goes on and the child ends normally with status
        // 0.
        String output = run("TRUE", PROBE, "start", "exec", "forName", "forNameOther", "halt", "runtimeExit", "exit");
        assertLines(output, "start: " + call + "java.lang.Process java.lang.ProcessBuilder.start() throws java.io.IOException]",
                "exec: " + call + "java.lang.Process java.lang.Runtime.exec(java.lang.String) throws java.io.IOException]",
                "forName: " + REFUSED + "loading of [" + SaasSecurityManager.class.getName() + "]",
                "forNameOther: class " + MODEL + "ESBPackage",
                "halt: " + call + "void java.lang.Runtime.halt(int)]",
                "runtimeExit: " + call + "void java.lang.Runtime.exit(int)]",
                "exit: " + call + "static void java.lang.System.exit(int)]");
        assertTrue(output, output.endsWith("status 0"));
    }

    @Test
    public void saasModeOffUnlessTrue() throws Exception {
        // With yes the mode stays off: the true command exits with 0, the agent class loads, and
        // the exit action reaches System.exit(3), so the run ends with status 3.
        String output = run("yes", PROBE, "start", "forName", "exit");
        assertLines(output, "start: 0", "forName: class " + SaasSecurityManager.class.getName());
        assertTrue(output, output.endsWith("status 3"));
    }

    @Test
    public void debugPrintsCallersOfTheModels() throws Exception {
        String caller = " called by class io.toro.integrate.core.esbpackage.manager.impl.PackageManagerImpl";
        // With saas.debug set, the model advice prints each model class together with the class
        // that called its setter.
        assertLines(run(null, "-Dsaas.debug=true", MAIN, "orders", "http-in"),
                "class " + MODEL + "ESBPackage" + caller, "class " + MODEL + "Endpoint" + caller);
    }
}

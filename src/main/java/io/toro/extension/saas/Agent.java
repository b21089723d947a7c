/*
 * Installs a Java agent at JVM start that rewrites selected classes with Byte Buddy. premain
 * passes straight to install, which first injects the three runtime helper classes into the
 * bootstrap loader. install then builds one agent that transforms AccessibleObject,
 * LicenseInterceptor subclasses, ESBPackage and Endpoint. When the is.saas environment variable
 * says true, transformers for Class, ProcessBuilder, Runtime and System are added before the agent
 * is installed.
 */
package io.toro.extension.saas;

import io.toro.extension.saas.runtime.ClassContextAwareSecurityManager;
import io.toro.extension.saas.runtime.Exceptions;
import io.toro.extension.saas.runtime.Restrictions;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.AccessibleObject;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.agent.builder.AgentBuilder.RedefinitionStrategy;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.dynamic.ClassFileLocator;
import net.bytebuddy.dynamic.loading.ClassInjector;

import static net.bytebuddy.matcher.ElementMatchers.hasSuperType;
import static net.bytebuddy.matcher.ElementMatchers.is;
import static net.bytebuddy.matcher.ElementMatchers.isAbstract;
import static net.bytebuddy.matcher.ElementMatchers.nameEndsWith;
import static net.bytebuddy.matcher.ElementMatchers.named;
import static net.bytebuddy.matcher.ElementMatchers.none;

public final class Agent {

    public static void premain(String args, Instrumentation instrumentation) throws Exception {
        install(args, instrumentation);
    }

    private static void install(String arg, Instrumentation instrumentation) throws Exception {
        // Called first, before any injection or transformation; its result is not kept here.
        SaasSecurityManager.getInstance();
        // New directory under java.io.tmpdir, open to this user alone, that receives the jar files
        // written for bootstrap injection. Both the helper injection and the agent builder use it.
        File agentDir = Files.createTempDirectory("saas-agent").toFile();
        agentDir.deleteOnExit();

        // The advice helpers must be visible from bootstrap classes such as Class and System
        ClassInjector.UsingInstrumentation.of(
                agentDir,
                ClassInjector.UsingInstrumentation.Target.BOOTSTRAP,
                instrumentation
        ).inject(getBootstrapClasses());
        // disableClassFormatChanges keeps transformers from adding members, which redefining
        // already-loaded classes requires. REDEFINITION applies the rules to classes loaded before
        // install, and ignore(none()) drops the default ignore matcher so java.lang types can be
        // matched.
        AgentBuilder agent = new AgentBuilder.Default()
                .with(new AgentBuilder.InjectionStrategy.UsingInstrumentation(instrumentation, agentDir))
                .disableClassFormatChanges()
                .with(RedefinitionStrategy.REDEFINITION).ignore(none())
                .type(is(AccessibleObject.class))
                .transform(Transformers.AccessibleObjectTransformer.INSTANCE)
                .type(hasSuperType(isAbstract().and(nameEndsWith("LicenseInterceptor"))))
                .transform(Transformers.LicenseInterceptorTransformer.INSTANCE)
                .type(named("io.toro.integrate.core.esbpackage.model.ESBPackage"))
                .transform(Transformers.PackageTransformer.INSTANCE)
                .type(named("io.toro.integrate.core.esbpackage.model.Endpoint"))
                .transform(Transformers.EndpointTransformer.INSTANCE);
        // The variable must equal true ignoring case: TRUE or True enables the extra rules, while
        // an unset variable, yes or 1 leaves isSaas false.
        boolean isSaas = false;
        String isSaasEnv = System.getenv("is.saas");
        if (isSaasEnv != null) {
            isSaas = isSaasEnv.equalsIgnoreCase("true");
        }
        if (isSaas) {
            // Each type/transform call returns a new builder, so the result must be assigned back
            // to agent or these rules are lost.
            agent = agent
                    .type(is(Class.class)).transform(Transformers.ClassTransformer.INSTANCE)
                    .type(is(ProcessBuilder.class)).transform(Transformers.ProcessBuilderTransformer.INSTANCE)
                    .type(is(Runtime.class)).transform(Transformers.RuntimeTransformer.INSTANCE)
                    .type(is(System.class)).transform(Transformers.SystemTransformer.INSTANCE);

        }
        // Nothing is transformed until this call; classes already loaded, such as Class and
        // System, are redefined here.
        agent.installOn(instrumentation);
    }

    /**
     * Reads the bytes of the three runtime helpers through their own class loader, keyed by type
     * description, for the bootstrap injection in install.
     */
    private static Map<? extends TypeDescription, byte[]> getBootstrapClasses() {
        Map<TypeDescription, byte[]> classes = new HashMap<>();
        classes.put(
                new TypeDescription.ForLoadedType(Restrictions.class),
                ClassFileLocator.ForClassLoader.read(Restrictions.class)
        );
        classes.put(
                new TypeDescription.ForLoadedType(Exceptions.class),
                ClassFileLocator.ForClassLoader.read(Exceptions.class)
        );
        classes.put(
                new TypeDescription.ForLoadedType(ClassContextAwareSecurityManager.class),
                ClassFileLocator.ForClassLoader.read(ClassContextAwareSecurityManager.class)
        );
        return Collections.unmodifiableMap(classes);
    }


}

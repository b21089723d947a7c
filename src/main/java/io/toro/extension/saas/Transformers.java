/*
 * Supplies Byte Buddy transformers that inline advice at the entry of chosen methods. Each enum
 * constant is a stateless singleton whose advice() pairs an advice class with a method matcher,
 * and the shared default transform applies that pair to whatever type it is given. Setters get the
 * model advice of IPackage or IEndpoint, and constructors get a call to
 * ILicenseInterceptor.constructor(). Agent-package targets of setAccessible0 and forName are
 * refused, and so are process starts, exec, exit and halt; a refusal is a SecurityException thrown
 * before the guarded body runs.
 */
package io.toro.extension.saas;

import io.toro.extension.saas.runtime.Exceptions;
import io.toro.extension.saas.runtime.IEndpoint;
import io.toro.extension.saas.runtime.ILicenseInterceptor;
import io.toro.extension.saas.runtime.IPackage;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Member;
import java.security.ProtectionDomain;

import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.asm.Advice;
import net.bytebuddy.asm.AsmVisitorWrapper;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.dynamic.DynamicType;
import net.bytebuddy.utility.JavaModule;

import static net.bytebuddy.matcher.ElementMatchers.isConstructor;
import static net.bytebuddy.matcher.ElementMatchers.isSetter;
import static net.bytebuddy.matcher.ElementMatchers.named;
import static net.bytebuddy.matcher.ElementMatchers.namedOneOf;
import static net.bytebuddy.matcher.ElementMatchers.takesArgument;

/**
 * The transformers that Agent installs. Each only adds advice to existing methods, since
 * redefinition cannot add fields or methods. Advice inlined into JDK classes calls only the JDK and
 * the helpers injected into the bootstrap loader.
 */
final class Transformers {

    /**
     * The agent's own package: a constant, so that javac copies it into the inlined advice.
     */
    private static final String AGENT_PACKAGE = "io.toro.extension.saas.";

    private Transformers() {
    }

    /**
     * A transformer that visits the type with one advice.
     */
    interface AdviceTransformer extends AgentBuilder.Transformer {

        AsmVisitorWrapper advice();

        @Override
        default DynamicType.Builder<?> transform(DynamicType.Builder<?> builder, TypeDescription type,
                                                 ClassLoader classLoader, JavaModule module, ProtectionDomain domain) {
            // The type, loader, module and domain are ignored; only the methods matched inside
            // advice() change.
            return builder.visit(advice());
        }
    }

    enum PackageTransformer implements AdviceTransformer {
        INSTANCE;

        @Override
        public AsmVisitorWrapper advice() {
            return Advice.to(IPackage.OnMutatorMethodAdvice.class).on(isSetter());
        }
    }

    enum EndpointTransformer implements AdviceTransformer {
        INSTANCE;

        @Override
        public AsmVisitorWrapper advice() {
            return Advice.to(IEndpoint.OnMutatorMethodAdvice.class).on(isSetter());
        }
    }

    enum LicenseInterceptorTransformer implements AdviceTransformer {
        INSTANCE;

        @Override
        public AsmVisitorWrapper advice() {
            // The advice class is this enum itself, so its static enter method is copied into
            // every constructor of the transformed type.
            return Advice.to(LicenseInterceptorTransformer.class).on(isConstructor());
        }

        @Advice.OnMethodEnter
        static void enter() {
            // Runs on entry to each constructor; an exception thrown here ends the construction,
            // as AgentIT expects when Probe creates a ServerLicenseInterceptor.
            ILicenseInterceptor.constructor();
        }
    }

    /**
     * Every way of turning access checks off ends in AccessibleObject.setAccessible0.
     */
    enum AccessibleObjectTransformer implements AdviceTransformer {
        INSTANCE;

        @Override
        public AsmVisitorWrapper advice() {
            return Advice.to(AccessibleObjectTransformer.class).on(named("setAccessible0"));
        }

        @Advice.OnMethodEnter
        static void enter(@Advice.This AccessibleObject object, @Advice.Argument(0) boolean flag) {
            // Only turning checks off is refused: a false flag passes, and so does an
            // AccessibleObject that is not a Member. The trailing dot of the prefix takes in
            // subpackages, so a constructor of io.toro.extension.saas.runtime.ILicenseInterceptor
            // is refused, while a class named io.toro.extension.saasx.X would pass.
            if (flag && object instanceof Member
                    && ((Member) object).getDeclaringClass().getName().startsWith(AGENT_PACKAGE)) {
                throw Exceptions.newSecurityException("access to [" + object + "]");
            }
        }
    }

    enum ClassTransformer implements AdviceTransformer {
        INSTANCE;

        @Override
        public AsmVisitorWrapper advice() {
            // Argument 0 must be a String, which matches forName(String) and forName(String,
            // boolean, ClassLoader) but not the overload that starts with a Module.
            return Advice.to(ClassTransformer.class).on(named("forName").and(takesArgument(0, String.class)));
        }

        @Advice.OnMethodEnter
        static void enter(@Advice.Argument(0) String name) {
            // Only the name is checked, so the refusal holds whichever loader is asked; a null
            // name throws NullPointerException here.
            if (name.startsWith(AGENT_PACKAGE)) {
                throw Exceptions.newSecurityException("loading of [" + name + "]");
            }
        }
    }

    enum ProcessBuilderTransformer implements AdviceTransformer {
        INSTANCE;

        @Override
        public AsmVisitorWrapper advice() {
            return Advice.to(CallAdvice.class).on(named("start"));
        }
    }

    enum RuntimeTransformer implements AdviceTransformer {
        INSTANCE;

        @Override
        public AsmVisitorWrapper advice() {
            // namedOneOf catches every overload of exec as well as exit and halt.
            return Advice.to(CallAdvice.class).on(namedOneOf("exit", "halt", "exec"));
        }
    }

    enum SystemTransformer implements AdviceTransformer {
        INSTANCE;

        @Override
        public AsmVisitorWrapper advice() {
            return Advice.to(CallAdvice.class).on(named("exit"));
        }
    }

    /**
     * Refuses the call whoever makes it.
     */
    static final class CallAdvice {

        /**
         * The origin string describes the guarded method, for example void
         * java.lang.Runtime.halt(int), and names it in the refusal; because enter always throws,
         * the guarded body never runs.
         */
        @Advice.OnMethodEnter
        static void enter(@Advice.Origin String origin) {
            throw Exceptions.newSecurityException("call to [" + origin + "]");
        }
    }
}

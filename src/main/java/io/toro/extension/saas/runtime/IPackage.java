/*
 * Supplies entry advice that finds the guarded method's name from its origin and rejects callers
 * declared inside that method. It then throws unless the caller's name matches an allow-list of
 * package patterns and exact class names.
 */
package io.toro.extension.saas.runtime;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.bytebuddy.asm.Advice;

public final class IPackage {

    public static final class OnMutatorMethodAdvice {

        @Advice.OnMethodEnter
        public static void enter(@Advice.Origin String origin) throws IllegalAccessError, IllegalAccessException {
            Class<?> called = Restrictions.getCallingClass(-1);
            Class<?> caller = Restrictions.getCallingClass();
            if (Exceptions.isDebugEnabled()) {
                System.out.printf("%s called by %s\n", called, caller);
            }
            String javaIdentifierPattern = "\\p{javaJavaIdentifierStart}\\p{javaJavaIdentifierPart}*";
            String method = null;
            // Extract the method name from the origin signature
            Pattern methodNamePattern = Pattern.compile("(?<=\\.)" + javaIdentifierPattern + "(?=\\()");
            Matcher methodNameMatcher = methodNamePattern.matcher(origin);
            if (methodNameMatcher.find()) {
                method = methodNameMatcher.group();
            }
            // Reject calls from anonymous/inner classes declared inside the guarded method itself
            if (method != null && caller.getName().startsWith(called.getName() + "$" + method)) {
                throw new IllegalAccessException("Unauthorized call to [" + origin + "]");
            }

            // Exact-name entries carry no identifier suffix, so a nested class of them, such as
            // PackageAction$1, is not allowed. The two package entries accept any single-level
            // class within them.
            String[] authorizedClassPatterns = new String[]{
                    Pattern.quote("io.toro.integrate.core.esbpackage.model.") + javaIdentifierPattern,
                    Pattern.quote("io.toro.integrate.core.esbpackage.manager.impl.") + javaIdentifierPattern,
                    Pattern.quote("io.toro.integrate.core.web.service.impl.tomcat.TomcatWebManagerImpl"),
                    Pattern.quote("io.toro.integrate.core.service.impl.groovy.GroovyServiceGroup"),
                    Pattern.quote("io.toro.integrate.core.endpoint.impl.AbstractEndpointManager"),
                    Pattern.quote("io.toro.integrate.core.web.action.PackageAction"),
                    Pattern.quote("io.toro.integrate.core.web.action.EndpointAction"),
                    Pattern.quote("io.toro.integrate.web.management.EndpointApiController"),
                    Pattern.quote("io.toro.integrate.core.launch.SplashScreen"),
                    Pattern.quote("io.toro.integrate.core.esbpackage.utils.ESBPackageUtils"),
                    Pattern.quote("io.toro.integrate.core.service.impl.EventListeningCompiler"),
            };
            boolean result = Arrays.stream(authorizedClassPatterns)
                    .anyMatch(caller.getName()::matches);
            // A caller matching no pattern gets IllegalAccessError, an Error rather than an
            // Exception, so catch blocks for Exception do not intercept it.
            if (!result) {
                throw new IllegalAccessError("Unauthorized call to [" + origin + "]");
            }
        }

    }
}

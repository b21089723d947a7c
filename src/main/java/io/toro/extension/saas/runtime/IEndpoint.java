/*
 * Supplies entry advice that rejects a call to the guarded method unless the calling class lies in
 * one of three allowed packages or is the WebSocket event publisher.
 */
package io.toro.extension.saas.runtime;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.bytebuddy.asm.Advice;

public class IEndpoint {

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
            // For an origin like public void a.b.Endpoint.setName(java.lang.String), setName is
            // the only identifier that follows a dot and precedes an opening parenthesis.
            Matcher methodNameMatcher = methodNamePattern.matcher(origin);
            if (methodNameMatcher.find()) {
                method = methodNameMatcher.group();
            }
            // Reject calls from anonymous/inner classes declared inside the guarded method itself
            if (method != null && caller.getName().startsWith(called.getName() + "$" + method)) {
                throw new IllegalAccessException("Unauthorized call to [" + origin + "]");
            }

            // Each package entry allows exactly one identifier after the prefix, and $ counts as
            // part of it. So ...endpoint.impl.Foo$Bar matches, but ...endpoint.impl.poll.Foo does
            // not, since a dot is not an identifier part.
            String[] authorizedClassPatterns = new String[]{
                    Pattern.quote("io.toro.integrate.core.endpoint.impl.") + javaIdentifierPattern,
                    Pattern.quote("io.toro.integrate.core.esbpackage.model.") + javaIdentifierPattern,
                    Pattern.quote("io.toro.integrate.core.esbpackage.manager.impl.") + javaIdentifierPattern,
                    Pattern.quote("io.toro.integrate.core.event.IntegrateEventWebSocketPublisher"),
            };
            // String.matches needs the whole caller name to match one pattern.
            boolean result = Arrays.stream(authorizedClassPatterns)
                    .anyMatch(caller.getName()::matches);
            if (!result) {
                throw new IllegalAccessError("Unauthorized call to [" + origin + "]");
            }
        }

    }
}

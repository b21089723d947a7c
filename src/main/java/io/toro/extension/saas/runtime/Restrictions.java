package io.toro.extension.saas.runtime;

import java.util.Arrays;

/**
 * Tells which classes are on the current stack. Frame 0 is the class whose code asked (for inlined
 * advice, the guarded class), frame 1 its caller, and so on; the JVM leaves reflection frames out.
 * Injected into the bootstrap loader, so it uses the JDK alone.
 */
public final class Restrictions {

    private static final ClassContextAwareSecurityManager CONTEXT = new ClassContextAwareSecurityManager();

    private Restrictions() {
    }

    public static Class<?> getCallingClass() {
        return getCallingClass(0);
    }

    /**
     * Frame {@code 1 + offset}: -1 is the class that asks, 0 its caller.
     */
    public static Class<?> getCallingClass(int offset) {
        return getFrames()[1 + offset];
    }

    /**
     * True when one of frames 1 to depth is named exactly as one of the names.
     */
    public static boolean isCalledByClasses(int depth, String[] names) {
        Class<?>[] frames = getFrames();
        for (int i = 1; i <= depth && i < frames.length; i++) {
            if (Arrays.asList(names).contains(frames[i].getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The stack without the leading frames of this class and of the security manager that reads it.
     */
    private static Class<?>[] getFrames() {
        Class<?>[] context = CONTEXT.getClassContext();
        int first = 0;
        while (context[first] == Restrictions.class || context[first] == ClassContextAwareSecurityManager.class) {
            first++;
        }
        return Arrays.copyOfRange(context, first, context.length);
    }
}

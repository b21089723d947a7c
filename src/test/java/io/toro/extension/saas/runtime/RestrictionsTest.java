package io.toro.extension.saas.runtime;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Restrictions' frames, counted from the class that asks.
 */
public class RestrictionsTest {

    /**
     * Asks Restrictions from frame 0; each level of nesting puts one more frame of it below.
     */
    private static final class Asker {

        static boolean isCalledBy(int nesting, int depth, String name) {
            return nesting == 0
                    ? Restrictions.isCalledByClasses(depth, new String[]{name})
                    : isCalledBy(nesting - 1, depth, name);
        }
    }

    @Test
    public void listedClassCountsOnlyWithinDepthAndByItsExactName() {
        String test = RestrictionsTest.class.getName();
        // Asker holds frames 0 to 2, so this test is frame 3
        assertTrue(Asker.isCalledBy(2, 3, test));
        assertFalse(Asker.isCalledBy(2, 2, test));
        assertFalse(Asker.isCalledBy(0, 6, test.substring(0, test.length() - 1)));
        // frame 0 is the asking class itself, not a caller
        assertFalse(Asker.isCalledBy(0, 0, Asker.class.getName()));
    }
}

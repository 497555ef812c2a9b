/*
 * Checks that the future and past date rules accept null and a moment one hour on their own side
 * of now, and refuse a moment one hour on the other side. It also checks how they build their
 * messages. The one-hour margin keeps the results stable while the clock moves during the test.
 */
package jetbrains.teamsys.dnq.runtime.constraints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.Test;

public class DateConstraintsTest {

    private static final long HOUR = 3600 * 1000L;

    @Test
    public void futureAndPastAcceptNullAndTheirSideOfNow() {
        long now = System.currentTimeMillis();
        assertTrue(new future().isValid(null));
        assertTrue(new future().isValid(now + HOUR));
        assertFalse(new future().isValid(now - HOUR));
        assertTrue(new past().isValid(null));
        assertTrue(new past().isValid(now - HOUR));
        assertFalse(new past().isValid(now + HOUR));
    }

    @Test
    public void messages() {
        // The expected exception text is in English. setDefault changes the locale for the whole
        // JVM, not just this test.
        Locale.setDefault(Locale.ENGLISH);
        assertEquals("due should be a date in the past but was Thursday, January 1, 1970 at 1:00:00 AM Coordinated Universal Time",
                new past().getExceptionMessage("due", HOUR));
        future constraint = new future();
        // Until setMessage is called, the display message is DEFAULT_MESSAGE; after that, the text
        // that was set replaces it.
        assertEquals(future.DEFAULT_MESSAGE, constraint.getDisplayMessage("due", 0L));
        constraint.setMessage("pick a later day");
        assertEquals("pick a later day", constraint.getDisplayMessage("due", 0L));
    }
}

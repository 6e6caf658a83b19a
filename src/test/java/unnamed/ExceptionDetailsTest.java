/*
 * Checks that ExceptionDetails.describe gives three strings: the simple class name, the
 * exception's toString text, then its cause and stack trace in one line.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExceptionDetailsTest {

    @Test
    public void describeGivesNameTextThenCauseAndTrace() {
        List details = ExceptionDetails.describe(new IllegalStateException("boom", new RuntimeException("root")));
        assertEquals(3, details.size());
        assertEquals("IllegalStateException", details.get(0));
        assertEquals("java.lang.IllegalStateException: boom", details.get(1));
        String trace = (String) details.get(2);
        assertTrue(trace, trace.startsWith("Cause: java.lang.RuntimeException: root, Stacktrace: "));
        // The trace must name this test method, since the exception was built here.
        assertTrue(trace, trace.contains("describeGivesNameTextThenCauseAndTrace"));

        // An exception with no cause still gets the part, as "Cause: null".
        assertTrue(((String) ExceptionDetails.describe(new Error("x")).get(2)).startsWith("Cause: null, "));
    }
}

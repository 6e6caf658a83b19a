package unnamed;

import android.util.Log;

import kotlin.collections.CollectionsKt;

import java.util.List;

public abstract class ExceptionDetails {

    public static final List describe(final Throwable throwable) {
        return buildDetails(throwable);
    }

    /** Returns the exception's class name, its text and its cause with the stack trace. */
    private static final List buildDetails(final Throwable throwable) {
        // Order is fixed: simple class name, toString text, then cause and trace; a missing cause
        // prints as null.
        return CollectionsKt.listOf(throwable.getClass().getSimpleName(), throwable.toString(), "Cause: " + throwable.getCause() + ", Stacktrace: " + Log.getStackTraceString(throwable));
    }
}

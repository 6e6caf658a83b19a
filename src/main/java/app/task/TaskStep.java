/*
 * Abstract step whose subclasses turn an input into an untyped result, given a callback.
 */
package app.task;

import callback.Callback;

public abstract class TaskStep {
    public abstract Object apply(Object input, Callback callback);
}

package app.task;

/**
 * Base of the tasks; no member of it is called yet.
 */
public abstract class TaskBase {
}

/*
 * Declares an abstract task type that adds nothing to TaskBase.
 */
package app.task;

public abstract class ExecutableTask extends TaskBase {

}

/*
 * Checked exception carrying a message and, optionally, its cause.
 */
package core;

public class BaseEngineException extends Exception {

	public BaseEngineException(String message) {
		super(message);
	}

	public BaseEngineException(String message, Throwable cause) {
		super(message, cause);
	}
}

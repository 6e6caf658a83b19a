/*
 * Carries an error code and message, and builds the exception text as a JSON object holding errId
 * and the quoted error string.
 */
package core;

import org.json.JSONObject;

public class EngineException extends BaseEngineException {

	public final int errorCode;
	public final String errorMessage;

	private EngineException(int errId, String error) {
		super("{\"errId\":" + errId + ", \"error\":" + JSONObject.quote(error) + "}");
		this.errorCode = errId;
		this.errorMessage = error;
	}

	public static EngineException create(int errId, String error) {
		return new EngineException(errId, error);
	}

}

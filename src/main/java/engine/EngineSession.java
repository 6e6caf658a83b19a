/*
 * Base for the evaluation sessions that Engine drives. Subclasses implement start, feed, stop and
 * cancel, plus the two state checks Engine uses to decide whether a new start is allowed. Two
 * static helpers are shared. One delivers each result to the listener on the thread pool, routing
 * by result type. The other writes the engine version into the input's app object as userId.
 */
package engine;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import core.EventReporter;
import core.Logger;
import core.ThreadPool;

abstract class EngineSession {
    /**
     * Delivery is asynchronous on ThreadPool.executor, so callbacks run off the caller's thread.
     * ERROR, BIN, UNKNOWN and unmatched types are reported, and a RESULT only when it is the last.
     * VAD and sound-intensity results go straight to the listener. A last result of any type
     * flushes the reporter after its callback.
     */
    static void dispatchResult(EvalListener listener, String id, EvalResult result) {
        if (listener == null) {
            Logger.error("chivox", "fireEvalResult() fail: listener is null. result: " + result);
        } else {
            Logger.info("chivox", "fireEvalResult(): " + result);
            ThreadPool.executor.submit(new Runnable() {
                @Override
                public void run() {
                    EventReporter reporter = EventReporter.getInstance();
                    if (result.getType() == EvalResult.ResultType.ERROR) {
                        reporter.report("Engine.result_cb", id + " [ERROR]");
                        listener.onError(id, result);
                    } else if (result.getType() == EvalResult.ResultType.RESULT) {
                        if (result.isLast()) {
                            reporter.report("Engine.result_cb", id + " [RESULT]");
                        }
                        listener.onResult(id, result);
                    } else if (result.getType() == EvalResult.ResultType.BIN) {
                        reporter.report("Engine.result_cb", id + " [BIN]");
                        listener.onBin(id, result);
                    } else if (result.getType() == EvalResult.ResultType.VAD) {
                        listener.onVad(id, result);
                    } else if (result.getType() == EvalResult.ResultType.SOUND_INTENSITY){
                        listener.onSoundIntensity(id, result);
                    } else if (result.getType() == EvalResult.ResultType.UNKNOWN) {
                        reporter.report("Engine.result_cb", id + " [UNKNOWN]");
                        listener.onUnknown(id, result);
                    } else {
                        reporter.report("Engine.result_cb", id + " [UNDEF]");
                        listener.onUnknown(id, result);
                    }

                    if (result.isLast()) {
                        reporter.flush();
                    }
                }
            });
        }
    }

    /**
     * Only changes an existing app object. If input has no app key, or the version is null or
     * empty, input is left alone. A non-object app value throws JSONException, which is ignored.
     */
    static void attachUserId(JSONObject input) {
        String version = EngineVersion.getVersion();
        if (input != null &&
                version != null && !version.isEmpty()){
            try {
                if (input.has("app")) {
                    JSONObject app = input.getJSONObject("app");
                    if (app != null) {
                        app.put("userId", version);
                    }
                }
            }catch (JSONException ignore) {
            }
        }
    }

    /**
     * Engine calls this under its lock, and only on errId 0 does the session become current.
     */
    protected abstract RetValue start(Context context, StringBuilder vars, JSONObject input, EvalListener listener);

    protected abstract RetValue feed(byte[] audio, int len);

    protected abstract RetValue stop();

    /**
     * Engine allows a new start once this or isFinished returns true.
     */
    protected abstract boolean isStopped();

    protected abstract boolean isFinished();

    protected abstract void cancel();
}

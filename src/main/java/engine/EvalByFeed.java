/*
 * Runs one speech evaluation whose audio the caller pushes in through feed, on top of the native
 * session taken from the Engine. start turns the JSON parameters into text and starts the native
 * engine, which writes a token id into a 64-byte buffer. It also registers a callback that hands
 * each native result to a thread-pool task running onEvalResult, which passes results on to the
 * listener. The expected order is start, any number of feed calls, then stop or cancel; an
 * out-of-order call gets error 900005. Every flag is changed only while holding one lock, which
 * caller calls and result delivery share.
 */
package engine;

import android.content.Context;

import java.util.Arrays;

import org.json.JSONObject;

import core.AiEngineSession;
import core.EngineCallback;
import core.EngineException;
import core.EventReporter;
import core.FileUtils;
import core.Logger;
import core.ThreadPool;
import engine.EvalResult.ResultType;

class EvalByFeed extends EngineSession {
	/**
	 * Held by caller methods and by the pool tasks that deliver results, so state checks and
	 * changes never interleave.
	 */
	private final Object lock = new Object();
	private final AiEngineSession engine;
	private EvalListener listener = null;
	/**
	 * Read back from the native start buffer; a result carrying another token id is still
	 * delivered, but it cannot mark eof or end the session.
	 */
	private String tokenId = null;
	private boolean started = false;
	private boolean stopped = false;
	private boolean canceled = false;
    /**
     * Set when a matching error result arrives. It is volatile because isStopped reads it without
     * the lock.
     */
    private volatile boolean terminated = false;
	/**
	 * Set together with finished for a matching last result, so a later result logs a warning
	 * before it is discarded.
	 */
	private boolean eofReceived = false;
	/**
	 * Set once a result marked last has been dispatched, so the listener sees at most one last
	 * result.
	 */
	private boolean finished = false;
	
	EvalByFeed(final Engine engine) {
		this.engine = engine.getNativeEngine();
	}
	
	/**
	 * Runs on a pool thread for each native result. The event for a last result is recorded before
	 * taking the lock, so it is logged even when the result is discarded.
	 */
	private void onEvalResult(EvalResult result) {
		Logger.info("evalsdk", "EvalByFeed.onEvalResult(): " + result);
		if (result.isLast()) {
			final ResultType resultType = result.getType();
			String typeName;
			// VAD and SOUND_INTENSITY have no branch here and are tagged [UNDEF].
			if (resultType == ResultType.RESULT)
				typeName = "[RESULT]";
			else if (resultType == ResultType.ERROR)
				typeName = "[ERROR]";
			else if (resultType == ResultType.BIN)
				typeName = "[BIN]";
			else if (resultType == ResultType.UNKNOWN)
				typeName = "[UNKNOWN]";
			else
				typeName = "[UNDEF]";
			EventReporter.getInstance().record("EvalByFeed.onEvalResult", result.getTokenId() + " " + typeName);
		}
		synchronized(lock) {
			Logger.debug("evalsdk", "synchronized EvalByFeed.onEvalResult()");
			// A result that comes before start has succeeded, or after cancel, never reaches the
			// listener.
			if (!started) {
				Logger.info("evalsdk", "discard result: the eval has not started");
				return;
			}
			
			if (canceled) {
				Logger.info("evalsdk", "discard result: the eval has been canceled");
				return;
			}
			
			if (eofReceived)
				Logger.warn("evalsdk", "received the eof result more than one time");
			if (finished) {
				Logger.info("evalsdk", "discard result: the eval has already fired the eof result");
				return;
			}
			
			// A null token on either side counts as a mismatch.
			boolean tokenIdMatch = false;
			if (tokenId != null && result.getTokenId() != null && tokenId.equals(result.getTokenId())) 
				tokenIdMatch = true;
			if (!tokenIdMatch)
				Logger.error("evalsdk", "result's tokenId not match, expect " + tokenId + ", but " + result.getTokenId());
			
			if (result.isLast() && tokenIdMatch)
				eofReceived = true;
			
			// Only a matching error ends the session. The native engine is stopped unless stop,
			// cancel or an earlier error already ended it, and cancelAll replaces stop if stop
			// throws. Example: an error arrives between feed calls, so engine.stop runs,
			// terminated becomes true, and a later stop() returns success without calling the
			// engine.
			if (result.getType() == ResultType.ERROR && tokenIdMatch) {
				Logger.info("evalsdk", "result is an error, so stop inner aiengine if it's not stopped.");
				if (started && !stopped && !canceled && !terminated) {
					try {
						engine.stop();
					} catch (EngineException e) {
						engine.cancelAll();
					}
				}
				terminated = true;
			}
			
			if (finished)
				return;
			
			// The session's own token id is passed, not the one inside the result.
			dispatchResult(listener, tokenId, result);
			if (result.isLast()) 
				finished = true;
		}
	}

	@Override
	protected void cancel() {
		Logger.debug("evalsdk", "EvalByFeed.cancel()");
        EventReporter.getInstance().record("EvalByFeed.cancel", null);
		synchronized(lock) {
			if (!started) {
                EventReporter.getInstance().record("EvalByFeed.cancel_ret", null);
				return;
			}

			if (canceled) {
                EventReporter.getInstance().record("EvalByFeed.cancel_ret", null);
				return;
			}
			
			if (terminated) {
                EventReporter.getInstance().record("EvalByFeed.cancel_ret", null);
				return;
			}
			
			engine.cancelAll();
			canceled = true;
            EventReporter.getInstance().record("EvalByFeed.cancel_ret", null);
		}
	}

	@Override
	protected RetValue feed(byte[] data, int size) {
		Logger.debug("evalsdk", "EvalByFeed.feed()");
		synchronized(lock) {
			if (!started) 
				return RetValue.newError(900005, "don't call 'feed' before start");
			
			if (stopped)
				return RetValue.newError(900005, "don't call 'feed' after stop");
			
			if (canceled)
				return RetValue.newError(900005, "don't call 'feed' after cancel");
			
			if (terminated)
				return RetValue.newSuccess();
			
			if (data == null || data.length == 0 || size <= 0)
				return RetValue.newSuccess();
			
			try {
				engine.feed(data, size);
			} catch (EngineException e) {
				return RetValue.newErrorWithCause(e.errorCode, e.errorMessage, e);
			}
			
			return RetValue.newSuccess();
		}
	}

	@Override
	protected boolean isFinished() {
		return stopped;
	}
	
	@Override
	protected boolean isStopped() {
		return terminated;
	}

	@Override
	protected RetValue start(final Context context, StringBuilder tokenRef,
			JSONObject param, EvalListener listener) {		
		// Runs before the lock is taken, and before param is null-checked.
		attachUserId(param);
		
		// to string
		String textParam = null;
		// Android's JSONObject.toString returns null when encoding fails, and that case is
		// reported below as 900004.
		if (param != null)
			textParam = param.toString();		
		
		Logger.debug("evalsdk", "EvalByFeed.start(): " + textParam);
        EventReporter.getInstance().record("EvalByFeed.start", null);
		synchronized(lock) {
			// check state
			if (context == null) {
                final RetValue r = RetValue.newError(900002, "the argument 'context' is null");
                EventReporter.getInstance().record("EvalByFeed.start_ret", r.toString());
                return r;
            }
			
			if (param == null) {
                final RetValue r = RetValue.newError(900002, "the argument 'param' is null");
                EventReporter.getInstance().record("EvalByFeed.start_ret", r.toString());
                return r;
            }
			
			if (textParam == null) {
                final RetValue r = RetValue.newError(900004, "make start-text fail: encode json to string fail");
                EventReporter.getInstance().record("EvalByFeed.start_ret", r.toString());
                return r;
            }
			
			// A session is single-use: once started it cannot be started again, even after stop or
			// cancel.
			if (started) {
                final RetValue r = RetValue.newError(900005, "don't call 'start' repeatedly");
                EventReporter.getInstance().record("EvalByFeed.start_ret", r.toString());
                return r;
            }
			
			// start the engine
			final byte[] tokenIdBuf = new byte[64];
            try {
                Arrays.fill(tokenIdBuf, (byte) 0);
                // Each native result is resubmitted to the shared pool, so onEvalResult and its
                // lock run on a pool thread rather than inside the native callback.
                engine.start(textParam, tokenIdBuf, new EngineCallback() {
                    @Override
                    public void onSessionReady(final EvalResult result) {
                        ThreadPool.executor.submit(new Runnable() {
                            @Override
                            public void run() {
                                onEvalResult(result);
                            }
                        });
                    }
                }, context);
            } catch (EngineException e) {
                final RetValue r = RetValue.newErrorWithCause(e.errorCode, e.errorMessage, e);
                EventReporter.getInstance().record("EvalByFeed.start_ret", r.toString());
                return r;
            }
			// The flags are set only after the native start succeeds, so a failed start leaves the
			// session unstarted and start may be called again. A result task that runs earlier
			// waits on this lock and then sees started as true.
			started = true;
			this.listener = listener;
			tokenId = FileUtils.bytesToString(tokenIdBuf);
			// The builder is cleared first, so the caller gets only this token id.
			tokenRef.setLength(0);
			tokenRef.append(tokenId);

            EventReporter.getInstance().record("EvalByFeed.start_ret", "ok " + tokenId);
            return RetValue.newSuccess();
		}
	}

	@Override
	protected RetValue stop() {
        Logger.debug("evalsdk", "EvalByFeed.stop()");
        EventReporter.getInstance().record("EvalByFeed.stop", null);
		synchronized(lock) {
			// check state
			if (!started) {
                final RetValue r = RetValue.newError(900005, "don't call 'stop' before start");
                EventReporter.getInstance().record("EvalByFeed.stop_ret", r.toString());
                return r;
            }
			if (stopped) {
                final RetValue r = RetValue.newError(900005, "don't call 'stop' after stop");
                EventReporter.getInstance().record("EvalByFeed.stop_ret", r.toString());
                return r;
            }
			if (canceled) {
                final RetValue r = RetValue.newError(900005, "don't call 'stop' after cancel");
                EventReporter.getInstance().record("EvalByFeed.stop_ret", r.toString());
                return r;
            }
			
			if (terminated) {
                EventReporter.getInstance().record("EvalByFeed.stop_ret", "ok - terminated");
                return RetValue.newSuccess();
            }
			
			// stop the engine
			try {
				engine.stop();
			} catch (EngineException e) {
                final RetValue r = RetValue.newErrorWithCause(e.errorCode, e.errorMessage, e);
                EventReporter.getInstance().record("EvalByFeed.stop_ret", r.toString());
                return r;
            }
			stopped = true;
            EventReporter.getInstance().record("EvalByFeed.stop_ret", "ok");
			return RetValue.newSuccess();
		}
	}
}

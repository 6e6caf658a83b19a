/*
 * Runs one speech evaluation whose audio comes from the shared Recorder singleton rather than from
 * the caller. start checks the record permission and that the recorder is idle, starts the
 * recorder with a RecorderCallback, then starts the native engine. If the native start fails, the
 * recorder is reset. Recorder frames reach onRecordFrame, which feeds the engine. The recorder's
 * saved event reaches onRecordStop, which stores the file path and stops the engine. Native
 * results come back through pool tasks into onEvalResult, which attaches that path. stop only
 * stops the recorder. Every flag changes under one lock, and release undoes whatever is still
 * active when an error ends the session.
 */
package engine;

import android.content.Context;

import java.util.Arrays;

import org.json.JSONObject;

import app.recorder.Recorder;
import app.recorder.RecordException;
import app.recorder.RecordParam;
import core.AiEngineSession;
import core.EngineCallback;
import core.EngineException;
import core.EventReporter;
import core.FileUtils;
import core.Logger;
import core.ThreadPool;
import engine.AudioSource.RecorderSource;
import engine.EvalResult.ResultType;

class EvalByRecord extends EngineSession {
	/**
	 * Shared by caller methods, recorder callbacks and pool result tasks.
	 */
	private final Object lock = new Object();
	private final AiEngineSession engine;
	/**
	 * Built once from the recorder source's config and handed to Recorder.start.
	 */
	private final RecordParam recordParam;
	private EvalListener listener = null;
	private String tokenId = null;
	/**
	 * Set from the recorder's saved event, and attached to every result and error dispatched after
	 * that; null before it.
	 */
	private String recFilePath = null;
	private boolean started = false;
	private boolean stopped = false;
	private boolean canceled = false;
    /**
     * Set by release when an error ends the session. It is volatile because isStopped reads it
     * without the lock.
     */
    private volatile boolean terminated = false;
    /**
     * Set when the recorder's saved event arrives before the caller's stop has marked stopped. It
     * makes isFinished true.
     */
    private volatile boolean recordStopped = false;
	private boolean eofReceived = false;
	private boolean finished = false;
	/**
	 * True from a successful start until the native engine is stopped or canceled; while it is
	 * true, frames are fed and release or cancel must cancel the engine.
	 */
	private boolean recording = false;
	/**
	 * True from a successful start until the recorder is stopped, reset or reports its saved file.
	 */
	private boolean recorderActive = false;
	
	/**
	 * Passes recorder events to the owning session. The error and saved events first tell
	 * RecorderState that recording stopped. Pause and resume events are ignored.
	 */
	private static class RecorderCallback implements Recorder.Listener {
		private final EvalByRecord owner;
		
		RecorderCallback(EvalByRecord owner) {
			this.owner = owner;
		}
		
		@Override
		public void onError(Recorder recorder, RecordException e) {
            EventReporter.getInstance().record("Recorder.onerror", null);
			RecorderState.getInstance().onRecordStop();
			owner.onRecordException(e);
		}

		@Override
		public void onPaused(Recorder recorder) {

		}

		@Override
		public void onResumed(Recorder recorder) {

		}

		@Override
		public void onData(Recorder recorder, byte[] pcm) {
			owner.onRecordFrame(pcm);
		}

		@Override
		public void onSaved(Recorder recorder, String outPcm, double duration) {
            EventReporter.getInstance().record("Recorder.onstop", null);
			RecorderState.getInstance().onRecordStop();
			owner.onRecordStop(outPcm);
		}

		@Override
		public void onStarted(Recorder recorder) {
            EventReporter.getInstance().record("Recorder.onstart", null);
			owner.onRecordStart();
		}
	}
	
	EvalByRecord(final Engine engine, final RecorderSource recorderSource) {
		this.engine = engine.getNativeEngine();
		this.recordParam = new RecordParam(recorderSource.config);
	}
	
	/**
	 * Called with the lock held. It cancels the native engine if it is still recording and resets
	 * the recorder if it is active, then marks the session terminated. A second call does nothing
	 * because terminated is already set.
	 */
	private void release() {
        final EventReporter reporter = EventReporter.getInstance();

        if (!terminated) {
			if (recording) {
				engine.cancelAll();
				recording = false;
			}
			
			if (recorderActive) {
                reporter.record("Recorder.reset", null);
                Recorder.getInstance().reset();
				recorderActive = false;
				RecorderState.getInstance().onRecordStop();
			}
			
			terminated = true;
		}
	}
	
	/**
	 * Same flow as the feed-based session, except that a matching error calls release and each
	 * delivered result carries the recording path.
	 */
	private void onEvalResult(EvalResult result) {
		Logger.info("evalsdk", "EvalByRecord.onEvalResult(): " + result);
		if (result.isLast()) {
			final ResultType resultType = result.getType();
			final String typeName;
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
			EventReporter.getInstance().record("EvalByRecord.onEvalResult", result.getTokenId() + " " + typeName);
		}
		synchronized(lock) {
			Logger.debug("evalsdk", "synchronized EvalByRecord.onEvalResult()");
			if (!started) {
				Logger.info("evalsdk", "discard result: the eval has not started");
				return;
			}
			
			// Results after cancel are dropped, and so are results arriving before start has
			// succeeded.
			if (canceled) {
				Logger.info("evalsdk", "discard result: the eval has been canceled");
				return;
			}
			
			if (eofReceived)
				Logger.warn("evalsdk", "received result after eof");
			if (finished) {
				Logger.info("evalsdk", "discard result: the eval has already fired the eof result");
				return;
			}
			
			// A null token on either side counts as a mismatch, but the result is still delivered.
			boolean tokenIdMatch = false;
			if (tokenId != null && result.getTokenId() != null && tokenId.equals(result.getTokenId())) 
				tokenIdMatch = true;
			if (!tokenIdMatch) 
				Logger.error("evalsdk", "the tokenId not match, expect " + tokenId + ", but " + result.getTokenId());
			
			if (result.isLast() && tokenIdMatch)
				eofReceived = true;
			
			// A matching error releases both engine and recorder, and the error itself is still
			// delivered below.
			if (result.getType() == ResultType.ERROR && tokenIdMatch) {
				Logger.info("evalsdk", "result is an error, so stop inner aiengine and recorder if they're not stopped.");
				release();
			}
			
			if (finished)
				return;
			// Results dispatched before onRecordStop has stored the path carry null here.
			result.setRecFilePath(recFilePath);
			dispatchResult(listener, tokenId, result);
			if (result.isLast()) 
				finished = true;
		}
	}
	
	/**
	 * Turns a recorder failure into a last ERROR result with code 900010 and the exception's
	 * message. It then releases the engine and recorder, and delivers the error unless a last
	 * result was already delivered. It is ignored before start, after cancel or after termination.
	 */
	private void onRecordException(RecordException e) {
		Logger.debug("evalsdk", "EvalByRecord.onRecordException()");
        EventReporter.getInstance().record("EvalByRecord.onRecordException", e.getMessage());
		synchronized (lock) {
			if (!started) {
				Logger.info("evalsdk", "discard onRecordException: the eval has not start success");
				return;
			}
			
			if (canceled) {
				Logger.info("evalsdk", "discard onRecordException: the eval has been canceled");
				return;
			}
			
			if (terminated) {
				Logger.info("evalsdk", "discard onRecordException: the eval has been terminated");
				return;
			}
			
			// Built before release so the path and token id reflect the state at the moment of
			// failure.
			final EvalResult result = new EvalResult();
			result.setTokenId(tokenId);
			result.setLast(true);
			result.setType(ResultType.ERROR);
			result.setError(900010, e.getMessage());
			result.setRecFilePath(recFilePath);
			release();
			if (!finished) {
				dispatchResult(listener, tokenId, result);
				finished = true;
			}
		}
	}
	
	/**
	 * Passes the start on to RecorderState only while the session is live.
	 */
	private void onRecordStart() {
		Logger.debug("evalsdk", "EvalByRecord.onRecordStart()");
        EventReporter.getInstance().record("EvalByRecord.onRecordStart", null);
		synchronized (lock) {
			if (!started) {
				Logger.info("evalsdk", "discard onRecordStart: the eval has not start success");
				return;
			}
			
			if (canceled) {
				Logger.info("evalsdk", "discard onRecordStart: the eval has been canceled");
				return;
			}
			
			if (terminated) {
				Logger.info("evalsdk", "discard onRecordStart: the eval has been terminated");
				return;
			}
			
			RecorderState.getInstance().onRecordStart();
		}
	}
	
	/**
	 * Handles the recorder's saved event: it stores the file path, marks the recorder inactive and
	 * calls the native stop, so the engine stops taking input only after the recorder has
	 * finished.
	 */
	private void onRecordStop(String pcmPath) {
		Logger.debug("evalsdk", "EvalByRecord.onRecordStop()");
        EventReporter.getInstance().record("EvalByRecord.onRecordStop", null);
		synchronized (lock) {
			if (!started) {
				Logger.info("evalsdk", "discard onRecordStop: the eval has not start success");
				return;
			}
			
			if (canceled) {
				Logger.info("evalsdk", "discard onRecordStop: the eval has been canceled");
				return;
			}
			
			if (terminated) {
				Logger.info("evalsdk", "discard onRecordStop: the eval has been terminated");
				return;
			}
			
			recorderActive = false;
			recFilePath = pcmPath;
			// recordStopped records that input ended without the caller's stop.
			if (!stopped)
                recordStopped = true;

			try {
				if (recording) {
					engine.stop();
					recording = false;
				}
			} catch (EngineException e) {
				final EvalResult result = new EvalResult();
				result.setTokenId(tokenId);
				result.setLast(true);
				result.setType(ResultType.ERROR);
				result.setError(e.errorCode, e.errorMessage);
				result.setRecFilePath(recFilePath);
				release();
				if (!finished) {
					dispatchResult(listener, tokenId, result);
					finished = true;
				}
				return;
			}
		}
	}
	
	/**
	 * Feeds each PCM frame to the native engine while recording. Frames that arrive after the
	 * engine has been stopped are dropped silently.
	 */
	private void onRecordFrame(byte[] pcm) {
		Logger.verbose("evalsdk", "EvalByRecord.onRecorderFrame()");
		synchronized (lock) {
			if (!started) {
				Logger.info("evalsdk", "discard onRecorderFrame: the eval has not start success");
				return;
			}
			
			if (canceled) {
				Logger.info("evalsdk", "discard onRecorderFrame: the eval has been canceled");
				return;
			}
			
			if (terminated) {
				Logger.info("evalsdk", "discard onRecorderFrame: the eval has been terminated");
				return;
			}
			
			try {
				if (recording)
					engine.feed(pcm, pcm.length);
			} catch (EngineException e) {
				final EvalResult result = new EvalResult();
				result.setTokenId(tokenId);
				result.setLast(true);
				result.setType(ResultType.ERROR);
				result.setError(e.errorCode, e.errorMessage);
				result.setRecFilePath(recFilePath);
				release();
				if (!finished) {
					dispatchResult(listener, tokenId, result);
					finished = true;
				}
				return;
			}
		}
	}

	@Override
	protected void cancel() {
        final EventReporter reporter = EventReporter.getInstance();
		Logger.debug("evalsdk", "EvalByRecord.cancel()");
        EventReporter.getInstance().record("EvalByRecord.cancel", null);
		synchronized (lock) {
			if (!started) {
                EventReporter.getInstance().record("EvalByRecord.cancel_ret", null);
				return;
			}

			if (canceled) {
                EventReporter.getInstance().record("EvalByRecord.cancel_ret", null);
				return;
			}

			if (terminated) {
                EventReporter.getInstance().record("EvalByRecord.cancel_ret", null);
				return;
			}
			
			if (recording) {
				engine.cancelAll();
				recording = false;
			} else {
				engine.cancelAll();
			}
			
			if (recorderActive) {
                reporter.record("Recorder.reset", null);
                Recorder.getInstance().reset();
				recorderActive = false;
				RecorderState.getInstance().onRecordStop();
			}
			
			canceled = true;
            EventReporter.getInstance().record("EvalByRecord.cancel_ret", null);
		}
	}

	@Override
	protected RetValue feed(byte[] data, int size) {
		return RetValue.newSuccess();
	}

	@Override
	protected boolean isFinished() {
		return stopped || recordStopped;
	}

	@Override
	protected boolean isStopped() {
		return terminated;
	}
	
	@Override
	protected RetValue start(final Context context, StringBuilder tokenRef,
			JSONObject param, EvalListener listener) {
		// Runs before the lock is taken and before param is null-checked. Android's
		// JSONObject.toString returns null on encoding failure, which becomes 900004 below.
		attachUserId(param);
		
		// to string
		String textParam = null;
		if (param != null)
			textParam = param.toString();
		
		Logger.debug("evalsdk", "EvalByRecord.start(): " + textParam);
        EventReporter.getInstance().record("EvalByRecord.start", null);
		synchronized(lock) {
			// check state
			if (context == null) {
                final RetValue r = RetValue.newError(900002, "the argument 'context' is null");
                EventReporter.getInstance().record("EvalByRecord.start_ret", r.toString());
                return r;
            }
			
			if (param == null) {
                final RetValue r = RetValue.newError(900002, "the argument 'param' is null");
                EventReporter.getInstance().record("EvalByRecord.start_ret", r.toString());
                return r;
            }
			
			if (textParam == null) {
                final RetValue r = RetValue.newError(900004, "make start-text fail: encode json to string fail");
                EventReporter.getInstance().record("EvalByRecord.start_ret", r.toString());
                return r;
            }
			
			// A session is single-use: once started it cannot be started again.
			if (started) {
                final RetValue r = RetValue.newError(900005, "don't call 'start' repeatedly");
                EventReporter.getInstance().record("EvalByRecord.start_ret", r.toString());
                return r;
            }
			
			// Permission (900007) and recorder availability (900008) are checked before anything
			// is started, so these failures leave nothing to undo.
			if (!Recorder.hasRecordPermission(context)) {
                final RetValue r = RetValue.newError(900007, "permission.RECORD_AUDIO not granted");
                EventReporter.getInstance().record("EvalByRecord.start_ret", r.toString());
                return r;
            }
			
			if (Recorder.getInstance().isRunning()) {
                final RetValue r = RetValue.newError(900008, "the recorder is in use");
                EventReporter.getInstance().record("EvalByRecord.start_ret", r.toString());
                return r;
            }
			
			// start the recorder
			try {
                EventReporter.getInstance().record("Recorder.start", recordParam.toString());
				Recorder.getInstance().start(context, recordParam, new RecorderCallback(this));
			} catch (RecordException e) {
                final RetValue r = RetValue.newErrorWithCause(900009, "recorder.start() fail: " + e.getMessage(), e);
                EventReporter.getInstance().record("EvalByRecord.start_ret", r.toString());
                return r;
			}
			
			// start the engine
            final byte[] tokenIdBuf = new byte[64];
            try {
                Arrays.fill(tokenIdBuf, (byte) 0);
                // Each native result is resubmitted to the shared pool, so onEvalResult runs on a
                // pool thread under the lock.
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
                EventReporter.getInstance().record("Recorder.reset", null);
                Recorder.getInstance().reset();
                final RetValue r = RetValue.newErrorWithCause(e.errorCode, e.errorMessage, e);
                EventReporter.getInstance().record("EvalByRecord.start_ret", r.toString());
                return r;
            }
			
			// The flags are set only after both starts succeed. Recorder frames and result tasks
			// that arrive earlier wait on this lock and then see started as true.
			started = true;
			this.listener = listener;
			recorderActive = true;
			recording = true;
			tokenId = FileUtils.bytesToString(tokenIdBuf);
			// The builder is cleared first, so the caller gets only this token id.
			tokenRef.setLength(0);
			tokenRef.append(tokenId);

            EventReporter.getInstance().record("EvalByRecord.start_ret", "ok " + tokenId);
			return RetValue.newSuccess();
		}
	}
	
	@Override
	protected RetValue stop() {
        final EventReporter reporter = EventReporter.getInstance();
		Logger.debug("evalsdk", "EvalByRecord.stop()");
        EventReporter.getInstance().record("EvalByRecord.stop", null);
		synchronized(lock) {
			// check state
			if (!started) {
                final RetValue r = RetValue.newError(900005, "don't call 'stop' before start ok");
                EventReporter.getInstance().record("EvalByRecord.stop_ret", r.toString());
                return r;
            }
			
			if (stopped) {
                final RetValue r = RetValue.newError(900005, "don't call 'stop' after stop");
                EventReporter.getInstance().record("EvalByRecord.stop_ret", r.toString());
                return r;
            }
			
			if (canceled) {
                final RetValue r = RetValue.newError(900005, "don't call 'stop' after cancel");
                EventReporter.getInstance().record("EvalByRecord.stop_ret", r.toString());
                return r;
            }
			
			if (terminated) {
                EventReporter.getInstance().record("EvalByRecord.stop_ret", "ok - terminate");
                return RetValue.newSuccess();
            }
			
			// stop the recorder
			if (recorderActive) {
                reporter.record("Recorder.stop", null);
                Recorder.getInstance().stop();
				recorderActive = false;
			}
			
			stopped = true;
            EventReporter.getInstance().record("EvalByRecord.stop_ret", "ok");
			return RetValue.newSuccess();
		}
	}
}

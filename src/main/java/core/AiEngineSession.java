/*
 * Wraps one native AIEngine instance behind a single lock and tracks its handle and at most one
 * active result handler. Callers create the engine, start a session with a callback, feed data,
 * and stop; cancelAll and delete end a session early. Native calls are logged before and after. A
 * nonzero native return is turned into an EngineException by the report helpers, which read the
 * native last-error code and text. Whenever a session or engine is torn down, the registry is
 * cleared and the current handler released before the old handle is dropped.
 */
package core;

import android.content.Context;

import com.chivox.AIEngine;

/**
 * 评测引擎Session<br>
 */
public class AiEngineSession {

    private static final String LOG_TAG = "aisdk";

    /**
     * 0 means no engine exists, either never created or already deleted. Every write happens
     * under lock. The field is volatile so getEngineHandle can read it without the lock.
     */
    private volatile long engineHandle = 0L;  // 评测引擎id，为0表示评测引擎未创建或者已经删除
    /**
     * Holds the handlers registered by start. create, cancelAll and delete empty it whenever they
     * tear a session down.
     */
    private final CallbackRegistry registry = new CallbackRegistry();
    /**
     * Non-null while a session is started. start refuses a second start with 900011 until a
     * successful stop, cancelAll, delete or create clears it.
     */
    private ResultHandler currentHandler = null;
    /**
     * Guards engineHandle and currentHandler, and serializes every native call except the delete,
     * which runs on its own thread.
     */
    private final Object lock = new Object();// 锁

    /**
     * 创建Session
     *
     * @param cfg     配置信息
     * @param context Android上下文
     * @throws EngineException 抛出创建的异常
     */
    public void create(String cfg, Context context) throws EngineException {
        Logger.info(LOG_TAG, "CommonSdk.aiengine_new(): " + cfg);

        // Creating over a live engine first tears it down the same way delete does. The handle is
        // zeroed before the native delete is scheduled, so other calls see no engine until the new
        // handle is stored.
        synchronized (lock) {
            if (0 != engineHandle) {
                Logger.warn(LOG_TAG, "aiengine_new repeatedly, now call aiengine_delete() first.");
                long toDeleteHandle = engineHandle;
                engineHandle = 0;

                registry.clear();
                if (null != currentHandler) {
                    currentHandler.release();
                    currentHandler = null;
                }

                deleteEngine(toDeleteHandle);
            }

            EventReporter.getInstance().record("aiengine_new", null);

            Logger.info(LOG_TAG, "AIEngine.aiengine_new() before");
            // A 0 return means the native create failed. reportNewError then throws, and
            // engineHandle stays 0.
            engineHandle = AIEngine.aiengine_new(cfg, context);
            Logger.info(LOG_TAG, "AIEngine.aiengine_new() after");

            EventReporter.getInstance().record("aiengine_new_ret", "ret: " + engineHandle);

            if (0 == engineHandle) {
                reportNewError();
            }
        }
    }

    /**
     * 开始会话
     *
     * @param cfg      配置信息
     * @param tokenId  返回的tokenId
     * @param callback 回调
     * @param userData 用户数据
     * @throws EngineException 抛出开始的异常
     */
    public void start(String cfg,
                       byte[] tokenId,
                       EngineCallback callback,
                       Object userData) throws EngineException {
        Logger.info(LOG_TAG, "CommonSdk.aiengine_start(): " + cfg);

        synchronized (lock) {
            // Checks run in order: a missing engine (900013) is reported before an already started
            // session (900011).
            if (0 == engineHandle) {
                final int errId = 900013;
                final String error = "the inner aiengine is not created or has been deleted";
                Logger.error(LOG_TAG, "CommonSdk.aiengine_start(): errId=" + errId + ", " + error);
                throw EngineException.create(errId, error);
            }
            if (null != currentHandler) {
                final int errId = 900011;
                final String error = "the inner aiengine is already started";
                Logger.error(LOG_TAG, "CommonSdk.aiengine_start(): errId=" + errId + ", " + error);
                throw EngineException.create(errId, error);
            }

            // The handler is set and registered before the native start. If start fails, it is
            // removed and released again, leaving the session as if start had never been called.
            currentHandler = new ResultHandler(callback, registry);
            registry.add(currentHandler);

            EventReporter.getInstance().record("aiengine_start", null);

            Logger.info(LOG_TAG, "AIEngine.aiengine_start() before");
            int ret = AIEngine.aiengine_start(engineHandle, cfg, tokenId, currentHandler, userData);
            Logger.info(LOG_TAG, "AIEngine.aiengine_start() after");

            if (0 != ret) {
                EventReporter.getInstance().record("aiengine_start_ret", "ret: " + ret);

                registry.remove(currentHandler);
                currentHandler.release();
                currentHandler = null;
                reportStartError(ret);
            } else {
                // tokenId is read only after a successful start; bytesToString decodes it as UTF-8
                // up to its first zero byte.
                EventReporter.getInstance().record("aiengine_start_ret", "ret: " + ret + " tokenId: " + FileUtils.bytesToString(tokenId));
            }
        }
    }

    /**
     * 停止
     *
     * @throws EngineException 抛出停止的异常
     */
    public void stop() throws EngineException {
        // Does nothing when no engine exists. currentHandler is cleared only when the native stop
        // returns 0; after a failed stop, start still reports 900011.
        Logger.info(LOG_TAG, "CommonSdk.aiengine_stop()");

        synchronized (lock) {
            if (0 != engineHandle) {
                EventReporter.getInstance().record("aiengine_stop", null);

                Logger.info(LOG_TAG, "AIEngine.aiengine_stop() before");
                int ret = AIEngine.aiengine_stop(engineHandle);
                Logger.info(LOG_TAG, "AIEngine.aiengine_stop() after");

                EventReporter.getInstance().record("aiengine_stop_ret", "ret: " + ret);

                if (0 != ret) {
                    reportStopError(ret);
                } else {
                    // A successful stop clears currentHandler but does not release it or remove it
                    // from the registry, unlike cancelAll and delete.
                    currentHandler = null;
                }
            }
        }
    }

    /**
     * 提交数据
     *
     * @param data   数据
     * @param size   数据长度
     * @throws EngineException 抛出异常
     */
    public void feed(byte[] data, int size) throws EngineException {
        // Does nothing when no engine exists. size is passed through to the native call
        // unchanged.
        Logger.info(LOG_TAG, "CommonSdk.aiengine_feed(): " + size);
        synchronized (lock) {
            if (0 != engineHandle) {
                Logger.info(LOG_TAG, "AIEngine.aiengine_feed() before");
                int ret = AIEngine.aiengine_feed(engineHandle, data, size);
                Logger.info(LOG_TAG, "AIEngine.aiengine_feed() after");
                // A failed feed throws but leaves the engine and current handler as they were.
                if (0 != ret) {
                    reportFeedError(ret);
                }
            }
        }
    }

    /**
     * 销毁
     */
    public void delete() {
        Logger.info(LOG_TAG, "CommonSdk.aiengine_delete()");

        synchronized (lock) {
            if (0 != engineHandle) {
                // The handle is zeroed under the lock before the native delete is scheduled, so
                // every later method sees no engine even while that delete is still pending on its
                // thread.
                final long toDeleteHandle = engineHandle;
                engineHandle = 0;

                registry.clear();
                if (null != currentHandler) {
                    currentHandler.release();
                    currentHandler = null;
                }
                deleteEngine(toDeleteHandle);
            }
        }
    }

    /**
     * 获取engine的handle<br>
     *
     * @return engine的handle
     */
    public long getEngineHandle() {
        // Read without the lock, so the value can change right after it is returned.
        return engineHandle;
    }

    /**
     * 取消当前所有engine，当前session继续可用
     */
    public void cancelAll() {
        Logger.info(LOG_TAG, "CommonSdk.aiengine_cancel_all()");

        synchronized (lock) {
            if (0 != engineHandle) {
                EventReporter.getInstance().record("aiengine_cancel", null);

                Logger.info(LOG_TAG, "AIEngine.aiengine_cancel() before");
                int ret = AIEngine.aiengine_cancel(engineHandle);
                Logger.info(LOG_TAG, "AIEngine.aiengine_cancel() after");

                EventReporter.getInstance().record("aiengine_cancel_ret", "ret: " + ret);

                // The registry and handler are cleared whatever the native cancel returned, so a
                // new start is allowed afterwards even when cancel failed.
                registry.clear();
                if (null != currentHandler) {
                    currentHandler.release();
                    currentHandler = null;
                }

                // reportCancelError only logs, so cancelAll never throws.
                if (0 != ret) {
                    reportCancelError(ret);
                }
            }
        }
    }

    /**
     * 删除评测引擎, 该方法会生成一个新线程<br>
     *
     * @param toDeleteHandle 要删除的评测引擎头
     */
    private static void deleteEngine(final long toDeleteHandle) {
        // The native delete runs on a new thread after a 2 ms sleep and outside the lock, so
        // create and delete return without waiting for it; an interrupt only cuts the wait short.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    //nothing
                }
                EventReporter.getInstance().record("aiengine_delete", null);
                Logger.info(LOG_TAG, "AIEngine.aiengine_delete() before");
                AIEngine.aiengine_delete(toDeleteHandle);
                Logger.info(LOG_TAG, "AIEngine.aiengine_delete() after");
                EventReporter.getInstance().record("aiengine_delete_ret", null);
            }
        }).start();
    }

    /**
     * Builds the error from the native last-error code and text, and a code of 0 becomes 900012.
     * For example, code 0 with text T gives errId 900012 and error "aiengine_new(): T". If the
     * native calls throw LinkageError, the result is 900012 with "aiengine_new() fail". Always
     * throws.
     */
    private static void reportNewError() throws EngineException {
        int errId;
        String error;
        try {
            errId = AIEngine.aiengine_get_last_error_code();
            error = AIEngine.aiengine_get_last_error_text();
            if (0 == errId) {
                errId = 900012;
            }
            error = "aiengine_new(): " + error;
        } catch (LinkageError ex) {
            errId = 900012;
            error = "aiengine_new()";
            Logger.verbose(LOG_TAG, ex.getMessage());
            error += " fail";
        }

        Logger.error(LOG_TAG, "CommonSdk.aiengine_new(): errId=" + errId + ", " + error);
        throw EngineException.create(errId, error);
    }

    /**
     * Works like reportNewError, except that a native code of 0 makes the message carry the return
     * value instead of the native text. For example, ret -1 gives errId 900012 and
     * "aiengine_start(): ret=-1". Always throws.
     */
    private static void reportStartError(int ret) throws EngineException {
        int errId;
        String error;
        try {
            errId = AIEngine.aiengine_get_last_error_code();
            error = AIEngine.aiengine_get_last_error_text();
            if (0 == errId) {
                errId = 900012;
                error = "aiengine_start(): ret=" + ret;
            } else {
                error = "aiengine_start(): " + error;
            }
        } catch (LinkageError ex) {
            errId = 900012;
            error = "aiengine_start(): ret=" + ret;
            Logger.verbose(LOG_TAG, ex.getMessage());
        }

        Logger.error(LOG_TAG, "CommonSdk.aiengine_start(): errId=" + errId + ", " + error);
        throw EngineException.create(errId, error);
    }


    /**
     * Same scheme as reportStartError, for stop; always throws.
     */
    private static void reportStopError(int ret) throws EngineException {
        int errId;
        String error;
        try {
            errId = AIEngine.aiengine_get_last_error_code();
            error = AIEngine.aiengine_get_last_error_text();
            if (0 == errId) {
                errId = 900012;
                error = "aiengine_stop(): ret=" + ret;
            } else {
                error = "aiengine_stop(): " + error;
            }
        } catch (LinkageError ex) {
            errId = 900012;
            error = "aiengine_stop(): ret=" + ret;
            Logger.verbose(LOG_TAG, ex.getMessage());
        }

        Logger.error(LOG_TAG, "CommonSdk.aiengine_stop(): errId=" + errId + ", " + error);
        throw EngineException.create(errId, error);
    }


    /**
     * Same scheme as reportStartError, for feed; always throws.
     */
    private static void reportFeedError(int ret) throws EngineException {
        int errId;
        String error;
        try {
            errId = AIEngine.aiengine_get_last_error_code();
            error = AIEngine.aiengine_get_last_error_text();
            if (0 == errId) {
                errId = 900012;
                error = "aiengine_feed(): ret=" + ret;
            } else {
                error = "aiengine_feed(): " + error;
            }
        } catch (LinkageError ex) {
            errId = 900012;
            error = "aiengine_feed(): ret=" + ret;
            Logger.verbose(LOG_TAG, ex.getMessage());
        }

        Logger.error(LOG_TAG, "CommonSdk.aiengine_feed(): errId=" + errId + ", " + error);
        throw EngineException.create(errId, error);
    }

    /**
     * Same scheme as reportStartError, but it only logs and never throws, so a cancel failure
     * reaches nobody except the log.
     */
    private static void reportCancelError(int ret) {
        int errId;
        String error;
        try {
            errId = AIEngine.aiengine_get_last_error_code();
            error = AIEngine.aiengine_get_last_error_text();
            if (0 == errId) {
                errId = 900012;
                error = "aiengine_cancel(): ret=" + ret;
            } else {
                error = "aiengine_cancel(): " + error;
            }
        } catch (LinkageError ex) {
            errId = 900012;
            error = "aiengine_cancel(): ret=" + ret;
            Logger.verbose(LOG_TAG, ex.getMessage());
        }

        Logger.error(LOG_TAG, "CommonSdk.aiengine_cancel(): errId=" + errId + ", " + error);
    }
}

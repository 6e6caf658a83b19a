/*
 * Wraps one native evaluation engine and the single evaluation session running on it. create does
 * one-time SDK setup, then builds the engine on a background thread and hands it back through
 * EngineCallback. start picks a feed-based or recorder-based session from the AudioSource, feed
 * passes audio to that session, and stop or cancel act on it. All of these run under the instance
 * lock, so currentSession changes one call at a time. destroy cancels any session and deletes the
 * native engine once. Static helpers ask the native layer for a serial number through a JSON byte
 * buffer and cache it per appKey in a text file.
 */
package engine;

import android.content.Context;
import android.os.Environment;

import com.chivox.AIEngine;

import core.AiEngineSession;
import core.EngineException;
import core.EventReporter;
import core.FileUtils;
import core.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public final class Engine {
    private static final String TAG = "chivox";

    /**
     * Its version string is pushed to the native layer on every create call.
     */
    public final static SdkInfo sdkInfo = SdkInfo.getInstance();

    /**
     * Guarded by initLock. Once true, initSdk does nothing, so the appKey and device id from the
     * first create stay in the EventReporter.
     */
    private static boolean initialized = false;

    private static final Object initLock = new Object();

    /**
     * 对应的 native 引擎。通过 create 和 delete 管理其生命周期
     */
    private final AiEngineSession nativeEngine = new AiEngineSession();

    /**
     * 标记引擎是否已经被 destroy 了。finalize 的时候，如果还没有被 destroy，就自动 destroy
     */
    private boolean destroyed = false;

    /**
     * 当前的评测会话，对应 [Engine.start] 和 [Engine.stop] 之间那段时间
     */
    EngineSession currentSession = null;

    /**
     * 返回保存 serialNumber 的文件。按 appKey 区分文件名
     */
    private static File serialNumberFile(Context context, String input) {
        // Returns null when input is null or blank after trimming. Otherwise it prefers the
        // app-specific external files directory when external storage is mounted and falls back to
        // the internal files directory. For example, an appKey of " k1 " yields a name ending in
        // _k1.txt.
        File destFile = null;
        if (input != null) {
            input = input.trim();
            if (!input.isEmpty()) {
                File f = null;
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    // getExternalFilesDir can return null even when storage is mounted, and the
                    // next check covers that.
                    f = context.getExternalFilesDir(null);
                }
                if (f == null) {
                    // 外部存储获取失败，使用内部存储
                    f = context.getFilesDir();
                }
                if (f != null) {
                    f = new File(f, "chivox_serial_number_" + input + ".txt");
                    destFile = f;
                }
            }
        }

        Logger.info(TAG, "serialNumber file: " + (destFile != null ? destFile.getAbsolutePath() : null));
        return destFile;
    }

    /**
     * Private, so instances come only from create, which runs this on a worker thread. Null
     * arguments fail with code 900002 before the native engine is touched. A failure from
     * nativeEngine.create propagates as EngineException and reaches create's onError.
     */
    private Engine(Context context, String cfg) throws EngineException {
        if (context == null) throw EngineException.create(900002, "the argument 'context' is null");
        if (cfg == null) throw EngineException.create(900002, "the argument 'cfg' is null");

        nativeEngine.create(cfg, context);
    }

    /**
     * The body runs only once for the loaded class, under initLock, so concurrent create calls
     * can't both configure the reporter. A missing or unreadable appKey is skipped silently, and
     * getDeviceId may return null, which is passed on as is.
     */
    private static void initSdk(Context context, JSONObject input) {
        EventReporter r = EventReporter.getInstance();
        synchronized (initLock) {
            if (! initialized) {
                // The do/while(false) only scopes the try block; nothing breaks out of it.
                do {
                    try {
                        if (input != null && input.has("appKey")) {
                            r.setAppKey(input.getString("appKey"));
                        }
                    } catch (JSONException ignore) {}
                } while (false);

                r.setDeviceId(getDeviceId(context));

                // This is set even when appKey was absent, so a later create that carries an
                // appKey won't update the reporter.
                initialized = true;
            }
        }
    }

    /**
     * 根据配置，重新获取 serialNumber
     *
     * @param context   上下文
     * @param engine    引擎实例
     * @param input     配置
     * @return          native 返回的结果。失败时包含 error 字段
     */
    private static JSONObject doReProvision(Context context,
                                            Engine engine,
                                            JSONObject input) {
        // Neither reads nor writes the per-appKey cache; it always asks the native layer. Each
        // failure returns a JSON object whose error field names the failed step, or null if
        // writing that field throws.
        JSONObject ret = new JSONObject();
        byte[] buf;         // 输入输出缓冲区
        String jsonStr;     // 输入的 json
        int bufSize;
        int rc;

        if (input == null) {
            Logger.error(TAG, "reProvision: error, the 'input' is null");
            try {
                ret.put("error", "the 'input' is null");
            } catch (JSONException ex) {
                return null;
            }
            return ret;
        }

        // 最后，需要从 native 返回一个字符串（搞个缓冲区，以免返回的字符串较长）
        bufSize = 1024 * 4;

        // 将 input 对象转为字符串
        try {
            // Pretty-printed with an indent of 2. The native reply is later read back out of the
            // same buffer that carries this text.
            jsonStr = input.toString(2);
        } catch (JSONException ex) {
            Logger.error(TAG, "reProvision: error, encode 'input' to string fail");
            try {
                ret.put("error", "encode 'input' to string fail");
            } catch (JSONException ignore) {
                return null;
            }
            return ret;
        }

        // 将字符串复制到缓冲区，不足部分补 0
        buf = jsonStr.getBytes(FileUtils.UTF8_CHARSET);
        // The buffer is at least 4096 bytes and grows to the encoded input length when that is
        // larger. A 5000-byte input gives a 5000-byte buffer, and a 300-byte input is zero-padded
        // to 4096.
        bufSize = Math.max(bufSize, buf.length);
        buf = Arrays.copyOf(buf, bufSize);

        // 获取 serialNumber
        long engineHandle = engine != null ? engine.nativeEngine.getEngineHandle() : 0L;

        // rc is used as the reply length; zero or negative counts as failure.
        rc = AIEngine.aiengine_opt(engineHandle, AIEngine.AIENGINE_OPT_GET_SERIAL_NUMBER, buf, bufSize);
        if (rc <= 0) {
            Logger.error(TAG, "reProvision: error, aiengine_opt() rc: " + rc);
            try {
                ret.put("error", "aiengine_opt() rc: " + rc);
            } catch (JSONException ignore) {
                return null;
            }
            return ret;
        }

        // 处理返回结果
        String output = new String(buf, 0, rc < bufSize ? rc : bufSize, FileUtils.UTF8_CHARSET).trim();

        // The reply is cut at rc bytes, capped at the buffer size, and then trimmed, so a reply of
        // only whitespace counts as empty.
        if (output.isEmpty()) {
            Logger.error(TAG, "reProvision: error, aiengine_opt() output empty");
            try {
                ret.put("error", "aiengine_opt() output empty");
            } catch (JSONException ignore) {
                return null;
            }
            return ret;
        }

        try {
            // On success the whole native JSON reply becomes the result, including any fields
            // besides serialNumber.
            ret = new JSONObject(output);
        } catch (JSONException ex) {
            Logger.error(TAG, "reProvision: error, aiengine_opt() output invalid json: " + output);
            try {
                // ret is still the earlier empty object here, because the constructor threw before
                // the assignment.
                ret.put("error", "aiengine_opt() output invalid json");
            } catch (JSONException ignore) {
                return null;
            }
            return ret;
        }

        return ret;
    }

    /**
     * 获取 serialNumber，如果本地已经缓存过，就返回本地的，否则通过引擎获取并保存到本地
     *
     * @param context   上下文
     * @param engine    引擎实例
     * @param input     配置
     * @return          结果。失败时包含 error 字段
     */
    private static JSONObject doGetSerialNumber(Context context,
                                                Engine engine,
                                                JSONObject input) {
        // Checks the cache file for the appKey first and, on a hit, returns {"serialNumber": ...}
        // without calling the native layer. Otherwise it queries the native layer and saves the
        // serial number it returns. Every exit reports the outgoing JSON to EventReporter. failed
        // is set only when putting a field throws, and on those paths it turns the result into
        // null.
        JSONObject ret;
        String appKey;
        boolean failed = false;     // 写入 error 字段失败时，返回 null

        // The whole input, appKey included, is sent to the event reporter before any validation.
        EventReporter.getInstance().report("Engine.getSerialNumber", input != null ? input.toString() : "null");

        ret = new JSONObject();
        if (input == null) {
            Logger.error(TAG, "getSerialNumber: error, the 'input' is null");
            try {
                ret.put("error", "the 'input' is null");
            } catch (JSONException ignore) {
                failed = true;
            }
            EventReporter.getInstance().report("Engine.getSerialNumber_ret", ret.toString());
            return failed ? null : ret;
        }
        appKey = null;
        try {
            // A missing appKey leaves this null, so serialNumberFile returns null. Then no cache
            // is read and nothing can be saved, though the native query still runs.
            appKey = input.getString("appKey");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A single-pass loop: break falls through to the native query below.
        do {
            String serialNumber;

            // 如果本地已经有，就直接返回
            serialNumber = _readSavedSerialNumber(context, appKey);
            // An empty cache file, or one that can't be read, counts as a cache miss.
            if (serialNumber == null || serialNumber.isEmpty()) break;

            try {
                ret.put("serialNumber", serialNumber);
                Logger.info(TAG, "getSerialNumber: " + ret.toString());
            } catch (JSONException ex) {
                Logger.error(TAG, "getSerialNumber: JSONException " + ex.getMessage());
                failed = true;
            }
            EventReporter.getInstance().report("Engine.getSerialNumber_ret", ret.toString());
            return failed ? null : ret;
        } while (false);

        // Each break in this single-pass loop jumps to the shared failure exit after it, carrying
        // ret with its error field.
        do {
            int rc;
            String jsonStr;     // 输入的 json
            byte[] buf;         // 输入输出缓冲区
            int bufSize;        // 缓冲区大小

            // 最后，需要从 native 返回一个字符串（搞个缓冲区，以免返回的字符串较长）
            bufSize = 1024 * 4;

            // 将 input 对象转为字符串
            try {
                jsonStr = input.toString(2);
            } catch (JSONException ex) {
                Logger.error(TAG, "getSerialNumber: error, encode 'input' to string fail");
                try {
                    ret.put("error", "encode 'input' to string fail");
                } catch (JSONException ignore) {
                    failed = true;
                }
                break;
            }

            // 将字符串复制到缓冲区，尾位补 0
            buf = jsonStr.getBytes(FileUtils.UTF8_CHARSET);
            // The +1 leaves at least one zero byte after the input. A 4096-byte input gets a
            // 4097-byte buffer, and a shorter one is padded to 4096.
            bufSize = Math.max(bufSize, buf.length + 1);
            buf = Arrays.copyOf(buf, bufSize);

            // 获取 serialNumber
            long engineHandle = engine != null ? engine.nativeEngine.getEngineHandle() : 0L;

            // As in doReProvision, rc is read as the reply length, and zero or negative means
            // failure.
            rc = AIEngine.aiengine_opt(engineHandle, AIEngine.AIENGINE_OPT_GET_SERIAL_NUMBER,
                    buf, bufSize);

            // 处理返回结果（rc 为负时按空串处理）
            String output = new String(buf, 0, Math.max(0, Math.min(rc, FileUtils.findNulLength(buf, bufSize))),
                    FileUtils.UTF8_CHARSET);

            // The untrimmed reply, bounded by rc and by the length findNulLength reports, is sent
            // to the reporter even when rc signals failure.
            EventReporter.getInstance().report("aiengine_opt_ret", output);

            if (rc <= 0) {
                Logger.error(TAG, "getSerialNumber: error, aiengine_opt() rc: " + rc);
                try {
                    ret.put("error", "aiengine_opt() rc: " + rc);
                } catch (JSONException ignore) {
                    failed = true;
                }
                break;
            }

            // rc is positive past the check above, so no clamp at zero is needed here. The
            // findNulLength bound still applies.
            output = new String(buf, 0, Math.min(rc, FileUtils.findNulLength(buf, bufSize)),
                    FileUtils.UTF8_CHARSET).trim();
            if (output.isEmpty()) {
                Logger.error(TAG, "getSerialNumber: error, aiengine_opt() output empty");
                try {
                    ret.put("error", "aiengine_opt() output empty");
                } catch (JSONException ignore) {
                    failed = true;
                }
                break;
            }

            // 解析 json 串
            try {
                // The parsed native reply replaces ret entirely. If parsing throws, ret keeps the
                // earlier empty object, which then gets the error field.
                ret = new JSONObject(output);
            } catch (JSONException ex) {
                Logger.error(TAG, "getSerialNumber: error, aiengine_opt() output invalid json: " + output);
                try {
                    ret.put("error", "aiengine_opt() output invalid json");
                } catch (JSONException ignore) {
                    failed = true;
                }
                break;
            }

            // 解析成功之后，保存 serialNumber
            do {
                // Inner single-pass loop: every break skips or ends the save, and the parsed reply
                // is still returned as success.
                String serialNumber;
                try {
                    if (!ret.has("serialNumber")) {
                        break;
                    }
                    // A getString failure is caught below and only skips saving.
                    serialNumber = ret.getString("serialNumber");

                    // 为空或为该固定值时，不保存
                    if (serialNumber == null || serialNumber.equals("59e9-e290-2ee6-0048-4ba0")) {
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    break;
                }

                // With a null or blank appKey this is null and the save is only logged as failed.
                // A successful write breaks out before the error log.
                File f = serialNumberFile(context, appKey);
                String s = null;
                if (f == null) {
                    s = "save serialNumber fail: file is null";
                } else {
                    try {
                        FileUtils.writeFile(f, serialNumber);
                        break;
                    } catch (IOException ex) {
                        s = "save serialNumber fail: " + ex.getMessage();
                    }
                }
                Logger.error(TAG, s);
            } while (false);

            Logger.info(TAG, "getSerialNumber: " + ret.toString());
            EventReporter.getInstance().report("Engine.getSerialNumber_ret", ret.toString());
            // Reached only after a successful parse, so ret is returned even when it lacks
            // serialNumber or the save failed.
            return ret;
        } while (false);

        // This is the shared exit for every break above. ret holds the error field, or null is
        // returned when setting that field threw.
        EventReporter.getInstance().report("Engine.getSerialNumber_ret", ret.toString());
        return failed ? null : ret;
    }

    /**
     * 读取缓存的 serialNumber
     */
    private static String  _readSavedSerialNumber(Context context, String appKey) {
        // Returns null when there is no usable appKey, no file, or the read fails.
        File f = serialNumberFile(context, appKey);
        String ret = null;
        if (f != null && f.exists()) {
            try {
                ret = FileUtils.readFile(f);
            } catch (IOException e) {
                Logger.error(TAG, "_readSavedSerialNumber fail: " + e.getMessage());
            }
        }
        Logger.info(TAG, "saved serialNumber: " + ret);
        return ret;
    }

    /**
     * 删除本地保存过的 serialNumber
     */
    public static boolean clearSavedSerialNumber(Context context, String appKey) {
        // Returns true when there is nothing to delete, including a null or blank appKey;
        // otherwise it returns the result of File.delete.
        Logger.info(TAG, "clearSavedSerialNumber of appKey: " + appKey);
        File file = serialNumberFile(context, appKey);
        if (file != null && file.exists()) {
            return file.delete();
        }
        return true;
    }

    /**
     * 创建 Engine 的回调函数
     */
    public interface EngineCallback {
        /**
         * 创建成功
         *
         * @param engine 新创建成功的 SDK 实例
         */
        void onCreated(Engine engine);

        /**
         * 创建失败
         *
         * @param error 错误码
         */
        void onError(RetValue error);
    }

    /**
     * 异步创建 Engine 实例
     *
     * @param context   上下文。必须是 [Context] 的子类实例
     * @param input     SDK 配置
     * @param callback  回调函数
     */
    public static void create(
            final Context context,
            JSONObject input,
            final EngineCallback callback) {

        // The config is turned into a string here, before the thread starts, so later changes to
        // input don't affect the engine built on the worker thread.
        final String jsonCfg;
        jsonCfg = input != null ? input.toString() : null;

        Logger.info(TAG, "Engine.create(): " + jsonCfg);
        // initSdk and the version push run on the caller's thread before the worker starts.
        initSdk(context, input);
        EventReporter.getInstance().report("Engine.create", jsonCfg != null ? jsonCfg : "null");

        {
            byte[] buf;         // 版本号
            buf = sdkInfo.version.getBytes(FileUtils.UTF8_CHARSET);
            // The SDK version goes to the native layer with handle 0, before any engine exists, on
            // every create call.
            AIEngine.aiengine_opt(0L, AIEngine.AIENGINE_OPT_SET_VERSION_WRAP, buf, buf.length);
        }

        // Both callbacks are invoked on this new thread, not the caller's. A null callback means
        // the outcome is only logged and reported.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The device id is read into a 128-byte buffer before and after construction
                    // only to report it.
                    byte[] buf = new byte[128];
                    AIEngine.aiengine_get_device_id(buf, context);

                    String deviceId = new String(buf, 0, FileUtils.findNulLength(buf, buf.length), FileUtils.UTF8_CHARSET);
                    EventReporter.getInstance().report("Before Engine.create", "deviceid :"+ deviceId);
                    final Engine engine = new Engine(context, jsonCfg);

                    Logger.info(TAG, "create engine success <" + engine.hashCode() + ">");
                    EventReporter.getInstance().report("Engine.create_cb", "ok");
                    buf[0] = 0;
                    AIEngine.aiengine_get_device_id(buf, context);

                    deviceId = new String(buf, 0, FileUtils.findNulLength(buf, buf.length), FileUtils.UTF8_CHARSET);
                    EventReporter.getInstance().report("Before Engine.create", "deviceid :"+ deviceId);
                    if (callback != null) {
                        callback.onCreated(engine);
                    }
                }catch (EngineException ex) {
                    // Only EngineException is caught. Its code, message and cause are handed to
                    // onError as a RetValue.
                    RetValue value = RetValue.newErrorWithCause(ex.errorCode, ex.errorMessage, ex.getCause());
                    Logger.error(TAG, "create engine fail: " + value.toString());
                    EventReporter.getInstance().report("Engine.create_cb", value.toString());
                    if (callback != null) {
                        callback.onError(value);
                    }
                }
            }
        }).start();
    }

    /**
     * Returns null when the native call returns non-zero. Otherwise it returns the text of the
     * 128-byte buffer up to the length findNulLength reports.
     */
    public static String getDeviceId(Context context) {
        int rc;
        byte[] buf = new byte[128];

        Arrays.fill(buf, (byte) 0);
        rc = AIEngine.aiengine_get_device_id(buf, context);
        if (rc != 0) {
            Logger.error(TAG, "getDeviceId: aiengine_get_device_id() rc: " + rc);
            return null;
        }
        String s = new String(buf, 0, FileUtils.findNulLength(buf, buf.length), FileUtils.UTF8_CHARSET);
        Logger.info(TAG, "getDeviceId: " + s);
        return s;
    }

    /**
     * 该函数用于根据 *input* ，处理 *engine* 里面的数据，并返回 **reProvision** 的结果
     *
     * @param context 上下文
     * @param engine  引擎实例，不能为空
     * @param input   输入数据
     * @return        返回结果
     *
     * 失败时，返回的 JSON 的示例：
     * {
     *   "error": "the 'input' is null"
     * }
     */
    public static JSONObject reProvision(Context context,
                                         Engine engine, JSONObject input) {
        // A null engine throws, while a null input returns an object with an error field instead.
        if (engine == null) {
            throw new NullPointerException("param 'engine' should not null");
        }
        return doReProvision(context, engine, input);
    }

    /**
     * 获取 serialNumber，如果本地已经缓存过，就返回本地的，否则通过引擎获取并保存到本地
     *
     * @param context 上下文
     * @param engine  引擎实例，不能为空
     * @param input   输入数据，其中 appKey 用于区分本地缓存
     * @return        返回结果
     *
     * 失败时，返回的 JSON 的示例：
     *      {
     *         "error": "the 'input' is null"
     *      }
     */
    public static JSONObject getSerialNumber(Context context,
                                             Engine engine, JSONObject input) {
        // Even though a cache hit inside doGetSerialNumber never uses the engine, a null engine
        // still throws here.
        if (engine == null) {
            throw new NullPointerException("param 'engine' should not null");
        }
        return doGetSerialNumber(context, engine, input);
    }

    /**
     * 强行中断当前的评测
     */
    public void cancel() {
        // With a session, only that session is cancelled and dropped, so the next feed or stop
        // returns 900005. Without one, nativeEngine.cancelAll is called instead.
        Logger.info(TAG, "Engine.cancel()");
        EventReporter.getInstance().report("Engine.cancel", null);

        synchronized (this) {
            if (currentSession != null) {
                currentSession.cancel();
                currentSession = null;
            } else {
                nativeEngine.cancelAll();
            }
            EventReporter.getInstance().report("Engine.cancel_ret", null);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Relies on destroy checking the destroyed flag, so an engine already destroyed is not
        // deleted again.
        destroy();
        super.finalize();
    }

    /**
     * 销毁引擎。销毁之前，会取消当前的评测
     *
     * 如果已经 destroy 过，再次调用本函数，则不再销毁
     */
    public void destroy() {
        Logger.info(TAG, "Engine.destroy()");
        EventReporter.getInstance().report("Engine.destroy", null);

        // The destroyed flag makes repeat calls skip cancel and delete, yet each call still
        // reports and flushes the event reporter.
        synchronized (this) {
            if (! destroyed) {
                Logger.info(TAG,"destroy engine <" + hashCode() + ">");

                if (currentSession != null) {
                    currentSession.cancel();
                    currentSession = null;
                }

                // Cancelling first means no session is left current when the native engine is
                // deleted.
                nativeEngine.delete();

                destroyed = true;
            }
            EventReporter.getInstance().report("Engine.destroy_ret", null);
            EventReporter.getInstance().flush();
        }
    }

    /**
     * 传入音频数据
     *
     * @param audio   音频数据
     * @param len     音频数据的长度
     */
    public RetValue feed(byte[] audio, int len) {
        Logger.info(TAG, "Engine.feed()");

        // The instance lock serialises feed with start, stop, cancel and destroy, so
        // currentSession can't change during the call.
        synchronized (this) {
            if (currentSession != null) {
                // After stop the session stays current, so feed still reaches the stopped session
                // until start replaces it.
                return currentSession.feed(audio, len);
            } else {
                // 900005 is the code start and stop also use for calls made in the wrong order.
                return RetValue.newError(900005, "don't call 'feed' before start ok");
            }
        }
    }

    /**
     * Package-private, so session classes in this package can reach the native engine without a
     * public accessor.
     */
    AiEngineSession getNativeEngine() {
        return nativeEngine;
    }

    /**
     * 启动评测。该函数调用完成后，可以通过 *feed* 函数传递音频数据
     *
     * start 和 stop 为一次识别。重复调用 start，必须先 stop
     *
     * @param context   上下文
     * @param source    音频源。为空时使用 [AudioSource.StreamSource]
     * @param vars      输出参数，由评测会话填充
     * @param input     评测参数
     * @param listener  监听器。事件结果将通过该 [EvalListener] 进行回调
     * @return          启动结果。errId 为 0 表示成功，否则为错误码
     */
    public RetValue start(
            Context context,
            AudioSource source,
            StringBuilder vars,
            JSONObject input,
            EvalListener listener) {
        // A new session may start only when there is none, or the current one is finished or
        // stopped. The old session is replaced, not cancelled.
        Logger.info(TAG, "Engine.start()");
        // A single-pass loop; every path returns inside the lock.
        do {
            String jsonStr;

            jsonStr = input != null ? input.toString() : null;
            EventReporter.getInstance().report("Engine.start", jsonStr != null ? jsonStr : "null");
            synchronized (this) {
                // A stopped session that hasn't finished does not block a new start.
                if (currentSession != null && !currentSession.isFinished() && !currentSession.isStopped()) {
                    RetValue ret = RetValue.newError(900005, "don't call 'start' repeatedly");
                    EventReporter.getInstance().report("Engine.start_ret", ret.toString());
                    return ret;
                }

                // 默认是 feed 方式
                if (source == null) {
                    source = new AudioSource.StreamSource();
                }

                EngineSession session;
                // Any other AudioSource subclass is rejected with 900002.
                if (source instanceof AudioSource.StreamSource) {
                    session = new EvalByFeed(this);
                } else if (source instanceof AudioSource.RecorderSource) {
                    session = new EvalByRecord(this, (AudioSource.RecorderSource) source);
                } else {
                    RetValue ret = RetValue.newError(900002, "the argument 'audioSrc' is in invalid type");
                    EventReporter.getInstance().report("Engine.start_ret", ret.toString());
                    return ret;
                }

                // The session becomes current only after its start succeeds, so a failed start
                // leaves the previous session in place.
                RetValue ret = session.start(context, vars, input, listener);
                if (ret.errId != 0) {
                    EventReporter.getInstance().report("Engine.start_ret", ret.toString());
                    return ret;
                }
                currentSession = session;
                // vars must be non-null here, since its contents are reported on success.
                EventReporter.getInstance().report("Engine.start_ret", "ok " + vars.toString());
                return ret;
            }
        } while (false);
    }

    /**
     * 停止评测，并回调相应的结果
     * stop 和 start 为一次识别。重复调用 start，必须先 stop
     *
     * @return 停止结果。errId 为 0 表示成功，否则为错误码
     */
    public RetValue stop() {
        Logger.info(TAG, "Engine.stop()");
        EventReporter.getInstance().report("Engine.stop", null);

        synchronized (this) {
            // The session stays current after stop, so a second stop goes to the same session
            // rather than returning 900005. Only cancel or destroy clears it.
            if (currentSession != null) {
                RetValue ret = currentSession.stop();
                if (ret.errId != 0) {
                    EventReporter.getInstance().report("Engine.stop_ret", ret.toString());
                    return ret;
                }
                EventReporter.getInstance().report("Engine.stop_ret", "ok");
                return ret;
            } else {
                RetValue ret = RetValue.newError(900005, "don't call 'stop' before start ok");
                EventReporter.getInstance().report("Engine.stop_ret", ret.toString());
                return ret;
            }
        }
    }
}

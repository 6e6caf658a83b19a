/*
 * Routes string-named requests from a j_2 channel to audio evaluation engines, which are kept in a
 * map under random UUID keys, and answers each request through its d_2 result object. G must run
 * first, because it sets the context, the callback channel and the binding that the handlers use.
 * e or q must supply the activity before any engine or extraction listener fires, since every
 * listener posts through it. createEngine returns the key that later calls pass as their first
 * argument, and deleteEngine destroys and drops it. Engine events and extraction progress are
 * pushed as lists through the callback channel under the single method name aiengine_callback.
 */
package aiengine.plugin;

import P4.c_2;

import T4.i_2;
import T4.j_2;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import engine.Engine;
import engine.AudioSource;
import engine.EvalListener;
import engine.EvalResult;
import engine.ResourceExtractor;
import engine.RetValue;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class AiEnginePlugin implements O4.a_2, j_2.c_2, P4.a_2 {

    /**
     * Set only by e and q and never cleared here; each listener in startEngine and
     * extractResources calls runOnUiThread on it.
     */
    private Activity activity;
    private j_2 methodChannel;
    /**
     * Outbound only: no handler is set on it, and every push here uses the method name
     * aiengine_callback with the caller's token id as the list's first element.
     */
    private j_2 callbackChannel;
    /**
     * Kept so extractResources can map each asset name through c().b(...) before extraction.
     */
    O4.a_2.b_2 pluginBinding;
    private Context context;
    /**
     * Entries are added only by the onCreated callback in createEngine and removed only by
     * deleteEngine; a lookup with an unknown id yields null.
     */
    private Map<String, Engine> engines = new HashMap<>();

    /**
     * Packs an engine event into a seven-slot positional list: token id, event type, last flag,
     * text, text length, audio, data length. A null text becomes an empty string, so the fourth
     * slot always holds a string; the audio slot is passed on as returned.
     */
    public static List buildEvalResult(String tokenId, String type, EvalResult evalResult) {
        List list = new ArrayList<>();
        list.add(tokenId);
        list.add(type);
        list.add(evalResult.isLast());
        list.add(evalResult.getText() != null ? evalResult.getText() : "");
        list.add(evalResult.textLength());
        list.add(evalResult.getAudio());
        list.add(evalResult.dataLength());
        return list;
    }

    @Override
    public void G(O4.a_2.b_2 binding) {
        // Registering this object as the handler is what routes every incoming request to a(...).
        methodChannel = new j_2(binding.b(), "com.chivox.aiengine/call");
        methodChannel.e(this);
        // This context is used for engine creation and start, the serial-number and provision
        // calls, and the asset manager in extractResources.
        context = binding.a();
        callbackChannel = new j_2(binding.b(), "com.chivox.aiengine/callback");
        pluginBinding = binding;
    }

    @Override
    public void a(i_2 call, j_2.d_2 result) {
        // Dispatches on the exact request name in call.a; each handler then reads positional
        // arguments from call.b() cast to an ArrayList.
        if (call.a.equals("getPlatformVersion")) {
            result.a("Android " + Build.VERSION.RELEASE);
        } else if (call.a.equals("aiengineNew")) {
            createEngine(call, result);
        } else if (call.a.equals("aiengineDelete")) {
            deleteEngine(call, result);
        } else if (call.a.equals("aiengineStart")) {
            startEngine(call, result);
        } else if (call.a.equals("aiengineFeed")) {
            feedEngine(call, result);
        } else if (call.a.equals("aiengineStop")) {
            stopEngine(call, result);
        } else if (call.a.equals("aiengineCancel")) {
            cancelEngine(call, result);
        } else if (call.a.equals("getDeviceId")) {
            getDeviceId(call, result);
        } else if (call.a.equals("getSerialNumber")) {
            getSerialNumber(call, result);
        } else if (call.a.equals("clearSavedSerialNumber")) {
            clearSavedSerialNumber(call, result);
        } else if (call.a.equals("getProvision")) {
            getProvision(call, result);
        } else if (call.a.equals("extractRes")) {
            extractResources(call, result);
        } else if (call.a.equals("loadNativeCfg")) {
            loadNativeConfig(call, result);
        } else {
            // Any name not matched above is answered through c() rather than with an error.
            result.c();
        }
    }

    @Override
    public void e(c_2 binding) {
        // Same assignment as in q, so whichever of the two runs last decides the activity used by
        // listeners.
        activity = binding.g();
    }

    /**
     * Expects [engineId]; an unknown id gives a null engine, so cancel() throws
     * NullPointerException instead of returning an error result.
     */
    public void cancelEngine(i_2 call, j_2.d_2 result) {
        String id = (String) ((ArrayList) call.b()).get(0);
        Engine engine = engines.get(id);
        engine.cancel();
        result.a(null);
    }

    /**
     * Reports success with null whether or not the id exists, so deleting twice is harmless to the
     * caller.
     */
    public void deleteEngine(i_2 call, j_2.d_2 result) {
        String id = (String) ((ArrayList) call.b()).get(0);
        if (engines.containsKey(id)) {
            Engine engine = engines.get(id);
            // destroy runs before the map entry is dropped, so the engine is still reachable while
            // it is being torn down.
            engine.destroy();
            engines.remove(id);
            result.a(null);
        } else {
            result.a(null);
        }
    }

    /**
     * Expects [engineId, audio bytes, length]; the length is handed to feed next to the array
     * rather than taken from the array's size.
     */
    public void feedEngine(i_2 call, j_2.d_2 result) {
        ArrayList args = (ArrayList) call.b();
        final String engineId = (String) args.get(0);
        byte[] data = (byte[]) args.get(1);
        int len = (Integer) args.get(2);
        Engine engine = engines.get(engineId);
        RetValue ret = engine.feed(data, len);
        // A null RetValue or errId 0 counts as success; otherwise, for example, errId 60010 is
        // sent as error code "60010" with ret.toString() as the message.
        if (ret != null && ret.errId != 0) {
            result.b(String.valueOf(ret.errId), ret.toString(), null);
        } else {
            result.a(null);
        }
    }

    /**
     * Turns the asynchronous Engine.create into a blocking request: the caller's thread waits
     * until onCreated stores the engine or onError records a RetValue, then replies once. Expects
     * [config JSON string], and malformed JSON is reported as java_error before any engine work
     * starts.
     */
    public void createEngine(i_2 call, final j_2.d_2 result) {
        String config = (String) ((ArrayList) call.b()).get(0);
        JSONObject cfg = null;
        try {
            cfg = new JSONObject(config);
        } catch (JSONException e) {
            result.b("java_error", e.getMessage(), null);
            return;
        }
        // The key is drawn before creation so that onCreated can store the engine under the exact
        // value later returned to the caller.
        final String key = UUID.randomUUID().toString();
        final Lock lock = new ReentrantLock();
        final Condition condition = lock.newCondition();
        // A one-slot array lets the anonymous callback hand the error back to this method, since
        // captured locals must be final.
        final RetValue[] state = new RetValue[1];
        // Locked before the engine thread starts, so its signal can't come before the await.
        lock.lock();
        Engine.create(context, cfg, new Engine.EngineCallback() {
            @Override
            public void onCreated(Engine engine) {
                engines.put(key, engine);
                // ReentrantLock lets this succeed even when Engine.create runs the callback on the
                // calling thread, which already holds the lock; from another thread it waits until
                // await releases the lock.
                lock.lock();
                condition.signal();
                lock.unlock();
            }

            @Override
            public void onError(RetValue retValue) {
                state[0] = retValue;
                lock.lock();
                condition.signal();
                lock.unlock();
            }
        });
        // Block until the engine reports either creation or an error. The loop also covers a
        // callback that ran before the await, and a spurious wakeup.
        try {
            while (state[0] == null && !engines.containsKey(key)) {
                condition.await();
            }
        } catch (InterruptedException e) {
            result.b("java_error", e.getMessage(), null);
            return;
        } finally {
            lock.unlock();
        }
        // Success is judged by the key being in the map, not by state[0], so an engine that
        // reached onCreated wins even if an error was also recorded.
        if (!engines.containsKey(key)) {
            // Unlike feed and stop, this reply uses the RetValue's error field as the message, not
            // its toString().
            result.b(String.valueOf(state[0].errId), state[0].error, null);
        } else {
            result.a(key);
        }
    }

    /**
     * Expects [engineId, audio source map, config JSON string, tokenId]. The token id, not the
     * engine id, tags every callback list, so the receiver can match events to this start request.
     */
    public void startEngine(i_2 call, final j_2.d_2 result) {
        ArrayList args = (ArrayList) call.b();
        final String id = (String) args.get(0);
        final String tokenId = (String) args.get(3);
        Map audioSrcMap = (Map) args.get(1);
        // The map is wrapped as JSON so that srcType and innerRecorderParam can be read with JSON
        // getters, whose failures land in the catch below.
        JSONObject audioSrc = new JSONObject(audioSrcMap);
        String configStr = (String) args.get(2);

        Engine engine = engines.get(id);
        // start writes into this builder; its contents become the success value.
        final StringBuilder resultBuilder = new StringBuilder();

        JSONObject config = null;
        AudioSource src = null;
        try {
            config = new JSONObject(configStr);
            // A missing srcType throws JSONException and is answered with code "-1"; only
            // innerRecorder and outerFeed get past the next check.
            String type = audioSrc.getString("srcType");
            if (!type.equals("innerRecorder") && !type.equals("outerFeed")) {
                result.b("-1", "invalid param audioSrc: 'srcType' not valid: " + type, null);
                return;
            }
            if (type.equals("outerFeed")) {
                src = new AudioSource.StreamSource();
            } else {
                // The recorder keeps its own config defaults, and only keys present in
                // innerRecorderParam overwrite them. For example, {"sampleRate":16000} changes the
                // sample rate and nothing else. A missing innerRecorderParam object throws and is
                // reported as "-1".
                src = new AudioSource.RecorderSource();
                AudioSource.RecorderSource r = (AudioSource.RecorderSource) src;
                JSONObject recorderParam = audioSrc.getJSONObject("innerRecorderParam");
                if (recorderParam.has("duration")) {
                    r.config.duration = recorderParam.getInt("duration");
                }
                if (recorderParam.has("channel")) {
                    r.config.channel = recorderParam.getInt("channel");
                }
                if (recorderParam.has("sampleBytes")) {
                    r.config.sampleBytes = recorderParam.getInt("sampleBytes");
                }
                if (recorderParam.has("sampleRate")) {
                    r.config.sampleRate = recorderParam.getInt("sampleRate");
                }
                if (recorderParam.has("saveFile")) {
                    // saveFile arrives as a path string and is only wrapped in a File here.
                    r.config.saveFile = new File(recorderParam.getString("saveFile"));
                }
            }
        } catch (JSONException e) {
            System.out.println(e.getMessage());
            System.out.println(e.toString());
            result.b("-1", e.getMessage(), null);
            return;
        }
        // start's own return value decides the immediate reply below; every later event arrives
        // through this listener, and each listener method posts a ready list to the callback
        // channel on the UI thread.
        RetValue ret =
                engine.start(
                        context,
                        src,
                        resultBuilder,
                        config,
                        new EvalListener() {
                            @Override
                            public void onResult(String id, EvalResult evalResult) {
                                // The list is built on the listener's thread before posting, so
                                // the Runnable only sends it.
                                final List list = buildEvalResult(tokenId, "evalResult", evalResult);
                                activity.runOnUiThread(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                callbackChannel.c("aiengine_callback", list);
                                            }
                                        });
                            }

                            @Override
                            public void onError(String id, EvalResult evalResult) {
                                System.out.println(
                                        evalResult.getType()
                                                + ", "
                                                + evalResult.getText()
                                                + ", "
                                                + evalResult.textLength());
                                // Errors travel on the same channel and method name as results;
                                // only the type slot, "error" here, tells them apart.
                                final List list = buildEvalResult(tokenId, "error", evalResult);
                                activity.runOnUiThread(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                callbackChannel.c("aiengine_callback", list);
                                            }
                                        });
                            }

                            @Override
                            public void onBin(String id, EvalResult evalResult) {
                                System.out.println(
                                        evalResult.getType()
                                                + ", "
                                                + evalResult.getText()
                                                + ", "
                                                + evalResult.textLength());
                                final List list = buildEvalResult(tokenId, "binResult", evalResult);
                                activity.runOnUiThread(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                callbackChannel.c("aiengine_callback", list);
                                            }
                                        });
                            }

                            @Override
                            public void onVad(String id, EvalResult evalResult) {
                                System.out.println(
                                        evalResult.getType()
                                                + ", "
                                                + evalResult.getText()
                                                + ", "
                                                + evalResult.textLength());
                                // Each listener method uses a fixed type string: evalResult,
                                // error, binResult, vad, soundIntensity, or other for onUnknown.
                                final List list = buildEvalResult(tokenId, "vad", evalResult);
                                activity.runOnUiThread(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                callbackChannel.c("aiengine_callback", list);
                                            }
                                        });
                            }

                            @Override
                            public void onSoundIntensity(String id, EvalResult evalResult) {
                                System.out.println(
                                        evalResult.getType()
                                                + ", "
                                                + evalResult.getText()
                                                + ", "
                                                + evalResult.textLength());
                                final List list = buildEvalResult(tokenId, "soundIntensity", evalResult);
                                activity.runOnUiThread(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                callbackChannel.c("aiengine_callback", list);
                                            }
                                        });
                            }

                            @Override
                            public void onUnknown(String id, EvalResult evalResult) {
                                System.out.println(
                                        evalResult.getType()
                                                + ", "
                                                + evalResult.getText()
                                                + ", "
                                                + evalResult.dataLength());
                                final List list = buildEvalResult(tokenId, "other", evalResult);
                                activity.runOnUiThread(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                callbackChannel.c("aiengine_callback", list);
                                            }
                                        });
                            }
                        });
        // Same RetValue rule as feedEngine: null or errId 0 is success, and the success value is
        // the text start wrote into resultBuilder.
        if (ret != null && ret.errId != 0) {
            result.b(String.valueOf(ret.errId), ret.toString(), null);
        } else {
            result.a(resultBuilder.toString());
        }
    }

    /**
     * Empty, so activity keeps its last value.
     */
    @Override
    public void k() {
    }

    /**
     * Expects [engineId]; the reply follows the same errId rule as feedEngine.
     */
    public void stopEngine(i_2 call, j_2.d_2 result) {
        String id = (String) ((ArrayList) call.b()).get(0);
        Engine engine = engines.get(id);
        RetValue ret = engine.stop();
        if (ret != null && ret.errId != 0) {
            result.b(String.valueOf(ret.errId), ret.toString(), null);
        } else {
            result.a(null);
        }
    }

    /**
     * Empty as well; nothing is released here.
     */
    @Override
    public void m() {
    }

    /**
     * Expects [uri] and sends back Engine.clearSavedSerialNumber's return value unchanged.
     */
    public void clearSavedSerialNumber(i_2 call, j_2.d_2 result) {
        String uri = (String) ((ArrayList) call.b()).get(0);
        result.a(Engine.clearSavedSerialNumber(context, uri));
    }

    public void getDeviceId(i_2 call, j_2.d_2 result) {
        result.a(Engine.getDeviceId(context));
    }

    /**
     * Expects [engineId, param map]; an unknown id passes a null engine straight to reProvision,
     * and the reply is the result's toString().
     */
    public void getProvision(i_2 call, j_2.d_2 result) {
        ArrayList args = (ArrayList) call.b();
        String id = (String) args.get(0);
        Map param = (Map) args.get(1);
        JSONObject json = new JSONObject(param);
        Engine engine = engines.get(id);
        result.a(Engine.reProvision(context, engine, json).toString());
    }

    @Override
    public void q(c_2 binding) {
        // Mirrors e, taking the activity from binding.g().
        activity = binding.g();
    }

    /**
     * Same argument layout as getProvision, [engineId, param map], with the same null lookup and
     * toString() reply.
     */
    public void getSerialNumber(i_2 call, j_2.d_2 result) {
        ArrayList args = (ArrayList) call.b();
        String id = (String) args.get(0);
        Map param = (Map) args.get(1);
        JSONObject json = new JSONObject(param);
        Engine engine = engines.get(id);
        result.a(Engine.getSerialNumber(context, engine, json).toString());
    }

    /**
     * Expects [baseDir, names, target path, tokenId]. Each name is joined to baseDir with a slash
     * and mapped through pluginBinding.c().b, and the mapped keys are what extractAssets reads
     * from the asset manager. For example, baseDir "res" and name "eval.bin" give "res/eval.bin"
     * before mapping.
     */
    public void extractResources(i_2 call, j_2.d_2 result) {
        ArrayList args = (ArrayList) call.b();
        String baseDir = (String) args.get(0);
        List names = (List) args.get(1);
        String oriPath = (String) args.get(2);
        final String tokenId = (String) args.get(3);
        File target = new File(oriPath);

        List<String> keys = new ArrayList<>();
        for (String name : (List<String>) names) {
            String key = pluginBinding.c().b(baseDir + "/" + name);
            System.out.println(key);
            keys.add(key);
        }
        String error =
                ResourceExtractor.extractAssets(
                        context.getAssets(),
                        keys.toArray(new String[0]),
                        target,
                        new ResourceExtractor.ProgressListener() {
                            // Progress is pushed as a two-slot list [tokenId, progress] under the
                            // same method name as the seven-slot engine event lists.
                            @Override
                            public void onProgress(final float progress) {
                                activity.runOnUiThread(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                List list = new ArrayList<>();
                                                list.add(tokenId);
                                                list.add(progress);
                                                callbackChannel.c("aiengine_callback", list);
                                            }
                                        });
                            }
                        });
        // extractAssets signals success with a null string; any non-null text becomes the message
        // under code "-1".
        if (error != null) result.b("-1", error, null);
        else result.a(null);
    }

    /**
     * Expects [dir, names]; the names go to loadNativeConfig as given, with no joining or mapping,
     * and the returned JSON is sent as a string.
     */
    public void loadNativeConfig(i_2 call, j_2.d_2 result) {
        ArrayList args = (ArrayList) call.b();
        String dir = (String) args.get(0);
        List names = (List) args.get(1);
        File target = new File(dir);
        JSONObject json =
                ResourceExtractor.loadNativeConfig(target, (String[]) names.toArray(new String[0]));
        result.a(json.toString());
    }

    /**
     * Only detaches the request handler; engines still in the map are neither destroyed nor
     * removed here.
     */
    @Override
    public void u(O4.a_2.b_2 binding) {
        methodChannel.e(null);
    }
}

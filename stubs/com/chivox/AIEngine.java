package com.chivox;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the native speech-evaluation engine, a JNI library that can't be had here. It keeps
 * its engines and their sessions in memory and computes every message from the audio fed: sound
 * intensity and VAD changes per feed, when the start param asks for them ("soundIntensityEnable":
 * 1, "vadEnable": 1; "audio" gives sampleRate, sampleBytes and channel, else 16000, 2, 1), then a
 * final result on stop. It evaluates no speech, and the serial-number option, which stands in for
 * the licence server, always refuses.
 */
public class AIEngine {

    public static final int AIENGINE_OPT_GET_VERSION = 1;
    public static final int AIENGINE_OPT_GET_MODULES = 2;
    public static final int AIENGINE_OPT_SET_VERSION_WRAP = 3;
    public static final int AIENGINE_OPT_GET_SERIAL_NUMBER = 4;

    /** Kinds of message a session sends: a JSON text, or binary audio. */
    public static final int MESSAGE_JSON = 1;
    public static final int MESSAGE_BIN = 2;

    public static final int ERR_CFG = 70001;
    public static final int ERR_PARAM = 70002;
    public static final int ERR_NO_ENGINE = 70003;
    public static final int ERR_NO_SESSION = 70004;
    public static final int ERR_NO_AUDIO = 70005;
    public static final int ERR_BUFFER = 70006;

    /** A feed at or above this level, in dB over one sample step, counts as speech. */
    private static final double SPEECH_LEVEL = 40;

    /** Receives the messages of a started session. */
    public interface Callback {
        void run(String tokenId, int type, byte[] data);
    }

    private static final class Session {
        final String tokenId;
        final Callback callback;
        final boolean vad;
        final boolean intensity;
        final int sampleBytes;
        final int bytesPerSecond;
        final ByteArrayOutputStream audio = new ByteArrayOutputStream();
        boolean speaking = false;

        Session(String tokenId, Callback callback, JSONObject param) {
            JSONObject format = param.optJSONObject("audio");
            if (format == null) format = new JSONObject();
            this.tokenId = tokenId;
            this.callback = callback;
            this.vad = param.optInt("vadEnable") == 1;
            this.intensity = param.optInt("soundIntensityEnable") == 1;
            this.sampleBytes = format.optInt("sampleBytes", 2);
            this.bytesPerSecond = sampleBytes * format.optInt("sampleRate", 16000) * format.optInt("channel", 1);
        }

        void send(JSONObject message) {
            callback.run(tokenId, MESSAGE_JSON, message.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Engine handle to its running session, null while none runs. */
    private static final Map<Long, Session> engines = new HashMap<>();
    private static long nextHandle = 1;
    private static int lastErrorCode = 0;
    private static String lastErrorText = "";
    private static String wrapperVersion = "";

    private static synchronized int fail(int code, String text) {
        lastErrorCode = code;
        lastErrorText = text;
        return -1;
    }

    public static synchronized int aiengine_get_last_error_code() {
        return lastErrorCode;
    }

    public static synchronized String aiengine_get_last_error_text() {
        return lastErrorText;
    }

    /** Returns the new engine's handle, or 0 when the config is not JSON or has no appKey. */
    public static synchronized long aiengine_new(String cfg, Context context) {
        try {
            if (new JSONObject(cfg).optString("appKey").isEmpty()) {
                fail(ERR_CFG, "cfg has no appKey");
                return 0;
            }
        } catch (JSONException e) {
            fail(ERR_CFG, "cfg is not JSON: " + e.getMessage());
            return 0;
        }
        long handle = nextHandle++;
        engines.put(handle, null);
        return handle;
    }

    public static synchronized int aiengine_delete(long engine) {
        if (!engines.containsKey(engine)) return fail(ERR_NO_ENGINE, "no such engine");
        engines.remove(engine);
        return 0;
    }

    /** Starts a session and writes its token, NUL-terminated, into tokenId. */
    public static synchronized int aiengine_start(long engine, String param, byte[] tokenId,
                                                  Callback callback, Object userData) {
        if (!engines.containsKey(engine)) return fail(ERR_NO_ENGINE, "no such engine");
        JSONObject json;
        try {
            json = new JSONObject(param);
        } catch (JSONException e) {
            return fail(ERR_PARAM, "param is not JSON: " + e.getMessage());
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        if (put(tokenId, tokenId.length, token) < 0) return -1;
        engines.put(engine, new Session(token, callback, json));
        return 0;
    }

    public static int aiengine_feed(long engine, byte[] data, int size) {
        Session session;
        synchronized (AIEngine.class) {
            if (!engines.containsKey(engine)) return fail(ERR_NO_ENGINE, "no such engine");
            session = engines.get(engine);
            if (session == null) return fail(ERR_NO_SESSION, "no session started");
            size = Math.min(size, data.length);
            session.audio.write(data, 0, size);
        }
        try {
            double level = level(data, size, session.sampleBytes);
            if (session.intensity) {
                session.send(new JSONObject().put("sound_intensity", Math.round(level)));
            }
            if (session.vad && (level >= SPEECH_LEVEL) != session.speaking) {
                session.speaking = !session.speaking;
                session.send(new JSONObject().put("vad_status", session.speaking ? 1 : 2));
            }
        } catch (JSONException e) {
            return fail(ERR_PARAM, e.getMessage());
        }
        return 0;
    }

    /** Ends the session's input; its final message follows from a thread of its own. */
    public static int aiengine_stop(long engine) {
        final Session session;
        synchronized (AIEngine.class) {
            if (!engines.containsKey(engine)) return fail(ERR_NO_ENGINE, "no such engine");
            session = engines.put(engine, null);
            if (session == null) return fail(ERR_NO_SESSION, "no session started");
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    session.send(finalResult(session));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }).start();
        return 0;
    }

    private static JSONObject finalResult(Session session) throws JSONException {
        byte[] audio = session.audio.toByteArray();
        if (audio.length == 0) {
            return new JSONObject().put("errId", ERR_NO_AUDIO).put("error", "no audio was fed");
        }
        JSONObject result = new JSONObject()
                .put("bytes", audio.length)
                .put("duration", audio.length * 1000L / session.bytesPerSecond)
                .put("level", Math.round(level(audio, audio.length, session.sampleBytes)));
        return new JSONObject().put("tokenId", session.tokenId).put("eof", 1).put("result", result);
    }

    /** Drops the running session without a message. */
    public static synchronized int aiengine_cancel(long engine) {
        if (!engines.containsKey(engine)) return fail(ERR_NO_ENGINE, "no such engine");
        engines.put(engine, null);
        return 0;
    }

    /** Writes an id that stays the same for the app, NUL-terminated, into buf. */
    public static int aiengine_get_device_id(byte[] buf, Context context) {
        String id = UUID.nameUUIDFromBytes(context.getPackageName().getBytes(StandardCharsets.UTF_8)).toString();
        return put(buf, buf.length, id) < 0 ? -1 : 0;
    }

    /** Answers the option into buf, NUL-terminated, and returns the answer's length. */
    public static synchronized int aiengine_opt(long engine, int opt, byte[] buf, int size) {
        switch (opt) {
            case AIENGINE_OPT_SET_VERSION_WRAP:
                wrapperVersion = new String(buf, 0, Math.min(size, buf.length), StandardCharsets.UTF_8);
                return 0;
            case AIENGINE_OPT_GET_VERSION:
                return put(buf, size, "{\"version\":\"0.1.0\",\"wrapper\":" + JSONObject.quote(wrapperVersion) + "}");
            case AIENGINE_OPT_GET_MODULES:
                return put(buf, size, "[\"vad\",\"sound_intensity\",\"eval\"]");
            case AIENGINE_OPT_GET_SERIAL_NUMBER:
                return put(buf, size, "{\"error\":\"the licence server refused: no serial number\"}");
            default:
                return fail(ERR_PARAM, "unknown option: " + opt);
        }
    }

    private static int put(byte[] buf, int size, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        if (bytes.length >= Math.min(size, buf.length)) return fail(ERR_BUFFER, "buffer too small");
        System.arraycopy(bytes, 0, buf, 0, bytes.length);
        buf[bytes.length] = 0;
        return bytes.length;
    }

    /** The RMS level of PCM (16-bit little-endian, or 8-bit unsigned) in dB over one 16-bit step. */
    private static double level(byte[] pcm, int size, int sampleBytes) {
        double sum = 0;
        int count = size / sampleBytes;
        for (int i = 0; i < count; i++) {
            double sample = sampleBytes == 1
                    ? ((pcm[i] & 0xff) - 128) * 256
                    : (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
            sum += sample * sample;
        }
        return count == 0 ? 0 : 20 * Math.log10(1 + Math.sqrt(sum / count));
    }
}

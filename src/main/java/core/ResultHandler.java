package core;

import com.chivox.AIEngine;

import org.json.JSONException;
import org.json.JSONObject;

import engine.EvalResult.ResultType;

/**
 * Takes the native engine's messages for one started session and hands each on as an EvalResult:
 * binary data is BIN; a JSON text with errId is the last, an ERROR; vad_status is VAD,
 * sound_intensity SOUND_INTENSITY; any other JSON is a RESULT, the last when its eof is 1; text
 * that is not JSON is UNKNOWN. Once released, it drops what still arrives.
 */
class ResultHandler implements AIEngine.Callback {

    private final EngineCallback callback;
    private final CallbackRegistry registry;
    private volatile boolean released = false;

    ResultHandler(EngineCallback callback, CallbackRegistry registry) {
        this.callback = callback;
        this.registry = registry;
    }

    void release() {
        released = true;
    }

    @Override
    public void run(String tokenId, int type, byte[] data) {
        if (released) {
            Logger.info("aisdk", "discard message: the result handler is released");
            return;
        }
        AiEngineSessionAdapter result = new AiEngineSessionAdapter();
        result.setTokenId(tokenId);
        if (type == AIEngine.MESSAGE_BIN) {
            result.setType(ResultType.BIN);
            result.setAudio(data);
        } else {
            String text = new String(data, FileUtils.UTF8_CHARSET);
            result.setText(text);
            try {
                JSONObject json = new JSONObject(text);
                if (json.has("errId")) {
                    result.setType(ResultType.ERROR);
                    result.setLast(true);
                } else if (json.has("vad_status")) {
                    result.setType(ResultType.VAD);
                } else if (json.has("sound_intensity")) {
                    result.setType(ResultType.SOUND_INTENSITY);
                } else {
                    result.setType(ResultType.RESULT);
                    result.setLast(json.optInt("eof") == 1);
                }
            } catch (JSONException e) {
                result.setType(ResultType.UNKNOWN);
            }
        }
        // The session is over with its last message, so the registry lets go of its handler.
        if (result.isLast()) {
            registry.remove(this);
        }
        callback.onSessionReady(result);
    }
}

/*
 * Tests outerFeed evaluation through the method channel: each test makes an engine, starts a
 * session under a token, feeds 16 kHz PCM in 3200-byte pieces, stops or cancels, then idles the
 * main looper for that token's events. An event is a list whose first element is the token, second
 * the type (evalResult, error, vad, soundIntensity) and fourth the JSON text; the tests expect the
 * third to be true on a session's evalResult or error. Refusals are checked by the code of the
 * error reply.
 */
package aiengine.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class FeedEvaluationTest extends PluginTestBase {

    @Test
    public void newAnswersAnEngineIdOrTheError() {
        // An engine id is a 36-character string.
        assertEquals(36, newEngine().length());
        // A config that isn't JSON is refused with code java_error.
        assertEquals("java_error", call("aiengineNew", "not json").code);
        // the engine refuses a config without an appKey, and its errId is the answer's code
        Reply refused = call("aiengineNew", "{\"cfg\":1}");
        assertEquals("70001", refused.code);
        // The message names the missing key.
        assertHas(refused.message, "appKey");
    }

    @Test
    public void feedEvaluationEndsInAResultComputedFromTheAudio() throws Exception {
        String id = newEngine();
        Reply start = call("aiengineStart", id, source("outerFeed"), PARAM, "token-1");
        assertFalse(((String) start.ok()).isEmpty());
        // pcm(200, 300) is 500 ms, 500 × 16 samples × 2 bytes = 16000 bytes, so five pieces of
        // 3200 fit exactly and copyOfRange never pads.
        byte[] audio = pcm(200, 300);
        for (int off = 0; off < audio.length; off += 3200) {
            call("aiengineFeed", id, Arrays.copyOfRange(audio, off, off + 3200), 3200).ok();
        }
        call("aiengineStop", id).ok();

        List<Object> result = awaitEvent("token-1", "evalResult");
        assertEquals(true, result.get(2));
        JSONObject text = new JSONObject((String) result.get(3));
        assertEquals(16000, text.getJSONObject("result").getInt("bytes"));
        assertEquals(500, text.getJSONObject("result").getInt("duration"));
        // The fifth element is the length of the JSON text.
        assertEquals(((String) result.get(3)).length(), result.get(4));
        assertNull(result.get(5));
        assertEquals(0, result.get(6));
        // silence, then the tone: intensity rises, and vad sees speech begin
        assertHas((String) awaitEvent("token-1", "vad").get(3), "\"vad_status\":1");
        // Collects the first and last sound_intensity values, in arrival order, from every
        // soundIntensity event.
        int first = -1, last = -1;
        for (List<Object> e : events) {
            if (e.get(1).equals("soundIntensity")) {
                last = new JSONObject((String) e.get(3)).getInt("sound_intensity");
                if (first < 0) first = last;
            }
        }
        // The first reading falls in the silence, the last in the 440 Hz tone.
        assertEquals(0, first);
        assertTrue(last > 60);
    }

    @Test
    public void stopWithoutAudioGivesAnErrorEvent() throws Exception {
        String id = newEngine();
        // An empty param and no audio at all; stop must still end the session, with an error
        // event.
        call("aiengineStart", id, source("outerFeed"), "{}", "token-2").ok();
        call("aiengineStop", id).ok();
        List<Object> error = awaitEvent("token-2", "error");
        assertEquals(true, error.get(2));
        assertHas((String) error.get(3), "\"errId\"");
    }

    @Test
    public void startRefusesABadSourceAndFeedWantsAStart() {
        String id = newEngine();
        // Both a "file" source and a map without srcType are refused with -1.
        assertEquals("-1", call("aiengineStart", id, source("file"), "{}", "t").code);
        assertEquals("-1", call("aiengineStart", id, new java.util.HashMap<>(), "{}", "t").code);
        // Feed and stop before any start are refused with 900005.
        assertEquals("900005", call("aiengineFeed", id, new byte[320], 320).code);
        assertEquals("900005", call("aiengineStop", id).code);
    }

    @Test
    public void stopAndFeedAfterStopAreRefused() throws Exception {
        String id = newEngine();
        call("aiengineStart", id, source("outerFeed"), "{}", "t").ok();
        // pcm(0, 100) is 100 ms of tone, exactly 3200 bytes.
        call("aiengineFeed", id, pcm(0, 100), 3200).ok();
        call("aiengineStop", id).ok();
        assertEquals("900005", call("aiengineStop", id).code);
        assertEquals("900005", call("aiengineFeed", id, pcm(0, 100), 3200).code);
        // The stopped session still delivers its result before the next start.
        awaitEvent("t", "evalResult");
        // a finished session makes way for the next start
        assertNull(call("aiengineStart", id, source("outerFeed"), "{}", "t2").code);
    }

    @Test
    public void cancelDropsTheResultAndRefusesFeedAndStop() throws Exception {
        String id = newEngine();
        call("aiengineStart", id, source("outerFeed"), "{}", "t").ok();
        call("aiengineFeed", id, pcm(0, 100), 3200).ok();
        call("aiengineCancel", id).ok();
        assertEquals("900005", call("aiengineFeed", id, pcm(0, 100), 3200).code);
        assertEquals("900005", call("aiengineStop", id).code);
        // a new session runs to its result, and the cancelled one sends none
        call("aiengineStart", id, source("outerFeed"), "{}", "t2").ok();
        call("aiengineFeed", id, pcm(0, 100), 3200).ok();
        call("aiengineStop", id).ok();
        awaitEvent("t2", "evalResult");
        // Checked only after t2's result has arrived, every event collected so far must belong to
        // another token.
        for (List<Object> e : events) {
            assertNotEquals("t", e.get(0));
        }
    }

    @Test
    public void deleteSucceedsTwiceAndForgetsTheEngine() {
        String id = newEngine();
        assertNull(call("aiengineDelete", id).ok());
        assertNull(call("aiengineDelete", id).ok());
        // A deleted id is answered with the plain "error" code, not the 900005 of a session
        // refusal.
        assertEquals("error", call("aiengineFeed", id, new byte[2], 2).code);
    }
}

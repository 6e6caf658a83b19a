/*
 * Checks that ResultHandler turns each engine message into one EvalResult for the consumer it was
 * built with, typed by the JSON it carries, and that a handler released by a cleared
 * CallbackRegistry delivers nothing. The handler adds what it emits to the shared results list, so
 * each check reads the newest entry.
 */
package core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.chivox.AIEngine;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import engine.EvalResult;
import engine.EvalResult.ResultType;

@RunWith(RobolectricTestRunner.class)
public class ResultHandlerTest {

    private final List<EvalResult> results = new ArrayList<>();
    private final CallbackRegistry registry = new CallbackRegistry();
    private final ResultHandler handler = new ResultHandler(results::add, registry);

    /**
     * Sends one JSON message under token "tok" and checks the newest result's type, last flag,
     * unchanged text and token; the JSON doubles as the failure message, so a failing case names
     * itself.
     */
    private void assertMapped(String json, ResultType type, boolean last) {
        handler.run("tok", AIEngine.MESSAGE_JSON, json.getBytes(StandardCharsets.UTF_8));
        EvalResult result = results.get(results.size() - 1);
        assertEquals(json, type, result.getType());
        assertEquals(json, last, result.isLast());
        assertEquals(json, result.getText());
        assertEquals("tok", result.getTokenId());
    }

    @Test
    public void messagesMapToResultKindsAndLastFlags() {
        assertMapped("{\"vad_status\":1}", ResultType.VAD, false);
        assertMapped("{\"sound_intensity\":42}", ResultType.SOUND_INTENSITY, false);
        assertMapped("{\"result\":{}}", ResultType.RESULT, false);
        // Only eof makes a result the last one; the same result without it stays open.
        assertMapped("{\"result\":{},\"eof\":1}", ResultType.RESULT, true);
        // An error counts as last even without eof.
        assertMapped("{\"errId\":70005,\"error\":\"no audio\"}", ResultType.ERROR, true);
        // Text that isn't JSON still yields a result, typed UNKNOWN.
        assertMapped("not json", ResultType.UNKNOWN, false);

        byte[] audio = {1, 2, 3};
        // A binary message keeps its bytes as audio, and its data length is their count, 3 here.
        handler.run("tok", AIEngine.MESSAGE_BIN, audio);
        EvalResult bin = results.get(results.size() - 1);
        assertEquals(ResultType.BIN, bin.getType());
        assertArrayEquals(audio, bin.getAudio());
        assertEquals(3, bin.dataLength());
    }

    @Test
    public void clearedRegistryReleasesItsHandlersAndTheyDropMessages() {
        // The handler must be registered so that clear acts on it; after that, even an eof message
        // yields no result.
        registry.add(handler);
        registry.clear();
        handler.run("tok", AIEngine.MESSAGE_JSON, "{\"eof\":1}".getBytes(StandardCharsets.UTF_8));
        assertTrue(results.isEmpty());
    }
}

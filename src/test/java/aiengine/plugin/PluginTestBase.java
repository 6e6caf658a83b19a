/*
 * Shared fixture for the plug-in tests, played as the Dart side: before each test it builds an
 * activity, hands the plug-in the application and a messenger, then the activity, and opens the
 * call and callback channels on that messenger. call() sends a method with its arguments as a list
 * and returns the Reply, while callback events gather in events; awaitEvent idles the main looper
 * until one matches. Engines made through newEngine are remembered, and deleteEngines deletes each
 * after the test.
 */
package aiengine.plugin;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import T4.b_2;
import T4.i_2;
import T4.j_2;

/**
 * Attaches AiEnginePlugin as the Flutter host does and plays the Dart side: calls on the method
 * channel, events from the callback channel.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginTestBase {

    /** One reply to a method call. */
    static final class Reply implements j_2.d_2 {
        /**
         * Only the callback matching the outcome sets its field, so a null value can mean a null
         * success or no reply at all.
         */
        Object value;
        String code;
        String message;
        boolean notImplemented;

        @Override
        public void a(Object result) {
            value = result;
        }

        @Override
        public void b(String code, String message, Object details) {
            this.code = code;
            this.message = message;
        }

        @Override
        public void c() {
            notImplemented = true;
        }

        /**
         * Fails the test with the code and message on an error reply; a notImplemented reply
         * passes and returns null.
         */
        Object ok() {
            assertNull("error " + code + ": " + message, code);
            return value;
        }
    }

    /**
     * The appKey test-key is also the key in the cache file name that PlatformCallsTest checks.
     */
    static final String CFG = "{\"appKey\":\"test-key\"}";
    /**
     * Asks the engine for vad and sound-intensity events as well as the result.
     */
    static final String PARAM = "{\"vadEnable\":1,\"soundIntensityEnable\":1}";

    AiEnginePlugin plugin;
    j_2 calls;
    /**
     * One list per aiengine_callback call, in arrival order, appended by the callback handler as
     * the main looper runs.
     */
    final List<List<Object>> events = new ArrayList<>();
    final List<String> engines = new ArrayList<>();

    @Before
    public void attach() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        b_2 messenger = new b_2();
        plugin = new AiEnginePlugin();
        plugin.G(new O4.a_2.b_2(RuntimeEnvironment.getApplication(), messenger, new O4.a_2.d_2()));
        plugin.e(new P4.c_2(activity));
        calls = new j_2(messenger, "com.chivox.aiengine/call");
        new j_2(messenger, "com.chivox.aiengine/callback").e(new j_2.c_2() {
            @Override
            public void a(i_2 call, j_2.d_2 result) {
                if (call.a.equals("aiengine_callback")) {
                    events.add((List<Object>) call.b());
                }
                // Every call on the callback channel is answered, recorded or not.
                result.a(null);
            }
        });
    }

    @After
    public void deleteEngines() {
        for (String id : engines) {
            // The reply is ignored, so a failed delete doesn't fail the test.
            call("aiengineDelete", id);
        }
    }

    Reply call(String method, Object... args) {
        Reply reply = new Reply();
        calls.c(method, new ArrayList<>(Arrays.asList(args)), reply);
        return reply;
    }

    String newEngine() {
        // ok() fails the test if the engine isn't made, so only real ids are recorded.
        String id = (String) call("aiengineNew", CFG).ok();
        engines.add(id);
        return id;
    }

    static Map<String, Object> source(String srcType) {
        Map<String, Object> map = new HashMap<>();
        map.put("srcType", srcType);
        return map;
    }

    /** Runs the main looper, where the plug-in posts its events, until one matches. */
    List<Object> awaitEvent(Predicate<List<Object>> match) throws InterruptedException {
        // Ten-second deadline; each pass idles the looper, scans every event from the start and
        // sleeps 10 ms, so the earliest match is returned, even one that arrived before the call.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (List<Object> event : events) {
                if (match.test(event)) return event;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no such event in " + events);
    }

    List<Object> awaitEvent(String token, String type) throws InterruptedException {
        // Matches on the token as first element and the event type as second.
        return awaitEvent(e -> e.get(0).equals(token) && e.get(1).equals(type));
    }

    /** 16-bit mono PCM: silence, then a loud tone, each of the given milliseconds at 16 kHz. */
    static byte[] pcm(int silenceMs, int toneMs) {
        // 16 samples per ms at 16 kHz; pcm(200, 300) gives 3200 silent and 4800 tone samples,
        // 16000 bytes.
        int silence = silenceMs * 16, tone = toneMs * 16;
        byte[] pcm = new byte[2 * (silence + tone)];
        for (int i = 0; i < tone; i++) {
            // A 440 Hz sine at amplitude 12000; the silence needs no writing since a new array is
            // all zero.
            short s = (short) (12000 * Math.sin(2 * Math.PI * 440 * i / 16000.0));
            // Little-endian: low byte first, then the high byte.
            pcm[2 * (silence + i)] = (byte) s;
            pcm[2 * (silence + i) + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    static void assertHas(String text, String part) {
        assertTrue(text + " has no " + part, text.contains(part));
    }
}

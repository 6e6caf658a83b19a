/*
 * Drives AiEnginePlugin under Robolectric as a host app would: the plug-in is handed a context and
 * messenger, then an activity, and the test speaks to it over two channels on that messenger, one
 * for method calls and one for the events it sends back. The calls run in a fixed order:
 * aiengineNew yields an engine id, aiengineStart opens an outerFeed session, the WAV samples
 * follow through aiengineFeed, and aiengineStop ends the input. The main looper is then idled
 * until an event arrives with its third element true. aiengineDelete runs whenever an id was made,
 * even when the start failed.
 */
import android.app.Activity;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import T4.b_2;
import T4.i_2;
import T4.j_2;
import aiengine.plugin.AiEnginePlugin;

/**
 * The host's part, played as a Flutter app would: attach AiEnginePlugin, then evaluate a WAV file
 * (16 kHz, mono, 16-bit) the way the app's Dart side calls it. Settings: -Dcfg (engine config),
 * -Dparam (start param), -Dwav (the WAV file).
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /**
     * Set by the callback handler from each event's third element; the wait after aiengineStop
     * ends once it is true.
     */
    private boolean lastEvent = false;

    @Test
    public void run() throws Exception {
        // Each setting falls back to its default when its system property is unset.
        String cfg = System.getProperty("cfg", "{\"appKey\":\"example-key\"}");
        String param = System.getProperty("param", "{\"vadEnable\":1,\"soundIntensityEnable\":1}");
        File wav = new File(System.getProperty("wav", "example/hello.wav"));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        b_2 messenger = new b_2();
        AiEnginePlugin plugin = new AiEnginePlugin();
        plugin.G(new O4.a_2.b_2(activity.getApplicationContext(), messenger, new O4.a_2.d_2()));
        plugin.e(new P4.c_2(activity));
        // Method calls go out on this channel; events come back on the callback channel registered
        // next.
        j_2 channel = new j_2(messenger, "com.chivox.aiengine/call");
        new j_2(messenger, "com.chivox.aiengine/callback").e(new j_2.c_2() {
            @Override
            public void a(i_2 call, j_2.d_2 result) {
                List<Object> event = (List<Object>) call.b();
                System.out.println("event: " + event);
                lastEvent = Boolean.TRUE.equals(event.get(2));
                // Every event is answered with a null success.
                result.a(null);
            }
        });

        // A null answer means an error or an unimplemented method, so nothing was made and there
        // is nothing to delete.
        Object id = call(channel, "aiengineNew", cfg);
        if (id == null) return;
        Map<String, Object> source = new HashMap<>();
        // With outerFeed the session gets its audio only from the aiengineFeed calls below.
        source.put("srcType", "outerFeed");
        if (call(channel, "aiengineStart", id, source, param, "example-token") != null) {
            byte[] pcm = readPcm(wav);
            // Pieces of 3200 bytes are 1600 16-bit samples, 100 ms at 16 kHz; the last may be
            // shorter, e.g. 10000 bytes go as 3200, 3200, 3200 and 400, and each call passes its
            // own length.
            for (int off = 0; off < pcm.length; off += 3200) {
                byte[] chunk = Arrays.copyOfRange(pcm, off, Math.min(pcm.length, off + 3200));
                call(channel, "aiengineFeed", id, chunk, chunk.length);
            }
            call(channel, "aiengineStop", id);
            // events reach the channel through the main looper
            for (int i = 0; i < 1000 && !lastEvent; i++) {
                // Each pass runs the tasks posted to the main looper; 1000 passes with 10 ms
                // sleeps cap the wait at roughly 10 seconds.
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        }
        call(channel, "aiengineDelete", id);
    }

    /** The samples of the WAV file's data chunk; none when the file can't be read. */
    private static byte[] readPcm(File wav) {
        try {
            byte[] bytes = Files.readAllBytes(wav.toPath());
            // ISO-8859-1 turns each byte into exactly one char, so the string index of the first
            // "data" is its byte offset.
            int at = new String(bytes, "ISO-8859-1").indexOf("data");
            // Skips the 4-byte chunk id and 4-byte size; in a plain 44-byte header "data" sits at
            // 36, so the samples start at 44.
            return Arrays.copyOfRange(bytes, at + 8, bytes.length);
        } catch (Exception e) {
            System.out.println("no audio: " + e);
            // With no samples the feed loop is skipped, but stop and delete still run.
            return new byte[0];
        }
    }

    /** Prints the plug-in's answer; returns the success value ("" for none), else null. */
    private static Object call(j_2 channel, final String method, Object... args) {
        // A one-element array lets the anonymous reply hand its value out; it is read right after
        // c returns, so a reply that comes later leaves null.
        final Object[] answer = new Object[1];
        channel.c(method, new ArrayList<>(Arrays.asList(args)), new j_2.d_2() {
            @Override
            public void a(Object result) {
                System.out.println(method + " -> " + result);
                // A null success becomes "" so that it can't be taken for a failure.
                answer[0] = result != null ? result : "";
            }

            @Override
            public void b(String code, String message, Object details) {
                System.out.println(method + " -> error " + code + ": " + message);
            }

            @Override
            public void c() {
                System.out.println(method + " -> not implemented");
            }
        });
        return answer[0];
    }
}

/*
 * Tests evaluation where the plug-in records from the microphone itself, with srcType
 * innerRecorder and a recorder param of duration and save file, while Robolectric's
 * ShadowAudioRecord plays prepared PCM. With the record permission granted, 500 ms of silence and
 * 1000 ms of tone go in; the test checks the evalResult and then the saved WAV header field by
 * field. Without the permission the start is refused.
 */
package aiengine.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import app.recorder.RecorderTest;

public class RecorderEvaluationTest extends PluginTestBase {

    @After
    public void clearMicrophone() {
        // Drops the microphone source so no later test reads this one's buffer.
        ShadowAudioRecord.clearSource();
    }

    private static Map<String, Object> recorder(File saveFile) {
        Map<String, Object> param = new HashMap<>();
        // The recording is cut off after 1000 ms, and the evaluation ends with it.
        param.put("duration", 1000);
        param.put("saveFile", saveFile.getPath());
        Map<String, Object> src = source("innerRecorder");
        src.put("innerRecorderParam", param);
        return src;
    }

    @Test
    public void recorderEvaluationEndsInAResultAndAWavFile() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // 1500 ms are played, but only the first 1000 ms are kept: 1000 × 16 samples × 2 bytes =
        // 32000.
        RecorderTest.playIntoMicrophone(ByteBuffer.wrap(pcm(500, 1000)));
        File wav = new File(RuntimeEnvironment.getApplication().getCacheDir(), "rec/a.wav");
        String id = newEngine();

        call("aiengineStart", id, recorder(wav), "{}", "rec-1").ok();

        // the duration of 1000 ms ends the recording, and with it the evaluation
        List<Object> result = awaitEvent("rec-1", "evalResult");
        JSONObject text = new JSONObject((String) result.get(3)).getJSONObject("result");
        assertEquals(32000, text.getInt("bytes"));
        assertEquals(1000, text.getInt("duration"));
        byte[] file = Files.readAllBytes(wav.toPath());
        // A 44-byte header in front of the 32000 data bytes.
        assertEquals(44 + 32000, file.length);
        ByteBuffer header = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(file, 0, 4, "US-ASCII"));
        // The RIFF size counts everything after its first 8 bytes: 36 + 32000.
        assertEquals(36 + 32000, header.getInt(4));
        assertEquals("WAVEfmt ", new String(file, 8, 8, "US-ASCII"));
        // PCM format 1, then one channel.
        assertEquals(1, header.getShort(20));
        assertEquals(1, header.getShort(22));
        assertEquals(16000, header.getInt(24));
        // Byte rate 16000 samples × 1 channel × 2 bytes = 32000.
        assertEquals(32000, header.getInt(28));
        assertEquals(16, header.getShort(34));
        assertEquals("data", new String(file, 36, 4, "US-ASCII"));
        assertEquals(32000, header.getInt(40));
        // The kept 1000 ms run 500 ms into the tone, so the level is above zero.
        assertTrue(text.getInt("level") > 0);
    }

    @Test
    public void recorderWithoutPermissionIsRefused() {
        String id = newEngine();
        File wav = new File(RuntimeEnvironment.getApplication().getCacheDir(), "b.wav");
        // This test grants no record permission, and the start is refused with 900007.
        assertEquals("900007", call("aiengineStart", id, recorder(wav), "{}", "t").code);
    }
}

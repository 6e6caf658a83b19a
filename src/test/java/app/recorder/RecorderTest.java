/*
 * Tests Recorder on its own, with Robolectric's ShadowAudioRecord playing a 9600-byte zero buffer
 * as the microphone. Recorder comes from getInstance and is shared across tests, so reset() runs
 * after each one. The listener adds up the bytes given to onData and stores the saved path and
 * duration, then opens a latch in onSaved. The tests cover stop writing a WAV with every byte
 * read, reset leaving no file, and start refusing bad parameters, a second start and a missing
 * permission.
 */
package app.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class RecorderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Recorder recorder = Recorder.getInstance();
    /**
     * 9600 bytes are 4800 16-bit samples, 300 ms at 16 kHz mono, the duration the stop test
     * expects.
     */
    private final ByteBuffer microphone = ByteBuffer.allocate(9600);
    private final File wav = new File(app.getCacheDir(), "alone.wav");
    /**
     * Sum of the lengths of all frames passed to onData.
     */
    private final AtomicInteger bytes = new AtomicInteger();
    /**
     * Opened by onSaved, so a test can wait for the save or show there was none.
     */
    private final CountDownLatch saved = new CountDownLatch(1);
    private String savedPath;
    private double savedDuration;

    private final Recorder.Listener listener = new Recorder.Listener() {
        public void onStarted(Recorder r) {
        }

        public void onData(Recorder r, byte[] data) {
            bytes.addAndGet(data.length);
        }

        public void onPaused(Recorder r) {
        }

        public void onResumed(Recorder r) {
        }

        public void onSaved(Recorder r, String path, double duration) {
            savedPath = path;
            savedDuration = duration;
            saved.countDown();
        }

        public void onError(Recorder r, RecordException e) {
        }
    };

    /** The microphone plays pcm once, then stays silent. */
    public static void playIntoMicrophone(final ByteBuffer pcm) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Returns at most what is left, and 0 once the buffer is drained; reading also
                // advances pcm, which lets a test see the microphone has been read.
                int n = Math.min(size, pcm.remaining());
                pcm.get(data, offset, n);
                return n;
            }
        });
    }

    @Before
    public void microphone() {
        // Granted before each test; startRefusesWhatTheRecorderCannotDo denies it later.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        playIntoMicrophone(microphone);
    }

    @After
    public void reset() {
        // The shared recorder must be stopped and cleared, or the next test's start is refused as
        // busy.
        recorder.reset();
        ShadowAudioRecord.clearSource();
    }

    private RecordParam param() {
        RecordParam param = new RecordParam();
        param.saveFile = wav;
        return param;
    }

    private void awaitMicrophoneRead() throws InterruptedException {
        // Waits up to 500 × 10 ms = 5 s for the recorder to drain the buffer, so stop comes after
        // every byte is read.
        for (int i = 0; i < 500 && microphone.hasRemaining(); i++) Thread.sleep(10);
        assertFalse(microphone.hasRemaining());
    }

    @Test
    public void stopSavesTheWavFileWithEveryByteRead() throws Exception {
        recorder.start(app, param(), listener);
        assertTrue(recorder.isRunning());
        awaitMicrophoneRead();
        recorder.stop();
        assertTrue(saved.await(5, TimeUnit.SECONDS));
        assertEquals(wav.getAbsolutePath(), savedPath);
        // 9600 bytes at 32000 bytes per second is 300 ms.
        assertEquals(300.0, savedDuration, 0.001);
        // A 44-byte header plus every byte read.
        assertEquals(44 + 9600, wav.length());
        // onSaved comes after the last frame
        assertEquals(9600, bytes.get());
        assertFalse(recorder.isRunning());
    }

    @Test
    public void resetDropsTheUnsavedFile() throws Exception {
        recorder.start(app, param(), listener);
        awaitMicrophoneRead();
        recorder.reset();
        assertFalse(recorder.isRunning());
        // Reset leaves no file at the save path.
        assertFalse(wav.exists());
        // And onSaved isn't called within 200 ms.
        assertFalse(saved.await(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void startRefusesWhatTheRecorderCannotDo() throws Exception {
        RecordParam stereo = param();
        stereo.channel = 2;
        RecordParam bytes3 = param();
        bytes3.sampleBytes = 3;
        RecordParam rate = param();
        rate.sampleRate = 44100;
        // Each refusal's message names the value it can't take.
        assertRefused(stereo, "unsupported channel: 2");
        assertRefused(bytes3, "unsupported sampleBytes: 3");
        assertRefused(rate, "unsupported sampleRate: 44100");
        assertRefused(null, "'recordParam' is null");

        recorder.start(app, param(), listener);
        // A second start while the first runs is refused as busy.
        assertRefused(param(), "busy, already started");
        // Reset first, so the permission check isn't hidden by the busy one.
        recorder.reset();
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        assertRefused(param(), "no permission");
        // No start in this test got as far as saving a file.
        assertNull(savedPath);
    }

    /**
     * A start that succeeds fails the test; otherwise the RecordException message must contain
     * why.
     */
    private void assertRefused(RecordParam param, String why) {
        try {
            recorder.start(app, param, listener);
            fail("started with " + param);
        } catch (RecordException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(why));
        }
    }
}

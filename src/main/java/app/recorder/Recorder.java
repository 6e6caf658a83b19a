/*
 * Process-wide recording controller: getInstance returns one shared Recorder; start checks
 * permission and parameters, builds an AudioRecord and runs a RecordTask on a new thread; stop
 * asks that task to save through the shared FrameGate; reset interrupts the task and waits for it.
 * The thread field marks a running recording: start refuses while it is set, and reset and the
 * task's clearThread null it, each under the Recorder monitor.
 */
package app.recorder;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import core.Logger;

public class Recorder {
    /**
     * Callbacks run on ThreadPool.executor threads, not on the caller's thread or the recording
     * thread.
     */
    public interface Listener {
        void onStarted(Recorder recorder);

        /**
         * data is a private copy of frameSize bytes; only a flush at pause, stop or the limit is
         * shorter.
         */
        void onData(Recorder recorder, byte[] data);

        void onPaused(Recorder recorder);

        void onResumed(Recorder recorder);

        /**
         * savedPath is null when no file was written; duration is milliseconds of PCM read.
         */
        void onSaved(Recorder recorder, String savedPath, double duration);

        void onError(Recorder recorder, RecordException exception);
    }

    private Recorder() {
    }

    public static boolean hasRecordPermission(Context context) {
        int checkRet = context.checkSelfPermission(Manifest.permission.RECORD_AUDIO);
        return checkRet == PackageManager.PERMISSION_GRANTED;
    }

    private static Recorder instance;


    public static Recorder getInstance() {
        if (instance == null) {
            synchronized (Recorder.class) {
                if (instance == null) {
                    instance = new Recorder();
                }
            }
        }
        return instance;
    }

    final RecordTask.FrameGate controller = new RecordTask.FrameGate();

    private Thread thread = null;

    void clearThread() {
        synchronized (this) {
            thread = null;
        }
    }

    public boolean isRunning() {
        synchronized (this) {
            return thread != null;
        }
    }

    /**
     * Interrupts and joins only a thread still registered; once the task has cleared itself after
     * stop, the limit or a read error, reset returns without waiting. On the interrupt path the
     * task's release deletes the partial file and frees the AudioRecord before join returns.
     */
    public void reset() {
        // nanoTime divided by 1000000 gives milliseconds, used only for the cost log.
        long resetStartTime = System.nanoTime() / 1000000;
        Thread runningThread;
        synchronized (this) {
            runningThread = thread;
            if (runningThread != null) {
                // Cleared under the lock but joined outside it, so the task's own synchronized
                // clearThread is not blocked while reset waits.
                thread = null;
            }
        }
        if (runningThread != null) {
            runningThread.interrupt();
            try {
                runningThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        long resetDuration = System.nanoTime() / 1000000 - resetStartTime;
        Logger.info("demo_recorder", "Recorder.reset() cost:" + resetDuration);
    }

    /**
     * All setup holds the Recorder monitor, so two starts cannot both pass the busy check.
     */
    public void start(Context context, RecordParam recordParam, Listener listener) throws RecordException {
        synchronized (this) {
            if (!hasRecordPermission(context)) throw new RecordException("start recorder fail: no permission " + Manifest.permission.RECORD_AUDIO);
            if (null == recordParam) throw new RecordException("start recorder fail: illegal argument: 'recordParam' is null");
            try {
                // A copy, so validate's duration change and later edits by the caller leave the
                // running task unaffected.
                recordParam =(RecordParam) recordParam.clone();
            } catch (CloneNotSupportedException e) {
                Logger.warn("demo_recorder", e.getMessage());
            }
            try{
                recordParam.validate();
            }catch (RecordException e){
                throw new RecordException("start recorder fail: " + e.getMessage());
            }
            // Checked after validation, so bad parameters are reported even while a recording
            // runs.
            if (null != thread) throw new RecordException("start recorder fail: busy, already started");

            // validate allows only 1 or 2, so anything else here means 16-bit.
            int audioRecordEncoding = recordParam.sampleBytes == 1 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
            int bufferSize = AudioRecord.getMinBufferSize(recordParam.sampleRate, AudioFormat.CHANNEL_IN_MONO, audioRecordEncoding);
            if (bufferSize == AudioRecord.ERROR) {
                throw new RecordException("start recorder fail: AudioRecord.getMinBufferSize() fail " + bufferSize);
            }
            if (bufferSize == AudioRecord.ERROR_BAD_VALUE) {
                throw new RecordException(
                        "start recorder fail: unsupported channel(" + recordParam.channel
                                + "), sampleBytes(" + recordParam.sampleBytes
                                + "), sampleRate(" + recordParam.sampleRate
                                + ") : AudioRecord.getMinBufferSize() fail " + bufferSize);
            }
            @SuppressLint("MissingPermission") AudioRecord audioRecord = new AudioRecord(
                    MediaRecorder.AudioSource.MIC,
                    recordParam.sampleRate,
                    AudioFormat.CHANNEL_IN_MONO,
                    audioRecordEncoding,
                    bufferSize * 30);
            // A failed AudioRecord is released here, since no task will own it.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                audioRecord.release();
                throw new RecordException("start recorder fail: new AudioRecord fail");
            }
            // Clears a stop raised while idle before the new task reads any flags.
            controller.reset();
            RecordTask task = new RecordTask(this, recordParam, audioRecord, listener);
            thread = new Thread(task);
            thread.start();
        }

    }

    /**
     * Only raises the stop flag and returns. The task saves the file and reports onSaved later on
     * its own thread. With no recording running, the flag stays set until the next start clears
     * it.
     */
    public void stop() {
        synchronized (this) {
            long stopStartTime = System.nanoTime() / 1000000;
            // signal also wakes a task parked in FrameGate.await during a pause.
            controller.signal();
            long stopDuration = System.nanoTime() / 1000000 - stopStartTime;
            Logger.info("demo_recorder", "Recorder.stop() cost:" + stopDuration);
        }
    }
}

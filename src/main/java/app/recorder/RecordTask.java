/*
 * Runs one recording on its own thread: run starts the AudioRecord, opens the optional WAV sink,
 * then loops taking a snapshot of the shared FrameGate flags and calling readFrame until a stop
 * request, the duration limit, a read failure or an interrupt ends it, and release then frees
 * everything. Each read of up to about 100 ms of PCM goes two ways: writeFrames regroups it into
 * frameSize chunks for onData, and feedSink appends it to the file. Listener callbacks are
 * submitted to ThreadPool.executor instead of being called on the recording thread.
 */
package app.recorder;

import android.media.AudioRecord;
import android.util.Log;

import app.recorder.Recorder.Listener;
import core.Logger;
import core.ThreadPool;

import java.io.File;
import java.util.Arrays;

class RecordTask implements Runnable {

    private final Recorder owner;
    private final FrameGate signal;
    private final Listener listener;
    private AudioRecord audioRecord;
    private final RecordParam param;

    /**
     * Holds a partial onData frame across reads; pending counts its valid bytes.
     */
    private final byte[] frameBuffer;
    private final byte[] readBuffer;
    private int pending;

    /**
     * Running total of PCM bytes taken, after trimming at the limit; computeDuration uses it.
     */
    private long bytesRead;
    /**
     * Byte count at which recording ends; 0 when there is no limit.
     */
    private final long limitBytes;

    private RecordSink sink = null;
    /**
     * saved turns true only after the sink finishes without a Status; error keeps the last setup
     * or save failure for notifySaved to log.
     */
    private volatile boolean saved = false;
    private volatile RecordException error = null;
    private File file;

    RecordTask(Recorder owner, RecordParam param, AudioRecord audioRecord, Listener listener) {
        this.owner = owner;
        this.signal = owner.controller;
        this.param = param;
        this.audioRecord = audioRecord;
        this.listener = listener;

        // One tenth of a second of samples: 16000 Hz mono gives 1600 samples, so a 3200-byte
        // buffer at 2 bytes per sample.
        int readBufSize = param.channel * param.sampleRate / 10;
        this.readBuffer = new byte[readBufSize * param.sampleBytes];
        this.frameBuffer = new byte[param.frameSize];
        this.pending = 0;

        this.bytesRead = 0;
        // Milliseconds to bytes, dividing by 1000 before multiplying by sampleBytes: 5000 ms at
        // 16000 Hz mono 16-bit is 5000*16000/1000*2 = 160000 bytes.
        this.limitBytes = param.duration > 0
                ? ((long) param.duration * param.channel * param.sampleRate / 1000 * param.sampleBytes)
                : 0;

        this.file = param.getSaveFile();
        // A bad type is stored, not thrown, and leaves sink null: recording and onData still run,
        // but nothing is saved and onSaved gets a null path.
        if (file != null) {
            try {
                if (param.saveAudioType == null) {
                    throw new RecordException("cannot save audio as type: null");
                }
                if (!param.saveAudioType.equals("wav")) {
                    throw new RecordException("cannot save audio as type: " + param.saveAudioType);
                }
                this.sink = new WavFileSink(file, param.channel, param.sampleBytes, param.sampleRate);
            } catch (RecordException e) {
                this.error = e;
            }
        }
    }

    /**
     * Copies length bytes from readBuffer into frameBuffer and emits each full frame. With
     * frameSize 4096 and 3200-byte reads, the first read leaves pending 3200; the second copies
     * 896, emits a full frame, then copies the other 2304, leaving pending 2304. isFinal also
     * emits the partial tail.
     */
    private void writeFrames(int length, boolean isFinal) {
        int consumed = 0;
        int need = length;
        while (true) {
            int copyLen = Math.min(need, frameBuffer.length - pending);
            System.arraycopy(readBuffer, consumed, frameBuffer, pending, copyLen);
            pending += copyLen;
            consumed += copyLen;
            need = length - consumed;
            // Breaking before the full-frame check means a frame filled by the last bytes is
            // emitted once, below.
            if (need <= 0) break;
            if (pending == frameBuffer.length) {
                emitData(frameBuffer, pending);
                pending = 0;
            }
        }
        if (isFinal) {
            flushPending();
        } else if (pending == frameBuffer.length) {
            emitData(frameBuffer, pending);
            pending = 0;
        }
    }

    private double computeDuration() {
        // Bytes to milliseconds: 160000 bytes at 16000 Hz mono 16-bit gives 160000/1/16000/2*1000
        // = 5000.
        return bytesRead * 1.0 / param.channel / param.sampleRate / param.sampleBytes * 1000;
    }

    /**
     * Last step of run. A sink still open here, as after an interrupt or read failure, is finished
     * with its result ignored, and any file not marked saved is deleted.
     */
    private void release() {
        if (null != sink) {
            sink.finish();
            sink = null;
        }

        if (!saved && file != null && file.exists()) {
            boolean deleted = file.delete();
            if (!deleted) {
                Logger.debug("demo_recorder", "delete file fail: " + file.getAbsolutePath());
            }
        }

        // audioRecord is nulled, so nothing may use it after release.
        audioRecord.release();
        audioRecord = null;

        owner.clearThread();
    }

    /**
     * Returns true when the task must end (read failure, limit reached, interrupted wait) and
     * false to let run take a new flag snapshot. Not paused, it does one read per call; paused, it
     * repeats until a read yields nothing, then flushes, reports onPaused and blocks on the gate.
     */
    private boolean readFrame(boolean isPaused) {
        int bytesNeed, bytesRead;
        while (true) {
            if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                bytesNeed = readBuffer.length;
                // Non-blocking, so an empty buffer returns 0 and the loop goes back to checking
                // flags instead of stalling.
                bytesRead = audioRecord.read(readBuffer, 0, bytesNeed, AudioRecord.READ_NON_BLOCKING);
                Log.d("demo_recorder", "recorder read size: " + bytesRead);
            } else {
                bytesRead = 0;
                try {
                    Thread.sleep(5);
                } catch (InterruptedException exc) {
                    // Restores the interrupt flag so run's next isInterrupted check ends the loop.
                    Thread.currentThread().interrupt();
                }
            }
            // A negative value is an AudioRecord error code; buffered frame bytes still reach
            // onData before onError.
            if (bytesRead < 0) {
                Logger.error("demo_recorder", "recorder read fail: " + bytesRead);
                owner.clearThread();
                flushPending();
                notifyError(new RecordException("recorder read fail " + bytesRead));
                return true;
            }

            if (bytesRead == 0) {
                if (isPaused) {
                    // flush
                    flushPending();
                    // pause
                    notifyPaused();
                    try {
                        // The notify in FrameGate.signal ends this wait; after the 10 ms sleep
                        // run's next snapshot sees the stop flag and saves. An interrupt ends the
                        // task instead.
                        signal.await();
                    } catch (InterruptedException e) {
                        return true;
                    }
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException exc) {
                    Thread.currentThread().interrupt();
                }
                return false;
            }

            boolean reachedLimit = false;
            // Trims the read to what the limit allows: with limitBytes 160000, 158400 already
            // counted and 3200 new, only 1600 are kept. The local bytesRead shadows the
            // running-total field.
            if (param.duration > 0 && (this.bytesRead + bytesRead) >= limitBytes) {
                bytesRead = (int) (limitBytes - this.bytesRead);
                reachedLimit = true;
            }
            this.bytesRead += bytesRead;

            // isFinal at the limit so the last partial frame reaches onData before onSaved is
            // queued.
            writeFrames(bytesRead, reachedLimit);

            feedSink(readBuffer, bytesRead);

            if (reachedLimit) {
                finishSink();
                audioRecord.stop();
                owner.clearThread();
                notifySaved(getSavedPath(), computeDuration());
                return true;
            }
            if (!isPaused) {
                break;
            }
        }
        return false;
    }

    /**
     * Request flags shared by Recorder, which raises stop and resets them, and the task, which
     * reads them; every access holds the flags monitor, which is also the lock a paused task waits
     * on.
     */
    static class FrameGate {
        static class Flags {
            boolean stop = false;
            boolean paused = false;
            boolean resumed = false;

            void reset() {
                resumed = false;
                paused = false;
                stop = false;
            }
        }

        private final Flags flags = new Flags();

        void reset() {
            synchronized (flags) {
                flags.reset();
            }
        }

        /**
         * Copies and clears the flags in one locked step, so each request is seen by one loop
         * pass.
         */
        Flags takeSnapshot() {
            Flags currentFlags = new Flags();
            synchronized (flags) {
                currentFlags.stop = flags.stop;
                currentFlags.paused = flags.paused;
                currentFlags.resumed = flags.resumed;
                flags.reset();
            }
            return currentFlags;
        }

        void signal() {
            synchronized (flags) {
                flags.stop = true;
                // Wakes a task blocked in await; with no waiter the notify is lost, but the stop
                // flag stays set for the next snapshot.
                flags.notify();
            }
        }

        void await() throws InterruptedException {
            synchronized (flags) {
                flags.wait();
            }
        }

    }

    private void notifyError(RecordException exc) {
        // The listener may be null; it is checked when the job runs on the executor.
        ThreadPool.executor.submit(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError(owner, exc);
                }
            }
        });

    }

    private void emitData(byte[] buf, int count) {
        // Copy, because frameBuffer is refilled right after emitting while the listener runs later
        // on another thread.
        byte[] copiedBytes = Arrays.copyOf(buf, count);
        ThreadPool.executor.submit(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onData(owner, copiedBytes);
                }
            }
        });
    }

    private void flushPending() {
        if (pending > 0) {
            emitData(frameBuffer, pending);
            pending = 0;
        }
    }

    private void notifyPaused() {
        ThreadPool.executor.submit(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPaused(owner);
                }
            }
        });
    }

    private void notifyResumed() {
        ThreadPool.executor.submit(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onResumed(owner);
                }
            }
        });
    }

    private void notifyStarted() {
        ThreadPool.executor.submit(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onStarted(owner);
                }
            }
        });
    }

    /**
     * A stored error is only logged; onSaved still fires, with a null path when nothing was saved.
     */
    private void notifySaved(final String savedPath, final double duration) {
        if (error != null) {
            Logger.error("demo_recorder", error.getMessage());
        }
        ThreadPool.executor.submit(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSaved(owner, savedPath, duration);
                }
            }
        });
    }

    /**
     * saved is set only after a sink finishes, and a sink exists only with a non-null file.
     */
    private String getSavedPath() {
        return saved ? file.getAbsolutePath() : null;
    }

    private void feedSink(byte[] buf, int bytesRead) {
        if (null != sink) {
            sink.write(buf, bytesRead);
        }
    }

    private void openSink() {
        if (null != sink) {
            sink.open();
        }
    }

    /**
     * sink is cleared whether or not finish succeeded, so release never finishes it again; a
     * failure sets error and leaves saved false.
     */
    private void finishSink() {
        if (sink != null) {
            RecordSink.Status status = sink.finish();
            saved = true;
            if (status != null) {
                Logger.error("demo_recorder", status.message);
                error = new RecordException(status.message);
                saved = false;
            }
            sink = null;
        }
    }

    @Override
    public void run() {
        // Audio priority so the thread keeps pace with the microphone.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        audioRecord.startRecording();
        notifyStarted();

        // Writes the WAV header placeholder before any PCM is fed.
        openSink();

        FrameGate.Flags flags;
        while (true) {
            flags = signal.takeSnapshot();
            // Set by Recorder.reset; breaking goes straight to release, which discards the unsaved
            // file.
            if (Thread.currentThread().isInterrupted()) {
                break;
            }
            // finishSink runs before notifySaved so getSavedPath reflects the result. clearThread
            // also runs first, so start is allowed by the time onSaved arrives.
            if (flags.stop) {
                finishSink();
                if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    audioRecord.stop();
                }
                owner.clearThread();
                flushPending();
                notifySaved(getSavedPath(), computeDuration());
                break;
            }
            // Pausing stops the AudioRecord, so readFrame reads nothing and parks the thread.
            if (flags.paused) {
                if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    audioRecord.stop();
                }
            } else if (flags.resumed) {
                // Restarts only a stopped recorder, so a repeated resume sends no extra onResumed.
                if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                    audioRecord.startRecording();
                    notifyResumed();
                }
            }
            if (readFrame(flags.paused)) {
                break;
            }
        }
        release();
    }

}

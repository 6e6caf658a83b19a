/*
 * Defines the two sources start accepts: audio the caller pushes through feed, or audio recorded
 * using the source's own parameters.
 */
package engine;

import app.recorder.RecordParam;

/**
 * 音频源。用于启动评测([Engine.start])
 */
public abstract class AudioSource {

    /**
     * 音频流。方式一，通过 ([Engine.feed]) 接口传入
     */
    public static class StreamSource extends AudioSource {
    }

    /**
     * 音频录音源。方式二
     *
     * @see RecordParam
     */
    public static class RecorderSource extends AudioSource {

        /**
         * The reference is final, so callers change its fields rather than replace it before
         * passing the source to start.
         */
        public final RecordParam config = new RecordParam();

    }

}

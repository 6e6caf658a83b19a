/*
 * Holds the caller's recording settings: duration in milliseconds, channel count, bytes per
 * sample, sample rate and optional save file, plus the package-only output type and onData frame
 * size in bytes. Recorder.start clones an instance and calls validate on the copy before a
 * RecordTask reads any field.
 */
package app.recorder;

import java.io.File;

public class RecordParam implements Cloneable{
    /**
     * Zero or less means no time limit; validate turns negative values into 0.
     */
    public int duration = 0;
    public int channel = 1;
    public int sampleBytes = 2;
    public int sampleRate = 16000;
    public File saveFile =null;
    String saveAudioType = "wav";
    /**
     * Bytes per onData chunk; a chunk flushed at pause, stop or the limit can be shorter.
     */
    int frameSize = 4096;

    /**
     * Accepts only mono, 1- or 2-byte samples and 8000 or 16000 Hz, matching the mono input and
     * two PCM encodings Recorder.start sets up.
     */
    void validate() throws RecordException {
        if (channel != 1) {
            throw new RecordException("unsupported channel: " + channel);
        }
        if (sampleBytes != 1 && sampleBytes != 2) {
            throw new RecordException("unsupported sampleBytes: " + sampleBytes);
        }
        if (sampleRate != 8000 && sampleRate != 16000) {
            throw new RecordException("unsupported sampleRate: " + sampleRate);
        }
        if (duration <= 0) {
            duration = 0;
        }
    }

    File getSaveFile() {
        return saveFile;
    }
    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public String toString() {
        return "RecordParam{" +
                "duration=" + duration +
                ", channel=" + channel +
                ", sampleBytes=" + sampleBytes +
                ", sampleRate=" + sampleRate +
                ", frameSize=" + frameSize +
                ", saveFile=" + saveFile +
                ", saveAudioType='" + saveAudioType + '\'' +
                '}';
    }

    public RecordParam(){

    }

    public RecordParam(RecordParam source){
        duration = source.duration;
        channel = source.channel;
        sampleBytes = source.sampleBytes;
        sampleRate = source.sampleRate;
        saveFile =source.saveFile;
        saveAudioType = source.saveAudioType;
        frameSize = source.frameSize;
    }
}

/*
 * Writes PCM to a WAV file in three calls: open checks or creates the file, truncates it and
 * writes 44 zero bytes; write appends raw samples through a buffered stream; finish closes the
 * stream, reopens the file with RandomAccessFile and overwrites those 44 bytes with a
 * little-endian RIFF/WAVE header sized from the file length. The first failure is stored in error,
 * after which open and write do nothing and finish returns that same Status; after a successful
 * finish, writes are ignored.
 */
package app.recorder;

import core.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

class WavFileSink extends RecordSink {

    private final int channels;
    private final int sampleRate;
    private final int sampleBytes;

    private BufferedOutputStream output = null;
    private final File file;
    private boolean begun = false;
    /**
     * First failure; once set, no call touches the file again.
     */
    private Status error = null;
    private boolean finished = false;

    WavFileSink(File file, int channels, int sampleBytes, int sampleRate) {
        this.file = file;
        this.channels = channels;
        this.sampleBytes = sampleBytes;
        this.sampleRate = sampleRate;
    }

    @Override
    void write(byte[] buf, int end) {
        if (error != null) {
            return;
        }
        if (finished) {
            return;
        }
        // A write before a successful open is stored as an error, not thrown.
        if (!begun) {
            error = new Status("save record file fail: don't call 'append' before 'begin'");
            Logger.error("demo_recorder", error.message + ", " + file.getPath());
            return;
        }
        try {
            output.write(buf, 0, end);
        } catch (IOException e) {
            // Closes the stream on failure; the error then blocks later writes and finish reports
            // it.
            try {
                if (null != output) {
                    output.close();
                    output = null;
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            error = new Status("save record file fail: " + e.getMessage());
            Logger.error("demo_recorder", error.message + ", " + file.getPath());
        }
    }

    @Override
    void open() {
        if (error != null) {
            return;
        }
        if (finished) {
            return;
        }
        // Repeat opens are ignored so the file is not truncated twice.
        if (begun) {
            return;
        }
        if (file == null) {
            error = new Status("save record file fail: file is null");
            Logger.error("demo_recorder", error.message);
            return;
        }
        // An existing path must be a writable regular file; its contents are truncated below.
        if (file.exists()) {
            if (!file.isFile()) {
                error = new Status("save record file fail: file is a directory");
                Logger.error("demo_recorder", error.message + ", " + file.getPath());
                return;
            }
            if (!file.canWrite()) {
                error = new Status("save record file fail: file cannot write");
                Logger.error("demo_recorder", error.message + ", " + file.getPath());
                return;
            }
        } else {
            File parent = file.getParentFile();
            if (parent != null) {
                if (!parent.exists()) {
                    boolean mkdirs = parent.mkdirs();
                    // mkdirs returning false here means the missing parent could not be made.
                    if (!mkdirs) {
                        error = new Status("save record file fail: file cannot create");
                        Logger.error("demo_recorder", error.message + ", " + file.getPath());
                        return;
                    }
                }
            }
            try {
                boolean created = file.createNewFile();
                // false means the file appeared meanwhile; writing proceeds and overwrites it.
                if (!created) {
                    Logger.info("demo_recorder", "already exists: " + file.getPath() + ", will cover it");
                }
            } catch (IOException e) {
                error = new Status("save record file fail: file cannot create");
                Logger.error("demo_recorder", error.message + ", " + file.getPath());
                return;
            }
        }
        try {
            // append false truncates old contents so the header sits at offset 0.
            FileOutputStream fileOutputStream = new FileOutputStream(file, false);
            output = new BufferedOutputStream(fileOutputStream);

            // placeholder for the 44-byte WAV header, filled in by finish()
            byte[] buf = new byte[44];
            Arrays.fill(buf, (byte) 0);
            output.write(buf);
            // begun is set only once the placeholder is written.
            begun = true;
        } catch (IOException e) {
            try {
                if (null != output) {
                    output.close();
                    output = null;
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            error = new Status("save record file fail: " + e.getMessage());
            Logger.error("demo_recorder", error.message + ", " + file.getPath());
        }
    }

    @Override
    Status finish() {
        // A stored failure is returned again, so RecordTask marks the file unsaved.
        if (error != null) {
            return error;
        }
        // A second finish after success returns null without rewriting the header.
        if (finished) {
            return null;
        }
        if (!begun) {
            error = new Status("save record file fail: don't call 'end' before 'begin'");
            Logger.error("demo_recorder", error.message + ", " + file.getPath());
            return error;
        }
        try {
            // Closing flushes the buffered PCM, so the length read below counts every byte.
            if (null != output) {
                output.close();
                output = null;
            }
        } catch (IOException e) {
            error = new Status("save record file fail: " + e.getMessage());
            Logger.error("demo_recorder", error.message + ", " + file.getPath());
            return error;
        }
        RandomAccessFile wavFile = null;
        try {
            wavFile = new RandomAccessFile(file, "rw");
            wavFile.seek(0);
            // Sizes come from the file itself: 160000 PCM bytes make a 160044-byte file, so the
            // RIFF size is 160036 and the data size 160000.
            long totalAudioLen = wavFile.length();
            long totalDataLen = totalAudioLen - 8;
            // RIFF
            wavFile.writeBytes("RIFF");
            wavFile.writeInt(Integer.reverseBytes((int) totalDataLen)); // 4个字节
            // WAVE
            wavFile.writeBytes("WAVE");
            // fmt
            wavFile.writeBytes("fmt ");
            wavFile.writeInt(Integer.reverseBytes(16)); // Sub-chunk size, 16 for PCM
            wavFile.writeShort(Short.reverseBytes((short) 1)); // AudioFormat, 1 for PCM
            wavFile.writeShort(Short.reverseBytes((short) channels)); // Number of channels, 1 for mono, 2 for stereo
            wavFile.writeInt(Integer.reverseBytes(sampleRate)); // Sample rate
            // sampleBytes is already in bytes, so no division by 8: 16000 Hz mono with 2-byte
            // samples gives 32000 bytes per second.
            wavFile.writeInt(Integer.reverseBytes(channels * sampleRate * sampleBytes)); // Byte rate, SampleRate * NumberOfChannels * BitsPerSample / 8
            wavFile.writeShort(Short.reverseBytes((short) (channels * sampleBytes))); // Block align, NumberOfChannels * BitsPerSample / 8
            wavFile.writeShort(Short.reverseBytes((short) (channels * sampleBytes * 8))); // Bits per sample
            // Data
            wavFile.writeBytes("data");
            wavFile.writeInt(Integer.reverseBytes((int) (totalAudioLen - 44))); // Data chunk size

            wavFile.close();
        } catch (IOException e) {
            if (wavFile != null) {
                try {
                    wavFile.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            error = new Status("save record file fail: " + e.getMessage());
            return error;
        }

        // Set only after the whole header is written; an IOException above leaves it false with
        // error set.
        finished = true;
        return null;
    }
}

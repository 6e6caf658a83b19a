package core;

import java.util.ArrayList;

/**
 * Keeps a trace line per call (time, appKey, deviceId, event, detail) until flush hands the lines
 * to TraceUploader on a thread of its own.
 */
public class EventReporter {

    private static final EventReporter instance = new EventReporter();

    private String appKey = "";
    private String deviceId = "";
    private ArrayList<String> lines = new ArrayList<>();

    public static EventReporter getInstance() {
        return instance;
    }

    public synchronized void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public synchronized void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void report(String event, String detail) {
        record(event, detail);
    }

    public synchronized void record(String event, String detail) {
        lines.add(System.currentTimeMillis() + "," + csv(appKey) + "," + csv(deviceId) + ","
                + csv(event) + "," + csv(detail));
    }

    /**
     * The lines go to their own thread, never ThreadPool.executor, so an upload holds up no result.
     */
    public void flush() {
        final ArrayList<String> sent;
        synchronized (this) {
            sent = lines;
            lines = new ArrayList<>();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                new TraceUploader(sent).upload();
            }
        }).start();
    }

    private static String csv(String field) {
        return field == null ? "" : "\"" + field.replace("\"", "\"\"") + "\"";
    }
}

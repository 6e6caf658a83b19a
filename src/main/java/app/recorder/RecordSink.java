/*
 * Destination for recorded PCM: open once, write each chunk, then finish, which RecordTask reads
 * as a Status on failure or null on success.
 */
package app.recorder;

abstract class RecordSink {

    abstract void write(byte[] buf, int end);

    abstract void open();

    abstract Status finish();

    static class Status {
        String message;

        Status(String msg) {
            message = msg;
        }
    }
}

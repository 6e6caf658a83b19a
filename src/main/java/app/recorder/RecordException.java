/*
 * Checked exception describing a failed recording setup, read or save.
 */
package app.recorder;

public class RecordException extends Exception {
    RecordException(String message) {
        super(message);
    }
}

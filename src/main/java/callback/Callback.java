package callback;

/**
 * What a TaskStep reports to; no member of it is called yet.
 */
public interface Callback {
}

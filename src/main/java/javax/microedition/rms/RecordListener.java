package javax.microedition.rms;

/**
 * Told of changes to a record store.
 */
public interface RecordListener {
}

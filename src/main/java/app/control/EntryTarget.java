package app.control;

/** Receives dispatched map entries. */
public interface EntryTarget {
}

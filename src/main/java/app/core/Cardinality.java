package app.core;

/** Integer encoding of a field. */
public enum Cardinality {
    DEFAULT
}

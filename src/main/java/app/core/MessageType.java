package app.core;

/** Key under which field descriptors are bound. */
public interface MessageType {
}

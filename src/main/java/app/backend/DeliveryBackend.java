package app.backend;

/** A backend events are delivered through. */
public interface DeliveryBackend {
}

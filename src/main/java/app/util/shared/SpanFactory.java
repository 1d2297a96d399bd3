package app.util.shared;

/** Makes the spans that draw matched emoji. */
public final class SpanFactory {
}

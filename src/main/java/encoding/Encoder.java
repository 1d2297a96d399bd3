package encoding;

/** Writes a value into an encoding context. */
public interface Encoder {
    void encode(Object value, Object ctx);
}

package encoding;

/** The context an encoder writes its fields to. */
public interface Encoded {
}

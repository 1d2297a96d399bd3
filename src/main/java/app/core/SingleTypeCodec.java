package app.core;

import common.Bindings;
import encoding.Encoder;

public final class SingleTypeCodec implements Encoder {

    /**
     * Built before the single registration below; static initializers run in textual order.
     */
    public static final SingleTypeCodec INSTANCE = new SingleTypeCodec();

    static {
        // Field descriptor for tag 1
        Bindings.register(
            Bindings.bind(MessageType.class, new FieldDescriptor(1, Cardinality.DEFAULT))
        );
    }

    @Override
    public final void encode(Object value, Object ctx) {
        // No value of the encoded type can exist, so encoding always fails
        if (value == null) {
            // Null gets NullPointerException, anything else ClassCastException.
            throw new NullPointerException();
        }
        throw new ClassCastException();
    }
}

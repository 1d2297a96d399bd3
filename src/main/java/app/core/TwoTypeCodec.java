package app.core;

import common.Bindings;
import encoding.Encoder;

public final class TwoTypeCodec implements Encoder {

    /**
     * Created before both registrations below, since static initializers run in textual order.
     */
    public static final TwoTypeCodec INSTANCE = new TwoTypeCodec();

    static {
        // Field descriptors for tags 1 and 2
        Bindings.register(
            Bindings.bind(MessageType.class, new FieldDescriptor(1, Cardinality.DEFAULT))
        );

        Bindings.register(
            Bindings.bind(MessageType.class, new FieldDescriptor(2, Cardinality.DEFAULT))
        );
    }

    @Override
    public final void encode(Object value, Object ctx) {
        // No value of the encoded type can exist, so encoding always fails
        if (value == null) {
            // Null fails with NullPointerException; anything else gets ClassCastException.
            throw new NullPointerException();
        }
        throw new ClassCastException();
    }
}

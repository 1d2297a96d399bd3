package app.core;

import common.Bindings;
import encoding.Encoder;

/**
 * Loading this class registers three descriptors against MessageType; encode never completes
 * normally.
 */
public final class ThreeTypeCodec implements Encoder {

    /**
     * INSTANCE is built before the registrations below, since static initializers run in textual
     * order.
     */
    public static final ThreeTypeCodec INSTANCE = new ThreeTypeCodec();

    static {
        // Field descriptors for tags 1 to 3
        Bindings.register(
            Bindings.bind(MessageType.class, new FieldDescriptor(1, Cardinality.DEFAULT))
        );

        Bindings.register(
            Bindings.bind(MessageType.class, new FieldDescriptor(2, Cardinality.DEFAULT))
        );

        Bindings.register(
            Bindings.bind(MessageType.class, new FieldDescriptor(3, Cardinality.DEFAULT))
        );
    }

    @Override
    public final void encode(Object value, Object ctx) {
        // No value of the encoded type can exist, so encoding always fails
        if (value == null) {
            // Null fails with NullPointerException; every other value ends in ClassCastException.
            throw new NullPointerException();
        }
        throw new ClassCastException();
    }
}

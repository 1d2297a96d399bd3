/*
 * Singleton encoder that, when its class loads, registers four MessageType bindings with
 * Cardinality.DEFAULT for FieldDescriptor tags 1 to 4; encode always throws.
 */
package app.core;

import common.Bindings;
import encoding.Encoder;

public final class FourTypeCodec implements Encoder {

    /**
     * Assigned before the static registrations, since static initializers run top to bottom.
     */
    public static final FourTypeCodec INSTANCE = new FourTypeCodec();

    static {
        // Field descriptors for tags 1 to 4
        Bindings.register(
            Bindings.bind(MessageType.class, new FieldDescriptor(1, Cardinality.DEFAULT))
        );

        Bindings.register(
            Bindings.bind(MessageType.class, new FieldDescriptor(2, Cardinality.DEFAULT))
        );

        Bindings.register(
            Bindings.bind(MessageType.class, new FieldDescriptor(3, Cardinality.DEFAULT))
        );

        Bindings.register(
            Bindings.bind(MessageType.class, new FieldDescriptor(4, Cardinality.DEFAULT))
        );
    }

    @Override
    public final void encode(Object value, Object ctx) {
        // No value of the encoded type can exist, so encoding always fails
        if (value == null) {
            // Null fails here with NullPointerException.
            throw new NullPointerException();
        }
        // Any other value, and any ctx, fails with ClassCastException.
        throw new ClassCastException();
    }
}

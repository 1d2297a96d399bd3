/*
 * Singleton encoder whose class loading registers seven bindings against MessageType, one
 * FieldDescriptor per tag from 1 to 7, each with Cardinality.DEFAULT. Calling encode always ends
 * in an exception, chosen only by whether the value is null.
 */
package app.core;

import common.Bindings;
import encoding.Encoder;

public final class SevenTypeCodec implements Encoder {

    /**
     * Static initializers run in source order, so this field is set before the seven
     * registrations.
     */
    public static final SevenTypeCodec INSTANCE = new SevenTypeCodec();

    static {
        // Field descriptors for tags 1 to 7
        Bindings.register(
            Bindings.bind(MessageType.class, new FieldDescriptor(1, Cardinality.DEFAULT))
        );

        // Tags are registered in ascending order, one register call per tag.
        Bindings.register(
            Bindings.bind(MessageType.class, new FieldDescriptor(2, Cardinality.DEFAULT))
        );

        Bindings.register(
            Bindings.bind(MessageType.class, new FieldDescriptor(3, Cardinality.DEFAULT))
        );

        Bindings.register(
            Bindings.bind(MessageType.class, new FieldDescriptor(4, Cardinality.DEFAULT))
        );

        Bindings.register(
            Bindings.bind(MessageType.class, new FieldDescriptor(5, Cardinality.DEFAULT))
        );

        Bindings.register(
            Bindings.bind(MessageType.class, new FieldDescriptor(6, Cardinality.DEFAULT))
        );

        Bindings.register(
            Bindings.bind(MessageType.class, new FieldDescriptor(7, Cardinality.DEFAULT))
        );
    }

    @Override
    public final void encode(Object value, Object ctx) {
        // No value of the encoded type can exist, so encoding always fails
        if (value == null) {
            // Null values fail with NullPointerException.
            throw new NullPointerException();
        }
        // All non-null values fail with ClassCastException; ctx does not affect this.
        throw new ClassCastException();
    }
}

/*
 * Singleton encoder; loading the class registers five MessageType bindings, one FieldDescriptor
 * for each tag 1 to 5 with Cardinality.DEFAULT, and encode never completes normally.
 */
package app.core;

import common.Bindings;
import encoding.Encoder;

public final class FiveTypeCodecB implements Encoder {

    /**
     * Created before the static block runs, because static initializers run in textual order.
     */
    public static final FiveTypeCodecB INSTANCE = new FiveTypeCodecB();

    static {
        // Field descriptors for tags 1 to 5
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

        Bindings.register(
            Bindings.bind(MessageType.class, new FieldDescriptor(5, Cardinality.DEFAULT))
        );
    }

    @Override
    public final void encode(Object value, Object ctx) {
        // No value of the encoded type can exist, so encoding always fails
        if (value == null) {
            // Null input yields NullPointerException.
            throw new NullPointerException();
        }
        // Every non-null input yields ClassCastException; ctx plays no part in the outcome.
        throw new ClassCastException();
    }
}

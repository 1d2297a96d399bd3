/*
 * Single shared Encoder instance whose static block passes three one-entry maps to
 * Mappings.unmodifiable, pairing MessageType with field descriptors 1 to 3 at default cardinality.
 */
package app.core;

import encoding.Encoded;
import encoding.Encoder;
import support.Mappings;

public final class TripleFieldEncoderBeta implements Encoder {
  public static final TripleFieldEncoderBeta INSTANCE = new TripleFieldEncoderBeta();

  static {
      Mappings.unmodifiable(Mappings.mapOf(MessageType.class, new FieldDescriptor(1, Cardinality.DEFAULT)));
      Mappings.unmodifiable(Mappings.mapOf(MessageType.class, new FieldDescriptor(2, Cardinality.DEFAULT)));
      Mappings.unmodifiable(Mappings.mapOf(MessageType.class, new FieldDescriptor(3, Cardinality.DEFAULT)));
  }

  @Override
  public final void encode(Object value, Object context) {
      // No value can be encoded: null fails when read, any other value fails the type cast.
      if (value == null) {
          // The cast runs first, so a context that is not an Encoded gives ClassCastException
          // instead of NullPointerException.
          Encoded encoded = (Encoded) context;
          throw null;
      }
      throw new ClassCastException();
  }
}

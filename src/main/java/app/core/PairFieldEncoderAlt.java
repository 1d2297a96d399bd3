package app.core;

import encoding.Encoded;
import encoding.Encoder;
import support.Mappings;

public final class PairFieldEncoderAlt implements Encoder {
  public static final PairFieldEncoderAlt INSTANCE = new PairFieldEncoderAlt();

  static {
      // Builds an unmodifiable mapping for field numbers 1 and 2, both with DEFAULT cardinality.
      Mappings.unmodifiable(Mappings.mapOf(MessageType.class, new FieldDescriptor(1, Cardinality.DEFAULT)));
      Mappings.unmodifiable(Mappings.mapOf(MessageType.class, new FieldDescriptor(2, Cardinality.DEFAULT)));
  }

  @Override
  public final void encode(Object value, Object context) {
      // No value can be encoded: null fails when read, any other value fails the type cast.
      if (value == null) {
          // `throw null` raises NullPointerException, but this cast runs first, so a non-Encoded
          // context raises ClassCastException instead.
          Encoded encoded = (Encoded) context;
          throw null;
      }
      throw new ClassCastException();
  }
}

/*
 * Checks that both shared encoder instances reject any value: null input fails with
 * NullPointerException, and a plain string fails with ClassCastException.
 */
package app.core;

import static org.junit.Assert.assertThrows;

import encoding.Encoder;

import org.junit.Test;

public class EncoderTest {
    @Test
    public void encodersRefuseEveryValue() {
        for (Encoder encoder : new Encoder[] {SevenTypeCodec.INSTANCE, SextupleFieldEncoder.INSTANCE}) {
            assertThrows(NullPointerException.class, () -> encoder.encode(null, null));
            assertThrows(ClassCastException.class, () -> encoder.encode("value", null));
        }
    }
}

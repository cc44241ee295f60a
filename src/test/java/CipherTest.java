/*
 * Checks that the body cipher round-trips. Each plaintext is written through TransformOutputStream
 * into a byte array, and the sealed length is checked. DecipherInputStream, given the same key and
 * IV, then reads it back byte by byte, and the result must equal the original.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** The proxy protocol's body cipher: what TransformOutputStream writes, DecipherInputStream reads back. */
public class CipherTest {
    @Test
    public void bodiesOfEveryLengthRoundTripThroughTheCipher() throws Exception {
        // The lengths sit around the 16-byte block: one under, exactly on and one over a boundary,
        // plus a one-byte and a long body.
        for (int len : new int[] {1, 15, 16, 17, 31, 32, 1000}) {
            byte[] plain = new byte[len];
            for (int i = 0; i < len; i++) {
                // Adding len to the pattern gives each length a different body.
                plain[i] = (byte) (i * 7 + len);
            }
            ByteArrayOutputStream sink = new ByteArrayOutputStream();
            TransformOutputStream out = new TransformOutputStream(sink);
            out.setParameters(SettingsScreen.keyBytes, SettingsScreen.iv);
            DataOutputStream data = new DataOutputStream(out);
            data.write(plain);
            data.close();
            byte[] sealed = sink.toByteArray();
            // The sealed length is the next multiple of 16 strictly above len, so a body on a
            // boundary gains a whole block: 15 gives 16, 16 gives 32 and 17 gives 32.
            assertEquals("padded to whole blocks", (len / 16 + 1) * 16, sealed.length);
            assertFalse(java.util.Arrays.equals(plain, java.util.Arrays.copyOf(sealed, len)));

            DecipherInputStream in = new DecipherInputStream(new ByteArrayInputStream(sealed));
            in.setKeys(SettingsScreen.keyBytes, SettingsScreen.iv);
            ByteArrayOutputStream back = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                back.write(b);
            }
            // read must return -1 right after the last plaintext byte, so no padding byte may come
            // back.
            assertArrayEquals("length " + len, plain, back.toByteArray());
        }
    }
}

import java.io.UnsupportedEncodingException;

import org.bouncycastle.crypto.digests.SHA256Digest;

/**
 * Derives the key and the IV of the proxy cipher (ProxyCipher) from the key string: the SHA-256
 * digest of the string's UTF-8 bytes; its first 16 bytes are the AES-128 key and its last 16
 * bytes the CBC IV.
 */
public final class KeyDeriver {

    private final byte[] digest;

    public KeyDeriver(String keyString) {
        if (keyString == null || keyString.length() == 0) {
            throw new IllegalArgumentException();
        }
        byte[] text;
        try {
            text = keyString.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            text = keyString.getBytes();
        }
        SHA256Digest sha = new SHA256Digest();
        sha.update(text, 0, text.length);
        this.digest = new byte[sha.getDigestSize()];
        sha.doFinal(this.digest, 0);
    }

    /** The 16-byte cipher key. */
    public byte[] deriveKey() {
        byte[] key = new byte[16];
        System.arraycopy(this.digest, 0, key, 0, 16);
        return key;
    }

    /** The 16-byte initialisation vector. */
    public byte[] deriveIv() {
        byte[] iv = new byte[16];
        System.arraycopy(this.digest, 16, iv, 0, 16);
        return iv;
    }
}

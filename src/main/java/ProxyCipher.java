import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * The cipher of the proxy protocol: a 16-byte block cipher (AES, from the engine of the library)
 * in CBC mode with PKCS#7 padding. Mode 1 encrypts, mode 2 decrypts; any other mode passes the
 * data through unchanged.
 *
 * <p>A stream is fed as whole blocks to {@link #transform} (in place), and its last 1 to 16 bytes
 * to {@link #process}, which pads them (encryption) or strips the padding (decryption). The chain
 * starts from the IV given to {@link #setKeys} and is restarted by {@link #reset}. An encrypted
 * stream is therefore always 1 to 16 bytes longer than the plain one, and a whole number of
 * blocks.
 */
public abstract class ProxyCipher {

    /** Block size of the cipher in bytes. */
    public static final int BLOCK_SIZE = 16;

    private byte[] key;
    private byte[] iv;
    /** The last cipher block of the chain (the IV at the start). */
    private byte[] chain;
    private BlockCipher engine;
    /** 1 when the engine is set up to encrypt, 2 to decrypt, 0 when not set up. */
    private int engineMode;

    protected ProxyCipher() {
    }

    /**
     * Sets the key (16, 24 or 32 bytes) and the IV (16 bytes) and restarts the chain.
     */
    public final void setKeys(byte[] key, byte[] iv) {
        if (key == null || iv == null || iv.length != BLOCK_SIZE) {
            throw new IllegalArgumentException();
        }
        if (key.length != 16 && key.length != 24 && key.length != 32) {
            throw new IllegalArgumentException();
        }
        this.key = new byte[key.length];
        System.arraycopy(key, 0, this.key, 0, key.length);
        this.iv = new byte[BLOCK_SIZE];
        System.arraycopy(iv, 0, this.iv, 0, BLOCK_SIZE);
        this.engine = null;
        this.engineMode = 0;
        reset();
    }

    /** Same as {@link #setKeys}. */
    public final void init(byte[] key, byte[] iv) {
        setKeys(key, iv);
    }

    /** Restarts the chain from the IV; the keys stay. */
    public void reset() {
        if (this.iv != null) {
            this.chain = new byte[BLOCK_SIZE];
            System.arraycopy(this.iv, 0, this.chain, 0, BLOCK_SIZE);
        } else {
            this.chain = null;
        }
    }

    private BlockCipher engineFor(int mode) {
        if (this.key == null) {
            throw new IllegalStateException("no key");
        }
        if (this.engine == null || this.engineMode != mode) {
            BlockCipher e = new AESEngine();
            e.init(mode == 1, new KeyParameter(this.key));
            this.engine = e;
            this.engineMode = mode;
        }
        return this.engine;
    }

    /**
     * Encrypts (mode 1) or decrypts (mode 2) data in place. Its length must be a whole number of
     * blocks; the chain goes on from the previous call.
     */
    public final void transform(byte[] data, int mode) {
        if (data == null || (mode != 1 && mode != 2)) {
            return;
        }
        if (data.length % BLOCK_SIZE != 0) {
            throw new IllegalArgumentException("not a whole number of blocks");
        }
        BlockCipher e = engineFor(mode);
        byte[] block = new byte[BLOCK_SIZE];
        for (int off = 0; off < data.length; off += BLOCK_SIZE) {
            if (mode == 1) {
                for (int i = 0; i < BLOCK_SIZE; i++) {
                    block[i] = (byte) (data[off + i] ^ this.chain[i]);
                }
                e.processBlock(block, 0, data, off);
                System.arraycopy(data, off, this.chain, 0, BLOCK_SIZE);
            } else {
                // Keep the cipher block: it is the chain value of the next one.
                System.arraycopy(data, off, block, 0, BLOCK_SIZE);
                e.processBlock(block, 0, data, off);
                for (int i = 0; i < BLOCK_SIZE; i++) {
                    data[off + i] ^= this.chain[i];
                }
                System.arraycopy(block, 0, this.chain, 0, BLOCK_SIZE);
            }
        }
    }

    /**
     * Processes the last bytes of a stream. Encryption pads the 1 to 16 bytes with PKCS#7 (16
     * bytes give a whole padding block) and returns 16 or 32 bytes. Decryption takes the last
     * whole blocks and returns them without the padding. The chain is restarted afterwards.
     */
    public final byte[] process(byte[] last, int mode) {
        if (last == null) {
            return new byte[0];
        }
        if (mode != 1 && mode != 2) {
            byte[] copy = new byte[last.length];
            System.arraycopy(last, 0, copy, 0, last.length);
            return copy;
        }
        byte[] out;
        if (mode == 1) {
            int pad = BLOCK_SIZE - last.length % BLOCK_SIZE;
            out = new byte[last.length + pad];
            System.arraycopy(last, 0, out, 0, last.length);
            for (int i = last.length; i < out.length; i++) {
                out[i] = (byte) pad;
            }
            transform(out, 1);
        } else {
            if (last.length == 0 || last.length % BLOCK_SIZE != 0) {
                throw new IllegalArgumentException("truncated cipher text");
            }
            byte[] plain = new byte[last.length];
            System.arraycopy(last, 0, plain, 0, last.length);
            transform(plain, 2);
            int pad = plain[plain.length - 1] & 0xFF;
            if (pad < 1 || pad > BLOCK_SIZE) {
                throw new IllegalArgumentException("bad padding");
            }
            for (int i = plain.length - pad; i < plain.length; i++) {
                if ((plain[i] & 0xFF) != pad) {
                    throw new IllegalArgumentException("bad padding");
                }
            }
            out = new byte[plain.length - pad];
            System.arraycopy(plain, 0, out, 0, out.length);
        }
        reset();
        return out;
    }
}

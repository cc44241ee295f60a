/*
 * Buffers input for the block transform inherited from ProxyCipher, so that update only transforms
 * whole 16-byte blocks and holds the rest back. Callers feed data through update and then call
 * doFinal, which passes the held bytes to process and marks the stream finished. A later update
 * after that resets the state first. Mode values other than 1 or 2 are stored as 0.
 */
import java.io.IOException;

/**
 * Buffers input so that the block transform runs on whole 16-byte blocks,
 * holding back the last block until doFinal.
 */
public final class CipherBuffer extends ProxyCipher {
	private short mode;
	private long totalLength;
	private byte[] pending;
	private boolean finished;

	public CipherBuffer(short mode) {
		if (mode == 1) {
			this.mode = 1;
		} else if (mode == 2) {
			this.mode = 2;
		} else {
			this.mode = 0;
		}

		this.pending = null;
		this.totalLength = 0;
		this.finished = false;
	}

	public final void reset() {
		super.reset();
		this.pending = null;
		this.totalLength = 0;
		this.finished = false;
	}

	public final byte[] update(byte[] inData, int off, int len) throws IOException {
		// Null or empty input returns an empty array and leaves the buffered bytes as they are.
		if (inData == null || len == 0) {
			return new byte[0];
		}

		// After doFinal, the next update starts a new stream instead of adding to the finished
		// one.
		if (finished) {
			reset();
		}
		totalLength += len;

		int total = len;

		if (pending != null && pending.length > 0) {
			total += pending.length;
		}

		// keep everything until more than one 16-byte block is available
		if (total <= 16) {
			byte[] newPending = new byte[total];

			if (pending != null && pending.length > 0) {
				System.arraycopy(pending, 0, newPending, 0, pending.length);
				System.arraycopy(inData, off, newPending, pending.length, len);
			}
			else {
				System.arraycopy(inData, off, newPending, 0, len);
			}
			pending = newPending;

			return new byte[0];
		}

		// Example: 5 pending bytes plus 30 new ones give a total of 35, and 35 % 16 = 3, so 32
		// bytes are transformed and 3 are held. When the total is a multiple of 16, a full block
		// is held back so that doFinal still has a block to finish.
		int newLen = total % 16;
		if (newLen == 0) {
			newLen = 16;
		}
		int outLen = total - newLen;

		// split into the data to process now and the held-back remainder
		byte[] processData = new byte[outLen];
		byte[] remainingBuffer = new byte[newLen];

		if (pending != null && pending.length > 0) {
			System.arraycopy(pending, 0, processData, 0, pending.length);
			// The new input fills whatever space in processData the pending bytes leave free, and
			// the held remainder starts right after that point in inData.
			System.arraycopy(inData, off, processData, pending.length, processData.length
					- pending.length);

			if (newLen > 0) {
				System.arraycopy(inData, off + processData.length - pending.length,
						remainingBuffer, 0, remainingBuffer.length);
			}
		}
		else {
			System.arraycopy(inData, off, processData, 0, processData.length);

			if (newLen > 0) {
				System.arraycopy(inData, off + processData.length, remainingBuffer, 0,
						remainingBuffer.length);
			}

		}
		pending = remainingBuffer;

		
		transform(processData, mode);

		return processData;
	}

	public final byte[] doFinal() {
		if (finished || pending == null || pending.length == 0) {
			return new byte[0];
		}

		byte[] cipherText = process(pending, mode);

		finished = true;
		pending = null;
		totalLength = 0;

		return cipherText;
	}
}

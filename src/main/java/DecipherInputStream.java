/*
 * Wraps a source stream and returns its bytes after passing them through a CipherBuffer: raw
 * chunks go through update, and once the source reports end of stream the cipher's doFinal output
 * is returned as the last bytes. Deciphered output often does not match the size the caller asked
 * for, so the surplus is kept in pending, with pendingPos marking the next unread byte. Every read
 * and skip serves pending bytes before touching the source again. Keys reach the cipher only
 * through setKeys.
 */
import java.io.IOException;
import java.io.InputStream;

public final class DecipherInputStream extends InputStream
{
	public DecipherInputStream(InputStream source)
	{
		this.source = source;

		cipher = new  CipherBuffer((short) 2);
		
		pending = null;
		pendingPos = -1;
		eof = false;
	}

	/**
	 * Deciphered bytes already produced but not yet handed to a caller.
	 */
	private byte[] pending;

	/**
	 * Index of the next unread byte in pending, or -1 when nothing is pending; pending is set to
	 * null together with this.
	 */
	private int pendingPos;

	/**
	 * Set once the source returns -1; after that blockRead returns -1 without reading again.
	 */
	private boolean eof;

	public InputStream source;

	private  CipherBuffer cipher;

	public final void setKeys(final byte[] key, final byte[] iv)
	{
		cipher.setKeys(key, iv);
	}

	public final int read() throws IOException
	{
		// Reads a single byte through the bulk read and masks it to 0..255, so a byte of -1 is not
		// confused with end of stream.
		final byte[] b = new byte[1];
		final int len;
		if ((len = read(b, 0, 1)) == -1)
			return len;
		return b[0] & 255;
	}

	public final int read(final byte[] b) throws IOException
	{
		if (b == null)
			throw new IOException();
		return read(b, 0, b.length);
	}

	public final int read(final byte[] b, int off, int len) throws IOException
	{
		if (b == null)
			throw new IOException();
		if (len == 0)
			return 0;

		int totalRead = 0;
		// Pending bytes are served first; if they cover the whole request, the method returns
		// without reading the source.
		if (pendingPos >= 0)
		{
			if (len <= pending.length - pendingPos)
			{
				System.arraycopy(pending, pendingPos, b, off, len);

				pendingPos += len;

				if (pendingPos == pending.length)
				{
					pendingPos = -1;
					pending = null;
				}

				return len;
			}
			// Otherwise all pending bytes are copied and the request shrinks by that amount before
			// fresh data is read.
			System.arraycopy(pending, pendingPos, b, off, pending.length - pendingPos);
			len -= (pending.length - pendingPos);
			off += (pending.length - pendingPos);
			totalRead += (pending.length - pendingPos);

			pendingPos = -1;
			pending = null;
		}
		for (;;)
		{
			// Addition binds tighter than the shift, so this is (len/16 + 1) * 16, a multiple of
			// 16 always above len: len 20 gives 32, and len 16 also gives 32.
			final byte[] block = new byte[len / 16 + 1 << 4];
			final int blockSize = block.length;
			final int readCount = blockRead(block, 0, blockSize);
			// End of stream returns what was already copied, or -1 if this call copied nothing.
			if (readCount == -1)
			{
				if (totalRead > 0)
					return totalRead;
				return -1;
			}

			// A count of 0 means the cipher held the input back, so the loop simply reads again.
			if (readCount != 0)
			{
				final int end;
				// Output filled the whole block, which is larger than len, so exactly len bytes go
				// out and the rest is kept pending.
				if (readCount == block.length)
				{
					System.arraycopy(block, 0, b, off, len);
					totalRead += len;
					pending = new byte[readCount - len];
					System.arraycopy(block, len, pending, 0, pending.length);

					pendingPos = 0;

					end = totalRead;
					return end;
				}
				// This was the doFinal output, so it is the last data: return up to len bytes and
				// keep any remainder pending.
				if (eof)
				{
					final int clen = (readCount > len) ? len : readCount;

					System.arraycopy(block, 0, b, off, clen);

					totalRead += clen;

					if (clen < readCount)
					{
						pending = new byte[readCount - clen];
						System.arraycopy(block, clen, pending, 0, readCount - clen);

						pendingPos = 0;
					}
					end = totalRead;
					return end;
				}
				// Too little output to satisfy the request: copy it, advance off, and loop for
				// more.
				if (readCount < len)
				{
					System.arraycopy(block, 0, b, off, readCount);
					off += readCount;
					totalRead += readCount;
					len -= readCount;
				}
				else
				{
					System.arraycopy(block, 0, b, off, len);
					totalRead += len;
					if (readCount > len)
					{
						pending = new byte[readCount - len];
						System.arraycopy(block, len, pending, 0, readCount - len);

						pendingPos = 0;
					}
					end = totalRead;
					return end;
				}
			}
		}
	}

	// reads from the source and deciphers into the start of block; -1 once the source is exhausted
	private int blockRead(final byte[] block, final int offset, final int length) throws IOException
	{
		if (this.eof)
			return -1;
		int ret = 0;
		// The source data is written over block from index 0, and the deciphered output then
		// overwrites it from the start.
		final int len = this.source.read(block, 0, length);
		if (len != 0)
		{
			// On end of source, doFinal replaces update so the cipher's remaining bytes are
			// emitted once.
			this.eof = (len == -1);

			final byte[] out = this.eof ? this.cipher.doFinal() : this.cipher.update(block, 0, len);

			if (out != null && out.length > 0)
			{
				ret += out.length;
				System.arraycopy(out, 0, block, 0, out.length);
			}
		}
		return ret;
	}

	public final long skip(long n) throws IOException
	{
		long skipped = 0;
		// Pending bytes are skipped without reading the source.
		if (pendingPos >= 0)
		{
			if (n <= pending.length - pendingPos)
			{
				pendingPos += n;
				if (pendingPos == pending.length)
				{
					pendingPos = -1;
					pending = null;
				}
				return n;
			}
			skipped += pending.length - pendingPos;

			n -= skipped;

			pendingPos = -1;
			pending = null;
		}

		byte[] b = null;
		int p = 0;
		// Whole 4096-byte chunks are skipped by reading into a scratch buffer; for example, n
		// 10000 gives two chunks and then a remainder of 1808. A short read still counts as one
		// chunk.
		while (p < n / 4096)
		{
			if (b == null)
				b = new byte[4096];
			final int len = read(b, 0, 4096);

			if (len == -1)
				return skipped;
			skipped += len;
			p++;
		}
		if (skipped == n)
			return skipped;

		// The scratch buffer from the loop is reused when it exists; otherwise only the remainder
		// is allocated.
		if (b == null)
			b = new byte[(int) (n % 4096)];
		final int len = read(b, 0, (int) (n % 4096));

		if (len == -1)
			return skipped;
		skipped += len;
		return skipped;
	}

	public final boolean markSupported()
	{
		return false;
	}

	public final void close() throws IOException
	{
		// Closing closes the wrapped source.
		this.source.close();
	}

}

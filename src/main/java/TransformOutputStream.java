/*
 * Output stream that passes every written byte through a CipherBuffer and forwards what it emits
 * to the wrapped stream. The calls run as setParameters, then the writes, then close, which writes
 * the buffer's final output. bytes totals what reached the wrapped stream.
 */
import java.io.IOException;
import java.io.OutputStream;

public final class TransformOutputStream extends OutputStream {
   private CipherBuffer cb;
   private OutputStream os;
   private boolean closed = false;
   private long bytes;


   public TransformOutputStream(OutputStream os) {
      this.os = os;
      this.cb = new CipherBuffer((short)1);
      this.bytes = 0L;
   }

   public final void setParameters(byte[] parameters, byte[] key) {
      this.cb.init(parameters, key);
   }

   public final void write(int value) throws IOException {
      // A single byte goes through the array path.
      if(this.closed) {
         throw new IOException();
      } else {
         byte[] single;
         (single = new byte[1])[0] = (byte)value;
         this.write(single);
      }
   }

   public final void write(byte[] b) throws IOException {
      if(this.closed) {
         throw new IOException();
      } else if(b == null) {
         throw new IOException();
      } else if(b.length == 0) {
         return;
      } else {
         byte[] out;
         // update may emit nothing for a given input; the wrapped stream is written only when
         // update returns bytes.
         if((out = this.cb.update(b, 0, b.length)) != null && out.length > 0) {
            this.bytes += (long)out.length;
            this.os.write(out);
         }

      }
   }

   public final void write(byte[] b, int off, int len) throws IOException {
      if(this.closed) {
         throw new IOException();
      } else if(b == null) {
         throw new IOException();
      } else if(len == 0) {
         //no-op;
      } else {
         byte[] out;
         if((out = this.cb.update(b, off, len)) != null && out.length > 0) {
            this.bytes += (long)out.length;
            this.os.write(out);
         }

      }
   }

   /**
    * Only the first close writes doFinal's output and sets closed; later calls just flush. The
    * wrapped stream is flushed but never closed.
    */
   public final void close() throws IOException {
      if (!closed) {
         if (closed) {
            throw new IOException();
         }
         byte[] data;
         if((data = this.cb.doFinal()) != null && data.length > 0) {
            this.bytes += (long) data.length;
            this.os.write(data);
         }
         this.os.flush();
         this.closed = true;
      }
      this.os.flush();
   }

   public final void flush() throws IOException {
      this.os.flush();
   }
}

/*
 * A Reader over a String that keeps a read position and supports mark and reset, with position
 * changes made under the Reader lock. close drops the string, so later read, mark, reset and ready
 * calls throw IOException.
 */
import java.io.IOException;
import java.io.Reader;

/**
 * Read from a String
 * 
 */
public final class StringTextReader extends Reader
{
   private int nextPos;

   private String textToRead;

   private int textLength;

   /**
    * markPos starts at 0, so reset without an earlier mark goes back to the start.
    */
   private int markPos;

   public StringTextReader(String textToRead)
   {
      super();
      
      nextPos = 0;
      this.textToRead = textToRead;
      this.textLength = textToRead.length();
   }

   public final void close()
   {
      synchronized (lock)
      {
         this.textToRead = null;
      }
   }

   public final void mark(int readAheadLimit) throws IOException
   {
      synchronized (lock)
      {
         if (this.textToRead == null)
            throw new IOException();
         else
            this.markPos = nextPos;
      }
   }

   public final boolean markSupported()
   {
      return true;
   }

   public final int read() throws IOException
   {
      synchronized (lock)
      {
         if (this.textToRead == null)
            throw new IOException();
         else if (nextPos >= this.textLength)
         {
            return -1;
         }
         else
            return this.textToRead.charAt(nextPos++);
      }
   }

   public final int read(char[] buffer, int offset, int length)
         throws IOException
   {
      synchronized (lock)
      {
         if (this.textToRead == null)
            throw new IOException();
         else if ((offset < 0) || (length < 0)
               || (offset + length > buffer.length))
            throw new ArrayIndexOutOfBoundsException();
         else if (this.nextPos >= this.textLength)
         {
            return -1;
         }
         else
         {
            // The copy stops at the end of the text: with 10 characters, nextPos 8 and length 5,
            // it copies 2 characters and returns 2.
            int copyLength = Math.min(this.textLength, nextPos + length);
            this.textToRead.getChars(nextPos, copyLength, buffer, offset);
            int copyLen = copyLength - nextPos;
            this.nextPos = copyLength;
            return copyLen;
         }
      }
   }

   public final boolean ready() throws IOException
   {
      if (this.textToRead == null)
         throw new IOException();
      else
         return true;
   }

   public final void reset() throws IOException
   {
      synchronized (lock)
      {
         if (this.textToRead == null)
            throw new IOException();
         else
            this.nextPos = this.markPos;
      }

   }

   public final long skip(long skipCount)
   {
      synchronized (lock)
      {
         // A negative count skips nothing, and any count is capped at the characters left.
         long skipLen = skipCount < 0 ? 0 : skipCount;
         skipLen = Math.min(this.textLength - nextPos, skipLen);
         nextPos += skipLen;
         return skipLen;
      }
   }
}

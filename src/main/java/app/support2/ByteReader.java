/*
 * Reads a byte array in order, each read moving one shared cursor forward; reading past the end
 * throws an index exception.
 */
package app.support2;

public class ByteReader {
   private byte[] data;
   private int position = 0;
   private int length;

   public ByteReader(byte[] data) {
      // The array is kept, not copied, so the caller's later changes show up in reads.
      this.data = data;
      this.length = data.length;
   }

   public byte readByte() {
      return this.data[this.position++];
   }

   public byte[] readRemaining() {
      return this.readBytes(this.data.length - this.position);
   }

   public byte[] readBytes(int count) {
      byte[] result = new byte[count];
      System.arraycopy(this.data, this.position, result, 0, count);
      this.position += count;
      return result;
   }
}

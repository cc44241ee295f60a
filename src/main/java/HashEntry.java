/**
 * Chain node pairing a key with its cached hash, a mutable value and a next link.
 */
final class HashEntry {
   public final int hash;
   public final Object key;
   public Object value;
   public HashEntry next;

   public HashEntry(int hash, Object key, Object value) {
      this.hash = hash;
      this.key = key;
      this.value = value;
   }
}

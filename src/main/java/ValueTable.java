import java.util.Hashtable;

public final class ValueTable {
   public Hashtable table = new Hashtable();
   public IntHashMap intMap;
   public String name;

   public final Object get(String key) {
      return this.table != null ? this.table.get(key) : null;
   }

   public final void setMap(IntHashMap map) {
      // Keeps the result of map.copy(), not the caller's map; null clears it.
      this.intMap = map != null ? map.copy() : null;
   }
}

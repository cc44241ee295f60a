/**
 * Fixed-size lookup of string values. Capacity is clamped to at most 10.
 */
public final class StringCache
{
  public String[] keys;
  public String[] values;
  public int count = 0;
  public int capacity;
  
  public StringCache(int capacity)
  {
    if (10 < capacity) {
      capacity = 10;
    }
    this.capacity = capacity;
    this.keys = new String[capacity];
    this.values = new String[capacity];
  }
  
  public final String get(String key)
  {
    if (key == null) {
      return null;
    }
    // Only the query is lowercased. A slot matches on equal hashCode, length and text, and the last
    // matching slot wins. A null key gives null.
    key = key.toLowerCase();
    int target = key.hashCode();
    int length = key.length();
    String value = null;
    if (this.count <= this.keys.length) {
      for (int i = 0; i < this.count; i++) {
        if (this.keys[i] != null)
        {
          int hash = this.keys[i].hashCode();
          int length_tmp = this.keys[i].length();
          if ((hash == target) && (length == length_tmp) && key.equals(this.keys[i])) {
            value = this.values[i];
          }
        }
      }
    }
    return value;
  }

  /**
   * Adds a value under the key, stored lowercased so that get finds it whatever the case. Once
   * the capacity is reached further pairs are dropped. A null key is ignored.
   */
  public final void put2(String key, String value)
  {
    if (key == null || this.count >= this.capacity) {
      return;
    }
    this.keys[this.count] = key.toLowerCase();
    this.values[this.count] = value;
    this.count++;
  }

  /** Empties the cache so that it can be filled again. */
  public final void reset()
  {
    for (int i = 0; i < this.count; i++) {
      this.keys[i] = null;
      this.values[i] = null;
    }
    this.count = 0;
  }
}

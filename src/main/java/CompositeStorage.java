/**
 * Presents an ordered array of key-value stores as one store: reads stop at the first store that
 * has the key, while writes, removals and clears go to every store in turn.
 */
public final class CompositeStorage
  implements KeyValueStore
{
  private final KeyValueStore[] stores;

  public CompositeStorage(KeyValueStore[] paramArrayOfKeyValueStore)
  {
    this.stores = paramArrayOfKeyValueStore;
  }

  public final Object get(String paramString) {
    Object localObject = null;
    for (int i = 0; i < this.stores.length; i++) {
      localObject = this.stores[i].get(paramString);
      // Earlier stores win, so a non-null hit ends the search and later stores are not asked for
      // that key.
      if (localObject != null) break;
    }
    return localObject;
  }

  public final boolean put(String paramString, Object paramObject, int paramInt)
  {
    // A zero third argument or a null value writes nothing to any store.
    if ((paramInt == 0) || (paramObject == null)) {
      return false;
    }
    for (int i = 0; i < this.stores.length; i++) {
      this.stores[i].put(paramString, paramObject, paramInt);
    }

    return false;
  }

  public final boolean contains(String paramString) {
    for (int i = 0; i < this.stores.length; i++) {
      if (this.stores[i].contains(paramString)) return true;
    }
    return false;
  }

  public final void clear() {
    for (int i = 0; i < this.stores.length; i++)
      this.stores[i].clear();
  }

  public final void remove(String paramString)
  {
    for (int i = 0; i < this.stores.length; i++)
      this.stores[i].remove(paramString);
  }
}

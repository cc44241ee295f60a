/**
 * Holds a name with a string value, an optional byte array (null from the two-argument
 * constructor), a dirty flag that starts false and an int state; toString returns only the name.
 */
public final class NamedData
{
  public String name;
  public String value;
  public byte[] data;
  public boolean dirty = false;
  public int state;
  
  public NamedData(String name, String value)
  {
    this.name = name;
    this.value = value;
    this.data = null;
  }
  
  public NamedData(String name, String value, byte[] data)
  {
    this.name = name;
    this.value = value;
    this.data = data;
  }
  
  public final String toString()
  {
    return this.name;
  }
}

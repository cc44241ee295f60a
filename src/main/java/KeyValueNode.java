/**
 * Singly linked chain node pairing a fixed int key with a mutable value.
 */
final class KeyValueNode
{
	public final int	key;
	public Object			value;
	public KeyValueNode		next;

	public KeyValueNode(int key, Object value)
	{
		this.key = key;
		this.value = value;
	}
}

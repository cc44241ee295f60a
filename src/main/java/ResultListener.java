/**
 * Callback interface: onResult receives a result string and its type, and onDone receives no
 * arguments.
 */
public interface ResultListener
{

	public void onResult(String result, String type);

	public void onDone();

}

import java.util.Hashtable;

/**
 * The rich-text document that HtmlTagHandler fills: its boxes in reading order (the document's
 * items), the image source of each image box, and the page screen it is shown on. Relative image
 * sources resolve against the document's location.
 */
public class ScreenController extends Document {
	/**
	 * Image box to its resolved source address. Created by the tag handler on the first image.
	 */
	public Hashtable imageSources;

	/**
	 * The page screen showing the document (its title is the document's title), or null.
	 */
	public BrowserPage page;

	/**
	 * Appends a box at the end of the document.
	 */
	public void addElement(Component c) {
		if (c != null) {
			add(c);
		}
	}
}

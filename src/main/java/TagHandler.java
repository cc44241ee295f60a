/**
 * Base of the handlers that turn the tags of a page into items of a Document. A handler is
 * attached to a document, registers there the tags it handles, and is then given each of those
 * tags (opening and closing) and the text between them.
 */
public abstract class TagHandler {

    /** Whether runs of white space in text are kept as they are. */
    protected boolean preserveSpaces;

    protected TagHandler() {
        this.preserveSpaces = false;
    }

    /**
     * Handles an opening (isOpen) or closing tag with its attributes. Returns true when the tag
     * produced something in the document.
     */
    public abstract boolean handleTag(String name, boolean isOpen, AttributeMap attributes);

    /** Handles a piece of text between tags. */
    public abstract void handleText(String text);

    /** Attaches the handler to a document and registers its tags there. */
    public abstract void attachTo(Document doc);

    /** The title of the page the handler is attached to, or null. */
    protected String getPageTitle() {
        return null;
    }
}

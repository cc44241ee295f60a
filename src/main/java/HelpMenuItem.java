/**
 * A browser page built with type 0 whose text adds a fixed help suffix to the parent's text.
 */
final class HelpMenuItem extends BrowserPage
{
	HelpMenuItem(String label, Attributes base)
    {
        super(0, label, base);
    }

    public final String toString()
    {
        return new StringBuffer().append(super.toString()).append("快捷帮助").toString();
    }
}

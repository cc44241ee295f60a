/*
 * Keeps track of the Navigator on screen and a history stack used by push and pop. setCurrent
 * shows a form through GameScreen; if that runs out of memory, it restores the previous form and
 * shows a message instead.
 */
import java.util.Stack;

public final class FormNavigator
{
    private FormNavigator(){
        
    }

    public static Navigator getCurrent()
    {
        return currentForm;
    }

    public static void setCurrent(Navigator form)
    {
        Navigator backup = currentForm;
        currentForm = form;
        try
        {
            GameScreen.getInstance().setCurrent(currentForm.getDisplayable());
        }
        catch(OutOfMemoryError e)
        {
            currentForm = backup;
            Toast.showMessage("\u5185\u5b58\u4e0d\u8db3\uff0c\u8bf7\u6e05\u7a7a\u7f13\u5b58\u6216\u91cd\u542f\u540e\u91cd\u8bd5\u3002");
        }
    }

    /**
     * Opens form on top of the current one (the name DownloadManagerPanel uses for push).
     */
    public static void open(Navigator form)
    {
        push(form);
    }

    public static void push(Navigator form)
    {
        // Records the form being left before pushing the new one, so pop can return to it.
        if(history.empty() || currentForm != ((Navigator)history.peek()).getDisplayable())
            history.push(currentForm);
        history.push(form);
        setCurrent(form);
    }

    /**
     * 弹出栈顶表单，并将新的栈顶设为当前表单
     */
    public static Navigator pop()
    {
        // Needs at least two entries, or peek throws EmptyStackException. When only the base form
        // is left, it is removed too, which empties the stack for the next push.
        Navigator form = (Navigator)history.pop();
        setCurrent((Navigator)history.peek());
        if(history.size() == 1)
            history.pop();
        return form;
    }

    private static Navigator currentForm;
    private static Stack history = new Stack();
}

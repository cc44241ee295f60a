/**
 * After a 20 ms pause, shows the window-list screen with the previously current screen as its
 * handler.
 */
final class WindowListThread extends Thread
{
    public final void run()
    {
       try
       {
            // An interrupted sleep is ignored, and the screen is opened anyway.
            Thread.sleep(20L);
       }
       catch(Exception e)
       {
       }
       PageSelectScreen menu = new PageSelectScreen("窗口列表", 1, Utils.labels[235]);
       menu.initCommands();
       menu.setHandler(FormNavigator.getCurrent());
       FormNavigator.setCurrent(menu);
     }
}

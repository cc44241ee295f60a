/**
 * Acts only on the shared go command: it sets the page command code to 3, clears the return-target
 * flag, calls the owner's getPageTitle, then collects garbage and marks dirty the current page of
 * the screen found under the stored name.
 */
final class GcCommandListener
  implements ActionListener
{
  private final String name;
  private final HtmlTagHandler owner;

  GcCommandListener(HtmlTagHandler paramHtmlTagHandler, String paramString)
  {
    this.owner = paramHtmlTagHandler;
    this.name = paramString;
  }

  public final void onAction(Command2 paramCommand2, Component paramComponent)
  {
    if (paramCommand2 == HtmlTagHandler.GO_COMMAND) {
      BrowserPage2.commandCode = 3;
      if (Utils.config.returnTarget) Utils.config.returnTarget = false;
      this.owner.getPageTitle();
      System.gc();
      try {
        MainMenu localMainMenu = Utils.mainScreen.findScreen(0, this.name);
        if (((localMainMenu instanceof BrowserPage)) && (((BrowserPage)localMainMenu).getCurrentPage() != null)) {
          ((BrowserPage)localMainMenu).getCurrentPage().dirty = true;
        }
      }
      catch (OutOfMemoryError localOutOfMemoryError)
      {
        // Running out of memory during the lookup skips the dirty mark.
        System.gc();
      }
    }
  }
}

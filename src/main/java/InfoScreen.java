/**
 * A read-only screen that lists page details and memory figures as text blocks in one unfocusable
 * list; its back command returns to the navigator passed to showInfo.
 */
public final class InfoScreen extends MainMenu
  implements ActionListener2
{
  private ItemList menu = new ItemList(false, Utils.styles[200]);
  private Command2 backCommand = new Command2("返回", 2, 1);

  private Navigator navigator;

  public InfoScreen(String title)
  {
    this(title, Utils.styles[200]);
  }

  private InfoScreen(String title, Attributes attributes)
  {
    super(title, attributes, (byte)0);
    addCommand(this.backCommand);
    setCommandHandler(this);
    add(this.menu);
    this.menu.focusable = false;
  }

  /**
   * Each call appends to the list without clearing it: the title shows when non-null, URLs when
   * non-empty, the image count when zero or more, and the size only when positive.
   */
  public final void showInfo(Navigator navigator, String pageTitle, String pageUrl, String linkUrl, int imageCount, int pageSize)
  {
    this.navigator = navigator;
    if (pageTitle != null) this.menu.add(new TextBlock(null, "页面标题：" + pageTitle));
    if (!Utils.isEmpty(pageUrl)) this.menu.add(new TextBlock(null, "页面URL：" + pageUrl));
    if (!Utils.isEmpty(linkUrl)) this.menu.add(new TextBlock(null, "焦点链接URL：" + linkUrl));
    if (imageCount >= 0) this.menu.add(new TextBlock(null, "图片数量: " + imageCount));

    String sizeText;
    if (pageSize > 0) {
      // Sizes of 1024 bytes or more show whole kilobytes rounded down, so 2500 gives 2K while 900
      // gives 900B.
      if (pageSize / 1024 > 0) sizeText = String.valueOf(pageSize / 1024) + "K";
      else sizeText = String.valueOf(pageSize) + "B";
      this.menu.add(new TextBlock(null, "页面大小: " + sizeText));
    }
    // Total and free runtime memory are read at call time and shown in kilobytes, rounded down.
    sizeText = String.valueOf(Runtime.getRuntime().totalMemory() / 1024L) + "K";
    this.menu.add(new TextBlock(null, "总内存: " + sizeText));
    String freeText = String.valueOf(Runtime.getRuntime().freeMemory() / 1024L) + "K";
    this.menu.add(new TextBlock(null, "可用内存：" + freeText));
  }

  public final void onAction(Command2 command, Viewable viewable)
  {
    // Back does nothing until showInfo has stored a navigator.
    if ((command == this.backCommand) && (this.navigator != null))
      FormNavigator.setCurrent(this.navigator);
  }

  public final void release()
  {
    this.menu = null;
    super.release();
  }
}

public final class InfoScreen extends MainMenu
  implements ActionListener2
{
  private ItemList menu = new ItemList(false, Utils.styles[200]);
  private Command2 backCommand = new Command2("返回", 2, 1);

  private Navigator navigator;

  public InfoScreen(String paramString)
  {
    this(paramString, Utils.styles[200]);
  }

  private InfoScreen(String paramString, Attributes paramAttributes)
  {
    super(paramString, paramAttributes, (byte)0);
    addCommand((Command2)this.backCommand);
    setCommandHandler((ActionListener2)this);
    add(this.menu);
    this.menu.focusable = false;
  }

  /**
   * Appends rows to the existing menu without clearing it. Null or empty values and a negative
   * image count are skipped.
   */
  public final void showInfo(Navigator paramNavigator, String paramString1, String paramString2, String paramString3, int paramInt1, int paramInt2)
  {
    this.navigator = paramNavigator;
    String str;
    if (paramString1 != null) this.menu.add((Component)new TextBlock(null, (str = "页面标题：") + paramString1));
    if (!Utils.isEmpty(paramString2)) this.menu.add((Component)new TextBlock(null, (str = "页面URL：") + paramString2));
    if (!Utils.isEmpty(paramString3)) this.menu.add((Component)new TextBlock(null, (str = "焦点链接URL：") + paramString3));
    if (paramInt1 >= 0) this.menu.add((Component)new TextBlock(null, (str = "图片数量: ") + paramInt1));

    String str1;
    if (paramInt2 > 0) {
      // Sizes of 1024 and up are shown in whole K, truncated: 1500 gives "1K", while 800 gives
      // "800B".
      if (paramInt2 / 1024 > 0) str1 = String.valueOf(paramInt2 / 1024) + "K";
      else str1 = String.valueOf(paramInt2) + "B";
      this.menu.add((Component)new TextBlock(null, (str = "页面大小: ") + str1));
    }
    // Memory figures are always shown in K, truncated.
    str1 = String.valueOf(Runtime.getRuntime().totalMemory() / 1024L) + "K";
    this.menu.add((Component)new TextBlock(null, (str = "总内存: ") + str1));
    String str2 = String.valueOf(Runtime.getRuntime().freeMemory() / 1024L) + "K";
    this.menu.add((Component)new TextBlock(null, (str = "可用内存：") + str2));
  }

  public final void onAction(Command2 paramCommand2, Viewable paramDisplayable)
  {
    // Does nothing until showInfo has set a navigator.
    if ((paramCommand2 == this.backCommand) && (this.navigator != null))
      FormNavigator.setCurrent(this.navigator);
  }

  public final void release()
  {
    this.menu = null;
    super.release();
  }
}

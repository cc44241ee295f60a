/**
 * Shows how much data the program has moved, as two text lines in kilobytes: bytesThisSession for
 * this run, and getTotalTraffic, which adds the base set by setBaseTraffic. Both values are read
 * once in the constructor with integer division by 1024, so 1500 bytes shows as 1K, and later
 * changes appear only on a newly built screen. The back command switches to the Navigator stored
 * by setListener, if one is set. release drops this screen's references before the inherited
 * cleanup.
 */
public final class TrafficMenu extends MainMenu
  implements ActionListener, ActionListener2
{
  public static int bytesThisSession = 0;
  private static long baseTrafficBytes = 0L;
  private Command2 backItem2 = new Command2("返回", 2, 1);
  private ItemList menu = new ItemList(false);
  private static Navigator listener = null;
  
  public TrafficMenu(String title, Attributes attrs)
  {
    super(title, attrs, (byte)0);
    addCommand(this.backItem2);
    setActionListener((ActionListener2)this);
    add(this.menu);
    TextBlock textBlock = new TextBlock(null, "本次使用流量：".concat(String.valueOf(bytesThisSession / 1024)).concat("K"), Utils.stringTable[192]);
    this.menu.add(textBlock);
    TextBlock totalBlock = new TextBlock(null, "总共使用流量：".concat(String.valueOf(getTotalTraffic() / 1024L)).concat("K"), Utils.stringTable[192]);
    this.menu.add(totalBlock);
  }
  
  public static void setListener(Navigator navigator)
  {
    TrafficMenu.listener = navigator;
  }
  
  public final void onAction(Command2 action, Viewable source)
  {
    if ((this.backItem2 == action) && (this.listener != null)) {
      FormNavigator.setCurrent(this.listener);
    }
  }
  
  public static void setBaseTraffic(long bytes)
  {
    baseTrafficBytes = bytes;
  }
  
  public static long getTotalTraffic()
  {
    return bytesThisSession + baseTrafficBytes;
  }
  
  public final void release()
  {
    this.menu = null;
    this.backItem2 = null;
    super.release();
  }
  
  public final void onAction(Command2 updater, Component source) {}
}

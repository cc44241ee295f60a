/**
 * Pops the current form for any command; only the stored command then points the download manager
 * at the form now on top and downloads the stored URL under a file name made from the title.
 */
final class OpenUrlListener
  implements ActionListener2
{
  private final Command2 command;
  private final String url;
  private final String title;
  private final long id;

  OpenUrlListener(Command2 paramCommand2, String paramString1, String paramString2, long paramLong)
  {
    this.command = paramCommand2;
    this.url = paramString1;
    this.title = paramString2;
    this.id = paramLong;
  }

  public final void onAction(Command2 paramCommand2, Viewable paramDisplayable)
  {
    FormNavigator.pop();
    if (paramCommand2 == this.command)
    {
      DownloadManager.setListener(FormNavigator.getCurrent().getDisplayable());
      DownloadManager.startDownload(this.url, Utils.toFileName(this.title), this.id);
    }
  }
}

/*
 * Holds one download task's record and writes part of it to a data stream. setState acts on each
 * change: state 2 starts a fresh download thread, state 1 wakes the download manager's waiters,
 * and several other states refresh the status view.
 */
import java.io.DataOutputStream;
import java.io.IOException;

public final class TaskInfo
{
  DownloadThread worker;
  String url;
  String title;
  String path;
  String status;
  long bytesLoaded;
  boolean paused;
  int state;

  long startTime;

  String payload;

  long elapsed;
  String label;
  String info;
  int id;
  long deadline;

  TaskInfo()
  {
  }

  public TaskInfo(String paramString1, String paramString2, String paramString3)
  {
    this.url = paramString1;
    this.title = paramString2;
    this.path = paramString3;
    this.id = -1;
    this.status = "";
    this.bytesLoaded = 0L;
    this.paused = false;
    this.state = 1;
    this.startTime = 0L;
    this.elapsed = 0L;
    // The largest long value, later than any clock reading.
    this.deadline = 9223372036854775807L;
  }

  /**
   * Fields go out in a fixed order that a reader must follow; id, label, info, deadline and worker
   * are not written.
   */
  final void writeTo(DataOutputStream paramDataOutputStream) throws IOException
  {
    paramDataOutputStream.writeUTF(this.url);
    paramDataOutputStream.writeUTF(this.title);
    paramDataOutputStream.writeUTF(this.path);
    paramDataOutputStream.writeUTF(this.status);
    paramDataOutputStream.writeLong(this.bytesLoaded);
    paramDataOutputStream.writeBoolean(this.paused);
    paramDataOutputStream.writeLong(this.startTime);
    paramDataOutputStream.writeInt(this.state);
    paramDataOutputStream.writeLong(this.elapsed);
    paramDataOutputStream.writeUTF(Utils.safeString(this.payload));
  }

  public final void setState(int paramInt) {
    int i = this.state;
    this.state = paramInt;
    if (2 == paramInt) {
      // A live earlier thread is told to cancel before the field points to the new one.
      if ((this.worker != null) && (this.worker.isAlive())) this.worker.cancel();
      this.worker = new DownloadThread(this);
      this.worker.start();

      this.label = "";
      this.info = "";
    }
    else if (3 == paramInt)
    {
      // Reaching 3 refreshes the status view only when coming from 2.
      if (i == 2) {
        DownloadStatus.refresh();
      }
    }
    else if (1 == paramInt) {
      synchronized (DownloadManager.wakeLock) {
        DownloadManager.wakeLock.notifyAll();
      }
    }
    else if (-2 == paramInt) {
      DownloadStatus.refresh();
    }
    else if (-1 == paramInt) {
      DownloadStatus.refresh();
    }
    else if (-3 == paramInt) {
      DownloadStatus.refresh();
    }
    else if (5 == paramInt)
      DownloadStatus.refresh();
  }

  final boolean isWorkerThread()
  {
    // True only on this task's own thread while the state is 2.
    return (this.state == 2) && (Thread.currentThread() == this.worker);
  }
}

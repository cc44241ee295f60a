/**
 * Shows the details of one download task. populateDetails adds a heading and a TaskInfoView bound
 * to the task, reusing ones already built, and subscribes to DownloadManager; dispose unsubscribes
 * and empties the content. While subscribed, a type-1 list event without the task drops the cancel
 * command, dispatches taskToken and disposes, and an event for this task refreshes the view. Hide
 * dispatches taskToken, disposes and calls setRunning(false); cancel waits with join for the
 * background delete before disposing and showing a message. The constructor sets canClose false
 * and canGoBack returns false.
 */
public final class TaskDetailScreen extends BaseForm
    implements DownloadObserver
{

    public final void populateDetails()
    {
        if(detailsItem == null)
            detailsItem = new TextBlock(null, "\u8BE6\u7EC6\u4FE1\u606F", Utils.labels[214]);
        getContent().add(detailsItem);
        if(infoView == null)
        {
            infoView = new TaskInfoView(Utils.labels[217]);
            infoView.setTask(task);
        }
        getContent().add(infoView);
        DownloadManager.addObserver(this);
    }

    public final void dispose()
    {
        DownloadManager.removeObserver(this);
        getContent().removeAll();
    }

    public final void onEvent(byte eventType, ItemList2 itemList)
    {
        if(eventType == 1)
        {
            boolean taskFound = false;
            int count = itemList.size;
            for(int i = 0; i < count; i++)
                if(itemList.getItem(i) == task)
                {
                    taskFound = true;
                    break;
                }

            if(!taskFound)
            {
                removeCommand(DownloadManager.cancelCommand);
                DownloadManager.dispatchEvent(taskToken);
                dispose();
            }
        }
    }

    public final void onEvent(byte eventType, TaskInfo taskInfo)
    {
        if(taskInfo == task)
        {
            infoView.refresh();
            redraw();
        }
    }

    public final void onAction(Command2 command2, Viewable viewable)
    {
        if(command2 == DownloadManager.hideCommand)
        {
            DownloadManager.dispatchEvent(taskToken);
            dispose();
            Utils.appState.setRunning(false);
            return;
        }
        if(command2 == DownloadManager.cancelCommand)
        {
            Thread thread = DownloadManager.deleteInBackground(task, true, taskToken);
            try
            {
                thread.join();
            }
            catch(Exception exception) { }
            dispose();
            Toast.showMessage("\u5F53\u524D\u4E0B\u8F7D\u4EFB\u52A1\u5DF2\u5220\u9664");
        } else
        {
            super.onAction(command2, viewable);
        }
    }

    public TaskDetailScreen(TaskInfo taskInfo, Attributes attributes)
    {
        super(null, attributes, (byte)0);
        canClose = false;
        addCommand(DownloadManager.hideCommand);
        addCommand(DownloadManager.cancelCommand);
        task = taskInfo;
        detailsItem = null;
        infoView = null;
    }


    protected final boolean canGoBack()
    {
        return false;
    }

    private TaskInfo task;
    private TextBlock detailsItem;
    private TaskInfoView infoView;
    Viewable taskToken;
}

/*
 * When the timer fires, flags sharing as cancelled, dismisses the owner's progress and shows a
 * timeout toast.
 */
import java.util.TimerTask;

final class ShareTimeoutTask extends TimerTask
{
	private final ShareManager	owner;

	ShareTimeoutTask(ShareManager owner)
	{
		this.owner = owner;
	}

	public final void run()
	{
		ShareManager.setCancelled(true);
		owner.dismissProgress();
		Toast.showMessage("分享操作超时");
	}
}

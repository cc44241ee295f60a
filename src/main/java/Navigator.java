/**
 * Reports readiness, cancellation and the viewable of a navigation target.
 */
public interface Navigator {
	boolean isReady();

	boolean isCancelled();

	Viewable getDisplayable();
}

/**
 * Base of the background jobs that feed a page (ResourceLoader). It holds nothing of its own.
 */
public abstract class BaseTask {

    protected BaseTask() {
    }
}

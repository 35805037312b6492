package quatetix.blocmobile.Listeners;

/**
 * This is used to handle a callback when a task has completed
 */
public interface TaskCompletedListener {

    /**
     * Takes no arguments, so no result or error is passed back.
     */
    public void onTaskCompleted();
}

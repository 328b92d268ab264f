/*
 * Receives TimedRequest outcomes on the caller's, the worker's or the timer's thread.
 */
package la.pandora.mobile.util;

public interface TaskListener {
    public void onEvent(TaskEvent event);
}

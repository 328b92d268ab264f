/*
 * The notice TimedRequest passes to a TaskListener, holding the task, a status code and, when the
 * task threw, the Throwable.
 */
package la.pandora.mobile.util;

public final class TaskEvent {

    private Task task;
    private int code;
    private Throwable error;

    protected TaskEvent(Task task, int code, Throwable error, long elapsedMillis) {
        this.task = task;
        this.code = code;
        this.error = error;
    }

    public final int getCode() {
        return code;
    }

    public final Task getTask() {
        return task;
    }

    public final Throwable getError() {
        return error;
    }
}

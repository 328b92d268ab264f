/*
 * Runs a Task's setRequest on a new thread while a shared Timer schedules a timeout and a short
 * watchdog, then reports the outcome to a TaskListener as coded TaskEvents. Every report passes
 * through the synchronized dispatch, where 0x258 and 0x2bc are interim and set timedOut, and any
 * other code is final and sets notified, which drops later reports. run, expire and abort race to
 * report, and each sends 0x2bc first once an interim notice has gone out.
 */
package la.pandora.mobile.util;

import java.util.Timer;
import java.util.TimerTask;

public final class TimedRequest implements Runnable {

    private TaskListener listener;

    private boolean timedOut;
    private boolean notified;
    private boolean failed;
    private boolean aborted;

    private static long watchdogDelay = 100;
    private static long defaultTimeout = 20000;

    private long timeout;
    private final Task target;
    private long startTime;
    private long elapsedMillis;


    private static Timer timer = new Timer();

    private TimerTask timeoutTask;
    private TimerTask watchdogTask;

    /**
     * Both timer tasks exist before begin schedules them, and the lock held during begin makes the
     * new thread's synchronized block and the timer callbacks wait until begin returns.
     */
    private TimedRequest(Task target, TaskListener listener, long timeout) {
        this.target = target;
        this.listener = listener;
        this.timeout = timeout;
        this.timeoutTask = new TimerTask() {
            public final void run() {
                expire();
            }
        };
        this.watchdogTask = new TimerTask() {
            public final void run() {
                // Fires after watchdogDelay while the task is still running; 0x258 is interim, so
                // it only sets timedOut.
                dispatch(target, 0x258, null, 0L);
            }
        };
        synchronized(this) {
            begin();
        }
    }

    public static Task start(Task target, TaskListener listener) {
        return startWithTimeout(target, listener, defaultTimeout);
    }

    private static Task startWithTimeout(Task target, TaskListener listener, long timeout) {
        new TimedRequest(target, listener, timeout);
        return target;
    }

    private void begin() {
        // With no target, a final 0x1f4 is reported and nothing is scheduled.
        if(target == null) {
            dispatch(null, 0x1f4, null, 0L);
            return;
        }
        // A ready task is reported with 0x64 without running again; run marks a task ready on
        // success.
        if(target.isReady()) {
            dispatch(target, 0x64, null, 0L);
            return;
        }
        timer.schedule(timeoutTask, timeout);
        timer.schedule(watchdogTask, watchdogDelay);
        new Thread(this).start();
    }

    public final void run() {
        elapsedMillis = 0L;
        try {
            long startMillis = System.currentTimeMillis();

            // The work happens inside setRequest, and both timer tasks are cancelled as soon as it
            // returns.
            target.setRequest(this);
            timeoutTask.cancel();
            watchdogTask.cancel();

            elapsedMillis = System.currentTimeMillis() - startMillis;

            // If expire or abort has already reported an outcome, no second one is sent here. The
            // lock keeps a timeout that fires now from reporting between these checks.
            synchronized(this) {
                if(!notified) {
                    // A task that takes 150 ms outlasts the 100 ms watchdog, so the listener sees
                    // 0x258, then 0x2bc here, then 0x64.
                    if(timedOut) {
                        dispatch(target, 0x2bc, null, elapsedMillis);
                    }
                    if(failed) {
                        dispatch(target, 0x12c, null, elapsedMillis);
                        return;
                    }
                    if(aborted) {
                        return;
                    }
                    target.setReady(true);
                    dispatch(target, 0x64, null, elapsedMillis);
                }
            }
        } catch(Throwable t) {
            if(timedOut) {
                dispatch(target, 0x2bc, null, elapsedMillis);
            }
            // A thrown failure ends with 0xc8 carrying the Throwable; dispatch then cancels the
            // timer tasks that were not cancelled above.
            dispatch(target, 0xc8, t, elapsedMillis);
        }
    }

    private synchronized void expire() {
        // Runs on the timer thread once the timeout passes; the worker thread keeps running, but
        // its later outcome is dropped after the final 0x12c.
        elapsedMillis = System.currentTimeMillis() - startTime;
        if(timedOut) {
            dispatch(target, 0x2bc, null, elapsedMillis);
        }
        dispatch(target, 0x12c, null, elapsedMillis);
        failed = true;
        target.onComplete();
    }

    public final synchronized void abort() {
        // Called from BaseTask.cancel; it reports the final 0x190, and the worker's own result is
        // not reported afterwards.
        elapsedMillis = System.currentTimeMillis() - startTime;
        if(timedOut) {
            dispatch(target, 0x2bc, null, elapsedMillis);
        }
        dispatch(target, 0x190, null, elapsedMillis);
        aborted = true;
        target.onComplete();
    }

    // Codes 0x258 and 0x2bc are interim notices; any other code is delivered once and ends notification.
    private synchronized void dispatch(Task target, int code, Throwable error, long millis) {
        // Interim codes cancel the watchdog, so it fires at most once, and final codes cancel the
        // timeout as well.
        if(code == 0x258 || code == 0x2bc) {
            watchdogTask.cancel();
        }
        if(code == 0x12c || code == 0x190 || code == 0xc8) {
            timeoutTask.cancel();
            watchdogTask.cancel();
        }
        // Without a listener nothing is delivered and neither flag changes.
        if(listener != null) {
            if(notified) {
                return;
            }
            TaskEvent event = new TaskEvent(target, code, error, millis);
            listener.onEvent(event);
            if(code != 0x258 && code != 0x2bc) {
                notified = true;
            } else {
                timedOut = true;
            }
        }
    }
}

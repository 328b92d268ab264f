/*
 * Tests TimedRequest.start by giving it Job tasks that finish, throw a given ChainedException, or
 * block on a shared latch. Every TaskEvent the listener receives is recorded in a shared Vector.
 * Each test waits with awaitEvents, then checks the code, task and error of the events in the
 * order they came.
 */
package la.pandora.mobile.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

import app.pandora.mobile.error.AppException;
import app.pandora.mobile.error.ChainedException;

/** TimedRequest's reports; its timeout is tested through the MIDlet's search. */
public class TimedRequestTest {

    /**
     * A Vector's methods are synchronized, so the listener can add while the test reads size and
     * elements.
     */
    private final Vector<TaskEvent> events = new Vector<>();

    private final TaskListener listener = events::add;

    /**
     * JUnit 4 makes a new instance for each test method, so every test gets a fresh latch and
     * event list.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    /**
     * Job does its work in setRequest: it runs BaseTask's own setRequest, blocks on release if
     * asked to, and then throws its failure if one was given.
     */
    private final class Job extends BaseTask {

        private final ChainedException failure;
        private final boolean waits;

        Job(ChainedException failure, boolean waits) {
            this.failure = failure;
            this.waits = waits;
        }

        public void setRequest(TimedRequest request) throws ChainedException {
            super.setRequest(request);
            try {
                if (waits) {
                    release.await();
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag; execution still goes on to the failure check.
                Thread.currentThread().interrupt();
            }
            if (failure != null) {
                throw failure;
            }
        }
    }

    /**
     * Polls at most 100 times at 20 ms (about 2 s) until count events arrive, then waits 150 ms
     * more so that a late extra event fails the size check.
     */
    private void awaitEvents(int count) throws InterruptedException {
        for (int i = 0; i < 100 && events.size() < count; i++) {
            Thread.sleep(20);
        }
        Thread.sleep(150);
        assertEquals(count, events.size());
    }

    @Test
    public void aTaskThatEndsIsReportedDoneAndReady() throws InterruptedException {
        Job job = new Job(null, false);
        assertSame(job, TimedRequest.start(job, listener));
        awaitEvents(1);
        assertEquals(0x64, events.get(0).getCode());
        assertSame(job, events.get(0).getTask());
        assertTrue(job.isReady());
    }

    @Test
    public void aMissingTaskIsReported() throws InterruptedException {
        // For a null task, start returns null but still reports one event.
        assertNull(TimedRequest.start(null, listener));
        awaitEvents(1);
        assertEquals(0x1f4, events.get(0).getCode());
    }

    @Test
    public void aTaskThatThrowsIsReportedWithItsError() throws InterruptedException {
        AppException failure = new AppException("broken");
        TimedRequest.start(new Job(failure, false), listener);
        awaitEvents(1);
        assertEquals(0xc8, events.get(0).getCode());
        assertSame(failure, events.get(0).getError());
    }

    @Test
    public void aCancelAfterTheNoticeIsReportedOnceAsAborted() throws InterruptedException {
        // With waits true, the job stays blocked in setRequest until release.countDown.
        Job job = new Job(null, true);
        TimedRequest.start(job, listener);
        awaitEvents(1);
        assertEquals(0x258, events.get(0).getCode());
        // Cancels before releasing, so the job finishes only after it has been cancelled.
        job.cancel();
        release.countDown();
        // Exactly three events in all; the extra wait in awaitEvents makes sure no fourth one
        // arrives.
        awaitEvents(3);
        assertEquals(0x2bc, events.get(1).getCode());
        assertEquals(0x190, events.get(2).getCode());
        assertEquals(false, job.isReady());
    }
}

/*
 * Work that TimedRequest runs: setRequest does it on a worker thread, and isReady lets finished
 * tasks skip it.
 */
package la.pandora.mobile.util;

import app.pandora.mobile.error.ChainedException;

public interface Task {
    void setRequest(TimedRequest request) throws ChainedException;

    void onComplete();

    void cancel();

    boolean isReady();

    void setReady(boolean ready);
}

/*
 * Base for tasks run by TimedRequest: it keeps the ready flag that TimedRequest checks and sets,
 * and the request reference that cancel uses to abort a running request.
 */
package la.pandora.mobile.util;

import app.pandora.mobile.error.ChainedException;

public abstract class BaseTask implements Task {

    private boolean ready;
    protected TimedRequest request;

    public final void onComplete() {
    }

    public final void cancel() {
        if(request != null) {
            request.abort();
        }
        request = null;
    }

    public void setRequest(TimedRequest request) throws ChainedException {
        this.request = request;
    }

    public final boolean isReady() {
        return ready;
    }

    public final void setReady(boolean ready) {
        this.ready = ready;
    }
}

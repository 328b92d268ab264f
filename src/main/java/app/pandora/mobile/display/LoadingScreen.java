/*
 * Shows a non-interactive progress gauge with a cancel command while an HTTP request loads. With a
 * request, onShown starts a Timer that reads the request's byte counts every 100 ms and updates
 * the gauge, and onHidden cancels that timer. Without a request, the gauge runs continuously and
 * no timer is used.
 */
package app.pandora.mobile.display;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Gauge;

import app.pandora.mobile.net.HttpRequest;

public final class LoadingScreen extends FormBase {

    private HttpRequest request;

    private Gauge progressGauge;

    private Timer progressTimer;

    private TimerTask progressTask;

    public LoadingScreen() {

        this(null, "loading...");
    }

    public LoadingScreen(HttpRequest request, String title) {

        super(title);

        this.request = request;

        addCommand(new Command("cancel", Command.CANCEL, 2));

        if(request != null) {

            // An unknown length (-1) or a zero length becomes 1, so the gauge always gets a
            // positive maximum.
            long contentLength = request.getContentLength() > 0 ? request.getContentLength() : 1;

            progressGauge = new Gauge("please wait...", false, (int)contentLength, (int)request.getBytesRead());

            append(progressGauge);
        }
        else {
            progressGauge = new Gauge("please wait...", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);

            append(progressGauge);
        }

        wakeUp();
    }

    public final void onShown() {

        if(request != null) {

            // A cancelled Timer or TimerTask cannot be used again, so each showing gets new ones.
            progressTask = new TimerTask() { public final void run() { LoadingScreen.this.updateGauge(); }};

            progressTimer = new Timer();

            progressTimer.schedule(progressTask, 0, 100);
        }
    }

    public final void onHidden() {

        if(request != null) {

            progressTask.cancel();

            // Ends the timer's thread.
            progressTimer.cancel();
        }
    }

    private void updateGauge() {

        progressGauge.setValue((int)request.getBytesRead());

        // The maximum is kept at 1 or more for the same reason as in the constructor, since the
        // length can still be -1 or 0.
        progressGauge.setMaxValue(Math.max(1, (int)request.getContentLength()));
    }

    public final void setup() {}
}

/*
 * A Canvas that is also the start-up Task. When handed its TimedRequest, it puts itself on the
 * display and then loads the settings, so the splash stays visible while AppConfig reads its
 * resource. A failure of that load is thrown out of setRequest.
 */
package app.pandora.mobile.display;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.pandora.mobile.error.ChainedException;
import app.pandora.mobile.io.ImageLoader;
import la.pandora.mobile.application.AppConfig;
import la.pandora.mobile.util.Task;
import la.pandora.mobile.util.TimedRequest;

/**
 * The start-up task: shows the splash image while the settings load.
 */
public final class SplashCanvas extends Canvas implements Task {

    /**
     * paint draws this image only when it is not null, so a missing image still leaves a white
     * screen.
     */
    private Image splash = ImageLoader.loadImage("splash.png");

    private boolean ready;

    public final void setRequest(TimedRequest request) throws ChainedException {

        // Shown before the settings load, so the image is up during the wait.
        Alerts.show(this);

        AppConfig.getInstance();
    }

    protected final void paint(Graphics g) {

        // Clears to white on every paint, then centres the image at half the width and height.
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());

        if(splash != null) {

            g.drawImage(splash, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    public final void onComplete() {}

    public final void cancel() {}

    public final boolean isReady() {

        return ready;
    }

    public final void setReady(boolean ready) {

        this.ready = ready;
    }
}

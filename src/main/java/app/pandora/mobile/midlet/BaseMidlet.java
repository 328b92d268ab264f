/*
 * Base MIDlet that records itself as the shared instance and hands its Display to Alerts. The
 * first startApp builds the main screen through the subclass. pauseApp remembers the current
 * screen, and the next startApp shows that screen again.
 */
package app.pandora.mobile.midlet;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import app.pandora.mobile.display.Alerts;
import app.pandora.mobile.display.Screen;

public abstract class BaseMidlet extends MIDlet {

    /**
     * The most recently constructed instance, which getInstance returns.
     */
    private static BaseMidlet instance;

    protected Display display;

    private Displayable pendingScreen;

    public BaseMidlet() {

        instance = this;

        display = Display.getDisplay(this);

        Alerts.setDisplay(display);
    }

    public void startApp() {

        // When nothing is remembered, the main screen is built again. This covers the first start
        // and a pause while no screen was current.
        if(pendingScreen == null) {

            createMainScreen();
        }
        else {

            display.setCurrent(pendingScreen);

            pendingScreen = null;

            if(display.getCurrent() instanceof Screen) {

                display.getCurrent();
            }
        }
    }

    /** Remembers the current screen so that startApp can show it again. */
    public void pauseApp() {

        pendingScreen = display.getCurrent();

        if(display.getCurrent() instanceof Screen) {

            display.getCurrent();
        }
    }

    public void destroyApp(boolean force) {}

    public final void exit() {

        // destroyApp runs first because the platform does not call it after notifyDestroyed.
        destroyApp(true);
        notifyDestroyed();
    }

    public static BaseMidlet getInstance() {

        return instance;
    }

    protected abstract void createMainScreen();
}

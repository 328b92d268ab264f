package app.pandora.mobile.midlet;

import app.pandora.mobile.display.ScreenSwitcher;
import app.pandora.mobile.display.SplashCanvas;
import la.pandora.mobile.util.TimedRequest;

/**
 * Entry MIDlet; its main screen step passes a SplashCanvas and a ScreenSwitcher to
 * TimedRequest.start.
 */
public class IHate411MIDlet extends BaseMidlet {

    public final void createMainScreen() {

        TimedRequest.start(new SplashCanvas(), new ScreenSwitcher());
    }
}

package app.pandora.mobile.display;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Holds the MIDlet's Display and puts screens and error alerts on it.
 */
public final class Alerts {

    private static Display display;

    public static void setDisplay(Display display) {

        Alerts.display = display;
    }

    public static void show(Displayable screen) {

        show(null, screen);
    }

    /** Shows an error alert; the screen follows once the alert is dismissed. */
    public static void showError(String message, Displayable next) {

        show(new Alert("error", message, null, AlertType.ERROR), next);
    }

    private static void show(Alert alert, Displayable screen) {

        Displayable current = display.getCurrent();

        if(current instanceof Screen && current != screen) {

            ((Screen)current).onHidden();
        }

        if(alert == null) {

            display.setCurrent(screen);
        }
        else {
            display.setCurrent(alert, screen);
        }

        if(screen instanceof Screen) {

            ((Screen)screen).onShown();
        }
    }
}

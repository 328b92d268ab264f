package app.pandora.mobile.display;

import javax.microedition.lcdui.Form;

public abstract class FormBase extends Form implements Screen {

    public FormBase(String title) {

        super(title);
    }

    /** Puts this form on the display; the Screen it replaces gets onHidden, this one onShown. */
    public final void wakeUp() {

        Alerts.show(this);
    }
}

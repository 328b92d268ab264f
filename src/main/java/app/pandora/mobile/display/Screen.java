package app.pandora.mobile.display;

/**
 * A screen that is told when it comes onto the display and when it leaves it.
 */
public interface Screen {

    void onShown();

    void onHidden();

    void setup();
}

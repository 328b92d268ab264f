package app.pandora.mobile.display;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.TextField;

import la.pandora.mobile.webservice.LocalSearchTask;

/**
 * Asks what to look for, and where: a zip code, or else a city and state.
 */
public final class SearchScreen extends FormBase {

    private TextField what = new TextField("what", "", 64, TextField.ANY);

    private TextField zip = new TextField("zip code", "", 10, TextField.NUMERIC);

    private TextField city = new TextField("or city", "", 64, TextField.ANY);

    private TextField state = new TextField("and state", "", 2, TextField.ANY);

    public SearchScreen(CommandListener listener) {

        super("local search");

        append(what);
        append(zip);
        append(city);
        append(state);

        addCommand(new Command("search", Command.OK, 1));
        addCommand(new Command("exit", Command.EXIT, 2));

        setCommandListener(listener);
    }

    /** A search for the first 10 results, in the zip code when one is given. */
    public final LocalSearchTask createTask() {

        if(zip.getString().length() > 0) {

            return new LocalSearchTask(what.getString(), zip.getString(), 1, 10);
        }

        return new LocalSearchTask(what.getString(), city.getString(), state.getString(), 1, 10);
    }

    public final void onShown() {}

    public final void onHidden() {}

    public final void setup() {}
}

/*
 * Builds a form from an EntryList and shows itself as its last step, so callers only construct it.
 * Item 0 is the count line, and each entry adds one StringItem after it.
 */
package app.pandora.mobile.display;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.StringItem;

import app.pandora.mobile.model.EntryList;
import app.pandora.mobile.model.ListEntry;

/**
 * Lists a search's results: name, address, city, state and phone, under the count found.
 */
public final class ResultsScreen extends FormBase {

    public ResultsScreen(EntryList results, CommandListener listener) {

        super("results");

        append(results.count + " found\n");

        for(int i = 0; i < results.items.length; i++) {

            ListEntry entry = results.items[i];

            // The entry's name is the label. The text joins url, imageUrl and description, and
            // date on three lines, as in "12 Main St\nSpringfield, IL\n(217) 555-0101\n".
            append(new StringItem(entry.name, entry.url + "\n" + entry.imageUrl + ", " + entry.description + "\n" + entry.date + "\n"));
        }

        addCommand(new Command("back", Command.BACK, 1));

        setCommandListener(listener);

        // Shown only after every item and the listener are in place.
        wakeUp();
    }

    public final void onShown() {}

    public final void onHidden() {}

    public final void setup() {}
}

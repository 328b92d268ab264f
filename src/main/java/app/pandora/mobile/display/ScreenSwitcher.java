package app.pandora.mobile.display;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import app.pandora.mobile.midlet.BaseMidlet;
import la.pandora.mobile.util.TaskEvent;
import la.pandora.mobile.util.TaskListener;
import la.pandora.mobile.util.TimedRequest;
import la.pandora.mobile.webservice.LocalSearchTask;

/**
 * Moves between the screens on the start-up task's and the searches' TaskEvents, and handles the
 * screens' commands.
 */
public final class ScreenSwitcher implements TaskListener, CommandListener {

    private final SearchScreen searchScreen = new SearchScreen(this);

    private LocalSearchTask search;

    public final void onEvent(TaskEvent event) {

        switch(event.getCode()) {

            case 0x64: // done: the start-up task leads to the search screen, a search to its results
                if(event.getTask() == search) {

                    new ResultsScreen(search.getResultSet(), this);
                }
                else {
                    searchScreen.wakeUp();
                }
                break;

            case 0xc8: // error
                Alerts.showError(event.getError().getMessage(), searchScreen);
                break;

            case 0x12c: // timed out
                Alerts.showError("the request timed out", searchScreen);
                break;

            case 0x190: // aborted
                searchScreen.wakeUp();
                break;

            case 0x258: // still running after 100 ms; the splash stays up for the start-up task
                if(event.getTask() == search) {

                    new LoadingScreen().setCommandListener(this);
                }
                break;
        }
    }

    public final void commandAction(Command command, Displayable displayable) {

        switch(command.getCommandType()) {

            case Command.OK:
                search = searchScreen.createTask();
                TimedRequest.start(search, this);
                break;

            case Command.CANCEL:
                search.cancel();
                break;

            case Command.BACK:
                searchScreen.wakeUp();
                break;

            case Command.EXIT:
                BaseMidlet.getInstance().exit();
                break;
        }
    }
}

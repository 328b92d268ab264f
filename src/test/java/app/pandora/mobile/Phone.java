package app.pandora.mobile;

import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import app.pandora.mobile.midlet.BaseMidlet;
import emulator.MidpLauncher;

/** Runs the MIDlet in MicroEmulator headless, as the phone would, and presses its commands. */
public final class Phone {

    /** Starts a new IHate411MIDlet, with the launcher's http connector, in a memory record store. */
    public static void start() {
        MidpLauncher.register();
        Headless.main(new String[] {"--appclassloader", "system", "app.pandora.mobile.midlet.IHate411MIDlet"});
    }

    public static Display display() {
        return Display.getDisplay(BaseMidlet.getInstance());
    }

    public static <T> T waitFor(Class<T> type) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            Displayable current = display().getCurrent();
            if (type.isInstance(current)) {
                return type.cast(current);
            }
            Thread.sleep(20);
        }
        fail("no " + type.getSimpleName() + " shown; current: " + display().getCurrent());
        return null;
    }

    /** Presses the screen's command of that type, as its soft key does. */
    public static void press(Displayable screen, int commandType) throws Exception {
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object command : (Vector<?>) commands.invoke(screen)) {
            if (((Command) command).getCommandType() == commandType) {
                MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command) command, screen);
                return;
            }
        }
        fail("no such command on " + screen);
    }
}

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator without a window, once a JVM, and lets a test use its screens
 * as a player would.
 */
final class Phone {

    private static WDGMIDlet midlet;

    /** Starts the MIDlet on first use and returns it showing its main menu. */
    static WDGMIDlet start() throws Exception {
        if (midlet == null) {
            Headless.main(new String[] {"--propertiesjad", "src/main/jad/MANIFEST.MF",
                "--rms", "memory", "--appclassloader", "system", "WDGMIDlet"});
            midlet = (WDGMIDlet) MIDletBridge.getCurrentMIDlet();
            waitFor(MainMenu.class);
        } else {
            midlet.showMainMenu();
        }
        return midlet;
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Waits up to 10 s for a screen of the given class. */
    static Displayable waitFor(Class screen) throws InterruptedException {
        for (int i = 0; i < 200 && !screen.isInstance(current()); i++) {
            Thread.sleep(50);
        }
        if (!screen.isInstance(current())) {
            throw new AssertionError("showing " + current() + ", not a " + screen.getName());
        }
        return current();
    }

    /** Chooses the list entry with the given text. */
    static void select(List list, String entry) {
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(entry)) {
                list.setSelectedIndex(i, true);
                ((CommandListener) list).commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        throw new AssertionError("no entry " + entry + " in " + list.getTitle());
    }

    /** Presses the soft key with the given label on the screen. */
    static void press(Displayable screen, String label) throws Exception {
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        Vector all = (Vector) commands.invoke(screen);
        for (int i = 0; i < all.size(); i++) {
            Command c = (Command) all.elementAt(i);
            if (c.getLabel().equals(label)) {
                ((CommandListener) listener.invoke(screen)).commandAction(c, screen);
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }

    /** The texts of a list's entries. */
    static String entries(List list) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < list.size(); i++) {
            buffer.append(i == 0 ? "" : ", ").append(list.getString(i));
        }
        return buffer.toString();
    }
}

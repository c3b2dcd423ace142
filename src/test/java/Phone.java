import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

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
        } else if (current() instanceof GameView) {
            ((GameView) current()).keyPressed(-6);
        } else {
            midlet.showMainMenu();
        }
        waitFor(MainMenu.class);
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

    /** Chooses Play and, once stages are unlocked, the given stage from the stage lists. */
    static GameView play(int stage) throws Exception {
        start();
        select((List) current(), "Play");
        if (WDGMIDlet.maxLevel > 1) {
            int last = (stage + 9) / 10 * 10;
            select((List) waitFor(StageRangeList.class), "Stage " + (last - 9) + " to " + last + " ");
            select((List) waitFor(StageSelectList.class), "Stage " + stage);
        }
        GameView view = (GameView) waitFor(GameView.class);
        until(() -> (Integer) get(view, "stage") == stage);
        return view;
    }

    /** Waits up to 10 s for a condition. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(5);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** Holds a key on the game screen until the condition holds. */
    static void hold(GameView view, int key, BooleanSupplier condition) throws InterruptedException {
        view.keyPressed(key);
        until(condition);
        view.keyReleased(key);
    }

    /** Holds a key until the chain's head stands on the tile. */
    static void steer(GameView view, int key, int col, int row) throws InterruptedException {
        hold(view, key, () -> ((int[]) get(view, "segPixelX"))[0] == col * 16
            && ((int[]) get(view, "segPixelY"))[0] == row * 16);
    }

    /** Taps a key until the condition holds, as a player pages through a message. */
    static void tapUntil(GameView view, int key, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            view.keyPressed(key);
            view.keyReleased(key);
            Thread.sleep(100);
        }
        until(condition);
    }

    /** Waits for stage play, past the story and the Stage and Start messages. */
    static void waitForPlay(GameView view) throws InterruptedException {
        tapUntil(view, '6', () -> !flag(view, "storyMessage"));
        until(() -> !flag(view, "messageActive"));
    }

    /** Reads a flag of the game screen. */
    static boolean flag(GameView view, String name) {
        return ((Boolean) get(view, name)).booleanValue();
    }

    /** Reads a field of the program's own, private ones too. */
    static Object get(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}

/*
 * Offers an enabled or disabled choice for one setting, preselecting its current state. The pick
 * goes back to the MIDlet under the list's title, and any command other than select returns to the
 * options screen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

// implements CommandListener
final class OnOffList extends List implements CommandListener {

    private final WDGMIDlet midlet;

    OnOffList(WDGMIDlet midlet, StringTable strings, String title, boolean initial) {
        super(title, IMPLICIT);
        this.midlet = midlet;
        append(strings.getString(7), null);
        append(strings.getString(6), null);
        if (initial) {
            setSelectedIndex(0, true);
        } else {
            setSelectedIndex(1, true);
        }
        addCommand(new Command(strings.getString(1), Command.BACK, 1));
        setCommandListener(this);
    }

    public final void commandAction(Command c, Displayable s) {
        if (c == SELECT_COMMAND) {
            // Index 0 carries string 7, which SettingsList.stateText also uses for true, so it
            // means enabled; the title tells applyOption which setting changed.
            boolean selection = getSelectedIndex() == 0;
            midlet.applyOption(getTitle(), selection);
        } else { // BACK_COMMAND
            midlet.returnToOptions();
        }
    }

}

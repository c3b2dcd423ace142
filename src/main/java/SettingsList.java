/*
 * Shows the options list, where each item's text joins a setting's label with its current state,
 * and hands a selection to the MIDlet to open an OnOffList titled with that label. The MIDlet
 * applies the choice and calls the refresh methods here to rewrite the item text. Back returns to
 * the screen passed in as menu.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Options list. Item 0 is the sound setting (texts 10, flag 2). The music label is kept for
 * OnOffList titles, but no list item is appended for it.
 */
final class SettingsList extends List implements CommandListener {

    private final WDGMIDlet midlet;
    private final StringTable texts;
    private final Displayable backScreen;
    private final String soundText;
    private final String musicText;

    SettingsList(WDGMIDlet midlet, StringTable strings, Displayable menu) {
        super(strings.getString(8), IMPLICIT);
        this.midlet = midlet;
        texts = strings;
        backScreen = menu;
        String cState;

        soundText = texts.getString(10);
        cState = stateText(Settings.isSoundEnabled());
        append(soundText + " " + cState, null);

        // the music item is not listed
        musicText = texts.getString(12);

        addCommand(new Command(texts.getString(1), Command.BACK, 1));
        setCommandListener(this);
    }

    // implements CommandListener
    public final void commandAction(Command c, Displayable s) {
        if (c == SELECT_COMMAND) {
            switch (getSelectedIndex()) {
                case 0:
                    // The label becomes the OnOffList title, which applyOption compares against
                    // string 10 to recognise a change to the sound flag.
                    midlet.showOnOffChoice(soundText, Settings.isSoundEnabled());
                    break;
                case 1:
                    midlet.showOnOffChoice(musicText, Settings.isMusicEnabled());
                    break;

                default:
                    break;
            }
        } else { // BACK_COMMAND
            // returnFromOptions also clears the MIDlet's reference, so the next showOptionsMenu
            // builds a new list that reads the current settings.
            midlet.returnFromOptions(backScreen);
        }
    }

    // used also inside applyOption
    final void refreshSoundItem() {
        String state = stateText(Settings.isSoundEnabled());
        set(0, soundText + " " + state, null);
    }

    final void refreshMusicItem() {
        String state = stateText(Settings.isMusicEnabled());
        set(1, musicText + " " + state, null);
    }

    /**
     * True maps to string 7 and false to string 6, matching the order of the two items in
     * OnOffList.
     */
    final String stateText(boolean state) {
        return texts.getString(state ? 7 : 6);
    }

}

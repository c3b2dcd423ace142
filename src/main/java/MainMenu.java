/*
 * Builds the main menu as an implicit list and sends each selection to a screen method on the
 * MIDlet. Items are added by their text from the string table, and commandAction identifies a
 * choice by comparing the selected item's text rather than its index. Because of that, the
 * optional options item and the continue item inserted at the top do not shift the mapping.
 * addContinueItem runs when a level starts and removeContinueItem when one is completed, while
 * hasContinue keeps the list and those calls in step.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

final class MainMenu extends List implements CommandListener {

    private final WDGMIDlet midlet;
    private final StringTable texts;
    private boolean hasContinue = false;

    MainMenu(WDGMIDlet game, StringTable strings, MusicPlayer soundTrack) {
        super(game.getAppProperty("MIDlet-Name"), IMPLICIT);
        midlet = game;
        texts = strings;

        append(texts.getString(5), null);

        // The options entry appears only when MusicPlayer reports that playback or background
        // music is allowed.
        if (MusicPlayer.isPlaybackAllowed() || MusicPlayer.isBackgroundAllowed())
        append(texts.getString(8), null);

        append(texts.getString(9), null);
        append("Storyline", null);
        append(texts.getString(4), null);
        append(texts.getString(0), null);
        append("Exit", null);

        setCommandListener(this);
    }

    /**
     * The hasContinue flag stops a second copy from being inserted, and removeContinueItem deletes
     * index 0 only when that row is the inserted one.
     */
    final void addContinueItem() {
        if (!hasContinue) {
            insert(0, texts.getString(2), null);
            hasContinue = true;
        }
    }

    final void removeContinueItem() {
        if (hasContinue) {
            delete(0);
            hasContinue = false;
        }
    }

    final void selectContinue() {
        if (hasContinue) {
            setSelectedIndex(0, true);
        }
    }

    public final void commandAction(Command c, Displayable s) {
        if (c == SELECT_COMMAND) {

            String curr = getString(getSelectedIndex());

            if (curr.equals(texts.getString(2))) {
                midlet.resumeGame();
            } else if (curr.equals(texts.getString(5))) {
                // While only level 1 has been reached, the level chooser is skipped and level 1
                // starts at once.
                if (WDGMIDlet.maxLevel == 1){
                    midlet.startLevel(1);
                }else{
                    midlet.showLevelSelect();
                }
            } else if (curr.equals(texts.getString(8))){
                midlet.showOptionsMenu();
            } else if (curr.equals(texts.getString(0))) {
                midlet.showAbout();
            } else if (curr.equals("Storyline")) {
                    midlet.showStoryline();
            } else if (curr.equals(texts.getString(4))) {
               midlet.showHelp();
            } else if (curr.equals(texts.getString(9))) {
               midlet.showHighScores();
            } else if (curr.equals("Exit")) {
                midlet.quit();
            }
        }
    }

}

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * This list shows the selected range of stage numbers which can be selected for play.
 */
final class StageSelectList extends List implements CommandListener {
  private final WDGMIDlet midlet;
  private final Displayable returnScreen;
  /**
   * Constructor
   */
  StageSelectList(final WDGMIDlet midlet, final StringTable stringTable, final int rangeEnd,
      final int maxLevel, final Displayable returnScreen) {
    super("Select Stage", List.IMPLICIT);
    this.midlet = midlet;
    this.returnScreen = returnScreen;

    /*
     * Add stage numbers of the range that holds rangeEnd. Show only unlocked stages.
     */
    int currStartingLevel = rangeEnd / 10;
    // test if rangeEnd is multiple of 10 eg. 10, 20, 30 etc.
    if (rangeEnd % 10 == 0) {
      if (currStartingLevel > 0) {
        currStartingLevel = (currStartingLevel * 10) - 9;
      } else {
        currStartingLevel++;
      }
    } else {
      currStartingLevel = (currStartingLevel * 10) + 1;
    }

    int stage = currStartingLevel;
// Loop continues until the last unlocked level. This avoids locked levels also appearing in the list  
    while (stage <= rangeEnd && stage <= maxLevel) {
      append("Stage " + stage++, null);
    }
    /* Add command and set command listener. Entry 1 of the string table is the back label. */
    addCommand(new Command(stringTable.getString(1), Command.BACK, 1));
    setCommandListener(this);
  }

  /**
   * Process commands
   */
  public final void commandAction(final Command command, final Displayable displayable) {
    if (command == List.SELECT_COMMAND) {
      //get current string selected, then parse int from string and pass int to start level
      final String currListItem = getString(getSelectedIndex());
      // Index 6 skips the "Stage " prefix added in the constructor, so labels must keep that
      // prefix for parseInt to succeed.
      final String levelStr = currListItem.substring(6, currListItem.length());
      final int selLevel = Integer.parseInt(levelStr);
      midlet.startLevel(selLevel);
    } else {
      // Every command other than a list selection returns to the screen given at construction.
      midlet.returnFromStageList(returnScreen);
    }
  }
}

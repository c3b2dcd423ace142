import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * List of stage ranges, one entry per ten stages up to the given maximum level.
 */
final class StageRangeList extends List implements CommandListener {
  private final WDGMIDlet midlet;
  private final Displayable returnScreen;

  /**
   * Constructor
   */
  StageRangeList(final WDGMIDlet midlet, final StringTable stringTable, final int maxLevel,
      final Displayable returnScreen) {
    // The list title comes from the MIDlet-Name application property.
    super(midlet.getAppProperty("MIDlet-Name"), List.IMPLICIT);
    this.midlet = midlet;
    this.returnScreen = returnScreen;

    /* Add stage ranges to list. */
    append("Stage 1 to 10 ", null);
    // Each further range appears once maxLevel passes the end of the range before it. For example,
    // maxLevel 11 shows two entries and maxLevel 41 shows all five. The first range is always
    // listed, even when maxLevel is 0.
    if (maxLevel > 10)
      append("Stage 11 to 20 ", null);
    if (maxLevel > 20)
      append("Stage 21 to 30 ", null);
    if (maxLevel > 30)
      append("Stage 31 to 40 ", null);
    if (maxLevel > 40)
      append("Stage 41 to 50 ", null);

    /* Add command and set command listener. Entry 1 of the string table is the back label. */
    addCommand(new Command(stringTable.getString(1), Command.BACK, 1));
    setCommandListener(this);
  }

  /**
   * Process commands: a selected range passes its last stage number to the midlet.
   */
  public final void commandAction(final Command command, final Displayable displayable) {

    if (command == List.SELECT_COMMAND) {
     final String currentListItem = getString(getSelectedIndex());
      // Labels are matched exactly, including the trailing space, so each one must stay identical
      // to the string appended in the constructor. Otherwise selecting it does nothing.
      if (currentListItem.equals("Stage 1 to 10 ")) {
        // The range's last stage is passed on: "Stage 11 to 20 " gives 20.
        midlet.showStageList(10);
        return;
      } else if (currentListItem.equals("Stage 11 to 20 ")) {
        midlet.showStageList(20);
        return;
      } else if (currentListItem.equals("Stage 21 to 30 ")) {
        midlet.showStageList(30);
        return;
      } else if (currentListItem.equals("Stage 31 to 40 ")) {
        midlet.showStageList(40);
        return;
      } else if (currentListItem.equals("Stage 41 to 50 ")) {
        midlet.showStageList(50);
        return;
      }
    } else {
      // Every command other than a list selection, which here is the back command, returns to the
      // screen given at construction.
      midlet.returnFromLevelSelect(returnScreen);
    }
  }
}

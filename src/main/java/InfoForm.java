/*
 * Shows a titled block of text with a back command that returns to the main menu, adding an extra
 * screen command only when the caller asks for one.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

final class InfoForm extends Form implements CommandListener {

	private final WDGMIDlet midlet;
	private Command backCommand = null;
	private Command extraCommand = null;

	/**
	 * extraText is read only when extraEnabled is true; the extra command is then added before the
	 * text, with priority 0, ahead of the back command's 1.
	 */
	InfoForm(WDGMIDlet midlet, String title, String text, String backText, String extraText, boolean extraEnabled) {
		super(title);
		this.midlet = midlet;

		//Add optional extra command
		if(extraEnabled){
			extraCommand = new Command(extraText, Command.SCREEN, 0);
			addCommand(extraCommand);
		}

		append(text);

		//Add back command
		backCommand = new Command(backText, Command.BACK, 1);
		addCommand(backCommand);
		setCommandListener(this);
	}

	public final void commandAction(Command c, Displayable s) {
		if (c == extraCommand) {
		} else if (c == backCommand) {
			midlet.showMainMenu();
		}
	}
}

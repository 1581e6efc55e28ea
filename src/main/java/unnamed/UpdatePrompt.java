/*
 * Shows a prompt offering an application update and acts on the user's answer. The constructor
 * builds a form with the message and OK and cancel commands, plays the info sound, saves the
 * current screen, then shows the form. OK opens AppController.updateUrl through platformRequest
 * and ends the MIDlet; any other command clears the update flag and returns to the saved screen.
 */
package unnamed;

import PelraVik.PMEMIDlet;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class UpdatePrompt implements CommandListener {
	private PMEMIDlet midlet;
	public Form form;
	private Display display;
	public Displayable previous;
	private StringItem message;

	private Command okCommand     = new Command(Localizer.getString("cmd_ok"),     Command.ITEM, 1);
	private Command cancelCommand = new Command(Localizer.getString("cmd_cancel"), Command.BACK, 1);

	public UpdatePrompt(PMEMIDlet midlet) {
		form = new Form(Localizer.getString("str_updateversion"));
		this.midlet = midlet;

		// information
		message = new StringItem("", Localizer.getString("str_updateMsg"));
		form.append(message);

		// add the specific commands
		form.addCommand(okCommand);
		form.addCommand(cancelCommand);
		AlertType type = AlertType.INFO;
		try {
			// A failure to play the sound is ignored, so the prompt is still shown.
			type.playSound(Display.getDisplay(this.midlet));
		}
		catch (Exception e) {
		}

		form.setCommandListener(this);
		display  = Display.getDisplay(this.midlet);
		// The current screen is saved before the form replaces it, so cancel can go back to it.
		previous = display.getCurrent();
		display.setCurrent(form);
	}

	/**
	 * Handle the commands of the update prompt.
	 */
	public final void commandAction(Command c, Displayable d) {
		// Any command other than OK is handled as cancel. updateAvailable is cleared in both branches.
		if (c == okCommand) {
			AppController.updateAvailable = false;

			try	{
				AppController.loggedIn = true;

				if (!AppController.loggedIn) {
					return;
				}

				// open the update URL
				midlet.platformRequest(AppController.updateUrl);

				// exit the midlet
				midlet.destroyApp(true);
				// destroyApp runs before notifyDestroyed, which tells the platform the MIDlet has
				// ended.
				midlet.notifyDestroyed();
			}
			catch (Exception e){
			}
		}
		// cancel button
		else {
			AppController.updateAvailable = false;
			display.setCurrent(previous);
		}
	}

}

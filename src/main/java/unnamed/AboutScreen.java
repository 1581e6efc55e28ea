package unnamed;

import PelraVik.PMEMIDlet;

import javax.microedition.lcdui.Display;

public final class AboutScreen implements
		javax.microedition.lcdui.CommandListener {

	private javax.microedition.lcdui.Form aboutForm;
	private javax.microedition.lcdui.Command backCommand;
	private javax.microedition.lcdui.Command helpCommand;
	private PMEMIDlet midlet;
	public javax.microedition.lcdui.StringItem nameItem;
	public javax.microedition.lcdui.StringItem versionItem;
	public javax.microedition.lcdui.StringItem copyrightItem;
	public javax.microedition.lcdui.StringItem supportItem;
	/**
	 * Kept from construction so the back command can restore it without the caller holding a
	 * reference.
	 */
	private javax.microedition.lcdui.Displayable previousScreen;

	public AboutScreen(PMEMIDlet midlet,
			javax.microedition.lcdui.Displayable sourceDisplayable) {
		this.midlet = midlet;
		this.previousScreen = sourceDisplayable;

		this.aboutForm = new javax.microedition.lcdui.Form("  ChatApp");
		this.backCommand = new javax.microedition.lcdui.Command(Localizer
				.getString("cmd_bak"),
				javax.microedition.lcdui.Command.BACK, 0);

		javax.microedition.lcdui.StringItem space = new javax.microedition.lcdui.StringItem(
				"", " \n");

		this.nameItem = new javax.microedition.lcdui.StringItem("", Localizer
				.getString("str_mobile")
				+ " ChatApp\n");
		this.versionItem = new javax.microedition.lcdui.StringItem("", Localizer
				.getString("str_version")
				+ " 6.0.0(bld:890)\n");
		this.copyrightItem = new javax.microedition.lcdui.StringItem("", Localizer
				.getString("str_copyright")
				+ " 2006-07 ChatApp Inc.\n");
		this.supportItem = new javax.microedition.lcdui.StringItem("", Localizer
				.getString("str_techSupport") + ": mobilesupport@chatapp.example");

		this.aboutForm.append(this.nameItem);
		this.aboutForm.append(this.versionItem);
		this.aboutForm.append(this.copyrightItem);
		this.aboutForm.append(this.supportItem);
		this.aboutForm.addCommand(backCommand);
		this.aboutForm.setCommandListener(this);
		// Construction itself switches the display, so creating an instance is all a caller needs
		// to do to show the screen.
		Display.getDisplay(this.midlet).setCurrent(this.aboutForm);

	}

	public final void commandAction(javax.microedition.lcdui.Command command,
			javax.microedition.lcdui.Displayable sourceDisplayable) {
		// Commands are matched by identity, so only the exact backCommand instance added to the
		// form triggers the return.
		if (command == backCommand) {
			javax.microedition.lcdui.Display.getDisplay(this.midlet).setCurrent(
					this.previousScreen);
		}
		if (command == helpCommand) {
			boolean midletExited = false;
			String helpUrl = "http://www.chatapp.example/mobilehelp.php?make=moto&model=";

			try {
				// platformRequest returns true when the MIDlet must exit before the platform can
				// serve the request; any exception leaves the flag false, so the application keeps
				// running.
				midletExited = this.midlet.platformRequest(helpUrl);
			} catch (Exception ex) {
			}
			if (midletExited) {
				// destroyApp is called first for cleanup, because notifyDestroyed only tells the
				// platform the MIDlet has ended and does not call it.
				this.midlet.destroyApp(true);
				this.midlet.notifyDestroyed();
			}

		}

	}

}

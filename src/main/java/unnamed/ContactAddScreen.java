package unnamed;

import PelraVik.PMEMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Entry of phone numbers that receive a voice message by SMS (mms false) or MMS (mms true). Each
 * number Add accepts goes into added; MMS numbers also go into the owner's extraRecipients. Add then
 * shows the owner's recipient list, and Back returns to the owner's add-recipient menu.
 */
public final class ContactAddScreen implements CommandListener {
    public Vector added = new Vector();

    private PMEMIDlet midlet;

    private VoiceMessageScreen owner;

    private boolean mms;

    private TextBox numberBox;

    private Command addCommand = new Command(Localizer.getString("cmd_add"), Command.OK, 1);

    private Command backCommand = new Command(Localizer.getString("cmd_bak"), Command.BACK, 2);

    public ContactAddScreen(PMEMIDlet midlet, VoiceMessageScreen owner, boolean mms) {
        this.midlet = midlet;
        this.owner = owner;
        this.mms = mms;
        this.numberBox = new TextBox(Localizer.getString("str_enter_phno"), "", 20, TextField.PHONENUMBER);
        this.numberBox.addCommand(this.addCommand);
        this.numberBox.addCommand(this.backCommand);
        this.numberBox.setCommandListener(this);
    }

    /**
     * Shows an empty number field each time.
     */
    public final void show() {
        this.numberBox.setString("");
        Display.getDisplay(this.midlet).setCurrent(this.numberBox);
    }

    /**
     * An empty number shows the "no number" alert and keeps the field on screen. A number already
     * in the list is not added twice.
     */
    public final void commandAction(Command c, Displayable d) {
        if (c == this.addCommand) {
            String number = this.numberBox.getString().trim();
            if (number.length() == 0) {
                AppController.showAlert(Localizer.getString("cmd_add_recpnt"), Localizer.getString("str_no_num_sel"), 2000, AlertType.INFO);
                return;
            }
            if (!this.added.contains(number)) {
                this.added.addElement(number);
            }
            if (this.mms && !this.owner.extraRecipients.contains(number)) {
                this.owner.extraRecipients.addElement(number);
            }
            this.owner.refreshSelector();
        }
        if (c == this.backCommand) {
            Display.getDisplay(this.midlet).setCurrent(this.owner.addRecipientForm);
        }
    }
}

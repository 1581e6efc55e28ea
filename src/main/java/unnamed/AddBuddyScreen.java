/*
 * Builds a one-field form where the user types a contact name, and on the add command checks that
 * name and queues an add request through the owning ChatSession. A name equal to the signed-in
 * user id (ignoring case), or one found in the session's online or offline buddy vectors, is
 * refused with a two-second alert and the form stays up. Otherwise the request goes out with the
 * session's next request number and the display returns to the buddy list's more-options form;
 * cancel returns there too after clearing the list's busy flag.
 */
package unnamed;

import PelraVik.PMEMIDlet;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Form for adding a contact to the contact list by user name.
 */
public final class AddBuddyScreen implements CommandListener {

    private PMEMIDlet midlet;
    private Display display;
    public Form addBuddyForm;
    private TextField usernameField;

    public ChatSession owner;
    private Command addCommand = new Command(Localizer.getString("cmd_add"), Command.ITEM, 1);
    private Command cancelCommand = new Command(Localizer.getString("cmd_cancel"), Command.EXIT, 1);

    /**
     * Constructor
     * @param _midlet the running midlet
     * @param _owner the chat session that sends the request
     */
    public AddBuddyScreen(PMEMIDlet _midlet, ChatSession _owner) {
        this.midlet = _midlet;
        this.owner = _owner;

        addBuddyForm = new Form(Localizer.getString("str_add_buddy"));

        // The label is the localized user-name text plus a colon, and entry is capped at 100
        // characters.
        usernameField = new TextField(new StringBuffer().append(Localizer.getString("str_username")).append(":").toString(), "", 100, TextField.ANY);
        addBuddyForm.append(usernameField);

        addBuddyForm.addCommand(cancelCommand);
        addBuddyForm.addCommand(addCommand);
        addBuddyForm.setCommandListener(this);

        display = Display.getDisplay(midlet);
        Display.getDisplay(midlet).setCurrentItem(this.usernameField);
        display.setCurrent(addBuddyForm);
    }

    public final void commandAction(Command c, Displayable disp) {

        if (c == addCommand) {//add
            String id = usernameField.getString();
            
            if (id.equalsIgnoreCase(AppController.userId)) { // the user is adding him/herself
                AppController.showAlert(Localizer.getString("err_str"), Localizer.getString("cant_add_yourself"), 2000, AlertType.INFO);
                return;
            }
            
            if (owner.buddyList.offlineBuddies.contains(id) || owner.buddyList.onlineBuddies.contains(id)) {// check whether that contact is already on list
                AppController.showAlert(Localizer.getString("err_str"), Localizer.getString("user_already_contact"), 2000, AlertType.INFO);
                return;
            }

            // The post-increment sends the current counter value and advances it, so the next
            // request gets a new number. Unlike cancel, this path leaves the busy and
            // mainListActive flags as they are.
            owner.sendMessage(BuddyXmlBuilder.buildAddBuddyRequest(usernameField.getString(),owner.requestCounter++));
            display.setCurrent(owner.buddyList.moreOptionsForm);
        }

        if (c == cancelCommand) {//cancel
            // Clearing busy and reactivating the main list hands control back to the buddy list
            // screen.
            owner.buddyList.busy = false;
            owner.buddyList.mainListActive = true;
            display.setCurrent(owner.buddyList.moreOptionsForm);
        }
    }
}

/*
 * Shows one message on a form with a single OK command, and the constructor puts it on screen at
 * once. OK clears the buddy list's busy flag, marks the main list active and refreshes the buddy
 * lists.
 */
package unnamed;

import PelraVik.PMEMIDlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * Shows an add-buddy result or failure, with OK back to the buddy list.
 */
public final class AlreadyBuddyForm implements CommandListener
{

    private PMEMIDlet midlet;
    private Display display;
    public Form form;
    public ChatSession client;
    private StringItem infoItem;
    private Command okCommand;

    public AlreadyBuddyForm(PMEMIDlet midletParent, String text, String title, ChatSession m)
    {
        okCommand = new Command(Localizer.getString("cmd_ok"), Command.OK, 1);
        client = m;
        midlet = midletParent;
        form = new Form(title);
        infoItem = new StringItem("", text);
        form.append(infoItem);
        form.addCommand(okCommand);
        form.setCommandListener(this);
        display = Display.getDisplay(midlet);
        // The form is shown from the constructor, so creating the object is enough to display it.
        display.setCurrent(form);
    }

    public final void commandAction(Command cmd, Displayable disp)
    {
        // OK is the only command added, so any other command is ignored.
        if (cmd == okCommand)
        {
            // refreshBuddyLists shows the buddy list again while mainListActive is set.
            client.buddyList.busy = false;
            client.buddyList.mainListActive = true;
            client.buddyList.refreshBuddyLists();
        }
    }
}

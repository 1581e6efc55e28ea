package unnamed;

import PelraVik.PMEMIDlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * Asks the user whether to allow a buddy request and sends the answer through the session.
 */
public final class BuddyRequestForm implements CommandListener
{

    private PMEMIDlet midlet;
    private Display display;
    public Form form;
    public String buddyName;
    public ChatSession client;
    private StringItem infoItem;
    private Command acceptCommand;
    private Command rejectCommand;

    public BuddyRequestForm(PMEMIDlet midletParent, String fromBuddy, String toBuddy, ChatSession m)
    {
        // Types 8 and 7 are MIDP Command.ITEM and Command.EXIT, both at priority 1.
        acceptCommand = new Command(Localizer.getString("cmd_accept"), 8, 1);
        rejectCommand = new Command(Localizer.getString("cmd_reject"), 7, 1);
        client = m;
        form = new Form(Localizer.getString("str_allow_buddy"));
        // The reply is addressed to toBuddy, while the prompt text names fromBuddy.
        buddyName = toBuddy;
        midlet = midletParent;
        infoItem = new StringItem("", (new StringBuffer()).append(fromBuddy).append(Localizer.getString("info_bud_add_conf")).toString());
        form.append(infoItem);
        form.addCommand(acceptCommand);
        form.addCommand(rejectCommand);
        form.setCommandListener(this);
        display = Display.getDisplay(midlet);
        // The form is shown at once, on construction.
        display.setCurrent(form);
    }

    public final void commandAction(Command cmd, Displayable disp)
    {
        if (cmd == acceptCommand)
        {
            String allowBuddd = BuddyXmlBuilder.buildAllowBuddyResponse(buddyName, true);
            client.sendMessage(allowBuddd);
            // Both answers mark the buddy list dirty before refreshing it.
            client.buddyList.mainListActive = true;
            client.buddyList.refreshBuddyLists();
        }
        if (cmd == rejectCommand)
        {
            String rejectBuddy = BuddyXmlBuilder.buildAllowBuddyResponse(buddyName, false);
            client.sendMessage(rejectBuddy);
            client.buddyList.mainListActive = true;
            client.buddyList.refreshBuddyLists();
        }
    }
}

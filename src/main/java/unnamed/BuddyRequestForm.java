/*
 * Shows a form that asks the user to accept or reject a buddy request and makes it the current
 * screen as soon as it is built. The prompt text is built from fromBuddy. Either command sends an
 * allow-buddy response for buddyName through the chat session, true for accept and false for
 * reject. It then sets mainListActive on the session's buddy list and refreshes the lists.
 */
package unnamed;

import PelraVik.PMEMIDlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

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

    public BuddyRequestForm(PMEMIDlet midletParent, String fromBuddy, String toBuddy, ChatSession session)
    {
        acceptCommand = new Command(Localizer.getString("cmd_accept"), Command.ITEM, 1);
        rejectCommand = new Command(Localizer.getString("cmd_reject"), Command.EXIT, 1);
        client = session;
        form = new Form(Localizer.getString("str_allow_buddy"));
        // The response is addressed to toBuddy, while the prompt shown to the user names
        // fromBuddy, so callers must pass the two in that order.
        buddyName = toBuddy;
        midlet = midletParent;
        infoItem = new StringItem("", (new StringBuffer()).append(fromBuddy).append(Localizer.getString("info_bud_add_conf")).toString());
        form.append(infoItem);
        form.addCommand(acceptCommand);
        form.addCommand(rejectCommand);
        form.setCommandListener(this);
        display = Display.getDisplay(midlet);
        display.setCurrent(form);
    }

    public final void commandAction(Command cmd, Displayable disp)
    {
        // Other commands fall through both checks and do nothing, so the form stays on screen.
        if (cmd == acceptCommand)
        {
            client.sendMessage(BuddyXmlBuilder.buildAllowBuddyResponse(buddyName, true));
            // The flag is set before refreshBuddyLists so the refresh already sees it.
            client.buddyList.mainListActive = true;
            client.buddyList.refreshBuddyLists();
        }
        if (cmd == rejectCommand)
        {
            client.sendMessage(BuddyXmlBuilder.buildAllowBuddyResponse(buddyName, false));
            client.buddyList.mainListActive = true;
            client.buddyList.refreshBuddyLists();
        }
    }
}

/*
 * Builds the voice box screens: a main menu that opens three folders (Inbox, Sent, Saved), a
 * per-user filtered view, a tag-and-description edit form and a details form, all sharing this
 * object as their CommandListener. Each folder is loaded by opening a RecordCache on its store
 * name into the shared archive field, so archive holds whichever folder was opened last. Folder
 * list rows are built in archive.entries order, which lets a row index double as an archive index.
 * The filtered view instead lists archive.pendingQueue, and archiveIndex maps its rows back to
 * entries by record id. commandAction dispatches every command to the play, delete, save and view
 * methods, which also share the scratch fields count, selectedIndex and currentMessage.
 */
package unnamed;

import PelraVik.PMEMIDlet;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Serves as the CommandListener for every form it creates, so commandAction receives commands from
 * the menu, folder, filtered, edit and details forms alike and tells them apart by the Displayable
 * passed in.
 */
public final class VoiceBoxScreens implements CommandListener 
{
	/**
	 * Main menu form. It is shown by the constructor and dropped when Back is pressed on it.
	 */
	private Form voiceBoxForm = null;
	/**
	 * The three folder forms are created on first opening and set to null on Back. The next
	 * opening therefore rebuilds the form together with its list.
	 */
	public Form inboxForm = null;
	public Form sentForm = null;
	public Form savedForm = null;
	/**
	 * Created once and reused: showDetails empties it with deleteAll before appending the items of
	 * the newly selected message.
	 */
	private Form detailsForm = null;
	private Image inboxIcon, sentIcon, savedIcon,heardIcon, unheardIcon;
	private Image playIcon = null, deleteIcon = null, saveIcon = null, viewIcon = null;
	private Displayable parentScreen = null;
	private Display display = null;
	private PMEMIDlet midlet = null;
	/**
	 * Several commands share a label but are separate objects, because commandAction dispatches on
	 * object identity. playCommand, playSentCommand and playSavedCommand all read as Play, yet
	 * each routes to a different folder's play method.
	 */
	private Command backCommand, selectCommand, saveCommand, saveSentCommand, playCommand, playSavedCommand, playSentCommand, deleteInboxCommand, deleteSentCommand, deleteSavedCommand, deleteAllCommand, viewDetailsCommand;
	/**
	 * currentList tracks the list whose selection updateMessage uses. It is set when a folder or
	 * the filtered view is built, and cleared on Back from a folder.
	 */
	private ItemList mainList, inboxList, sentList, savedList, viewByUserList, currentList;
	/**
	 * viewByUserForm is replaced on every viewByUser call. editForm is built once and reused for
	 * every tag save.
	 */
	private Form viewByUserForm, editForm = new Form("");
	private Command saveTagCommand;
	/**
	 * The description field accepts up to 100 characters. tagField, created in the constructor,
	 * accepts 10.
	 */
	private TextField tagField, descriptionField = new TextField(Localizer.getString("str_desc"), "", 100, TextField.ANY);
	/**
	 * Store of the folder opened last. Its entries order matches the rows of that folder's list,
	 * and pendingQueue holds the messages matched by viewByUser.
	 */
	public RecordCache archive = null;
	/**
	 * Scratch reference overwritten by every row-building loop. Its value outside a method carries
	 * no meaning.
	 */
	public VoiceBoxMessage currentMessage = null;
	/**
	 * inboxMode is true after Inbox is opened and false after Sent; opening Saved leaves it
	 * unchanged. The filteredFrom* flags are set by viewByUser from the form it was opened on, at
	 * most one of them is true, and they are cleared when the filtered view is left; while one is
	 * set, save and delete act on the filtered list's selection.
	 */
	private boolean inboxMode = true, filteredFromInbox = false, filteredFromSent = false, filteredFromSaved = false;
	public PlayerScreen playScreen = null;
	/**
	 * Shared scratch values reused by most methods, so no method relies on values left in them by
	 * another.
	 */
	private int count, selectedIndex;
	/**
	 * Builds the commands and the edit form, loads the icons, fills the main menu and immediately
	 * shows it. Errors are only printed, so a failure leaves the object partly built.
	 */
	public VoiceBoxScreens (PMEMIDlet parent, Displayable parentScreen)
	{
		new Command(Localizer.getString("cmd_ok"), Command.ITEM, 1);
		new TextField("Enter User name:", "", 20, TextField.ANY);
		tagField =new TextField(Localizer.getString("str_tag"), "", 10, TextField.ANY);
		StringItem dFormTitle = new StringItem(null, null);
		try
		{
			midlet = parent;
			this.parentScreen = parentScreen;
			voiceBoxForm = new Form(Localizer.getString("cmd_vbbox"));
			selectCommand = new Command(Localizer.getString("cmd_sel"), Command.ITEM, 2);
			backCommand = new Command(Localizer.getString("cmd_bak"), Command.BACK, 0);
			deleteInboxCommand = new Command(Localizer.getString("cmd_delete"), Command.ITEM, 2);
			saveCommand = new Command(Localizer.getString("cmd_save"), Command.ITEM, 2);
			playCommand = new Command(Localizer.getString("cmd_play"), Command.ITEM, 0);
			playSavedCommand = new Command(Localizer.getString("cmd_play"), Command.ITEM, 0);
			playSentCommand = new Command(Localizer.getString("cmd_play"), Command.ITEM, 0);
			saveTagCommand = new Command(Localizer.getString("cmd_save"), Command.ITEM, 1);
			deleteSentCommand = new Command(Localizer.getString("cmd_delete"), Command.ITEM, 2);
			deleteSavedCommand = new Command(Localizer.getString("cmd_delete"), Command.ITEM, 2);
			saveSentCommand = new Command(Localizer.getString("cmd_save"), Command.ITEM, 1);
			viewDetailsCommand = new Command(Localizer.getString("cmd_view"), Command.ITEM, 2);
			detailsForm = new Form(Localizer.getString("str_details"));
			editForm.append(tagField);
			editForm.append(descriptionField);
			editForm.addCommand(saveTagCommand);
			editForm.addCommand(backCommand);
			editForm.setCommandListener(this);
			// The images load in one try block. If one load throws, that icon and every later one
			// in the block stay null.
			try
			{
				playIcon = Image.createImage("/play.png");
				deleteIcon = Image.createImage("/delete.png");
				saveIcon = Image.createImage("/save.png");
				Image im = Image.createImage("/view-by-user.png");
				viewIcon = Image.createImage("/view.png");
				inboxIcon = Image.createImage("/vbinbox.png");
				sentIcon = Image.createImage("/vbsentitems.png");
				savedIcon = Image.createImage("/vbsaveditems.png");
				heardIcon = Image.createImage("/vbheard.png");
				unheardIcon = Image.createImage("/vbunheard.png");
			}
			catch(IOException io)
			{
				io.printStackTrace();
			}
			// The menu's Select command leads to the selectCommand branch of commandAction, which
			// reads mainList's selected index.
			voiceBoxForm.addCommand(selectCommand);
			voiceBoxForm.addCommand(backCommand);
			if(mainList == null)
			{
				mainList = new ItemList(voiceBoxForm.getWidth(), voiceBoxForm.getHeight(), false, null, 0, this);
			}
			// The order of addition makes row 0 Inbox, row 1 Sent and row 2 Saved, the selection
			// values the selectCommand branch tests.
			mainList.addItem(inboxIcon, Localizer.getString("str_inbox"));
			mainList.addItem(sentIcon, Localizer.getString("str_sent"));
			mainList.addItem(savedIcon, Localizer.getString("str_saved"));
			voiceBoxForm.append(mainList);
			voiceBoxForm.setCommandListener(this);
			display = Display.getDisplay(midlet);
			display.setCurrent(voiceBoxForm);
		}
		catch(OutOfMemoryError mem)
		{
			mem.printStackTrace();
		}
		catch(Exception x)
		{
			x.printStackTrace();
		}
	}
	
	/**
	 * Deletes the selected inbox message from the store and rebuilds the inbox rows from the
	 * remaining entries. In the filtered view, the filtered row is first mapped to its archive
	 * index by record id, and deleteSelected then drops that row from the filtered list.
	 */
	public final void deleteFromInbox()
	{
		try
		{
			// The filtered view's rows index pendingQueue, not entries. Using its selection
			// directly would remove a different archive entry.
			selectedIndex = filteredFromInbox ? archiveIndex(viewByUserList.getSelectedIndex()) : inboxList.getSelectedIndex();
			archive.removeEntryAt(selectedIndex);
			inboxList.clearItems();
			// Rows are rebuilt from scratch rather than removed one by one, which keeps row i
			// equal to archive.entries element i.
			count = archive.entries.size();
			for(int i = 0; i < count; i++)
			{
				currentMessage = (VoiceBoxMessage)archive.entries.elementAt(i);
				if(currentMessage != null)
				{
					// Read messages get the heard icon. The label shows the time when the message
					// date equals AppController.dateText and the date otherwise, so "12:05 user1"
					// or "<date> user1". viewByUser relies on the user name following the last
					// space.
					if(currentMessage.read == true)
					{
						if(AppController.dateText.equals(currentMessage.date))
							inboxList.addItem(heardIcon, currentMessage.time + " " + currentMessage.user);
						else
							inboxList.addItem(heardIcon, currentMessage.date + " " + currentMessage.user);
					}
					else
					{
						if(AppController.dateText.equals(currentMessage.date))
							inboxList.addItem(unheardIcon, currentMessage.time + " " + currentMessage.user);
						else
							inboxList.addItem(unheardIcon, currentMessage.date + " " + currentMessage.user);					
					}
				}
			}
			if(filteredFromInbox == false)
			{
				// After the deletion the same row index is selected again, which now points at the
				// entry that followed the deleted one.
				inboxList.selectItem(selectedIndex);
				inboxList.refresh();
			}
			else
				deleteSelected();
		}
		catch(Exception x)
		{
			x.printStackTrace();
		}
		catch(OutOfMemoryError mem)
		{
			mem.printStackTrace();
		}
	}

	/**
	 * Same flow as deleteFromInbox for the Sent store. Rows always use the sent icon with time or
	 * date plus the user name.
	 */
	public final void deleteFromSent()
	{
		try
		{
			selectedIndex = filteredFromSent ? archiveIndex(viewByUserList.getSelectedIndex()) : sentList.getSelectedIndex();
			// archiveIndex returns -1 when the record id is no longer in entries, and this guard
			// then skips the removal.
			if(selectedIndex >= 0)
			{
				archive.removeEntryAt(selectedIndex);
				sentList.clearItems();
				count = archive.entries.size();
				for(int i = 0; i < count; i++)
				{
					currentMessage = (VoiceBoxMessage)archive.entries.elementAt(i);
					if(AppController.dateText.equals(currentMessage.date))
						sentList.addItem(sentIcon, currentMessage.time + " " + currentMessage.user);
					else
						sentList.addItem(sentIcon, currentMessage.date + " " + currentMessage.user);
				}
				if(filteredFromSent == false)
				{
					sentList.selectItem(selectedIndex);
					sentList.refresh();
					// The Sent form is shown again explicitly after the rebuild.
					display.setCurrent(sentForm);
				}
				else
					deleteSelected();
			}
		}
		catch(Exception x)
		{
			x.printStackTrace();
		}
		catch(OutOfMemoryError mem)
		{
			mem.printStackTrace();
		}
	}
	
	/**
	 * Same flow for the Saved store. Its rows read "user-tag", the form viewByUser splits at the
	 * first '-'.
	 */
	public final void deleteFromSaved()
	{
		try
		{
			selectedIndex = filteredFromSaved ? archiveIndex(viewByUserList.getSelectedIndex()) : savedList.getSelectedIndex();
			if(selectedIndex >= 0)
			{
				archive.removeEntryAt(selectedIndex);
				savedList.clearItems();
				count = archive.entries.size();
				for(int i = 0; i < count; i++)
				{
					currentMessage = (VoiceBoxMessage)archive.entries.elementAt(i);
					savedList.addItem(savedIcon, currentMessage.user + "-" + currentMessage.tag);
				}
				if(filteredFromSaved == false)
				{
					savedList.refresh();
					display.setCurrent(savedForm);
				}
				else
					deleteSelected();
			}
		}
		catch(Exception x)
		{
			x.printStackTrace();
		}
		catch(OutOfMemoryError mem)
		{
			mem.printStackTrace();
		}
	}
	
	
	/**
	 * Plays the selected inbox message. It marks the message read, writes it back to the store and
	 * rebuilds the rows so the icon switches to heard, then opens a PlayerScreen on the message.
	 * From the filtered view the message is taken from pendingQueue instead.
	 */
	public final void playInbox(Displayable d)
	{
		try
		{
			VoiceBoxMessage playMessage = null;
			if(d != viewByUserForm)
			{
				selectedIndex = inboxList.getSelectedIndex();
				// With no selection nothing plays. The check on the next line is therefore always
				// true once reached.
				if(selectedIndex < 0)
					return;
				if(selectedIndex >= 0)
				{
					count = archive.entries.size();
					if(count == 0)
						return;
					if(selectedIndex < count)
					{
						playMessage = (VoiceBoxMessage)archive.entries.elementAt(selectedIndex);
						playMessage.read = true;
						// The read flag is persisted through updateEntry using the archive index,
						// which equals the list row here.
						archive.updateEntry(selectedIndex, playMessage);
					}
					inboxList.clearItems();
					for (int i = 0; i < count; i++)
					{
						currentMessage = (VoiceBoxMessage) archive.entries.elementAt(i);
						if(currentMessage.read == true)
						{
							if(AppController.dateText.equals(currentMessage.date))
								inboxList.addItem(heardIcon, currentMessage.time + " " + currentMessage.user);
							else
								inboxList.addItem(heardIcon, currentMessage.date + " " + currentMessage.user);
						}
						else
						{
							if(AppController.dateText.equals(currentMessage.date))
								inboxList.addItem(unheardIcon, currentMessage.time + " " + currentMessage.user);
							else
								inboxList.addItem(unheardIcon, currentMessage.date + " " + currentMessage.user);							
						}
					}
				}
				// When the selection equals the new row count, row 1 is selected.
				if (selectedIndex == inboxList.items.size())
					inboxList.selectItem(1);
			}
			else
			{
				selectedIndex = viewByUserList.getSelectedIndex();
				if(selectedIndex < 0)
					return;
				// In the filtered view the row indexes pendingQueue. The write-back passes -1 in
				// place of an archive index.
				playMessage = (VoiceBoxMessage)archive.pendingQueue.elementAt(selectedIndex);
				playMessage.read = true;
				archive.updateEntry(-1, playMessage);
			}
			if(playScreen != null)
				playScreen = null;		
			// The link handler is marked busy before the player is created. PlayerScreen receives
			// this object and the current screen, and its last argument is true only here, false
			// in playSent and playSaved.
			midlet.mainController.peerSession.linkHandler.busy = true;
			playScreen = new PlayerScreen(midlet, midlet.mainController.peerSession, playMessage, true, this, display.getCurrent(), true);
			if (currentMessage != null)
			{
				currentMessage = null;
			}
		}
		catch(OutOfMemoryError e)
		{
			AppController.showAlert("mem err", "Play fr inbox", Alert.FOREVER, AlertType.ERROR);
			try {
				// Both error paths show an alert that never times out, then sleep 10000 ms, ten
				// seconds, on the thread that delivered the command.
				Thread.sleep(10000);
			} catch (InterruptedException ie) {

				ie.printStackTrace();
			}
		}
		catch(Exception x)
		{
			AppController.showAlert("Exc", "PLay fr in", Alert.FOREVER, AlertType.ERROR);
			try {
				Thread.sleep(10000);
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			}
			return;
		}
	}
	
	/**
	 * Plays the selected sent message, from pendingQueue in the filtered view or from entries
	 * otherwise. Unlike the inbox and saved variants, it does not mark the message read.
	 */
	public final void playSent(Displayable d)
	{
		try
		{
			VoiceBoxMessage playMessage = null;
			if(d == viewByUserForm)
			{
				selectedIndex = viewByUserList.getSelectedIndex();
				if(selectedIndex >= 0)
				{
					count = archive.pendingQueue.size();
					if(count == 0)
						return;
					if(selectedIndex < count)
						playMessage = (VoiceBoxMessage)archive.pendingQueue.elementAt(selectedIndex);
				}
			}
			else
			{
				selectedIndex = sentList.getSelectedIndex();
				if(selectedIndex >= 0)
				{
					count = archive.entries.size();
					if(count == 0)
						return;
					if(selectedIndex < count)
						playMessage = (VoiceBoxMessage)archive.entries.elementAt(selectedIndex);
					// Sent rows are rebuilt from entries in store order after the message is
					// picked, so the row-to-index mapping stays intact.
					sentList.clearItems();
					for (int i = 0; i < count; i++)
					{
						currentMessage = (VoiceBoxMessage) archive.entries.elementAt(i);
						if(AppController.dateText.equals(currentMessage.date))
							sentList.addItem(sentIcon, currentMessage.time + " " + currentMessage.user);
						else
							sentList.addItem(sentIcon, currentMessage.date + " " + currentMessage.user);
					}
				}
			}
			
			if(playScreen != null)
				playScreen = null;		
			midlet.mainController.peerSession.linkHandler.busy = true;
			playScreen = new PlayerScreen(midlet, midlet.mainController.peerSession, playMessage, true, this, display.getCurrent(), false);
			if(currentMessage != null)
				currentMessage = null;
		}
		catch(OutOfMemoryError mem)
		{
			mem.printStackTrace();
		}
		catch(Exception x)
		{
			x.printStackTrace();
		}
	}
	
	/**
	 * Plays the selected saved message, marking it read in both branches. Saved rows carry no read
	 * icon, so the rebuilt rows look the same as before.
	 */
	public final void playSaved(Displayable d)
	{
		try
		{
			VoiceBoxMessage playMessage = null;
			if(d == viewByUserForm)
			{
				selectedIndex = viewByUserList.getSelectedIndex();
				if(selectedIndex >= 0)
				{
					count = archive.pendingQueue.size();
					if(count == 0)
						return;
					if(selectedIndex < count)
					{
						playMessage = (VoiceBoxMessage)archive.pendingQueue.elementAt(selectedIndex);
						playMessage.read = true;
						// A filtered saved message is written back with -1, as in playInbox.
						archive.updateEntry(-1, playMessage);
					}
				}
			}
			else
			{
				selectedIndex = savedList.getSelectedIndex();
				if(selectedIndex >= 0)
				{
					count = archive.entries.size();
					if(count == 0)
						return;
					if(selectedIndex < count)
					{
						playMessage = (VoiceBoxMessage)archive.entries.elementAt(selectedIndex);
						playMessage.read = true;
						archive.updateEntry(selectedIndex, playMessage);
					}
					savedList.clearItems();
					for (int i = 0; i < count; i++)
					{
						currentMessage = (VoiceBoxMessage) archive.entries.elementAt(i);
						savedList.addItem(savedIcon, currentMessage.user + "-" + currentMessage.tag);
					}
				}
			}
			if(playScreen != null)
				playScreen = null;
			if(currentMessage != null)
				currentMessage = null;
			midlet.mainController.peerSession.linkHandler.busy = true;
			playScreen = new PlayerScreen(midlet, midlet.mainController.peerSession, playMessage, true, this, display.getCurrent(), false);
		}
		catch(Exception x)
		{
			x.printStackTrace();
		}
		catch(OutOfMemoryError mem)
		{
			mem.printStackTrace();
		}
	}
	
	/**
	 * Opens the tag form for the selected message of the Inbox or the Sent folder, chosen by
	 * inboxMode. It does nothing when that folder's list has no selection, even if the command
	 * came from the filtered view.
	 */
	public final void openEditForm()
	{
		try
		{
			if(inboxMode == false)
			{
				if(sentList.getSelectedIndex() >= 0)
					showEditForm();
				return;
				
			}
			if(inboxList.getSelectedIndex() < 0)
				return;
			showEditForm();
		}
		catch(Exception x)
		{
			x.printStackTrace();
		}
		catch(OutOfMemoryError mem)
		{
			mem.printStackTrace();
		}
	}
	
	/**
	 * Fills detailsForm with the user, date and time, tag and description of the selected saved
	 * message and shows it, adding Play and Back.
	 */
	public final void showDetails()
	{
		try{
		// count starts at 0, so with no selection or an empty store the block below is skipped and
		// the current screen stays.
		count = 0;
		Item nameItem = null, tagItem = null, descriptionItem = null;
		StringItem dateTimeItem = null;
		VoiceBoxMessage m = null;
	    selectedIndex = savedList.getSelectedIndex();
	    if(selectedIndex >= 0)
	    {
	    	count = archive.entries.size();
	    	if(count == 0)
	    	return;
		    if(selectedIndex < count)
		    {
				m = (VoiceBoxMessage)archive.entries.elementAt(selectedIndex);
				nameItem = new StringItem(Localizer.getString("str_sr_name") + ":", m.user);
				// The leading "\n" in each label after the first places the fields on separate
				// lines. The items are appended in the order name, date and time, tag,
				// description.
				tagItem = new StringItem("\n" + Localizer.getString("str_tag") + ":", m.tag);
				descriptionItem = new StringItem("\n" + Localizer.getString("str_desc") + ":", m.description);
				dateTimeItem = new StringItem("\n " + Localizer.getString("str_date&time"), m.date + " " + m.time);    		    	
		    }
	    }
	    if(count > 0)
	    {
    		detailsForm.deleteAll();
    		nameItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
    		tagItem.setLayout(Item.LAYOUT_EXPAND | Item.LAYOUT_NEWLINE_AFTER);
    		descriptionItem.setLayout(Item.LAYOUT_EXPAND | Item.LAYOUT_NEWLINE_AFTER);
    		detailsForm.append(nameItem);
    		detailsForm.append(dateTimeItem);
    		detailsForm.append(tagItem);
    		detailsForm.append(descriptionItem);
    		detailsForm.addCommand(playSavedCommand);
    		detailsForm.addCommand(backCommand);
    		detailsForm.setCommandListener(this);
    		display.setCurrent(detailsForm);
	    }
		}
		catch(Exception x)
		{
			x.printStackTrace();
		}
		catch(OutOfMemoryError mem)
		{
			mem.printStackTrace();
		}
	}

	/**
	 * Builds a new filtered form listing only messages whose user matches the selected row's user,
	 * ignoring case. It queues them into archive.pendingQueue, sets the filteredFrom* flag of the
	 * originating folder and adds that folder's play and delete commands.
	 */
	public final void viewByUser(Displayable d)
	{
		viewByUserForm = new Form(Localizer.getString("cmd_viewByUser"));
		try{
			String selectedLabel = null;
			if(d == inboxForm)
				selectedLabel = inboxList.getSelectedLabel();
			if(d == sentForm)
				selectedLabel = sentList.getSelectedLabel();
			if(d == savedForm)
				selectedLabel = savedList.getSelectedLabel();
			// The user name is the text after the last space, or for Saved the text before the
			// first '-'. For example, "12:05 user1" gives index 5 and the name "user1".
			selectedIndex = (d == savedForm) ? selectedLabel.indexOf('-') : selectedLabel.lastIndexOf(' ');
			String username;
			if(d == savedForm) // saved labels read "user-tag", the other lists end with the user name
				username = selectedLabel.substring(0, selectedIndex);
			else
				username = selectedLabel.substring(selectedIndex + 1);
			// Scans archive.entries from the last element to the first, queuing each match after
			// the queue is cleared.
			int i = archive.entries.size() - 1;
			archive.clearQueue();
			while(i >= 0)
			{
				currentMessage = (VoiceBoxMessage)archive.entries.elementAt(i);
				if(currentMessage.user.equalsIgnoreCase(username))
					archive.queueEntry(currentMessage);
				i--;
			}
			try{
				// Empties the previous action vector before a new one is built for the filtered
				// list.
				if(entries != null)
				{
					if(entries.size() > 0)
					{
						while (entries.size() > 0)
						{
							entries.elementAt(0);
							entries.removeElementAt(0);
						}
					}
					entries = null;
				}
				entries = new Vector();
				if(selectedEntry != null)
					selectedEntry = null;
				// The three action images are Play, Save and Delete for the filtered list.
				selectedEntry = new LabeledImage(playIcon, Localizer.getString("cmd_play"));
				entries.addElement(selectedEntry);
				selectedEntry = new LabeledImage(saveIcon, Localizer.getString("cmd_save"));
				entries.addElement(selectedEntry);
				selectedEntry = new LabeledImage(deleteIcon, Localizer.getString("cmd_delete"));
				entries.addElement(selectedEntry);
				// caller is 1 for Inbox, 2 for Sent and 3 for Saved, the same codes passed when
				// the folder lists are built. The main menu uses 0.
				int caller = 0;
				if(d == inboxForm)
					caller = 1;
				if(d == sentForm)
					caller = 2;
				if(d == savedForm)
					caller = 3;
				viewByUserList = new ItemList(viewByUserForm.getWidth(), viewByUserForm.getHeight(), true, entries, caller, this);
				currentList = viewByUserList;
				// Save is added for every origin and removed again below for the Saved folder,
				// whose messages are already saved.
				viewByUserForm.addCommand(saveCommand);
				viewByUserForm.addCommand(backCommand);
				
				viewByUserForm.append(viewByUserList);
				viewByUserForm.setCommandListener(this);
			}
			catch(Exception x)
			{
				x.printStackTrace();
			}
			// An empty user name shows an alert and returns. The filtered form has been built by
			// now but is not shown.
			if(username == null || username.equals(""))
			{
				AppController.showAlert("", Localizer.getString("str_no usr_sel"), Alert.FOREVER, AlertType.ERROR);
				return;
			}
			// The filteredFrom* flags and the play and delete commands are set only inside the
			// loop. With no queued message, the form shows without them.
			count = archive.pendingQueue.size();
			if(count > 0 && viewByUserList != null)
				viewByUserList.clearItems();
			for(int j = 0; j < count; j++)
			{
				currentMessage = (VoiceBoxMessage)archive.pendingQueue.elementAt(j);
				if(currentMessage.user.equalsIgnoreCase(username))
				{
					if(d == inboxForm)
					{
						try{
							filteredFromInbox = true;
							filteredFromSaved = false;
							filteredFromSent = false;
							if(currentMessage.read == true)
							{
								if(AppController.dateText.equals(currentMessage.date))
									viewByUserList.addItem(heardIcon, currentMessage.time + " " + currentMessage.user);
								else
									viewByUserList.addItem(heardIcon, currentMessage.date + " " + currentMessage.user);
							}
							else
							{
								if(AppController.dateText.equals(currentMessage.date))
									viewByUserList.addItem(unheardIcon, currentMessage.time + " " + currentMessage.user);
								else
									viewByUserList.addItem(unheardIcon, currentMessage.date + " " + currentMessage.user);
							}
							// This sits inside the loop. Form.addCommand ignores a command the
							// form already holds, so each command ends up added once.
							viewByUserForm.addCommand(playCommand);
							viewByUserForm.addCommand(deleteInboxCommand);
						}
						catch(Exception x)
						{
							x.printStackTrace();
						}
					}
					if(d == sentForm)
					{
						filteredFromSent = true;
						filteredFromSaved = false;
						filteredFromInbox = false;
						if(AppController.dateText.equals(currentMessage.date))
							viewByUserList.addItem(sentIcon, currentMessage.time + " " + currentMessage.user);
						else
							viewByUserList.addItem(sentIcon, currentMessage.date + " " + currentMessage.user);
						viewByUserForm.addCommand(playSentCommand);
						viewByUserForm.addCommand(deleteSentCommand);
					}
					if(d == savedForm)
					{
						filteredFromSaved = true;
						filteredFromInbox = false;
						filteredFromSent = false;
						viewByUserList.addItem(savedIcon, currentMessage.user + "-" + currentMessage.tag);
						viewByUserForm.addCommand(playSavedCommand);
						viewByUserForm.removeCommand(saveCommand);
						viewByUserForm.addCommand(deleteSavedCommand);
					}
				}
			}
			display.setCurrent(viewByUserForm);
		}
		catch(Exception x)
		{
			x.printStackTrace();
		}
		catch(OutOfMemoryError mem)
		{
			mem.printStackTrace();
		}
	}
	
	/**
	 * Dispatches on the command object. Every command is a distinct object, so at most one branch
	 * matches, although the tests are separate if statements.
	 */
	public final void commandAction(Command c, Displayable d)
	{
		if(c == backCommand)
		{
			try{
				// Leaving the voice box drops the lists, folder forms, icons and player so they
				// can be collected, then returns to the screen given to the constructor.
				if(d == voiceBoxForm)
				{
					currentList = null;
					inboxList = null;
					mainList = null;
					savedList = null;
					sentList = null;
					viewByUserList = null;
					playScreen = null;
					deleteIcon = null;
					entries = null;
					inboxIcon = null;
					inboxForm = null;
					voiceBoxForm = null;					
					selectedEntry = null;
					playIcon = null;
					saveIcon = null;
					savedIcon = null;
					viewIcon = null;
					display.setCurrent(parentScreen);
				}
				else if(d == inboxForm)
				{
					// Dropping both the list and the form makes the next Inbox opening create them
					// again with fresh rows.
					if(inboxList != null)
						inboxList = null;
					if(inboxForm != null)
						inboxForm = null;
					if(playScreen != null)
						playScreen = null;
					if(entries != null)
						entries = null;
					if(currentList != null)
						currentList = null;
					display.setCurrent(voiceBoxForm);
				}
				else if(d == editForm)
				{
					// Back from the edit form clears the Inbox and Sent filter flags and returns
					// to the folder form, not to the filtered view.
					filteredFromInbox = filteredFromSent = false;
					if(inboxMode)
						display.setCurrent(inboxForm);
					else 
						display.setCurrent(sentForm);
				}
				else if(d == sentForm)
				{
					if(sentList != null)
						sentList = null;
					if(sentForm != null)
						sentForm = null;
					if(playScreen != null)
						playScreen = null;
					if(entries != null)
						entries = null;
					if(currentList != null)
						currentList = null;
					display.setCurrent(voiceBoxForm);
				}
				else if(d == savedForm)
				{
					if(savedList != null)
						savedList = null;
					if(savedForm != null)
						savedForm = null;
					if(playScreen != null)
						playScreen = null;
					if(entries != null)
						entries = null;
					if(currentList != null)
						currentList = null;
					display.setCurrent(voiceBoxForm);
				}
				else if(d == detailsForm)
					display.setCurrent(savedForm);
				else if(d == viewByUserForm)
				{
					// Returns to the form the filtered view was opened from, chosen by the
					// filteredFrom* flag that viewByUser set.
					if(filteredFromInbox)
						display.setCurrent(inboxForm);
					if(filteredFromSent)
						display.setCurrent(sentForm);
					if(filteredFromSaved)
						display.setCurrent(savedForm);
					// Clearing all three flags ends the filtered mode, so later save and delete
					// commands act on the folder list again.
					filteredFromInbox = filteredFromSent = filteredFromSaved = false;
				}
			}
			catch(Exception x)
			{
				x.printStackTrace();
			}
			catch(OutOfMemoryError mem)
			{
				mem.printStackTrace();
			}
		}
		if(c == deleteInboxCommand)
			deleteFromInbox();
		if(c == deleteSentCommand)
			deleteFromSent();
		if(c == deleteSavedCommand)
			deleteFromSaved();
		if(c == deleteAllCommand)
		{
			try{
				count = archive.entries.size();
				for(int i = 0; i < count; i++)
					archive.removeEntryAt(i);
				
			}
			catch(Exception x)
			{
				x.printStackTrace();
			}
			catch(OutOfMemoryError mem)
			{
				mem.printStackTrace();
			}
		}
		if(c == playCommand)
			playInbox(d);
		if(c == playSentCommand)
			playSent(d);
		if(c == playSavedCommand)
			playSaved(d);
		if(c == viewDetailsCommand)
			showDetails();
		if(c == selectCommand)
		{
	        try
	        {
	                // Selection 0, 1 or 2 opens Inbox, Sent or Saved in the order the menu rows
	                // were added.
	                int selection = mainList.getSelectedIndex();
	                if (selection == 0)
	                {
	                        try{
	                        	inboxMode = true;
	                        	archive = null;
	                        	// The store is reopened on every Inbox opening, so entries reflect
	                        	// its current records.
	                        	archive = new RecordCache("VBArchiveIbox", 50);
	                        	if(inboxForm == null)
	                        	{
	                        		inboxForm = new Form(Localizer.getString("str_inbox"));
	    	                        inboxForm.addCommand(playCommand);
	    	                        inboxForm.addCommand(saveCommand);
	    	                        inboxForm.addCommand(deleteInboxCommand);
	    	                        inboxForm.addCommand(backCommand);
	    	                        inboxForm.setCommandListener(this);
	                        	}
	                        	if(selectedEntry != null)
	                                selectedEntry = null;
	                        	// The list is built once per form. On later openings it is only
	                        	// cleared and refilled.
	                        	if(inboxList == null)
	                    	{
	                    		if(entries != null)
	                    		{
	                    			if(entries.size() > 0)
	                    			{
		                    			for (int i = 0; i < entries.size(); i++)
		                    			{
		                    				entries.elementAt(i);
		                    				entries.removeElementAt(i);
		                    			}
	                    			}
	                    			entries = null;
	                    		}
	                    		// Action images passed to the list with caller code 1.
	                    		entries = new Vector();
	                    		selectedEntry = new LabeledImage(playIcon, Localizer.getString("cmd_play"));
	                    		entries.addElement(selectedEntry);
	                    		selectedEntry = new LabeledImage(saveIcon, Localizer.getString("cmd_save"));
	                    		entries.addElement(selectedEntry);
	                    		selectedEntry = new LabeledImage(deleteIcon, Localizer.getString("cmd_delete"));
	                    		entries.addElement(selectedEntry);
	    	                        inboxList = new ItemList(inboxForm.getWidth(), inboxForm.getHeight(), true, entries, 1, this);
	    	                        inboxForm.append(inboxList);
	                    	}
	                    	else
	                    		inboxList.clearItems();
	                        // updateMessage uses currentList's selection, so it must point at the
	                        // list now shown.
	                        currentList = inboxList;
	        				if(archive != null)
	        				{
	        					count = archive.entries.size();
		                    	for (int i = 0; i < count; i++)
		                    	{
		                    		currentMessage = (VoiceBoxMessage) archive.entries.elementAt(i);
		                    	// Entries with no time or date get a row too ("null" for the missing part), so
		                    	// row i stays archive.entries element i.
		                    		if(currentMessage.read == true)
		                    		{
		                    			if(AppController.dateText.equals(currentMessage.date))
											inboxList.addItem(heardIcon, currentMessage.time + " " + currentMessage.user);
			                    		else
			                    			inboxList.addItem(heardIcon, currentMessage.date + " " + currentMessage.user);
		                    		}
		                    		else
		                    		{
		                    			if(AppController.dateText.equals(currentMessage.date))
				                    		inboxList.addItem(unheardIcon, currentMessage.time + " " + currentMessage.user);
				                    	else
				                    		inboxList.addItem(unheardIcon, currentMessage.date + " " + currentMessage.user);
		                    		}
		                    	}
		                    	inboxList.refresh();
	        				}
	                        display.setCurrent(inboxForm);
	                        }
	                        catch(Exception x)
	                        {
	                        	x.printStackTrace();
	                        }
	                }
	                if (selection == 1)
	                {
	                	try
	                	{
	                		// inboxMode false sends the later save and edit-form Back actions to
	                		// the Sent form.
	                		inboxMode = false;
	                		if(sentForm == null)
	                		{
	                			sentForm = new Form(Localizer.getString("str_sent"));
		                        sentForm.addCommand(deleteSentCommand);
		                        sentForm.addCommand(playSentCommand);
		                        sentForm.addCommand(saveSentCommand);
		                        sentForm.addCommand(backCommand);
		                        sentForm.setCommandListener(this);
	                		}
	                		if(selectedEntry != null)
	                            selectedEntry = null;
	                		if(sentList == null)
	                		{
	                			if(entries != null)
	                    		{
	                    			if(entries.size() > 0)
	                    			{
		                    			for (int i = 0; i < entries.size(); i++)
		                    			{
		                    				entries.elementAt(i);
		                    				entries.removeElementAt(i);
		                    			}
	                    			}
	                    			entries = null;
	                    		}
		                		entries = new Vector();
		                		selectedEntry = new LabeledImage(playIcon, Localizer.getString("cmd_play"));
		                		entries.addElement(selectedEntry);
		                		selectedEntry = new LabeledImage(saveIcon, Localizer.getString("cmd_save"));
		                		entries.addElement(selectedEntry);
		                		selectedEntry = new LabeledImage(deleteIcon, Localizer.getString("cmd_delete"));
		                		entries.addElement(selectedEntry);
		                        sentList = new ItemList(sentForm.getWidth(), sentForm.getHeight(), true, entries, 2, this);
		                        sentForm.append(sentList);
	                		}
	                		else
	                			sentList.clearItems();
	    	                currentList = sentList;
	    	                archive = null;
	    	                // Unlike Inbox, Sent builds its list before reopening its store. The
	    	                // rows are still filled only after the store is open.
	    	                archive = new RecordCache("VBArchiveSent", 50);
	        				if(archive != null)
	        				{
	        					count = archive.entries.size();
		                    	for (int i = 0; i < count; i++)
		                    	{
		                    		currentMessage = (VoiceBoxMessage) archive.entries.elementAt(i);
		                    		if(AppController.dateText.equals(currentMessage.date))
			                    		sentList.addItem(sentIcon, currentMessage.time + " " + currentMessage.user);
			                    	else
			                    		sentList.addItem(sentIcon, currentMessage.date + " " + currentMessage.user);
		                    	}
		                    	sentList.refresh();
	        				}
	                        display.setCurrent(sentForm);
	                	}
	                	catch(Exception x)
	                	{
	                		x.printStackTrace();
	                	}
	                }
	                if (selection == 2)
	                {
	                	try
	                	{
	                		if(savedForm == null)
	                		{
	                			savedForm = new Form(Localizer.getString("str_saved"));
		                        savedForm.addCommand(backCommand);
		                        savedForm.addCommand(deleteSavedCommand);
		                        savedForm.addCommand(viewDetailsCommand);
		                        savedForm.setCommandListener(this);
	                		}
	                		if(selectedEntry != null)
	                            selectedEntry = null;
	                		if(savedList == null)
	                		{
	                			if(entries != null)
	                    		{
	                    			if(entries.size() > 0)
	                    			{
		                    			for (int i = 0; i < entries.size(); i++)
		                    			{
		                    				entries.elementAt(i);
		                    				entries.removeElementAt(i);
		                    			}
	                    			}
	                    			entries = null;
	                    		}
		                		entries = new Vector();
		                		selectedEntry = new LabeledImage(playIcon, Localizer.getString("cmd_play"));
		                		entries.addElement(selectedEntry);
		                		// The Saved list offers View in place of Save, matching
		                		// viewDetailsCommand on this form.
		                		selectedEntry = new LabeledImage(viewIcon, Localizer.getString("cmd_view"));
		                		entries.addElement(selectedEntry);
		                		selectedEntry = new LabeledImage(deleteIcon, Localizer.getString("cmd_delete"));
		                		entries.addElement(selectedEntry);
		                        savedList = new ItemList(savedForm.getWidth(), savedForm.getHeight(), true, entries, 3, this);
		                        savedForm.append(savedList);
	                		}
	                		else
	                			savedList.clearItems();
	    	                currentList = savedList;
	                		archive = null;
	                		// The Saved store is opened with 500 where the other two use 50.
	                		// saveTagCommand passes the same values when it writes into this
	                		// store.
	                		archive = new RecordCache("VBArchiveSaved", 500);
	        				if(archive != null)
	        				{
	        					count = archive.entries.size();
		                    	for (int i = 0; i < count; i++)
		                    	{
		                    		currentMessage = (VoiceBoxMessage) archive.entries.elementAt(i);
		                    		savedList.addItem(savedIcon, currentMessage.user + "-" + currentMessage.tag);
		                    	}
		                    	savedList.refresh();
	        				}
	                        display.setCurrent(savedForm);
	                	}
	                	catch(Exception x)
	                	{
	                		x.printStackTrace();
	                	}
	                }
	        }
	        catch (Exception x)
	        {
	                x.printStackTrace();
	        }
	        catch (OutOfMemoryError mem)
	        {
	                mem.printStackTrace();
	        }
		}
		// Save from Inbox, Sent or the filtered view opens the tag form.
		if(c == saveCommand || c == saveSentCommand)
		{
			openEditForm();
		}
		// Moves the selected message to the Saved store: it sets the tag and description, removes
		// the message from the current archive, then adds it through a separately opened Saved
		// store. Then it rebuilds the folder rows and shows a brief alert.
		if(c == saveTagCommand)
		{
			try{
				selectedIndex = 0;
				if(inboxMode == true)
					selectedIndex = inboxList.getSelectedIndex();
				else
					selectedIndex = sentList.getSelectedIndex();
				// In the filtered view the filtered row replaces the folder selection. For
				// example, if filtered row 0 holds the record id of entries element 3,
				// selectedIndex becomes 3.
				if(filteredFromInbox || filteredFromSent)
					selectedIndex = archiveIndex(viewByUserList.getSelectedIndex());
				// Flags are cleared before the move, so the folder view is shown afterwards.
				filteredFromInbox = filteredFromSent = false;
				count = archive.entries.size();
				if(count > 0)
				{
			    	if(selectedIndex < count)
			    	{
						VoiceBoxMessage m = (VoiceBoxMessage)archive.entries.elementAt(selectedIndex);
						m.setTagAndDescription(tagField.getString(), descriptionField.getString());
						archive.removeEntryAt(selectedIndex);
						// A separate RecordCache writes into the Saved store, leaving archive
						// pointing at the Inbox or Sent store whose rows are rebuilt below.
						RecordCache savedArchive = new RecordCache("VBArchiveSaved", 500);
						savedArchive.addEntry(m);
			    	}
				}
				if(inboxMode == true)
					showInboxList();
				else
				{
					sentList.clearItems();
					int size = archive.entries.size();
					for(int i = 0; i < size; i++)
					{
						currentMessage = (VoiceBoxMessage)archive.entries.elementAt(i);
						if(AppController.dateText.equals(currentMessage.date))
							sentList.addItem(sentIcon, currentMessage.time + " " + currentMessage.user);
						else
							sentList.addItem(sentIcon, currentMessage.date + " " + currentMessage.user);
					}
				}
				Alert savedAlert = new Alert(Localizer.getString("str_saved"), Localizer.getString("str_tag_saved"), null, AlertType.INFO);
				// The alert stays 2000 ms, two seconds, before the display returns to the folder
				// form given in setCurrent.
				savedAlert.setTimeout(2000);
				if(inboxMode == true)
					display.setCurrent(savedAlert, inboxForm);
				else
					display.setCurrent(savedAlert, sentForm);
			}
			catch(Exception x)
			{
				x.printStackTrace();
			}
			catch(OutOfMemoryError mem)
			{
				mem.printStackTrace();
			}
		}
	}
	
	/**
	 * Rebuilds every inbox row from archive.entries in store order and shows the Inbox form.
	 */
	private void showInboxList()
	{
		try{
			inboxList.clearItems();
			count = archive.entries.size();
			for(int i = 0; i < count; i++)
			{
				currentMessage = (VoiceBoxMessage)archive.entries.elementAt(i);
				if(currentMessage.read == true)
				{
					if(AppController.dateText.equals(currentMessage.date))
						inboxList.addItem(heardIcon, currentMessage.time + " " + currentMessage.user);
					else
						inboxList.addItem(heardIcon, currentMessage.date + " " + currentMessage.user);
				}
				else
				{
					if(AppController.dateText.equals(currentMessage.date))
						inboxList.addItem(unheardIcon, currentMessage.time + " " + currentMessage.user);
					else
						inboxList.addItem(unheardIcon, currentMessage.date + " " + currentMessage.user);
				}
			}
			display.setCurrent(inboxForm);
		}
		catch(Exception x)
		{
			x.printStackTrace();
		}
		catch(OutOfMemoryError mem)
		{
			mem.printStackTrace();
		}
	}
	
	/**
	 * Empties both fields first, so each save starts with no tag or description.
	 */
	private void showEditForm()
	{
		tagField.setString("");
		descriptionField.setString("");
		display.setCurrent(editForm);
	}
	/**
	 * Removes the selected message from the pending queue and rebuilds the filtered rows in the
	 * style of the folder chosen by the filteredFrom* flags.
	 */
	private void deleteSelected()
	{
		// Filtered rows mirror pendingQueue, so the selected row is the queue position to remove.
		int selected = viewByUserList.getSelectedIndex();
		if(selected >= 0)
			archive.pendingQueue.removeElementAt(selected);
		else
		{
			return;
		}
		try{
			viewByUserList.clearItems();
			int i = 0;
			while(i < archive.pendingQueue.size())
			{
				currentMessage = (VoiceBoxMessage)archive.pendingQueue.elementAt(i);
				// The origin flag picks the row style. Inbox rows show read state, Sent rows the
				// sent icon, Saved rows "user-tag".
				if(filteredFromInbox)
				{
					if(currentMessage.read == true)
					{
						if(AppController.dateText.equals(currentMessage.date))
							viewByUserList.addItem(heardIcon, currentMessage.time + " " + currentMessage.user);
						else
							viewByUserList.addItem(heardIcon, currentMessage.date + " " + currentMessage.user);
					}
					else
					{
						if(AppController.dateText.equals(currentMessage.date))
							viewByUserList.addItem(unheardIcon, currentMessage.time + " " + currentMessage.user);
						else
							viewByUserList.addItem(unheardIcon, currentMessage.date + " " + currentMessage.user);
					}
				}
				if(filteredFromSent)
				{
					if(AppController.dateText.equals(currentMessage.date))
						viewByUserList.addItem(sentIcon, currentMessage.time + " " + currentMessage.user);
					else
						viewByUserList.addItem(sentIcon, currentMessage.date + " " + currentMessage.user);
				}
				if(filteredFromSaved)
					viewByUserList.addItem(savedIcon, currentMessage.user + "-" + currentMessage.tag);
				i++;
			}
			viewByUserList.refresh();
			display.setCurrent(viewByUserForm);
		}
		catch(Exception x)
		{
			x.printStackTrace();
		}
		catch(OutOfMemoryError mem)
		{
			mem.printStackTrace();
		}
	}

	/**
	 * The archive index of the message in filtered row row, found by record id because every store
	 * write reloads entries as new objects; -1 when it is not there.
	 */
	private int archiveIndex(int row)
	{
		// Matches on recordId, not object identity. For example, if queue row 1 has recordId 42
		// and entries element 3 has recordId 42, the result is 3.
		int recordId = ((VoiceBoxMessage)archive.pendingQueue.elementAt(row)).recordId;
		for(int i = 0; i < archive.entries.size(); i++)
			if(((VoiceBoxMessage)archive.entries.elementAt(i)).recordId == recordId)
				return i;
		return -1;
	}

	/**
	 * Writes a changed message back using the selection of currentList. In a folder list the row
	 * is the archive index and goes to updateEntry, while in the filtered view the filtered row
	 * goes to replaceEntryAt.
	 */
	public final void updateMessage(VoiceBoxMessage m)
	{
		if(currentList != viewByUserList)
			archive.updateEntry(currentList.getSelectedIndex(), m);
		else
		{
			archive.replaceEntryAt(currentList.getSelectedIndex(), m);
		}
	}
	/**
	 * Action images handed to the list built most recently. Each list creation replaces the
	 * vector, and Back sets it to null.
	 */
	public Vector entries;
	/**
	 * Scratch reference used while filling entries.
	 */
	public LabeledImage selectedEntry = null;
}

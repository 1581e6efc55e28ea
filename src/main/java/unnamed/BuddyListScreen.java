/*
 * Runs the main contact-list screen of a MIDP chat client and handles the commands from it and
 * from the screens it opens: the more-options menu, settings, SMS invitations, the active-chat
 * list and the logout reminder. All of these go through the one commandAction dispatcher. Contacts
 * live in two Vectors, online and offline. updateBuddy and refreshBuddy move a contact between
 * them, and refreshBuddy and refreshBuddyLists sort both lists by case-insensitive address before
 * handing them to the ChatListItem. init must run before any screen is shown, because it loads the
 * icons, creates selectCommand and exitCommand, builds the list item and obtains the Display.
 * Leaving the list sets mainListActive, busy and app.linkHandler.busy, and each back path resets
 * them. chatDirty, chatChanged, needsRefresh and hasPendingChanges record which indicator,
 * blinking or busy, the list must show again when it returns.
 */
package unnamed;

import PelraVik.PMEMIDlet;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * One instance is the listener for the list form, the invite form, the phone-number box, the
 * reminder form, the menu form, the settings forms and several alerts. commandAction tells sources
 * apart only by Command identity, so screens that share a label still need separate Command
 * objects, such as the several "back" commands.
 */
public final class BuddyListScreen implements CommandListener
{
	private PMEMIDlet midlet;
	public Display display;

	public Form settingsForm;

	public ChatListItem buddyList;
	public Form buddyListForm = new Form(Localizer.getString("str_bud_list"));

	public Image pelravikIcon;
    public Image contactIcon;
    public Image pelraVikInIcon;
    public Image vbInboxIcon;
	public Image removeBuddyIcon;

	private Vector settingsItems = null;

	/**
	 * Contacts filed as online. Through addToOnline and addToOffline an address is kept at most
	 * once per list, and adding it to one list removes it from the other.
	 */
	public Vector onlineBuddies;
	public Vector offlineBuddies;

	/**
	 * Snapshot taken by showChatList from messageHandler.getContacts(). selectChatEntry indexes it
	 * with chatSelector's selected index, so both must come from the same showChatList call.
	 */
	public ImContact[] chatContacts;

	private Command selectCommand;
	private Command exitCommand;

	public Form activityForm;
	public ChatSession app;

	private CheckListItem settingsList;

	public UploadSettingsScreen photoSettings;
	public SettingsScreen vbSettings;
	/**
	 * True while the contact list is the screen in front. refreshBuddyLists brings the form
	 * forward only when this is set, so a refresh arriving while another screen is open does not
	 * take focus.
	 */
	public boolean mainListActive;

	public Form photoForm;

	public boolean busy;
	private Command yesCommand;
	private Command noCommand;
	public Form moreOptionsForm;
	private Command moreOptionsCommand;
	private Command chatCommand;
	private Command uploadCommand;
	private Command uploadPhotosCommand;

	public boolean showOffline;

	private Command logoutCommand;
	private Command startChatCommand;
	private Command sendVbCommand;

    public ItemList menuList;
    public Command selectMenuCommand;
    
    private Command backCommand;
    private Command selectSettingCommand;
    private Command selectAltCommand;
    private Command backMenuCommand;
    private Command backSettingsCommand;

    private LabeledImage listItem; 
    private Image photoSettingsIcon;
    private Image vbSettingsIcon;
    
    /**
     * Marks unread chat activity. When the list is shown again (backMenuCommand, cancelCommand,
     * refreshBuddyLists, refreshChatDisplay), this flag makes it restart blinking.
     */
    public boolean chatDirty;
	public ContactListItem chatSelector;
	public Command logoutConfirmCommand;
	public Command cancelCommand;
	private Form reminderForm;
	public NotificationItem reminder;
	/**
	 * Set by handleLogout when it stopped the list's blinking, so that cancelling the logout can
	 * turn it back on.
	 */
	public boolean chatChanged;
	/**
	 * Records that the list's busy indicator was on when it was stopped. Later paths call
	 * startBusy again and, in refreshBuddyLists, clear this flag.
	 */
	public boolean needsRefresh;
	/**
	 * When true, cancelling logout restarts the busy indicator even if needsRefresh is false, and
	 * refreshBuddy turns it into needsRefresh while the list is busy.
	 */
	public boolean hasPendingChanges;
	private Image myPhotosIcon;
	public Form inviteForm;
	private Command sendCommand;
	private Command backInviteCommand;
	private Image checkedIcon;
	private Image uncheckedIcon;
	private Command addContactCommand;
	private Command detailsCommand;
	private Alert alert;
	public DownloadGauge inviteProgress;
	private TextBox phoneNumberBox;
	public ContactReader contactStore;
	public CheckListItem inviteContactList;
	public CheckListItem detailsList;
	private Command okCommand;
	private Form detailsForm;
	/**
	 * Phone numbers gathered for an SMS invitation from the details dialog and from checked
	 * contacts. openInviteByNumber empties it. Nothing removes duplicates, so a number picked both
	 * ways is sent to twice.
	 */
	public Vector selectedNumbers;
	private Command doneCommand;
	private CheckListItem inviteNumberList;
	private CheckListItem settingsToggleList;
	private Command backDetailsCommand;
	private Form settingsToggleForm;
	private Vector toggleItems;
	/**
	 * Checked state for the one-row toggle list in showFacebookToggle. Index 0 matches the only
	 * row.
	 */
	private boolean[] toggleStates;

    /**
     * Only sets up fields and stores references. The screens themselves are built in init, which
     * the caller must invoke before using the object.
     */
    public BuddyListScreen(PMEMIDlet midlet, ChatSession app)
    {
    	new Vector();
    	settingsList = null;
        mainListActive = true;
        photoForm = null;
        busy = false;
        yesCommand = null;
        noCommand = null;
        moreOptionsForm = new Form(Localizer.getString("str_more_opt"));
        moreOptionsCommand = new Command(Localizer.getString("str_more_opt"), Command.BACK, 3);
        chatCommand = new Command(Localizer.getString("str_act_chat"), Command.BACK, 1);
        uploadCommand = new Command(Localizer.getString("str_clk_&_upld"), Command.BACK, 3);
        uploadPhotosCommand = new Command(Localizer.getString("cmd_upload_photos"), Command.BACK, 3);
        showOffline = false;
        logoutCommand = new Command(Localizer.getString("cmd_logout"), Command.BACK, 3);
        startChatCommand = new Command(Localizer.getString("cmd_chat"), Command.BACK, 3);
        sendVbCommand = new Command(Localizer.getString("cmd_sendVB"), Command.BACK, 3);
        menuList = null;
        selectMenuCommand = new Command(Localizer.getString("cmd_sel"), Command.SCREEN, 1);
        backCommand = new Command(Localizer.getString("cmd_bak"), Command.BACK, 1);
        selectSettingCommand = new Command(Localizer.getString("cmd_sel"), Command.SCREEN, 1);
        selectAltCommand = new Command("select", Command.ITEM, 2);
        backMenuCommand = new Command(Localizer.getString("cmd_bak"), Command.BACK, 1);
        backSettingsCommand = new Command(Localizer.getString("cmd_bak"), Command.BACK, 1);
        listItem = null;
        vbSettingsIcon = null;
        chatDirty = false;
		chatSelector = null;
		reminder = null;
		chatChanged = false;
		needsRefresh = false;
		hasPendingChanges = false;
		inviteForm = new Form("PelraVik "+Localizer.getString("str_send_invtn"));
		uncheckedIcon = null;
		contactStore = null;
		inviteContactList = null;
		detailsList = null;
		selectedNumbers = new Vector();
		new Form("PelraVik "+Localizer.getString("str_send_invtn"));
		doneCommand = new Command(Localizer.getString("str_done"), Command.OK, 0);
		new Vector();
		settingsToggleForm = null;
		toggleItems = null;
		toggleStates = null;

		// The MIDlet is used for Display.getDisplay, platformRequest, exiting and building
		// sub-screens. app supplies the message handler, upload status, camera and login screen.
		this.midlet = midlet;
		this.app = app;
    }

    /**
     * Loads icons, builds the contact-list item and attaches the list and invite commands. All
     * images are in one try block, so if any image fails to load, the later images and
     * selectCommand/exitCommand stay null.
     */
    public final void init() throws IOException
    {
    	try
    	{
    		onlineBuddies = new Vector();
    		offlineBuddies = new Vector();
    		pelravikIcon = Image.createImage("/pelravik_16X16.png");
    		contactIcon = Image.createImage("/contact.png");
    		removeBuddyIcon = Image.createImage("/remove-buddy.png");
    	    pelraVikInIcon = Image.createImage("/peermein.png");
    	    vbInboxIcon = Image.createImage("/vbinbox.png");
    	    myPhotosIcon = Image.createImage("/peermein.png");
    	    checkedIcon = Image.createImage("/checked.png");
			uncheckedIcon = Image.createImage("/unchecked.png");

    		selectCommand = new Command(Localizer.getString("cmd_sel"), Command.SCREEN, 1);
    		exitCommand = new Command(Localizer.getString("cmd_exit"), Command.EXIT, 1);
    	}
    	catch(IOException ioe)
    	{
    		ioe.printStackTrace();
    	}

    	try
    	{
    		// The list item starts from the two empty Vectors and the form's size. Later updates
    		// reach it through setUsers or a full rebuild in refreshBuddyLists.
    		buddyList = new ChatListItem(this, onlineBuddies, offlineBuddies, buddyListForm.getWidth(),
    			buddyListForm.getHeight(), showOffline);
    	}
    	catch(Exception e)
    	{
    		
    	}
    	buddyList.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_TOP);
    	try
    	{
    		buddyListForm.append(buddyList);
    	}
    	catch(Exception e)
    	{

    	}
    	try
    	{
	    	buddyListForm.addCommand(chatCommand);
	    	buddyListForm.addCommand(startChatCommand);
	    	buddyListForm.addCommand(sendVbCommand);
	    	buddyListForm.addCommand(uploadCommand);
	    	// The photo-upload command appears only when both file-connection flags are set.
	    	if(AppController.fileConnectionAvailable == true && AppController.fileAccessAllowed == true)
	    	{
	    		buddyListForm.addCommand(uploadPhotosCommand);
	    	}
	    	buddyListForm.addCommand(moreOptionsCommand);
	    	buddyListForm.addCommand(logoutCommand);
	    	// The invite commands are created here, so openInviteByNumber and the invite paths in
	    	// commandAction depend on init having run.
	    	sendCommand = new Command(Localizer.getString("cmd_send"), Command.SCREEN, 0);
	    	backInviteCommand = new Command(Localizer.getString("cmd_bak"), Command.BACK, 0);
	        addContactCommand = new Command(Localizer.getString("str_addContact"), Command.SCREEN, 0);
	    	detailsCommand = new Command(Localizer.getString("str_details"), Command.SCREEN, 0);
	    	okCommand = new Command(Localizer.getString("cmd_ok"), Command.BACK, 0);
	    	backDetailsCommand = new Command(Localizer.getString("cmd_bak"), Command.BACK, 0);
	    	inviteForm.addCommand(sendCommand);
	    	inviteForm.addCommand(backInviteCommand);
	    	inviteForm.setCommandListener(this);
    		buddyListForm.setCommandListener(this);
    		// Display is obtained last. Every setCurrent call in this class needs it.
    		display = Display.getDisplay(midlet);
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    }

    /**
     * Removes every item from the list form, including the ChatListItem. refreshBuddyLists appends
     * a new one.
     */
    public final void clearBuddyList()
    {
        buddyListForm.deleteAll();
    }

    /**
     * Files the contact under online or offline by its online flag, without sorting or updating
     * the list item. refreshBuddy does both.
     */
    public final void updateBuddy(ImContact buddy)
	{
		if(buddy.online)
		{
			this.addToOnline(buddy);
		}
		else
		{
			addToOffline(buddy);
		}
	}

    /**
     * Moves the contact to the right list, re-sorts both lists and passes them to the list item.
     * Any exception is discarded, so a failure before setUsers leaves the item showing the old
     * lists.
     */
    public final void refreshBuddy(ImContact buddy)
    {
    	try
    	{
    		if(buddy.online)
    		{
    			addToOnline(buddy);
    		}
    		else
    		{
    			addToOffline(buddy);
    		}

    		if(buddyList != null)
    		{
    			buddyList.getCurrentName();
    		}

    		// While the list shows its busy indicator and changes are pending, needsRefresh is set
    		// so that later code restarts the indicator.
    		if(hasPendingChanges == true && buddyList.busy)
	    	{
	    		needsRefresh = true;
	    	}

	    	if(onlineBuddies != null && onlineBuddies.size() > 0)
	    	{
	    		// Empty lists are skipped because sortBuddies reads the middle element before
	    		// anything else. The upper bound is the last index, size-1.
	    		sortBuddies(onlineBuddies, 0, onlineBuddies.size()-1);
	    	}

	    	if(offlineBuddies != null && offlineBuddies.size() > 0)
	    	{
	    		sortBuddies(offlineBuddies, 0, offlineBuddies.size()-1);
	    	}

	    	buddyList.setUsers(onlineBuddies, offlineBuddies);
    	}
    	catch(Exception e)
    	{

    	}
    }

    /**
     * In-place quicksort of ImContact elements by getAddress(), ignoring case, over the inclusive
     * range low0..high0. Example: "carol","Alice","bob" with pivot "alice". The first pass swaps
     * indices 0 and 1, and the call on range 1..2 swaps again, giving "Alice","bob","carol". An
     * exception is printed and swallowed, leaving the order partial.
     */
    private void sortBuddies(Vector buddies, int low0, int high0)
    {
        try
        {
        	int low = low0;
            int high = high0;
            ImContact buddy = null;
            if(buddies.size() == 0)
            {
            	return;
            }

            // The pivot's address is copied into a string, so later swaps do not change the value
            // being compared against.
            buddy = (ImContact)buddies.elementAt((low0 + high0)/2);
            String middle = buddy.getAddress();
            buddy = null;

            do
            {
            	ImContact buddyLow = (ImContact)buddies.elementAt(low);
                // Both scans stop at an element equal to the pivot at the latest, which keeps low
                // and high inside the range.
                while(middle.toLowerCase().compareTo(buddyLow.getAddress().toLowerCase()) > 0)
                {
                    ++low;
                    buddyLow = (ImContact)buddies.elementAt(low);
                }

                ImContact buddyHigh = (ImContact)buddies.elementAt(high);
                while(middle.toLowerCase().compareTo(buddyHigh.getAddress().toLowerCase()) < 0)
                {
                    --high;
                    buddyHigh = (ImContact)buddies.elementAt(high);
                }

                // Elements equal to the pivot are swapped as well, and both indices step past
                // them. This ensures each pass moves forward.
                if(low <= high)
                {
                    ImContact temp = (ImContact)buddies.elementAt(low);
                    buddies.setElementAt(buddies.elementAt(high), low);
                    buddies.setElementAt(temp, high);
                    ++low;
                    --high;
                }
            }
            while(low <= high);

            // Sorts the two sides left after the pointers cross. Ranges of one element or fewer
            // are not recursed into.
            if(low0 < high)
            {
                sortBuddies(buddies, low0, high);
            }
            if(low < high0)
            {
                sortBuddies(buddies, low, high0);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Opens a chat session for the contact selected in the list. getCurrentUser can return null,
     * in which case nothing opens, yet mainListActive is still cleared.
     */
    public final void startChat()
	{
		mainListActive = false;
		ImContact currentUser = buddyList.getCurrentUser();
		if(currentUser != null)
		{
			app.messageHandler.openSession(currentUser);
		}
	}

    public final void uploadPhoto(Displayable d)
    {
    	// Uploads are refused once photo and voice uploads together exceed 7. For example, 5
    	// photos plus 3 voice is 8 and is refused, while 4 plus 3 is allowed.
    	if((app.uploadStatus.photoActive + app.uploadStatus.voiceActive) > 7)
    	{
    		AppController.showAlert(Localizer.getString("cmd_retry"), Localizer.getString("err_max_upld_lmt"), Alert.FOREVER, AlertType.INFO);
    		return;
    	}
    	busy = true;
    	mainListActive = false;
    	try
    	{
    		// An existing camera is stopped and dropped before a new one is made. Even if stopping
    		// fails, the reference is cleared, so the new CameraCapture never shares state with
    		// the old one.
    		if(app.camera != null)
    		{
    			app.camera.stopPlayer();
    			app.camera = null;
    		}
    	}
    	catch(Exception e)
    	{
    		app.camera = null;
    	}
    	try
    	{
	   		app.camera = new CameraCapture(midlet, d);
	    	app.camera.startWorker();
    	}
    	catch(Exception e)
    	{

    	}
	}

    /**
     * Sets the busy flags before constructing PhotoUploader, which is given the display and the
     * list form. The new object is not kept here.
     */
    public final void openPhotoPicker()
    {
    	mainListActive = false;
    	busy = true;
    	app.linkHandler.busy = true;
    	new PhotoUploader(this, display, buddyListForm, midlet);
    }

    /**
     * Starts an invitation by typed number. Each call makes a new ContactReader and clears earlier
     * selections. The phone-number box is created once, limited to 20 characters with the
     * PHONENUMBER constraint, and later reused with its text cleared.
     */
    public final void openInviteByNumber()
    {
    	mainListActive = false;
    	busy = true;
    	app.linkHandler.busy = true;
    	contactStore = new ContactReader();
    	inviteForm.deleteAll();
    	if(selectedNumbers.size() > 0)
    	{
    		selectedNumbers.removeAllElements();
    	}
    	if(phoneNumberBox == null)
    	{
    		phoneNumberBox = new TextBox(Localizer.getString("str_enter_phno"), "", 20, TextField.PHONENUMBER);
    		
    		// Picking from contacts is offered only when AppController reports contact access.
    		if(AppController.contactsAccessible)
    		{
    			phoneNumberBox.addCommand(addContactCommand);
    		}
    		phoneNumberBox.addCommand(backInviteCommand);
    		phoneNumberBox.addCommand(sendCommand);
    		phoneNumberBox.setCommandListener(this);
    	}
    	else
    	{
    		phoneNumberBox.setString("");
    	}
    	display.setCurrent(phoneNumberBox);
    }


    /**
     * Starts logout. It stops the list's blinking and busy indicators and records in chatChanged
     * and needsRefresh that they were on, so cancelCommand can restore them. If uploads are
     * pending or chats are unread, it asks for confirmation; otherwise it changes the app state
     * directly.
     */
    public final void handleLogout()
    {
    	mainListActive = false;
		busy = true;
		app.linkHandler.busy = true;

		if(buddyList != null)
		{
	    	if(buddyList.blinking)
	    	{
	    		buddyList.stopBlinking();
	    		chatChanged = true;
	    	}
	    	if(buddyList.busy)
	    	{
	    		buddyList.stopBusy();
	    		needsRefresh = true;
	    	}
	    }

		// With an entry list present, the unread count is reset only when that list is empty;
		// otherwise the existing count stands. Without entries, the current session's message
		// count becomes the unread count.
		if(this.app.messageHandler.entries != null)
    	{
    		if(this.app.messageHandler.entries.size() == 0)
    		{
    			AppController.unreadChatCount = 0;
    		}
    	}
    	else if(this.app.messageHandler.currentSession != null)
    	{
    		if(this.app.messageHandler.currentSession.messages.size() > 0)
    		{
    			AppController.unreadChatCount = this.app.messageHandler.currentSession.messages.size();
    		}
    		else
    		{
    			AppController.unreadChatCount = 0;
    		}
    	}

    	if(AppController.pendingUploadCount > 0 || AppController.unreadChatCount > 0)
    	{
	    	// The reminder form and its two commands are rebuilt on each call. commandAction
	    	// compares against these fields, so only the newest pair is recognised.
	    	reminderForm = new Form(Localizer.getString("str_youhave"));
		    logoutConfirmCommand = new Command(Localizer.getString("cmd_logout"), Command.OK, 1);
			cancelCommand = new Command(Localizer.getString("cmd_cancel"), Command.CANCEL, 1);
			reminder = new NotificationItem(this, reminderForm.getWidth(), reminderForm.getHeight());
			reminderForm.append(reminder);
			reminderForm.addCommand(logoutConfirmCommand);
			reminderForm.addCommand(cancelCommand);
			reminderForm.setCommandListener(this);
			display.setCurrent(reminderForm);
			reminder.startBlinking();
	    }
	    else
	    {
	    	// logout state
	    	app.state = 9;
	    	app.fromInit = true;
	    }
    }

    /**
     * Shows every phone number of the contact whose label is current in inviteContactList, each
     * unchecked. It needs contactStore and inviteContactList to be set, which happens in
     * openInviteByNumber and the addContactCommand branch.
     */
    private void showBuddyDetails()
    {
    	detailsForm = new Form(Localizer.getString("cmd_view")+" "+Localizer.getString("str_details"));

    	Vector numbers = contactStore.getPhoneNumbers(inviteContactList.getCurrentLabel());
    	Vector itemList = new Vector();

    	boolean[] flags = new boolean[numbers.size()];

    	for(int i=0; i<numbers.size(); i++)
    	{
    		flags[i] = false;
    		listItem = new LabeledImage(uncheckedIcon, numbers.elementAt(i).toString());
    		itemList.addElement(listItem);
    	}

    	detailsList = new CheckListItem(app.loginScreen, this, itemList, flags, detailsForm.getWidth(), detailsForm.getHeight(), false);

    	detailsForm.append(detailsList);
    	detailsForm.addCommand(okCommand);
    	detailsForm.setCommandListener(this);
    	display.setCurrent(detailsForm);
    }

	/**
	 * Dispatches by Command identity. Most branches are independent ifs, with one else-if chain
	 * from startChatCommand to selectSettingCommand. The early returns in the sendVb limit check
	 * and the public-photos case skip every branch after them.
	 */
	public final void commandAction(Command command, Displayable d)
	{
		if(command == backSettingsCommand)
		{
			// Reached from the alert that showFacebookToggle shows when the toggle is unavailable.
			this.app.loginScreen.resetSession();
			this.display.setCurrent(buddyListForm);
		}

		if(command == detailsCommand)
		{
			showBuddyDetails();
		}

		if(command == okCommand)
		{
			// Checked numbers from the details dialog are added to selectedNumbers. The contact's
			// row in the invite list is then marked checked, so the selection shows when
			// inviteForm returns.
			String[] selectedNumbers = detailsList.getCheckedItems();
			if(selectedNumbers != null && selectedNumbers.length > 0)
			{
				for(int i=0; i<selectedNumbers.length; i++)
				{
					this.selectedNumbers.addElement(selectedNumbers[i]);
				}
				inviteContactList.setChecked(inviteContactList.getSelectedIndex());
			}
			this.display.setCurrent(inviteForm);
		}

        // Replaces the invite form's contents with a check list of contact names. The form's
        // commands are removed first and put back only when names were found. With no names, the
        // thread sleeps two seconds and the displayed screen stays the same.
        if(command == addContactCommand)
        {
            inviteForm.removeCommand(sendCommand);
            inviteForm.removeCommand(addContactCommand);
            inviteForm.removeCommand(backInviteCommand);

        	if(AppController.contactsAccessible)
        	{
        		contactStore.collectValues();
				if(contactStore.values != null)
				{
					if(contactStore.values.size() > 0)
					{
					    inviteForm.deleteAll();
					    boolean[] flags = new boolean[contactStore.values.size()];
					    for(int i=0; i<contactStore.values.size(); i++)
					    {
					    	flags[i] = false;
					    }
					    Vector itemList = new Vector();
					    // Names are sorted before the items are built, so item i matches element i
					    // of contactStore.values after sorting.
					    sortStrings(contactStore.values, 0, contactStore.values.size()-1);
					    for(int i=0; i<contactStore.values.size(); i++)
					    {
					    	listItem = new LabeledImage(uncheckedIcon, contactStore.values.elementAt(i).toString());
					    	itemList.addElement(listItem);
					    }
						if(inviteContactList != null)
						{
							inviteContactList = null;
						}

						// Each visit creates a new check list, so earlier checks are not carried
						// over.
						inviteContactList = new CheckListItem(this.app.loginScreen, this, itemList, flags, buddyListForm.getWidth(), buddyListForm.getHeight(), false);
						inviteForm.append(inviteContactList);
						inviteForm.removeCommand(detailsCommand);
						inviteForm.addCommand(sendCommand);
						inviteForm.addCommand(backInviteCommand);
						this.display.setCurrent(inviteForm);
					}
					else
					{
						try
						{
							Thread.sleep(2000);
						}
						catch (InterruptedException ex)
						{
							ex.printStackTrace();
						}
					}
				}
			}
        }

		if(command == doneCommand)
		{
			// Sends one SMS per checked number, pausing two seconds after each one on the command
			// thread. Three numbers therefore block it for about six seconds. The progress gauge
			// thread starts only if it is not already active.
			String[] selectedNumbers = inviteNumberList.getCheckedItems();

			if(selectedNumbers != null && selectedNumbers.length > 0)
			{
				try
				{
					inviteProgress = new DownloadGauge(Localizer.getString("str_send_invtn"), inviteForm.getHeight(), inviteForm.getWidth());
					inviteForm.deleteAll();
					inviteForm.append(inviteProgress);
					inviteForm.removeCommand(sendCommand);
					inviteForm.removeCommand(addContactCommand);
					inviteForm.removeCommand(backInviteCommand);
					inviteForm.removeCommand(detailsCommand);
					inviteForm.addCommand(backInviteCommand);

					this.display.setCurrent(inviteForm);

					if(inviteProgress.active == false)
					{
						new Thread(inviteProgress).start();
					}

					SmsSender sms = new SmsSender();
					sms.rawMessage = true;

					for(int i=0; i<selectedNumbers.length; i++)
					{
						sms.sendTo(selectedNumbers[i], "PelraVik "+Localizer.getString("str_invtn"));
						Thread.sleep(2000);
					}
				}
				catch (Exception e)
				{

				}
			}
		}

		if(command == backDetailsCommand)
		{
			this.display.setCurrent(inviteForm);
		}

		if(command == sendCommand)
		{
			try
			{
				// The same send command serves two screens. From phoneNumberBox it sends to the
				// typed number; from inviteForm it sends to the checked contacts. An empty typed
				// number does nothing.
				if(d != inviteForm)
				{
					if(d == phoneNumberBox)
					{
						String number = phoneNumberBox.getString();
						if(number != null && number.length() > 0)
						{
							try
							{
								inviteProgress = new DownloadGauge(Localizer.getString("str_send_invtn"), inviteForm.getHeight(), inviteForm.getWidth());
								inviteForm.deleteAll();
								inviteForm.append(inviteProgress);
								inviteForm.removeCommand(sendCommand);
								inviteForm.removeCommand(addContactCommand);
								inviteForm.removeCommand(backInviteCommand);
								inviteForm.removeCommand(detailsCommand);
								inviteForm.addCommand(backInviteCommand);

								this.display.setCurrent(inviteForm);

								// The gauge thread starts before the blocking send, so progress is
								// shown while it runs.
								new Thread(inviteProgress).start();

								SmsSender sms = new SmsSender();
								sms.rawMessage = true;

								sms.sendTo(number, "PelraVik "+Localizer.getString("str_user")+" "+AppController.userId+" "+Localizer.getString("str_has_invt")+" PelraVik ! "+Localizer.getString("str_point")+"  http://www.app.example/mobile.php "+Localizer.getString("str_get_start"));
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
					}
				}
				else
				{
					// The contact path runs only after addContactCommand loaded contact names into
					// contactStore.values.
					if(contactStore.values != null && contactStore.values.size() > 0)
					{
					    mainListActive = false;
					    busy = true;
					    this.app.linkHandler.busy = true;

					    if(inviteContactList != null)
					    {
							try
							{
								String[] selectedMembers = inviteContactList.getCheckedItems();
								if(selectedMembers != null && selectedMembers.length > 0)
								{
									Vector vNumbers;
									for(int i=0; i<selectedMembers.length; i++)
									{
										// Every non-null number of each checked contact is added
										// to selectedNumbers, on top of any numbers picked in the
										// details dialog. For example, a contact with two numbers
										// plus one detail pick gives three recipients.
										vNumbers = contactStore.getPhoneNumbers(selectedMembers[i]);
										if(vNumbers != null && vNumbers.size() > 0)
										{
											for(int j=0; j<vNumbers.size(); j++)
											{
												if(vNumbers.elementAt(j)!=null)
												{
													selectedNumbers.addElement(vNumbers.elementAt(j));
												}
											}
										}
									}
								}

								if(selectedNumbers.size() > 0)
								{
									try
									{
									    SmsSender sms = new SmsSender();
									    sms.rawMessage = true;

                                        // The numbers are copied to an array and sent in a single
                                        // sendToAll call with multipleRecipients set, not one call
                                        // per number.
                                        String[] numbers = new String[selectedNumbers.size()];
                                        sms.multipleRecipients = true;
                                        for(int i=0; i<selectedNumbers.size(); i++)
                                        {                                            
                                            numbers[i] = selectedNumbers.elementAt(i).toString();
                                        }

                                        if(numbers.length > 0)
                                        {
                                            try
						            	    {
						            			inviteProgress = new DownloadGauge(Localizer.getString("str_send_invtn"), inviteForm.getHeight(), inviteForm.getWidth());
						            			inviteForm.deleteAll();
						            			inviteForm.append(inviteProgress);
						            			inviteForm.removeCommand(sendCommand);
						            			inviteForm.removeCommand(addContactCommand);
						            			inviteForm.removeCommand(backInviteCommand);
						            			inviteForm.removeCommand(detailsCommand);
						            			inviteForm.addCommand(backInviteCommand);

						            			this.display.setCurrent(inviteForm);

						            			if(inviteProgress.active == false)
						            			{
						            				new Thread(inviteProgress).start();
						            			}
                                                sms.sendToAll(numbers, "PelraVik "+Localizer.getString("str_user")+" "+AppController.userId+" "+Localizer.getString("str_has_invt")+" PelraVik ! "+Localizer.getString("str_point")+"  http://www.app.example/mobile.php "+Localizer.getString("str_get_start"));
						            		}
                                            catch(Exception ex)
                                            {
                                                
                                            }
                                        }
									}
									catch(Exception ex)
									{

									}
								}
								else
								{
									// With no numbers chosen, the busy flags are reset and an
									// alert is shown, followed by the contact list.
									mainListActive = true;
									busy = false;
									this.app.linkHandler.busy = false;
									alert = new Alert("PelraVik "+Localizer.getString("str_send_invtn"), Localizer.getString("str_no_num_sel"), null, AlertType.INFO);
								    alert.setTimeout(Alert.FOREVER);
								    this.display.setCurrent(alert, buddyListForm);
								}
							}
							catch(Exception e1)
							{
								// Shows the exception text in an alert, then waits two seconds.
								AppController.showAlert("Exception n send", e1.toString(), Alert.FOREVER, AlertType.ERROR);
								try
								{
									Thread.sleep(2000);
								}
								catch(InterruptedException e2)
								{
									e2.printStackTrace();
								}
							}
					    }
					}
				}
			}
			catch(Exception e)
			{
				// Any other failure in the send path is printed, then the thread sleeps three
				// seconds.
				e.printStackTrace();
				try
				{
					Thread.currentThread();
					Thread.sleep(3000);
				}
				catch (InterruptedException e1)
				{
					e1.printStackTrace();
				}
			}
		}

		// Returns to the list and resets the busy flags. Selections remain until
		// openInviteByNumber clears them.
		if(command == backInviteCommand)
		{
			mainListActive = true;
	    	busy = false;
	    	this.app.linkHandler.busy = false;
			this.display.setCurrent(buddyListForm);
		}

    	if(command == logoutConfirmCommand)
		{
			// logout state
			app.state = 9;
	    	app.fromInit = true;
		}

    	// Cancelling logout stops the reminder, resets both list indicators, then restarts them
    	// from the recorded flags. Blinking restarts only if chatDirty was still false, and busy
    	// restarts if needsRefresh or hasPendingChanges is set.
    	if(command == cancelCommand)
    	{
    		mainListActive = true;
	    	busy = false;
	    	this.app.linkHandler.busy = false;

	    	if(reminder != null)
	    	{
	    		reminder.stop();
	    	}

	    	buddyList.stopBlinking();

	    	buddyList.stopBusy();
	    	if(chatChanged)
	    	{
		    	if(!chatDirty)
		    	{
		    		chatDirty = true;

					if(!buddyList.blinking)
					{
						buddyList.startBlinking();
					}
		    	}
	    	}

	    	if(needsRefresh)
	    	{
	    		if(!buddyList.busy)
	    		{
	    			buddyList.startBusy();
	    		}
	    	}
	    	else
	    	{
	    		if(hasPendingChanges)
	    		{
		    		if(!buddyList.busy)
		    		{
		    			buddyList.startBusy();
		    		}
		    	}
	    	}
	        this.display.setCurrent(buddyListForm);
    	}

		if(command == startChatCommand)
		{
			// Chat start is ignored while the MIDlet is paused.
			if(!midlet.isPaused())
			{
				this.startChat();
			}
		}
		else if(command == uploadPhotosCommand)
		{
			this.openPhotoPicker();
		}
		else if(command == logoutCommand)
    	{
			this.handleLogout();
    	}
	    else if(command == chatCommand)
    	{
    		// Opening the active-chat list stops blinking and saves the busy state in needsRefresh
    		// before clearing buddyList.busy directly. This lets the indicator come back on a
    		// later refresh.
    		this.buddyList.stopBlinking();
			if(buddyList.busy == true)
			{
    			needsRefresh = true;
    		}
			else
			{
	    		needsRefresh = false;
    		}
    		buddyList.busy = false;

    		mainListActive = false;
    		showChatList();
    	}
    	else if(command == selectCommand)
    	{
    		// The chat selector's animation is stopped before the chosen session opens.
    		if(chatSelector != null && chatSelector.animating)
    		{
    			chatSelector.stopAnimation();
    		}
    		busy = false;
    		selectChatEntry();
		}
		else if(command == exitCommand)
		{
			// Leaving the active-chat list: if the selector was still animating and has unread
			// items, chatDirty is set and blinking restarts.
			if(chatSelector != null && chatSelector.animating)
    		{
    			chatSelector.animating = false;
    			chatSelector.stopAnimation();
    			if(buddyList != null)
    			{
	    			if(!chatDirty && chatSelector.countUnreadItems() > 0)
	    			{
		    			chatDirty = true;

						refreshChatDisplay();
	    			}
    			}
    		}

			// Recounts unread chats from messageHandler.entries, so this path needs entries to be
			// non-null. For example, three entries with two unread give unreadChatCount 2, which
			// sets chatDirty and restarts blinking.
			int unreadCount = 0;
    		for(int i=0; i<this.app.messageHandler.entries.size(); i++)
    		{
	    		ValuePair entry = (ValuePair)this.app.messageHandler.entries.elementAt(i);

	    		if(entry.contact.unread == true)
	    		{
	    			unreadCount++;
	    		}
	    	}

	    	AppController.unreadChatCount = unreadCount;

	    	if(AppController.unreadChatCount > 0)
	    	{
	    		chatDirty = true;

	    		refreshChatDisplay();
	    	}

			mainListActive = true;
		    busy = false;

		    this.app.linkHandler.busy = false;

		    this.display.setCurrent(buddyListForm);
		}
	    else if(command == uploadCommand)
	    {
	    	// The current displayable is passed to the camera screen.
	    	this.uploadPhoto(d);	    	
	    }
	    else if(command == sendVbCommand)
	    {
	    	// Uses the same limit as uploadPhoto: more than 7 active photo and voice uploads is
	    	// refused.
	    	if((this.app.uploadStatus.photoActive + this.app.uploadStatus.voiceActive) > 7)
	    	{
	    		AppController.showAlert(Localizer.getString("cmd_retry"), Localizer.getString("err_max_upld_lmt"), Alert.FOREVER, AlertType.INFO);
	    		return;
	    	}

	    	mainListActive = false;
		    busy = true;

		    // The selected contact may be null and is passed to VoiceMessageScreen as it is.
		    ImContact contact = this.buddyList.getCurrentUser();

		    this.app.linkHandler.busy = true;

		    new VoiceMessageScreen(this.midlet, this, contact, null);
	    }
	    else if(command == backCommand)
	    {
	    	// backCommand is shared by the settings form and the toggle form, and d tells them
	    	// apart. From the toggle form, the checked state of row 0 becomes
	    	// AppController.facebookUploadEnabled.
	    	if(d == settingsToggleForm)
	    	{
		    	this.app.loginScreen.resetSession();
		    	boolean[] checked = settingsToggleList.checked;

		    	if(checked[0] == true)
		    	{
		    		AppController.facebookUploadEnabled = true;
		    	}
		    	else
		    	{
		    		AppController.facebookUploadEnabled = false;
		    	}
		    	this.display.setCurrent(buddyListForm);
	    	}
	    	else
	    	{
		    	mainListActive = true;
		    	busy = false;
		    	if(d == photoForm)
		    	{
		    		this.app.linkHandler.busy = false;
		    	}
		    	// Dropping the settings objects makes the next showSettings build them afresh.
		    	// linkHandler.busy is cleared only when returning from photoForm.
		    	settingsList = null;
		    	vbSettings = null;
		    	photoSettings = null;
			    settingsItems = null;
			    settingsForm = null;
		    	this.display.setCurrent(moreOptionsForm);
			}
	    }
	    else if(command == selectSettingCommand)
	    {
	    	int selectedIndex = settingsList.getSelectedIndex();

	    	// Both settings screens are recreated on every selection. Index 0 shows photo
	    	// settings, index 1 builds the voice list, and any other index does nothing.
	    	photoSettings = new UploadSettingsScreen(this.midlet, this.settingsForm);
    	    vbSettings = new SettingsScreen(this.midlet, this);

	    	if(selectedIndex == 0)
	    	{
	    		photoSettings.show();
	    	}

	    	if(selectedIndex == 1)
	    	{
	    		vbSettings.buildList();
	    	}
	    }

		if(command == moreOptionsCommand)
		{
			showMoreOptions();
		}

    	if(command == selectMenuCommand)
		{
			// Indices follow the order of addItem calls in showMoreOptions: 0 add, 1 remove, 2
			// public photos, 3 own photos, 4 voice box, 5 settings.
			int selectedIndex = menuList.getSelectedIndex();

			switch(selectedIndex)
			{
				case 0:
					busy = true;
					mainListActive = false;

					new AddBuddyScreen(this.midlet, this.app);
				break;

				case 1:
				{
					// The yes/no commands are created on first use and reused, so commandAction
					// can match them by identity.
					if(yesCommand == null)
					{
						yesCommand = new Command(Localizer.getString("cmd_yes"), Command.BACK, 1);
					}
					
					if(noCommand == null)
					{
						noCommand = new Command(Localizer.getString("cmd_no"), Command.BACK, 2);
					}
					
					ImContact contact = this.buddyList.getCurrentUser();
					if(contact == null)
					{
						AppController.showAlert(Localizer.getString("err_str"), Localizer.getString("cmd_pls_select_buddy"), 2000, AlertType.INFO);
					}
					else if(contact.serviceId == 0)
					{
						Alert confirmAlert = new Alert(Localizer.getString("str_removeBuddy"), Localizer.getString("str_wantRemove")+" "+contact.getDisplayName()+" "+Localizer.getString("str_fromBL"), null, AlertType.CONFIRMATION);
						confirmAlert.setTimeout(Alert.FOREVER);
						confirmAlert.addCommand(yesCommand);
						confirmAlert.addCommand(noCommand);
						confirmAlert.setCommandListener(this);
						this.display.setCurrent(confirmAlert);
					}
					else 
					{
						Alert alert = new Alert(Localizer.getString("str_removeBuddy"), Localizer.getString("str_cantRemove")+" "+contact.getDisplayName(), null, AlertType.WARNING);
						alert.setTimeout(3000);
						this.display.setCurrent(alert);						
					}
				}
				break;
								
				case 2:
				{
					ImContact currentUser = buddyList.getCurrentUser();
					// With no selection the id becomes "", which shows an alert. The labels
					// "Online" and "Offline" end the command with no action.
					String currentUserId = currentUser == null ? "" : currentUser.getLowerUserName();
					if(!currentUserId.equals(""))
					{
						if(currentUserId.equals("Online") || currentUserId.equals("Offline"))
						{
							return;
						}

						String url = "";
						String param = "";
						String completeLink = "";
						boolean succeeded = false;

						url = "http://www.app.example/mobile/viewpublicphotos.php";
						param = "?auth="+currentUserId;
						// `url += param` also changes url. completeLink receives the joined
						// string.
						completeLink = url += param;

	                	try
	                	{
	    	            	// In MIDP, platformRequest returns true when the suite must exit
	    	            	// before the request can be handled, so success leads to destroyApp
	    	            	// and notifyDestroyed.
	    	            	succeeded = midlet.platformRequest(completeLink);
	                	}
	                	catch(ConnectionNotFoundException cnfe)
	                	{
	                		cnfe.printStackTrace();
	                	}
	                	catch(Exception e)
	                	{

	                	}

	                	if(succeeded)
	                	{
	                		midlet.destroyApp(true);
	                		midlet.notifyDestroyed();
	                	}
					}
					else
					{
						AppController.showAlert(Localizer.getString("err_str"), Localizer.getString("cmd_pls_select_buddy"), 2000, AlertType.INFO);
					}
				}
				break;

				case 3:
				{
					String url = "";
					String param = "";
					String completeLink = null;
					boolean succeeded = false;

					if(!AppController.userId.equals("") && !AppController.password.equals(""))
					{
						url = "http://www.app.example/mobile/viewphotos.php";
						// The query joins the user id and the SHA-1 of the stored password. It is
						// built only when both are non-empty; otherwise completeLink stays null.
						param = "?auth="+AppController.userId+":"+Sha1.sha1(AppController.password);
						completeLink = url += param;
					}

                	try
                	{
    	            	succeeded = midlet.platformRequest(completeLink);
                	}
                	catch(ConnectionNotFoundException cnfe)
                	{
                		cnfe.printStackTrace();
                	}
                	catch(Exception e)
                	{

                	}

                	if(succeeded)
                	{
                		midlet.destroyApp(true);
                		midlet.notifyDestroyed();
                	}
                	else
                	{
                		if(this.app != null)
                		{
	                	}
                	}
				}
				break;

				case 4:
					mainListActive = false;
					this.app.linkHandler.busy = true;
					new VoiceBoxScreens(this.midlet, this.moreOptionsForm);
				break;

				case 5:
					// If showSettings runs out of memory, the settings objects and cached icons
					// are released and it is tried once more. A second OutOfMemoryError is not
					// caught here.
					try
					{
						showSettings();
					}
					catch(OutOfMemoryError ex)
					{
						photoSettings = null;
						vbSettings = null;
						settingsList = null;
						settingsForm = null;
						settingsItems = null;
						photoSettingsIcon = null;
						vbSettingsIcon = null;
						showSettings();
					}
					catch(Exception e)
					{

					}
				break;
			}
		}

		if(command == backMenuCommand)
    	{
	    	// Resets the busy flags, restarts blinking if chats are unread, and clears menuList so
	    	// the next showMoreOptions rebuilds the menu.
	    	mainListActive = true;
	    	busy = false;

	    	this.app.linkHandler.busy = false;

	    	if(chatDirty)
			{
				if(!buddyList.blinking)
				{
					this.buddyList.startBlinking();
				}
			}

	    	menuList = null;

	    	this.display.setCurrent(buddyListForm);
    	}

    	if(command == yesCommand)
		{
			// The contact is read before removeBuddyByAddress, because that call rebuilds
			// buddyList through refreshBuddyLists. The encoded lowercase user name is then sent.
			ImContact contact = this.buddyList.getCurrentUser();
			new Encoder();
			String authCode = Encoder.encode(contact.getLowerUserName());		
			this.removeBuddyByAddress(this.buddyList.getCurrentName());
			this.app.sendMessage(authCode);
			this.display.setCurrent(moreOptionsForm);
		}
		if(command == noCommand)
		{
			this.display.setCurrent(moreOptionsForm);
		}
	}

	/**
	 * Builds a new two-row settings list each time. Icons are loaded once and cached in fields,
	 * and the list has no check flags (null). A choice made here is handled by
	 * selectSettingCommand.
	 */
	private void showSettings()
	{
		mainListActive = false;

		settingsForm = new Form(Localizer.getString("cmd_settings"));
		settingsItems = new Vector();

		try
		{
			if(photoSettingsIcon == null)
			{
				photoSettingsIcon = Image.createImage("/photosettings.png");
			}

			if(vbSettingsIcon == null)
			{
				vbSettingsIcon = Image.createImage("/vbsettings.png");
			}
			
		}
		catch(IOException ioe)
		{
			ioe.printStackTrace();
		}

		listItem = new LabeledImage(photoSettingsIcon, Localizer.getString("str_photo_settings"));
		settingsItems.addElement(listItem);
		listItem = new LabeledImage(vbSettingsIcon, Localizer.getString("str_vb_settings"));
		settingsItems.addElement(listItem);
		listItem = null;

		settingsList = new CheckListItem(this.app.loginScreen, this, settingsItems, null, settingsForm.getWidth(), settingsForm.getHeight(), false);

		photoSettings = new UploadSettingsScreen(this.midlet, this.settingsForm);
		vbSettings = new SettingsScreen(this.midlet, this);

		settingsForm.addCommand(selectSettingCommand);
    	settingsForm.addCommand(backCommand);
    	settingsForm.setCommandListener(this);

	    settingsForm.append(settingsList);
		display.setCurrent(settingsForm);
	}

	/**
	 * Opens the chat chosen in the active-chat list. It finds the first entry with the same
	 * address, clears its unread mark, and stores this contact object in that entry before the
	 * session opens.
	 */
	public final void selectChatEntry()
	{
		try
		{
			if(chatSelector.getSelectedIndex() >= 0)
			{
				mainListActive = false;

				if(chatSelector.getSelectedIndex() > -1)
				{
					ImContact buddy = chatContacts[chatSelector.getSelectedIndex()];

					for(int i=0; i<this.app.messageHandler.entries.size(); i++)
					{
						ValuePair entry = (ValuePair) this.app.messageHandler.entries.elementAt(i);
						if(entry.contact.getAddress().equals(buddy.getAddress()))
						{
							if(buddy.unread == true)
							{
								buddy.unread = false;
							}
							entry.contact = buddy;
							this.app.messageHandler.entries.setElementAt(entry, i);
							break;
						}
					}

					this.app.messageHandler.openSession(buddy);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Sets the busy flags and shows the menu form. The menu is built only while menuList is null,
	 * and backMenuCommand resets it to null.
	 */
	public final void showMoreOptions()
    {
    	mainListActive = false;
		busy = true;
		app.linkHandler.busy = true;

    	if(menuList == null)
    	{
	    	menuList = new ItemList(buddyListForm.getWidth(), buddyListForm.getHeight(), false, null, 0, null);
	    	menuList.addItem(contactIcon, Localizer.getString("str_add_buddy"));
	    	menuList.addItem(removeBuddyIcon, Localizer.getString("str_removeBuddy"));
	    	menuList.addItem(pelraVikInIcon, Localizer.getString("cmd_view_public_photos"));
	    	menuList.addItem(myPhotosIcon, Localizer.getString("str_vu_photos"));
	    	menuList.addItem(vbInboxIcon, Localizer.getString("cmd_vbbox"));
	    	menuList.addItem(pelravikIcon, Localizer.getString("cmd_settings"));
	    	moreOptionsForm.deleteAll();
	    	moreOptionsForm.append(menuList);
	    	moreOptionsForm.addCommand(selectMenuCommand);
	    	moreOptionsForm.addCommand(backMenuCommand);
	    	moreOptionsForm.setCommandListener(this);
    	}

    	display.setCurrent(moreOptionsForm);
    }

	/**
	 * Rebuilds the list form from scratch: it removes all items, sorts both lists, creates a new
	 * ChatListItem and re-adds the list commands. Adding a command that is already on a form has
	 * no effect, so repeated refreshes do not duplicate them.
	 */
	public final void refreshBuddyLists()
    {
    	try
    	{
    		buddyListForm.deleteAll();
		    try
	    	{
		    	if(onlineBuddies != null && onlineBuddies.size() > 0)
		    	{
		    		sortBuddies(onlineBuddies, 0, onlineBuddies.size()-1);
		    	}

		    	if(offlineBuddies != null && offlineBuddies.size() > 0)
		    	{
		    		sortBuddies(offlineBuddies, 0, offlineBuddies.size()-1);
		    	}
		    }
		    catch(Exception e)
		    {

		    }

			try
			{
				ImContact buddy = null;
				for(int i=0; i<onlineBuddies.size(); i++)
				{
					buddy = (ImContact) onlineBuddies.elementAt(i);
					if(buddy  != null)
					{

					}
				}
				for(int i=0; i<offlineBuddies.size(); i++)
				{
					buddy = (ImContact) offlineBuddies.elementAt(i);
					if(buddy  != null)
					{

					}
				}

				if(buddyList != null)
				{
					buddyList = null;
				}

	    		buddyList = new ChatListItem(this, onlineBuddies, offlineBuddies, buddyListForm.getWidth(),
	    			buddyListForm.getHeight(), showOffline);
	    		buddyList.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_TOP);
	    		buddyListForm.append(buddyList);
			}
			catch(Exception e)
			{
				
			}

		    try
		    {
				buddyListForm.addCommand(startChatCommand);
	    		buddyListForm.addCommand(chatCommand);
	    		buddyListForm.addCommand(sendVbCommand);
			    buddyListForm.addCommand(uploadCommand);
			    buddyListForm.addCommand(moreOptionsCommand);
			    buddyListForm.addCommand(logoutCommand);

	    		// The list comes to the front and takes focus only when it is the active screen.
	    		if(mainListActive)
		    	{
		        	display.setCurrent(buddyListForm);
		        	display.setCurrentItem(buddyList);
		    	}

		    	if(chatDirty)
		    	{
		    		if(!buddyList.blinking)
		    		{
		    			buddyList.startBlinking();
		    		}
		    	}

		    	// needsRefresh is cleared only when this call actually starts the busy indicator.
		    	if(needsRefresh)
		    	{	
		    		if(!buddyList.busy)
		    		{
		    			buddyList.startBusy();
		    			needsRefresh = false;
		    		}
		    	}
		    }
		    catch(Exception e)
		    {

		    }
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
    }

	/**
	 * Takes a snapshot of the contacts with chat activity into chatContacts, builds a new
	 * active-chat form around them, shows it, then starts the selector's animation.
	 */
	public final void showChatList()
	{
		busy = true;
		chatContacts = this.app.messageHandler.getContacts();

		String[] displayNames = new String[chatContacts.length];

		for(int i=0; i<displayNames.length; i++)
		{
			displayNames[i] = chatContacts[i].getDisplayName();
		}

		Vector vBuddies = new Vector();
		
		for(int i=0; i<chatContacts.length; i++)
		{
			vBuddies.addElement(chatContacts[i]);
		}

		activityForm = new Form(Localizer.getString("str_act_chat"));
		
        chatSelector = new ContactListItem(this, vBuddies, activityForm.getWidth(), activityForm.getHeight());
        activityForm.append(chatSelector);
        activityForm.addCommand(selectCommand);
        activityForm.addCommand(exitCommand);
        activityForm.setCommandListener(this);
        display.setCurrent(activityForm);
        chatSelector.startAnimation();
	}

	/**
	 * For each online contact on the given network, a new ImContact with the same lower user name
	 * and network is passed through refreshBuddy. For each copy, the first online contact still on
	 * that service is then removed. Finally, one remaining contact is refreshed again; its
	 * presence checks make the move a no-op, so that call only re-sorts the lists and pushes them
	 * to the list item.
	 */
	public final void markNetworkOffline(String network)
	{
		Vector vBuddies = new Vector();
		ImContact buddy = null;
		int size = onlineBuddies.size();
		for(int i=0; i<size; i++)
		{
			buddy = (ImContact)onlineBuddies.elementAt(i);
			if(buddy.service.equals(network))
			{
				buddy = new ImContact(buddy.getLowerUserName(), network);
				vBuddies.addElement(buddy);
			}
		}
		size = vBuddies.size();
		for(int i=0; i<size; i++)
		{
			buddy = (ImContact)vBuddies.elementAt(i);
			this.refreshBuddy(buddy);
			for(int j=0; j<onlineBuddies.size(); j++)
			{
				ImContact other = (ImContact)onlineBuddies.elementAt(j);
				if(other.service.equals(buddy.service))
				{
					onlineBuddies.removeElementAt(j);
					break;
				}
			}
		}

		buddy = null;
		if(onlineBuddies.size() > 0)
		{
			buddy = (ImContact)onlineBuddies.elementAt(0);
		}
		else if(offlineBuddies.size() > 0)
		{
			buddy = (ImContact)offlineBuddies.elementAt(0);
		}
		
		if(buddy != null)
		{
			refreshBuddy(buddy);
		}
	}

	/**
	 * Adds the contact to onlineBuddies unless an entry with the same address exists, then removes
	 * the matching address from offlineBuddies. Exceptions are printed and swallowed.
	 */
	private void addToOnline(ImContact buddy)
	{
		boolean isPresent = false;

		try
		{
			int size = onlineBuddies.size();
			ImContact temp = null;

			for(int i=0; i<size; i++)
			{
				temp = (ImContact) onlineBuddies.elementAt(i);
				if(temp.getAddress().equals(buddy.getAddress()))
				{
					isPresent = true;
					break;
				}
			}

			if(isPresent == false)
			{
				onlineBuddies.addElement(buddy);
			}

			isPresent = false;
			size = offlineBuddies.size();

		    for(int i=0; i<size; i++)
		    {
		    	temp = (ImContact)offlineBuddies.elementAt(i);
		    	if(temp.getAddress().equals(buddy.getAddress()))
		    	{
		    		isPresent = true;
		    		break;
		    	}
		    }

		    if(isPresent == true)
		    {
		    	// temp still holds the matching element found by the loop, so that entry is
		    	// removed.
		    	offlineBuddies.removeElement(temp);
		    }
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Mirror of addToOnline: adds to offlineBuddies unless the address is present, then removes
	 * the matching address from onlineBuddies.
	 */
	private void addToOffline(ImContact buddy)
	{
		boolean isPresent = false;
		try
		{
			int size = offlineBuddies.size();
			ImContact temp = null;
		
			for(int i=0; i<size; i++)
			{
				temp = (ImContact) offlineBuddies.elementAt(i);
				if(temp.getAddress().equals(buddy.getAddress()))
				{
					isPresent = true;
					break;
				}
			}

			if(isPresent == false)
			{
				offlineBuddies.addElement(buddy);
			}

			isPresent = false;
			size = onlineBuddies.size();

		    for(int i=0; i<size; i++)
		    {
		    	temp = (ImContact)onlineBuddies.elementAt(i);
		    	if(temp.getAddress().equals(buddy.getAddress()))
		    	{
		    		isPresent = true;
		    		break;
		    	}
		    }

		    if(isPresent == true)
		    {
		    	onlineBuddies.removeElement(temp);
		    }
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Restarts blinking from the start when chatDirty is set, stopping it first if it is already
	 * running.
	 */
	public final void refreshChatDisplay()
	{
		try
		{
			if(chatDirty)
			{
				if(buddyList != null)
				{
					if(buddyList.blinking)
					{
						buddyList.stopBlinking();
					}
					buddyList.startBlinking();
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Same quicksort as sortBuddies, but compares the toString() of each element. Swapped
	 * positions receive String values, so sorted Vectors can end up holding Strings. Callers must
	 * pass a non-empty range, because the middle element is read first.
	 */
	private void sortStrings(Vector vItems, int low0, int high0)
    {
    	int low = low0;
        int high = high0;
        String buddy = vItems.elementAt((low0 + high0)/2).toString();

        do
		{
            while(buddy.toLowerCase().compareTo(vItems.elementAt(low).toString().toLowerCase()) > 0)
            {
                ++low;
            }

            while(buddy.toLowerCase().compareTo(vItems.elementAt(high).toString().toLowerCase()) < 0)
            {
                --high;
            }

            if(low <= high)
            {
                String temp = vItems.elementAt(low).toString();
                vItems.setElementAt(vItems.elementAt(high), low);
                vItems.setElementAt(temp, high);
                ++low;
                --high;
            }
    	}
        while(low <= high);

        if(low0 < high)
        {
            sortStrings(vItems, low0, high);
        }
        if(low < high0)
        {
            sortStrings(vItems, low, high0);
        }
    }

	/**
	 * Removes the first entry whose address equals currentName, searching online before offline.
	 * It then rebuilds the whole list display, whether or not a match was found.
	 */
	private void removeBuddyByAddress(String currentName)
	{
		int size = onlineBuddies.size();
		ImContact temp = null;
		boolean found = false;

		for(int i=0; i<size; i++)
		{
			temp = (ImContact)onlineBuddies.elementAt(i);
			if(currentName.equals(temp.getAddress()))
			{
				found = true;
				onlineBuddies.removeElementAt(i);
				break;
			}
		}

		if(!found)
		{
			size = offlineBuddies.size();
			for(int i=0; i<size; i++)
			{
				temp = (ImContact)offlineBuddies.elementAt(i);
				if(currentName.equals(temp.getAddress()))
				{
					found = true;
					offlineBuddies.removeElementAt(i);
					break;
				}
			}
		}

		refreshBuddyLists();
	}

	/**
	 * Looks for the entry "101" in AppController.externalSettings. If it is present, a one-row
	 * check list shows the current upload flag, and backCommand writes it back. Otherwise an alert
	 * is shown whose back command returns to the contact list.
	 */
	public final void showFacebookToggle()
	{
		int size = AppController.externalSettings.size();
		boolean fbPresent = false;

		for(int i=0; i<size; i++)
		{
			if(AppController.externalSettings.elementAt(i).toString().equals("101"))
			{
				fbPresent = true;
			}
		}

		if(fbPresent)
		{
			settingsToggleForm = new Form(Localizer.getString("cmd_settings"));
			toggleItems = new Vector();
			toggleStates = new boolean[1];
			if(AppController.facebookUploadEnabled)
			{
				listItem = new LabeledImage(checkedIcon, Localizer.getString("str_enbfb"));
				toggleStates[0] = true;
			}
			else
			{
				listItem = new LabeledImage(uncheckedIcon, Localizer.getString("str_enbfb"));
				toggleStates[0] = false;
			}
			toggleItems.addElement(listItem);
			settingsToggleList = new CheckListItem(this.app.loginScreen, this, toggleItems, toggleStates, settingsToggleForm.getWidth(), settingsToggleForm.getHeight(), false);
			settingsToggleForm.append(settingsToggleList);
			settingsToggleForm.addCommand(backCommand);
	    	settingsToggleForm.setCommandListener(this);
			display.setCurrent(settingsToggleForm);
		}
		else
		{
			Alert alert = new Alert("", Localizer.getString("str_confb")+":"+Localizer.getString("str_confb1")+Localizer.getString("str_confb2"), null, AlertType.INFO);
			alert.setTimeout(Alert.FOREVER);
			alert.addCommand(backSettingsCommand);
			alert.setCommandListener(this);
			display.setCurrent(alert);
		}
	}
}

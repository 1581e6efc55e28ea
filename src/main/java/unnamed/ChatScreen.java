/*
 * Runs the chat screen for one contact on a MIDP display: the constructor builds a chat form plus
 * input and history text boxes, and show() adds a ChatMenu to the chat form the first time it is
 * called. Incoming text goes through appendMessage and typed text through sendCurrentMessage, and
 * each adds a StringFlagPair to the shared messages vector. commandAction switches between the
 * chat form, the text boxes, the contact picker and the buddy list. On each switch it sets
 * app.messageHandler.form to chatForm, dummyForm or null, and sets or clears the busy flags on
 * parent and app.linkHandler. show() reads those flags before it takes the display.
 */
package unnamed;

import PelraVik.PMEMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class ChatScreen implements CommandListener{
    public SessionManager sessionManager;
    public ImContact currentContact;
    public Form chatForm;
    /**
     * Holds StringFlagPair lines in arrival order; checked is true for received lines and false
     * for sent ones.
     */
    public Vector messages;
    public StringItem statusItem;
    public PMEMIDlet midlet ;
    public ChatSession app;
    private Command cmdWrite;
    private Command cmdBuddyList;
    public Command cmdChat ;
    public Command cmdClose;
    public Command cmdSend ;
    public Command cmdCancel;
    public Command cmdBack;
    public Command cmdView ;
    public Command cmdSendVoice ;
    private Command cmdExit;
    private Command cmdSelect;
    public Form contactsForm;
    public ContactListItem contactPicker;
    public ImContact contacts[];
    public TextBox historyBox ;
    /**
     * When true, refreshView starts messageView blinking; cmdClose clears it.
     */
    public boolean refreshPending;
    public Display display;
    public  TextBox inputBox; 
    public ChatMenu messageView;
    /**
     * If either image fails to load, lines are stored with a "name: " prefix instead of bare text.
     */
    public Image outgoingIcon ;
    public Image incomingIcon ;
    /**
     * Assigned to app.messageHandler.form while the input or history box is on screen, in place of
     * chatForm.
     */
    public Form dummyForm;
    
    public ImContact contact;
    public BuddyListScreen parent;
    /**
     * The contact argument must be non-null, because its service, address and display name are
     * read here. currentContact stays null until appendMessage runs.
     */
    public ChatScreen(ChatSession app,SessionManager sessionManager,ImContact contact){
    	contacts=null;
    	dummyForm=new Form("Dummy");
    	refreshPending=false;
    	messages=new Vector();
    	messageView=null;
    	historyBox=null;
    	this.contact=null;
    	this.midlet=app.midlet; 
    	cmdWrite= new Command(Localizer.getString("cmd_write"), Command.BACK, 3);
    	cmdView = new Command(Localizer.getString("cmd_view"),Command.BACK, 3);
        cmdBuddyList= new Command(Localizer.getString("str_bud_list"), Command.BACK, 1);
        cmdChat = new Command(Localizer.getString("str_act_chat"), Command.BACK, 3);
        cmdClose = new Command(Localizer.getString("cmd_cl"), Command.BACK, 3);
        cmdSendVoice = new Command(Localizer.getString("cmd_sendVB"), Command.BACK, 3);

        cmdSend = new Command(Localizer.getString("cmd_send"), Command.BACK, 3);
        cmdCancel = new Command(Localizer.getString("cmd_cancel"), Command.BACK, 3);
        cmdBack = new Command(Localizer.getString("cmd_bak"), Command.BACK, 1);

        this.app=app; 
       
        this.contact=contact;
        display=Display.getDisplay(midlet);
        // The title uses the display name for the "pelravik" service and the address for any other.
        // contact must be non-null.
        String title= (this.contact.service.equals("pelravik")  ? this.contact.getDisplayName(): this.contact.getAddress()) ;
        chatForm = new Form(title);
        historyBox = new TextBox (this.contact.getDisplayName(), "", 1024, TextField.ANY);
        inputBox = new TextBox(Localizer.getString ("str_mesg"), "", 1024, TextField.ANY); 
        new TextBox(Localizer.getString("str_mesg"), "", 1024, TextField.ANY);
        statusItem = new StringItem("", "");
        // A missing image leaves its field null, and the exception is dropped.
        try{
	    	outgoingIcon = Image.createImage("/out.png");
	    	incomingIcon = Image.createImage("/in.png");
        }catch(Exception e){}
        inputBox.addCommand(cmdSend);
        inputBox.addCommand(cmdCancel);
        // statusItem was just created with empty text, so the history box starts empty.
        historyBox.setString(statusItem.getText());
        historyBox.addCommand(cmdBack);
        historyBox.setCommandListener(this);   
	    chatForm.setCommandListener(this);
	    inputBox.setCommandListener(this);
	    this.sessionManager=sessionManager;
    }     
    
    
    /**
     * On the first call this builds messageView and attaches six commands; on later calls it only
     * moves the selection to the last line.
     */
    public final void show(){
		if (contactPicker!=null && contactPicker.animating) contactPicker.stopAnimation();
    	
    	
		if (messageView==null){
			   messageView = new ChatMenu(this,chatForm.getWidth(), chatForm.getHeight());
			    messageView.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_TOP);
			    chatForm.append(messageView);
			    chatForm.addCommand(cmdBuddyList);
		        chatForm.addCommand(cmdWrite);
		        chatForm.addCommand(cmdView);
		        chatForm.addCommand(cmdChat);
		        chatForm.addCommand(cmdSendVoice );
		        chatForm.addCommand(cmdClose);
		}else 
			messageView.selectLastItem();
	  
	    // commandAction and loadContacts dereference parent, so it must be set here or from
	    // outside before they run.
	    if (parent==null) this.parent=app.buddyList;

	    // If either busy flag is set, the form is prepared but not made current.
	    if ((!this.app.linkHandler.busy) && !parent.busy)
			display.setCurrent(chatForm);
	    
 }
 
    /**
     * Sets currentContact to the sender, and sendCurrentMessage and cmdClose then act on that
     * contact. Messages that are empty after stripHtml are dropped; all other text is stored with
     * checked true.
     */
    public final void appendMessage(ImContact sender, String message){
		try{
			StringFlagPair line=new StringFlagPair();
			this.currentContact=sender;
	    	message=this.stripHtml(message);
    	if (message.length()==0) return;
	    	if (incomingIcon==null){
			   // Stored text is the display name, a colon, a space, the stripped message and four
			   // spaces.
			   line.text=sender.getDisplayName()+": "+message+"    ";
			   line.checked=true;
	    	}else{
			   line.text=message;
			   line.checked=true;
	    	}
	    	this.messages.addElement(line);
	    try{
				if (this.messageView!=null)
					this.messageView.selectLastItem();
	    }catch(Exception e){e.printStackTrace();}
	     
	    }catch(Exception e){e.printStackTrace();}
    }


    /**
     * messageView must already exist, which show or showChat ensures. The box is cleared first,
     * then filled with the selected line.
     */
    public final  void openHistory(){
		app.messageHandler.form=dummyForm;
    	historyBox.setString("");     	  
    	historyBox.setString(this.messageView.getSelectedText());
    	display.setCurrent(historyBox);
    }
     
    /**
     * The command checks are separate ifs compared by identity, so a command runs only its own
     * branch.
     */
    public final void commandAction (Command c, Displayable d) {
        // Leaving a running chat refreshes the buddy list only when chatDirty is false and the
        // list is not blinking.
        if (c == cmdBuddyList){
        	app.buddyList.mainListActive=true;
        	app.buddyList.busy=false;
        	this.app.linkHandler.busy=false;
        	if (this.messageView.running){
        		this.messageView.leaveChat();
        		if (app.buddyList.chatDirty==false){
	 		        if ((app.buddyList.buddyList.blinking==false)){
	 					    this.parent.chatDirty=true;
	 					   app.buddyList.refreshChatDisplay();
	 			    	}
        	}
        }
        // The busy indicator starts only if the parent needs a refresh and it is not already
        // running.
        if (this.parent.needsRefresh && this.parent.buddyList.busy==false)
        	this.parent.buddyList.startBusy();
        this.display.setCurrent(app.buddyList.buddyListForm);
        }
        // Removes the session entry for currentContact and detaches the handler form before
        // returning to the buddy list.
        if (c==cmdClose){
        	this.sessionManager.removeEntry(this.currentContact);
    		app.messageHandler.form=null;
		    	this.parent.busy=false;
		    	this.app.linkHandler.busy=false;
        app.buddyList.mainListActive=true;
        
	        // A pending refresh is consumed here; the list blinks only when chatDirty is false.
	        if (this.refreshPending){
	        	    this.refreshPending=false;
		    	    messageView.leaveChat();
		    	    if (app.buddyList.chatDirty==false){
			 					   app.buddyList.buddyList.startBlinking();
				    }
	        }
	        if (this.parent.needsRefresh && this.parent.buddyList.busy==false)
	        	this.parent.buddyList.startBusy();
	        display.setCurrent(app.buddyList.buddyListForm);
	    }
        if( c==cmdSend){
        	// Whitespace-only input returns early, so the input box stays on screen with its text.
        	if (this.inputBox.getString().trim().equals("") || this.inputBox.getString()==null) {
        			return;
        		}
        	app.messageHandler.form=this.chatForm;
        	sendCurrentMessage();
        	this.display.setCurrent( this.chatForm);
        }
 	    if ( c==cmdWrite ){ 
 	    	app.messageHandler.form=this.dummyForm;
   	        display.setCurrent(this.inputBox);
        }  
 	    if (c==cmdView){
 	    	
 	    	openHistory();
 	    }
 	    // Back and Cancel run the same steps: rebuild chatForm only if messageView is null, then
 	    // show it.
 	    if (c==cmdBack){
 	    	app.messageHandler.form=this.chatForm;
 	    	if (this.messageView==null){
 	 			this.chatForm.deleteAll(); 
 				    messageView = new ChatMenu(this,chatForm.getWidth(), chatForm.getHeight());
 				    messageView.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_TOP);
 				    chatForm.append(messageView);
	 				chatForm.addCommand(cmdWrite);
	 			    chatForm.addCommand(cmdBuddyList);
	 			    chatForm.addCommand(cmdChat);
	 			    chatForm.addCommand(cmdView);
	 			    chatForm.addCommand(cmdClose);
	 			    chatForm.addCommand(cmdSendVoice );
 	 		}
 			this.display.setCurrent(this.chatForm);
 	    }
 	    if (c==cmdCancel ){ 
 	    	app.messageHandler.form=this.chatForm;
 	    	if (this.messageView==null){
 	 			this.chatForm.deleteAll(); 
 				    messageView = new ChatMenu(this,chatForm.getWidth(), chatForm.getHeight());
 				    messageView.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_TOP);
 				    chatForm.append(messageView);
	 				chatForm.addCommand(cmdWrite);
	 			    chatForm.addCommand(cmdBuddyList);
	 			    chatForm.addCommand(cmdChat);
	 			    chatForm.addCommand(cmdView);
	 			    chatForm.addCommand(cmdClose);
	 			    chatForm.addCommand(cmdSendVoice );
 	 		}
 			
 			this.display.setCurrent(this.chatForm);
        }   
 	    // Leaves the current chat and opens a new contact picker form.
 	    if (c==cmdChat){
 	    	this.messageView.leaveChat();
			this.loadContacts();
		}
		
		 
			// cmdSelect and cmdExit are null until loadContacts creates them.
			if (c==cmdSelect){
    
			this.parent.busy=false;
			chooseContact();
			}
			if (c==cmdExit){
				// Unread items in the picker force a chat display refresh, but only when chatDirty
				// is still false.
				if (contactPicker!=null && contactPicker.animating){ 
					contactPicker.animating=false;
					contactPicker.stopAnimation();
					if ((this.parent.buddyList!=null) &&(this.parent.chatDirty==false))	 
					{
						if (this.contactPicker.countUnreadItems()>0){
							this.parent.chatDirty=true;
				    		this.parent.refreshChatDisplay();
						}
					}
				}
				
				
				// Counts handler entries whose contact is still unread and publishes the count in
				// AppController.unreadChatCount. Any non-zero count forces a chat display refresh.
				int unreadCount=0;
				
				// Each ValuePair entry's contact must be non-null.
				for (int i=0;i<this.app.messageHandler.entries.size();i++){
					ValuePair entry =(ValuePair)(app.messageHandler.entries.elementAt(i));
					if (entry.contact.unread) unreadCount++;
				}
				AppController.unreadChatCount=unreadCount;
				
		        if (AppController.unreadChatCount>0){
		    	    this.parent.chatDirty=true;
		    		this.parent.refreshChatDisplay();
		        
		        }
			// Restores the flags that loadContacts set, so show can take the display again.
			app.buddyList.mainListActive=true;
		this.parent.busy=false;
		this.app.linkHandler.busy=false;
		this.display.setCurrent(app.buddyList.buddyListForm);
			}
			if (c==cmdSendVoice) openComposer();  
    }

    /**
     * Marks the picked contact read and stores that same object in the matching handler entry.
     * This way the unread count on cmdExit sees the change. openSession runs even when no
     * entry matches.
     */
    public final void chooseContact(){
    	try{
    	if (contactPicker!=null){ 
    		if (contactPicker.animating)
    			contactPicker.stopAnimation();
    		// A negative index means nothing is selected, and then no session is opened.
    		if (contactPicker.getSelectedIndex()<=-1) return;
    		
    			ImContact picked=contacts[contactPicker.getSelectedIndex()];
    			if (picked==null) return;
    			for (int i=0; i<this.app.messageHandler.entries.size(); i++){
	    			ValuePair entry=((ValuePair)(app.messageHandler.entries.elementAt(i)));
	    			
	    			// Entries are matched by address; the first match is replaced and the loop
	    			// stops.
	    			if(entry.contact.getAddress().equals(picked.getAddress())){
	    				if (picked.unread)
	    					picked.unread=false;
	    				entry.contact=picked;
	    				this.app.messageHandler.entries.setElementAt(entry,i);
	    				break;
	    			}
    			}
	    			this.app.messageHandler.openSession(picked);
	    	}
		}catch(Exception e){e.printStackTrace();}
	}
    /**
     * Setting both busy flags keeps show from replacing the current screen with chatForm. The
     * buddy list, close and exit commands clear the flags.
     */
    public final void openComposer(){ 
    	app.buddyList.mainListActive=false;
    	
    		parent.busy=true;
    	this.app.linkHandler.busy=true;
		new VoiceMessageScreen(midlet,this);
	}
	 /**
	  * Clears chatForm and re-appends messageView on every call, reusing an existing instance.
	  * addCommand has no effect for a command already on the form, so calling this again adds no
	  * duplicates. Exceptions are silently dropped.
	  */
	 public final void showChat(){
	    	try{ 
	    		this.app.messageHandler.form=this.chatForm;
	    	this.chatForm.deleteAll(); 
	    	    if (messageView==null){             
	    	    	   messageView = new ChatMenu(this,chatForm.getWidth(), chatForm.getHeight());
	    	    	    messageView.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_TOP);
	    	    	    messageView.selectLastItem();
	    	    }
	    	    chatForm.append(messageView) ;
	    	    
	    		chatForm.addCommand(cmdWrite);
		        chatForm.addCommand(cmdBuddyList);
		        chatForm.addCommand(cmdChat);
		        chatForm.addCommand(cmdView);
		        chatForm.addCommand(cmdClose);
		        chatForm.addCommand(cmdSendVoice );
	    		this.display.setCurrent(this.chatForm);
	    	}catch(Exception e){
	    	}
	    }

     /**
      * Tags are stripped in the order listed, and then every "&nbsp;" becomes a space.
      */
     private String stripHtml(String message){
	    // Adds a space to the end of every message before the tags are stripped.
	    String s=message;
	    s+=" ";
		    s=AppController.stripTag(s,"FONT");
		    s=AppController.stripTag(s,"/FONT");
		    s=AppController.stripTag(s,"a target");
		    s=AppController.stripTag(s,"a href");
		    s=AppController.stripTag(s,"/A");
		    s=AppController.stripTag(s,"STRONG");
		    s=AppController.stripTag(s,"/STRONG");
		    s=AppController.stripTag(s,"U");
		    s=AppController.stripTag(s,"/U");		    	
		    s=AppController.stripTag(s,"EM");
		    	s=AppController.stripTag(s,"/EM");  
		    s=AppController.stripTag(s,"IMG");	   
		    
		    s=AppController.stripTag(s,"BR");
		    
		    s=replaceAll(s,"&nbsp;"," ");
		
		return s;
		} 
     
    /**
     * target must be non-empty, because its first character is read before the loop.
     */
    private static String replaceAll(String text, String target,
                String replacement)
        {
            // Result is built one character or replacement at a time; matches never overlap,
            // because scanning resumes after each match.
            String result=new String();
            int targetLength = target.length();
            int len = text.length();
            // The first character acts as a quick filter before the full compare.
            char start=target.charAt(0);
            for (int i=0;i<len;i++){
                if (text.charAt(i) == start){
                    int j=0;
                    String candidate=new String();
                    // Near the end of text the candidate is shorter than target, so it cannot
                    // match.
                    for(j=0;j<targetLength && j+i<len ;j++){
                        candidate+=text.charAt(j+i);
                    }
                    if (candidate.equals(target)){
                        // Steps i past the match. For example, with "a&nbsp;b" a match at i=1
                        // moves i to 7, the i-- gives 6, and the loop's i++ reaches 'b', giving "a
                        // b".
                        int skipped=0;
                        for (;i<len;){
                            skipped++;
                            i++;
                            if (skipped==targetLength){
                                break;
                            }
                        }
                        result+=replacement;
                        i--; // the loop's i++ then steps to the character after target
                        continue;
                    }
                }
                result=result+text.charAt(i);
            }
            return result;
        }
    /**
     * Each call builds a new form, picker and pair of commands. parent.busy is set so that show
     * does not take the display from the picker.
     */
    public final void loadContacts(){
    	parent.busy=true;
    	this.contacts=app.messageHandler.getContacts();
    	
    	String[] names=new String[contacts.length];
    	for (int i=0; i<names.length; i++){
	    	names[i]=contacts[i].getDisplayName();
	    }
	    
	    Vector contactItems=new Vector();
	    for (int i=0; i<this.contacts.length; i++){
	    	contactItems.addElement(this.contacts[i]); 
	    }
	    // commandAction compares by identity against these fields, so only commands from the
	    // latest picker form are recognised.
	    cmdSelect = new Command(Localizer.getString("cmd_sel"),Command.SCREEN, 1);
	    cmdExit= new Command(Localizer.getString("cmd_exit"), Command.EXIT, 1);
	    contactsForm = new Form(Localizer.getString("str_act_chat"));	
		    
		// The picker receives the contacts in the same order as the contacts array, which
		// chooseContact indexes by selection.
		contactPicker=new ContactListItem(this,contactItems,contactsForm.getWidth(), contactsForm.getHeight()); 
		contactsForm.append(contactPicker);
		contactsForm.addCommand(cmdSelect);
		contactsForm.addCommand(cmdExit);
		contactsForm.setCommandListener(this);
		    
		   // The handler form is null while the picker is shown.
		   this.app.messageHandler.form=null;
			display.setCurrent(contactsForm);
			contactPicker.startAnimation();
	}
    private void sendCurrentMessage()
    {
		 // currentContact must have been set by appendMessage, because its user name and service
		 // address the outgoing XML.
		 String sender = AppController.ownContact.getLowerUserName();
		 String inputLine=this.inputBox.getString();
		 StringFlagPair line=new StringFlagPair();
		 if (outgoingIcon==null){
		   line.text=sender+": "+inputLine+"    ";
		   
		 } else line.text=inputLine;
		 
		 // checked false marks the line as sent, unlike received lines.
		 line.checked=false;
		 messages.addElement(line);
		 String message = MessageXmlBuilder.buildInstantMessage(sender,
                                                                 currentContact.getLowerUserName(), inputLine, currentContact.service);
		
		 // The local line is stored before sending, then the input is cleared and show redisplays
		 // the chat if no busy flag is set.
		 app.sendMessage(message);
		 inputBox.setString("");
		 show();
     }

    /**
     * Blinking starts only when a refresh is pending and messageView exists; exceptions are
     * printed.
     */
    public final void refreshView(){
    	try{
    	if (this.refreshPending)
    		if (this.messageView!=null)
    			this.messageView.startBlinking(); 
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }

}

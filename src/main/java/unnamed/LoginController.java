/*
 * Runs sign-in in one of two modes fixed at construction: mode 0 collects chat credentials through
 * a username box, a password box and an auto-login settings form, then shows a progress gauge and
 * starts the chat session; mode 1 collects or reuses credentials for the timeline service and
 * shows its message list. The constructor calls startLogin at once, and every screen built here
 * uses this object as command listener, so commandAction routes each command by the displayable it
 * came from. Network work runs on new threads over run(), which picks its job from the posting and
 * refreshing flags set just before each thread starts. Static fields on AppController hold the
 * service credentials across instances.
 */
package unnamed;

import PelraVik.PMEMIDlet;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

public final class LoginController implements
		javax.microedition.lcdui.CommandListener, Runnable {

	private PMEMIDlet midlet;
	private javax.microedition.lcdui.Display display;
	public javax.microedition.lcdui.Form loginForm = null;
	private javax.microedition.lcdui.StringItem statusItem = null;
	public javax.microedition.lcdui.TextBox usernameBox;
	public javax.microedition.lcdui.TextBox passwordBox;
	/**
	 * Single auto-login row, rebuilt with the checked or unchecked image on every showSettings
	 * call.
	 */
	private LabeledImage autoLoginItem = null;
	public DownloadGauge progressIndicator = null;
	public javax.microedition.lcdui.Command cancelCommand;
	private javax.microedition.lcdui.Command signinCommand = new javax.microedition.lcdui.Command(
			Localizer.getString("cmd_signin"),
			javax.microedition.lcdui.Command.ITEM, 1);
	private javax.microedition.lcdui.Command exitCommand = new javax.microedition.lcdui.Command(
			Localizer.getString("cmd_exit"),
			javax.microedition.lcdui.Command.BACK, 1);
	public javax.microedition.lcdui.Command okCommand = new javax.microedition.lcdui.Command(
			Localizer.getString("cmd_ok"),
			javax.microedition.lcdui.Command.ITEM, 1);

	private javax.microedition.lcdui.Form settingsForm = new Form(Localizer
			.getString("cmd_login")
			+ " " + Localizer.getString("cmd_settings"));
	/**
	 * Rows handed to CheckListItem; cleared at the start of showSettings so a repeat visit starts
	 * from an empty list.
	 */
	private java.util.Vector itemList = new java.util.Vector();
	/**
	 * One flag per row of itemList, index for index; here only index 0, the auto-login row.
	 */
	private boolean[] autoLoginChecked;

	private javax.microedition.lcdui.Image checkedImage = null;
	private javax.microedition.lcdui.Image uncheckedImage = null;

	// 0 - chat sign-in, 1 - Twitter sign-in
	private int mode = 0;

	public String password;
	public String username;
	public boolean autoLogin;
	public CheckListItem settingsList = null;
	public javax.microedition.lcdui.Displayable returnScreen;
	public ChatSession chatSession;

	public javax.microedition.lcdui.TextBox writeBox = null;
	public javax.microedition.lcdui.TextBox viewBox = null;
	public javax.microedition.lcdui.Form twitterForm = null;
	public MessageListItem timelineList = null;
	public UserStore twitterStore = null;
	public boolean timelineShown = false;
	/**
	 * Together with posting, selects what run() does: posting is checked first, then refreshing;
	 * both false means first sign-in and timeline setup.
	 */
	public boolean refreshing = false;
	public boolean posting = false;
	/**
	 * Set by any exit command; the background sign-in reads it to skip its error alert and to
	 * avoid putting the timeline back on screen after the user has left.
	 */
	public boolean exiting = false;

	// /////////////////////////////////////////////////////////
	// Constructor
	// /////////////////////////////////////////////////////////

	public LoginController(ChatSession chatSession,
			javax.microedition.lcdui.Displayable returnScreen, String username,
			String password, boolean saveAuth, int mode) {
		// midlet comes only from the session, so with a null session it stays null for the display
		// lookup below.
		if (chatSession != null) {
			this.chatSession = chatSession;
			this.midlet = chatSession.midlet;
		}
		this.returnScreen = returnScreen;
		this.username = username;
		this.password = password;
		this.autoLogin = saveAuth;
		this.mode = mode;
		this.display = javax.microedition.lcdui.Display.getDisplay(midlet);
		// The first screen of the flow is shown from here, so no separate show call is needed
		// after construction.
		startLogin(username, password, saveAuth);

	}

	/**
	 * Three callers reach this: the constructor, settings OK and the sign-in command pass the
	 * entered credentials with true, and a failed service sign-in passes empty values with false
	 * to restart manual entry.
	 */
	private void startLogin(String username, String password, boolean saveAuth) {
		// A failure while stopping an old gauge is swallowed so it never blocks a new attempt.
		try {
			if (progressIndicator != null) {
				this.progressIndicator.stop();
			}
			progressIndicator = null;
			statusItem = null;
		} catch (Exception e) {
		}
		this.loginForm = new javax.microedition.lcdui.Form(Localizer
				.getString("cmd_login") + " ChatApp");

		// if settings say autologin and valid uname/pass, start the poller.
		// else, ask for the credentials
		if (saveAuth && username != "" && password != "") {
			// The gauge is sized from the login form and animates on its own thread, started
			// before the form is shown.
			progressIndicator = new DownloadGauge(Localizer
					.getString("str_signin_msg")
					+ " " + this.username, loginForm.getHeight(), loginForm
					.getWidth());
			loginForm.append(progressIndicator);
			Thread gaugeThread = new Thread(this.progressIndicator);
			gaugeThread.start();

			this.loginForm.addCommand(exitCommand);
			this.loginForm.setCommandListener(this);
			this.display.setCurrent(this.loginForm);
			if(this.mode == 0){
				// the session's thread reads loginScreen at once, maybe before the caller assigns it
				this.chatSession.loginScreen = this;
				// this starts the update pollers
				this.chatSession.start();
			}
		} else {
			// With stored service credentials, mode 1 skips the text boxes entirely and goes
			// straight to the timeline flow.
			if(mode == 1 && AppController.twitterUser != null && AppController.twitterPassword != null){
				showTwitter();
				return;
			}
			this.statusItem = new javax.microedition.lcdui.StringItem("", "\n");
			// New command objects are built on each pass; commandAction compares by identity, so
			// the boxes below must be given these same instances.
			okCommand = new javax.microedition.lcdui.Command(Localizer
					.getString("cmd_ok"),
					javax.microedition.lcdui.Command.ITEM, 1);
			cancelCommand = new javax.microedition.lcdui.Command(Localizer
					.getString("cmd_cancel"),
					javax.microedition.lcdui.Command.BACK, 1);
			// Mode 1 pre-fills the boxes from the stored service credentials; password is copied
			// from the static field whatever its value.
			if(mode == 1) {
				if(AppController.twitterUser != null && AppController.twitterPassword != null) {
					username = AppController.twitterUser;
				}
				password = AppController.twitterPassword;
			}
			this.usernameBox = new javax.microedition.lcdui.TextBox(Localizer
					.getString("str_username")
					+ ":", username, 100, javax.microedition.lcdui.TextField.ANY);
			this.passwordBox = new javax.microedition.lcdui.TextBox(Localizer
					.getString("str_passwd")
					+ ":", password, 100,
					javax.microedition.lcdui.TextField.PASSWORD);
			this.usernameBox.addCommand(cancelCommand);
			this.usernameBox.addCommand(okCommand);
			this.usernameBox.setCommandListener(this);
			this.passwordBox.addCommand(cancelCommand);
			this.passwordBox.addCommand(okCommand);
			this.passwordBox.setCommandListener(this);
			// Entry starts at the username box; OK there moves on to the password box.
			this.display.setCurrent(this.usernameBox);
		}

	}

	/**
	 * Builds the mode-0 settings step with one auto-login row whose image reflects the current
	 * autoLogin flag. If either image fails to load, the stack trace is printed and the row is
	 * built with whatever image reference is set.
	 */
	private void showSettings() {
		itemList.removeAllElements();
		try {
			checkedImage = Image.createImage("/checked.png");
			uncheckedImage = Image.createImage("/unchecked.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
		autoLoginChecked = new boolean[1];

		if (autoLogin) {
			autoLoginItem = new LabeledImage(checkedImage, Localizer
					.getString("str_enable_auto_login"));
			autoLoginChecked[0] = true;
		} else {
			autoLoginItem = new LabeledImage(uncheckedImage, Localizer
					.getString("str_enable_auto_login"));
			autoLoginChecked[0] = false;
		}

		itemList.addElement(autoLoginItem);
		settingsList = new CheckListItem(this,chatSession.buddyList, itemList,
				autoLoginChecked, loginForm.getWidth(), loginForm.getHeight(),
				false);
		settingsForm.append(settingsList);
		settingsForm.addCommand(cancelCommand);
		settingsForm.addCommand(okCommand);
		settingsForm.setCommandListener(this);

		display.setCurrent(settingsForm);
	}

	public final void commandAction(javax.microedition.lcdui.Command command,
			javax.microedition.lcdui.Displayable displayable) {

		// One OK command sits on the username box, password box, settings form and write box, so
		// the source displayable decides which step runs.
		if (command == okCommand) {
			if (displayable == usernameBox) {
				username = this.usernameBox.getString();
				display.setCurrent(passwordBox);
			}
			if (displayable == passwordBox) {
				password = this.passwordBox.getString();
				if(mode == 0) {
					showSettings();
				} else if(mode == 1) {
					showTwitter();
				}
			}

			if (displayable == settingsForm) {
				// Any checked row switches autoLogin on; an unchecked row does not switch it off
				// here, so an earlier true remains.
				boolean[] checked = settingsList.checked;
				int checkedArrayLength = checked.length;
				for (int i = 0; i < checkedArrayLength; i++) {
					if (checked[i])
						autoLogin = true;
				}
				password = this.passwordBox.getString();
				// Sign-in continues only when both trimmed fields are non-empty; otherwise the
				// settings form stays on screen.
				if (this.usernameBox.getString().trim() == null
						|| this.passwordBox.getString().trim() == null
						|| this.usernameBox.getString().trim() == ""
						|| this.passwordBox.getString().trim() == ""
						|| this.usernameBox.getString().trim().equals("")
						|| this.passwordBox.getString().trim().equals("")) {
					// blank username or password: nothing to do
				} else {
					password = passwordBox.getString();
					username = usernameBox.getString();
					if(mode == 0) {
						// Passing true as saveAuth sends startLogin down the gauge-and-session
						// path with the entered credentials.
						this.startLogin(username, password, true);
					}
					if(mode == 1){
						showTwitter();
					}
					// this signs in
				}
			}
			// The timeline form is shown first, then the post runs on a new thread; posting is set
			// before start so run() takes the posting branch.
			if(displayable == writeBox){
				display.setCurrent(twitterForm);
				posting = true;
				Thread writeThread = new Thread(this);
				writeThread.start();
			}
		}

		// In mode 0 cancel goes to the main controller's form; in mode 1 resetSession restores the
		// buddy list state before returning to returnScreen.
		if (command == cancelCommand) {
			if(mode == 0) {
				display.setCurrent(this.midlet.mainController.form);
			} else if(mode == 1) {
				this.resetSession();
				display.setCurrent(returnScreen);
			}
		}

		if (command == signinCommand && !midlet.isPaused() && mode == 0) {
			if (this.usernameBox.getString().trim() == null
					|| this.passwordBox.getString().trim() == null
					|| this.usernameBox.getString().trim() == ""
					|| this.passwordBox.getString().trim() == ""
					|| this.usernameBox.getString().trim().equals("")
					|| this.passwordBox.getString().trim().equals("")) {
				// blank username or password: nothing to do
			} else {
				password = passwordBox.getString();
				username = usernameBox.getString();
				this.startLogin(username, password, true);
			}
		}
		// Exit is shared by the login form, the timeline form and the write and view boxes.
		// exiting is set first so a sign-in thread that is still running sees it.
		if (command == exitCommand) {
			exiting = true;
			// From a write or view box, exit only steps back to the timeline form.
			if(displayable == writeBox || displayable == viewBox){
				display.setCurrent(twitterForm);
				return;
			}
			if(displayable == twitterForm) {
				this.resetSession();
				timelineShown = false;
				display.setCurrent(chatSession.buddyList.buddyListForm);
			}
			// Mode 0 aborts the chat sign-in: the session is marked as failed from init; a
			// signed-in session has its state set for logout, otherwise it is disconnected with a
			// one-second pause. requestStop follows in both cases.
			if(mode == 0) {
				try {
					if (progressIndicator != null) {
						this.progressIndicator.stop();
					}
					progressIndicator = null;
					if (chatSession != null) {
						chatSession.fromInit = true;
						chatSession.failed = true;
						if (chatSession.signedIn) {
							// logout state
							this.chatSession.state = 9;
						} else {
							this.chatSession.disconnect();
							try {
								Thread.currentThread().sleep(1000);
							} catch (Exception e) {
							}
						}

						this.chatSession.requestStop();
					}
					// The login menu is set to state 1, and the main form becomes both the return
					// screen and the current screen.
					if (midlet.mainController != null) {
						if (midlet.mainController.loginMenu != null) {
							midlet.mainController.loginMenu.setState(1);
						}
						this.returnScreen = midlet.mainController.form;
						display.setCurrent(this.returnScreen);
					}
				} catch (Exception e) {
					// Any failure in the shutdown sequence is absorbed by a five-second pause, and
					// the display stays where it was.
					try {
						Thread.currentThread().sleep(5000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}
			} else if(mode == 1) {
				// Mode 1 has no session to stop, only the gauge, and then goes back to the buddy
				// list form.
				if (progressIndicator != null) {
					this.progressIndicator.stop();
				}
				progressIndicator = null;
				display.setCurrent(chatSession.buddyList.buddyListForm);
			}
		}
	}

	/**
	 * Stops the gauge, swallowing any exception; unlike startLogin, the field is not cleared.
	 */
	public final void stopProgress() {
		if (progressIndicator != null) {
			try {
				if (progressIndicator != null) {
					this.progressIndicator.stop();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The text "reset", in any case, returns to the username box when a status item exists and
	 * ends the call there. Any other text is shown in the status item.
	 */
	public final void setStatus(String status) {
		try {
			if (status.equalsIgnoreCase("reset")) {
				// can't reset to null form
				if (this.statusItem != null) {
					javax.microedition.lcdui.Display.getDisplay(midlet)
							.setCurrent(usernameBox);
				}
				return;
			}
		} catch (Exception e) {
			// invalid call, so continue with the state
		}

		String utf8Status = status;

		try {
			// The UTF-8 bytes are decoded again with the platform default charset; an
			// unsupported-encoding failure keeps the original text.
			utf8Status = new String(status.getBytes("UTF8"));
		} catch (java.io.IOException ioe) {
		}

		try {
			if (this.statusItem != null) {
				// statusItem exists only on the manual-entry path, so on the gauge path status
				// text is dropped.
				this.statusItem.setText(utf8Status);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Opens a 1024-character composer; its OK reaches the write-box branch of commandAction, and
	 * exit returns to the timeline.
	 */
	public final void showWriteBox(){
		writeBox = new javax.microedition.lcdui.TextBox(Localizer.getString("cmd_write"),"",1024,javax.microedition.lcdui.TextField.ANY);
		writeBox.addCommand(okCommand);
		writeBox.addCommand(exitCommand);
		writeBox.setCommandListener(this);
		display.setCurrent(writeBox);
	}
	
	public final void refreshTimeline(){
		// The flags are set before the thread starts so run() takes the reload branch.
		refreshing = true;
		posting = false;
		Thread timelineThread = new Thread(this);
		timelineThread.start();
	}
	
	/**
	 * Clears both flags so the new thread's run() takes the first sign-in branch, shows a
	 * connecting gauge on a fresh timeline form, then starts that thread.
	 */
	private void showTwitter(){
		posting = false;
		refreshing = false;
		twitterForm = new javax.microedition.lcdui.Form(Localizer.getString("str_twitter"),null);
		progressIndicator = new DownloadGauge(Localizer
				.getString("str_twt_con"), twitterForm.getHeight(), (twitterForm
						.getWidth()));
		Thread gaugeThread = new Thread(progressIndicator);
		gaugeThread.start();
		twitterForm.append(progressIndicator);
		twitterForm.addCommand(exitCommand);
		twitterForm.setCommandListener(this);
		Display.getDisplay(midlet).setCurrent(twitterForm);
		Thread timelineThread = new Thread(this);
		timelineThread.start();
	}
	
	/**
	 * Shows the selected timeline entry in a text box whose only command is exit; does nothing
	 * when nothing is selected.
	 */
	public final void showViewBox(){
		String text = timelineList.getSelectedItem();
		if(text == null){
			return;
		}
		viewBox = new javax.microedition.lcdui.TextBox(Localizer.getString("cmd_view"),text,1024,javax.microedition.lcdui.TextField.ANY);
		viewBox.addCommand(exitCommand);
		viewBox.setCommandListener(this);
		display.setCurrent(viewBox);
	}

	// percent-encodes a form parameter value as UTF-8
	static String encodeParam(String value){
		// A null value is sent as the literal text null rather than being left out.
		if(value == null){
			return "null";
		}
		byte[] bytes;
		try {
			bytes = value.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Falls back to the platform default charset when UTF-8 is unsupported.
			bytes = value.getBytes();
		}
		String hex = "0123456789ABCDEF";
		StringBuffer encoded = new StringBuffer();
		for(int i = 0; i < bytes.length; i++){
			// Masking with 0xFF turns negative Java bytes into 0 to 255 so the hex lookups stay in
			// range; for example byte -61 becomes 195, written C3.
			int b = bytes[i] & 0xFF;
			if((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
					|| b == '-' || b == '_' || b == '.' || b == '*'){
				encoded.append((char) b);
			}else{
				// Writes the high nibble, then the low nibble: a space is 0x20 and becomes %20, so
				// "a b" encodes as a%20b.
				encoded.append('%').append(hex.charAt(b >> 4)).append(hex.charAt(b & 0xF));
			}
		}
		return encoded.toString();
	}

	/**
	 * Runs once per thread, choosing its job from the flags its starter set: posting first, then
	 * refreshing, and otherwise first-time sign-in followed by timeline setup.
	 */
	public void run(){
		if(posting == false){
			if(refreshing == false){
				// With no stored credentials, this authenticates with the values entered in the
				// boxes, sent as an encoded GET query.
				if(AppController.twitterUser == null || AppController.twitterPassword == null){
					//not signed in yet
					HttpRequest twitterReq = new HttpRequest("http://www.chatapp.example/bs1/tauthenticate.php?username=" 
							+ encodeParam(this.username) + "&password=" + encodeParam(this.password),
							"GET", null);
					twitterReq.setHeaders("application/x-www-form-urlencoded",
							null, "close");
					twitterReq.start();
					String response = twitterReq.response;
					// The request fills in response on its own; this thread checks it once a
					// second until it is non-null.
					while(response == null) {
						try {
							Thread.sleep(1000);
							response = twitterReq.response;
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					twitterReq.clearBody();
					// An error reply clears the stored credentials, shows an alert unless the user
					// is exiting, waits three seconds, then restarts credential entry through
					// startLogin with empty values.
					if (response.trim().startsWith("error") ) {
						AppController.twitterUser = null;
						AppController.twitterPassword = null;
						if(!exiting){
							AppController.showAlert(Localizer.getString("str_twitter"), Localizer.getString("str_twtr_unavl"), 3000, javax.microedition.lcdui.AlertType.ERROR);
						}
						try {
							Thread.sleep(3000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						this.startLogin("", "", false);
						return;
					}else{
						if(this.username != null || this.username != ""){
							AppController.twitterUser = this.username;
						}
						if(this.password != null || this.password != ""){
							AppController.twitterPassword = this.password;
						}
					}
					// On success the credentials are saved in a user store of the service type, so
					// a later mode-1 entry skips the text boxes.
					if(AppController.twitterUser != null && AppController.twitterPassword != null){
						//save it in the userstore
						twitterStore = new UserStore(UserStore.TWITTER_USER_TYPE);
						twitterStore.saveUser(AppController.twitterUser, AppController.twitterPassword, false);
					}
				}
				try {
					Vector messageList = new Vector();
					if (progressIndicator != null) {
						progressIndicator.stop();
					}
					twitterForm.deleteAll();
					twitterForm.removeCommand(exitCommand);
					// The list starts empty and is filled by its own thread, which starts only if
					// the user has not exited in the meantime.
					timelineList = new MessageListItem(messageList, null, twitterForm.getWidth(),
							twitterForm.getHeight(), this);
					twitterForm.append(timelineList);
					twitterForm.addCommand(exitCommand);
					twitterForm.setCommandListener(this);
					this.timelineShown = true;
					if(!exiting){
						display.setCurrent(twitterForm);
						Thread refreshThread = new Thread(timelineList);
						refreshThread.start();
					}
					return;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				//reload the timeline
				HttpRequest twitterReq = new HttpRequest("http://www.chatapp.example/bs1/tauthenticate.php?username=" 
						+ encodeParam(AppController.twitterUser) + "&password=" + encodeParam(AppController.twitterPassword),
						"GET", null);
				twitterReq.setHeaders("application/x-www-form-urlencoded",
						null,"close");
				twitterReq.start();
				String response = twitterReq.response;
				while(response == null) {
					try {
						Thread.sleep(1000);
						response = twitterReq.response;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				byte[] codes;
				try {
					// The reply string carries UTF-8 bytes one per character; ISO-8859-1 maps each
					// character 0 to 255 back to the same byte before it is passed to
					// Utf8Codec.decode.
					codes = response.getBytes("ISO-8859-1");
				} catch (UnsupportedEncodingException e) {
					codes = response.getBytes();
				}
				String responseString = new String(Utf8Codec.decode(codes,0,codes.length));
				if(responseString.startsWith("error")){
					AppController.showAlert(Localizer
					.getString("str_twitter"), Localizer.getString("str_twtr_unavl"),
					3000, javax.microedition.lcdui.AlertType.ERROR);
					return;
				}else{
					// Expected reply: a Number element holds the count N, followed by elements
					// named 1 to N, each holding one message. Example: with
					// <Number>2</Number><1>hi</1><2>yo</2>, total is 2, and hi and yo are inserted
					// at positions 0 and 1.
					int start = responseString.indexOf("<Number>");
					int end = responseString.indexOf("</Number>");
					int total = Integer.parseInt(responseString.substring(start + "<Number>".length(), end));
					String key = 	null;
					// Old entries are cleared first, so when a numbered element is missing the
					// loop returns and only the entries parsed so far remain.
					timelineList.items.removeAllElements();	
					for(int i = 1;i<=total;i++){
						key = Integer.toString(i);
						int startIndex = responseString.indexOf("<" + key + ">");
						if(startIndex == -1){
							return;
						}
						int endIndex = responseString.indexOf("</" +key + ">");
						// The start skips the opening tag, which is the key length plus two angle
						// brackets, so three characters for <1> and four for <10>.
						String message = responseString.substring(startIndex + key.length() + 2, endIndex);
						timelineList.insertItem(message,i-1);
					}
					return;
				}
			}
		}else{
			//posting a new message
			String message = writeBox.getString();
			// An empty message sends nothing; the timeline form is already showing.
			if(message == null || message.length() == 0) return;
			// The body carries the stored credentials and the message, each percent-encoded, and
			// is sent as UTF-8 bytes.
			String requestParams = "username=" + encodeParam(AppController.twitterUser) + "&password=" + encodeParam(AppController.twitterPassword)
								+ "&message=" + "" + encodeParam(message);
			HttpRequest twitterReq = null;
			try {
				twitterReq = new HttpRequest("http://www.chatapp.example/bs1/tsend.php",
						"POST", requestParams.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			twitterReq.setHeaders("application/x-www-form-urlencoded",
					Integer.toString(requestParams.getBytes().length),"close");
			twitterReq.start();
			String response = twitterReq.response;
			while(response == null) {
				try {
					Thread.sleep(1000);
					response = twitterReq.response;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			twitterReq.clearBody();
		}
	}
	
	public final void resetSession(){
		this.timelineShown = false;
		if(this.midlet.mainController.peerSession != null){
			this.midlet.mainController.peerSession.buddyList.mainListActive = true;
			this.midlet.mainController.peerSession.buddyList.busy = false;
			this.midlet.mainController.peerSession.linkHandler.busy = false;
		}
		if(this.chatSession.buddyList.chatDirty == true && this.chatSession.buddyList.buddyList.blinking == false){
			this.chatSession.buddyList.buddyList.startBlinking();
		}
	}

}

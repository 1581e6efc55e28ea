/*
 * Tallies photo and voice upload counts and displays them. Callers report each upload through
 * uploadStarted and uploadFinished, which also adjust the shared pending count on AppController.
 * show() builds one UploadStatusItem from these public counters on first use and refreshes it on
 * later calls. OK restores the buddy-list state on the parent session and returns to the buddy
 * list form.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Counts photo and voice-message uploads, told apart by AppController.photoUploadKind and voiceUploadKind, and
 * shows them on a form with an OK command.
 */
public final class UploadStatusForm implements CommandListener {
	
	public ChatSession parent;
	
	private Form form;
	private Command okCommand;
	private Display display;
	
	private UploadStatusItem statusItem;
	
	/**
	 * Started counts only ever rise; Active counts rise on start and fall on finish; Succeeded and
	 * Failed count finishes by outcome.
	 */
	public int photoStarted = 0;
	public int photoActive = 0;
	public int photoSucceeded = 0;
	public int photoFailed = 0;
	public int voiceStarted = 0;
	public int voiceActive = 0;
	public int voiceSucceeded = 0;
	public int voiceFailed = 0;
	
	public UploadStatusForm(ChatSession parent) {
		this.parent = parent;
		
		form = new Form(Localizer.getString("str_upl_stat"));
		okCommand = new Command(Localizer.getString("cmd_ok"), Command.OK, 1);
		form.addCommand(okCommand);
		form.setCommandListener(this);
		display = parent.display;
	}
	
	/**
	 * Synchronized so concurrent reports don't lose counts. Each start also raises the shared
	 * AppController.pendingUploadCount; a kind matching neither changes nothing.
	 */
	public final synchronized void uploadStarted(int kind) {
		if (kind == AppController.photoUploadKind) {
			photoActive++;
			AppController.pendingUploadCount++;
			photoStarted++;
		}
		if (kind == AppController.voiceUploadKind) {
			voiceActive++;
			AppController.pendingUploadCount++;
			voiceStarted++;
		}
	}
	
	/**
	 * Active counts and pendingUploadCount are clamped at zero, so a finish with no matching start
	 * cannot drive them negative.
	 */
	public final synchronized void uploadFinished(int kind, boolean success) {
		if (kind == AppController.photoUploadKind) {
			if (success) {
				photoSucceeded++;
			} else {
				photoFailed++;
			}
			photoActive--;
			if (photoActive < 0) {
				photoActive = 0;
			}
			AppController.pendingUploadCount--;
			if (AppController.pendingUploadCount < 0) {
				AppController.pendingUploadCount = 0;
			}
		}
		if (kind == AppController.voiceUploadKind) {
			if (success) {
				voiceSucceeded++;
			}
			else {
				voiceFailed++;
			}
			voiceActive--;
			if (voiceActive < 0) {
				voiceActive = 0;
			}
			AppController.pendingUploadCount--;
			if (AppController.pendingUploadCount < 0) {
				AppController.pendingUploadCount = 0;
			}
		}
	}

	/**
	 * The first call creates the item sized to the form; later calls refresh that same item, so
	 * the form never holds more than one.
	 */
	public final void show() {
		try {
			if (statusItem == null) {
				statusItem = new UploadStatusItem(this, form.getWidth(), form.getHeight());
				form.append(statusItem);
			} else {
				statusItem.setStats(this);
			}
			display.setCurrent(form);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * OK clears the busy and changed flags and switches the display back to the buddy list form
	 * before restarting its animations.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		if (command == okCommand) {
			parent.buddyList.mainListActive = true;
			parent.buddyList.busy = false;
			parent.buddyList.app.linkHandler.busy = false;
			parent.buddyList.chatChanged = false;
			display.setCurrent(parent.buddyList.buddyListForm);

			// Inside this branch blinking is true, so the animation is stopped, chatDirty is set
			// and blinking restarts.
			if (parent.buddyList.buddyList.blinking) {
				if (!parent.buddyList.buddyList.blinking) {
					parent.buddyList.buddyList.startBlinking();
				} else {
					parent.buddyList.buddyList.stopBlinking();
					parent.buddyList.chatDirty = true;
					parent.buddyList.buddyList.startBlinking();
				}
			}
			// If the list is not busy the busy animation just starts; otherwise it is stopped, a
			// refresh is flagged, the pending flag is cleared and it restarts.
			if (parent.buddyList.hasPendingChanges) {
				if (!parent.buddyList.buddyList.busy) {
					parent.buddyList.buddyList.startBusy();
				} else {
					parent.buddyList.buddyList.stopBusy();
					parent.buddyList.needsRefresh = true;
					parent.buddyList.hasPendingChanges = false;
					parent.buddyList.buddyList.startBusy();
				}
			}
		}
	}
}

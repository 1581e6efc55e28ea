package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Counts uploads of two kinds, told apart by AppController.photoUploadKind and voiceUploadKind,
 * and shows them on a form with an OK command.
 */
public final class UploadStatusForm implements CommandListener {
	
	public ChatSession parent;
	
	private Form form;
	private Command okCommand;
	private Display display;
	
	private UploadStatusItem statusCanvas;
	
	public int firstKindStarted = 0;
	public int firstKindActive = 0;
	public int firstKindSucceeded = 0;
	public int firstKindFailed = 0;
	public int secondKindStarted = 0;
	public int secondKindActive = 0;
	public int secondKindSucceeded = 0;
	public int secondKindFailed = 0;
	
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
	 * AppController.pendingUploadCount; a state matching neither kind changes nothing.
	 */
	public final synchronized void setStatus(int state) {
		if (state == AppController.photoUploadKind) {
			firstKindActive++;
			AppController.pendingUploadCount++;
			firstKindStarted++;
		}
		if (state == AppController.voiceUploadKind) {
			secondKindActive++;
			AppController.pendingUploadCount++;
			secondKindStarted++;
		}
	}
	
	/**
	 * Active counts and pendingUploadCount are clamped at zero, so a finish with no matching start
	 * cannot drive them negative.
	 */
	public final synchronized void setStatus(int state, boolean success) {
		if (state == AppController.photoUploadKind) {
			if (success) {
				firstKindSucceeded++;
			} else {
				firstKindFailed++;
			}
			firstKindActive--;
			if (firstKindActive < 0) {
				firstKindActive = 0;
			}
			AppController.pendingUploadCount--;
			if (AppController.pendingUploadCount < 0) {
				AppController.pendingUploadCount = 0;
			}
		}
		if (state == AppController.voiceUploadKind) {
			if (success) {
				secondKindSucceeded++;
			}
			else {
				secondKindFailed++;
			}
			secondKindActive--;
			if (secondKindActive < 0) {
				secondKindActive = 0;
			}
			AppController.pendingUploadCount--;
			if (AppController.pendingUploadCount < 0) {
				AppController.pendingUploadCount = 0;
			}
		}
	}

	public final void show() {
		try {
			// The status item is built once at the form's size; later calls refresh it with the
			// current counts.
			if (statusCanvas == null) {
				statusCanvas = new UploadStatusItem(this, form.getWidth(), form.getHeight());
				form.append(statusCanvas);
			} else {
				statusCanvas.setStats(this);
			}
			display.setCurrent(form);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public final void commandAction(Command command, Displayable displayable) {
		// OK clears the pending-upload flags and returns to the buddy list's pending text.
		if (command == okCommand) {
			parent.buddyList.mainListActive = true;
			parent.buddyList.busy = false;
			parent.buddyList.app.linkHandler.busy = false;
			parent.buddyList.chatChanged = false;
			display.setCurrent(parent.buddyList.buddyListForm);

			if (parent.buddyList.buddyList.blinking) {
				if (!parent.buddyList.buddyList.blinking) {
					parent.buddyList.buddyList.startBlinking();
				} else {
					parent.buddyList.buddyList.stopBlinking();
					parent.buddyList.chatDirty = true;
					parent.buddyList.buddyList.startBlinking();
				}
			}
			// With a refresh pending and a selection active, the selection is re-read and marked
			// changed, and the request is cleared before refreshing.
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

/*
 * Draws a chat screen as one custom item: a top bar of six command icons, a scrolling list of the
 * owner's messages with in or out icons, a bottom bar showing the label of the chosen icon, and a
 * scroll bar. Two 1-based cursors hold the state: selectedColumn indexes the icons and selected
 * indexes owner.messages. traverse, pointerPressed and keyPressed move these cursors and repaint,
 * and handleCommand acts on the chosen icon by comparing its localized label. visibleRows is set
 * only in getPrefContentHeight, so painting and taps rely on layout having asked for the preferred
 * height first. startBlinking runs a thread that toggles blinkOn every 500 ms until leaveChat
 * clears running.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The chat menu.
 */
public final class ChatMenu extends CustomItem implements Runnable {
	/**
	 * Chat screen whose messages Vector is listed here and whose fields and screens handleCommand
	 * drives.
	 */
	private ChatScreen owner;

	// images
	private Image writeIcon      = null;
	private Image closeIcon      = null;
	/**
	 * inIcon's height plus 2 is the row pitch for every list row, for visibleRows and for the
	 * highlight bar.
	 */
	private Image inIcon, outIcon;
	private Image activeChatIcon = null;
	private Image viewIcon       = null;
	private Image voiceBombIcon  = null;
	private Image buddyListIcon  = null;

	/**
	 * Scratch reference reused by loadImages and paint; it holds whichever item was touched last.
	 */
	private LabeledImage item = null;
	/**
	 * LabeledImage entries in the order loadImages adds them: write, view, chat users, voice bomb,
	 * buddy list, close.
	 */
	private Vector items     = new Vector();
	/**
	 * 1-based index into items, kept in 1..items.size() by traverse.
	 */
	private int selectedColumn;

	public int contentWidth;
	private int contentHeight;
	private int visibleRows;
	private int visibleColumns;

	public int clickedRow;
	public int scrollOffset;
	private int thumbHeight = 0;

	private int scrollRange = 0;
	private int scrollPos   = 1;
	/**
	 * 1-based index of the highlighted message; traverse keeps it in 1..messages.size(), and it
	 * stays 1 when there are no messages.
	 */
	private int selected;
	private Font defaultFont;

	public boolean running = false, blinkOn = false;

	public ChatMenu(ChatScreen owner, int width, int height) {
		super(null);

		this.owner    = owner;
		
		selected      = 1;
		// Leaves a 1 px border on each side; paint draws every bar from x 1.
		contentWidth  = width  - 2;
		contentHeight = height - 10;

		selectedColumn = 1;
		// Icons take 24 px slots, and one slot's width is held back. Example: width 178 gives
		// contentWidth 176 and (176 - 24) / 24 = 6 columns, enough for all six icons.
		visibleColumns = (contentWidth - 24) / 24;

		loadImages();
	}

	public final int getMinContentWidth() {
		return contentWidth;
	}

	public final int getMinContentHeight() {
		return contentHeight;
	}

	public final int getPrefContentWidth(int w) {
		return contentWidth;
	}

	public final int getPrefContentHeight(int h) {
		// The list body is the content height minus 55 px, divided by the row pitch. Example:
		// contentHeight 250 with 16 px icons gives 195 / 18 = 10 rows.
		visibleRows = (contentHeight - 45 - 10) / (inIcon.getHeight() + 2);
		return contentHeight;
	}
	
	public final synchronized void paint(Graphics g, int w, int h) {
		try {
			// Number of scroll positions; 15 messages in 10 rows give 6. It is a divisor only in
			// the thumb code, which runs only when messages outnumber rows, so there it is at
			// least 2.
			scrollRange = owner.messages.size() - visibleRows + 1;

			// content background
			g.setColor(AppController.barBgRed, AppController.barBgGreen, AppController.barBgBlue);
			g.fillRect(1, 28 + 1, contentWidth, contentHeight - 20);

			// top and bottom bar backgrounds
			g.setColor(AppController.highlightRed, AppController.highlightGreen, AppController.highlightBlue);
			g.fillRect (1, 1, contentWidth, 28);
			g.fillRect(1, contentHeight - 20, contentWidth, 19);

			// While the chosen column fits, icons start at item 0 and the highlight sits under
			// that column; otherwise the strip shifts so the chosen icon lands in the last visible
			// slot.
			if (selectedColumn <= visibleColumns) {
				try {
					// selected icon background
					g.setColor(AppController.barBgRed, AppController.barBgGreen, AppController.barBgBlue);
					// Slot i starts at x = i * 24 + 10, so column 3 is highlighted from x 58.
					g.fillRoundRect(((selectedColumn - 1) * 24) + 10, 2, 24, 24, 10, 10);

					// blinking indicator
					for (int i = 0; i < visibleColumns; i++) {
						try {
							if (i < items.size()) {
								item = (LabeledImage) items.elementAt(i);
								// The marker shows only while the blink thread is running and on
								// its "on" half-cycle.
								if ((item != null) && (running) && (blinkOn)) {
									g.setColor(AppController.markerRed, AppController.markerGreen, AppController.markerBlue);
									g.fillRoundRect(60, 2 + 2, 20, 20, 10, 10);
								}
							}
						}
						catch (Exception ex) {
							ex.printStackTrace();
						}
					}
					
					// icons
					for (int i = 0; i < visibleColumns; i++) {
						try {
							if (i < items.size()){ 
								item = (LabeledImage) items.elementAt(i);
								if (item != null) {
									g.drawImage(item.image, i * 24 + 10 + 4, 6, 0);
								}
							}
						}
						catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			else {
				try {
					// selected icon background at the last visible column
					g.setColor(AppController.barBgRed, AppController.barBgGreen, AppController.barBgBlue);
					g.fillRoundRect(((visibleColumns - 1) * 24) + 10, 2, 24, 24, 10, 10);
					
					// scrolled icons
					int itemIndex = selectedColumn - visibleColumns;
					for (int i = 0; i < visibleColumns; i++) {
						if (itemIndex < items.size()) {
							item = (LabeledImage) items.elementAt(itemIndex);
							g.drawImage(item.image, i * 24 + 10 + 4, 6, 0);
							itemIndex++;
						}
					}
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			// message menu
			Font menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

			// calculate thumb height
			if (owner.messages.size() <= visibleRows) {
				// One page of messages: the thumb fills the whole track, which is contentHeight
				// minus 52.
				thumbHeight = contentHeight - 20 - 32;
			} else {
				// Track divided by pages plus one. Example: track 178 with 25 messages in 10 rows
				// gives 178 / 3 = 59 px.
				thumbHeight = (contentHeight - 20 - 32) / (owner.messages.size() / visibleRows + 1);
			}

			// get default font
			defaultFont = Font.getDefaultFont();

			// draw selection and rendering
			if(selected <= visibleRows) {
				if(owner.messages.size() != 0) {
					for(int i = 1; i <= visibleRows; i++) {
						// This loop only finds the highlighted row; its top is pitch * (row - 1) +
						// 32.
						if(i == selected) {
							g.setColor(AppController.highlightRed, AppController.highlightGreen, AppController.highlightBlue);
							g.fillRect(((inIcon.getWidth() + 2)), 
									((inIcon.getHeight() + 2) * (i - 1) + 2 + 2 + 28), 
									(contentWidth - inIcon.getWidth() - 10 - 10), 
									(inIcon.getHeight() + 2));
						}
					}

					for(int i = 0; i < visibleRows; i++) {
						if(i < owner.messages.size()) {
							StringFlagPair message;

							if ((message = (StringFlagPair) owner.messages.elementAt(i)).checked) {
								g.drawImage(inIcon,  2, ((inIcon.getHeight() + 2)  * i) + 2 + 2 + 28, Graphics.TOP | Graphics.LEFT);
							} else {
								g.drawImage(outIcon, 2, ((outIcon.getHeight() + 2) * i) + 2 + 2 + 28, Graphics.TOP | Graphics.LEFT);
							}

							// text color and font
							g.setColor(AppController.textRed, AppController.textGreen, AppController.textBlue);
							g.setFont(menuFont);

							// calculate string width
							if (defaultFont.stringWidth(message.text) < contentWidth - inIcon.getWidth() - 10 - 5) {
								// rendering item string as normal
								g.drawString(message.text, inIcon.getWidth() + 2 + 2, ((inIcon.getHeight() + 2) * i) + 2 + 2 + 2 + 28 + 1, Graphics.TOP | Graphics.LEFT);
							} else {
								// decrease string width
								int len = message.text.length();
								String shortened = message.text;

								// Drops two characters at a time until the text fits, then draws
								// two fewer still to leave room for the ellipsis. Example: 30
								// characters that fit at 24 draw as 22.
								while (defaultFont.stringWidth(shortened) > contentWidth - inIcon.getWidth() - 10 - 5) {
									len -= 2;
									shortened = shortened.substring(0, len);
								}

								// rendering item string as shortened
								g.drawString(message.text.substring(0, len - 2), inIcon.getWidth() + 2 + 2, ((inIcon.getHeight() + 2) * i) + 2 + 2 + 2 + 28 + 1, 0);
								// The ellipsis goes at a fixed x near the right edge, not after
								// the cut text.
								g.drawString("...", contentWidth - inIcon.getWidth() - 10 - 5 - 5, ((inIcon.getHeight() + 2) * i) + 2 + 2 + 28 + 1, 0);
							}
						}
					}
				}
			}
			else {
				// Window start when scrolled. Example: selected 14 with 10 rows shows messages at
				// indices 4 to 13, ending on the selected one.
				int itemIndex = selected - visibleRows;
				g.setColor(AppController.highlightRed, AppController.highlightGreen, AppController.highlightBlue);
				g.fillRect((inIcon.getWidth() + 2), ((inIcon.getHeight() + 2) * (visibleRows - 1) + 2 + 2 + 28), (contentWidth - inIcon.getWidth() - 10 - 10), (inIcon.getHeight() + 2));

				for(int i = 0; i < visibleRows; i++) {
					if(itemIndex < owner.messages.size()) {
						StringFlagPair message;

						if ((message = (StringFlagPair) owner.messages.elementAt(itemIndex)).text != null) {
							// in or out message
							if (message.checked) {
								g.drawImage(inIcon,  2, ((inIcon.getHeight() + 2)  * i) + 2 + 2 + 28, Graphics.TOP | Graphics.LEFT);
							} else {
								g.drawImage(outIcon, 2, ((outIcon.getHeight() + 2) * i) + 2 + 2 + 28, Graphics.TOP | Graphics.LEFT);
							}
						}

						// text color and font
						g.setColor(AppController.textRed, AppController.textGreen, AppController.textBlue);
						g.setFont(menuFont);

						// calculate string width
						if (defaultFont.stringWidth(message.text) < contentWidth - inIcon.getWidth() - 10 - 5) {
							// rendering item string as normal
							g.drawString(message.text, inIcon.getWidth() + 2 + 2, ((inIcon.getHeight() + 2) * i) + 2 + 2 + 2 + 28 + 1, Graphics.TOP | Graphics.LEFT);
						} else {
							// decrease string width
							int len = message.text.length();
							String shortened = message.text;

							while (defaultFont.stringWidth(shortened) > contentWidth - inIcon.getWidth() - 10 - 5) {
								len -= 2;
								shortened = shortened.substring(0, len);
							}

							// rendering item string as shortened
							g.drawString(message.text.substring(0, len - 2), inIcon.getWidth() + 2 + 2, ((inIcon.getHeight() + 2) * i) + 2 + 2 + 28 + 1, 0);
							g.drawString("...", contentWidth - inIcon.getWidth() - 10 - 5 - 5, ((inIcon.getHeight() + 2) * i) + 2 + 2 + 28 + 1, 0);
						}
					}
					// Advances even past the end, so rows beyond the last message stay blank.
					itemIndex++;
				}
			}

			//item title
			Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
			g.setFont(titleFont);
			g.setColor(AppController.textRed, AppController.textGreen, AppController.textBlue);
			// Bottom bar shows the chosen icon's label, centred across the content width.
			item = (LabeledImage) items.elementAt(selectedColumn - 1);
			int textWidth = titleFont.stringWidth(item.label);
			g.drawString(item.label, (contentWidth - textWidth) / 2, contentHeight - 18, 0);

			// draw scroll line
			if (owner.messages.size() > visibleRows) {
				g.setColor(AppController.textRed, AppController.textGreen, AppController.textBlue);
				g.drawRect(contentWidth - 10, 30, 6, contentHeight - 20 - 32);

				// scroll thumb
				g.setColor(AppController.highlightRed, AppController.highlightGreen, AppController.highlightBlue);
				int thumbY = 2;

				// The thumb is at the top on the first page and at the bottom when the last
				// message is selected. Otherwise it sits at scrollPos / scrollRange of the track,
				// clamped so it stays inside. Example: track 178, scrollRange 16, thumb 59,
				// selected 15 with 10 rows gives 5 * 178 / 16 = 55.
				if(selected <= visibleRows) {
					thumbY = 2;
				}
				else if(selected == owner.messages.size()) {
					thumbY = contentHeight - 20 - 32 - thumbHeight;
				}
				else {
					scrollPos = selected - visibleRows;
					int thumbOffset = scrollPos * ((contentHeight - 20 - 32)) / scrollRange;
					if( thumbOffset <= ((contentHeight - 20 - 32) - thumbHeight) ) {
						thumbY = thumbOffset;
					} else {
						thumbY = contentHeight - 20 - 32 - thumbHeight;
					}
				}
				g.fillRect(contentWidth - 9, thumbY + 29, 5, thumbHeight);
			}
		}
		catch (Exception ex) { }
	}

	/**
	 * LEFT and RIGHT move the column and UP and DOWN move the message, each within its bounds;
	 * other directions do nothing. Returning true on every call keeps focus inside this item.
	 */
	public final boolean traverse(int dir, int viewportWidth, int viewportHeight, int visRect_inout[]) {
		try {
			switch (dir) {
				//left
				case Canvas.LEFT:
					if (selectedColumn > 1) {
						selectedColumn--;
						repaint();
					}
					break;

				// right
				case Canvas.RIGHT:
					if (selectedColumn < items.size()) {
						selectedColumn++;
						repaint();
					}
					break;

					// up
				case Canvas.UP:
					if(selected > 1){
						selected--;
					}
					repaint();
					break;

					// down
				case Canvas.DOWN:
					if(selected < owner.messages.size()) {
						selected++;
					}
					repaint();
					break;
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}

		return true;
	}

	public final String getSelectedText(){
		// selected is 1-based, hence the minus one; with no messages, elementAt(0) throws
		// ArrayIndexOutOfBoundsException.
		return ((StringFlagPair) owner.messages.elementAt(selected - 1)).text;
	}

	/**
	 * Clearing running ends the blink loop after its current sleep; the buddy-list marker is
	 * stopped only when parent.chatDirty was set.
	 */
	public final void leaveChat() {
		owner.refreshPending = false;
		running = false;
		try{
			// stop the peer session if a send is pending
			if(owner.parent.chatDirty){
				owner.parent.chatDirty = false;
				owner.parent.buddyList.blinking = false;
				owner.parent.buddyList.stopBlinking();
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Dispatch is by label text, so each label tested here must come from the same Localizer key
	 * used in loadImages; the checks are separate ifs, not else-if.
	 */
	private void handleCommand(){
		String label = ((LabeledImage) items.elementAt(selectedColumn - 1)).label;
		
		// users
		if(label.equals(Localizer.getString("str_actChatUsers"))){
			leaveChat();

			owner.loadContacts();
		}

		// write
		if(label.equals(Localizer.getString("cmd_write"))) {
			// Points the message handler at the dummy form before showing the input box.
			owner.app.messageHandler.form = owner.dummyForm;
			owner.display.setCurrent(owner.inputBox);
		}

		// history
		if(label.equals(Localizer.getString("cmd_view"))) {
			owner.openHistory();
		}

		// set voice bomb
		if(label.equals(Localizer.getString("cmd_sendVB"))) {
			owner.openComposer();
		}

		// back to buddy list
		if(label.equals(Localizer.getString("str_bud_list"))){
			// Marks the main list active and clears the busy flags of the parent and the link
			// handler before leaving.
			owner.app.buddyList.mainListActive = true;

			// stop client
			owner.parent.busy       = false;
			
			//stop media client
			owner.app.linkHandler.busy        = false;
		
			//stop repaint
			if(running){
				leaveChat();
								
				// The chat display is refreshed only when the buddy list has no pending change and its
				// marker is not blinking. parent.chatDirty is set first.
				if(!owner.app.buddyList.chatDirty && !owner.app.buddyList.buddyList.blinking){	
					owner.parent.chatDirty = true;
					owner.app.buddyList.refreshChatDisplay();				
				}					
			}						

			if(owner.parent.needsRefresh){
				if(!owner.parent.buddyList.busy){
					owner.parent.buddyList.startBusy();
				}	
			}			

			// show buddy list
			owner.display.setCurrent(owner.app.buddyList.buddyListForm);
		}

		// close this session
		if(label.equals(Localizer.getString("cmd_cl"))) {
			// Like the buddy-list branch, but first drops the current contact's session and
			// detaches the message handler's form; a busy indicator already running is restarted.
			owner.sessionManager.removeEntry(owner.currentContact);
			owner.app.messageHandler.form = null;

			// stop client
			owner.parent.busy       = false;
			
			//stop media client
			owner.app.linkHandler.busy        = false;
			owner.app.buddyList.mainListActive = true;
			
			//stop repaint
			if(running){
				leaveChat();
								
				if(!owner.app.buddyList.chatDirty && !owner.app.buddyList.buddyList.blinking){	
					owner.parent.chatDirty = true;
					owner.app.buddyList.refreshChatDisplay();				
				}					
			}						

			if(owner.parent.needsRefresh){
				if(!owner.parent.buddyList.busy){
					owner.parent.buddyList.startBusy();
				}
				else{
					owner.app.buddyList.buddyList.stopBusy();
					owner.app.buddyList.buddyList.startBusy();
				}
			}			

			// show buddy list
			owner.display.setCurrent(owner.app.buddyList.buddyListForm);
		}
	}
	
	public final void keyPressed(int keyCode) {
		// Key code -5 runs the command of the chosen icon.
		if (keyCode == -5) {
			handleCommand();
		}

		// The link handler is flagged busy before the voice message screen is built.
		if ((keyCode == Canvas.KEY_POUND) && (owner != null))
		{
			// mark media client active
			owner.app.linkHandler.busy = true;

			new VoiceMessageScreen(AppController.midlet, owner);
		}
	}
    
    /**
     * Selecting the last message makes paint show the final page with the bottom row highlighted;
     * a null or empty list resets to 1.
     */
    public final void selectLastItem()
    {
		try{
			if(owner.messages != null && owner.messages.size() > 0){
				selected = owner.messages.size();																	
			}
			else{
				selected = 1;
			}
			repaint();
		}
		catch(Exception ex){
			ex.printStackTrace();
		} 
    }  	  
    
    public final void pointerPressed(int x, int y) {
		// Taps between the top bar and the bottom bar hit the list; any other tap goes to the icon
		// bar.
		if (y < (contentHeight - 20) && y > 29)	{
			try {
				if (selected <= visibleRows)	{
					scrollOffset = 0;
				} 
				else {
					// Number of messages scrolled past the first page.
					scrollOffset = selected - visibleRows;
				}

				// Rows are assumed to be 18 px tall from y 32. A tap at y 60 hits row 2, the range
				// 50 to 67. If no row matches, clickedRow keeps its previous value.
				for(int i = 0; i < visibleRows; i++){
					if(y < (contentHeight - 20 - 25) && y >= ((32 + (18 * i))) && y < (32 + (18 * (i + 1)))){
						clickedRow = i + 1;
					}
				}

				if (clickedRow > 0 && clickedRow <= owner.messages.size()){
					if (scrollOffset == 0){
						selected = clickedRow;
					}
					else{	
						// When scrolled, the first visible message is selected - visibleRows + 1.
						// Example: selected 14 with 10 rows, a tap on row 3 selects 7.
						selected = selected - visibleRows + clickedRow;
					}
				}
				else{
					clickedRow = selected;
				}
				
				// refresh rendering
				repaint();
			}
			catch (ArrayIndexOutOfBoundsException e) {

			}
			catch ( IllegalArgumentException e) {

			}
			catch ( Exception ex) {
				ex.printStackTrace();
			}
		}
		else // icon bar
		{
			try{
				// columns
				if (y < 29) {
					for (int i = 0; i < visibleColumns; i++) {
						// Slot i spans x from 10 + 24i to 34 + 24i, both ends excluded.
						if ((i < items.size()) && (x > (i * 24 + 10)) && (x < (i+1)*24 + 10)) {
							selectedColumn = i + 1;
						}
					}
				}

				// refresh canvas
				repaint();

				// handle user selection
				handleCommand();
			}
			catch(Exception ex){
				
			}
		} 
	}

    public final void startBlinking() {
    	// Each call starts a new thread; running is shared with leaveChat, which stops the loop.
    	running = true;
    	new Thread(this).start();
    }

    public final void run() {
    	while (running) {
    		// The state flips every 500 ms, so the marker is on for half a second and off for half
    		// a second.
    		if (!blinkOn) {
    			blinkOn = true;
			} else {
				blinkOn = false;
			}
    		
    		// invoke refresh
    		repaint();

    		try	{
				Thread.sleep(500);
			}
			catch (InterruptedException ex) {
				ex.printStackTrace();
			}
    	}
    }
	
	/**
	 * The order of addElement fixes the column order. An IOException stops the sequence, so later
	 * items are never added.
	 */
	private void loadImages() {
		try {
			inIcon = Image.createImage("/in.png");
			outIcon = Image.createImage("/out.png");

			writeIcon = Image.createImage("/write.png");
			item = new LabeledImage(writeIcon, Localizer.getString("cmd_write"));
			items.addElement(item);
			
			viewIcon = Image.createImage("/view.png");
			item = new LabeledImage(viewIcon, Localizer.getString("cmd_view"));
			items.addElement(item);
		
			activeChatIcon  = Image.createImage("/active-chat.png");
			item = new LabeledImage(activeChatIcon, Localizer.getString("str_actChatUsers"));
			items.addElement(item);

			voiceBombIcon   = Image.createImage("/voice-bomb.png");
			item = new LabeledImage(voiceBombIcon, Localizer.getString("cmd_sendVB"));
			items.addElement(item);

			buddyListIcon   = Image.createImage("/backto-buddy-list.png");
			item = new LabeledImage(buddyListIcon, Localizer.getString("str_bud_list"));
			items.addElement(item);

			closeIcon   = Image.createImage("/close.png");
			item = new LabeledImage(closeIcon, Localizer.getString("cmd_cl"));
			items.addElement(item);

		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
}

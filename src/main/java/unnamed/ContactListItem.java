package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scrollable list of ImContact rows: status icon, display name, and a blinking marker for items
 * whose unread flag is set. The cursor is 1-based and kept within 1..items.size(). The item is
 * its own Runnable so one background thread can drive the blink.
 */
public final class ContactListItem extends CustomItem implements Runnable {
    private int visibleRows;
    private boolean pressed = false;
    public Vector items;
    private int width;
    private int height;
    public boolean animating = false;
    private boolean blinkOn = false;
    private BuddyListScreen buddyListScreen;
    private ChatScreen chatScreen;
    
    private int cursor;
    private int clickedRow;
    private int scrollOffset;
    private int thumbHeight = 0;
    private int scrollSteps = 0;
    private int scrollPosition = 1;
    public Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private ImContact currentItem = null;
            
    private Image appOnline;
    private Image appOffline;
    
    private Image yahooOnline;
    private Image msnOnline;
    private Image aolOnline;
    
    private Image yahooOffline;
    private Image msnOffline;
    private Image aolOffline;
    private Image newTextIcon;
    
    public ContactListItem(BuddyListScreen buddyListScreen, Vector items, int width, int height) {
        super(null);
        // Reported content is 2 px narrower and 10 px shorter than the size passed in; paint works
        // inside this reduced box starting at offset 1.
        this.width = width - 2 ;
        this.height = height - 10;
        this.cursor = 1;
        this.items = items;
        this.buddyListScreen = buddyListScreen;
        
        loadImages();
    }
    
    public ContactListItem(ChatScreen chatScreen, Vector items, int width, int height) {
        super(null);
        this.width = width - 2 ;
        this.height = height - 10;
        this.cursor = 1;
        this.items = items;
        // buddyListScreen is not given a value here, so it stays null and keyPressed takes the
        // chatScreen branch.
        this.buddyListScreen = buddyListScreen;
        this.chatScreen = chatScreen;
        loadImages();
    }
    
    public final int getMinContentWidth() {
        return this.width;
    } 
    
    public final int getMinContentHeight() {
        return this.height;
    }
    
    public final int getPrefContentWidth(int w) {
        return this.width;
    }
    
    public final int getPrefContentHeight(int h) {
        // visibleRows is only set here, so it stays 0 until the framework asks for the preferred
        // height, and paint draws no rows while it is 0. Row pitch is icon height + 2, e.g. height
        // 200 and a 16 px icon gives (195) / 18 = 10 rows.
        this.visibleRows = (this.height - 5) / (newTextIcon.getHeight() + 2) ;
        return this.height;
    }
    
    public final void paint(Graphics g, int w, int h) {
        g.setColor(AppController.barBgRed, AppController.barBgGreen, AppController.barBgBlue);
        g.fillRect(1, 1, this.width, this.height);    
        
        if(this.items.size() > 0) { 
            if (this.pressed) { 
                g.setColor(AppController.highlightRed, AppController.highlightGreen, AppController.highlightBlue);
                // A pointer highlight sits on the tapped screen row (1-based), y = 4 + pitch *
                // (row - 1); it replaces the cursor highlight while pressed is true.
                g.fillRect(5 + yahooOnline.getWidth() + 1, 4 + (newTextIcon.getHeight() + 2) * (this.clickedRow - 1), 
                        this.width - 10  - yahooOnline.getWidth() - 5, newTextIcon.getHeight() + 2);
            }

            if (this.cursor <= this.items.size()) { 
                // First page: rows show items 0..visibleRows-1 and the highlight follows the
                // cursor. Past the first page the window ends at the cursor instead.
                if (this.cursor <= this.visibleRows) { 
                    g.setColor(AppController.highlightRed, AppController.highlightGreen, AppController.highlightBlue);
                    for (int count = 1; count <= visibleRows; count++) { 
                        if ((count <= this.items.size()) && (count == this.cursor)  && !this.pressed) { 
                            g.fillRect(5 + yahooOnline.getWidth() + 1, 4 + (newTextIcon.getHeight() + 2) * (count - 1), 
                                    this.width - yahooOnline.getWidth() - 10 - 5, newTextIcon.getHeight() + 2);
                        }
                    } 

                    for (int i = 0; i < this.visibleRows; i++)  {
                        if (i < this.items.size()) { 
                            g.setColor(AppController.textRed, AppController.textGreen, AppController.textBlue);
                            this.currentItem = (ImContact)this.items.elementAt(i);
                               g.drawImage(this.getStatusImage(this.currentItem), 2, 5 + (newTextIcon.getHeight() + 2) * i, 0);
                    
                            g.setFont(this.font);
                            if(this.font.stringWidth(this.currentItem.getDisplayName()) < (this.width - this.appOnline.getWidth() - 15)) {
                                g.drawString(this.currentItem.getDisplayName(), 6 + yahooOnline.getWidth() + 2, 5 + (newTextIcon.getHeight() + 2) * i, Graphics.TOP | Graphics.LEFT);
                            }
                            else {
                                // shorten the name until it fits, then append an ellipsis
                                String str =  this.currentItem.getDisplayName();
                                // Two characters are dropped per step until the name fits. Two
                                // more are dropped when drawing to leave room for the "..." placed
                                // at a fixed x.
                                int len = str.length();
                                while(this.font.stringWidth(str) > (this.width - this.appOnline.getWidth() - 15)) {
                                    len -= 2;
                                    str = str.substring(0, len);
                                }

                                g.drawString(str.substring(0, len-2), 6 + yahooOnline.getWidth() + 2, 5 + (newTextIcon.getHeight() + 2) * i, Graphics.TOP | Graphics.LEFT);
                                g.drawString( "...", this.width - this.appOnline.getWidth() - 15 - 5, 5 + (newTextIcon.getHeight() + 2) * i, Graphics.TOP | Graphics.LEFT);
                            }
                            if((this.currentItem.unread) && (this.animating) && (this.blinkOn)) {
                                g.drawImage(this.newTextIcon, 8 + yahooOnline.getWidth()+ this.font.stringWidth(this.currentItem.getDisplayName()) + 5, 5 + (newTextIcon.getHeight() + 2) * i, 0);
                            }
                        }
                    }
                }

                else { 
                    // 0-based index of the top row so that the cursor lands on the last row, e.g.
                    // visibleRows 10 and cursor 14 give start 4, showing items 5..14.
                    int start = (cursor) - visibleRows;
                    g.setColor(AppController.highlightRed, AppController.highlightGreen, AppController.highlightBlue);

                    if(!this.pressed) {
                        g.fillRect(5 + yahooOnline.getWidth() + 1, 4 + (newTextIcon.getHeight() + 2) * (visibleRows - 1), 
                               this.width - 5 - yahooOnline.getWidth() - 10, newTextIcon.getHeight() + 2);
                    } 
                    for (int i = 1; i <= visibleRows; i++)  { 
                        g.setColor(AppController.textRed, AppController.textGreen, AppController.textBlue);
                        this.currentItem = (ImContact)this.items.elementAt(start);
                        g.drawImage(this.getStatusImage(this.currentItem), 2, 5 + (newTextIcon.getHeight() + 2) * (i - 1), 0);
                        
                        g.setFont(this.font);
                        if(this.font.stringWidth(this.currentItem.getDisplayName()) < (this.width - this.appOnline.getWidth() - 15)) {
                            g.drawString(this.currentItem.getDisplayName(), 6 + yahooOnline.getWidth() + 2, 5 + (newTextIcon.getHeight() + 2) * (i - 1), Graphics.TOP | Graphics.LEFT);
                        }
                        else {
                                // shorten the name until it fits, then append an ellipsis
                                String str =  this.currentItem.getDisplayName();
                                int len = str.length();
                                while(this.font.stringWidth(str) > (this.width - this.appOnline.getWidth() - 15)){
                                    len -= 2;
                                    str = str.substring(0, len);
                                }
                            
                                g.drawString(str.substring(0, len-2), 6 + yahooOnline.getWidth() + 2, 5 + (newTextIcon.getHeight() + 2) * (i - 1), Graphics.TOP | Graphics.LEFT);
                                g.drawString( "...", this.width - this.appOnline.getWidth() - 15 - 5, 5 + (newTextIcon.getHeight() + 2) * (i - 1), Graphics.TOP | Graphics.LEFT);
                            }
                        start += 1;
                        if((this.currentItem.unread) && (this.animating) && (this.blinkOn)) {
                            g.drawImage(this.newTextIcon, 6 + yahooOnline.getWidth() + 2 + this.font.stringWidth(this.currentItem.getDisplayName()) + 5, 5 + (newTextIcon.getHeight() + 2) * (i - 1), 0);
                        }
                    } 
                } 
            }

            // The thumb is the track height split into pages + 1, e.g. 25 items, 10 rows and
            // height 200 give 198 / (2 + 1) = 66 px, with 25 - 10 + 1 = 16 scroll steps.
            if(this.items.size() <= this.visibleRows) 
                this.thumbHeight = this.height - 2;
            else 
                this.thumbHeight = (this.height - 2) / ((this.items.size() / this.visibleRows) + 1);
            this.scrollSteps = this.items.size() - this.visibleRows + 1;

            if(this.items.size() > this.visibleRows) {
                g.setColor(AppController.textRed, AppController.textGreen, AppController.textBlue);
                g.drawRect(this.width - 10, 1, 6, this.height - 2);
                g.setColor(AppController.highlightRed, AppController.highlightGreen, AppController.highlightBlue);
                int thumbVPos = 0;
                if(cursor <= this.visibleRows) 
                    thumbVPos = 2;
                else if(cursor == this.items.size()) 
                    thumbVPos = this.height - 2 - this.thumbHeight;
                else {
                    scrollPosition = cursor - visibleRows;
                    // Multiply before dividing to keep integer precision, e.g. cursor 14 gives
                    // position 4 and 198 * 4 / 16 = 49. The result is clamped so the thumb never
                    // runs past the track bottom.
                    int vertThumb = (this.height - 2) * (this.scrollPosition) / this.scrollSteps;
                    if(vertThumb <= (this.height - 2 - this.thumbHeight))
                        thumbVPos = vertThumb;
                    else
                        thumbVPos = this.height - 2 - this.thumbHeight;
                }
                g.fillRect(this.width - 9, thumbVPos, 5, this.thumbHeight);
                return;
            }
        }
        else {
            g.setColor(AppController.textRed, AppController.textGreen, AppController.textBlue);
            g.setFont(this.font);
            // An empty list shows only the localized placeholder, with no highlight or scrollbar.
            g.drawString(Localizer.getString("str_no_active"), 5, 5, 0);
        }
    }
            
    /**
     * Always returns true, so UP/DOWN never move focus off this item. Clearing pressed hands the
     * highlight back to the cursor. On an empty list the cursor stays at 1.
     */
    public final boolean traverse(int dir, int viewportWidth, int viewportHeight, int[] visibleRect_inout) { 
        this.pressed = false;
        switch (dir) { 
            case Canvas.UP: 
                if (this.cursor > 1) this.cursor --;
                this.repaint();
                break;
            case Canvas.DOWN:
                if (this.cursor < this.items.size()) this.cursor ++;
                this.repaint();
                break;
            default: 
                break;
        }
        return true;
    }

    public final void keyPressed(int keyCode) { 
        // Only acts when the list has items. The blink is stopped and the owning screen's busy
        // flag is cleared before the selection is handed over; any exception is printed and
        // swallowed.
        if((keyCode == -5) && (this.items.size() > 0)) {
            try {
                this.stopAnimation();
                if (buddyListScreen != null ){ 
                   this.buddyListScreen.busy = false;
                   this.buddyListScreen.selectChatEntry();
                }
                else { 
                   this.chatScreen.parent.busy = false;
                   this.chatScreen.chooseContact();
                }
            }	
            catch(Exception ex) {
                ex.printStackTrace();
            }
        }	
    }
    
    public final void pointerPressed(int x, int y) {
        this.pressed = true;
        try {
            if(cursor <= this.visibleRows) 
                this.scrollOffset = 0;
            else 
                this.scrollOffset = (cursor) - this.visibleRows;
            for (int count = 0; count < visibleRows; count ++) { 
                // Rows are hit-tested as 4 + pitch * n up to 4 + pitch * (n + 1), e.g. with pitch
                // 18 row 1 spans 4..21 and row 2 spans 22..39, as drawn. A y outside the rows
                // leaves clickedRow at its previous value.
                if((y < this.height) && (y >= (4 + (newTextIcon.getHeight() + 2) * (count))) && (y < (4 + (newTextIcon.getHeight() + 2) * (count + 1))))
                    this.clickedRow = count + 1;
            }

            if(this.clickedRow <= this.items.size()) {
                if(this.scrollOffset == 0) 
                    this.cursor = this.clickedRow;
                else {
                    // When scrolled, the tapped row is mapped back to an absolute cursor, and
                    // pressed is cleared so paint highlights by cursor.
                    this.cursor = (cursor - this.visibleRows) + this.clickedRow;
                    pressed = false;
                }
            }
            else
                clickedRow =cursor;
            this.repaint();
        }
        catch(java.lang.ArrayIndexOutOfBoundsException ex) {
            buddyListScreen.refreshBuddyLists();
        }
        catch(java.lang.IllegalArgumentException ex) {
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }
    
    /**
     * Converts the 1-based cursor to a Vector index; returns -1 for an empty list.
     */
    public final int getSelectedIndex() {
        if(this.items.size() > 0)
            return this.cursor - 1;
        else
            return -1;
    }
    
    public final void stopAnimation() {
        // The blink thread exits on its next loop check once this is false. blinkOn is reset so
        // the marker is not left drawn.
        this.animating = false;
        blinkOn = false;
        this.repaint();
    }

    public final void startAnimation() {
        // The animating guard keeps more than one blink thread from starting. The thread is only
        // started when at least one item has unread set; otherwise animating is cleared again.
        if(this.animating == false) {
            int unreadCount = 0;
            this.animating = true;
            Thread newEntryBlinkThread = new Thread(this);
            for(int i = 0; i < this.items.size(); i++) {
                this.currentItem = (ImContact) this.items.elementAt(i);
                if(this.currentItem.unread == true) {
                    unreadCount += 1;
                }
            }
            if(unreadCount > 0)
                newEntryBlinkThread.start();
            else
                this.animating = false;
        }
    }
    
    public final void run(){
        // Toggles the marker every 500 ms until animating is cleared.
        while(this.animating) {
            if(!blinkOn)
                blinkOn = true;
            else
                blinkOn = false;
            this.repaint();
            try {
                Thread.sleep(500);
            }
            catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }
    /**
     * Counts items whose unread flag is set; the online flag is not read.
     */
    public final int countUnreadItems() {
        int unreadCount = 0;
        for(int i = 0; i < this.items.size(); i++) {
            this.currentItem = (ImContact) this.items.elementAt(i);
            if(this.currentItem.unread) {
                unreadCount += 1;
            } 
        }
        return unreadCount;
    }
    
    private Image getStatusImage (ImContact contact) {
        String serviceName = contact.service ;
        boolean onlineStatus = contact.online;
        
        // Service names are matched ignoring case. An unrecognised service always gets the offline
        // app icon, whatever its online flag.
        if(serviceName.equalsIgnoreCase("pelravik")) {
            if(onlineStatus)
                return this.appOnline;
            else
                return this.appOffline;
        }
        else if(serviceName.equalsIgnoreCase("Yahoo!")) {
            if(onlineStatus)
                return this.yahooOnline;
            else
                return this.yahooOffline;
        }
        else if(serviceName.equalsIgnoreCase("MSN")) {
            if(onlineStatus)
                return this.msnOnline;
            else 
                return this.msnOffline;
        }
        else if(serviceName.equalsIgnoreCase("aim")) {
            if(onlineStatus)
                return this.aolOnline;
            else 
                return this.aolOffline;
        }
        else 
            return this.appOffline;        
    }      
    
    private void loadImages() {
        // A failed load leaves that image and every image after it null.
        try {
            this.appOnline = Image.createImage("/on.png");
            this.appOffline = Image.createImage("/off.png");
            this.newTextIcon = Image.createImage("/new-text.png");
            
            this.aolOnline = Image.createImage("/AOL-online.png");
            this.aolOffline = Image.createImage("/AOL-offline.png");
            
            this.yahooOnline = Image.createImage("/Yahoo-online.png");       
            this.yahooOffline = Image.createImage("/Yahoo-offline.png");
            
            this.msnOnline = Image.createImage("/MSN-online.png");
            this.msnOffline = Image.createImage("/MSN-offline.png");            
        }

        catch(IOException ex) {
            ex.printStackTrace();
        }
    }
}

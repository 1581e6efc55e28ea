package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Provides implementation of <code>MessageListItem</code> class, by
 * extending CustomItem. First, we deal with painting, and then navigation.
 * User is able to navigate this list using joystick or keyboard keys.
 *
 */

public final
class MessageListItem extends CustomItem implements Runnable {
    /** Items displayed in the list */
    public Vector       items;
	private Image       itemIcon;
	public 	int         width;
    private int         height; 
    // Reference to the container screen
    private ChatScreen  parentScreen;
	
	/**
	 * Set only in getPrefContentHeight. Painting and tap handling depend on it being computed
	 * first.
	 */
	private int         visibleRows;
	public	int         scrollOffset;
	private Font        font;
	public  int         hitIndex;
	
	private Image writeIcon = null;
	private Image viewIcon = null;
	private Image refreshIcon = null;
	private LabeledImage currentCommand = null;
	private Vector commands      = new Vector();
	private int visibleCommandCount;
	private int selectedCommand;
	private int thumbHeight = 0;
	/**
	 * 1-based: 1 is the first item. selectedCommand is also 1-based.
	 */
	private int selectedIndex = 1;
	private int scrollSteps = 0;
	private int scrollIndex = 1;
	
	public boolean  highlightCommands = false;
	public boolean  commandsActive = false;
	
	public LoginController listener = null;
    
    /**
     * The constructor used to initialize the list with the specified items
     * @param items initially contains items to be displayed
     * @param unused not used
     * @param contentWidth width of component
     * @param contentHeight height of component
     * @param listener receives the selected commands
     */
    public MessageListItem(Vector items, Vector unused, int contentWidth, int contentHeight, LoginController listener) {
        super(null);
		
        this.listener = listener; 
        this.items = items;
        this.width = contentWidth - 2;
        this.height = contentHeight-10;	
		
		selectedCommand = 1;	
		font = Font.getDefaultFont();	
		// Each command slot is 24 px wide, and one slot width is held back. For example, width 176
		// gives (176-24)/24 = 6 slots.
		visibleCommandCount = (width-24)/24;
        try {					
			itemIcon  = Image.createImage("/in.png");
			Image.createImage("/out.png");
			Image.createImage("/pelravik_EMoto.png");
						
			//Init menu icons
			writeIcon = Image.createImage("/write.png");			
			// The order is write, view, refresh. dispatchCommand matches these labels, so they
			// must differ.
			currentCommand = new LabeledImage(writeIcon, Localizer.getString("cmd_write"));
			commands.addElement(currentCommand);
			
			viewIcon   = Image.createImage("/view.png");			
			currentCommand = new LabeledImage(viewIcon, Localizer.getString("cmd_view"));
			commands.addElement(currentCommand);
			
			refreshIcon = Image.createImage("/refresh.png");			
			currentCommand = new LabeledImage(refreshIcon, Localizer.getString("str_ref"));
			commands.addElement(currentCommand);
		} catch (IOException e) { e.printStackTrace(); }		
    } 
	
	
    /**
     * Obligatory method. It must in order to function properly 
     * return at least extra space needed for the CustomItem to be drawn properly 
     * so contentWidth is returned
     */
    public final int getMinContentWidth() {return width;}
    
    /**
     * Obligatory method. It must in order to function properly 
     * return at least extra space needed for the CustomItem to be drawn properly 
     * so contentHeight is returned
     */
    public final int getMinContentHeight() {return height;}
    
    /**
     * Obligatory method. Returns preferred content width
     * <p>
     * Preferred width doesn't change (it is specified in constructor).
     * @param width 	parameter that is ignored     
     * @return <code>int</code> contentWidth      
     */
    public final int getPrefContentWidth(int width) { 
        return this.width;
    }
    
    /**
     * Obligatory method. Returns the preferred content height and counts how many
     * rows of items fit into the list
     * @param height 	parameter that is ignored     
     * @return <code>int</code> prefHeight      
     */
  public final int getPrefContentHeight(int height) { 
		// A row is the icon height plus 2 px, within the height minus 55 px of bars. For example,
		// height 200 with a 16 px icon gives (200-55)/18 = 8 rows.
		visibleRows = (this.height-45-10)/(itemIcon.getHeight()+2);
    return this.height;
    }
	
	/**
     * Obligatory method. Does actually all painting inside list.
	 * Painting of all buttons, small gray rectangle around selected item icon
	 * and also painting of the scroll bar.
     * @param g 	  Graphics object 
     * @param x 	  Top-left x coordinate where painting begins (ignored)
     * @param y 	  Top-left y coordinate where painting begins (ignored)
     */
  public final synchronized void paint(Graphics g, int x, int y) { 
	try {
	// For example, 12 items in 8 rows gives 5. It is used as a divisor only when items outnumber
	// rows, so it is at least 2 there.
	scrollSteps = items.size()-visibleRows+1;
	
	
		//Painting rectangle background color (main area)
		g.setColor(AppController.barBgRed, AppController.barBgGreen, AppController.barBgBlue);
		// The top bar holds command icons (y 1..28), the bottom 19 px hold the command label, and
		// the list sits between them.
		g.fillRect(1, 29, width, height-20);
	
		//Painting color menu
		g.setColor(AppController.highlightRed, AppController.highlightGreen, AppController.highlightBlue);
		g.fillRect(1, 1, width, 28);
		g.fillRect(1, height-20, width, 19);
	
	//Painting main command (if highlighted)	
	if ( selectedCommand <= visibleCommandCount) {
	try {	
		g.setColor( AppController.barBgRed, AppController.barBgGreen, AppController.barBgBlue );
		g.fillRoundRect((selectedCommand-1) * 24 + 10, 2, 24, 24, 10, 10);
		
		//Painting command's images (if highlighted)
    	for(int l=0;l<visibleCommandCount;l++){
     		try {
    			if(l < commands.size()) {
    				currentCommand = (LabeledImage)commands.elementAt(l);		
    				if(currentCommand != null && highlightCommands && commandsActive) {
    					g.setColor(AppController.markerRed, AppController.markerGreen, AppController.markerBlue );
    					g.fillRoundRect(60, 4, 20, 20, 10, 10);	
    				}
    			} 
    		} catch(Exception e) {  e.printStackTrace(); }
		}	
		for(int l=0;l<visibleCommandCount;l++){
			try {
				if(l < commands.size()) {
					currentCommand = (LabeledImage)commands.elementAt(l);
					if (currentCommand != null) g.drawImage(currentCommand.image, l*24+10+4, 6, 0);
				}
			} catch(Exception e) { e.printStackTrace(); }
		}	
	} catch(Exception e) { e.printStackTrace(); }
	} else {
	
	try {	
		g.setColor( AppController.barBgRed, AppController.barBgGreen, AppController.barBgBlue );
		g.fillRoundRect((visibleCommandCount-1) * 24 + 10, 2, 24, 24, 10, 10);
		
		//Viewing command's images (doesn't count how many command are visible, just subtracts from total count)
		int subtractCount = selectedCommand - (visibleCommandCount);
		for(int l=0;l< visibleCommandCount ;l++){
				if(subtractCount < commands.size()) {
					currentCommand = (LabeledImage)commands.elementAt(subtractCount);
					g.drawImage(currentCommand.image, l*24+10+4, 6, 0);
					subtractCount++;
				}
		}	
	} catch(Exception e) { e.printStackTrace(); }		
	}		
	//Painting textual messages and small gray rectangle around selected message icon
	Font itemFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
			if(items.size()<=visibleRows) {
				thumbHeight = height-52;		
			} else {
				// The thumb shrinks with the page count. A track of 148 with 20 items in 8 rows
				// gives 148/(2+1) = 49.
				thumbHeight = (height-52)/(items.size()/visibleRows+1);
			}
			font = Font.getDefaultFont();			
			// On the first page, items are shown from index 0 and row selectedIndex is
			// highlighted. Past it, the selected item stays on the last row.
			if(selectedIndex<=visibleRows) {
				if(items.size()!=0) {
					for(int m=1;m<=visibleRows;m++) {
						if(m==selectedIndex) {		
							g.setColor(AppController.highlightRed, AppController.highlightGreen, AppController.highlightBlue);
							g.fillRect(itemIcon.getWidth()+2, (itemIcon.getHeight()+2) * (m-1) + 4 + 28, width-itemIcon.getWidth()-20, itemIcon.getHeight()+2);
						} 
					}
					for(int m=0;m<visibleRows;m++) {		 
						if(m<items.size()) {
							String s = items.elementAt(m).toString();		
							g.drawImage(itemIcon, 2, (itemIcon.getHeight()+2) * m + 2 + 2 + 28, Graphics.LEFT | Graphics.TOP );
							g.setColor(AppController.textRed, AppController.textGreen, AppController.textBlue);
							g.setFont(itemFont);
							// Text width is measured with the default font although it is drawn
							// with itemFont.
							if(font.stringWidth(s)<width-itemIcon.getWidth()-15) g.drawString(s, itemIcon.getWidth()+2+2, (itemIcon.getHeight()+2) * m + 2 + 2 + 2 + 28 + 1, Graphics.LEFT | Graphics.TOP );
							else {
								String limitedString = s;                
								int len = s.length();
								// Trims two characters at a time until the text fits, then drops
								// two more to leave room for "...".
								while(font.stringWidth(limitedString) > width-itemIcon.getWidth()-15) {
									len -= 2;
									limitedString = limitedString.substring(0, len);
								}
								g.drawString(limitedString.substring(0, len-2), itemIcon.getWidth()+2+2, (itemIcon.getHeight()+2) * m + 2 + 2 + 2 + 28 + 1, 0 );						
								g.drawString("...", width-itemIcon.getWidth()-15-5, (itemIcon.getHeight()+2) * m + 2 + 2 + 28 + 1, 0 );						
							}
						}
					}
				}
            } else {
				int p=selectedIndex-visibleRows;
				g.setColor(AppController.highlightRed, AppController.highlightGreen, AppController.highlightBlue);
				g.fillRect(itemIcon.getWidth()+2, (itemIcon.getHeight()+2) * (visibleRows-1) + 4 + 28, width-itemIcon.getWidth()-20, itemIcon.getHeight()+2);						
					for(int m=0;m<visibleRows;m++) {
						if(p<items.size()) {
						String s = items.elementAt(p).toString();
						g.drawImage(itemIcon, 2, (itemIcon.getHeight()+2) * m + 2 + 2 + 28, Graphics.LEFT | Graphics.TOP );
						g.setColor(AppController.textRed, AppController.textGreen, AppController.textBlue);
						g.setFont(itemFont);
						if(font.stringWidth(s)<width-itemIcon.getWidth()-15) g.drawString(s, itemIcon.getWidth()+2+2, (itemIcon.getHeight()+2) * m + 2 + 2 + 2 + 28 + 1, Graphics.LEFT | Graphics.TOP );
						else {
							String limitedString=s;                
							int len=s.length();
							while(font.stringWidth(limitedString)>width-itemIcon.getWidth()-15) {
								len-=2;
								limitedString=limitedString.substring(0, len);
							}
							g.drawString(limitedString.substring(0, len-2), itemIcon.getWidth()+2+2, (itemIcon.getHeight()+2) * m + 2 + 2 + 28 + 1, 0 );						
							g.drawString("...", width-itemIcon.getWidth()-15-5, (itemIcon.getHeight()+2) * m + 2 + 2 + 28 + 1, 0 );						
						}
						}
						p++;			
					}
			}
			
			//Painting the command's text
			Font labelFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);		
			g.setFont(labelFont);	
			g.setColor(AppController.textRed, AppController.textGreen, AppController.textBlue);
			currentCommand = (LabeledImage)commands.elementAt(selectedCommand-1);
			g.drawString(currentCommand.label,(width-labelFont.stringWidth(currentCommand.label))/2, height-18, 0);
			//Painting the scroll bar
			if(items.size()>visibleRows){
				// painting scroll bar rectangle background
				g.setColor(AppController.textRed, AppController.textGreen, AppController.textBlue);
				g.drawRect(width-10,30,6,height-52);
				// painting scroll bar rectangle
				g.setColor(AppController.highlightRed, AppController.highlightGreen, AppController.highlightBlue);
				int thumbY=0;
				// The thumb sits at the top on the first page and at the bottom on the last item,
				// and is proportional between. A track of 148 with selectedIndex 11, 8 rows and
				// scrollSteps 5 gives 148*3/5 = 88, clamped so the thumb stays inside the track.
				if(selectedIndex<=visibleRows) {
					thumbY=2;                
				} else if(selectedIndex!=items.size()) {
					scrollIndex=((selectedIndex-visibleRows));
					thumbY=((height-52)*scrollIndex)/scrollSteps ; 
					if(thumbY>height-52-thumbHeight) thumbY=(height-52)-thumbHeight;                		   	                  
				} else {
					thumbY=(height-52)-thumbHeight;              
				}
				g.fillRect(width-9,thumbY+29,5,thumbHeight);          
			}
			} catch (Exception e) { e.printStackTrace(); }		
  } 
  
  
    
    /**
     * Obligatory method. Sets the new state of list (refreshes it).
     * @param direction 	  Direction of traversal 
     * @param W			  Width
     * @param H 	  	  Height
     * @param visibleRect visible rectangle
     * @return <code>boolean</code> 
     */
    public final boolean traverse(int direction, int W, int H, int[] visibleRect) {
	try {
        switch(direction){
            case Canvas.UP:
				// UP and DOWN keep selectedIndex within 1..items.size(), while RIGHT and LEFT keep
				// selectedCommand within 1..commands.size().
				if(selectedIndex>1) selectedIndex--;
				repaint();
			break;
			case Canvas.DOWN:
				if(selectedIndex<items.size()) selectedIndex++;
				repaint();
			break;
			case Canvas.RIGHT:
				if(selectedCommand<commands.size()){
					selectedCommand++;
					repaint();
				}
			break;
            case Canvas.LEFT:{
				if(selectedCommand>1) {
					selectedCommand--;
					repaint();
				}
			}
		}	 
		} catch(Exception e) { e.printStackTrace(); }
        // Always true, so focus stays on this item in every direction.
        return true;
    }
    
	
    /**
     * Obtains the currently selected string from the list.
     * @return <code>String</code> 
     */
    public final String getSelectedItem() {
        // selectedIndex never drops below 1, so on an empty list elementAt(0) throws rather than
        // this returning null.
        if(selectedIndex > 0) return items.elementAt(selectedIndex-1).toString();
        return null;
    }
	
	private void dispatchCommand() {
		// The command is identified by comparing localized labels. This relies on getString giving
		// the same text as when the command was built.
		String label = ((LabeledImage)commands.elementAt(selectedCommand-1)).label;
		
		
	    if(label.equals(Localizer.getString("cmd_write"))) {
			listener.showWriteBox();
		} else if(label.equals(Localizer.getString("cmd_view"))) {
			listener.showViewBox();
		}
		
		if(label.equals(Localizer.getString("str_ref"))) listener.refreshTimeline();
	}
    
    /**
     * Obligatory method. When <b>SELECT</b> button is pressed, the selected
     * command is executed. When the # key is pressed new voice message screen
     * is shown. When other keys are pressed nothing happens.
     * @param keyCode 	  Code integer number of pressed key
     */        
    public final void keyPressed(int keyCode) {
		if(keyCode == -5) {
			dispatchCommand();
		}
                
			
        // '#' key opens the voice message screen
		if(keyCode==Canvas.KEY_POUND) { 		
			if(parentScreen != null) {
				parentScreen.app.linkHandler.busy=true;
				new VoiceMessageScreen(AppController.midlet, parentScreen);	       	
			}
		}
    }
    
	
    /**
     * Private method. Resets selected index (which points to selected item's position)
     * to the first item of the list (when list is empty) and repaints.
     */
    private void refreshSelection() {
        try {
            // The selection is reset only when the list is empty. Otherwise it keeps its index, so
            // inserting above it changes which item is selected.
            if(items==null || items.size()<=0) {selectedIndex=1;} 			   
			repaint();
        } catch(Exception e) {
			e.printStackTrace();
        }
    }
    
    /**
     * Inserts a single item into the list. Item must be String 
     * (instance of String class). After inserting item, list is being 
     * refreshed.
     * @param item String to display in the list
     * @param index	    Position where to insert item
     */
    public final void insertItem(String item, int index) {
        items.insertElementAt(item, index);
        refreshSelection();
    }
    
    /**
     * Handles tap event on list items and commands
     * @param x                 x screen coordinates of tap
     * @param y                 y screen coordinates of tap
     */    
    public final void pointerPressed(int x, int y) { 
	// Taps with y strictly between 29 and height-20 land in the list. All other taps go to the
	// command handling below.
	if (y<height-20 && y>29) {
		try {
			if(selectedIndex<=visibleRows) scrollOffset = 0;
			else scrollOffset = selectedIndex - visibleRows;
			for (int i=0;i<visibleRows;i++) {
				// Rows are taken as 18 px tall. If no row matches, hitIndex keeps its previous
				// value.
				if(y < height-45 && y >= ((18 * (i)) + 32) && y <(18 * (i+1)) + 32) hitIndex = i+1;
			}
			// A tap below the last item leaves the selection unchanged.
			if (hitIndex <= items.size()) {
				if(scrollOffset == 0 ) selectedIndex = hitIndex;
				else selectedIndex = selectedIndex - visibleRows + hitIndex;   
			}
			else hitIndex=selectedIndex;
			repaint();
			} catch(ArrayIndexOutOfBoundsException e) { e.printStackTrace(); }
			  catch(IllegalArgumentException e)       { e.printStackTrace(); }
			  catch(Exception e)                      { e.printStackTrace(); }
		}
		else {
	    	//Tap outside the list area: select a command and run it
        	try {
                // Slots run from x = 10 in 24 px steps, so x = 40 selects command 2. A tap in the
                // bottom bar changes nothing and runs the current command.
                if(y < 29){
                    //Tap on the command bar selects the command under it
                    for(int l=0;l<visibleCommandCount;l++){
                        if(l < commands.size()) {
                            if(x>l*24+10 && x<(l+1)*24+10) selectedCommand = l+1;
                        }
                    }
                }
                repaint();
                // Runs the selected command for every tap outside the list, including taps that
                // matched no slot.
                dispatchCommand();
		
            } catch (Exception e) {}        
		
		}
    } 
	
	public final void run() {
		// Refreshes every 30 s while timelineShown is true. The flag is checked only after each
		// sleep, so stopping can take up to 30 s, and an interrupt does not end the loop.
		while(listener.timelineShown){			
			listener.refreshTimeline();
             
			try {
				Thread.sleep(30*1000);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}
	}
}

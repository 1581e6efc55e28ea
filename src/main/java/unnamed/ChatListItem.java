/*
 * Draws and drives a buddy-list item with four parts: a top bar of 24-pixel menu icons, a
 * scrolling list of contacts built from an online and an offline vector, a bottom bar showing the
 * selected menu label, and a scrollbar. Key presses, traversal and taps change two 1-based
 * selections, selectedIndex for contacts and selectedMenuIndex for menu entries, and then call
 * repaint. paint derives every visible window from those two numbers and from visibleRows, which
 * only getPrefContentHeight sets. handleMenuAction is reached from key code -5 or from a tap
 * outside the list, and it dispatches on the selected entry's label to methods of the owning
 * BuddyListScreen. Threads started by startBlinking, startBusy or stopBusy toggle blinkOn and
 * arrowOn every half second, so paint can flash markers on two of the menu icons.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable only for the animation loop in run. Every thread it starts shares the
 * blinking, busy, blinkOn and arrowOn fields with paint and with the menu actions.
 */
public final class ChatListItem extends CustomItem implements Runnable
{

    /**
     * Item width minus 2. All horizontal layout is measured from it, and the constructor derives
     * menuVisibleCount from it once.
     */
    public int contentWidth;

    /**
     * Item height minus 10. The list area lies between y 29 and contentHeight - 20, and the
     * scrollbar track is contentHeight - 52 pixels tall.
     */
    private int contentHeight;
    /**
     * 1-based position of the selected contact in allUsers. A value of 0, or one above
     * allUsers.size(), makes getCurrentUser and getCurrentName return null.
     */
    private int selectedIndex;
    /**
     * Number of contact rows that fit. Only getPrefContentHeight sets it, so it stays 0 until that
     * method runs.
     */
    private int visibleRows;
    private BuddyListScreen buddyListScreen;
    /**
     * 1-based screen row hit by the last tap in the list area. It is not an index into allUsers,
     * and paint highlights this row while pointerActive is true.
     */
    private int hoverIndex = 0;
    /**
     * Set by a tap in the list area and cleared by any traversal. It chooses whether paint
     * highlights hoverIndex or selectedIndex.
     */
    private boolean pointerActive = false;
    private int scrollOffset = 0;
    /**
     * Taken from the disableVoiceMessages argument. When true, rows show settingsIcon instead of a
     * service icon and the highlight covers the whole row. The pound-key voice message and the
     * chat menu action are also skipped.
     */
    private boolean iconOnly = false;

    /**
     * LabeledImage entries appended by loadImages in a fixed order. paint's marker positions
     * assume the active-chat entry sits at index 3 and the upload-status entry at index 9 or 8.
     */
    private Vector menuEntries = null;

    private Image activeChatIcon = null;
    private Image appChatIcon = null;
    private Image voiceBombIcon = null;
    private Image uploadIcon = null;
    private Image snapIcon = null;
    private Image upIcon = null;
    private Image settingsIcon = null;
    private Image logoutIcon = null;
    private Image moreOptionsIcon = null;
    private Image inviteIcon = null;
    private Image msnOnlineIcon;
    private Image onIcon;
    private Image offIcon;
    private Image yahooOnlineIcon;

    private Image msnOfflineIcon;
    private Image yahooOfflineIcon;
    private Image aolOnlineIcon;
    private Image aolOfflineIcon;

    private Image twitterIcon = null;
    private Image facebookIcon = null;

    /**
     * 1-based index into menuEntries. paint shows entries 1..menuVisibleCount until the index
     * passes menuVisibleCount. After that it slides the window so the selection stays in the last
     * slot.
     */
    private int selectedMenuIndex;
    private LabeledImage currentEntry = null;
    /**
     * Number of icon slots in the top bar: one per 24 pixels after a 24-pixel margin.
     */
    private int menuVisibleCount;
    private int scrollThumbHeight = 0;
    private int scrollRange = 0;
    private int pageIndex = 1;

    /**
     * blinking and busy are the animation requests, while blinkOn and arrowOn are the phases that
     * run toggles and paint reads. Clearing a request ends its loop in run at the thread's next
     * check.
     */
    public boolean blinking = false;
    private boolean blinkOn = false;
    public boolean busy = false;
    private boolean arrowOn = false;

    private int scrollThumbY = 0;
    private int scrollThumbOffset;
    /**
     * Scratch reference reused by the constructor, paint and getCurrentName, so its value between
     * calls carries no meaning.
     */
    private ImContact currentUser = null;
    public Font mediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private int scrollStart;
    private int rowOffset;
    private int labelWidth;
    private UserStore twitterSession = null;

    private Vector onlineUsers;
    private Vector offlineUsers;
    /**
     * Online contacts followed by offline contacts. Selection, hit tests and scrolling all index
     * this vector, so onlineUsers.size() marks where the offline contacts begin.
     */
    private Vector allUsers = new Vector();

    /**
     * Picks the status icon from the contact's service, compared ignoring case, and from its
     * online flag. Any other service gets offIcon, whether the contact is online or not.
     */
    private Image iconFor(ImContact user) {
        String service = user.service;
        boolean online = user.online;

        if (service.equalsIgnoreCase("pelravik")) {
            return online ? onIcon : offIcon;
        } else if (service.equalsIgnoreCase("Yahoo!")) {
            return online ? yahooOnlineIcon : yahooOfflineIcon;
        } else if (service.equalsIgnoreCase("MSN")) {
            return online ? msnOnlineIcon : msnOfflineIcon;
        } else if (service.equalsIgnoreCase("aim")) {
            return online ? aolOnlineIcon : aolOfflineIcon;
        }

        return offIcon;
    }

    /**
     * Order matters here: menuEntries must exist before loadImages runs, because loadImages
     * appends to it. allUsers is filled online first, then offline, the same order setUsers uses.
     */
    public ChatListItem(BuddyListScreen parent, Vector onlineUsers, Vector offlineUsers, int width, int height, boolean disableVoiceMessages)
    {
        // A null label, so the item draws no title of its own.
        super(null);

        contentWidth = width - 2;
        contentHeight = height - 10;
        selectedIndex = 1;

        this.buddyListScreen = parent;     
        this.onlineUsers = onlineUsers;
        this.selectedMenuIndex = 1;
        this.offlineUsers = offlineUsers;

        iconOnly = disableVoiceMessages; 

        // For example, contentWidth 240 gives (240 - 24) / 24 = 9 slots.
        menuVisibleCount = (contentWidth - 24) / 24; 

        menuEntries = new Vector();
        loadImages();

        try
        {
            // With both vectors empty, allUsers stays empty and currentUser stays null.
            if(this.onlineUsers.size() > 0 || this.offlineUsers.size() > 0)
            {
                currentUser = null;
  
                int i;
                for(i=0;i<this.onlineUsers.size();i++)
                {
                	allUsers.addElement(this.onlineUsers.elementAt(i));
                }

                for(i=0; i <this.offlineUsers.size();i++)
                {
                	allUsers.addElement(this.offlineUsers.elementAt(i));
                }

                // These two loops only leave currentUser pointing at the last element of allUsers.
                for(i =0; i <this.onlineUsers.size(); i++)
                {
                        currentUser = (ImContact)this.onlineUsers.elementAt(i);
                }
                for(i =0; i <allUsers.size(); i++)
                {
                        currentUser = (ImContact)allUsers.elementAt(i);
                }
            }
        }
        catch(ArrayIndexOutOfBoundsException e)
        {
            e.printStackTrace();
            // An index error while copying asks the parent screen to rebuild its lists.
            // IllegalArgumentException and all other exceptions are dropped without output.
            buddyListScreen.refreshBuddyLists();
        }
        catch(IllegalArgumentException e)
        {
        }
        catch(Exception e)
        {
        }
    }

    /**
     * Width and height are fixed at construction. The platform gets the same values as minimum and
     * preferred size, whatever size it offers.
     */
    public final int getMinContentWidth()
    {
        return contentWidth;
    }

    public final int getMinContentHeight()
    {
        return contentHeight;
    }

    public final int getPrefContentWidth(int w) 
    { 
        return contentWidth; 
    }

    public final int getPrefContentHeight(int h)
    { 
        try
        {

            // Rows fit between the top and bottom bars, less margins, at icon height plus 2 each.
            // contentHeight 300 with a 16-pixel icon gives (300 - 50) / 18 = 13. If onIcon failed
            // to load, the exception is swallowed and visibleRows keeps its earlier value.
            visibleRows = ((contentHeight - 45) - (5)) / (onIcon.getHeight() + 2); 
        }
        catch(Exception e)
        {
        }
       
        return contentHeight; 
    }

    /**
     * Draws in four passes: first the bars and background, then the menu icon window, then the
     * contact rows, and last the bottom label, arrows and scrollbar. Each pass reads only fields,
     * so changing a field and calling repaint is enough to update the screen.
     */
    public final void paint(Graphics g, int wd, int ht)
    {
        g.setColor(AppController.barBgRed, AppController.barBgGreen, AppController.barBgBlue);
        // The list background covers y 29 to contentHeight - 21. The top bar covers y 1 to 28 and
        // the bottom bar starts at contentHeight - 20.
        g.fillRect(1, 29, contentWidth, contentHeight - 20 - 30);
        g.setColor(AppController.highlightRed, AppController.highlightGreen, AppController.highlightBlue); 
        g.fillRect(1, 1, contentWidth, 28); 
        g.fillRect(1, contentHeight - 20, contentWidth, 19);
        int r;
 
        // First window: slots show entries from index 0. Slot n (1-based) starts at x (n - 1) * 24
        // + 10, and each icon sits 4 pixels inside it.
        if (selectedMenuIndex <= menuVisibleCount) 
        {
            g.setColor(AppController.barBgRed, AppController.barBgGreen, AppController.barBgBlue);
            g.fillRoundRect((selectedMenuIndex - 1) * 24 + 10, 2, 24, 24,10, 10);

            for (r = 0; r < menuVisibleCount; r++)   
            {
                try
                {
                    if (r < menuEntries.size())
                    {
                        if (currentEntry != null)
                        {
                            currentEntry = null;
                        }
                        currentEntry = (LabeledImage) menuEntries.elementAt(r);
                        if (currentEntry != null)
                        {
                            // x 84 is 3 * 24 + 12, inside slot 4. loadImages adds the active-chat
                            // entry in that position, so the flashing circle lands behind that
                            // icon.
                            if (blinking && blinkOn)
                            {
                                g.setColor(AppController.markerRed, AppController.markerGreen, AppController.markerBlue);
                                g.fillRoundRect(84, 4, 20, 20,10, 10);
                            }
                            // With 10 or more slots the first window always includes index 9, so
                            // busy flashes a circle there. The circle goes at x 228 when the
                            // photo-upload entry exists, making upload status index 9, and
                            // otherwise at 8 * 24 + 12 = 204. With fewer slots a blinking '>>' at
                            // the right edge is drawn instead.
                            if (menuVisibleCount >= 10)
                            {
                                if (busy && blinkOn)
                                {
                                    g.setColor(AppController.markerRed, AppController.markerGreen, AppController.markerBlue);
                                    if( AppController.fileConnectionAvailable && AppController.fileAccessAllowed)
                                        g.fillRoundRect(228, 4, 20, 20,10, 10);
                                    else
                                        g.fillRoundRect(8 * 24 + 12, 4, 20, 20,10, 10);
                                } 
                            } 
                            else
                            {
                                if (busy && arrowOn)
                                {
                                    g.setColor(AppController.markerRed, AppController.markerGreen, AppController.markerBlue);
                                    g.setFont(mediumFont);
                                    g.drawString(">>", contentWidth - 15, 8, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                        }
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            } 

            // Icons are drawn in a second loop, after the markers, so each marker circle sits
            // behind its icon.
            for(r=0;r<menuVisibleCount;r++)
            {
                try
                {
                    if(r < menuEntries.size())
                    {
                        currentEntry = (LabeledImage)menuEntries.elementAt(r);
                        if(currentEntry != null)
                        {        
                            g.drawImage(currentEntry.image,(r * 24+10) + 4, 6, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }        
        } 
        else 
        {
            g.setColor(AppController.barBgRed, AppController.barBgGreen, AppController.barBgBlue);
            g.fillRoundRect((menuVisibleCount - 1) * 24 + 10, 2, 24, 24,10, 10);

            // menuVisibleCount 9 with selectedMenuIndex 11 gives scrollStart 2. Entries 2..10 then
            // fill the slots, and entry 10, the selected one at 1-based 11, lands in the last
            // slot, which the box above highlights.
            scrollStart = (selectedMenuIndex - menuVisibleCount ); 

            for(r = 0; r < menuVisibleCount; r++)  
            {

                if (scrollStart < menuEntries.size()) 
                {
                    currentEntry = (LabeledImage) menuEntries.elementAt(scrollStart);

                    if (currentEntry != null)
                    {
                        if (blinking && blinkOn) 
                        {
                            g.setColor(AppController.markerRed, AppController.markerGreen, AppController.markerBlue);
                            // (3 - scrollStart) * 24 + 12 keeps the active-chat marker under its
                            // icon as the window slides. For example, scrollStart 2 puts it at x
                            // 36, in slot 2.
                            g.fillRoundRect((3 - scrollStart) * 24 + 12, 4, 20, 20,10, 10);
                        }

                        // True when index 9 is inside the window; with 9 slots that means
                        // scrollStart 1 or more. scrollStart 2 then puts the index-9 marker at (9
                        // - 2) * 24 + 12 = 180.
                        if (scrollStart >= 10 - menuVisibleCount)
                        {
                            if (busy && blinkOn)
                            {
                                g.setColor(AppController.markerRed, AppController.markerGreen, AppController.markerBlue);
                                if( AppController.fileConnectionAvailable && AppController.fileAccessAllowed)
                                    g.fillRoundRect((9 - scrollStart) * 24 + 12, 4, 20, 20,10, 10);
                                else
                                    g.fillRoundRect((8 - scrollStart) * 24 + 12, 4, 20, 20,10, 10);
                            } 
                        } else {

                            if (busy && arrowOn)
                            {
                                g.setColor(AppController.markerRed, AppController.markerGreen, AppController.markerBlue);
                                g.setFont(mediumFont);
                                g.drawString(">>", contentWidth - 15, 8, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                }
            } 

            // This loop advances scrollStart once per drawn icon, so the field ends past the
            // window. It is recomputed each time this branch runs.
            for(int i=0;i<menuVisibleCount;i++)
            {
                if(scrollStart < menuEntries.size())
                {
                    currentEntry = (LabeledImage)menuEntries.elementAt(scrollStart);
                    if(currentEntry.image != null)
                    {
                        g.drawImage(currentEntry.image,(i * 24+10) + 4, 6, Graphics.TOP | Graphics.LEFT);
                    }

                    scrollStart++;
                }
            }
        }

        // scrollRange counts the first-row positions the list can take: 40 contacts and 13 rows
        // give 28. The thumb takes the whole 248-pixel track (contentHeight 300) when everything
        // fits. Otherwise the track is divided by pages: 40 / 13 = 3, plus 1, gives 248 / 4 = 62.
        scrollRange = allUsers.size() - visibleRows + 1;
        if(allUsers.size() <= visibleRows)
        {
            scrollThumbHeight = contentHeight -52;
        }
        else
        {
            scrollThumbHeight = (contentHeight - 52)/(allUsers.size()/ visibleRows + 1);
        }
   
        g.setColor(AppController.barBgRed, AppController.barBgGreen, AppController.barBgBlue);

        // Rows are drawn from allUsers, but this check reads the two source vectors.
        if(onlineUsers.size() > 0 || offlineUsers.size() > 0)
        {
           try
           {
               // hoverIndex is a screen row, so no page offset is needed: row n's band starts at y
               // (icon height + 2) * (n - 1) + 32. Unless iconOnly is set, the band starts right
               // of the icon column.
               if (pointerActive)
                  {
                      int idx = hoverIndex;
                      g.setColor(AppController.highlightRed, AppController.highlightGreen, AppController.highlightBlue); 
                    
                        if (idx > 0) 
                        {
                            if (!iconOnly)
                            {
                                g.fillRect(offIcon.getWidth()+ 5, (offIcon.getHeight() + 2)* (idx - 1) + 4 + 28, contentWidth - offIcon.getWidth()- 20, offIcon.getHeight() + 2);
                            } else {
                                g.fillRect(5, (offIcon.getHeight() + 2) * (idx - 1) + 4 +28, contentWidth - 20, offIcon.getHeight() + 2);
                        }
                    }
                }                 

                // First page: rows show allUsers from index 0, and the selected row is highlighted
                // in place.
                if (selectedIndex <= visibleRows)
                {
                    g.setColor(AppController.highlightRed, AppController.highlightGreen, AppController.highlightBlue); 
                    for (int i = 1; i <= visibleRows; i++) 
                    {
                        // The keyboard highlight is left out while pointerActive is true, so only
                        // the tapped row is marked.
                        if ((i <= allUsers.size()) && (i == selectedIndex) && !pointerActive)
                        {
                            if (!iconOnly) 
                            {
                                g.fillRect(offIcon.getWidth()+ 5, (offIcon.getHeight() + 2)*(i - 1) + 4 + 28,contentWidth - offIcon.getWidth()- 20, offIcon.getHeight() + 2);
                            } else {
                                g.fillRect(5, (offIcon.getHeight() + 2)* (i - 1) + 4 + 28, contentWidth - 20, offIcon.getHeight() + 2);
                            }
                        }
                    }
     
                    for (int i = 0; i < visibleRows; i++)
                    {
                        // Rows below onlineUsers.size() and the rest take separate branches, but
                        // both read allUsers at i. In the default mode iconFor takes the online or
                        // offline icon from the contact itself.
                        if(i < onlineUsers.size())
                        {
                            g.setColor(AppController.textRed, AppController.textGreen, AppController.textBlue);  

                            if (!iconOnly) 
                            {
                                currentUser = (ImContact)allUsers.elementAt(i);
                                g.drawImage(iconFor(currentUser), 5, (onIcon.getHeight()+ 2) * i + 5 + 28,Graphics.TOP | Graphics.LEFT);

                                g.setFont(smallFont);

                                // A name fits when it is narrower than contentWidth - icon width -
                                // 15. Text starts at settingsIcon width + 6, so the column lines
                                // up with the icons only when settingsIcon and onIcon share a
                                // width.
                                if (smallFont.stringWidth(currentUser.getDisplayName()) < contentWidth - onIcon.getWidth()- 15)
                                {
                                    g.drawString(currentUser.getDisplayName(), settingsIcon.getWidth() + 6, (settingsIcon.getHeight() + 2) * i + 5 + 28 + 1, Graphics.TOP | Graphics.LEFT);
                                } 
                                else
                                {   int lenDisplayName = currentUser.getDisplayName().length();
                                    String displayName = currentUser.getDisplayName();

                                    // The loop cuts two characters at a time until the text fits,
                                    // and the draw then drops two more to make room for the '...'
                                    // near the right edge. For example, a 20-character name that
                                    // first fits at 14 characters is shown as 12 characters plus
                                    // '...'.
                                    while (smallFont.stringWidth(displayName) > (contentWidth - onIcon.getWidth() - 15))
                                    {
                                        lenDisplayName = lenDisplayName - 2;
                                        displayName = displayName.substring(0, lenDisplayName);
                                    }
                                    g.drawString(displayName.substring(0, lenDisplayName - 2), settingsIcon.getWidth() + 6, (settingsIcon.getHeight() + 2) * i + 5 + 28 + 1, Graphics.TOP | Graphics.LEFT);
                                    
                                    g.drawString("...", (contentWidth - onIcon.getWidth() - 15 - 5), (onIcon.getHeight() + 2) * i + 2 + 2 + 28 + 1, Graphics.TOP | Graphics.LEFT);
                                }
                            } else {
                                // iconOnly mode draws the same settingsIcon on every row. Names
                                // are fitted exactly as in the default mode.
                                g.drawImage(settingsIcon, 5, (settingsIcon.getHeight() + 2) * i + 5 + 28,Graphics.TOP | Graphics.LEFT);

                                currentUser = (ImContact)allUsers.elementAt(i);
                                g.setFont(smallFont);

                              if (smallFont.stringWidth(currentUser.getDisplayName()) < contentWidth - onIcon.getWidth()- 15) 
                                {
                                    g.drawString(currentUser.getDisplayName(), settingsIcon.getWidth()+ 6, (settingsIcon.getHeight() + 2)* i + 5 + 28 + 1, Graphics.TOP | Graphics.LEFT);
                                }
                                else
                                {
                                    int lenDisplayName = currentUser.getDisplayName().length();
                                    String displayName = currentUser.getDisplayName();

                                    while (smallFont.stringWidth(displayName) > (contentWidth - onIcon.getWidth() - 15))
                                    {
                                        lenDisplayName = lenDisplayName - 2;
                                        displayName = displayName.substring(0, lenDisplayName);
                                    }
                                    g.drawString(displayName.substring(0, lenDisplayName - 2), settingsIcon.getWidth() + 6, (settingsIcon.getHeight() + 2) * i + 5 + 28 + 1, Graphics.TOP | Graphics.LEFT);
                                    g.drawString("...", (contentWidth - onIcon.getWidth() - 15 - 5), (onIcon.getHeight() + 2) * i + 2 + 2 + 28 + 1, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                        }
                        else
                        {
                            // Rows past the online contacts, still on the first page. In iconOnly
                            // mode these names are drawn without the width check.
                            if(i <= allUsers.size()-1)
                            {
                                 g.setColor(AppController.textRed, AppController.textGreen, AppController.textBlue); 
                                 if(!iconOnly)
                                 {

                                    currentUser = (ImContact)allUsers.elementAt(i);
                                    g.drawImage(iconFor(currentUser), 5, (offIcon.getHeight() + 2)* i + 5 + 28,
                                            Graphics.TOP | Graphics.LEFT);
                                    g.setFont(smallFont);
                                    if (smallFont.stringWidth(currentUser.getDisplayName()) < contentWidth - onIcon.getWidth()- 15) {
                                        g.drawString(currentUser.getDisplayName(), settingsIcon.getWidth()+ 6, (settingsIcon.getHeight() + 2)* i + 5 + 28 + 1, Graphics.TOP | Graphics.LEFT);
                                    } 
                                    else
                                    {
                                        int lenDisplayName = currentUser.getDisplayName().length();
                                        String displayName = currentUser.getDisplayName();

                                        while (smallFont.stringWidth(displayName) > (contentWidth - onIcon.getWidth() - 15))
                                        {
                                            lenDisplayName = lenDisplayName - 2;
                                            displayName = displayName.substring(0, lenDisplayName);
                                        }
                                        g.drawString(displayName.substring(0, lenDisplayName - 2), settingsIcon.getWidth() + 6, (settingsIcon.getHeight() + 2) * i + 5 + 28 + 1, Graphics.TOP | Graphics.LEFT);
                                        g.drawString("...", (contentWidth - onIcon.getWidth() - 15 - 5), (onIcon.getHeight() + 2) * i + 2 + 2 + 28 + 1, Graphics.TOP | Graphics.LEFT);
                                    }
                                 }
                                 else
                                 {
                                    g.drawImage(settingsIcon, 5, (settingsIcon.getHeight() + 2)* i + 5 + 28,Graphics.TOP | Graphics.LEFT);
                                    g.drawImage(settingsIcon, 5, (settingsIcon.getHeight() + 2)* i + 5 + 28,Graphics.TOP | Graphics.LEFT);
                                    
                                    currentUser = (ImContact)allUsers.elementAt(i);
                                    g.setFont(smallFont);
                                    g.drawString(currentUser.getDisplayName(), settingsIcon.getWidth()+ 6, (offIcon.getHeight() + 2)* i + 5 + 28 + 1,Graphics.TOP | Graphics.LEFT);
				 
                                 }
                            }
                        }
                    }
                } else {

                    // Later pages pin the selection to the last row, and rows show allUsers from
                    // selectedIndex - visibleRows. With 13 rows and selectedIndex 20,
                    // allUsers[7..19] are drawn and allUsers[19] is highlighted in row 13.
                    rowOffset = selectedIndex - visibleRows; 
                    g.setColor(AppController.highlightRed, AppController.highlightGreen, AppController.highlightBlue);

                    if (!pointerActive) 
                    {
                        if (!iconOnly) 
                        {
                            g.fillRect(onIcon.getWidth()+ 5, (onIcon.getHeight() + 2)* (visibleRows - 1) + 4 + 28, contentWidth - onIcon.getWidth()- 20, onIcon.getHeight() + 2);
                        } else {
                            g.fillRect(5, (onIcon.getHeight() + 2)*(visibleRows - 1) + 4 + 28, contentWidth - 20, onIcon.getHeight() + 2);
                        }
                    }

                    // Stops after visibleRows rows, or earlier at the end of allUsers.
                    for (int i = 1; (i <= visibleRows) && (rowOffset < allUsers.size()); i++)
                    {
                        g.setColor(AppController.textRed, AppController.textGreen, AppController.textBlue);
                                                
                        if (!iconOnly)
                        {

                            currentUser = (ImContact) allUsers.elementAt(rowOffset);
                            if(rowOffset < onlineUsers.size())
                            {
                            }
                            g.drawImage(iconFor(currentUser), 5, (onIcon.getHeight() + 2)* (i - 1) + 5 + 28, Graphics.TOP | Graphics.LEFT);

                            g.setFont(smallFont); 

                            if (smallFont.stringWidth(currentUser.getDisplayName()) < contentWidth - onIcon.getWidth()- 15) 
                            {
                                g.drawString(currentUser.getDisplayName(), settingsIcon.getWidth()+ 6, (settingsIcon.getHeight() + 2)* (i - 1) + 5 + 28 + 1, Graphics.TOP | Graphics.LEFT);
                            } 
                            else
                            {
                                int lenDisplayName = currentUser.getDisplayName().length();
                                String displayName = currentUser.getDisplayName();
                                while (smallFont.stringWidth(displayName) > (contentWidth - onIcon.getWidth() - 15))
                                {
                                    lenDisplayName = lenDisplayName - 2;
                                    displayName = displayName.substring(0, lenDisplayName);
                                }
                                g.drawString(displayName.substring(0, lenDisplayName - 2), settingsIcon.getWidth() + 6, (settingsIcon.getHeight() + 2) * (i - 1) + 5 + 28 + 1, Graphics.TOP | Graphics.LEFT);
                                g.drawString("...", (contentWidth - onIcon.getWidth() - 15 - 5), (onIcon.getHeight() + 2) * (i - 1) + 2 + 2 + 28 + 1, Graphics.TOP | Graphics.LEFT);
                            }
                        } 
                        else
                        {
                            g.drawImage(settingsIcon, 5, settingsIcon.getHeight() * (i - 1) + 5 + 2 + 28,Graphics.TOP | Graphics.LEFT);
                            currentUser = (ImContact) allUsers.elementAt(rowOffset);
                            g.setFont(smallFont);
                            
                            if (smallFont.stringWidth(currentUser.getDisplayName()) < contentWidth - onIcon.getWidth()- 15) 
                            {
                                
                                g.drawString(currentUser.getDisplayName(), settingsIcon.getWidth()+ 6, (settingsIcon.getHeight() + 2)* (i - 1) + 5 + 28 + 1, Graphics.TOP | Graphics.LEFT);
                            } 
                            else 
                            {
                                int lenDisplayName = currentUser.getDisplayName().length();
                                String displayName = currentUser.getDisplayName();
                                while(smallFont.stringWidth(displayName) > (contentWidth - onIcon.getWidth()- 15)) 
                                {
                                    lenDisplayName = lenDisplayName - 2;
                                    displayName = displayName.substring(0,lenDisplayName);
                                }
                                    g.drawString(displayName.substring(0, lenDisplayName - 2),settingsIcon.getWidth()+ 6, (settingsIcon.getHeight() + 2) * (i - 1) + 5 + 28 + 1,Graphics.TOP | Graphics.LEFT);
                                    g.drawString("...",(contentWidth - onIcon.getWidth()- 15 - 5), (onIcon.getHeight() + 2) * (i - 1) + 2 + 2 + 28 + 1, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        // rowOffset moves one contact per drawn row.
                        rowOffset++;
                    }
                }
            }
            catch(ArrayIndexOutOfBoundsException e)
            {
                // An index error while drawing asks the parent to rebuild its lists.
                // IllegalArgumentException is dropped and other exceptions are only printed.
                e.printStackTrace();
                buddyListScreen.refreshBuddyLists();
            }
            catch(IllegalArgumentException e)
            {
	         
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }

        try
        {
            smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
            g.setFont(smallFont);
            g.setColor(AppController.textRed, AppController.textGreen, AppController.textBlue);
            
            // Centres the selected entry's label in the bottom bar: a 60-pixel label in a
            // 240-pixel item starts at x 90. An out-of-range selectedMenuIndex throws here, and
            // the outer catch then skips the arrows and scrollbar.
            currentEntry = (LabeledImage)menuEntries.elementAt(selectedMenuIndex - 1);
            labelWidth = smallFont.stringWidth(currentEntry.label);

            g.drawString(currentEntry.label,(contentWidth - labelWidth)/ 2, contentHeight - 18, Graphics.TOP | Graphics.LEFT);
            
            g.setFont(smallFont);
            // Arrows appear only when some entries are off screen: '<<' on the last entry and '>>'
            // otherwise. While busy, the static '>>' is drawn only past index 9, leaving the right
            // edge to the blinking arrow from the menu pass.
            if(menuEntries.size() > menuVisibleCount)
            {
                if (selectedMenuIndex == menuEntries.size())
                {
                    g.drawString("<<", contentWidth - 15,8,Graphics.TOP | Graphics.LEFT);
                } 
                else if (!busy)
                {
                    g.drawString(">>",contentWidth - 15,8, Graphics.TOP | Graphics.LEFT); 
                } 
                else
                {
                    if(selectedMenuIndex > 9)
                    {
                        g.drawString(">>",contentWidth - 15,8, Graphics.TOP | Graphics.LEFT);
                    }
                }
                
            }
            
            // The scrollbar appears only when the contacts outnumber visibleRows. The outline is 6
            // pixels wide at contentWidth - 10, and the thumb is drawn one pixel inside it.
            if (allUsers.size() > visibleRows) 
            {
                g.setColor(AppController.textRed, AppController.textGreen, AppController.textBlue);
                g.drawRect(contentWidth - 10, 30, 6, (contentHeight - 52));

                g.setColor(AppController.highlightRed, AppController.highlightGreen, AppController.highlightBlue);
                
                // On the first page the thumb sits at offset 2, and on the last contact it sits at
                // the bottom. Anything between scales pageIndex over scrollRange: 40 contacts, 13
                // rows and selectedIndex 27 give 248 * 14 / 28 = 124, clamped so a 62-pixel thumb
                // ends by 248.
                if (selectedIndex <= visibleRows)
                {
                    scrollThumbY = 2;
                } 
                else if(selectedIndex == allUsers.size())
                {
                    scrollThumbY = (contentHeight - 52 - scrollThumbHeight);
                }
                else
                { 
                    pageIndex = selectedIndex - visibleRows; 
 
                    scrollThumbOffset = ((contentHeight - 52) * pageIndex / scrollRange);
                    if(scrollThumbOffset <= (contentHeight - 52 - scrollThumbHeight))
                    {
                        scrollThumbY = scrollThumbOffset;  
                    }
                    else
                    {
                        scrollThumbY = (contentHeight - 52 - scrollThumbHeight);
                    }
                } 

                g.fillRect(contentWidth - 9, scrollThumbY + 29, 5, scrollThumbHeight);
            }
        }        
        catch(Exception e)
        {
        }
    }

    /**
     * dir carries the Canvas game actions. Up and down move the
     * contact selection within 1..allUsers.size(). Left and right move the menu selection within
     * 1..menuEntries.size(). The method always returns true, so traversal never moves focus out of
     * this item.
     */
    public final boolean traverse(int dir, int vpWidth, int vpHeight, int visRect_inout[])
    {
        // Any key navigation drops the tap highlight, so paint goes back to marking the
        // selectedIndex row.
        pointerActive = false;        

        try
        {
            switch (dir)
            {
                case Canvas.UP:  
                    if (selectedIndex > 1)
                    {
                        selectedIndex--;
                        repaint();
                    }
                    break;    
                case Canvas.DOWN: 
                    // The bound is allUsers.size(), so with no contacts DOWN leaves selectedIndex
                    // at 1.
                    if (selectedIndex < allUsers.size())
                    {
                        selectedIndex++; 
                        repaint();
                    }
                    break;
                case Canvas.LEFT: 
                    if (selectedMenuIndex > 1)
                    {
                        selectedMenuIndex--;
                        repaint();
                    } 
                    break;
                case Canvas.RIGHT:  
                    if (selectedMenuIndex < menuEntries.size())
                    {
                        selectedMenuIndex++;
                        repaint();
                    }
            }
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            e.printStackTrace();
        }
        catch(IllegalArgumentException e)
        {
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Returns the selected contact's address, or null when selectedIndex is outside
     * 1..allUsers.size(). It also overwrites the shared currentUser field. setUsers calls it
     * before replacing the lists so it can keep the selection.
     */
    public final String getCurrentName()
    {
        currentUser = null;
        if(selectedIndex - 1  < allUsers.size() && selectedIndex - 1 >= 0)
        	currentUser = (ImContact)allUsers.elementAt(selectedIndex - 1 );
        if(currentUser != null)
        {
            return currentUser.getAddress();
        }
        else
        {
            return null;
        }
    }

    /**
     * Same range check as getCurrentName, but it leaves currentUser untouched.
     */
    public final ImContact getCurrentUser()
    {
        if(selectedIndex - 1  < allUsers.size() && selectedIndex -1  >= 0)
        	return (ImContact)allUsers.elementAt(selectedIndex - 1 );
        else
            return null;
    }

    /**
     * The pound key opens a voice message to the selected contact, which is null when nothing is
     * selected. Key code -5 runs the selected menu entry. The two checks are independent, and any
     * exception is only printed.
     */
    public final void keyPressed(int keyCode)
    {
        try 
        {

            if (!iconOnly && (keyCode == Canvas.KEY_POUND))
            {
                if (buddyListScreen != null)
                {
                    buddyListScreen.mainListActive = false;
                    buddyListScreen.app.linkHandler.busy = true;
                    ImContact recipient = getCurrentUser();
                    new VoiceMessageScreen(AppController.midlet, buddyListScreen, recipient, null);
                }
            }
            if (keyCode == -5)
            {

                handleMenuAction();
            }
        } 
        catch (Exception ex) 
        {
            ex.printStackTrace();
        }
    }

    /**
     * Matches the selected entry's label against the same localized strings loadImages used to
     * build it, so a label changed in one place must change in the other. The checks are separate
     * ifs, so every one is tested. An out-of-range selectedMenuIndex makes elementAt throw, and
     * both callers catch that.
     */
    private void handleMenuAction()
    {
        String selectedLabel = ((LabeledImage) menuEntries.elementAt(selectedMenuIndex - 1)).label;               
                                                    
        if (selectedLabel.equals("Talkmate " + Localizer.getString("cmd_chat")) && !iconOnly)
        {
            buddyListScreen.startChat();
        } 

        if(selectedLabel.equals(Localizer.getString("cmd_sendVB")))
        {
            if(buddyListScreen != null)
            {
                buddyListScreen.mainListActive = false; 
                buddyListScreen.app.linkHandler.busy = true;
                ImContact recipient = getCurrentUser();
                new VoiceMessageScreen(AppController.midlet, buddyListScreen, recipient, null);
            }
        }
                                                
        if (selectedLabel.equals(Localizer.getString("str_clk_&_upld"))) 
        {
            buddyListScreen.uploadPhoto(buddyListScreen.display.getCurrent());
        }
        if (selectedLabel.equals(Localizer.getString("cmd_upload_photos"))) 
        {
            buddyListScreen.openPhotoPicker();
        }

        if (selectedLabel.equals(Localizer.getString("str_more_opt"))) 
        {
            buddyListScreen.showMoreOptions();
        }

        if (selectedLabel.equals(Localizer.getString("cmd_logout"))) 
        {
            buddyListScreen.handleLogout();
        }

        if (selectedLabel.equals(Localizer.getString("str_actChatUsers")))
        {
            // chatChanged copies blinking before stopBlinking clears it, and needsRefresh copies
            // busy before stopBusy clears it. The order is needed because reversed calls would
            // hand the chat list screen flags that were already cleared.
            if(blinking)
                buddyListScreen.chatChanged = true;
            else
                buddyListScreen.chatChanged = false;
            stopBlinking();

            if(busy)
            {
                buddyListScreen.needsRefresh = true;  
            }
            else
                buddyListScreen.needsRefresh = false;

            stopBusy();
            busy = false;

            buddyListScreen.mainListActive = false;
            buddyListScreen.showChatList();                                                               
        }

        if (selectedLabel.equals(Localizer.getString("str_upl_stat")))
        {

            // Marks the parent busy, clears any pending needsRefresh, copies blinking into
            // chatChanged and stops the busy animation before the upload-status screen is shown.
            // Unlike the active-chat entry, it leaves blinking running.
            buddyListScreen.mainListActive = false;
            buddyListScreen.busy = true;
            buddyListScreen.app.linkHandler.busy = true;

            if(buddyListScreen.needsRefresh)
            {
                buddyListScreen.needsRefresh = false;
            }

            if(blinking)
                buddyListScreen.chatChanged = true;
            else
                buddyListScreen.chatChanged = false;
            stopBusy();

            buddyListScreen.app.uploadStatus.show();                   
        }
        if (selectedLabel.equals(Localizer.getString("str_invt_usr") + " Talkmate")) 
        {
            buddyListScreen.openInviteByNumber();
        }
   
        if (selectedLabel.equals(Localizer.getString("str_twitter")))
        {
            buddyListScreen.mainListActive = false;
            buddyListScreen.busy = true;
            buddyListScreen.app.linkHandler.busy = true; 

            // Reads the saved Twitter credentials, stores them in AppController's static fields,
            // and starts a LoginController with them for the buddy-list form.
            twitterSession = new UserStore(UserStore.TWITTER_USER_TYPE);

            AppController.twitterUser = twitterSession.getUserName();
            AppController.twitterPassword = twitterSession.getPassword(); 
            new LoginController(buddyListScreen.app,
                                       buddyListScreen.buddyListForm, 
                                       AppController.twitterUser, 
                                       AppController.twitterPassword,
                                       false,
                                       1); 
        }

        if(selectedLabel.equals(Localizer.getString("str_fb")))
        {
            buddyListScreen.mainListActive = false;
            buddyListScreen.busy = true;
            buddyListScreen.app.linkHandler.busy = true;
            buddyListScreen.showFacebookToggle();
        }
    }

    /**
     * Clears the request, so a run thread in a blink loop exits at its next check, within about
     * 500 ms. It also clears the parent's chatDirty flag.
     */
    public final void stopBlinking()
    {
        blinking = false;
        buddyListScreen.chatDirty = false;
    }

    /**
     * A tap strictly between y 29 and contentHeight - 20 selects a contact. Any other tap first
     * selects a menu slot if it lands above y 30, then runs the selected menu action, so a tap on
     * the bottom bar runs the current entry.
     */
    public final void pointerPressed(int x, int y) 
    { 
        
        if (y < (contentHeight - 20) && y > (29))
        {
            pointerActive = true;
            try 
            {
              
                // scrollOffset only records whether the list shows the first page, using the same
                // test paint uses.
                if (selectedIndex <= visibleRows) 
                {
                    scrollOffset = 0; 
                } else
                {
                    scrollOffset = selectedIndex - visibleRows; 
                }
                for (int i = 0; i < visibleRows; i++) 
                {
                    // The hit test uses a fixed 18-pixel row pitch starting below the top bar, so
                    // it matches the drawn rows only when onIcon is 16 pixels tall. Row 0 accepts
                    // y from 32 to 49. A tap that matches no row leaves hoverIndex unchanged.
                    if ((y > 29) && (y < (contentHeight - 20)) && (y >= (32 + 18 * (i)))
                        && (y < (32 + 18*(i+1)))) 
                    {
                        hoverIndex = i + 1;
                    }
                }

                // On the first page the tapped row is itself the 1-based index. On later pages the
                // top row shows allUsers[selectedIndex - visibleRows], so 13 rows, selectedIndex
                // 20 and row 5 give 20 - 13 + 5 = 12. pointerActive is then cleared so paint marks
                // the row by selectedIndex.
                if (hoverIndex <= allUsers.size()) 
                { 
                    if (scrollOffset == 0) 
                    { 
                        selectedIndex = hoverIndex;
                    } else 
                    { 
                        selectedIndex = selectedIndex - visibleRows + hoverIndex;
                        pointerActive = false;
                    } 
                } else 
                {
                    // A tap below the last contact resets hoverIndex to the current selection and
                    // leaves selectedIndex alone.
                    hoverIndex = selectedIndex; 
                }
                
                repaint(); 
            } catch (ArrayIndexOutOfBoundsException e) {
                
              // An index error asks the parent to rebuild its lists. Other exceptions are dropped
              // or only printed.
              buddyListScreen.refreshBuddyLists();
            } catch(IllegalArgumentException e)
            {
            } catch (Exception e) 
            {
                e.printStackTrace();
            }
        } 
        else 
        {
            try 
            {
                if (y < 30) 
                {
                    int baseIndex = 0;
                    int slotX; 
                    int menuItemWidth = 24; 
                    // Mirrors paint's window, where the first slot shows entry baseIndex. With 9
                    // slots and selectedMenuIndex 11, a tap in the third slot (x 59..81) selects 2
                    // + 1 + 2 = 5.
                    if (selectedMenuIndex < menuVisibleCount)
                    {
                        baseIndex = 0; 
                    } else
                    {
                        baseIndex = selectedMenuIndex - menuVisibleCount; 
                    }

                    if (baseIndex == 0) 
                    {
                        for (int i = 0; i < menuVisibleCount; i++)  
                        {
                            slotX = i * menuItemWidth + 10;
                            // x must be strictly inside a slot, so a tap exactly on a border
                            // selects nothing. Only the first window skips slots past the last
                            // entry.
                            if ((i < menuEntries.size()) 
                                && (x > slotX) && (x < (slotX + menuItemWidth))) 
                            {
                                selectedMenuIndex = i + 1;  
                            }
                        }
                    } else {
                        for (int i = 0; i < menuVisibleCount; i++) 
                        {
                            slotX = i * menuItemWidth + 10;
                            if ((x > slotX) && (x < (slotX + menuItemWidth))) 
                            {
                                selectedMenuIndex = i + 1 + baseIndex;   
                            }
                        }
                    }
                }

                // handleMenuAction runs for every tap outside the list, even one that hit no slot,
                // and then acts on whichever entry is selected. Its exceptions are swallowed here.
                repaint(); 
                handleMenuAction();  
            } catch (Exception e) 
            {
                
            }
        }
    }

    /**
     * Takes a 0-based index and stores it as the 1-based selectedIndex.
     */
    private void selectIndex(int index) {
        selectedIndex = index + 1;
        repaint();
    }

    /**
     * Selects the first contact whose address equals name. If none matches, selectedIndex keeps
     * its old value, which may exceed the new list size.
     */
    private void selectUser(String name) {
        final int size = allUsers.size();
        ImContact user = null; 
        for (int i = 0; i < size; i++) {
            user = (ImContact) allUsers.elementAt(i);
            if (user.getAddress().equals(name)) {
                selectedIndex = i + 1;
                break;
            }
        }
        repaint();
    }
    
    /**
     * Starts a thread only when blinking was false, so repeated calls share one animation.
     */
    public final void startBlinking() 
    {
        if (!blinking) 
        {
            blinking = true;
            new Thread(this).start();
        }
    }

    public final void stopBusy() 
    {
        // A thread in the loop for both flags ends once busy clears, so blinking gets a new one.
        boolean restart = busy && blinking;
        busy = false;
        if (restart) new Thread(this).start();
        repaint();
    }

    /**
     * Each call starts another run thread, even while one is already running. All such threads
     * toggle the same phase fields.
     */
    public final void startBusy() 
    {
        busy = true;
        new Thread(this).start();
    }

    /**
     * Runs three loops in order: blink only, busy only, then both. Each loop toggles its phase
     * fields and repaints every 500 ms. A thread moves forward to a later loop when the flags
     * change, but never back, and it ends once it passes all three. That is why stopBusy starts a
     * fresh thread when blinking must continue.
     */
    public final void run() 
    {
        
        while (blinking && !busy)
        {
            if (!blinkOn)
            {
                blinkOn = true;
            } else 
            {
                blinkOn = false;
            }
            repaint();
            
            try 
            {
                Thread.sleep(500);
            } catch(InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Busy alone flips both phases: arrowOn drives the '>>' and blinkOn drives the circle
        // behind the upload-status icon.
        while (busy && !blinking) 
        {
            
            if (arrowOn)
            {
                arrowOn = false;
            } else {
                arrowOn = true;
            }
            if (blinkOn)
            {
                blinkOn = false;
            } else {
                blinkOn = true;
            } repaint();
            
            try
            {
                Thread.sleep(500);
            } catch(InterruptedException e) 
            {
                e.printStackTrace();
            }
        }

        // Both requests set: the blink circle, the busy circle and the arrow all flash together.
        while(blinking && busy) 
        {
            
            if (!blinkOn) 
            {
                blinkOn = true;
            } else {
                blinkOn = false;
            }
            
            if (arrowOn)
            {
                arrowOn = false;
            } else 
            {
                arrowOn = true;
            }
            repaint();
            
            try
            {
                Thread.sleep(500);
            } catch (InterruptedException e) 
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Keeps the selection on the same address across a refresh. The address is read from the old
     * allUsers before it is rebuilt, online first, from the new vectors, and null elements are
     * skipped. The fields keep the caller's vectors by reference.
     */
    public final void setUsers(Vector onlineUsers, Vector offlineUsers)
    {
        String currentName = getCurrentName();
        this.onlineUsers = null;
        this.offlineUsers = null;
        this.onlineUsers = onlineUsers;
        this.offlineUsers =  offlineUsers;
        allUsers.removeAllElements();
        int i ; 
        for(i=0;i<this.onlineUsers.size();i++)
        {                    
            if(this.onlineUsers.elementAt(i) != null)
            {
                allUsers.addElement(this.onlineUsers.elementAt(i));
            }
        }

        for(int j=0;j<this.offlineUsers.size();j++)
        {                    
            if(this.offlineUsers.elementAt(j) != null)
            {
                allUsers.addElement(this.offlineUsers.elementAt(j));
            }
        }
        // With no previous address, for example when nothing was selected, the first contact
        // becomes selected.
        if(currentName != null && currentName != "")
        {
            selectUser(currentName);
        } 
        else
        {
            selectIndex(0);
        }
    }


    /**
     * Loads the protocol icons, then builds menuEntries in the order paint and pointerPressed rely
     * on. In each try block, a failed image load abandons the rest of that block, so later menu
     * entries are never added.
     */
    private void loadImages() {

       try {
           onIcon = Image.createImage("/on.png");
           offIcon = Image.createImage("/off.png");

           yahooOnlineIcon = Image.createImage("/Yahoo-online.png");
           yahooOfflineIcon = Image.createImage("/Yahoo-offline.png");

           msnOnlineIcon = Image.createImage("/MSN-online.png");
           aolOnlineIcon = Image.createImage("/AOL-online.png");
           aolOfflineIcon = Image.createImage("/AOL-offline.png");
           msnOfflineIcon = Image.createImage("/MSN-offline.png");
       } catch (Exception ex) {
           // If any protocol icon fails, the Yahoo, MSN and AOL online icons fall back to onIcon
           // and the Yahoo offline icon to offIcon. The MSN and AOL offline icons keep whatever
           // was loaded before the failure.
           yahooOnlineIcon = onIcon;
           msnOnlineIcon = onIcon;
           aolOnlineIcon = onIcon;

           yahooOfflineIcon = offIcon;

       }

        try 
        {

            settingsIcon = Image.createImage("/vbsettings.png");
            appChatIcon = Image.createImage("/peermechat.png");
            // Entry 0, the chat entry. handleMenuAction compares against this exact label, prefix
            // included.
            currentEntry = new LabeledImage(appChatIcon, "Talkmate " + Localizer.getString("cmd_chat"));
            menuEntries.addElement(currentEntry);

            voiceBombIcon = Image.createImage("/voice-bomb.png");
            currentEntry = new LabeledImage(voiceBombIcon, Localizer.getString("cmd_sendVB"));
            menuEntries.addElement(currentEntry); 
            currentEntry = null;

            snapIcon = Image.createImage("/snap_24.png");
            currentEntry= new LabeledImage(snapIcon, Localizer.getString("str_clk_&_upld"));
            menuEntries.addElement(currentEntry);
            currentEntry= null;

            // Index 3, the slot paint flashes while blinking.
            activeChatIcon = Image.createImage("/active-chat.png");
            currentEntry = new LabeledImage(activeChatIcon, Localizer.getString("str_actChatUsers"));
            menuEntries.addElement(currentEntry);
            currentEntry = null;

            twitterIcon = Image.createImage("/twitter.png");
            currentEntry = new LabeledImage(twitterIcon, Localizer.getString("str_twitter"));
            menuEntries.addElement(currentEntry);

            facebookIcon = Image.createImage("/face-book.png");
            currentEntry = new LabeledImage(facebookIcon,Localizer.getString("str_fb"));
            menuEntries.addElement(currentEntry);

            inviteIcon = Image.createImage("/Invite-user.png");
            currentEntry = new LabeledImage(inviteIcon,Localizer.getString("str_invt_usr")+" Talkmate");
            menuEntries.addElement(currentEntry);
            currentEntry = null;

            // The upload entry exists only with file access, and it shifts every later entry by
            // one. Upload status becomes index 9 with it and 8 without, the two cases paint's busy
            // marker handles.
            if(AppController.fileConnectionAvailable && AppController.fileAccessAllowed)
            {

                uploadIcon = Image.createImage("/uploadimage.png"); 
                currentEntry = new LabeledImage(uploadIcon, Localizer.getString("cmd_upload_photos"));
                menuEntries.addElement(currentEntry);
                currentEntry = null;
            }

            moreOptionsIcon = Image.createImage("/more-options.png");
            currentEntry = new LabeledImage(moreOptionsIcon, Localizer.getString("str_more_opt"));
            menuEntries.addElement(currentEntry);
            currentEntry = null;

            upIcon = Image.createImage("/upicon.png");
            // The upload-status entry, which paint marks while busy.
            currentEntry = new LabeledImage(upIcon,Localizer.getString("str_upl_stat"));
            menuEntries.addElement(currentEntry);
            currentEntry = null;

            logoutIcon = Image.createImage("/log-out.png");
            currentEntry = new LabeledImage(logoutIcon, Localizer.getString("cmd_logout"));
            menuEntries.addElement(currentEntry);
            currentEntry = null;
        }
        catch (Exception e) 
        {
            e.printStackTrace();
        }
    }
}

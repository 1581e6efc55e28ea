package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Fixed menu of two rows, or three when AppController.mmsEnabled is set, on a 16 px pitch
 * starting at y 5. selectedRow is 1-based.
 */
public final class MainMenuItem extends CustomItem {
    private int selectedRow;
    public int clickedRow;
    public int scrollOffset;
    private int rowCount = 0;
    public int height;
    public int width;
    private Image appIcon;
    private Image smsIcon;
    private Image mmsIcon;
    private VoiceMessageScreen owner;
    private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private ContactAddScreen smsScreen;
    private ContactAddScreen mmsScreen;
    
    public MainMenuItem(VoiceMessageScreen owner, int height, int width) {
        super(null);
        this.height = height - 10;
        this.width = width - 2;
        this.selectedRow = 1;
        this.owner = owner;
        this.smsScreen = this.owner.recipientPicker;
        this.mmsScreen = this.owner.recentPicker;
        
        try {
            this.appIcon = Image.createImage("/pelravik_16X16.png");
            this.smsIcon = Image.createImage("/sms.png");
            this.mmsIcon = Image.createImage("/mms.png");
        }
        catch(IOException ex) {
            ex.printStackTrace();
        }
        
        // The row count is fixed at construction, while paint re-reads the flag on every call.
        if(AppController.mmsEnabled) 
            this.rowCount = 3;
        else
            this.rowCount = 2;
    }
    
    public final int getMinContentWidth() {
        return(this.width);
    }
    
    public final int getMinContentHeight() {
        return(this.height);
    }           
    
    public final int getPrefContentWidth(int h) {
        return(this.width);
    }
    
    public final int getPrefContentHeight(int w) {
        return(this.height);
    }
    
    public final void paint(Graphics g, int w, int h) {
        
        g.setColor(AppController.barBgRed, AppController.barBgGreen, AppController.barBgBlue);
        g.fillRect(0, 0, this.width, this.height);

        if(this.selectedRow == 1) {
            g.setColor(AppController.highlightRed, AppController.highlightGreen, AppController.highlightBlue);
            g.fillRect(18, 5, this.width - 35, 16);
        }
        if(this.selectedRow == 2) {
            g.setColor(AppController.highlightRed, AppController.highlightGreen, AppController.highlightBlue);
            g.fillRect(18, 21, this.width - 35, 16);
        }
        if(this.selectedRow == 3) {
            g.setColor(AppController.highlightRed, AppController.highlightGreen, AppController.highlightBlue);
            g.fillRect(18, 37, this.width - 35, 16);
        }
        g.drawImage(this.appIcon, 5, 5, 0);
        g.drawImage(this.smsIcon, 5, 21, 0);
        if(AppController.mmsEnabled)
            g.drawImage(this.mmsIcon, 5, 37, 0);
        g.setColor(AppController.textRed, AppController.textGreen, AppController.textBlue);
        g.setFont(this.font);
        g.drawString("Chatnest " + Localizer.getString("str_buddies"), 25, 6, Graphics.TOP | Graphics.LEFT);
        g.drawString(Localizer.getString("str_sms_rec"), 25, 22, Graphics.TOP | Graphics.LEFT);
        if(AppController.mmsEnabled)
            g.drawString(Localizer.getString("str_mms_rec"), 25, 40, Graphics.TOP | Graphics.LEFT);

    }
    
    public final boolean traverse(int dir, int viewportWidth, int viewportHeight,
            int[] visibleRect_inout) {
        
        // Selection wraps: UP from row 1 goes to the last row, and DOWN from the last row goes to
        // row 1. Always returns true so focus stays here.
        switch (dir) {
            case Canvas.UP:
		if(this.selectedRow > 1)
                    this.selectedRow --;
                else
                    this.selectedRow = rowCount;
                this.repaint();
		break;
                
            case Canvas.DOWN:
		if(this.selectedRow < rowCount)
                    this.selectedRow ++;
                else
                    this.selectedRow = 1;
                this.repaint();
		break;
                
            default:
                break;
        }
        return true;
    }
    
    /**
     * 0-based row index, used by keyPressed to pick the action.
     */
    public final int getSelectedRow() {
        return (this.selectedRow - 1);
    }
    
    public final void pointerPressed(int x, int y) {
        try {
            if(this.selectedRow <= this.rowCount) 
                this.scrollOffset = 0;
            else 
                this.scrollOffset = this.selectedRow - 2;
            single_press_list : 
            {
                // Each row is hit-tested where it is drawn (y 5..20, 21..36 and 37..52). A tap outside
                // these bands keeps the selected row.
                this.clickedRow = 0;
                for (int index = 0; index < this.rowCount; index++) {  
                    if ( (y >= 5 + 16 * index ) && (y < 5 + 16 * (index + 1)) ) this.clickedRow = index + 1;
                }
                if(this.clickedRow > 0) {
                    if(this.scrollOffset == 0) {
                        this.selectedRow = this.clickedRow;
                    }
                    else {
                            this.selectedRow = this.selectedRow - 2 + this.clickedRow;
                    }
                }
                else {
                    clickedRow = this.selectedRow;
                }
            }
            this.repaint();
        }
        catch(java.lang.ArrayIndexOutOfBoundsException ex) {
        }
        catch(java.lang.IllegalArgumentException ex) {
        }
        catch(Exception ex){
            ex.printStackTrace();
        }                            
    }

    public final void keyPressed(int keyCode) {
        int rowSel;
        // Dispatches on the 0-based row. Row 0 sets suppressReload on the owner before showing the
        // selector; rows 1 and 2 show the two picker screens.
        if (keyCode == -5) {
            rowSel = this.getSelectedRow();
            if(rowSel == 0) {
                this.owner.suppressReload = true;
                this.owner.showSelector();
            }
            if(rowSel == 1) {
                this.smsScreen.show();
            }
            if(rowSel == 2) {
                this.mmsScreen.show();
            }
        }
    }
}

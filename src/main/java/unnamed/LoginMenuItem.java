package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Two focus states. loginState 1 means the central sign-in icon is focused and selection is 0.
 * loginState 0 means the top icon bar is focused and selection is a 1-based index into
 * menuEntries.
 */
public final class LoginMenuItem extends CustomItem {
    public int selection;
    public int loginState = 0;
    private int height;
    public int width;
    private Image loginIcon;
    private Image registerIcon;
    private Image helpIcon;
    private Image aboutIcon;
    private Image changeBuddyIcon;
    private Image imConfigIcon;
    private MainController controller;
    private Vector menuEntries = null;
    private LabeledImage currentEntry = null;
    private String statusText = "";
    
    public LoginMenuItem( int width, int height, 
                            MainController controller) {
        super(null);
        this.loginState = 1;
        
        this.width = width - 2;
        this.height = height - 10;
        
        this.controller = controller;
        this.selection = 0;
       
        // Insertion order fixes the action numbers used by runMenuAction: 1 change user, 2
        // register, 3 IM config, 4 help, 5 about.
        this.menuEntries = new Vector();
        
        try {            
            this.loginIcon = Image.createImage("/log-in.png");
            this.changeBuddyIcon = Image.createImage("/change-buddy.png");
            this.currentEntry = new LabeledImage(this.changeBuddyIcon,
                                            Localizer.getString("cmd_changeuser"));
            this.menuEntries.addElement(this.currentEntry);
            
            this.registerIcon = Image.createImage("/register.png");
            this.currentEntry = new LabeledImage(this.registerIcon,
                                            Localizer.getString("str_reg_ac"));
            this.menuEntries.addElement(this.currentEntry);
            
            this.imConfigIcon = Image.createImage("/IMAccount_config.png");
            this.currentEntry = new LabeledImage(this.imConfigIcon,
                                            Localizer.getString("str_imConfig"));
            this.menuEntries.addElement(this.currentEntry);
            
            this.helpIcon = Image.createImage("/imghelp.png");
            this.currentEntry = new LabeledImage(this.helpIcon,
                                            Localizer.getString("str_help"));
            this.menuEntries.addElement(this.currentEntry);
            
            this.aboutIcon = Image.createImage("/pelravik_16X16.png");
            this.currentEntry = new LabeledImage(this.aboutIcon,
                                            Localizer.getString("cmd_about"));
            this.menuEntries.addElement(this.currentEntry);
        }
        catch(IOException ex) {
            ex.printStackTrace();
        }                      
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    }
    
    public final int getMinContentWidth() {
        return this.width;
    } 
    
    public final int getMinContentHeight() {
        return this.height;
    }
    
    public final int getPrefContentWidth(int h) {
        return this.width;
    }
    
    public final int getPrefContentHeight(int w) {
        try {
            this.loginIcon.getHeight();
        }
        catch(Exception ex) {
        }
        return this.height;
    }
    
    public final void paint(Graphics g, int w, int h) {
        String label = "";
        
        g.setColor(AppController.barBgRed, AppController.barBgGreen, AppController.barBgBlue);
        // Middle band between the 28 px top icon bar and the 19 px bottom label bar at height -
        // 20.
        g.fillRect(1, 29, this.width, this.height - 20 - 30);
        
        g.setColor(AppController.highlightRed, AppController.highlightGreen, AppController.highlightBlue);
        g.fillRect(1, 1, this.width, 28); 
        g.fillRect(1, this.height - 20, this.width, 19);
        g.setColor(AppController.textRed, AppController.textGreen, AppController.textBlue);               
        g.drawString(this.statusText, 2, this.height - 20 - 20, 0);
        Font labelFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, 
                    Font.SIZE_SMALL);
        if(this.loginState == 1) {
            g.setColor(AppController.highlightRed, AppController.highlightGreen, AppController.highlightBlue);
            g.fillRoundRect(this.width/2 - this.loginIcon.getWidth()/2 - 4, this.height/2 - 20, 40, 40, 10, 10);
            
            g.setColor(AppController.textRed, AppController.textGreen, AppController.textBlue);
            label = Localizer.getString("cmd_signin");
            g.setFont(labelFont);
            g.drawString(label, (this.width - labelFont.stringWidth(label)) / 2, this.height/2 + 20 + 4, 
            0);
        }
        else if(this.selection <= this.menuEntries.size()) {
            g.setColor(AppController.barBgRed, AppController.barBgGreen, AppController.barBgBlue);
            if(this.selection == 1) {
               g.fillRoundRect(this.width/2 - 48 - 12, 2, 24, 24, 10, 10);
            }
            if(this.selection == 2) {
                 g.fillRoundRect(this.width/2 - 24 - 12, 2, 24, 24, 10, 10);
            }
            if(this.selection == 3) { 
               g.fillRoundRect(this.width/2 - 12, 2, 24, 24, 10, 10);
            }
            if(this.selection == 4) { 
               g.fillRoundRect(this.width/2 +24 - 12, 2, 24, 24, 10, 10);
            }
            if(this.selection == 5) {  
               g.fillRoundRect(this.width/2 +36, 2, 24, 24, 10, 10);
            }  
            for(int i = 0; i < this.menuEntries.size(); i++) {
                this.currentEntry = (LabeledImage) this.menuEntries.elementAt(i);
                g.setColor(AppController.textRed, AppController.textGreen, AppController.textBlue);
                if(this.selection == i + 1) {
                    g.setFont(labelFont);
                    g.drawString(this.currentEntry.label, (this.width - labelFont.stringWidth(this.currentEntry.label)) / 2, this.height - 18, 
                    0);
               }
            }
        }            
        g.drawImage(this.loginIcon, this.width/2 - this.loginIcon.getWidth()/2, this.height/2 - this.loginIcon.getHeight()/2, 0);
        
        for(int i = 0; i < this.menuEntries.size(); i++) { 
                this.currentEntry = (LabeledImage) this.menuEntries.elementAt(i);
                g.drawImage(currentEntry.image, this.width/2 - 48 - 12 + i*24 + 4, 6,  0);
        }
    }
         
    /**
     * UP moves focus from sign-in to the first bar icon and DOWN moves it back. LEFT/RIGHT only
     * move within the bar, clamped to 1..menuEntries.size(). Always returns true.
     */
    public final boolean traverse(int dir, int viewportWidth, int viewportHeight, int[] visibleRect_inout) {
 	switch (dir) {
		
            case Canvas.UP:
                if(this.loginState == 1) {
                    this.selection = 1;
                    this.loginState = 0;
                }
                this.repaint();
                break;

            case Canvas.DOWN:
                if(this.loginState == 0) {
                    this.loginState = 1;
                    this.selection = 0;
                }
                this.repaint();
                break;
                
            case Canvas.LEFT:
                if((this.loginState == 0) && (this.selection > 1))
                    this.selection --;
                this.repaint();
                break;
                
            case Canvas.RIGHT:
                if((this.loginState == 0) && (this.selection < this.menuEntries.size()))
                    this.selection ++;
                this.repaint();
                break;
                
            default:
                break;
        }
	return true;
    }
    
    /**
     * setState(1) focuses sign-in. setState(n) with n > 1 selects bar entry n - 1, e.g.
     * setState(3) selects entry 2. Values below 1 only repaint.
     */
    public final void setState(int setMode) {
        if(setMode == 1) {
            this.loginState = setMode;
            this.selection = 0;
        }
        if(setMode > 1) {
            this.loginState = 0;
            this.selection = setMode - 1;
        } 
        this.repaint();
    }
    
    public final void pointerPressed(int x, int y) {
       // Slot edges are shared, so on a boundary x the later test wins. The fifth band is only 16
       // px wide (width/2 + 36 to + 52).
       boolean hit = false;
       if(y < 30) { 
          if((x >= this.width/2 - 48 - 12) && (x <= this.width/2 - 24 - 12)) {
              this.selection = 1;
              this.loginState = 0;
              hit = true;
          }
          if((x >= this.width/2 - 24 - 12) && (x <= this.width/2 - 12)) {
              this.selection = 2;
              this.loginState = 0;
              hit = true;
          }
          if((x >= this.width/2 - 12) && (x <= this.width/2 + 24 - 12)) {
              this.selection = 3;
              this.loginState = 0;
              hit = true;
          }
          if((x >= this.width/2 + 24 - 12) && (x <= (this.width/2 + 48 - 12))) {
              this.selection = 4;
              this.loginState = 0;
              hit = true;
          }
          if((x >= this.width/2 +48 - 12) && (x <= (this.width/2 + 64 -12))) {
              this.selection = 5;
              this.loginState = 0;
              hit = true;
          }
       } 
       // The sign-in hit box is the icon width plus 4 px each side, 40 px tall around the vertical
       // centre.
       if(y >= this.height/2 - 20 && y <= this.height/2 + 20) {
           if(x >= this.width/2 - this.loginIcon.getWidth()/2 - 4 && x <= this.width/2 + this.loginIcon.getWidth()/2 + 4) {
                this.loginState = 1;
                this.selection = 0;
                hit = true;
           }
       }
       this.repaint();
       // A tap runs whatever it focused. A tap outside every region runs nothing.
       if(!hit)
            return;
       if(this.loginState == 1)
            this.controller.handleMenuAction(0);
        else if(this.selection > 0) 
            this.runMenuAction(this.selection);   
    }
    
    public final void keyPressed(int keyCode) {
        if (keyCode == -5) { 
            if(this.loginState == 1) {
                this.controller.handleMenuAction(0);
                // Resets selection to 0 after sign-in is handled.
                this.setState(this.loginState);
            }
            else if(this.selection > 0) 
                this.runMenuAction(this.selection);   
        }          
    }

    /**
     * Action 1 clears the stored user and logs out only when a session exists, then shows sign-in.
     * Actions 2-5 call setState(action + 1) so the same icon stays selected. Action 3 opens a
     * fixed web address.
     */
    public final void runMenuAction(final int action) {
        if (action == 1) { 
            if (this.controller.peerSession != null) {
                UserStore userStore = new UserStore(UserStore.PELRAVIK_USER_TYPE);
                userStore.saveUser("", "", false);
                userStore.closeStore();
                this.controller.peerSession.fromInit = true;
                if (this.controller.peerSession.signedIn) {
                    this.controller.peerSession.state = 9;
                }
            }
            this.controller.handleMenuAction(0);
        }
        if (action == 2) { 
            this.controller.handleMenuAction(4);
            this.setState(3);
        }
        if (action == 3) { 
            this.controller.openUrl("http://www.chatnest.example/mobile/imaccounts.php");
            this.setState(4);
        }
       if (action == 4) { 
            this.controller.handleMenuAction(5);
            this.setState(5);
        }
       if (action == 5) { 
            this.controller.handleMenuAction(6);
            this.setState(6);
       }
    }  
    
    public final void refresh() {
        this.repaint();
    }
}

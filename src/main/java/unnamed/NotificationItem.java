/*
 * Draws a status strip with up to two rows: one for pending uploads and one for unread chats. Each
 * row appears only while its AppController counter is above zero. paint recounts the rows from
 * those counters on every call. selectedRow, moved by traverse or a touch, marks which row is
 * highlighted when both rows show. A thread started by startBlinking flips blinkOn every 500 ms
 * and repaints, so the row icons appear and vanish, and stop ends the loop and hides them. The
 * select key or a touch calls activate, which hands control to the upload status or the chat list.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class NotificationItem extends CustomItem implements Runnable {
  private Image upIcon, activeChatIcon;
  private Font font;
  private int width, height, selectedRow, rowCount;
  private BuddyListScreen owner;
  private boolean blinkOn = false;  
  public boolean running = false;
    
  public NotificationItem(final BuddyListScreen owner, final int width, final int height)   {  
    super(null);  
    
    // The content size reported to the form is the given size less 2 wide and 10 high, and paint
    // fills exactly this box from (1,1).
    this.width = width - 2;  
    this.height = height - 10;
    // Row 1 is the upload row, so selection starts there.
    this.selectedRow = 1;
    
    this.owner = owner;
    
    try {  
      this.activeChatIcon = Image.createImage("/active-chat.png");  
      this.upIcon = Image.createImage("/upicon.png");   
    } catch(final IOException e) {  
      e.printStackTrace();  
    }  
  }  
    
  public final int getMinContentWidth() {  
    return this.width;  
  }  
     
  public final int getMinContentHeight() {  
    return this.height;  
  }  
    
  public final int getPrefContentWidth(final int h) {  
    return this.width;
  }  
    
  public final int getPrefContentHeight(final int w) {  
    return this.height;  
  }  
    
  public final void paint(final Graphics g, final int w, final int h) {  
    g.setColor(AppController.barBgRed, AppController.barBgGreen, AppController.barBgBlue);
    g.fillRect(1, 1, this.width, this.height);
    
    this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    
    // rowCount is rebuilt from the counters on each paint, and traverse and activate read the
    // value left by the last paint.
    this.rowCount = 0;
    
    if(AppController.pendingUploadCount > 0) {
      this.rowCount++;
    }
    
    if(AppController.unreadChatCount > 0) {
      this.rowCount++;
    }
    
    // With a single row, the highlight sits on that row's own band, y 18 for uploads or 38 for
    // chats, whatever selectedRow holds.
    if(this.rowCount == 1) {
      if(AppController.pendingUploadCount > 0) {
        g.setColor(AppController.highlightRed, AppController.highlightGreen, AppController.highlightBlue);      
        g.fillRect(this.upIcon.getWidth() + 7, 18, this.width - this.upIcon.getWidth() - 7, 20);    
      }
      
      if(AppController.unreadChatCount > 0)
      {
        g.setColor(AppController.highlightRed, AppController.highlightGreen, AppController.highlightBlue);      
        g.fillRect(this.upIcon.getWidth() + 7, 38, this.width - this.upIcon.getWidth() - 7, 20);    
      }
    } else if(this.rowCount == 2) {
      g.setColor(AppController.highlightRed, AppController.highlightGreen, AppController.highlightBlue);      
      g.fillRect(this.upIcon.getWidth() + 7, 18 * this.selectedRow, this.width - this.upIcon.getWidth() - 7, 20);    
    }  
    
    g.setColor(AppController.textRed, AppController.textGreen, AppController.textBlue);
    g.setFont(this.font);
     
    if(AppController.pendingUploadCount > 0) {
      // Icons are drawn only during the on phase of the blink, while the label text is drawn every
      // time.
      if(this.blinkOn) {
        g.drawImage(this.upIcon, 5, 20, 0);  
      }

      g.drawString(" " + Localizer.getString("str_pending_up"), 25, 20, 0);
    }

    if(AppController.unreadChatCount > 0) {
      if(this.blinkOn) {
        g.drawImage(this.activeChatIcon, 5, 40, 0);  
      }
      g.drawString(" " + Localizer.getString("str_unread"), 25, 40, 0);
    }     
  }
  
  /**
   * running keeps a second thread from starting, so a repeat call while one is running does
   * nothing.
   */
  public final void startBlinking() { 
    if (!this.running) { 
      this.running = true;
      
      new Thread(this).start();  
    } 
  } 
    
  /**
   * Clearing running makes run leave its loop after its current sleep, and blinkOn is reset with a
   * repaint so the icons end hidden.
   */
  public final void stop() { 
    this.running = false;  
    blinkOn = false;
     repaint();
  } 
    
  public final void run() { 
    // Each pass toggles blinkOn, repaints, then sleeps 500 ms, so one on-off cycle takes about a
    // second.
    while (this.running) { 
      if (this.blinkOn == true) { 
        this.blinkOn = false;  
      } else { 
        this.blinkOn = true;
      }
            
      this.repaint();  
      
      try { 
        Thread.currentThread().sleep(500);  
      } catch (final InterruptedException e) { 
        e.printStackTrace();  
      } 
    }
  } 
    
  public final void pointerPressed(final int x, final int y) { 
    // The two touch bands overlap at y 38, where row 1 is set and then row 2, ending on 2. Outside
    // 18 to 58 selectedRow is left unchanged, yet activate still runs.
    if(y >= 18 && y <= 38) {
      this.selectedRow = 1;
    }

    if(y >= 38 && y <= 58) {
      this.selectedRow = 2;
    }

    this.repaint();
    
    this.activate();
  }
  
  public final void keyPressed(final int keyCode) { 
    // Only key code -5 triggers activate, and every other key is ignored here.
    if(keyCode == -5) {
      this.activate();
    }
  }
  
  public final boolean traverse(final int dir, final int viewportWidth, final int viewportHeight, final int[] visRect_inout) { 
    // UP and DOWN keep selectedRow between 1 and rowCount. With rowCount 0 or 1, DOWN leaves it at
    // 1. Returning true for every direction keeps focus inside this item.
    switch(dir) { 
      case Canvas.UP:   
        if(this.selectedRow > 1)
        {
          this.selectedRow--;
        }
        this.repaint();
        
        break;
      case Canvas.DOWN:            
        if(this.selectedRow < this.rowCount)
        {
          this.selectedRow++;
        }      
        this.repaint();
        
        break;
    }

    return true;
  }

  /**
   * With one row, the nonzero counter decides the action; with two rows, selectedRow decides. Row
   * 1 stops the buddy list's busy marker and shows the upload status (uploadStatus), and row 2 stops
   * its blinking and shows the chat list.
   */
  private void activate() {
    if(this.rowCount == 1) {
      if(AppController.pendingUploadCount > 0) {
        this.owner.mainListActive = false;  
        this.owner.busy = false;
        this.owner.app.linkHandler.busy = false;
        this.owner.buddyList.stopBusy();
        this.owner.app.uploadStatus.show();
      } else if(AppController.unreadChatCount > 0) {
        this.owner.buddyList.stopBlinking();
        this.owner.mainListActive = false;
        this.owner.app.linkHandler.busy = false;
        this.owner.busy = false;  

        this.owner.showChatList();
      }
    } else if(this.rowCount == 2) {
      if(this.selectedRow == 1) {
        this.owner.mainListActive = false;  
        this.owner.busy = false;
        this.owner.app.linkHandler.busy = false;
        this.owner.buddyList.stopBusy();
        this.owner.app.uploadStatus.show();
      } else if(this.selectedRow == 2) {
        this.owner.buddyList.stopBlinking();
        this.owner.mainListActive = false;
        this.owner.app.linkHandler.busy = false;
        this.owner.busy = false;  

        this.owner.showChatList();
      }
    }
  }
}

/*
 * Keeps open chat conversations and routes incoming messages and open requests to each contact's
 * ChatScreen. receiveMessage and openSession both go through getEntry, which finds or creates the
 * entry and recounts AppController.unreadChatCount from the unread flags of all entries. form and
 * currentSession record the chat this manager last brought forward. An incoming message for that
 * chat, or for any chat when none is recorded yet, may be shown at once. Messages for other chats
 * only refresh the current view, sound an alarm and mark the buddy list's chatDirty.
 */
package unnamed;

import PelraVik.PMEMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

/**
 * Holds one ValuePair per contact address, pairing the contact with its ChatScreen.
 */
public final class SessionManager {
  public PMEMIDlet midlet;
  public Display display;  
  /**
   * Supplies the midlet, display, buddy list and link handler used by every method here.
   */
  public ChatSession context;
  public Vector entries;

  /**
   * The chat form last made current here; null until the first chat is shown, which lets any chat
   * become current.
   */
  public Form form;
  public ChatScreen currentSession;

  public SessionManager(final ChatSession context) {
    this.form = null;
    this.currentSession = null;
    this.entries = new Vector();
    
    this.context = context;    
    this.midlet = this.context.midlet;
  }  

  /**
   * Returns the entry for the contact's address, creating a ChatScreen and entry if none exists.
   * The stored contact is replaced by the one passed in, so the caller's unread flag wins.
   */
  private ValuePair getEntry(final ImContact contact) {
    ValuePair entry = null;
    int unreadCount = 0;

    boolean notFound = true;

    // The scan stops at the first address match, and a new entry is created below only when this
    // scan matched nothing.
    synchronized(this.entries) {
      for(int i = 0; i < this.entries.size(); i++) {
        entry = (ValuePair) this.entries.elementAt(i);
        if(entry.contact.getAddress().equals(contact.getAddress())) {
          notFound = false;
          entry.contact = contact;
          entry.contact.unread = contact.unread;
          this.entries.setElementAt(entry, i);
          break;
        }
      }

      this.entries.notify();
    }

    // notFound stays true only when no address matched.
    if(notFound) {
      // A new entry gets its own ChatScreen built on this manager and the shared session context.
      final ChatScreen session = new ChatScreen(this.context, this, contact);
      contact.unread = contact.unread;
      entry = this.addEntry(contact, session);
    }

    // unreadChatCount ends up as the number of entries whose contact is unread; for example, three
    // entries with two unread give 2.
    for(int i = 0; i < this.entries.size(); i++) {
      final ValuePair inner = (ValuePair) this.entries.elementAt(i);

      if(inner.contact.unread) {
        unreadCount++;
      }
    }

    AppController.unreadChatCount = unreadCount;

    return entry;
  }

  /**
   * Appends without checking for an existing address; getEntry calls it only after its scan found
   * no match.
   */
  private ValuePair addEntry(final ImContact contact, final ChatScreen session) {
    final ValuePair entry = new ValuePair();

    entry.contact = contact;
    entry.chatScreen = session;
    
    synchronized(entries) {
      entries.addElement(entry);  
      
      entries.notify();
    }

    return entry;
  }

  /**
   * Appends the text to the contact's chat and sounds an alarm. It then decides whether to show
   * the chat, based on which chat is current and whether the link handler or buddy list is busy.
   */
  public final void receiveMessage(final ImContact contact, final String text, final String timestamp) {
    try {
      int unreadCount = 0;
      
      // Setting unread before getEntry makes this message count toward unreadChatCount.
      contact.unread = true;
      
      final ValuePair entry = this.getEntry(contact);
      final ChatScreen session = entry.chatScreen;
      
      session.appendMessage(contact, text);

      // A failure to play the alert sound is ignored, so the message is still handled.
      final AlertType alertSound = AlertType.ALARM;
      try {
        alertSound.playSound(Display.getDisplay(this.midlet));
      } catch(final Exception e) {
      }

      this.display = this.context.display;
      
      // True when no chat has been shown yet or the message belongs to the current chat.
      if(this.form == null || this.form == session.chatForm) {
        // While the link handler is busy, the chat is not opened; the buddy list is flagged
        // chatDirty or made to blink instead.
        if(!this.context.linkHandler.busy) {
          this.currentSession = session;
          this.form = session.chatForm;

          // On the buddy list, the first message sets chatDirty and refreshes its display, and
          // later ones return early while chatDirty stays set.
          if(this.display.getCurrent() == this.context.buddyList.buddyListForm) {
            if(this.context.buddyList.chatDirty) {
              return;
            } else {
              this.context.buddyList.chatDirty = true;
              this.context.buddyList.refreshChatDisplay();
            }
          } else {
            if(this.context.buddyList.busy) {
              return;
            } else {
              // The chat is about to be shown, so the contact is cleared as read and unreadChatCount is
              // recounted before show.
              contact.unread = false;

              // The first loop stores the cleared contact for its address. The second recounts
              // unread entries, which now excludes this one.
              for(int i = 0; i < this.entries.size(); i++) {
                final ValuePair inner = (ValuePair) this.entries.elementAt(i);

                if(inner.contact.getAddress().equals(contact.getAddress())) {
                  inner.contact = contact;
                  this.entries.setElementAt(inner, i);
                }
              }

              for(int i = 0; i < this.entries.size(); i++) {
                final ValuePair inner = (ValuePair) this.entries.elementAt(i);

                if(inner.contact.unread) {
                  unreadCount++;
                }
              }

              AppController.unreadChatCount = unreadCount;
              
              this.context.buddyList.mainListActive = false;  
              session.show();
            }
          }
        } else {
          final AlertType alarm = AlertType.ALARM;
          try {
            alarm.playSound(Display.getDisplay(this.midlet));
          } catch(final Exception e) {
          }
          
          if(this.context.buddyList == null) {
            return;
          }

          // The first unread message sets chatDirty and refreshes the list only if the main list
          // is active. Later ones start or restart the blink instead.
          if(!this.context.buddyList.chatDirty) {
            this.context.buddyList.chatDirty = true;
            
            if(!this.context.buddyList.mainListActive) {
              return;
            }
            
            this.context.buddyList.refreshChatDisplay();
          } else {
            if(!this.context.buddyList.mainListActive) {
              return;
            }
            
            // If the list is already blinking, the blink is stopped and restarted with blinking
            // forced true, so its cycle begins again.
            if(this.context.buddyList.buddyList.blinking) {
              this.context.buddyList.buddyList.stopBlinking();
              this.context.buddyList.buddyList.blinking = true;
              this.context.buddyList.buddyList.startBlinking();  
              return;
            }
            
            this.context.buddyList.buddyList.startBlinking();             
          }
        }
      } else {
        // Here the message belongs to a chat other than the current one. The current chat's view
        // is refreshed only when it is on screen and its message view is not blinking.
        try {
          // Skipped while the buddy list, activity form or contacts form is showing; any exception
          // in this check is only printed.
          if(this.display != null && this.display.getCurrent() != this.context.buddyList.buddyListForm && !this.display.getCurrent().equals(this.context.buddyList.activityForm) && !this.display.getCurrent().equals(this.currentSession.contactsForm)) {
            
            if(this.currentSession != null && !this.currentSession.messageView.running) {
              this.currentSession.refreshPending = true;  
              this.currentSession.refreshView();  
            }
          }
        } catch(final Exception e) {
          e.printStackTrace();
        }

        try { 
          final AlertType alarm = AlertType.ALARM;
          try {
            alarm.playSound(Display.getDisplay(this.midlet));
          } catch(final Exception e) {
          }
          
          // chatDirty is set once. The buddy list display is refreshed only when the list is both
          // active and on screen.
          if(this.context.buddyList != null && !this.context.buddyList.chatDirty) {
            this.context.buddyList.chatDirty = true;
            if(this.context.buddyList.mainListActive) {
              if(this.display != null) {
                if(this.display.getCurrent() == this.context.buddyList.buddyListForm) {
                  this.context.buddyList.refreshChatDisplay();
                }
              }
            }
          }
        } catch(final Exception e) {
          e.printStackTrace();
        }
      }     
    } catch(final Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Shows the contact's chat and makes it current. form is replaced only when it was null or
   * already this chat's form.
   */
  public final void openSession(final ImContact contact) {
    try {      
      // Clearing unread before getEntry means unreadChatCount already excludes this contact.
      contact.unread = false;
      final ValuePair entry = this.getEntry(contact);
      final ChatScreen session = entry.chatScreen;
      
      session.currentContact = contact;
      
      if(this.form == null || this.form == session.chatForm) {
        session.show();
        this.currentSession = session;
        this.form = session.chatForm;
      } else {
        session.show();
        this.currentSession = session;
      }
      
      // refreshPending is set once while any unread contact remains.
      if(AppController.unreadChatCount > 0 && !this.currentSession.refreshPending) {
        this.currentSession.refreshPending = true;
       
        // Blinking starts only if the message view has no thread running.
        if(!this.currentSession.messageView.running) {
          this.currentSession.messageView.startBlinking();
        }
      }
    } catch (final Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Removes the first entry matching the address and drops its ChatScreen reference;
   * unreadChatCount is not recomputed here.
   */
  public final void removeEntry(final ImContact contact) {
    ValuePair entry;

    synchronized(this.entries) {
      for(int i = 0; i < this.entries.size(); i++) {
        entry = (ValuePair) this.entries.elementAt(i);

        if(entry.contact.getAddress().equals(contact.getAddress())) {
          this.entries.removeElementAt(i);
          entry.chatScreen = null;
          break;
        }
      }

      this.entries.notify();
    }
  }

  /**
   * Returns an array of the stored contacts in insertion order, empty when there are no entries;
   * it is filled under the lock so its size matches.
   */
  public final ImContact[] getContacts() {
    ImContact[] list;

    synchronized(this.entries) {
      list = new ImContact[this.entries.size()];

      for(int i = 0; i < this.entries.size(); i++) {
        list[i] = ((ValuePair) this.entries.elementAt(i)).contact;
      }

      this.entries.notify();
    }

    return list;
  }
}

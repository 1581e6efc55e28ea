package unnamed;

import PelraVik.PMEMIDlet;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.RecordControl;

/**
 * Screen that captures a voice message through the MMAPI audio recorder, lets the user choose
 * recipients, hands the bytes to VbSender and shows send progress. One constructor serves the
 * contact list and the other serves a chat tab. The one that was used decides where the screen
 * returns (parentContext or sourceContext).
 */
public final class VoiceMessageScreen implements Runnable,CommandListener,
                                                 PlayerListener
{
  /** Audio transfer objects */
  public  VbSender                     sender;
  public  Player                       player;
  public  RecordControl                recordControl;
  private Displayable                  returnScreen;
  private ByteArrayOutputStream        recordBuffer     = null;

  /** Recipient selection mechanism  */
  private boolean                      audioSupported   = false;
  public  Vector                       pendingItems     = new Vector();
  public  Vector                       pendingRecipients= new Vector();
  private ImContact[]                  selectedRecipients= null;
  public  DownloadGauge                sendProgress;
  public  ContactCheckList             selector;
  public  boolean                      suppressReload   = false;
  private String[]                     recipientNames;
  private MainMenuItem                 selectorPanel;
  public  Thread                       sendThread;

  /** LCDUI - GUI vars */
  private Form                         statusForm       = new Form(Localizer.getString("str_sms_mms_stat"));
  public  Form                         recordForm,recipientsForm,addRecipientForm;
  public  Command                      backCommand,stopCommand,sendCommand,
                                       discardCommand,recordCommand,exitCommand,
                                       retryCommand,addRecipientCommand,viewRecordingCommand,recipientsDoneCommand,mediaDoneCommand,
                                       selectCommand,stopSendCommand,addMoreCommand
                                       ;
  private Command                      statusBackCommand               = new Command(Localizer.getString("cmd_bak"), Command.BACK, 1);
  private ProgressItem                 recorderItem;

  /** System references */
  public  byte[]                       audioData        = null;
  public  ChatSession                  appState;
  private BuddyListScreen              parentContext;
  private ChatScreen                   sourceContext;
  public  Display                      display;
  public  String                       targetAddress    = null;
  public  PMEMIDlet                    midlet;
  private Thread                       recordThread;
  public  String                       contentType;
  public  Vector                       extraRecipients  = new Vector();  // manually entered recipients list
  public  ContactAddScreen             recentPicker;         // manually add recipient dialog
  public  ContactAddScreen             recipientPicker;      // manually add recipient dialog for choosing new recipients


  /** Return target screen */
  public  boolean                      returnToRecorder = true;
  public  boolean                      resendPending    = false;
  public  Displayable                  fallbackScreen;
  public  ImContact                    initialRecipient = null;


  /////////////////////////////////////////////////
  // constructor for use from contact list panel //
  /////////////////////////////////////////////////
  public VoiceMessageScreen(PMEMIDlet midp,BuddyListScreen buddyListScreen,ImContact selectedBuddy,String phoneNum) {
    // initializing state references
    midlet      = midp;
    appState    = buddyListScreen.app;
    returnScreen= buddyListScreen.buddyListForm;
    parentContext=buddyListScreen;
    if (selectedBuddy!=null) {
      initialRecipient=selectedBuddy;
      // A contact with serviceId 0 is addressed by its display name and any other contact by
      // getAddress(). A non-null phoneNum below replaces either one.
      if (initialRecipient.serviceId==0) targetAddress=initialRecipient.getDisplayName() ;
      else                               targetAddress=initialRecipient.getAddress()     ;
    }


    // setup address override if specified by caller...
    if (phoneNum!=null)  targetAddress = phoneNum;

    // initializing user interface
    initUi();
  }


  ///////////////////////////////////////
  // constructor for use from chat tab //
  ///////////////////////////////////////
  public VoiceMessageScreen(PMEMIDlet midp,ChatScreen chatScreen) {
    // initializing state references
    midlet      = midp;
    returnScreen= chatScreen.chatForm;
    sourceContext=chatScreen;
    appState    = chatScreen.app;
    initialRecipient = chatScreen.contact;
    if (initialRecipient.serviceId==0) targetAddress=initialRecipient.getDisplayName();
    else                               targetAddress=initialRecipient.getAddress();

    // initializing user interface
    initUi();
  }


  /**
   * Runs on a background thread started from initUi, and again from recordCommand once the player
   * has been released. It publishes this screen as AppController.uploadScreen so the main cancel
   * command can reach it and stop capturing.
   */
  public final void run() {
    // marking the recording as active and setting the upload screen reference
    // for the main cancel command to be able to switch context and stop
    // ongoing capturing.
    AppController.recording  = true ;
    appState.linkHandler.busy = true;
    AppController.uploadScreen=this;
    AppController.cancelled= false;

    // If the device supports audio capture running the capture options
    if (audioSupported) {
      try {
        // Create the capturing player, trying different parameters
        if (player==null)
          try {player = Manager.createPlayer("capture://audio?encoding=amr");} catch (Exception e) {player=null;}
        if (player==null)
          try {player = Manager.createPlayer("capture://audio?rate=8000&bits=8&channels=1");} catch (Exception e) {player=null;}
        if (player==null)
          try {player = Manager.createPlayer("capture://audio");} catch (Exception e) {player=null;}
        if (player==null) return;


        // A failed realize is only logged and followed by a 3 second pause. The control lookup
        // below still runs on the unrealized player.
        try {
          // initializing player objects.
          player.realize();
        }
        catch (Exception e) {
          e.printStackTrace();
          Thread.sleep(3000); // Breath of fresh air ;)
        }

        try {
          // registering for player events
          player.addPlayerListener(this);
        }
        catch (Exception e) {
          e.printStackTrace();
        }


        // scanning for record control
        try {
          // getControl returns null when the player has no RecordControl. That null is handled by
          // the next block, where setRecordStream throws and the player is closed.
          recordControl = (RecordControl) player.getControl("RecordControl");
        }
        catch (Exception e) {
          e.printStackTrace();
          Thread.sleep(3000); // Breath of fresh air ;)
          recordControl = null;
          player.close();
          return;
        }


        // Setting recorded content output stream
        recordBuffer = new ByteArrayOutputStream();

        // The record stream has to be set before startRecord. Integer.MAX_VALUE puts no size cap
        // on the recorder, so the only limit is memory, since all data stays in recordBuffer.
        try {
          recordControl.setRecordStream(recordBuffer);
          recordControl.setRecordSizeLimit(Integer.MAX_VALUE);
        }
        catch (Exception e) {
          Thread.sleep(3000); // Breath of fresh air ;)
          recordControl = null;
          recordBuffer  = null;
          player.close();
          player=null;
          return;
        }



        // Order matters here. The animation thread starts first, then the recording is armed, then
        // the player starts, because data is only written while the player runs. Failures are
        // ignored, so the screen keeps its stop/discard commands even when nothing is captured.
        try {
          // attempting to start the recording
          if (recordThread == null) recordThread = new Thread( recorderItem );
          recordThread.start();
          recordControl.startRecord();
          player.start();
        }
        catch (Exception e)
          {
          }



        // Reading the recorded content type.
        try {
          contentType = recordControl.getContentType();
        }
        catch (Exception e)  {
        }

      }
      catch (Exception e) {
        e.printStackTrace();
      }
      catch (OutOfMemoryError e) {
        // when capturing fails cause of low memory
        try {
        Thread.sleep(2000);
        } catch (InterruptedException ie) {
          ie.printStackTrace();
        }
      }
    }
    else {
      // Without capture support an error alert is shown, and returnScreen follows once the alert
      // is dismissed.
      Alert info=new Alert( Localizer.getString("err_str"), Localizer.getString("str_audio_support"), null, AlertType.ERROR);
      Display.getDisplay(midlet).setCurrent( info, returnScreen);
    }
  }





  /**
   * Copies any buffered recording into audioData and then releases the player, which cannot be
   * resumed afterwards. Returns false only if the copy throws. An empty or null buffer still
   * returns true and leaves audioData as it was (null on the first pass).
   */
  private boolean finishRecording() {


    // completing recording operation
    byte[] recorded=null;
    try{
      // attempting to get recorded bytes. if no record exists this will fail and throw an exception
      if (recordBuffer!=null) {
        if (recordBuffer.size()>0) {
          recorded = recordBuffer.toByteArray();
          recordBuffer.flush();
        }
      }
    }
    catch(Exception e) {
      // disallowing next command
      recorded=null;
    }
    
    // moving recorded bytes to sender object. will throw on no record available.
    try {
      // audioData ends up as its own array, separate from the buffer that is closed below.
      if (recorded!=null) {
        if (recorded.length>0) {
          // making memory copy..
          audioData=new byte[recorded.length];
          for (int i=0;i<recorded.length;i++)
            audioData[i]=recorded[i];
        }
      }
    }
    catch (Exception e) {
      // removing command to prevent retry
      audioData=null;
      recordForm.removeCommand(sendCommand);
      return false;
    }

    // closing stream
    try{recordBuffer.close();} catch (Exception e) {};

    // closing player object. this will make it useless to resume recording.
    try {if (player!=null) player.deallocate();} catch (Exception e) {}
    try {if (player!=null) player.stop();} catch (Exception e) {}
    try
    {
      if (player!=null) player.close();
      player=null;
    }
    catch (Exception e) {};

    // all done
    return true;
  }

  /**
   * Each command is tested in its own if, not an else-if chain, so a single command can run more
   * than one block.
   */
  public final void commandAction(Command c,Displayable d) {
    if (c==recordCommand){
      // start recording
      if (player==null) {
        new Thread(this).start();
        recordForm.append(recorderItem);
        recordThread = new Thread( recorderItem );
        recordThread.start();
      }
      else {
      try {player.start();}
      catch (MediaException e) {e.printStackTrace();}
      }

      // removing record command and adding send
      recordForm.removeCommand(recordCommand);
      recordForm.addCommand   (sendCommand);
    }



    if (c==addRecipientCommand) {
      openAddRecipients();
    }


    if (c==backCommand) {
      Display.getDisplay(midlet).setCurrent(recordForm);
    }


    if (c==selectCommand) {
      int selected=selectorPanel.getSelectedRow();
      // Row 0 opens the contact check list, row 1 opens recipientPicker and row 2 opens
      // recentPicker. suppressReload makes the next recipientsDone or collectSelection skip
      // re-reading the manual names once, and is then cleared.
      if (selected==0) {
        suppressReload=true;
        showSelector();
      }
      if (selected==1) {
        recipientPicker.show();
      }
      if (selected==2) {
        recentPicker.show();
      }
    }



    // recipients list accepted
    if (c==recipientsDoneCommand) {
      try {
        selectedRecipients = selector.getCheckedContacts();


        // adding MANUAL recipients
        if (suppressReload==false) {
          // pending recipients
          recipientNames = selector.getCheckedExtras();
          pendingRecipients.removeAllElements();
          if (recipientNames!=null)
          for (int i=0;i<recipientNames.length;i++) {
            // The duplicate test uses the name as the list returned it, but the stored value is
            // trimmed. Null and empty names are never stored.
            if (pendingRecipients.contains(recipientNames[i])==false
                && recipientNames[i]!=null  && recipientNames[i].length()>0
               )
            pendingRecipients.addElement(recipientNames[i].trim());
          }
        }
        suppressReload        = false;
      }
      catch (Exception e) {
        e.printStackTrace();
      }
      display.setCurrent(recordForm);
    }



    if (c==stopCommand) {
      // the stop operation must not set the cancelled flag to true as the
      // capturing must be resumed in the external call-back container
      AppController.recording=false;
      stopRecording();
    }

    if (c==viewRecordingCommand) {
      refreshSelector();
    }



    // Send order: finish the recording, check for recipients, build VbSender, start its thread,
    // then either show the progress gauge or return at once. In the second case the thread keeps
    // sending in the background.
    if (c==sendCommand) {
      try {
        // finalizing recording operation (if no pending recording this will fail and the command removed for the 2nd time
        // or the recorded bytes will be returned and pushed up the chain)
        if (finishRecording()==false) {
          recordForm.removeCommand(sendCommand);
          return;
        }

        if (pendingRecipients!=null) pendingRecipients.size();


        // checking that we got any recipient selected...
        if (selectedRecipients.length<=0) {
          AppController.showAlert(Localizer.getString("cmd_add_recpnt"), Localizer.getString("str_no_rec_sel"), Alert.FOREVER, AlertType.INFO);
          return;
        }

      }
      catch (Exception e) { }


      try {
        // creating sender
        sender     = new VbSender (this,targetAddress,selectedRecipients,audioData);
      }
      catch (Exception e) {
        e.printStackTrace();
      }

      try {
        // starting sender thread
        if (sender!=null) {
          // Pending or manually entered recipients force the progress view. If oneClickSend was on,
          // resendPending records that and oneClickSend is switched off for this send.
          if (pendingRecipients.size()>0 || extraRecipients.size()>0) {
            if (AppController.oneClickSend==true ) resendPending = true;
            AppController.oneClickSend = false;
          }

          sendThread = new Thread(sender);
          if (appState.uploadStatus!=null) appState.uploadStatus.uploadStarted(AppController.voiceUploadKind);
          sendThread.start();
        }
      }
      catch (Exception e) {
        e.printStackTrace();
      }



      // With oneClickSend off the record form becomes the progress screen and only exitCommand
      // remains. With it on, the user goes straight back to the buddy list or chat.
      if (AppController.oneClickSend==false) {
        try {
          // removing all items
          // Progress Bar!
          recordForm.deleteAll();

          recordForm.removeCommand(discardCommand);
          recordForm.removeCommand(sendCommand);      
          recordForm.removeCommand(addRecipientCommand);
          recordForm.removeCommand(viewRecordingCommand);
          recordForm.removeCommand(stopSendCommand);
          recordForm.addCommand   (exitCommand);

        }
        catch (Exception e) {}

        // changing caption text
        recordForm.setTitle(Localizer.getString("str_sending_vb"));

        // creating download gauge item waiting for activation
        sendProgress=new DownloadGauge(sender, targetAddress, recordForm.getHeight(), recordForm.getWidth()  );

        // append to form
        recordForm.append(sendProgress);

        new Thread(sendProgress).start();

        // enabling stop button
        AppController.recording  = false;
      }
      else {


        // return invocation context to main panel
        if (parentContext!=null) {
          parentContext.mainListActive = true;
          parentContext.busy     = false;
          display.setCurrent(parentContext.buddyListForm);
          appState.linkHandler.busy = false;
        }
        else {
          appState.buddyList.busy       = false;
          appState.buddyList.mainListActive          = true;
          appState.linkHandler.busy         = false;
          if (sourceContext!=null) {
            sourceContext.showChat();
          }
        }
      }
    }


    if (c==statusBackCommand) {
      try {
        if (AppController.oneClickSend==false) {
          // Cancels the sender only if a send thread was started.
          if (sendThread!=null ) sender.cancelled=true;
          display.setCurrent(recordForm);
         }else {
           // return invocation context to main panel
           if (parentContext!=null) {
             parentContext.mainListActive = true;
             parentContext.busy     = false;
             display.setCurrent(parentContext.buddyListForm);
           }
           else {
             if (sourceContext!=null) {
               sourceContext.showChat();
             }
           }
         }
      }
      catch (Exception e) {
      }
    }



    // Retry reuses the same VbSender on a new thread. The local sendThread shadows the field, so
    // the field keeps the earlier thread.
    if (c==retryCommand) {
       if (sender!=null) {
          // preparing new sender object
          Thread sendThread = new Thread( sender );

          // starting posting thread
          sendThread.start();

          if (AppController.oneClickSend==false) {
            try {
              // Progress Bar!
              recordForm.deleteAll();
              recordForm.removeCommand(discardCommand);
              recordForm.removeCommand(sendCommand);
              recordForm.removeCommand(retryCommand);
              recordForm.addCommand   (exitCommand);

              // changing caption text
              recordForm.setTitle(Localizer.getString("str_sending_vb"));

              // creating download gauge item waiting for activation
              sendProgress=new DownloadGauge(sender, targetAddress, recordForm.getHeight(), recordForm.getWidth()  );

              recordForm.append(sendProgress);

              new Thread(sendProgress).start();

            }
            catch (Exception e) {}
          }
          else {
            appState.linkHandler.busy=false;
            // return invocation context to main panel
            if (parentContext!=null) {
              parentContext.mainListActive = true;
              parentContext.busy     = false;
              display.setCurrent(parentContext.buddyListForm);
            }
            else {
              if (sourceContext!=null) {
                sourceContext.showChat();
              }
            }
          }
        }
    }


    // Discard and exit share one path. It releases the recording, cancels the gauge and the
    // sender, and returns to whichever screen opened this one.
    if (c==discardCommand || c==exitCommand) {
      // disabling recording flag to prevent spurious refresh operation
      AppController.recording=false;
      appState.linkHandler.busy=false;

      finishRecording(); 
      try {
        if (sendProgress!=null) sendProgress.cancelled=true;
      }
      catch (Exception e){}

      if (parentContext!=null) {
        parentContext.busy = false;
        parentContext.mainListActive = true;
        // A dirty chat state with no blink running restarts the unread-chat blink before the
        // list is shown again.
        if (parentContext.chatDirty==true && parentContext.buddyList.blinking==false) {
          parentContext.buddyList.startBlinking();
        }
        display.setCurrent(parentContext.buddyListForm);
      }
      else {
        try {
          appState.buddyList.busy=false;
          if (sourceContext!=null) {
            sourceContext.showChat();
          }
          else {
            Display.getDisplay(midlet).setCurrent(returnScreen);
          }
        }
        catch (Exception e) {
          e.printStackTrace();
        }
      }

      if (sender!=null) sender.cancelled=true;
    }

  if (c==selectCommand) {
    if (selectorPanel.getSelectedRow()==0) showSelector();
  }
  // Both commands store the current check list choices. returnToRecorder then decides between the
  // add-recipient menu and fallbackScreen.
  if (c==addMoreCommand || c==mediaDoneCommand) {
    collectSelection();
    if (returnToRecorder==true) {
      openAddRecipients();
    }
    else {
      Display.getDisplay(midlet).setCurrent(fallbackScreen);
    }
  }
 }








  /**
   * Only RECORD_STOPPED is handled. It swaps the stop command for send, add-recipient and view
   * commands, and stops the recorder animation.
   */
  public final void playerUpdate(Player player, String event, Object eventData) {
    try {
      // recording has stopped
      if (event == PlayerListener.RECORD_STOPPED) {

        try {
          // enabling sending menu alternatives
          recordForm.removeCommand(stopCommand  );
          recordForm.addCommand   (sendCommand  );
          recordForm.addCommand   (addRecipientCommand);
          recordForm.addCommand   (viewRecordingCommand  );


          // stopping automatic recorder
          recorderItem.cancel();

        }catch (Exception e) {}



      }
    } catch (Exception ex) {
    }
  }


  /** Method used to stop an ongoing recording operation. */
  public final void stopRecording()
  {

    // pause recording operation
    try {
      // stopRecord and commit are guarded separately so that a failing stopRecord still lets
      // commit flush data to recordBuffer.
      try {
        if (recordControl!=null) recordControl.stopRecord();
      } catch (Exception e) {
      }
      try {
        if (recordControl!=null) recordControl.commit();
      } catch (Exception e) {
      }

      try {
        // preparing the recipient array with the initial recipient preselected
        selectedRecipients   = new ImContact[30];
        if (initialRecipient!=null) selectedRecipients[0]=initialRecipient;

      }
      catch (Exception ex) {
        ex.printStackTrace();
      }

    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }



  /**
   * Rebuilds the recipients form with the whole online and offline buddy list. Current
   * selectedRecipients are preselected and mediaDoneCommand confirms.
   */
  public final void showSelector()
  {
      pendingItems.removeAllElements   ();
      recipientsForm.deleteAll         ();
      recipientsForm.removeCommand      (recipientsDoneCommand);
      recipientsForm.removeCommand      (addMoreCommand);
      try {
        String filter = "";

        // When the screen was opened from a chat, no buddy list screen was given, so the
        // application's one is used.
        if (parentContext==null && appState!=null) {
          parentContext = appState.buddyList;

        }

        try {
          // showing multiple elements marked and currently selected elements
          Vector groupedBuddies = new Vector();
          Vector groups         = new Vector();

          selector = new ContactCheckList (parentContext, recordForm.getWidth(), recordForm.getHeight(), parentContext.onlineBuddies   , parentContext.offlineBuddies  , groups, groupedBuddies, selectedRecipients, filter,false);
        }
        catch (Exception e) {
          e.printStackTrace();
        }

        try {
          recipientsForm.append(selector);
          recipientsForm.addCommand(mediaDoneCommand);
        }
        catch (Exception e) {
          e.printStackTrace();
        }

        // activating recipient form
        display.setCurrent(recipientsForm);
      } catch (Exception ex) {
        ex.printStackTrace();
      }

  }

  /**
   * Rebuilds the recipients form with only the chosen contacts, split into online and offline,
   * plus manual recipients. addMore and done are offered.
   */
  public final void refreshSelector()
  {

     pendingItems.removeAllElements   ();
     recipientsForm.deleteAll         ();
     recipientsForm.removeCommand    (mediaDoneCommand);
     try {
       try {
         // taking over the manually added recipients
         if (recipientPicker.added.size()>0) pendingRecipients  = recipientPicker.added             ;
       }
       catch (Exception e) {
         e.printStackTrace();
       }



       if (selectedRecipients==null) selectedRecipients[0] = parentContext.buddyList.getCurrentUser();
     }
     catch (Exception e) {
       e.printStackTrace();
     }

     try {
       if (selectedRecipients!=null)
       if (selector!=null) selectedRecipients = selector.getCheckedContacts();

     }
     catch (NullPointerException e) {
       e.printStackTrace();
     }
     catch (Exception e) {
       e.printStackTrace();
     }

     try {
          int onlineIndex=0, offlineIndex=0;
          Vector onlineSelected=new Vector();
          Vector offlineSelected=new Vector();


          if (parentContext==null && appState!=null) {
            parentContext = appState.buddyList;

          }


          // Each slot is matched against both lists. The loops stop at the first match, so a slot
          // adds a contact at most once to each list.
          for (int i=0;i<selectedRecipients.length;i++) {
            // determining buddy category
            onlineIndex=0;
            offlineIndex=0;
            try {
              for (onlineIndex=0;onlineIndex<parentContext.onlineBuddies.size() ;onlineIndex++)
                  if (selectedRecipients[i] != null && selectedRecipients[i].getAddress().equals(((ImContact) parentContext.onlineBuddies.elementAt(onlineIndex)).getAddress()) ) {
                    onlineSelected.addElement(selectedRecipients[i]);
                    break;
                  }
            }
            catch (Exception e) {
              e.printStackTrace();
            }

            try {
              for (offlineIndex=0;offlineIndex<parentContext.offlineBuddies.size();offlineIndex++)
                  if (selectedRecipients[i] != null && selectedRecipients[i].getAddress().equals(((ImContact) parentContext.offlineBuddies.elementAt(offlineIndex)).getAddress())) {
                    offlineSelected.addElement(selectedRecipients[i]);
                    break;
                  }
            }
            catch (Exception e) {
              e.printStackTrace();
            }
          }


          selector = new ContactCheckList (parentContext, recordForm.getWidth(), recordForm.getHeight(), onlineSelected, offlineSelected, pendingRecipients, extraRecipients, selectedRecipients,null,false);


        // adding once instance
        recipientsForm.append  (selector);

        recipientsForm.addCommand             (addMoreCommand);
        recipientsForm.addCommand            (recipientsDoneCommand);

        // activating recipient form
        display.setCurrent(recipientsForm);
      }

      catch (NullPointerException e) {
        e.printStackTrace();
      }
      catch (Exception e) {
        e.printStackTrace();
      }

  }



  /**
   * Same capture of the check list choices as recipientsDoneCommand, but extra names are kept
   * untrimmed and null or empty ones are not filtered.
   */
  private void collectSelection ()
  {
      try {
          selectedRecipients = selector.getCheckedContacts();
          if (suppressReload==false) {
            // pending recipients
            recipientNames = selector.getCheckedExtras();
            pendingRecipients.removeAllElements();
            if (recipientNames!=null) {
              for (int i=0;i<recipientNames.length;i++) {
                if (pendingRecipients.contains(recipientNames[i])==false)
                pendingRecipients.addElement(recipientNames[i]);
              }
            }
          }
          suppressReload        = false;
        }
        catch (Exception e) {
          e.printStackTrace();
        }
        display.setCurrent(recordForm);
  }



  /**
   * The two pickers are created once and reused. The add-recipient form and its menu are rebuilt
   * on every call.
   */
  private void openAddRecipients()
  {
    if (recentPicker==null)    recentPicker   =new ContactAddScreen(midlet,this,true );
    if (recipientPicker==null) recipientPicker=new ContactAddScreen(midlet,this,false);
    addRecipientForm     = new Form (Localizer.getString("cmd_add_recpnt"));
    selectorPanel        = new MainMenuItem(this,addRecipientForm.getHeight(),addRecipientForm.getWidth());
    addRecipientForm.append(selectorPanel);
    addRecipientForm.addCommand     (selectCommand );
    addRecipientForm.addCommand     (backCommand   );
    addRecipientForm.setCommandListener(this);
    display.setCurrent(addRecipientForm);
  }




  /**
   * Sends an SMS notification to each pending recipient in turn, redrawing a status list that
   * marks the numbers already notified. Each recipient costs at least 7 seconds of sleep on the
   * calling thread (5 + 2), so 3 recipients block for 21 seconds or more.
   */
  public final void sendToRecipients()
  {
     // notifying the manually entered recipients by SMS
     if (pendingRecipients.size()>0) {

        try {
          appState.linkHandler.busy=true;
        }
        catch (Exception e) {
    
        }
    
    
       // preparing sender thread.
       SmsSender     smsSender = new SmsSender();
    
       // setting focus
       try {
         if (parentContext==null && appState!=null) {
           parentContext = appState.buddyList;
    
         }
       }catch (Exception e) {
         e.printStackTrace();
       }
    
       try {
    
         // preparing selector
         Vector pendingNumbers = new Vector();
         // pendingNumbers is the pending list without null entries. notifiedNumbers grows with each
         // notified number.
         for (int i=0;i<pendingRecipients.size();i++) {
            if (pendingRecipients.elementAt(i)!=null) pendingNumbers.addElement(pendingRecipients.elementAt(i));
         }
         // recipients already notified
         Vector notifiedNumbers  = new Vector();
         for (int i=0;i<pendingRecipients.size();i++) {
           // delivery selection list
           ContactCheckList statusList = new ContactCheckList (parentContext, statusForm.getWidth(), statusForm.getHeight(), pendingNumbers, pendingRecipients  ,notifiedNumbers, null,false);
           // drawing mobile phone audio delivery controlling list
           statusForm.deleteAll();
           statusForm.append(statusList) ;
    
           statusForm.addCommand (statusBackCommand);
           statusForm.setCommandListener(this);
    
           // showing screen
           display.setCurrent(statusForm);
    
           if (pendingRecipients.elementAt(i)!=null) {
             // sending the SMS notification
             smsSender.sendTo(pendingRecipients.elementAt(i).toString(),sender.uploadedFileType);
    
             // marking the phone number as notified and informing user of delivery complete...
             notifiedNumbers.addElement(pendingRecipients.elementAt(i));
    
             try {
               Thread.sleep(5000);       // waiting 5 seconds
             } catch (InterruptedException e) {
               e.printStackTrace();
             }
    
    
    
             AppController.showAlert(Localizer.getString("str_status"), Localizer.getString("str_sms_sent")+" : "+pendingRecipients.elementAt(i).toString(), 1000, AlertType.INFO);
    
             try {
               Thread.sleep(2000);       // waiting 2 more seconds
             } catch (InterruptedException e) {
               e.printStackTrace();
             }
    
             try {
               // delivery selection list
               ContactCheckList updatedStatusList = new ContactCheckList (parentContext, statusForm.getWidth(), statusForm.getHeight(), pendingNumbers, pendingRecipients  , notifiedNumbers, null,false);
               // placing updated list for delivery complete indication
               statusForm.deleteAll();
               statusForm.append(updatedStatusList) ;
    
               statusForm.addCommand (statusBackCommand);
               statusForm.setCommandListener(this);
    
               // showing status form (optional choice)
               display.setCurrent(statusForm);
             } catch (Exception e) {
               e.printStackTrace();
             }
           }
         }
    
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    
     // The busy flag set above is cleared only here, so it stays set for the whole notification
     // run.
     appState.linkHandler.busy=false;
    }
  }





  /**
   * Unlike stopCommand, this sets the cancelled flag before stopping.
   */
  public final void cancelRecording()
  {
    AppController.cancelled=true;
    stopRecording();
  }

  /**
   * Stops the gauge animation and returns to the buddy list, the chat, or returnScreen, in that
   * order of preference.
   */
  public final void finishSending() {
    try {
        if (sendProgress!=null) sendProgress.cancelled=true;
    }
    catch (Exception e) {}

    // return invocation context to main panel
    if (parentContext!=null) {
      parentContext.mainListActive = true;
      display.setCurrent(parentContext.buddyListForm);
    }
    else {
      if (sourceContext!=null) {
        sourceContext.showChat();
      }
      else {
      Display.getDisplay(midlet).setCurrent(returnScreen);
      }
    }
    appState.linkHandler.busy=false;
  }

  /**
   * Builds forms and commands, then starts the capture thread. audioSupported and display must be
   * set before that thread starts, because run reads both.
   */
  private void initUi() {
    // initializing forms
    recordForm = new Form(Localizer.getString("str_rec_vb"));
    recipientsForm = new Form(Localizer.getString("str_recipients"));

    // initializing commands
    recipientsDoneCommand=new Command(Localizer.getString("cmd_ok"), Command.SCREEN, 1);
    mediaDoneCommand     =new Command(Localizer.getString("cmd_ok"), Command.SCREEN, 1);
    stopCommand          =new Command(Localizer.getString("cmd_stop"), Command.SCREEN, 1);
    discardCommand       =new Command(Localizer.getString("cmd_discard"), Command.EXIT, 1);
    sendCommand          =new Command(Localizer.getString("cmd_send"), Command.SCREEN, 1);
    exitCommand          =new Command(Localizer.getString("cmd_exit"), Command.EXIT, 1);
    retryCommand         =new Command(Localizer.getString("cmd_retry"), Command.SCREEN, 1);
    addRecipientCommand  =new Command(Localizer.getString("cmd_add_recpnt"), Command.SCREEN, 1);
    viewRecordingCommand =new Command(Localizer.getString("cmd_view_rec"), Command.SCREEN, 1);
    new Command("Modify", Command.BACK, 1);
    selectCommand        =new Command(Localizer.getString("cmd_sel"), Command.SCREEN, 1);
    addMoreCommand       =new Command(Localizer.getString("cmd_add_mor"), Command.SCREEN, 1);

    // initializing back commands
    backCommand          =new Command(Localizer.getString("cmd_bak"), Command.BACK, 1);

    // creating status recipient animation
    recorderItem = new ProgressItem( this, targetAddress, recordForm.getHeight(), recordForm.getWidth()  );
    recorderItem.setLayout(Item.LAYOUT_CENTER );

    // creating central alert
    Alert info=new Alert("","",null,AlertType.INFO);

    // checking for support of audio capture (the property may be missing)
    if ("true".equals(System.getProperty("supports.audio.capture"))) audioSupported=true;


    // setting up forms for display
    recordForm.addCommand     (stopCommand     );
    recordForm.addCommand     (discardCommand  );
    recordForm.setCommandListener    (this);

    // setting initial view and displaying form
    display = Display.getDisplay(midlet);
    display.setCurrent(recordForm);
    recipientsForm.setCommandListener(this);

    // starting player in background thread
    new Thread( this ).start();

    // The recorder thread is only created here. run starts it together with the recording.
    recordForm.append(recorderItem);
    recordThread = new Thread( recorderItem );
  }


} //end of class

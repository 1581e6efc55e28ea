/*
 * Shows a check list of voice message settings and saves the choices. buildList fills up to nine
 * rows in fixed order, three headers each followed by their options. Options are marked checked
 * from the ConfigStore's flag and level and from AppController.notifyAfterDownload, and then the
 * form is shown. Pressing OK reads the check list and writes the send mode and duration into
 * AppController. It saves those two as one code string, sets notifyAfterDownload, closes the store
 * and returns to the owner's settings form.
 */
package unnamed;

import PelraVik.PMEMIDlet;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

public final class SettingsScreen implements CommandListener {
  private Form form;
  private PMEMIDlet midlet;
  private Image checkedIcon, uncheckedIcon;
  private BuddyListScreen owner;
  /**
   * The string saved to the store, cleared and rebuilt on each OK.
   */
  private String settingsCode;
  private Vector items;
  private LabeledImage currentItem;
  /**
   * Initial checked state for each row, indexed like items and handed to the check list.
   */
  private boolean[] selected;
  /**
   * The check list whose checked array OK reads back.
   */
  private CheckListItem optionList;
  private ConfigStore settingsStore;

  private ChoiceGroup recieveMethod = new ChoiceGroup(Localizer.getString("str_vb_recieve_op")  , Choice.EXCLUSIVE);
  private ChoiceGroup sendMethod    = new ChoiceGroup(Localizer.getString("str_vb_send_op")     , Choice.EXCLUSIVE);
  private ChoiceGroup vbMessageInterval = new ChoiceGroup(Localizer.getString("str_vb_duration"), Choice.EXCLUSIVE);
  private ChoiceGroup mInboxNotification = new ChoiceGroup(Localizer.getString("str_notification"), Choice.EXCLUSIVE);
  private Command okCommand = new Command(Localizer.getString("cmd_ok"), Command.OK, 1);

  public SettingsScreen(PMEMIDlet midlet, BuddyListScreen owner) {
    super();

    this.checkedIcon = null;
    this.uncheckedIcon = null;    
    this.settingsCode = "";
    this.items = null;
    this.currentItem = null;
    this.optionList = null;
    
    this.form = new Form( Localizer.getString("str_vb_settings") );
        
    this.owner = owner;
    this.midlet = midlet;
    this.settingsStore = new ConfigStore();
        
    try {  
      this.checkedIcon = Image.createImage("/checked.png");
      this.uncheckedIcon = Image.createImage("/unchecked.png");  
    } catch(final IOException e) {  
      e.printStackTrace();  
    } 
        
    this.form.addCommand(this.okCommand);
    this.form.setCommandListener(this);
  } 
  
  public final void commandAction(final Command c, final Displayable displayable) {
    if (c == this.okCommand) { 
      this.settingsCode = "";
        
      try {

        // Indices follow buildList's row order: 1 is str_intr_upl, 4 is str_10sec and 7 is
        // str_after_dwnld. The paired rows 2, 5 and 8 are not read.
        final boolean[] checked = this.optionList.checked;

        if(checked[1])
        {
          // The saved code is the send mode followed by the duration. For example, rows 1 and 4
          // checked give "0*10", and neither checked gives "1*20".
          this.settingsCode += "0*";
          AppController.oneClickSend = false;

        }
        else
        {
          this.settingsCode += "1*";  
          AppController.oneClickSend = true;
        }

        // Row 4 checked means 10 seconds; anything else, including row 5 checked, gives 20.
        if(checked[4])
        {
          AppController.recordSecondsText = "10";
          this.settingsCode += "10";
        }
        else
        {
          this.settingsCode += "20";  
          AppController.recordSecondsText = "20";  
        }
        
        // Row 7 is not written into the saved code; only AppController.notifyAfterDownload holds it.
        if(checked[7])
        {
          AppController.notifyAfterDownload = true;
        }
        else
        {
          AppController.notifyAfterDownload = false;
        }

        // The store is closed right after saving, and the references below are cleared before
        // switching back to the owner's settings form.
        this.settingsStore.saveConfig(this.settingsCode);  

        this.settingsStore.close();

        selected = null;
        this.checkedIcon = null;
        this.uncheckedIcon = null;    
        this.settingsStore = null;    
        this.items = null;
        this.optionList = null;

        Display.getDisplay(this.midlet).setCurrent(this.owner.settingsForm);    
        
        
      }  catch (final Exception ex) { 
        ex.printStackTrace();  
      } 
    }
  } 
  
  public final void buildList() {
    this.form.deleteAll();
    this.items = new Vector();
    // Nine slots: rows 0, 3 and 6 are headers with no icon, each followed by its options.
    this.selected = new boolean[9];
    
    this.currentItem = new LabeledImage(null, Localizer.getString("str_vb_send_op"));
    this.selected[0] = false;
    this.items.addElement(this.currentItem);
      
    // A true hasFirstFlag leaves str_intr_upl unchecked and str_oneclk_send checked, and false
    // does the opposite, so exactly one of the pair starts checked.
    if(this.settingsStore.hasFirstFlag()) {
      this.currentItem = new LabeledImage(this.uncheckedIcon, Localizer.getString("str_intr_upl"));
      this.selected[1] = false;
      this.items.addElement(this.currentItem);
      
      this.currentItem = new LabeledImage(this.checkedIcon, Localizer.getString("str_oneclk_send"));
      this.selected[2] = true;
      this.items.addElement(this.currentItem);
    } else {
      this.currentItem = new LabeledImage(this.checkedIcon, Localizer.getString("str_intr_upl"));
      this.selected[1] = true;
      this.items.addElement(this.currentItem);
      
      this.currentItem = new LabeledImage(this.uncheckedIcon, Localizer.getString("str_oneclk_send"));
      this.selected[2] = false;
      this.items.addElement(this.currentItem);      
    }
    
    this.currentItem = new LabeledImage(null, Localizer.getString("str_vb_duration"));
    this.selected[3] = false;
    this.items.addElement(this.currentItem);
    
    // Only the levels "10" and "20" add the two duration options; any other level adds neither,
    // and selected[4] and selected[5] stay false.
    if(this.settingsStore.getLevel().equals("10")) { 
      this.currentItem = new LabeledImage(this.checkedIcon, Localizer.getString("str_10sec"));
      this.selected[4] = true;
      this.items.addElement(this.currentItem);
      
      this.currentItem = new LabeledImage(this.uncheckedIcon, Localizer.getString("str_20sec"));
      this.selected[5] = false;
      this.items.addElement(this.currentItem);
    } else if(this.settingsStore.getLevel().equals("20")) {
      this.currentItem = new LabeledImage(this.uncheckedIcon, Localizer.getString("str_10sec"));
      this.selected[4] = false;
      this.items.addElement(this.currentItem);
      
      this.currentItem = new LabeledImage(this.checkedIcon, Localizer.getString("str_20sec"));
      this.selected[5] = true;
      this.items.addElement(this.currentItem);
    }
    
    this.currentItem = new LabeledImage(null, Localizer.getString("str_notification"));
    this.selected[6] = false;
    this.items.addElement(this.currentItem);
    
    // The notification pair mirrors AppController.notifyAfterDownload: true checks
    // str_after_dwnld, and false checks str_bfr_dwnld.
    if(AppController.notifyAfterDownload) {
      this.currentItem = new LabeledImage(this.checkedIcon, Localizer.getString("str_after_dwnld"));
      this.selected[7] = true;
      this.items.addElement(this.currentItem);
      
      this.currentItem = new LabeledImage(this.uncheckedIcon, Localizer.getString("str_bfr_dwnld")  );
      this.selected[8] = false;
      this.items.addElement(this.currentItem);
        
    } else {
      this.currentItem = new LabeledImage(this.uncheckedIcon, Localizer.getString("str_after_dwnld"));
      this.selected[7] = false;
      this.items.addElement(this.currentItem);
      
      this.currentItem = new LabeledImage(this.checkedIcon, Localizer.getString("str_bfr_dwnld")  );
      this.selected[8] = true;
      this.items.addElement(this.currentItem);     
    }
      
    // The check list takes the rows, their initial states and the form's size, plus the peer
    // session's login screen and buddy list.
    this.optionList = new CheckListItem(this.midlet.mainController.peerSession.loginScreen, this.midlet.mainController.peerSession.buddyList, this.items, this.selected, this.form.getWidth(), this.form.getHeight(), true);
    form.append(this.optionList);
  
    // The form is shown only after the check list has been appended.
    Display.getDisplay(this.midlet).setCurrent(this.form);    
  } 
}

package unnamed;

import PelraVik.PMEMIDlet;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

/**
 * The photo settings: public or private upload, background ("click and upload") or interactive
 * upload, and hints on or off. They are read from UploadSettingsStore when shown; OK saves them in the
 * layout UploadSettingsStore reads, sets the AppController flags and returns to the settings form.
 */
public final class UploadSettingsScreen implements CommandListener {
  private Form form;
  private Form returnForm;
  private PMEMIDlet midlet;
  private Image checkedIcon, uncheckedIcon;
  private CheckListItem optionList;
  private Command okCommand = new Command(Localizer.getString("cmd_ok"), Command.OK, 1);

  /**
   * If either image fails to load, its icon stays null and those rows draw without an icon.
   */
  public UploadSettingsScreen(PMEMIDlet midlet, Form returnForm) {
    this.midlet = midlet;
    this.returnForm = returnForm;
    this.form = new Form(Localizer.getString("str_photo_settings"));
    try {
      this.checkedIcon = Image.createImage("/checked.png");
      this.uncheckedIcon = Image.createImage("/unchecked.png");
    } catch (final IOException e) {
      e.printStackTrace();
    }
    this.form.addCommand(this.okCommand);
    this.form.setCommandListener(this);
  }

  /**
   * Nine rows as in SettingsScreen: 0, 3 and 6 are headers, and 1-2, 4-5 and 7-8 are linked pairs
   * whose first row stands for the setting being on.
   */
  public final void show() {
    UploadSettingsStore config = new UploadSettingsStore();
    Vector items = new Vector();
    boolean[] selected = new boolean[9];
    addPair(items, selected, "str_p_upload", "str_public_upl", "str_private_upl", config.isPublicUpload());
    addPair(items, selected, "str_upl_op", "str_clk_&_upld", "str_intr_upl", config.isBackgroundUpload());
    addPair(items, selected, "str_hints", "str_hints_on", "str_hints_off", config.isShowHints());
    config.close();

    this.form.deleteAll();
    this.optionList = new CheckListItem(null, null, items, selected, this.form.getWidth(), this.form.getHeight(), true);
    this.form.append(this.optionList);
    Display.getDisplay(this.midlet).setCurrent(this.form);
  }

  private void addPair(Vector items, boolean[] selected, String header, String onLabel, String offLabel, boolean on) {
    int row = items.size();
    items.addElement(new LabeledImage(null, Localizer.getString(header)));
    items.addElement(new LabeledImage(on ? this.checkedIcon : this.uncheckedIcon, Localizer.getString(onLabel)));
    items.addElement(new LabeledImage(on ? this.uncheckedIcon : this.checkedIcon, Localizer.getString(offLabel)));
    selected[row + 1] = on;
    selected[row + 2] = !on;
  }

  /**
   * The saved code has the public, background and hints flags at 0, 2 and 4, for example "1*1*0".
   */
  public final void commandAction(final Command c, final Displayable d) {
    if (c == this.okCommand) {
      try {
        boolean[] checked = this.optionList.checked;
        AppController.usePublicUpload = checked[1];
        AppController.backgroundUpload = checked[4];
        AppController.showHints = checked[7];
        new UploadSettingsStore().save((checked[1] ? "1" : "0") + "*" + (checked[4] ? "1" : "0") + "*" + (checked[7] ? "1" : "0"));
        Display.getDisplay(this.midlet).setCurrent(this.returnForm);
      } catch (final Exception ex) {
        ex.printStackTrace();
      }
    }
  }
}

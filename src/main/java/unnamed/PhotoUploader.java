/*
 * Lets the user pick images from the device's photo and memory-card folders and queues them for
 * upload. The constructor reads the folder URLs and starts a thread on run. That thread shows a
 * progress gauge, walks both folders through scanDirectory, orders the results in loadPhotos, then
 * replaces the gauge with a preview grid. commandAction then runs a two-step flow on one form:
 * Done copies the grid's selection into a second grid, Upload adds each chosen file to the outbox,
 * and Back steps back or returns to the previous screen. Leaving restores the buddy list screen's
 * flags so it takes input again.
 */
package unnamed;

import PelraVik.PMEMIDlet;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class PhotoUploader implements Runnable, CommandListener {

    /**
     * One BuddyInfo per image found. label holds the file URL, type holds its last-modified time
     * as a decimal string, and active tells whether it was already uploaded.
     */
    public Vector photos = new Vector();

    private Form form = new Form(Localizer.getString("cmd_upload_photos"));

    /**
     * Subdirectory URLs waiting to be scanned, shared by every recursive scanDirectory call.
     */
    private Vector pendingDirs = new Vector();

    /**
     * First-step grid listing every image found. It stays null until run has finished scanning.
     */
    public PhotoListItem previewGrid = null;

    /**
     * Second-step grid, built by Done from the preview selection.
     */
    public PhotoListItem selectedGrid = null;

    public FileConnection dirConnection = null;

    public String rootUrl = "";

    public String photosDirUrl = "";

    private int photoCount = 0;

    private Display display = null;

    private BuddyInfo photoItem = null;

    private Command doneCommand = new Command(Localizer.getString("str_done"), Command.BACK, 1);

    private Command uploadCommand = new Command(Localizer.getString("cmd_upload"), Command.BACK, 1);

    public BuddyListScreen buddyListScreen = null;

    private Displayable returnScreen;

    private Command backCommand = new Command(Localizer.getString("cmd_bak"), Command.BACK, 2);

    /**
     * Memory-card root URL from the platform, or null when the device reports none.
     */
    private String memoryCardUrl = null;

    /**
     * Animated gauge shown while scanning. Back sets it to null to interrupt the scan, and run
     * checks for that before showing the grid.
     */
    private DownloadGauge progressGauge = null;

    /**
     * Images already uploaded, used to pre-mark them while scanning.
     */
    private SelectedImageStore uploadedImages = null;

    public PhotoUploader(BuddyListScreen buddyListScreen, Display display, Displayable previous, PMEMIDlet midlet) {
        this.buddyListScreen = buddyListScreen;
        this.returnScreen = previous;
        this.display = display;
        this.uploadedImages = new SelectedImageStore();
        // The photos folder is required. If reading its property throws, an alert is shown, the
        // main list gets control back and nothing else is set up, so no scan starts.
        try {
            this.photosDirUrl = System.getProperty("fileconn.dir.photos");
        } catch (Exception e) {
            AppController.showAlert("Photos", e.toString(), Alert.FOREVER, AlertType.ERROR);
            buddyListScreen.mainListActive = true;
            return;
        }
        try {
            this.memoryCardUrl = System.getProperty("fileconn.dir.memorycard");
        } catch (Exception e) {
            AppController.showAlert("memory", e.toString(), Alert.FOREVER, AlertType.ERROR);
        }
        try {
            System.getProperty("fileconn.dir.photos.name");
        } catch (Exception e) {
            AppController.showAlert("photos directory", e.toString(), Alert.FOREVER, AlertType.ERROR);
        }
        this.form.addCommand(this.doneCommand);
        this.form.addCommand(this.backCommand);
        this.form.setCommandListener(this);
        this.progressGauge = new DownloadGauge(Localizer.getString("str_get_images"), this.form.getHeight(), this.form.getWidth());
        // The scan runs on its own thread, so the constructor returns while the gauge animates.
        try {
            new Thread(this).start();
        } catch (Exception e) {
            AppController.showAlert("Thread start", e.toString(), Alert.FOREVER, AlertType.INFO);
            return;
        }
    }

    /**
     * Lists one folder and records each jpg, jpeg, png or gif file in it, queuing subfolders for
     * later. The full URL is rootUrl plus the entry name, so an entry ending in '/' is taken as a
     * folder. Any exception is printed and ends the scan of that folder.
     */
    private void scanDirectory(String dirUrl) {
        try {
            // Listing and reading dates need no write access.
            this.dirConnection = (FileConnection) Connector.open(dirUrl, Connector.READ);
            if (this.dirConnection.exists()) {
                System.out.println("Exists");
                Enumeration listing = this.dirConnection.list();
                this.rootUrl = this.dirConnection.getURL();
                while (listing.hasMoreElements()) {
                    String entryName = (String) listing.nextElement();
                    boolean isDir = false;
                    String fullPath = new StringBuffer().append(this.rootUrl).append(entryName).toString();
                    if (fullPath.charAt(fullPath.length() - 1) == '/') {
                        isDir = true;
                    }
                    if (isDir) {
                        // Subdirectories are scanned after this directory is closed
                        this.pendingDirs.addElement(fullPath);
                    } else {
                        // The extension is everything after the first dot, lowercased. IMG_01.JPG
                        // gives jpg, but a.b.png gives b.png and is skipped.
                        String extension = entryName.substring(entryName.indexOf(".") + 1).toLowerCase();
                        if (extension.equals("jpg") || extension.equals("jpeg") || extension.equals("png") || extension.equals("gif")) {
                            FileConnection file = (FileConnection) Connector.open(fullPath, Connector.READ);
                            if (file.exists()) {
                                this.photoItem = new BuddyInfo();
                                file.getName();
                                this.photoItem.label = file.getURL();
                                // Files already held by uploadedImages start out marked uploaded in the
                                // grid.
                                if (this.uploadedImages.contains(this.photoItem.label)) {
                                    this.photoItem.active = true;
                                }
                                this.photoItem.type = Long.toString(file.lastModified());
                                this.photos.addElement(this.photoItem);
                                this.photoCount++;
                            }
                            try {
                                file.close();
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
                // Closed before the subfolders are scanned, because each nested call reassigns
                // dirConnection.
                this.dirConnection.close();
                // Drains the shared queue. Nested calls drain anything they add before returning,
                // so the queue is empty when the outermost call returns.
                while (this.pendingDirs.size() > 0) {
                    String nextDir = (String) this.pendingDirs.elementAt(0);
                    this.pendingDirs.removeElementAt(0);
                    scanDirectory(nextDir);
                }
            } else {
                try {
                    this.dirConnection.close();
                } catch (Exception ignored) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds previewGrid with nothing selected, replaces photos with the reordered list and adds
     * each entry to the grid unselected. Errors are printed, and the grid keeps whatever was added
     * before the error.
     */
    private void loadPhotos() {
        try {
            this.previewGrid = new PhotoListItem(AppController.screenWidth, AppController.screenHeight, this.photos.size(), null);
            this.previewGrid.clearItems();
            Vector dates = new Vector();
            for (int i = 0; i < this.photos.size(); i++) {
                dates.addElement(((BuddyInfo) this.photos.elementAt(i)).type);
            }
            // Each timestamp slot is replaced by the first photo with that timestamp not yet placed, then the
            // list is reversed. For example, scan order A,B,C is shown as C,B,A.
            Vector sorted = new Vector();
            for (int i = 0; i < dates.size(); i++) {
                for (int j = 0; j < this.photos.size(); j++) {
                    BuddyInfo photo = (BuddyInfo) this.photos.elementAt(j);
                    // The contains test stops one photo from filling two slots when several photos
                    // share a timestamp.
                    if (dates.elementAt(i).toString().equals(photo.type) && !dates.contains(photo)) {
                        dates.setElementAt(photo, i);
                        break;
                    }
                }
            }
            // Reverse the order of the photos
            for (int i = 0; i < dates.size(); i++) {
                sorted.addElement(dates.elementAt(dates.size() - i - 1));
                dates.elementAt(i);
            }
            this.photos = sorted;
            for (int i = 0; i < this.photos.size(); i++) {
                BuddyInfo photo = (BuddyInfo) this.photos.elementAt(i);
                this.previewGrid.addItem(photo, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The gauge runs on its own thread and is shown first. Both roots are then scanned in turn,
     * the photos folder before the memory card.
     */
    public final void run() {
        try {
            new Thread(this.progressGauge).start();
            this.form.append(this.progressGauge);
            this.display.setCurrent(this.form);
            if (this.photosDirUrl != null) {
                scanDirectory(this.photosDirUrl);
            }
            if (this.memoryCardUrl != null) {
                scanDirectory(this.memoryCardUrl);
            }
        } catch (Exception ignored) {
        }
        loadPhotos();
        // From here previewGrid runs on its own thread.
        new Thread(this.previewGrid).start();
        this.form.deleteAll();
        this.form.append(this.previewGrid);
        this.previewGrid.refresh();
        // Back during the scan has already stopped and dropped the gauge and left; the grid is then
        // not shown.
        if (this.progressGauge == null) {
            return;
        }
        this.progressGauge.stop();
        this.display.setCurrent(this.form);
    }

    /**
     * One form serves both steps. Which step is showing depends on the commands attached and on
     * whether selectedGrid is the form's first item.
     */
    public final void commandAction(Command cmd, Displayable source) {
        if (cmd == this.doneCommand) {
            int[] indices;
            // Until the scan has built the grid, or when nothing was picked (a null selection), the
            // preview step stays on screen.
            if (this.previewGrid == null || (indices = this.previewGrid.getSelectedIndices()) == null) {
                return;
            }
            this.form.deleteAll();
            this.form.removeCommand(this.doneCommand);
            // The second grid is built with the preview grid's chosen items as its contents.
            this.selectedGrid = new PhotoListItem(AppController.screenWidth, AppController.screenHeight, this.photos.size(), this.previewGrid.getSelectedItems());
            this.form.append(this.selectedGrid);
            this.selectedGrid.refresh();
            this.form.addCommand(this.uploadCommand);
        }
        if (cmd == this.uploadCommand) {
            int[] selectedIndices = this.selectedGrid.getSelectedIndices();
            Vector selectedFiles = this.selectedGrid.getSelectedItems();
            int count = selectedFiles.size();
            // Each selected ImageEntry is counted as a started photo upload and added to the
            // outbox by its file name.
            for (int i = 0; i < count; i++) {
                ImageEntry entry = (ImageEntry) selectedFiles.elementAt(i);
                this.buddyListScreen.app.uploadStatus.uploadStarted(AppController.photoUploadKind);
                // Each chosen file becomes an outbox entry that points at the upload URL.
                MediaEntry outboxEntry = new MediaEntry(0, entry.name, AppController.getUploadUrl());
                AppController.outBox.add(outboxEntry);
            }
            // With no selection in the second grid, the screen goes straight back to the previous
            // one without clearing the form.
            if (selectedIndices == null) {
                this.buddyListScreen.mainListActive = true;
                this.buddyListScreen.busy = false;
                this.buddyListScreen.app.linkHandler.busy = false;
                this.display.setCurrent(this.returnScreen);
                return;
            }
            try {
                this.form.deleteAll();
                this.previewGrid.clearItems();
            } catch (Exception ignored) {
            }
            // Hands input back to the buddy list by marking it active and not busy. Its blinking
            // restarts when chatDirty is set and it is not already blinking.
            this.buddyListScreen.mainListActive = true;
            this.buddyListScreen.busy = false;
            this.buddyListScreen.app.linkHandler.busy = false;
            if (this.buddyListScreen.chatDirty && !this.buddyListScreen.buddyList.blinking) {
                this.buddyListScreen.buddyList.startBlinking();
            }
            this.display.setCurrent(this.returnScreen);
        }
        if (cmd == this.backCommand) {
            // Back during the scan stops the gauge and clears the field, which tells run not to
            // show the grid.
            if (this.progressGauge != null && !this.progressGauge.finished) {
                this.progressGauge.stop();
                this.progressGauge = null;
            }
            // From the second step, Back returns to the preview grid, with Done in place of
            // Upload.
            if (this.form.get(0) == this.selectedGrid) {
                this.form.deleteAll();
                this.form.removeCommand(this.uploadCommand);
                this.form.addCommand(this.doneCommand);
                this.form.append(this.previewGrid);
                this.previewGrid.refresh();
                return;
            }
            // Leaving from the first step clears the grid's preview field before returning.
            if (this.previewGrid != null) {
                this.previewGrid.preview = null;
            }
            this.buddyListScreen.mainListActive = true;
            this.buddyListScreen.busy = false;
            this.buddyListScreen.app.linkHandler.busy = false;
            if (this.buddyListScreen.chatDirty && !this.buddyListScreen.buddyList.blinking) {
                this.buddyListScreen.buddyList.startBlinking();
            }
            this.display.setCurrent(this.returnScreen);
            try {
                this.form.deleteAll();
                this.previewGrid.clearItems();
            } catch (Exception ignored) {
            }
        }
    }
}

/*
 * Processes received voice messages one at a time on a worker thread started by the constructor.
 * enqueue records each message in the archive store and appends it to queue, which also serves as
 * the lock between callers and the worker. run takes the head item only while busy is false,
 * optionally downloads it first, then sets busy and shows a yes/no prompt. commandAction handles
 * the answer: yes marks the item read and opens PlayerScreen, and no clears busy so the worker can
 * take the next item. currentItem and busy are shared between the worker thread and the UI
 * callback.
 */
package unnamed;

import PelraVik.PMEMIDlet;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;

/**
 * Background queue for received voice messages.
 *
 * Each received item is stored in the archive, optionally saved to a local
 * file, and then the user is asked whether to play it; on accept the item
 * is handed to {@link PlayerScreen}, on decline the buddy list is restored.
 */
public final class VbReceiveHandler implements Runnable, CommandListener {

    public PMEMIDlet midlet;
    /**
     * Holds VoiceBoxMessage items in arrival order; every access synchronizes on this Vector.
     */
    private Vector queue = new Vector();
    public Thread worker;
    /**
     * The worker loop exits at its next check once stop sets this to false.
     */
    private boolean running = true;
    /**
     * While true the worker takes nothing new from the queue; it is set before each prompt and
     * cleared only by the no answer.
     */
    public boolean busy;
    /**
     * Bytes from the most recent download in saveFile.
     */
    private byte[] data;

    private Image               image     = null;
    private ImageItem           imageItem = null;

    /**
     * Opened for each use and set back to null right after, so no store handle stays open between
     * steps.
     */
    private RecordCache         archive   = null;
    /**
     * Set by the worker when it dequeues an item and then read by commandAction, so it must stay
     * set until the prompt is answered.
     */
    private VoiceBoxMessage            currentItem = null;
    private Command             yesCommand  = new Command(Localizer.getString("cmd_yes"), Command.OK, 1);
    private Command             noCommand   = new Command(Localizer.getString("cmd_no"),  Command.BACK, 1);

    private Display display = null;
    public Form form        = new Form(" ");

    public VbReceiveHandler(final PMEMIDlet midlet, final ChatSession chatSession) {
        final Form form = new Form(" ");
        this.busy       = false;
        this.midlet     = midlet;
        this.display    = Display.getDisplay(this.midlet);

        try {
            // If the image fails to load, image stays null and the ImageItem is built without a
            // picture.
            this.image = Image.createImage("/pelravik_EMoto.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.imageItem = new ImageItem(null, this.image, ImageItem.LAYOUT_CENTER, null);

        // The worker starts inside the constructor, so the object is polling as soon as it is
        // built.
        this.startWorker();
    }

    /**
     * Stop this handler and dispose its queue.
     */
    public final void stop() {
        // Pending items are dropped from the queue only; their archive records written by enqueue
        // remain.
        try {
            this.running = false;
            synchronized (this.queue) {
                try {
                    while (this.queue.size() > 0) {
                        this.queue.elementAt(0);
                        this.queue.removeElementAt(0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                this.queue.notify();
            }
        } catch (Exception ex) {
        }
    }

    private void startWorker() {
        this.running = true;
        try {
            (this.worker = new Thread(this)).start();
        } catch (Exception ex) {
        }
    }

    /**
     * Enqueue a received VB from the given contact at the given URL. Wakes
     * the worker thread if it was waiting.
     */
    public final void enqueue(final ImContact imContact, final String url) {
        synchronized (this.queue) {
            try {
                // The archive is written before the item is queued, so if addEntry throws, the
                // item is neither queued nor shown.
                this.archive = new RecordCache("VBArchiveIbox", 50);
                AppController.updateTimeText();
                AppController.updateDateText();

                final VoiceBoxMessage voiceBoxItem = new VoiceBoxMessage(
                imContact.getAddress(),
                false,
                url,
                null,
                null,
                AppController.dateText,
                AppController.timeText);

                // The record id returned by the store is kept on the item, and the later
                // updateEntry calls act on the stored copy.
                voiceBoxItem.recordId = this.archive.addEntry(voiceBoxItem);
                voiceBoxItem.extra = "1";
                this.queue.addElement(voiceBoxItem);
                this.archive = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.queue.notify();
        }
    }

    public final void run() {
        try {
            while (this.running) {
                // Polls every 50 ms while a prompt is pending instead of dequeuing.
                if (this.busy) {
                    Thread.sleep(50L);
                }
                else {
                    boolean dequeued = false;
                    synchronized (this.queue) {
                        try {
                            if (this.queue.size() > 0) {
                                this.currentItem = (VoiceBoxMessage) this.queue.elementAt(0);
                                this.queue.removeElementAt(0);
                                dequeued = true;
                            }
                            else {
                                // This sleep holds the queue lock, so an enqueue call can wait up
                                // to 100 ms when the queue is empty.
                                Thread.sleep(100L);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        this.queue.notify();
                    }
                    if (dequeued) {
                        // Downloads the item before prompting; if the result is a local file URL,
                        // that URL replaces the remote one and the archive entry is updated.
                        if (AppController.notifyAfterDownload) {
                            final String saveFile = this.saveFile(this.currentItem.url, this.currentItem.user);
                            this.archive = new RecordCache("VBArchiveIbox", 50);
                            if (saveFile != null && saveFile.startsWith("file")) {
                                this.currentItem.url = saveFile;
                                this.archive.updateEntry(-1, this.currentItem);
                            }
                            this.archive = null;
                            // busy is checked again after the download because a prompt may have
                            // been raised in the meantime.
                            while (this.busy) {
                                Thread.sleep(1000L);
                            }
                            this.busy = true;
                        } else {
                            while (this.busy) {
                                Thread.sleep(1000L);
                            }
                            this.busy = true;
                            // Stops the buddy list blinking and busy indicators and records that
                            // in chatChanged and needsRefresh, so the no answer can restart them.
                            if (AppController.chatSession.buddyList.buddyList.blinking) {
                                AppController.chatSession.buddyList.chatChanged = true;
                                AppController.chatSession.buddyList.buddyList.stopBlinking();
                            }
                            if (AppController.chatSession.buddyList.buddyList.busy) {
                                AppController.chatSession.buddyList.needsRefresh = true;
                                AppController.chatSession.buddyList.buddyList.stopBusy();
                            }
                        }
                        this.showReceivedPrompt(this.currentItem.user);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception reaching this catch ends the loop, and the worker thread stops for
            // good.
            e.printStackTrace();
        }
    }

    /**
     * Downloads the message and, when file saving is possible, writes it to
     * a local file.
     *
     * @return the local file URL, the original URL, or null if the download failed
     */
    private String saveFile(final String url, final String userId) {
        AppController.exiting = false;
        String saveUrl = null;
        try {
            OutputStream output = null;
            // Without fileConnectionAvailable or fileAccessAllowed the audio is only downloaded into
            // data, and the remote URL is returned.
            if (!AppController.fileConnectionAvailable) {
                this.data = new AudioDownloader(url, userId, true).download();
                return url;
            }
            if (!AppController.fileAccessAllowed) {
                this.data = new AudioDownloader(url, userId, true).download();
                return url;
            }
            if (!AppController.fileAccessAllowed) { return url; }
            // Passing false here, unlike the two calls above, is followed by writing the bytes to
            // a file.
            final AudioDownloader audioDownloader = new AudioDownloader(url, userId, false);
            this.data = audioDownloader.download();
            if (this.data == null) { return url; }
            // Returns null when the downloader did not finish or kept no data, which run treats
            // the same as a remote URL.
            if (!audioDownloader.done || audioDownloader.data == null) { return null; }
            if (AppController.fileRootUrl == null) { return url; }

            // The file name is the user id, an underscore, the compact date and time, then the
            // extension that the downloader reports.
            final String fileName = userId + "_" + AppController.dateCompact + AppController.timeCompact + audioDownloader.extension;
            if (!isPlainFileName(fileName)) { return url; }
            saveUrl = AppController.fileRootUrl + fileName;

            try {
                FileConnection fileConnection;
                // An existing file with the same name is left untouched, but its URL is still
                // returned.
                if (!(fileConnection = (FileConnection) Connector.open(saveUrl, Connector.READ_WRITE)).exists()) {
                    fileConnection.create();
                    if ((output = fileConnection.openOutputStream()) != null) {
                        output.write(this.data);
                        output.flush();
                    }
                    output.close();
                    fileConnection.close();
                }
                return saveUrl;
            } catch (IOException ex) {
                saveUrl = url;
                ex.printStackTrace();
                return saveUrl;
            } catch (Exception e) {
                saveUrl = url;
                e.printStackTrace();
            }
            return saveUrl;
        } catch (Exception e) {
            saveUrl = url;
            e.printStackTrace();
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
        }
        return saveUrl;
    }

    /**
     * Rejects names with a slash, backslash, percent sign or two dots, so "a/b", "a%2F" and "x..y"
     * all fail while "u7_1.wav" passes.
     */
    private static boolean isPlainFileName(final String name) {
        return name.indexOf('/') < 0
            && name.indexOf('\\') < 0
            && name.indexOf('%') < 0
            && name.indexOf("..") < 0;
    }

    private void showReceivedPrompt(final String sender) {
        // Also set here because the notifyAfterDownload path in run reaches this method just after
        // setting busy itself.
        this.busy = true;
        try {
            // The form is rebuilt for each message, and adding commands that are already on the
            // form has no further effect in LCDUI.
            this.form.deleteAll();
            this.form.append(this.imageItem);
            this.form.append("\n" + Localizer.getString("str_recieved_vb") + sender + ".\n" + Localizer.getString("str_play_vb") + "\n");
            this.form.addCommand(this.yesCommand);
            this.form.addCommand(this.noCommand);
            // Sound failures are ignored so that the prompt is still shown.
            try {
                AlertType.INFO.playSound(this.display);
                AlertType.ALARM.playSound(this.display);
            } catch (Exception ex) {
            }
            this.form.setCommandListener(this);
            this.display.setCurrent(this.form);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void commandAction(final Command command, final Displayable displayable) {
        if (command == this.yesCommand) {
            try {
                // busy stays true after this branch, so the worker does not dequeue while the
                // player is open.
                this.busy = true;
                this.archive = new RecordCache("VBArchiveIbox", 50);
                this.currentItem.read = true;
                this.archive.updateEntry(-1, this.currentItem);
                this.archive = null;
                new PlayerScreen(this.currentItem);
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError outOfMemoryError) {
                outOfMemoryError.printStackTrace();
            }
        }

        if (command == this.noCommand) {
            try {
                // Clearing busy lets the worker take the next queued item on its next 50 ms poll.
                this.busy = false;
                // Restarts only the indicators that run stopped, as recorded in chatChanged and
                // needsRefresh, and resets those flags.
                if (AppController.chatSession.buddyList.chatChanged) {
                    AppController.chatSession.buddyList.buddyList.startBlinking();
                    AppController.chatSession.buddyList.chatChanged = false;
                }
                if (AppController.chatSession.buddyList.needsRefresh) {
                    AppController.chatSession.buddyList.buddyList.startBusy();
                    AppController.chatSession.buddyList.needsRefresh = false;
                }
                this.display.setCurrent(AppController.chatSession.buddyList.buddyListForm);
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError outOfMemoryError) {
                outOfMemoryError.printStackTrace();
            }
        }
    }
}

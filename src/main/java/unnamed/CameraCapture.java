/*
 * Runs a camera screen. A worker thread opens the device's video capture player and shows its
 * preview on a canvas with Exit and Capture commands. Capture starts a second thread that takes a
 * snapshot. With background upload on, the snapshot goes straight to an ImageUploader and the
 * preview stays live; otherwise the camera is closed and the photo is shown on a form with a
 * description field and Upload and Back commands, where Back reopens the camera through the
 * worker. Both threads share the player, video control, preview canvas and capturing flag, and
 * stopPlayer tears these down together.
 */
package unnamed;

import PelraVik.PMEMIDlet;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class CameraCapture implements Runnable, CommandListener {
    private Display display = null;
    public Form form;
    /**
     * Set only at the end of a successful createPlayer and cleared by stopPlayer and Exit;
     * startPreview and stopPreview do nothing while it is false.
     */
    public boolean capturing;
    /**
     * Copy of the last snapshot, kept for the Upload command when background upload is off; it is
     * set to null once passed to an uploader.
     */
    private byte[] photoData;
    private Command exitCommand;
    private Command backCommand;
    private Command captureCommand;
    private Command uploadCommand;
    public Player player;
    public VideoControl videoControl;
    /**
     * Built by createPlayer around the video control; it carries the Exit and Capture commands and
     * is set to null together with the player.
     */
    public Canvas previewCanvas;
    private Thread captureThread;
    public Thread worker;
    public PMEMIDlet midlet;
    public Displayable returnScreen;
    public ImageUploader uploader;
    private TextField descriptionField;
    /**
     * Read once the preview canvas is current; scaleToPreview sizes the form image to three
     * quarters of it.
     */
    public int canvasWidth;
    /**
     * Set when Capture is taken off the canvas for a snapshot, so startPreview knows to put it
     * back.
     */
    public boolean captureCommandRemoved;

    /**
     * Only builds the commands and the upload form; the camera is not opened until startWorker
     * runs the worker thread.
     */
    public CameraCapture(PMEMIDlet thisMidlet, Displayable displayableReturnScreen) {
	capturing = false;
	player = null;
	videoControl = null;
	previewCanvas = null;
	canvasWidth = 0;
	photoData = null;
	captureCommandRemoved = false;

        midlet = thisMidlet;

        exitCommand = new Command(Localizer.getString("cmd_exit"), Command.EXIT, 0);
        backCommand = new Command(Localizer.getString("cmd_bak"), Command.BACK, 0);
	captureCommand = new Command(Localizer.getString("cmd_cap"), Command.SCREEN, 0);
	uploadCommand = new Command(Localizer.getString("cmd_upload"), Command.ITEM, 0);

	form = new Form(Localizer.getString("cmd_cap_vdo"));
        
	form.setCommandListener(this);

        returnScreen = displayableReturnScreen;
        display = Display.getDisplay(midlet);
    }

    /**
     * Closes the camera and drops the control and canvas tied to it; capturing is cleared even
     * when there was no player. If close throws, the three fields keep their old values.
     */
    public final void stopPlayer() {
        if (player != null) {
            try {
                player.close();
                player = null;
                videoControl = null;
                previewCanvas = null;
            } catch (Exception e) {
                // Do nothing.
            }
        }

        capturing = false;
    }

    /**
     * Runs run() on a new thread, so the camera is opened off the event thread that called
     * commandAction; a failure to start the thread is ignored.
     */
    public final void startWorker() {
        try {
            worker = new Thread(this);
            worker.start();
        } catch (Exception e) {
            // Do nothing.
        }
    }

    /**
     * Resumes a paused preview: restarts the player, shows the video and the canvas again, and
     * restores Capture only if a snapshot removed it. Exceptions are swallowed.
     */
    public final synchronized void startPreview() {
        if (player != null && capturing) {
            try {
                player.start();

                if (videoControl != null) {
                    videoControl.setVisible(true);
                }

                if (previewCanvas != null) {
		    display.setCurrent(previewCanvas);

                    if (captureCommandRemoved) {
                        previewCanvas.addCommand(captureCommand);
                    }

		    captureCommandRemoved = false;
                }
            } catch (Exception e) {
		e.toString();
            }
        }
    }

    /**
     * Pauses the player without closing it, so startPreview can resume it; both methods
     * synchronize on this screen.
     */
    public final synchronized void stopPreview() {
        if (player != null && capturing) {
            try {
                player.stop();
            } catch (Exception e) {
		e.toString();
            }
        }
    }

    /**
     * Worker body: marks the peer session's link handler busy (Exit clears it), tears down any
     * earlier player and form contents, then tries to open the camera at most twice.
     */
    public final void run() {
	if (midlet.mainController.peerSession != null) {
	    midlet.mainController.peerSession.linkHandler.busy = true;
	}

	boolean success = false;

        // Cleanup previous player.
        try {
            // stopPlayer sets player to null first, so if Manager.createPlayer fails below,
            // createPlayer sees null and returns false instead of using a closed player.
            stopPlayer();
            form.deleteAll();
        } catch (Exception e) {
            // Do nothing.
        }

	// A second attempt runs only if the first returned false; the result is not reported beyond
	// this loop.
	for (int i = 0; i < 2; i++) {
	    success = createPlayer();

	    if (success) {
		break;
	    }
	}
    }

    public final void commandAction(Command c, Displayable d) {
        // Exit undoes run's busy mark, makes the main list active again, restarts blinking if chat
        // is dirty and not already blinking, then returns to returnScreen and closes the camera.
        if (c == exitCommand) {
	    if (midlet.mainController.peerSession != null) {
		midlet.mainController.peerSession.buddyList.mainListActive = true;
		midlet.mainController.peerSession.buddyList.busy = false;
		midlet.mainController.peerSession.linkHandler.busy = false;
	    }

	    if (midlet.mainController.peerSession != null && midlet.mainController.peerSession.buddyList.chatDirty && !midlet.mainController.peerSession.buddyList.buddyList.blinking) {
		midlet.mainController.peerSession.buddyList.buddyList.startBlinking();
	    }

	    Display.getDisplay(midlet).setCurrent(returnScreen);

	    capturing = false;
	    stopPlayer();
        } else if (c == backCommand) {
	    try {
		form.removeCommand(uploadCommand);
            } catch (Exception e) {
                // do nothing
            }

	    try {
		form.deleteAll();
            } catch (Exception e) {
                // do nothing
            }

            startWorker();
        } else if (c == captureCommand) {
            // Capture is refused once more than four uploads are active, that is from the fifth
            // on, with an error alert.
            if (ImageUploader.activeUploads > 4) {
                AppController.showAlert(Localizer.getString("err_str"), Localizer.getString("err_max_upld_lmt"), 2000, AlertType.ERROR);
            } else {
                // Capture stays off the canvas until the snapshot thread restores it, so it cannot
                // be started twice at once; the flag tells startPreview to put it back.
                previewCanvas.removeCommand(captureCommand);
                captureCommandRemoved = true;

                // The snapshot runs on its own thread so commandAction returns at once; the
                // anonymous thread reaches this screen's fields through owner.
                captureThread = new Thread() {
                    public PMEMIDlet midlet;
                    private final CameraCapture owner = CameraCapture.this;

                    {
                        midlet = owner.midlet;
                    }
    
                    public final void run() {
                        captureSnapshot();
                    }

                    // Nearest-neighbour downscale: width is three quarters of the canvas and
                    // height keeps the aspect ratio. For a 240-wide canvas and a 640x480 photo,
                    // the preview is 180 wide and 180*480/640 = 135 high.
                    private Image scaleToPreview(Image image) {
                        int origImageWidth = image.getWidth();
                        int origImageHeight = image.getHeight();

                        int previewImageWidth = owner.canvasWidth*3/4;
                        int previewImageHeight = previewImageWidth*origImageHeight/origImageWidth;

                        Image previewImage = Image.createImage(previewImageWidth, previewImageHeight);
                        Graphics graphics = previewImage.getGraphics();
    
                        // For each target pixel the clip is one pixel wide, and the source is
                        // drawn shifted so that source column x*origW/prevW lands on x. For x=10
                        // that is 6400/180 = 35, so dx = 10-35 = -25.
                        for (int y = 0; y < previewImageHeight; y++) {
                            for (int x = 0; x < previewImageWidth; x++) {
                                graphics.setClip(x, y, 1, 1);
    
                                int dx = x - (x*origImageWidth/previewImageWidth);
                                int dy = y - (y*origImageHeight/previewImageHeight);
    
                                graphics.drawImage(image, dx, dy, Graphics.LEFT | Graphics.TOP);
                            }
                        }
    
                        // Returns an immutable copy of the drawn image for appending to the form.
                        return Image.createImage(previewImage);
                    }

                    // Tries the landscape encoding, then the portrait encoding, then the platform
                    // default. The first two attempts swallow their own exceptions, but a failure
                    // in the default attempt reaches the catch blocks at the end.
                    private synchronized void captureSnapshot() {
                        byte[] photoData = null;

                        try {
                            // The extension is set only if this call returns without throwing.
                            photoData = owner.videoControl.getSnapshot(AppController.landscapeEncoding);

                            AppController.imageExtension = ".jpg";
                        } catch (Exception e) {
                            // Do nothing.
                        }
    
                        
                        if (photoData == null) {
                            // Landscape encoding is not supported.
                            try {
                                photoData = owner.videoControl.getSnapshot(AppController.portraitEncoding);

                                AppController.imageExtension = ".jpg";
                            } catch (Exception e) {
                                // Do nothing.
                            }
                        }

                        try {
                            // The default encoding is requested by passing null, and the extension
                            // is then taken from defaultSnapshotEncoding instead of ".jpg".
                            if (photoData == null) {
                                // Portrait encoding is not supported.
                                photoData = owner.videoControl.getSnapshot(null);

                                AppController.imageExtension = AppController.defaultSnapshotEncoding;
                            }
    
                            if (photoData == null) {
                                // Unable to get the capture snapshot.
                                owner.previewCanvas.addCommand(captureCommand);
                            } else {
                                // With background upload on, the capture command comes back at
                                // once because the upload starts in the background and the preview
                                // stays usable.
                                if (AppController.backgroundUpload == true) {
                                    // Re-enable the capture command anyway.
                                    owner.previewCanvas.addCommand(captureCommand);
                                }
    
                                if (photoData == null) {
                                    // Unable to get the capture photoData.
                                    AppController.showAlert(Localizer.getString("err_str"), Localizer.getString("err_snap") + "!", 2000, AlertType.ERROR);
                                    if (AppController.backgroundUpload == false) {
                                        owner.previewCanvas.addCommand(captureCommand);
                                    }
                                } else {
                                    // Creating a byte array copy.
                                    owner.photoData = null;
                                    // The copy is sized to the snapshot's length and filled
                                    // element by element.
                                    owner.photoData = new byte[photoData.length];
            
                                    for (int i = 0; i < photoData.length; i++) {
                                        owner.photoData[i] = photoData[i];
                                    }
    
                                    // The uploader gets the copy with the user ID and the preview
                                    // canvas, and owner.photoData is set to null after
                                    // startUpload.
                                    if (AppController.backgroundUpload == true) {
                                        // Upload the data.
    
                                        owner.uploader = new ImageUploader(midlet, owner.photoData, AppController.userId, owner.previewCanvas);
                                        owner.uploader.startUpload();
        
                                        owner.photoData = null;
                                    } else {
                                        // Add the data into a form.
    
                                        Image previewImage = Image.createImage(photoData, 0, photoData.length);
        
                                        // Description field takes up to 100 characters of any
                                        // text. It is appended before the image, so Upload can
                                        // remove it with delete(0).
                                        owner.descriptionField = new TextField(Localizer.getString("str_desc") + ":", "", 100, TextField.ANY);
                                        owner.form.append(descriptionField);
    
                                        owner.form.append(scaleToPreview(previewImage));
    
                                        // Puts focus on the description field so the user can type
                                        // straight away.
                                        display.setCurrentItem(descriptionField);
    
                                        owner.form.addCommand(uploadCommand);
                                        owner.form.addCommand(backCommand);
    
                                        // The camera is closed before the form is shown; Back
                                        // reopens it through the worker.
                                        owner.stopPlayer();
    
                                        display.setCurrent(owner.form);
                                    }
                                }
                            }
                        } catch(MediaException me) {
                            // A MediaException, including one from the default-encoding snapshot,
                            // restores Capture, shows an alert that stays until dismissed, returns
                            // to returnScreen and closes the camera.
                            owner.previewCanvas.addCommand(captureCommand);

                            AppController.showAlert(Localizer.getString("err_med"), me.toString(), Alert.FOREVER, AlertType.ERROR);
            
                            display.setCurrent(owner.returnScreen);
                            owner.stopPlayer();
                        } catch(Exception e) {
                            // Any other exception takes the same steps without an alert.
                            owner.previewCanvas.addCommand(captureCommand);
                            
                            display.setCurrent(owner.returnScreen);
                            owner.stopPlayer();
                        }
                    }
                };

                captureThread.start();
            }
        } else if (c == uploadCommand) {
            // Upload sends the photo kept by the form path, with the typed description or, when
            // the field is empty, the user ID.
            String description = "";

            if (descriptionField != null) {
               description = descriptionField.getString();
            }

            if (description.length() == 0) {
                // Setting the user ID in case the user has not entered any description.
                description = AppController.userId;
            }

	    try {
		// Index 0 is the description field appended before the image, so only the preview image
		// stays on the form.
		form.delete(0);
            } catch (Exception e) {
                // do nothing
            }

            // This uploader call takes the description and this screen, unlike the background
            // path's call with the user ID; photoData is cleared right after startUpload.
            uploader = new ImageUploader(midlet, previewCanvas, photoData, description, this);
            uploader.startUpload();
            photoData = null;
        }
    }

    /**
     * Opens the camera in steps: create, prefetch, start, get the video control, wrap it in a
     * VideoBorderCanvas, then show the canvas with Exit and Capture. Any failed step after
     * creation closes the player and returns false; true is returned only after capturing has been
     * set.
     */
    private boolean createPlayer() {
        boolean error = false;

        try {
            // If this throws, player keeps its previous value, which run has just set to null, so
            // the method ends by returning false.
            player = Manager.createPlayer("capture://video");
        } catch (Exception e) {
            e.toString();
        }

        if (player != null) {
            try {
                // A prefetch failure is ignored; whether the camera is usable is decided by start.
                player.prefetch();
            } catch (Exception e) {
                // Do nothing.
		e.toString();
            }

            try {
                player.start();
            } catch (Exception e) {
		e.toString();

                error = true;
            }

            // A start failure closes the player at once, before any control or canvas is created.
            if (error == true) {
                // Close the player
                try {
                    player.close();
                    player = null;
                } catch (Exception e) {
                    // Do nothing.
		    e.toString();
                }

                return false;
            }

            try {
                // The control is looked up by name and cast; an exception here closes the player.
                videoControl = (VideoControl) player.getControl("VideoControl");
            } catch (Exception e) {
		e.toString();

                error = true;
            }

            if (error == true) {
                // Close the player
                try {
                    player.close();
                    player = null;
                } catch (Exception e) {
                    // Do nothing.
		    e.toString();
                }

                return false;
            }

            try {
                // The canvas wraps the video control; if its construction throws, all three fields
                // are set back to null.
                previewCanvas = new VideoBorderCanvas(midlet, videoControl);
            } catch (Exception e) {
		e.toString();

                error = true;
            }

            if (error == true) {
                // Close the player
                try {
                    player.close();
                    player = null;
                    videoControl = null;
                    previewCanvas = null;
                } catch (Exception e) {
                    // Do nothing.
		    e.toString();
                }

                return false;
            }

            // The canvas is made current before its width is read, and capturing is set only after
            // Capture has been added.
            try {
                previewCanvas.addCommand(exitCommand);
                previewCanvas.setCommandListener(this);
		display.setCurrent(previewCanvas);
                canvasWidth = previewCanvas.getWidth();
                previewCanvas.addCommand(captureCommand);

		capturing = true;
            } catch (Exception e) {
		error = true;
                e.toString();
            }

            if (error == true) {
                // Close the player
                try {
                    player.close();
                    player = null;
                    videoControl = null;
                    previewCanvas = null;
                } catch (Exception e) {
                    // Do nothing.
		    e.toString();
                }

                return false;
            }

            return true;
        }

        // Reached only when no player could be created.
        return false;
    }

    /**
     * The static accessors below expose private fields to any code holding a CameraCapture.
     */
    public static Command getCaptureCommand(CameraCapture screen) {
        return screen.captureCommand;
    }

    /**
     * Setters return the value they store, so a call can also be used as an expression.
     */
    public static byte[] setPhotoData(CameraCapture screen, byte[] data) {
        screen.photoData = data;
        return data;
    }

    public static byte[] getPhotoData(CameraCapture screen) {
        return screen.photoData;
    }

    public static TextField setDescriptionField(CameraCapture screen, TextField textField) {
        screen.descriptionField = textField;
        return textField;
    }

    public static TextField getDescriptionField(CameraCapture screen) {
        return screen.descriptionField;
    }

    public static Display getDisplay(CameraCapture screen) {
        return screen.display;
    }

    public static Command getUploadCommand(CameraCapture screen) {
        return screen.uploadCommand;
    }

    public static Command getBackCommand(CameraCapture screen) {
        return screen.backCommand;
    }
}

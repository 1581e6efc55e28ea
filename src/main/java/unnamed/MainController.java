/*
 * Builds the main form around a LoginMenuItem, copies device capabilities and stored settings into
 * AppController's static fields, and starts a ChatSession at once when the stored account has
 * autoLogin set. The constructor must run first, because it sets display, form and loginMenu,
 * which every later method uses. Commands from the form arrive in commandAction, which either
 * exits or turns the menu's state and selection into handleMenuAction or runMenuAction calls. The
 * constructor, run and menu action 0 replace peerSession, menu action 1 replaces camera, and
 * pauseAll and resumeAll stop and restart the previews on both.
 */
package unnamed;

import PelraVik.PMEMIDlet;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;

/**
 * Root MIDlet controller responsible for managing application state, UI flow,
 * background tasks, networking, and lifecycle behavior (pause/resume).
 */
public final class MainController implements CommandListener, Runnable {

    /**
     * Set from the MIDlet in the constructor before rebuildForm runs, because rebuildForm and
     * showAfterSplash call into it; alerts from failed URL launches are shown through it.
     */
    private Display display;
    private PMEMIDlet midlet;

    /**
     * Both commands are created once in the constructor and matched by identity in commandAction,
     * so rebuildForm must add these same instances rather than new ones.
     */
    private Command selectCommand;
    private Command exitCommand;

    public Form form;
    public LoginMenuItem loginMenu;

    /**
     * Replaced by menu action 1, which stops the previous player first; pauseAll and resumeAll
     * stop and restart its preview.
     */
    public CameraCapture camera = null; // media handler
    /**
     * Each path that creates a new session first stops any existing one, and each resets finished
     * and fromInit to false right after construction.
     */
    public ChatSession peerSession;             // networking session

    /**
     * The screen the last command came from; alerts return to it, and handleMenuAction falls back
     * to form when no command has arrived yet.
     */
    private Displayable currentScreen;
    /**
     * Exists only for the duration of loadVoiceSettings, which sets it back to null after closing.
     */
    private ConfigStore voiceSettings;

    public Thread worker;
    /**
     * Copied from loginMenu.loginState on each select command; rebuildForm carries it into the new
     * menu's state when it is above 7.
     */
    public int currentMode;

    /**
     * Initializes application state, UI components, stored settings,
     * and creates the session controller.
     */
    public MainController(PMEMIDlet midlet) {

        // Bootstrap core app context
        this.midlet = midlet;
        // The instance is not kept; the code below reads and writes AppController only through
        // static fields.
        new AppController(midlet);

        // Initialize main UI container
        form = new Form("PelraVik");

        // Screen size is read from the form before anything is appended and stored for other
        // classes to use.
        AppController.screenWidth = form.getWidth();
        AppController.screenHeight = form.getHeight();

        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

        selectCommand = new Command(
            Localizer.getString("cmd_sel"), Command.SCREEN, 0
        );

        exitCommand = new Command(
            Localizer.getString("cmd_main_exit"), Command.EXIT, 0
        );

        // Created but never used
        new Command(Localizer.getString("str_upl_op"), Command.SCREEN, 0);

        // Main interactive list/grid component
        loginMenu = new LoginMenuItem(
            form.getWidth(),
            form.getHeight(),
            this
        );

        // Must be assigned before rebuildForm, which calls display.setCurrentItem.
        display = Display.getDisplay(midlet);

        // Attach controls and display main UI
        rebuildForm();

        // One-time bootstrap operations
        initBootstrap();

        // Load the voice-message settings if audio capture is supported
        if ("true".equals(System.getProperty("supports.audio.capture"))) {
            // Runs only when the platform reports audio capture support; otherwise the voice
            // fields in AppController keep their earlier values.
            loadVoiceSettings();
        }

        // Load the upload settings
        loadUploadSettings();

        System.getProperty("microedition.platform");

        // Load video snapshot encoding preferences
        loadSnapshotEncoding();

        // Initialize time/date caches
        AppController.updateDateText();
        AppController.updateTimeText();

        // File system support (optional)
        detectFileSystem();

        // Resolve tones directory path
        loadTonesDir();

        // Count the stored entries
        if (AppController.fileAccessAllowed) {
            // The outbox is created once and reused by later constructions, and is never touched
            // when file access is not allowed.
            if (AppController.outBox == null) {
                AppController.outBox = new OutBox();
            }

            // A missing items vector counts as zero pending uploads, as does refused file access
            // in the else branch.
            AppController.pendingUploadCount =
                (AppController.outBox.items != null)
                    ? AppController.outBox.items.size()
                    : 0;
        } else {
            AppController.pendingUploadCount = 0;
        }

        // Start PelraVik account session if enabled
        UserStore acct = new UserStore(UserStore.PELRAVIK_USER_TYPE);

        // The stored account's autoLogin flag decides whether a session starts here rather than
        // waiting for the select command.
        if (acct.autoLogin) {
            if (peerSession != null) {
                peerSession.requestStop();
            }

            // Main networking/session controller
            peerSession = new ChatSession(midlet, form);
            peerSession.finished = false;
            peerSession.fromInit = false;
        }
    }

    /**
     * Checks for file connection support and whether the roots may be listed.
     */
    private static void detectFileSystem() {
        // File support is detected through the optional FileConnection version property; when it
        // is absent neither flag is changed.
        if (System.getProperty("microedition.io.file.FileConnection.version") != null) {
            AppController.fileConnectionAvailable = true;
            try {
                // Listing the roots works as a probe: a SecurityException means access was
                // refused, so fileAccessAllowed is cleared while fileConnectionAvailable stays
                // true.
                FileSystemRegistry.listRoots();
            } catch (SecurityException e) {
                AppController.fileAccessAllowed = false;
            }
        }
    }

    /**
     * Retrieves the platform tones directory path if available.
     */
    private static void loadTonesDir() {
        String tones = System.getProperty("fileconn.dir.tones");

        if (tones != null) {
            // Only a non-null property overwrites fileRootUrl, so any earlier value survives on
            // devices without it.
            AppController.fileRootUrl = tones;
        }
    }

    /**
     * Perform one-time initialization tasks.
     */
    private static void initBootstrap() {
        try {
            // Failures are printed and ignored so that startup continues.
            ThumbnailStore.pruneRecords();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses and stores the preferred video snapshot encoding string.
     */
    private static void loadSnapshotEncoding() {
        String encodings = null;
        String encoding = null;

        try {
            encodings = System.getProperty("video.snapshot.encodings");
            int space = -1;

            // Only the first space-separated entry is used; for a value such as "encoding=jpeg
            // encoding=png" that is "encoding=jpeg". A null property throws here inside the try
            // and leaves the earlier default untouched.
            if ((space = encodings.indexOf(" ")) != -1) {
                encoding = encodings.substring(0, space);
            } else {
                encoding = encodings;
            }

            // The text after the first '=' is kept, giving "jpeg" in the example; with no '='
            // indexOf returns -1 and substring(0) keeps the whole entry.
            int idx = encoding.indexOf("=");
            encoding = encoding.substring(idx + 1);

            AppController.defaultSnapshotEncoding = encoding;
        } catch (Exception e) {
            // Keep the previous value if the property is missing
        }
    }

    /**
     * Loads the voice-message settings.
     */
    private void loadVoiceSettings() {
        if (voiceSettings == null) {
            voiceSettings = new ConfigStore();
        }

        AppController.receiveVoiceMessages = voiceSettings.hasStatusFlag();

        if (voiceSettings.hasFirstFlag()) {
            AppController.oneClickSend = true;
        } else {
            AppController.oneClickSend = false;
        }

        AppController.recordSecondsText = voiceSettings.getLevel();
        // The store is closed and dropped, so each call opens a fresh ConfigStore.
        voiceSettings.close();
        voiceSettings = null;
    }

    /**
     * Loads the upload settings.
     */
    private static void loadUploadSettings() {
        UploadSettingsStore config = new UploadSettingsStore();

        // Public upload and hints are only ever set to true here, so a false stored value does not
        // clear a flag already set, while backgroundUpload is written in both directions.
        if (config.isPublicUpload()) {
            AppController.usePublicUpload = true;
        }

        if (config.isBackgroundUpload()) {
            AppController.backgroundUpload = true;
        } else {
            AppController.backgroundUpload = false;
        }

        if (config.isShowHints()) {
            AppController.showHints = true;
        }
    }

    /**
     * Starts the worker thread.
     */
    public final void startWorker() {
        // Each call creates a new thread running run() and replaces the reference in worker; a
        // start failure is only logged.
        worker = new Thread(this);

        try {
            worker.start();
        } catch (Exception e) {
            System.err.println("Error: " + e.toString());
        }
    }

    /**
     * Recreates the session controller.
     */
    public final void run() {
        // The old session is shut down and told to stop before the replacement is built; if
        // construction then throws, peerSession stays null.
        if (peerSession != null) {
            peerSession.shutdown();
            peerSession.requestStop();
            peerSession = null;
        }

        try {
            peerSession = new ChatSession(midlet, form);
            peerSession.finished = false;
            peerSession.fromInit = false;
        } catch (Exception e) {
            // Networking or session creation failed
        }
    }

    /**
     * Pauses background operations.
     */
    public final synchronized void pauseAll() {
        // Synchronized with resumeAll so a pause and a resume do not interleave; one try covers
        // both cameras, so a failure on the first skips the second.
        try {
            if (camera != null) {
                camera.stopPreview();
            }

            if (peerSession != null && peerSession.camera != null) {
                peerSession.camera.stopPreview();
            }
        } catch (Exception e) {
            // Ignore pause failures
        }
    }

    /**
     * Resumes background operations.
     */
    public final synchronized void resumeAll() {
        try {
            if (camera != null) {
                camera.startPreview();
            }

            if (peerSession != null && peerSession.camera != null) {
                peerSession.camera.startPreview();
            }
        } catch (Exception e) {
            // Ignore resume failures
        }
    }

    /**
     * Handles menu commands for UI navigation and actions.
     */
    public final void commandAction(Command command, Displayable displayable) {
        currentScreen = displayable;

        // Exit stops the session and sets ImageUploader.busy before destroying the MIDlet; control
        // then still reaches the select check below, which does not match.
        if (command == exitCommand) {
            if (peerSession != null) {
                peerSession.requestStop();
                peerSession.shutdown();
            }

            ImageUploader.busy = true;
            midlet.destroyApp(true);
            midlet.notifyDestroyed();
        }

        if (command == selectCommand) {
            // With login state 1 the menu is set back to state 1 and action 0 recreates the
            // session on this screen; otherwise a positive selection runs that menu action and the
            // state becomes selection + 1, so selection 3 gives state 4, while a selection of 0 or
            // less runs nothing.
            currentMode = loginMenu.loginState;

            if (currentMode == 1) {
                loginMenu.setState(1);
                handleMenuAction(0);
            } else {
                int action;

                if ((action = loginMenu.selection) > 0) {
                    loginMenu.runMenuAction(action);
                }

                loginMenu.setState(action + 1);
            }
        }
    }

    /**
     * Rebuilds the main form with its menu item and commands.
     */
    private void rebuildForm() {
        // Clears the form and replaces loginMenu with a fresh instance, so the one built in the
        // constructor is discarded.
        form.deleteAll();
        loginMenu = new LoginMenuItem(
            form.getWidth(),
            form.getHeight(),
            this
        );

        // Modes above 7 are carried over as state currentMode - 1, for example 9 becomes 8; lower
        // modes keep the new menu's initial state.
        if (currentMode > 7) {
            loginMenu.setState(currentMode - 1);
        }

        form.append(loginMenu);

        // Command bindings
        form.addCommand(selectCommand);
        form.addCommand(exitCommand);
        form.setCommandListener(this);

        // Apply visual updates; showAfterSplash makes the form current
        display.setCurrentItem(loginMenu);
        loginMenu.refresh();
    }

    /**
     * Shows the main form once the splash has run (about 2 s), unless another screen, e.g. the
     * auto sign-in, has already taken the splash's place. Runs on the update-check thread.
     */
    public final void showAfterSplash() {
        // Polls every 100 ms for at most 50 rounds, so it waits up to about 5 s for
        // SplashCanvas.finished before checking the screen.
        for (int i = 0; i < 50 && !SplashCanvas.finished; i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
        // Only the splash is replaced; if another screen is already current it stays in place.
        if (display.getCurrent() instanceof SplashCanvas) {
            display.setCurrent(form);
        }
    }

    /**
     * Executes menu actions based on unique identifiers.
     */
    public final void handleMenuAction(int action) {
        if (currentScreen == null) {
            currentScreen = form;
        }

        switch (action) {
            case 0:
                // Recreate the network session on the current screen
                if (peerSession != null) {
                    // The old session is disconnected and stopped, and the new one is attached to
                    // the screen the last command came from rather than always to form.
                    peerSession.disconnect();
                    peerSession.requestStop();
                }

                peerSession = null;
                peerSession = new ChatSession(midlet, currentScreen);
                peerSession.finished = false;
                peerSession.fromInit = false;
                break;

            case 1:
                // Release any previous capture
                try {
                    // A failing stop still clears the reference, so a new capture is always
                    // attempted below.
                    if (camera != null) {
                        camera.stopPlayer();
                        camera = null;
                    }
                } catch (Exception e) {
                    camera = null;
                }

                try {
                    camera = new CameraCapture(midlet, form);

                    // The capture worker starts only when the upload login has succeeded.
                    if (AppController.uploadAuthenticated) {
                        camera.startWorker();
                    }
                } catch (Exception e) {
                    // Ignore capture startup failures
                }
                break;

            case 2:
                // Open web gallery view
                boolean openOk = false;

                // Nothing happens unless both user id and password are non-empty; the URL carries
                // the user id and the password passed through Sha1.sha1.
                if (!AppController.userId.equals("") && !AppController.password.equals("")) {
                    String openUrl = "http://www.photoshare.example/mobile/viewphotos.php";
                    openUrl += "?auth=" + AppController.userId + ":" +
                            Sha1.sha1(AppController.password);

                    try {
                        // platformRequest returning true means the MIDlet must exit before the
                        // platform can open the URL, so the app destroys itself; false keeps it
                        // running.
                        openOk = midlet.platformRequest(openUrl);
                    } catch (ConnectionNotFoundException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        Alert alert = new Alert(
                            Localizer.getString("exc_gen"),
                            e.toString(),
                            null,
                            AlertType.ERROR
                        );

                        display.setCurrent(alert, currentScreen);
                    }

                    if (openOk) {
                        midlet.destroyApp(true);
                        midlet.notifyDestroyed();
                    }
                }
                break;

            case 3:
                // Nothing to do
                break;

            case 4:
                // Open registration page
                boolean regOk = false;

                if (peerSession != null) {
                    // The session is marked failed and stopped before leaving for the registration
                    // page, and it is not recreated here even when the request returns false.
                    peerSession.failed = true;
                    peerSession.shutdown();
                    peerSession.requestStop();
                }

                try {
                    regOk = midlet.platformRequest(Localizer.getString("url_registration"));
                } catch (ConnectionNotFoundException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    Alert alert = new Alert(
                        Localizer.getString("exc_gen"),
                        e.toString(),
                        null,
                        AlertType.ERROR
                    );

                    display.setCurrent(alert, currentScreen);
                }

                if (regOk) {
                    midlet.destroyApp(true);
                    midlet.notifyDestroyed();
                }
                break;

            case 5:
                // Launch device help page
                boolean helpOk = false;
                String helpUrl = "http://www.photoshare.example/mobilehelp.php?make=moto&model=";

                try {
                    helpOk = midlet.platformRequest(helpUrl);
                } catch (ConnectionNotFoundException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    Alert alert = new Alert(
                        Localizer.getString("exc_gen"),
                        e.toString(),
                        null,
                        AlertType.ERROR
                    );

                    display.setCurrent(alert, currentScreen);
                }

                if (helpOk) {
                    midlet.destroyApp(true);
                    midlet.notifyDestroyed();
                }
                break;

            case 6:
                // Launch application info screen
                new AboutScreen(midlet, form);
                break;
        }
    }

    /**
     * Opens external URLs using the platform's default handler.
     */
    public final void openUrl(String url) {
        // Same launch pattern as menu actions 2, 4 and 5: ConnectionNotFoundException is only
        // printed, other exceptions show an alert that returns to currentScreen, and a true result
        // exits the app.
        boolean ok = false;

        try {
            ok = midlet.platformRequest(url);
        } catch (ConnectionNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            Alert alert = new Alert(
                Localizer.getString("exc_gen"),
                e.toString(),
                null,
                AlertType.ERROR
            );

            display.setCurrent(alert, currentScreen);
        }

        if (ok) {
            midlet.destroyApp(true);
            midlet.notifyDestroyed();
        }
    }
}

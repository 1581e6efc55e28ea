/*
 * Runs one connect, login and chat session on its own thread as a state machine driven by the
 * integer state field. start() spawns the thread, and run() opens the socket and its two streams
 * and wraps them in an OutputQueueWriter and a PacketReader. Each loop pass flushes one queued
 * write, checks the reader and dispatches on state: 3 sends the login, 10 waits for a challenge,
 * 11 answers it, 17 waits for the verdict, 5 asks for the buddy list, 18 waits for it, 7 stores
 * credentials and 15 handles live traffic. Add-buddy traffic is parked on pendingMessages and
 * handled later by handleMessage when the line is idle. Most failure paths call disconnect() and
 * then resetSession(), which rebuilds the login screen from stored credentials.
 */
package unnamed;

import PelraVik.PMEMIDlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

// exists here to handle all the chat session
public final class ChatSession implements Runnable {
    public PMEMIDlet midlet;
    public SocketConnection socket;
    public InputStream dataInputStream; // socket input stream
    public OutputStream dataOutputStream; // socket output stream
    public LoginController loginScreen;
    /**
     * When set, run() stops at its next checkpoint, and resetSession overwrites the stored user
     * with an empty name and password.
     */
    public boolean disconnecting;
    /**
     * Loop condition of run(); disconnect, requestStop and the terminal branches of the state
     * machine set it.
     */
    public boolean finished;
    public CameraCapture camera;
    /**
     * Once true, resetSession returns at its first check, so a failure path that sets it before
     * calling resetSession leaves the existing login screen in place.
     */
    public boolean failed;
    public Displayable currentScreen;
    public boolean loggedIn;
    /**
     * Set by disconnect and cleared by start(); run() and state 15 test it to end the session.
     */
    private boolean aborted;
    /**
     * State-machine position. It is 1 before the thread starts; the cases used are 2, 3, 5, 7, 9,
     * 10, 11, 15, 17 and 18, and any other value falls to the default case.
     */
    public int state;
    public Thread thread;
    /**
     * Starts at 1 and is post-incremented for each outgoing request, so every request built from
     * it carries a distinct number.
     */
    public int requestCounter;
    public RequestQueue requestQueue;
    public OutputQueueWriter outWriter;
    public String loginHash;
    public String requestId;
    public String username;
    public String password;
    public boolean savePassword;
    public PacketReader inputReader;
    public BuddyListScreen buddyList;
    /**
     * Created once, when the first buddy list arrives in state 18; incoming chat text in state 15
     * and in handleMessage is passed to it.
     */
    public SessionManager messageHandler;
    public boolean signedIn;
    public boolean fromInit;
    public Display display;
    /**
     * Tells resetSession to turn auto-login off while keeping the stored name and password.
     */
    public boolean logoutPending;
    public String statusText;
    /**
     * FIFO of raw messages deferred from states 15 and 18. It is used only under its own monitor
     * by queueMessage and popMessage, and resetSession empties it.
     */
    public Vector pendingMessages;
    public UploadStatusForm uploadStatus;
    /**
     * this variable keeps track if user credentials are
     * already saved in the DataStore.
     * once true no need to save credientials in DataStore again.
     */
    public boolean credentialsSaved;
   
    /**
     * this variable handles the received voice bomb links
     */
    public VbReceiveHandler linkHandler;
    
    /**
     * Constructor
     * @param _midlet the running midlet
     * @param _disp the screen to return to
     */
    public ChatSession(PMEMIDlet _midlet, Displayable _disp) {
        dataInputStream = null;
        dataOutputStream = null;
        loginScreen = null;
        disconnecting = false;
        camera = null;
        failed = false;
        loggedIn = false;
        // State 1 marks a session whose thread has not been started yet.
        state = 1;
        requestCounter = 1;
        requestQueue = new RequestQueue();
        outWriter = null;
        finished = false;
        username = "";
        password = "";
        inputReader = null;
        aborted = false;
        buddyList = null;
        messageHandler = null;
        fromInit = false;
        pendingMessages = new Vector();
        credentialsSaved = false;
        statusText = " ";
        signedIn = false;
        logoutPending = false;
        linkHandler = null;

        midlet = _midlet;
        currentScreen = _disp;
        display = Display.getDisplay(midlet);
        // Builds the login screen right away, so loginScreen is never null once the constructor
        // returns.
        resetSession();
    }

    private void startThread() {
        thread = new Thread(this);
        thread.start();
        // run() sets state to 2 again once both streams are open, so the loop always begins in the
        // connected state.
        state = 2;
    }

    private ResponseParser parseMessage(String str) {
        // The whole string is parsed up front; callers then read single fields with getValue.
        ResponseParser xmlParser = new ResponseParser(str,
                messageHandler);
        xmlParser.parse();
        return xmlParser;
    }

    /**
     * Removes and returns a copy of the oldest deferred message, or null when the queue is empty.
     * notify wakes one thread waiting on the vector, if there is one.
     */
    private String popMessage() {
        String s = null;
        synchronized (pendingMessages) {
            if (pendingMessages.size() > 0) {
                s = new String((String) pendingMessages.elementAt(0));
                pendingMessages.removeElementAt(0);
            }
            pendingMessages.notify();
        }
        return s;
    }

    private void queueMessage(String str) {
        synchronized (pendingMessages) {
            pendingMessages.addElement(str);
            pendingMessages.notify();
        }
    }

    /**
     * Handles at most one deferred message per call and is called only from state 15, when no new
     * message arrived and the voice-link handler is idle. For example, an allowBuddy request opens
     * a BuddyRequestForm, a failed addBuddy response shows the localized reason, and
     * addBuddyComplete adds the contact and always sends an acknowledgement.
     */
    private void handleMessage(){
        try {
            String msg = popMessage();
            if (msg == null) {
                return;
            }

            // Inserts the missing semicolon after &gt right before the closing instantMessage tag,
            // the same repair state 15 applies, so the parser sees a complete entity.
            ResponseParser xmlParser = parseMessage(StringReplacer.replace(msg,
                    "&gt</instantMessage>", "&gt;</instantMessage>"));
            String command = xmlParser.getValue("command");

            // Handle allowBuddy - "Add to contact list" request
            if (command.equals("allowBuddy")) {
                String msgType = xmlParser.getValue("type");
                // Only this type check ignores case; the other checks in this method compare
                // strings exactly.
                if (msgType.toLowerCase().equals("request")) {
                    String username = xmlParser.getValue("id");
                    String requestId = xmlParser.getValue("requestId");
                    // The form is built only for its side effect and no reference is kept, so it
                    // must show itself.
                    BuddyRequestForm form = new BuddyRequestForm(midlet,
                            username, requestId, this);
                }
                return;
            }

            // ===== Handle addBuddy - response received after request =====
            if (command.equals("addBuddy")) {
                String msgType = xmlParser.getValue("type");
                if (msgType.equals("response")) {
                    String responseStatus = xmlParser.getValue("response");
                    if (!responseStatus.equals("ok")) {
                        String failureReason = xmlParser.getValue("reason");
                        // The server's reason code is turned into localized text before it is
                        // shown.
                        String errorMessage = AppController.localizeError(failureReason);
                        AlreadyBuddyForm alert = new AlreadyBuddyForm(midlet,
                                errorMessage,
                                Localizer.getString("str_add_buddy"), this);
                    }
                }
                return;
            }

            // ===== Handle addBuddyComplete - add request completed =====
            if (command.equals("addBuddyComplete")) {
                String completeStatus = xmlParser.getValue("response");
                if (completeStatus.equals("ok")) {
                    String buddyId = xmlParser.getValue("id");
                    // Completed adds always use the default network string, whatever network the
                    // request named.
                    String completedNetwork = "pelravik";
                    ImContact addedBuddy = new ImContact(buddyId, completedNetwork);

                    // Parse online status if available
                    String onlineStatus = xmlParser.getValue("online");
                    // Either "true" or "online" counts as online; any other value leaves the new
                    // contact offline.
                    if (onlineStatus.equals("true") || onlineStatus.equals("online")) {
                        addedBuddy.online = true;
                    }

                    // Update the buddy list if it exists
                    if (buddyList != null) {
                        updateContact(addedBuddy);
                        // Show success confirmation
                        AlreadyBuddyForm alert = new AlreadyBuddyForm(midlet,
                                buddyId + " " + Localizer.getString("info_added_to_cl"),
                                Localizer.getString("info_ab_cmplt"), this);
                    }
                }
                // Send acknowledgment
                sendMessage(BuddyXmlBuilder.buildAddBuddyComplete(
                        xmlParser.getValue("requestId")));
                return;
            }

            // ===== Handle instantMessage - Incoming chat messages =====
            if (!command.equals("instantMessage") ||
                    xmlParser.getValue("instantMessage").equals("notice")) {
                return;
            }

            String msgSender = xmlParser.getValue("requestor");
            String msgContent = xmlParser.getValue("instantMessage");
            String msgTimestamp = xmlParser.getValue("timestamp");
            String msgNetwork = xmlParser.getValue("network");
            // An empty, missing or "notice" network falls back to the default network string,
            // matching state 15.
            if (msgNetwork == null || msgNetwork.trim().length() == 0 ||
                    msgNetwork.equals("notice")) {
                msgNetwork = "pelravik";
            }

            ImContact senderContact = new ImContact(msgSender, msgNetwork);
            // The online flag comes from the current online list, not from the message.
            senderContact = checkOnline(senderContact);

            String isVoiceBomb = xmlParser.getValue("isvoicebomb");
            if (isVoiceBomb.equalsIgnoreCase("true")) {
                String voiceBombUrl = xmlParser.getValue("link");
                voiceBombUrl.trim();

                // The voice link is queued only when receiving voice messages is enabled; either
                // way the method returns without passing the text on.
                if (AppController.receiveVoiceMessages) {
                    linkHandler.enqueue(senderContact, voiceBombUrl);
                }
                return;
            } else {
                messageHandler.receiveMessage(senderContact,
                        msgContent, msgTimestamp);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void resetSession() {
        // A failed session keeps its current login screen; none of the steps below run.
        if (failed) {
            return;
        }

        signedIn = false;
        UserStore userStore = new UserStore(UserStore.PELRAVIK_USER_TYPE);
        username = userStore.getUserName();
        password = userStore.getPassword();
        savePassword = userStore.autoLogin;
        // A full sign-out overwrites the stored record with an empty name and password and turns
        // auto-login off, so the new login screen starts blank.
        if (disconnecting) {
            savePassword = false;
            userStore.saveUser("", "", false);
            username = "";
            password = "";
        }
        // After a logout the stored credentials still fill the form, but auto-login stays off so
        // the app does not sign straight back in.
        if (logoutPending) {
            savePassword = false;
        }
        // Both flags are cleared, so the next reset behaves normally unless they are set again.
        logoutPending = false;
        disconnecting = false;
        if (loginScreen != null) {
            loginScreen = null;
        }
        loginScreen = new LoginController(this, currentScreen,
                username, password, savePassword, 0);

        // If the status is the logged-out text, the user-name box title becomes that text, then "
        // : ", then the user-name label.
        if (statusText != "") {
            loginScreen.setStatus(statusText);
            if (statusText.equals(Localizer.getString("str_logdout"))) {
                loginScreen.usernameBox.setTitle(
                        new StringBuffer().append(statusText).append(" : ").
                        append(Localizer.getString("str_username")).toString());
            }
        }
        // Dropping deferred messages keeps the next session from handling add-buddy traffic left
        // over from this one.
        pendingMessages.removeAllElements();
        userStore.closeStore();
    }

    public final boolean start() {
        // aborted is cleared before the thread starts so that run() does not stop at its first
        // checkpoint. The method returns true unconditionally.
        aborted = false;
        startThread();
        finished = false;
        loggedIn = false;
        return true;
    }

    public final void disconnect() {
        // These flags make run() and its loop stop at their next check, and OutBox.paused is set
        // before any stream is closed.
        aborted = true;
        finished = true;
        OutBox.paused = true;
        if (inputReader != null) {
            inputReader.stop();
        }
        if (outWriter != null) {
            outWriter.close();
        }
        try {
            if (dataInputStream != null) {
                dataInputStream.close();
            }
            if (dataOutputStream != null) {
                dataOutputStream.close();
            }
            if (socket != null) {
                socket.close();
            }
            // The reader's buffers are released only when no login succeeded.
            if (!loggedIn && inputReader != null) {
                inputReader.releaseBuffers();
            }
            dataInputStream = null;
            dataOutputStream = null;
            socket = null;
            loggedIn = false;
            logoutPending = true;

            
           // If any close above throws, the catch returns at once and skips the field clearing,
           // logoutPending and this linkHandler stop.
           if (linkHandler != null){
                linkHandler.stop();

            }

           return;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Connects, logs in and then processes incoming messages
     * until the session is finished.
     */
    public final void run() {
        // One retry counter is shared by states 10, 17 and 18; each resets it when a reply arrives
        // or the state changes.
        int retryCount = 0;
        String status = ConnectionFactory.getLastError();

        if (disconnecting || aborted) {
            disconnect();
            resetSession();
            return;
        }
        socket = ConnectionFactory.openConnection();
        if (socket == null) {
            status = ConnectionFactory.getLastError();
            if (disconnecting || aborted) {
                disconnect();
                resetSession();
                return;
            }
        }
        if (socket == null) {
            // The error prefix is added only when the last connection status is not the localized
            // "connection ok" text.
            if (!status.equals(Localizer.getString("str_con_ok"))) {
                statusText = new StringBuffer().append(Localizer.getString("err_str")).append(":").append(status).toString();
            }
            if (loginScreen.progressIndicator != null) {
                loginScreen.progressIndicator.stop();
                if (!status.equals(Localizer.getString(
                        "str_con_ok"))) {
                    loginScreen.progressIndicator.setMessage(statusText);
                }
            }
            // failed is set before resetSession, so the error message shown on the progress
            // indicator stays on screen.
            disconnect();
            failed = true;
            resetSession();
            return;
        }
        try {
            dataInputStream = ((InputConnection) socket).openInputStream();
        } catch (IOException exception) {
            statusText = Localizer.getString("err_con");
            if (loginScreen.progressIndicator != null) {
                loginScreen.progressIndicator.stop();
                loginScreen.progressIndicator.setMessage(statusText);
            }
            disconnect();
            failed = true;
            resetSession();
            return;
        }

        if (dataInputStream == null) {
            statusText = Localizer.getString("err_con");
            if (loginScreen.progressIndicator != null) {
                loginScreen.progressIndicator.stop();
                loginScreen.progressIndicator.setMessage(statusText);
            }
            disconnect();
            failed = true;
            resetSession();
            return;
        }

        try {
            // Unlike the input-stream failures, this path leaves failed false, so resetSession
            // rebuilds the login screen.
            dataOutputStream = ((OutputConnection) socket).openOutputStream();
        } catch (IOException exception) {
            disconnect();
            resetSession();
            return;
        }

        if (dataOutputStream == null) {
            disconnect();
            resetSession();
            // The alert is shown after resetSession, so it appears on top of the rebuilt login
            // screen.
            AppController.showAlert(Localizer.getString("str_err"),
                    Localizer.getString("err_con"), Alert.FOREVER, AlertType.ERROR);
            return;

        }

        // The writer drains what sendMessage queues, and the reader collects incoming packets for
        // pollMessage.
        outWriter = new OutputQueueWriter(dataOutputStream, this);
        inputReader = new PacketReader(dataInputStream, this);

        if (disconnecting || aborted) {
            disconnect();
            resetSession();
            return;
        }
        state = 2;
        loginScreen.setStatus("reset");
        statusText = " ";
        finished = false;
        try {
            // Each pass flushes one queued message; a false result from writeNext is taken as a
            // lost connection.
            while (!finished) {         
                if (!outWriter.writeNext()) {
                    disconnect();
                    if (!aborted) {
                        statusText = Localizer.getString("err_con");
                    }
                    if (loginScreen.progressIndicator != null) {
                        loginScreen.progressIndicator.stop();
                        loginScreen.progressIndicator.
                                setMessage(statusText);
                    }
                    failed = true;
                    resetSession();
                    finished = true;
                    break;
                }

                boolean badConnection = false;

                // Before login the reader is polled synchronously with readAvailable. After login
                // inputReader.start() has been called, so only endOfStream is checked.
                if (!loggedIn) {
                    if (!inputReader.readAvailable()) {
                        badConnection = true;
                    }
                }
                if (inputReader.endOfStream) {
                    badConnection = true;
                }

                if (badConnection) {
                    disconnect();
                    if (!aborted) {
                        statusText = Localizer.getString("err_con");
                    }
                    if (loginScreen.progressIndicator != null) {
                        loginScreen.progressIndicator.stop();
                        loginScreen.progressIndicator.
                                setMessage(statusText);
                    }
                    failed = true;
                    resetSession();
                    finished = true;
                    break;
                }

                switch (state) {
                    // state 2 - connected to remote site
                    case 2:
                        statusText = " ";
                        // State 2 only clears the status and moves on to the login step on the
                        // next pass.
                        state = 3;
                        break;
                    // state 3 - we log-in
                    case 3:
                        if (disconnecting || aborted) {
                            disconnect();
                            resetSession();
                            return;
                        }
                        statusText = " ";
                        if (!AppController.connected) {
                            // Waits 3000 ms before logging in when the application reports no
                            // connection.
                            Thread.currentThread().sleep(3000);
                        }
                        if ((loginScreen.username.trim() == null)
                                || (loginScreen.password.trim() == null)) {
                            Thread.sleep(1000);
                            break;
                        }

                        // Any old buddy list is cleared before logging in again; errors here are
                        // ignored so the login still goes out.
                        try {
                            if (AppController.updateAvailable)
                                Thread.sleep(3000);
                            if (buddyList != null) {
                                buddyList.clearBuddyList();
                            }
                        } catch (Exception exception) {
                        }
                        loginScreen.setStatus(
                                Localizer.getString("str_logreq_sendin"));
                        username = loginScreen.username;
                        password = loginScreen.password;
                        // Logging in as a user other than AppController.pendingUser resets the
                        // upload-authenticated flag.
                        if (!AppController.pendingUser.equalsIgnoreCase(
                                username)) {
                            AppController.uploadAuthenticated = false;
                        }
                        // Only the user name goes out in the login message; the password is used
                        // later to answer the challenge. writeNext flushes at once instead of
                        // waiting for the next pass, and waitForData allows 10000 for the reply.
                        sendMessage(LoginMessageBuilder.buildLoginMessage(
                                loginScreen.username, 1));
                        outWriter.writeNext();
                        state = 10;
                        inputReader.waitForData(10000);
                        if (disconnecting || aborted) {
                            disconnect();
                            resetSession();
                            return;
                        }
                        break;
                    // state 10 - Waiting for reply
                    case 10:
                        if (disconnecting || aborted) {
                            disconnect();
                            resetSession();
                            finished = true;
                            return;
                        }
                        boolean gotChallenge = false;
                        String loginReply = inputReader.pollMessage();
                        if (loginReply == null) {
                            retryCount++;
                            // The eleventh empty poll in a row gives up, after about ten 100 ms
                            // sleeps. The credentials are stored with auto-login off and the
                            // session is torn down.
                            if (retryCount > 10) {
                                statusText = Localizer.getString(
                                        "str_no_rep");
                                if (loginScreen.progressIndicator != null) {
                                    loginScreen.progressIndicator.stop();
                                    loginScreen.progressIndicator.
                                            setMessage(statusText);
                                }
                                UserStore userStore = new UserStore(UserStore.PELRAVIK_USER_TYPE);
                                userStore.saveUser(username, password, false);
                                userStore.closeStore();
                                logoutPending=true;
                                disconnect();
                                failed = true;
                                resetSession();
                                finished = true;
                                break;

                            } else {
                                try {
                                    Thread.currentThread().sleep(100);
                                } catch (Exception ex) {
                                }
                            }
                        } else {
                            retryCount = 0;
                            ResponseParser xmlParser = parseMessage(
                                    loginReply);
                            String command = xmlParser.getValue("command");

                            if (command.equals("login")) {
                                String loginResponse = xmlParser.getValue("response");
                                // A denied login shows the localized reason, stores the
                                // credentials with auto-login off and returns out of run()
                                // entirely.
                                if (loginResponse.equals("denied")) {
                                    statusText = AppController.localizeError(xmlParser.getValue("reason"));
                                    if (loginScreen.progressIndicator != null) {
                                        loginScreen.progressIndicator.stop();
                                        loginScreen.progressIndicator.
                                                setMessage(statusText);
                                    }
                                    UserStore userStore = new UserStore(UserStore.PELRAVIK_USER_TYPE);
                                    userStore.saveUser(username, password, false);
                                    userStore.closeStore();
                                    logoutPending=true;
                                    disconnect();
                                    failed = true;
                                    resetSession();
                                    finished = true;
                                    return;

                                }
                            }

                            if (command.equals("loginChallenge")) {
                                gotChallenge = true;
                                String challenge = xmlParser.getValue("challenge");
                                // The password's SHA-1 string is lower-cased, appended to the
                                // server challenge, and that concatenation is hashed again with
                                // Sha1Base64 to form the reply.
                                String passwordHash = Sha1.sha1(loginScreen.password).toLowerCase();
                                loginHash = Sha1Base64.sha1Base64(new StringBuffer().append(challenge).append(passwordHash).toString());
                                requestId = xmlParser.getValue("requestId");
                            }
                        }
                        // Replies that are neither a challenge nor a denial are consumed and
                        // dropped, and the state stays at 10.
                        if (gotChallenge) {
                            state = 11;
                            break;
                        } else {
                            break;
                        }
                    // state 11 - send the challenge response
                    case 11:
                        statusText = " ";
                        // The answer is flushed at once and the machine moves to 17 to wait up to
                        // 10000 for the verdict.
                        if (loginHash.trim() != null) {
                            sendMessage(
                                    ChallengeResponseBuilder.buildChallengeResponse(
                                    loginHash, requestId));
                            outWriter.writeNext();
                            state = 17;
                            inputReader.waitForData(10000);
                            if (disconnecting || aborted) {
                                disconnect();
                                resetSession();
                                finished = true;
                                return;
                            }
                        }
                        retryCount = 0;
                        break;
                    // state 9 - log-out
                    case 9:
                        // Sends a logout only if a login fully succeeded, flushes the queue,
                        // disconnects, and then either restarts the main controller's worker or
                        // shows its form with the login menu in state 1.
                        try {
                            credentialsSaved = false;
                            if (signedIn) {
                                sendMessage(LogoutMessage.buildLogoutMessage());
                                credentialsSaved = false;
                            }
                            outWriter.writeNext();
                            if (loginScreen.progressIndicator != null) {
                                loginScreen.progressIndicator.stop();
                                loginScreen.progressIndicator.
                                        setMessage(statusText);
                            }
                            disconnect();
                            if (!fromInit) {
                                midlet.mainController.startWorker();
                            } else {
                                currentScreen = midlet.mainController.form;
                                midlet.mainController.loginMenu.setState(1);
                                display.setCurrent(currentScreen);
                            }
                            display.setCurrent(currentScreen);
                            return;
                        } catch (Exception e) {
                            AppController.showAlert(
                                    (new StringBuffer().append(Localizer.getString("err_str"))).
                                    append("logout").toString(),
                                    e.toString(), Alert.FOREVER, AlertType.ERROR);
                            // On an exception the alert stays up, the thread sleeps 20000 and the
                            // loop runs state 9 again.
                            Thread.sleep(20000);
                            break;
                        }
                    // state 17 - retrieve the reply to the challenge response
                    case 17:
                        {
                            if (disconnecting || aborted) {
                                disconnect();
                                resetSession();
                                finished = true;
                                return;
                            }
                            String challengeReply = inputReader.pollMessage();
                            if (challengeReply == null) {
                                retryCount++;
                                // After eleven empty polls spaced 1000 apart (about ten seconds)
                                // the session moves to logout state 9 with logoutPending set,
                                // instead of failing outright.
                                if (retryCount > 10) {

                                    statusText =
                                            (
                                            Localizer.
                                            getString("str_no_rep"));
                                    logoutPending=true;
                                    state = 9;
                                    if (loginScreen.progressIndicator != null) {
                                        loginScreen.progressIndicator.stop();
                                        loginScreen.progressIndicator.
                                                setMessage(statusText);
                                    }
                                    break;
                                }
                                Thread.currentThread().sleep(1000);
                                break;
                            }
                            ResponseParser xmlParser = parseMessage(challengeReply);
                            String command = xmlParser.getValue("command");
                            if (command.equals("login")) {
                                String loginResponse = xmlParser.getValue("response");
                                if (loginResponse.equals("denied")) {
                                    statusText = AppController.localizeError(xmlParser.getValue("reason"));

                                    if (loginScreen.progressIndicator != null) {
                                        loginScreen.progressIndicator.stop();
                                        loginScreen.progressIndicator.
                                                setMessage(statusText);
                                    }

                                    UserStore userStore = new UserStore(UserStore.PELRAVIK_USER_TYPE);
                                    userStore.saveUser(username, password, false);
                                    userStore.closeStore();
                                    logoutPending=true;
                                    retryCount = 0;
                                    disconnect();
                                    failed = true;
                                    resetSession();
                                    finished = true;
                                    // Unlike state 10, a denial here breaks with finished set, so
                                    // the loop exits and the tail of run() disconnects again.
                                    break;
                                }
                            }
                            if (command.equals("login")) {
                                String loginResponse = xmlParser.getValue("response");
                                // Only an ok login marks the session logged in and starts the
                                // reader; any other reply keeps the machine waiting in 17.
                                if (loginResponse.equals("ok")) {
                                    loggedIn = true;
                                    retryCount = 0;
                                    inputReader.start();
                                    state = 5;
                                }
                            }
                            break;
                        }

                    // state 5 - logged in, request the buddy list
                    case 5:
                        {
                            signedIn = true;
                            // The signed-in credentials are published to AppController before
                            // external settings are loaded.
                            AppController.userId = username;
                            AppController.password = password;                            
                            AppController.loadExternalSettings();

                            loginScreen.setStatus(Localizer.getString("str_getin_bl"));
                            // The counter is bumped and then post-incremented. Starting from 1,
                            // the buddy-list request carries 2 and the counter ends at 3.
                            requestCounter += 1;
                            sendMessage(BuddyXmlBuilder.buildBuddyListRequest(requestCounter++));
                            outWriter.writeNext();
                            inputReader.waitForData(20000);
                            state = 18;
                            retryCount = 0;
                            if (disconnecting || aborted) {
                                disconnect();
                                resetSession();
                                finished = true;
                                return;
                            }
                            // continue goes straight to the next pass of the loop, so the flush
                            // and reader checks run before state 18.
                            continue;
                           
                        }

                    
                    // state 7 - buddy list received, store credentials
                    case 7:
                        // From here on the session is the one AppController uses, outgoing OutBox
                        // traffic resumes, and voice links have a handler.
                        AppController.chatSession = this;
                        OutBox.paused = false;

                        linkHandler = new VbReceiveHandler(midlet, this);
                        disconnecting = false;
                        statusText = "";
                        
                        // credentialsSaved stops a repeat save when state 7 runs again; state 9
                        // and a forced logout clear it. The login screen's own autoLogin choice is
                        // what gets stored.
                        if (!credentialsSaved) {
                            loginScreen.stopProgress();
                            UserStore userStore = new UserStore(UserStore.PELRAVIK_USER_TYPE);
                            userStore.saveUser(loginScreen.username, loginScreen.password,loginScreen.autoLogin);
                            userStore.closeStore();
                            credentialsSaved = true;
                            AppController.ownContact = new ImContact(loginScreen.username,"pelravik");
                        }
                        state = 15;
                        break;
                    // state 18 - we start buddylist
                    case 18:
                        {
                            String buddyListReply = inputReader.pollMessage();
                            if (buddyListReply == null) {
                                retryCount++;
                                // Gives up after the 101st empty poll, about 100 seconds at 1000
                                // per sleep, and ends the session without setting failed.
                                if (retryCount > 100) {
                                    disconnect();
                                    resetSession();
                                    finished = true;
                                    return;
                                }
                                Thread.currentThread().sleep(1000);
                                break;
                            }
                            ResponseParser xmlParser = parseMessage(buddyListReply);
                            String command = xmlParser.getValue("command");
                            if (command.equals("getBuddyList")
                                    && xmlParser.getValue("response").equals("ok")) {
                                // A fresh buddy list screen is built for every ok list reply; the
                                // parser fills it and the list is then refreshed.
                                buddyList = new BuddyListScreen(midlet, this);
                                buddyList.init();
                                if (uploadStatus == null) {
                                    uploadStatus = new UploadStatusForm(this);
                                }
                                BuddyParser buddyParser = new BuddyParser(
                                        buddyListReply, this);
                                buddyParser.parse();
                                buddyList.refreshBuddyLists();
                                if (messageHandler == null) {
                                    messageHandler = new SessionManager(this);
                                }
                                disconnecting = false;
                                logoutPending = false;                                
                                
                                state = 7;
                                break;
                            } else {
                                // Anything other than the buddy list is deferred to
                                // pendingMessages for handleMessage.
                                queueMessage(buddyListReply);
                                break;
                            }
                        }
                    // state 15 - logged in, process incoming messages
                    case 15:
                        try {
                            // An abort disconnects and sends the machine to logout state 9 on the
                            // next pass.
                            if (aborted) {
                                disconnect();
                                state = 9;
                                break;
                            }

                            String incomingXml = inputReader.pollMessage();
                            if (incomingXml == null) {
                                // When nothing is waiting, sleeps 250 and then handles one
                                // deferred message, but only while the voice-link handler is not
                                // busy.
                                Thread.sleep(250);

                                //Handle Voice Bomb receiving process
                                if (!linkHandler.busy) {
                                    handleMessage();
                                }
                            } else {
                                incomingXml = StringReplacer.replace(incomingXml,
                                        "&gt</instantMessage>", "&gt;</instantMessage>");
                                ResponseParser xmlParser = parseMessage(
                                        incomingXml);
                                String command = xmlParser.getValue("command");
                                if (command.equals("disconnectedMessage")) {
                                    String network = xmlParser.getValue("network");

                                    // The network is marked offline only when the message names
                                    // one.
                                    if (network != null && network.trim().length() != 0) {
                                        buddyList.markNetworkOffline(network);
                                        
                                    }
                                } else if (command.equals("buddyStatusChanged")) {
                                    String network = xmlParser.getValue("network");
                                    if (network == null || network.trim().length() == 0) {
                                        network = "pelravik";
                                    }
                                    String id = xmlParser.getValue("id");
                                    ImContact contact = new ImContact(id, network);

                                    // Only the exact string "true" marks the contact online.
                                    if (xmlParser.getValue("online").equals("true")) {
                                        contact.online = true;
                                        
                                    }

                                    updateContact(contact);
                                } else if (command.equals("instantMessage") &&
                                        !xmlParser.getValue("instantMessage").equals(
                                        "notice")) {
                                    String requestor = xmlParser.getValue("requestor");
                                    String text = xmlParser.getValue("instantMessage");
                                    String timestamp = xmlParser.getValue("timestamp");
                                    int autoReplyIndex = text.indexOf("Automatic reply:", 0);
                                    int idleIndex = 0;

                                    String network = xmlParser.getValue("network");
                                    if (network == null || network.trim().length() == 0 ||
                                            network.equals("notice")) {
                                        network = "pelravik";
                                    }

                                    ImContact contact = new ImContact(requestor, network);
                                    contact = checkOnline(contact);

                                    if (autoReplyIndex > 0) {
                                        idleIndex = text.indexOf("is idle", autoReplyIndex);
                                    }

                                    // A message is dropped as an idle auto-reply only if
                                    // "Automatic reply:" appears after index 0 and "is idle"
                                    // follows it. For example, "X: Automatic reply: X is idle" is
                                    // dropped, while text starting with "Automatic reply:" at
                                    // index 0 is not.
                                    if (autoReplyIndex > 0 && idleIndex > 0) {
                                        // automatic idle replies are dropped
                                    } else {
                                        String isVoiceBomb = xmlParser.getValue("isvoicebomb");
                                        if (isVoiceBomb.equalsIgnoreCase("true")) {
                                            String url = xmlParser.getValue("link");
                                            // The main list is made inactive for every voice link,
                                            // even when receiving voice messages is turned off.
                                            buddyList.mainListActive = false;
                                            url.trim();
                                            //enqueue vb only if voice bomb download option is enabled.
                                            if (AppController.receiveVoiceMessages){
                                                linkHandler.enqueue(contact, url);
                                            }
                                        } else {
                                            messageHandler.receiveMessage(
                                                    contact, text, timestamp);
                                        }
                                    }
                                } else if (command.equals("echo")) {

                                    String messageType = xmlParser.getValue("type");
                                    // Only echo requests get a reply; echo responses are ignored.
                                    if (!messageType.equals("response")) {
                                        xmlParser.getValue("requestId");
                                        sendMessage(EchoMessage.buildEchoResponse());
                                    }
                                } else if (command.equals("forcedLogout")) {
                                    if (loginScreen != null) {
                                        statusText = Localizer.getString("str_logdout");
                                    }
                                    logoutPending = true;
                                    credentialsSaved = false;
                                    // finished is set below, so the loop ends before state 9 runs,
                                    // and the tail of run() disconnects again.
                                    state = 9;
                                    if (loginScreen.progressIndicator.active) {
                                        loginScreen.progressIndicator.active = false;
                                    }
                                    disconnect();
                                    resetSession();
                                    finished = true;
                                } else if (command.equals("allowBuddy") || command.equals("addBuddy") || command.equals("addBuddyComplete")) {
                                    queueMessage(incomingXml);
                                }
                            }
                        } catch (Exception e) {
                            // Exceptions inside state 15 are printed and the loop keeps running.
                            e.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception ex) {
            // Any other exception ends the session, including one thrown out of a sleep. The
            // generic error text is shown and the session is marked failed.
            logoutPending = true;
            disconnect();
            statusText = Localizer.getString("err_str");

            if (loginScreen.progressIndicator != null) {
                loginScreen.progressIndicator.stop();
                loginScreen.progressIndicator.setMessage(statusText);
            }
            failed = true;
            resetSession();

            try {
                Thread.sleep(1000);
            } catch (Exception exception) {
            }
        }
        // Every normal exit from the loop ends here; the reader is dropped so a later disconnect
        // skips it.
        disconnect();
        inputReader = null;
        return;
    }

    /**
     * closeConnections
     */
    public final void shutdown() {
        // Exceptions from disconnect or resetSession are swallowed.
        try {
            disconnect();
            resetSession();
            return;
        } catch (Exception exception) {
        }
    }

    public final void requestStop() {
        // Only ends the loop; the session is torn down after the current pass by the disconnect at
        // the end of run().
        if (!finished) {
            finished = true;
        }
    }

    /**
     * Places a message on the output queue.
     *
     * @param message the message to send
     * @return the result of queueing the message
     */
    public final boolean sendMessage(String message) {
        // Returns whatever RequestQueue.write reports for the message, its length and the current
        // writer.
        return RequestQueue.write(message, message.length(), outWriter);
    }

    public final void addContact(ImContact buddy) {
        // Goes through updateBuddy, while updateContact goes through refreshBuddy.
        this.buddyList.updateBuddy(buddy);

    }

    /**
     * Scans the online list by address and sets the contact's online flag from the result. It
     * changes and returns the same object, and the flag is false when there is no match.
     */
    private ImContact checkOnline(ImContact contact) {

        boolean exist = false;

        for (int i = 0; i < buddyList.onlineBuddies.size(); i++) {
            ImContact online =
                    (ImContact) buddyList.onlineBuddies.elementAt(i);
            if (online.getAddress().equals(contact.getAddress())) {
                exist = true;
                contact.online = true;
                break;
            }
        }
        if (!exist) {
            contact.online = false;
        }
        return contact;
    }

    private void updateContact(ImContact contact) {

        buddyList.refreshBuddy(contact);
    }

}

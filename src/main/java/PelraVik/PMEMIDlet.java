package PelraVik;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.AppController;
import unnamed.HttpRequest;
import unnamed.MainController;
import unnamed.SplashCanvas;
import unnamed.UpdatePrompt;

/**
 * Defines all methods that must be implemented to properly initialize 
 * MIDlet. 
 */
public class PMEMIDlet extends MIDlet implements Runnable {
    /**
     * The boolean used to check if the application is paused
     */
    private boolean indicatePause;
    /**
     * The boolean used to check if the application has started
     */
    private boolean started = false;
    /**
     * The MainController created when the application starts
     */
    public MainController mainController;
    /**
     * The Thread used for executing update check in background
     */
    public Thread updateThread;
	
    /**
     * Method for retrieving of information about contained paused state 
     * @return <code>boolean</code> paused or resumed state <code>(true if it is paused)</code>
     */
    public boolean isPaused() {return indicatePause;}
    
    /**
     * Starts runnable thread only for update checking (background) 
     */
    public void start() {
        // A new thread is created on every call. startApp only calls this once, behind the started
        // flag, so the update check runs once per lifecycle.
        updateThread = new Thread(this);    
        updateThread.start();		
    }
	
    /**
     * Runs this thread
     */
    public void run() { 	      
        // Any exception from the check or the prompt is dropped here, and AppController.connected
        // is then left unchanged.
        try {
            mainController.showAfterSplash();
            /** Checks if update is available (internet connection needed) */
            boolean checked = checkForUpdate();
            /** If new version is available */
            if(AppController.updateAvailable) {
                // The prompt does its work in its constructor, and the reference is not kept.
                new UpdatePrompt(this);
            }
            AppController.connected = checked;
        }
        catch (Exception e) {}
    }
	
    /**
     * Defines the starting point in MIDlet's navigation flow (start of j2me 
     * life cycle). Entry inside "if" condition contains all initialization 
     * tasks that are performed only once during lifecycle (<code>boolean</code>
     * started variable is used for that check).
     */
    public void startApp() {
        // Runs only on the first call. Later calls are resumes after pauseApp and skip straight to
        // resumeAll.
        if(!started) {     	
            Display.getDisplay(this).setCurrent(new SplashCanvas());
            mainController = new MainController(this);
            started = true;
            start(); 	    
        }
        mainController.resumeAll();
        
        /** If there is a reference to uploadScreen and if this screen was cancelled,
         * finish sending.
         */
        try {
            // finishSending runs only when an upload screen exists and the cancelled flag is set.
            // The flag is cleared below, so this happens at most once per resume.
            if(!(AppController.uploadScreen==null) && AppController.cancelled) AppController.uploadScreen.finishSending();
        } catch (Exception e) {}
        
        AppController.cancelled = false;
        indicatePause = false;
    }
	
    /**
     * Sets <code>boolean</code> indicatePause variable to true (indicate pause),
     * cancels recording if needed and pauses the main controller.
     */
    public void pauseApp() {
        indicatePause = true;
        if(AppController.recording) {
            AppController.uploadScreen.cancelRecording();
        }
        mainController.pauseAll();
    }
	
    /**
     * Destroys the MIDlet
     * @param destroyCondition 	boolean that indicates if this method is called by 
     * application or environment	                                  
     */
    public void destroyApp(boolean destroyCondition) {
        SplashCanvas.finished = false;
    }
	
    /**
     * Checks for the update on the web server
     * @return <code>boolean</code> true if the check was done, false if it failed
     */
    public final boolean checkForUpdate() {
        try {			
            // The query has the form "ver=1.2.0&app=Name", built from the MIDlet-Version and
            // MIDlet-Name attributes. The values are not URL-encoded.
            String query = new String("ver="+getAppProperty("MIDlet-Version"));
            query +="&app=";
            query +=getAppProperty("MIDlet-Name");
            HttpRequest req = new HttpRequest("http://updates.example/java/checkversion.php","POST",query.getBytes());
            // The length header counts characters. It matches the bytes sent only when every
            // character encodes to one byte.
            req.setHeaders("application/x-www-form-urlencoded", Integer.toString(query.length()), "close");		
            req.send();
            String response = req.response;
            // Any reply other than the exact text "false" counts as a new version, and the reply
            // is kept in updateUrl. A null reply throws and ends in a return of false.
            if( !response.equals("false") ) {
                //There is a new version				
                AppController.updateAvailable = true;
                AppController.updateUrl = response;
            }
            else {
            AppController.updateAvailable = false;
            //there is no new version.			
            } 
            // True means only that the request completed. AppController.updateAvailable tells whether an
            // update exists.
            return true;
        } catch(Exception e) {			
        }
        return false;
    }
}

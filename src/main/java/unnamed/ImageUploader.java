/*
 * Uploads a copy of an image on its own thread by splitting its Base64 text into numbered
 * form-encoded parts. startUpload spawns run. When AppController.backgroundUpload is false, run
 * shows a status form with a progress gauge and exit or retry commands; otherwise it works
 * silently and reports through alerts. Both modes report the outcome to the session's uploadStatus
 * and flag the buddy list for refresh. uploadImage may authenticate first, sends every part but
 * the last through TaskQueue, at most three at a time, and then sends the last part and forwards
 * its reply as item XML.
 */
package unnamed;

import PelraVik.PMEMIDlet;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class ImageUploader     //in the uploader we have 2 modes, advanced and simple. the difference is the appearance of the progress screen
    implements Runnable, CommandListener{

    /**
     * Sent without encoding as the desc parameter, and only in the final part.
     */
    public String description = "";
    /**
     * One HttpRequest per part, in part order; the last element is the final part, sent
     * separately; uploadImage empties it before each of its returns.
     */
    public Vector pendingRequests = new Vector();
    public TaskQueue connectionPool = new TaskQueue();
  public PMEMIDlet  midlet;

  public Displayable returnScreen;
  /**
   * Shared by all instances: run raises it on entry and lowers it on exit in both modes.
   */
  public static int activeUploads = 0;
 public boolean uploadSucceeded = false;
  public Form statusForm = null;
  private DownloadGauge progressGauge = null;
 private Display display = null;
 public static boolean busy = false;
 public StringItem statusItem;
    private Command exitCommand =  //upload screen exit command
      new Command(Localizer.getString("cmd_exit"),
                  Command.EXIT, 1);
    private Command retryCommand = //retry to upload button
      new Command(Localizer.getString("cmd_retry"),
                  Command.ITEM, 1);
   private CameraCapture camera = null ;
   public String lastError = "";
  public Thread uploadThread;
  /**
   * Set by the exit command; run checks it before making its attempt.
   */
  private boolean cancelled = false;
  public byte [] imageData = null;

  public
  ImageUploader(PMEMIDlet m, Displayable backScreen, byte [] imgData,
                String desc, CameraCapture capture){
    midlet = m;
    returnScreen = backScreen;
    // Copied element by element, so the caller may reuse its array; imgData must not be null.
    imageData = new byte[imgData.length];
    for (int i = 0; i< imgData.length;  i++)imageData[i] = imgData[i];

    camera = capture;
    description = desc;
  }
  /**
   * Builds an uploader without a camera, so exit has no capture worker to restart.
   */
  public
  ImageUploader(PMEMIDlet m, byte [] imgData,
                String desc, Displayable backScreen){
    midlet = m;
    returnScreen = backScreen;
    imageData = new byte[imgData.length];
    for(int i = 0; i < imgData.length; i++) imageData[i] = imgData[i];
    description = desc;
  }



  /**
   * Each call starts a new thread on this same instance, so the retry command reuses fields such
   * as uploadSucceeded and cancelled.
   */
  public final void startUpload() {
    uploadThread = new  Thread(this);
    try{
      uploadThread.start();}
    catch(Exception e){  }

  }

 public static int imageCounter = 0;
 public final void run(){
     midlet.mainController.peerSession.uploadStatus.uploadStarted(AppController.photoUploadKind);
   activeUploads ++;
     display = Display.getDisplay(midlet);
     if (AppController.backgroundUpload == false){
    try{
              statusForm = new Form("PicHub");
              statusItem = new StringItem(Localizer.getString("str_status") + ":", Localizer.getString("str_authn_usr"));
              // The gauge is sized from the form and animates on its own thread; it is stopped on
              // success, on an exception, or from uploadImage.
              progressGauge = new DownloadGauge(Localizer.getString("str_upl_img") + "..", statusForm.getHeight(), statusForm.getWidth());
              new Thread(progressGauge).start();
              statusForm.append(progressGauge);
              statusForm.addCommand(exitCommand);
              statusForm.setCommandListener(this);
              display.setCurrent(statusForm);
      // With a limit of 1, at most one uploadImage call happens: a failure sets attemptCount to 1,
      // continue re-enters the loop, the guard is skipped, and the failure is reported; a cancel
      // before the attempt reports failure straight away.
      int attemptCount = 0;
        // a single attempt; the result is reported once it is over or the upload was cancelled
        while (true){
        if (attemptCount < 1 && !cancelled){

        try{
            imageCounter++;

      uploadSucceeded = uploadImage(imageData);
      if (uploadSucceeded == false){attemptCount++; continue;}

      }catch(Exception e){
        uploadSucceeded = false;
        attemptCount++;
        continue;

      }
        }
        midlet.mainController.peerSession.uploadStatus.uploadFinished(AppController.photoUploadKind, uploadSucceeded);
        midlet.mainController.peerSession.buddyList.needsRefresh = true;
        if (uploadSucceeded){
          progressGauge.setMessage(Localizer.getString("info_upl_cmplt"));
          break;
          }else{
          String message = Localizer.getString("info_upl_failed");
          // A non-empty lastError is added in parentheses after the failure text.
          if (lastError.length() > 0 ) message = message + " ("  + lastError   + ")";
          statusItem.setText(message); 
          statusForm.append(statusItem);
          break;
          }
        }
    }catch(Exception e){
      statusItem.setText(Localizer.getString("info_upl_failed"));
      statusForm.append(statusItem);
       try{ progressGauge.stop();}catch(Exception ignored){}

    }
      // Retry is offered only after failure; on success the image is saved and the gauge keeps
      // showing the completion message for 2 seconds before it stops.
      if (!uploadSucceeded) statusForm.addCommand(retryCommand);
      else{
    try{
      if (uploadSucceeded ){
        ThumbnailStore.saveImage(imageData);
      }

            Thread.sleep(2000);
      }catch(Exception e){}
}

          try{
          if ( uploadSucceeded ) { progressGauge.stop();}
      }catch(Exception ignored){}
    activeUploads--;
    return;
   }

   // Background mode makes a single attempt, starts the buddy list's busy indicator if it is not
   // already running, and shows the completion alert only when showHints is set.
   for(int attemptCount = 0; attemptCount < 1; attemptCount++){
   try{

      if (uploadImage(imageData)){
         midlet.mainController.peerSession.uploadStatus.uploadFinished(AppController.photoUploadKind, true);
         midlet.mainController.peerSession.buddyList.needsRefresh = true;
         if (midlet.mainController.peerSession.
             buddyList.buddyList.busy == false)
           {    midlet.mainController.
               peerSession.
                 buddyList.buddyList.startBusy();
         }
        if (AppController.showHints) {
            AppController.
               showAlert("PicHub",
                         Localizer.getString("info_upl_cmplt"),
                         2000, AlertType.INFO);

          }
         uploadSucceeded = true;
         break;
         }else{
         midlet.mainController.peerSession.uploadStatus.uploadFinished(AppController.photoUploadKind, false);
         midlet.mainController.peerSession.buddyList.needsRefresh = true;
         if (midlet.mainController.peerSession.
             buddyList.buddyList.busy == false)
           {    midlet.mainController.
               peerSession.
                 buddyList.buddyList.startBusy();
         }
       }
    }catch(Exception e) {
      e.printStackTrace();
      // Unlike the other paths, an exception reports failure without flagging the buddy list for
      // refresh.
      midlet.mainController.peerSession.uploadStatus.uploadFinished(AppController.photoUploadKind, false);

    }
      }
      // The thumbnail is stored only on success; activeUploads is lowered after the 2-second
      // pause.
      try{
      if (uploadSucceeded ){
          ThumbnailStore.saveImage(imageData);
      }
          Thread.sleep(2000);
      }catch(Exception e){

      }
  activeUploads--;
 }
  /**
   * Builds the form prefix for one part. Every part has id, total and part. The first and last
   * parts also carry credentials, and only the last carries desc and ext. The string ends with
   * "&imgdata=", so the part's Base64 slice is appended raw. With totalParts 1, the single part
   * carries everything.
   */
  private byte [] buildPartParams(int totalParts, int part){
      String urlParams = "";
      urlParams += "&id=" + sessionId;
      urlParams += "&total=" + totalParts;
      urlParams += "&part=" + part;
      if (part == 1 || part == totalParts){
        urlParams += "&username=" + LoginController.encodeParam(AppController.userId);
        urlParams += "&password=" + LoginController.encodeParam(AppController.password);
      }
      if (part == totalParts){
        urlParams += "&desc=" + description;
        urlParams += "&ext=" + AppController.imageExtension;

      }
      urlParams += "&imgdata=";
      return urlParams.getBytes();
  }

 /**
  * Regenerated on each uploadImage call as userId plus a non-negative random int, and shared by
  * all parts of that upload.
  */
 private String sessionId;
 private static Random random = new Random(System.currentTimeMillis());

  private synchronized boolean uploadImage(byte[] imgData) throws Exception {
    sessionId = AppController.userId +
    random.nextInt(Integer.MAX_VALUE);

    // From here on, imgData is the Base64 text, and parts slice those bytes.
    imgData = Base64.encode(imgData).getBytes();
    int partSize = 1800;
    int totalSize = imgData.length;
    // Always adds one part. 4000 characters give 3 parts of 1800, 1800 and 400; 3600 characters
    // also give 3 parts, and the last carries 0 bytes of image data.
    int totalParts = (totalSize / partSize) +1;
    int workingPartSize = partSize;
      String requestBodyString = "username=" + LoginController.encodeParam(AppController.userId) +
            "&password=" + LoginController.encodeParam(AppController.password);
        // Built every time but started only while uploadAuthenticated is false.
        HttpRequest authRequest = new HttpRequest("http://www.pichub.example/pichubmobile/authUser.php", "POST", requestBodyString.getBytes());
    if (AppController.uploadAuthenticated == false){

        authRequest.setHeaders("application/x-www-form-urlencoded", Integer.toString(requestBodyString.length()), "close");

        authRequest.start();}
  for(int part = 1; part <= totalParts; part++){
  byte [] params= buildPartParams(totalParts, part);
        int offset = (part-1)*partSize;
        // the last part carries whatever is left
        if (part == totalParts) workingPartSize = totalSize - offset;
        byte [] partData = new byte[params.length + workingPartSize];
        for (int i = 0; i < params.length; i ++) {partData[i] = params[i];}
        int cnt = params.length;
        for (int i = offset; i < offset + workingPartSize; i++){
              partData[cnt]= imgData[i];
              cnt++;
         }
        String contentLength = Integer.toString(partData.length);
         if (!AppController.imageExtension.equals("jpg")){
              AppController.imageExtension.equals("png");
         }
   HttpRequest request = new HttpRequest
                                        (
                                          connectionPool,
                                          "http://www.pichub.example/mobileupload/pichubupload.php",
                                          "POST",
                                          partData);
        request.setHeaders("application/x-www-form-urlencoded",
        contentLength, "close");
        pendingRequests.addElement(request);

        }

      // Polls once a second until authentication is done. "Invalid Login!" shows the message,
      // drops all parts and returns false. Any other non-null reply sets uploadAuthenticated, so
      // later uploads skip this step.
      while (AppController.uploadAuthenticated == false){
        if (authRequest.done){
        // no reply: the parts carry the credentials, and their replies tell the outcome
        if (authRequest.response == null) break;
        if (authRequest.response.equalsIgnoreCase("Invalid Login!")){
            if (AppController.backgroundUpload){
            AppController.showAlert(
    "PicHub" , Localizer.getString("info_inv_login"),
    Alert.FOREVER, AlertType.ERROR);
            }else{
            if (progressGauge!= null) {progressGauge.stop(); progressGauge.setMessage(Localizer.getString("info_inv_login"));
            
            }}
            pendingRequests.removeAllElements();
    return false;

  }else{
   AppController.uploadAuthenticated = true;
                break;
  }}
   else{try{Thread.currentThread().sleep(1000);}catch(Exception ee){}}
              }

            // Cap on how many part requests the shared TaskQueue may hold before this loop waits.
            int queueLength = 3;


          int requestCount = 0;
          // Starts all parts but the last. When the queue is full, it sleeps 50 ms and decrements
          // i so the same part is tried again.
          for(int i = 0; i < pendingRequests.size() -1; i++ ){
              if (TaskQueue.queueSize() < queueLength){
                HttpRequest request = (HttpRequest)pendingRequests.elementAt(i);
                TaskQueue.addToQueue(request);
                request.start();
                requestCount ++;
              }else{
                  try{
                Thread.currentThread().sleep(50);
                }catch(Exception ee){
                 }
                if (requestCount != pendingRequests.size() -1) i --;
              }

            }
            // Checks parts in order. An unfinished part is rechecked after 200 ms. A finished part
            // whose reply is null or not "ok" (any case) empties the list, removes each request
            // from TaskQueue and fails the upload.
            for(int i = 0; i < pendingRequests.size()-1; i++ ){
              HttpRequest request = (HttpRequest)pendingRequests.elementAt(i);
              String response = request.response;

              if (request.done  == true){
                if (response == null || response.equalsIgnoreCase("ok") == false){
                while (pendingRequests.size() > 0){
                HttpRequest temp = (HttpRequest)pendingRequests.
                    elementAt(0);
                pendingRequests.removeElementAt(0);
                TaskQueue.removeFromQueue(temp);
                temp.clearBody();
                temp = null;
                }
                   return false;
                }
              }else{
              try{Thread.currentThread().sleep(200);}catch(Exception ee){}
              i--;
              }


            }
            //the last part is sent once all others were accepted
          HttpRequest lastRequest = (HttpRequest)pendingRequests.elementAt(pendingRequests.size()-1);
        // Its response is read right after send returns, and it is relied on for success.
        lastRequest.send();
        // Only a null reply or this exact text (any case, trailing space included) counts as
        // failure; any other reply is passed on as the upload result.
        if (lastRequest.response == null || lastRequest.response.equalsIgnoreCase("Uploding Failed ")){
                while (pendingRequests.size() > 0){
                HttpRequest temp = (HttpRequest)pendingRequests.
                    elementAt(0);
                pendingRequests.removeElementAt(0);
                temp.clearBody();
                temp = null;
                }

          if (progressGauge!= null) {progressGauge.stop(); } return false;}
          // "100" is always included, and "101" is added only when facebookUploadEnabled is set.
          Vector destinations = new Vector();
    destinations.addElement("100");
    if (AppController.facebookUploadEnabled) destinations.addElement("101");
              String itemXml = ItemXmlBuilder.buildItemXml(lastRequest.response, destinations);

        // The XML is appended without encoding, and the reply to this request is not checked
        // before returning true.
        byte[] externalBody = ("data=" + itemXml).getBytes();
      HttpRequest externalRequest =
            new HttpRequest("http://www.pichub.example/mobileupload/external.php",
                            "POST", externalBody);
      externalRequest.setHeaders("application/x-www-form-urlencoded",
                         Integer.toString(externalBody.length), "close");
    externalRequest.send();
          while (pendingRequests.size() > 0){
            HttpRequest temp = (HttpRequest)pendingRequests.
                elementAt(0);
            pendingRequests.removeElementAt(0);
            temp.clearBody();
            temp = null;
            }
      return true;}

  /**
   * Exit returns to returnScreen, marks the upload cancelled, clears the form, drops the image
   * data and restarts the camera worker if one was given. Retry starts a new thread. Exceptions
   * are swallowed.
   */
  public final void commandAction(Command c, Displayable d) {
    try{
        if (c == exitCommand) {

          display.setCurrent(returnScreen);

          cancelled = true;


          try{ if (statusForm != null){ statusForm.deleteAll(); }}catch(Exception e){}
          imageData = null;
          try{
          if  (camera != null) camera.startWorker();}catch(Exception ignored){}
          return;
        }

        if (c == retryCommand) {
            this.startUpload();
        }

    }catch(Exception error) {   }
}


}

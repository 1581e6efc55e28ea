/*
 * Holds the application's shared state as public static fields that other classes read and write
 * directly. It also provides static helpers for alerts, text formatting, settings loaded over HTTP
 * and ordering voice-box messages. The constructor must run first: it stores the MIDlet, creates
 * the reusable alert and Display that showAlert needs, and copies three stored upload flags into
 * backgroundUpload, showHints and usePublicUpload. updateDateText and updateTimeText write their
 * results into static fields instead of returning them. indexOfEarliest uses extractMonth,
 * getOldestTime and getTimeAsInt to turn date and time strings into integers it can compare.
 */
package unnamed;

import PelraVik.PMEMIDlet;

import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;

public final class AppController {

    public static ImContact  ownContact  = null;
     public static String     userId     = "";
     public static String     password      = "";

    public static boolean    uploadAuthenticated   = false;

     public static String     pendingUser       = "";

    /**
     * Set by the constructor from the stored flag; getUploadUrl reads it to choose between the
     * public and private chunk endpoints.
     */
    public static boolean    usePublicUpload = false;

     /**
      * Has no initializer; the constructor assigns it from UploadSettingsStore, where a missing or
      * unrecognised flag means true.
      */
     public static boolean    backgroundUpload;
    /**
     * The initial true is overwritten by the constructor, which yields false unless the stored
     * hints flag is "1".
     */
    public static boolean    showHints      = true;

    public static int        screenWidth  = 0;
     public static int        screenHeight   = 0;

    public static int        thumbWidth        = 32;
    public static int        thumbHeight       = 32;

    public static PMEMIDlet  midlet;
    public static Display    display;
    /**
     * The single Alert that showAlert reuses; it is also the monitor that showAlert notifies, and
     * it stays null until the constructor runs.
     */
    public static Alert      infoDialog;
    public static String     imageExtension    = ".jpg";
    public static boolean    updateAvailable   = false;

    /**
     * Background colour of ProgressItem's panel, as red, green and blue components from 0 to 255.
     */
    public static int        barBgRed   = 230;
    public static int        barBgGreen     = 246;
    public static int        barBgBlue    = 249;

     public static int        markerRed          = 255;
    public static int        markerGreen         = 50;

    public static int        markerBlue         = 50;
    public static int        highlightRed        = 180;

    public static int        highlightGreen           = 200;
     public static int        highlightBlue           = 255;
     public static int        unreadChatCount          = 0;

    public static int        pendingUploadCount         = 0;

     /**
      * Text colour that ProgressItem uses for its label and counter.
      */
     public static int        textRed        = 0;
     public static int        textGreen       = 0;
     public static int        textBlue         = 0;

    public static boolean    loggedIn        = false;
    public static boolean    connected         = false;
     public static String     updateUrl   = "";

    public static boolean    receiveVoiceMessages        = true;
     public static boolean    oneClickSend         = false;
     /**
      * Recording length in seconds, as text; ProgressItem parses it once when built, and only 10,
      * 20 and 30 have a bar fill step.
      */
     public static String     recordSecondsText   = "10";

    public static ChatSession chatSession = null;

     public static String     landscapeEncoding  = "encoding=jpeg&width=320&height=240";

    public static String     portraitEncoding = "encoding=jpeg&width=240&height=320";

     public static String     defaultSnapshotEncoding         = null;
    public static int        photoUploadKind        = 0;
    public static int        voiceUploadKind       = 1;
     public static boolean    exiting         = false;

    public static VoiceMessageScreen uploadScreen = null;
    public static boolean    cancelled   = false;
     public static boolean    recording    = false;

     public static String     timeCompact          = null;
    public static String     timeText          = null;

    public static boolean    fileConnectionAvailable         = false;
    public static String     fileRootUrl          = "file:///";
    public static boolean    fileAccessAllowed         = true;

     public static String     dateText         = null;
     public static String     dateCompact      = null;

     public static OutBox     outBox  = null;
     public static boolean    contactsAccessible       = true;
      public static boolean    mmsEnabled      = true;

    public static String     twitterUser  = null;
    public static String     twitterPassword      = null;

     public static Vector     pendingUploads   = new Vector();
     public static boolean    notifyAfterDownload        = false;

    /**
     * Filled by loadExternalSettings with one string per ';'-separated part of the server reply;
     * null until that method runs.
     */
    public static Vector     externalSettings     = null;

     public static boolean    facebookUploadEnabled         = false;

     /**
      * Shows infoDialog over the current screen, then wakes one thread waiting on it. The
      * synchronized block is required for notify(). If the constructor has not run, infoDialog is
      * null and entering the block throws NullPointerException.
      */
     public static void showAlert(String title, String text, int duration, AlertType type) {
        synchronized (infoDialog) {
            try {
                infoDialog.setTitle(title);
                infoDialog.setString(text);
                infoDialog.setTimeout(duration);
                infoDialog.setType(type);
                // Passing the current screen as the next Displayable makes the display return to
                // it when the alert times out or is dismissed.
                display.setCurrent(infoDialog, display.getCurrent());
                infoDialog.notify();
            } catch (Exception e) {
                // Notifies on failure too, so a thread waiting for the alert is not left blocked.
                infoDialog.notify();
            }
        }
     }

     /**
      * Removes every tag whose text after '<' begins with tag and keeps everything else. The check
      * compares a prefix of tag.length() characters, so tag "b" removes "<b>" and "<br>" but not
      * "</b>": "<b>x</b>" gives "x</b>". A matching tag with no closing '>' drops the rest of the
      * input. An empty tag matches every '<'.
      */
     public static String stripTag(String html, String tag) {
        String out = new String();
        int tagLen = tag.length();
        int htmlLen = html.length();
        for (int i = 0; i < htmlLen; i++) {
            if (html.charAt(i) == '<') {
                String candidate = new String();
                for (int j = 0; j < tagLen && (j + i + 1) < htmlLen; j++) {
                    candidate += html.charAt(j + i + 1);
                }
                if (candidate.equals(tag)) {
                    // Advances to the closing '>' or to the last character; the for loop's i++
                    // then steps past it, so the '>' is not copied.
                    do { if (i >= htmlLen - 1) break; i++; } while (html.charAt(i) != '>');
                    continue;
                }
            }
            out += html.charAt(i);
        }
        return out;
     }

     /**
      * Sets dateText to month name, day and year, for example "Mar 5 " plus the year. Sets
      * dateCompact to month number, day and year without separators. Calendar.MONTH is
      * zero-based, so March on day 5 gives "25" plus the year.
      */
     public static void updateDateText() {
        Calendar cal = Calendar.getInstance();
        int month = cal.get(Calendar.MONTH);
        String monthName = null;
        if      (month == 0)  monthName = "Jan";
        else if (month == 1)  monthName = "Feb";
        else if (month == 2)  monthName = "Mar";
        else if (month == 3)  monthName = "Apr";
        else if (month == 4)  monthName = "May";
        else if (month == 5)  monthName = "Jun";
        else if (month == 6)  monthName = "Jul";
        else if (month == 7)  monthName = "Aug";
        else if (month == 8)  monthName = "Sep";
        else if (month == 9)  monthName = "Oct";
        else if (month == 10) monthName = "Nov";
        else if (month == 11) monthName = "Dec";
        if (monthName.length() == 1) {
            dateCompact = "0" + Integer.toString(month);
        } else {
            dateCompact = Integer.toString(month);
        }
        dateCompact += cal.get(Calendar.DAY_OF_MONTH) + "";
        dateCompact += cal.get(Calendar.YEAR) + "";
        dateText = monthName + " " + cal.get(Calendar.DAY_OF_MONTH) + " " + cal.get(Calendar.YEAR);
     }

     /**
      * Calendar.HOUR is the 12-hour field (0 to 11). timeText pads each part to two digits and
      * appends AM or PM, so 9:05:07 in the morning gives "09:05:07AM". timeCompact joins the unpadded
      * numbers, giving "957".
      */
     public static void updateTimeText() {
        Calendar cal  = Calendar.getInstance();
        // HOUR is 0 for noon and midnight, so 12:30 in the afternoon gives "00:30:00PM".
        int hour = cal.get(Calendar.HOUR);
        int min  = cal.get(Calendar.MINUTE);
        int sec  = cal.get(Calendar.SECOND);
        int ampm = cal.get(Calendar.AM_PM);
        timeCompact = Integer.toString(hour) + Integer.toString(min) + Integer.toString(sec);
        StringBuffer stringBuffer = new StringBuffer();
        String hourStr;
        if (hour < 10) stringBuffer.append('0').append(Integer.toString(hour));
        else stringBuffer.append(Integer.toString(hour));
         hourStr = stringBuffer.toString();
         stringBuffer = new StringBuffer();
        String minStr;
        if (min < 10) stringBuffer.append('0').append(Integer.toString(min));
        else stringBuffer.append(Integer.toString(min));
         minStr = stringBuffer.toString();
         stringBuffer = new StringBuffer();
        String secStr;
        if (sec < 10) stringBuffer.append('0').append(Integer.toString(sec));
        else stringBuffer.append(Integer.toString(sec));
         secStr = stringBuffer.toString();
        String time = hourStr + ":" + minStr + ":" + secStr;
        // AM_PM is 0 for Calendar.AM.
        timeText = (ampm == 0) ? (time + "AM") : (time + "PM");
     }

     /**
      * A failed request counts as an empty payload. The payload is split on ';'
      * into externalSettings, and the text after the last ';' is always added. So "a;b;" gives "a",
      * "b" and "", and an empty payload gives one empty entry.
      */
     public static void loadExternalSettings() {
        // userId is appended to the query without encoding.
        String url = "http://www.app.example/mobileupload/getexternalsettings.php?UID=" + userId;
        HttpRequest http = new HttpRequest(url, "GET", null);
        http.setHeaders("application/x-www-form-urlencoded", null, "close");
        http.send();
        String payload = http.response;
        // send() has returned, so null means the request failed; that gives no settings, as "" does
        if (payload == null) payload = "";
        // A new Vector replaces the previous list before any entry is added.
        externalSettings = new Vector();
        int sep = payload.indexOf(";");
        while (sep != -1) {
            String entry = payload.substring(0, sep);
            payload = payload.substring(sep + 1);
            sep = payload.indexOf(";");
            externalSettings.addElement(entry);
        }
        if (sep == -1) externalSettings.addElement(payload);
        externalSettings.size();
     }

     /**
      * entries must be non-empty VoiceBoxMessage objects whose date has a month name, a day and a further
      * part, as extractMonth needs. Picks the date with the smallest extractMonth number, then the
      * smallest time among messages with that date (case ignored). Returns the last index matching
      * both date (case-sensitive) and time, or entries.size() if none does.
      */
     public static int indexOfEarliest(Vector entries) {
        int earliestIdx = entries.size();
        Vector dayFilter = new Vector();
        VoiceBoxMessage oldest = (VoiceBoxMessage) entries.elementAt(0);
        String oldestDate = oldest.date;
         for (int i = 0; i < entries.size(); i++) {
            VoiceBoxMessage m = (VoiceBoxMessage) entries.elementAt(i);
            // extractMonth joins month number, day and the remaining part into one number, so "Mar
            // 5 7" gives 357 and "Dec 1 7" gives 1217. The smaller number wins, and on a tie the
            // earlier entry is kept.
            int earliestMonth = Integer.parseInt(extractMonth(oldestDate));
            int currentMonth  = Integer.parseInt(extractMonth(m.date));
            if (earliestMonth > currentMonth) oldestDate = m.date;
        }
        for (int i = 0; i < entries.size(); i++) {
            VoiceBoxMessage m = (VoiceBoxMessage) entries.elementAt(i);
            // oldestDate comes from one of the entries, so dayFilter is never empty and
            // getOldestTime can read element 0.
            if (oldestDate.equalsIgnoreCase(m.date)) dayFilter.addElement(m);
        }
        String oldestTime = getOldestTime(dayFilter);
        for (int i = 0; i < entries.size(); i++) {
            VoiceBoxMessage m = (VoiceBoxMessage) entries.elementAt(i);
            if (m.date.equals(oldestDate) && m.time.equals(oldestTime)) earliestIdx = i;
        }
        return earliestIdx;
     }

    /**
     * Returns the time string with the smallest getTimeAsInt value; entries must be non-empty, and
     * on a tie the first one is kept. Each time becomes a digit string, so "09:05:07AM" compares
     * as 90507 and the AM/PM suffix plays no part.
     */
    private static String getOldestTime(Vector entries) {
        VoiceBoxMessage first = (VoiceBoxMessage) entries.elementAt(0);
        String earliest = first.time;
         for (int i = 0; i < entries.size(); i++) {
            VoiceBoxMessage m = (VoiceBoxMessage) entries.elementAt(i);
            int cur = Integer.parseInt(getTimeAsInt(earliest));
            int cand = Integer.parseInt(getTimeAsInt(m.time));
            if (cur > cand) earliest = m.time;
        }
        return earliest;
     }

      /**
       * Joins the hours, the minutes and the first two characters after the second ':'. The input
       * needs two colons and two characters after the second. A string whose first ':' is not past
       * index 0 yields "", which makes the caller's parseInt throw NumberFormatException.
       */
      private static String getTimeAsInt(String timeStr) {
        String text = "";
        String str  = timeStr;
        if (timeStr.indexOf(":") > 0) {
            text += str.substring(0, str.indexOf(":"));
            str   = str.substring(str.indexOf(":") + 1);
            text += str.substring(0, str.indexOf(":"));
            str   = str.substring(str.indexOf(":") + 1);
            text += str.substring(0, 2);
        }
        return text;
     }

    /**
     * Replaces a leading three-letter month name, capitalised or lower case, and the space after
     * it with the month number, then removes the next space: "Mar 5 7" becomes "35 7" and then
     * "357". Later spaces are kept, so parseInt rejects a string that has more of them. With no
     * space left after the first step, the result is "".
     */
    private static String extractMonth(String dateStr) {
        String text = "";
        String str  = dateStr;
        if (str.length() > 0) {
            if (str.startsWith("Jan") || str.startsWith("jan")) str = "1"  + str.substring(str.indexOf(" ") + 1);
            if (str.startsWith("Feb") || str.startsWith("feb")) str = "2"  + str.substring(str.indexOf(" ") + 1);
            if (str.startsWith("Mar") || str.startsWith("mar")) str = "3"  + str.substring(str.indexOf(" ") + 1);
            if (str.startsWith("Apr") || str.startsWith("apr")) str = "4"  + str.substring(str.indexOf(" ") + 1);
            if (str.startsWith("May") || str.startsWith("may")) str = "5"  + str.substring(str.indexOf(" ") + 1);
            if (str.startsWith("Jun") || str.startsWith("jun")) str = "6"  + str.substring(str.indexOf(" ") + 1);
            if (str.startsWith("Jul") || str.startsWith("jul")) str = "7"  + str.substring(str.indexOf(" ") + 1);
            if (str.startsWith("Aug") || str.startsWith("aug")) str = "8"  + str.substring(str.indexOf(" ") + 1);
            if (str.startsWith("Sep") || str.startsWith("sep")) str = "9"  + str.substring(str.indexOf(" ") + 1);
            if (str.startsWith("Oct") || str.startsWith("oct")) str = "10" + str.substring(str.indexOf(" ") + 1);
            if (str.startsWith("Nov") || str.startsWith("nov")) str = "11" + str.substring(str.indexOf(" ") + 1);
            if (str.startsWith("Dec") || str.startsWith("dec")) str = "12" + str.substring(str.indexOf(" ") + 1);
        }
        if (str.indexOf(" ") > 0) {
            text += str.substring(0, str.indexOf(" "));
            str   = str.substring(str.indexOf(" ") + 1, str.length());
            text += str.substring(0, str.length());
        }
        return text;
     }

    /**
     * Must run before showAlert, because it creates infoDialog and display. Building the
     * UploadSettingsStore opens and closes the record store once.
     */
    public AppController(PMEMIDlet m) {
        midlet = m;
        infoDialog = new Alert("", "", null, AlertType.INFO);
        display = Display.getDisplay(midlet);
        UploadSettingsStore config = new UploadSettingsStore();
        backgroundUpload = config.isBackgroundUpload();
        showHints         = config.isShowHints();
        usePublicUpload  = config.isPublicUpload();
    }

     /**
      * Picks the chunk upload endpoint from usePublicUpload.
      */
     public static String getUploadUrl() {
        String str;
        if (usePublicUpload) {
            str = "http://www.app.example/mobile/upload_chunk.php";
        } else {
            str = "http://www.app.example/mobile/upload_privatechunk.php";
        }
        return str;
    }

    /**
     * Maps the four known server error codes to localized text, comparing without regard to case.
     * Any other error is returned in lower case, not as given, so "Timeout" comes back as
     * "timeout". The Localizer key for "passwordfailed" is "passwordFailed", while the other three
     * reuse the lowercase code. A null error throws NullPointerException.
     */
    public static String localizeError(String error) {
        String errLower = error.toLowerCase();
        // check error string against each known key
        if (errLower.equalsIgnoreCase("passwordfailed")) {
            errLower = Localizer.getString("passwordFailed");
        } else if (errLower.equalsIgnoreCase("requestalreadyinprogress")) {
            errLower = Localizer.getString("requestalreadyinprogress");
        } else if (errLower.equalsIgnoreCase("declined")) {
            errLower = Localizer.getString("declined");
        } else if (errLower.equalsIgnoreCase("nosuchuser")) {
            errLower = Localizer.getString("nosuchuser");
        }
        return errLower;
    }

}

package unnamed;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Manages persistent storage for the local user profile.
 */
public final class UserStore {
  private String storeName = null;
  public RecordStore store = null;
  public RecordEnumeration records = null;
  public String userName = "";
  public String password = "";
  public boolean autoLogin = false;

  public static String PELRAVIK_USER_TYPE = "PelraVikUser";
  public static String TWITTER_USER_TYPE = "TwitterUser";

  /**
   * Reads the stored user once and closes the store. Fields keep their defaults when there is no
   * record or the open fails.
   */
  public UserStore(String storeName) {
    try {
      this.storeName = storeName;
      store = RecordStore.openRecordStore(this.storeName, true);
      if (store != null) {
        records = store.enumerateRecords(null, null, false);
        loadRecord();
        if (records != null) {
          records.destroy();
        }

        store.closeRecordStore();
        records = null;
        store = null;
      }
    }
    catch (Exception e) {
      records = null;
      store = null;
      e.printStackTrace();
    }

  }

  /**
   * Writes "name&password*flag", for example "u&7*true". The first enumerated record is deleted
   * before the new one is added, so at most one profile stays. Failures are silently ignored.
   */
  public final void saveUser(String username, String password, boolean autoLogin) {
    try {
      String record = null;
      if (autoLogin) {
        record = username + "&" + password + "*" + "true";
      }
      else {
    	  record = username + "&" + password + "*" + "false";
      }
      byte bytes[] = record.getBytes();
      store = RecordStore.openRecordStore(this.storeName, true);
      if (store != null) {
        records = store.enumerateRecords(null, null, false);
        if (records != null & records.numRecords() > 0) {
          if (records.hasNextElement()) {
            int recordId = records.nextRecordId();
            store.deleteRecord(recordId);
          }

        }
        store.addRecord(bytes, 0, bytes.length);
        if (records != null) {
          records.destroy();
        }

        store.closeRecordStore();
        records = null;
        store = null;
      }
    }
    catch (Exception e) {
      records = null;
      store = null;
    }
  }

  public final void closeStore() {
    if (store == null) {
      return;
    }
    try {
      store.closeRecordStore();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  private void loadRecord() {
    if (records == null) {
      return;
    }

    int recordCount = records.numRecords();
    try {
      if (records.hasNextElement()) {
        if (recordCount > 0) {
        	int sep = 0;
			String enableStr = "false";
          	// The first '&' ends the user name, the first '*' ends the password, and the rest is the
          	// auto-login flag.
          	String str = new String(records.nextRecord());
          sep = str.indexOf("&");
          if (sep >= 0) {
            userName = str.substring(0, sep);
          }
          // With no '&', sep is -1, so the password is read from index 0.
          int passwordStart = sep + 1;
          sep = str.indexOf("*");
          if (sep >= 0) {
            password = str.substring(passwordStart, sep);
          }
          if (sep >= 0) {
				enableStr = str.substring(sep + 1);
			  
			} 
			  // Any flag text other than exactly "true" loads as disabled.
			  if (!enableStr.equals("true")) {
				  autoLogin = false;
			  } else{autoLogin = true;}
        }
      }
    }
    catch (Exception e) {
    }

  }

  /**
* Gets the value of userName
*
* @return the value of userName, or null if it is empty
*/
 public final String getUserName() {
	 // An empty name is reported as null.
	 if(userName==null || userName.length()<=0){
		return null;
	}  
	return userName;
	
	 }

 /**
* Gets the value of password
*
* @return the value of password, or null if it is empty
*/
 public final String getPassword() {
	 if(password==null || password.length()<=0){
		return null;
	}  
	return password;
	
	 }



}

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
  public String userId = "";
  public boolean enabled = false;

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
   * Writes "name&id*flag", for example "u&7*true". The first enumerated record is deleted before
   * the new one is added, so at most one profile stays. Failures are silently ignored.
   */
  public final void saveUser(String username, String userid, boolean enabled) {
    try {
      String ss = null;
      if (enabled) {
        ss = username + "&" + userid + "*" + "true";
      }
      else {
    	  ss = username + "&" + userid + "*" + "false";
      }
      byte bytes[] = ss.getBytes();
      store = RecordStore.openRecordStore(this.storeName, true);
      if (store != null) {
        records = store.enumerateRecords(null, null, false);
        if (records != null & records.numRecords() > 0) {
          if (records.hasNextElement()) {
            int rId = records.nextRecordId();
            store.deleteRecord(rId);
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

    int records_count = records.numRecords();
    try {
      if (records.hasNextElement()) {
        if (records_count > 0) {
        	int i1 = 0;
			String enableStr = "false";
          	// The first '&' ends the user name, the first '*' ends the id, and the rest is the
          	// enabled flag.
          	String str = new String(records.nextRecord());
          i1 = str.indexOf("&");
          if (i1 >= 0) {
            userName = str.substring(0, i1);
          }
          // With no '&', i1 is -1, so the id is read from index 0.
          int idStart = i1 + 1;
          i1 = str.indexOf("*");
          if (i1 >= 0) {
            userId = str.substring(idStart, i1);
          }
          if (i1 >= 0) {
				enableStr = str.substring(i1 + 1);
			  
			} 
			  // Any flag text other than exactly "true" loads as disabled.
			  if (!enableStr.equals("true")) {
				  enabled = false;
			  } else{enabled = true;}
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
* Gets the value of userId
*
* @return the value of userId, or null if it is empty
*/
 public final String getUserId() {
	 if(userId==null || userId.length()<=0){
		return null;
	}  
	return userId;
	
	 }



}

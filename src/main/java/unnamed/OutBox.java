/*
 * Keeps a persistent queue of files to upload and sends them one at a time on its own background
 * thread. Entries live in the record store as serialized MediaEntry text and are mirrored in
 * items, with each entry's index holding its record id. The thread uploads the head entry only
 * while paused is false. uploadFile reads the whole file, and uploadParts base64-encodes it and
 * posts it in parts: all but the last concurrently through TaskQueue, then the last one
 * synchronously. A successful upload deletes the stored record.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class OutBox implements Runnable {

	private RecordStore store = null;

	private RecordEnumeration enumeration = null;

	/**
	 * Guarded by synchronizing on itself in add, removeRecord and run. Element 0 is always the
	 * entry being uploaded next.
	 */
	public Vector items = null;

	/**
	 * The head entry peeked by run. It stays in items until its upload ends.
	 */
	private MediaEntry currentItem = null;

	private static Random random = new Random(System.currentTimeMillis());

	private String uploadId;

	private String fileExtension;

	/**
	 * True while nobody is signed in: set here at start and by ChatSession.disconnect, cleared at
	 * sign-in, so kept items are sent with the signed-in user's credentials and session.
	 */
	public static boolean paused;

	/**
	 * Remembers successfully uploaded file URLs through addSelected.
	 */
	public SelectedImageStore uploadedImages;

	/**
	 * Everything has to be set up before the thread starts, because run reads paused and items
	 * straight away. If the store fails to open, store stays null, so nothing is loaded.
	 */
	public OutBox() {
		paused = true;
		uploadedImages = null;
		items = new Vector();
		try {
			store = RecordStore.openRecordStore("FileOutBox", true);
		} catch (RecordStoreException rse) {
			rse.printStackTrace();
		}
		uploadedImages = new SelectedImageStore();
		loadRecords();
		new Thread(this).start();
	}

	/**
	 * Loads the saved outbox entries
	 */
	private void loadRecords() {
		// Runs in two passes. The first parses every record into items; the second walks the
		// enumeration again and copies each record id into the entry at the same position.
		int i = 0;
		String str = "";
		if (items != null) {
			items.removeAllElements();
		}
		if (store != null) {
			try {
				enumeration = store.enumerateRecords(null, null, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (enumeration != null && enumeration.hasNextElement()) {
			if (enumeration.numRecords() > 0) {
				try {
					while (enumeration.hasNextElement()) {
						// Records are decoded with the platform default charset, the same one add
						// encodes with through getBytes.
						str = new String(enumeration.nextRecord());
						MediaEntry entry = new MediaEntry();
						entry.parse(str);
						items.addElement(entry);
					}
					i = 0;
					enumeration.rebuild();
					// rebuild need not move back to the start (MIDP leaves that to reset), so the ids
					// are read in the same order the records were parsed in.
					enumeration.reset();
					while (enumeration.hasNextElement()) {
						int recordId = enumeration.nextRecordId();
						MediaEntry me = (MediaEntry) items.elementAt(i);
						me.index = recordId;
						items.setElementAt(me, i);
						i++;
					}
				} catch (RecordStoreException rse) {
					rse.printStackTrace();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Persists the entry first and only then queues it, so its index holds a real record id. MIDP
	 * record ids start at 1, so a return of 0 means the add failed and the entry was not queued.
	 */
	public final int add(MediaEntry me) {
		int id = 0;
		byte[] record = me.serialize().getBytes();
		try {
			id = store.addRecord(record, 0, record.length);
			me.index = id;
			synchronized (items) {
				items.addElement(me);
				items.notify();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return id;
	}

	/**
	 * Only called with index 0 after a successful upload. An index past the end is ignored, and
	 * the store record is deleted by the entry's saved id, not by its position.
	 */
	private void removeRecord(int index) {
		if (store == null) {
			return;
		}
		int size = items.size();
		try {
			if (index >= size) {
				return;
			}
			synchronized (items) {
				MediaEntry me = (MediaEntry) items.elementAt(index);
				store.deleteRecord(me.index);
				items.removeElementAt(index);
				items.notify();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Loops forever as the single consumer of items. It polls once a second while paused or empty,
	 * and otherwise handles one entry per pass.
	 */
	public final void run() {
		try {
			for (int i = 0; true; i++) {
				boolean hasItem = false;
				try {
					if (!paused) {
						synchronized (items) {
							if (items.size() > 0) {
								// Only peeks at the head. Removing the entry is left to
								// removeRecord or removeElement once the outcome is known.
								currentItem = (MediaEntry) items.elementAt(0);
								hasItem = true;
							}
							items.notify();
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				try {
					if (hasItem) {
						if (uploadFile(currentItem)) {
							removeRecord(0);
						} else {
							// kept in the record store, so it is sent again at the next start
							items.removeElement(currentItem);
						}
						hasItem = false;
					} else {
						Thread.currentThread();
						Thread.sleep(1000);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns true only when every part was accepted. A read or network exception returns false,
	 * and the entry is then dropped from memory only.
	 */
	private boolean uploadFile(MediaEntry me) {
		String fileURL = me.fileName;
		byte[] imgData = null;
		boolean uploaded = false;
		int j = fileURL.lastIndexOf('/') + 1;
		fileURL.substring(j);
		// The extension is the URL text from the first '.' onward, and buildPartData sends it on
		// the last part.
		fileExtension = fileURL.substring(fileURL.indexOf("."));
		FileConnection fc = null;
		if (fileURL != null) {
			try {
				fc = (FileConnection) Connector.open(fileURL);
				// The whole file is held in memory, sized by casting fileSize to int.
				imgData = new byte[(int) fc.fileSize()]; // Allocate a Byte buffer
				DataInputStream is = fc.openDataInputStream();
				is.readFully(imgData);
				is.close();
				fc.close();
				uploaded = uploadParts(imgData);
				if (uploaded) {
					uploadedImages.addSelected(fileURL);
				}
				// The upload status, buddy list refresh and busy indicator are updated on both
				// success and failure.
				AppController.chatSession.uploadStatus.uploadFinished(AppController.photoUploadKind, uploaded);
				AppController.chatSession.buddyList.needsRefresh = true;
				if (!AppController.chatSession.buddyList.buddyList.busy) {
					AppController.chatSession.buddyList.buddyList.startBusy();
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return uploaded;
	}

	/**
	 * Builds the form-encoded prefix for one part. Every part carries id, total and part; the
	 * first and last add URL-encoded credentials, and the last also adds ext. For example, total 3
	 * and part 2 gives "&id=…&total=3&part=2&imgdata=".
	 */
	private byte[] buildPartData(int total, int part) {
		String params = "&id=" + uploadId + "&total=" + total + "&part=" + part;
		if (part == 1 || part == total) {
			params += "&username=" + LoginController.encodeParam(AppController.userId);
			params += "&password=" + LoginController.encodeParam(AppController.password);
		}
		if (part == total) {
			params += "&ext=" + fileExtension;
		}
		return (params + "&imgdata=").getBytes();
	}

	/**
	 * The uploadId and fileExtension fields must be set before parts are built, because
	 * buildPartData reads them. uploadId is set here, and uploadFile sets fileExtension before
	 * calling this method.
	 */
	private synchronized boolean uploadParts(byte[] imgData) {
		try {
			Vector requests = new Vector();
			TaskQueue connectionPool = new TaskQueue();
			uploadId = AppController.userId + random.nextInt(Integer.MAX_VALUE);
			StringBuffer base64Data = Base64.encodeTo(imgData, 0, imgData.length, null);
			byte[] encoded = base64Data.toString().getBytes();
			int partSize = 6000;
			int dataSize = encoded.length;
			// The encoded text is split into 6000-byte slices. For example, 13000 bytes gives 3
			// parts of 6000, 6000 and 1000; exactly 12000 bytes also gives 3 parts, with a last
			// part carrying only metadata.
			int totalParts = (dataSize / partSize) + 1;
			String auth = "username=" + LoginController.encodeParam(AppController.userId) + "&password="
					+ LoginController.encodeParam(AppController.password);
			HttpRequest authRequest = new HttpRequest("http://upload.example/mobile/authUser.php", "POST", auth.getBytes());
			// Authentication is attempted only while the shared flag is unset. Any non-null reply
			// other than "Invalid Login!" sets the flag, and the parts are sent whatever the reply
			// was.
			if (!AppController.uploadAuthenticated) {
				authRequest.setHeaders("application/x-www-form-urlencoded", Integer.toString(auth.length()), "close");
				authRequest.send();
				if (authRequest.response != null) {
					if (!authRequest.response.equalsIgnoreCase("Invalid Login!")) {
						AppController.uploadAuthenticated = true;
					}
				}
			}
			for (int i = 1; i <= totalParts; i++) {
				byte[] metaData = buildPartData(totalParts, i);
				byte[] partData = null;
				int partOffset = (i - 1) * partSize;
				// partSize is changed only on the last iteration, so the earlier offsets still use
				// 6000.
				if (i == totalParts) {
					partSize = dataSize - partOffset;
				}
				partData = new byte[metaData.length + partSize];
				int dst = 0;
				for (dst = 0; dst < metaData.length; dst++) {
					partData[dst] = metaData[dst];
				}
				for (int j = partOffset; j < (partOffset + partSize); j++) {
					partData[dst] = encoded[j];
					dst++;
				}
				String contentLength = Integer.toString(partData.length);
				HttpRequest request = new HttpRequest(connectionPool, AppController.getUploadUrl(), "POST", partData);
				request.setHeaders("application/x-www-form-urlencoded", contentLength, "close");
				requests.addElement(request);
			}
			int requestsSent = 0;
			// Starts every part except the last on its own thread, keeping at most 4 in the shared
			// queue. When the queue is full, the method sleeps 50 ms and retries the same index
			// through i--.
			for (int i = 0; i < requests.size() - 1; i++) {
				if (TaskQueue.queueSize() < 4) {
					HttpRequest currentRequest = (HttpRequest) requests.elementAt(i);
					TaskQueue.addToQueue(currentRequest);
					currentRequest.start();
					requestsSent++;
				} else {
					try {
						Thread.currentThread();
						Thread.sleep(50);
					} catch (Exception ex) {
					}
					if (requestsSent == (requests.size() - 1)) {
						continue;
					}
					i--;
				}
			}
			boolean uploaded = false;
			String response = "";
			// Polls each started part every 500 ms until it is done. Any reply other than "ok"
			// abandons the upload and returns false.
			for (int i = 0; i < (requests.size() - 1); i++) {
				HttpRequest request = (HttpRequest) requests.elementAt(i);
				response = request.response;
				if (request.done) {
					if (!response.equalsIgnoreCase("ok")) {
						requests.removeAllElements();
						return uploaded;
					}
				} else {
					try {
						Thread.currentThread();
						Thread.sleep(500);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					i--;
				}
			}
			// The last part is sent synchronously, and only after all the others were accepted, so
			// it always reaches the server last.
			HttpRequest request = (HttpRequest) requests.elementAt(requests.size() - 1);
			request.send();
			if (request.response.equalsIgnoreCase("Uploding Failed ")) {
				requests.removeAllElements();
				return uploaded;
			}
			requests.removeAllElements();
			try {
				Thread.currentThread();
				Thread.sleep(50);
			} catch (Exception ex) {
			}
			// A failure while saving the thumbnail does not fail the upload; it only wakes a
			// thread waiting on items.
			try {
				ThumbnailStore.saveImage(imgData);
			} catch (Exception ex) {
				synchronized (items) {
					items.notify();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		} catch (OutOfMemoryError error) {
			return false;
		}
		return true;
	}
}

/*
 * Uploads a recorded voice message on its own thread and announces it through the chat session.
 * run calls sendParts, which authenticates if needed, base64-encodes the audio and posts 1800-byte
 * parts: all but the last concurrently, at most 3 queued, then the last synchronously. The final
 * reply "id;type" fills uploadedFileId and uploadedFileType. saveSentRecord then archives the
 * message and sends the chat messages, and run updates the screen. The cancelled flag is checked
 * between network steps.
 */
package unnamed;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

public final class VbSender implements Runnable {

	private String targetAddress;

	private byte[] audioData;

	private VoiceMessageScreen parentScreen;

	public String uploadedFileId;

	public String uploadedFileType;

	private ChatSession appState;

	/**
	 * Set when the server rejects the final part with a known message, so run shows errorMessage
	 * instead of the network error.
	 */
	private boolean invalidRecipient = false;

	private String errorMessage = "";

	private ImContact[] recipients;

	private String fileExtension;

	private String sessionId;

	/**
	 * Holds every part request. It is emptied and each body cleared once sending ends, to free the
	 * encoded audio.
	 */
	public Vector pendingRequests = new Vector();

	public TaskQueue connectionPool = new TaskQueue();

	private static Random random = new Random(System.currentTimeMillis());

	private RecordCache sentArchive = null;

	private VoiceBoxMessage sentMessage = null;

	/**
	 * Set from outside. sendParts checks it at its start and during dispatch and waiting, and
	 * returns false once it is set.
	 */
	public boolean cancelled = false;

	public VbSender(VoiceMessageScreen caller, String targetAddress, ImContact[] selectedRecipients, byte[] rawAudio) {
		parentScreen = caller;
		this.targetAddress = targetAddress;
		recipients = selectedRecipients;
		audioData = rawAudio;
		appState = parentScreen.appState;
		// Maps the recorder content type to the extension sent as ext. A type not listed here
		// leaves fileExtension null.
		if (parentScreen.contentType.equals("audio/x-wav")) {
			fileExtension = ".wav";
		}
		if (parentScreen.contentType.equals("audio/wav")) {
			fileExtension = ".wav";
		}
		if (parentScreen.contentType.equals("audio/amr") || parentScreen.contentType.equals("audio/AMR")
				|| parentScreen.contentType.equals("audio/amr-nb")) {
			fileExtension = ".amr";
		}
		if (parentScreen.contentType.equals("audio/mpeg")) {
			fileExtension = ".mp3";
		}
		if (parentScreen.contentType.equals("audio/aac")) {
			fileExtension = ".aac";
		}
		if (parentScreen.contentType.equals("audio/amr-wb")) {
			fileExtension = ".amr-wb";
		}
	}

	/**
	 * On success, the file id must be saved and announced before the interactive screen shows
	 * "sent" and switches to the exit command. On failure, the retry command is offered.
	 */
	public final void run() {
		try {
			if (sendParts()) {
				appState.uploadStatus.uploadFinished(AppController.voiceUploadKind, true);
				appState.buddyList.needsRefresh = true;
				if (!appState.buddyList.buddyList.busy) {
					appState.buddyList.buddyList.startBusy();
				}
				// Dropped once uploaded so the raw audio can be collected.
				audioData = null;
				if (AppController.oneClickSend) {
					appState.linkHandler.busy = false;
				}
				// If saving the record or announcing the message fails, the screen is left as it
				// is.
				if (saveSentRecord(uploadedFileId, uploadedFileType)) {
					if (!AppController.oneClickSend) {
						parentScreen.sendProgress.setMessage(Localizer.getString("str_vb_sent"));
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// Runs only after the 2-second pause, so the "sent" message stays visible
						// first.
						parentScreen.sendToRecipients();
						try {
							parentScreen.recordForm.setTitle(Localizer.getString("str_vb_sent"));
							parentScreen.recordForm.removeCommand(parentScreen.sendCommand);
							parentScreen.recordForm.removeCommand(parentScreen.discardCommand);
							parentScreen.recordForm.removeCommand(parentScreen.retryCommand);
							parentScreen.recordForm.addCommand(parentScreen.exitCommand);
						} catch (Exception ex) {
						}
					}
				}
			} else {
				appState.uploadStatus.uploadFinished(AppController.voiceUploadKind, false);
				appState.buddyList.needsRefresh = true;
				if (!appState.buddyList.buddyList.busy) {
					appState.buddyList.buddyList.startBusy();
				}
				parentScreen.sendProgress.failed = true;
				if (invalidRecipient) {
					parentScreen.sendProgress.setMessage(errorMessage);
				} else {
					parentScreen.sendProgress.setMessage(Localizer.getString("err_net"));
				}
				if (AppController.oneClickSend) {
					appState.linkHandler.busy = false;
				}
				parentScreen.recordForm.addCommand(parentScreen.retryCommand);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Runs whatever the outcome, including after an IOException from sendParts, so one-click
		// mode is restored for a pending resend.
		if (parentScreen.resendPending) {
			AppController.oneClickSend = true;
			parentScreen.resendPending = false;
		}
	}

	/**
	 * Same layout as the photo upload prefix, but the first and last parts carry sender and
	 * receiver names instead of credentials.
	 */
	private byte[] buildPartData(int total, int part) {
		String params = "&id=" + sessionId + "&total=" + total + "&part=" + part;
		if (part == 1 || part == total) {
			params += "&SenderUsername=" + AppController.userId;
			// the receiver is the first PelraVik user among the recipients, else the first recipient
			String receiver = "";
			// Null entries are skipped. For recipients [A on another service, B on the matched
			// service, C], receiver becomes A, then B, and the loop stops at B.
			for (int i = 0; i < recipients.length; i++) {
				if (recipients[i] != null && (receiver.length() == 0 || recipients[i].service.equalsIgnoreCase("pelravik"))) {
					receiver = recipients[i].getLowerUserName();
					if (recipients[i].service.equalsIgnoreCase("pelravik")) {
						break;
					}
				}
			}
			params += "&ReceiverUsername=" + receiver;
		}
		if (part == total) {
			params += "&ext=" + fileExtension;
		}
		return (params + "&imgdata=").getBytes();
	}

	/**
	 * Builds every part before waiting for authentication, so the encoding overlaps with the
	 * asynchronous auth request.
	 */
	private synchronized boolean sendParts() throws IOException {
		sessionId = AppController.userId + "_" + random.nextInt(Integer.MAX_VALUE);
		if (cancelled) {
			return false;
		}
		boolean success = false;
		String auth = "username=" + AppController.userId + "&password=" + AppController.password;
		HttpRequest authRequest = new HttpRequest("http://upload.example/mobile/authUser.php", "POST", auth.getBytes());
		// The auth request runs on its own thread here, and the wait loop below polls it.
		if (!AppController.uploadAuthenticated) {
			authRequest.setHeaders("application/x-www-form-urlencoded", Integer.toString(auth.length()), "close");
			authRequest.start();
		}
		StringBuffer base64Data = Base64.encodeTo(audioData, 0, audioData.length, null);
		byte[] encoded = base64Data.toString().getBytes();
		int partSize = 1800;
		int dataSize = encoded.length;
		// For example, 4000 encoded bytes gives 3 parts of 1800, 1800 and 400, while exactly 3600
		// bytes gives a last part with only metadata.
		int totalParts = (dataSize / partSize) + 1;
		for (int i = 1; i <= totalParts; i++) {
			byte[] metaData = buildPartData(totalParts, i);
			byte[] partData = null;
			int partOffset = (i - 1) * partSize;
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
			HttpRequest request = new HttpRequest(connectionPool, "http://upload.example/mobile/upload_vb_parts.php", "POST", partData);
			request.setHeaders("application/x-www-form-urlencoded", contentLength, "close");
			pendingRequests.addElement(request);
		}
		// Waits in 1-second steps for the auth reply. A null or "Invalid Login!" reply leaves the
		// flag unset but still breaks out, and the parts are sent anyway.
		while (!AppController.uploadAuthenticated) {
			if (!authRequest.done) {
				try {
					Thread.sleep(1000);
				} catch (Exception ex) {
				}
			} else {
				if (authRequest.response != null && !authRequest.response.equalsIgnoreCase("Invalid Login!")) {
					AppController.uploadAuthenticated = true;
				}
				break;
			}
		}
		int requestsSent = 0;
		// All but the last part are started with at most 3 in the shared queue. When it is full,
		// the method sleeps 100 ms and retries the same index through i--.
		for (int i = 0; i < pendingRequests.size() - 1; i++) {
			if (cancelled) {
				return false;
			}
			if (TaskQueue.queueSize() < 3) {
				HttpRequest currentRequest = (HttpRequest) pendingRequests.elementAt(i);
				TaskQueue.addToQueue(currentRequest);
				currentRequest.start();
				requestsSent++;
			} else {
				try {
					Thread.sleep(100);
				} catch (Exception ex) {
				}
				if (requestsSent == (pendingRequests.size() - 1)) {
					continue;
				}
				i--;
			}
		}
		String response = "";
		// Waits 250 ms at a time for each started part. The first reply that is not "ok" clears
		// every request body and fails the send.
		for (int i = 0; i < pendingRequests.size() - 1; i++) {
			if (cancelled) {
				return false;
			}
			HttpRequest request = (HttpRequest) pendingRequests.elementAt(i);
			response = request.response;
			if (request.done) {
				if (!"ok".equalsIgnoreCase(response)) {
					try {
						while (pendingRequests.size() > 0) {
							HttpRequest hr = (HttpRequest) pendingRequests.elementAt(0);
							pendingRequests.removeElementAt(0);
							hr.clearBody();
						}
					} catch (Exception ex) {
					}
					return false;
				}
			} else {
				try {
					Thread.sleep(250);
				} catch (Exception ex) {
				}
				i--;
			}
		}
		// The last part is sent synchronously after the others were accepted, so its reply is the
		// final verdict. An IOException from it propagates to run.
		HttpRequest request = (HttpRequest) pendingRequests.elementAt(pendingRequests.size() - 1);
		request.send();
		response = request.response;
		if (response != null) {
			// Each known rejection is either stored for run to display or, in one-click mode,
			// appended straight to the form.
			if (response.equals("This is invalid sender.")) {
				parentScreen.sendProgress.failed = true;
				invalidRecipient = true;
				if (!AppController.oneClickSend) {
					errorMessage = Localizer.getString("err_invalid_sender");
				} else {
					parentScreen.recordForm.append(Localizer.getString("err_invalid_sender"));
				}
			} else if (response.equals("This is invalid receiver.")) {
				parentScreen.sendProgress.failed = true;
				invalidRecipient = true;
				if (!AppController.oneClickSend) {
					errorMessage = Localizer.getString("err_invalid_reciever");
				} else {
					parentScreen.recordForm.append(Localizer.getString("err_invalid_reciever"));
				}
			} else if (response.equals("File cannot be empty.")) {
				parentScreen.sendProgress.failed = true;
				invalidRecipient = true;
				if (!AppController.oneClickSend) {
					errorMessage = Localizer.getString("err_vb_sending");
				} else {
					parentScreen.recordForm.append(Localizer.getString("err_vb_sending"));
				}
			} else {
				try {
					// Splits at the last semicolon, so "a;b;amr" gives id "a;b" and type "amr". A
					// reply with no semicolon, or one starting with it, leaves success false.
					int lastSemicolon = response.lastIndexOf(';');
					if (lastSemicolon > 0) {
						this.uploadedFileId = response.substring(0, lastSemicolon);
						uploadedFileType = response.substring(lastSemicolon + 1);
						success = true;
					} else {
						success = false;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		// The request bodies are cleared on every path that reaches here, whether the send
		// succeeded or not.
		try {
			while (pendingRequests.size() > 0) {
				HttpRequest hr = (HttpRequest) pendingRequests.elementAt(0);
				pendingRequests.removeElementAt(0);
				hr.clearBody();
			}
		} catch (Exception ex) {
		}
		return success;
	}

	/**
	 * Archives the sent message and announces it. The voice message always goes to the internal
	 * recipients; the notice and invite are sent only when there are external ones. Any exception
	 * returns false.
	 */
	private boolean saveSentRecord(String fileId, String fileType) {
		try {
			AppController.updateDateText();
			AppController.updateTimeText();
			sentArchive = new RecordCache("VBArchiveSent", 50);
			sentMessage = new VoiceBoxMessage(targetAddress, false, fileId, null, null, AppController.dateText, AppController.timeText);
			sentArchive.addEntry(sentMessage);
			String internalRecipients = "";
			String externalRecipients = "";
			// Recipients on the matched service become recipient elements, and all others become
			// external_recipient blocks with a name and network. Unlike buildPartData, this loop
			// stops at the first null entry.
			if (recipients != null && recipients.length > 0) {
				int recipientCount = recipients.length;
				ImContact currentRecipient = null;
				String extendedRecipients = "";
				for (int i = 0; i < recipientCount; i++) {
					if (recipients[i] != null) {
						currentRecipient = recipients[i];
						if (currentRecipient.service.equalsIgnoreCase("pelravik")) {
							internalRecipients = internalRecipients + "<recipient>" + currentRecipient.getLowerUserName() + "</recipient>";
						} else {
							extendedRecipients = externalRecipients + "<external_recipient>";
							extendedRecipients = extendedRecipients + "<name>" + currentRecipient.getLowerUserName() + "</name>\n";
							extendedRecipients = extendedRecipients + "<network>" + currentRecipient.service + "</network>";
							extendedRecipients += "</external_recipient>\n";
							externalRecipients = extendedRecipients;
						}
					} else {
						break;
					}
				}
			}
			AppController.chatSession.sendMessage(MessageBuilder.buildVoiceBombMessage(AppController.userId, internalRecipients, fileId, fileType));
			if ((externalRecipients != "") && (externalRecipients.length() > 0)) {
				AppController.chatSession.sendMessage(MessageBuilder.buildVoiceBombNotice(AppController.userId, externalRecipients, fileType));
				AppController.chatSession.sendMessage(MessageBuilder.buildInviteMessage(AppController.userId, externalRecipients));
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}

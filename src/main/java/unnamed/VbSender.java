package unnamed;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

public final class VbSender implements Runnable {

	private String archiveTitle;

	private byte[] audioData;

	private VoiceMessageScreen parentScreen;

	public String uploadedFileId;

	public String uploadedFileType;

	private ChatSession appState;

	private boolean invalidRecipient = false;

	private String errorMessage = "";

	private ImContact[] recipients;

	private String fileExtension;

	private String sessionId;

	public Vector pendingRequests = new Vector();

	public TaskQueue connectionPool = new TaskQueue();

	private static Random random = new Random(System.currentTimeMillis());

	private RecordCache sentArchive = null;

	private Message2 sentChannel = null;

	public boolean cancelled = false;

	public VbSender(VoiceMessageScreen caller, String id, ImContact[] selectedRecipients, byte[] rawAudio) {
		parentScreen = caller;
		archiveTitle = id;
		recipients = selectedRecipients;
		audioData = rawAudio;
		appState = parentScreen.appState;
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

	public final void run() {
		try {
			if (sendParts()) {
				appState.uploadStatus.setStatus(AppController.statusOk, true);
				appState.buddyList.needsRefresh = true;
				if (!appState.buddyList.buddyList.busy) {
					appState.buddyList.buddyList.startBusy();
				}
				audioData = null;
				if (AppController.debugMode) {
					appState.linkHandler.busy = false;
				}
				if (saveSentRecord(uploadedFileId, uploadedFileType)) {
					if (!AppController.debugMode) {
						parentScreen.sendProgress.setMessage(Localizer.getString("str_vb_sent"));
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						parentScreen.sendToRecipients();
						try {
							parentScreen.recordForm.setTitle(Localizer.getString("str_vb_sent"));
							parentScreen.recordForm.removeCommand(parentScreen.sendCommand);
							parentScreen.recordForm.removeCommand(parentScreen.discardCommand);
							parentScreen.recordForm.removeCommand(parentScreen.retryCommand);
							parentScreen.recordForm.addCommand(parentScreen.exitCommand);
						} catch (Exception ex5) {
						}
					}
				}
			} else {
				appState.uploadStatus.setStatus(AppController.statusOk, false);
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
				if (AppController.debugMode) {
					appState.linkHandler.busy = false;
				}
				parentScreen.recordForm.addCommand(parentScreen.retryCommand);
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		if (parentScreen.resendPending) {
			AppController.debugMode = true;
			parentScreen.resendPending = false;
		}
	}

	private byte[] buildPartData(int total, int part) {
		String id = "&id=" + sessionId;
		String count = id + "&total=" + total;
		String number = count + "&part=" + part;
		if (part == 1 || part == total) {
			number += "&SenderUsername=" + AppController.userId;
			// the receiver is the first PelraVik user among the recipients, else the first recipient
			String receiver = "";
			for (int i = 0; i < recipients.length; i++) {
				if (recipients[i] != null && (receiver.length() == 0 || recipients[i].service.equalsIgnoreCase("pelravik"))) {
					receiver = recipients[i].getLowerUserName();
					if (recipients[i].service.equalsIgnoreCase("pelravik")) {
						break;
					}
				}
			}
			number += "&ReceiverUsername=" + receiver;
		}
		if (part == total) {
			number += "&ext=" + fileExtension;
		}
		String tag = (number + "&imgdata=");
		return tag.getBytes();
	}

	private synchronized boolean sendParts() throws IOException {
		sessionId = AppController.userId + "_" + random.nextInt(Integer.MAX_VALUE);
		if (cancelled) {
			return false;
		}
		boolean success = false;
		String auth = "username=" + AppController.userId + "&password=" + AppController.pendingText;
		HttpRequest auReq = new HttpRequest("http://upload.example/mobile/authUser.php", "POST", auth.getBytes());
		if (!AppController.passwordFailed) {
			auReq.setHeaders("application/x-www-form-urlencoded", Integer.toString(auth.length()), "close");
			auReq.start2();
		}
		StringBuffer base64Data = Base64.encodeTo(audioData, 0, audioData.length, null);
		String encodedString = new String(base64Data.toString());
		byte[] out = encodedString.getBytes();
		int partSize = 1800;
		int dataSize = out.length;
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
				partData[dst] = out[j];
				dst++;
			}
			String contentLength = Integer.toString(partData.length);
			HttpRequest request = new HttpRequest(connectionPool, "http://upload.example/mobile/upload_vb_parts.php", "POST", partData);
			request.setHeaders("application/x-www-form-urlencoded", contentLength, "close");
			pendingRequests.addElement(request);
		}
		while (!AppController.passwordFailed) {
			if (!auReq.done) {
				try {
					Thread.currentThread();
					Thread.sleep(1000);
				} catch (Exception ex3) {
				}
			} else {
				if (auReq.response != null && !auReq.response.equalsIgnoreCase("Invalid Login!")) {
					AppController.passwordFailed = true;
				}
				break;
			}
		}
		int requestsSent = 0;
		for (int i = 0; i < pendingRequests.size() - 1; i++) {
			if (cancelled) {
				return false;
			}
			if (TaskQueue.queueSize() < 3) {
				HttpRequest currentRequest = (HttpRequest) pendingRequests.elementAt(i);
				TaskQueue.addToQueue(currentRequest);
				currentRequest.start2();
				requestsSent++;
			} else {
				try {
					Thread.currentThread();
					Thread.sleep(100);
				} catch (Exception ex4) {
				}
				if (requestsSent == (pendingRequests.size() - 1)) {
					continue;
				}
				i--;
			}
		}
		String response = "";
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
					} catch (Exception ex4) {
					}
					return false;
				}
			} else {
				try {
					Thread.currentThread();
					Thread.sleep(250);
				} catch (Exception ex) {
				}
				i--;
			}
		}
		HttpRequest request = (HttpRequest) pendingRequests.elementAt(pendingRequests.size() - 1);
		request.send();
		response = request.response;
		if (response != null) {
			if ((response.equals("This is invalid sender."))) {
				parentScreen.sendProgress.failed = true;
				invalidRecipient = true;
				if (!AppController.debugMode) {
					errorMessage = Localizer.getString("err_invalid_sender");
				} else {
					parentScreen.recordForm.append(Localizer.getString("err_invalid_sender"));
				}
			} else if ((response.equals("This is invalid receiver."))) {
				parentScreen.sendProgress.failed = true;
				invalidRecipient = true;
				if (!AppController.debugMode) {
					errorMessage = Localizer.getString("err_invalid_reciever");
				} else {
					parentScreen.recordForm.append(Localizer.getString("err_invalid_reciever"));
				}
			} else if ((response.toString().equals("File cannot be empty."))) {
				parentScreen.sendProgress.failed = true;
				invalidRecipient = true;
				if (!AppController.debugMode) {
					errorMessage = Localizer.getString("err_vb_sending");
				} else {
					parentScreen.recordForm.append(Localizer.getString("err_vb_sending"));
				}
			} else {
				try {
					String userdata = response.toString();
					int firstSemicolon = userdata.lastIndexOf(';');
					if (firstSemicolon > 0) {
						this.uploadedFileId = userdata.substring(0, firstSemicolon);
						uploadedFileType = userdata.substring(firstSemicolon + 1);
						success = true;
					} else {
						success = false;
					}
				} catch (Exception ex4) {
					ex4.printStackTrace();
				}
			}
		}
		try {
			while (pendingRequests.size() > 0) {
				HttpRequest hr = (HttpRequest) pendingRequests.elementAt(0);
				pendingRequests.removeElementAt(0);
				hr.clearBody();
			}
		} catch (Exception ex4) {
		}
		return success;
	}

	private boolean saveSentRecord(String uid_type, String file_type) {
		try {
			int limit = 50;
			AppController.updateDateText();
			AppController.updateTimeText();
			sentArchive = new RecordCache("VBArchiveSent", limit);
			sentChannel = new Message2(archiveTitle, false, uid_type, null, null, AppController.dateText, AppController.timeText);
			sentArchive.addEntry(sentChannel);
			String internalRecipients = "";
			String externalRecipients = "";
			if (recipients != null && recipients.length > 0) {
				int recipientCount = recipients.length;
				ImContact currentRecipient = null;
				String userName = "";
				for (int i = 0; i < recipientCount; i++) {
					if (recipients[i] != null) {
						currentRecipient = recipients[i];
						if (currentRecipient.service.equalsIgnoreCase("pelravik")) {
							internalRecipients = internalRecipients + "<recipient>" + currentRecipient.getLowerUserName() + "</recipient>";
						} else {
							userName = externalRecipients + "<external_recipient>";
							userName = userName + "<name>" + currentRecipient.getLowerUserName() + "</name>\n";
							userName = userName + "<network>" + currentRecipient.service + "</network>";
							userName += "</external_recipient>\n";
							externalRecipients = userName;
						}
					} else {
						break;
					}
				}
			}
			String internalMessage = MessageBuilder.buildVoiceBombMessage(AppController.userId, internalRecipients, uid_type, file_type);
			AppController.uploadTask.sendMessage(internalMessage);
			int externalRecipientCount = 0;
			if ((externalRecipients != "") && (externalRecipients.length() > 0)) {
				String externalMessage = MessageBuilder.buildVoiceBombNotice(AppController.userId, externalRecipients, file_type);
				AppController.uploadTask.sendMessage(externalMessage);
				String inviteMessage = MessageBuilder.buildInviteMessage(AppController.userId, externalRecipients);
				AppController.uploadTask.sendMessage(inviteMessage);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}

/*
 * Downloads one voice message and plays it with the Mobile Media API on a form that first shows a
 * download gauge, then a play-progress item. Each constructor builds the form and starts the
 * gauge's thread and a worker thread that runs run(). run() may copy an http message to a local
 * file through cacheRemoteFile, then calls preparePlayer, which creates the shared static player,
 * realizes and prefetches it and hands over to startPlayback. playerUpdate reacts to the end of
 * the media and commandAction handles the exit, yes, retry, reply and no commands. The finished
 * flag is shared by the UI and worker threads, and each stage checks it so that exit or a failure
 * stops the rest of the chain.
 */
package unnamed;

import PelraVik.PMEMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class PlayerScreen implements Runnable, PlayerListener,
		CommandListener {
	public PMEMIDlet midlet;
	public Display display;
	/**
	 * Milliseconds passed to the progress item: the media duration from startPlayback, or 20000
	 * when the duration is unknown.
	 */
	private int playbackTimeout;
	private Form form = new Form(Localizer.getString("str_init_player"));
	private PlayProgressItem progressView;
	private long durationMillis;
	public ByteArrayInputStream audioStream = null;
	/**
	 * Static, so one player is shared by every instance; preparePlayer closes any previous player
	 * before it creates a new one.
	 */
	public static Player player;
	private Command yesCommand;
	private Command noCommand;
	private Command replyCommand;
	private Command retryCommand;
	/**
	 * Decides whether the reply command is added to the form when playback reaches the end.
	 */
	private boolean showReply;
	private Command exitCommand;
	private Thread workerThread;
	public ChatSession host;
	private String source;
	/**
	 * Only ever cleared, in the file branch of run().
	 */
	private boolean retried;
	private String mediaUrl;
	private DownloadGauge downloadGauge;
	/**
	 * When true, exit returns to returnScreen; otherwise it returns to the buddy list form.
	 */
	private boolean returnToPrevious;
	private RecordCache archive;
	private VoiceBoxMessage mediaInfo;
	private VoiceBoxScreens voiceBox;
	private Displayable returnScreen;
	/**
	 * Set by exit, by end of media and by playback failures, and cleared again by retry; run,
	 * preparePlayer, startPlayback and cacheRemoteFile return early while it is set.
	 */
	private boolean finished;
	/**
	 * Audio bytes from AudioDownloader, written out by cacheRemoteFile when a local copy is made.
	 */
	private byte[] downloadedBytes;

	/**
	 * Used for messages opened from a voice box. The parent must not be null: reading
	 * parent.archive would throw before the display, gauge and worker are set up, and the
	 * exception is only printed.
	 */
	public PlayerScreen(PMEMIDlet chatMidlet, ChatSession chatSession,
			VoiceBoxMessage message, boolean fromList, VoiceBoxScreens parent,
			Displayable returnTo, boolean allowReply) {
		new Command(Localizer.getString("cmd_ok"), Command.OK, 1);
		yesCommand = new Command(Localizer.getString("cmd_yes"), Command.OK, 1);
		noCommand = new Command(Localizer.getString("cmd_no"),
				Command.BACK, 1);
		replyCommand = new Command(Localizer.getString("cmd_reply"),
				Command.OK, 1);
		retryCommand = new Command(Localizer.getString("cmd_retry"),
				Command.OK, 1);
		showReply = true;
		exitCommand = new Command(Localizer.getString("cmd_exit"),
				Command.BACK, 1);
		source = "";
		retried = false;
		mediaUrl = "";
		downloadGauge = null;
		returnToPrevious = false;
		archive = null;
		mediaInfo = null;
		voiceBox = null;
		returnScreen = null;
		finished = false;
		downloadedBytes = null;
		try {
			midlet = chatMidlet;
			host = chatSession;
			source = message.user;
			mediaUrl = message.url;
			returnToPrevious = fromList;
			voiceBox = parent;
			returnScreen = returnTo;
			archive = parent.archive;
			mediaInfo = message;
			showReply = allowReply;
			display = Display.getDisplay(midlet);
			form.addCommand(exitCommand);
			form.setCommandListener(this);
			downloadGauge = new DownloadGauge(
					Localizer.getString("str_dwnld_vb"), form.getHeight(),
					form.getWidth());
			form.append(downloadGauge);
			// The gauge animates on its own thread while the worker thread downloads, so the form
			// can update during a blocking fetch.
			new Thread(downloadGauge).start();
			workerThread = new Thread(this);
			workerThread.start();
			display.setCurrent(form);
		} catch (OutOfMemoryError memErr) {
			memErr.printStackTrace();
		} catch (Exception err) {
			err.printStackTrace();
		}
	}

	/**
	 * Takes the midlet from AppController and has no parent, host or return screen, so exit always
	 * goes to the buddy list. An archive with capacity 50 is opened only when the message's extra
	 * field is "1".
	 */
	public PlayerScreen(VoiceBoxMessage message) {
		new Command(Localizer.getString("cmd_ok"), Command.OK, 1);
		yesCommand = new Command(Localizer.getString("cmd_yes"), Command.OK, 1);
		noCommand = new Command(Localizer.getString("cmd_no"),
				Command.BACK, 1);
		replyCommand = new Command(Localizer.getString("cmd_reply"),
				Command.OK, 1);
		retryCommand = new Command(Localizer.getString("cmd_retry"),
				Command.OK, 1);
		showReply = true;
		exitCommand = new Command(Localizer.getString("cmd_exit"),
				Command.BACK, 1);
		source = "";
		retried = false;
		mediaUrl = "";
		downloadGauge = null;
		returnToPrevious = false;
		archive = null;
		mediaInfo = null;
		voiceBox = null;
		returnScreen = null;
		finished = false;
		downloadedBytes = null;
		try {
			source = message.user;
			mediaUrl = message.url;
			midlet = AppController.midlet;
			display = Display.getDisplay(midlet);
			mediaInfo = message;
			try {
				Image.createImage("/pelravik_EMoto.png");
			} catch (IOException e) {
				e.printStackTrace();
			}
			if ("1".equals(mediaInfo.extra)) {
				archive = new RecordCache("VBArchiveIbox", 50);
			}
			form.addCommand(exitCommand);
			form.setCommandListener(this);
			downloadGauge = new DownloadGauge(
					Localizer.getString("str_dwnld_vb"), form.getHeight(),
					form.getWidth());
			form.append(downloadGauge);
			new Thread(downloadGauge).start();
			workerThread = new Thread(this);
			workerThread.start();
			display.setCurrent(form);
		} catch (Exception err) {
			err.printStackTrace();
		} catch (OutOfMemoryError memErr) {
			memErr.printStackTrace();
		}
	}

	/**
	 * Each branch compares cmd by reference with one of the command fields created in the
	 * constructor.
	 */
	public final void commandAction(Command cmd, Displayable screen) {
		if (cmd == exitCommand) {
			try {
				// Set first so that a worker still downloading or preparing stops at its next
				// check of finished.
				finished = true;
				AppController.exiting = false;
				// deallocate and close each have their own try, so a failing deallocate still lets
				// close run and the static field still gets cleared.
				if (player != null && player.getState() != Player.UNREALIZED) {
					try {
						player.deallocate();
					} catch (Exception deallocErr) {
					}
					try {
						player.close();
					} catch (Exception closeErr) {
					}
					player = null;
				}
				if (returnToPrevious) {
					if (returnScreen != null) {
						display.setCurrent(returnScreen);
					}
				} else {
					display.setCurrent(AppController.chatSession.buddyList.buddyListForm);
					if (AppController.chatSession.linkHandler != null) {
						AppController.chatSession.linkHandler.busy = false;
					}
				}
				if (downloadGauge != null) {
					downloadGauge.stop();
					downloadGauge = null;
				}
				if (progressView != null) {
					progressView.finished = true;
					progressView = null;
				}
				// The references are dropped on exit, so the instance cannot be shown again after
				// this.
				form = null;
				downloadedBytes = null;
				mediaUrl = null;
				archive = null;
				mediaInfo = null;
				source = null;
				if (voiceBox != null) {
					voiceBox.playScreen = null;
				}
			} catch (OutOfMemoryError memErr) {
				memErr.printStackTrace();
			} catch (Exception err) {
				err.printStackTrace();
				host.buddyList.mainListActive = true;
				if (AppController.chatSession.linkHandler != null) {
					AppController.chatSession.linkHandler.busy = false;
				}
				display.setCurrent(AppController.chatSession.buddyList.buddyListForm);
			}
		}
		// Marks the message read, stores it in the archive when notifyAfterDownload is set, and
		// starts a new worker. If no archive is open and extra is "1", one is opened here with
		// capacity 25.
		if (cmd == yesCommand) {
			try {
				display.setCurrent(form);
				Manager.getSupportedContentTypes("http");
				try {
					form.removeCommand(replyCommand);
				} catch (Exception removeErr) {
				}
				if (archive == null && mediaInfo.extra.equals("1")) {
					archive = new RecordCache("VBArchiveIbox", 25);
				}
				mediaInfo.read = true;
				if (AppController.notifyAfterDownload) {
					archive.updateEntry(-1, mediaInfo);
				}
				workerThread = new Thread(this);
				workerThread.start();
			} catch (Exception e) {
				e.printStackTrace();
				host.buddyList.mainListActive = true;
				if (AppController.chatSession.linkHandler != null) {
					AppController.chatSession.linkHandler.busy = false;
				}
				display.setCurrent(AppController.chatSession.buddyList.buddyListForm);
			} catch (OutOfMemoryError memErr) {
				memErr.printStackTrace();
			}
		}
		// The old player is stopped and closed with errors ignored. Then the gauge is rebuilt and
		// finished is cleared so the new worker can pass its checks. If the first run cached the
		// file, mediaUrl is now a file URL and the retry takes the file branch of run().
		if (cmd == retryCommand) {
			try {
				player.stop();
				player.close();
			} catch (Exception closeErr) {
			}
			try {
				display.setCurrent(form);
				Manager.getSupportedContentTypes("http");
				try {
					form.removeCommand(replyCommand);
					form.removeCommand(exitCommand);
				} catch (Exception removeErr) {
				}
				form.deleteAll();
				if (downloadGauge != null) {
					downloadGauge = null;
				}
				downloadGauge = new DownloadGauge(
						Localizer.getString("str_dwnld_vb"), form.getHeight(),
						form.getWidth());
				form.append(downloadGauge);
				display.setCurrent(form);
				new Thread(downloadGauge).start();
				form.addCommand(exitCommand);
				finished = false;
				workerThread = new Thread(this);
				workerThread.start();
			} catch (Exception err) {
				err.printStackTrace();
				host.buddyList.mainListActive = true;
				if (AppController.chatSession.linkHandler != null) {
					AppController.chatSession.linkHandler.busy = false;
				}
				display.setCurrent(AppController.chatSession.buddyList.buddyListForm);
			} catch (OutOfMemoryError memErr) {
				memErr.printStackTrace();
			}
		}
		// source is expected to be "name@domain" and is split at the last '@', so "user@host"
		// becomes "user" and "host". Without an '@', lastIndexOf returns -1, substring(0, -1)
		// throws, and the exception is only printed.
		if (cmd == replyCommand) {
			try {
				if (player != null) {
					player.deallocate();
				}
			} catch (Exception deallocErr) {
			}
			try {
				if (player != null) {
					player.close();
				}
				player = null;
			} catch (Exception closeErr) {
			} catch (OutOfMemoryError memErr) {
				memErr.printStackTrace();
			}
			try {
				int at = source.lastIndexOf('@');
				new VoiceMessageScreen(midlet, AppController.chatSession.buddyList,
						new ImContact(source.substring(0, at), source.substring(at + 1)), source);
			} catch (Exception err) {
				err.printStackTrace();
			} catch (OutOfMemoryError memErr) {
				memErr.printStackTrace();
			}
		}
		// Releases the link handler and returns to the buddy list form.
		if (cmd == noCommand) {
			try {
				if (AppController.chatSession.linkHandler != null) {
					AppController.chatSession.linkHandler.busy = false;
				}
				AppController.chatSession.buddyList.mainListActive = true;
				display.setCurrent(AppController.chatSession.buddyList.buddyListForm);
			} catch (Exception e) {
				e.printStackTrace();
				AppController.chatSession.buddyList.mainListActive = true;
				if (AppController.chatSession.linkHandler != null) {
					AppController.chatSession.linkHandler.busy = false;
				}
				display.setCurrent(AppController.chatSession.buddyList.buddyListForm);
			} catch (OutOfMemoryError memErr) {
				memErr.printStackTrace();
			}
		}
	}

	/**
	 * Runs on the worker thread after the player is prefetched. It swaps the gauge for the
	 * progress item, starts the player and then starts the progress display.
	 */
	private void startPlayback() {
		try {
			// The gauge is stopped before the finished check, so a cancelled run still ends the
			// gauge animation.
			if (downloadGauge != null) {
				downloadGauge.stop();
				downloadGauge = null;
			}
			if (finished) {
				return;
			}
			try {
				if (player != null) {
					if (player.getDuration() != Player.TIME_UNKNOWN) {
						// getDuration reports microseconds, so dividing by 1000 gives
						// milliseconds: 7500000 becomes 7500. A value beyond int range makes
						// parseInt throw, and the inner catch then marks the screen finished and
						// offers retry. With no player, playbackTimeout keeps its previous value.
						durationMillis = player.getDuration() / 1000;
						playbackTimeout = Integer.parseInt(Long
								.toString(durationMillis));
					} else {
						playbackTimeout = 20000;
					}
				}
				// An existing progress item is reused, so its timeout is only set when it is first
				// created.
				if (progressView == null) {
					progressView = new PlayProgressItem(form.getWidth(),
							form.getHeight(), playbackTimeout);
				}
				try {
					form.deleteAll();
					form.removeCommand(retryCommand);
				} catch (Exception removeErr) {
				}
				form.append(progressView);
				form.addCommand(exitCommand);
				display.setCurrent(form);
				if (player != null && !finished) {
					player.start();
				}
				if (progressView != null) {
					progressView.runProgress();
				}
			} catch (Exception e) {
				e.printStackTrace();
				finished = true;
				if (downloadGauge != null) {
					downloadGauge.stop();
				}
				form.addCommand(retryCommand);
			} catch (OutOfMemoryError memErr) {
				progressView.finished = true;
				progressView = null;
			}
		} catch (Exception err) {
			try {
				if (player != null && player.getState() != Player.UNREALIZED) {
					player.stop();
					player.close();
				}
				form.addCommand(retryCommand);
			} catch (OutOfMemoryError memErr) {
				player = null;
			} catch (Exception closeErr) {
				closeErr.printStackTrace();
			}
			err.printStackTrace();
		}
	}

	/**
	 * synchronized on the instance, so workers started by the constructor, yes and retry run one
	 * after another and never together.
	 */
	public final synchronized void run() {
		if (finished) {
			return;
		}
		try {
			// Remote message: cacheRemoteFile returns either a local file URL or the same http
			// URL, and mediaUrl takes that result.
			if (mediaUrl.startsWith("http", 0)) {
				mediaUrl = cacheRemoteFile(mediaUrl, source);
				// The record is updated only when a local copy was made. With a voice box, the box
				// gets the new URL; without one, the archive gets it, if one is open. Either way,
				// playback then goes through preparePlayer(true).
				if (mediaUrl.startsWith("http") || voiceBox == null) {
					if (voiceBox == null && archive != null && !mediaUrl.startsWith("http")) {
						mediaInfo.url = mediaUrl;
						archive.updateEntry(-1, mediaInfo);
					}
				} else {
					mediaInfo.url = mediaUrl;
					voiceBox.updateMessage(mediaInfo);
				}
				preparePlayer(true);
				return;
			}
			// A local file URL goes straight to the player without any download.
			if (mediaUrl.startsWith("file")) {
				if (retried) {
					retried = false;
				}
				preparePlayer(false);
				return;
			}
			// A URL that is neither http nor file is not played. The link handler is released, and
			// the buddy lists refresh after a 3 second wait.
			AppController.chatSession.buddyList.mainListActive = true;
			if (AppController.chatSession.linkHandler != null) {
				AppController.chatSession.linkHandler.busy = false;
			}
			Thread.sleep(3000);
			host.buddyList.refreshBuddyLists();
		} catch (Exception e) {
			e.printStackTrace();
			try {
				Thread.sleep(3000);
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			}
		} catch (OutOfMemoryError memErr) {
			memErr.printStackTrace();
			try {
				Thread.sleep(3000);
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			}
			finished = true;
		}
	}

	/**
	 * Creates the player for mediaUrl; isRemote is true for the http path in run(). Players are
	 * created in the order create, add listener, realize, prefetch, then startPlayback, because
	 * MMAPI needs realize before prefetch and the duration is read after prefetch.
	 */
	private void preparePlayer(boolean isRemote) {
		if (finished) {
			return;
		}
		try {
			if (isRemote) {
				// With file access, the player is created from mediaUrl directly, whether that is
				// the cached file URL or the http URL.
				if (AppController.fileAccessAllowed && AppController.fileConnectionAvailable) {
					if (player != null) {
						player.close();
						player = null;
					}
					player = Manager.createPlayer(mediaUrl);
				} else {
					// Without file access, the message is fetched here with an HTTP GET.
					DataInputStream rawStream = null;
					String contentType = "audio/amr";
					ByteArrayInputStream byteStream = null;
					HttpConnection httpConn = (HttpConnection) Connector.open(
							mediaUrl, Connector.READ_WRITE);
					httpConn.setRequestMethod("GET");
					{
						if (httpConn.getResponseCode() == HttpConnection.HTTP_OK) {
							rawStream = httpConn.openDataInputStream();
						}
						if (rawStream != null) {
							long length = httpConn.getLength();
							byte[] data;
							// A known Content-Length is read in one readFully; an unknown length
							// (-1) is read byte by byte until end of stream.
							if (length != -1) {
								data = new byte[(int) length];
								rawStream.readFully(data);
							} else {
								ByteArrayOutputStream bos = new ByteArrayOutputStream();
								int ch;
								while ((ch = rawStream.read()) != -1) {
									bos.write(ch);
								}
								data = bos.toByteArray();
							}
							byteStream = new ByteArrayInputStream(data);
							contentType = httpConn.getHeaderField("Content-Type");
							// the reported type is used as it is
							if (contentType.equals("audio/x-wav")) {
							} else if (contentType.equals("audio/wav")) {
							} else if (contentType.equals("audio/amr")
									|| contentType.equals("audio/AMR")
									|| contentType.equals("audio/amr-nb")) {
							} else if (contentType.equals("audio/mpeg")) {
							} else if (contentType.equals("audio/aac")) {
							} else if (contentType.equals("audio/amr-wb")) {
							} else {
							}
							try {
								if (rawStream != null) {
									rawStream.close();
								}
								if (httpConn != null) {
									httpConn.close();
								}
								// the buffered copy is dropped, so the player opens the URL itself
								byteStream = null;
							} catch (Exception closeErr) {
							}
						}
						// Any earlier shared player is closed before it is replaced.
						if (player != null) {
							player.close();
							player = null;
						}
						if (byteStream != null) {
							player = Manager.createPlayer(byteStream,
									contentType);
						} else {
							player = Manager.createPlayer(mediaUrl);
						}
					}
				}
				// Registering this listener routes END_OF_MEDIA to playerUpdate.
				player.addPlayerListener(this);
			} else {
				// For a file URL, a creation failure is only followed by a 3 second pause.
				try {
					player = Manager.createPlayer(mediaUrl);
					player.addPlayerListener(this);
				} catch (Exception createErr) {
					Thread.sleep(3000);
				}
			}
		} catch (OutOfMemoryError memErr) {
			if (player != null && player.getState() != Player.UNREALIZED) {
				player.close();
			}
			player = null;
		} catch (Exception e) {
			e.printStackTrace();
			if (player != null && player.getState() != Player.UNREALIZED) {
				player.close();
			}
			player = null;
			if (AppController.chatSession.linkHandler != null) {
				AppController.chatSession.linkHandler.busy = false;
			}
			AppController.chatSession.buddyList.mainListActive = true;
			AppController.chatSession.buddyList.refreshBuddyLists();
			e.printStackTrace();
		}
		// Runs only when a player exists and the screen has not been closed meanwhile.
		if (player != null) {
			try {
				if (!finished) {
					player.realize();
					player.prefetch();
					startPlayback();
				}
			} catch (OutOfMemoryError memErr) {
				if (player != null && player.getState() != Player.UNREALIZED) {
					player.close();
				}
				player = null;
			} catch (Exception e) {
				if (player != null && player.getState() != Player.UNREALIZED) {
					player.close();
				}
				if (downloadGauge != null) {
					downloadGauge.setMessage(Localizer.getString("err_plyr_init"));
					downloadGauge.stop();
				}
				if (AppController.chatSession.linkHandler != null) {
					AppController.chatSession.linkHandler.busy = false;
				}
				AppController.chatSession.buddyList.mainListActive = true;
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only END_OF_MEDIA is handled: the player is released, the screen is marked finished, and the
	 * progress item and gauge are stopped. eventType is compared by identity with the
	 * PlayerListener constant.
	 */
	public final void playerUpdate(Player eventPlayer, String eventType,
			Object eventData) {
		try {
			if (eventType == PlayerListener.END_OF_MEDIA) {
				if (eventPlayer != null
						&& eventPlayer.getState() != Player.UNREALIZED) {
					try {
						eventPlayer.deallocate();
					} catch (Exception deallocErr) {
					}
					try {
						eventPlayer.close();
						if (audioStream != null) {
							audioStream.close();
							audioStream = null;
						}
					} catch (Exception closeErr) {
					}
					// Clears only the parameter, so the static player field still refers to the
					// closed player until exit or the next preparePlayer replaces it.
					eventPlayer = null;
				}
				finished = true;
				if (showReply) {
					form.addCommand(replyCommand);
				}
				display.setCurrent(form);
				if (progressView != null) {
					progressView.finished = true;
					// The completion text is set on the item before this screen drops its
					// reference.
					progressView.statusText = Localizer.getString("str_play_completed");
					progressView = null;
				}
				if (downloadGauge != null) {
					downloadGauge.stop();
					downloadGauge = null;
				}
			}
		} catch (OutOfMemoryError memErr) {
			eventPlayer.deallocate();
			eventPlayer.close();
			if (downloadGauge != null) {
				downloadGauge.stop();
				downloadGauge = null;
			}
			if (progressView != null) {
				progressView.finished = true;
				progressView = null;
			}
		} catch (Exception err) {
			eventPlayer.deallocate();
			eventPlayer.close();
			if (downloadGauge != null) {
				downloadGauge.stop();
				downloadGauge = null;
			}
			if (progressView != null) {
				progressView.finished = true;
				progressView = null;
			}
			err.printStackTrace();
		}
	}

	/**
	 * Returns a local file URL when the message was downloaded and written to a new file, and the
	 * given url in every other case, so the caller can tell success by whether the result still
	 * starts with "http".
	 */
	private String cacheRemoteFile(String url, String source) {
		// The exiting flag is used once: it is cleared here and this call skips caching.
		if (AppController.exiting) {
			AppController.exiting = false;
			return url;
		}
		String resultUrl = null;
		try {
			if (!AppController.fileConnectionAvailable) {
				downloadedBytes = null;
				return url;
			}
			if (!AppController.fileAccessAllowed) {
				return url;
			}
			if (AppController.fileAccessAllowed) {
				// Refreshes dateCompact and timeCompact, which become part of the file name.
				AppController.updateDateText();
				AppController.updateTimeText();
				if (finished) {
					return url;
				}
				AudioDownloader audio = new AudioDownloader(url, source, false);
				downloadedBytes = audio.download();
				// A failed download leaves the caller with the remote URL, so it is streamed
				// instead.
				if (downloadedBytes == null) {
					return url;
				}
				if (audio.done && audio.data != null) {
					if (AppController.fileRootUrl == null) {
						return url;
					}
					if (!isPlainFileName(source)) {
						return url;
					}
					// Name is root + source + "_" + date + time + extension, so root R, source
					// "u1", date d, time t and extension ".amr" give R + "u1_" + d + t + ".amr".
					resultUrl = new StringBuffer()
							.append(AppController.fileRootUrl)
							.append(source).append("_")
							.append(AppController.dateCompact)
							.append(AppController.timeCompact)
							.append(audio.extension).toString();
					try {
						FileConnection file = (FileConnection) Connector.open(
								resultUrl, Connector.READ_WRITE);
						// The bytes are written only when the file does not exist yet. An existing
						// file is left as it is, and its URL is still returned.
						if (!file.exists()) {
							file.create();
							OutputStream out = file.openOutputStream();
							if (out != null) {
								out.write(downloadedBytes);
								out.flush();
							}
							out.close();
							file.close();
						}
					} catch (IOException e) {
						resultUrl = url;
					} catch (Exception err) {
						resultUrl = url;
						return url;
					}
					if (resultUrl == null) {
						return url;
					}
					return resultUrl;
				}
			}
		} catch (OutOfMemoryError memErr) {
			memErr.printStackTrace();
		} catch (Exception err) {
			err.printStackTrace();
			return url;
		}
		return url;
	}

	/**
	 * Rejects names holding '/', '\\' or '%', so the sender part cannot add path segments or
	 * escapes to the file URL; "a/b" gives false and "bob" gives true. A null name is accepted.
	 */
	private static boolean isPlainFileName(String name) {
		if (name == null) {
			return true;
		}
		return name.indexOf('/') == -1 && name.indexOf('\\') == -1
				&& name.indexOf('%') == -1;
	}
}

/*
 * Assembles XML-style IM notice strings by plain concatenation. Each builder nests an inner
 * message inside an outer one that names the type, command, module, requestor, recipients and
 * store-and-forward flag. Arguments are inserted verbatim, and recipients are spliced between the
 * recipient tags as given, so callers supply that inner markup themselves.
 */
package unnamed;

/**
 * Builds IM protocol messages.
 * 
 */
public final class MessageBuilder {

	// /////////////////
	// Public methods
	// /////////////////

	public static String buildVoiceBombMessage(String sender,
			String destination, String link, String fileName) {
		// Starts as null so that a failure during assembly prints the stack trace and returns
		// null.
		String message = null;
		try {
			message = "<message>";
			message += "<type>notice</type>";
			message += "<command>instantMessage</command>";
			message += "<module>IM</module>";
			message += "<requestor>" + sender + "</requestor>";
			message += "<recipients>";
			// destination is inserted as ready-made recipient markup; nothing wraps or checks it.
			message += destination;
			message += "</recipients>";
			message += "<storeAndForward>"
					+ "true"
					+ "</storeAndForward>";
			message += "<message>";
			message += "<type>notice</type>";
			message += "<command>instantMessage</command>";
			// The body is HTML written with &lt; and &gt; entities so it sits inside the element
			// as text. It starts with a vb prefix and embeds sender and fileName into a one-cell
			// table with a link.
			message += "<instantMessage>"
					+ "vb&lt;table width=\"600\" border=\"1\"&gt;&lt;tr bgcolor=\"#0053E1\"&gt;&lt;td height=\"30\"&gt;&lt;font face=\"arial\" size=3 color=\"#FFFFFF\"&gt;ChatApp Mobile User,"
					+ "&lt;b&gt;&lt;em&gt;" + sender
					+ "&lt;/em&gt;&lt;/b&gt;,has sent you a Voice-Bomb, &lt;b&gt; &lt;a target='_blank' href=\""
					+ fileName + "\"&gt;&lt;font color=\"#FFFFFF\"&gt;"
					+ "click here to listen" + "&lt;/font&gt;&lt;/a&gt;&lt;b&gt;"
					+ "&lt;/font&gt;&lt;/td&gt;&lt;/tr&gt;&lt;/table&gt;"
					+ "</instantMessage>";
			// The session id is the sender followed by _30, the same scheme used by every builder
			// here.
			message += "<sessionID>" + sender + "_30" + "</sessionID>";
			// Only this builder adds link and isvoicebomb elements after the session id, and it
			// uses recipients rather than external_recipients.
			message += "<link>" + link + "</link>";
			message += "<isvoicebomb>" + "true" + "</isvoicebomb>";
			message += "</message>";
			message += "</message>";
		} catch (Exception e) {
			e.printStackTrace();
		}

		return message;
	}

	/**
	 * Newline-separated variant for external recipients; the link appears as plain text in the
	 * message body instead of in its own element.
	 */
	public static String buildVoiceBombNotice(String fromUserId,
			String recipients, String link) {

		String message = "<message>\n";
		message += "<type>notice</type>\n";
		message += "<command>instantMessage</command>" + "\n";
		message += "<module>IM</module>\n";
		message += "<requestor>" + fromUserId + "</requestor>" + "\n";
		message += "<external_recipients>" + "\n";
		message += recipients;
		message += "</external_recipients>" + "\n";
		message += "<storeAndForward>" + "true" + "</storeAndForward>" + "\n";
		message += "<message>\n";
		message += "<type>notice</type>\n";
		message += "<command>instantMessage</command>" + "\n";
		message += "<instantMessage>" + "ChatApp Mobile user " + "\" "
				+ fromUserId + "\" has sent you a voice bomb. ";

		message += " Click on the link to listen " + link
				+ " </instantMessage>" + "\n";
		message += "<sessionID>" + fromUserId + "_30" + "</sessionID>"
				+ "\n";
		message += "</message>" + "\n";
		message += "</message>" + "\n";

		return message;
	}

	/**
	 * Same envelope as buildVoiceBombNotice, but the body is a fixed download invitation that
	 * takes nothing from the caller except sender and recipients.
	 */
	public static String buildInviteMessage(String from, String recipients) {
		String message = "<message>\n";
		message = message + "<type>notice</type>\n";
		message = message + "<command>instantMessage</command>" + "\n";
		message = message + "<module>IM</module>\n";
		message = message + "<requestor>" + from + "</requestor>" + "\n";
		message = message + "<external_recipients>" + "\n";
		message = message + recipients;
		message = message + "</external_recipients>" + "\n";
		message = message + "<storeAndForward>" + "true"
				+ "</storeAndForward>" + "\n";
		message = message + "<message>\n";
		message = message + "<type>notice</type>\n";
		message = message + "<command>instantMessage</command>" + "\n";
		message = message + "<instantMessage>";
		message = message + "download ChatApp Mobile from http://www.chatapp.example/mobile.php";
		message = message + " </instantMessage>" + "\n";
		message = message + "<sessionID>" + from
				+ "_30" + "</sessionID>" + "\n";
		message = message + "</message>" + "\n";
		message = message + "</message>" + "\n";
		return message;
	}

}

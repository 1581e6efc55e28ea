package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends one or multiple SMS messages asynchronously.
 * Provides prefixing and UI callbacks for status reporting.
 */
public final class SmsSender implements Runnable {

    private String address;
    private String messageText;
    private String[] addresses;

    public boolean multipleRecipients = false;

    public MessageConnection connection = null; // Outgoing SMS connection
    public boolean sent = false;                // Set to true after every message was sent
    public boolean rawMessage = false;          // If true, sends raw text without prefix

    /**
     * Sends a single SMS message to one recipient.
     *
     * @param addressArg Destination phone number
     * @param messageArg Message body
     */
    public final void sendTo(String addressArg, String messageArg) {
        sent = false;
        multipleRecipients = false;

        try {
            // Store message details for sending later
            address = addressArg;
            messageText = messageArg;

            if (address != null && address != "") {
                new Thread(this).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the same SMS message to multiple recipients.
     *
     * @param addressesArg List of destination phone numbers
     * @param messageArg   Message body
     */
    public final void sendToAll(String[] addressesArg, String messageArg) {
        sent = false;
        multipleRecipients = true;

        try {
            addresses = addressesArg;
            messageText = messageArg;

            if (addresses != null) {
                new Thread(this).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Executes SMS sending off the main UI thread.
     * After finishing, triggers callback to update UI if needed.
     */
    public final void run() {
        boolean failed = false;
        if (!multipleRecipients) {

            // Single-recipient send
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            try {
                connection = (MessageConnection) Connector.open(
                    "sms://" + address + ":" + 50000
                );
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                String finalMessage;

                // If not raw, prepend human-readable prefix
                if (!rawMessage) {
                    finalMessage = Localizer.getString("str_vb_from") + "Link:\n" + messageText;
                } else {
                    finalMessage = messageText;
                }

                TextMessage msg =
                    (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);

                msg.setAddress("sms://" + address + ":" + 50000);
                msg.setPayloadText(finalMessage);

                connection.send(msg);

                Thread.sleep(1000L);
            } catch (Exception e) {
                failed = true;
                e.printStackTrace();
            }

            try {
                connection.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            // Bulk SMS sending
            for (int i = 0; i < addresses.length; ++i) {

                if (addresses[i] != null && !addresses[i].equals("")) {
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    try {
                        connection = (MessageConnection) Connector.open(
                            "sms://" + addresses[i] + ":" + 50000
                        );
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        String finalMessage;

                        if (!rawMessage) {
                            finalMessage = Localizer.getString("str_vb_from") + "Link:\n" + messageText;
                        } else {
                            finalMessage = messageText;
                        }

                        TextMessage msg =
                            (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);

                        msg.setAddress("sms://" + addresses[i] + ":" + 50000);
                        msg.setPayloadText(finalMessage);

                        connection.send(msg);

                        Thread.sleep(1000L);
                    } catch (Exception e) {
                        failed = true;
                        e.printStackTrace();
                    }

                    try {
                        connection.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Update UI with invitation status if needed
        if (AppController.chatSession.buddyList.inviteProgress != null) {
            AppController.chatSession.buddyList.inviteProgress
                .setMessage(Localizer.getString(failed ? "str_failed" : "str_invtn_sent"));
        }

        sent = !failed; // Mark operation complete
    }
}

package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Fetches one voice-message file with an HTTP GET. After a successful download() done is true,
 * data holds the bytes, and extension the file extension that the reply's Content-Type names.
 */
public final class AudioDownloader {
    public boolean done = false;

    public byte[] data = null;

    public String extension = "";

    private String url;

    /**
     * The sender and the flag do not change the request: callers build the file name themselves,
     * and pass true only when the bytes will not be written to a file.
     */
    public AudioDownloader(String url, String sender, boolean memoryOnly) {
        this.url = url;
    }

    /**
     * Reads the body by Content-Length, or to the end when no length is given. Returns the bytes,
     * or null when the status is not 200 or anything fails.
     */
    public final byte[] download() {
        HttpConnection connection = null;
        DataInputStream input = null;
        try {
            connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
            connection.setRequestMethod(HttpConnection.GET);
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                return null;
            }
            input = connection.openDataInputStream();
            long length = connection.getLength();
            byte[] bytes;
            if (length != -1) {
                bytes = new byte[(int) length];
                input.readFully(bytes);
            } else {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                int ch;
                while ((ch = input.read()) != -1) {
                    buffer.write(ch);
                }
                bytes = buffer.toByteArray();
            }
            extension = extensionFor(connection.getType());
            data = bytes;
            done = true;
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The same table as VbSender uses for uploads. An unknown or missing type falls back to the
     * URL's own suffix, or to no extension.
     */
    private String extensionFor(String type) {
        if (type != null) {
            int parameters = type.indexOf(';');
            if (parameters >= 0) {
                type = type.substring(0, parameters);
            }
            type = type.trim();
            if (type.equals("audio/x-wav") || type.equals("audio/wav")) {
                return ".wav";
            }
            if (type.equals("audio/amr") || type.equals("audio/AMR") || type.equals("audio/amr-nb")) {
                return ".amr";
            }
            if (type.equals("audio/mpeg")) {
                return ".mp3";
            }
            if (type.equals("audio/aac")) {
                return ".aac";
            }
            if (type.equals("audio/amr-wb")) {
                return ".amr-wb";
            }
        }
        int dot = url.lastIndexOf('.');
        if (dot > url.lastIndexOf('/') && url.indexOf('?', dot) < 0) {
            return url.substring(dot);
        }
        return "";
    }
}

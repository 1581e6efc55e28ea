/*
 * Performs one HTTP request, either on its own thread through start and run or inline through
 * send. The constructor stores the URL, method and body, and setHeaders can add Content-Type,
 * Content-Length and Connection headers. send opens the connection and writes the body, and on a
 * 200 reply it reads the whole reply into response. Any other status goes through retry, which
 * closes the connection and calls send again. When run finishes, done is true, and if a callback
 * queue was given the request is passed to TaskQueue.removeFromQueue.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpRequest implements Runnable {
    private String url = null;

    private byte[] body;

    /**
     * Kept in a field so that retry and the error path can close it; it is set back to null once
     * closed.
     */
    private HttpConnection connection = null;

    /**
     * Stays null unless a 200 reply is read, and is set to null again when the last retry fails.
     */
    public String response = null;

    private DataOutputStream outputStream = null;

    private InputStream inputStream = null;

    private String method = null;

    private String contentType = null;

    private String contentLength = null;

    private String connectionHeader = null;

    private StringBuffer responseBuffer = null;

    /**
     * Only incremented, never reset, so one request object allows two resends over its whole life.
     */
    private int retryCount = 0;

    public TaskQueue callback;

    /**
     * Set by run once send returns, whether the request succeeded or failed.
     */
    public boolean done = false;

    /**
     * Incremented once by each constructor.
     */
    public static int activeCount = 0;

    public HttpRequest(TaskQueue callback, final String url, final String method, final byte[] body) {
        this.url = url;
        this.method = method;
        this.body = body;
        this.callback = callback;
        HttpRequest.activeCount++;
    }

    public HttpRequest(final String url, final String method, final byte[] body) {
        this.url = url;
        this.method = method;
        this.body = body;
        this.callback = null;
        HttpRequest.activeCount++;
    }

    /**
     * With callback cleared, a later run skips TaskQueue.removeFromQueue, and with body cleared,
     * send writes no request body.
     */
    public final void clearBody() {
        this.body = null;
        this.callback = null;
    }

    public final void start() {
        new Thread(this).start();
    }

    /**
     * send runs to completion first, so done and the queue removal happen only after the reply has
     * been read or every attempt has failed.
     */
    public final void run() {

        this.send();
        this.done = true;
        try {
            if (this.callback != null) {
                TaskQueue.removeFromQueue(this);
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    public final void send() {
        try {
            // Every call, including each resend from retry, opens a fresh connection from the
            // stored URL.
            this.connection = (HttpConnection) Connector.open(this.url, Connector.READ_WRITE);
            if (this.connection == null) {
                return;
            }
            this.connection.setRequestMethod(this.method);
            if (this.contentType != null) {
                this.connection.setRequestProperty("Content-Type", this.contentType);
            }

            if (this.contentLength != null) {
                this.connection.setRequestProperty("Content-Length", this.contentLength);
            }

            if (this.connectionHeader != null) {
                this.connection.setRequestProperty("Connection", this.connectionHeader);
            }

            // A null body opens no output stream, while an empty array opens one and writes zero
            // bytes.
            if (this.body != null) {
                this.outputStream = this.connection.openDataOutputStream();
                this.outputStream.write(this.body);
            }

            try {
                if (this.outputStream != null) {
                    this.outputStream.close();
                }
            } catch (final Exception e) {
                e.printStackTrace();
                return;
            }

            // Any status other than 200 counts as a failure and is retried, including 201 or 204.
            if (this.connection.getResponseCode() != HttpConnection.HTTP_OK) {
                this.retry();
            } else {
                try {
                    this.inputStream = this.connection.openInputStream();
                } catch (final Exception e) {
                    e.printStackTrace();
                }

                if (this.inputStream != null) {
                    this.responseBuffer = new StringBuffer();
                    // getLength returns -1 when the length is unknown, and the stream is then read
                    // to its end; otherwise exactly that many read calls are made, so a length of
                    // 5 reads five bytes.
                    final long length = this.connection.getLength();
                    int i = 0;
                    try {
                        if (length != -1L) {
                            for (long n = 0L; n < length; ++n) {
                                if ((i = this.inputStream.read()) != -1) {
                                    // Each byte value from 0 to 255 becomes one char of the same
                                    // value, so multi-byte encodings are not joined into single
                                    // characters.
                                    this.responseBuffer.append((char) i);
                                }
                            }
                        } else {
                            while ((i = this.inputStream.read()) != -1) {
                                this.responseBuffer.append((char) i);
                            }
                        }
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }

                    if (this.responseBuffer != null) {
                        this.response = this.responseBuffer.toString();
                    }
                    this.responseBuffer = null;
                    try {
                        if (this.inputStream != null) {
                            this.inputStream.close();
                            this.inputStream = null;
                        }
                    } catch (final Exception ex) {
                    }
                }
            }

            try {
                this.connection.close();
                this.connection = null;
            } catch (final Exception ex) {
            }
        } catch (final Exception e) {
            // Failures before or while sending end here; response keeps its earlier value, which
            // is null unless a reply was read.
            e.printStackTrace();
            if (this.connection != null) {
                try {
                    if (this.inputStream != null) {
                        this.inputStream.close();
                    }
                    this.inputStream = null;
                    this.connection.close();
                    this.connection = null;
                } catch (final IOException ex) {
                    this.connection = null;
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Takes effect only if called before send; a null argument leaves that header unset.
     */
    public final void setHeaders(final String type, final String len, final String connection) {
        this.contentType = type;
        this.contentLength = len;
        this.connectionHeader = connection;
    }

    /**
     * Closes the connection after a non-OK response and resends, at most twice.
     */
    private void retry() {
        // A resend happens only while a connection is open; with retryCount below 2 there are at
        // most three attempts, and after a third non-200 reply response becomes null.
        if (this.connection != null) {
            try {
                this.connection.close();
                this.connection = null;
            } catch (final IOException ex) {
                this.connection = null;
                ex.printStackTrace();
            }
            if (this.retryCount < 2) {
                ++this.retryCount;
                this.send();
            } else {
                this.response = null;
            }
        }
    }
}

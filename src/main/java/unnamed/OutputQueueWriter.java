/*
 * Sends byte payloads to a stream on its own thread, in the order they were queued. Producers call
 * enqueue, which adds a ByteBuffer under the queue lock, and run takes the head under the same
 * lock, then writes and flushes its data. writeNext performs one such step on the caller's thread
 * from the same queue, so each payload is removed and written only once, whichever path takes it.
 * After close, enqueue refuses data and the run loop ends.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public final class OutputQueueWriter extends Thread {

    private OutputStream out;

    /**
     * Pending ByteBuffer objects, oldest first. The same object is also the lock that guards
     * closed.
     */
    public Vector queue = new Vector();

    private boolean closed = false;

    public ChatSession owner;

    public OutputQueueWriter(OutputStream stream, ChatSession owner) {
        this.out = stream;
        this.owner = owner;
    }

    /**
     * Returns false once the writer is closed, so the caller learns that the data was dropped.
     */
    public final boolean enqueue(ByteBuffer data) {
        boolean accepted = false;
        synchronized (this.queue) {
            if (!this.closed) {
                this.queue.addElement(data);
                accepted = true;
            }
            this.queue.notify();
        }
        return accepted;
    }

    /**
     * Ends the writer when its session ends: run() stops and closes the stream, and enqueue
     * refuses data from then on.
     */
    public final void close() {
        synchronized (this.queue) {
            this.closed = true;
        }
    }

    /**
     * Polls every 50 ms while the queue is empty. The head is removed under the lock, but written
     * outside it, so a slow write never blocks enqueue. An IOException sets the owner's state to 9
     * and closes the writer, which ends the loop and closes the stream.
     */
    public final void run() {
        while (!this.closed) {
            try {
                byte[] payload = null;
                synchronized (this.queue) {
                    if (this.queue.size() > 0) {
                        ByteBuffer next = (ByteBuffer) this.queue.elementAt(0);
                        payload = next.data;
                        this.queue.removeElementAt(0);
                    }
                    this.queue.notify();
                }
                if (payload != null) {
                    try {
                        // With a null stream, dequeued payloads are discarded without being
                        // written.
                        if (this.out != null) {
                            try {
                                this.out.write(payload);
                            } catch (IOException writeErr) {
                                this.owner.state = 9;
                                this.close();
                                break;
                            }
                            this.out.flush();
                        }
                    } catch (Exception writeErr) {
                        writeErr.printStackTrace();
                    }
                } else {
                    Thread.sleep(50L);
                }
            } catch (Exception writeErr) {
                writeErr.printStackTrace();
            }
        }
        try {
            this.out.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Writes at most one queued payload on the calling thread. Returns true when the queue was
     * empty or the write succeeded, and false when the write throws IOException. Unlike run, it
     * leaves the owner's state and the closed flag as they are.
     */
    public final boolean writeNext() {
        try {
            byte[] payload = null;
            synchronized (this.queue) {
                if (this.queue.size() > 0) {
                    ByteBuffer next = (ByteBuffer) this.queue.elementAt(0);
                    payload = next.data;
                    this.queue.removeElementAt(0);
                }
                this.queue.notify();
            }
            if (payload != null) {
                try {
                    if (this.out != null) {
                        try {
                            this.out.write(payload);
                        } catch (IOException writeErr) {
                            return false;
                        }
                        this.out.flush();
                    }
                } catch (Exception writeErr) {
                    writeErr.printStackTrace();
                }
            }
            return true;
        } catch (Exception writeErr) {
            return false;
        }
    }
}

/*
 * Adds, counts and removes HttpRequest objects in the shared AppController.pendingUploads Vector,
 * each method holding that Vector's monitor so threads waiting on it see consistent contents.
 */
package unnamed;

public final class TaskQueue {
    /**
     * Every access to AppController.pendingUploads locks on that Vector. The notify wakes one thread
     * waiting on it for new work.
     */
    public static void addToQueue(HttpRequest request) {
        synchronized(AppController.pendingUploads) {
            AppController.pendingUploads.addElement(request);
            AppController.pendingUploads.notify();
        }
    }

    /**
     * The count is a snapshot and can change once the lock is released.
     */
    public static int queueSize() {
        int size = 0;

        synchronized (AppController.pendingUploads) {
            size = AppController.pendingUploads.size();
        }

        return size;
    }

    /**
     * Matches by reference and removes the first match only; notify runs even when nothing was
     * removed.
     */
    public static void removeFromQueue(HttpRequest request) {
        synchronized(AppController.pendingUploads) {
            int index = 0;

            try {
                while(true) {
                    if (index >= AppController.pendingUploads.size()) {
                        break;
                    }

                    if (AppController.pendingUploads.elementAt(index) == request) {
                        AppController.pendingUploads.removeElementAt(index);
                        break;
                    }

                    ++index;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            AppController.pendingUploads.notify();
        }
    }
}

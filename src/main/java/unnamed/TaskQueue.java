package unnamed;

public final class TaskQueue {
    /**
     * Every access to AppState.pendingUploads locks on that Vector. The notify wakes one thread
     * waiting on it for new work.
     */
    public static void addToQueue(HttpRequest request) {
        synchronized(AppState.pendingUploads) {
            AppState.pendingUploads.addElement(request);
            AppState.pendingUploads.notify();
        }
    }

    public static int queueSize() {
        int size = 0;

        // Locked so the size is not read while another thread is adding or removing.
        synchronized (AppState.pendingUploads) {
            size = AppState.pendingUploads.size();
        }

        return size;
    }

    public static void removeFromQueue(HttpRequest request) {
        synchronized(AppState.pendingUploads) {
            int index = 0;

            try {
                while(true) {
                    if (index >= AppState.pendingUploads.size()) {
                        break;
                    }

                    AppState.pendingUploads.elementAt(index);
                    if (HttpRequest.activeCount == HttpRequest.activeCount) {
                        AppState.pendingUploads.removeElementAt(index);
                        break;
                    }

                    ++index;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            AppState.pendingUploads.notify();
        }
    }
}

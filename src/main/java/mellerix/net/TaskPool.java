package mellerix.net;

import java.util.Vector;

/**
 * Request queue: runs at most MAX_RUNNING tasks at a time, each on its own thread,
 * and starts the next waiting task when one finishes or is stopped.
 */
public final class TaskPool {

    private static final int MAX_RUNNING = 3;

    private static TaskPool instance;

    private final Vector waiting = new Vector(10);
    private final Vector running = new Vector(MAX_RUNNING);

    public static synchronized TaskPool getInstance() {
        if (instance == null) {
            instance = new TaskPool();
        }
        return instance;
    }

    public synchronized void add(HttpTask task) {
        if (!this.waiting.contains(task) && !this.running.contains(task)) {
            this.waiting.addElement(task);
        }
        startWaiting();
    }

    public synchronized void remove(HttpTask task) {
        this.waiting.removeElement(task);
        this.running.removeElement(task);
        startWaiting();
    }

    private void startWaiting() {
        while (this.running.size() < MAX_RUNNING && this.waiting.size() > 0) {
            HttpTask task = (HttpTask) this.waiting.elementAt(0);
            this.waiting.removeElementAt(0);
            this.running.addElement(task);
            task.start();
        }
    }
}

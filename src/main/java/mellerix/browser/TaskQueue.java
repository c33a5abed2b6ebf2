/*
 * Runs posted callbacks one at a time, in posting order, on a single worker thread started by the
 * constructor. post wakes the worker; stop drops pending callbacks and ends the worker after any
 * callback in progress. A Throwable from a callback is swallowed so later ones still run.
 */
package mellerix.browser;

import java.util.Vector;

public class TaskQueue implements Runnable {
    private final Vector tasks = new Vector(4);
    private boolean running = true;

    public TaskQueue() {
        new Thread(this).start();
    }

    public synchronized void post(Callback task) {
        tasks.addElement(task);
        notify();
    }

    public synchronized void stop() {
        running = false;
        tasks.removeAllElements();
        notify();
    }

    public void run() {
        while (true) {
            Callback task;
            synchronized (this) {
                while (running && tasks.isEmpty()) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                    }
                }
                if (!running) {
                    return;
                }
                task = (Callback) tasks.elementAt(0);
                tasks.removeElementAt(0);
            }
            try {
                task.perform();
            } catch (Throwable t) {
            }
        }
    }
}

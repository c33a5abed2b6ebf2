package mellerix.net;

import java.util.TimerTask;

/**
 * Watchdog of a request waiting for its response: after 10 s without an answer the
 * task ends with status 2 (timeout), is not retried and its listeners are told.
 */
public class TimeoutTask extends TimerTask {

    private static final long TIMEOUT = 10000L;

    private final HttpTask task;

    public TimeoutTask(HttpTask task) {
        this.task = task;
    }

    public void run() {
        if (System.currentTimeMillis() - HttpTask.getStartTime(this.task) >= TIMEOUT) {
            HttpTask.cancelTimer(this.task);
            HttpTask.setStatus(this.task, 2);
            HttpTask.setRetryCount(this.task, (byte) 3);
            HttpTask.finishTask(this.task);
            HttpTask.setFinished(this.task, true);
        }
    }
}

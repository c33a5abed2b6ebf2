/*
 * Timer task that, when it fires, cancels the canvas's timer and then commits its pending
 * character.
 */
package mellerix.ui;

import java.util.TimerTask;

class RefreshTask2 extends TimerTask {

    private final SearchInputCanvas canvas;

    RefreshTask2(SearchInputCanvas canvas) {
        this.canvas = canvas;
    }

    // 多次按键输入超时后提交待输入字符
    public void run() {
        SearchInputCanvas.cancelTimerFor(canvas);
        SearchInputCanvas.commitPendingFor(canvas);
    }
}

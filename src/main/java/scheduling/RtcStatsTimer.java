package scheduling;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The timer that collects RTC stats, and the task it runs; the task is replaced on each enable.
 */
public class RtcStatsTimer {
    private final Timer timer;
    private TimerTask task;

    public RtcStatsTimer(Timer timer, TimerTask task) {
        this.timer = timer;
        this.task = task;
    }

    public Timer getTimer() {
        return timer;
    }

    public TimerTask getTask() {
        return task;
    }

    public void setTask(TimerTask task) {
        this.task = task;
    }
}

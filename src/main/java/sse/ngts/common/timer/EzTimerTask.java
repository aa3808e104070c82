/*
 * Holds a start delay (default 0) and a repeat period (default 50) for a timer task whose run does
 * nothing; the period is set from an int but stored and returned as a long.
 */
package sse.ngts.common.timer;

public class EzTimerTask extends SimpleTimerTask {
    private long period = 50L;
    private long delay = 0L;

    public EzTimerTask() {
    }

    public EzTimerTask(long delay, int period) {
        this.delay = delay;
        this.period = period;
    }

    public void run() {
    }


    public long getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public long getDelay() {
        return delay;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }
}

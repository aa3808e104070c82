package sse.ngts.common.timer;

/**
 * 在一个后台线程（EzTimerThread）中按时执行任务的定时器。
 */
public class SimpleTimer {
    private EzTaskQueue queue = new EzTaskQueue();
    private EzTimerThread thread = new EzTimerThread(queue);

    public SimpleTimer() {
        // Daemon, so a timer left running does not keep the program alive.
        thread.setName("SimpleTimer");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * delay毫秒后首次执行task，之后每次执行结束period毫秒后再次执行。
     */
    public void schedule(SimpleTimerTask task, long delay, long period) {
        synchronized (queue) {
            synchronized (task.lock) {
                task.nextExecutionTime = System.currentTimeMillis() + delay;
                // A negative period is measured from the current time (EzTimerThread).
                task.period = -period;
                task.state = 1;
            }
            queue.add(task);
            if (queue.getMin() == task) {
                queue.notify();
            }
        }
    }

    /**
     * 停止定时器，丢弃所有已调度的任务。正在执行的任务会执行完。
     */
    public void cancel() {
        synchronized (queue) {
            thread.newTasksMayBeScheduled = false;
            queue.clear();
            queue.notify();
        }
    }
}

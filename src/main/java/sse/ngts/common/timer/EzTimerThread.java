package sse.ngts.common.timer;

/**
 * Worker that runs the tasks of one EzTaskQueue. Locks are always taken queue first, then
 * task.lock.
 */
class EzTimerThread extends Thread {
    /**
     * Read and cleared only while holding the queue lock. Once false, an empty queue ends the loop
     * and the thread.
     */
    boolean newTasksMayBeScheduled = true;
    private EzTaskQueue queue;

    EzTimerThread(EzTaskQueue queue) {
        this.queue = queue;
    }

    public void run() {
        try {
            mainLoop();
        } finally {
            // Someone killed this Thread, behave as if Timer cancelled
            synchronized (queue) {
                newTasksMayBeScheduled = false;
                queue.clear();  // Eliminate obsolete references
            }
        }
    }

    /**
     * The main timer loop.
     */
    private void mainLoop() {
        // Only an uncaught task exception or the empty-queue break ends this loop. An
        // InterruptedException is swallowed below, and polling starts again.
        long waitTime = 0;
        while (true) {
            try {
                boolean taskFired = false;
                SimpleTimerTask task;
                synchronized (queue) {
                    // Wait for queue to become non-empty
                    while (queue.isEmpty() && newTasksMayBeScheduled)
                        queue.wait();
                    if (queue.isEmpty())
                        break; // Queue is empty and will forever remain; die

                    // Queue nonempty; look at first evt and do the right thing
                    long currentTime;
                    long executionTime;
                    task = queue.getMin();
                    synchronized (task.lock) {
                        if (task.state == 3) { // cancelled
                            queue.removeMin();
                            continue;  // No action required, poll queue again
                        }
                        currentTime = System.currentTimeMillis();
                        executionTime = task.nextExecutionTime;
                        // The task is due once its time is at or before now. Example:
                        // executionTime 1000 and currentTime 1005 means it fires.
                        if (taskFired = (executionTime <= currentTime)) {
                            if (task.period == 0) { // Non-repeating, remove
                                queue.removeMin();
                                task.state = 2; // executed
                            } else { // Repeating task, reschedule
                                // A negative period is measured from the current time
                                queue.rescheduleMin(
                                        task.period < 0 ? currentTime - task.period
                                                : executionTime + task.period);
                            }
                        }
                    }
                    if (!taskFired) { // Task hasn't yet fired; wait
                        // Wait at most one period; if the task is further away than that, the queue is polled again after the wait
                        if (task.period != 0 && executionTime - currentTime > (task.period < 0 ? -task.period : task.period)) {
                            // Example with period 50 and the task 200 ms away: it waits 50 and
                            // then polls the queue again.
                            waitTime = task.period < 0 ? -task.period : task.period;
                        } else {
                            // The task is not yet due, so this gap is at least 1. With period 0
                            // this branch is always taken.
                            waitTime = executionTime - currentTime;
                        }
                        // wait releases the queue lock so other threads can add tasks and notify.
                        queue.wait(waitTime);
                    }
                }
                // The run happens outside both locks, so a slow task does not block scheduling.
                if (taskFired)  // Task fired; run it, holding no locks
                    task.run();
            } catch (InterruptedException e) {
            }
        }
    }
}

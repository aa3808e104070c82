/*
 * A min-heap of timer tasks keyed on nextExecutionTime, so getMin is the task due soonest; the
 * class does no locking itself.
 */
package sse.ngts.common.timer;

import java.util.Comparator;
import java.util.PriorityQueue;

/**
 * 按nextExecutionTime排序的任务队列，同时作为EzTimerThread与SimpleTimer的wait/notify监视器。
 * 所有方法都在持有本队列锁时调用。
 */
class EzTaskQueue {
    private PriorityQueue<SimpleTimerTask> queue = new PriorityQueue<SimpleTimerTask>(16,
            new Comparator<SimpleTimerTask>() {
                public int compare(SimpleTimerTask t1, SimpleTimerTask t2) {
                    // Long.compare avoids the overflow that subtracting times could give.
                    return Long.compare(t1.nextExecutionTime, t2.nextExecutionTime);
                }
            });

    void add(SimpleTimerTask task) {
        queue.add(task);
    }

    /**
     * 最早执行的任务，队列为空时返回null
     */
    SimpleTimerTask getMin() {
        return queue.peek();
    }

    void removeMin() {
        queue.poll();
    }

    /**
     * 把最早执行的任务改到newTime执行，并重新排序
     */
    void rescheduleMin(long newTime) {
        // The task is removed and re-added because the heap does not reorder an element whose time
        // changes in place; on an empty queue task is null and this throws.
        SimpleTimerTask task = queue.poll();
        task.nextExecutionTime = newTime;
        queue.add(task);
    }

    boolean isEmpty() {
        return queue.isEmpty();
    }

    void clear() {
        queue.clear();
    }
}

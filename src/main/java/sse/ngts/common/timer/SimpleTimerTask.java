package sse.ngts.common.timer;

/**
 * 由SimpleTimer调度执行的任务。状态与时间字段只在持有lock时读写。
 */
public abstract class SimpleTimerTask {
    /** 保护以下字段的锁 */
    final Object lock = new Object();

    /** 0 未调度，1 已调度，2 已执行（单次任务），3 已取消 */
    int state = 0;

    /** 下次执行的时间（毫秒） */
    long nextExecutionTime;

    /** 执行周期（毫秒）：0 只执行一次，负数为距上次执行的固定间隔 */
    long period = 0;

    /**
     * 任务内容
     */
    public abstract void run();
}

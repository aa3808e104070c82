/*
 * A long task that can also react to cancellation through doInCancel, which the cancel button
 * calls.
 */
package sse.ngts.common.swing.thread;

/**
 * 具有中断功能的后台线程接口
 */
public interface TimeConsumeJobInterruptable extends TimeConsumeJob {
    
    public void doInCancel();
    
}

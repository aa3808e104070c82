/*
 * Moves queued order requests from each operator to its requester on one background thread, which
 * the constructor starts. onReqArrived appends a request to the operator's asynchronous queue,
 * whose size is capped by the configured limit, and wakes the thread if it is waiting. During the
 * TRIAL and TRADE phases the thread makes repeated passes over all operators, sending at most one
 * request per operator per pass. When a pass sends nothing, the thread waits on lockEvent until
 * the configured interval ends or it is notified; in any other phase it polls every 50 ms.
 */
package sse.ngts.val2legacy;

import org.apache.log4j.Logger;

import sse.ngts.val2legacy.configuration.Configuration;
import sse.ngts.val2legacy.data.bean.OrderReq;
import sse.ngts.val2legacy.exception.BlockedException;
import sse.ngts.val2legacy.exception.ConnException;
import sse.ngts.val2legacy.exception.InvalidReqException;
import sse.ngts.val2legacy.exception.QueueOverflowException;
import sse.ngts.val2legacy.log.VSLogger;
import sse.ngts.val2legacy.session.Operator;
import sse.ngts.val2legacy.session.Requester;

/**
 * 
 * processe incoming requests 
 */
public class GlobalOrderFeeder implements Runnable {
	
    private static final String THREAD_NAME = "GlobalOrderFeeder";
    // 非开市前和盘中状态时，主线程每次睡眠50毫秒
    private static final long EVENT_LOCKING_TIME = 50L;
    // 当没有请求转发成功的时候，进入睡眠状态到超时或者被叫醒的时长（可配置）
    private static final long EVENT_LOCKING_SHORT_TIME = Configuration.getInstance().getRespRelatedInverval();
    
    private static Logger log = Logger.getLogger(THREAD_NAME);
    /**
     * Created lazily without synchronisation; EZOES creates it once during startup, and creating
     * it starts the feeder thread.
     */
    private static GlobalOrderFeeder instance = null;
    // 睡眠唤醒用的信号
    private Object lockEvent = new Object();
    // 睡眠标志量，睡眠之前必须加锁，设标志为超时再唤醒或者被唤醒
    private boolean lockFlag = false;
    /**
     * Counts accepted requests only; a request rejected for a full queue throws before reaching
     * the increment.
     */
    private long receivedReqCount = 0;
	
    public static GlobalOrderFeeder getInstance() {
        if (instance == null) {
            instance = new GlobalOrderFeeder();
        }
        return instance;
    }

    @SuppressWarnings("deprecation")
    private GlobalOrderFeeder() {
        // Field initialisers, including lockEvent, run before this body, so the new thread already
        // sees them.
        new Thread(this, THREAD_NAME).start();
    }

    public boolean onReqArrived(OrderReq req, int operIndex) throws QueueOverflowException {
        // check whether queue is full
    	Operator oper = LegacyEngine.getInstance().getOperByIndex(operIndex);
        // The limit applies to each operator's own queue, and a full queue rejects the request
        // instead of blocking the caller.
        if (oper.getAsynOrdQueueSize() >= Configuration.getInstance().getReqQueueSize()) {
            throw new QueueOverflowException("RequestQueue full");
        }
        
        oper.offerAsynOrdQueue(req);
        
        // The unlocked read skips the lock while the feeder is busy. The flag is checked again
        // under the lock, so notify is sent only while the feeder is inside its wait. A request
        // that arrives just before the feeder sets the flag is picked up when the timed wait ends.
        if (lockFlag) {
            synchronized (lockEvent) {
                if (lockFlag) {
                    lockEvent.notify();
                }
            }
        }
        
        //statistics
        receivedReqCount ++;
        // Logs progress at every multiple of 100, for example at 100, 200 and 300.
        if (receivedReqCount % 100 == 0) {
            log.info(receivedReqCount + " requests arrived!");
        }
        
        return true;
    }

	@Override
	public void run() {
		
        int tradingPhase = -1 ;
        // The outer loop logs any Throwable from a pass and then resumes, so the thread runs for
        // the life of the process.
        while(true) {
        	try {
        		while(true){
        			tradingPhase = ScheduleUtils.getTradingPhase();
        			
        			// 直到开市前和盘中，主线程才做事
                    if (tradingPhase != ScheduleUtils.TRADE && tradingPhase != ScheduleUtils.TRIAL) {
                        // 非开市前和盘中状态，主线程进入睡眠状态
                        try {
                            // NOTREADY, BREAK, ENDING, CLOSED and GTSNOTAVAILABLE all land here,
                            // so queued requests wait for the next TRIAL or TRADE phase.
                            Thread.sleep(EVENT_LOCKING_TIME);
                        } catch (InterruptedException e) {
                        }
                	} else if (feedingLoop() == 0) {
                		// Only a pass that sent nothing leads to a wait; after a productive pass
                		// the loop runs again at once. lockFlag is set and cleared while holding
                		// lockEvent, matching the locked check in onReqArrived.
                		synchronized (lockEvent) {
                            lockFlag = true;
                            try {
                                lockEvent.wait(EVENT_LOCKING_SHORT_TIME);
                            } catch (InterruptedException ie) {}
                            lockFlag = false;
                        }
                	}
                }
        	} catch (Throwable t) {
                log.error("", t);
            }

        }
	}
	
	
    /**
     * 主事件循环, 将各个Operator中排队未发送的请求逐个出队并发送，
     * 返回本轮发送成功的请求数。
     */
    private int feedingLoop() {
    	
    	Requester requester = null;
    	int count = 0;    	
    	
        //scan all operators
        for (Operator oper : LegacyEngine.getInstance().getOpers()) {
        	
            //1. check whether queue is empty
            if (oper.isAsynOrdQueueEmpty()) {
                continue;
            }
            
            requester = oper.getRequester();
            //2.  无网络连接则投递线程只等待并继续，不做出局
            if (requester == null) {
                log.warn("requester null, No order sent in this loop");
                continue;
                
            //3.  网络连接可用且队列不空，则转发该请求，如果转发成功，即连接可用且成功write走了内容
            } else if (requester.nextOrder()) {
                // The head is removed only after a successful submit, so a failed request is
                // retried in the next round. An invalid request is also removed; every other
                // failure leaves it at the head. A null head is simply discarded.
                synchronized(oper) {
                    // Holding the operator's monitor makes peek, submit and poll one step for any
                    // code that locks the same operator.
                    OrderReq req = oper.peekAsynOrdQueue();
                    if (req != null) {
                        if (submit(req)) {
                            oper.pollAsynOrdQueue();
                            // An invalid request that submit drops also counts here, so a pass
                            // that only discards requests does not put the thread to sleep.
                            count ++;
                        }
                    } else {
                        oper.pollAsynOrdQueue();
                    }
                }
            }

        }
        
        return count;
    }
	
    
    /**
     * 发送Order to Requester.
     * 
     * @param req
     * @return true means success or an invalid request that is dropped, otherwise false
     */
    private boolean submit(OrderReq req) {
    	Requester requester = LegacyEngine.getInstance().getOperByIndex(req.getOperIndex()).getRequester();
    	boolean result = false;

        // Submit order to Requester
        try {
        	requester.submit(req);
            result = true;
        }catch(QueueOverflowException qoe) {
        	log.warn(req.getSessionid() + "_" + req.getRecNum() + " ," + qoe.getMessage());
        } catch(BlockedException be) {
        	log.warn(req.getSessionid() + "_" + req.getRecNum() + " ," + be.getMessage());
        }catch (ConnException ce) {
        	log.warn(req.getSessionid() + "_" + req.getRecNum()+ ", " + ce.getMessage());
        } catch(InvalidReqException ire) {
        	log.warn(req.getSessionid() + "_" + req.getRecNum() , ire);
        	VSLogger.writeLocalLog(VSLogger.VS_LOGGER_ERROR, "订单无法处理("+req.getRecNum()+")", 
                    null, req.getSessionid(), 10000);
        	// Reporting an invalid request as success makes feedingLoop remove it, so it cannot
        	// hold the queue head. The other three failures return false and leave the request for
        	// the next pass.
        	result = true;
        }
        
        return result;
    }

	public long getReceivedReqCount() {
		return receivedReqCount;
	}
	
}

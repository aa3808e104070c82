/*
 * Keeps one channel's message stream in sequence order and drives retransmission when numbers go
 * missing. checkSequence sees each incoming message. In READY, a message numbered latestSeqNo + 1
 * passes straight through. A gap moves the state to RUNNING through start, and later messages are
 * parked in the ring msgs. getSequencedMsgs drains the contiguous run, raises needNextBatch after
 * each batch, and falls back to READY once startSeqNo reaches latestSeqNo. Until initialized is
 * called the state stays NOT_INIT, and incoming messages are only counted as abandoned.
 */
package sse.ngts.connector.cs.ud;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import sse.ngts.connector.cs.data.PrivStmMsgData;
import sse.ngts.val2legacy.ScheduleUtils;
import sse.ngts.val2legacy.configuration.Configuration;

/**
 * 专有消息转发: 用于专线方式下数据的广播和回复机制
 * 
 */
public final class PrivBcstRtrsms {

    private static Logger log = Logger.getLogger("PrivBcstRtrsms");

    /**
     * Limit passed to ScheduleUtils.timeout together with batchStartTime, which nextBatch sets.
     */
    public static final int RTRSMS_TIMEOUT = 60 * 1000; // ms

    /**
     * Limit on silence in READY, counted from the last checkSequence or checked call.
     */
    public static final int BCAST_TIMEOUT = 5 * 60 * 1000; // ms

    /**
     * initialized moves NOT_INIT to READY. A gap moves READY to RUNNING, and filling it returns to
     * READY. reset goes back to NOT_INIT.
     */
    public static final int STATUS_NOT_INIT = 0;

    public static final int STATUS_READY = 1;

    public static final int STATUS_RUNNING = 2;

    /** 连接SessionId */
    private String sessionId = null;

    /** 频道号 */
    private short setId;

    /** 消息描述 */
    private PrivStmMsgData[] msgs;

    /** 消息描述的长度 */
    private int capacity = 10000;

    /** 当前成功接收的最大消息号 */
    private int startSeqNo = 0;

    /** 当前转发开始消息号 */
    private int batchStartSeqNo = 0;

    /** 当前最新消息号 */
    private int latestSeqNo = -1;

    /** 丢弃消息数量 */
    private int abandonedCnt = 0;

    /** 指向消息出口 */
    private int posOut = 0;

    /** 消息队列长度 */
    private int size = 0;

    /** 转发状态 */
    private int status = STATUS_NOT_INIT;

    /** 转发开始时间 */
    private long batchStartTime = -1;

    /** 命令重传下一包 */
    private boolean nextBatch = false;

    /** EOS接收标记 */
    private boolean isEos = false;

    /** 记录出错检测点 */
    private int sesFstSeqNo = Integer.MAX_VALUE;

    /** 上次接收时间 */
    private long lastRcvdTime = -1;

    /**
     * Read once per instance at construction; sets how far startSeqNo may advance from
     * batchStartSeqNo before nextBatch is flagged.
     */
    private int BCAST_BATCH_SIZE = Configuration.getInstance().getTcBatchSize();

    /**
     * Construction
     * 
     * @param sessionId 连接SessionId
     * @param setId 频道代码
     */
    public PrivBcstRtrsms(String sessionId, short setId) {
        this.sessionId = sessionId;
        this.setId = setId;
        this.msgs = new PrivStmMsgData[capacity];
    }

    /**
     * 重新启动消息转发
     */
    public void reset() {
        // abandonedCnt, batchStartTime and lastRcvdTime are kept. Because status returns to
        // NOT_INIT, messages are abandoned until initialized is called again.
        startSeqNo = 0;
        batchStartSeqNo = 0;
        latestSeqNo = -1;
        posOut = 0;
        size = 0;
        status = STATUS_NOT_INIT;
        nextBatch = false;
        isEos = false;
        if (msgs != null) {
            for (int i = 0; i < msgs.length; i++) {
                msgs[i] = null;
            }
        }
        sesFstSeqNo = Integer.MAX_VALUE;
    }

    /**
     * 进入乱序消息队列
     * 
     * @param data 专有消息
     */
    private void received(PrivStmMsgData data) {
        // Accepts only numbers after startSeqNo that fit in the ring; with startSeqNo 100 and
        // capacity 10000 that is 101 to 10100. A repeat of a parked number replaces it without
        // raising size.
        if (data.getAppStreamSeqNo() <= startSeqNo || data.getAppStreamSeqNo() >= startSeqNo + capacity + 1) {
            return;
        }

        int pos = getInPos(data.getAppStreamSeqNo());
        if (msgs[pos] == null) {
            size++;
        }
        msgs[pos] = data;
    }

    /**
     * 根据消息号获取进入点
     * 
     * @param sequence 专有消息号
     * @return 专有消息队列缓存接入点
     */
    private int getInPos(int sequence) {
        // Slots are counted from posOut, which stands for startSeqNo + 1. Example: posOut 9998,
        // startSeqNo 500 and sequence 504 give 10001, which wraps to 1. Because received keeps the
        // offset below capacity, one modulo is enough.
        int pos = posOut + (sequence - startSeqNo - 1);

        if (pos > capacity - 1) {
            pos = pos % capacity;
        }
        return pos;
    }

    /**
     * 转发启动
     * 
     * @param latestSeqNo 远端最新消息号
     */
    private synchronized void start(int latestSeqNo) {
        // The parameter shadows the field: latestSeqNo is the number just seen, and
        // this.latestSeqNo is the highest known.
        if (latestSeqNo < 0) {
            log.info("Latest seq no for set " + this.setId + " is less than 0 : " + "latestSeqNo=" + latestSeqNo
                    + " of " + this.sessionId);
            return;
        }

        if (this.startSeqNo < 0) {
            log.info("startSeqNo for set " + this.setId + " is less than 0 : " + "startSeqNo=" + this.startSeqNo
                    + " of " + this.sessionId);
            return;
        }

        // Only a higher number goes on; an equal or lower one is ignored unless the state is
        // READY.
        if (this.latestSeqNo < latestSeqNo) {
            this.latestSeqNo = latestSeqNo;
            log.info("Latest seq no for set " + this.setId + " of " + this.sessionId + " is changed to " + latestSeqNo);

        } else if (this.status != STATUS_READY) {
            return;
        }

        if (this.status == STATUS_NOT_INIT) {
            // Before initialization, only the lowest number seen minus one is recorded in
            // sesFstSeqNo.
            if (sesFstSeqNo > latestSeqNo) {
                sesFstSeqNo = latestSeqNo - 1;
            }

            log.warn("The trade recovery is not initialized for retransmission for set " + this.setId + " of "
                    + this.sessionId + ", latest sequence number is  " + latestSeqNo);

            return;
        } else if (this.status == STATUS_RUNNING) {
            return;
        }

        // 消息同步
        if (this.latestSeqNo == this.startSeqNo) {
            log.info("Seq no(" + this.latestSeqNo + ") is in sequence " + "for set " + this.setId + " of "
                    + this.sessionId + ", no action!");
            return;
        }

        if (this.latestSeqNo < this.startSeqNo) {
            log.warn("Current latest seq no is invalid: " + this.latestSeqNo + "<->" + this.startSeqNo + ", setId="
                    + this.setId + " of " + this.sessionId);
            return;
        }

        // Start to ask for missed data
        this.status = STATUS_RUNNING;
        // The batch begins right after the last in-order number; with startSeqNo 200 and
        // latestSeqNo 203, numbers 201 to 203 are outstanding.
        this.batchStartSeqNo = this.startSeqNo;
        this.nextBatch = true;

        log.info("Trying to retransmit from " + this.batchStartSeqNo + " for set " + this.setId + " of "
                + this.sessionId);
    }

    /**
     * 重新将消息号定位到当前转发最新位置
     */
    public void nextBatch() {
        // Clears the request flag and stamps batchStartTime, from which isRtrsmsTimeout measures.
        this.batchStartSeqNo = this.startSeqNo;
        this.nextBatch = false;
        this.batchStartTime = System.currentTimeMillis();
    }

    /**
     * @return 重传命令请求是否丢失
     */
    public boolean isRtrsmsTimeout() {
        return this.status == STATUS_RUNNING
                && ScheduleUtils.timeout(this.batchStartTime, RTRSMS_TIMEOUT);
    }

    /**
     * @return 消息广播是否超时
     */
    public boolean isBcastTimeout() {
        return this.status == STATUS_READY
                && ScheduleUtils.timeout(this.lastRcvdTime, BCAST_TIMEOUT);
    }

    /**
     * 取得队列中连续的消息列表
     * 
     * @return 消息列表
     */
    public List<PrivStmMsgData> getSequencedMsgs() {
        // Returns null outside RUNNING or when the slot at posOut is still empty; otherwise it
        // returns a list, which may be empty.
        if (this.status != STATUS_RUNNING) {
            return null;
        }

        if (msgs[posOut] == null) {
            return null;
        }

        // 找出一连串连续的消息号
        List<PrivStmMsgData> list = new ArrayList<PrivStmMsgData>();

        do {
            // A head entry with any other number is dropped and ends the run, and the list keeps
            // what was collected so far.
            if (msgs[posOut].getAppStreamSeqNo() != startSeqNo + 1) {
                // A missed entry
                msgs[posOut] = null;
                size--;
                break;
            }

            list.add(msgs[posOut]);
            // startSeqNo and posOut advance together, so posOut stays at the slot for startSeqNo +
            // 1.
            startSeqNo = msgs[posOut].getAppStreamSeqNo();
            // move posOut to next position
            msgs[posOut++] = null;
            if (posOut == capacity) {
                posOut = 0;
            }
            size--;
        } while (msgs[posOut] != null);

        // Example: with batchStartSeqNo 100 and batch size 50, reaching latestSeqNo first returns
        // to READY; otherwise reaching 150 flags nextBatch.
        if (startSeqNo >= latestSeqNo) {
            // End if latest position arrived
            this.status = STATUS_READY;
            this.nextBatch = false;
            log.info("Finish retransmission for set " + this.setId + " of " + this.sessionId);
        } else if (startSeqNo - batchStartSeqNo >= BCAST_BATCH_SIZE) {
            // 本次传输完毕
            this.nextBatch = true;
        }
        return list;
    }

    public short getSetId() {
        return setId;
    }

    public int getCapacity() {
        return capacity;
    }

    public int getLatestSeqNo() {
        return this.latestSeqNo;
    }

    public int getSequencedSeqNo() {
        return this.startSeqNo;
    }

    public int getBatchStartSeqNo() {
        return this.batchStartSeqNo;
    }

    public int getStatus() {
        return this.status;
    }

    public int getSesFstSeqNo() {
        return sesFstSeqNo;
    }

    public boolean isEos() {
        return this.isEos;
    }

    public int getBatchEndSeqNo() {
        // Gives the smaller of latestSeqNo and batchStartSeqNo + BCAST_BATCH_SIZE. With batch
        // start 100 and size 50, latest 120 gives 120 and latest 300 gives 150.
        return BCAST_BATCH_SIZE > this.latestSeqNo - this.batchStartSeqNo ? this.latestSeqNo
                : BCAST_BATCH_SIZE + this.batchStartSeqNo;
    }

    public boolean needNextBatch() {
        return this.nextBatch;
    }

    public int size() {
        return size;
    }

    /**
     * 检测消息序列出现的错误
     * 
     * @param data 专有消息
     * @return 消息不重号且不漏号返回真
     */
    public boolean checkSequence(PrivStmMsgData data) {
        // Refreshes the broadcast timer for every message, even one that is then abandoned.
        lastRcvdTime = System.currentTimeMillis();
        if (status != STATUS_READY) {
            // Outside READY the message may raise latestSeqNo. It is parked while RUNNING and
            // counted as abandoned while NOT_INIT, and false is returned either way.
            start(data.getAppStreamSeqNo());
            if (status != STATUS_NOT_INIT) {
                received(data);
            } else {
                abandonedCnt++;
            }
            return false;
        }

        // In READY the next expected number passes straight through, without touching the ring or
        // posOut.
        if (data.getAppStreamSeqNo() == latestSeqNo + 1) {

            latestSeqNo = data.getAppStreamSeqNo();
            startSeqNo = data.getAppStreamSeqNo();
            return true;
        }

        // Only sequential
        if (data.getAppStreamSeqNo() <= startSeqNo) {
            // Numbers at or below startSeqNo were already delivered.
            abandonedCnt++;
            return false;
        }
        // Example gap: startSeqNo and latestSeqNo are 200 and 203 arrives. start raises
        // latestSeqNo to 203 and switches to RUNNING from 200, and received parks 203 two slots
        // past posOut.
        start(data.getAppStreamSeqNo());

        received(data);

        return false;
    }

    /**
     * Moves the last delivered number, which shifts the numbers received accepts and the slots
     * getInPos gives them.
     */
    public void setStartPoint(int startSeqNo) {
        this.startSeqNo = startSeqNo;
    }

    /**
     * Uses only seqNo; tradeNumber and bsCod do not change any state.
     */
    public void setStartPoint(int seqNo, int tradeNumber, char bsCod) {
        this.startSeqNo = seqNo;
    }

    /**
     * Sets READY before calling start, so start can move to RUNNING when latestSeqNo is ahead of
     * startSeqNo. A negative number is passed to start as 0.
     */
    public void initialized(int latestSeqNo) {
        this.status = STATUS_READY;
        if (latestSeqNo < 0) {
            start(0);
        } else {
            start(latestSeqNo);
        }

        // sesFstSeqNo keeps the lower of its own value and the given number, even a negative one.
        if (this.sesFstSeqNo > latestSeqNo) {
            this.sesFstSeqNo = latestSeqNo;
        }
    }

    /**
     * Only sets the EOS flag; no state change follows from it here.
     */
    protected void setEos() {
        log.info("EOS received for set " + this.setId + " of " + this.sessionId);
        this.isEos = true;
    }

    /**
     * Raises the batch request flag again without touching the sequence state.
     */
    public void recoverNextBatch() {
        this.nextBatch = true;
    }

    /**
     * Refreshes lastRcvdTime without a message, which postpones isBcastTimeout.
     */
    public void checked() {
        lastRcvdTime = System.currentTimeMillis();
    }
}

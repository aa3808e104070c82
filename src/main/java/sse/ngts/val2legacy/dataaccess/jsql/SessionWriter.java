/*
 * Runs one background writer thread per operator session that drains a batch queue of SQL updates
 * held by a DatabaseAccessor. Callers hand field lists to updateData, which checks their length
 * against the order-confirm or trade-confirm layout and queues them. Once the queue passes the
 * update size it wakes the writer, and above the ceiling it throttles the session's reader and
 * requester. run loops on updateDB and waits on a shared lock between rounds. It lifts the
 * throttle when the queue falls to the floor, tries to reconnect a lost writer connection, and
 * stops and logs out the session after repeated failures. Two caches loaded from the trade-confirm
 * table support duplicate checks in existsInCJHB and sequence lookups in getMaxSeqNoBySetId.
 */
package sse.ngts.val2legacy.dataaccess.jsql;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

import sse.ngts.val2legacy.configuration.BusinessConstant;
import sse.ngts.val2legacy.configuration.Configuration;
import sse.ngts.val2legacy.data.bean.FieldInfo;
import sse.ngts.val2legacy.internalmonitor.DumpPiece;
import sse.ngts.val2legacy.log.VSLogger;
import sse.ngts.val2legacy.session.Operator;
import sse.ngts.val2legacy.session.SessionController;

/**
 * store the order data into database
 */
public class SessionWriter extends SessionController implements Runnable,
        BusinessConstant {

    private static final Logger log = Logger.getLogger("SessionWriter");
    
    private static final String THREAD_NAME_PREFIX = "Writer-";

    //dbAccessor to get the database connection
    private DatabaseAccessor dbAccessor = null; 

    /**
     * Type codes accepted by updateData; any other character is logged and the data dropped.
     */
    public static final char DATA_TYPE_INT_ORD_CONFIRM = 'O';

    public static final char DATA_TYPE_INT_TRD_CONFIRM = 'T';
    
    /**
     * Key is zqdm + "_" + bs and value is the highest cjbh seen for that key. It is loaded from
     * the table and raised by existsInCJHB as higher numbers arrive.
     */
    private HashMap<String, Integer> existingCJHB = new HashMap<String, Integer>();

    /**
     * Key is the trimmed gdxm and value is the largest bcye for that set divided by 10.
     */
    private HashMap<String, Integer> seqNoCJHB = new HashMap<String, Integer>();

    //Monitor the database updating status
    private Object lock = new Object();

    /**
     * True only while run is inside lock.wait, so updateData notifies only when the writer is
     * actually waiting.
     */
    private boolean waiting = false;

    //the authenticated operator to hold the data of the client side information
    private Operator oper = null;

    /**
     * True during an updateDB round; isIdle reads it so a round in progress does not count as
     * idle.
     */
    private boolean processing = false;

    private static final int MAX_FAIL_COUNT = 3; 

    /**
     * Counts consecutive failed rounds and is reset by a successful updateDB; reaching
     * MAX_FAIL_COUNT stops the session.
     */
    private int failedCnt = 0;

    public SessionWriter(Operator operator, DatabaseAccessor da) {
        oper = operator;
        dbAccessor = da;
        init();
    }

    private void init() {
        waiting = false;
    }

    /**
     * Clears the waiting flag and calls resume.
     */
    public void stopped() {
        init();
        resume();
    }
    
    /**
     * Does nothing if the writer is already running. The thread name matches getName, Writer-
     * followed by the session id.
     */
    public void startSessionWriter() {
        if ( isRunning() ) return;
        String threadName = THREAD_NAME_PREFIX + oper.getSessionId();
        new Thread(this, threadName).start();
    }

    /**
     * Data is dropped silently when the writer is not running. For order confirms, fields for
     * columns the operator lacks are removed from the caller's list itself before its length is
     * checked.
     */
    public void updateData(char updateType, List<FieldInfo> dataList) {
        if ( !isRunning() ) return;
        if ( dataList == null ) {
            log.warn("NULL data list for update type=" + updateType);
            return;
        }
        switch ( updateType ) {
            case DATA_TYPE_INT_ORD_CONFIRM:
                // Index 0 tells whether branchid is available and index 1 whether bcan is; the
                // expected sizes 20, 19 and 18 match the column count of getRspInsertHelpStr for
                // the same flags.
                boolean [] brnBcanFlags =
                    oper.getBranchIdAndBcanAvailable();
                int validTblOrdCfmColSize = 0;
                if ( brnBcanFlags[0] && brnBcanFlags[1] ) {
                    validTblOrdCfmColSize = 20;
                } else if ( brnBcanFlags[0] && !brnBcanFlags[1] ) {
                    validTblOrdCfmColSize = 19;
                    // Searches from the end and removes only the last bcan field. For example,
                    // branchid available and bcan not means a 20-field list loses bcan and must
                    // then have 19 fields.
                    for ( int i = dataList.size() - 1; i >= 0; --i ) {
                        if ( dataList.get(i).getFieldName().equals("bcan") ) {
                            dataList.remove(i);
                            break;
                        }
                    }

                } else if ( !brnBcanFlags[0] && brnBcanFlags[1] ) {
                    validTblOrdCfmColSize = 19;
                    for ( int i = dataList.size() - 1; i >= 0; --i ) {
                        if ( dataList.get(i).getFieldName().equals("branchid") ) {
                            dataList.remove(i);
                            break;
                        }
                    }
                    
                } else {
                    validTblOrdCfmColSize = 18;
                    // Without a break, every branchid and bcan field is removed. Walking backwards
                    // keeps the remaining indices valid after each remove.
                    for ( int i = dataList.size() - 1; i >= 0; --i ) {
                        if ( dataList.get(i).getFieldName().equals("branchid")
                             || dataList.get(i).getFieldName().equals("bcan") ) {
                                dataList.remove(i);
                        }
                    }
                }                

                // A list still the wrong length after stripping is logged with its fields and not
                // queued.
                if ( dataList.size() != validTblOrdCfmColSize ) {
                    log.warn("Invalid data list for update type=" + updateType
                             + ", valid order confirm table size : " 
                             + validTblOrdCfmColSize + ", dataList: "
                             + formatFields(dataList));
                    return;
                }
                updateData(dataList);
                break;
            case DATA_TYPE_INT_TRD_CONFIRM:
                // 15 is the number of columns in getTrdColList.
                if ( dataList.size() != 15 ) {
                    log.warn("Invalid data list for update type=" + updateType
                             + ", dataList: " + formatFields(dataList));
                    return;                    
                }
                updateData(dataList);
                break;
            default:
                log.warn("Unsupported update type="
                         + updateType + ", dataList: "
                         + formatFields(dataList));
                return;
        }
    }

    /**
     * A failed queue insert is only logged; the size checks below still run.
     */
    private void updateData(List<FieldInfo> dataList) {
        if (! dbAccessor.insertBatchQueue(dataList) ) {
            log.warn("Unable to insert the SQLs to the queue :" + dataList);
        }
        // For example, with update size 100 and ceiling 500, a queue of 120 only wakes the writer,
        // while 600 also pauses the reader and blocks the requester. run lifts that block once the
        // queue falls to the floor.
        if (dbAccessor.getBatchQueueSize() > 
        	 Configuration.getInstance().getSQLUpdateSize() ) {
            if ( dbAccessor.getBatchQueueSize() >
    		     Configuration.getInstance().getSQLUpdateCeiling() ) {
            	oper.pauseReader();
                oper.getRequester().blockTrdRtrms();
                log.info("Block " + oper.getSessionId() 
                 		 + " when the sql queue size is over the ceiling");
            }                    
            // If the writer is busy with a round, it checks the queue size itself before deciding
            // to wait, so a missed notify only delays the next round.
            if (waiting) {
                synchronized (lock) {
                    lock.notify();
                }
            }
        }
    }

    /**
     * Renders the list as name=value pairs, each followed by a comma, for log messages.
     */
    private String formatFields(List<FieldInfo> dataList) {
        StringBuffer sb = new StringBuffer();
        Iterator<FieldInfo> it = dataList.iterator();
        FieldInfo fieldInfo;
        while (it.hasNext()) {
            fieldInfo = it.next();
            sb.append(fieldInfo.getFieldName()).append('=')
                    .append(fieldInfo.getFieldValue()).append(',');
        }
        return sb.toString();
    }

    /**
     * get the max trade confirm number and its correspond instrumentid
     * @throws SQLException
     */
    public void initCachedCJBHinCJHB() throws SQLException {
        // Cleared first so a repeated call reflects only the current table contents.
        existingCJHB.clear();
        
        // One row per zqdm and bs pair, with the highest cjbh returned under the alias m_cjbh.
        String sql = "SELECT " + "zqdm" + ", "
        			+ "bs" + ", "
        			+ "max(" + "cjbh" + ") m_"
        			+ "cjbh" + " FROM " 
        			+ dbAccessor.getTradeConfirmTable() + " GROUP BY "
        			+ "zqdm" + ", " 
        			+ "bs"; 

        try {
            String[] head = {"zqdm", 
            		"bs", 
                    "m_cjbh"};

            // Each row comes back as a map read by the names in head; an SQLException is logged
            // and rethrown to the caller.
            putExistingCJHB(dbAccessor.getCachedResult(sql, null, head));
            log.info("Cached CJBH in CJHB:" + existingCJHB.size());
        } catch (SQLException e) {
            log.error("Unable to execute sql [" + sql + "]: ", e);
            throw e;
        }
    }

    /**
     * Builds keys like "A1_B" from zqdm "A1" and bs "B". A later row with the same key overwrites
     * an earlier one.
     */
    private void putExistingCJHB(ArrayList<HashMap<String, String>> al) {
        if (al == null) {
            return;
        }
        Iterator<HashMap<String, String>> it = al.iterator();
        HashMap<String, String> map;
        String cjbh;
        String key;
        Integer value;
        while (it.hasNext()) {
            map = it.next();
            cjbh = map.get("m_cjbh");
            key = map.get("zqdm") + "_"
                    + map.get("bs");
            // A null or non-numeric maximum throws NumberFormatException, which stops the load at
            // that row.
            value = Integer.parseInt(cjbh);
            existingCJHB.put(key, value);
        }
    }

    /**
     * Loads the largest bcye per gdxm; it must run before getMaxSeqNoBySetId gives anything but 0.
     */
    public void initSeqNoInCJHB() throws SQLException {
        seqNoCJHB.clear();
        
        String sql = "SELECT " + "gdxm" + ", "
                     + "max(" + "bcye" + ") m_seqNo"
                     + " FROM " + dbAccessor.getTradeConfirmTable() 
                     + " GROUP BY " + "gdxm";

        
        try {
            String[] head = {"gdxm", "m_seqNo"};
            putSeqNoCJHB(dbAccessor.getCachedResult(sql, null, head));
            log.info("Max seqNo in CJHB:" + seqNoCJHB);
        } catch (SQLException e) {
            log.error("Unable to execute sql [" + sql + "]: "
                      + e.getMessage());
            throw e;
        }
    }

    private void putSeqNoCJHB(ArrayList<HashMap<String, String>> al) {
        if (al == null) {
            return;
        }
        Iterator<HashMap<String, String>> it = al.iterator();
        HashMap<String, String> map;
        String setId;
        String mSeqNo;
        String key;
        Integer value;
        while (it.hasNext()) {
            map = it.next();
            setId = map.get("gdxm");
            mSeqNo = map.get("m_seqNo");
            key = setId.trim();

            try {
                // The value is parsed as a long, then divided by 10 and cast to int, so 12345
                // becomes 1234. An unparsable value is stored as 0 with a warning instead of
                // failing the load.
                value = (int)(Long.parseLong(mSeqNo.trim())/10);
            } catch ( NumberFormatException nfe ) {
                value = 0;
                log.warn("Invalid maximum sequence number [" + mSeqNo
                        + "] for set " + setId);
            }
            seqNoCJHB.put(key, value);
        }
    }


    /**
     * The int is turned into its decimal text, so setId 7 looks up the key "7"; a set not in the
     * cache gives 0.
     */
    public int getMaxSeqNoBySetId(int setId) {
        Integer maxSeqNo = seqNoCJHB.get(String.valueOf(setId));
        if ( maxSeqNo == null ) {
            return 0;
        }
        return maxSeqNo.intValue();
    }

    /**
     * Returns false for a null list. Fields 3, 7 and 13 are where cjbh, zqdm and bs sit in the
     * column order of getTrdColList.
     */
    public boolean existsInCJHB(List<FieldInfo> list) {
        if ( list == null ) {
            return false;
        }
        String cjbh = list.get(3).getFieldValue();
        String zqdm = list.get(7).getFieldValue();
        String bs = list.get(13).getFieldValue();
        boolean bResult = false;
        
        String key = zqdm + "_" + bs;
        // Throws NumberFormatException if cjbh is not a decimal integer.
        Integer iCjbh = new Integer(cjbh);
        Integer value = existingCJHB.get(key);
       
        // A number above the cached maximum is taken as new: it raises the cache and returns false
        // without touching the database. For example, with 100 cached, 101 is new, while 100 or
        // lower is checked against the queue and then the table.
        if ( value == null || value.intValue() < iCjbh.intValue() ) {
            existingCJHB.put(key, iCjbh);
        } else {
            bResult = dbAccessor.existInBatchQueue(list);
            if ( !bResult ) {
                // A lookup error makes getInstrIdByTrade return null, so the trade then counts as
                // not existing.
                bResult = getInstrIdByTrade(iCjbh.intValue(), bs) != null;
            }
        }
        return bResult;
    }

    /**
     * Returns zqdm from the first row matching the trade number and bs, or null when there are no
     * rows or the query fails.
     */
    private String getInstrIdByTrade(int tradeNumber, String bs) {
        String sql = " select zqdm from " + dbAccessor.getTradeConfirmTable()
        			 + " WHERE " + "cjbh" 
        			 + " = ? and " + "bs" + " = ?";

        Object [] args = new Object[2];
        args[0] = new Integer(tradeNumber);
        args[1] = bs;

        try {
            String[] head = {"zqdm"};
            List<HashMap<String, String>> list  =
            	dbAccessor.getCachedResult(sql, args, head);
            if ( list == null || list.isEmpty()) {
                return null;
            }
            HashMap<String, String> map = list.get(0);
            return map.get("zqdm");
        } catch ( SQLException e ) {
            log.error("Fail to execute sql [" + sql + "]: ", e);
            // The operator's flag chooses between a session log entry and a plain error log line.
            if (oper.needShowSQLExceptionMsg()) {
                VSLogger.writeLocalLog(VSLogger.VS_LOGGER_ERROR, "数据库错误：" + e.getMessage(), null,
                        oper.getSessionId());
            } else {
                log.error(oper.getSessionId() + " " + e.getMessage());
            }
        }
        return null;
    }

    /**
     * Returns at once if already running. Each round runs updateDB and then either stops the
     * session, goes straight into another round, or waits for more data.
     */
    public void run() {
        if ( isRunning() ) return;
        
        start();
        started();
        
        boolean pLogoutAuto = false;
        Configuration conf = Configuration.getInstance();
        while ( isRunning() ) {
            processing = true;

            try {
            	dbAccessor.updateDB();

                failedCnt = 0;
            } catch (SQLException e) {
                log.error("Database Commands Execution Error: ", e);
                ++failedCnt;
                if (oper.needShowSQLExceptionMsg()) {
                    VSLogger.writeLocalLog(VSLogger.VS_LOGGER_ERROR, "数据库错误：" + e.getMessage(), null,
                            oper.getSessionId());
                } else {
                    log.error(oper.getSessionId() + " " + e.getMessage());
                }
                // A reconnect is tried only when the writer connection is lost; other SQL errors
                // only add to failedCnt.
                if (!dbAccessor.isWriterConnectionAvailable()) {
                    int dbRetryTimes = Configuration.getInstance().getDBRetryTimes();
                    // Reconnecting needs a positive configured retry count and the operator's
                    // consent through needDbRetry; otherwise the session is logged out.
                    if (dbRetryTimes > 0 && oper.needDbRetry()) {
                        oper.increaseDbRetryCount();

                        VSLogger.writeLocalLog(VSLogger.VS_LOGGER_INFO, "尝试重连数据库", null,
                                oper.getSessionId());
                        
                        boolean flag = false;
                        // Each attempt closes the writer first and then reconnects, up to
                        // dbRetryTimes attempts; the first success ends the loop.
                        for (int i = 0; i < dbRetryTimes; ++i) {
                            dbAccessor.closeWriter();
                            try {
                                dbAccessor.reconnectWriter();
                                flag = true;
                                break;
                            } catch (SQLException sqle) {
                                log.error("Fail to reconnect the writer connection: ", sqle);
                            }
                        }
                        if (flag) {
                            VSLogger.writeLocalLog(VSLogger.VS_LOGGER_INFO, "数据库重连成功", null,
                                    oper.getSessionId());
                            // reconnected: retry the update right away
                            continue;
                        } else {
                            
                            VSLogger.writeLocalLog(VSLogger.VS_LOGGER_ERROR, "数据库重连失败", null,
                                    oper.getSessionId());
                            pLogoutAuto = true;
                        }
                    } else {
                        pLogoutAuto = true;
                    }
                }
            } catch (Throwable t) {
                ++failedCnt;
                log.fatal("", t);
                VSLogger.writeLocalLog(VSLogger.VS_LOGGER_ERROR, t.getMessage(), null,
                        oper.getSessionId());
                pLogoutAuto = true;
            }
            processing = false;
            // For example, three consecutive SQL errors while the connection stays available reach
            // MAX_FAIL_COUNT, and the session stops with a logout.
            if ( pLogoutAuto || failedCnt >= MAX_FAIL_COUNT ) {
                pLogoutAuto = true;
                oper.stopSession();
                break;
            } else {
                // Lifts the backpressure set in updateData once the queue has drained to the
                // floor.
                if ( dbAccessor.getBatchQueueSize() <=
                		conf.getSQLUpdateFloor() ) {
                    if ( oper.isReaderBlocked() ) {
                        oper.resumeReader();
                        log.info("Unblock " + oper.getSessionId()
                                 + " when sql queue size is less than the floor");
                    }
                    oper.getRequester().resumeTrdRtrms();
                }
                // With a full batch already queued, the wait is skipped and the next round starts
                // at once.
                if ( dbAccessor.getBatchQueueSize() >= 
                		conf.getSQLUpdateSize() ) {
                    continue;
                }
                synchronized (lock) {
                    waiting = true;
                    try {
                        // Waits at most the configured interval; a notify from updateData ends the
                        // wait early, and an interrupt only ends it without stopping the loop.
                        lock.wait(conf.getSQLUpdateInterval());
                    }
                    catch (InterruptedException ex1) {
                    }
                    waiting = false;
                }
            }
        }
        stop();
        terminated();
        // A logout happens only when the loop ended through a failure, not through an outside
        // stop.
        if (pLogoutAuto) {
            oper.logout(Operator.LOGOUT_COD_UNKNOWN);
        }
    }

    protected Operator getOperator() {
        return oper;
    }

    public String getName() {
        return THREAD_NAME_PREFIX + oper.getSessionId();
    }
    
    /**
     * Idle means both DatabaseAccessor queues are empty and no round is in progress.
     */
    public boolean isIdle() {
        return ( dbAccessor.getBatchQueueSize() == 0 
                && dbAccessor.getSeparatedSqlSize() == 0 && !processing );
    }

    /**
     * Property names are prefixed with the session id and class name, so dumps from several
     * sessions stay distinct.
     */
    public DumpPiece outputDumpPiece() {
        String prex = oper.getSessionId() + "-" + getClass().getSimpleName() + "-";
        DumpPiece dp = new DumpPiece();
        
        dp.putProperty(prex + "isRunning", isRunning());
        dp.putProperty(prex + "isBlocked", isBlocked());
        dp.putProperty(prex + "isTerminated", isTerminated());
        dp.putProperty(prex + "isIdle", isIdle());
        
        return dp;
    }
}

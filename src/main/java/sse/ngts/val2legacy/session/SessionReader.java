package sse.ngts.val2legacy.session;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import sse.ngts.connector.cs.CsConstants;
import sse.ngts.connector.cs.ref.InqCommonRef;
import sse.ngts.connector.cs.ref.Instrument;
import sse.ngts.connector.cs.ref.NonTrdInstrument;
import sse.ngts.val2legacy.GlobalOrderFeeder;
import sse.ngts.val2legacy.LegacyEngine;
import sse.ngts.val2legacy.ScheduleUtils;
import sse.ngts.val2legacy.configuration.BusinessConstant;
import sse.ngts.val2legacy.configuration.Configuration;
import sse.ngts.val2legacy.configuration.GUIConstant;
import sse.ngts.val2legacy.data.bean.FieldInfo;
import sse.ngts.val2legacy.data.bean.OperatorInfo;
import sse.ngts.val2legacy.data.bean.OrderReq;
import sse.ngts.val2legacy.data.mapping.FieldMapping;
import sse.ngts.val2legacy.dataaccess.jsql.DatabaseAccessor;
import sse.ngts.val2legacy.exception.ConnException;
import sse.ngts.val2legacy.exception.InvalidDateRecException;
import sse.ngts.val2legacy.exception.InvalidRecNumException;
import sse.ngts.val2legacy.exception.InvalidReqException;
import sse.ngts.val2legacy.exception.InvalidTradingPhaseException;
import sse.ngts.val2legacy.exception.QueueOverflowException;
import sse.ngts.val2legacy.exception.TimeOutException;
import sse.ngts.val2legacy.internalmonitor.DumpPiece;
import sse.ngts.val2legacy.log.VSLogger;
import sse.ngts.val2legacy.ui.EventInfo;
import sse.ngts.val2legacy.ui.UIUtil;

/**
 * 会话读线程：负责从数据库表的读取机构上报委托请求。
 * 接到上报委托 要进行标准检查、转换和验证过程。
 * 如果验证通过 则进入发送验证 否则回报给委托录入系统上报错误。
 */
public class SessionReader extends SessionController implements Runnable,BusinessConstant
{
    /**
     * 日志记录器
     */
    private static Logger log = Logger.getLogger("SessionReader");
    
    /**
     * 当前序列号 
     */
    private int seqNum=0;
    
    /**
     * 委托请求表中的最大序列号
     */
    private int currMaxSeqNum=0;
    /**
     * Joined with the session id to name the reader thread, both when the thread is created and in
     * getName.
     */
    private static final String THREAD_NAME_PREFIX = "Reader-";
    private DatabaseAccessor dbAccessor = null;// 数据库操作借口
    // Flag value of a normal order
    public final static String STATUS_INT_ORDER = "ORD";
    // Flag value of a withdrawal order
    public final static String STATUS_DEL_ORDER = "WTH";
    // 连续向数据库获取委托的时间间隔
    private final static int FETCH_ORDER_INTERVAL = Configuration.getInstance().getRespRelatedInverval();
    // 队列溢出时的短暂休眠间隔
    private final static int SLEEP_SHORT_TIME_INTERVAL = Configuration.getInstance().getRespRelatedInverval();
    
    /**
     * Used with matches(), so the whole original-order number must be one or more ASCII digits; an
     * empty string fails.
     */
    private static Pattern patternNumeric = Pattern.compile("[0-9]+");
    /**
     * Group 1 is the sign, group 2 the leading zeros, group 3 the integer part and group 6 the
     * fraction with its trailing zeros cut; an all-zero fraction matches group 7 and is dropped.
     * For example "-007.2500" gives groups "-", "00", "7", ".25", and "100.0000" leaves group 6
     * unmatched.
     */
    private static Pattern patternSimpleValue = Pattern.compile("(-|)(0*)(0|[1-9][0-9]*)((([.][0-9]*[1-9])0*|([.]0+))|)");
    /**
     * Applied after the side has been trimmed and upper-cased, so only a single "B" or "S" passes;
     * "BS" or an empty side fails.
     */
    private static Pattern BS_BOTH = Pattern.compile("B|S");
    private static Pattern BS_BUY_ONLY = Pattern.compile("B");
    /**
     * With the divisor below, retries are logged for attempts 1 to 10 and then only at attempts
     * 100, 200 and so on.
     */
    private static final int RESENT_LOG_TIMES = 10;
    private static final int RESENT_LOG_DIVISOR = 100;
    // 委托请求表的基本列
    private static final String[] REQ_COLUMN_META_ARR = {"rec_num", "date", "time", "reff", "acc", "stock", "bs",
            "price", "qty", "status", "owflag", "ordrec", "firmid", "checkord"};
    
    /**
     * 所属的操作员
     */
    private Operator oper = null;
    
    /**
     * The reader belongs to one operator and shares its queues and UI state; init leaves seqNum at
     * 0, which getOrderReq reads as "start from the table's smallest rec_num".
     */
    protected SessionReader(Operator ownerOper, DatabaseAccessor da) {
        oper = ownerOper;
        dbAccessor = da;
        init();
    }
    
    private void init() {
        seqNum = 0;
    }
    
    /**
     * blockAndClearQueue pauses the reader and empties the operator's asynchronous queue; the
     * orders it returns are not used here, and the reader is then resumed on the operator and on
     * this controller.
     */
    public void stopped() {
        blockAndClearQueue();
        oper.resumeReader();
        resume();
    }
    
    /**
     * Run before reading starts; it stops at the first failing check. The three date checks come
     * first and each throws with its table's name, then rec_num continuity is checked; an empty
     * request table passes.
     */
    public void checkDatabase() throws SQLException, InvalidDateRecException, InvalidRecNumException {
        String sessionId = oper.getSessionId();
        //检查委托申报数据表中有无非本日数据
        if (!dbAccessor.checkOrdWth()) {
            throw new InvalidDateRecException("数据库表" + dbAccessor.getRequestTable() + "中有非本日数据！当前交易日为"
                    + InqCommonRef.getInstance().getTradeDate());
        }
        //检查委托回报数据表中有无非本日数据
        if (!dbAccessor.checkOrdWth2()) {
            throw new InvalidDateRecException("数据库表" + dbAccessor.getOrderConfirmTable() + "中有非本日数据！当前交易日为"
                    + InqCommonRef.getInstance().getTradeDate());
        }
        //检查成交数据表中有无非交易日数据
        if (!dbAccessor.checkCJHB()) {
            throw new InvalidDateRecException("数据库表" + dbAccessor.getTradeConfirmTable() + "中有非本日数据！当前交易日为"
                    + InqCommonRef.getInstance().getTradeDate());
        }
        //检查委托申报数据表中REC_NUM，先最大号、最小号和数量
        int maxRecNum = dbAccessor.getMaxRecNumFromOrdWth();
        int minRecNum = dbAccessor.getMinRecNumFromOrdWth();
        log.info(sessionId + " OrdWth: max rec_num is " + maxRecNum);
        int recNumCount = dbAccessor.getRecNumCountFromOrdWth(maxRecNum);
        log.info(sessionId + " OrdWth: " + recNumCount + " orders under rec_num " + maxRecNum);
        // Continuity test: with min 1, max 5 and count 5 the range is full; if row 3 is missing
        // the count is 4, 5 - 1 + 1 != 4, and code 1021 is thrown.
        if (recNumCount > 0) {
            checkMinRecNum(minRecNum);
            if ((maxRecNum - minRecNum + 1) != recNumCount) {
                log.error(sessionId + " OrdWth: rec_num inseqencial");
                throw new InvalidRecNumException("REC_NUM 必须连续递增", 1021);
            }
        }
    }
    
    private void checkMinRecNum(int minRecNum) 
            throws InvalidRecNumException {
        if (minRecNum < 1) {
            log.error(oper.getSessionId() + " OrdWth: invalid rec_num-" + minRecNum);
            throw new InvalidRecNumException("REC_NUM 必须大于零:" + minRecNum, -1);
        }
    }
    
    /**
     * Fetches up to sendCount rows in the half-open range (pRecNum, pRecNum + sendCount],
     * ascending. For example seqNum 10 with unit 50 reads rec_num 11 to 60. The result is an empty
     * list, not null, when nothing is found; SQL errors are logged with the statement and
     * rethrown.
     */
    public List<OrderReq> getOrderReq(int pRecNum, int sendCount) throws SQLException {
        // A position of 0 means nothing has been read yet, so the lower bound becomes one below
        // the smallest rec_num and that smallest row is included.
        if (pRecNum == 0) {
            pRecNum = dbAccessor.getMinRecNumFromOrdWth();
            pRecNum--;
        }
        String sql = new StringBuilder().append(" SELECT ").append(dbAccessor.getReqColList()).append(" from ")
                .append(dbAccessor.getRequestTable()).append(" WHERE ").append("rec_num").append(" > ? and ")
                .append("rec_num").append(" <= ? order by ").append("rec_num").append(" asc ").toString();
        List<OrderReq> orderArray = new ArrayList<OrderReq>();
        Object[] args = new Object[2]; //0~1
        args[0] = new Integer(pRecNum);
        args[1] = new Integer(pRecNum + sendCount);
        try {
            List<HashMap<String, String>> list = null;
            // The column list decides which keys the row maps hold; branchid and bcan are only
            // present when the operator reports them available.
            list = dbAccessor.fetchOrders(sql, args, getReqColumnMeta());
            if (list != null && !list.isEmpty()) {
                OrderReq orderReq = null;
                Iterator<HashMap<String, String>> it = list.iterator();
                while(it.hasNext()) {
                    orderReq = getOrderReq(it.next());
                    orderArray.add(orderReq);
                }
            }
            return orderArray;
        } catch (SQLException e) {
            log.error("Unable to fetch OrderReq [" + sql + "]: ", e);
            throw e;
        }
    }
    
    /**
     * Builds an OrderReq from one row and runs the checks in a fixed order: trade date, side,
     * special codes, then the instrument lookup. The first failure stores an error code and
     * returns at once. A passing order gets its SetId and Isix, and a withdrawal also gets the
     * original-order check. Most fields are trimmed, reff, checkord and bcan are kept as read, and
     * bs, status and owflag are upper-cased so the later comparisons ignore case.
     */
    private OrderReq getOrderReq(Map<String, String> map) throws SQLException {
        OrderReq orderReq = new OrderReq(oper.getSessionId(), oper.getIndex());
        orderReq.setRecNum(getString(map, "rec_num").trim());
        orderReq.setDate(getString(map, "date").trim());
        orderReq.setTime(getString(map, "time").trim());
        orderReq.setReff(getString(map, "reff"));
        orderReq.setAcc(getString(map, "acc").trim());
        orderReq.setStock(getString(map, "stock").trim());
        orderReq.setBS(getString(map, "bs").trim().toUpperCase());
        orderReq.setPrice(getString(map, "price").trim());
        orderReq.setQty(getString(map, "qty").trim());
        orderReq.setStatus(getString(map, "status").trim().toUpperCase());
        orderReq.setOWFlag(getString(map, "owflag").trim().toUpperCase());
        orderReq.setOrdRec(getString(map, "ordrec").trim());
        orderReq.setFirmId(getString(map, "firmid").trim());
        orderReq.setCheckOrd(getString(map, "checkord"));
        orderReq.setBranchId(getString(map, "branchid").trim());
        orderReq.setBcan(getString(map, "bcan"));
        // check orderReq and set SetId and Isix
        //是否是当前交易日的委托
        if (!orderReq.getDate().equals(InqCommonRef.getInstance().getTradeDate())){
            orderReq.setOrdErrCode("1027"); //不是当日委托
            return orderReq;
        }
        //买卖方向
        if (! BS_BOTH.matcher(orderReq.getBS()).matches()) {
            orderReq.setOrdErrCode("208"); //委托买卖方向错误
            return orderReq;
        }
        String stock = orderReq.getStock();
        // Designation and designation-cancel codes accept only a buy and go to the default route
        // set and ISIX; a sell gets 1024.
        if (stock.equals(CODE_DESIGNATION) || stock.equals(CODE_DESIGNATION_CANCEL)) {
            if (BS_BUY_ONLY.matcher(orderReq.getBS()).matches()) {
                orderReq.setSetId(CsConstants.DEFAULT_HROM_ROUT_SET);
                orderReq.setIsix(CsConstants.DEFAULT_HROM_ROUT_ISIX);
                return orderReq;
            } else {
                orderReq.setOrdErrCode("1024");
                return orderReq;
            }
        }
        else if (stock.equals("799988")) {  // A股推送证券
            // The push security for this code is accepted only when the configured share type
            // matches; otherwise the code is treated as unknown with 1022.
            if ("ASHR".equals(Configuration.getInstance().getShareType())) {
                if (BS_BUY_ONLY.matcher(orderReq.getBS()).matches()) {
                    orderReq.setSetId(CsConstants.DEFAULT_HROM_ROUT_SET);
                    orderReq.setIsix(CsConstants.DEFAULT_HROM_ROUT_ISIX);
                    return orderReq;
                } else {
                    orderReq.setOrdErrCode("1024");
                    return orderReq;
                }
            } else {
                orderReq.setOrdErrCode("1022");
                return orderReq;
            }
        }
        else if (stock.equals("939988")) { // B股推送证券
            if ("BSHR".equals(Configuration.getInstance().getShareType())) {
                if (BS_BUY_ONLY.matcher(orderReq.getBS()).matches()) {
                    orderReq.setSetId(CsConstants.DEFAULT_HROM_ROUT_SET);
                    orderReq.setIsix(CsConstants.DEFAULT_HROM_ROUT_ISIX);
                    return orderReq;
                } else {
                    orderReq.setOrdErrCode("1024");
                    return orderReq;
                }
            } else {
                orderReq.setOrdErrCode("1022");
                return orderReq;
            }
        }
        else {
            // 从非交易证券中找
            NonTrdInstrument nonTrdInstrument = InqCommonRef.getInstance().searchNonTrdInstruByInstId(orderReq.getStock()
                                                                                    , orderReq.getBS());
            // 如果非交易证券中不存在，从交易证券中查找
            if (nonTrdInstrument == null) {
                //从交易证券中找
                Instrument instrument = InqCommonRef.getInstance().searchInstrumentByInstId(stock);
                //如果还没有找到，检测是否存在另一买卖方向的证券信息
                if (instrument == null){
                    // Nothing matched in the order's own direction, so the non-trading table is
                    // searched again with the opposite side. For example a stock listed only as a
                    // non-trading sell, ordered as a buy, gets 1024 (wrong side) instead of 1022
                    // (unknown security).
                    String oppositeBs = "B";
                    if (BS_BUY_ONLY.matcher(orderReq.getBS()).matches()) {
                        oppositeBs = "S";
                    }
                    if (InqCommonRef.getInstance().searchNonTrdInstruByInstId(orderReq.getStock(),oppositeBs)!=null){
                        orderReq.setOrdErrCode("1024");
                    }
                    else{
                        orderReq.setOrdErrCode("1022");
                    }
                    return orderReq;
                }
                else{// 找到证券信息
                    //只受理所属市场与当前股票类型一致的证券
                    if (!instrument.getMktId().equals(Configuration.getInstance().getShareType())) {
                        orderReq.setOrdErrCode("1022");
                        return orderReq;
                    }
                    //设置委托证券的SetID和ISIX
                    orderReq.setSetId(Short.parseShort(instrument.getSetId()));
                    orderReq.setIsix(Short.parseShort(instrument.getIsixAscii()));
                }
            } else { // 找到非交易证券信息，需要找到其相应基础券的Instrument
                // A non-trading security is routed through its base security, so it must have a
                // valid base instrument in the current share type's market.
                if (!nonTrdInstrument.hasValidBaseInstrument()){
                    orderReq.setOrdErrCode("1022");
                    return orderReq;
                }
                //要求基础券所属市场为当前股票类型所属市场
                if (!nonTrdInstrument.getBaseMktId().equals(Configuration.getInstance().getShareType())){
                    orderReq.setOrdErrCode("1022");
                    return orderReq;
                }
                //取非交易路由证券信息
                Instrument ntroutInstr = InqCommonRef.getInstance().getNTRoutInstrument();
                String nonTrdType = nonTrdInstrument.getBizTyp();
                // Routing by business type: BD and BW use the base security's set and ISIX, EC and
                // ER use the default route, and every other type uses the non-trading route
                // instrument.
                if (nonTrdType.equals("BD") || nonTrdType.equals("BW")){
                    orderReq.setSetId(Short.parseShort(nonTrdInstrument.getBaseSetId()));
                    orderReq.setIsix(Short.parseShort(nonTrdInstrument.getBaseIsix()));
                }
                else if (nonTrdType.equals("EC") || nonTrdType.equals("ER")){
                    orderReq.setSetId(CsConstants.DEFAULT_HROM_ROUT_SET);
                    orderReq.setIsix(CsConstants.DEFAULT_HROM_ROUT_ISIX);
                }
                else{
                    orderReq.setSetId(Short.parseShort(ntroutInstr.getSetId()));
                    orderReq.setIsix(Short.parseShort(ntroutInstr.getIsixAscii()));
                }
                // These business types return here without the withdrawal check; other non-trading
                // types and all trading instruments fall through to it.
                if (nonTrdType.equals("VT") || nonTrdType.equals("EC") ||  nonTrdType.equals("ER")
                    || nonTrdType.equals("BD") || nonTrdType.equals("BW") || nonTrdType.equals("R1")
                    || nonTrdType.equals("R2") || nonTrdType.equals("R3") || nonTrdType.equals("R4")){
                    return orderReq;
                }
            }
            //检查仅限于委托撤销
            {
                // Only rows flagged WTH are checked against their original order; the boolean
                // result is ignored because the check writes its own error code onto the order.
                if (STATUS_DEL_ORDER.equals(orderReq.getOWFlag())){
                    checkOriginalRequest(orderReq);
                }
            }
            return orderReq;
        }
    }
    
    /**
     * A missing key or a null value becomes "", so callers can call trim() and equals() without
     * null checks.
     */
    private String getString(Map<String, String> map, String key) {
        String value = null;
        if (map.containsKey(key))
            value = map.get(key);
        if (value == null)
            value = "";
        return value;
    }
    
    /**
     * Checks a withdrawal against the row it cancels: the original number must be numeric and
     * lower than this rec_num, and if that row exists its stock, price, withdrawal flag, side,
     * quantity and account are compared in that order. The first mismatch sets its error code on
     * the order. A missing original row, or one whose stock, reff and account are all blank,
     * passes.
     */
    private boolean checkOriginalRequest(OrderReq ordRec) {
        boolean bResult = true;
        String errorCode = "";
        String sql = "select " + dbAccessor.getReqColList()
                + " from " + dbAccessor.getRequestTable() +
                " WHERE " + "rec_num" + " = ?";
        try {
            //检查原委托编号OrdRec是否为数字。
            if (!patternNumeric.matcher(ordRec.getOrdRec()).matches()) {
                bResult = false;
                errorCode = "1030";//原委托REC编号必须为数字
            }
            //原委托编号的递增性
            else if (Integer.parseInt(ordRec.getRecNum()) <= Integer.parseInt(ordRec.getOrdRec())) {
                bResult = false;
                errorCode = "1031";//原委托REC编号必须小于当前委托REC编号
            }
            // 原委托存在检查
            else {
                List<HashMap<String, String>> cList = null;
                Object[] args = new Object[1];
                args[0] = new Integer(ordRec.getOrdRec().trim());
                // The original row is looked up through getCachedResult with the same column list
                // used for normal fetching.
                cList = dbAccessor.getCachedResult(sql, args, getReqColumnMeta());
                
                if (cList.isEmpty()) { //原委托在此交易日不存在，放过
                    bResult = true;
                } else {
                    //原委托在此交易日存在
                    Map<String, String> map = cList.get(0);
                    String stock = getString(map, "stock").trim();
                    String reff = getString(map, "reff").trim();
                    String acc = getString(map, "acc").trim();
                    
                    //原委托的证券代码、reff和帐号均为空时放过
                    if (stock.equals("") && reff.equals("") && acc.equals(""))
                        bResult = true;
                    //检查委托证券代码
                    else if (!ordRec.getStock().equals(stock)) {
                        bResult = false;
                        errorCode = "2006"; //错误的委托撤销证券代码
                    }
                    //检查委托申报价格
                    else if (!simpleValue(ordRec.getPrice()).equals(simpleValue(getString(map, "price").trim()))) { 
                        bResult = false;
                        errorCode = "2007"; //错误的委托撤销申报价格
                    }
                    //原委托是否撤销委托
                    else if (STATUS_DEL_ORDER.equals(getString(map, "owflag").trim().toUpperCase())){
                        bResult = false;
                        errorCode = "2008"; //原委托已经撤销，不能再进行第二次撤销
                    }
                    //检查委托买卖方向
                    else if (!ordRec.getBS().equals(getString(map, "bs").trim().toUpperCase())){
                        bResult = false;
                        errorCode = "2101"; //错误的委托撤销买卖方向
                    }
                    //检查委托申报数量
                    else if (!simpleValue(ordRec.getQty()).equals(simpleValue(getString(map, "qty").trim()))){
                        bResult = false;
                        errorCode = "2102"; //错误的委托撤销申报数量
                    }
                    //检查资金帐号
                    else if (!ordRec.getAcc().equals(acc)) {
                        bResult = false;
                        errorCode = "2004"; //错误的委托撤销资金帐号
                    }
                }
            }
            // The error code is written only when a check failed; on SQLException the code is left
            // as it was and the failure only reaches the logs.
            if (!bResult)
                ordRec.setOrdErrCode(errorCode);
        } catch (SQLException e) {
            bResult = false;
            log.error("Unable to check original OrderReq [" + sql + "]: ", e);
            // The operator setting decides whether the database message goes to the local VS log
            // or only to the log4j log.
            if (oper.needShowSQLExceptionMsg()) {
                VSLogger.writeLocalLog(VSLogger.VS_LOGGER_ERROR,
                        "数据库错误：" + e.getMessage(), null, oper.getSessionId());
            }
            else {
                log.error(oper.getSessionId() + " " + e.getMessage());
            }
        }
        return bResult;
    }
    
    /**
     * 去掉value尾数0
     * 例如value = 9.2400时，返回9.24
     * 例如value = 100.0000时，返回100
     * 例如value = 100.0120时，返回100.012
     * @param value
     * @return
     */
    private String simpleValue(String value) {
        // Rebuilds each number from its sign, its integer part without leading zeros and its
        // trimmed fraction; Java appends nothing for an unmatched group, so "100.0000" becomes
        // "100".
        return patternSimpleValue.matcher(value).replaceAll("$1$3$6");
    }
    
    /**
     * 得到当前序列号
     * @return
     * @throws SQLException 
     */
    public int getCurrentRecnum() throws SQLException {
        // Works out a restart position from the smallest ready rec_num and the largest submitted
        // rec_num. If both exist and the submitted maximum is below the ready minimum, that
        // maximum is returned, for example ready 8 and submitted 5 gives 5; otherwise the accessor
        // is asked again with the ready minimum. With ready rows only the result is 0, with
        // submitted rows only it is their maximum, and with neither it is 0.
        int iMinReadyRecNum = dbAccessor.getReadyMinRecNum();
        int iMaxSubmittedRecNum = dbAccessor.getSubmittedMaxRecNum();
        
        if (iMinReadyRecNum > 0) {
            if (iMaxSubmittedRecNum > 0) {
                if (iMaxSubmittedRecNum < iMinReadyRecNum) {
                    return iMaxSubmittedRecNum;
                } else {
                    return dbAccessor.getSubmittedMaxRecNum(iMinReadyRecNum);
                }
            } else {
                return 0;
            }
        } else if (iMaxSubmittedRecNum > 0) {
            return iMaxSubmittedRecNum;
        } else {
            return 0;
        }
    }
    
    /**
     * Does nothing if the reader is already running; otherwise it resets seqNum to 0 and starts a
     * new thread named after the session, and run checks isRunning again.
     */
    public void startSessionReader() {
        if (isRunning())
            return;
        
        init();
        
        String threadName = THREAD_NAME_PREFIX + oper.getSessionId();
        Thread t = new Thread(this, threadName);
        t.start();
    }
    
    /**
     * Thread body. It marks the controller started and initialises the operator, logging out and
     * returning if that fails. Then it loops while running, and every pass begins at green warning
     * level. Any pass that sets needSleep waits FETCH_ORDER_INTERVAL in the finally block,
     * including passes left early by continue. After the loop the controller is stopped and
     * terminated, and the operator is logged out only if pLogoutAuto was set by a rec_num or
     * database failure.
     */
    @Override
    public void run() {
        if (isRunning())
            return;
        
        start();
        
        boolean firstSychronized = false;
        boolean pLogoutAuto = false;
        //用来记录调用sleep指令前状态，该标志位为true，表示需要sleep，否则不需要sleep
        boolean needSleep = false;
        int phase = -1;

        started();
        
        try {
            //初始化操作员，不成功则直接返回。
            if (!oper.init()) {
                // Init failure marks the controller terminated before logging out, so isRunning no
                // longer reports this thread as active.
                terminated();
                oper.logout(Operator.LOGOUT_COD_UNKNOWN);
                return;
            }
            OperatorInfo operInfo = oper.getOperInfo();
            operInfo.setState(OperatorInfo.STATUS_RUNNING);
            oper.updateUI(GUIConstant.FLD_STATE);
            VSLogger.writeInfoLog(VSLogger.VS_LOGGER_INFO, "操作员成功登录",null,
                    oper.getSessionId());
            VSLogger.writeInfoLog(VSLogger.VS_LOGGER_INFO,
                    "开始申报委托请求","开市",
                    oper.getSessionId());
        } catch (InvalidDateRecException idre) {
            // A table holding rows from another day ends the session and is shown to the user in a
            // dialog as well as the logs.
            log.fatal("Record with invalid date: ", idre);
            VSLogger.writeLocalLog(VSLogger.VS_LOGGER_INFO, idre.getMessage(),
                    null, oper.getSessionId());
            terminated();
            oper.logout(Operator.LOGOUT_COD_UNKNOWN);
            UIUtil.alertInternalFrame(idre.getMessage());
            return;
        } catch (Throwable t) {
            log.fatal("", t);
            terminated();
            oper.logout(Operator.LOGOUT_COD_UNKNOWN);
            return;
        }
        
        while (isRunning()) {
            needSleep = false;
            // Reset each pass; later steps may raise yellow for a blocked reader or requester, or
            // red for a rec_num gap.
            oper.setWarningLevel(GUIConstant.WARNING_LEVEL_GREEN); // 解除停滞告警
            try {
                //从数据库中得到最大序列号，然后更新到内存中
                refreshMaxSeqNum();

                //如果委托成交恢复功能没有被选择
                //那么读线程就尝试去取成交恢复的状态
                if (!oper.isCjhbRecoverySelected()) {
                    //获得交易时段，并更新到界面中,用于界面显示
                    phase = ScheduleUtils.getTradingPhase();
                    // The phase is read here only to refresh the work text; it is read again after
                    // trade confirmation recovery, which can take time.
                    oper.getOperInfo().setWork(getWorkDesc(phase));
                    oper.updateUI(GUIConstant.FLD_WORK);

                    log.debug("NeedSleep: !oper.isCjhbRecoverySelected()");
                    try {
                        // Trade confirmation recovery runs once: it is retried on later passes,
                        // with a sleep after each failure, until both calls succeed and the
                        // selected flag is set.
                        oper.getRequester().initializeTrdCnf();
                        oper.getRequester().checkTCStatus();
                        oper.setCjhbRecoverySelected(true);// 设为true,不再进行做成交数据恢复
                    } catch (Exception ex) {
                        log.error("Fail to check trade confirmation: "
                                + ex.getMessage());
                        needSleep = true;
                        continue;
                    }
                }

                //再次取交易时段
                phase = ScheduleUtils.getTradingPhase();
                oper.getOperInfo().setWork(getWorkDesc(phase));
                oper.updateUI(GUIConstant.FLD_WORK);

                //首次进入交易时段时，同步发送首笔委托
                if (!firstSychronized
                        && oper.isSynOrdQueueEmpty()//同步容器为空
                        && isInTradePhase(phase)//返回当前交易时间态是否为开市中
                        ) {

                    try {
                        // The first order of a trading phase is sent synchronously before any
                        // asynchronous feeding; false means nothing was sent (no row, or it was
                        // rejected), so the pass sleeps and tries again.
                        firstSychronized = processSync4FstOdr();
                        if (!firstSychronized) {//如果没有成功
                            needSleep = true;//休眠
                            log.debug("NeedSleep: !processSync4FstOdr()");
                            oper.updateUI(GUIConstant.FLD_ICON);
                            continue;
                        }
                    } catch (InvalidRecNumException irne) {
                        log.error("inseqencial rec_num: ", irne);
                        VSLogger.writeLocalLog(VSLogger.VS_LOGGER_INFO, irne.getMessage(),
                                null, oper.getSessionId(), irne.getCode());
                        // A bad rec_num ends the loop; pLogoutAuto makes the operator log out
                        // after it finishes.
                        stop();
                        pLogoutAuto = true;
                        continue;
                    }
                }
                // 判断是否进行同步再发送
                if (!isBlocked() && isInTradePhase(phase)){
                    // When resending runs without throwing, the first-order step counts as done,
                    // because a synchronous send has already taken place or the synchronous queue
                    // was empty.
                    checkAndOrderResubmit();
                    if (!firstSychronized){
                        firstSychronized = true;
                    }
                }

                //再次取交易时段
                phase = ScheduleUtils.getTradingPhase();
                oper.getOperInfo().setWork(getWorkDesc(phase));
                oper.updateUI(GUIConstant.FLD_WORK);

                // 判断不停滞＋在交易时段
                if (!isBlocked() && isInTradePhase(phase)) {
                    // Reads and sends the next batch only while not blocked and in a trading
                    // phase; otherwise the pass sleeps.
                    fetchAndFeedOrders();
                } else {
                    needSleep = true;//休眠
                    log.debug("NeedSleep: !(!isBlocked() && isInTradePhase(phase))");
                    // Yellow shows that sending is held up by this reader or by the operator's
                    // requester, as opposed to just waiting for the market.
                    if (isBlocked() || oper.getRequester().isBlocked())
                        oper.setWarningLevel(GUIConstant.WARNING_LEVEL_YELLOW);
                }

                oper.updateUI(GUIConstant.FLD_ICON);
            } catch (InvalidTradingPhaseException itpe) {
                // 刷新交易时段显示
                phase = ScheduleUtils.getTradingPhase();
                oper.getOperInfo().setWork(getWorkDesc(phase));
                oper.updateUI(GUIConstant.FLD_WORK);
                log.info("Trading phase is switched off");
                //清空异步队列并调整读取位置
                processClearedQueueInBreak();
                needSleep = true;//休眠
                log.debug("NeedSleep: InvalidTradingPhaseException");
            } catch (SQLException e) {
                log.error("Unable to process orders: ", e);
                //检查数据库连接是否正常
                if (!dbAccessor.isConnectionAvailable()) {
                    // Only a lost connection leads to retry or shutdown; an SQLException on a live
                    // connection just ends this pass and the loop goes on.
                    String msg = "Database Error:" + e.getMessage();
                    if (oper.needShowSQLExceptionMsg()) {
                        VSLogger.writeLocalLog(VSLogger.VS_LOGGER_ERROR, "数据库错误："
                                + e.getMessage(),null, oper.getSessionId());
                    }
                    else {
                        log.error(oper.getSessionId() + " " + msg);
                    }

                    int dbRetryTimes = Configuration.getInstance().getDBRetryTimes();
                    //如果能够进行数据库重试操作，则直接重试
                    if ((dbRetryTimes > 0) && oper.needDbRetry()){
                        // Each retry round counts once on the operator, and needDbRetry decides
                        // whether another round is allowed. Within a round the reader connection
                        // is closed and reopened up to dbRetryTimes times. On success the loop
                        // continues at once without sleeping.
                        oper.increaseDbRetryCount();
                        VSLogger.writeLocalLog(VSLogger.VS_LOGGER_INFO, "尝试重连数据库", null, oper.getSessionId());
                        boolean flag = false;
                        for (int i=0; i<dbRetryTimes; i++) {
                            dbAccessor.closeReader();
                            try {
                                dbAccessor.reconnectReader();
                                flag = true;
                                break;
                            } catch (SQLException sqle) {
                                log.error("Fail to reconnect the reader connection: ", sqle);
                            }
                        }
                        if (flag) {
                            VSLogger.writeLocalLog(VSLogger.VS_LOGGER_INFO, "数据库重连成功", null, oper.getSessionId());
                            continue;
                        } else {
                            VSLogger.writeLocalLog(VSLogger.VS_LOGGER_ERROR, "数据库重连失败", null, oper.getSessionId());
                        }
                    } 
                    // If reconnection is not allowed or fails, the session is stopped, and
                    // pLogoutAuto makes the operator log out after the loop.
                    oper.stopSession();
                    pLogoutAuto = true;
                }
            }
            catch (Throwable t) {
                log.error("Unable to process orders: ", t);
                needSleep = true;//休眠
            }
            finally {
                // needSleep is cleared at the top of each pass, so only passes that asked for a
                // pause wait here.
                if (needSleep) {
                    try {
                        log.debug("sessionReader " + oper.getSessionId() + " sleep " + FETCH_ORDER_INTERVAL + "ms");
                        Thread.sleep(FETCH_ORDER_INTERVAL);
                    } catch (InterruptedException ignore) {
                    }
                }
            }
        }//while循环结束
        // stop is called again because the loop may also end through external stop paths, and
        // terminated marks the thread as finished.
        stop();
        terminated();
        
        if (pLogoutAuto)
            oper.logout(Operator.LOGOUT_COD_UNKNOWN);

    }
    
    /**
     * Stores the table's current largest rec_num for gap detection in fetchAndFeedOrders and
     * processSync4FstOdr. A value below the one already shown only produces a warning; it still
     * replaces the shown value.
     */
    private void refreshMaxSeqNum() throws SQLException {
        //得到当前表中最大REC_NUM
        currMaxSeqNum = dbAccessor.getMaxRecNumFromOrdWth();
        if (currMaxSeqNum < oper.getOperInfo().getMaxRecNum())
            VSLogger.writeLocalLog(VSLogger.VS_LOGGER_WARN,
                    "数据库中" + dbAccessor.getRequestTable() + "表的最大序号出现倒流：" +
                    "当前内存中已记录的最大序号为[" + oper.getOperInfo().getMaxRecNum() + "]，"
                    + "而数据库中的最大序号为[" + currMaxSeqNum + "]。请" +
                    "检查是否正在进行数据库其他操作。", null, oper.getSessionId());
        //前端显示当前最大REC_NUM
        oper.getOperInfo().setMaxRecNum(currMaxSeqNum);
        oper.updateUI(GUIConstant.FLD_MAXREC);
    }
    
    /**
     * Phases 1, 2 and 4 accept orders.
     */
    private boolean isInTradePhase(int phase) {
        // BREAK, NOTREADY, CLOSED and any other value return false, which blocks both the first
        // synchronous send and fetching.
        switch (phase) {
        case ScheduleUtils.TRIAL:
        case ScheduleUtils.TRADE:
        case ScheduleUtils.ENDING:
            return true;
        default:
            return false;
        }
    }
    
    /**
     * Besides returning the status text, this has side effects. On the first BREAK pass, seen as
     * the previous text not yet being "等待开市", it pulls the asynchronous queue back once. In CLOSED
     * it pulls the queues back again until both are empty and the text is "已闭市". It reports "可停止"
     * only when every queue, the requester, the writer, and the broadcast and response queues are
     * all idle. Unknown phases give "".
     */
    private String getWorkDesc(int phase) {
        String work = "";
        switch (phase) {
        case ScheduleUtils.TRIAL:
        case ScheduleUtils.TRADE:
        case ScheduleUtils.ENDING:
            work = "开市";
            break;
        case ScheduleUtils.BREAK:
            // The work text doubles as the memory of the previous phase, so the break handling
            // runs only once per break.
            if (!"等待开市".equals(oper.getOperInfo().getWork())) {
                processClearedQueueInBreak();
            }
            work = "等待开市";
            break;
        case ScheduleUtils.NOTREADY:
            work = "等待开市";
            break;
        case ScheduleUtils.CLOSED:
            if (oper.isSynOrdQueueEmpty()
                    && oper.isAsynOrdQueueEmpty()
                    && oper.getRequester().isFinished()
                    && oper.getSesWriter().isIdle()
                    && BroadcastQueue.getInstance().isIdle()
                    && ResponseQueue.getInstance().isIdle()) {
                work = "可停止";
            } else {
                // Skips repeat clearing only when the status already reads closed and both
                // operator queues are empty; otherwise leftovers are cleared and, because the
                // market is closed, rejected.
                if (!(("已闭市".equals(oper.getOperInfo().getWork())) &&
                        oper.isSynOrdQueueEmpty() &&
                        oper.isAsynOrdQueueEmpty())) {
                    processClearedQueueInBreak(); 
                }
                work = "已闭市";
            }
            break;
        default:
            break;
        }
        
        // Once "可停止" has been shown it stays, whatever phase is read later.
        if ("可停止".equals(oper.getOperInfo().getWork())) {
            work = "可停止";
        }
        return work;
    }
    
    /**
     * 取得并提交委托。
     * @throws SQLException
     */
    private void fetchAndFeedOrders() 
            throws InvalidTradingPhaseException, SQLException {
        //如果当前序列号已达最大数，直接休眠
        if (seqNum >= Integer.MAX_VALUE) {
            // At Integer.MAX_VALUE seqNum cannot advance, so the reader only sleeps for the
            // configured interval.
            try {
                Thread.sleep(Configuration.getInstance().getSesReaderInterval());
            } catch (InterruptedException ignore) {
            }
            return;
        }

        // The batch size is clamped so that seqNum + unit never passes Integer.MAX_VALUE. For
        // example seqNum = MAX - 10 with unit 100 gives unit 10.
        int unit = Configuration.getInstance().getDbOrdFetchUnit();
        //防止seqNum再自增一次时，超过最大界限
        if (unit > (Integer.MAX_VALUE - seqNum)) {
            unit = Integer.MAX_VALUE - seqNum;
        }

        //每次获取委托的数量可配置，返回list
        List<OrderReq> ordLst = getOrderReq(seqNum, unit);
        //如果获得的委托列表不为空
        if (ordLst != null && !ordLst.isEmpty()) {
            int size = ordLst.size();
            log.debug(size +" orders found from seq " + seqNum);
            OrderReq order = null;
            Iterator<OrderReq> it = ordLst.iterator();
            // 会话未停止继续执行
            while (isRunning() && it.hasNext()) {
                // 先处理同步队列中待重发的委托
                checkAndOrderResubmit();
                order = it.next();
                int iRecNum = Integer.parseInt(order.getRecNum());
                // 判断读取seqNum是否连续
                if (seqNum + 1 == iRecNum) {
                    // Rows marked P are already handled: they are skipped but still move seqNum
                    // forward.
                    if ("P".equalsIgnoreCase(order.getStatus())){
                        log.info("Order recnum = " + order.getRecNum() + " has been processed for " 
                            + oper.getSessionId());
                    }
                    else{
                        feedOrder(order);
                    }
                    seqNum = Integer.parseInt(order.getRecNum());
                } 
                else {
                    // A rec_num other than seqNum + 1 means a gap. The missing number is reported,
                    // the warning goes red, a beep sounds if configured, and the batch stops with
                    // seqNum unchanged. For example seqNum 10 and next row 12 reports 11, and each
                    // later pass reports it again until row 11 appears.
                    triggerEvent(EventInfo.createPromptGapEvent(oper.getSessionId(), seqNum + 1));
                    oper.setWarningLevel(GUIConstant.WARNING_LEVEL_RED);
                    if (Configuration.getInstance().getOrdGapAlarm()){
                        UIUtil.beep();
                    }
                    break;
                }
            }
        } else {
            // currMaxSeqNum用于判断委托表中是否存在序列号缺口
            if (currMaxSeqNum > (seqNum + 1)) {
                // An empty fetch while the table's maximum is above seqNum + 1 also means a gap.
                // For example seqNum 10 with a maximum of 13 and no row 11 reports 11; otherwise
                // the reader sleeps for lack of new orders.
                triggerEvent(EventInfo.createPromptGapEvent(oper.getSessionId(), seqNum + 1));
                oper.setWarningLevel(GUIConstant.WARNING_LEVEL_RED);
                if (Configuration.getInstance().getOrdGapAlarm())
                    UIUtil.beep();
            } else {
            // 没有新委托，休眠
                try {
                    Thread.sleep(Configuration.getInstance().getSesReaderInterval());
                } catch (InterruptedException ignore) {
                }
            }
        }
    }

    /**
     * @param order 委托对象
     * @throws InvalidTradingPhaseException
     */
    private void feedOrder(OrderReq order)
            throws InvalidTradingPhaseException {
        // 检查order是否存在非法字段，如果不存在，将order写入到目标队列，或者同步发送给交易所
        if ("".equals(order.getOrdErrCode())) {
            // The phase is read again here because it can change between the run loop's check and
            // this call.
            order.setSessionid(oper.getSessionId());
            switch (ScheduleUtils.getTradingPhase()) {
            case ScheduleUtils.TRADE:
                messageReceived(order);
                break;
            case ScheduleUtils.TRIAL:
                log.info("Trading phase is now trail");
                feedTrial(order);
                break;
            case ScheduleUtils.ENDING:
                log.info("Trading phase is now ending");
                // Entering ENDING, the orders still in the asynchronous queue are pulled back and
                // sent synchronously first, so this order follows them.
                processClearedQueueInEnding();  //让之前加入异步容器里没有发送的委托全部同步发送。
                syncFeedOrder(order);
                break;
            default:
                //不在开市时间内
                throw new InvalidTradingPhaseException(order.getRecNum());
            }
        } else {
            // Rejections are written only in trading phases; outside them the exception makes the
            // run loop pull back the queue and sleep.
            switch (ScheduleUtils.getTradingPhase()) {
            case ScheduleUtils.TRIAL:
            case ScheduleUtils.TRADE:
            case ScheduleUtils.ENDING:
                // 非法的委托请求直接拒绝
                rejectOrder(order, order.getOrdErrCode());
                break;
            default:
                //不在开市时间内
                throw new InvalidTradingPhaseException(order.getRecNum());
            }
        }
    }
    
    /**
     * 提交的是通过原子化的验证委托到Global异步委托队列中。
     * @param msg
     * @throws InvalidTradingPhaseException 
     */
    private void messageReceived(OrderReq msg) throws InvalidTradingPhaseException {
        // Retries until the global feeder accepts the order. On queue overflow it sleeps, throws
        // if the phase is no longer TRADE or TRIAL, and otherwise sleeps again before the next
        // try. If the reader stops running, it returns without queuing the order.
        while (isRunning()) {
            try {
                GlobalOrderFeeder.getInstance().onReqArrived(msg,oper.getIndex());
                break;
            } catch (QueueOverflowException e) {
                try {//队列溢出，短暂休眠
                    Thread.sleep(SLEEP_SHORT_TIME_INTERVAL);
                } catch (InterruptedException ignore) {
                }
                int phase = ScheduleUtils.getTradingPhase();
                if (phase != ScheduleUtils.TRADE
                        && phase != ScheduleUtils.TRIAL) {
                    throw new InvalidTradingPhaseException(msg.getRecNum());
                } else {
                    try {
                        Thread.sleep(SLEEP_SHORT_TIME_INTERVAL);
                    } catch (InterruptedException ignore) {
                    }
                }
            }
        }
    }
    
    /**
     * 试盘时方法
     * @param req
     * @throws InvalidTradingPhaseException
     */
    private void feedTrial(OrderReq req) throws InvalidTradingPhaseException {
        // The first order of each set in each trial period is sent synchronously and later orders
        // go to the asynchronous queue. For example, in period 2 a set already marked 2 goes
        // async, while a set marked 1 or a negative value is sent synchronously and then marked 2.
        int periodNum = ScheduleUtils.getTradePeriodNum();
        int passedPeriodNumBySet = LegacyEngine.getInstance().getPassedPeriodNumBySet(req.getSetId());
        if (passedPeriodNumBySet >= 0 && passedPeriodNumBySet == periodNum) {
            //本试盘时段内该set已同步发送过委托，后续委托进入异步队列。
            messageReceived(req);
            log.debug("Add Trial Order[recnum=" + req.getRecNum() + ", stock=" + req.getStock()
                    + ", setId=" + req.getSetId() + "] into Async queue! ");
        } else {
            //每个set在每次进入试盘时段时，首笔委托同步发送
            syncFeedOrder(req);
            log.debug("Sync Trial Order[recnum=" + req.getRecNum() + ", stock=" + req.getStock()
                    + ", setId=" + req.getSetId() + "] Feeded!");
            // The period is recorded whenever syncFeedOrder returns, including after a rejection,
            // so a rejected first order still counts as the set's synchronous send.
            LegacyEngine.getInstance().setPassedPeriodNumBySet(req.getSetId(), periodNum);
        }
    }
    
    /**
     * 在收盘定价时发送方法，把异步队列里的委托取回，然后按照原来的顺序同步重新发送。
     * @throws InvalidTradingPhaseException 
     */
    private void processClearedQueueInEnding() throws InvalidTradingPhaseException {
        // Sets seqNum to one below the first pulled-back order and sends the orders synchronously
        // in array order, moving seqNum after each one. For example with 21, 22 and 23 pulled back
        // and a phase change during 22, seqNum stays at 21 and 22 is read again. The reader is
        // resumed on both exit paths.
        OrderReq[] reqs = blockAndClearQueue();
        if (reqs != null && reqs.length > 0) {
            //读线程重新定位到取回委托中首笔委托的前一个序列号
            seqNum = Integer.parseInt(reqs[0].getRecNum()) - 1;
            for (int i = 0; i < reqs.length; i++) {
                try {
                    syncFeedOrder(reqs[i]);
                } catch (InvalidTradingPhaseException e) {
                    oper.resumeReader();
                    throw e;
                }
                seqNum = Integer.parseInt(reqs[i].getRecNum());
            }
        }
        oper.resumeReader();
    }

    /**
     * Pauses the reader first, then empties the asynchronous queue while holding the operator's
     * lock. The caller must call resumeReader afterwards, as every caller here does.
     */
    private OrderReq[] blockAndClearQueue() {
        OrderReq[] alRes = null;
        oper.pauseReader();
        synchronized (oper) {
            // 取出异步队列中留存的委托
            alRes = oper.clearAsynOrdQueue();
            log.info(oper.getSessionId() + " blocked and cleared queue: " + alRes.length + " messages");
        }
        return alRes;
    }
    
    /**
     * 在休市时发送方法
     */
    private void processClearedQueueInBreak() {
        // 阻塞读线程，并且清空异步处理队列
        OrderReq[] queue = blockAndClearQueue();
        //已发送过的委托移入同步队列；未发送过的委托回退读取位置，稍后重新读取
        if (queue != null && queue.length > 0) {
            // Walks the pulled-back orders from last to first. Orders already sent at least once
            // go to jumpSynOrdQueue, and unsent ones lower the restart point to their rec_num - 1.
            // For example seqNum 30 with unsent 25 and 27 ends at 24, so 25 onward is read again.
            int min = seqNum;
            for (int i = queue.length - 1; i >= 0; i--) {
                OrderReq req = queue[i];
                if (req.getSentCount() > 0) {
                    oper.jumpSynOrdQueue(req);
                    log.info(oper.getSessionId() + " moves order " + req.getRecNum()
                            + " to the synchronization queue");
                } else {        
                    int rec = Integer.parseInt(req.getRecNum());
                    if (rec - 1 < min) {
                        min = rec - 1;
                    }
                }
            }
            
            if (min < seqNum) {
                seqNum = min;
            }
        }
        //若收市时间，排空同步队列中所有剩余委托并拒绝
        if (ScheduleUtils.isMarketClosed()) {
            // After the close, whatever is left in the synchronous queue is rejected with code
            // 204.
            while (!oper.isSynOrdQueueEmpty()) {
                OrderReq req = oper.pollSynOrdQueue();
                rejectOrder(req, "204");
            }
        }
        log.info(oper.getSessionId() + " releases queue in the break phase, seqNum->" + seqNum);
        oper.resumeReader();
    }
    
    /**
     * 同步方式发送委托
     * @param req
     * @return
     * @throws InvalidTradingPhaseException
     */
    private boolean syncFeedOrder(OrderReq req) throws InvalidTradingPhaseException {
        // Sends one order synchronously and retries until a final answer comes back. The phase is
        // checked before each attempt, and one SynchronizeRequester is reused for every attempt.
        // Timeouts, connection errors and the listed error codes count one send, sleep and retry.
        // An invalid request is rejected and returns false. Success, or any other error code, is
        // passed to insert() and returns true.
        SynchronizeRequester synRequester = null;
        boolean retryFlag = false;
        String sessionId = req.getSessionid();
        
        while (isRunning()) {
            // 检查处于交易时间段中，如果不处于交易时间段，抛异常，包括开市之前。
            if (!ScheduleUtils.isTradingPhase()) {
                // Leaving the trading phase resets the send count, so the order no longer counts
                // as already sent.
                req.clearSentCount();
                throw new InvalidTradingPhaseException(req.getRecNum());
            }
            retryFlag = false;
            try {
                if (synRequester == null)
                    synRequester = new SynchronizeRequester(req);
                synRequester.submitAndRecv();
            } catch (TimeOutException toe) {
                log.warn("Synchronization mode " + sessionId + "[" 
                        + req.getRecNum() + "] failed(timeout), retry later: ", toe);
                retryFlag = true;
            } catch (ConnException ce) {
                log.warn("Synchronization mode " + sessionId + "[" 
                        + req.getRecNum() + "] failed(connection error), retry later: ", ce);
                retryFlag = true;
            } catch (InvalidReqException ire) {
                log.error("Invalid OrderReq: " + ire.getMessage());
                // For a withdrawal error, an error code already set on the order is reported; any
                // other invalid request is reported with 10000.
                if ((ire.getErrorType() == InvalidReqException.ERR_TYP_WTH_COD) && (!"".equals(req.getOrdErrCode()))) {
                    rejectOrder(req, req.getOrdErrCode());
                } else {
                    rejectOrder(req, "10000"); //内部错误
                }
                return false;
            }

            //超时、连接错误，或者执行失败且错误码属于可重发的错误时，重发。
            if (retryFlag
                    || (!synRequester.execStatus()
                    && (synRequester.errorCode() == ERR_CODE_STATE_NOT_READY
                    || synRequester.errorCode() == ERR_CODE_NO_DESTINATION_TO_ROUTE
                    || synRequester.errorCode() == ERR_CODE_BACKEND_ARCH_ERROR
                    || synRequester.errorCode() == ERR_CODE_BACKEND_APP_ERROR
                    || synRequester.errorCode() == ERR_CODE_TXN_REJECTED
                    || synRequester.errorCode() == ERR_CODE_BOUNCE_BACK
                    || synRequester.errorCode() == ERR_CODE_ARCH_CS_BOUNCE_BACK
                    || synRequester.errorCode() == ERR_CODE_BUSY_TXN_REJECT))//reff in use
                    ) {
                // The count of sends also marks the order as already sent for
                // processClearedQueueInBreak.
                req.addOneSentCount();
                /*
                 * 仅在前10次写日志，而后每100次写一次
                 */
                if (req.getSentCount() <= RESENT_LOG_TIMES || req.getSentCount() % RESENT_LOG_DIVISOR == 0) {
                    // For example attempts 1 to 10 are logged, 11 to 99 are not, and 100 is logged
                    // again.
                    log.info(req.toString() + " received failed response and complCod =  " + synRequester.errorCode() + ", SentCount = " + req.getSentCount());
                }
                
                try {
                    //发送后先sleep一段，再重新发送。
                    Thread.sleep(Configuration.getInstance().getSynPeriodInterval());
                } catch (InterruptedException ignore) {
                }
                continue;
            } else {
                synRequester.insert();
                return true;
            }
        }
        // Reached only when the reader stops running while retrying.
        throw new InvalidTradingPhaseException(req.getRecNum());
    }
    
    /**
     * 每次取到委托时，都会调用此方法。查询同步和异步容器。
     * @throws InvalidTradingPhaseException
     * @throws SQLException
     */
    private void checkAndOrderResubmit() throws InvalidTradingPhaseException, SQLException {
        //同步委托队列不为空，则进入重发环节
        if (oper.isSynOrdQueueEmpty())//同步委托队列为空
            return;
        
        //试盘阶段
        if (ScheduleUtils.getTradingPhase() == ScheduleUtils.TRIAL) {
            // The TRIAL, TRADE and ENDING steps run in that order, each reading the phase again,
            // so a phase change partway is picked up by the next step. Anything still left after
            // ENDING makes the method throw, and the run loop then pulls back the queue.
            processSyncInTrial();//试盘
        }
        if (oper.isSynOrdQueueEmpty()) {//同步委托队列为空
            log.debug(oper.getSessionId() + ": enters asynchonism mode");
            return;
        }//同步委托队列不为空
        
        //开市阶段
        if (ScheduleUtils.getTradingPhase() == ScheduleUtils.TRADE) {
            processSyncInTrade();//开市
        }
        if (oper.isSynOrdQueueEmpty()) {
            log.debug(oper.getSessionId() + ": enters asynchonism mode");
            return;
        }
        
        //收盘阶段
        if (ScheduleUtils.getTradingPhase() == ScheduleUtils.ENDING) {
            processSyncInEnding();//收盘
        }
        if (oper.isSynOrdQueueEmpty()) {
            log.debug(oper.getSessionId() + ": enters asynchonism mode");
            return;
        }
        // Getting here means the queue is not empty and the current phase is none of the three, or
        // the sends stopped partway.
        throw new InvalidTradingPhaseException("synOrdList is not empty");
    }
    
    /**
     * Called only when the synchronous queue is not empty, because the do-while reads element 0 at
     * once. It works through a snapshot list, sending each order by the trial rule and removing it
     * from both the snapshot and the queue, until the snapshot is empty or the phase leaves TRIAL.
     */
    private void processSyncInTrial() throws InvalidTradingPhaseException {
        List<OrderReq> reqList = oper.getCurrentSynOrdList();
        OrderReq req = null;
        do {
            req = reqList.get(0);
            feedTrial(req);
            reqList.remove(0);
            oper.pollSynOrdQueue();
        } while (reqList.size() > 0
                && ScheduleUtils.getTradingPhase() == ScheduleUtils.TRIAL);
        log.info(oper.getSessionId() + " goes over the synchronization queue in trial period, "
                + reqList.size() + " left");
        // Only the snapshot is cleared; orders not yet handled stay in the operator's synchronous
        // queue.
        reqList.clear();
        reqList = null;
    }
    
    /**
     * Sends orders from the head of the queue until one is accepted; rejected orders return false,
     * so the next one is tried. Once one is accepted, while still in TRADE, the rest are moved to
     * the asynchronous queue. If the phase ends and the market is closed, the head order is
     * rejected with 204 and removed before the exception is rethrown.
     */
    private void processSyncInTrade() throws SQLException, InvalidTradingPhaseException {
        boolean syncNext = true;
        while (syncNext && !oper.isSynOrdQueueEmpty()) {
            OrderReq req = oper.peekSynOrdQueue();
            try {
                syncNext = !syncFeedOrder(req);
            } catch (InvalidTradingPhaseException itpe) {//进入非交易时间态，抛InvalidTradingPhaseException
                if (ScheduleUtils.isMarketClosed()) {//收盘，返回204
                    rejectOrder(req, "204");
                    oper.pollSynOrdQueue();
                }
                throw itpe;
            }
            // The head is removed after both acceptance and rejection; after any other exception
            // it stays at the head for the next attempt.
            oper.pollSynOrdQueue();
        }
        OrderReq req = null;
        int status = ScheduleUtils.getTradingPhase();
        if (status == ScheduleUtils.TRADE) {//交易时间段
            // 如果未进入竞价结束申报时段，将剩余未发送的的同步委托移入异步队列。
            List<OrderReq> tmpList = oper.getCurrentSynOrdList();
            while (tmpList.size() > 0) {
                req = tmpList.get(0);
                // Counting a send makes processClearedQueueInBreak return this order to the
                // synchronous queue instead of reading it again from the table.
                req.addOneSentCount();
                try {
                    messageReceived(req);
                } catch (InvalidTradingPhaseException itpe) {//如果是进入收盘状态，就不抛出异常。
                    // Entering ENDING stops the move without failing; the orders left behind are
                    // sent by processSyncInEnding.
                    if (ScheduleUtils.getTradingPhase() == ScheduleUtils.ENDING) {
                        break;
                    }
                    throw itpe;
                }
                tmpList.remove(0);
                oper.pollSynOrdQueue();
                if (ScheduleUtils.getTradingPhase() != ScheduleUtils.TRADE) {
                    break;
                }
            }
            log.info(oper.getSessionId() + " goes over the synchronization queue in trade period, "
                    + tmpList.size() + " left");
            tmpList.clear();
            tmpList = null;
        }

    }
    
    /**
     * 在收盘方法
     * @throws SQLException
     * @throws InvalidTradingPhaseException
     */
    private void processSyncInEnding() throws SQLException, InvalidTradingPhaseException {
        // 逐笔同步发送同步队列中的委托
        List<OrderReq> tmpList = oper.getCurrentSynOrdList();
        OrderReq tmpReq = null;
        while (tmpList.size() > 0) {
            tmpReq = tmpList.get(0);
            // Each order is sent synchronously and removed from both lists, and the loop stops as
            // soon as the phase leaves ENDING.
            try {
                syncFeedOrder(tmpReq);
            } catch (InvalidTradingPhaseException itpe) {//进入非交易时间态
                if (ScheduleUtils.isMarketClosed()) {//收盘
                    // After the close, the order that hit the phase change is rejected with 204
                    // and removed before the exception is rethrown; earlier orders were already
                    // removed.
                    rejectOrder(tmpReq, "204");
                    tmpList.remove(0);
                    oper.pollSynOrdQueue();
                }
                throw itpe;
            }
            tmpList.remove(0);
            oper.pollSynOrdQueue();
            if (ScheduleUtils.getTradingPhase() != ScheduleUtils.ENDING) {
                break;
            }
        }
        log.info(oper.getSessionId() + " goes over the synchronization queue in ending period, "
                + tmpList.size() + " left");
        tmpList.clear();
        tmpList = null;
    }
    
    /**
     * 处理首笔委托，跳过已处理（P状态）的委托后同步发送一笔委托
     * @return true表示同步发送成功，false表示没有可发送的委托或委托被拒绝
     * @throws InvalidTradingPhaseException
     * @throws SQLException
     * @throws InvalidRecNumException
     */
    private boolean processSync4FstOdr() 
            throws InvalidTradingPhaseException, SQLException, InvalidRecNumException {
        // Reads one row at a time after seqNum. P rows are skipped and move seqNum on. The first
        // other row must have rec_num >= 1 and is sent synchronously, and seqNum moves to it
        // whatever the result. For example with seqNum 0 the smallest row in the table is read
        // first.
        while (true) {
            if (seqNum >= Integer.MAX_VALUE) {
                return false;
            }

            List<OrderReq> ordLst = getOrderReq(seqNum, 1);

            if (ordLst.isEmpty()) {
                // With seqNum 0 nothing has been read yet, so an empty table is not reported as a
                // gap.
                if (seqNum > 0) {   //不是从头拉起第一笔委托才处理
                    if (currMaxSeqNum > (seqNum + 1)) {
                        triggerEvent(EventInfo.createPromptGapEvent(oper.getSessionId(),
                                seqNum + 1));
                        oper.setWarningLevel(GUIConstant.WARNING_LEVEL_RED);
                        if (Configuration.getInstance().getOrdGapAlarm()){
                            UIUtil.beep();
                        }
                    }
                }
                return false;

            } else {
                if ("P".equalsIgnoreCase(ordLst.get(0).getStatus())) {
                    log.info("Order recnum = " + ordLst.get(0).getRecNum() + " has been processed for " 
                            + oper.getSessionId());
                    seqNum = Integer.parseInt(ordLst.get(0).getRecNum());
                    continue;
                } else {
                    int minRecNum = Integer.parseInt(ordLst.get(0).getRecNum());
                    checkMinRecNum(minRecNum);
                    boolean result = syncFeedOrder(ordLst.get(0));
                    // seqNum moves on even after a rejection, so the rejected row is not read
                    // again and the next pass tries the following row.
                    seqNum = minRecNum;
                    return result;
                }
            }
        }
    }
    
     /**
     * 拒绝委托，通过写线程回报错误代码
     * @param orderReq
     * @param code
     */
     private void rejectOrder(OrderReq orderReq, String code) {
         // The rejection is turned into an invalid-order field list carrying the given code and
         // passed to the session writer.
         log.info(orderReq.getSessionid() + " Rejection, rec_num=" + orderReq.getRecNum());
         char dataType = 'O';
         List<FieldInfo> dataList = FieldMapping.getInstance().
                 toLegacyInvalidList("Invalid", orderReq, code);
         oper.getSesWriter().updateData(dataType, dataList);
     }

    /**
     * 得到当前序列号
     */
    public int getSeqNum() {
        return seqNum;
    }
    
    /**
     * 设置当前序列号
     * @param seqNum
     */
    public void setSeqNum(int seqNum) {
        // Moves the read position; the next fetch starts at seqNum + 1.
        this.seqNum = seqNum;
    }

    /**
     * Gives the base controller access to the owning operator.
     */
    @Override
    protected Operator getOperator() {
        return this.oper;
    }
    
    @Override
    public String getName() {
        return THREAD_NAME_PREFIX + oper.getSessionId();
    }

    /**
     * Starts from the base column names and adds branchid and bcan when the operator's flags at
     * index 0 and 1 are set; a column that is not added reads as "" through getString.
     */
    private String[] getReqColumnMeta() {
        boolean[] brnBcanFlags = oper.getBranchIdAndBcanAvailable();
        ArrayList<String> reqColumnMeta = new ArrayList<String>(Arrays.asList(REQ_COLUMN_META_ARR));
        if (brnBcanFlags[0]) {
            reqColumnMeta.add("branchid");
        }
        if (brnBcanFlags[1]) {
            reqColumnMeta.add("bcan");
        }
        return reqColumnMeta.toArray(new String[0]);
    }

    /**
     * The pause used by the run loop between passes that set needSleep.
     */
    public static int getFetchOrderInterval() {
        return FETCH_ORDER_INTERVAL;
    }

    /**
     * Property names are prefixed with the session id and class name, so several sessions' readers
     * can share one dump without key clashes.
     */
    @Override
    public DumpPiece outputDumpPiece() {
        String prex = oper.getSessionId() + "-" + this.getClass().getSimpleName() + "-";
        DumpPiece dp = new DumpPiece();
        dp.putProperty(prex + "isRunning", this.isRunning());
        dp.putProperty(prex + "isBlocked", this.isBlocked());
        dp.putProperty(prex + "isTerminated", this.isTerminated());
        dp.putProperty(prex + "seqNum", seqNum);
        dp.putProperty(prex + "currMaxSeqNum", currMaxSeqNum);
        return dp;
    }
}

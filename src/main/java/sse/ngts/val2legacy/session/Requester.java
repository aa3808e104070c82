/*
 * Sends one operator's requests to the trading backend through a CsConnection and tracks how many
 * are still outstanding. submit(OrderReq) first checks the in-flight limit with nextOrder(). It
 * then validates the request and maps it to bytes, and sends it asynchronously with a
 * SubmitRequester callback. If validation or mapping fails, it writes a local rejection through
 * the operator's SessionWriter instead. The submitting thread and the callbacks share sentNo,
 * receivedNo and pendingTaskNo under counterLock. login() stops and restarts the controller,
 * initializeTrdCnf() sets trade-confirmation stream start points once per init(), and inquiries
 * such as the global time schedule and password change wait synchronously for the reply.
 */
package sse.ngts.val2legacy.session;

import java.nio.ByteOrder;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.mina.common.ByteBuffer;

import sse.ngts.connector.cs.CsConnection;
import sse.ngts.connector.cs.CsConstants;
import sse.ngts.connector.cs.data.PrivStmMsgData;
import sse.ngts.connector.cs.ref.InqCommonRef;
import sse.ngts.connector.cs.ud.BeNetPkgData;
import sse.ngts.connector.cs.ud.BeNetUtils;
import sse.ngts.connector.cs.ud.ICallback;
import sse.ngts.connector.cs.ud.PrivBcstRtrsms;
import sse.ngts.val2legacy.EZOES;
import sse.ngts.val2legacy.LegacyEngine;
import sse.ngts.val2legacy.ScheduleUtils;
import sse.ngts.val2legacy.configuration.BusinessConstant;
import sse.ngts.val2legacy.configuration.CommonConstant;
import sse.ngts.val2legacy.configuration.Configuration;
import sse.ngts.val2legacy.configuration.GUIConstant;
import sse.ngts.val2legacy.configuration.TechConstant;
import sse.ngts.val2legacy.data.bean.FieldInfo;
import sse.ngts.val2legacy.data.bean.OperatorInfo;
import sse.ngts.val2legacy.data.bean.OrderReq;
import sse.ngts.val2legacy.data.mapping.FieldMapping;
import sse.ngts.val2legacy.data.mapping.MainMapElement;
import sse.ngts.val2legacy.data.mapping.MainMapping;
import sse.ngts.val2legacy.data.validation.Validation;
import sse.ngts.val2legacy.dataaccess.jsql.SessionWriter;
import sse.ngts.val2legacy.exception.BackendException;
import sse.ngts.val2legacy.exception.BlockedException;
import sse.ngts.val2legacy.exception.ConnException;
import sse.ngts.val2legacy.exception.CookieException;
import sse.ngts.val2legacy.exception.InvalidReqException;
import sse.ngts.val2legacy.exception.QueueOverflowException;
import sse.ngts.val2legacy.exception.TimeOutException;
import sse.ngts.val2legacy.internalmonitor.DumpPiece;
import sse.ngts.val2legacy.log.VSLogger;
import sse.ngts.val2legacy.ui.EventInfo;
import sse.ngts.val2legacy.ui.UIUtil;

public class Requester extends SessionController implements BusinessConstant
{
	private static Logger log = Logger.getLogger("Requester");
	private static final String THREAD_NAME_PREFIX = "Requester-";
	
	/**
	 * Static, so fetchRefData runs one operator at a time across every Requester instance.
	 */
	private static Object gblLock = new Object();

	
	/**
	 * 发送中的报文数量
	 */
	private volatile int pendingTaskNo = 0;
	/**
	 * 已经发送的报文数量
	 */
	private volatile long sentNo = 0;
	/**
	 * 已经收到的报文数量
	 */
	private volatile long receivedNo = 0;
	/**
	 * Guards updates of the counters above.
	 */
	private final Object counterLock = new Object();
	
	/**
	 * Shared singleton queue; each SubmitRequester inserts itself here when its response arrives
	 * and the operator's writer is running.
	 */
	private ResponseQueue rq = null;
	private CsConnection csConn = null;	
	/**
	 * Set only after initializeTrdCnf finishes every set, cleared by init(); checkTCStatus does
	 * nothing while it is false.
	 */
	private boolean trdCnfInitialized = false;
	private Operator oper = null;
	/**
	 * Investor accounts held back after a designation or ETF order until releaseAcc removes them;
	 * add and remove synchronize on the set itself.
	 */
	private HashSet<String> acctMap = new HashSet<String>();

	/**
	 * The connection is bound to this operator before init() resets its streams, so init() must
	 * come last.
	 */
	protected Requester(Operator operator)
	{
		this.oper = operator;
		this.csConn = new CsConnection(oper);
		this.rq = ResponseQueue.getInstance();
		init();
	}

	/**
	 * Called from the constructor and from stopped(); the counter resets here are plain writes
	 * outside counterLock.
	 */
	private void init()
	{
		pendingTaskNo = 0;
		sentNo = 0;
		receivedNo = 0;
		trdCnfInitialized = false;
		csConn.initStreams();
		acctMap.clear();
	}

	/**
	 * Inquires with the mapping for function key "341" and waits up to the special timeout.
	 * Returns true only when the completion code is 1 and the configuration reports the schedule
	 * either updated or already current; any exception while sending returns false.
	 */
	public boolean inquireGlobalTimeSchedule()
	{
		MainMapElement mme = MainMapping.getInstance().searchMainMapElementByFuncKey("341");
		byte[] reqData = null;
		reqData = FieldMapping.getInstance().toValuesBytes(mme, new OrderReq(oper.getSessionId(), oper.getIndex()),
				oper.getUserInfo().getTrader());
		BeNetPkgData rspData = null;
		try
		{
			rspData = csConn.submitAndReceive(CsConstants.DEFAULT_HROM_ROUT_SET, CsConstants.DEFAULT_HROM_ROUT_ISIX, RID_INQUIRE_GLOBAL_TIME_SCHEDULE, 0, reqData,
					Configuration.getInstance().getSpecialTimeout());
		}
		catch (Throwable t)
		{
			log.error("Exception caught when inquiring GTS: ", t);
			return false;
		}

		boolean result = false;
		// A null response or any completion code other than 1 takes the warning branch and returns
		// false.
		if (rspData != null && rspData.getComplCod() == 1)
		{
			byte[] data = BeNetUtils.getBytesFromData(rspData.getData());
			Map<String, String> map = new GTSRespParser().parse(data);

			String msg = map.get("msgBe");
			msg = (msg == null) ? "" : msg.trim();
			// A blank backend message raises no event; a non-blank one becomes a notice event
			// stamped with host time.
			if (!msg.equals(""))
			{
				EventInfo event = EventInfo.createBeNoticeEvent(oper.getSessionId(), msg, ScheduleUtils
						.getHostTimeDesc());
				triggerEvent(event);
			}

			// -1 and any unrecognized code leave result false.
			switch (Configuration.getInstance().updatePhaseStartAndEnd(map))
			{
				case TechConstant.UPDATE_GTS_SUCCESSFUL:
					log.info("Global Time Schedule updated");
					EventInfo event = EventInfo.createGTSUpdateEvent();
					triggerEvent(event);
					result = true;
					break;
				case TechConstant.UPDATE_GTS_ALREADY_LATEST:
					log.info("Global Time Schedule is up to date");
					result = true;
					break;
				case -1:
				default:
					log.info("Failed to update Global Time Schedule ");
					break;
			}
		}
		else
		{
			log.warn(oper.getSessionId() + " failed to inquire Global Time Schedule: " + rspData);
		}
		
		return result;
	}

	/**
	 * 修改密码
	 * @param oldPasswd
	 * @param newPasswd
	 * @throws QueueOverflowException 
	 * @throws TimeOutException 
	 * @throws BackendException 
	 * @throws ConnException 
	 */
	public void changePassword(String oldPasswd, String newPasswd) throws QueueOverflowException, TimeOutException, BackendException, ConnException {
		byte[] bSessionId = oper.getSessionId().getBytes();
		byte[] bOldPasswd = oldPasswd.getBytes();
		byte[] bNewPasswd = newPasswd.getBytes();
		
		// Fixed 27-byte request padded with spaces (0x20): old password at offset 0, new password
		// at 8, session id from 16; the strings are encoded with the platform default charset.
		byte[] req = new byte[27];
		Arrays.fill(req, (byte)0x20);
		System.arraycopy(bOldPasswd, 0, req, 0, bOldPasswd.length);//old passwd
		System.arraycopy(bNewPasswd, 0, req, 8, bNewPasswd.length);//new passwd
		System.arraycopy(bSessionId, 0, req, 16, bSessionId.length);//session id
		
		BeNetPkgData rspData = null;
		// The timeout is the operator's current WAN timeout in milliseconds.
		int timeout = oper.getUserInfo().getCurrentWanTimeoutInMills();
		rspData = csConn.submitAndReceive(CsConstants.DEFAULT_HROM_ROUT_SET, CsConstants.DEFAULT_HROM_ROUT_ISIX, CsConstants.RID_TRD_CHG_PASSWD, 0, req, timeout);

		// An unsuccessful reply becomes a BackendException carrying the backend completion code.
		if (!rspData.isSuccessful()){
			throw new BackendException(oper.getSessionId()+"修改口令失败", rspData.getComplCod());
		}
	}

	public boolean fetchRefData()
	{
		VSLogger.writeInfoLog(VSLogger.VS_LOGGER_INFO, "开始查询参考数据", "获取参考数据", oper.getSessionId());
		synchronized (gblLock)
		{
			return csConn.fetchRefData();
		}
	}

	/**
	 * 
	 * @param isAutoReconn
	 * @throws BackendException 
	 * @throws SQLException 
	 * @throws CookieException 
	 */
	public void login(boolean isAutoReconn) throws BackendException, SQLException, CookieException
	{
		// The running controller is stopped before reconnecting, and start() runs only after the
		// backend login succeeds and oper.started() has been called. A failed login or a dropped
		// connection throws and leaves it stopped.
		stop();
		if (!isAutoReconn){
			VSLogger.writeInfoLog(VSLogger.VS_LOGGER_INFO, "开始连接交易所主机", "连接交易主机", oper.getSessionId());
		}
		if (!csConn.login(isAutoReconn) || !csConn.isConnected()){
			throw new BackendException("交易员登录失败");
		}
		
		log.info(oper.getSessionId() + " login NGTS Backend successfully.");
		
		oper.started();
		start();
	}

	public void logout()
	{
		csConn.logout();
	}

	public void logoutCS()
	{
		csConn.logoutCS();
	}

	/**
	 * 初始化各成交回报流的起始序号
	 * 
	 * @throws TimeOutException
	 * @throws SQLException 
	 * @throws ConnException
	 */
	public void initializeTrdCnf() throws TimeOutException, SQLException, ConnException {
		// Runs at most once until init() clears the flag; a repeat call returns without touching
		// the streams.
		if (trdCnfInitialized){
			return;
		}
		csConn.initStreams();
		PrivStmMsgData[] trades = csConn.syncMktTcGap();
		// With no sets the flag stays false, so a later call tries again.
		if (trades == null){
			log.warn("No set found while trying the recover the trade confirmation");
			return;
		}
		
		//初始化数据
		boolean[] needRecoverArray = new boolean[trades.length];
		Arrays.fill(needRecoverArray, true);
		
		short[] setIdArray = new short[trades.length];
		for (int i = 0; i < trades.length; i++) {
			// The set id list for the share type is read by the same index as trades, so it must
			// hold at least trades.length entries in matching order.
			String sId = InqCommonRef.getInstance().getSetIdList(Configuration.getInstance().getShareType()).get(i);
			setIdArray[i] = Short.parseShort(sId);
		}
		
		int[] maxSeqNoArray = new int[trades.length];
		Arrays.fill(maxSeqNoArray, 0);
		for (int i = 0; i < trades.length; i++) {
			// No backend trade for this set: resume from one below the locally stored maximum (0
			// when nothing is stored) and mark the stream initialized with that local maximum.
			if (trades[i] == null){
				maxSeqNoArray[i] = 0;
				log.info("No trade found for set " + setIdArray[i] + " of " + oper.getSessionId() + ", NO action needed");
				PrivBcstRtrsms stream = csConn.getStream(setIdArray[i]);
				int mSeqNo = oper.getSesWriter().getMaxSeqNoBySetId(setIdArray[i]);
				stream.setStartPoint(mSeqNo>0?(mSeqNo-1):0);
				stream.initialized(mSeqNo);
				continue;
			}
			
			maxSeqNoArray[i] = trades[i].getAppStreamSeqNo();
			PrivBcstRtrsms stream = csConn.getStream(setIdArray[i]);
			// Backend sequence 0 sets no start point; the stream is only marked initialized with
			// 0.
			if (maxSeqNoArray[i] == 0) {
				log.info("No trade found for set " + setIdArray[i] + " of " + oper.getSessionId() + ", NO action needed");
			} else {
				int mSeqNo = oper.getSesWriter().getMaxSeqNoBySetId(setIdArray[i]);
				// Example for backend latest 120: local 120 for a safeguard trade starts at 120,
				// and local 120 for any other trade starts at 119. Local 100 starts at 99, and
				// local 0 starts at 0.
				if (mSeqNo > 0) {
					if (mSeqNo == maxSeqNoArray[i]) {
						if (trades[i].isTradeForSafeguard()) {
							stream.setStartPoint(mSeqNo);
							log.info("Latest seq no " + maxSeqNoArray[i] + " found for set " + setIdArray[i] + " of " + oper.getSessionId() + ", NO action needed");
						} else {
							stream.setStartPoint(mSeqNo - 1);
							log.info("Latest seq no " + maxSeqNoArray[i] + " found for set " + setIdArray[i] + " of " + oper.getSessionId() + " is not for safeguard, need to recover");
						}
						
					} else {
						stream.setStartPoint(mSeqNo - 1);
						log.info("Latest seq no " + maxSeqNoArray[i] + " NOT found for set " + setIdArray[i] + " of " + oper.getSessionId() + ", need to recover");
					}
				} else {
					stream.setStartPoint(mSeqNo);
					log.info("Latest seq no " + maxSeqNoArray[i] + " NOT found for set " + setIdArray[i] + " of " + oper.getSessionId() + ", need to recover");
				}
			}
			stream.initialized(maxSeqNoArray[i]);
		}
		// An exception from any set leaves the flag false, so the whole initialization repeats on
		// the next call.
		trdCnfInitialized = true;
	}
	
	public void checkTCStatus(){
		if(!trdCnfInitialized){
			return;
		}
		
		// Once confirmed, failures of the status check are logged and swallowed so the caller
		// keeps running.
		if (csConn.isRtrmsConfirmed()) {
			try {
				csConn.checkPirvBCStatus();
			} catch (Throwable t) {
				log.warn("Failed to check TC status for " + oper.getSessionId() + ": ", t);
			}
		} else {
			// Gaps above the configured alarm ask the user; answering yes passes false to
			// confirmRtrms and no passes true, while a gap at or below the alarm passes false
			// without asking. The beep sounds only in normal start mode.
			if (csConn.getTCGap() > Configuration.getInstance().getTcGapAlarm()) {
				String msg = "[" + oper.getSessionId() + "]"
						+ "有" + csConn.getTCGap() + "条成交回报没有收齐，是否需要进行恢复？";
				if(EZOES.getOESMode() == CommonConstant.OES_STARTMODE_NORMAL) {
					UIUtil.beep();
				}

				if (UIUtil.confirm(msg))
				{
					csConn.confirmRtrms(false);
					log.info(msg + "[true]");
				}
				else
				{
					csConn.confirmRtrms(true);
					log.info(msg + "[false]");
				}
			} else {
				csConn.confirmRtrms(false);
			}

		}
	}

	/**
	 * 
	 * @return true: More orders can be accepted
	 * 			false: No more orders can be accepted
	 * 
	 */
	public boolean nextOrder(){
		// A stopped controller or a closed connection refuses orders, while a blocked controller
		// reports true. Otherwise the outstanding count must stay below the queue size. With queue
		// size 50 and 120 sent, 71 received gives 49 and accepts, but 70 received gives 50 and
		// refuses.
		if (!isRunning()){
			return false;
		}
		if (!csConn.isConnected()){
			return false;
		}
		if (isBlocked()){
			return true;
		}
		return sentNo - receivedNo < csConn.getQSize();
	}

	
	/**
	 * Removing an account that was never blocked is a no-op and logs nothing.
	 */
	public void releaseAcc(String acct)
	{
		boolean exists = false;
		synchronized (acctMap)
		{
			exists = acctMap.remove(acct);
		}
		
		if (exists)
		{
			log.debug("Investor account " + acct + " unblocked for " + oper.getSessionId());
		}
	}
	
	/**
	 * 
	 * @param ac
	 * @param setId
	 * @param isix
	 * @throws QueueOverflowException
	 * @throws ConnException
	 */
	public void submit(AbstractCallback ac, short setId, short isix) throws QueueOverflowException, ConnException{
		// Sends with the caller's callback and false as the last argument; the counters are not
		// touched, so these requests do not count against nextOrder.
		csConn.submit(setId, isix, ac.getRID(), ac.getResubmitNo(), ac.getReqData(), ac, false);
	}

	public void submit(OrderReq req) throws BlockedException, QueueOverflowException, ConnException, InvalidReqException{
		// The flow-control check comes before validation, so a full queue refuses even invalid
		// orders with BlockedException.
		if (!nextOrder()){
        	String msg = new StringBuilder().append("Cannot accept more orders for [").append(oper.getSessionId())
        			.append("] now").append(", order information: ").append(req)
        			.append(", tasks: ").append(pendingTaskNo).append("/").append(csConn.getQSize())
        			.toString();
        	throw new BlockedException(msg);
        }
		String errCode = Validation.getInstance().getValidation(req);
		MainMapElement mme = null;
		
		// A null errCode means the request passed validation; only then is the mapping element
		// looked up.
		if (errCode == null){
			try{
				mme = MainMapping.getInstance().getMainMapElement(req);
			}
			catch (InvalidReqException ire){
				log.error("Invalid OrderReq: " + ire.getMessage());
				// A mapping failure of the with-code type reuses the request's own error code when
				// it is not the empty string; every other failure uses "10000".
				if (ire.getErrorType() == InvalidReqException.ERR_TYP_WTH_COD 
						&& !"".equals(req.getOrdErrCode()))
				{
					errCode = req.getOrdErrCode();
				}
				else
				{
					errCode = "10000";	
				}
				
			} 

		}

		if (errCode == null){
			// A blocked account is checked only after validation, so an invalid order for that
			// account is still rejected locally rather than blocked.
			if (acctMap.contains(req.getAcc()))
			{
				String msg = req.getRecNum() + " is waiting for " + req.getAcc() + " unblocked";
				throw new BlockedException(msg);
			}
			
			// RID comes from the mapping, and the record number is parsed as the resubmit number.
			// The trader is the session id from its sixth character on.
			short rid = Short.parseShort(mme.getRID());
			long resubmitNo = Long.parseLong(req.getRecNum());
			String trader = req.getSessionid().substring(5);
			byte[] reqData = FieldMapping.getInstance().toValuesBytes(mme, req, trader);
			ICallback ic = new SubmitRequester(rid, resubmitNo, reqData, mme, req);
			csConn.submit(req.getSetId(), req.getIsix(), rid, resubmitNo, reqData, ic, true);
			// Counters rise only after csConn.submit returns, so a thrown QueueOverflowException
			// or ConnException leaves them unchanged.
			synchronized (counterLock)
			{
				pendingTaskNo++;
				sentNo++;
			}
			
			//日指、ETF等业务报盘后阻塞该投资者账户
			boolean blockDt = Configuration.getInstance().checkBlockDT()
					&& (CODE_DESIGNATION.equals(req.getStock()) || CODE_DESIGNATION_CANCEL.equals(req.getStock()));
			if (blockDt || (Configuration.getInstance().checkBlockETF() && RID_NEW_ETF_TRD_ORDER.equals(mme.getRID())))
			{
				synchronized (acctMap)
				{
					acctMap.add(req.getAcc());
				}
				log.debug("Investor account " + req.getAcc() + " blocked, rec_num = " + req.getRecNum() + " for " + oper.getSessionId());
			}
		}
		else{
			//local rejection
			log.info(req.getSessionid() + " Local Rejection, rec_num=" + req.getRecNum());
			// Local rejection sends nothing to the backend; it writes the "Invalid" field list as
			// data type 'O' through the session writer.
			char dataType = 'O';
			SessionWriter sesWriter = oper.getSesWriter();
			List<FieldInfo> dataList = FieldMapping.getInstance().toLegacyInvalidList("Invalid", req, errCode);
			sesWriter.updateData(dataType, dataList);
		}
	}
	
	/**
	 * Synchronous variant; set and isix come from the callback, and the counters are not touched.
	 */
	public BeNetPkgData submitAndRecv(AbstractCallback ac, int timeout) throws ConnException, TimeOutException{
		return csConn.submitAndReceive(ac.getSetId(), ac.getIsix(), ac.getRID(), ac.getResubmitNo(), ac.getReqData(), timeout);
	}
	
	public Operator getOwnerOper()
	{
		return oper;
	}

	public void setOwnerOper(Operator ownerOper)
	{
		oper = ownerOper;
	}
	
	/**
	 * Holds one order's request and, once called back, its response. It is also the
	 * IResponseReceived item placed on the shared response queue.
	 */
	protected class SubmitRequester extends AbstractCallback implements IResponseReceived{
		private short RID;
		private long resubmitNo;
		private byte[] reqData;
		private byte[] respData;
		private MainMapElement mme;
		private int rtnCod;
		private OrderReq orderReq;
		
		private SubmitRequester(short RID, long resubmitNo, byte[] reqData, MainMapElement mme, OrderReq req) {
			this.RID = RID;
			this.resubmitNo = resubmitNo;
			this.reqData = reqData;
			this.mme = mme;
			this.orderReq = req;
		}

		public short getRID() {
			return RID;
		}
		
		public long getResubmitNo() {
			return resubmitNo;
		}

		public byte[] getReqData() {
			return reqData;
		}

		/**
		 * The counter update runs under the same lock as submit, so sentNo minus receivedNo stays
		 * consistent. The operator is looked up by the order's index; when its writer is not
		 * running the response is not queued, though the counters still change.
		 */
		public void callback(short RID, byte[] appData, int rtnCod) {
			synchronized (counterLock)
			{
				pendingTaskNo--;
				receivedNo ++;
			}
			this.respData = appData;
			this.rtnCod = rtnCod;
			
			/*
			 * 如果写处理线程没有运行，则不向响应队列放数据
			 */
			Operator oper = LegacyEngine.getInstance().getOperByIndex(orderReq.getOperIndex());
			if(oper.isWriterRunning()){
				rq.insert(this);
			}
		}
		
		public byte[] getRequestData() {
			return reqData;
		}

		public String getResponseString() {
			if (respData == null){
				return "";
			}
			return new String(respData);
		}
		
		/**
		 * Uses the enclosing Requester's oper field, not the operator looked up in callback.
		 */
		public String getSessionId(){
			return oper.getSessionId();
		}

		public MainMapElement getMapElement() {
			return mme;
		}

		/**
		 * Only return code 1 counts as success, matching the completion-code test in
		 * inquireGlobalTimeSchedule.
		 */
		public boolean execStatus() {
			return rtnCod == 1;
		}

		public int errorCode() {
			return rtnCod;
		}

		public byte[] getResponseData() {
			return respData;
		}

		public OrderReq getOrderReq() {
			return orderReq;
		}

		/**
		 * For example, a session id followed by "_" and the record number, or "_-" when there is
		 * no order.
		 */
		public String getName() {
			return getSessionId()+"_" + (orderReq==null?"-":orderReq.getRecNum());
		}

		@Override
		public short getSetId() {
			// Without an order, the default route set and isix are used; getIsix does the same.
			return orderReq==null?CsConstants.DEFAULT_HROM_ROUT_SET:orderReq.getSetId();
		}
		
		@Override
		public short getIsix() {
			return orderReq==null?CsConstants.DEFAULT_HROM_ROUT_ISIX:orderReq.getIsix();
		}
	}

	/**
	 * Reads a fixed layout: three 8-byte times, a 4-byte date, a 2-byte text type code and a
	 * 2-byte phase count, then one 4-byte begin and 4-byte end per phase, then the message. With a
	 * count of 2, the header is 32 bytes, the phases take 16 more, and msgBe starts at offset 48.
	 */
	private class GTSRespParser {
		private static final int TRD_TYP_COD_LEN = 2;
		private static final int SYN_TIME_LEN = 8;
		private static final int TIME_LST_UPD_LEN = 4;
		private static final int TIME_GROUP_CNT_LEN = 2;
		private static final int TRD_PHS_STRT_TIM_LEN = 4;
		private static final int TRD_PHS_END_TIM_LEN = 4;

		public GTSRespParser() {
		}

		public Map<String, String> parse(byte[] respData) {
			Map<String,String> piecesMap = new HashMap<String,String>();

			// get TIM1
			int offset = 0;
			piecesMap.put("tim1", getBinaryValue(respData, offset, SYN_TIME_LEN));
			offset += SYN_TIME_LEN;
			
			// get TIM2
			piecesMap.put("tim2", getBinaryValue(respData, offset, SYN_TIME_LEN));
			offset += SYN_TIME_LEN;
			
			// get TIM3
			piecesMap.put("tim3", getBinaryValue(respData, offset, SYN_TIME_LEN));
			offset += SYN_TIME_LEN;

			// get DatLstUpd
			piecesMap.put("dateLstUpdDat", getBinaryValue(respData, offset,TIME_LST_UPD_LEN));
			offset += TIME_LST_UPD_LEN;

			// get TrdTypCod
			piecesMap.put("trdTypCod", getStringValue(respData, offset, TRD_TYP_COD_LEN));
			offset += TRD_TYP_COD_LEN;

			// get PhaseNo
			String phaseNo = getBinaryValue(respData, offset, TIME_GROUP_CNT_LEN);
			piecesMap.put("phaseNo", phaseNo);
			offset += TIME_GROUP_CNT_LEN;
			
			// get TimeR（or beginTime，endTime）
			int pn = Integer.parseInt(phaseNo);
			for (int i = 1; i <= pn; i++) {
				// get beginTime
				piecesMap.put("beginTime" + i, getBinaryValue(respData, offset, TRD_PHS_STRT_TIM_LEN));
				offset += TRD_PHS_STRT_TIM_LEN;
				// get endTime
				piecesMap.put("endTime" + i, getBinaryValue(respData, offset, TRD_PHS_END_TIM_LEN));
				offset += TRD_PHS_END_TIM_LEN;
			}

			// get MsgBe
			int beMsgLen = respData.length - offset;
			piecesMap.put("msgBe", getStringValue(respData, offset, beMsgLen));
			offset += beMsgLen;
			return piecesMap;
		}

		/*
		 * 按大端序将1、2、4、8字节解析为有符号整数，其他长度返回空串
		 */
		private String getBinaryValue(byte[] val, int offset, int length) {
			if (val == null || val.length == 0){
				return "";
			}
			if (length == 1){
				return val[offset] + "";
			}
			
			// The bytes are copied into a fresh buffer and rewound to position 0 so the getters
			// read from its start. An offset plus length beyond the array makes put throw.
			ByteBuffer buf = ByteBuffer.allocate(length);
			buf.put(val, offset, length);
			buf.position(0);
			buf.order(ByteOrder.BIG_ENDIAN);
			if (length == 2){
				return buf.getShort() + "";
			} 
			else if (length == 4){
				return buf.getInt() + "";
			}
			else if (length == 8){
				return buf.getLong() + "";
			}
			return "";
		}

		private String getStringValue(byte[] val, int offset, int length) {
			if (length <= 0){
				return "";
			}
			// Decoded with the platform default charset.
			return new String(val, offset, length);
		}
	}

	@Override
	protected Operator getOperator()
	{
		return this.oper;
	}

	@Override
	public String getName()
	{
		// Names the controller thread after the session id, for example "Requester-" followed by
		// that id.
		return THREAD_NAME_PREFIX + oper.getSessionId();
	}

	public void blockTrdRtrms()
	{
		this.csConn.blockTrdRtrms();
	}

	public void resumeTrdRtrms()
	{
		this.csConn.resumeTrdRtrms();
	}

	public boolean isFinished() {
		return csConn.isFinished();
	}
	
	/**
	 * Only a running operator reconnects. Re-login runs on its own named thread so the caller is
	 * not blocked. The return value means the attempt started, not that it succeeded; a failure
	 * logs the operator out with the reconnect-fail code.
	 */
	public boolean reconnect()
	{
		// 仅在运行状态下自动重连
		if (oper.getOperInfo().getState() != OperatorInfo.STATUS_RUNNING)
		{
			log.info(getName() + " no auto reconnect before Running state");
			return false;
		}
		
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					login(true);
					oper.updateUI(GUIConstant.FLD_ALL);
				}
				catch (Throwable ex)
				{
					log.error("Fail to auto re-login: ", ex);
					oper.logout(Operator.LOGOUT_COD_RECONNECT_FAIL);
				}
			}
			
		}, oper.getSessionId() + "-RECONNECTING").start();
		
		return true;
	}

	public String getExchDate()
	{
		return this.csConn.getExchDate();
	}
	
	public void stopped()
	{
		// Resets the counters, flag, streams and blocked accounts before calling resume().
		init();
		resume();
	}
	
	@Override
	public DumpPiece outputDumpPiece()
	{
		// Keys are prefixed with the session id and class name so dumps from several operators can
		// share one DumpPiece namespace. The nextOrder value is computed live at dump time.
		String prex = oper.getSessionId() + "-" + this.getClass().getSimpleName() + "-";
		DumpPiece dp = new DumpPiece();
		dp.putProperty(prex + "isRunning", isRunning());
		dp.putProperty(prex + "isBlocked", isBlocked());
		dp.putProperty(prex + "isTerminated", isTerminated());
		dp.putProperty(prex + "pendingTaskNo", pendingTaskNo);
		dp.putProperty(prex + "acctMap.size", acctMap.size());
		dp.putProperty(prex + "acctMap", acctMap.toString());
		if (csConn != null && csConn.getPendingReqMap() != null)
		{
			dp.putProperty(prex + "PendingReqMap.Size", csConn.getPendingReqMap().size());
			dp.putProperty(prex + "PendingReqMap", csConn.getPendingReqMap().keySet());
		}
		dp.putProperty(prex + "nextOrder", nextOrder());
		dp.putProperty(prex + "TradingPhaseDesc", ScheduleUtils.getTradingPhaseDesc());
		
		return dp;
	}

}

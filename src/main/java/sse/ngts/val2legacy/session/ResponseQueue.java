/*
 * Runs one background worker that drains responses to synchronous requests and writes each result
 * in legacy form through the session's SessionWriter. Producers call insert(), which counts the
 * response as pending, pauses the operator's reader once the queue reaches the ceiling size, and
 * enqueues it. The worker takes responses one at a time, first releases the account held for
 * certain RIDs, then dispatches on execStatus(). Retryable failure codes hand the request back to
 * the operator's synchronous order queue, and resubmission replies are re-parsed with the "R.ORD"
 * layout. After each response the worker updates the pending count and resumes a blocked reader
 * once the queue has shrunk to the floor size.
 */
package sse.ngts.val2legacy.session;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import sse.ngts.common.dispose.Disposable;
import sse.ngts.connector.cs.ref.InqCommonRef;
import sse.ngts.val2legacy.LegacyEngine;
import sse.ngts.val2legacy.configuration.BusinessConstant;
import sse.ngts.val2legacy.configuration.Configuration;
import sse.ngts.val2legacy.data.bean.FieldInfo;
import sse.ngts.val2legacy.data.bean.OrderReq;
import sse.ngts.val2legacy.data.mapping.FieldMapping;
import sse.ngts.val2legacy.data.mapping.MainMapElement;
import sse.ngts.val2legacy.data.mapping.MainMapping;
import sse.ngts.val2legacy.dataaccess.jsql.SessionWriter;
import sse.ngts.val2legacy.exception.ConnException;
import sse.ngts.val2legacy.exception.QueueOverflowException;
import sse.ngts.val2legacy.internalmonitor.DumpPiece;
import sse.ngts.val2legacy.internalmonitor.InternalMonitorListener;
import sse.ngts.val2legacy.internalmonitor.InternalMonitorManager;

public class ResponseQueue implements BusinessConstant, Runnable, InternalMonitorListener, Disposable{
	private Logger log=Logger.getLogger("ResponseQueue");
	/**
	 * Lazily created under the class lock in getInstance(); creating it also starts the worker
	 * thread.
	 */
	private static ResponseQueue instance = null;

	/**
	 * Order phase is derived from the first letter of the request's OW flag. A value of 0 means
	 * neither phase, and it takes the same path as PHASE_MARKET_TO_LIMIT.
	 */
	private static final int PHASE_MARKET_TO_LIMIT = 1;
	private static final int PHASE_MARKET = 2;
	
	private LinkedBlockingQueue<IResponseReceived> respQueue=null;
	private boolean isRunning=false;
	/**
	 * Matches one or more zeros followed by 0 or 1. For example "00" and "001" match, but "0", "1"
	 * and "02" do not.
	 */
	private static Pattern patternOrgCompSucc = Pattern.compile("0+(0|1)");
	/**
	 * True from the moment take() returns until the next loop pass.
	 */
	private boolean processing = false;
	/**
	 * Responses inserted and not yet fully handled, so isIdle() also counts a response that is
	 * still being handled.
	 */
	private final AtomicInteger pending = new AtomicInteger();

	/**
	 * Synchronized so that concurrent first calls create only one instance, and therefore start
	 * only one worker thread.
	 */
	public static synchronized ResponseQueue getInstance(){
		if (instance==null){
			instance=new ResponseQueue();
		}
		return instance;
	}

	/**
	 * The thread is started and the monitor listener is registered before this constructor
	 * returns.
	 */
	private ResponseQueue(){
		respQueue=new LinkedBlockingQueue<IResponseReceived>();
	    new Thread(this, "ResponseQueue").start();
	    InternalMonitorManager.addListener(this);
	}

	public void run(){
		isRunning = true;
		IResponseReceived rr=null;
		while (isRunning){
			// Cleared before blocking, so a monitor dump taken while the worker waits in take()
			// shows it as not processing.
			processing = false;

			try{
				rr=respQueue.take();
			    // Set only after take() returns, so finally decrements pending only for a response
			    // that was actually taken, matching the increment in insert().
			    processing = true;

			    if (rr!=null){
					// Runs before the success/failure split, so the held account is released
					// whatever the outcome.
					preCheck(rr);

			    	if(rr.execStatus()){
			    		processSuccessResponse(rr);
			    	}else{
			    		processFailResponse(rr);
			    	}
			    }
			} catch (Throwable e) {
				log.error("Fail to process response in the queue: ", e);
			} finally {
				if (processing) pending.decrementAndGet();
				OrderReq req = rr == null ? null : rr.getOrderReq();
				// The operator is found by the request's operator index, not by session ID, the
				// same way insert() finds it when pausing.
				Operator oper = req == null ? null : LegacyEngine.getInstance().getOperByIndex(req.getOperIndex());
				//Resume the Reader Thread if it's blocked because the respQueue has become available now
				if(oper != null && oper.isReaderBlocked()){
					// Hysteresis: insert() pauses at the ceiling size and this resumes only at the
					// floor size. For example, with ceiling 1000 and floor 200, a reader paused at
					// 1000 queued responses stays paused until 200 or fewer remain.
					if(respQueue.size()<= Configuration.getInstance().getRespQueueFloorSize()){
						oper.resumeReader();
						log.info("Unblock " + oper.getSessionId() + " when the response queue has vacancy");
					}
				}	
			}
		}
		// Reached only after stop() clears isRunning and the current pass finishes.
		processing = false;
		isRunning = false;
	}
	
	/**
	 * For designation, cancel-designation and new ETF order RIDs, gives the account back to the
	 * session's requester. The operator is looked up by session ID here.
	 */
	private void preCheck(IResponseReceived rr){
		String rid = rr.getMapElement().getRID();
		if(RID_DESIGNATION.equals(rid) || RID_CANCEL_DESIGNATION.equals(rid) || RID_NEW_ETF_TRD_ORDER.equals(rid)){
			Operator oper = LegacyEngine.getInstance().getOperBySesId( rr.getSessionId());
			oper.getRequester().releaseAcc(rr.getOrderReq().getAcc());
		}
	}
	
	/**
	 *when received response is successful,calls updateData to update data.
	 * @param rr
	 * @throws SQLException
	 */
	private void processSuccessResponse(IResponseReceived rr) throws SQLException, QueueOverflowException, ConnException{
		String rid = rr.getMapElement().getRID();
		// New and new-short orders need phase-specific mapping; every other successful RID is
		// mapped with its own element.
		if (RID_NEW_ORDER.equals(rid) || RID_NEW_SHORT_ORDER.equals(rid)) {
			handleSuccessfulNormalOrder(rr);
		} else {
			saveSuccessfulResponse(rr);
		}
	}

	private void handleSuccessfulNormalOrder(IResponseReceived rr) throws SQLException {
		// 'O' is the data type passed to every updateData call in this class.
		char dataType='O';		
		Operator oper = LegacyEngine.getInstance().getOperBySesId(rr.getSessionId());
		// If the session no longer has an operator, the response is dropped without a write.
		if(oper == null)
			return;
		SessionWriter sesWriter = oper.getSesWriter();

		List<FieldInfo> dataList = null;

		int ordTypePhase = 0;

		OrderReq orderReq = rr.getOrderReq();
		if(orderReq != null){
			String owflag = orderReq.getOWFlag();
			if(owflag != null){
				// For example, an OW flag "M..." gives PHASE_MARKET, "B..." gives
				// PHASE_MARKET_TO_LIMIT, and a null or other flag leaves 0.
				if (owflag.startsWith("N") || owflag.startsWith("B")
						|| owflag.startsWith("C")) {
					ordTypePhase = PHASE_MARKET_TO_LIMIT;
				} else if (owflag.startsWith("M")) {
					ordTypePhase = PHASE_MARKET;
				}

			}
		}

		// Market orders are re-mapped with "MARKET.ORD" or "SMARKET.ORD". If the lookup finds
		// nothing, dataList stays null and null is passed to updateData.
		if(ordTypePhase == PHASE_MARKET){
			MainMapElement mme = null;
			String rid = rr.getMapElement().getRID();
			if(rid.equals(RID_NEW_ORDER)){
				mme = MainMapping.getInstance().searchMainMapElementByFuncKey("MARKET.ORD");
			}
			else if(rid.equals(RID_NEW_SHORT_ORDER)){
				mme = MainMapping.getInstance().searchMainMapElementByFuncKey("SMARKET.ORD");
			}

			if(mme!=null)
				dataList=FieldMapping.getInstance().toLegacyList(mme,rr.getResponseData(), rr.getOrderReq());			   			
		}
		else {
			dataList=FieldMapping.getInstance().toLegacyList(rr.getMapElement(),rr.getResponseData(), rr.getOrderReq());
		}

		sesWriter.updateData(dataType, dataList);			   			
	}

	private void processFailResponse(IResponseReceived rr) throws SQLException, QueueOverflowException, ConnException{
		String rid = rr.getMapElement().getRID();
		// A resubmission reply carries the outcome of the earlier submission, which
		// handleResubmission decodes.
		if(rr.errorCode()==ERR_CODE_ORDER_RESUBMISSION){
			handleResubmission(rr, rid);
		}
		else if(rr.errorCode()==ERR_CODE_STATE_NOT_READY || 
				rr.errorCode()==ERR_CODE_NO_DESTINATION_TO_ROUTE || 
				rr.errorCode()==ERR_CODE_BACKEND_ARCH_ERROR || 
				rr.errorCode() == ERR_CODE_BACKEND_APP_ERROR ||
				rr.errorCode()==ERR_CODE_TXN_REJECTED || 
				rr.errorCode()==ERR_CODE_BOUNCE_BACK || 
				rr.errorCode() == ERR_CODE_ARCH_CS_BOUNCE_BACK ||
				rr.errorCode() == ERR_CODE_BUSY_TXN_REJECT){
			// These codes are not written as failures. The request goes back to the operator's
			// synchronous order queue, and the log shows how often it was sent.
			log.info("" + rr.getOrderReq().toString() + " received failed response and complCod =  " + rr.errorCode() + ", SentCount = " + rr.getOrderReq().getSentCount());
			handleSyncResponse(rr, rid);
		}
		else {
			// Any other code is written as a host-style invalid record, using the legacy error
			// code mapped from the completion code.
			saveFailResponse(rr);
		}
	}

	private void handleResubmission(IResponseReceived rr, String rid) throws SQLException {
		log.info("Order Resubmission ,rec_num=" + rr.getOrderReq().getRecNum());
		MainMapElement resMme = MainMapping.getInstance().searchMainMapElementByFuncKey("R.ORD");
		// The reply is parsed with the "R.ORD" layout into field name/value pairs, and orgComplCod
		// is read from them.
		Map<String, String> resubmitMap = FieldMapping.getInstance().parseValuesResp(resMme, rr.getResponseData());
		char dataType='O';
		List<FieldInfo> dataList=null;

		// A missing map or missing orgComplCod is only logged; nothing is written.
		if (resubmitMap == null){
			log.error("Resubmit Map is null in resubmission");
			return;
		}

		String orgComplCod = resubmitMap.get("orgComplCod");
		orgComplCod = orgComplCod == null ? null : orgComplCod.trim();
		if(orgComplCod == null){
			log.error("OrgComplCod is null in resubmission");
			return;
		}
		Operator oper = LegacyEngine.getInstance().getOperBySesId(rr.getSessionId());
		SessionWriter sesWriter = oper.getSesWriter();
		dataType='O';


    	// The earlier attempt failed, so an invalid record is written with the legacy code mapped
    	// from orgComplCod, and no further branch runs.
    	if(!patternOrgCompSucc.matcher(orgComplCod).matches()){
			String errorCode = MainMapping.getInstance().getLegacyErrCodByComplCode(orgComplCod);
			dataList = FieldMapping.getInstance().toLegacyInvalidListAsHost(resMme, rr.getOrderReq(), errorCode);
			sesWriter.updateData(dataType, dataList);			
			return;
		}

		if (RID_NEW_ORDER.equals(rid) || RID_NEW_SHORT_ORDER.equals(rid)) {
			int trdTypePhase = 0;
			OrderReq orderReq = rr.getOrderReq();
			if(orderReq != null){
				String owflag = orderReq.getOWFlag();
				if(owflag != null){
					if (owflag.startsWith("N") || owflag.startsWith("B")
							|| owflag.startsWith("C")) {
						trdTypePhase = PHASE_MARKET_TO_LIMIT;
					} else if (owflag.startsWith("M")) {
						trdTypePhase = PHASE_MARKET;
					}
				}
			}

			// A negative ordrCnclQty has its sign removed and is subtracted from the order
			// quantity. For example, qty 1000 and "-300" give 1000 − 300 = "700". A non-negative
			// value becomes "0".
			if(trdTypePhase == PHASE_MARKET){
				String ordrExeQty = resubmitMap.get("ordrCnclQty");
				if(ordrExeQty.startsWith("-")){
					 ordrExeQty = ordrExeQty.substring(1);
					 resubmitMap.put("ordrCnclQty", new BigDecimal(orderReq.getQty()).subtract(new BigDecimal(ordrExeQty)).toString());
				 }
				else {
					resubmitMap.put("ordrCnclQty", "0");
				}
			}

			if(trdTypePhase == PHASE_MARKET){
				// The "MARKET.ORD" element is used here for both new and new-short RIDs.
				MainMapElement mme = MainMapping.getInstance().searchMainMapElementByFuncKey("MARKET.ORD");
				if(mme!=null)
					dataList=FieldMapping.getInstance().toLegacyList(mme,resubmitMap, rr.getOrderReq());
			}
			else {
				dataList=FieldMapping.getInstance().toLegacyList(resMme, resubmitMap, rr.getOrderReq());
			}
			sesWriter.updateData(dataType, dataList);

		} else if (RID_DEL_ORDER.equals(rid)) {
			MainMapElement mme = MainMapping.getInstance().searchMainMapElementByFuncKey("RC.ORD");
			dataList = FieldMapping.getInstance().toLegacyList(mme, resubmitMap, rr.getOrderReq());
			sesWriter.updateData(dataType, dataList);
		} else if (RID_DEL_NON_TRD_ORDER.equals(rid)) {
			OrderReq req= rr.getOrderReq();
			String nonTrdTyp = InqCommonRef.getInstance().getNonTrdType(req);
			// A non-trade delete of type "OD" reports a cancel quantity of 0; every other type
			// reports the full order quantity.
			if(nonTrdTyp != null && nonTrdTyp.equals("OD")){
				resubmitMap.put("ordrCnclQty", "0");
			}
			else {
				resubmitMap.put("ordrCnclQty", req.getQty());
			}
			MainMapElement mme = MainMapping.getInstance().searchMainMapElementByFuncKey("RC.ORD");
			dataList = FieldMapping.getInstance().toLegacyList(mme, resubmitMap, req);
			sesWriter.updateData(dataType, dataList);
		} else if (RID_DEL_IPO_TRD_ORDER.equals(rid)) {
				// IPO deletes always report the full order quantity as cancelled.
				resubmitMap.put("ordrCnclQty", rr.getOrderReq().getQty());
			MainMapElement mme = MainMapping.getInstance().searchMainMapElementByFuncKey("RC.ORD");
			dataList = FieldMapping.getInstance().toLegacyList(mme, resubmitMap, rr.getOrderReq());
			sesWriter.updateData(dataType, dataList);
		} else {
			// Any other RID is mapped with the "R.ORD" element itself.
			dataList = FieldMapping.getInstance().toLegacyList(resMme, resubmitMap, rr.getOrderReq());
			sesWriter.updateData(dataType, dataList);
		}
	}

	private void handleSyncResponse(IResponseReceived rr, String rid) throws SQLException {
		// The operator is found by operator index; the request is queued again and nothing is
		// written.
		Operator oper = LegacyEngine.getInstance().getOperByIndex(rr.getOrderReq().getOperIndex());
		oper.offerSynOrdQueue(rr.getOrderReq());
	}

	private void saveFailResponse(IResponseReceived rr) throws SQLException {
		char dataType='O';
		// The integer completion code is turned into a string to look up its legacy error code.
		String errorCode=MainMapping.getInstance().getLegacyErrCodByComplCode(rr.errorCode()+"");
		List<FieldInfo> dataList=FieldMapping.getInstance().toLegacyInvalidListAsHost(rr.getMapElement(), rr.getOrderReq(), errorCode);
		Operator oper = LegacyEngine.getInstance().getOperBySesId( rr.getSessionId());
		SessionWriter sesWriter = oper.getSesWriter();
		sesWriter.updateData(dataType, dataList);
	}

	private void saveSuccessfulResponse(IResponseReceived rr) throws SQLException {
		char dataType='O';

		Operator oper = LegacyEngine.getInstance().getOperBySesId(rr.getSessionId());
		SessionWriter sesWriter = oper.getSesWriter();

		// The response is mapped with its own element, with no phase handling.
		List<FieldInfo> dataList=FieldMapping.getInstance().toLegacyList(rr.getMapElement(),rr.getResponseData(), rr.getOrderReq());

		sesWriter.updateData(dataType, dataList);
	}

	public void start(){
		// run() also sets isRunning itself when the thread starts.
		isRunning=true;
	}

	public void stop(){
		// The loop checks the flag only between passes, so a worker blocked in take() stays
		// blocked until another response arrives.
		isRunning=false;
	}

	public void insert(IResponseReceived rr){
		// The LinkedBlockingQueue has no capacity bound, so offer() still enqueues at the ceiling;
		// the ceiling only pauses the operator's reader.
		if(respQueue.size()>=Configuration.getInstance().getRespQueueCeilingSize()){
			Operator oper = LegacyEngine.getInstance().getOperByIndex(rr.getOrderReq().getOperIndex());
			oper.pauseReader();
			log.info("Block " + oper.getSessionId() + " when the response queue is full");
		}
		// Incremented before offer(), so isIdle() cannot report true while this response is
		// queued.
		pending.incrementAndGet();
		respQueue.offer(rr);
	}
	
	public boolean isIdle() {
		// Counts both queued responses and the one being handled, so it reads true only once the
		// worker has finished with every inserted response.
		return pending.get() == 0;
	}

	@Override
	public DumpPiece outputDumpPiece() {
		String prex = "ResponseQueue-";
		DumpPiece dp = new DumpPiece();
		// Keys are prefixed with "ResponseQueue-" so they stay distinct in the combined dump.
		dp.putProperty(prex + "isRunning", isRunning);
		dp.putProperty(prex + "isIdle", isIdle());
		dp.putProperty(prex + "processing", processing);
		dp.putProperty(prex + "respQueue.size", respQueue.size());
		return dp;
	}

	@Override
	public void dispose() {
		// Only unregisters from the monitor; the worker thread keeps its own loop state.
		InternalMonitorManager.removeListener(this);
	}
}

/*
 * Wraps one synchronous request/reply exchange so that it can pass through ResponseQueue as an
 * IResponseReceived. The payload and routing come from a SynchronizeValuesCall. submitAndRecv()
 * blocks on the session's requester for up to the configured timeout and keeps the reply package.
 * Status, error code and data are then all derived from that package.
 */
package sse.ngts.val2legacy.session;

import sse.ngts.connector.cs.ud.BeNetPkgData;
import sse.ngts.connector.cs.ud.BeNetUtils;
import sse.ngts.val2legacy.LegacyEngine;
import sse.ngts.val2legacy.configuration.Configuration;
import sse.ngts.val2legacy.data.bean.OrderReq;
import sse.ngts.val2legacy.data.mapping.MainMapElement;
import sse.ngts.val2legacy.exception.ConnException;
import sse.ngts.val2legacy.exception.InvalidReqException;
import sse.ngts.val2legacy.exception.TimeOutException;

public class SynchronizeRequester implements IResponseReceived {
	
	private SynchronizeValuesCall svc;
	private OrderReq req;
	private MainMapElement mme;

	/**
	 * Null until a reply arrives. While null, errorCode() is -1, getResponseData() is null and
	 * getResponseString() is "".
	 */
	private BeNetPkgData bnpd = null;

	public SynchronizeRequester(OrderReq req) throws InvalidReqException {
		this.req = req;
		this.svc = new SynchronizeValuesCall(req);
		mme = svc.getMapElement();
	}

	/**
	 * Leaves req null, so getOrderReq() returns null for requests built this way.
	 */
	public SynchronizeRequester(short RID, byte[] reqData, String sessionId, MainMapElement mme) {
		this.svc = new SynchronizeValuesCall(RID, reqData, sessionId);
		this.mme = mme;
	}

	public MainMapElement getMapElement() {
		return mme;
	}

	public OrderReq getOrderReq() {
		return req;
	}

	public String getSessionId() {
		return svc.getSessionId();
	}

	public boolean execStatus() {
		// Only completion code 1 counts as success; no reply (-1) counts as failure.
		return errorCode() == 1;
	}

	@Override
	public int errorCode() {
		if (bnpd == null)
			return -1;
		return bnpd.getComplCod();
	}

	public String getResponseString() {
		// Decodes the reply bytes with the platform default charset.
		return (getResponseData() == null) ? "" : new String(getResponseData());
	}

	public byte[] getResponseData() {
		if(bnpd == null){
			return null;
		}
		return BeNetUtils.getBytesFromData(bnpd.getData());
	}

	public byte[] getRequestData(){
		return svc.getReqData();
	}

	public void insert(){
		Operator oper = LegacyEngine.getInstance().getOperByIndex(req.getOperIndex());
		// A response is queued only while the operator's writer is running; otherwise it is not
		// queued.
		if (oper.isWriterRunning())
			ResponseQueue.getInstance().insert(this);
	}

	public void submitAndRecv() throws TimeOutException, ConnException{
		Requester requester = LegacyEngine.getInstance().getOperBySesId(getSessionId()).getRequester();
		// Cleared first so that a call that throws does not leave the previous reply visible.
		bnpd = null;
		bnpd = requester.submitAndRecv(svc, Configuration.getInstance().getSynTimeOut());
		if(bnpd == null){
			throw new ConnException("Failed to get response" + (req != null ? " for " + req.getRecNum() : ""));
		}
	}
}

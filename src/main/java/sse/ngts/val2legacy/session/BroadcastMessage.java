/*
 * Wraps one broadcast data record from the connector with its stream id, session id, set id,
 * sequence number and recovery flag, and exposes it through IBroadcastReceived. getShtData
 * flattens the record into string values keyed by field name, for use by the field mapping.
 */
package sse.ngts.val2legacy.session;

import java.util.HashMap;
import java.util.Map;

import sse.ngts.connector.cs.data.PrivStmMsgTcShtData;

public class BroadcastMessage implements IBroadcastReceived {

	private PrivStmMsgTcShtData bcastData;
	private String sessionId;
	private String streamId;
	private boolean isRecovered;
	private int seqNo;
	private short setId;
	
	public BroadcastMessage(String streamId, PrivStmMsgTcShtData bcastData, String sessionId, short setId, int seqNo, boolean isRecovered) {
		this.streamId = streamId;
		this.bcastData = bcastData;
		this.sessionId = sessionId;
		this.setId = setId;
		this.seqNo = seqNo;
		this.isRecovered = isRecovered;
	}
	
	@Override
	public String getStreamId() {
		return this.streamId;
	}
	
	public String getSessionId() {
		return this.sessionId;
	}

	@Override
	public boolean isRecovered() {
		return this.isRecovered;
	}

	/**
	 * Builds a new map on each call, so callers such as BroadcastQueue can add their own keys to
	 * it without changing this message. Numeric fields are turned into text by string
	 * concatenation.
	 */
	public Map<String, String> getShtData() {
		Map<String, String> vMap = new HashMap<String, String>();
		vMap.put("shtTrdNo", "" + bcastData.getShtTrdNo());
		vMap.put("shtTrdTime", "" + bcastData.getShtTrdTime());
		vMap.put("shtTrdQty", "" + bcastData.getShtTrdQty());
		vMap.put("shtOrdNo", "" + bcastData.getShtOrdNo());
		vMap.put("shtOrdTime", "" + bcastData.getShtOrdTime());
		vMap.put("recNoText", "" + bcastData.getRecNoText());
		vMap.put("tradMtchPrc", "" + bcastData.getTradMtchPrc());
		vMap.put("mktVal", "" + bcastData.getMktVal());
		vMap.put("etfCount", "" + bcastData.getEtfCount());
		vMap.put("buyCod", "" + bcastData.getBuyCod());
		vMap.put("subFlg", "" + bcastData.getSubFlg());
		vMap.put("isix", "" + bcastData.getIsix());
		vMap.put("trdTyp", "" + bcastData.getTrdTyp());
		vMap.put("invAcctTypCod", "" + bcastData.getInvAcctTypCod());
		vMap.put("shtInvAcctNo", "" + bcastData.getShtInvAcctNo());
		// The three byte-array fields are decoded with the platform default charset, not printed
		// as array references.
		vMap.put("pbuId", new String(bcastData.getPbuId()));
		vMap.put("shtPartId", new String(bcastData.getShtPartId()));
		vMap.put("shtUsrOrdNo", new String(bcastData.getShtUsrOrdNo()));
		// setId and seqNo come from the constructor, not from the record.
		vMap.put("setId", String.valueOf(setId));
		vMap.put("seqNo", String.valueOf(seqNo));
		return vMap;
	}

}

/*
 * Builds the backend payload and routing values for one synchronous call. The order constructor
 * validates first, reusing an error code already on the request or computing one. On any code it
 * stores the code on the request and throws InvalidReqException. Only a valid request gets a
 * mapping element, RID, resubmission number and encoded bytes. The raw constructor takes the RID
 * and bytes directly, keeping the default set and ISIX and no mapping element.
 */
package sse.ngts.val2legacy.session;

import sse.ngts.connector.cs.CsConstants;
import sse.ngts.val2legacy.data.bean.OrderReq;
import sse.ngts.val2legacy.data.mapping.FieldMapping;
import sse.ngts.val2legacy.data.mapping.MainMapElement;
import sse.ngts.val2legacy.data.mapping.MainMapping;
import sse.ngts.val2legacy.data.validation.Validation;
import sse.ngts.val2legacy.exception.InvalidReqException;

public class SynchronizeValuesCall extends AbstractCallback {
	private short RID;
	/**
	 * Replaced by the request's own values in the order constructor; the raw constructor keeps
	 * these defaults.
	 */
	private short setId = CsConstants.DEFAULT_HROM_ROUT_SET;
	private short isix = CsConstants.DEFAULT_HROM_ROUT_ISIX;
	private long resubmitNo;
	private byte[] reqData;
	private String sessionId;
	private MainMapElement mme = null;

	/**
	 * "_" plus the record number. For example, session "S1" with record 42 gives the name "S1_42".
	 * It stays empty for the raw constructor.
	 */
	private String postfix = "";

	public SynchronizeValuesCall(OrderReq req) throws InvalidReqException {
		String errCodeStr = req.getOrdErrCode();
		if ((errCodeStr == null) || (errCodeStr.equals(""))) {
			Validation validation = Validation.getInstance();
			errCodeStr = validation.getValidation(req);
		}

		postfix = "_" + req.getRecNum();

		mme = null;
		if ((errCodeStr != null) && (!errCodeStr.equals(""))) {
			String msg = "Invalid request " + req.getRecNum() + "," + errCodeStr;
			req.setOrdErrCode(errCodeStr);
			throw new InvalidReqException(msg, InvalidReqException.ERR_TYP_WTH_COD); 
		}
		mme = MainMapping.getInstance().getMainMapElement(req);

		// Throws NumberFormatException if the RID or record number is not numeric. The record
		// number is parsed as an int and widened to long.
		this.RID = Short.parseShort(mme.getRID());
		this.resubmitNo = Integer.parseInt(req.getRecNum());
		// Passes session ID characters 5 through 10 (six characters) to the encoder, so the
		// session ID must be at least 11 characters long.
		this.reqData = FieldMapping.getInstance().toValuesBytes(mme, req, req.getSessionid().substring(5,11));
		this.sessionId = req.getSessionid();
		this.setId = req.getSetId();
		this.isix = req.getIsix();
	}


	public SynchronizeValuesCall(short RID, byte[] reqData, String sessionId){
		super();
		this.RID = RID;
		this.resubmitNo = 0;
		this.reqData = reqData;
		this.sessionId = sessionId;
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

	public String getSessionId(){
		return sessionId;
	}

	public MainMapElement getMapElement(){
		return mme;
	}
	
	public String getName() {
		return sessionId + postfix;
	}

	public short getSetId() {
		return setId;
	}

	public short getIsix() {
		return isix;
	}

	public void callback(short RID, byte[] appData, int rtnCod){
		// Always throws; replies for this call come back through Requester.submitAndRecv instead.
		throw new RuntimeException("NOT IMPLEMENTED YET!");
	}
}

package sse.ngts.val2legacy.session;

import sse.ngts.val2legacy.data.bean.OrderReq;
import sse.ngts.val2legacy.data.mapping.MainMapElement;

/**
 * The response reveived interface.
 */
public interface IResponseReceived {

	/** @return the sessionId */
	String getSessionId();

	/** @return the execStatus */
	boolean execStatus();

	/** @return the errorCode */
	int errorCode();

	/** @return the responseString */
	String getResponseString();

	/** @return the responseData */
	byte[] getResponseData();

	/** @return the requestData */
	byte[] getRequestData();
	
	/** @return the mapElement */
	MainMapElement getMapElement();

	/** @return the oreder request */
	OrderReq getOrderReq();
}

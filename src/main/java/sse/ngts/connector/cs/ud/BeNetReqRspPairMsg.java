package sse.ngts.connector.cs.ud;

/**
 * A request together with its response.
 */
public class BeNetReqRspPairMsg {
	public static final long RESEND_INTERVAL = (60 * 1000L); // 1min
	public static final long RESEND_NONE = -1L;

	private BeNetPkgData request;
	private BeNetPkgData response;
	private boolean received = false;
	/**
	 * Stays RESEND_NONE until sent() is called, so an unsent request never expires.
	 */
	private long sentTime = RESEND_NONE;

	/**
	 * Constructor
	 * @param bnReq
	 */
	public BeNetReqRspPairMsg(BeNetPkgData bnReq) {
		this.request = bnReq;
	}

	/**
	 * Get message id from request
	 * @return
	 */
	public String getMsgId() {
		return this.request.getMsgId();
	}
	
	/**
	 * Get request
	 * @return
	 */
	public BeNetPkgData getRequest() {
		return this.request;
	}

	/**
	 * Get response
	 * @return
	 */
	public BeNetPkgData getResponse() {
		return this.response;
	}

	/**
	 * Set response
	 * @param bnRsp
	 */
	protected void setBeNetRspMsg(BeNetPkgData bnRsp) {
		this.response = bnRsp;
		this.received = true;
	}
	
	/**
	 * Has been received
	 * @return
	 */
	public boolean isReceived() {
		return this.received;
	}
	
	/**
	 * Sent flag
	 */
	public void sent() {
		this.sentTime = System.currentTimeMillis();
	}
	
	/**
	 * Check whether the resend interval has passed since the request was sent
	 * @return true if expired
	 */
	public boolean isExpired() {
		if (this.sentTime == RESEND_NONE) return false;
		
		long currTime = System.currentTimeMillis();
		// A clock that moved backwards counts as expired, so the request is resent rather than
		// waiting indefinitely.
		if (currTime < this.sentTime) return true;
		
		// Sent at time t, the pair expires from t + 60000 ms.
		if (currTime - this.sentTime >= RESEND_INTERVAL) return true;
		
		return false;
	}
	
	public BeNetReqRspPairMsg getACopy() {
		// The copy shares the request object but starts with no response, not received and not
		// sent.
		return new BeNetReqRspPairMsg(this.request);
	}
}

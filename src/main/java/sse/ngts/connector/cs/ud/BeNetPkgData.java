package sse.ngts.connector.cs.ud;

/**
 * A <code>sse.ngts.connector.cs.ud.BeNetPkgData</code> represents operations required by a package.
 */
public interface BeNetPkgData extends BeNetShtData {

	/**
	 * Is packaged or not
	 * @return
	 */
	public boolean isPackaged();
	
	/**
	 * Whether use a 2-byte-length to describe message
	 * @return
	 */
	public boolean isPkgShort();
	
	/**
	 * Get message id for req/resp
	 * @return
	 */
	public String getMsgId();
	
	/**
	 * Get transaction code 
	 * @return
	 */
	public byte[] getTxnCod();
	
	/**
	 * Get short request id
	 * @return
	 */
	public short getReqID();
	
	/**
	 * Get completed code
	 * @return
	 */
	public int getComplCod();
	
	/**
	 * Check the status code.
	 * @return true if passed; otherwise failed.
	 */
	public boolean isSuccessful();
	
	/**
	 * Set message sequence number
	 * @param msgSeqNo
	 */
	public void setMsgSeqNo(long msgSeqNo);
	
	/**
	 * Check if this is a request-response message
	 * @return
	 */
	public boolean isRequestResponse();

	/**
	 * Whether the message was created as synchronous; BeNetMsg sets it only for request/response
	 * messages and leaves it false otherwise, including parsed messages.
	 */
	public boolean isSynchronized();
	
	/**
	 * Get connection id
	 * @return
	 */
	public short getConnectionId();
	
	/**
	 * Get data slice number
	 * @return
	 */
	public int getDwSltNo();
	
	/**
	 * Get net data
	 * @return
	 */
	public BeNetData getData();
}

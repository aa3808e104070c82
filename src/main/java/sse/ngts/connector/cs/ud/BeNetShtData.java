package sse.ngts.connector.cs.ud;

import org.apache.mina.common.ByteBuffer;

/**
 * A <code>sse.ngts.connector.cs.ud.BeNetShtData</code> represent
 * the interface of the simple business rules under the whole system.
 */
public interface BeNetShtData extends BeNetData {
	
	public static final byte DIRECTION_REQUEST = 0x00;
	/**
	 * Messages parsed out of a package are all built with DIRECTION_RESPONSE.
	 */
	public static final byte DIRECTION_RESPONSE = 0x01;
	public static final byte DIRECTION_NONE = (byte) 0xFF;
	
	public static final int SBE_NMSG_REQ_RSP_HDR_LEN_SHORT = 28;
	public static final int SBE_NMSG_REQ_RSP_HDR_LEN_MEDIUM = 39;
	
	/**
	 * Parse buffer
	 * @param in
	 * @param messageLength
	 */
	void parse(ByteBuffer in, short messageLength);
}

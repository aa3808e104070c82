package sse.ngts.connector.cs.ud;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * A <code>sse.ngts.connector.cs.ud.BeNetPackage</code> is an object that
 * represent an install unit to transfer message through streamline.
 * <p>
 * The install unit is as below:<br>
 * -------------------------<br>
 * LTH | x (2) -- length of the whole package<br>
 * FLG | x (1) -- A flag is used to indicate whether the package can be cracked<br>
 * MIS | x (2) -- mission id<br>
 * BCH | x (2) -- first message's length in the package (Beware to the flag)<br>
 * MSG | (x x .... x) -- first message's context correspond to above length<br>
 * BCH | x (2) -- second message's length in the package<br>
 * MSG | (x x .... x) -- second message's context<br>
 * ......
 */
public class BeNetPackage {
	/**
	 * Package header is LTH (2) + FLG (1) + MIS (2) = 5 bytes.
	 */
	public static final int SBE_NMSG_PACKAGED_HEADER_SIZE = 5;
	public static final int SBE_NMSG_LEN = 4096;

	// common fields
	private int msgLen;
	private byte envNo;
	private int missId;
	private List<BeNetPkgData> msgList;

	public BeNetPackage() {
		// Placeholder values that parse overwrites from the buffer.
		this(-1, (byte) -1);
	}

	/**
	 * Constructor
	 * 
	 * @param missId
	 *            the mission id of the package.
	 * @param envNo
	 *            the env number of the package.
	 */
	public BeNetPackage(int missId, byte envNo) {
		// msgLen starts at the 5-byte header, so length() counts the header before any message is
		// added.
		msgLen += SBE_NMSG_PACKAGED_HEADER_SIZE;
		this.missId = missId;
		this.envNo = envNo;
		this.msgList = new ArrayList<BeNetPkgData>();
	}

	/**
	 * Parse the package
	 * 
	 * @param in
	 *            is the buffer.
	 * @return a new created object.
	 */
	public static BeNetPackage parse(ByteBuffer in) {
		BeNetPackage bnp = new BeNetPackage();

		bnp.msgLen = in.getUnsignedShort();
		bnp.envNo = in.get();
		bnp.missId = in.getUnsignedShort();
		
		int len = SBE_NMSG_PACKAGED_HEADER_SIZE;
		// Reads messages until the consumed byte count reaches the declared package length.
		while (bnp.msgLen > len) {
			short iLen = in.getShort();
			int bodyLen = iLen & 0x7FFF;
			// a length that is empty or runs past the package ends the parsing
			if (bodyLen <= 0 || bodyLen > bnp.msgLen - len || bodyLen > in.remaining() + 2) {
				break;
			}
			// Every message read from a package is built as a response.
			final byte dir = BeNetShtData.DIRECTION_RESPONSE;
			// the high bit of the length marks a short-header message
			if (iLen < 0) {
				// The flag bit is cleared so the message parser gets the plain length.
				iLen = (short) (iLen & 0x7FFF);
				BeNetVSMsgReqRsp bnvmrr = new BeNetVSMsgReqRsp(dir);
				bnvmrr.parse(in, iLen);
				bnp.msgList.add(bnvmrr);
			} else {
				BeNetMSMsgReqRsp bnmmrr = new BeNetMSMsgReqRsp(dir);
				bnmmrr.parse(in, iLen);
				bnp.msgList.add(bnmmrr);
			}
			len += iLen;
		}

		return bnp;
	}

	/**
	 * Add message to package.
	 * 
	 * @param data
	 *            is the message.
	 * @return true if appended; otherwise false.
	 */
	public boolean addMessage(BeNetPkgData data) {
		// Strict comparison keeps a package below 4096: with msgLen 5, a 4090-byte message fits
		// but a 4091-byte one does not.
		if ((SBE_NMSG_LEN - this.msgLen) > data.length()) {
			this.msgList.add(data);
			// msgLen sizes the buffer in getByteBuffer, so data.length() must equal the bytes its
			// fillBuffer writes.
			this.msgLen += data.length();
			return true;
		}
		return false;
	}

	/**
	 * Get the BeNetPackage's length attribute
	 * 
	 * @return the msgLen
	 */
	public int length() {
		return this.msgLen;
	}

	/**
	 * 取得SbeNet包的ByteBuffer形式
	 * 
	 * @return the package as a buffer
	 */
	public ByteBuffer getByteBuffer() {
		ByteBuffer buffer = ByteBuffer.allocate(this.length());
		buffer.putShort((short) this.msgLen);

		// the high bit of the env number flags a package
		byte env = (byte) (this.envNo | 0x80);
		buffer.put(env);
		buffer.putShort((short) this.missId);

		Iterator<BeNetPkgData> it = this.msgList.iterator();
		while (it.hasNext()) {
			BeNetPkgData msg = it.next();
			msg.fillBuffer(buffer);
		}

		buffer.flip();
		buffer.position(0);

		return buffer;
	}

	/**
	 * Get the message size
	 * 
	 * @return the number of messages
	 */
	public int getMsgSize() {
		return this.msgList.size();
	}

	/**
	 * Get the list of messages
	 * 
	 * @return the list
	 */
	public List<BeNetPkgData> getMessageList() {
		return this.msgList;
	}

	/**
	 * Get the environment number of the package
	 * 
	 * @return the environment number
	 */
	public int getEnvNo() {
		if (this.envNo < 0)
			return this.envNo & 0x7F;
		else
			return this.envNo;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return "BeNetPackage[" + "msgLen=" + this.msgLen + ",envNo=" + this.envNo
				+ (this.envNo < 0 ? "(" + getEnvNo() + ")" : "") + ",missId=" + this.missId + ",msgList:"
				+ BeNetShtData._ls + getMessagesString() + BeNetShtData._ls + "]";
	}

	/**
	 * To get all the messages in the package
	 * 
	 * @return the messages, one per line
	 */
	private String getMessagesString() {
		StringBuffer buffer = new StringBuffer();
		Iterator<BeNetPkgData> it = this.msgList.iterator();
		while (it.hasNext()) {
			// Separator goes between messages only, none after the last.
			buffer.append(it.next()).append(it.hasNext() ? BeNetShtData._ls : "");
		}
		return buffer.toString();
	}
}

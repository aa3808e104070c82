/*
 * Builds and reads one backend message made of three parts: a fixed 32-byte architecture header,
 * then either a 40-byte request/response header or a 20-byte broadcast header, then a data body.
 * For sending, a constructor sets the transaction code and picks the header kind, setters fill
 * header fields, and getByteBuffer stamps the total length before fillBuffer writes the three
 * parts in order. For receiving, parseMsg starts from a bare architecture header, and parse picks
 * the second header from the first transaction-code byte and sizes the body from the declared
 * length. The header-kind checks used by the length and getter methods depend on both which header
 * object exists and the first transaction-code byte.
 */
package sse.ngts.connector.cs.ud;

import java.util.Arrays;

import org.apache.log4j.Logger;
import org.apache.mina.common.ByteBuffer;

import sse.ngts.connector.cs.CsConstants;
import sse.ngts.connector.cs.HexUtils;
import sse.ngts.connector.cs.data.CommonData;

/**
 * A <code>sse.ngts.connector.cs.ud.BeNetMsg</code> is an object that represent
 * an encapsulation for streamline.
 */
public class BeNetMsg implements BeNetPkgData {
	private static Logger log = Logger.getLogger("BeNetMsg");

	public static final int SIGNATURE_LEN = 28;

	public static final int ENV_NO_LEN = 2;

	public static final int TXN_COD_LEN = 6;
	public static final int MARKET_ID_LEN = 4;

	public static final int BE_NMSG_LEN = 4096;
	public static final int BE_NMSG_ARCH_LEN = 32;
	public static final int BE_NMSG_REQRESP_LEN = 40;
	public static final int BE_NMSG_BCAST_LEN = 20;
	/**
	 * Derived sizes: 4096 - 32 = 4064 bytes after the architecture header; 32 + 40 = 72 for a
	 * request/response header block; 32 + 20 = 52 for a broadcast one; 4064 - 40 = 4024 bytes left
	 * for request/response data.
	 */
	public static final int BE_NMSG_VCH_AND_DATA_LEN = (BE_NMSG_LEN - BE_NMSG_ARCH_LEN);
	public static final int BE_NMSG_REQ_RSP_HDR_LEN = (BE_NMSG_ARCH_LEN + BE_NMSG_REQRESP_LEN);
	public static final int BE_NMSG_BCAST_HDR_LEN = (BE_NMSG_ARCH_LEN + BE_NMSG_BCAST_LEN);
	public static final int BE_NMSG_REQ_RSP_DATA_LEN = (BE_NMSG_VCH_AND_DATA_LEN - BE_NMSG_REQRESP_LEN);

	/**
	 * getComplCod reports these in place of the header's completion code for '0' and failed 'E'
	 * transactions.
	 */
	private static final int ERR_CODE_BACKEND_ARCH_ERROR = 508;
	private static final int ERR_CODE_BACKEND_APP_ERROR = 507; 

	public String toString() {
		return "BeNetMsg[archHdr: " + this.archHdr + (reqRspHdr == null ? "" : ";reqRspHdr: " + this.reqRspHdr)
				+ (brcastHdr == null ? "" : ";brcastHdr: " + this.brcastHdr) + ";data: " + this.data + "]";
	}

	// request/response data
	private ArchHdr archHdr;
	private ReqRspHdr reqRspHdr;
	private BrcastHdr brcastHdr;
	private BeNetData data;
	/**
	 * Only the public request/response constructor sets this; every other path leaves it false.
	 */
	private boolean isSynchronized;

	public static final int TYPE_REQUEST_RESPONSE = 0x01;
	public static final int TYPE_REQUEST_MULTIPLE_DATA = 0x02;
	public static final int TYPE_REQUEST_MULTIPLE_RESPONSE = 0x03;

	// Used by parseMsg; the headers and data are filled in by parse
	private BeNetMsg() {
		this.archHdr = new ArchHdr();
		this.reqRspHdr = null;
		this.brcastHdr = null;
		this.data = null;
	}

	/**
	 * txnCod must encode to at least 6 bytes in the default charset or arraycopy throws; only the
	 * first 6 are kept. isSync is ignored when isReqRsp is false.
	 */
	public BeNetMsg(String txnCod, boolean isReqRsp, BeNetData data, boolean isSync) {
		this.archHdr = new ArchHdr();
		this.brcastHdr = null;

		System.arraycopy(txnCod.getBytes(), 0, this.archHdr.txnCod, 0, TXN_COD_LEN);
		if (isReqRsp) {
			this.reqRspHdr = new ReqRspHdr();
			this.isSynchronized = isSync;
		} else {
			this.reqRspHdr = null;
		}

		this.data = data;
	}

	/**
	 * Broadcast variant of the constructor; no request/response header is made, so isSynchronized
	 * stays false.
	 */
	protected BeNetMsg(String txnCod, boolean isBroadcast, BeNetData data) {
		this.archHdr = new ArchHdr();
		this.reqRspHdr = null;

		System.arraycopy(txnCod.getBytes(), 0, this.archHdr.txnCod, 0, TXN_COD_LEN);
		if (isBroadcast) {
			this.brcastHdr = new BrcastHdr();
		} else {
			this.brcastHdr = null;
		}

		this.data = data;
	}

	public boolean isRequestResponse() {
		// Requires the request/response header object; a zero first code byte is then accepted as
		// request/response as well.
		if (this.archHdr == null || this.reqRspHdr == null)
			return false;

		if (this.archHdr.txnCod[0] == 0x00) {
			return true;
		} else {
			return isRequestResponse(this.archHdr.txnCod[0]);
		}
	}

	public int checkRequestResponseType() {
		// Only the 'P' codes PDATRF and PRESRF map to the multiple-data or multiple-response
		// types; every other code, other 'P' codes included, is a plain request/response. archHdr
		// must be non-null.
		if (this.archHdr.txnCod[0] == 'P') {
			if (BeNetUtils.cmpTxnCod("PDATRF", this.archHdr.txnCod))
				return TYPE_REQUEST_MULTIPLE_DATA;
			if (BeNetUtils.cmpTxnCod("PRESRF", this.archHdr.txnCod))
				return TYPE_REQUEST_MULTIPLE_RESPONSE;
		}

		return TYPE_REQUEST_RESPONSE;
	}

	public boolean isBroadcast() {
		if (this.archHdr == null || this.brcastHdr == null)
			return false;

		if (this.archHdr.txnCod[0] == 0x00) {
			return true;
		} else {
			return isBroadcast(this.archHdr.txnCod[0]);
		}
	}

	public boolean isBcastRecovered() {
		// A broadcast counts as recovered only when its filler bytes equal
		// CsConstants.RCVRD_BCAST_FILLER.
		if (this.brcastHdr == null)
			return false;
		else
			return Arrays.equals(this.brcastHdr.fill03, CsConstants.RCVRD_BCAST_FILLER);
	}

	// '0'/'2'/'3'/'E'/'P'/'X'
	public static boolean isRequestResponse(byte cod) {
		// The message kind is decided from the first transaction-code byte alone; parse relies on
		// these static checks to choose which second header to read.
		switch (cod) {
		case '0':
		case '2':
		case '3':
		case 'E':
		case 'P':
		case 'X':
			return true;
		default:
			return false;
		}
	}

	public static boolean isManagement(byte cod) {
		return (cod == '9');
	}

	public static boolean isBroadcast(byte cod) {
		switch (cod) {
		case '5':
		case '7':
			return true;
		default:
			return false;
		}
	}

	public boolean isSynchronized() {
		return this.isSynchronized;
	}

	public int length() {
		// Throws if data is null. For example, a request/response message with 100 data bytes
		// gives 100 + 72 = 172.
		return this.data.length() + getHeaderLength();
	}

	public int getHeaderLength() {
		// A message whose first code byte matches neither kind counts only the 32-byte
		// architecture header, even if a second header object exists.
		return this.isRequestResponse() ? BE_NMSG_REQ_RSP_HDR_LEN
				: (this.isBroadcast() ? BE_NMSG_BCAST_HDR_LEN : BE_NMSG_ARCH_LEN);
	}

	public byte[] getTxnCod() {
		return this.archHdr.txnCod;
	}

	public byte getTxnTyp() {
		return this.archHdr.txnCod[0];
	}

	public BeNetData getData() {
		return this.data;
	}

	public int getComplCod() {
		// Returns -1 without a request/response header. A '0' transaction always reports 508, and
		// an 'E' transaction with code 1 reports 507, so neither can count as successful.
		if (this.reqRspHdr == null)
			return -1;
		int cod = this.reqRspHdr.complCod;

		byte[] txnCod = this.getTxnCod();
		if (txnCod[0] == '0') {
			cod = ERR_CODE_BACKEND_ARCH_ERROR;
		} else if (txnCod[0] == 'E' && cod == 1) {
			cod = ERR_CODE_BACKEND_APP_ERROR;
		}
		return cod;
	}
	
	/**
	 * Check the status code.
	 * @return true if passed; otherwise failed.
	 */
	public boolean isSuccessful() {
		// True only for code 1 after the substitutions in getComplCod.
		return getComplCod() == 1;
	}

	public byte[] getPbu() {
		// Returns the header's own array, so writes to the result change this message; null when
		// neither kind applies.
		if (this.isRequestResponse())
			return this.reqRspHdr.pbuId;
		else if (this.isBroadcast()) {
			return this.brcastHdr.pbuId;
		} else {
			return null;
		}
	}

	public void setTxnCod(String txnCod) {
		System.arraycopy(txnCod.getBytes(), 0, this.archHdr.txnCod, 0, TXN_COD_LEN);
	}

	public void setArchFlg(long archFlg) {
		this.archHdr.archFlg = archFlg;
	}

	public void setMissId(short missId) {
		// The same id goes to the architecture header's dwDevId and, when present, the
		// request/response header's missId.
		this.archHdr.dwDevId = missId;

		if (this.reqRspHdr != null) {
			this.reqRspHdr.missId = missId;
		}
	}

	public void setEnvNo(int envNo) {
		// Values 0–99 become two ASCII digits by padding and keeping the last two: 7 gives "007"
		// then "07", 42 gives "0042" then "42". Out-of-range values leave envNo unchanged.
		if (envNo > -1 && envNo < 100) {
			String sEnvNo = "00" + envNo;
			byte[] baEnvNo = sEnvNo.getBytes();
			System.arraycopy(baEnvNo, baEnvNo.length - 2, this.archHdr.envNo, 0, 2);
		}
	}

	public void setDwSltNo(int sltNo) {
		this.archHdr.dwSltNo = sltNo;
	}

	public void setMdDevId(int devId) {
		this.archHdr.mdDevId = devId;
	}

	public void setUpDevId(int devId) {
		this.archHdr.upDevId = devId;
	}

	public void setMkt(String mkt) {
		if (this.reqRspHdr == null)
			return;
		// mkt must encode to at least 4 bytes or arraycopy throws.
		System.arraycopy(mkt.getBytes(), 0, this.reqRspHdr.mrkt, 0, MARKET_ID_LEN);
	}

	public void setPbu(String pbu) {
		if (this.reqRspHdr == null)
			return;
		if (pbu == null)
			return;
		byte[] ba = pbu.getBytes();
		// Codes shorter than 5 bytes are ignored; longer ones are cut to 5.
		if (ba.length < 5)
			return;
		System.arraycopy(ba, 0, this.reqRspHdr.pbuId, 0, 5);
	}

	public void setTrader(String trader) {
		if (this.reqRspHdr == null)
			return;
		if (trader == null)
			return;
		byte[] ba = trader.getBytes();
		// The first 3 bytes go to subGrp and the next 3 to id, e.g. "ABC123" gives "ABC" and
		// "123"; shorter values are ignored.
		if (ba.length < 6)
			return;
		System.arraycopy(ba, 0, this.reqRspHdr.subGrp, 0, 3);
		System.arraycopy(ba, 3, this.reqRspHdr.id, 0, 3);
	}

	public void setSetId(int setId) {
		this.archHdr.setId = setId;
	}

	public void setWstnId(short wstnId) {
		if (this.reqRspHdr != null)
			this.reqRspHdr.wstnId = wstnId;
	}

	public void setConnId(int connId) {
		if (this.reqRspHdr != null)
			this.reqRspHdr.connId = connId;
	}

	public void setMsgSeqNo(long seqNo) {
		if (this.reqRspHdr != null)
			this.reqRspHdr.msgSeqNo = seqNo;
	}

	public void setIsix(short isix) {
		if (this.reqRspHdr != null)
			this.reqRspHdr.isix = isix;
	}

	public void setResubmitNo(long resubmNo) {
		if (this.reqRspHdr != null)
			this.reqRspHdr.resubmNo = resubmNo;
	}

	public String getMsgId() {
		if (!this.isRequestResponse())
			return null;

		// Formed as wstnId_connId_msgSeqNo, e.g. "3_17_1024"; null for messages that are not
		// request/response.
		return this.reqRspHdr.wstnId + "_" + this.reqRspHdr.connId + "_" + this.reqRspHdr.msgSeqNo;
	}

	/**
	 * Get the BeNetMsg as a ByteBuffer
	 * @return the value
	 */
	public ByteBuffer getByteBuffer() {
		// The length is stored first so the written header matches the buffer size allocated next.
		this.archHdr.msgLen = this.length();

		ByteBuffer buffer = ByteBuffer.allocate(this.archHdr.msgLen);
		this.fillBuffer(buffer);
		return buffer;
	}

	/**
	 * Parse request/response header
	 * @param in
	 */
	private void parseReqRspHdr(ByteBuffer in) {
		// An existing header is reused and overwritten.
		if (this.reqRspHdr == null)
			this.reqRspHdr = new ReqRspHdr();
		this.reqRspHdr.parse(in);
	}

	/**
	 * Parse broadcast header
	 * @param in
	 */
	private void parseBrcastHdr(ByteBuffer in) {
		if (this.brcastHdr == null)
			this.brcastHdr = new BrcastHdr();
		this.brcastHdr.parse(in);
	}

	/**
	 * Parse SbeNet message
	 * @param in
	 * @return the parsed message
	 */
	public static BeNetMsg parseMsg(ByteBuffer in) {
		// The private constructor leaves only the architecture header, so parse decides which
		// second header to create.
		BeNetMsg bnm = new BeNetMsg();
		bnm.parse(in);
		return bnm;
	}

	public boolean isPackaged() {
		return false;
	}

	public boolean isPkgShort() {
		return false;
	}

	/**
	 * Fill the header content.
	 * @param buffer is the output.
	 */
	public void fillBuffer(ByteBuffer buffer) {
		// Write order must match parse: arch header, then request/response or broadcast header, then data.
		this.archHdr.fillBuffer(buffer);

		if (this.isRequestResponse())
			this.reqRspHdr.fillBuffer(buffer);
		else if (this.isBroadcast())
			this.brcastHdr.fillBuffer(buffer);

		this.data.fillBuffer(buffer);

		// need to flip buffer, otherwise the output is a wrong byte array
		buffer.flip();
		buffer.position(0);
	}

	public void parse(ByteBuffer in, short messageLength) {
		// Messages of this class are read only through parse(ByteBuffer).
		throw new UnsupportedOperationException();
	}

	public void parse(ByteBuffer in) {
		// 1. Parse archHdr
		this.archHdr.parse(in);

		// 2. Parse the request/response or broadcast header
		if (isRequestResponse(this.archHdr.txnCod[0])) {
			// Unlike isRequestResponse, a zero first code byte reads no second header here.
			this.parseReqRspHdr(in);
		} else if (isBroadcast(this.archHdr.txnCod[0])) {
			this.parseBrcastHdr(in);
		}

		// a length shorter than the header leaves the data empty
		if (this.archHdr.msgLen < getHeaderLength()) {
			log.warn("Invalid message length: " + this.archHdr.msgLen);
			data = new CommonData(0);
		} else {
			// The body length is the declared length minus the header block, e.g. a declared 172
			// on a request/response message leaves 172 - 72 = 100.
			this.data = BeNetUtils.getDataByTxnCod(this.archHdr.txnCod, this.archHdr.msgLen - getHeaderLength());
		}

		// 3. Parsing
		try {
			// Any failure in the body is logged and swallowed; the message is still returned with
			// whatever the data object holds.
			this.data.parse(in);
		} catch (Throwable t) {
			log.error("Fail to parse BeNetMsg: ", t);
		}
	}

	public short getReqID() {
		// This message type has no short request id and always returns -1.
		return -1;
	}

	public int getDwSltNo() {
		return this.archHdr.dwSltNo;
	}

	public short getConnectionId() {
		// The 32-bit connection id keeps only its low 16 bits, e.g. 70000 becomes 4464; -1 when
		// not request/response.
		return this.isRequestResponse() ? (short) this.reqRspHdr.connId : (short) -1;
	}

	/**
	 * Fixed 32-byte header: six 16-bit fields, three 32-bit fields, two environment bytes and six
	 * transaction-code bytes. Unsigned wire values are held in wider Java types, widened on parse
	 * and narrowed by cast on write, in the same field order both ways.
	 */
	public class ArchHdr implements BeNetData {
		private int msgLen; // actually uint16
		private int dwDevId; // actually uint16
		private int mdDevId; // actually uint16
		private int upDevId; // actually uint16
		private int setId; // actually uint16
		private int dwSltNo; // actually uint16

		private long mdSltNo; // actually uint32
		private long upSltNo; // actually uint32

		private long archFlg; // actually uint32
		private byte[] envNo = new byte[ENV_NO_LEN];
		private byte[] txnCod = new byte[TXN_COD_LEN];

		public int length() {
			return BE_NMSG_ARCH_LEN;
		}

		public void fillBuffer(ByteBuffer buffer) {
			// The cast keeps the low 16 bits, so a length above 65535 would be written wrapped.
			buffer.putShort((short) this.msgLen);
			buffer.putShort((short) this.dwDevId);
			buffer.putShort((short) this.mdDevId);
			buffer.putShort((short) this.upDevId);
			buffer.putShort((short) this.setId);
			buffer.putShort((short) this.dwSltNo);
			buffer.putInt((int) this.mdSltNo);
			buffer.putInt((int) this.upSltNo);

			buffer.putInt((int) this.archFlg);

			buffer.put(this.envNo);
			buffer.put(this.txnCod);
		}

		public void parse(ByteBuffer in) {
			this.msgLen = in.getUnsignedShort();
			this.dwDevId = in.getUnsignedShort();
			this.mdDevId = in.getUnsignedShort();
			this.upDevId = in.getUnsignedShort();
			this.setId = in.getUnsignedShort();
			this.dwSltNo = in.getUnsignedShort();

			this.mdSltNo = in.getUnsignedInt();
			this.upSltNo = in.getUnsignedInt();

			this.archFlg = in.getUnsignedInt();

			in.get(this.envNo);
			in.get(this.txnCod);
		}

		public String toString() {
			return "ArchHdr{" + "msgLen=" + this.msgLen + ",dwDevId=" + this.dwDevId + ",mdDevId=" + this.mdDevId
					+ ",upDevId=" + this.upDevId + ",setId=" + this.setId + ",dwSltNo=" + this.dwSltNo + ",mdSltNo="
					+ this.mdSltNo + ",upSltNo=" + this.upSltNo + ",archFlg=" + this.archFlg + ",envNo="
					+ HexUtils.byteArrayToHex(this.envNo) + ",txnCod=" + new String(this.txnCod) + "}";
		}
	}

	/**
	 * Fixed 40-byte header. missId and wstnId are read with getShort, so values above 32767 show
	 * as negative, including in getMsgId.
	 */
	public class ReqRspHdr implements BeNetData {
		private short missId; // actually uint16
		private short wstnId; // actually uint16
		private int connId; // actually uint32
		private long msgSeqNo; // actually uint32
		private int complCod; // actually uint16
		private int isix; // actually uint16
		/**
		 * Written and read as a full 8-byte value.
		 */
		private long resubmNo;

		private byte[] mrkt = new byte[MARKET_ID_LEN];
		private byte[] pbuId = new byte[5];
		private byte[] subGrp = new byte[3];
		private byte[] id = new byte[3];
		private byte reserved;

		public int length() {
			return BE_NMSG_REQRESP_LEN;
		}

		public void fillBuffer(ByteBuffer buffer) {
			buffer.putShort(this.missId);
			buffer.putShort(this.wstnId);

			buffer.putInt(this.connId);
			buffer.putInt((int) this.msgSeqNo);
			buffer.putShort((short) this.complCod);
			buffer.putShort((short) this.isix);

			buffer.putLong(this.resubmNo);

			buffer.put(this.mrkt);
			buffer.put(this.pbuId);
			buffer.put(this.subGrp);
			buffer.put(this.id);
			buffer.put(this.reserved);
		}

		public void parse(ByteBuffer in) {
			this.missId = in.getShort();
			this.wstnId = in.getShort();

			this.connId = in.getInt();
			this.msgSeqNo = in.getUnsignedInt();
			this.complCod = in.getUnsignedShort();
			this.isix = in.getUnsignedShort();

			this.resubmNo = in.getLong();
			in.get(this.mrkt);
			in.get(this.pbuId);
			in.get(this.subGrp);
			in.get(this.id);
			this.reserved = in.get();
		}

		public String toString() {
			return "ReqRspHdr{" + "missId=" + this.missId + ",wstnId=" + this.wstnId + ",connId=" + this.connId
					+ ",msgSeqNo=" + this.msgSeqNo + ",complCod=" + this.complCod + ",isix=" + this.isix + ",resubmNo="
					+ this.resubmNo + ",mrkt=" + HexUtils.byteArrayToHex(this.mrkt) + ",pbuId="
					+ HexUtils.byteArrayToHex(this.pbuId) + ",subGrp=" + HexUtils.byteArrayToHex(this.subGrp) + ",id="
					+ HexUtils.byteArrayToHex(this.id) + ",reserved=" + this.reserved + "}";
		}
	}

	/**
	 * Fixed 20-byte header; its fill03 bytes also serve as the recovered-broadcast marker checked
	 * by isBcastRecovered.
	 */
	class BrcastHdr implements BeNetData {
		private long bcastSrcId; // actually unsigned int
		private long bcastSeqNo; // actually unsigned int

		private byte[] mrkt = new byte[MARKET_ID_LEN];
		private byte[] pbuId = new byte[5];
		private byte[] fill03 = new byte[3];

		/* (non-Javadoc)
		 * @see sse.ngts.connector.cs.ud.BeNetData#length()
		 */
		public int length() {
			return BE_NMSG_BCAST_LEN;
		}

		/* (non-Javadoc)
		 * @see sse.ngts.connector.cs.ud.BeNetData#fillBuffer(org.apache.mina.common.ByteBuffer)
		 */
		public void fillBuffer(ByteBuffer buffer) {
			buffer.putInt((int) this.bcastSrcId);
			buffer.putInt((int) this.bcastSeqNo);

			buffer.put(this.mrkt);
			buffer.put(this.pbuId);
			buffer.put(this.fill03);
		}

		/* (non-Javadoc)
		 * @see sse.ngts.connector.cs.ud.BeNetData#parse(org.apache.mina.common.ByteBuffer)
		 */
		public void parse(ByteBuffer in) {
			this.bcastSrcId = in.getUnsignedInt();
			this.bcastSeqNo = in.getUnsignedInt();

			in.get(this.mrkt);
			in.get(this.pbuId);
			in.get(this.fill03);
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		public String toString() {
			// Market and PBU bytes are shown as text in the default charset, while the filler is
			// shown as hex.
			return "BrcastHdr{" + "bcastSrcId=" + this.bcastSrcId + ",bcastSeqNo=" + this.bcastSeqNo + ",mrkt="
					+ new String(this.mrkt) + ",pbuId=" + new String(this.pbuId) + ",fill03="
					+ HexUtils.byteArrayToHex(this.fill03) + "}";
		}
	}
}

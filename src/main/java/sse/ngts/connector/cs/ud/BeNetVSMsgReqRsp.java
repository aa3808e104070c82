package sse.ngts.connector.cs.ud;

import org.apache.mina.common.ByteBuffer;

/**
 * The compact sibling of BeNetMSMsgReqRsp: a short architecture header, the 8-byte VS
 * request/response header and a payload. The PBU goes as a short, the operator code as one byte
 * and the resubmit number in 5 bytes, so it is used only when all three fit (see isValid). msgLen
 * goes out with bit 15 set, which marks the VS header inside a package.
 */
public class BeNetVSMsgReqRsp implements BeNetPkgData {
    private static final int PBU_LEN = 5;
    private static final int USER_LEN = 11;
    private static final int MAX_USER_ID = 0xFF;
    private static final long MAX_RESUBMIT_NO = 0xFFFFFFFFFFL;
    private static final int VS_FLAG = 0x8000;

    private ShtArchHdr arHdr = null;
    private VshtReqRspHdr rrHdr = null;
    private BeNetData data = null;
    private boolean isSynchronized = false;

    public BeNetVSMsgReqRsp(byte direction, BeNetData data) {
        this.arHdr = new ShtArchHdr();
        this.rrHdr = new VshtReqRspHdr(direction);
        this.data = data;
    }

    public BeNetVSMsgReqRsp(byte direction, BeNetData data, boolean isSync) {
        this(direction, data);
        this.isSynchronized = isSync;
    }

    /**
     * The payload is left null when decoding; initData then picks it by reqId.
     */
    public BeNetVSMsgReqRsp(byte direction) {
        this(direction, null);
    }

    /**
     * True when the user is 11 digits whose PBU (first 5) fits a short and whose operator code
     * (last 6) fits a byte, and the resubmit number fits 5 bytes. For example "12345000007" with
     * 100 is valid; "12345#01001" or "40000000007" is not.
     */
    public static boolean isValid(String username, long resubmitNo) {
        if (username == null || username.length() != USER_LEN) {
            return false;
        }
        for (int i = 0; i < USER_LEN; i++) {
            if (username.charAt(i) < '0' || username.charAt(i) > '9') {
                return false;
            }
        }
        return Integer.parseInt(username.substring(0, PBU_LEN)) <= Short.MAX_VALUE
               && Integer.parseInt(username.substring(PBU_LEN)) <= MAX_USER_ID
               && resubmitNo >= 0 && resubmitNo <= MAX_RESUBMIT_NO;
    }

    public void init(short dwSltNo, short reqId, short setId, short isix,
                     short wstnId, short connId) {
        this.arHdr.dwSltNo = dwSltNo;
        this.arHdr.reqId = reqId;
        this.arHdr.setId = setId;
        this.arHdr.isix = isix;
        this.arHdr.wstnId = wstnId;
        this.arHdr.connId = connId;
    }

    /**
     * Only for a user and resubmit number that isValid accepts.
     */
    public void init(String username, long resubmitNo) {
        this.rrHdr.pbuId = Short.parseShort(username.substring(0, PBU_LEN));
        this.rrHdr.userId = Short.parseShort(username.substring(PBU_LEN));
        for (int i = this.rrHdr.resubmNo.length - 1; i >= 0; i--) {
            this.rrHdr.resubmNo[i] = (byte) resubmitNo;
            resubmitNo >>>= 8;
        }
    }

    public void fillBuffer(ByteBuffer buffer) {
        this.arHdr.msgLen = (short) (length() | VS_FLAG);
        this.arHdr.fillBuffer(buffer);
        this.rrHdr.fillBuffer(buffer);
        this.data.fillBuffer(buffer);
    }

    public int length() {
        return this.arHdr.length() + this.rrHdr.length() + this.data.length();
    }

    private int initData() {
        int dataLen = 0;
        if (this.data == null) {
            dataLen = this.arHdr.msgLen - this.arHdr.length() - this.rrHdr.length();
            this.data = BeNetUtils.getDataByReqId(this.arHdr.reqId, dataLen,
                                                  this.rrHdr.complCod,
                                                  this.rrHdr.direction);
        }
        return dataLen;
    }

    public void parse(ByteBuffer in) {
        parse(in, (short) (in.getShort() & ~VS_FLAG));
    }

    /**
     * messageLength is the plain length, with bit 15 already cleared.
     */
    public void parse(ByteBuffer in, short messageLength) {
        this.arHdr.parse(in, messageLength);
        this.rrHdr.parse(in);
        int dataLen = initData();
        if (dataLen > 0) {
            this.data.parse(in);
        }
    }

    public String toString() {
        return "BeNetVSMsgReqRsp[arHdr:" + arHdr + ";rrHdr:" + rrHdr +
               ";data:" + data + "]";
    }

    public String getMsgId() {
        return this.arHdr.getMsgId();
    }

    public boolean isPackaged() {
        return true;
    }

    public boolean isPkgShort() {
        return true;
    }

    /**
     * This message type has no transaction code.
     */
    public byte[] getTxnCod() {
        throw new UnsupportedOperationException();
    }

    public int getComplCod() {
        return this.rrHdr.getComplCod();
    }

    public boolean isSuccessful() {
        return (this.getComplCod() == 1);
    }

    public void setMsgSeqNo(long seqNo) {
        this.arHdr.msgSeqNo = seqNo;
    }

    public boolean isSynchronized() {
        return this.isSynchronized;
    }

    public boolean isRequestResponse() {
        return true;
    }

    public short getReqID() {
        return this.arHdr.reqId;
    }

    public int getDwSltNo() {
        return this.arHdr.dwSltNo;
    }

    public BeNetData getData() {
        return this.data;
    }

    public short getConnectionId() {
        return this.arHdr.connId;
    }

    /**
     * The 5-byte resubmit number read as an unsigned value.
     */
    public String getRecNum() {
        long recNum = 0;
        for (int i = 0; i < this.rrHdr.resubmNo.length; i++) {
            recNum = (recNum << 8) | (this.rrHdr.resubmNo[i] & 0xFF);
        }
        return "" + recNum;
    }
}

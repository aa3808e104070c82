/*
 * The 16-byte header that starts each private stream message. It holds the declared body length,
 * two fixed-width id fields, a broadcast type byte and a sequence number. PrivStmMsgData reads the
 * header first and uses appDataLen and bcastType to decide how to read the body.
 */
package sse.ngts.connector.cs.data;

import org.apache.mina.common.ByteBuffer;

import sse.ngts.connector.cs.ud.BeNetData;

class PrivStreamMsgHdr implements BeNetData {
    /**
     * A signed short, so declared lengths above 32767 are read as negative numbers. PrivStmMsgData
     * rejects negative lengths before reading a body.
     */
    protected short appDataLen;
    protected byte[] memberId = new byte[5];
    protected byte[] mrktId = new byte[4];
    protected byte bcastType;
    protected int appStreamSeqNo;

    public int length() {
        // 2+5+4+1+4 gives 16.
        return 2+5+4+1+4;
    }

    public void fillBuffer(ByteBuffer buffer) {
        buffer.putShort(this.appDataLen);
        buffer.put(this.memberId);
        buffer.put(this.mrktId);
        buffer.put(this.bcastType);
        buffer.putInt(this.appStreamSeqNo);
    }

    /**
     * There is no check for an empty buffer, so the caller must make sure at least 16 bytes
     * remain.
     */
    public void parse(ByteBuffer in) {

        this.appDataLen = in.getShort();
        in.get(this.memberId);
        in.get(this.mrktId);
        this.bcastType = in.get();
        this.appStreamSeqNo = in.getInt();
    }

    @Override
    public String toString() {
        return "PrivStreamMsgHdr{" +
                "appDataLen=" + appDataLen +
                ",memberId=" + new String(memberId) +
                ",mrktId=" + new String(mrktId) +
                ",bcastType=" + (char)bcastType +
                ",appStreamSeqNo=" + appStreamSeqNo +
                "}";
    }
}

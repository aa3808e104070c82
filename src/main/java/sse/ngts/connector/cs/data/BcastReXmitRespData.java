/*
 * Carries a broadcast retransmission reply: a starting sequence number, a message count, member
 * and market ids and a broadcast type. No constructor sets the fields, so values come only from
 * parse, and fillBuffer writes them back in the same order.
 */
package sse.ngts.connector.cs.data;

import org.apache.mina.common.ByteBuffer;

import sse.ngts.connector.cs.CsConstants;
import sse.ngts.connector.cs.ud.BeNetData;

public class BcastReXmitRespData implements BeNetData {
    private int fromSeqNo;
    private int msgCnt;
    private byte[] memberId = new byte[CsConstants.PBU_ID_LEN];
    private byte[] mrktId = new byte[CsConstants.MARKET_ID_LEN];
    private byte bcastType;

    public byte getBcastType() {
        return bcastType;
    }

    public int getFromSeqNo() {
        return fromSeqNo;
    }

    public byte[] getMemberId() {
        return memberId;
    }

    public byte[] getMrktId() {
        return mrktId;
    }

    public int getMsgCnt() {
        return msgCnt;
    }

    public int length() {
        // 4 + 2 + 5 + 4 + 1 = 16 bytes.
        return 16;
    }

    public void fillBuffer(ByteBuffer buffer) {
        buffer.putInt(fromSeqNo);
        // msgCnt is cut to 16 bits here and read back unsigned, so 0 to 65535 round-trip; 70000
        // would be written as 4464.
        buffer.putShort((short) msgCnt);
        buffer.put(memberId);
        buffer.put(mrktId);
        buffer.put(bcastType);
    }

    public void parse(ByteBuffer in) {
        if (in.remaining() <= 0)
            return;
        this.fromSeqNo = in.getInt();
        this.msgCnt = in.getUnsignedShort();
        in.get(memberId);
        in.get(mrktId);
        this.bcastType = in.get();
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder("BcastReXmitRespData{");
        result.append("fromSeqNo=").append(this.fromSeqNo);
        result.append(",msgCnt=").append(this.msgCnt);
        result.append(",memberId=").append(new String(this.memberId));
        result.append(",mrktId=").append(new String(this.mrktId));
        result.append(",bcastType=").append((char)this.bcastType);
        result.append("}");
        return result.toString();
    }
}

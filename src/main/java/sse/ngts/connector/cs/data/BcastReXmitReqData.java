/*
 * Holds one broadcast retransmission request, a sequence number range plus member id, market id
 * and three one-byte codes, and converts it to and from a fixed 20-byte block. fillBuffer and
 * parse use the same field order, so a request written by one reads back through the other.
 */
package sse.ngts.connector.cs.data;

import org.apache.mina.common.ByteBuffer;

import sse.ngts.connector.cs.CsConstants;
import sse.ngts.connector.cs.ud.BeNetData;

public class BcastReXmitReqData implements BeNetData {
    private int fromSeqNo;
    private int toSeqNo;
    private byte[] memberId = new byte[CsConstants.PBU_ID_LEN];
    private byte[] mrktId = new byte[CsConstants.MARKET_ID_LEN];
    private byte bcastType;
    private byte missGroupId;
    private byte trdTyp;

    public int getFromSeqNo() {
        return fromSeqNo;
    }

    public byte[] getMrktId() {
        return mrktId;
    }

    public int getToSeqNo() {
        return toSeqNo;
    }

    public BcastReXmitReqData(int fromSeqNo, int toSeqNo, byte[] pbu,
            byte []market, byte bcastType, byte missGroupId, byte trdTyp) {
        super();
        this.fromSeqNo = fromSeqNo;
        this.toSeqNo = toSeqNo;
        // Only the first PBU_ID_LEN (5) bytes of pbu and MARKET_ID_LEN (4) bytes of market are
        // copied; shorter arrays make arraycopy throw IndexOutOfBoundsException.
        System.arraycopy(pbu, 0, memberId, 0, CsConstants.PBU_ID_LEN);
        System.arraycopy(market, 0, mrktId, 0, CsConstants.MARKET_ID_LEN);
        this.bcastType = bcastType;
        this.missGroupId = missGroupId;
        this.trdTyp = trdTyp;
    }

    public int length() {
        // 4 + 4 + 5 + 4 + 1 + 1 + 1 = 20 bytes, matching what fillBuffer writes, so a change to
        // the layout must change both.
        return 20;
    }

    public void fillBuffer(ByteBuffer buffer) {
        buffer.putInt(fromSeqNo);
        buffer.putInt(toSeqNo);
        buffer.put(memberId);
        buffer.put(mrktId);
        buffer.put(bcastType);
        buffer.put(missGroupId);
        buffer.put(trdTyp);
    }

    public void parse(ByteBuffer in) {
        // An exhausted buffer leaves every field unchanged; a non-empty buffer with fewer than 20
        // bytes makes the reads fail partway.
        if (in.remaining() <= 0)
            return;
        this.fromSeqNo = in.getInt();
        this.toSeqNo = in.getInt();
        in.get(memberId);
        in.get(mrktId);
        this.bcastType = in.get();
        this.missGroupId = in.get();
        this.trdTyp = in.get();
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder("BcastReXmitReqData{");
        result.append("fromSeqNo=").append(this.fromSeqNo);
        result.append(",toSeqNo=").append(this.toSeqNo);
        // Byte arrays are decoded with the platform default charset, and the one-byte codes are
        // shown as characters.
        result.append(",memberId=").append(new String(this.memberId));
        result.append(",mrktId=").append(new String(this.mrktId));
        result.append(",bcastType=").append((char)this.bcastType);
        result.append(",missGroupId=").append((char)this.missGroupId);
        result.append(",trdTyp=").append((char)this.trdTyp);
        result.append("}");
        return result.toString();
    }
}

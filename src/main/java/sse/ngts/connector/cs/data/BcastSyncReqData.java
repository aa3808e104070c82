/*
 * Encodes a broadcast synchronisation request, made of member id, market id and three one-byte
 * codes, as a fixed 12-byte block, and parse reads the same layout back.
 */
package sse.ngts.connector.cs.data;

import org.apache.mina.common.ByteBuffer;

import sse.ngts.connector.cs.CsConstants;
import sse.ngts.connector.cs.ud.BeNetData;

public class BcastSyncReqData implements BeNetData {
    private byte[] memberId = new byte[CsConstants.PBU_ID_LEN]; // 会员（参与者）编号
    private byte[] mrktId = new byte[CsConstants.MARKET_ID_LEN]; // 交易所编号
    private byte bcastType;
    private byte missGroupId;
    private byte trdTyp;

    public BcastSyncReqData(String pbu, String market, byte bcastType, byte missGroupId,
            byte trdTyp) {
        super();
        // getBytes uses the platform default charset. pbu must yield at least 5 bytes and market
        // at least 4, or arraycopy throws; extra bytes are dropped, so "ABCDEF" stores ABCDE.
        System.arraycopy(pbu.getBytes(), 0, memberId, 0,
                CsConstants.PBU_ID_LEN);
        System.arraycopy(market.getBytes(), 0, mrktId, 0,
                CsConstants.MARKET_ID_LEN);
        this.bcastType = bcastType;
        this.missGroupId = missGroupId;
        this.trdTyp = trdTyp;
    }

    public int length() {
        // 5 + 4 + 1 + 1 + 1 = 12 bytes.
        return 12;
    }

    public void fillBuffer(ByteBuffer buffer) {
        buffer.put(memberId);
        buffer.put(mrktId);
        buffer.put(bcastType);
        buffer.put(missGroupId);
        buffer.put(trdTyp);
    }

    public void parse(ByteBuffer in) {
        // An empty buffer returns without touching any field.
        if (in.remaining() <= 0)
            return;

        in.get(memberId);
        in.get(mrktId);
        this.bcastType = in.get();
        this.missGroupId = in.get();
        this.trdTyp = in.get();
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder("BcastSyncReqData{");
        result.append("memberId=").append(new String(this.memberId));
        result.append(",mrktId=").append(new String(this.mrktId));
        result.append(",bcastType=").append((char)this.bcastType);
        // Unlike the other codes, missGroupId is printed as its numeric value rather than as a
        // character.
        result.append(",missGroupId=").append(this.missGroupId);
        result.append(",trdTyp=").append((char)this.trdTyp);
        result.append("}");

        return result.toString();
    }
}

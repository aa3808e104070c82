/*
 * Writes and reads a 20-byte header made of eight shorts followed by a 4-byte sequence number.
 * parse(in) reads the length field itself. parse(in, messageLength) is for a caller that has
 * already taken the first short from the buffer. Both leave the buffer position just past the
 * header.
 */
package sse.ngts.connector.cs.ud;

import org.apache.mina.common.ByteBuffer;

class ShtArchHdr implements BeNetShtData {
    protected short msgLen;
    protected short archFlg;
    protected short dwSltNo;
    protected short reqId;
    protected short setId;
    protected short isix;
    protected short wstnId;
    protected short connId;
    protected long msgSeqNo;

    public int length() {
        return 20;
    }

    public int getReqId() {
        return reqId;
    }

    public void fillBuffer(ByteBuffer buffer) {

        buffer.putShort(msgLen);
        buffer.putShort(archFlg);
        buffer.putShort(dwSltNo);
        buffer.putShort(reqId);
        buffer.putShort(setId);
        buffer.putShort(isix);
        buffer.putShort(wstnId);
        buffer.putShort(connId);
        // msgSeqNo is parsed unsigned into a long, so values up to 4294967295 survive the round
        // trip through this int cast, which keeps the low 32 bits.
        buffer.putInt((int) msgSeqNo);
    }

    public void parse(ByteBuffer in) {
        parse(in, in.getShort());
    }

    public String toString() {
        // A negative msgLen has its top bit set, and the value in parentheses shows the low 15
        // bits; for example, -32748 shows as 20.
        return "ShtArchHdr{" + "msgLen=" + msgLen + (msgLen < 0 ? "(" + (msgLen & 0x7FFF) + ")" : "")
                + ",archFlg="
                + archFlg + ",dwSltNo=" + dwSltNo + ",reqId=" + reqId + ",setId=" + setId + ",isix=" + isix
                + ",wstnId="
                + wstnId + ",connId=" + connId + ",msgSeqNo=" + msgSeqNo + '}';
    }

    public void parse(ByteBuffer in, short messageLength) {
        msgLen = messageLength;
        archFlg = in.getShort();
        dwSltNo = in.getShort();
        reqId = in.getShort();
        setId = in.getShort();
        isix = in.getShort();
        wstnId = in.getShort();
        connId = in.getShort();
        msgSeqNo = in.getUnsignedInt();
    }

    public String getMsgId() {
        // Joins wstnId, connId and msgSeqNo with underscores, for example 3_7_1024.
        return wstnId + "_" + connId + "_" + msgSeqNo;
    }
}

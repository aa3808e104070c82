/*
 * Writes and reads a fixed 19-byte request or response header. It starts with 5, 3 and 3 raw
 * bytes. A request then carries an 8-byte resubmission number, and a response carries a 2-byte
 * completion code and 6 padding bytes. The direction given at construction picks the branch in
 * fillBuffer, parse and toString. With any other direction only the first 11 bytes are handled,
 * while length still reports 19.
 */
package sse.ngts.connector.cs.ud;

import org.apache.mina.common.ByteBuffer;

// Request/Response header of MSBeNet
class MshtReqRspHdr implements BeNetData {
    protected byte[] pbuId = new byte[5];
    protected byte[] subGrp = new byte[3];
    protected byte[] id = new byte[3];
    protected long resubmNo;
    protected int complCod;
    protected byte direction = -1;

    public MshtReqRspHdr(byte direction) {
        this.direction = direction;
    }

    public int getComplCod() {
        return complCod;
    }

    public int length() {
        return 19;
    }

    public void fillBuffer(ByteBuffer buffer) {
        buffer.put(pbuId);
        buffer.put(subGrp);
        buffer.put(id);
        if (direction == BeNetShtData.DIRECTION_REQUEST) {
            buffer.putLong(resubmNo);
        } else if (direction == BeNetShtData.DIRECTION_RESPONSE) {
            buffer.putShort((short) complCod);
            buffer.put(new byte[6]);
        }
    }

    public void parse(ByteBuffer in) {
        in.get(pbuId);
        in.get(subGrp);
        in.get(id);
        if (direction == BeNetShtData.DIRECTION_REQUEST) {
            resubmNo = in.getLong();
        } else if (direction == BeNetShtData.DIRECTION_RESPONSE) {
            // Read unsigned, so the code ranges from 0 to 65535; it is written back through a
            // short cast.
            complCod = in.getUnsignedShort();
            in.skip(6);
        }
    }

    public String toString() {
        // Byte fields are decoded with the platform default charset.
        return "MSBeNetMsgReqRsp{" + "pbuId=" + new String(pbuId) + ",subGrp=" + new String(subGrp) + ",id="
                + new String(id)
                + (direction == BeNetShtData.DIRECTION_REQUEST ? ",resubmNo=" + resubmNo
                        : (direction == BeNetShtData.DIRECTION_RESPONSE ? ",complCod=" + complCod : "NO DIRECTION"))
                + '}';
    }
}

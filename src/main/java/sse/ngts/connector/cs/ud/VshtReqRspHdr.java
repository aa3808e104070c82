/*
 * Writes and reads an 8-byte request or response header. It starts with a 2-byte pbuId and a
 * 1-byte userId. A request then carries 5 raw resubmission bytes, and a response carries a 2-byte
 * completion code and 3 padding bytes. The direction given at construction picks the branch in
 * fillBuffer, parse and toString. With any other direction only the first 3 bytes are handled.
 */
package sse.ngts.connector.cs.ud;

import org.apache.mina.common.ByteBuffer;

import sse.ngts.connector.cs.HexUtils;

// Request/Response header of VSBeNet
class VshtReqRspHdr implements BeNetData {
    protected short pbuId;
    protected short userId;
    protected byte[] resubmNo = new byte[5];
    protected int complCod;
    protected byte direction = -1;

    public VshtReqRspHdr(byte direction) {
        this.direction = direction;
    }

    public int getComplCod() {
        return complCod;
    }

    public int length() {
        return 8;
    }

    public void fillBuffer(ByteBuffer buffer) {
        buffer.putShort(pbuId);
        // Only the low 8 bits of userId are written; parse reads the byte back unsigned, giving 0
        // to 255.
        buffer.put((byte) userId);
        if (direction == BeNetShtData.DIRECTION_REQUEST) {
            buffer.put(resubmNo);
        } else if (direction == BeNetShtData.DIRECTION_RESPONSE) {
            buffer.putShort((short) complCod);
            // skip advances the position without writing, so these 3 bytes keep whatever the
            // buffer already held.
            buffer.skip(3);
        }
    }

    public void parse(ByteBuffer in) {
        pbuId = in.getShort();
        userId = in.getUnsigned();
        if (direction == BeNetShtData.DIRECTION_REQUEST) {
            in.get(resubmNo);
        } else if (direction == BeNetShtData.DIRECTION_RESPONSE) {
            // Read unsigned, so the code ranges from 0 to 65535; fillBuffer writes it back through
            // a short cast.
            complCod = in.getUnsignedShort();
            in.skip(3);
        }
    }

    public String toString() {
        return "VshtReqRspHdr{" + "pbuId=" + pbuId + ",userId=" + userId
                + (direction == BeNetShtData.DIRECTION_REQUEST ? ",resubmNo=" + HexUtils.byteArrayToHex(resubmNo)
                        : (direction == BeNetShtData.DIRECTION_RESPONSE ? ",complCod=" + complCod : "NO DIRECTION"))
                + '}';
    }
}

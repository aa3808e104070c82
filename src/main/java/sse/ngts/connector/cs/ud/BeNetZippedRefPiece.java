package sse.ngts.connector.cs.ud;

import org.apache.mina.common.ByteBuffer;

/**
 * One piece of the zipped reference data, the body of a PDATRF (or PRESRF) message. The pieces
 * joined in sequence order form one ZIP.
 * <p>
 * On the wire:<br>
 * SEQ | x (2) -- piece sequence number, zero-based<br>
 * CNT | x (2) -- number of pieces<br>
 * LTH | x (2) -- length of the piece bytes that follow<br>
 * PCE | (x x .... x) -- the piece bytes
 */
public class BeNetZippedRefPiece implements BeNetData {
    private static final int HEADER_LEN = 6;

    private int dataLen;
    private int pieceSeq;
    private int pieceCount;
    private byte[] zippedRefPiece = new byte[0];

    /**
     * For parsing a body of dataLen bytes; a body shorter than the header is left unread and the
     * piece stays empty with a count of 0.
     */
    public BeNetZippedRefPiece(int dataLen) {
        this.dataLen = dataLen;
    }

    public BeNetZippedRefPiece(int pieceSeq, int pieceCount, byte[] zippedRefPiece) {
        this.pieceSeq = pieceSeq;
        this.pieceCount = pieceCount;
        this.zippedRefPiece = zippedRefPiece;
        this.dataLen = length();
    }

    public int length() {
        return HEADER_LEN + this.zippedRefPiece.length;
    }

    public void fillBuffer(ByteBuffer buffer) {
        buffer.putShort((short) this.pieceSeq);
        buffer.putShort((short) this.pieceCount);
        buffer.putShort((short) this.zippedRefPiece.length);
        buffer.put(this.zippedRefPiece);
    }

    public void parse(ByteBuffer in) {
        if (this.dataLen < HEADER_LEN) {
            return;
        }
        this.pieceSeq = in.getUnsignedShort();
        this.pieceCount = in.getUnsignedShort();
        this.zippedRefPiece = new byte[in.getUnsignedShort()];
        in.get(this.zippedRefPiece);
    }

    public int getPieceSeq() {
        return this.pieceSeq;
    }

    public int getPieceCount() {
        return this.pieceCount;
    }

    public int getZippedRefPieceLength() {
        return this.zippedRefPiece.length;
    }

    public byte[] getZippedRefPiece() {
        return this.zippedRefPiece;
    }

    public String toString() {
        return "BeNetZippedRefPiece{pieceSeq=" + this.pieceSeq + ",pieceCount=" + this.pieceCount
                + ",length=" + this.zippedRefPiece.length + "}";
    }
}

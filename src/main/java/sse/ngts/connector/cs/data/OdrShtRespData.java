/*
 * A fixed 28-byte record holding an order number, a second long, and three int quantities.
 * fillBuffer writes the fields in the order that parse reads them. parse always reads
 * little-endian and then puts back the buffer's previous byte order, while fillBuffer writes in
 * whatever order the buffer already has.
 */
package sse.ngts.connector.cs.data;

import java.nio.ByteOrder;

import org.apache.mina.common.ByteBuffer;

import sse.ngts.connector.cs.ud.BeNetData;

public class OdrShtRespData implements BeNetData {
    private long ordrNo;
    private long dateLstUpdDat;
    private int ordrExeQty;
    private int ordrBkQty;
    private int ordrCnclQty;

    public void fillBuffer(ByteBuffer buffer) {
        buffer.putLong(this.ordrNo);
        buffer.putLong(this.dateLstUpdDat);
        buffer.putInt(this.ordrExeQty);
        buffer.putInt(this.ordrBkQty);
        buffer.putInt(this.ordrCnclQty);
    }

    public int length() {
        // 8+8+4+4+4 gives 28, which matches the bytes fillBuffer writes.
        return 8+8+4+4+4;
    }

    public void parse(ByteBuffer in) {

        // On an empty buffer the fields keep their earlier values, which are zero on a new object.
        if(in.remaining() <= 0) {
            return;
        }

        // The caller's byte order is saved here so it can be restored once the little-endian reads
        // are done.
        ByteOrder bo = in.order();
        in.order(ByteOrder.LITTLE_ENDIAN);

        this.ordrNo = in.getLong();
        this.dateLstUpdDat = in.getLong();
        this.ordrExeQty = in.getInt();
        this.ordrBkQty = in.getInt();
        this.ordrCnclQty = in.getInt();

        in.order(bo);
    }

    @Override
    public String toString() {
        return "OdrShtRespData{" +
                "ordrNo=" + ordrNo +
                ",dateLstUpdDat=" + dateLstUpdDat +
                ",ordrExeQty=" + ordrExeQty +
                ",ordrBkQty=" + ordrBkQty +
                ",ordrCnclQty=" + ordrCnclQty +
                "}";
    }

    public long getDateLstUpdDat() {
        return dateLstUpdDat;
    }

    public int getOrdrBkQty() {
        return ordrBkQty;
    }

    public int getOrdrCnclQty() {
        return ordrCnclQty;
    }

    public int getOrdrExeQty() {
        return ordrExeQty;
    }

    public long getOrdrNo() {
        return ordrNo;
    }
}

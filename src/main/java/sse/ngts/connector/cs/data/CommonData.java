/*
 * Wraps an opaque byte block whose size fixes both the wire length and how many bytes parse
 * consumes.
 */
package sse.ngts.connector.cs.data;

import org.apache.mina.common.ByteBuffer;

import sse.ngts.connector.cs.HexUtils;
import sse.ngts.connector.cs.ud.BeNetData;

public class CommonData implements BeNetData {
    private byte[] data;
    private int length;

    /**
     * Allocates a fresh block of the given size; with length 0, as in the connection check
     * request, nothing is written or read.
     */
    public CommonData(int length) {
        super();
        this.length = length;
        this.data = new byte[length];
    }

    /**
     * Keeps the caller's array itself, so later changes by either side are shared.
     */
    public CommonData(byte[] data) {
        super();
        this.length = data.length;
        this.data = data;
    }

    public void fillBuffer(ByteBuffer buffer) {
        buffer.put(data);
    }

    public int length() {
        return this.length;
    }

    public void parse(ByteBuffer in) {
        in.get(data);
    }

    @Override
    public String toString() {
        return "CommonData[" + HexUtils.byteArrayToHex(data) + "]";
    }

    public byte[] getData() {
        return data;
    }
}

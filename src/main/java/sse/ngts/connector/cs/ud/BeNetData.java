/*
 * Contract for wire data blocks: report byte length, write to a buffer, parse back.
 */
package sse.ngts.connector.cs.ud;

import org.apache.mina.common.ByteBuffer;

public interface BeNetData {
    public static final String _ls = System.getProperty("line.separator");
    public int length();
    public void fillBuffer(ByteBuffer buffer);
    public void parse(ByteBuffer in);
}

/*
 * Parses private stream messages one after another from a buffer until the byte count given to the
 * constructor has been covered or the buffer is empty. Each message is added to the list in
 * arrival order. length() returns the count the caller gave and is not recomputed from the parsed
 * messages.
 */
package sse.ngts.connector.cs.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

import sse.ngts.connector.cs.ud.BeNetData;

public class PrivStmMsgLstData implements BeNetData {

    /**
     * Number of bytes the list is meant to cover, as given by the caller.
     */
    private int length;
    private List<PrivStmMsgData> msgList;

    public PrivStmMsgLstData(int msgLength) {
        this.length = msgLength;
        msgList = new ArrayList<PrivStmMsgData>();
    }

    public int length() {
        return length;
    }

    public void fillBuffer(ByteBuffer buffer) {
        for (PrivStmMsgData data :  msgList) {
            data.fillBuffer(buffer);
        }
    }

    public void parse(ByteBuffer in) {
        if (in.remaining() <= 0) {
            return;
        }
        PrivStmMsgData data = null;

        // iLen advances by each message's reported length. For example, with length 40 and two
        // 20-byte messages, iLen goes 0, then 20, then 40, and the loop stops.
        for (int iLen = 0; iLen < length && in.remaining() > 0; iLen += data.length()) {
            data = PrivStmMsgData.parseMsg(in);
            msgList.add(data);
            // A message that reports a non-positive length ends the loop, so iLen can never stall.
            if (data.length() <= 0) {
                break;
            }
        }
     }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer("PrivStmMsgLstData[");
        buffer.append(_ls);
        for(Iterator<PrivStmMsgData> it = msgList.iterator(); it.hasNext();) {
            buffer.append("\t").append(it.next()).append(_ls);
        }
        buffer.append("\t]");
        return buffer.toString();
    }

    public List<PrivStmMsgData> getMsgList() {
        return msgList;
    }
}

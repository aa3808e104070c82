/*
 * Names the broadcast sync response type and defines its result codes, each a distinct power of
 * two from 1 to 32; everything besides getName comes from PrivStmMsgData.
 */
package sse.ngts.connector.cs.data;

public class BcastSyncRespData extends PrivStmMsgData {

    public static final short BCAST_SUCC = 1;
    public static final short BCAST_MISS_AUTH_FAIL = 2;
    public static final short BCAST_STREAM_TOO_MANY_FAIL = 4;
    public static final short BCAST_STREAM_AUTH_FAIL = 8;
    public static final short BCAST_NO_STREAM_SUBSCR = 16;
    public static final short BCAST_NOT_SUBSCRIBED = 32;

    @Override
    public String getName() {
        return "BcastSyncRespData";
    }

}

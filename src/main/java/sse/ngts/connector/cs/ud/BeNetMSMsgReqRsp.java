/*
 * Request/response message made of an architecture header, a request/response header and a data
 * body, written and read in that order. Before writing, the header length field is set to the
 * total length; on reading, the body type comes from the request id, completion code and
 * direction. It always reports itself as packaged and request-response, so BeNetConnector batches
 * it and tracks it in reqMap.
 */
package sse.ngts.connector.cs.ud;

import org.apache.mina.common.ByteBuffer;

public class BeNetMSMsgReqRsp implements BeNetPkgData {
    private ShtArchHdr arHdr = null;
    private MshtReqRspHdr rrHdr = null;
    private BeNetData data = null;
    /**
     * Only true lets the message go through BeNetConnector.sendAndRecv.
     */
    private boolean isSynchronized = false;

    public BeNetMSMsgReqRsp(byte direction, BeNetData data) {
        this.arHdr = new ShtArchHdr();
        this.rrHdr = new MshtReqRspHdr(direction);
        this.data = data;
    }

    public BeNetMSMsgReqRsp(byte direction, BeNetData data, boolean isSync) {
        this(direction, data);
        this.isSynchronized = isSync;
    }

    public BeNetMSMsgReqRsp(byte direction) {
        this(direction, null);
    }

    /**
     * copyStrToUser splits the user string across the three user fields of the request/response
     * header.
     */
    public void init(short dwSltNo, short reqId, short setId, short isix,
                     short wstnId, short connId, String user, long resubmNo) {
        this.arHdr.dwSltNo = dwSltNo;
        this.arHdr.reqId = reqId;
        this.arHdr.setId = setId;
        this.arHdr.isix = isix;
        this.arHdr.wstnId = wstnId;
        this.arHdr.connId = connId;
        BeNetUtils.copyStrToUser(user, this.rrHdr.pbuId, this.rrHdr.subGrp,
                                 this.rrHdr.id);
        this.rrHdr.resubmNo = resubmNo;
    }

    public void fillBuffer(ByteBuffer buffer) {
        // msgLen must be set before the header is written so that it covers both headers and the
        // body; data must be set.
        this.arHdr.msgLen = (short) length();
        this.arHdr.fillBuffer(buffer);
        this.rrHdr.fillBuffer(buffer);
        this.data.fillBuffer(buffer);
    }

    public int length() {
        return this.arHdr.length() + this.rrHdr.length() + this.data.length();
    }

    /**
     * Body length is msgLen minus both header lengths, e.g. msgLen 100 with headers of 40 and 20
     * gives 40. It returns 0 when data was already set, so parse then reads no body.
     */
    private int initData() {
        int dataLen = 0;
        if(this.data == null) {
            dataLen = this.arHdr.msgLen - this.arHdr.length() -
                                 this.rrHdr.length();
            this.data = BeNetUtils.getDataByReqId(this.arHdr.reqId, dataLen,
                                                  this.rrHdr.complCod,
                                                  this.rrHdr.direction);
        }
        return dataLen;
    }

    public void parse(ByteBuffer in) {
        this.arHdr.parse(in);
        this.rrHdr.parse(in);
        int dataLen = initData();
        if(dataLen > 0) {
            this.data.parse(in);
        }
    }

    /**
     * Same as parse(ByteBuffer), but passes a message length known from outside to the
     * architecture header.
     */
    public void parse(ByteBuffer in, short messageLength) {
        this.arHdr.parse(in, messageLength);
        this.rrHdr.parse(in);
        int dataLen = initData();
        if(dataLen > 0) {
            this.data.parse(in);
        }
    }

    public String toString() {
        return "BeNetMSMsgReqRsp[arHdr:" + arHdr + ";rrHdr:" + rrHdr +
               ";data:" + data + "]";
    }

    public String getMsgId() {
        return this.arHdr.getMsgId();
    }

    public boolean isPackaged() {
        return true;
    }

    public boolean isPkgShort() {
        return false;
    }

    /**
     * BeNetConnector only asks BeNetMsg instances for a transaction code, so this message does not
     * reach that call there.
     */
    public byte[] getTxnCod() {
        throw new UnsupportedOperationException();
    }

    public int getComplCod() {
        return this.rrHdr.getComplCod();
    }

    /**
     * A completion code of 1 means success.
     */
    public boolean isSuccessful() {
        return (this.getComplCod() == 1);
    }

    public void setMsgSeqNo(long seqNo) {
        this.arHdr.msgSeqNo = seqNo;
    }

    public boolean isSynchronized() {
        return this.isSynchronized;
    }

    public boolean isRequestResponse() {
        return true;
    }

    public short getReqID() {
        return this.arHdr.reqId;
    }

    public int getDwSltNo() {
        return this.arHdr.dwSltNo;
    }

    public BeNetData getData() {
        return this.data;
    }

    public short getConnectionId() {
        return this.arHdr.connId;
    }

    /**
     * Returns the resubmission number as text; BeNetConnector logs it when it resends after a
     * timeout.
     */
    public String getRecNum() {
        return "" + this.rrHdr.resubmNo;
    }
}

/*
 * Adapts a raw CommonData block to the package message interface. length, fillBuffer and parse
 * delegate to the block, while header queries either return fixed defaults or throw.
 */
package sse.ngts.connector.cs.data;

import org.apache.mina.common.ByteBuffer;

import sse.ngts.connector.cs.ud.BeNetData;
import sse.ngts.connector.cs.ud.BeNetPkgData;

public class CommonPkgMsg implements BeNetPkgData {
    private CommonData data;

    public CommonPkgMsg(int length) {
        super();
        this.data = new CommonData(length);
    }

    public int length() {
        return data.length();
    }

    public void fillBuffer(ByteBuffer buffer) {
        data.fillBuffer(buffer);
    }

    public void parse(ByteBuffer in) {
        data.parse(in);
    }

    public void parse(ByteBuffer in, short messageLength) {
        // messageLength is ignored; the number of bytes read is always the size given at
        // construction.
        parse(in);
    }

    public boolean isPackaged() {
        return false;
    }

    public boolean isPkgShort() {
        return false;
    }

    @Override
    public String toString() {
        return "CommonPkgMsg{" + data.toString() + "}";
    }

    public String getMsgId() {
        // Message id, transaction code, completion code and sequence number are unsupported and
        // throw UnsupportedOperationException, so code handling generic packages must avoid them
        // for this type.
        throw new UnsupportedOperationException();
    }

    public byte[] getTxnCod() {
        throw new UnsupportedOperationException();
    }

    public int getComplCod() {
        throw new UnsupportedOperationException();
    }

    public void setMsgSeqNo(long seqNo) {
        throw new UnsupportedOperationException();
    }

    public boolean isSynchronized() {
        return false;
    }

    public boolean isRequestResponse() {
        return false;
    }

    public short getReqID() {
        // -1 marks the request, connection and slot ids as absent, and the package is always
        // reported as not packaged and successful.
        return -1;
    }

    public short getConnectionId() {
        return -1;
    }

    public int getDwSltNo() {
        return -1;
    }

    public BeNetData getData() {
        return data;
    }

    public boolean isSuccessful() {
        return true;
    }
}

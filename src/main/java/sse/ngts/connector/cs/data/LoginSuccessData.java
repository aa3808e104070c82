package sse.ngts.connector.cs.data;

import org.apache.mina.common.ByteBuffer;

import sse.ngts.connector.cs.CsConstants;
import sse.ngts.connector.cs.ud.BeNetData;

public class LoginSuccessData implements BeNetData {
    // address storage length
    private final static int ADDRESS_STRG_LEN = 24;
    // For signature
    private byte[] signature = new byte[CsConstants.SIGN_LEN];
    //symmetric key for encrypted data
    private byte[] encSymmKey = new byte[CsConstants.SIGN_LEN];
    // asymmetric length for miss get the icdc server unencrypted asymmetric key
    private int asymKeyCsBufLen;
    // asymmetric signature for verify the publick key package encrypte by CS
    private byte[] encSignCsAsymKey = new byte[CsConstants.SIGN_LEN];
    // network ip address
    private byte[] ipAddress = new byte[ADDRESS_STRG_LEN];

    public byte[] getIpAddress() {
        return ipAddress;
    }

    public int length() {
        // 410 bytes: three 128-byte blocks, a 2-byte length and a 24-byte address, in the order
        // fillBuffer() writes them.
        return CsConstants.SIGN_LEN * 3 + ADDRESS_STRG_LEN + 2;
    }

    public void fillBuffer(ByteBuffer buffer) {
        buffer.put(signature);
        buffer.put(encSymmKey);
        buffer.putShort((short)asymKeyCsBufLen);
        buffer.put(encSignCsAsymKey);
        buffer.put(ipAddress);
    }

    public void parse(ByteBuffer in) {
        if (in.remaining() <= 0)
            return;
        in.get(signature);
        in.get(encSymmKey);
        this.asymKeyCsBufLen = in.getUnsignedShort();
        in.get(encSignCsAsymKey);
        in.get(ipAddress);
    }

    @Override
    public String toString() {
        return "LoginSuccessData[ipAddress=" + new String(ipAddress, 0, 15) + "]";
    }

}
